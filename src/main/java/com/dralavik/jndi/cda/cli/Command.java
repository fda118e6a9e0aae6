package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * A command of the CDA command line.
 */
public interface Command {
    /**
     * Executes the command on the directory.
     *
     * @param ctx
     *            the directory context
     * @param args
     *            the command word, then its arguments
     * @throws NamingException
     *             if a naming error occurs
     */
    public void execute(DirContext ctx, String[] args) throws NamingException;
}

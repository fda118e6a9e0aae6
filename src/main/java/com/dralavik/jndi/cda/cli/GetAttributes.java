package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Get the attributes of an object.
 *
 * <pre>
 *
 * Usage: {@code <cmd> <name> [<attr>...]}
 *
 * </pre>
 *
 * Looks up an object and prints its attributes.
 *
 */
class GetAttributes implements Command {
    public void execute(DirContext ctx, String[] args)
            throws NamingException {
        // A null attribute list asks the context for all attributes of the object.
        String[] attrs = null;
        if (args.length < 2) {
            System.out.println("\t*** Error: " + args[0]
                    + " <name> [<attr>...]");
            return;
        } else if (args.length != 2) {
            attrs = new String[args.length - 2];
            for (int i = 2; i < args.length; i++)
                attrs[i - 2] = args[i];
        }
        Main.print(ctx.getAttributes(args[1], attrs));
    }
}
/*
 * vim:tabstop=4:shiftwidth=4:softtabstop=4:fileencoding=utf-8:expandtab:
 */

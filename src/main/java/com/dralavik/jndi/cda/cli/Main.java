package com.dralavik.jndi.cda.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

/**
 * The CDA command line.
 *
 * <pre>
 *
 * Usage: java com.dralavik.jndi.cda.cli.Main [<jdbc url> [<user> [<password>]]]
 *
 * </pre>
 *
 * Opens the CDA directory of the JDBC URL (CDAJDBCFactory), or without one the
 * directory of the naming's java:comp/env/jdbc/DataSource (CDAFactory), then
 * reads commands from standard input, one a line: the command word, named
 * after its class (case does not matter), then its arguments, separated by
 * blanks; double quotes hold an argument with blanks. Lines starting with #
 * are skipped.
 */
public class Main {

    /** The command classes, by lower-case command word. */
    private static final HashMap COMMANDS = new HashMap();

    static {
        Command[] commands = { new GetAttributes(), new RemoveAttributes(),
            new Rename(), new Search(), new SearchFilter(), new SearchSubTree(),
            new SchemaBind(), new SchemaGetAttributes(), new SchemaList(),
            new SchemaRename(), new SchemaUnbind(), new Import(), new Export(),
            new LDIFParser(), new DSMLParser() };
        for (int i = 0; i < commands.length; i++) {
            String name = commands[i].getClass().getName();
            COMMANDS.put(name.substring(name.lastIndexOf('.') + 1).toLowerCase(),
                         commands[i]);
        }
    }

    public static void main(String[] args) throws Exception {
        Hashtable env = new Hashtable();
        if (args.length > 0) {
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.dralavik.jndi.cda.CDAJDBCFactory");
            env.put(Context.PROVIDER_URL, args[0]);
            env.put(Context.SECURITY_PRINCIPAL, args.length > 1 ? args[1] : "");
            env.put(Context.SECURITY_CREDENTIALS, args.length > 2 ? args[2] : "");
        } else {
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.dralavik.jndi.cda.CDAFactory");
        }
        // the commands work on the provider's own context
        DirContext ctx = (DirContext) new InitialDirContext(env).lookup("");
        try {
            run(ctx, new BufferedReader(new InputStreamReader(System.in)));
        } finally {
            ctx.close();
        }
    }

    /**
     * Executes each command line read.
     */
    static void run(DirContext ctx, BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = split(line);
            if (words.length == 0 || words[0].startsWith("#"))
                continue;
            System.out.println("> " + line);
            Command command = (Command) COMMANDS.get(words[0].toLowerCase());
            if (command == null) {
                System.out.println("\t*** Error: unknown command " + words[0]);
                continue;
            }
            try {
                command.execute(ctx, words);
            } catch (NamingException e) {
                System.out.println("\t*** Error: " + words[0] + ": " + e);
            }
        }
    }

    /**
     * Splits a command line into words at blanks; double quotes hold a word
     * with blanks.
     */
    static String[] split(String line) {
        ArrayList words = new ArrayList();
        StringBuffer word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                if (word == null)
                    word = new StringBuffer();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null)
                    words.add(word.toString());
                word = null;
            } else {
                if (word == null)
                    word = new StringBuffer();
                word.append(c);
            }
        }
        if (word != null)
            words.add(word.toString());
        return (String[]) words.toArray(new String[words.size()]);
    }

    /**
     * Prints the attributes, one line a value; a directory value prints as
     * its name.
     */
    static void print(Attributes attrs) throws NamingException {
        NamingEnumeration all = attrs.getAll();
        try {
            while (all.hasMore()) {
                Attribute attr = (Attribute) all.next();
                for (int i = 0; i < attr.size(); i++)
                    System.out.println("\t" + attr.getID() + ": " + value(attr.get(i)));
            }
        } finally {
            all.close();
        }
    }

    /**
     * Prints the names of an enumeration, with the attributes of search
     * results, and closes it.
     */
    static void print(NamingEnumeration e) throws NamingException {
        int count = 0;
        try {
            while (e.hasMore()) {
                Object next = e.next();
                count++;
                if (next instanceof NameClassPair)
                    System.out.println(((NameClassPair) next).getName());
                else
                    System.out.println(next);
                if (next instanceof SearchResult
                        && ((SearchResult) next).getAttributes() != null)
                    print(((SearchResult) next).getAttributes());
            }
        } finally {
            e.close();
        }
        System.out.println("\t" + count + " entries");
    }

    /**
     * A value as text: a directory node by its name.
     */
    static String value(Object value) throws NamingException {
        if (value instanceof Context)
            return ((Context) value).getNameInNamespace();
        return String.valueOf(value);
    }
}

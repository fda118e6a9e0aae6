/*
 * Writes a directory subtree to a file or standard output in LDIF or DSML. execute picks the
 * Outputer from the optional -f flag and the destination from the argument count. It then drives
 * the outputer in a fixed order: setWriter, prolog, one node call per search result from export,
 * then epilog. Both outputers print attribute values through Main.value, so a directory value
 * appears as its name.
 */
package com.dralavik.jndi.cda.cli;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Export LDIF or DSML.
 *
 * <pre>
 *
 * Usage: {@code <cmd> [-f LDIF|DSML] <name> [<file>]}
 *
 * </pre>
 *
 * Writes the node named (an empty name "" for the whole directory) and its
 * subtree, with their attributes, to the file (or standard output) in LDIF
 * (the default) or DSML; Import reads it back.
 */
public class Export implements Command {

    /** Writes nodes in an external format. */
    public interface Outputer {
        /**
         * Must be called before prolog, node or epilog, which all print to this writer.
         */
        public void setWriter(PrintWriter writer);

        public void prolog();

        public void epilog();

        public void node(String name, Attributes attrs) throws NamingException;
    }

    /** Writes DSML, as DSMLParser reads it. */
    public static class DSMLOutputer implements Outputer {
        protected PrintWriter out;

        public DSMLOutputer() {
        }

        public void setWriter(PrintWriter writer) {
            out = writer;
        }

        public void prolog() {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<dsml:dsml xmlns:dsml=\"http://www.dsml.org/DSML\">");
            out.println("<dsml:directory-entries>");
        }

        public void epilog() {
            out.println("</dsml:directory-entries>");
            out.println("</dsml:dsml>");
            out.flush();
        }

        public void node(String name, Attributes attrs) throws NamingException {
            // Names, attribute ids and values are escaped so they can sit in attribute values and
            // element text.
            out.println("<dsml:entry dn=\"" + escape(name) + "\">");
            NamingEnumeration all = attrs.getAll();
            try {
                while (all.hasMore()) {
                    Attribute attr = (Attribute) all.next();
                    out.print("  <dsml:attr name=\"" + escape(attr.getID()) + "\">");
                    for (int i = 0; i < attr.size(); i++)
                        out.print("<dsml:value>" + escape(Main.value(attr.get(i))) + "</dsml:value>");
                    out.println("</dsml:attr>");
                }
            } finally {
                all.close();
            }
            out.println("</dsml:entry>");
        }

        /**
         * Each character is handled once in a single pass; e.g. a<b"c becomes a&lt;b&quot;c.
         */
        private static String escape(String s) {
            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    /** Writes LDIF content records, as LDIFParser reads them. */
    static class LDIFOutputer implements Outputer {
        private PrintWriter out;

        public void setWriter(PrintWriter writer) {
            out = writer;
        }

        public void prolog() {
            out.println("version: 1");
            out.println();
        }

        public void epilog() {
            out.flush();
        }

        public void node(String name, Attributes attrs) throws NamingException {
            // One record: the dn line, one id: value line per attribute value, then a blank line
            // to end it.
            out.println("dn: " + name);
            NamingEnumeration all = attrs.getAll();
            try {
                while (all.hasMore()) {
                    Attribute attr = (Attribute) all.next();
                    for (int i = 0; i < attr.size(); i++)
                        out.println(attr.getID() + ": " + Main.value(attr.get(i)));
                }
            } finally {
                all.close();
            }
            out.println();
        }
    }

    public Export() {
    }

    public void execute(DirContext ctx, String[] args) throws NamingException {
        Outputer o = new LDIFOutputer();
        // args[0] is the command word, so the arguments start at 1.
        int i = 1;
        if (i + 1 < args.length && args[i].equals("-f")) {
            if ("DSML".equalsIgnoreCase(args[i + 1]))
                o = new DSMLOutputer();
            else if (!"LDIF".equalsIgnoreCase(args[i + 1])) {
                usage(args[0]);
                return;
            }
            i += 2;
        }
        // E.g. export -f DSML ou=x out.xml has five words: after the flag i is 3, equal to
        // length-2, so the name is args[3] and the file args[4]; without a file i must be
        // length-1.
        if (i != args.length - 1 && i != args.length - 2) {
            usage(args[0]);
            return;
        }
        PrintWriter writer = null;
        try {
            writer = i == args.length - 2
                ? new PrintWriter(new FileWriter(args[i + 1]))
                : new PrintWriter(new OutputStreamWriter(System.out));
            o.setWriter(writer);
            o.prolog();
            export(ctx, args[i], o);
            o.epilog();
        } catch (IOException e) {
            // Only file errors are reported here; a NamingException from the export passes to the
            // caller.
            System.out.println("\t*** Error: " + args[0] + ": " + e);
        } finally {
            // Only a writer on a file is closed, so standard output stays open for later commands;
            // epilog has already flushed it.
            if (writer != null && i == args.length - 2)
                writer.close();
        }
    }

    /** Writes the node named and its subtree, parents first. */
    protected void export(DirContext ctx, String name, Outputer o)
            throws NamingException {
        // Subtree scope with no count or time limit, all attributes returned, no objects and no
        // link dereferencing.
        SearchControls subtree = new SearchControls(SearchControls.SUBTREE_SCOPE,
                                                    0L, 0, null, false, false);
        NamingEnumeration e = ctx.search(name, "", subtree);
        try {
            while (e.hasMore()) {
                SearchResult sr = (SearchResult) e.next();
                // An empty result name is the base itself; under the empty root the result name is
                // already full; otherwise composeName joins it onto the base.
                String full = sr.getName().length() == 0 ? name
                    : name.length() == 0 ? sr.getName()
                    : ctx.composeName(sr.getName(), name);
                o.node(full, sr.getAttributes());
            }
        } finally {
            e.close();
        }
    }

    private void usage(String cmd) {
        System.out.println("\t*** Error: " + cmd + " [-f LDIF|DSML] <name> [<filename>]");
    }
}

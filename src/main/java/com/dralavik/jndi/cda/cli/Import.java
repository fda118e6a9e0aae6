package com.dralavik.jndi.cda.cli;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Import LDIF or DSML.
 *
 * <pre>
 *
 * Usage: {@code <cmd> [-n (no-op)] [-m <max errors>] [-f LDIF|DSML] <file>}
 *
 * </pre>
 *
 * Import objects from an external LDIF or DSML file. {@code -n (no-op)} causes
 * the import to do a dry run. {@code -m <max errors>} specifies the maximum
 * number of errors to ignore (default 1). {@code -f LDIF|DSML} specifies the
 * file format - LDIF or DSML (if not specified, the format is guessed).
 *
 */
class Import implements Command {
    /**
     * Constructor
     */
    Import() {
    }

    /**
     * Execute the import command.
     *
     * <pre>
     *
     * &lt;cmd&gt; [-n (no-op)] [-m &lt;max errors&gt;] [-f LDIF|DSML] &lt;filename&gt;
     *
     * </pre>
     *
     * Import objects from an external LDIF or DSML file.
     * <p>
     * {@code -n (no-op)} causes the import to do a dry run.
     * <p>
     * {@code -m <max errors>} specifies the maximum number of errors to
     * ignore (default 1).
     * <p>
     * {@code -f LDIF|DSML} specifies the file format - LDIF or DSML (if not
     * specified, the format is guessed).
     *
     * @param ctx
     *            the context
     * @param args
     *            the command arguments
     * @throws NamingException
     *             if a naming error occurs
     */
    public void execute(DirContext ctx, String[] args)
            throws NamingException {
        boolean no_op = false;
        int maxErrors = 1;
        String format = null;
        String filename = null;
        int i = 1;
        // Options are read until the first argument not starting with "-".
        for (; i < args.length && args[i].startsWith("-"); i++) {
            // Check against escaped literal.
            if (args[i].equals("--"))
                break;
            // Options are single letters.
            if (args[i].length() != 2) {
                usage(args[0]);
                return;
            }
            switch (args[i].charAt(1)) {
            case 'm':
                // The pre-increment moves to the option's value; a missing value is a usage error.
                if (++i == args.length) {
                    usage(args[0]);
                    return;
                }
                try {
                    maxErrors = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    usage(args[0]);
                    return;
                }
                break;
            case 'n':
                no_op = true;
                break;
            case 'f':
                if (++i == args.length) {
                    usage(args[0]);
                    return;
                }
                format = args[i];
                if (!"LDIF".equalsIgnoreCase(format) &&
                    !"DSML".equalsIgnoreCase(format)) {
                    usage(args[0]);
                    return;
                }
                break;
            default:
                usage(args[0]);
                return;
            }
        }
        // After the options exactly one argument, the file name, must remain.
        if (i != args.length - 1) {
            usage(args[0]);
            return;
        }
        filename = args[i];
        try {
            // A dry run gives the handler a null context and creates no temporary file.
            if (no_op)
                execute(null, System.out, filename, format, false, maxErrors);
            else
                execute(ctx, System.out, filename, format, true, maxErrors);
        } catch (Exception e) {
            System.out.println("\t*** Error: " + args[0] + " " + filename +
                               ": " + e);
            return;
        }
    }

    /**
     * Import an external file.
     *
     * @param ctx
     *            the context or null if no-op
     * @param out
     *            the output stream or null
     * @param filename
     *            the file name
     * @param format
     *            the format (LDIF or DSML) or null if should guess
     * @param internal
     *            true to collect forward references in a temporary file
     * @param maxErrors
     *            the maximum number of errors
     *
     * @throws IOException
     *             if an I/O error occurs
     * @throws NamingException
     *             if a naming error occurs
     */
    private void execute(DirContext ctx, PrintStream out, String filename,
            String format, boolean internal, int maxErrors)
            throws IOException, NamingException {
        // Guess the format if necessary.
        if (format == null) {
            if (filename.endsWith(".ldif") || filename.endsWith("LDIF"))
                format = "LDIF";
            else if (filename.endsWith(".dsml") || filename.endsWith(".DSML") ||
                    filename.endsWith(".xml") || filename.endsWith(".XML"))
                format = "DSML";
            else
                throw new IOException("can't figure out format");
        }
        // Get the parser based on the format.
        Parser parser;
        if ("LDIF".equals(format))
            parser = new LDIFParser();
        else if ("DSML".equals(format))
            parser = new DSMLParser();
        else
            throw new IllegalArgumentException(format);
        File forward = null;
        PrintWriter forwardWriter = null;
        InputStreamReader reader = null;
        Parser.DefaultHandler handler;
        try {
            if (internal) {
                // If internal, we come through here twice. The first
                // time we process the file and any forward references
                // are written to a temporary file. The second time
                // we process the temporary file and the references
                // are resolved. If the first time there were no
                // forward references, the temporary file is empty.
                forward = File.createTempFile("CDA", ".ldif");
                // This still removes the temporary file if parsing or the second pass throws
                // before the explicit delete.
                forward.deleteOnExit();
                forwardWriter = new PrintWriter(new FileWriter(forward));
                // Create the reference handler.
                Parser.ForwardReferenceHandler forwardHandler =
                    new Parser.ForwardReferenceHandler();
                // The handler is held as a DefaultHandler so the setup and summary code below
                // serve both passes.
                handler = forwardHandler;
                // Set the forward reference output file.
                forwardHandler.setForwardWriter(forwardWriter);
            } else {
                handler = new Parser.DefaultHandler();
            }
            // Set the message output stream.
            handler.setOutputStream(out);
            // Set the context.
            handler.setContext(ctx);
            // Set the maximum errors.
            handler.setMaxErrors(maxErrors);
            // Create a reader from the file.
            reader = new FileReader(filename);
            // Set the parser's handler.
            parser.setHandler(handler);
            // Parse the input.
            parser.parse(reader);
        } finally {
            // Close the reader.
            if (reader != null)
                reader.close();
            // Close the forward reference writer.
            if (forwardWriter != null)
                forwardWriter.close();
        }
        // Print some summary data.
        if (out != null) {
            // The summary is printed only when an output stream was given.
            out.println("\tCreated nodes: " +
                         handler.getCreated());
            out.println("\tDestroyed nodes: " +
                         handler.getDestroyed());
            out.println("\tModified nodes: " +
                         handler.getModified());
            // The handler's limit is read back after parsing and reported as the difference from
            // the starting limit, e.g. a limit of 3 read back as 1 prints 2.
            out.println("\tIgnored errors: " +
                         (maxErrors - handler.getMaxErrors()));
        }
        // An empty temporary file means the first pass wrote no forward references, so the second
        // pass is skipped.
        if (forward != null && forward.length() > 0) {
            if (out != null) {
                out.println();
                out.println("\tProcessing " + forward + "...");
            }
            // The second pass reads the temporary file as LDIF with internal false, so it makes no
            // further temporary file and the recursion stops after one level. It allows one error.
            execute(ctx, out, forward.getCanonicalPath(), "LDIF", false, 1);
            // Delete the temporary file.
            forward.delete();
        }
    }

    /**
     * Print the usage for the command.
     *
     * @param cmd
     *            the command used
     */
    private void usage(String cmd) {
        System.out.println("\t*** Error: " + cmd +
                           " [-n (no-op)] [-m <#> (max errors)]" +
                           " [-f LDIF|DSML] <filename>");
    }
}
/*
 * vim:tabstop=4:shiftwidth=4:softtabstop=4:fileencoding=utf-8:expandtab:
 */

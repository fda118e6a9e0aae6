/*
 * Reads LDIF and applies each record to the directory through the inherited createSubcontext,
 * destroySubcontext and modifyAttributes. parse unfolds continuation lines and splits records at
 * blank lines. record then reads the dn, an optional changetype, and either content attributes or
 * add, delete and replace blocks; each block is sent as one modification when its "-" arrives.
 */
package com.dralavik.jndi.cda.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import com.dralavik.util.Base64;

/**
 * Reads LDIF. A content record, or one with {@code changetype: add}, creates
 * its node; {@code changetype: delete} destroys it; {@code add:},
 * {@code delete:} and {@code replace:} blocks, each ended by {@code -},
 * modify its attributes (with or without {@code changetype: modify}, as in the
 * forward references that {@link Parser.ForwardReferenceHandler} writes).
 */
public class LDIFParser extends Parser {

    public LDIFParser() {
    }

    public void parse(Reader r) throws IOException, NamingException {
        BufferedReader in = new BufferedReader(r);
        ArrayList lines = new ArrayList();
        String line;
        while ((line = in.readLine()) != null) {
            // A line starting with a space continues the previous one: the space is dropped and
            // the rest appended, so "cn: ab" followed by " cd" gives "cn: abcd".
            if (line.startsWith(" ") && lines.size() > 0) {
                // folded line
                int last = lines.size() - 1;
                lines.set(last, (String) lines.get(last) + line.substring(1));
            } else if (line.trim().length() == 0) {
                // A blank line ends a record; record ignores an empty list, so several blank lines
                // in a row do no harm.
                record(lines);
                lines.clear();
            } else if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        record(lines);
    }

    /** Handles one record: its lines, the first naming its node. */
    private void record(ArrayList lines) throws NamingException {
        if (lines.isEmpty())
            return;
        String dn = null;
        String changetype = null;
        Attributes attrs = new BasicAttributes();
        Attribute modified = null;
        // op stays 0 until an add, delete or replace block is seen, and it then decides whether a
        // record without a changetype creates its node.
        int op = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            // A "-" closes the current block; a stray one with no open block is skipped.
            if (line.equals("-")) {
                if (modified != null)
                    modifyAttributes(dn, op, attributes(modified));
                modified = null;
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0)
                throw new NamingException("LDIF line without ':': " + line);
            String id = line.substring(0, colon);
            String value = value(line.substring(colon + 1));
            if (id.equalsIgnoreCase("version"))
                continue;
            if (dn == null) {
                if (!id.equalsIgnoreCase("dn"))
                    throw new NamingException("LDIF record without dn: " + line);
                dn = value;
            } else if (id.equalsIgnoreCase("changetype")) {
                changetype = value.toLowerCase();
            } else if (id.equalsIgnoreCase("add") || id.equalsIgnoreCase("delete")
                       || id.equalsIgnoreCase("replace")) {
                op = id.equalsIgnoreCase("add") ? DirContext.ADD_ATTRIBUTE
                    : id.equalsIgnoreCase("delete") ? DirContext.REMOVE_ATTRIBUTE
                    : DirContext.REPLACE_ATTRIBUTE;
                // The block's line names the attribute; the lines after it, whatever their id, add
                // its values until the next "-" or block.
                modified = new BasicAttribute(value);
            } else if (modified != null) {
                modified.add(value);
            } else {
                // Content lines collect into attrs; a repeated id adds a value, so two "mail"
                // lines give one attribute with two values.
                Attribute attr = attrs.get(id);
                if (attr == null)
                    attrs.put(id, value);
                else
                    attr.add(value);
            }
        }
        if (dn == null)
            return;     // a version line alone
        if (modified != null)
            modifyAttributes(dn, op, attributes(modified));
        // && binds before ||: the node is created for changetype add, or when there is neither a
        // changetype nor a block, so changetype modify with a replace block only modifies.
        if ("delete".equals(changetype))
            destroySubcontext(dn);
        else if (changetype == null && op == 0 || "add".equals(changetype))
            createSubcontext(dn, attrs);
    }

    private static Attributes attributes(Attribute attr) {
        Attributes attrs = new BasicAttributes();
        attrs.put(attr);
        return attrs;
    }

    /** The value after "id:": "::" marks Base64. */
    private static String value(String rest) {
        // "id:: text" leaves ":text" here; the text after the second colon is Base64, decoded and
        // read as UTF-8, while plain values are only trimmed.
        if (rest.startsWith(":"))
            return new String(Base64.decode(rest.substring(1).trim().getBytes()), Charset.forName("UTF-8"));
        return rest.trim();
    }
}

/*
 * Exercises the hierarchy upload handlers and the Backup tool against in-memory directories.
 * directories() runs once and creates the "cda" database, binds four string attributes into the
 * cda schema, creates the organization o=Up and creates AAI accounts 3001 and 3002. The first test
 * follows one lifecycle in order: it validates registration LDIF, creates the registrations
 * through the HRC context, validates assignment LDIF against them, creates the assignments through
 * the HAC context, backs both up to DSML, and then feeds those files to HAsgnHandler and
 * HRegHandler, after which the entries must be gone. The second test feeds uploads that break
 * rules and checks each NamingException message.
 */
package com.dralavik.tasks.hierarchyupload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.TestDatabase;
import com.dralavik.jndi.cda.cli.DSMLParser;
import com.dralavik.jndi.cda.cli.LDIFParser;
import com.dralavik.jndi.cda.cli.Parser;
import com.dralavik.tasks.hierarchyupload.hierarchyAssignment.HAsgnHandler;
import com.dralavik.tasks.hierarchyupload.hierarchyAssignmentValidation.HAsgnValidationHandler;
import com.dralavik.tasks.hierarchyupload.hierarchyRegistration.HRegHandler;
import com.dralavik.tasks.hierarchyupload.hierarchyRegistrationValidation.HRegValidationHandler;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload handlers on the cda/cli parsers, in stand-alone mode, and the backup. */
class HierarchyUploadTest
{
    /**
     * A fresh folder per test, holding the backup files written by Backup.
     */
    @TempDir
    Path dir;

    /**
     * Builds the raw JNDI environment for one context factory. DDN is BILLS here and also for the
     * stand-alone handlers, through setDdn.
     */
    private static Hashtable env(String factory)
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put("DDN", "BILLS");
        return env;
    }

    @BeforeAll
    static void directories() throws Exception
    {
        // Creates the database named "cda", the same name as in the URL that standAlone gives the
        // handlers.
        TestDatabase.create("cda");
        // Looking up the empty name yields the root context of the cda directory.
        DirContext cda = (DirContext) new InitialDirContext(env("com.dralavik.jndi.cda.CDAFactory")).lookup("");
        DirContext schema = cda.getSchema("");
        String[] names = {"o", "ou", "cn", "description"};
        for (int i = 0; i < names.length; i++)
        {
            // Any NamingException from bind is ignored, so setup goes on when a name is already in
            // the schema.
            try { schema.bind(names[i], null, new BasicAttributes("syntax", "STRING")); }
            catch (NamingException alreadyThere) { }
        }
        // o=Up is the organization that the HRC and HAC contexts look up in both tests.
        cda.createSubcontext("o=Up", new BasicAttributes("o", "Up"));
        cda.close();
        DirContext aai = (DirContext) new InitialDirContext(env("com.dralavik.jndi.aai.AAIFactory")).lookup("");
        // Only 3001 and 3002 exist in the AAI. An upload naming account 9999 is what triggers
        // "does not exist in the AAI" in the second test.
        aai.createSubcontext("accountNumber=3001,accountContext=");
        aai.createSubcontext("accountNumber=3002,accountContext=");
        aai.close();
    }

    /**
     * The handler is set first, so the entries found by this parse go to it.
     */
    private static void parse(Parser parser, Parser.Handler handler, String text) throws Exception
    {
        parser.setHandler(handler);
        parser.parse(new StringReader(text));
    }

    /**
     * Validation handlers get stand-alone mode with their own data source and DDN. The clearing
     * handlers are given only the two contexts.
     */
    private static void standAlone(JNDIHandler h)
    {
        h.setStandAlone(true);
        h.setDataSource("jdbc:h2:mem:cda", "sa", "");
        h.setDdn("BILLS");
    }

    /**
     * Runs a DSML text through a DefaultHandler and returns its created count; used to check how
     * many entries a backup holds.
     */
    private static int count(String dsml) throws Exception
    {
        Parser.DefaultHandler counter = new Parser.DefaultHandler();
        parse(new DSMLParser(), counter, dsml);
        return (int) counter.getCreated();
    }

    @Test
    void validateBackUpAndClearAnOrganization() throws Exception
    {
        // registrations: validated from the upload, then made
        String registrations = "dn: ou=North\ndescription: north\n\ndn: account=3001,ou=North\n\ndn: uid=nina,ou=North\n\n";
        // The validation handler only checks the LDIF; the test then creates the same three
        // entries itself through reg.
        HRegValidationHandler regCheck = new HRegValidationHandler();
        standAlone(regCheck);
        parse(new LDIFParser(), regCheck, registrations);
        // reg and asgn both name o=Up, reached through the registration and assignment factories;
        // names below are relative to it.
        DirContext reg = (DirContext) new InitialContext(env("com.dralavik.jndi.hierarchy.hrc.HRCFactory")).lookup("o=Up");
        DirContext asgn = (DirContext) new InitialContext(env("com.dralavik.jndi.hierarchy.hac.HACFactory")).lookup("o=Up");
        reg.createSubcontext("ou=North", new BasicAttributes("description", "north"));
        reg.createSubcontext("account=3001,ou=North", new BasicAttributes());
        reg.createSubcontext("uid=nina,ou=North", new BasicAttributes());

        // assignments: validated against the registrations, then made
        String assignments = "dn: cn=Team,ou=North\ndescription: team\n\ndn: account=3001,cn=Team,ou=North\n\n"
            + "dn: uid=nina,cn=Team,ou=North\n\n";
        HAsgnValidationHandler asgnCheck = new HAsgnValidationHandler();
        standAlone(asgnCheck);
        // Assignment validation gets both contexts. The second test shows that a uid absent from
        // the registrations is refused with "is not registered".
        asgnCheck.setRegContext(reg);
        asgnCheck.setAsgnContext(asgn);
        parse(new LDIFParser(), asgnCheck, assignments);
        asgn.createSubcontext("cn=Team,ou=North", new BasicAttributes("description", "team"));
        asgn.createSubcontext("account=3001,cn=Team,ou=North", new BasicAttributes());
        asgn.createSubcontext("uid=nina,cn=Team,ou=North", new BasicAttributes());

        // the backups read back
        Path regFile = dir.resolve("reg.dsml");
        // The argument array is laid out like a command line: the verb, the unit to export, the
        // output file, null, and the export kind.
        new Backup().backup(reg, new String[] {"backup", "ou=North", regFile.toString(), null, Backup.EXPORT_REGISTRATIONS});
        String regDsml = new String(Files.readAllBytes(regFile));
        assertTrue(regDsml.contains("<dsml:entry dn=\"account=3001,ou=North\">"), regDsml);
        // Three entries: the unit ou=North, account 3001 and uid=nina.
        assertEquals(3, count(regDsml));
        Path asgnFile = dir.resolve("asgn.dsml");
        new Backup().backup(asgn, new String[] {"backup", "ou=North", asgnFile.toString(), null, Backup.EXPORT_ASSIGNMENTS});
        String asgnDsml = new String(Files.readAllBytes(asgnFile));
        assertTrue(asgnDsml.contains("<dsml:entry dn=\"uid=nina,cn=Team,ou=North\">"), asgnDsml);
        // Three entries: cn=Team, and the account and user assigned under it.
        assertEquals(3, count(asgnDsml));
        // a unit that is not there is no backup
        assertThrows(NamingException.class, () -> new Backup().backup(reg,
            new String[] {"backup", "ou=South", dir.resolve("none.dsml").toString(), null, Backup.EXPORT_REGISTRATIONS}));

        // clearing the assignments, then the registrations, from the backups
        HAsgnHandler clearAsgn = new HAsgnHandler();
        clearAsgn.setRegContext(reg);
        clearAsgn.setAsgnContext(asgn);
        // Assignments are cleared first, while the registrations are still in place. Parsing the
        // backup through the plain handler must remove what it names, so cn=Team can no longer be
        // looked up.
        parse(new DSMLParser(), clearAsgn, asgnDsml);
        assertThrows(NamingException.class, () -> asgn.lookup("cn=Team,ou=North"));
        HRegHandler clearReg = new HRegHandler();
        clearReg.setRegContext(reg);
        clearReg.setAsgnContext(asgn);
        // Clearing the registrations from their backup must remove ou=North as well.
        parse(new DSMLParser(), clearReg, regDsml);
        assertThrows(NamingException.class, () -> reg.getAttributes("ou=North"));
        DirContext aai = (DirContext) new InitialDirContext(env("com.dralavik.jndi.aai.AAIFactory")).lookup("");
        // Clearing the registration must also leave AAI account 3001 with no registered_ctx
        // attribute.
        assertEquals(null, aai.getAttributes("accountNumber=3001,accountContext=").get("registered_ctx"));
        aai.close();
        reg.close();
        asgn.close();
    }

    @Test
    void uploadsThatBreakTheRulesAreRefused() throws Exception
    {
        // The upload names account 3002 under ou=West, but no ou=West entry precedes it in the
        // upload.
        HRegValidationHandler noOrg = new HRegValidationHandler();
        standAlone(noOrg);
        NamingException e = assertThrows(NamingException.class,
            () -> parse(new LDIFParser(), noOrg, "dn: account=3002,ou=West\n\n"));
        assertTrue(e.getMessage().contains("does not belong to organzation"), e.getMessage());

        // ou=West is declared this time, but account 9999 was never created in the AAI.
        HRegValidationHandler unknown = new HRegValidationHandler();
        standAlone(unknown);
        e = assertThrows(NamingException.class,
            () -> parse(new LDIFParser(), unknown, "dn: ou=West\n\ndn: account=9999,ou=West\n\n"));
        assertTrue(e.getMessage().contains("does not exist in the AAI"), e.getMessage());

        DirContext reg = (DirContext) new InitialContext(env("com.dralavik.jndi.hierarchy.hrc.HRCFactory")).lookup("o=Up");
        DirContext asgn = (DirContext) new InitialContext(env("com.dralavik.jndi.hierarchy.hac.HACFactory")).lookup("o=Up");
        // The unit is registered directly, so the assignment checks below can find ou=West. No
        // uid=zed is registered.
        reg.createSubcontext("ou=West", new BasicAttributes());
        HAsgnValidationHandler badFolder = new HAsgnValidationHandler();
        standAlone(badFolder);
        badFolder.setRegContext(reg);
        badFolder.setAsgnContext(asgn);
        e = assertThrows(NamingException.class,
            () -> parse(new LDIFParser(), badFolder, "dn: cn=Crew,ou=West\ncolour: red\n\n"));
        assertTrue(e.getMessage().contains("colour"), e.getMessage());
        HAsgnValidationHandler unregistered = new HAsgnValidationHandler();
        standAlone(unregistered);
        unregistered.setRegContext(reg);
        unregistered.setAsgnContext(asgn);
        // cn=Crew is acceptable, but uid=zed has no registration under ou=West.
        e = assertThrows(NamingException.class,
            () -> parse(new LDIFParser(), unregistered, "dn: cn=Crew,ou=West\n\ndn: uid=zed,cn=Crew,ou=West\n\n"));
        assertTrue(e.getMessage().contains("is not registered"), e.getMessage());
        reg.close();
        asgn.close();
    }
}

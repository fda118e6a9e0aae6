/*
 * Runs the scheduler's main in a separate JVM, as its script does, against an H2 file database
 * built from the schema and the example jobs in a temporary directory. The run helper builds the
 * java command line, captures the combined stdout and stderr into the shared output field and
 * returns the exit code, which each step compares with a PWCCLIDefines constant. The test lists
 * jobs, shows schedules and starts jobs, then reads pwc_job_instance directly to check the
 * recorded statuses.
 */
package com.dralavik.pwc.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduler command line, run by its main as its script runs it, over the example jobs. */
class CLISchedulerTest
{
    /**
     * Static because the static run helper uses it as the child's working directory.
     */
    @TempDir
    static Path dir;

    /**
     * Written by each run and read by the assertions that follow it.
     */
    private static String output;

    private static int run(String... args) throws Exception
    {
        // Six fixed arguments come before the caller's.
        String[] command = new String[args.length + 6];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        // The child gets the test classpath, so it finds the scheduler classes and the H2 driver.
        command[2] = System.getProperty("java.class.path");
        // Made absolute because the child's working directory is the temporary directory, not the
        // project.
        command[3] = "-Dorg.osjava.sj.root=" + new File("src/main/resources/naming").getAbsolutePath();
        command[4] = "-Dcom.dralavik.fs.logging.off=true";
        command[5] = CLIScheduler.class.getName();
        System.arraycopy(args, 0, command, 6, args.length);
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void listsJobsAndSchedulesAndRunsAJobUntilNothingIsPending() throws Exception
    {
        // AUTO_SERVER=TRUE lets this test and the child JVM open the same file database at the
        // same time.
        String url = "jdbc:h2:" + dir.resolve("data/edx").toAbsolutePath() + ";AUTO_SERVER=TRUE";
        try (Connection con = DriverManager.getConnection(url, "sa", ""))
        {
            RunScript.execute(con, new java.io.FileReader("src/main/resources/schema.sql"));
            RunScript.execute(con, new java.io.FileReader("examples/pwc-jobs.sql"));
        }

        assertEquals(PWCCLIDefines.DONE, run("-list"));
        assertTrue(output.contains("BILLS\n         load\n         purge\nSTATEMENTS\n         render\n"), output);

        assertEquals(PWCCLIDefines.DONE, run("-schedules"));
        assertTrue(output.contains("StartTime : 2:30 pm") && output.contains("EndTime   : 4:00 pm"), output);
        assertTrue(output.contains("Repeat    : Every other    Sunday,Wednesday"), output);
        assertTrue(output.contains("Repeat    : on day 1 of the month every month"), output);

        assertEquals(PWCCLIDefines.DONE, run("-start", "BILLS", "load"));
        assertTrue(output.contains("Started instance 1 of job load for DDN BILLS."), output);
        // a disabled job fails; its failure then keeps it from starting again
        assertEquals(PWCCLIDefines.FAILED, run("-start", "BILLS", "purge"));
        assertEquals(PWCCLIDefines.IGNORE, run("-start", "BILLS", "purge"));
        assertTrue(output.contains("its last run ended with status Failed"), output);
        // A process exit status reaches the parent only as its low eight bits, so the constant is
        // masked to compare.
        assertEquals(PWCCLIDefines.NODEF & 0xff, run("-start", "BILLS", "nosuch"));
        assertTrue(output.contains("Job nosuch is not defined for DDN BILLS."), output);

        // Instances are joined in id order, so the string shows load's run before purge's.
        try (Connection con = DriverManager.getConnection(url, "sa", "");
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select group_concat(job_name || '=' || status order by id) from pwc_job_instance"))
        {
            rs.next();
            assertEquals("load=Done,purge=Failed", rs.getString(1));
        }
    }
}

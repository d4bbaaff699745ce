/*
 * Tests DeploymentRecoverUtility by running it as a command through CommandRunner against a server
 * started once for the whole class. Setup creates the repository Kept, takes a backup, then
 * creates Later, so a recovery that worked leaves Kept present and Later gone. The tests share the
 * static runner and backup name, and write their profile and input files into the runner's data
 * folder. They check exit codes, the tab-indented result text on standard output, and error text
 * on standard output or standard error.
 */
package com.ralnoro.batch.deployment.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DeploymentRecoverUtility against a stand-in server holding a backup of the repository Kept, made before
 * the repository Later.
 */
public class DeploymentRecoverUtilityTest
{
    private static CommandRunner runner;
    private static String backup;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner(null);
        runner.createRepository("Kept");
        // The backup is taken with an empty options map between the two creates, so it holds Kept
        // but not Later; its "Name" entry is the id passed later as -backupid.
        backup = runner.server.backup(new LinkedHashMap<String, String>()).get("Name");
        runner.createRepository("Later");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    /**
     * Writes the text as UTF-8 into the runner's data folder and returns the file, replacing any
     * file of the same name.
     */
    private static File write(String name, String text) throws Exception
    {
        File file = new File(runner.dataDir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void recoverByName() throws Exception
    {
        // A profile instead of the connection options, and a comment from the input data.
        File profile = write("p.swa", "host=localhost\nport=" + runner.server.getPort() + "\nuserid=tester\npassword=secret\n");
        File input = write("in.json", "{\"recoveryOptions\": {\"comment\": \"from file\"}}");
        Result result = CommandRunner.run(DeploymentRecoverUtility.class, "-profile", profile.getPath(), "-backupid", backup,
            "-inputdata", input.getPath());
        assertEquals(result.toString(), 0, result.exitCode);
        // The fields appear two tabs under a "result" heading, and the comment is the one read
        // from the input file.
        assertTrue(result.out.startsWith("result\n\t\tcomment:\tfrom file\n\t\tstatus:\tSUCCESS\n\t\tbackupName:\t" + backup + "\n"));
        // Later was created after the backup, so its absence shows the backup was restored.
        assertNull(runner.server.load().repositoryNamed("Later"));
        assertNotNull(runner.server.load().repositoryNamed("Kept"));
        List<Map<String, String>> history = runner.server.load().history;
        // The newest history entry is the last one, and it must record an offline recovery.
        Map<String, String> recovery = history.get(history.size() - 1);
        assertEquals("Recovery", recovery.get("Kind"));
        assertEquals("true", recovery.get("Offline"));

        // A profile named without a folder is read from the user's profile folder.
        File folder = new File(runner.dataDir, "home/.SASAppData/MetadataServerProfiles");
        // The assertion requires that the folder does not exist yet, since mkdirs returns false
        // otherwise.
        assertTrue(folder.mkdirs());
        Files.copy(profile.toPath(), new File(folder, "ops.swa").toPath());
        // With user.home pointed at data/home, the bare name "ops" resolves to ops.swa in the
        // profile folder copied above.
        result = CommandRunner.run(new String[] { "-Duser.home=" + new File(runner.dataDir, "home") },
            DeploymentRecoverUtility.class, "-profile", "ops", "-backupid", backup);
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("status:\tSUCCESS"));
    }

    /** The utility with its sign-off at hand. */
    private static final class Recover extends DeploymentRecoverUtility
    {
        /**
         * Wraps terminate so the test can close the utility in its finally block.
         */
        void signOff() throws Exception
        {
            terminate();
        }
    }

    @Test
    public void theConfigurationReadsTheUserPlaceholder() throws Exception
    {
        Recover utility = new Recover();
        utility.setConnection("localhost", String.valueOf(runner.server.getPort()));
        utility.setCredential("tester", "secret");
        utility.username = "tester";
        utility.password = "secret";
        // The user name and password are set before initialize so that the configuration can
        // resolve the omrUser placeholder to "tester".
        utility.springConfigResource = "placeholder-context.xml";
        utility.initialize();
        try
        {
            assertEquals("tester", utility.applicationContext.getBean("omrUser"));
        }
        finally
        {
            utility.signOff();
        }
    }

    @Test
    public void errors() throws Exception
    {
        // runConnected supplies the connection options; an unknown backup exits with 8 and prints
        // status 404 with its remedy on standard output.
        Result result = runner.runConnected(DeploymentRecoverUtility.class, "-backupid", "NoSuch");
        assertEquals(result.toString(), 8, result.exitCode);
        assertEquals("\tstatusCode:\t404\n\terrorMessage:\tNo backup was found.\n"
            + "\tremedyMessage:\tGive the name of an existing backup.\n\n", result.out);

        // An unknown field under recoveryOptions surfaces as status 500, with the parser's message
        // included.
        File input = write("bad.json", "{\"recoveryOptions\": {\"colour\": \"red\"}}");
        result = runner.runConnected(DeploymentRecoverUtility.class, "-backupid", backup, "-inputdata", input.getPath());
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.out.startsWith("\tstatusCode:\t500\n\terrorMessage:\tThe recovery failed: Unrecognized field \"colour\""));

        String missing = new File(runner.dataDir, "none.swa").getPath();
        // A missing profile file is reported on standard error instead of in the status layout.
        result = CommandRunner.run(DeploymentRecoverUtility.class, "-profile", missing, "-backupid", backup);
        assertEquals(8, result.exitCode);
        assertTrue(result.err, result.err.contains("The profile file " + missing + " was not found."));

        result = runner.runConnected(DeploymentRecoverUtility.class, "-inputdata", input.getPath());
        assertEquals(8, result.exitCode);
        assertTrue(result.err.contains("The -backupid option is required."));
    }
}

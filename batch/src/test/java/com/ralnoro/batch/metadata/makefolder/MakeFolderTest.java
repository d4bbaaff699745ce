package com.ralnoro.batch.metadata.makefolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;
import com.ralnoro.standin.MdRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MakeFolder run as a user runs it.
 */
public class MakeFolderTest
{
    /**
     * Created in startServer and stopped in stopServer, so every test of the class talks to the
     * same server.
     */
    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner("com/ralnoro/standin/foundation.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    @Test
    public void makesAFolderPathOnce() throws Exception
    {
        // With -makeFullPath the missing parents /Shared/ and /Shared/Reports/ are made too, and
        // the success message repeats the path as it was given, trailing slash included.
        Result made = runner.runConnected(MakeFolder.class, "-makeFullPath", "-desc", "Team reports", "/Shared/Reports/Team/");
        assertEquals(made.toString(), 0, made.exitCode);
        assertTrue(made.out.contains("The folder /Shared/Reports/Team/ was created."));
        MdRecord team = null;
        // Scans every stored object and keeps the last one named Team, so that the -desc text can
        // be checked as its Desc value.
        for (MdRecord record : runner.server.load().foundation().objects.values())
        {
            if (record.name().equals("Team"))
            {
                team = record;
            }
        }
        assertEquals("Team reports", team.get("Desc"));

        // The same path without its trailing slash: a folder that already exists is reported and
        // still ends with exit code 0.
        Result again = runner.runConnected(MakeFolder.class, "/Shared/Reports/Team");
        assertEquals(again.toString(), 0, again.exitCode);
        assertTrue(again.out.contains("The folder /Shared/Reports/Team already exists."));

        // Without -makeFullPath a missing parent is an error, exit code 8, and the message names
        // the parent with a trailing slash.
        Result noParent = runner.runConnected(MakeFolder.class, "/Missing/Child");
        assertEquals(noParent.toString(), 8, noParent.exitCode);
        assertTrue(noParent.out.contains("The parent folder /Missing/ does not exist."));

        // A relative path is refused with exit code 8, and its message goes to the error stream,
        // not to standard output.
        Result badPath = runner.runConnected(MakeFolder.class, "Shared/Other");
        assertEquals(badPath.toString(), 8, badPath.exitCode);
        assertTrue(badPath.err.contains(RB.getStringResource("MakeFolder.InvalidFolderPath.log")));
    }

    @Test
    public void folderPathMustBeAbsoluteAndNamed()
    {
        new MakeFolder().setFolderPath("/A");
        new MakeFolder().setFolderPath("/A/B/");
        // The root alone, a relative path, an empty path and a path ending in an empty segment
        // must each throw IllegalArgumentException carrying the same resource text.
        for (String path : new String[] { "/", "A/B", "", "/A//" })
        {
            try
            {
                new MakeFolder().setFolderPath(path);
                fail(path + " was accepted");
            }
            catch (IllegalArgumentException e)
            {
                assertEquals(RB.getStringResource("MakeFolder.InvalidFolderPath.log"), e.getMessage());
            }
        }
    }
}

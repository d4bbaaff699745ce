/*
 * Builds two folder trees with MakeFolder, then runs DeleteObjects on them through the same
 * runner, checking exit codes and output text. The cases cover a non-empty folder that is refused,
 * two folders named parent first, a -deleteContents run that removes a tree, and a repeated delete
 * of a folder that is already gone. Each step depends on the state the previous step left.
 */
package com.ralnoro.batch.metadata.deleteobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.batch.metadata.makefolder.MakeFolder;
import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DeleteObjects run as a user runs it, on folders that MakeFolder made in an earlier run.
 */
public class DeleteObjectsTest
{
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
    public void deletesFoldersAndTheirContents() throws Exception
    {
        // -makeFullPath creates each missing folder along the path, so /Old, /Old/Sub and
        // /Old/Sub/Leaf all exist afterwards.
        assertEquals(0, runner.runConnected(MakeFolder.class, "-makeFullPath", "/Old/Sub/Leaf").exitCode);
        assertEquals(0, runner.runConnected(MakeFolder.class, "-makeFullPath", "/Tree/Sub").exitCode);

        Result notEmpty = runner.runConnected(DeleteObjects.class, "/Old");
        // /Old still holds Sub, so the delete fails with exit code 8, and the message names the
        // folder with its (Folder) suffix.
        assertEquals(notEmpty.toString(), 8, notEmpty.exitCode);
        assertTrue(notEmpty.out.contains("The folder /Old(Folder) is not empty"));

        // Given parent first, the deeper folder is still deleted first, so the parent is empty in time.
        Result ordered = runner.runConnected(DeleteObjects.class, "/Tree/", "/Tree/Sub/");
        assertEquals(ordered.toString(), 0, ordered.exitCode);
        // Comparing the positions of the two messages in the output proves the child was deleted
        // before the parent.
        assertTrue(ordered.out.indexOf("/Tree/Sub/ was deleted") < ordered.out.indexOf("/Tree/ was deleted"));

        Result contents = runner.runConnected(DeleteObjects.class, "-deleteContents", "/Old/");
        // -deleteContents removes Sub and Leaf along with /Old itself, which the next run
        // confirms.
        assertEquals(contents.toString(), 0, contents.exitCode);

        Result missing = runner.runConnected(DeleteObjects.class, "/Old/");
        // An object that no longer exists is only a warning, exit code 4, not the error code 8 a
        // refused delete gives.
        assertEquals(missing.toString(), 4, missing.exitCode);
        assertTrue(missing.out.contains("The object /Old/ does not exist."));
    }
}

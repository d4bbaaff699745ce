/*
 * Runs each repository command as a connected utility through a CommandRunner whose server starts
 * with no repositories, then checks the server data loaded after the run. The data helper reloads
 * the server state on every call, so each assertion sees what the last command wrote. subfolder
 * walks a folder's SubTrees association to find a child by name. A success is exit code 0 and a
 * refusal is 8, with the message looked for on out or err depending on where the utility writes
 * it.
 */
package com.ralnoro.batch.metadata.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.RepositoryData;
import com.ralnoro.standin.ServerData;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CreateRepository, CreateProjectRepository, DeleteRepository, UpgradeMetadata and PortMetadata against a
 * stand-in server started empty. Only CreateRepository makes the Foundation repository; the other tests
 * make custom repositories of their own through the server.
 */
public class RepositoryCommandsTest
{
    /**
     * One server serves all tests, so repositories made by one test stay there for the others.
     */
    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner(null);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    /**
     * Loads anew on each call rather than keeping a copy, so results reflect the latest command.
     */
    private static ServerData data()
    {
        return runner.server.load();
    }

    /**
     * Returns the first child whose name equals the given one, or null when none matches; a match
     * is looked up twice through data().
     */
    private static MdRecord subfolder(MdRecord folder, String name)
    {
        for (String id : folder.assoc("SubTrees"))
        {
            if (data().find(id).name().equals(name))
            {
                return data().find(id);
            }
        }
        return null;
    }

    @Test
    public void createRepository() throws Exception
    {
        // First run without a name: the Foundation repository, its root folder and the users' folders.
        Result result = runner.runConnected(CreateRepository.class, "-userRoot", "/Users/Home");
        // The -userRoot path /Users/Home is made as nested folders: Users under the Foundation
        // root folder and Home under Users, with PublicType Folder.
        assertEquals(result.toString(), 0, result.exitCode);
        RepositoryData foundation = data().foundation();
        assertEquals("Foundation", foundation.name());
        assertEquals("MetadataRepositories/Foundation", foundation.get("Path"));
        MdRecord users = subfolder(data().find(foundation.get("RootFolder")), "Users");
        assertEquals("Folder", subfolder(users, "Home").get("PublicType"));

        // A named run makes a custom repository, storing the description as Desc and the given
        // path as Path.
        result = runner.runConnected(CreateRepository.class, "-desc", "Sales data", "-path", "/srv/md/sales", "Sales");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("The repository Sales was created."));
        RepositoryData sales = data().repositoryNamed("Sales");
        assertEquals(RepositoryData.CUSTOM, sales.get("Type"));
        assertEquals("Sales data", sales.get("Desc"));
        assertEquals("/srv/md/sales", sales.get("Path"));

        // Refusals: a user root once the Foundation exists, a bad name, a name in use.
        result = runner.runConnected(CreateRepository.class, "-userRoot", "/Users", "Other");
        // -userRoot once the Foundation exists ends with 8, and the final check confirms that no
        // repository Other was made.
        assertEquals(8, result.exitCode);
        assertTrue(result.out.contains("only when the Foundation repository is created"));
        result = runner.runConnected(CreateRepository.class, "Bad/Name");
        assertEquals(8, result.exitCode);
        // An invalid name is reported on err, while the other refusals here are read from out.
        assertTrue(result.err.contains("\"Bad/Name\" is not a valid metadata object name"));
        // sales differs from the existing Sales only in case and is still refused, so names clash
        // regardless of case.
        result = runner.runConnected(CreateRepository.class, "sales");
        assertEquals(8, result.exitCode);
        assertTrue(result.out.contains("The repository sales was not created."));
        assertNull(data().repositoryNamed("Other"));
    }

    @Test
    public void createProjectRepository() throws Exception
    {
        // The path is derived from the name with the space turned into an underscore: Proj 1 gives
        // MetadataRepositories/Proj_1.
        Result result = runner.runConnected(CreateProjectRepository.class, "-owner", "alice", "Proj 1");
        assertEquals(result.toString(), 0, result.exitCode);
        RepositoryData project = data().repositoryNamed("Proj 1");
        assertEquals(RepositoryData.PROJECT, project.get("Type"));
        assertEquals("alice", project.get("Owner"));
        assertEquals("MetadataRepositories/Proj_1", project.get("Path"));

        // Without a name it shows its usage (and, as written, ends with 0).
        result = runner.runConnected(CreateProjectRepository.class, "-owner", "alice");
        // Only the usage text is checked, not the exit code.
        assertTrue(result.out.contains("usage: CreateProjectRepository"));
    }

    @Test
    public void deleteRepository() throws Exception
    {
        runner.createRepository("Doomed");
        // Deleting doomed removes Doomed, so the lookup ignores case, and the message repeats the
        // name as typed.
        Result result = runner.runConnected(DeleteRepository.class, "doomed");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("The repository doomed was deleted."));
        assertNull(data().repositoryNamed("Doomed"));

        // A second delete finds nothing and ends with 8.
        result = runner.runConnected(DeleteRepository.class, "Doomed");
        assertEquals(8, result.exitCode);
        assertTrue(result.out.contains("No repository is named Doomed."));
    }

    @Test
    public void upgradeMetadata() throws Exception
    {
        RepositoryData old = runner.createRepository("Old");
        Result result = runner.runConnected(UpgradeMetadata.class);
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("The repositories were upgraded."));
        // The repository is read by id from freshly loaded data, so the check sees the
        // FormatVersion written by the upgrade.
        assertEquals("4", data().repositories.get(old.id).get("FormatVersion"));
    }

    @Test
    public void portMetadata() throws Exception
    {
        RepositoryData moved = runner.createRepository("Moved");
        Result result = runner.runConnected(PortMetadata.class);
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("The repositories were ported."));
        // The Platform recorded after porting is the JVM's os.name and os.arch joined by a space.
        assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.arch"),
            data().repositories.get(moved.id).get("Platform"));
    }
}

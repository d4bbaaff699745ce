/*
 * Runs ApplicationMetadataUtility through runner.runConnected in its create, update, -noexecute,
 * -locprop, -localize and -extract modes, then reads the server's stored records to check the
 * outcome. createApplication starts the server from seed.xml, copies app.xml into a temporary
 * folder and creates the application once. It keeps the run's result, the application id printed
 * in its output and a count of objects per type. The tests share that one server and that id, so
 * changes made by one test stay visible to the others. The static helpers are also imported by
 * MergeRulesTest.
 */
package com.ralnoro.batch.appmeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.RepositoryData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ApplicationMetadataUtility as a user does, in each of its modes, on app.xml against a stand-in
 * server.
 */
public class ApplicationMetadataUtilityTest
{
    /**
     * Package-visible so MergeRulesTest can reuse them through static imports; start() assigns
     * both.
     */
    static CommandRunner runner;
    static File folder;
    /**
     * Filled once by createApplication: the first run's result, the id it printed, and the object
     * counts right after creation.
     */
    private static CommandRunner.Result created;
    private static String applicationId;
    private static Map<String, Integer> createdCounts;

    @BeforeClass
    public static void createApplication() throws Exception
    {
        // Must come first, because write() needs folder and run() needs runner.
        start();
        // The resource is copied into the run folder so that every later run, in any test, can
        // name it simply "app.xml".
        write("app.xml", read(ApplicationMetadataUtilityTest.class.getResource("app.xml").getFile()));
        created = run("app.xml");
        // The id is taken from the first matching line of standard output.
        Matcher matcher = Pattern.compile("Application SoftwareComponent: (\\S+)").matcher(created.out);
        applicationId = matcher.find() ? matcher.group(1) : null;
        // Counted before any test changes the server, as the baseline for the update check.
        createdCounts = counts();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        runner.stop();
    }

    @Test
    public void mergeCreatesThenUpdatesWithoutDuplicates() throws Exception
    {
        // Passing the result as the message shows the run's output when the exit code is wrong.
        assertEquals(created.toString(), 0, created.exitCode);
        MdRecord application = record("SoftwareComponent", "Planner");
        assertEquals(application.id, applicationId);
        assertEquals("Application", application.get("PublicType"));
        // The application's first Trees entry is its folder, which sits under the Products folder.
        MdRecord folderTree = find(application.assoc("Trees").get(0));
        assertEquals("Planner", folderTree.name());
        assertEquals("Products", find(folderTree.assoc("ParentTree").get(0)).name());
        assertEquals("Role", record("IdentityGroup", "Planner Users").get("PublicType"));
        assertEquals("plansvc", record("Login", "Planners@PlannerAuth").get("UserID"));
        // The tree holding the Plan type has a parent tree named Types.
        assertEquals("Types", find(find(record("TypeDefinition", "Plan").assoc("Trees").get(0)).assoc("ParentTree").get(0)).name());
        assertNull(record("Tree", "Retired"));
        // The role is granted its capabilities, and PUBLIC is denied the new capability category.
        assertEquals("GRANT", permission(record("ApplicationAction", "View reports"), "Planner Users"));
        // PUBLIC gets a DENY on the application's first SoftwareTrees entry.
        assertEquals("DENY", permission(find(application.assoc("SoftwareTrees").get(0)), "PUBLIC"));

        // A copy of app.xml with one description changed is merged into the existing application
        // through -applicationId.
        write("app2.xml", read(new File(folder, "app.xml").getPath()).replace("Plans sales", "Plans sales better"));
        CommandRunner.Result again = run("-applicationId", applicationId, "app2.xml");
        assertEquals(again.toString(), 0, again.exitCode);
        assertEquals("Plans sales better", record("SoftwareComponent", "Planner").get("Desc"));
        // Equal counts show that the update changed objects in place and created no duplicates.
        assertEquals(createdCounts, counts());

        // Without -applicationId, the same file tries to create Planner again and is refused.
        CommandRunner.Result exists = run("app.xml");
        assertEquals(exists.toString(), ApplicationMetadataUtility.ERROR_APP_ALREADY_EXISTS, exists.exitCode);
        // This id passes the format check that rejects "A1.B2" in refusesMistakes, but it matches
        // no application.
        CommandRunner.Result missing = run("-applicationId", "ABCDEFGH.ABCDEFGH", "app.xml");
        assertEquals(missing.toString(), ApplicationMetadataUtility.ERROR_APP_NOT_FOUND, missing.exitCode);
    }

    @Test
    public void noexecuteWritesNothing() throws Exception
    {
        // The server's stored data is compared byte for byte before and after, which proves the
        // -noexecute run wrote nothing.
        File data = new File(runner.dataDir, "data/server.ser");
        byte[] before = Files.readAllBytes(data.toPath());
        // The changed description gives the run something it would write.
        write("changed.xml", read(new File(folder, "app.xml").getPath()).replace("May plan", "Plans nothing"));
        CommandRunner.Result result = run("-noexecute", "-applicationId", applicationId, "changed.xml");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out, result.out.contains("would be written"));
        assertTrue(result.out, result.out.contains("2 capabilities would be granted to the role Planner Users."));
        assertArrayEquals(before, Files.readAllBytes(data.toPath()));
    }

    @Test
    public void locpropWritesTextsAndLocalizeReadsTranslations() throws Exception
    {
        write("loc.xml", read(new File(folder, "app.xml").getPath()));
        // The texts are written to loc.locprop, next to loc.xml.
        CommandRunner.Result locprop = run("-locprop", "loc.xml");
        assertEquals(locprop.toString(), 0, locprop.exitCode);
        String texts = read(new File(folder, "loc.locprop").getPath());
        for (String section : new String[] { "[Application]", "[Role: Planner Users]", "[UserGroup: Planners]",
            "[TypeGroup: /System/Types/Planner]", "[Type: Plan]" })
        {
            assertTrue(texts, texts.contains(section));
        }
        assertTrue(texts, texts.contains("Configuration.Prompts.host.DisplayName=Host name"));

        write("loc.locprop", texts.replace("Desc=May plan", "Desc=Darf planen"));
        write("loc_fr.locprop", "[Application]\nConfiguration.Prompts.host.DisplayName=H\\u00f4te\n");
        CommandRunner.Result localize = run("-localize", "-applicationId", applicationId, "loc.xml");
        assertEquals(localize.toString(), 0, localize.exitCode);
        // The base locprop file sets the role's description itself.
        assertEquals("Darf planen", record("IdentityGroup", "Planner Users").get("Desc"));
        String prompts = record("PromptGroup", "Application Configuration").get("GroupInfo");
        // The French text is stored in the prompt group's GroupInfo with Locale="fr".
        assertTrue(prompts, prompts.contains("DisplayName=\"H\u00f4te\" Locale=\"fr\""));
    }

    @Test
    public void extractWritesXmlThatLoadsAgain() throws Exception
    {
        CommandRunner.Result extract = run("-extract", "-applicationId", applicationId, "out.xml");
        assertEquals(extract.toString(), 0, extract.exitCode);
        String xml = read(new File(folder, "out.xml").getPath());
        // The extracted Folder ends with a slash, although app.xml gives "/Products/Planner"
        // without one.
        for (String part : new String[] { "Folder=\"/Products/Planner/\"", "CapabilityId=\"ViewReports\"", "<RefDirective",
            "PropertyName=\"planner.host\"", "<Prompt ", "<HubDirective", "<Role ", "<UserGroup Name=\"Planners\"/>" })
        {
            assertTrue(xml, xml.contains(part));
        }
        // Loading the extracted file into the same application succeeds, so an extract can be read
        // back.
        CommandRunner.Result load = run("-applicationId", applicationId, "out.xml");
        assertEquals(load.toString(), 0, load.exitCode);
    }

    @Test
    public void refusesMistakes() throws Exception
    {
        // A malformed id fails with exit code 8 and a message on standard error.
        CommandRunner.Result badId = run("-applicationId", "A1.B2", "app.xml");
        assertEquals(8, badId.exitCode);
        assertTrue(badId.err, badId.err.contains("The application id A1.B2 is not valid"));
        CommandRunner.Result combination = run("-locprop", "-applicationId", applicationId, "app.xml");
        assertEquals(8, combination.exitCode);
        assertTrue(combination.err, combination.err.contains("-locprop and -applicationId cannot be used together"));
        write("nofolder.xml", read(new File(folder, "app.xml").getPath())
            .replace(" Folder=\"/Products/Planner\"", "").replace("Name=\"Planner\" ", "Name=\"Unfiled\" "));
        CommandRunner.Result noFolder = run("nofolder.xml");
        assertEquals(8, noFolder.exitCode);
        // This error appears on standard output, not standard error.
        assertTrue(noFolder.out, noFolder.out.contains("No folder was given"));
        assertNull(record("SoftwareComponent", "Unfiled"));
    }

    /** Starts a stand-in server with seed.xml and makes a folder for the files of the runs. */
    static void start() throws Exception
    {
        runner = new CommandRunner("com/ralnoro/batch/appmeta/seed.xml");
        // Each call makes a new folder; MergeRulesTest calls this too and so gets its own folder
        // and server.
        folder = Files.createTempDirectory("appmeta").toFile();
    }

    /** Runs the utility in the test folder. */
    static CommandRunner.Result run(String... args) throws Exception
    {
        // Arguments ending in ".xml" become paths in the run folder, so "app2.xml" becomes
        // folder/app2.xml; all other arguments pass unchanged.
        String[] all = new String[args.length];
        for (int i = 0; i < args.length; i++)
        {
            all[i] = args[i].endsWith(".xml") ? new File(folder, args[i]).getPath() : args[i];
        }
        return runner.runConnected(ApplicationMetadataUtility.class, all);
    }

    /** @return the object of that type and name, or null */
    static MdRecord record(String type, String name)
    {
        // Scans a fresh load of all objects and returns the first one whose type and name both
        // match.
        for (MdRecord record : runner.server.load().foundation().objects.values())
        {
            if (record.type.equals(type) && record.name().equals(name))
            {
                return record;
            }
        }
        return null;
    }

    static MdRecord find(String id)
    {
        // Each lookup loads the server's data again, so it sees commits made by earlier runs.
        return runner.server.load().find(id);
    }

    /** @return the Type of the Execute permission an identity has on an object, or null */
    static String permission(MdRecord object, String identity)
    {
        // An entry matches when its first identity has that name; the assertion fails the test if
        // the permission there is not Execute.
        for (String entry : object.assoc("AccessControls"))
        {
            MdRecord ace = find(entry);
            if (find(ace.assoc("Identities").get(0)).name().equals(identity))
            {
                MdRecord permission = find(ace.assoc("Permissions").get(0));
                assertEquals("Execute", permission.name());
                return permission.get("Type");
            }
        }
        return null;
    }

    /** @return the number of objects of each type, leaving out the extensions a replaced prompt group leaves */
    private static Map<String, Integer> counts()
    {
        // A TreeMap orders the types, so a failed equality prints both maps in the same order.
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        RepositoryData foundation = runner.server.load().foundation();
        for (MdRecord record : foundation.objects.values())
        {
            // Extension objects are left out because replacing a prompt group leaves them behind,
            // which would break the comparison after an update.
            if (!record.type.equals("Extension"))
            {
                counts.merge(record.type, 1, Integer::sum);
            }
        }
        // Makes sure the baseline holds the application itself and is not just an empty map.
        assertNotNull(counts.get("SoftwareComponent"));
        return counts;
    }

    static String read(String path) throws Exception
    {
        // UTF-8 is used for both reading and writing, so characters such as ô survive the round
        // trip.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static void write(String name, String text) throws Exception
    {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}

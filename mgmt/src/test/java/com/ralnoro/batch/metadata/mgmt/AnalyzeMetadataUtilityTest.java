package com.ralnoro.batch.metadata.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.ServerData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AnalyzeMetadataUtility against a stand-in server with two faulty repositories: Faulty has a table whose
 * column is missing and a folder whose member lacks the link back; Tallies has only the missing column.
 */
public class AnalyzeMetadataUtilityTest
{
    private static CommandRunner runner;
    private static MdRecord table;
    private static MdRecord folder;
    private static MdRecord person;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner(null);
        String prefix = runner.createRepository("Faulty").prefix();
        person = new MdRecord(prefix + ".PERSON01", "Person");
        folder = new MdRecord(prefix + ".FOLDER01", "Tree");
        folder.set("PublicType", "Folder");
        folder.assoc("Members").add(person.id);
        table = new MdRecord(prefix + ".TABLE001", "PhysicalTable");
        table.assoc("Columns").add(prefix + ".GONE0001");
        runner.server.commit("tester", Arrays.asList(person, folder, table), new ArrayList<String>());

        prefix = runner.createRepository("Tallies").prefix();
        MdRecord other = new MdRecord(prefix + ".TABLE002", "PhysicalTable");
        other.assoc("Columns").add(prefix + ".GONE0002");
        runner.server.commit("tester", Arrays.asList(other), new ArrayList<String>());
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    @Test
    public void analyzeAndRepair() throws Exception
    {
        // No options: every tool over every repository, without pausing the server.
        Result result = runner.runConnected(AnalyzeMetadataUtility.class);
        assertEquals(result.toString(), 4, result.exitCode);
        assertTrue(result.out.contains("Found: PhysicalTable[" + table.id + ", ] Columns: no object "));
        assertTrue(result.out.contains("3 of 4 analysis steps found problems."));

        result = runner.runConnected(AnalyzeMetadataUtility.class, "-tool", "nosuch");
        assertEquals(8, result.exitCode);
        assertTrue(result.toString(), result.out.contains("There is no analysis tool nosuch."));

        // Repair with two tools named loosely, on one repository; the server is paused, then back online.
        result = runner.runConnected(AnalyzeMetadataUtility.class, "-repair", "-tool", "missingobjects,,ONEWAYASSOCIATIONS", "Faulty");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("The metadata server is paused for administration"));
        assertTrue(result.out.contains("2 of 2 repair steps mended problems."));
        ServerData data = runner.server.load();
        assertEquals(ServerData.ONLINE, data.state);
        assertTrue(data.find(table.id).assoc("Columns").isEmpty());
        assertEquals(Arrays.asList(folder.id), data.find(person.id).assoc("Trees"));

        result = runner.runConnected(AnalyzeMetadataUtility.class, "-group", "associations", "Faulty");
        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.out.contains("2 analysis steps found no problem."));
    }

    /** How steps, warnings and codes add up: a tool in two named groups runs twice; codes are OR-ed. */
    @Test
    public void analysisTallies() throws Exception
    {
        Result result = runner.runConnected(AnalyzeMetadataUtility.class, "-group", "References,associations", "Tallies");
        assertEquals(result.toString(), 4, result.exitCode);
        assertTrue(result.out.contains("2 of 3 analysis steps found problems."));

        // A missing repository sets 8 and the others are still analyzed: 8 | 4.
        result = runner.runConnected(AnalyzeMetadataUtility.class, "-tool", "MissingObjects", "Nope", "Tallies");
        assertEquals(result.toString(), 12, result.exitCode);
        assertTrue(result.out.contains("The repository Nope does not exist."));
        assertTrue(result.out.contains("1 of 1 analysis steps found problems."));
    }
}

/*
 * Tests ListObjects in two ways. listsAsAUserRunsIt goes through the runner and checks the full
 * printed output and exit codes. The other tests build a ListObjects with the runner's connection
 * arguments, call parse and then execute in this JVM, and capture System.out. That lets expected
 * text be composed with lines and parse errors be read directly from an IllegalArgumentException.
 * List output is one line per object: the path with its type in parentheses, then a display name
 * in brackets where one is shown, then a closing count sentence.
 */
package com.ralnoro.batch.metadata.listobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.services.ServiceException;
import com.ralnoro.standin.CommandRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ListObjects against a stand-in server seeded with type definitions, users, a server context and
 * reports and a table in folders: the command as a user runs it, then its filters, formats and sort
 * run in this JVM.
 */
public class ListObjectsTest
{
    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner("com/ralnoro/batch/metadata/listobjects/seed.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    @Test
    public void listsAsAUserRunsIt() throws Exception
    {
        // No -types: the type dictionary's searchable types, so neither the job (IsSearchAllowed
        // false) nor the type definitions, keywords or root folder are listed.
        CommandRunner.Result result = runner.runConnected(ListObjects.class);
        assertEquals(result.toString(), 0, result.exitCode);
        // Nine objects are listed, followed by their count. The order alice, AppServer, bob shows
        // that sorting ignores case.
        assertEquals("/Shared(Folder)\n/Shared/Data(Folder)\n/Shared/Data/Customers(Table)\n/Shared/Reports(Folder)\n"
            + "/Shared/Reports/Sales(Report) [Sales Overview]\n/Shared/Reports/Summary(Report.Dashboard)\n"
            + "alice(User) [Alice Smith]\nAppServer(ServerContext)\nbob(User)\n9 objects were found.\n", result.out);

        // In rc format, an empty result exits with 1 and prints nothing, while a search with hits
        // exits with 0.
        result = runner.runConnected(ListObjects.class, "-format", "rc", "-name", "nothing like this");
        assertEquals(result.toString(), 1, result.exitCode);
        assertEquals("", result.out);
        result = runner.runConnected(ListObjects.class, "-format", "rc", "-types", "Report");
        assertEquals(result.toString(), 0, result.exitCode);

        // An unknown format is rejected with exit code 8, and the message goes to standard error.
        result = runner.runConnected(ListObjects.class, "-format", "json");
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.err, result.err.contains("The format is not valid"));
    }

    @Test
    public void scopesAndTypes() throws Exception
    {
        // -folder lists only direct children. -folderTree descends the whole tree and accepts a
        // path without a leading slash, and -noDisplayName drops the bracketed names.
        assertEquals(lines("/Shared/Data(Folder)", "/Shared/Reports(Folder)"), run(0, "-folder", "/Shared"));
        assertEquals(lines("/Shared/Data(Folder)", "/Shared/Data/Customers(Table)", "/Shared/Reports(Folder)",
            "/Shared/Reports/Sales(Report)", "/Shared/Reports/Summary(Report.Dashboard)"),
            run(0, "-folderTree", "Shared", "-noDisplayName"));
        // Report also matches its subtype Report.Dashboard unless -excludeSubTypes is given.
        assertEquals(lines("/Shared/Reports/Sales(Report) [Sales Overview]", "/Shared/Reports/Summary(Report.Dashboard)"),
            run(0, "-types", "Report"));
        assertEquals(lines("/Shared/Reports/Sales(Report) [Sales Overview]"), run(0, "-types", "Report", "-excludeSubTypes"));
        // A type named with -types replaces the default filter, so the job is found.
        assertEquals(lines("/Shared/Reports/Nightly Load(Job)"), run(0, "-types", "Job"));
        // A missing folder is not a return code: execute throws ServiceException, and the message
        // shows the path with a trailing slash added.
        try
        {
            run(0, "-folder", "/Shared/Missing");
            fail("a missing folder is searched");
        }
        catch (ServiceException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("/Shared/Missing/"));
        }
    }

    @Test
    public void filters() throws Exception
    {
        String sales = "/Shared/Reports/Sales(Report) [Sales Overview]";
        String summary = "/Shared/Reports/Summary(Report.Dashboard)";
        // startsWith ignores case, so SUM matches Summary.
        assertEquals(lines(summary), run(0, "-name", "SUM", "-nameMatchType", "startsWith"));
        // An unknown match type falls back to contains.
        assertEquals(lines(sales), run(0, "-name", "ale", "-nameMatchType", "around"));
        // NOTFOUND prints a single sentence with no object lines.
        assertEquals("No objects were found.\n", run(ListObjects.NOTFOUND, "-name", "weekly"));
        // -includeDesc adds the description to the search; weekly appears only in Summary's
        // description.
        assertEquals(lines(summary), run(0, "-name", "weekly", "-includeDesc"));
        // The modified date is the default, and wins over -created; -created alone uses the creation date.
        assertEquals(lines(sales), run(0, "-since", "2023-01-01"));
        assertEquals(lines(sales), run(0, "-since", "2023-01-01", "-created", "-modified"));
        run(ListObjects.NOTFOUND, "-since", "2023-01-01", "-created");
        // Both bounds apply together, and here they select by creation date.
        assertEquals(lines(summary), run(0, "-created", "-since", "2021-01-01", "-before", "2021-12-31"));
        // Every keyword must be there.
        assertEquals(lines(sales, summary), run(0, "-keywords", "finance"));
        // Keywords match regardless of case, and an object must carry every keyword listed.
        assertEquals(lines(sales), run(0, "-keywords", "FINANCE", "monthly"));
        assertEquals(lines(sales), run(0, "-notes", "audit"));
        assertEquals(lines(summary), run(0, "-extName", "Region", "-extValue", "South"));
        // -extName alone matches any value of that attribute.
        assertEquals(lines(sales, summary), run(0, "-extName", "Region"));
        assertEquals(lines(sales, summary), run(0, "-respName", "Alice Smith"));
        // -respName matches either the display name or the user name, and -respRole narrows the
        // match to one role.
        assertEquals(lines(sales), run(0, "-respName", "alice", "-respRole", "Owner"));
    }

    @Test
    public void formatsAndSort() throws Exception
    {
        // The CSV output is a header plus two rows, with no count line. Fields holding a comma or
        // a quote are quoted, and inner quotes are doubled.
        String[] csv = run(0, "-format", "csv", "-folder", "/Shared/Reports").split("\n");
        assertEquals(3, csv.length);
        assertEquals("Path,Name,TypeName,Type,Description,Created,CreatedBy,Modified,ModifiedBy", csv[0]);
        assertTrue(csv[1], csv[1].startsWith("/Shared/Reports/Sales(Report),Sales Overview,Report,Report,\"Monthly sales, by region\","));
        assertTrue(csv[1], csv[1].endsWith(",bob"));
        assertTrue(csv[2], csv[2].startsWith("/Shared/Reports/Summary(Report.Dashboard),Summary,Report.Dashboard,Dashboard Report,"
            + "\"Board \"\"A\"\" summary, weekly\","));

        // XML output has an Objects root with one Object element per hit. Fields are attributes,
        // and dates are written as UTC timestamps.
        Element objects = xml(run(0, "-format", "xml", "-folderTree", "/Shared/Reports"));
        assertEquals("Objects", objects.getTagName());
        NodeList found = objects.getElementsByTagName("Object");
        assertEquals(2, found.getLength());
        Element sales = (Element) found.item(0);
        assertEquals("/Shared/Reports/Sales(Report)", sales.getAttribute("Path"));
        assertEquals("Sales Overview|Report|Report|Monthly sales, by region|2020-01-15T10:00:00Z|alice|2023-06-01T12:00:00Z|bob",
            String.join("|", sales.getAttribute("Name"), sales.getAttribute("Type"), sales.getAttribute("TypeLabel"),
                sales.getAttribute("Description"), sales.getAttribute("Created"), sales.getAttribute("CreatedBy"),
                sales.getAttribute("Modified"), sales.getAttribute("ModifiedBy")));
        assertEquals(2, sales.getElementsByTagName("Keyword").getLength());
        Element owner = (Element) sales.getElementsByTagName("Responsibility").item(0);
        assertEquals("Owner alice Alice Smith", owner.getAttribute("Role") + " " + owner.getAttribute("Name") + " "
            + owner.getAttribute("DisplayName"));
        // A ServerContext carries public and private properties in separate blocks.
        Element server = (Element) xml(run(0, "-format", "xml", "-types", "ServerContext")).getElementsByTagName("Object").item(0);
        assertEquals("Port=8591", property(server, "PublicProperties"));
        assertEquals("Mode=batch", property(server, "PrivateProperties"));

        // The sort is ascending by modified date first, then by name; the most recently modified
        // Sales comes last.
        assertEquals(lines("/Shared/Data/Customers(Table)", "/Shared/Reports/Summary(Report.Dashboard)",
            "/Shared/Reports/Sales(Report) [Sales Overview]"), run(0, "-types", "Report", "Table", "-sort", "modified", "name"));
    }

    @Test
    public void mistakes() throws Exception
    {
        // Each mistake is caught by parse before anything runs.
        assertEquals("The sort key size is not valid: use path, name, type, created or modified.", mistake("-sort", "size"));
        assertEquals("An extended attribute value was given without -extName.", mistake("-extValue", "North"));
        assertEquals("A responsibility role was given without -respName.", mistake("-respRole", "Owner"));
        assertEquals("The end date is before the start date.", mistake("-since", "2023-01-01", "-before", "2022-12-31"));
    }

    /** Runs ListObjects in this JVM, checks its return code and gives its output. */
    private static String run(int code, String... args) throws Exception
    {
        // Parsing happens before stdout is swapped, so a parse failure leaves System.out
        // untouched.
        ListObjects lister = parsed(args);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream standard = System.out;
        // The original stream is restored in finally, so a failed assertion does not swallow later
        // output.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            assertEquals(Arrays.toString(args), code, lister.execute());
        }
        finally
        {
            System.setOut(standard);
        }
        // Platform line separators are turned into \n so expected strings are the same on every
        // system.
        return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    private static ListObjects parsed(String... args) throws Exception
    {
        // The runner's connection arguments come first and the test's own follow; parse must
        // return true to accept them.
        List<String> all = new ArrayList<String>(Arrays.asList(runner.connection()));
        all.addAll(Arrays.asList(args));
        ListObjects lister = new ListObjects();
        assertTrue(lister.parse(all.toArray(new String[0])));
        return lister;
    }

    private static String mistake(String... args) throws Exception
    {
        try
        {
            parsed(args);
        }
        catch (IllegalArgumentException e)
        {
            return e.getMessage();
        }
        // Reaching here means parse accepted the arguments, which counts as a failure.
        throw new AssertionError("accepted " + Arrays.toString(args));
    }

    /** @return the list output of these paths */
    private static String lines(String... paths)
    {
        // lines("a") gives "a\n1 object was found.\n", and lines("a", "b") gives "a\nb\n2 objects
        // were found.\n".
        return String.join("\n", paths) + "\n" + (paths.length == 1 ? "1 object was" : paths.length + " objects were") + " found.\n";
    }

    private static Element xml(String text) throws Exception
    {
        // Parses the UTF-8 bytes of the output and returns the root element.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String property(Element object, String block)
    {
        // Reads the first Property inside the first element of the named block as Name=Value, for
        // example Port=8591.
        Element property = (Element) ((Element) object.getElementsByTagName(block).item(0)).getElementsByTagName("Property").item(0);
        return property.getAttribute("Name") + "=" + property.getAttribute("Value");
    }
}

package com.ralnoro.batch.metadata.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.util.Encryption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.cli.ParseException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * UpdateMetadataProfile against a stand-in server whose seed holds the users alice (login in the WebAuth
 * domain) and bob (login without a domain): the three jobs as a user runs them, then the rules of the
 * profile update.
 */
public class UpdateMetadataProfileTest
{
    /**
     * Path from a LogicalServer element to its connection element; LOGIN and PROPERTY extend it,
     * and the tests put /Redirect/LogicalServer or an indexed entry in front of it.
     */
    private static final String CONNECTION = "UsingComponents/ServerComponent/SourceConnections/TCPIPConnection";
    private static final String LOGIN = CONNECTION + "/Domain/AuthenticationDomain/Logins/Login";
    private static final String PROPERTY = CONNECTION + "/Properties/Property";

    /** A profile written for another server, with a login, a repository and another property. */
    private static final String OLD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Redirect>\n"
        + "<LogicalServer Name=\"Main\"><UsingComponents><ServerComponent Name=\"x\"><SourceConnections>"
        + "<TCPIPConnection HostName=\"oldhost\" Port=\"1234\"><Domain><AuthenticationDomain Name=\"Old\"><Logins>"
        + "<Login Name=\"Metadata Login\" UserId=\"carol\" Password=\"plain\"/>"
        + "<Login Name=\"Other Login\" UserID=\"dave\" Password=\"d\"/></Logins></AuthenticationDomain></Domain>"
        + "<Properties><Property Name=\"Repository\" PropertyName=\"Repository\" DefaultValue=\"Gone\"/>"
        + "<Property Name=\"Timeout\" PropertyName=\"Timeout\" DefaultValue=\"30\"/></Properties>"
        + "</TCPIPConnection></SourceConnections></ServerComponent></UsingComponents></LogicalServer>\n</Redirect>\n";

    /**
     * A class rule, so every folder the tests create is removed once, after the whole class has
     * run.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    /**
     * Shared by all tests; started in startServer and stopped in stopServer.
     */
    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The exit codes below show that this seed holds the repository Foundation and not Gone or
        // Nope.
        runner = new CommandRunner("com/ralnoro/batch/metadata/profile/seed.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    @Test
    public void createWritesTheConnectedServerAndNeverOverwrites() throws Exception
    {
        // -create takes the file path as its value; the other options give the entry name, the
        // login and the repository, while host and port come from the connected server.
        File file = new File(TEMP.newFolder(), "metaProfile.xml");
        CommandRunner.Result result = runner.runConnected(UpdateMetadataProfile.class, "-create", file.getPath(),
            "-profileName", "Main", "-profileUser", "alice", "-profilePassword", "pw", "-profileRepository", "Foundation");
        assertEquals(result.toString(), 0, result.exitCode);
        Document doc = read(file);
        assertEquals("Main", value(doc, "/Redirect/LogicalServer/@Name"));
        assertEquals("localhost", value(doc, "/Redirect/LogicalServer/" + CONNECTION + "/@HostName"));
        assertEquals(String.valueOf(runner.server.getPort()), value(doc, "/Redirect/LogicalServer/" + CONNECTION + "/@Port"));
        assertEquals("WebAuth", value(doc, "//AuthenticationDomain/@Name"));
        assertEquals("alice", value(doc, "//Login/@UserID"));
        // The assertion relies on Encryption.encrypt returning the same text for the same input;
        // the next line checks that the plain password was not written.
        assertEquals(Encryption.encrypt("pw"), value(doc, "//Login/@Password"));
        assertFalse("pw".equals(value(doc, "//Login/@Password")));
        assertEquals("Foundation", value(doc, "//Property[@Name='Repository']/@DefaultValue"));

        // The bytes are kept to prove that a second -create on an existing file ends with 8,
        // reports it, and leaves the file exactly as it was.
        byte[] written = Files.readAllBytes(file.toPath());
        result = runner.runConnected(UpdateMetadataProfile.class, "-create", file.getPath());
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.toString(), result.out.contains("already exists"));
        assertTrue(Arrays.equals(written, Files.readAllBytes(file.toPath())));

        File other = new File(file.getParentFile(), "other.xml");
        // On create an unknown repository is an error, exit code 8, unlike update where it is only
        // a warning; the file is not written at all.
        result = runner.runConnected(UpdateMetadataProfile.class, "-create", other.getPath(), "-profileRepository", "Nope");
        assertEquals(result.toString(), 8, result.exitCode);
        assertTrue(result.toString(), result.out.contains("Nope"));
        assertFalse(other.exists());
    }

    @Test
    public void updateRewritesTheEntryAndKeepsTheOriginal() throws Exception
    {
        File file = write(new File(TEMP.newFolder(), "metaProfile.xml"), OLD);
        // Update with no profile options: host and port come from the connected server, the login
        // and the other properties from the file.
        CommandRunner.Result result = runner.runConnected(UpdateMetadataProfile.class, "-update", file.getPath());
        // The repository Gone is unknown to the server: a warning, and the name is kept.
        assertEquals(result.toString(), 4, result.exitCode);
        // Before rewriting, the original bytes are saved beside the profile as
        // metaProfile_old1.xml, the lowest free old name in an empty folder.
        assertEquals(OLD, new String(Files.readAllBytes(new File(file.getParentFile(), "metaProfile_old1.xml").toPath()),
            StandardCharsets.UTF_8));
        Document doc = read(file);
        // The only entry keeps its name.
        assertEquals("Main", value(doc, "/Redirect/LogicalServer/@Name"));
        assertEquals("localhost", value(doc, "/Redirect/LogicalServer/" + CONNECTION + "/@HostName"));
        assertEquals(String.valueOf(runner.server.getPort()), value(doc, "/Redirect/LogicalServer/" + CONNECTION + "/@Port"));
        assertEquals("carol", value(doc, "//Login/@UserID"));
        // The plain password found in the file is written back encoded.
        assertEquals(Encryption.encrypt("plain"), value(doc, "//Login/@Password"));
        assertEquals("Gone", value(doc, "//Property[@Name='Repository']/@DefaultValue"));
        assertEquals("30", value(doc, "//Property[@Name='Timeout']/@DefaultValue"));
    }

    @Test
    public void updateAllUpdatesTheProfilesOfADirectoryAndItsSubdirectories() throws Exception
    {
        File dir = TEMP.newFolder();
        // The two files one level down are updated, under two different names and cases. The root
        // file, whose root is not Redirect, is an error and stays as written, and the file two
        // levels down is left alone.
        File one = write(new File(dir, "a/metaProfile.xml"), OLD);
        File two = write(new File(dir, "b/METADATACONFIG.XML"), OLD);
        File bad = write(new File(dir, "metaProfile.xml"), "<Other/>");
        File deep = write(new File(dir, "c/d/metaProfile.xml"), OLD);
        CommandRunner.Result result = runner.runConnected(UpdateMetadataProfile.class, "-updateAll", dir.getPath());
        // 4 for the unknown repository of the updated ones, 8 for the one that is not a profile.
        assertEquals(result.toString(), 12, result.exitCode);
        for (File updated : new File[] { one, two })
        {
            assertEquals("localhost", value(read(updated), "//TCPIPConnection/@HostName"));
        }
        assertEquals("<Other/>", new String(Files.readAllBytes(bad.toPath()), StandardCharsets.UTF_8));
        assertEquals(OLD, new String(Files.readAllBytes(deep.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void parseNeedsOneModeAndAUserWithAPassword() throws Exception
    {
        // Each array breaks one rule: no mode, two modes in two ways, create with a user but no
        // password, and create with a password but no user.
        String[][] wrong = { {}, { "-create", "a", "-update", "b" }, { "-update", "a", "-updateAll", "b" },
            { "-create", "a", "-profileUser", "u" }, { "-create", "a", "-profilePassword", "p" } };
        for (String[] args : wrong)
        {
            try
            {
                // connected puts the runner's connection options first, so only the rule under
                // test can make parsing fail.
                new UpdateMetadataProfile().parse(connected(args));
                fail("accepted " + Arrays.toString(args));
            }
            catch (ParseException e)
            {
                // expected
            }
        }
        UpdateMetadataProfile utility = new UpdateMetadataProfile();
        // parse returns true when the run should go on; a user with its password is accepted with
        // -updateAll too.
        assertTrue(utility.parse(connected("-updateAll", "d", "-profileUser", "u", "-profilePassword", "p")));
        assertEquals("u", utility.getProfileUser());
    }

    @Test
    public void theLoginOfTheFileIsKeptUnlessAUserIsGiven() throws Exception
    {
        File file = write(new File(TEMP.newFolder(), "metaProfile.xml"), OLD);
        // Nulls for name, user, password and repository leave each of those parts to the file.
        update(file, null, null, null, null);
        Document doc = read(file);
        // Only the login named Metadata Login is carried over, its password encoded once.
        assertEquals(1, count(doc, "//Login"));
        assertEquals("carol", value(doc, "//Login/@UserID"));
        // The file's domain Old is not kept: without a given user the domain written is
        // DefaultAuth.
        assertEquals("DefaultAuth", value(doc, "//AuthenticationDomain/@Name"));
        String encoded = value(doc, "//Login/@Password");
        assertEquals(Encryption.encrypt("plain"), encoded);
        // The second run reads a password that is already encoded, and the value must stay
        // unchanged.
        update(file, null, null, null, null);
        assertEquals(encoded, value(read(file), "//Login/@Password"));

        // A given user replaces it; bob's server login has no domain.
        update(file, null, "bob", "secret", null);
        doc = read(file);
        assertEquals(1, count(doc, "//Login"));
        assertEquals("bob", value(doc, "//Login/@UserID"));
        assertEquals(Encryption.encrypt("secret"), value(doc, "//Login/@Password"));
        assertEquals("DefaultAuth", value(doc, "//AuthenticationDomain/@Name"));

        // A user ID with an apostrophe is found on the server with its domain.
        update(file, null, "o'dan", "pw", null);
        assertEquals("WebAuth", value(read(file), "//AuthenticationDomain/@Name"));

        // Created without a user and a repository: neither a login nor properties are written.
        File created = new File(file.getParentFile(), "created.xml");
        // CREATE with every profile option null succeeds with exit code 0 and writes only the
        // connection; the entry name falls back to a default.
        assertEquals(0, utility(UpdateMetadataProfile.ProcessMode.CREATE, created, null, null, null, null).execute());
        assertEquals(0, count(read(created), "//Login | //Properties"));
        assertEquals("SASMeta", value(read(created), "/Redirect/LogicalServer/@Name"));
    }

    @Test
    public void aGivenRepositoryReplacesTheFilesAndOtherPropertiesAreKept() throws Exception
    {
        File file = write(new File(TEMP.newFolder(), "metaProfile.xml"), OLD);
        // The repository is known, so no warning.
        assertEquals(0, update(file, null, null, null, "Foundation"));
        Document doc = read(file);
        // Index [1] shows the repository property comes first, and the count of one shows that the
        // file's Gone entry was replaced, not joined by a second.
        assertEquals("Foundation", value(doc, "/Redirect/LogicalServer/" + PROPERTY + "[1]/@DefaultValue"));
        assertEquals(1, count(doc, "//Property[@Name='Repository']"));
        // Properties other than the repository, here Timeout, and the file's login survive the
        // update.
        assertEquals("30", value(doc, "/Redirect/LogicalServer/" + PROPERTY + "[@Name='Timeout']/@DefaultValue"));
        assertEquals("carol", value(doc, "/Redirect/LogicalServer/" + LOGIN + "/@UserID"));
    }

    @Test
    public void theEntryToUpdateIsChosenByName() throws Exception
    {
        // Appends an entry named Second, so the profile holds two LogicalServer elements.
        String two = OLD.replace("</Redirect>", "<LogicalServer Name=\"Second\"><UsingComponents/></LogicalServer></Redirect>");
        File file = write(new File(TEMP.newFolder(), "metaProfile.xml"), two);
        try
        {
            // Two entries and no name make the update throw with a message saying more than one,
            // and the file bytes stay unchanged.
            update(file, null, null, null, null);
            fail("updated a profile with two entries and no name");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("more than one"));
        }
        assertEquals(two, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // The named entry is replaced in its place; the other stays as it was.
        update(file, "Second", null, null, null);
        Document doc = read(file);
        // Index [2] shows the named entry was rewritten where it stood, while entry [1] keeps
        // oldhost.
        assertEquals("Second", value(doc, "/Redirect/LogicalServer[2]/@Name"));
        assertEquals("localhost", value(doc, "/Redirect/LogicalServer[2]/" + CONNECTION + "/@HostName"));
        assertEquals("oldhost", value(doc, "/Redirect/LogicalServer[1]/" + CONNECTION + "/@HostName"));
        // An unknown name adds an entry.
        update(file, "Third", null, null, null);
        // A name that no entry has is appended as the third entry.
        assertEquals("Third", value(read(file), "/Redirect/LogicalServer[3]/@Name"));

        // Without an entry and a name nothing is written and nothing is saved.
        File empty = write(new File(file.getParentFile(), "b/metaProfile.xml"), "<Redirect/>");
        assertEquals(0, update(empty, null, null, null, null));
        // The single name in the folder shows that no _old copy was saved beside the file.
        assertEquals(1, empty.getParentFile().list().length);
        try
        {
            // write overwrites the same file with a root that is not Redirect, and the update must
            // throw a message naming Redirect.
            update(write(empty, "<Other/>"), null, null, null, null);
            fail("updated a file whose root is not Redirect");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Redirect"));
        }
    }

    @Test
    public void theOriginalIsSavedUnderTheLowestFreeOldName() throws Exception
    {
        File dir = TEMP.newFolder();
        File profile = write(new File(dir, "metaProfile.xml"), "first");
        // metaProfile_old1.xml is already taken, so the original must be saved as _old2;
        // afterwards the profile no longer exists under its own name.
        write(new File(dir, "metaProfile_old1.xml"), "");
        File saved = ProfileUtil.saveOriginalProfile(profile);
        assertEquals("metaProfile_old2.xml", saved.getName());
        assertFalse(profile.exists());
        assertEquals("first", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Only a lower-case .xml is cut.
        assertEquals("METAPROFILE.XML_old1.xml",
            ProfileUtil.saveOriginalProfile(write(new File(dir, "METAPROFILE.XML"), "")).getName());

        // An empty directory is a warning; a missing one an error.
        File none = TEMP.newFolder();
        // An empty directory returns 4, a warning, while a missing directory throws
        // IllegalArgumentException instead of returning a code.
        assertEquals(4, utility(UpdateMetadataProfile.ProcessMode.UPDATE_ALL, none, null, null, null, null).execute());
        try
        {
            utility(UpdateMetadataProfile.ProcessMode.UPDATE_ALL, new File(none, "missing"), null, null, null, null).execute();
            fail("updated a missing directory");
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }

    /**
     * Returns a new array: the runner's connection arguments first, then the given ones.
     */
    private static String[] connected(String... args)
    {
        List<String> all = new java.util.ArrayList<String>(Arrays.asList(runner.connection()));
        all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    /**
     * Builds an instance without parsing: the connection to the runner's server, a fixed
     * credential, the mode with its path, and the profile options, any of which may be null.
     */
    private static UpdateMetadataProfile utility(UpdateMetadataProfile.ProcessMode mode, File file, String name,
        String user, String password, String repository)
    {
        UpdateMetadataProfile utility = new UpdateMetadataProfile();
        utility.setConnection("localhost", String.valueOf(runner.server.getPort()));
        utility.setCredential("tester", "secret");
        utility.setProcessMode(mode, file.getPath());
        utility.setProfileName(name);
        utility.setProfileUser(user);
        utility.setProfilePassword(password);
        utility.setProfileRepository(repository);
        return utility;
    }

    /**
     * Runs an UPDATE on the file and returns its exit code, so tests can assert 0 or 4 directly.
     */
    private static int update(File file, String name, String user, String password, String repository) throws Exception
    {
        return utility(UpdateMetadataProfile.ProcessMode.UPDATE, file, name, user, password, repository).execute();
    }

    private static File write(File file, String text) throws Exception
    {
        // Creates parent folders, so nested paths such as a/ or c/d/ can be written. Files.write
        // with no options truncates an existing file, which lets a test rewrite the same file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Document read(File file) throws Exception
    {
        // A new DocumentBuilder is made on each call, so every read sees what is on disk at that
        // moment.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static String value(Document doc, String path) throws Exception
    {
        // The XPath string value; a path that matches nothing gives an empty string, not null.
        return XPathFactory.newInstance().newXPath().evaluate(path, doc);
    }

    private static int count(Document doc, String path) throws Exception
    {
        // XPath turns a whole count into text without a decimal part, for example "1", so parseInt
        // can read it.
        return Integer.parseInt(value(doc, "count(" + path + ")"));
    }
}

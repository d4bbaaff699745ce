/*
 * Checks the merge rules of ApplicationMetadataUtility by running it in this JVM through
 * execute(). execute() puts the server's connection arguments in front of each test's arguments,
 * then calls parse and execute and returns the return code. Each test writes its own XML from ROOT
 * and checks exit codes 0, 4 or 8 and the records on the server. The server, the folder and the
 * lookup helpers all come from ApplicationMetadataUtilityTest. startServer reassigns that class's
 * static runner and folder, so the helpers here act on this class's own server.
 */
package com.ralnoro.batch.appmeta;

import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.find;
import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.folder;
import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.permission;
import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.read;
import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.record;
import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.runner;
import static com.ralnoro.batch.appmeta.ApplicationMetadataUtilityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.MdRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the merge rests on: the _Action of an element, the grants of roles, and the section names of
 * localization files. The utility runs in this JVM against a stand-in server.
 */
public class MergeRulesTest
{
    /**
     * The opening root element in the current namespace; each test appends its elements and the
     * closing tag.
     */
    private static final String ROOT = "<ApplicationMetadata xmlns=\"" + ApplicationMetadataUtility.CURRENT_XML_NAMESPACE + "\">";

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Reuses start() so that the statically imported helpers point at this server and folder.
        ApplicationMetadataUtilityTest.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // This is the runner that startServer created.
        runner.stop();
    }

    @Test
    public void actionsDeleteCreateOnlyOrUpdateOnly() throws Exception
    {
        // Creates the application Rules with one capability, directive, property, service and hub
        // note each, plus a role granted Drop and a user group.
        write("rules.xml", ROOT + "<Application Name=\"Rules\" ProductName=\"Rules\" Folder=\"/Products/Rules\">"
            + "<Capabilities><Category Name=\"Main\"><Capability Name=\"Keep\" Desc=\"kept\"/><Capability Name=\"Drop\"/>"
            + "</Category></Capabilities><Directives><URLDirective Name=\"Site\" Uri=\"http://localhost/site\"/></Directives>"
            + "<Configuration><Property Name=\"Mode\" Value=\"a\"/></Configuration>"
            + "<Services><Service Name=\"Engine\" ClassIdentifier=\"x.Engine\"/></Services>"
            + "<Hub><HubDirective Name=\"Tile\"/></Hub></Application>"
            + "<Role Name=\"Rulers\"><Capabilities><Capability CapabilityId=\"Drop\"/></Capabilities></Role>"
            + "<UserGroup Name=\"Clerks\" Desc=\"first\"/></ApplicationMetadata>");
        assertEquals(0, execute("rules.xml"));
        String id = record("SoftwareComponent", "Rules").id;
        // The grant is checked here, before the next file deletes Drop.
        assertEquals("GRANT", permission(record("ApplicationAction", "Drop"), "Rulers"));

        // _Action="Create" applies only to objects that do not exist yet; Delete removes them;
        // Update on the missing group Ghosts gives only a warning.
        write("actions.xml", ROOT + "<Application ProductName=\"Rules\"><Capabilities><Category Name=\"Main\">"
            + "<Capability Name=\"Keep\" Desc=\"changed\" _Action=\"Create\"/><Capability CapabilityId=\"Drop\" _Action=\"Delete\"/>"
            + "</Category></Capabilities><Directives><URLDirective Name=\"Site\" _Action=\"Delete\"/></Directives>"
            + "<Configuration><Property Name=\"Mode\" _Action=\"Delete\"/></Configuration>"
            + "<Services><Service Name=\"Engine\" ClassIdentifier=\"x.Engine\" _Action=\"Delete\"/></Services>"
            + "<Hub><HubDirective Name=\"Tile\" _Action=\"Delete\"/></Hub></Application>"
            + "<Role Name=\"Rulers\" _Action=\"Delete\"/><UserGroup Name=\"Clerks\" Desc=\"second\" _Action=\"Create\"/>"
            + "<UserGroup Name=\"Ghosts\" _Action=\"Update\"/></ApplicationMetadata>");
        // Updating a group that does not exist is only a warning.
        assertEquals(4, execute("-applicationId", id, "actions.xml"));
        // Both Create elements left the existing values alone, so "kept" and "first" remain.
        assertEquals("kept", record("ApplicationAction", "Keep").get("Desc"));
        assertEquals("first", record("IdentityGroup", "Clerks").get("Desc"));
        assertNull(record("IdentityGroup", "Ghosts"));
        // Each pair is a type and a name: the URL directive is stored as a ServiceComponent, the
        // service as a DeployedComponent, the hub directive as a TextStore and the role as an
        // IdentityGroup.
        for (String[] deleted : new String[][] { { "ApplicationAction", "Drop" }, { "ServiceComponent", "Site" },
            { "Property", "Mode" }, { "DeployedComponent", "Engine" }, { "TextStore", "Tile" }, { "IdentityGroup", "Rulers" } })
        {
            assertNull(deleted[1], record(deleted[0], deleted[1]));
        }
        // The deleted capability's access control entry went with it.
        for (MdRecord each : runner.server.load().foundation().objects.values())
        {
            // No AccessControlEntry is left with an empty Objects association.
            assertFalse(each.type.equals("AccessControlEntry") && each.assoc("Objects").isEmpty());
        }
    }

    @Test
    public void rolesGrantCapabilitiesOfNamedApplicationsAndTakeOnlyRoles() throws Exception
    {
        // Reviewers names Leads and Auditors as contributing roles and asks for two capabilities
        // of the application Other.
        write("roles.xml", ROOT + "<Role Name=\"Leads\"/><Role Name=\"Reviewers\">"
            + "<ContributingRoles><Role Name=\"Leads\"/><Role Name=\"Auditors\"/></ContributingRoles>"
            + "<Capabilities><Capability Application=\"Other\" CapabilityId=\"Run\"/><Capability Application=\"Other\" CapabilityId=\"Fly\"/>"
            + "</Capabilities></Role><Role Name=\"Auditors\"/></ApplicationMetadata>");
        // A capability the application lacks, a group as a contributing role and a role named like a
        // group are errors; the rest is done.
        assertEquals(8, execute("roles.xml"));
        // Run is granted even though Fly fails, because the errors do not stop the remaining work.
        assertEquals("GRANT", permission(record("ApplicationAction", "Run"), "Reviewers"));
        List<String> contributing = new ArrayList<String>();
        for (String group : record("IdentityGroup", "Reviewers").assoc("IdentityGroups"))
        {
            contributing.add(find(group).name());
        }
        // Only Leads becomes a contributing role.
        assertEquals(Arrays.asList("Leads"), contributing);
        // Auditors is still a UserGroup, so the Role element did not turn it into a role.
        assertEquals("UserGroup", record("IdentityGroup", "Auditors").get("PublicType"));
    }

    @Test
    public void localizationSectionsAreNamedByKindAndPath() throws Exception
    {
        // Inner is nested in Outer, and Deep lives in Inner.
        write("types.xml", ROOT + "<UserGroup Name=\"Tellers\" Desc=\"count money\"/><TypeGroup Name=\"Outer\">"
            + "<TypeGroup Name=\"Inner\" Desc=\"inner types\"><TypeDefinition Name=\"Deep\" TypeName=\"Deep\" Desc=\"deep type\"/></TypeGroup>"
            + "<TypeDefinition Name=\"Flat\" TypeName=\"Flat\"/></TypeGroup></ApplicationMetadata>");
        assertEquals(0, execute("-locprop", "types.xml"));
        String texts = read(new File(folder, "types.locprop").getPath());
        List<String> sections = new ArrayList<String>();
        // Collects the section header lines in file order: type groups are named by their full
        // path under /System/Types, and types by name only.
        for (String line : texts.split("\n"))
        {
            if (line.startsWith("["))
            {
                sections.add(line);
            }
        }
        assertEquals(Arrays.asList("[UserGroup: Tellers]", "[TypeGroup: /System/Types/Outer]",
            "[TypeGroup: /System/Types/Outer/Inner]", "[Type: Deep]", "[Type: Flat]"), sections);

        // A translated file is read back by the same names; a missing section leaves the texts as they are.
        write("types.locprop", texts.replace("[UserGroup: Tellers]\nDesc=count money\n", "")
            .replace("Desc=deep type", "Desc=tiefer Typ").replace("Desc=inner types", "Desc=innere Typen"));
        assertEquals(0, execute("-localize", "types.xml"));
        assertEquals("tiefer Typ", record("TypeDefinition", "Deep").get("Desc"));
        // Deep's first tree is the Inner group, which now has the translated description.
        assertEquals("innere Typen", find(record("TypeDefinition", "Deep").assoc("Trees").get(0)).get("Desc"));
        assertEquals("count money", record("IdentityGroup", "Tellers").get("Desc"));
    }

    @Test
    public void namesWithQuotesAreFoundAgain() throws Exception
    {
        // Names and a user id containing apostrophes, shared by both files below.
        String groups = "<UserGroup Name=\"Dan's Team\"><Login UserId=\"o'team\" Password=\"x\" AuthenticationDomain=\"TeamAuth\"/>"
            + "</UserGroup><Role Name=\"Dan's Role\"><Members><UserGroup Name=\"Dan's Team\"/></Members></Role>"
            + "<TypeGroup Name=\"Dan's Types\"><TypeDefinition Name=\"Dan's Type\" TypeName=\"Dan's Type\"/></TypeGroup></ApplicationMetadata>";
        write("quotes.xml", ROOT + "<Application Name=\"O'Hare\" ProductName=\"O'Hare\" Folder=\"/Products/OHare\"/>" + groups);
        assertEquals(0, execute("quotes.xml"));
        // The second create is refused, so the application name with an apostrophe was found.
        assertEquals(ApplicationMetadataUtility.ERROR_APP_ALREADY_EXISTS, execute("quotes.xml"));
        // Extracting by a name with an apostrophe succeeds.
        assertEquals(0, execute("-extract", "-applicationName", "O'Hare", "quotes-out.xml"));

        // The group, its login, the role's member and the type are found, not made again.
        write("groups.xml", ROOT + groups);
        // Loading the groups again without an application must reuse what exists.
        assertEquals(0, execute("groups.xml"));
        int teams = 0;
        int logins = 0;
        int types = 0;
        // Counts each kind across all objects; each must be exactly one.
        for (MdRecord each : runner.server.load().foundation().objects.values())
        {
            teams += each.type.equals("IdentityGroup") && each.name().equals("Dan's Team") ? 1 : 0;
            logins += each.type.equals("Login") && each.get("UserID").equals("o'team") ? 1 : 0;
            types += each.type.equals("TypeDefinition") && each.get("TypeName").equals("Dan's Type") ? 1 : 0;
        }
        assertEquals(1, teams);
        assertEquals(1, logins);
        assertEquals(1, types);
        // The role's member list was not extended by a second copy of the team.
        assertEquals(1, record("IdentityGroup", "Dan's Role").assoc("MemberIdentities").size());
    }

    @Test
    public void promptGroupsReplaceOnlyTheirOwnGroupAndKeepTheirBundle() throws Exception
    {
        // The application starts with a prompt group of its own name.
        write("prompts.xml", ROOT + "<Application Name=\"Prompted\" ProductName=\"Prompted\" Folder=\"/Products/Prompted\"><Configuration>"
            + "<PromptGroup Name=\"Application Configuration Extra\"><Prompt Name=\"size\"/></PromptGroup></Configuration></Application></ApplicationMetadata>");
        assertEquals(0, execute("prompts.xml"));
        // The update adds a Configuration prompt group and a Preferences group with the bundle
        // prompted.Prefs.
        write("prompts2.xml", ROOT + "<Application ProductName=\"Prompted\"><Configuration>"
            + "<Prompts><PromptGroup><Prompt Name=\"host\"/></PromptGroup></Prompts><Preferences PropertyBundle=\"prompted.Prefs\">"
            + "<PromptGroup><Prompt Name=\"color\"/></PromptGroup></Preferences></Configuration></Application></ApplicationMetadata>");
        assertEquals(0, execute("-applicationId", record("SoftwareComponent", "Prompted").id, "prompts2.xml"));
        // The Extra group survives, so the update replaced only the groups it names.
        assertNotNull(record("PromptGroup", "Application Configuration Extra"));
        MdRecord preferences = record("PromptGroup", "Application Preferences");
        // The bundle is kept as the Value of the first Extension of the Application Preferences
        // group.
        assertEquals("prompted.Prefs", find(preferences.assoc("Extensions").get(0)).get("Value"));
    }

    @Test
    public void extractLeavesOutHubNotesThatAreNoHubDirectives() throws Exception
    {
        // Two hub directives are created and stored as TextStore notes.
        write("hub.xml", ROOT + "<Application Name=\"Hubs\" ProductName=\"Hubs\" Folder=\"/Products/Hubs\"><Hub>"
            + "<HubDirective Name=\"Broken\"/><HubDirective Name=\"Wrong\"/></Hub></Application></ApplicationMetadata>");
        assertEquals(0, execute("hub.xml"));
        // A note that does not parse is a warning, a note holding another element an error; the rest
        // is extracted with its texts.
        storeText("Broken", "<HubDirective Name=\"Broken\"");
        // An unparseable note gives a warning, so the extract returns 4.
        assertEquals(4, execute("-extract", "-locprop", "-applicationName", "Hubs", "hub1.xml"));
        // Wrong now holds a Menu element while Broken is still unparseable, so this extract
        // returns 8.
        storeText("Wrong", "<Menu Name=\"Wrong\"/>");
        assertEquals(8, execute("-extract", "-locprop", "-applicationName", "Hubs", "hub2.xml"));
        for (String out : new String[] { "hub1.xml", "hub2.xml" })
        {
            String xml = read(new File(folder, out).getPath());
            assertTrue(xml, xml.contains("ProductName=\"Hubs\"") && !xml.contains("Menu"));
            assertTrue(new File(folder, out.replace(".xml", ".locprop")).exists());
        }
    }

    /** Replaces the stored text of the note of that name on the server. */
    private static void storeText(String name, String text) throws Exception
    {
        // A copy of the record gets the new StoredText and is committed as the user "tester", with
        // the second list left empty.
        MdRecord note = record("TextStore", name).copy();
        note.set("StoredText", text);
        runner.server.commit("tester", Arrays.asList(note), new ArrayList<String>());
    }

    /** Runs the utility in this JVM, as its main does but without exiting. */
    private static int execute(String... args) throws Exception
    {
        // The connection arguments come first, then the test's arguments, with ".xml" names
        // resolved in the run folder.
        List<String> all = new ArrayList<String>(Arrays.asList(runner.connection()));
        for (String arg : args)
        {
            all.add(arg.endsWith(".xml") ? new File(folder, arg).getPath() : arg);
        }
        ApplicationMetadataUtility utility = new ApplicationMetadataUtility();
        // parse's boolean result is ignored, so a failed parse still goes on to execute.
        utility.parse(all.toArray(new String[0]));
        try
        {
            return utility.execute();
        }
        catch (Exception e)
        {
            // If execute throws, the utility's current return code is returned, so tests compare
            // exit codes instead of failing on the exception.
            return utility.getReturnCode();
        }
    }
}

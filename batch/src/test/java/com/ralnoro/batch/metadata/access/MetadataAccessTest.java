/*
 * Runs MakeACT, SetMetadataAccess and ShowMetadataAccess end to end through one runner started for
 * the whole class. Each run's exit code is asserted, and printed listings are compared as exact
 * text. Each test works mostly on its own object: the template Restricted, the folder
 * /Shared/Reports/, or /Shared/ and the table below it. Later assertions depend on the changes
 * earlier commands in the same test made on the server. Failures checked here always exit with 8
 * and are matched by message.
 */
package com.ralnoro.batch.metadata.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MakeACT, SetMetadataAccess and ShowMetadataAccess run as a user runs them, against a stand-in server
 * whose seed holds users, groups (alice in Sales in Staff; a user and a group both named Sales) and the
 * template Auditors (bob: ReadMetadata).
 */
public class MetadataAccessTest {

    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception {
        runner = new CommandRunner("com/ralnoro/batch/metadata/access/seed.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        runner.stop();
    }

    /**
     * Asserting the code here lets each call state only the expected code; the Result is returned
     * so callers can compare or search its output.
     */
    private static Result run(Class<?> main, int exitCode, String... args) throws Exception {
        Result result = runner.runConnected(main, args);
        assertEquals(result.toString(), exitCode, result.exitCode);
        return result;
    }

    private static void assertFailed(Result result, String message) {
        // The two streams are joined because the shown code does not fix which of them carries the
        // message.
        assertTrue(result.toString(), (result.out + result.err).contains(message));
    }

    @Test
    public void makeACT() throws Exception {
        // The second run's -remove with ALL clears every permission that user held in the
        // template, so -show afterwards lists only the two grants.
        run(MakeACT.class, 0, "-create", "-grant", "Sales(UserGroup):RM,WM", "-deny", "bob:D", "Restricted");
        run(MakeACT.class, 0, "-update", "-remove", "bob:ALL", "-grant", "alice:R", "Restricted");
        // A group name is printed in double quotes because of its parentheses, and short codes are
        // printed expanded.
        assertEquals("  -grant \"Sales(UserGroup)\":ReadMetadata,WriteMetadata\n  -grant alice:Read\n",
            run(MakeACT.class, 0, "-show", "Restricted").out);

        // Creating a template that exists and showing one that does not both end with exit code 8.
        assertFailed(run(MakeACT.class, 8, "-create", "-grant", "alice:R", "Restricted"),
            "The access control template Restricted already exists.");
        assertFailed(run(MakeACT.class, 8, "-show", "Missing"), "The access control template Missing does not exist.");
    }

    @Test
    public void setAndShowExplicitAccess() throws Exception {
        // An unsuffixed name that a user and a group share is the user.
        run(SetMetadataAccess.class, 0, "-grant", "Sales:RM", "-grant", "alice:RM,WM", "-grant", "alice:R", "-condition",
            "Region='East'", "-deny", "Sales(UserGroup):D", "-addACT", "Auditors", "/Shared/Reports/");
        // The expected order is templates first, then grants, then denies, with "-deny" followed
        // by two spaces so it lines up with "-grant". A -condition line is indented under the
        // grant it belongs to, and the conditioned grant prints before the plain grant to the same
        // user.
        assertEquals("  -addACT Auditors\n  -grant Sales:ReadMetadata\n"
            + "  -grant alice:Read\n    -condition \"Region='East'\"\n  -grant alice:ReadMetadata,WriteMetadata\n"
            + "  -deny  \"Sales(UserGroup)\":Delete\n",
            run(ShowMetadataAccess.class, 0, "/Shared/Reports/").out);

        // Removing ALL for the user drops both of that user's grants, including the conditioned
        // one; the grant to the Sales user is untouched.
        run(SetMetadataAccess.class, 0, "-remove", "alice:ALL", "-removeACT", "Auditors", "-deny", "bob:WM", "/Shared/Reports/");
        String shown = run(ShowMetadataAccess.class, 0, "/Shared/Reports/").out;
        assertFalse(shown, shown.contains("alice") || shown.contains("-addACT"));
        assertTrue(shown, shown.contains("  -deny  bob:WriteMetadata\n") && shown.contains("  -grant Sales:ReadMetadata\n"));

        // -removeAll clears the object before -addACT applies.
        run(SetMetadataAccess.class, 0, "-removeAll", "-addACT", "Auditors", "/Shared/Reports/");
        // Only the template attached after the clear remains, so the output is that single line.
        assertEquals("  -addACT Auditors\n", run(ShowMetadataAccess.class, 0, "/Shared/Reports/").out);

        // An unknown identity, an unknown template and a condition after a deny are each rejected
        // with exit code 8.
        assertFailed(run(SetMetadataAccess.class, 8, "-grant", "nobody:RM", "/Shared/Reports/"), "No user or group is named nobody.");
        assertFailed(run(SetMetadataAccess.class, 8, "-addACT", "Nope", "/Shared/Reports/"),
            "The access control template Nope does not exist.");
        assertFailed(run(SetMetadataAccess.class, 8, "-deny", "bob:RM", "-condition", "x", "/Shared/Reports/"),
            "The -condition option must follow a -grant option.");
    }

    @Test
    public void showEffectiveAccess() throws Exception {
        // A table with nothing explicit prints this one sentence rather than an empty listing.
        assertEquals("The object has no explicit access controls and no access control templates.\n",
            run(ShowMetadataAccess.class, 0, "/Shared/Orders(Table)").out);

        // The folder gets grants to two groups, a deny to the user and a template; the table then
        // gets its own grant to the same user.
        run(SetMetadataAccess.class, 0, "-grant", "Sales(UserGroup):RM", "-grant", "Staff(UserGroup):CM", "-deny", "alice:WM",
            "-addACT", "Auditors", "/Shared/");
        run(SetMetadataAccess.class, 0, "-grant", "alice:WM", "/Shared/Orders(Table)");

        // alice: her own grant on the table beats her deny on the folder; the folder's grants to Sales
        // and, through Sales, to Staff reach her.
        assertEquals("  -grant alice:WriteMetadata,ReadMetadata,CheckInMetadata\n",
            run(ShowMetadataAccess.class, 0, "-effective", "-onlyUser", "alice", "/Shared/Orders(Table)").out);
        // Without -effective, only the table's own explicit entry for the user is listed.
        assertEquals("  -grant alice:WriteMetadata\n", run(ShowMetadataAccess.class, 0, "-onlyUser", "alice", "/Shared/Orders(Table)").out);
        // The effective listing folds the template's grant in as a plain grant and prints no
        // -addACT line.
        String all = run(ShowMetadataAccess.class, 0, "-effective", "/Shared/Orders(Table)").out;
        assertTrue(all, all.contains("  -grant bob:ReadMetadata\n") && all.contains("  -grant \"Staff(UserGroup)\":CheckInMetadata\n"));
        assertFalse(all, all.contains("-addACT"));
        // Staff's own grant reaches the subfolder; the grants to Sales, a member of Staff, do not.
        assertEquals("  -grant \"Staff(UserGroup)\":CheckInMetadata\n",
            run(ShowMetadataAccess.class, 0, "-effective", "-onlyGroup", "Staff", "/Shared/Reports/").out);
        // An unsuffixed -onlyUser name resolves to the user Sales, which holds nothing on this
        // table.
        assertEquals("The object has no permissions.\n",
            run(ShowMetadataAccess.class, 0, "-effective", "-onlyUser", "Sales", "/Shared/Orders(Table)").out);

        // An unknown -onlyUser name exits with 8, and the message speaks only of users.
        assertFailed(run(ShowMetadataAccess.class, 8, "-onlyUser", "nobody", "/Shared/"), "No user is named nobody.");
    }
}

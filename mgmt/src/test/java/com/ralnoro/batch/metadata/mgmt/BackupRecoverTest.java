/*
 * Exercises BackupUtility and RecoverUtility through a CommandRunner server, with history records
 * and empty snapshot files set up once for the class so that listing and choice by time can be
 * checked. Each setup record is appended to the loaded server history and gets a matching .ser
 * file under data/backups in the runner's data directory. Tests that run a utility read the newest
 * history entry through lastRecord to see what the run recorded. The parse checks call parse
 * directly with connection options prefixed by connected, and refusals are matched by a fragment
 * of the exception message.
 */
package com.ralnoro.batch.metadata.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BackupUtility and RecoverUtility against a stand-in server that holds a repository and three older
 * backups, started at 10:00, 12:00 and 11:00 on 2024-01-01 (recorded out of order).
 */
public class BackupRecoverTest
{
    /**
     * Shared by all tests, so the history grows across them and lastRecord reads whatever was
     * appended last.
     */
    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner(null);
        runner.createRepository("Kept");
        // The records are added in the order 10:00, 12:00, 11:00, so the history is not sorted by
        // start time; backupChoiceByTime depends on that.
        for (String time : new String[] { "10:00", "12:00", "11:00" })
        {
            Map<String, String> record = new LinkedHashMap<String, String>();
            record.put("Kind", "Backup");
            // Name takes the hour digits of the time, so 10:00 gives Old-10.
            record.put("Name", "Old-" + time.substring(0, 2));
            record.put("Comment", "made at " + time);
            // Start holds the epoch milliseconds of a parse in the default time zone, written as a
            // decimal string.
            record.put("Start", String.valueOf(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
                .parse("2024-01-01T" + time).getTime()));
            runner.server.load().history.add(record);
            // Each record gets an empty snapshot file; createNewFile returns false if the file
            // already exists, which fails setup.
            assertTrue(snapshot(record.get("Name")).createNewFile());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    private static File snapshot(String name)
    {
        // The directory is created on demand, so snapshot can be called before any backup exists.
        File backups = new File(runner.dataDir, "data/backups");
        backups.mkdirs();
        return new File(backups, name + ".ser");
    }

    private static Map<String, String> lastRecord()
    {
        List<Map<String, String>> history = runner.server.load().history;
        // Takes the last element, so an empty history would throw IndexOutOfBoundsException.
        return history.get(history.size() - 1);
    }

    @Test
    public void backupUtility() throws Exception
    {
        // -reorg must show up as Reorganize=true in the new history entry, and a snapshot named
        // after that entry must exist.
        Result result = runner.runConnected(BackupUtility.class, "-comment", "before the change", "-reorg");
        assertEquals(result.toString(), 0, result.exitCode);
        Map<String, String> backup = lastRecord();
        assertEquals("before the change", backup.get("Comment"));
        assertEquals("true", backup.get("Reorganize"));
        assertTrue(snapshot(backup.get("Name")).exists());

        // The range keeps the 11:00 backup only; a listing with -comment is refused.
        result = runner.runConnected(BackupUtility.class, "-list", "-since", "2024-01-01T10:30", "-before", "2024-01-01T11:30:00");
        // Of the three setup backups only Old-11 lies between 10:30 and 11:30, so the listing is
        // that single line; the -before value carries seconds, showing that form is accepted.
        assertEquals(result.toString(), "Backup   Old-11 - made at 11:00\n", result.out);
        result = runner.runConnected(BackupUtility.class, "-list", "-comment", "x");
        assertEquals(8, result.exitCode);
        // A refused combination ends with 8 and its message goes to err.
        assertTrue(result.err.contains("The -comment option cannot be used with -list."));
    }

    @Test
    public void recoverUtility() throws Exception
    {
        // A fresh backup is taken first, so the repository and folder made next come after it.
        runner.runConnected(BackupUtility.class);
        String name = lastRecord().get("Name");
        runner.createRepository("Later");
        // The folder id joins the Kept repository's prefix with a random id, so the folder belongs
        // to Kept.
        MdRecord folder = new MdRecord(runner.server.load().repositoryNamed("Kept").prefix() + "." + StandInServer.randomId(), "Tree");
        runner.server.commit("tester", Arrays.asList(folder), new ArrayList<String>());

        // The repository made after the backup is gone; the object change made after it is rolled forward.
        Result result = runner.runConnected(RecoverUtility.class, name, "-includeConfig", "-rollForward", "-comment", "undo");
        // With -rollForward the folder committed after the backup survives, while Later, made
        // after it, is gone and Kept remains.
        assertEquals(result.toString(), 0, result.exitCode);
        assertNull(runner.server.load().repositoryNamed("Later"));
        assertNotNull(runner.server.load().find(folder.id));
        assertNotNull(runner.server.load().repositoryNamed("Kept"));
        Map<String, String> recovery = lastRecord();
        assertEquals("Recovery", recovery.get("Kind"));
        assertEquals(name, recovery.get("Name"));
        assertEquals("undo", recovery.get("Comment"));
        assertEquals("true", recovery.get("IncludeConfig"));
        // RollForward must be no earlier than Start minus 60000 milliseconds, that is one minute.
        assertTrue(Long.parseLong(recovery.get("RollForward")) >= Long.parseLong(recovery.get("Start")) - 60000);

        // An unknown backup name ends with 8 and the message names it.
        result = runner.runConnected(RecoverUtility.class, "Backup-none");
        assertEquals(8, result.exitCode);
        assertTrue(result.out.contains("There is no backup Backup-none."));
    }

    /** -time picks the latest backup started at or before it, whatever the history's order. */
    @Test
    public void backupChoiceByTime() throws Exception
    {
        // 11:59:59 is before Old-12 starts, so the latest backup at or before it is Old-11, even
        // though Old-12 sits between Old-10 and Old-11 in the history.
        Result result = runner.runConnected(RecoverUtility.class, "-list", "-time", "2024-01-01T11:59:59");
        assertEquals(result.toString(), 0, result.exitCode);
        assertEquals("The backup Old-11 (made at 11:00) would be recovered.\n", result.out);
        // At exactly 12:00 the 12:00 backup qualifies, so the bound is inclusive.
        result = runner.runConnected(RecoverUtility.class, "-list", "-time", "2024-01-01T12:00");
        assertTrue(result.out.contains("The backup Old-12 "));
        // A date alone parses as midnight, earlier than every backup, so none qualifies and the
        // run ends with 8.
        result = runner.runConnected(RecoverUtility.class, "-list", "-time", "2024-01-01");
        assertEquals(8, result.exitCode);
        assertTrue(result.out.contains("There is no backup started at or before the time."));
    }

    /** The timestamp forms of -since/-before/-time and the option conflicts, as parse sees them. */
    @Test
    public void timestampsAndOptionConflicts() throws Exception
    {
        // The +0000 offset makes the since value a fixed instant, while the before value has no
        // offset and is compared with a parse in the default time zone.
        BackupUtility backup = parsed(new BackupUtility(), "-list", "-since", "2024-03-05T10:20:30+0000", "-before", "2024-03-05T10:20:30");
        assertEquals(1709634030000L, backup.getSince().getTime());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 10:20:30"), backup.getBefore());
        // Date-only and minute-precision forms are accepted too, each matched against the same
        // form parsed locally.
        backup = parsed(new BackupUtility(), "-list", "-since", "2024-03-05", "-before", "2024-03-05T10:20");
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), backup.getSince());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 10:20"), backup.getBefore());

        // An hour without minutes and fractional seconds are both refused, with a message that
        // quotes the given text.
        assertRefused(new BackupUtility(), "The time 2024-03-05T10 is not in a form", "-list", "-since", "2024-03-05T10");
        assertRefused(new BackupUtility(), "The time 2024-03-05T10:20:30.5 is not", "-list", "-before", "2024-03-05T10:20:30.5");
        // -reorg conflicts with -list, -since without -list is refused, and a -before earlier than
        // -since is refused.
        assertRefused(new BackupUtility(), "-reorg option cannot be used with -list", "-list", "-reorg");
        assertRefused(new BackupUtility(), "can be used only with -list", "-since", "2024-03-05");
        assertRefused(new BackupUtility(), "earlier than the -since time", "-list", "-since", "2024-03-05", "-before", "2024-03-04");
        // A stray positional argument makes parse return false rather than throw.
        assertFalse(parse(new BackupUtility(), "extra"));

        // With only -time, no backup name is set.
        RecoverUtility recover = parsed(new RecoverUtility(), "-time", "2024-03-05T10:20");
        assertNull(recover.getBackupName());
        // -list alone gives RecoverUtility neither a name nor a time, which is refused.
        assertRefused(new RecoverUtility(), "A backup name or a -time time is required.", "-list");
        assertRefused(new RecoverUtility(), "The time tomorrow is not", "-time", "tomorrow", "Backup-1");
    }

    private static String[] connected(String... args)
    {
        // The eight connection arguments come first so the required host, port, user and password
        // options are present; the caller's arguments follow them.
        String[] all = new String[8 + args.length];
        System.arraycopy(new String[] { "-host", "localhost", "-port", "1", "-user", "u", "-password", "p" }, 0, all, 0, 8);
        System.arraycopy(args, 0, all, 8, args.length);
        return all;
    }

    private static boolean parse(AbstractMetadataMgmtUtility utility, String... args) throws Exception
    {
        // The cast picks BackupUtility or RecoverUtility; any other subclass would fail the
        // RecoverUtility cast with ClassCastException.
        return utility instanceof BackupUtility ? ((BackupUtility) utility).parse(connected(args))
            : ((RecoverUtility) utility).parse(connected(args));
    }

    private static <T extends AbstractMetadataMgmtUtility> T parsed(T utility, String... args) throws Exception
    {
        // Asserts that parse returned true and hands back the same instance so its getters can be
        // read.
        assertTrue(parse(utility, args));
        return utility;
    }

    private static void assertRefused(AbstractMetadataMgmtUtility utility, String message, String... args)
    {
        try
        {
            // A parse that returns without throwing, whether true or false, falls through to the
            // AssertionError.
            parse(utility, args);
        }
        catch (Exception e)
        {
            // The message only has to contain the given fragment.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            return;
        }
        throw new AssertionError("accepted " + String.join(" ", args));
    }
}

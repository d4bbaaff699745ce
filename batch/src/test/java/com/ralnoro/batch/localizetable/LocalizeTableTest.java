package com.ralnoro.batch.localizetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.CommandRunner.Result;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs LocalizeTable against a stand-in server seeded with tables in folders. Each test works on its own
 * tables, so the order of the tests does not matter.
 */
public class LocalizeTableTest
{
    private static final String UPDATED = "The localization of the table ";

    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner("com/ralnoro/batch/localizetable/seed.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    /** Runs the command and checks its exit code and that its output holds each text. */
    private static Result run(int exitCode, String[] texts, String... args) throws Exception
    {
        Result result = runner.runConnected(LocalizeTable.class, args);
        assertEquals(result.toString(), exitCode, result.exitCode);
        for (String text : texts)
        {
            assertTrue(text + " in\n" + result, (result.out + result.err).contains(text));
        }
        return result;
    }

    private static String[] texts(String... texts)
    {
        return texts;
    }

    @Test
    public void setsEachModelAndReportsIt() throws Exception
    {
        run(0, texts(UPDATED + "/Data/Products was updated.", "/Data/Products is localized with a row per locale.",
            "Locale column: Locale"), "-rowPerLocale", "-locale", "Locale", "/Data/Products");
        run(0, texts(UPDATED, "/Data/Products is localized with a table per locale."), "-tablePerLocale",
            "/Data/Products");

        String[] detail = texts("/Data/ProductNames is a localization detail table.", "Key column: ID",
            "Locale column: Lang");
        assertTrue(run(0, detail, "-key", "ID", "-locale", "Lang", "/Data/ProductNames").out.contains(UPDATED));
        // The same marks again: nothing to update.
        assertFalse(run(0, detail, "-key", "ID", "-locale", "Lang", "/Data/ProductNames").out.contains(UPDATED));
        run(0, texts(UPDATED), "-key", "id", "-locale", "lang", "/Data/Detail/ProductTexts");

        run(0, texts(UPDATED, "/Data/Products is localized with detail tables.",
            "Column Name: detail table /Data/ProductNames", "Column Description: detail table /Data/Detail/ProductTexts"),
            "-localize", "Name=/Data/ProductNames", "-localize", "Description=/Data/Detail/ProductTexts",
            "/Data/Products");
        run(0, texts(UPDATED, "/Data/Products is not localized."), "-reset", "/Data/Products");
    }

    @Test
    public void keepsTheModelForLaterRuns() throws Exception
    {
        // A new locale column replaces the old one; -key without -locale takes the one the model holds.
        run(0, texts("Locale column: Country"), "-rowPerLocale", "-locale", "Country", "/Data/Customers");
        assertFalse(run(0, texts(UPDATED, "Locale column: Locale"), "-rowPerLocale", "-locale", "Locale",
            "/Data/Customers").out.contains("Country"));
        run(0, texts(UPDATED, "/Data/Customers is a localization detail table.", "Key column: ID", "Locale column: Locale"),
            "-key", "ID", "/Data/Customers");

        // Regions holds two locale columns, an invalid model: naming one mends it.
        run(0, texts(UPDATED, "Locale column: Lang"), "-rowPerLocale", "-locale", "Lang", "/Data/Regions");

        // A detail table without key and locale columns is reported with a warning.
        run(4, texts("/Data/Orphans(Table) is a localization detail table.", "The table has no key column.",
            "The table has no locale column."), "/Data/Orphans(Table)");
    }

    @Test
    public void failsWithTheCodeOfEachMistake() throws Exception
    {
        run(LocalizeTable.ERROR_TABLE_NOT_FOUND, texts("The table /Data/Missing was not found."), "-tablePerLocale",
            "/Data/Missing");
        run(LocalizeTable.ERROR_COLUMN_NOT_FOUND, texts("The column Nope was not found"), "-key", "ID", "-locale",
            "Nope", "/Data/Products");
        run(LocalizeTable.ERROR_DETAIL_TABLE_NOT_FOUND, texts("The detail table /Data/Nowhere was not found."),
            "-localize", "Name=/Data/Nowhere", "/Data/Products");
        run(LocalizeTable.ERROR_NOT_DETAIL_TABLE, texts("/Data/Regions is not marked as a localization detail table."),
            "-localize", "Name=/Data/Regions", "/Data/Products");
        run(8, texts("The -locale option is allowed only with -rowPerLocale or -key."), "-tablePerLocale", "-locale",
            "Locale", "/Data/Products");
        run(8, texts("The table has no locale column."), "-rowPerLocale", "/Data/Orphans");
    }
}

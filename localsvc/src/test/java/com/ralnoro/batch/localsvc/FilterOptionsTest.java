/*
 * Puts FilterOptions on a commons-cli parse of the given arguments and checks how many filters it
 * builds and which combinations it refuses, with which resource message.
 */
package com.ralnoro.batch.localsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.Test;

/**
 * The filter option rules that ListObjects rests on.
 */
public class FilterOptionsTest
{
    /**
     * Registers the filter options, parses the arguments with DefaultParser, and hands the
     * resulting command line to FilterOptions.parse.
     */
    private static FilterOptions parse(String... args) throws Exception
    {
        FilterOptions filterOptions = new FilterOptions();
        Options options = new Options();
        filterOptions.addToOptions(options);
        filterOptions.parse(new DefaultParser().parse(options, args));
        return filterOptions;
    }

    private static void assertRefused(String message, String... args) throws Exception
    {
        try
        {
            parse(args);
            fail("accepted " + String.join(" ", args));
        }
        catch (IllegalArgumentException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void buildsOneFilterPerCriterion() throws Exception
    {
        // Eight options give six filters, and the folder is still read back with getFilterFolder;
        // -folderTree alone gives none.
        FilterOptions options = parse("-folder", "/A/", "-types", "Report", "Table", "-name", "Sales",
            "-since", "2024-01-01", "-before", "2024-02-01", "-keywords", "k1", "-extName", "x", "-respName", "alice");
        assertEquals("/A/", options.getFilterFolder());
        assertEquals(6, options.getFilters().size());
        assertEquals(0, parse("-folderTree", "/A/").getFilters().size());
    }

    @Test
    public void refusesIncompleteCriteria() throws Exception
    {
        // Refused: -since later than -before, -extValue without -extName, and -respRole without
        // -respName. Each must throw IllegalArgumentException with exactly its resource text.
        assertRefused(RB.getStringResource("FilterOptions.InvalidDateRange.txt"), "-since", "2024-02-01", "-before", "2024-01-01");
        assertRefused(RB.getStringResource("FilterOptions.NoExtAttrName.txt"), "-extValue", "v");
        assertRefused(RB.getStringResource("FilterOptions.NoRespUserName.txt"), "-respRole", "Owner");
    }
}

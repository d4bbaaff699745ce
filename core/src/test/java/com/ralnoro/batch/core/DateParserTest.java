/*
 * Checks that DateParser reads the absolute forms in the local time zone, except the form with an
 * offset, and counts the relative forms back from local midnight. Refused text must be named in
 * the message between quotes.
 */
package com.ralnoro.batch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * The date forms the -since and -before options accept.
 */
public class DateParserTest
{
    private final DateParser parser = DateParser.getInstance();

    @Test
    public void acceptsTheAbsoluteAndRelativeForms() throws Exception
    {
        assertNull(parser.parseDate(null));
        // The expected dates are built with SimpleDateFormat in the default zone, so the checks
        // hold whatever zone the test runs in.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 00:00:00"), parser.parseDate("2024-03-01"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 10:15:00"), parser.parseDate("2024-03-01T10:15"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 10:15:30"), parser.parseDate("2024-03-01T10:15:30"));
        // The offset fixes the instant in any local zone: 1709251200 seconds for midnight UTC plus
        // 36930 for 10:15:30, in milliseconds.
        assertEquals(1709288130000L, parser.parseDate("2024-03-01T10:15:30+0000").getTime());

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Mixed-case Today must equal local midnight, built here the same way the parser builds
        // it.
        assertEquals(today.getTime(), parser.parseDate("Today"));
        today.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals(today.getTime(), parser.parseDate("3 days ago"));
    }

    @Test
    public void refusesOtherText()
    {
        // Refused: month 13 under non-lenient parsing, an hour with no minutes, slashes, "days
        // ago" with no number, and empty text.
        for (String text : new String[] { "2024-13-01", "2024-03-01T10", "01/03/2024", "days ago", "" })
        {
            try
            {
                parser.parseDate(text);
                fail(text + " was accepted");
            }
            catch (IllegalArgumentException e)
            {
                assertEquals(true, e.getMessage().contains("\"" + text + "\""));
            }
        }
    }
}

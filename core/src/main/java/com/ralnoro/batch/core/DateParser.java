package com.ralnoro.batch.core;

import com.ralnoro.text.Message;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the date values of the filter options. A value is either an absolute date in one of the
 * timestamp forms of {@link #getAbsoluteDatePatterns()}, or a relative date of
 * {@link #getRelativeDatePatterns()}, counted back from the start of the current day.
 */
public final class DateParser
{
    /** The single instance. */
    private static final DateParser INSTANCE = new DateParser();

    /** Absolute timestamp forms, longest first. */
    private static final String[] ABSOLUTE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };

    /** Relative forms as shown in the help text. */
    private static final String[] RELATIVE_PATTERNS = { "today", "N days ago" };

    /** Matches "N days ago" (or "1 day ago"), ignoring case. */
    private static final Pattern DAYS_AGO = Pattern.compile("(\\d+)\\s+days?\\s+ago", Pattern.CASE_INSENSITIVE);

    private DateParser()
    {
    }

    /**
     * @return the date parser
     */
    public static DateParser getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the absolute date patterns accepted by {@link #parseDate(String)}
     */
    public String[] getAbsoluteDatePatterns()
    {
        return ABSOLUTE_PATTERNS.clone();
    }

    /**
     * @return the relative date patterns accepted by {@link #parseDate(String)}
     */
    public String[] getRelativeDatePatterns()
    {
        return RELATIVE_PATTERNS.clone();
    }

    /**
     * Parses a date option value.
     * @param text the option value, may be null
     * @return the date, or null when the text is null
     * @throws IllegalArgumentException when the text matches none of the patterns
     */
    public Date parseDate(String text)
    {
        if (text == null)
        {
            return null;
        }
        String value = text.trim();
        for (String pattern : ABSOLUTE_PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole value must be used, so "2024-01-01T10" is not read as "2024-01-01".
            if (date != null && position.getIndex() == value.length())
            {
                return date;
            }
        }

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (value.equalsIgnoreCase(RELATIVE_PATTERNS[0]))
        {
            return today.getTime();
        }
        Matcher matcher = DAYS_AGO.matcher(value);
        if (matcher.matches())
        {
            today.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(matcher.group(1)));
            return today.getTime();
        }
        throw new IllegalArgumentException(Message.format(RB.getResources(), "DateParser.InvalidDate.fmt.txt", text));
    }
}

/*
 * Stand-in for the platform's message formatting class: formats a MessageFormat pattern, given directly
 * or read from a resource bundle by its key.
 */
package com.ralnoro.text;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats user messages.
 */
public final class Message
{
    private Message()
    {
    }

    /**
     * Formats a MessageFormat pattern with its arguments.
     * @param pattern the pattern
     * @param args the arguments for the pattern's placeholders
     * @return the formatted text
     */
    public static String format(String pattern, Object... args)
    {
        return new MessageFormat(pattern).format(args);
    }

    /**
     * Formats the MessageFormat pattern stored in a resource bundle under a key.
     * @param bundle the resource bundle
     * @param key the key of the pattern
     * @param args the arguments for the pattern's placeholders
     * @return the formatted text
     */
    public static String format(ResourceBundle bundle, String key, Object... args)
    {
        return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
    }
}

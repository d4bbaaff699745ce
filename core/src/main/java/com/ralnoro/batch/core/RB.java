package com.ralnoro.batch.core;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is a wrapper on {@link RBBase} tied to the Resources properties file of this package, so
 * that the batch utility base classes can read their text.
 */
public final class RB extends RBBase
{
    private static RB rb = new RB();

    /**
     * Default Constructor
     */
    public RB()
    {
        super("Resources");
    }

    /**
     * Returns the value for the key made of classKey and subKey, joined with no separator.
     * 
     * @param classKey A string the represents the class or context evaluating a key.
     * @param subKey A key that matches an entry in the properties file.
     * @return a properties value from the default resource bundle.
     */
    public static String getStringResource(String classKey, String subKey)
    {
        return rb._getStringResource(classKey + subKey);
    }

    /**
     * Returns the value for the key made of classKey and subKey in the given locale.
     * 
     * @param classKey A string the represents the class or context evaluating a key.
     * @param subKey A key that matches an entry in the properties file.
     * @param locale The locale to read the value for.
     * @return a properties value from the resource bundle of that locale.
     */
    public static String getStringResource(String classKey, String subKey, Locale locale)
    {
        return rb._getStringResource(classKey + subKey, locale);
    }

    /**
     * Returns the value for the passed in key from the default resource bundle.
     * 
     * @param key key from the default resources to look up
     * @return a properties value from the default resource bundle.
     */
    public static String getStringResource(String key)
    {
        return rb._getStringResource(key);
    }

    /**
     * Returns the value for the passed in key in the given locale.
     * 
     * @param key key from the default resources to look up
     * @param locale The locale to read the value for.
     * @return a properties value from the resource bundle of that locale.
     */
    public static String getStringResource(String key, Locale locale)
    {
        return rb._getStringResource(key, locale);
    }

    /**
     * Returns the instance of the default resource bundle being used.
     * 
     * @return the default resource bundle
     */
    public static ResourceBundle getResources()
    {
        return rb._getResources();
    }
}

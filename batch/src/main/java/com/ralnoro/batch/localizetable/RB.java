package com.ralnoro.batch.localizetable;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is basically a wrapper on {@link RBBase} tied with a specific properties file so that
 * access to the resource bundle can be provided. Each {@code RB} class 
 * allows access to only the properties file that it provides access to.
 * 
 */
public final class RB extends RBBase
{
    private static RB rb;

    /**
     * One shared instance is created when the class loads, and every static getter delegates to
     * it.
     */
    static
    {
        rb = new RB();
    }

    /**
     * Default Constructor
     */
    public RB()
    {
        // "Resources" is the base name of the properties bundle this class reads.
        super( "Resources" );
    }

    /**
     * Returns the value for the key that matches classKey and subKey based on the current default
     * locale.
     * 
     * @param classKey A string the represents the class or context evaluating a key.
     * @param subKey A key that matches an entry in the properites file.
     * @return a properites value from the default resource bundle.
     */
    public static String getStringResource( String classKey, String subKey )
    {
        // The two parts are joined with no separator, e.g. ("LocalizeTable.", "Key.Desc.txt")
        // looks up "LocalizeTable.Key.Desc.txt".
        return rb._getStringResource( classKey + subKey );
    }

    /**
     * Returns the value for the key that matches classKey and subKey based on the current default
     * locale.
     * 
     * @param classKey A string the represents the class or context evaluating a key.
     * @param subKey A key that matches an entry in the properites file.
     * @param locale A localization override so that localization can be independent of the default
     *        java locale.
     * @return a properites value from the default resource bundle.
     */
    public static String getStringResource( String classKey, String subKey, Locale locale )
    {
        // Same key joining as above, but looked up in the given locale instead of the default
        // locale.
        return rb._getStringResource( classKey + subKey, locale );
    }

    /**
     * Returns the value for the passed in key from the default resource bundle based on the current
     * default locale.
     * 
     * @param key key from the default resources to look up
     * @return a properites value from the default resource bundle.
     */
    public static String getStringResource( String key )
    {
        return rb._getStringResource( key );
    }

    /**
     * Returns the value for the passed in key from the default resource bundle based on the passed
     * in Locale.
     * 
     * @param key key from the default resources to look up
     * @param locale A localization override so that localization can be independent of the default
     *        java locale.
     * @return a properites value from the default resource bundle.
     */
    public static String getStringResource( String key, Locale locale )
    {
        return rb._getStringResource( key, locale );
    }

    /**
     * Returns the instance of the default resource bundle being used.
     * 
     * @return the default resource bundle
     */
    public static ResourceBundle getResources()
    {
        // Message.format in LocalizeTable takes this bundle together with a key and its arguments.
        return rb._getResources();
    }
}

package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is used to give access to this package's resource bundle data.
 * <p>
 * When using it to get text from this package's resource bundle, use just the
 * key name as the argument, and not the fully qualified name.
 *
 * getResources() returns a ResourceBundle object for this package
 */
public final class RB extends RBBase {

    /*
     * Creates the privately held instance of the RB class for this package.
     */
    private static RB rb = new RB();

    /**
     * This constructor specifies the "Resources" bundle name.
     */
    public RB() {
        // Every static accessor goes through the single instance held in rb, created when the
        // class loads. Instances made with this public constructor are not used by them.
        super("Resources");
    }

    /**
     * This static method returns the text associated with the passed class and
     * key names. The class name is simply tacked onto the front of the key.
     *
     * @param classKey the class name for the resource bundle.
     * @param subKey the key to the text inside the class.
     * @return a string containing the specified text.
     */
    public static String getStringResource(final String classKey, final String subKey) {
        // The two parts are joined with no separator, so the dot must be in one of them:
        // ("CreateRepository", ".HelpUsage.txt") looks up "CreateRepository.HelpUsage.txt".
        return rb._getStringResource(classKey + subKey);
    }

    /**
     * This static method returns the text associated with the passed class
     * name, key name, and locale.
     * <P>
     *
     * @param classKey The class name for the resource bundle.
     * @param subKey The key to the text inside the class.
     * @param locale The locale.
     * @return A string containing the specified text.
     */
    public static String getStringResource(final String classKey, final String subKey, final Locale locale) {
        // Keys are joined the same way as above; the locale only selects which translation is
        // read.
        return rb._getStringResource(classKey + subKey, locale);
    }

    /**
     * This method returns the text associated with the specified key.
     *
     * @param key The key to the text inside this class (RB).
     * @return a string containing the specified text.
     */
    public static String getStringResource(final String key) {
        return rb._getStringResource(key);
    }

    /**
     * This method returns the text associated with the specified key and
     * specific locale.
     *
     * @param key The key to the resources (resource bundle) for this class.
     * @param locale The locale.
     * @return a string containing the specified text.
     */
    public static String getStringResource(final String key, final Locale locale) {
        return rb._getStringResource(key, locale);
    }

    /**
     * This method returns this package's ResourceBundle object.
     *
     * @return the ResourceBundle object associated with this package.
     */
    public static ResourceBundle getResources() {
        // Callers pass this bundle with a key to Message.format instead of a resolved string.
        return rb._getResources();
    }
}

/*
 * Exposes this package's string resources through one shared instance, created when the class
 * loads, whose static methods pass each key to the inherited lookups; the two-part overloads join
 * class key and sub key before lookup.
 */
package com.ralnoro.batch.deployment.backup;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Accessor for the string resources of this package.
 */
public final class RB extends RBBase {

    private static RB rb = new RB();

    public RB() {
        super("Resources");
    }

    /**
     * The parts are joined with no separator, so "Utility." and "Help.txt" look up
     * "Utility.Help.txt"; any dot must already be in one of the parts.
     */
    public static String getStringResource(String classKey, String subKey) {
        return rb._getStringResource(classKey + subKey);
    }

    public static String getStringResource(String classKey, String subKey, Locale locale) {
        return rb._getStringResource(classKey + subKey, locale);

    }

    public static String getStringResource(String key) {
        return rb._getStringResource(key);
    }

    public static String getStringResource(String key, Locale locale) {
        return rb._getStringResource(key, locale);
    }

    public static ResourceBundle getResources() {
        return rb._getResources();
    }
}

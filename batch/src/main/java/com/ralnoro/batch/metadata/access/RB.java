/*
 * Looks up this package's messages from a bundle named Resources through one shared instance used
 * by every static method.
 */
package com.ralnoro.batch.metadata.access;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {
    private static RB rb = new RB();

    public RB() {
        super("Resources");
    }

    /**
     * The keys are joined with no separator: ("MakeACT.", "Show.Desc.txt") reads
     * MakeACT.Show.Desc.txt.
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

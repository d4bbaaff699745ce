/*
 * Stand-in for the platform's resource bundle base class: a subclass names a bundle, which is loaded from
 * the subclass's own package (bundle "<package of the subclass>.<name>").
 */
package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class of the per-package RB classes.
 */
public abstract class RBBase
{
    private final String bundleName;

    /**
     * @param name the bundle's base name inside the subclass's package, e.g. "Resources"
     */
    protected RBBase(String name)
    {
        bundleName = getClass().getPackage().getName() + "." + name;
    }

    protected String _getStringResource(String key)
    {
        return _getResources().getString(key);
    }

    protected String _getStringResource(String key, Locale locale)
    {
        return ResourceBundle.getBundle(bundleName, locale, getClass().getClassLoader()).getString(key);
    }

    protected ResourceBundle _getResources()
    {
        return ResourceBundle.getBundle(bundleName, Locale.getDefault(), getClass().getClassLoader());
    }
}

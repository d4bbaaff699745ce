/*
 * Stand-in for the editable-properties library's interface of objects that keep texts for several locales.
 */
package com.ralnoro.storage.editableproperties;

import java.util.Collection;
import java.util.Locale;

/**
 * An object with localizable texts in a default form and per locale.
 */
public interface MultiLocaleProperties extends LocalizableProperties
{
    /** Starts setting the texts of several locales. */
    void beginLocalization() throws UnexpectedLocalizationException;

    /** Ends setting the texts of several locales. */
    void endLocalization() throws UnexpectedLocalizationException;

    /** @return the locales the object has texts for */
    Collection<Locale> getLocales() throws UnexpectedLocalizationException;

    /** @return the object's texts for a locale */
    PropertyList getLocalizableProperties(Locale locale) throws UnexpectedLocalizationException;

    /** Sets the object's texts for a locale that the map holds. */
    void setLocalizableProperties(Locale locale, PropertyMap map) throws UnexpectedLocalizationException;
}

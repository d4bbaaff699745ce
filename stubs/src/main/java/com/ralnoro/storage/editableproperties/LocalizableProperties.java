/*
 * Stand-in for the editable-properties library's interface of objects with localizable texts.
 */
package com.ralnoro.storage.editableproperties;

/**
 * An object whose texts can be written to and read back from a localization file.
 */
public interface LocalizableProperties
{
    /** @return the object's localizable texts, nested lists for its parts */
    PropertyList getLocalizableProperties() throws UnexpectedLocalizationException;

    /** Sets the object's texts that the map holds; the others stay as they are. */
    void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException;
}

/*
 * Stand-in for the editable-properties library's unchecked localization failure.
 */
package com.ralnoro.storage.editableproperties;

/**
 * Localizing an object failed.
 */
public class UnexpectedLocalizationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnexpectedLocalizationException(Throwable cause)
    {
        super(cause);
    }
}

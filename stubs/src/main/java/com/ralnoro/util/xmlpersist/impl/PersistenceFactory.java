/*
 * Stand-in for the XML persistence library's factory, with the members the project calls.
 */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.xmlpersist.PromptsReadingContext;

/**
 * Makes reading contexts.
 */
public final class PersistenceFactory
{
    private PersistenceFactory()
    {
    }

    /**
     * @param parent the context the new one belongs under, may be null
     * @return a context for reading prompt definitions
     */
    public static PromptsReadingContext newReadingContext(Object parent)
    {
        return new PromptsReadingContext();
    }
}

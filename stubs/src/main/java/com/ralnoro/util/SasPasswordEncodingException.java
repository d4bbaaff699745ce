/*
 * Stand-in for the platform's exception of a password that cannot be encoded.
 */
package com.ralnoro.util;

/**
 * A password could not be encoded.
 */
public class SasPasswordEncodingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SasPasswordEncodingException(String message)
    {
        super(message);
    }
}

/*
 * Stand-in for the remote metadata API's checked exception.
 */
package com.ralnoro.metadata.remote;

/**
 * A metadata request failed.
 */
public class MdException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MdException(String message)
    {
        super(message);
    }

    public MdException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

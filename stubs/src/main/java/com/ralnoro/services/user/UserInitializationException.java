/*
 * Stand-in for the platform's user sign-on failure.
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

/**
 * A user could not be signed on to every server; it carries the user, when one was made, and the causes.
 */
public class UserInitializationException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    private final transient UserContextInterface user;
    private final Exception[] exceptions;

    public UserInitializationException(String message, UserContextInterface user, Exception... exceptions)
    {
        super(message, exceptions.length > 0 ? exceptions[0] : null);
        this.user = user;
        this.exceptions = exceptions;
    }

    /** @return the user, or null when none could be made */
    public UserContextInterface getUser()
    {
        return user;
    }

    /** @return the causes */
    public Exception[] getExceptions()
    {
        return exceptions.clone();
    }
}

/*
 * Stand-in for the platform's holder of the user session that Spring-configured services run under. The
 * stand-in services declared in autowire-context.xml reach the stand-in metadata server through it.
 */
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.session.SessionContextInterface;

/**
 * Holds the session of the batch utility's user.
 */
public class SettableUserSessionFactory
{
    private SessionContextInterface sessionContext;

    /** Sets the session the services run under. */
    public void setSessionContext(SessionContextInterface sessionContext)
    {
        this.sessionContext = sessionContext;
    }

    /** @return the session the services run under */
    public SessionContextInterface getSessionContext()
    {
        return sessionContext;
    }
}

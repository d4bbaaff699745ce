/*
 * Stand-in metadata server, client side: the base of the stand-in platform services that Spring contexts
 * declare (metadata management, backup). Each reaches the stand-in server through the bean
 * "userSessionFactory": session, user, the user's MetadataServer, its ServerLink.
 */
package com.ralnoro.standin;

import com.ralnoro.svcs.authentication.helper.SettableUserSessionFactory;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * A service bean over the signed-on user's connection to the stand-in server.
 */
public abstract class ServiceStandIn
{
    /** Progress and findings are logged here, under the service's package. */
    protected final Logger logger = Logger.getLogger(getClass());

    private SettableUserSessionFactory userSessionFactory;

    /** Sets the holder of the session the service runs under. */
    public void setUserSessionFactory(SettableUserSessionFactory userSessionFactory)
    {
        this.userSessionFactory = userSessionFactory;
    }

    /** @return the connection of the session's user */
    protected ServerLink link()
    {
        try
        {
            return ((MetadataServer) userSessionFactory.getSessionContext().getUserContext().getAuthServer()).getLink();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Calls a server operation; a failed connection becomes an IllegalStateException.
     */
    protected Object call(String operation, Object... args)
    {
        try
        {
            return link().call(operation, args);
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** @return the server's current data (the working copy, read anew) */
    protected ServerData data()
    {
        ServerLink link = link();
        link.refresh();
        try
        {
            return link.data();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

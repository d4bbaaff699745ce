/*
 * Stand-in for the platform's session context.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * A session of one user.
 */
public interface SessionContextInterface
{
    /** @return the session's user */
    UserContextInterface getUserContext() throws RemoteException;

    /** Ends the session. */
    void destroy() throws ServiceException, RemoteException;
}

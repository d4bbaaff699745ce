/*
 * Stand-in for the platform's session service.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * Makes sessions.
 */
public interface SessionServiceInterface
{
    /** @return a new session for the user */
    SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException;
}

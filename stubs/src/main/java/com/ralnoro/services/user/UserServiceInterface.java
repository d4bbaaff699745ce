/*
 * Stand-in for the platform's user service: signs users on to the metadata server.
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Makes and removes users.
 */
public interface UserServiceInterface
{
    /** Lets users sign on through their groups' logins; the stand-in signs on users only. */
    void setGroupLoginEnabled(boolean enabled) throws RemoteException;

    /**
     * Makes a user without credentials.
     * @param userId the user id, may be null
     * @param applicationName the name of the application the user works in
     */
    UserContextInterface newUser(String userId, String applicationName)
        throws UserInitializationException, ServiceException, RemoteException;

    /**
     * Signs a user on.
     * @param userId the user id
     * @param password the password
     * @param domain the authentication domain, may be null
     * @param options further sign-on options, may be null
     * @param applicationName the name of the application the user works in
     */
    UserContextInterface newUser(String userId, String password, String domain, Object options,
        String applicationName) throws UserInitializationException, ServiceException, RemoteException;

    /** Signs a user off. */
    void removeUser(UserContextInterface user) throws ServiceException, RemoteException;
}

/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.services.information.publicobject.ResponsibilityDetails;
import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;

/**
 * Finds objects for which a user is responsible, optionally in a role.
 */
public class ResponsibilitiesFilter extends SearchFilter
{
    private final String userName;
    private final String role;

    public ResponsibilitiesFilter(String userName, String role)
    {
        this.userName = userName;
        this.role = role;
    }

    /** The user is matched by name or display name, the role (when given) by name, without regard to case. */
    @Override
    boolean matches(PublicObjectView object) throws RemoteException
    {
        for (ResponsibilityDetails responsibility : object.getResponsibilities())
        {
            if ((userName.equalsIgnoreCase(responsibility.getName()) || userName.equalsIgnoreCase(responsibility.getUserName()))
                && (role == null || role.length() == 0 || role.equalsIgnoreCase(responsibility.getRole())))
            {
                return true;
            }
        }
        return false;
    }
}

/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;

/**
 * A condition that objects found by a search must meet.
 */
public abstract class SearchFilter
{
    /** @return true when the object meets the condition */
    abstract boolean matches(PublicObjectView object) throws RemoteException;
}

/*
 * Stand-in for the platform's information service view of a table column. The stand-in's implementation is
 * com.ralnoro.standin.ColumnView; two views of the same column are equal.
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * A column of a table.
 */
public interface ColumnInterface extends MetadataInterface
{
    /** @return the column's name */
    String getName() throws RemoteException;
}

/*
 * Stand-in for the metadata management client's exception for a repository name the server does not know.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

/**
 * No repository has the name asked for.
 */
public class RepositoryDoesNotExistException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RepositoryDoesNotExistException(String name)
    {
        super("No repository is named " + name + ".");
    }
}

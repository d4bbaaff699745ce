/*
 * Stand-in for the metadata management client's result of creating a repository.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Map;

/**
 * How the creation of a repository ended.
 */
public class RepositoryCreationResult extends Operation
{
    RepositoryCreationResult(Status status, Map<String, String> attributes)
    {
        super(status, attributes, false);
    }
}

/*
 * Stand-in for the platform's view of a metadata server repository.
 */
package com.ralnoro.services.information;

/**
 * A metadata server repository, known by its id and name.
 */
public interface OMIRepositoryInterface extends RepositoryInterface
{
    /** @return the repository id, A0000001.RRRRRRRR */
    String getDefaultRepositoryId();

    /** @return the repository name */
    String getDefaultRepositoryName();
}

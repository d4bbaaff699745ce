/*
 * Stand-in for the platform's information service view of a repository.
 */
package com.ralnoro.services.information;

/**
 * A repository of a metadata server.
 */
public interface RepositoryInterface
{
}

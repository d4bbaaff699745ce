/*
 * Stand-in for the remote metadata API's AuthenticationDomain type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

/**
 * An authentication domain.
 */
public interface AuthenticationDomain extends Root
{
}

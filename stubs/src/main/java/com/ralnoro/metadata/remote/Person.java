/*
 * Stand-in for the remote metadata API's Person type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

/**
 * A user.
 */
public interface Person extends Identity
{
}

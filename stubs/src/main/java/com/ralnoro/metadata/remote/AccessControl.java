/*
 * Stand-in for the remote metadata API's AccessControl type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

/**
 * An access control on an object: an entry or an applied template.
 */
public interface AccessControl extends Root
{
}

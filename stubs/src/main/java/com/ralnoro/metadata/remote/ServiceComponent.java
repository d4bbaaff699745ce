/*
 * Stand-in for the remote metadata API's ServiceComponent type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

/**
 * A service component, such as an application directive.
 */
public interface ServiceComponent extends SoftwareComponent
{
}

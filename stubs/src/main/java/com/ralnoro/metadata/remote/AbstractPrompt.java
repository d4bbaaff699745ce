/*
 * Stand-in for the remote metadata API's AbstractPrompt type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

/**
 * A prompt of an object.
 */
public interface AbstractPrompt extends Root
{
}

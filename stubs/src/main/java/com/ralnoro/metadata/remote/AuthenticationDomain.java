/*
 * Stand-in for the remote metadata API's authentication domain, whose Name is read; see CMetadata.
 */
package com.ralnoro.metadata.remote;

/**
 * An authentication domain, holding logins (association Logins).
 */
public interface AuthenticationDomain extends Root
{
}

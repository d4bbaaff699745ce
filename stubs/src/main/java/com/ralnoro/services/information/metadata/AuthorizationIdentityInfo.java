/*
 * Stand-in for the information service's identity of an authorization.
 */
package com.ralnoro.services.information.metadata;

/**
 * The identity an authorization is for.
 */
public class AuthorizationIdentityInfo
{
    private final IdentityInterface identity;

    public AuthorizationIdentityInfo(IdentityInterface identity)
    {
        this.identity = identity;
    }

    public IdentityInterface getIdentity()
    {
        return identity;
    }
}

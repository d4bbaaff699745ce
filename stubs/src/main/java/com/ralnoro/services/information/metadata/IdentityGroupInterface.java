/*
 * Stand-in for the information service's group identity.
 */
package com.ralnoro.services.information.metadata;

/**
 * A group of identities.
 */
public interface IdentityGroupInterface extends IdentityInterface
{
}

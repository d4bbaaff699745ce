/*
 * Stand-in for the remote metadata API's AccessControl type, the common type of the access control entries
 * and applied access control templates that an object's AccessControls hold; see CMetadata.
 */
package com.ralnoro.metadata.remote;

/**
 * An access control entry or an access control template.
 */
public interface AccessControl extends Root
{
}

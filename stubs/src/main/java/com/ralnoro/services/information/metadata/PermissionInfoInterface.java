/*
 * Stand-in for the information service's permission of one identity on an object or template.
 */
package com.ralnoro.services.information.metadata;

/**
 * A permission: its name, whether it is granted or denied, its condition and where it comes from.
 */
public interface PermissionInfoInterface
{
    /** What an authorization does with a permission. */
    enum PermissionType
    {
        GRANT, DENY,
        /** Removes the identity's explicit grant or deny (only in a change). */
        REMOVE
    }

    /** Where an effective permission comes from. */
    enum PermissionSource
    {
        /** An access control entry of the object for the identity itself. */
        EXPLICIT,
        /** An access control template applied to the object. */
        ACT,
        /** An entry or applied template of the object for a group the identity belongs to. */
        GROUP,
        /** The folders that hold the object. */
        PARENT
    }

    /** @return the permission name, such as ReadMetadata */
    String getPermission();

    PermissionType getPermissionType();

    PermissionSource getPermissionSource();

    /** @return the condition of a conditional grant, or null or "" when there is none */
    String getPermissionCondition();
}

/*
 * Stand-in for the information service's permission value.
 */
package com.ralnoro.services.information.metadata;

/**
 * A permission of an authorization.
 */
public class PermissionInfo implements PermissionInfoInterface
{
    private final PermissionType type;
    private final String permission;
    private final PermissionSource source;
    private String condition;

    /** An explicit permission, as a change gives it. */
    public PermissionInfo(PermissionType type, String permission)
    {
        this(type, permission, null, PermissionSource.EXPLICIT);
    }

    /** A permission as the stand-in reads it from the server. */
    public PermissionInfo(PermissionType type, String permission, String condition, PermissionSource source)
    {
        this.type = type;
        this.permission = permission;
        this.condition = condition;
        this.source = source;
    }

    public String getPermission()
    {
        return permission;
    }

    public PermissionType getPermissionType()
    {
        return type;
    }

    public PermissionSource getPermissionSource()
    {
        return source;
    }

    public String getPermissionCondition()
    {
        return condition;
    }

    /** Sets the condition of a grant. */
    public void setPermissionCondition(String condition)
    {
        this.condition = condition;
    }
}

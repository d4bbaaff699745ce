/*
 * Stand-in for the information service's authorization value.
 */
package com.ralnoro.services.information.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions of one identity.
 */
public class AuthorizationInfo implements AuthorizationInfoInterface
{
    private AuthorizationIdentityInfo identityInfo;
    private List<PermissionInfoInterface> permissions = new ArrayList<PermissionInfoInterface>();

    public AuthorizationIdentityInfo getIdentityInfo()
    {
        return identityInfo;
    }

    public void setIdentityInfo(AuthorizationIdentityInfo identityInfo)
    {
        this.identityInfo = identityInfo;
    }

    public List<PermissionInfoInterface> getPermissionInfoList()
    {
        return permissions;
    }

    public void setPermissionInfoList(List<PermissionInfoInterface> permissions)
    {
        this.permissions = permissions;
    }
}

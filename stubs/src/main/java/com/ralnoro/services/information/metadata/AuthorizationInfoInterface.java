/*
 * Stand-in for the information service's authorization: the permissions of one identity.
 */
package com.ralnoro.services.information.metadata;

import java.util.List;

/**
 * The permissions of one identity on an object or template.
 */
public interface AuthorizationInfoInterface
{
    AuthorizationIdentityInfo getIdentityInfo();

    void setIdentityInfo(AuthorizationIdentityInfo identityInfo);

    /** @return the permissions, never null */
    List<PermissionInfoInterface> getPermissionInfoList();

    void setPermissionInfoList(List<PermissionInfoInterface> permissions);
}

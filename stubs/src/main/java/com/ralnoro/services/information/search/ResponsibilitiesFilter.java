/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

/**
 * Finds objects for which a user is responsible, optionally in a role.
 */
public class ResponsibilitiesFilter extends SearchFilter
{
    private final String userName;
    private final String role;

    public ResponsibilitiesFilter(String userName, String role)
    {
        this.userName = userName;
        this.role = role;
    }
}

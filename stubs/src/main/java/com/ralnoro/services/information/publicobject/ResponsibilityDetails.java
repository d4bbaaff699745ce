/*
 * Stand-in for the platform's details of a person responsible for an object (or who created or changed it).
 */
package com.ralnoro.services.information.publicobject;

/**
 * A person and the role they have for an object.
 */
public class ResponsibilityDetails
{
    private final String role;
    private final String name;
    private final String userName;

    public ResponsibilityDetails(String role, String name, String userName)
    {
        this.role = role;
        this.name = name;
        this.userName = userName;
    }

    /** @return the role, such as Owner; "" when none */
    public String getRole()
    {
        return role;
    }

    /** @return the person's name */
    public String getName()
    {
        return name;
    }

    /** @return the person's display name, else the name */
    public String getUserName()
    {
        return userName;
    }
}

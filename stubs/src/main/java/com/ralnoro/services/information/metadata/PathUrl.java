/*
 * Stand-in for the platform's path of a metadata object: "/A/B/" names folder B in folder A, and
 * "/A/B/Name(Type)" names the object Name of public type Type in folder B.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.MetadataServerInterface;

/**
 * The path of a folder or object.
 */
public class PathUrl
{
    /** The path of the folder that holds the named item, ending with "/". */
    private String parentPath;
    /** The item's name; "" for the root folder. */
    private String name;
    /** The item's public type, or null when the path names none. */
    private String type;

    /**
     * @param base the path a relative path starts from, such as a folder's path
     * @param path an absolute path ("/A/B/"), or one relative to base
     */
    public PathUrl(PathUrl base, String path)
    {
        if (!path.startsWith("/"))
        {
            path = base.getDisplayPath() + (base.getDisplayPath().endsWith("/") ? "" : "/") + path;
        }
        parse(path);
    }

    private PathUrl(String path)
    {
        parse(path);
    }

    /**
     * @param server the server the path belongs to
     * @param path an absolute path such as "/A/B/" or "/A/B/Name(Type)"
     * @return the path
     */
    public static PathUrl newPathUrlFromAbsolutePath(MetadataServerInterface server, String path)
    {
        if (!path.startsWith("/"))
        {
            throw new IllegalArgumentException("The path " + path + " is not absolute.");
        }
        return new PathUrl(path);
    }

    private void parse(String path)
    {
        String rest = path;
        if (rest.endsWith(")") && rest.lastIndexOf('(') > rest.lastIndexOf('/'))
        {
            type = rest.substring(rest.lastIndexOf('(') + 1, rest.length() - 1);
            rest = rest.substring(0, rest.lastIndexOf('('));
        }
        else if (rest.endsWith("/") && rest.length() > 1)
        {
            rest = rest.substring(0, rest.length() - 1);
        }
        int slash = rest.lastIndexOf('/');
        parentPath = rest.substring(0, slash + 1);
        name = rest.substring(slash + 1);
    }

    /** @return the path of the folder that holds the named item, ending with "/" */
    public String getParentPath()
    {
        return parentPath;
    }

    /** @return the item's name; "" for the root folder */
    public String getName()
    {
        return name;
    }

    /** @return the public type, or null when the path names none */
    public String getType()
    {
        return type;
    }

    /** Sets the public type. */
    public void setType(String type)
    {
        this.type = type;
    }

    /** @return "/A/B/Name(Type)", or "/A/B/" when no type is named */
    public String getAbsolutePath()
    {
        if (name.length() == 0)
        {
            return "/";
        }
        return parentPath + name + (type == null ? "/" : "(" + type + ")");
    }

    /** @return "/A/B/Name" for an object, "/A/B/" for a folder or a path without a type */
    public String getDisplayPath()
    {
        if (name.length() == 0)
        {
            return "/";
        }
        return parentPath + name + (type == null || "Folder".equals(type) ? "/" : "");
    }

    @Override
    public String toString()
    {
        return getAbsolutePath();
    }
}

/*
 * Stand-in for the platform's connection profile: the host, port, user id, password and authentication
 * domain used to reach the metadata server, set in code or read from a properties file.
 */
package com.ralnoro.services.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Connection information: the properties host, port, userid, password and authenticationdomain.
 */
public class ConnectionProfile
{
    private final Properties properties = new Properties();

    /**
     * @param host the metadata server host
     * @param port the metadata server port
     * @return a profile for that server, without credentials
     */
    public static ConnectionProfile newProfile(String host, String port)
    {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProperty("host", host);
        profile.setProperty("port", port);
        return profile;
    }

    /**
     * Reads a profile file, a properties file with the keys host, port, userid, password and
     * authenticationdomain.
     * @param file the file
     * @return the profile
     * @throws IOException when the file cannot be read
     */
    public static ConnectionProfile loadProfile(String file) throws IOException
    {
        ConnectionProfile profile = new ConnectionProfile();
        try (InputStream in = new FileInputStream(file))
        {
            profile.properties.load(in);
        }
        return profile;
    }

    /**
     * Sets a property; a null value removes it.
     */
    public void setProperty(String key, String value)
    {
        if (value == null)
        {
            properties.remove(key);
        }
        else
        {
            properties.setProperty(key, value);
        }
    }

    /** @return the property value, or null */
    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    /** @return the authentication domain, or null */
    public String getDomain()
    {
        return getProperty("authenticationdomain");
    }

    /** @return the deployment environment of this profile: a copy of its properties */
    public Properties getEnvironment()
    {
        Properties environment = new Properties();
        environment.putAll(properties);
        return environment;
    }

    /** @return the folder under which the user's application data, such as profile files, is kept: the home folder */
    public static String getAppDataPath()
    {
        return System.getProperty("user.home");
    }
}

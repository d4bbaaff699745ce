/*
 * Stand-in for the platform's local services deployment. Its user service signs users on to the stand-in
 * metadata server (com.ralnoro.standin.StandInServer) at the host and port of the environment; any non-empty
 * user id and password are accepted, and no server listening there means no user.
 */
package com.ralnoro.services.deployment;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.standin.MetadataServer;
import com.ralnoro.standin.ServerLink;

import java.io.IOException;
import java.util.Properties;

/**
 * Starts and stops the local services and hands them out.
 */
public final class CorePlatformServices
{
    private static Properties environment = new Properties();
    private static boolean started = false;

    private CorePlatformServices()
    {
    }

    /** Sets the environment (host and port of the metadata server) the services connect to. */
    public static void setEnvironment(Properties newEnvironment)
    {
        environment = newEnvironment;
    }

    /** Chooses the default configuration; the stand-in has no other. */
    public static void setDefaultServicesConfigurationWithMinimumLogging()
    {
    }

    /** Starts the services. */
    public static void startLocalServices()
    {
        started = true;
    }

    /** Stops the services. */
    public static void terminateServices()
    {
        started = false;
    }

    /** @return the information service, or null when the services are not started */
    public static InformationServiceInterface getInformationService()
    {
        if (!started)
        {
            return null;
        }
        return new InformationServiceInterface()
        {
            public void setIsolated()
            {
            }
        };
    }

    /** @return the user service, or null when the services are not started */
    public static UserServiceInterface getUserService()
    {
        return started ? USERS : null;
    }

    /** @return the session service, or null when the services are not started */
    public static SessionServiceInterface getSessionService()
    {
        return started ? SESSIONS : null;
    }

    private static final UserServiceInterface USERS = new UserServiceInterface()
    {
        public void setGroupLoginEnabled(boolean enabled)
        {
        }

        public UserContextInterface newUser(String userId, String applicationName) throws UserInitializationException
        {
            return newUser(userId, null, null, null, applicationName);
        }

        public UserContextInterface newUser(String userId, String password, String domain, Object options,
            String applicationName) throws UserInitializationException
        {
            String host = environment.getProperty("host");
            String port = environment.getProperty("port");
            try
            {
                ServerLink link = ServerLink.open(host, Integer.parseInt(port), userId, password);
                return new User(new MetadataServer(link));
            }
            catch (IOException | RuntimeException e)
            {
                throw new UserInitializationException("The user " + userId + " could not sign on to the metadata server at "
                    + host + ":" + port + ": " + e.getMessage(), null, e);
            }
        }

        public void removeUser(UserContextInterface user)
        {
            ((User) user).server.getLink().close();
        }
    };

    private static final SessionServiceInterface SESSIONS = new SessionServiceInterface()
    {
        public SessionContextInterface newSessionContext(final UserContextInterface user)
        {
            return new SessionContextInterface()
            {
                public UserContextInterface getUserContext()
                {
                    return user;
                }

                public void destroy()
                {
                }
            };
        }
    };

    /** A signed-on user of the stand-in server. */
    private static final class User implements UserContextInterface
    {
        private final MetadataServer server;

        User(MetadataServer server)
        {
            this.server = server;
        }

        public MetadataServerInterface getAuthServer()
        {
            return server;
        }
    }
}

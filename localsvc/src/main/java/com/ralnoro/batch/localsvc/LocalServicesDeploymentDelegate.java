package com.ralnoro.batch.localsvc;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.security.ConnectionProfile;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.services.user.UserServiceInterface;

import java.rmi.RemoteException;

/**
 * Deploys local platform services and holds the resulting information
 * service, user context and session context.
 */
public class LocalServicesDeploymentDelegate implements LocalServicesDeployment {

    /**
     * These fields are null before deployPlatformServices completes and again after terminate.
     */
    private InformationServiceInterface informationService;
    private UserContextInterface userContext;
    private SessionContextInterface sessionContext;

    /**
     * Deploys the platform services and sets up user and session context.
     * @param connectionProfile The connection profile information.
     * @throws ServiceException Thrown to indicate a service or runtime exception.
     * @throws RemoteException Thrown to indicate a communications exception.
     */
    public void deployPlatformServices(ConnectionProfile connectionProfile) throws ServiceException, RemoteException {
        // Creates the user with a null application name.
        deployPlatformServices(connectionProfile, null);
    }

    /**
     * Deploys the platform services and sets up user and session context.
     * @param connectionProfile The connection profile information.
     * @param applicationName The name of the application passed when creating
     * the user; may be null.
     * @throws ServiceException Thrown to indicate a service or runtime exception.
     * @throws RemoteException Thrown to indicate a communications exception.
     */
    public void deployPlatformServices(ConnectionProfile connectionProfile, String applicationName) throws ServiceException, RemoteException {
        // setup the deployment
        CorePlatformServices.setEnvironment(connectionProfile.getEnvironment());
        // The environment from the profile must be set before configuration and startup, which run
        // in this order.
        CorePlatformServices.setDefaultServicesConfigurationWithMinimumLogging();
        CorePlatformServices.startLocalServices();
        informationService = CorePlatformServices.getInformationService();
        if (informationService != null) {
            informationService.setIsolated();
        }
        UserServiceInterface userService = CorePlatformServices.getUserService();
        userService.setGroupLoginEnabled(true);

        // register the current user
        userContext = null;
        try {
            String userName = connectionProfile.getProperty("userid");
            // Without a user id, the user is created from the application name alone, which may be
            // null.
            if (userName == null || userName.length() == 0) {
                userContext = userService.newUser(null, applicationName);
            }
            else {
                String domain = connectionProfile.getDomain();
                userContext = userService.newUser(connectionProfile.getProperty("userid"),
                                           connectionProfile.getProperty("password"),
                                           domain, null, applicationName);
            }
        }
        catch (UserInitializationException e) {
            // A user carried by the exception is accepted. The underlying causes are discarded.
            userContext = e.getUser();
        }
        // The services started above stay running when this throws. The caller's terminate call
        // stops them.
        if (userContext == null) {
            throw new ServiceException(RB.getStringResource("LocalServicesBatchUtility.InitError.NoUser.txt"));
        }

        sessionContext = CorePlatformServices.getSessionService().newSessionContext(userContext);
    }

    /**
     * Releases all resources held by the platform services deployment. This
     * removes the session's user from the user service, calls
     * {@link SessionContextInterface#destroy()}, and then calls
     * {@link CorePlatformServices#terminateServices()}.
     * <p>
     *  Usage:
     * </p><blockquote><pre>
     * try {
     *   <em>// Setup the deployment.</em>
     *   myPlatformServices.deployPlatformServices(profile);
     *
     *   <em>// Perform work...</em>
     * }
     * catch (Exception e) {
     * }
     * try {
     *   // tear down the deployment
     *   myPlatformServices.terminate();
     * }
     * catch (Exception e) {
     *   System.out.println("Error on terminate: " + e.getMessage());
     * }
     * </pre></blockquote>
     * @throws ServiceException Thrown to indicate a service or runtime exception.
     * @throws RemoteException Thrown to indicate a communications exception.
     */
    public void terminate() throws ServiceException, RemoteException {
        // Safe to call after a failed deploy. The session steps are skipped, but terminateServices
        // still runs.
        try {
            if (sessionContext != null) {
                try {
                    UserServiceInterface userService = CorePlatformServices.getUserService();
                    if (userService != null) {
                        userService.removeUser(sessionContext.getUserContext());
                    }
                    sessionContext.destroy();
                }
                finally {
                    // Cleared even if removal or destroy throws. The exception then propagates
                    // after terminateServices has run.
                    sessionContext = null;
                    userContext = null;
                    informationService = null;
                }
            }
        }
        finally {
            CorePlatformServices.terminateServices();
        }
    }


    public InformationServiceInterface getInformationService() {
        return informationService;
    }


    public UserContextInterface getUserContext() {
        return userContext;
    }


    public SessionContextInterface getSessionContext() {
        return sessionContext;
    }


}

package com.ralnoro.batch.localsvc;

import com.ralnoro.batch.core.AbstractBatchUtility;
import com.ralnoro.codepolicy.SASScopeExtension;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.security.ConnectionProfile;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.services.util.UncaughtRuntimeExceptionHandler;
import com.ralnoro.text.Message;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides a base class for batch utilities that run against data available
 * from local services deployments, with built-in support for command-line
 * options and arguments for setting connection information. Batch utilities
 * can either be configured via a {@link com.ralnoro.services.security.ConnectionProfile}
 * object, provided via a profile file, or have connection information provided
 * via command-line options and arguments.
 * <p>
 * Subclasses implement {@link #execute()}.
 * </p>
 */
@SASScopeExtension("sas")
public abstract class LocalServicesBatchUtility extends AbstractBatchUtility {

    /** Name of the command-line option for a host. */
    public static final String OPTION_HOST = "host";
    /** Name of the command-line option for a port number. */
    public static final String OPTION_PORT = "port";
    /** Name of the command-line option for a user name. */
    public static final String OPTION_USER = "user";
    /** Name of the command-line option for a password. */
    public static final String OPTION_PASSWORD = "password";
    /** Name of the command-line option for a domain. */
    public static final String OPTION_DOMAIN = "domain";
    /** Name of the command-line option for a file-based connection profile. */
    public static final String OPTION_PROFILE = "profile";

    /**
     * When set, initialize borrows the parent's session, user and logger, and terminate does
     * nothing. The parent owns the deployment.
     */
    private LocalServicesBatchUtility parent = null;

    /**
     * A client services session.
     */
    protected SessionContextInterface session;

    /**
     * Connection to a metadata server.
     */
    protected MetadataServerInterface metadataServer;

    /**
     * A user context.
     */
    protected UserContextInterface user;

    /**
     * Null until setConnection(String, String) or setConnectionProfile runs. setCredential and
     * setDomain throw while it is null. initialize dereferences it when there is neither a parent
     * nor a session.
     */
    private ConnectionProfile connectionProfile = null;
    /**
     * True only while this instance owns a deployment it started itself. terminate tears services
     * down only in that case.
     */
    private boolean isPrivateServiceDeployment = false;

    /**
     * Sets the connection information for this utility.
     * @param host The host name.
     * @param port The port.
     */
    public void setConnection(String host, String port) {
        // Replaces the whole profile, dropping any credential or domain set before. Call
        // setCredential and setDomain after this.
        connectionProfile = ConnectionProfile.newProfile(host, port);
    }

    /**
     * Reuse an existing session context.
     * @param session An existing session context.
     * @throws ServiceException If a services error occurs.
     * @throws RemoteException If a communications error occurs.
     */
    public void setConnection(SessionContextInterface session) throws ServiceException, RemoteException {
        // With a session supplied, initialize skips deployment and takes the user from the
        // session. The connection profile is not used.
        this.session = session;
    }

    /**
     * Initializes the connection profile using connection information from a file.
     * @param profile The path of a file containing connection profile information.
     * @exception IOException When there is an I/O error reading from the file.
     */
    public void setConnectionProfile(String profile) throws IOException {
        connectionProfile = ConnectionProfile.loadProfile(profile);
    }

    /**
     * Sets the credential to use to connect.
     * @param user The user name.
     * @param password The password.
     */
    public void setCredential(String user, String password) {
        // Credentials are stored on the profile, so a profile must exist first.
        if (connectionProfile == null) {
            throw new IllegalStateException("Connection profile has not been initialized.");
        }
        connectionProfile.setProperty("userid", user);
        connectionProfile.setProperty("password", password);
    }

    /**
     * Sets the authentication domain to use to connect.
     * @param domain The domain.
     */
    public void setDomain(String domain) {
        if (connectionProfile == null) {
            throw new IllegalStateException("Connection profile has not been initialized.");
        }
        connectionProfile.setProperty("authenticationdomain", domain);
    }

    /**
     * Sets a parent batch utility. When a parent is set, this utility shares the
     * parent's session, user and logger instead of creating its own deployment.
     * @param parent The parent batch utility.
     */
    public void setParent(LocalServicesBatchUtility parent) {
        this.parent = parent;
    }

    /**
     * Executes the batch action.
     * @return A result code.
     * @throws Exception if an unexpected error occurs.
     */
    abstract public int execute() throws Exception;

    /**
     * Executes the batch utility and exits the JVM with the return code.
     * @param args Arguments used to configure the batch utility.
     */
    public void executeBatch(String[] args) {
        // Installed before parsing, so uncaught exceptions on any thread are handled from the
        // start.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtRuntimeExceptionHandler(true, ERROR));
        try {
            // On a false result, the method returns without logging and without calling
            // System.exit.
            if (!parse(args)) {
                // Parsing stopped; there is nothing to execute.
                return;
            }
            initializeBatchLogging();
            logStart();
            execute();
        }
        catch (Exception e) {
            // Exceptions from parse or execute are logged, not rethrown, so completion logging and
            // the exit below still run. Exceptions from parse arrive before batch logging is
            // initialized.
            logException(e);
        }
        logCompletion();
        terminateBatchLogging();
        // The exit status is whatever getReturnCode reports at this point.
        System.exit(getReturnCode());
    }
	
    /**
     * Builds the application name used in the log.
     * @return The utility name followed by the specification version of the
     * package of this class, or of the <code>com.ralnoro.text</code> package if
     * that is not available, or "(unknown)".
     */
    protected String getApplicationNameForLogging() {
        // The specification version is read from the package's jar manifest and is null when the
        // manifest has none.
        String version = this.getClass().getPackage().getSpecificationVersion();
        if (version == null) {
            version = Message.class.getPackage().getSpecificationVersion();
        }
        if (version == null) {
            return utilityName + " (unknown)";
        } else {
            return utilityName + " " + version;
        }
    }

    /**
     * Initializes logging for the batch application.
     */
    @Override
    protected void initializeBatchLogging() {
        super.initializeBatchLogging();

        // Set the com.ralnoro.services logger level to the debug level if debugging is enabled.
        if (debug) {
            // Applied after the superclass setup, so only the com.ralnoro.services logger tree is
            // raised to debug.
            Logger.getLogger("com.ralnoro.services").setLevel(Level.DEBUG);
        }
    }

    /**
     * Adds the command-line options for this batch utility. This
     * implementation adds the options for setting the host name, port, user name,
     * password, domain and connection profile. Subclasses should call this
     * implementation or add connection options themselves.
     * @param forHelpText <code>true</code> if the purpose of the request is to
     * generate "help text" for documenting the command-line options; otherwise,
     * <code>false</code> is passed to indicate the purpose is for parsing the
     * <code>CommandLine</code> object.
     */
    @Override
    protected Options getCommandLineOptions(boolean forHelpText) {
        Options commandLineOptions = super.getCommandLineOptions(forHelpText);

        Option option = new Option(OPTION_HOST, true, RB.getStringResource("LocalServicesBatchUtility.Host.Desc.txt"));
        option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Host.ArgName.txt"));
        commandLineOptions.addOption(option);

        option = new Option(OPTION_PORT, true, RB.getStringResource("LocalServicesBatchUtility.Port.Desc.txt"));
        option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Port.ArgName.txt"));
        commandLineOptions.addOption(option);

        option = new Option(OPTION_USER, true, RB.getStringResource("LocalServicesBatchUtility.User.Desc.txt"));
        option.setArgName(RB.getStringResource("LocalServicesBatchUtility.User.ArgName.txt"));
        commandLineOptions.addOption(option);

        option = new Option(OPTION_PASSWORD, true, RB.getStringResource("LocalServicesBatchUtility.Pass.Desc.txt"));
        option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Pass.ArgName.txt"));
        commandLineOptions.addOption(option);

        // The domain option must still be registered when parsing, because parse reads it. An
        // unregistered -domain would be rejected by the command-line parser.
        if (!forHelpText) {
            // The domain option is accepted but not listed in the help text.
            option = new Option(OPTION_DOMAIN, true, RB.getStringResource("LocalServicesBatchUtility.Domain.Desc.txt"));
            option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Domain.ArgName.txt"));
            option.setRequired(false);
            commandLineOptions.addOption(option);
        }

        option = new Option(OPTION_PROFILE, true, RB.getStringResource("LocalServicesBatchUtility.Profile.Desc.txt"));
        option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Profile.ArgName.txt"));
        commandLineOptions.addOption(option);

        return commandLineOptions;
    }

    /**
     * Processes the command-line arguments and sets up the connection information.
     * @param args The list of command-line arguments to parse.
     * @return <code>true</code> If is OK to proceed with the processing.
     * @throws ParseException if an unexpected issue occurs while parsing the
     * <code>CommandLine</code> object.
     * @throws MissingOptionException if the command-line arguments are not
     * valid.
     */
    @Override
    protected boolean parse(String[] args) throws ParseException, MissingOptionException {
        if (! super.parse(args)) {
            return false;
        }

        // A profile file takes precedence, and -host and -port are then ignored. -user overrides
        // the profile's credentials. Without -password, the password is set to null.
        if (commandLine.hasOption(OPTION_PROFILE)) {
            try {
                setConnectionProfile(commandLine.getOptionValue(OPTION_PROFILE));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (commandLine.hasOption(OPTION_USER)) {
                setCredential(commandLine.getOptionValue(OPTION_USER),
                              commandLine.getOptionValue(OPTION_PASSWORD));
            }
        }
        else {
            // Without a profile, host, port, user and password are all required. The first missing
            // one, in this order, is the one reported.
            if (commandLine.hasOption(OPTION_HOST) == false) {
                throw new MissingOptionException(RB.getStringResource("LocalServicesBatchUtility.MissingHostOption.txt"));
            }
            if (commandLine.hasOption(OPTION_PORT) == false) {
                throw new MissingOptionException(RB.getStringResource("LocalServicesBatchUtility.MissingPortOption.txt"));
            }
            if (commandLine.hasOption(OPTION_USER) == false || commandLine.hasOption(OPTION_PASSWORD) == false) {
                throw new MissingOptionException(RB.getStringResource("LocalServicesBatchUtility.MissingUserOption.txt"));
            }
            // Must precede setCredential, which needs a profile and would be wiped by a later
            // setConnection.
            setConnection(commandLine.getOptionValue(OPTION_HOST),
                          commandLine.getOptionValue(OPTION_PORT));
            setCredential(commandLine.getOptionValue(OPTION_USER),
                          commandLine.getOptionValue(OPTION_PASSWORD));
        }
        // Applied on either path, after a profile is guaranteed to exist.
        if (commandLine.hasOption(OPTION_DOMAIN)) {
            setDomain(commandLine.getOptionValue(OPTION_DOMAIN));
        }

        return true;
    }

    /**
     * Initializes resources required for this batch utility. This method
     * initializes the class members {@link #session}, {@link #user} and
     * {@link #metadataServer}, via the parent utility, an existing session as
     * passed in via a call to {@link #setConnection(SessionContextInterface)}, or
     * by creating a new connection based on the information provided via
     * {@link #setConnection(String, String)}, {@link #setCredential(String, String)}
     * or {@link #setConnectionProfile(String)}.
     * @throws ServiceException if no user could be created.
     */
    protected void initialize() throws ServiceException {
        // Set to true before services start. If startup throws part-way, terminate still treats
        // the deployment as owned and shuts it down.
        isPrivateServiceDeployment = false;
        try {
            // if child batch utility, use parent session, user and logger; otherwise based on this.
            if (parent != null) {
                // The parent must already be initialized. Otherwise the user is null and the
                // getAuthServer call below fails.
                session = parent.session;
                user = parent.user;
                logger = parent.logger;
            }
            else {
                if (session == null) {
                    isPrivateServiceDeployment = true;
                    // setup the deployment
                    CorePlatformServices.setEnvironment(connectionProfile.getEnvironment());
                    CorePlatformServices.setDefaultServicesConfigurationWithMinimumLogging();
                    CorePlatformServices.startLocalServices();
                    InformationServiceInterface infoService = CorePlatformServices.getInformationService();
                    if (infoService != null) {
                        infoService.setIsolated();
                    }
                    UserServiceInterface userService = CorePlatformServices.getUserService();
                    userService.setGroupLoginEnabled(true);

                    // register the current user
                    user = null;
                    try {
                        String userName = connectionProfile.getProperty("userid");
                        // Without a user id, the user is created from the application name alone.
                        if (userName == null || userName.length() == 0) {
                            user = userService.newUser(null, getApplicationNameForLogging());
                        }
                        else {
                            String domain = connectionProfile.getDomain();
                            user = userService.newUser(connectionProfile.getProperty("userid"),
                                                       connectionProfile.getProperty("password"),
                                                       domain, null, getApplicationNameForLogging());
                            // Logs host, port and user id only. The password is never written to
                            // the log.
                            if (isLogDecorations() && user != null) {
                                logger.info(Message.format(RB.getResources(), "LocalServicesBatchUtility.LogConnectionInfo.fmt.txt",
                                                           connectionProfile.getProperty("host"),
                                                           connectionProfile.getProperty("port"),
                                                           connectionProfile.getProperty("userid")));
                            }
                        }
                    }
                    catch (UserInitializationException e) {
                        // The exception may still carry a user, and that user is accepted. The
                        // collected causes are printed to standard output only in debug mode.
                        user = e.getUser();
                        if (debug) {
                            Exception[] exceptions = e.getExceptions();
                            for (int i = 0; i < exceptions.length; i++) {
                                exceptions[i].printStackTrace(System.out);
                            }
                        }
                    }
                    // No session is created without a user. Services started above remain running
                    // until terminate.
                    if (user == null) {
                        throw new ServiceException(RB.getStringResource("LocalServicesBatchUtility.InitError.NoUser.txt"));
                    }
    
                    session = CorePlatformServices.getSessionService().newSessionContext(user);
                } else {
                    // Session supplied through setConnection(SessionContextInterface). The user is
                    // taken from it.
                    user = session.getUserContext();
                }
            }
            // All three paths meet here. The cast requires the user's authentication server to be
            // a metadata server.
            metadataServer = (MetadataServerInterface) user.getAuthServer();
        }
        catch (RemoteException e) {
            // Wrapped unchecked because the method declares only ServiceException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Releases the services deployment created by {@link #initialize()}, if any.
     * @throws ServiceException if an unexpected services error occurs.
     */
    protected void terminate() throws ServiceException {
        // A child never tears down the shared deployment.
        if (parent != null) {
            return;
        }
        
        // A session supplied from outside is left untouched. Only a deployment started by
        // initialize is released.
        if (isPrivateServiceDeployment) {
            try {
                if (session != null) {
                    UserServiceInterface userService = CorePlatformServices.getUserService();
                    if (userService != null) {
                        userService.removeUser(session.getUserContext());
                    }
                    session.destroy();
                }
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            } finally {
                session = null;
                user = null;
                metadataServer = null;
            }
            CorePlatformServices.terminateServices();
            // Cleared so a second terminate call does nothing.
            isPrivateServiceDeployment = false;
        }
    }

}

package com.ralnoro.batch.localsvc;

import com.ralnoro.batch.core.AbstractBatchUtility2;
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
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * This class is tagged with the <CODE>@SASScopeExtension</CODE>
 * annotation.
 * <p>
 * This class is the base class for deployment clients that need to access <code>LocalServices</code>
 * in a simple 'Main' Batch Client.
 * Subclasses may use a command line&nbsp;interface or be from an application where 
 * access to metadata via LocalServices is needed.
 * This class implements basic parsing of the connection options,
 * implements methods for connecting to a metadata server,
 * and manages the creation of session and user context to initiate
 * metadata accesses or perform other tasks that require a user context.
 */
@SASScopeExtension("sas")
public abstract class LocalServicesBatchUtility2 extends AbstractBatchUtility2
{

  public static final String OPTION_HOST;

  public static final String OPTION_PORT;

  public static final String OPTION_USER;

  public static final String OPTION_PASSWORD;

  public static final String OPTION_DOMAIN;

  public static final String OPTION_PROFILE;

  private LocalServicesBatchUtility2 parent = null;  // use this to share settings/services/user with child instances of the babyclient

  protected SessionContextInterface session;

  protected MetadataServerInterface metadataServer;

  protected UserContextInterface user;

  private ConnectionProfile connectionProfile = null;

  private boolean isPrivateServiceDeployment = false;

  /**
   * Replaces any earlier profile, so credentials or a domain set before this call are lost. Call
   * setCredential and setDomain after this.
   */
  public void setConnection(String host, String port)
  {
    connectionProfile = ConnectionProfile.newProfile(host, port);
  }

  /**
   * With a session set here and no parent, initialize takes the user from this session and starts
   * no local services. terminate then leaves the session alive.
   */
  public void setConnection(SessionContextInterface session)
      throws ServiceException, RemoteException
  {
    this.session = session;
  }

  public void setConnectionProfile(String profile) throws IOException
  {
    connectionProfile = ConnectionProfile.loadProfile(profile);
  }
    
  /**
   * Needs setConnection(host, port) or setConnectionProfile to have been called first.
   */
  public void setCredential(String user, String password)
  {
    if(connectionProfile == null)
      throw new IllegalStateException("Connection profile has not been initialized.");
    connectionProfile.setProperty("userid", user);
    connectionProfile.setProperty("password", password);
  }

  public void setDomain(String domain)
  {
    if(connectionProfile == null)
      throw new IllegalStateException("Connection profile has not been initialized.");
    connectionProfile.setProperty("authenticationdomain", domain);
  }

  public void setParent(LocalServicesBatchUtility2 parent) {
    this.parent = parent;
  }

  public abstract int execute() throws Exception;

  /**
   * Installs the default uncaught-exception handler, runs parse, logging setup and execute, then
   * ends the JVM with getReturnCode(). The value returned by execute() is not used.
   */
  public void executeBatch(String[] args)
  {
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtRuntimeExceptionHandler(true,ERROR));
    try
    {
      // When parse returns false this returns at once, so completion logging, logging shutdown and
      // System.exit are all skipped.
      if(!parse(args)) return;
      initializeBatchLogging();
      logStart();
      execute();
    }
    catch(Exception e)
    {
      // Any exception, including a missing option thrown by parse, is logged, and the run still
      // goes on to the exit below.
      logException(e);
    }
    logCompletion();
    terminateBatchLogging();
    System.exit(getReturnCode());
  }

  /**
   * Builds the application name used for logging.
   * This method checks to see if the package of this Class object has a defined specification 
   * version.
   * If this version data is null, then this method uses the specification version of the
   * package of {@link Message}.
   * @return the utility name together with the package version.
   */
  protected String getApplicationNameForLogging()
  {
    // Example: with no specification version in either package and utilityName "export", this
    // returns "export (unknown)".
    String version = this.getClass().getPackage().getSpecificationVersion();
    if (null == version) // if there is no version from the package of the scoping context
      {
        version = Message.class.getPackage().getSpecificationVersion();
      }
    if (null == version) // if there is none
      version = "(unknown)";
    return utilityName + " " + version;
  } // getApplicationNameForLogging

  /**
   * Initializes the logging used for this Batch Utility
   * and makes settings for the LocalServices.
   */
  protected void initializeBatchLogging()
  {
    super.initializeBatchLogging();
    // Only the com.ralnoro.services loggers are raised to DEBUG, and only after the base logging is
    // set up.
    if(debug) Configurator.setLevel("com.ralnoro.services", Level.DEBUG);
  }

  protected Options getCommandLineOptions(boolean forHelpText)
  {
    Options options = super.getCommandLineOptions(forHelpText);
    Option option;
    option = new Option(OPTION_HOST, true, RB.getStringResource("LocalServicesBatchUtility.Host.Desc.txt"));
    option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Host.ArgName.txt"));
    options.addOption(option);
    option = new Option(OPTION_PORT, true, RB.getStringResource("LocalServicesBatchUtility.Port.Desc.txt"));
    option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Port.ArgName.txt"));
    options.addOption(option);
    option = new Option(OPTION_USER, true, RB.getStringResource("LocalServicesBatchUtility.User.Desc.txt"));
    option.setArgName(RB.getStringResource("LocalServicesBatchUtility.User.ArgName.txt"));
    options.addOption(option);
    option = new Option(OPTION_PASSWORD, true, RB.getStringResource("LocalServicesBatchUtility.Pass.Desc.txt"));
    option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Pass.ArgName.txt"));
    options.addOption(option);
    if(forHelpText == false)  // the optional domain option is left out of the help text
    {
      option = new Option(OPTION_DOMAIN, true, RB.getStringResource("LocalServicesBatchUtility.Domain.Desc.txt"));
      option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Domain.ArgName.txt"));
      option.setRequired(false);
      options.addOption(option);
    }
    option = new Option(OPTION_PROFILE, true, RB.getStringResource("LocalServicesBatchUtility.Profile.Desc.txt"));
    option.setArgName(RB.getStringResource("LocalServicesBatchUtility.Profile.ArgName.txt"));
    options.addOption(option);
    return options;
  }

  /**
   * There are two sources. With the profile option, host and port are ignored and user is
   * optional, with its password possibly absent. Without it, host, port, user and password are all
   * required.
   */
  protected boolean parse(String[] args)
          throws ParseException, MissingOptionException
  {
    if(!super.parse(args)) return false;
    if(commandLine.hasOption(OPTION_PROFILE))
    {
      try
      {
        setConnectionProfile(commandLine.getOptionValue(OPTION_PROFILE));
      }
      catch(IOException e)
      {
        // An unreadable profile comes out as an unchecked exception, not as a ParseException.
        throw new RuntimeException(e);
      }
      if(commandLine.hasOption(OPTION_USER))
      {
        setCredential(commandLine.getOptionValue(OPTION_USER),
                commandLine.getOptionValue(OPTION_PASSWORD));
      }
    }
    else
    {
      if(!commandLine.hasOption(OPTION_HOST))
      {
        throw new MissingOptionException(RB.getStringResource("LocalServicesBatchUtility.MissingHostOption.txt"));
      }
      if(!commandLine.hasOption(OPTION_PORT))
      {
        throw new MissingOptionException(RB.getStringResource("LocalServicesBatchUtility.MissingPortOption.txt"));
      }
      if(!commandLine.hasOption(OPTION_USER) ||
         !commandLine.hasOption(OPTION_PASSWORD))
      {
        throw new MissingOptionException(RB.getStringResource("LocalServicesBatchUtility.MissingUserOption.txt"));
      }
      setConnection(commandLine.getOptionValue(OPTION_HOST),
                    commandLine.getOptionValue(OPTION_PORT));
      setCredential(commandLine.getOptionValue(OPTION_USER),
                    commandLine.getOptionValue(OPTION_PASSWORD));
    }
    // The domain is applied last, on top of whichever profile was built above.
    if(commandLine.hasOption(OPTION_DOMAIN))
    {
      setDomain(commandLine.getOptionValue(OPTION_DOMAIN));
    }
    return true;
  }

  /**
   * There are three cases: share the parent's services, adopt a session given through
   * setConnection, or start private local services from the connection profile. Only the last case
   * sets isPrivateServiceDeployment, and that flag is what lets terminate shut the services down.
   */
  protected void initialize() throws ServiceException
  {
    isPrivateServiceDeployment = false; // until we find out differently

    try
    {
      // The parent must already be initialized, because its session, user and logger are copied as
      // they are.
      if(parent != null)
      {
        // Use whatever services we have been given {and initialized) by our parent
        session = parent.session;
        user = parent.user;
        logger = parent.logger;
      }
      else if(session == null)
      {
        isPrivateServiceDeployment = true;
  
        // Needs a connection profile. With neither a session nor a profile set, this fails on a
        // null profile.
        CorePlatformServices.setEnvironment(connectionProfile.getEnvironment());
        CorePlatformServices.setDefaultServicesConfigurationWithMinimumLogging();
        CorePlatformServices.startLocalServices();
  
        InformationServiceInterface infoService = CorePlatformServices.getInformationService();
        if(infoService != null) infoService.setIsolated();
  
        UserServiceInterface userService = CorePlatformServices.getUserService();
        userService.setGroupLoginEnabled(true);
  
        user = null;
        try
        {
          String userName = connectionProfile.getProperty("userid");  // use lowercase keys for map lookups
          // With no user ID, or an empty one, the user is created without credentials.
          if(userName == null || userName.length() == 0)
          {
            user = userService.newUser(null, getApplicationNameForLogging());
          }
          else
          {
            String domain = connectionProfile.getDomain();
            user = userService.newUser(connectionProfile.getProperty("userid"),
                                       connectionProfile.getProperty("password"),
                                       domain,
                                       null,
                                       getApplicationNameForLogging());
            // Connection details are logged only when log decorations are on, and the message
            // carries host, port and user ID but not the password.
            if(isLogDecorations() && user != null) {
              logger.info(Message.format(RB.getResources(),
                                         "LocalServicesBatchUtility.LogConnectionInfo.fmt.txt",
                                         connectionProfile.getProperty("host"),
                                         connectionProfile.getProperty("port"),
                                         connectionProfile.getProperty("userid")));
            }
          }
        }
        catch(UserInitializationException e)
        {
          // A failed login may still hand back a user, and that is accepted; only a null user
          // below stops initialization. Nested causes are printed only in debug mode.
          user = e.getUser();
          if(debug)
          {
            Exception[] exceptions = e.getExceptions();
            for(int i = 0; i < exceptions.length; i++)
            {
              exceptions[i].printStackTrace(System.out);
            }
          }
        }
        if(user == null)
        {
          throw new ServiceException(RB.getStringResource("LocalServicesBatchUtility.InitError.NoUser.txt"));
        }
        session = CorePlatformServices.getSessionService().newSessionContext(user);
      }
      else
      {
        user = session.getUserContext();
      }
      // Reached in all three cases, so the metadata server always comes from the current user's
      // auth server.
      metadataServer = (MetadataServerInterface) user.getAuthServer();
    }
    catch(RemoteException e)
    {
        // RemoteException is rethrown unchecked, so ServiceException is the only checked exception
        // callers see.
        throw new RuntimeException(e);
    }
  }

  protected void terminate() throws ServiceException
  {
    if(parent != null) return;  // do not deallocate services and user if we were using parent's version
    // Services behind a session given from outside are left running. Only what initialize started
    // itself is torn down here.
    if(isPrivateServiceDeployment)
    {
      try
      {
        if(session != null)
        {
          // Remove the user before destroying the session
          com.ralnoro.services.user.UserServiceInterface userService =
            com.ralnoro.services.deployment.CorePlatformServices.getUserService();
          if(userService != null)
            userService.removeUser(session.getUserContext());
          session.destroy();
        }
      }
      catch(RemoteException e)
      {
        throw new RuntimeException(e);
      }
      finally
      {
        // The fields are cleared even when removing the user fails, but in that case
        // terminateServices below is skipped and the flag stays true.
        session = null;
        user = null;
        metadataServer = null;
      }
      CorePlatformServices.terminateServices();
      isPrivateServiceDeployment = false;
    }
  }

  /* static initializer */
  static
  {
    OPTION_HOST = "host";
    OPTION_PORT = "port";
    OPTION_USER = "user";
    OPTION_PASSWORD = "password";
    OPTION_DOMAIN = "domain";
    OPTION_PROFILE = "profile";
  }

}

package com.ralnoro.batch.localsvc;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;

/**
 * The class to use for preparing a scripting (Jython / JRuby) context that has a Local Services context. For more info,
 * please read the LocalServicesBatchUtility class
 * 
 */
public class ScriptingLocalServicesContext extends LocalServicesBatchUtility
{
	/**
	 * A null program name is rejected. The log file and decorations set here are only defaults
	 * that a script may change before setUp().
	 */
	public ScriptingLocalServicesContext(String aProgramName)
	{
		if (aProgramName == null)
		{
			throw new IllegalArgumentException();
		}
		
		utilityName = aProgramName;
		setLogFile(null);
		setLogDecorations(true);
	}

	/**
	 * Public method that should get called before the scripting engine spawns your application. This method does every
	 * thing in terms of initialization that the batch framework does plus set up logging and finally log the beginning
	 * of the program. Scripting user should be able to call setLogFile, setLogLevel and setLogDecoration methods before
	 * calling this method to affect batch logging.
	 * 
	 * @throws ServiceException
	 */
	public void setUp() throws ServiceException
	{
		// Ensure there's no default Console appender
		Logger root = Logger.getRootLogger();
		@SuppressWarnings("unchecked")
		Enumeration<Appender> e = root.getAllAppenders();
		// Only the first ConsoleAppender on the root logger is removed. Any later console appender
		// stays attached, and the loop stops right after changing the appender list.
		while (e.hasMoreElements())
		{
			Appender appender = e.nextElement();
			if (appender instanceof ConsoleAppender)
			{
				root.removeAppender(appender);
				break;
			}
		}

		// start batch logging before anything else
		initializeBatchLogging();

		// log start of application
		logStart();

		// initialize in-process login and local services context
		initialize();
	}

	/**
	 * Public method that should get called before the scripting engine terminates your application. This method does
	 * log the end of the program in addition to terminating LSC.
	 * 
	 * @throws ServiceException
	 */
	public void tearDown() throws ServiceException
	{
		// Only terminate() is called here, so a script must call setUp() first for there to be a
		// context to end.
		terminate();
	}

	/**
	 * Returns the context user wrapped as a user context.
	 * 
	 * @return the context user
	 */
	public UserContextInterface getUser()
	{
		return user;
	}

	/**
	 * Returns the meta data server context that the session is associated with
	 * 
	 * @return the context metadata server
	 */
	public MetadataServerInterface getMetadataServer()
	{
		return metadataServer;
	}
	
	/**
	 * @see LocalServicesBatchUtility#execute()
	 */
	@Override
	public int execute() throws Exception
	{
		// Scripts drive the lifecycle through setUp() and tearDown(), so the batch entry point is
		// deliberately unusable on this class.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see LocalServicesBatchUtility#displayHelp()
	 */
	@Override
	protected void displayHelp()
	{
		// Help display is unavailable for the same reason.
		throw new UnsupportedOperationException();
	}
}

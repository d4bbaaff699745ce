package com.ralnoro.batch.localsvc;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * This class provides a simple tool for embedding <code>LocalServices</code>
 * including metadata access, and user context to initiate metadata accesses
 * from within the scripting environment.
 */
public class ScriptingLocalServicesContext2 extends LocalServicesBatchUtility2
{

  /**
   * A name is required because it becomes utilityName. Logging goes to no file, and log
   * decorations are on so that initialize logs the connection details.
   */
  public ScriptingLocalServicesContext2(String name)
  {
  if (name == null)
    throw new IllegalArgumentException();
  utilityName = name;
  setLogFile(null);
  setLogDecorations(true);
  }

  /**
   * Starts LocalServices and logs in the default user.
   */
  public void setUp() throws ServiceException
  {
    // Remove the console appender of the root logger
    // Get the current LoggerContext - which should be the one associated with the scripting Thread
    LoggerContext aLoggerContext = LoggerContext.getContext(false);
    Configuration aConfig = aLoggerContext.getConfiguration();

    // Find the console appender
    LoggerConfig aRootLoggerConfig = aConfig.getRootLogger();
    Map<String, Appender> acAppenders = aRootLoggerConfig.getAppenders();
    Iterator<Entry<String, Appender>> aIterator = acAppenders.entrySet().iterator();    
    // Only the first console appender found on the root logger is removed.
    while (aIterator.hasNext()) {
        Entry<String, Appender> aEntry = aIterator.next();
        Appender aAppender = aEntry.getValue();        
        if (aAppender instanceof ConsoleAppender){            
            aRootLoggerConfig.removeAppender(aEntry.getKey());
            break;
        }        
    }
    
    // Logging is set up after the console appender is gone. Local services then start and the user
    // logs in.
    initializeBatchLogging();
    logStart();
    initialize();
  }

  /**
   * Removes the user and stops LocalServices.
   */
  public void tearDown() throws ServiceException
  {
    terminate();
  }

  public UserContextInterface getUser()
  {
    return user;
  }

  public MetadataServerInterface getMetadataServer()
  {
    return metadataServer;
  }

  /**
   * This class is driven by setUp and tearDown, not by executeBatch or a help listing.
   */
  public int execute() throws Exception
  {
    throw new UnsupportedOperationException();
  }

  protected void displayHelp()
  {
    throw new UnsupportedOperationException();
  }

}

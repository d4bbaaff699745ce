/*
 * Adds a Spring application context on top of the inherited local-services setup. initialize runs
 * the parent setup first so that a session exists, places that session in a factory registered in
 * a parent context, and then loads the XML child context. terminate closes both contexts before
 * the session and services are released.
 */
package com.ralnoro.batch.localsvc;

import com.ralnoro.services.ServiceException;
import com.ralnoro.svcs.authentication.helper.SettableUserSessionFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public abstract class SpringBatchUtility2 extends LocalServicesBatchUtility2
{

  public static final String SPRING_CONFIG_RESOURCE_NAME = "autowire-context.xml";  // name of a classpath resource, resolved relative to the utility's class

  protected String springConfigResource = SPRING_CONFIG_RESOURCE_NAME;

  protected ApplicationContext applicationContext;

  protected void initialize() throws ServiceException
  {
    super.initialize();

    SettableUserSessionFactory factory = new SettableUserSessionFactory();
    // This must follow super.initialize(), which fills in session.
    factory.setSessionContext(this.session);

    GenericApplicationContext parent =
            new GenericApplicationContext();
    parent.getBeanFactory().registerSingleton("userSessionFactory", factory);
    // The parent has to be refreshed before the child context can resolve its beans.
    parent.refresh();

    applicationContext = new ClassPathXmlApplicationContext(new String[]{springConfigResource}, this.getClass(),
                                                            parent);
  }

  protected void terminate() throws ServiceException
  {
    // Closing the contexts runs the destroy callbacks of their singletons.
    if (applicationContext != null)
    {
      ((ConfigurableApplicationContext) applicationContext).close();
      ((ConfigurableApplicationContext) applicationContext.getParent()).close();
    }
    // Runs last, so beans being destroyed can still reach the live session.
    super.terminate();
  }

}

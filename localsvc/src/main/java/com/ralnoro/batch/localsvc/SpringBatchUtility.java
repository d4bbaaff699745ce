/*
 * Extends the base batch initialization with a Spring context. The base session is wrapped in a
 * user session factory and registered as the singleton "userSessionFactory" in a parent context,
 * so beans in the XML configuration can reference it.
 */
package com.ralnoro.batch.localsvc;

import com.ralnoro.services.ServiceException;
import com.ralnoro.svcs.authentication.helper.SettableUserSessionFactory;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The base class for all "Spring Enabled" Local Services batch programs.
 *
 */
public abstract class SpringBatchUtility extends LocalServicesBatchUtility
{
	public static final String SPRING_CONFIG_RESOURCE_NAME = "autowire-context.xml";
	
	/**
	 * Subclasses may change this before initialize runs, because it is only read when the child
	 * context is built.
	 */
	protected String springConfigResource = SPRING_CONFIG_RESOURCE_NAME;

	protected ApplicationContext applicationContext;


	@Override
	protected void initialize()
		throws ServiceException
	{
		super.initialize();
		
		// Place the session where the authentication helper can find it....
		SettableUserSessionFactory usf = new SettableUserSessionFactory();
		usf.setSessionContext(session);
		
		GenericApplicationContext parent = new GenericApplicationContext();
		ConfigurableListableBeanFactory bf = parent.getBeanFactory();
		bf.registerSingleton("userSessionFactory", usf);
		// The parent is refreshed so it is active before the child context uses it to resolve
		// "userSessionFactory".
		parent.refresh();

		// Passing getClass() resolves the resource relative to the runtime subclass's package, so
		// the XML must sit beside that subclass.
		applicationContext = new ClassPathXmlApplicationContext(new String[] {springConfigResource}, getClass(), parent);
	}
}

package com.ralnoro.batch.deployment.backup;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.services.ServiceException;
import com.ralnoro.svcs.authentication.helper.SettableUserSessionFactory;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Abstract base class for the deployment backup and recover utilities.
 *
 */
public abstract class AbstractDeploymentBackupUtility extends LocalServicesBatchUtility {

    /**
     * Properties rejects null values, so username and password must both be set before initialize
     * runs; main sets them from the arguments before executeBatch.
     */
    protected volatile String password;
    protected volatile String username;
    public static final String SPRING_CONFIG_RESOURCE_NAME = "autowire-context.xml";

    @Override
    protected void initializeBatchLogging() {
        super.initializeBatchLogging();
        if (debug) {
            // Debug mode raises only the com.ralnoro.svcs.backup logger to DEBUG, after the base class
            // has set up batch logging.
            Logger.getLogger("com.ralnoro.svcs.backup").setLevel(Level.DEBUG);
        }
    }

    protected String springConfigResource = SPRING_CONFIG_RESOURCE_NAME;

    protected ApplicationContext applicationContext;

    @Override
    protected void initialize() throws ServiceException {
        super.initialize();

        // Create a settable user session factory and a parent application context.
        SettableUserSessionFactory userSessionFactory = new SettableUserSessionFactory();
        userSessionFactory.setSessionContext(session);
        GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("userSessionFactory", userSessionFactory);

        // add property values for omr_user and omr_password
        PropertyPlaceholderConfigurer configurer = new PropertyPlaceholderConfigurer();
        Properties properties = new Properties();
        properties.setProperty("omr_user", username);
        properties.setProperty("omr_password", password);
        configurer.setProperties(properties);

        parent.addBeanFactoryPostProcessor(configurer);
        // The parent is refreshed first so that its userSessionFactory singleton can be looked up
        // by the child context built below.
        parent.refresh();

        // Use a class path resource for our application context configuration. A post-processor
        // of the parent does not reach the child's bean definitions, so the child gets it too.
        GenericXmlApplicationContext child = new GenericXmlApplicationContext();
        child.setParent(parent);
        child.addBeanFactoryPostProcessor(configurer);
        child.load(this.getClass(), springConfigResource);
        child.refresh();
        applicationContext = child;
    }

}

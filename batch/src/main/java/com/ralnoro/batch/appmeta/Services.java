package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  The services collection for an application.
 */
public class Services implements MultiLocaleProperties {

    /** The application for the service. */
    private Application _application = null;

    /** The collection of services. */
    private List<Service> _services = null;

    /** The folder in which to find/create services. */
    private Tree _servicesTree = null;


    /**
     *  Construct a new <code>Services</code> object.
     */
    private Services() {
        _services = new ArrayList<>();
    }


    /**
     *  Create a new <code>Services</code> object.
     *
     *  @param application The parent application.
     *
     *  @return The new services object.
     */
    static Services create( Application application ) {
        Services services = new Services();
        // The application is set before the object is returned. Service.create reads the context
        // through getApplication() as soon as a service is loaded.
        services._application = application;
        return services;
    }


    /**
     *  Retrieve the application.
     *
     *  @return The application.
     */
    Application getApplication() {
        return _application;
    }


    /**
     *  Load the service collection from XML.
     *
     *  @param services An XML element containing service data.
     *
     *  @throws AppMetaException If an error occurs.
     */
    void loadFromXML( Element services ) throws AppMetaException {
        NodeList nodes = services.getChildNodes();
        for ( int i = 0; i < nodes.getLength(); ++i ) {
            Node node = nodes.item( i );
            if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                Element element = ( Element ) node;
                String tagName = element.getTagName();
                if ( tagName.equals( "Service" ) ) {
                    // Children other than Service elements are skipped, and services keep their
                    // document order.
                    Service service = Service.create( this );
                    service.loadFromXML( element );
                    _services.add( service );
                }
            }
        }
    }


    /**
     *  Merge the collection of services to the metadata server.
     *
     *  @throws MdException If an error occurs.
     */
    void mergeToMetadata() throws MdException {
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            // Services are merged in list order. An exception stops the loop and leaves the
            // remaining services unmerged.
            service.mergeToMetadata();
        }
    }


    /**
     *  Load up the service definitions from the metadata server.
     *
     *  @param component The software component representing the application.
     *  @param services  The parent XML element. A services element is created
     *                   and attached to it if at least one service is found.
     *
     *  @throws MdException If an error occurs.
     */
    void loadFromMetadata( SoftwareComponent component, Element services )
                throws MdException {
        try {
            Element currentElement = null;
            // Every deployed component is cast to DeployedComponent. Service.mergeToMetadata
            // instead checks each member with instanceof.
            Iterator deployedComponents = component.getDeployedComponents().iterator();
            while ( deployedComponents.hasNext() ) {

                // Retrieve the service.
                DeployedComponent service =
                            ( DeployedComponent ) deployedComponents.next();

                // Create a service object and load it.  We ignore the
                // application object, since the service object will be found
                // to be the application object otherwise.
                if ( ! "Registered SAS Application".equals(
                            service.getName() ) ) {

                    // Create the output element if necessary.  This will only be
                    // created if there is at least one service object.
                    if ( null == currentElement ) {
                        // The Services element is created lazily, so no element is added when
                        // there are no services.
                        currentElement = services.getOwnerDocument().createElement(
                                    "Services" );
                        services.appendChild( currentElement );
                    }

                    Service svc = Service.create( this );
                    svc.loadFromMetadata( service, currentElement );
                    _services.add( svc );
                }
            }
        }
        catch ( RemoteException ex ) {
            throw new UndeclaredThrowableException( ex );
        }
    }


    /**
     *  Retrieve the tree that services should be stored in.  If it does not
     *  exist and <code>create</code> is <code>true</code>, it will be created.
     *
     *  @param create    Whether a services tree should be created if one does
     *                   not already exist.
     *
     *  @return The services tree, may be <code>null</code> if it is not
     *          found and <code>create</code> is <code>false</code>.
     *
     *  @throws MdException If an error occurs.
     */
    Tree getServicesTree( boolean create ) throws MdException {
        // A found or created tree is cached. A null result (not found, with create false) is not
        // cached, so the next call searches again.
        if ( _servicesTree == null ) {
            try {
                // Retrieve the repository.
                MdObjectStore store =
                            _application.getJomaObject().getObjectStore();

                // Retrieve the location the tree should be in.
                MdOMIUtil omiUtil = store.getFactory().getOMIUtil();
                List< ? > objects = omiUtil.getMetadataObjectsSubset( store,
                            omiUtil.getFoundationReposID(), "Tree",
                            8584,
                            "<XMLSelect search=\"Tree[@Name='Registered SAS Services']\"/>" );
                // If several trees have this name, the first one returned is used.
                if ( objects.size() >= 1 ) {
                    // We had it, so retrieve it.
                    _servicesTree = ( Tree ) objects.get( 0 );
                }
                else if ( create ) {
                    // We did not have it, so create it.
                    _servicesTree = ( Tree )
                                store.getFactory().createComplexMetadataObject(
                                            store, "Registered SAS Services",
                                            "Tree",
                                            omiUtil.getFoundationReposID().substring( 9 ) );
                    _servicesTree.setDesc(
                                "Service definitions" );
                }
            }
            catch ( RemoteException ex ) {
                throw new UndeclaredThrowableException( ex );
            }
        }
        return _servicesTree;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#getLocalizableProperties()
     */
    public PropertyList getLocalizableProperties()
                throws UnexpectedLocalizationException {
        PropertyList localizableProperties = new PropertyList();
        // Retrieve data from the services.
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            // Entries are keyed by service name. The set methods below give the same nested
            // properties to every service with that name.
            localizableProperties.addProperty( service.getName(),
                        service.getLocalizableProperties() );
        }
        return( localizableProperties );
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#setLocalizableProperties(com.ralnoro.storage.editableproperties.PropertyMap)
     */
    public void setLocalizableProperties( PropertyMap properties )
                throws UnexpectedLocalizationException {
        // Put data in the services.
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            String serviceName = service.getName();
            // A service with no entry under its name is left unchanged.
            if ( properties.containsNestedProperty( serviceName ) ) {
                service.setLocalizableProperties(
                            properties.getNestedProperties( serviceName ) );
            }
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#beginLocalization()
     */
    public void beginLocalization() throws UnexpectedLocalizationException {
        // Cascade the localization begin operation.
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            service.beginLocalization();
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#setLocalizableProperties(java.util.Locale, com.ralnoro.storage.editableproperties.PropertyMap)
     */
    public void setLocalizableProperties( Locale locale,
                PropertyMap properties )
                throws UnexpectedLocalizationException {
        // Put data in the services.
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            String serviceName = service.getName();
            if ( properties.containsNestedProperty( serviceName ) ) {
                service.setLocalizableProperties( locale,
                            properties.getNestedProperties( serviceName ) );
            }
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#endLocalization()
     */
    public void endLocalization() throws UnexpectedLocalizationException {
        // Cascade the localization end operation.
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            service.endLocalization();
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#getLocalizableProperties(java.util.Locale)
     */
    public PropertyList getLocalizableProperties( Locale locale )
                throws UnexpectedLocalizationException {
        PropertyList localizableProperties = new PropertyList();
        // Put data in the services.
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            localizableProperties.addProperty( service.getName(),
                        service.getLocalizableProperties( locale ) );
        }
        return( localizableProperties );
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#getLocales()
     */
    public Collection< Locale > getLocales()
                throws UnexpectedLocalizationException {
        // Aggregate all of the locales into one set.
        Set< Locale > locales = new HashSet<>();
        Iterator services = _services.iterator();
        while ( services.hasNext() ) {
            Service service = ( Service ) services.next();
            // A service without a configuration has no locales.
            Collection< Locale > serviceLocales = service.getLocales();
            if ( null != serviceLocales ) {
                locales.addAll( serviceLocales );
            }
        }
        return( locales );
    }
}

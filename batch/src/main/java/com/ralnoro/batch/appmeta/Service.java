package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  A service.
 */
class Service extends ConfigurableObject implements MultiLocaleProperties {

    /** The class identifier of the service. */
    private String _classIdentifier;

    /** Whether the service is secured. This defaults to <code>false</code>. */
    private boolean _isSecured = false;

    /** The major version number of the service. */
    private int _major = -1;

    /** The minor version number of the service. */
    private int _minor = -1;

    /** The object type of the service. This defaults
     *  to <code>-1</code>.
     */
    private int _objectType = -1;

    /** The path of the service. */
    private String _path = null;

    /** The type of the service. When it is not set, {@link #DEFAULT_SERVICE_TYPE} is written to the XML. */
    private String _serviceType;

    /** The default type for services. */
    private final String DEFAULT_SERVICE_TYPE = "Java";

    /** The software version of the service. */
    private String _softwareVersion;

    /** The action for a service. */
    private String _action;

    /** The parent services collection. */
    private Services _parent = null;


    /**
     *  Construct a new <code>Service</code> object.
     *
     *  @param parent The parent services object.
     */
    private Service( Services parent ) {
        // The parent must already have its application set, because the context is taken from it
        // here.
        super( parent.getApplication().getContext() );
        _parent = parent;
    }


    /**
     *  Create a new <code>Service</code> object.
     *
     *  @param parent The parent services object.
     *
     *  @return The new service object.
     */
    static Service create( Services parent ) {
        return new Service( parent );
    }


    /**
     *  Load this service from XML.
     *
     *  @param xml     The XML element containing information to load.
     *
     *  @throws AppMetaException If an error occurs.
     */
    void loadFromXML( Element xml )  throws AppMetaException {
        
        // Extract the name.
        if ( xml.hasAttribute( "Name" ) ) {
            _name = xml.getAttribute( "Name" );
        }
        
        // Extract the class identifier.
        if ( xml.hasAttribute( "ClassIdentifier" ) ) {
            _classIdentifier =
                        xml.getAttribute( "ClassIdentifier" );
        }
        
        // Extract the action.
        if ( xml.hasAttribute( "_Action" ) ) {
            _action = xml.getAttribute( "_Action" );
        }
        
        // Extract the description.
        if ( xml.hasAttribute( "Desc" ) ) {
            _desc = xml.getAttribute( "Desc" );
        }
        
        // Extract other attributes.
        _isSecured = Boolean.parseBoolean(
                    xml.getAttribute( "IsSecured" ) );
        // Major, Minor and ObjectType stay at -1 when the attribute is missing or empty, and -1 is
        // the "unset" value that the merge and XML writer skip. A non-numeric value throws
        // NumberFormatException, which is not wrapped in AppMetaException.
        if ( xml.hasAttribute( "Major" ) ) {
            String majorVersion = xml.getAttribute( "Major" );
            if ( 0 < majorVersion.length() ) {
                _major = Integer.parseInt( majorVersion );
            }
        }
        if ( xml.hasAttribute( "Minor" ) ) {
            String minorVersion = xml.getAttribute( "Minor" );
            if ( 0 < minorVersion.length() ) {
                _minor = Integer.parseInt( minorVersion );
            }
        }
        if ( xml.hasAttribute( "ObjectType" ) ) {
            String objectType =
                        xml.getAttribute( "ObjectType" );
            if ( 0 < objectType.length() ) {
                _objectType = Integer.parseInt( objectType );
            }
        }
        // An empty Path attribute is kept as an empty string, not null, so it is still merged as a
        // property.
        if ( xml.hasAttribute( "Path" ) ) {
            _path = xml.getAttribute( "Path" );
        }
        if ( xml.hasAttribute( "ServiceType" ) ) {
            _serviceType = xml.getAttribute( "ServiceType" );
        }
        if ( xml.hasAttribute( "SoftwareVersion" ) ) {
            _softwareVersion = xml.getAttribute(
                        "SoftwareVersion" );
        }
        
        // Extract the configuration.
        NodeList nodes = xml.getChildNodes();
        // Each Configuration child replaces the one before it, so only the last one is kept.
        for ( int i = 0; i < nodes.getLength(); ++i ) {
            Node node = nodes.item( i );
            if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                Element element = ( Element ) node;
                String tagName = element.getTagName();
                if ( tagName.equals( "Configuration" ) ) {
                    _configuration = Configuration.create( this );
                    _configuration.loadFromXML( element );
                }
            }
        }

        // Extract the keywords.
        loadKeywordsFromXML( xml );
    }


    /**
     *  Merge this service to the metadata server.
     *
     *  @throws MdException If an error occurs.
     */
    void mergeToMetadata() throws MdException {

        try {
            // Load up the application component.
            SoftwareComponent applicationComponent =
                    ( SoftwareComponent ) _parent.getApplication().getJomaObject();

            // Load up the service object if it exists.
            Iterator deployedComponents =
                        applicationComponent.getDeployedComponents().iterator();
            while ( deployedComponents.hasNext() ) {
                Root member = ( Root ) deployedComponents.next();
                // The instanceof test must come before the cast, and the && chain stops at the
                // first false test. A match needs both the name and the class identifier, and only
                // the first match is used.
                if ( ( member.getName().equals( _name ) ) &&
                    ( member instanceof DeployedComponent ) &&
                    ( ( ( DeployedComponent ) member ).getClassIdentifier().equals( _classIdentifier ) ) ) {
                    _jomaObject = member;
                    break;
                }
            }

            // If we are deleting, get rid of the object.
            if ( "Delete".equals( _action ) ) {
                // Contained objects are deleted before the component itself. A Delete for a
                // service that does not exist on the server does nothing.
                if ( null != _jomaObject ) {
                    // Cascade the delete action.
                    deleteContainedObjects();
                    _jomaObject.delete();
                }
                // Returning here also skips the configuration and keyword merges after the try
                // block, so a deleted service never merges them.
                return;
            }

            // Retrieve the service, or create one if necessary.
            DeployedComponent service = ( DeployedComponent ) _jomaObject;
            Map<String, Property> serviceProperties = new HashMap<>( 6 );
            MdObjectStore store =
                    applicationComponent.getObjectStore();
            // The first eight characters of the application component's id are passed as the
            // repository id for every object created below, so the service and its properties get
            // the same value as the application.
            String reposId =
                    applicationComponent.getId().substring( 0, 8 );
            if ( null == _jomaObject ) {
                // Create and initialize the object.
                service = ( DeployedComponent )
                            store.getFactory().createComplexMetadataObject(
                                store, _name, "DeployedComponent",
                                reposId );
                // A new service is placed in the services tree, and the tree is created if it does
                // not exist yet.
                service.getTrees().add( _parent.getServicesTree( true ) );
            }
            else {
                // If we are creating, there is no need to continue.
                if ( "Create".equals( _action ) ) {
                    // With the Create action an existing service is left exactly as it is, and its
                    // configuration and keywords are not merged either.
                    return;
                }
                // Load up the properties, deleting any duplicates.
                List<Property> properties =
                            new ArrayList<>( service.getProperties() );
                for ( Property property : properties ) {
                    if ( serviceProperties.containsKey(
                                property.getPropertyName() ) ) {
                        property.delete();
                    }
                    else {
                        serviceProperties.put(
                            property.getPropertyName(), property );
                    }
                }
            }

            // Set the description.
            service.setDesc( _desc );

            // Set the class identifier.
            service.setClassIdentifier( _classIdentifier ) ;

            // Set the major version.
            if ( 0 <= _major ) {
                service.setMajor( _major );
            }

            // Set the minor version.
            if ( 0 <= _minor ) {
                service.setMinor( _minor );
            }

            // Set the software version.
            service.setSoftwareVersion( _softwareVersion );

            // Set the component the service belongs to.
            service.setDescriptiveComponent(
                    ( SoftwareComponent ) _parent.getApplication().getJomaObject() );

            // Save off the service object.
            _jomaObject = service;

            // Merge the IsSecured property.
            Property isSecuredProperty =
                        serviceProperties.get( "IsSecured" );
            // IsSecured is always written, even when false. ObjectType, Path and ServiceType below
            // are instead deleted from the server when they are unset here.
            if ( null == isSecuredProperty ) {
                isSecuredProperty = ( Property )
                        store.getFactory().createComplexMetadataObject( store,
                                                                        "IsSecured",
                                                                        "Property",
                                                                        reposId );
                isSecuredProperty.setPropertyName( "IsSecured" );
                isSecuredProperty.setAssociatedObject( service );
            }
            isSecuredProperty.setSQLType( Types.VARCHAR );
            isSecuredProperty.setDefaultValue( String.valueOf( _isSecured ) );

            // Merge the ObjectType property.
            Property objectTypeProperty =
                        serviceProperties.get( "ObjectType" );
            // A negative object type means it is unset, so any stored ObjectType property is
            // deleted instead of being written as -1.
            if ( 0 <= _objectType ) {
                if ( null == objectTypeProperty ) {
                    objectTypeProperty = ( Property )
                        store.getFactory().createComplexMetadataObject(
                                    store,
                                    "ObjectType",
                                    "Property", reposId );
                    objectTypeProperty.setPropertyName(
                                "ObjectType" );
                    objectTypeProperty.setAssociatedObject( service );
                }
                objectTypeProperty.setSQLType( Types.VARCHAR );
                objectTypeProperty.setDefaultValue(
                            Integer.toString( _objectType ) );
            }
            else if ( null != objectTypeProperty ) {
                objectTypeProperty.delete();
                serviceProperties.remove(
                        "ObjectType" );
            }

            // Merge the Path property.
            Property pathProperty =
                        serviceProperties.get( "Path" );
            if ( null != _path ) {
                if ( null == pathProperty ) {
                    pathProperty = ( Property )
                                store.getFactory().createComplexMetadataObject(
                                            store,
                                            "Path",
                                            "Property", reposId );
                    pathProperty.setPropertyName(
                                "Path" );
                    pathProperty.setAssociatedObject( service );
                }
                pathProperty.setSQLType( Types.VARCHAR );
                pathProperty.setDefaultValue( _path );
            }
            else if ( null != pathProperty ) {
                pathProperty.delete();
                serviceProperties.remove(
                        "Path" );
            }

            // Merge the ServiceType property.
            Property serviceTypeProperty =
                        serviceProperties.get( "ServiceType" );
            if ( null != _serviceType ) {
                if ( null == serviceTypeProperty ) {
                    // The new object is named "Service Type", with a space, but its property name
                    // is "ServiceType". Lookups here and in loadFromMetadata go by property name,
                    // so the object name plays no part in matching.
                    serviceTypeProperty = ( Property )
                            store.getFactory().createComplexMetadataObject( store,
                                                                            "Service Type",
                                                                            "Property",
                                                                            reposId );
                    serviceTypeProperty.setPropertyName( "ServiceType" );
                    serviceTypeProperty.setAssociatedObject( service );
                }
                serviceTypeProperty.setSQLType( Types.VARCHAR );
                // Only an explicit service type is stored. A null type deletes any stored
                // property, and the "Java" default is applied only when writing XML.
                serviceTypeProperty.setDefaultValue( _serviceType );
            }
            else if ( null != serviceTypeProperty ) {
                serviceTypeProperty.delete();
                serviceProperties.remove(
                            "ServiceType" );
            }

        }
        catch ( RemoteException ex ) {
            // Remote failures are rethrown unchecked, because this method declares only
            // MdException.
            throw new UndeclaredThrowableException( ex );
        }

        // Merge the configuration.
        if ( null != _configuration ) {
            // The configuration and keywords are merged only after the service object exists and
            // its own properties are set.
            _configuration.mergeToMetadata();
        }

        // Once everything is merged, we can go merge the keywords.
        mergeKeywordMetadata();

    }


    /**
     *  Load this service from the metadata server.
     *
     *  @param service The deployed component that represents the service.
     *  @param parent  The parent element to attach the service XML element to.
     *
     *  @throws MdException If an error occurs.
     */
    void loadFromMetadata( DeployedComponent service, Element parent )
                throws MdException {

        // Save the service.
        _jomaObject = service;

        // Create the output element.
        Element currentElement = parent.getOwnerDocument().createElement(
                    "Service" );
        // The element is attached before anything is read from the server, so a failure part way
        // through leaves a partly filled Service element in the parent.
        parent.appendChild( currentElement );

        // Load up the metadata object.
        try {

            // Retrieve the basic information.
            _name = service.getName();
            _classIdentifier = service.getClassIdentifier();
            _desc = service.getDesc();

            // Retrieve version information.
            _major = service.getMajor();
            _minor = service.getMinor();
            _softwareVersion = service.getSoftwareVersion();

            // Retrieve custom properties.
            Iterator properties = service.getProperties().iterator();
            while ( properties.hasNext() ) {
                Property property = ( Property ) properties.next();
                String propertyName = property.getPropertyName();
                if ( "IsSecured".equals(
                            propertyName ) ) {
                    _isSecured =
                            Boolean.parseBoolean( property.getDefaultValue() );
                }
                else if ( "ObjectType".equals(
                            propertyName ) ) {
                    // If the value cannot be parsed, _objectType keeps its earlier value, which is
                    // -1 unless it was set before.
                    try {
                        _objectType = Integer.parseInt(
                                    property.getDefaultValue() );
                    }
                    catch ( NumberFormatException ex ) {
                        // This can occur if no value was provided, or the
                        // default value was greater than can fit in an integer.
                    }
                }
                else if ( "Path".equals(
                            propertyName ) ) {
                    _path = property.getDefaultValue();
                }
                else if ( "ServiceType".equals(
                            propertyName ) ) {
                    _serviceType = property.getDefaultValue();
                }
            }

            // Transfer off the values to the XML element.
            if ( null != _name ) {
                currentElement.setAttribute( "Name", _name );
            }
            if ( null != _desc ) {
                currentElement.setAttribute( "Desc", _desc );
            }
            if ( null != _classIdentifier ) {
                currentElement.setAttribute( "ClassIdentifier",
                                             _classIdentifier );
            }
            // The attribute is written only when it is true. loadFromXML reads a missing IsSecured
            // as false, because DOM getAttribute returns an empty string for it, so false still
            // round-trips.
            if ( _isSecured ) {
                currentElement.setAttribute(
                            "IsSecured", "true" );
            }
            if ( 0 <= _major ) {
                currentElement.setAttribute( "Major",
                            Integer.toString( _major ) );
            }
            if ( 0 <= _minor ) {
                currentElement.setAttribute( "Minor",
                            Integer.toString( _minor ) );
            }
            if ( 0 <= _objectType ) {
                currentElement.setAttribute( "ObjectType",
                            Integer.toString( _objectType ) );
            }
            if ( null != _path ) {
                currentElement.setAttribute( "Path", _path );
            }
            if ( null != _serviceType ) {
                currentElement.setAttribute( "ServiceType",
                        _serviceType );
            }
            else {
                // ServiceType is always written, falling back to "Java" when no property is
                // stored.
                currentElement.setAttribute( "ServiceType",
                        DEFAULT_SERVICE_TYPE );
            }
            if ( null != _softwareVersion ) {
                currentElement.setAttribute( "SoftwareVersion",
                            _softwareVersion );
            }

            // Load the keywords.
            loadKeywordsFromMetadata( currentElement );

            // Find the application configuration and load it up.
            Iterator propertySets = _jomaObject.getPropertySets().iterator();
            while ( propertySets.hasNext() ) {
                PropertySet propertySet = ( PropertySet ) propertySets.next();
                // Only the first property set named "Application Configuration" is loaded. Others
                // are ignored.
                if ( propertySet.getName().equals(
                            "Application Configuration" ) ) {
                    _configuration = Configuration.create( this );
                    _configuration.loadFromMetadata( propertySet, currentElement );
                    break;
                }
            }
        }
        catch ( RemoteException ex ) {
            throw new UndeclaredThrowableException( ex );
        }
    }


    /**
     *  The key used to identify the configuration properties in
     *  the localization property maps.
     */
    private final String CONFIG_KEY = "Config";


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#getLocalizableProperties()
     */
    public PropertyList getLocalizableProperties()
                throws UnexpectedLocalizationException {
        PropertyList localizableProperties = new PropertyList();
        // Extract the description.
        localizableProperties.addProperty( "Desc", _desc );

        // Extract the configuration.
        if ( null != _configuration ) {
            // The description sits at the top level, and the configuration's properties are nested
            // under CONFIG_KEY. setLocalizableProperties reads both back from the same layout.
            localizableProperties.addProperty( CONFIG_KEY,
                        _configuration.getLocalizableProperties() );
        }
        return( localizableProperties );
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#setLocalizableProperties(com.ralnoro.storage.editableproperties.PropertyMap)
     */
    public void setLocalizableProperties( PropertyMap properties )
                throws UnexpectedLocalizationException {
        // Extract the description.
        if ( properties.containsProperty( "Desc" ) ) {
            // A missing Desc entry leaves the current description unchanged, without clearing it.
            _desc = properties.getProperty( "Desc" );
        }

        // Extract the configuration.
        if ( ( null != _configuration ) &&
            ( properties.containsNestedProperty( CONFIG_KEY ) ) ) {
            _configuration.setLocalizableProperties(
                        properties.getNestedProperties( CONFIG_KEY ) );
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#beginLocalization()
     */
    public void beginLocalization() throws UnexpectedLocalizationException {
        // Cascade the localization initialization.
        if ( null != _configuration ) {
            _configuration.beginLocalization();
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#setLocalizableProperties(java.util.Locale, com.ralnoro.storage.editableproperties.PropertyMap)
     */
    public void setLocalizableProperties( Locale locale,
                PropertyMap properties )
                throws UnexpectedLocalizationException {
        // Extract the configuration.
        if ( ( null != _configuration ) &&
             ( properties.containsNestedProperty( CONFIG_KEY ) ) ) {
            // Only the configuration takes per-locale values. The description is handled only by
            // the methods that take no locale.
            _configuration.setLocalizableProperties( locale,
                        properties.getNestedProperties( CONFIG_KEY ) );
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#endLocalization()
     */
    public void endLocalization() throws UnexpectedLocalizationException {
        // Cascade the localization end operation.
        if ( null != _configuration ) {
            _configuration.endLocalization();
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#getLocalizableProperties(java.util.Locale)
     */
    public PropertyList getLocalizableProperties( Locale locale )
                throws UnexpectedLocalizationException {
        PropertyList localizableProperties = new PropertyList();
        // Extract the configuration.
        if ( null != _configuration ) {
            localizableProperties.addProperty( CONFIG_KEY,
                        _configuration.getLocalizableProperties( locale ) );
        }
        return( localizableProperties );
    }


    /* (non-Javadoc)
     * @see com.ralnoro.storage.editableproperties.MultiLocaleProperties#getLocales()
     */
    public Collection< Locale > getLocales()
                throws UnexpectedLocalizationException {
        // Return the locales from the configuration management.
        if ( null != _configuration ) {
            return( _configuration.getLocales() );
        }
        // Returns null, not an empty collection, when there is no configuration.
        // Services.getLocales checks for this.
        return( null );
    }
}

/*
 * Keeps one application definition in step between an XML description and a SoftwareComponent
 * object on the metadata server. loadFromXML fills the scalar fields and the child parts
 * (capability categories, directives, configuration, services, hub integration) from an
 * Application element. createNewApplication or updateExistingApplication then writes the scalar
 * fields, the named string properties, the registered URI component, the parent component and the
 * folder, and ends by having each child part merge itself into the server. loadFromMetadata works
 * the other way: it reads a stored component into the fields, appends a matching Application
 * element to the context's source document and has each child part load from the server. The
 * localization methods collect and apply translatable text across the same child parts, keyed by
 * section names.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Connection;
import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Application extends ConfigurableObject implements MultiLocaleProperties {

	private String productName = null;
	private String classIdentifier = null;
	/**
	 * Major and minor versions use -1 to mean "not given"; only values of zero or more are written
	 * to the server or to XML.
	 */
	private int major = -1;
	private int minor = -1;
	private String platform = null;
	private String productIdentifier = null;
	private String softwareVersion = null;
	private String specVendor = null;
	private String specVersion = null;
	private String vendor = null;
	private String vendorIdentifier = null;
	/**
	 * These four values are kept as strings and stored on the server as named properties, not as
	 * component attributes; null means no value was supplied.
	 */
	private String associatedApplication = null;
	private String isDefaultInstance = null;
	private String isGridCapable = null;
	private String isSoap = null;
	/**
	 * Set when an ApplicationUri element is read or a stored "Registered SAS Application"
	 * component is found; it gates creation of that component and also marks that the element was
	 * already seen.
	 */
	private boolean registeredSASApplication = false;
	private String uriProtocol = null;
	private String uriHost = null;
	/**
	 * Stays 0 when no Port is given; that 0 is still compared against and written to the stored
	 * connection, but it is left out of exported XML.
	 */
	private int uriPort = 0;
	private String uriService = null;
	/**
	 * Folder path used by setParentFolder; empty or null means the folder link is left alone.
	 */
	private String folderPath = null;
	private String parentComponent = null;
	private CapabilityCategory rootCategory = null;
	private Directives directives = null;
	private Services services = null;

	/**
	 * Capabilities by id, filled through addCapability, which keeps the first capability
	 * registered for each id.
	 */
	private Map<String, Capability> capabilities;

	private HubIntegration hubIntegration = null;
	
	/**
	 * Private so that instances are only made through create, always with an empty capability map.
	 */
	private Application(ApplicationMetadataUtility context) {
		super(context);
		capabilities = new HashMap<String, Capability>();

	}

	CapabilityCategory getCapabilityCategories() {
		return rootCategory;
	}

	Capability getCapability(String id) {
		return capabilities.get(id);
	}

	Directives getDirectives() {
		return directives;
	}

	static Application create(ApplicationMetadataUtility context) {
		return new Application(context);
	}

	String getProductName() {
		return productName;
	}

	/**
	 * Each attribute overwrites its field only when present, so absent attributes keep earlier
	 * values. Empty Major or Minor values leave the field at -1; a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	void loadFromXML(Element xml) throws AppMetaException {
		if (xml.hasAttribute("Name"))
			_name = xml.getAttribute("Name");
		if (xml.hasAttribute("ProductName"))
			productName = xml.getAttribute("ProductName");
		if (xml.hasAttribute("ClassIdentifier"))
			classIdentifier = xml.getAttribute("ClassIdentifier");
		if (xml.hasAttribute("Desc"))
			_desc = xml.getAttribute("Desc");
		if (xml.hasAttribute("Major")) {
			String majorVersion = xml.getAttribute("Major");
			if (majorVersion.length() > 0) {
				major = Integer.parseInt(majorVersion);
			}
		}
		if (xml.hasAttribute("Minor")) {
			String minorVersion = xml.getAttribute("Minor");
			if (minorVersion.length() > 0) {
				minor = Integer.parseInt(minorVersion);
			}
		}
		if (xml.hasAttribute("Platform"))
			platform = xml.getAttribute("Platform");
		if (xml.hasAttribute("ProductIdentifier"))
			productIdentifier = xml.getAttribute("ProductIdentifier");
		if (xml.hasAttribute("SoftwareVersion"))
			softwareVersion = xml.getAttribute("SoftwareVersion");
		if (xml.hasAttribute("SpecVendor"))
			specVendor = xml.getAttribute("SpecVendor");
		if (xml.hasAttribute("SpecVersion"))
			specVersion = xml.getAttribute("SpecVersion");
		if (xml.hasAttribute("Vendor"))
			vendor = xml.getAttribute("Vendor");
		if (xml.hasAttribute("VendorIdentifier"))
			vendorIdentifier = xml.getAttribute("VendorIdentifier");
		if (xml.hasAttribute("AssociatedApplication"))
			associatedApplication = xml.getAttribute("AssociatedApplication");
		if (xml.hasAttribute("IsDefaultInstance"))
			isDefaultInstance = xml.getAttribute("IsDefaultInstance");
		if (xml.hasAttribute("IsGridCapable"))
			isGridCapable = xml.getAttribute("IsGridCapable");
		if (xml.hasAttribute("IsSoap")) {
			isSoap = xml.getAttribute("IsSoap");
			_context.getLogger().warn("IsSoap attribute on Application objects is deprecated.  "
					+ "Use ServiceType attribute on Service objects instead.");
			_context.declareWarning();
		}
		if (xml.hasAttribute("Folder"))
			folderPath = xml.getAttribute("Folder");
		if (xml.hasAttribute("ParentComponent"))
			parentComponent = xml.getAttribute("ParentComponent");

		// A missing or empty Name falls back to ProductName, e.g. ProductName="Reports" with no
		// Name gives the name "Reports".
		if ((_name == null) || (_name.length() == 0))
			_name = productName;

		// Child sections are cleared first so the duplicate checks below count only this element's
		// children.
		rootCategory = null;
		directives = null;
		_configuration = null;
		uriProtocol = null;
		services = null;

		// Only element children are examined; text, comments and unknown tag names are skipped
		// without a warning.
		NodeList nodes = xml.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String tagName = element.getTagName();
				if (tagName.equals("Capabilities")) {
					// Each section may appear at most once; a second occurrence aborts the load
					// with a TooManyElements message naming the tag.
					if (rootCategory != null)
						throw new AppMetaException(
								Message.format(
										RB.getResources(),
										"Application.TooManyElements.fmt.log",
										"Capabilities"));
					rootCategory = CapabilityCategory.create(this, null);
					rootCategory.loadFromXML(element);
				} else if (tagName.equals("Directives")) {
					if (directives != null)
						throw new AppMetaException(
								Message.format(
										RB.getResources(),
										"Application.TooManyElements.fmt.log",
										"Directives"));
					directives = Directives.create(this);
					directives.loadFromXML(element);
				} else if (tagName.equals("Configuration")) {
					if (_configuration != null)
						throw new AppMetaException(
								Message.format(
										RB.getResources(),
										"Application.TooManyElements.fmt.log",
										"Configuration"));
					_configuration = Configuration.create(this);
					_configuration.loadFromXML(element);
				} else if (tagName.equals("ApplicationUri")) {
					// registeredSASApplication doubles as the seen-once flag for ApplicationUri,
					// so a second ApplicationUri element fails the same way as other duplicates.
					if (registeredSASApplication)
						throw new AppMetaException(
								Message.format(
										RB.getResources(),
										"Application.TooManyElements.fmt.log",
										"ApplicationUri"));
					registeredSASApplication = true;
					if (element.hasAttribute("Protocol"))
						uriProtocol = element.getAttribute("Protocol");
					if (element.hasAttribute("Host"))
						uriHost = element.getAttribute("Host");
					if (element.hasAttribute("Port")) {
						String port = element.getAttribute("Port");
						if (port.length() > 0)
							uriPort = Integer.parseInt(port);
					}
					if (element.hasAttribute("Service")) {
						uriService = element.getAttribute("Service");
						// A service value starting with "//" loses one leading slash, e.g. "//svc"
						// becomes "/svc", and a warning is logged and counted.
						if (uriService.startsWith("//")) {
							_context.getLogger().warn(
									Message.format(RB.getResources(), "Application.TrimServiceValue.fmt.log",
											uriService));
							_context.declareWarning();
							uriService = uriService.substring(1);
						}
					}
				} else if (tagName.equals("Services")) {
					if (services != null)
						throw new AppMetaException(
								Message.format(
										RB.getResources(),
										"Application.TooManyElements.fmt.log",
										"Services"));
					services = Services.create(this);
					services.loadFromXML(element);
				} else if (tagName.equals("Hub")) {
					if (hubIntegration != null)
						throw new AppMetaException(
								Message.format(
										RB.getResources(),
										"Application.TooManyElements.fmt.log",
										"Hub"));
					hubIntegration = HubIntegration.create(this);
					hubIntegration.loadFromXML(element);
				}
			}
		}
	}

	/**
	 * Returns false and leaves the map unchanged when the id is already present, so the first
	 * capability with a given id wins.
	 */
	boolean addCapability(Capability capability) {
		if (capabilities.containsKey(capability.getId()))
			return false;
		capabilities.put(capability.getId(), capability);
		return true;
	}

	/**
	 * Values given to the context override the XML name and folder. A folder is required, and the
	 * name search below aborts before any object is created.
	 */
	void createNewApplication(MetadataServerInterface server)
			throws MdException, ParseException, AppMetaException,
			ServiceException, IllegalStateException, RemoteException {

		MdObjectStore store = ((OMIServer) server).getObjectStore();
		MdOMIUtil omiUtil = store.getFactory().getOMIUtil();

		if (_context.getApplicationName() != null) {
			_name = _context.getApplicationName();
		}
		if (_context.getFolder() != null) {
			folderPath = _context.getFolder();
		}

		if ((folderPath == null) || (folderPath.length() == 0))
			throw new AppMetaException(
					RB.getStringResource("Application.NoFolder.log"));

		// A name that cannot be quoted for the search is treated as zero matches.
		String nameLiteral = Role.searchLiteral(_name);
		List<?> objects = nameLiteral == null ? new ArrayList<Object>() : omiUtil
				.getMetadataObjectsSubset(
						store,
						omiUtil.getFoundationReposID(),
						"SoftwareComponent",
						8584,
						"<XMLSelect search=\"SoftwareComponent[@Name=" + nameLiteral
								+ " and @PublicType='Application']\"/>");
		// Any existing Application with the same name records ERROR_APP_ALREADY_EXISTS and stops
		// the run, so this path never overwrites an existing application.
		if (objects.size() >= 1) {
			_context.declareError(ApplicationMetadataUtility.ERROR_APP_ALREADY_EXISTS);
			throw new AppMetaException(Message.format(RB.getResources(),
					"Application.ApplicationAlreadyExists.fmt.log", _name));
		}
		SoftwareComponent jomaObject = (SoftwareComponent) store
				.getFactory()
				.createComplexMetadataObject(
						store,
						_name,
						"SoftwareComponent",
						omiUtil.getFoundationReposID().substring(9));
		// Optional attributes are copied only when set; null strings and negative versions leave
		// the new object's own defaults.
		jomaObject.setPublicType("Application");
		jomaObject.setUsageVersion(1000000);

		if (classIdentifier != null) {
			jomaObject.setClassIdentifier(classIdentifier);
		}
		if (_desc != null) {
			jomaObject.setDesc(_desc);
		}
		if (major >= 0) {
			jomaObject.setMajor(major);
		}
		if (minor >= 0) {
			jomaObject.setMinor(minor);
		}
		if (platform != null) {
			jomaObject.setPlatform(platform);
		}
		if (productIdentifier != null) {
			jomaObject.setProductIdentifier(productIdentifier);
		}
		if (productName != null) {
			jomaObject.setProductName(productName);
		}
		if (softwareVersion != null) {
			jomaObject.setSoftwareVersion(softwareVersion);
		}
		if (specVendor != null) {
			jomaObject.setSpecVendor(specVendor);
		}
		if (specVersion != null) {
			jomaObject.setSpecVersion(specVersion);
		}
		if (vendor != null) {
			jomaObject.setVendor(vendor);
		}
		if (vendorIdentifier != null) {
			jomaObject.setVendorIdentifier(vendorIdentifier);
		}
		// A value equal, ignoring case, to the given default is not stored, e.g.
		// IsGridCapable="FALSE" creates no property.
		makeApplicationProperty(store, omiUtil, jomaObject,
				"AssociatedApplication", associatedApplication, "");
		makeApplicationProperty(store, omiUtil, jomaObject,
				"IsDefaultInstance", isDefaultInstance, "false");
		makeApplicationProperty(store, omiUtil, jomaObject, "IsGridCapable",
				isGridCapable, "false");
		makeApplicationProperty(store, omiUtil, jomaObject, "IsSoap", isSoap,
				"false");

		makeRegisteredSASApplicationComponent(store, omiUtil, jomaObject);

		setParentComponent(store, omiUtil, jomaObject);

		// _jomaObject must be assigned before setParentFolder, because that method reads the
		// current folder from _jomaObject rather than from its parameter.
		_jomaObject = jomaObject;
		_context.getLogger().info(
				Message.format(RB.getResources(),
						"Application.CreatingApplication.fmt.log", productName));

		setParentFolder(server, jomaObject);

		// Child parts merge last, after the component, its properties and its folder are in place.
		mergeComponents();
	}

	/**
	 * Updates the component found by the context's application id; a lookup that throws
	 * MdException and one that returns null both record ERROR_APP_NOT_FOUND and abort.
	 */
	void updateExistingApplication(OMIServer server) throws RemoteException,
			MdException, ParseException, AppMetaException, ServiceException,
			IllegalStateException {

		MdObjectStore store = server.getObjectStore();
		MdOMIUtil omiUtil = store.getFactory().getOMIUtil();

		SoftwareComponent jomaObject;
		try {
			jomaObject = (SoftwareComponent) omiUtil.getMetadataAllDepths(
					store, "SoftwareComponent",
					_context.getApplicationId(), null, null, null, 8);
		} catch (MdException e) {
			_context.declareError(ApplicationMetadataUtility.ERROR_APP_NOT_FOUND);
			throw new AppMetaException(Message.format(
					RB.getResources(),
					"Application.ApplicationNotFound.fmt.log", 
					_context.getApplicationId()), e);
		}

		if (jomaObject == null) {
			_context.declareError(ApplicationMetadataUtility.ERROR_APP_NOT_FOUND);
			throw new AppMetaException(Message.format(
					RB.getResources(),
					"Application.ApplicationNotFound.fmt.log", 
					_context.getApplicationId()));
		}
			

		// Unlike creation, the name and folder come only from the context; when absent they are
		// set to null so the stored name is kept and setParentFolder returns without moving
		// anything.
		if (_context.getApplicationName() != null) {
			_name = _context.getApplicationName();
		} else {
			_name = null;
		}
		if (_context.getFolder() != null) {
			folderPath = _context.getFolder();
		} else {
			folderPath = null;
		}

		jomaObject.setPublicType("Application");
		jomaObject.setUsageVersion(1000000);

		// Each setter runs only when a value was supplied and differs from the stored one, so
		// untouched attributes are not rewritten.
		if (_name != null && !jomaObject.getName().equals(_name)) {
			jomaObject.setName(_name);
		}
		if (classIdentifier != null
				&& !jomaObject.getClassIdentifier().equals(classIdentifier)) {
			jomaObject.setClassIdentifier(classIdentifier);
		}
		if (_desc != null && !jomaObject.getDesc().equals(_desc)) {
			jomaObject.setDesc(_desc);
		}
		if (major >= 0 && jomaObject.getMajor() != major) {
			jomaObject.setMajor(major);
		}
		if (minor >= 0 && jomaObject.getMinor() != minor) {
			jomaObject.setMinor(minor);
		}
		if (platform != null && !jomaObject.getPlatform().equals(platform)) {
			jomaObject.setPlatform(platform);
		}
		if (productIdentifier != null
				&& !jomaObject.getProductIdentifier().equals(productIdentifier)) {
			jomaObject.setProductIdentifier(productIdentifier);
		}
		if (productName != null
				&& !jomaObject.getProductName().equals(productName)) {
			jomaObject.setProductName(productName);
		}
		if (softwareVersion != null
				&& !jomaObject.getSoftwareVersion().equals(softwareVersion)) {
			jomaObject.setSoftwareVersion(softwareVersion);
		}
		if (specVendor != null && !jomaObject.getSpecVendor().equals(specVendor)) {
			jomaObject.setSpecVendor(specVendor);
		}
		if (specVersion != null
				&& !jomaObject.getSpecVersion().equals(specVersion)) {
			jomaObject.setSpecVersion(specVersion);
		}
		if (vendor != null && !jomaObject.getVendor().equals(vendor)) {
			jomaObject.setVendor(vendor);
		}
		if (vendorIdentifier != null
				&& !jomaObject.getVendorIdentifier().equals(vendorIdentifier)) {
			jomaObject.setVendorIdentifier(vendorIdentifier);
		}

		// The existing property with each name is deleted first, so on update a null value or one
		// equal to the default removes a previously stored property.
		makeApplicationProperty(store, omiUtil, jomaObject,
				"AssociatedApplication", associatedApplication, "");
		makeApplicationProperty(store, omiUtil, jomaObject,
				"IsDefaultInstance", isDefaultInstance, "false");
		makeApplicationProperty(store, omiUtil, jomaObject, "IsGridCapable",
				isGridCapable, "false");
		makeApplicationProperty(store, omiUtil, jomaObject, "IsSoap", isSoap,
				"false");

		// Reuses the stored registered-application component when one exists, so repeated updates
		// do not duplicate it.
		makeRegisteredSASApplicationComponent(store, omiUtil, jomaObject);

		setParentComponent(store, omiUtil, jomaObject);

		_jomaObject = jomaObject;
		_context.getLogger().info(
				Message.format(RB.getResources(),
						"Application.UpdatingApplication.fmt.log", productName));

		setParentFolder(server, jomaObject);

		mergeComponents();
	}

	/**
	 * Links the application to another Application component found by name. More than one match or
	 * none logs a warning, counts it and leaves the link unchanged; exactly one match replaces the
	 * first ImplementedObjects entry.
	 */
	private void setParentComponent(MdObjectStore store, MdOMIUtil omiUtil,
			SoftwareComponent object) throws RemoteException, MdException {

		if (parentComponent == null || parentComponent.length() == 0) {
			return;
		}

		String parentLiteral = Role.searchLiteral(parentComponent);
		List<?> components = parentLiteral == null ? new ArrayList<Object>() : omiUtil.getMetadataObjectsSubset(store,
				omiUtil.getFoundationReposID(), "SoftwareComponent",
				8584, "<XMLSelect search=\"SoftwareComponent[@Name="
						+ parentLiteral
						+ " and @PublicType='Application']\"/>");
		if (components.size() > 1) {
			_context
					.getLogger()
					.warn(Message
							.format(RB.getResources(),
									"Application.MultipleParentComponents.fmt.log",
									parentComponent)

					);
			_context.declareWarning();
		} else if (components.size() == 0) {
			_context
					.getLogger()
					.warn(Message
							.format(RB
									.getResources(),
									"Application.MissingParentComponent.fmt.log",
									parentComponent));
			_context.declareWarning();
		} else {
			SoftwareComponent parentComp = (SoftwareComponent) components
					.get(0);
			object.getImplementedObjects().set(0, parentComp);
		}
	}

	/**
	 * Deletes the first property whose name matches case-insensitively, then recreates it unless
	 * the value is null or equals the default. The value is kept as a VARCHAR in the property's
	 * DefaultValue, which is where loadFromMetadata reads it back.
	 */
	private void makeApplicationProperty(MdObjectStore store,
			MdOMIUtil omiUtil, SoftwareComponent object, String propertyName,
			String propertyValue, String defaultValue) throws RemoteException,
			MdException {

		/*
		 * First, we delete any existing property with the same name
		 */
		AssociationList properties = object.getProperties();
		for (Object item : properties) {
			Property property = (Property) item;
			if (property.getName().equalsIgnoreCase(propertyName)) {
				property.delete();
				break;
			}
		}

		if (propertyValue == null
				|| propertyValue.equalsIgnoreCase(defaultValue)) {
			return;
		}

		Property applicationProperty = (Property) store.getFactory()
				.createComplexMetadataObject(
						store,
						propertyName,
						"Property",
						omiUtil.getFoundationReposID().substring(9));
		applicationProperty.setAssociatedObject(object);
		applicationProperty.setPropertyName(propertyName);
		applicationProperty.setSQLType(Types.VARCHAR);
		applicationProperty.setDefaultValue(propertyValue);
	}

	/**
	 * Does nothing unless an ApplicationUri was seen. Otherwise it finds or creates the
	 * "Registered SAS Application" component and makes its "Connection URI" connection match the
	 * uri fields. Every other source connection is deleted, except "External URI", which is
	 * deleted only when the URI changed.
	 */
	private void makeRegisteredSASApplicationComponent(MdObjectStore store,
			MdOMIUtil omiUtil, SoftwareComponent object) throws RemoteException,
			MdException {

		if (!registeredSASApplication) {
			return;
		}

		final String COMPONENT_NAME = "Registered SAS Application";
		final String CONNECTION_URI_NAME = "Connection URI";
		final String EXTERNAL_URI_NAME = "External URI";
		DeployedComponent regSASApp = null;
		TCPIPConnection connectionUri = null;
		TCPIPConnection externalUri = null;

		List<DeployedComponent> deployedComponents = object
				.getDeployedComponents();
		// Only the first component with the exact name is cleaned up; the break stops the search
		// there.
		for (DeployedComponent component : deployedComponents) {
			if (component.getName().equals(COMPONENT_NAME)) {
				regSASApp = component;
				/*
				 * First, we cleanup the component
				 */
				List<Connection> oldConnections = new ArrayList<Connection>();
				List<Connection> connections = regSASApp.getSourceConnections();
				for (Connection connection : connections) {
					if (connection instanceof TCPIPConnection) {
						if (connection.getName().equals(CONNECTION_URI_NAME)) {
							connectionUri = (TCPIPConnection) connection;
						} else if (connection.getName().equals(
								EXTERNAL_URI_NAME)) {
							externalUri = (TCPIPConnection) connection;
						} else {
							oldConnections.add(connection);
						}
					} else {
						oldConnections.add(connection);
					}
				}
				for (Connection connection : oldConnections) {
					connection.delete();
				}
				break;
			}
		}

		// With no existing component, a new one is created and tied to this application as its
		// descriptive component.
		if (regSASApp == null) {
			regSASApp = (DeployedComponent) store
					.getFactory()
					.createComplexMetadataObject(
							store,
							COMPONENT_NAME,
							"DeployedComponent",
							omiUtil.getFoundationReposID().substring(9));
			regSASApp.setDescriptiveComponent(object);
		}

		// A non-empty protocol, host or service keeps a Connection URI; when all three are missing
		// or empty, both connections are deleted but the component itself stays.
		if ((uriProtocol != null && !uriProtocol.isEmpty())
				|| (uriHost != null && !uriHost.isEmpty())
				|| (uriService != null && !uriService.isEmpty())) {
			// A new connection starts with protocol "http", which the check below replaces only
			// when a protocol was given.
			if (connectionUri == null) {
				connectionUri = (TCPIPConnection) store
						.getFactory()
						.createComplexMetadataObject(
								store,
								CONNECTION_URI_NAME,
								"TCPIPConnection",
								omiUtil.getFoundationReposID().substring(9));
				connectionUri.setSource(regSASApp);
				connectionUri.setCommunicationProtocol("http");
			}
			boolean uriChanged = false;
			if (uriProtocol != null
					&& !uriProtocol.equals(connectionUri
							.getCommunicationProtocol())) {
				connectionUri.setCommunicationProtocol(uriProtocol);
				uriChanged = true;
			}
			if (uriHost != null
					&& !uriHost.equals(connectionUri.getHostName())) {
				connectionUri.setHostName(uriHost);
				uriChanged = true;
			}
			// The port is compared without a guard, so a missing Port (0) overwrites a stored port
			// with 0.
			if (uriPort != connectionUri.getPort()) {
				connectionUri.setPort(uriPort);
				uriChanged = true;
			}
			if (uriService != null
					&& !uriService.equals(connectionUri.getService())) {
				connectionUri.setService(uriService);
				uriChanged = true;
			}
			// A changed Connection URI makes any External URI stale, so it is deleted rather than
			// kept.
			if (uriChanged && externalUri != null) {
				externalUri.delete();
			}
		} else {
			if (connectionUri != null) {
				connectionUri.delete();
			}
			if (externalUri != null) {
				externalUri.delete();
			}
		}
	}

	/**
	 * Looks up or creates the folder for folderPath through the context and compares it by
	 * reference with the component's first tree. If they differ, the first tree is replaced and a
	 * move is logged; otherwise the current folder is logged. ServiceException is wrapped in
	 * AppMetaException.
	 */
	void setParentFolder(MetadataServerInterface server, SoftwareComponent object)
			throws RemoteException, MdException, AppMetaException {

		if ((folderPath == null) || (folderPath.length() == 0)) {
			return;
		}

		try {
			AssociationList oldTrees = _jomaObject.getTrees();
			Tree oldFolderObject = null;
			if (oldTrees.size() > 0) {
				oldFolderObject = (Tree) oldTrees.get(0);
			}
			FolderInterface newFolder = _context.makeFolder(server, folderPath);
			Tree newFolderObject = (Tree) newFolder.getRepositoryEntity();
			if (newFolderObject != oldFolderObject) {
				_jomaObject.getTrees().set(0, newFolderObject);
				_context.getLogger().info(
						Message.format(RB.getResources(),
								"Application.MovingApplication.fmt.log",
								folderPath));
			} else {
				_context.getLogger().info(
						Message.format(RB.getResources(),
								"Application.InFolder.fmt.log", folderPath));
			}
		} catch (com.ralnoro.services.ServiceException e) {
			throw new AppMetaException(Message.format(RB.getResources(),
					"Application.FolderCreateError.fmt.log", folderPath), e);
		}
	}

	/**
	 * Merges child parts in a fixed order: capabilities, directives, configuration, services, hub.
	 * Parts never loaded are skipped.
	 */
	private void mergeComponents() throws MdException {
		if (rootCategory != null) {
			rootCategory.mergeToMetadata();
		}
		if (directives != null) {
			directives.mergeToMetadata();
		}
		if (_configuration != null) {
			_configuration.mergeToMetadata();
		}
		if (services != null) {
			services.mergeToMetadata();
		}
		if (hubIntegration != null) {
			hubIntegration.mergeToMetadata();
		}
	}

	/**
	 * Finds the component by the context's id, or else by name, and fills the fields from it. It
	 * then appends an Application element to the context's source document and has each child part
	 * load into it. RemoteException is rethrown as UndeclaredThrowableException.
	 */
	void loadFromMetadata(MetadataServerInterface metadataServer)
			throws MdException, MissingOptionException, AppMetaException,
			ServiceException, IllegalStateException {

		MdObjectStore store = ((OMIServer) metadataServer).getObjectStore();
		SoftwareComponent sc = null;

		try {
			MdOMIUtil omiUtil = store.getFactory().getOMIUtil();

			String id = _context.getApplicationId();
			String name = _context.getApplicationName();
			// An id takes precedence over a name; when neither is given, MissingOptionException
			// names both command-line options.
			if (id != null && id.length() > 0) {
				sc = (SoftwareComponent) omiUtil.getMetadataAllDepths(store,
						"SoftwareComponent", id, null, null, null, 8);
				if (sc == null) {
					throw new AppMetaException(Message.format(
										RB.getResources(),
										"Application.ApplicationNotFound.fmt.log", 
										id)
					);
				}
			} else if (name != null && name.length() > 0) {
				String nameLiteral = Role.searchLiteral(name);
				List<?> objects = nameLiteral == null ? new ArrayList<Object>() : omiUtil
						.getMetadataObjectsSubset(
								store,
								omiUtil.getFoundationReposID(),
								"SoftwareComponent",
								8584,
								"<XMLSelect search=\"SoftwareComponent[@Name="
										+ nameLiteral
										+ " and @PublicType='Application']\"/>");
				if (objects.size() < 1) {
					throw new AppMetaException(Message.format(
							RB.getResources(),
							"Application.ApplicationNotFound.fmt.log", name));
				}

				// When several Applications share the name, the first result is used without a
				// warning.
				sc = (SoftwareComponent) objects.get(0);
			} else {
				throw new MissingOptionException(
						"You must identify the application with the "
								+ "-applicationId or -applicationName option.");
			}

			_jomaObject = sc;
			_name = sc.getName();
			classIdentifier = sc.getClassIdentifier();
			_desc = sc.getDesc();
			major = sc.getMajor();
			minor = sc.getMinor();
			platform = sc.getPlatform();
			productIdentifier = sc.getProductIdentifier();
			productName = sc.getProductName();
			softwareVersion = sc.getSoftwareVersion();
			specVendor = sc.getSpecVendor();
			specVersion = sc.getSpecVersion();
			vendor = sc.getVendor();
			vendorIdentifier = sc.getVendorIdentifier();

			// Only four property names are recognized, matched case-insensitively; any other
			// property is ignored, and a later duplicate overwrites an earlier value.
			for (Object item : sc.getProperties()) {
				Property property = (Property) item;
				if (property.getPropertyName().equalsIgnoreCase(
						"AssociatedApplication")) {
					associatedApplication = property.getDefaultValue();
				} else if (property.getPropertyName().equalsIgnoreCase(
						"IsDefaultInstance")) {
					isDefaultInstance = property.getDefaultValue();
				} else if (property.getPropertyName().equalsIgnoreCase(
						"IsGridCapable")) {
					isGridCapable = property.getDefaultValue();
				} else if (property.getPropertyName().equalsIgnoreCase("IsSoap")) {
					isSoap = property.getDefaultValue();
				}
			}

			// Only the first "Registered SAS Application" component and its first "Connection URI"
			// connection are read.
			for (Object item : sc.getDeployedComponents()) {
				if (item instanceof DeployedComponent) {
					DeployedComponent comp = (DeployedComponent) item;
					if (comp.getName().equals("Registered SAS Application")) {
						registeredSASApplication = true;
						for (Object conn : comp.getSourceConnections()) {
							if (conn instanceof TCPIPConnection) {
								TCPIPConnection tcp = (TCPIPConnection) conn;
								if (tcp.getName().equals("Connection URI")) {
									uriProtocol = tcp.getCommunicationProtocol();
									uriHost = tcp.getHostName();
									uriPort = tcp.getPort();
									uriService = tcp.getService();
									break;
								}
							}
						}
						break;
					}
				}
			}

			// The folder path comes from the component's first tree, as the display path of the
			// server's folder object.
			if (!sc.getTrees().isEmpty()) {
				Tree folderObject = (Tree) sc.getTrees().get(0);
				FolderInterface folder = (FolderInterface) metadataServer
						.factoryProcess(folderObject);
				folderPath = folder.getPathUrl().getDisplayPath();
			}

			
			// A parent name is taken only when there is exactly one implemented object and it is a
			// SoftwareComponent; other cases log and count a warning.
			AssociationList implObjects = sc.getImplementedObjects();
			if (implObjects.size() == 1) {
				try {
					parentComponent = ((SoftwareComponent)
							implObjects.get(0)).getName();
				} catch (ClassCastException e) {
					_context.getLogger()
					.warn("ImplementedObjects association object is not a "
							+ "SoftwareComponent.  "
							+ "Unable to extract ParentComponent.");
					_context.declareWarning();
				}

			} else if (implObjects.size() > 1) {
				_context.getLogger()
						.warn("Multiple ImplementedObjects association objects.  "
								+ "Unable to extract ParentComponent.");
				_context.declareWarning();
			}

			// Attributes mirror those read by loadFromXML, so the element can be fed back in;
			// IsSoap is not exported, and a stored value only produces a warning.
			Element app = _context.sourceDocument.createElement("Application");
			if (_name != null) {
				app.setAttribute("Name", _name);
			}
			if (productName != null) {
				app.setAttribute("ProductName", productName);
			}
			if (classIdentifier != null) {
				app.setAttribute("ClassIdentifier", classIdentifier);
			}
			if (_desc != null) {
				app.setAttribute("Desc", _desc);
			}
			if (major >= 0) {
				app.setAttribute("Major", Integer.toString(major));
			}
			if (minor >= 0) {
				app.setAttribute("Minor", Integer.toString(minor));
			}
			if (platform != null) {
				app.setAttribute("Platform", platform);
			}
			if (productIdentifier != null) {
				app.setAttribute("ProductIdentifier", productIdentifier);
			}
			if (softwareVersion != null) {
				app.setAttribute("SoftwareVersion", softwareVersion);
			}
			if (specVendor != null) {
				app.setAttribute("SpecVendor", specVendor);
			}
			if (specVersion != null) {
				app.setAttribute("SpecVersion", specVersion);
			}
			if (vendor != null) {
				app.setAttribute("Vendor", vendor);
			}
			if (vendorIdentifier != null) {
				app.setAttribute("VendorIdentifier", vendorIdentifier);
			}
			if (associatedApplication != null) {
				app.setAttribute("AssociatedApplication", associatedApplication);
			}
			if (isDefaultInstance != null) {
				app.setAttribute("IsDefaultInstance", isDefaultInstance);
			}
			if (isGridCapable != null) {
				app.setAttribute("IsGridCapable", isGridCapable);
			}
			if (isSoap != null) {
				_context.getLogger().warn("IsSoap attribute on Application objects is deprecated and will be ignored.");
				_context.declareWarning();
			}
			if (folderPath != null && folderPath.length() > 0) {
				app.setAttribute("Folder", folderPath);
			}
			if (parentComponent != null && parentComponent.length() > 0) {
				app.setAttribute("ParentComponent", parentComponent);
			}
			// The element is attached under the last top-level node of the source document before
			// the child parts fill it.
			app.getOwnerDocument().getLastChild().appendChild(app);
			if (registeredSASApplication) {
				Element appUri = _context.sourceDocument
						.createElement("ApplicationUri");
				if (uriProtocol != null) {
					appUri.setAttribute("Protocol", uriProtocol);
				}
				if (uriHost != null) {
					appUri.setAttribute("Host", uriHost);
				}
				// Port is written only when positive, matching loadFromXML, which leaves 0 when
				// Port is absent.
				if (uriPort > 0) {
					appUri.setAttribute("Port", Integer.toString(uriPort));
				}
				if (uriService != null) {
					appUri.setAttribute("Service", uriService);
				}
				app.appendChild(appUri);
			}
			
			// Tree "ApplicationActions" becomes the capability root and tree "Directives" the
			// directives, each only while its field is still null, so the first matching tree
			// wins.
			for (Object item : ((SoftwareComponent)_jomaObject).getSoftwareTrees()) {
				Tree tree = (Tree) item;
				if (tree.getName().equals("ApplicationActions") && rootCategory == null) {
					rootCategory = CapabilityCategory.create(this, null);
					rootCategory.loadFromMetadata(tree, app);
				} else if (tree.getName().equals("Directives") && directives == null) {
					directives = Directives.create(this);
					directives.loadFromMetadata(tree, app);
				}
			}
			
			// Only the first property set named "Application Configuration" is loaded as the
			// configuration.
			for (Object item : _jomaObject.getPropertySets()) {
				PropertySet set = (PropertySet) item;
				if (set.getName().equals("Application Configuration")) {
					_configuration = Configuration.create(this);
					_configuration.loadFromMetadata(set, app);
					break;
				}
			}

			// Services and hub integration are always created and loaded, unlike the other parts,
			// which exist only when a matching server object was found.
			services = Services.create(this);
			services.loadFromMetadata(sc, app);
			
			hubIntegration = HubIntegration.create(this);
			hubIntegration.loadFromMetadata(app);
			
		} catch (RemoteException e) {
			throw new UndeclaredThrowableException(e);
		}
	}
	
	/**
	 * Drops the capability tree only; entries in the capabilities map stay.
	 */
	void removeAllCapabilities() {
		rootCategory = null ;
	}

	/**
	 * Removes the map entry with this capability's id; an unknown id leaves the map unchanged.
	 */
	void removeCapabilities(Capability capability) {
		capabilities.remove(capability.getId()) ;
	}
	
	/**
	 * Builds nested sections: Desc, Capabilities from the root category, Capability keyed by id,
	 * then Directives, Configuration, Services and Hub when present. The Capability section is
	 * always added, even when empty.
	 */
	@Override
	public PropertyList getLocalizableProperties() 
	throws UnexpectedLocalizationException {
		
		PropertyList list = new PropertyList();
		list.addProperty("Desc", _desc);
		if (rootCategory != null) {
			list.addProperty("Capabilities", rootCategory.getLocalizableProperties());
		}
		PropertyList capList = new PropertyList();
		List<String> capabilitiesList = new ArrayList<String>(capabilities.keySet().size());
		capabilitiesList.addAll(capabilities.keySet());
		// Ids are sorted because HashMap iteration order is unspecified, so the output order stays
		// the same from run to run.
		Collections.sort(capabilitiesList);
		for (String capabilityId : capabilitiesList) {
			capList.addProperty(capabilityId, capabilities.get(capabilityId).getLocalizableProperties());
		}
		list.addProperty("Capability", capList);
		if (directives != null) {
			list.addProperty("Directives", directives.getLocalizableProperties());
		}
		if (_configuration != null) {
			list.addProperty("Configuration", _configuration.getLocalizableProperties());
		}
		if (services != null) {
			list.addProperty("Services", services.getLocalizableProperties());
		}

		if (hubIntegration != null) {
			list.addProperty("Hub", hubIntegration.getLocalizableProperties());
		}
		
		return list;
	}


	/**
	 * Applies a map shaped like the one getLocalizableProperties produces. Sections that are
	 * absent, or whose part was never loaded, leave values unchanged.
	 */
	@Override
	public void setLocalizableProperties(PropertyMap map) 
	throws UnexpectedLocalizationException {
		
		if (map.containsProperty("Desc")) {
			_desc = map.getProperty("Desc");
		}
		if (rootCategory != null 
			&& map.containsNestedProperty("Capabilities")) {
			rootCategory.setLocalizableProperties(map.getNestedProperties("Capabilities"));
		}
		// Entries are looked up only for ids already in the map, so entries for unknown ids are
		// ignored; a null nested map skips the section.
		PropertyMap capsMap = map.getNestedProperties("Capability");
		if (capsMap != null) {
			for (String capabilityId : capabilities.keySet()) {
				PropertyMap capMap = capsMap.getNestedProperties(capabilityId);
				if (capMap != null) {
					capabilities.get(capabilityId).setLocalizableProperties(capMap);
				}
			}
		}
		if (directives != null 
			&& map.containsNestedProperty("Directives")) {
			directives.setLocalizableProperties(map.getNestedProperties("Directives"));
		}
		if (_configuration != null 
			&& map.containsNestedProperty("Configuration")) {
			_configuration.setLocalizableProperties(map.getNestedProperties("Configuration"));
		}
		if (services != null 
				&& map.containsNestedProperty("Services")) {
				services.setLocalizableProperties(map.getNestedProperties("Services"));
		}
		if (hubIntegration != null 
				&& map.containsNestedProperty("Hub")) {
				hubIntegration.setLocalizableProperties(map.getNestedProperties("Hub"));
		}
	}


	/**
	 * Only configuration and hub integration take part in localization begin and end; the other
	 * parts get no such call.
	 */
	public void beginLocalization() throws UnexpectedLocalizationException {
		if (_configuration != null) {
			_configuration.beginLocalization();
		}
		if (hubIntegration != null) {
			hubIntegration.beginLocalization();
		}
	}


	public void endLocalization() throws UnexpectedLocalizationException {
		if (_configuration != null) {
			_configuration.endLocalization();
		}
		if (hubIntegration != null) {
			hubIntegration.endLocalization();
		}
	}


	/**
	 * Returns the union of the locales from configuration and hub integration; the set removes
	 * locales both report, and the result is empty when neither part exists.
	 */
	@Override
	public Collection<Locale> getLocales() throws UnexpectedLocalizationException {
		Set<Locale> locales = new HashSet<Locale>();
		if (_configuration != null) {
			locales.addAll(_configuration.getLocales());
		}
		if (hubIntegration != null) {
			locales.addAll(hubIntegration.getLocales());
		}
		return locales;
	}


	/**
	 * Per-locale text comes only from configuration and hub integration, under the keys
	 * Configuration and Hub.
	 */
	@Override
	public PropertyList getLocalizableProperties(Locale locale) 
	throws UnexpectedLocalizationException {
		PropertyList list = new PropertyList();
		if (_configuration != null) {
			list.addProperty("Configuration", _configuration.getLocalizableProperties(locale));
		}
		if (hubIntegration != null) {
			list.addProperty("Hub", hubIntegration.getLocalizableProperties(locale));
		}
		return list;
	}


	/**
	 * Besides Configuration and Hub, this also forwards a Services section when services exist and
	 * the map contains it.
	 */
	@Override
	public void setLocalizableProperties(Locale locale, PropertyMap map)
	throws UnexpectedLocalizationException {
		if (_configuration != null 
				&& map.containsNestedProperty("Configuration")) {
			_configuration.setLocalizableProperties(locale, map.getNestedProperties("Configuration"));
		}
		if (services != null 
				&& map.containsNestedProperty("Services")) {
			services.setLocalizableProperties(locale, map.getNestedProperties("Services"));
		}
		if (hubIntegration != null 
				&& map.containsNestedProperty("Hub")) {
			hubIntegration.setLocalizableProperties(locale, map.getNestedProperties("Hub"));
		}
	}
}

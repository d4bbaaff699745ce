package com.ralnoro.batch.metadata.profile;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.Login;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.HostPortPair;
import com.ralnoro.services.connection.HostPortSet;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.text.Message;
import com.ralnoro.util.Encryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Batch utility that creates or rewrites metadata profile files. Each file has a Redirect root
 * holding LogicalServer entries that describe connections to the metadata server this run is
 * connected to.
 */
public class UpdateMetadataProfile extends LocalServicesBatchUtility {
	public static final String XML_NAMESPACE_PREFIX = "http://www.ralnoro.com/xml/schema/namespace/UpdateMetadataProfile";
	public static final String CURRENT_XML_NAMESPACE = XML_NAMESPACE_PREFIX + "-9.4";
	private static final String ELEMENT_REDIRECT = "Redirect";
	private static final String DEFAULT_SERVER_NAME = "SASMeta";
	/** --create option VALUE_FILE_PATH */
	public static final String OPTION_CREATE = "create";
	/** --update option VALUE_FILE_PATH */
	public static final String OPTION_UPDATE = "update";
	/** --updateAll option VALUE_DIRECTORY */
	public static final String OPTION_UPDATE_ALL = "updateAll";
	/** --profileName option VALUE_NAME */
	public static final String OPTION_PROFILE_NAME = "profileName";
	/** --profileUser option VALUE_USERID */
	public static final String OPTION_PROFILE_USER = "profileUser";
	/** --profilePassword option VALUE_PASSWORD */
	public static final String OPTION_PROFILE_PASSWORD = "profilePassword";
	/** --profileRepository option VALUE_REPOSITORY */
	public static final String OPTION_PROFILE_REPOSITORY = "profileRepository";

	public enum ProcessMode {
		CREATE, UPDATE, UPDATE_ALL
	}

	private MdObjectStore store;
	private ProcessMode mode;
	private String filePath;
	private String profileName;
	private String profileUser;
	private String profilePassword;
	private String profileRepository;
	private Login login;
	private String connectedHost;
	private int connectedPort;

	public UpdateMetadataProfile() {
		utilityName = "sas-update-metadata-profile";
	}

	/**
	 * Set the mode of processing and the file name that will be used by the utility.
	 * 
	 * @param mode the process mode
	 * @param filePath a file path of a metadata profile or a directory containing metadata profiles, depending on the mode value
	 */
	public void setProcessMode(ProcessMode mode, String filePath) {
		this.mode = mode;
		this.filePath = filePath;
	}

	/**
	 * Set the name of the logical server that will be used when creating. If not set, the default name is "SASMeta".
	 * 
	 * @param profileName the default logical server name, e.g. "SASMeta"
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Set the user ID that will be used as credentials for the connection to the metadata server. This user ID is stored in the
	 * metadata profile.
	 * 
	 * @param profileUser the user ID
	 */
	public void setProfileUser(String profileUser) {
		this.profileUser = profileUser;
	}

	/**
	 * Set the password that will be encrypted and stored in the metadata profile for the connection to the metadata server.
	 * 
	 * @param profilePassword the password
	 */
	public void setProfilePassword(String profilePassword) {
		this.profilePassword = profilePassword;
	}

	/**
	 * Set the name of the repository that will be used as the default for the connection to the metadata server.
	 * 
	 * @param profileRepository the metadata repository name
	 */
	public void setProfileRepository(String profileRepository) {
		this.profileRepository = profileRepository;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getProfileUser() {
		return profileUser;
	}

	public String getProfilePassword() {
		return profilePassword;
	}

	public String getProfileRepository() {
		return profileRepository;
	}

	@Override
	protected void initialize() throws ServiceException {
		super.initialize();
		try {
			MdFactory factory = ((OMIServer) metadataServer).getMdFactory();
			store = factory.createObjectStore(null, "UpdateMetadataProfileStore");
			connectedHost = metadataServer.getHost();
			connectedPort = metadataServer.getPort();
			// The repository is checked before any profile is read or written, so an unknown name
			// fails the whole run early.
			if (profileRepository != null) {
				RepositoryInterface repos = metadataServer.getRepository(profileRepository);
				if (repos == null) {
					throw new ServiceException(
							Message.format(RB.getResources(), "UpdateMetadataProfile.InvalidRepos.fmt.txt", profileRepository));
				}
			}
		} catch (RemoteException e) {
			// A RemoteException is rethrown unchecked, since this override declares only
			// ServiceException.
			throw new RuntimeException(e);
		}
	}

	public int execute() throws Exception {
		try {
			initialize();
			if (profileUser != null) {
				login = ProfileUtil.getLogin(store, profileUser);
			}
			// A missing or empty cluster definition is only a warning. Entries are then built from
			// the connected host and port.
			HostPortSet set = ((OMIServer) metadataServer).getClusterConnections();
			if (set == null || set.isEmpty()) {
				logger.warn(RB.getStringResource("UpdateMetadataProfile.NoClusterDefinition.txt"));
				publishWarning();
			}
			switch (mode) {
			case CREATE:
				if (filePath == null) {
					throw new IllegalArgumentException(RB.getStringResource("UpdateMetadataProfile.NoFilePath.txt"));
				}
				createServerProfile(filePath, set);
				break;
			case UPDATE:
				if (filePath == null) {
					throw new IllegalArgumentException(RB.getStringResource("UpdateMetadataProfile.NoFilePath.txt"));
				}
				updateServerProfile(filePath, set);
				break;
			case UPDATE_ALL:
				if (filePath == null) {
					throw new IllegalArgumentException(RB.getStringResource("UpdateMetadataProfile.NoDirectory.txt"));
				}
				updateAllServerProfiles(filePath, set);
				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The store created in initialize is disposed whatever the outcome, before terminate
			// is called.
			if (store != null) {
				store.dispose();
			}
			terminate();
		}
		return returnCode;
	}

	private void updateAllServerProfiles(String directory, HostPortSet hostPortSet)
			throws TransformerConfigurationException, ParserConfigurationException, TransformerFactoryConfigurationError,
			TransformerException, IOException, SAXException, MdException, ServiceException {
		File dir = new File(directory);
		// check files to be updated
		List<File> profiles = ProfileUtil.getMetaProfiles(dir);
		// Finding no profiles is a warning, not an error, and nothing is written.
		if (profiles == null || profiles.isEmpty()) {
			// warn no files found to be updated
			logger.warn(Message.format(RB.getResources(), "UpdateMetadataProfile.NoProfilesFound.fmt.txt", dir.getAbsolutePath()));
			publishWarning();
			return;
		}
		// Each profile is handled on its own. A failure logs, sets the error bit, and moves on to
		// the next file.
		for (File file : profiles) {
			try {
				updateServerProfile(file, hostPortSet);
			} catch (Exception e) {
				logger.error(Message.format(RB.getResources(), "UpdateMetadataProfile.UpdateError.fmt.txt",
						e.getLocalizedMessage()));
				if (logger.isDebugEnabled()) {
					logger.debug("Exception:", e);
				}
				publishError();
			}
		}
	}

	private void updateServerProfile(String fileName, HostPortSet hostPortSet) throws Exception {
		updateServerProfile(new File(fileName), hostPortSet);
	}

	private void updateServerProfile(File profile, HostPortSet hostPortSet) throws Exception {
		// A missing file throws. In updateAll mode that is caught per file and recorded as an
		// error.
		if (!profile.exists()) {
			throw new IllegalArgumentException(
					Message.format(RB.getResources(), "UpdateMetadataProfile.FileDoesNotExist.fmt.txt", profile.getAbsolutePath()));
		}
		logger.info(
				Message.format(RB.getResources(), "UpdateMetadataProfile.Processing.fmt.txt", profile.getAbsolutePath()));
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document doc;
		NodeList nodes;
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		db = dbf.newDocumentBuilder();
		doc = db.parse(profile);
		// validation is ongoing:
		// 1. Correct root

		// VALIDATE
		validateProfile(doc);

		// FIND EXISTING LOGICAL SERVER
		boolean modified = false;
		// An empty profile name is treated the same as no name.
		if (profileName != null && !profileName.isEmpty()) {
			// locate the logical server with profileName
			XPath xpath = XPathFactory.newInstance().newXPath();
			// pass the profile name as a variable so it is not interpreted as part of the expression
			final String nameValue = profileName;
			// The resolver answers every variable with the profile name. The only variable the
			// query uses is $name.
			xpath.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName variableName) {
					return nameValue;
				}
			});
			try {
				// The query starts at the root Redirect element. Because the parser is
				// namespace-aware, these unprefixed names match only elements in no namespace.
				Node node = (Node) xpath.evaluate("/" + ELEMENT_REDIRECT + "/LogicalServer[@Name=$name]",
						doc, XPathConstants.NODE);
				if (node instanceof Element) {
					// Process
					modified = replaceLogicalServerDefinition(hostPortSet, (Element) node, doc);
				} else {
					// Add entry
					logger.info(Message.format(RB.getResources(), "UpdateMetadataProfile.ProfileNameNotFound.fmt.txt",
							profileName));
					addLogicalServerToProfile(hostPortSet, doc.getDocumentElement(), doc);
					modified = true;
				}
			} catch (XPathExpressionException e) {
				// An XPath failure only warns and returns without touching the file.
				logger.warn(Message.format(RB.getResources(), "UpdateMetadataProfile.ProfileNameNotFound.fmt.txt",
						profileName));
				publishWarning();
				return;
			}
		} else {
			Element rootElement = doc.getDocumentElement();
			// find all the logical server nodes
			Element logicalServerElement = null;
			// Without a profile name, the root may hold at most one LogicalServer child, matched
			// case-insensitively. A second match, or a match that is not an element, throws. With
			// no match, modified stays false and the file is left as it is.
			nodes = rootElement.getChildNodes();
			for (int index = 0; index < nodes.getLength(); index++) {
				Node child = nodes.item(index);
				if ("LogicalServer".equalsIgnoreCase(child.getLocalName())) {
					if (logicalServerElement != null || !(child instanceof Element)) {
						throw new ServiceException(
								RB.getStringResource("UpdateMetadataProfile.NoUpdate.MultipleLogicalServers.txt"));
					}
					logicalServerElement = (Element) child;
				}
			}
			// PROCESS;
			if (logicalServerElement != null) {
				boolean merged = replaceLogicalServerDefinition(hostPortSet, logicalServerElement, doc);
				if (merged) {
					modified = true;
				}
			}
		}
		if (modified) {
			// The original is saved before the file is overwritten. The log names the saved copy,
			// not the rewritten file.
			File originalProfile = ProfileUtil.saveOriginalProfile(profile);
			// This keeps the encoding declared by the parsed file. It may be null when the file
			// has no XML declaration.
			String encoding = doc.getXmlEncoding();
			ProfileUtil.writeDocumentContents(profile, doc, encoding);
			logger.info(Message.format(RB.getResources(), "UpdateMetadataProfile.Updated.fmt.txt", originalProfile.getName()));
		} else {
			logger.info(RB.getStringResource("UpdateMetadataProfile.NoUpdate.txt"));
		}
	}

	private boolean replaceLogicalServerDefinition(HostPortSet hostPortSet, Element logicalServerElement, Document doc)
			throws RemoteException, MdException, ServiceException {
		NamedNodeMap lsAttrs = logicalServerElement.getAttributes();
		String entryName = lsAttrs != null && lsAttrs.getNamedItem("Name") != null
				? lsAttrs.getNamedItem("Name").getNodeValue()
				: "[Unknown]";
		logger.info(Message.format(RB.getResources(), "UpdateMetadataProfile.ParsingEntry.fmt.txt", entryName));
		try {
			// GET EXISTING CONNECTIONS AND PROPERTIES
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node loginNode = null;
			Node repositoryNode = null;
			List<Node> otherPropertyNodes = null;
			// Only the first TCPIPConnection of the old entry is read. Its login and properties
			// are then copied onto every connection of the new entry.
			Node firstConnectionNode = (Node) xpath.evaluate(
					"UsingComponents/ServerComponent/SourceConnections/TCPIPConnection", logicalServerElement,
					XPathConstants.NODE);
			if (firstConnectionNode != null) {
				// The login in the file is kept only when no user and password were given.
				// Otherwise addServerComponentToProfile has already written the command-line login
				// on each new connection.
				if (profileUser == null && profilePassword == null) {
					/* Get the login properties from the first connection */
					loginNode = (Node) xpath.evaluate(
							"Domain/AuthenticationDomain/Logins/Login[@Name='Metadata Login']", firstConnectionNode,
							XPathConstants.NODE);
				}
				/* Gather the repository properties for the default repository; one from the command line replaces it */
				repositoryNode = (Node) xpath.evaluate(
						"Properties/Property[@Name='Repository' and @PropertyName='Repository']", firstConnectionNode,
						XPathConstants.NODE);
				/* Gather any other properties */
				NodeList list = (NodeList) xpath.evaluate("Properties/Property", firstConnectionNode, XPathConstants.NODESET);
				if (list != null && list.getLength() > 0) {
					for (int index = 0; index < list.getLength(); index++) {
						Node propNode = list.item(index);
						// This is an identity comparison. Only the exact node chosen as the
						// default repository is left out, since that value is rewritten separately
						// through reposName or from the command line.
						if (propNode != repositoryNode) {
							if (otherPropertyNodes == null) {
								otherPropertyNodes = new ArrayList<Node>();
							}
							otherPropertyNodes.add(propNode);
						}
					}
				}
			}
			// REPLACE OLD LOGICAL SERVER
			Node parent = logicalServerElement.getParentNode();
			if (parent instanceof Element) {
				// Every value to carry over was read above, before this call, because afterwards
				// logicalServerElement refers to the new, empty element. The old nodes are
				// detached but still referenced, so their attributes stay readable below.
				logicalServerElement = addLogicalServerToProfile(hostPortSet, (Element) parent, doc, logicalServerElement);
			}
			// Nothing from the old entry needs to be copied. The rebuilt element already holds
			// whatever the command-line options supply, and the profile still counts as modified.
			if (loginNode == null && repositoryNode == null && otherPropertyNodes == null) {
				// No update for the new logical server
				return true;
			}
			String userID = null;
			String password = null;
			if (loginNode != null) {
				NamedNodeMap attrs = loginNode.getAttributes();
				// The user ID attribute is looked up as UserID, then UserId, then Userid. The
				// first one present wins.
				Node userIDNode = attrs.getNamedItem("UserID");
				if (userIDNode == null) {
					userIDNode = attrs.getNamedItem("UserId");
				}
				if (userIDNode == null) {
					userIDNode = attrs.getNamedItem("Userid");
				}
				if (userIDNode != null) {
					userID = userIDNode.getNodeValue();
				}
				Node passwordNode = attrs.getNamedItem("Password");
				if (passwordNode != null) {
					password = passwordNode.getNodeValue();
				}
			}
			String reposName = null;
			if (repositoryNode != null && profileRepository == null) {
				NamedNodeMap attrs = repositoryNode.getAttributes();
				Node defaultValueAttr = attrs.getNamedItem("DefaultValue");
				if (defaultValueAttr != null) {
					reposName = defaultValueAttr.getNodeValue();
				}
				// A repository the server does not know only raises a warning. Its name is still
				// written into the profile.
				if (reposName != null) {
					RepositoryInterface repos = metadataServer.getRepository(reposName);
					if (repos == null) {
						logger.warn(
								Message.format(RB.getResources(), "UpdateMetadataProfile.ReposNotFound.fmt.txt", reposName));
						publishWarning();
					}
				}
			}
			// retrieve all server component elements
			NodeList nodes = (NodeList) xpath.evaluate("UsingComponents/ServerComponent", logicalServerElement, XPathConstants.NODESET);
			// process each connection element
			if (nodes != null && nodes.getLength() > 0) {
				for (int index = 0; index < nodes.getLength(); index++) {
					Node serverComponentElement = nodes.item(index);
					Node tcpipConnectionNode = (Node) xpath.evaluate("SourceConnections/TCPIPConnection",
							serverComponentElement, XPathConstants.NODE);
					if (tcpipConnectionNode != null && tcpipConnectionNode instanceof Element) {
						// A login is copied only when both the user ID and the password were found
						// in the old entry.
						if (userID != null && password != null) {
							// Set the login properties for this connection
							addLoginToProfile(userID, password, (Element) tcpipConnectionNode, doc);
						}
						if (reposName != null) {
							addDefaultRepositoryToProfile(reposName, (Element) tcpipConnectionNode, doc);
						}
						if (otherPropertyNodes != null) {
							addPropertiesToProfile(otherPropertyNodes, (Element) tcpipConnectionNode, doc);
						}
					}
				}
			}
		} catch (XPathExpressionException e) {
			throw new ServiceException(RB.getStringResource("UpdateMetadataProfile.ParseError.txt"));
		}
		// This method either returns true or throws, so a located entry always causes the file to
		// be rewritten.
		return true;
	}

	protected void createServerProfile(String fileName, HostPortSet hostPortSet) throws Exception {
		OutputStream fileStream = null;
		try {
			File profile = new File(fileName);
			// An existing file is never overwritten in create mode.
			if (profile.exists()) {
				throw new IllegalArgumentException(
						Message.format(RB.getResources(), "UpdateMetadataProfile.FileExists.fmt.txt", fileName));
			}
			fileStream = new FileOutputStream(profile);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			// The description comment is appended before the root, so it precedes Redirect in the
			// output.
			doc.appendChild(
					doc.createComment(RB.getStringResource("UpdateMetadataProfile.Profile.Description.txt")));
			Element rootElement = doc.createElement(ELEMENT_REDIRECT);
			doc.appendChild(rootElement);
			addLogicalServerToProfile(hostPortSet, rootElement, doc);
			ProfileUtil.writeDocumentContents(profile, doc);
			logger.info(
					Message.format(RB.getResources(), "UpdateMetadataProfile.Created.fmt.txt", profile.getAbsolutePath()));
		} catch (Exception e) {
			// The file opened above is removed again, so that a later create is not refused.
			if (fileStream != null) {
				fileStream.close();
				new File(fileName).delete();
			}
			throw e;
		} finally {
			try {
				if (fileStream != null)
					fileStream.close();
			} catch (Exception e) {
				logger.debug("Unable to close input/output streams.");
			}
		}
	}

	private Element addLogicalServerToProfile(HostPortSet hostPortSet, Element parentElement, Document doc)
			throws RemoteException, MdException {
		return addLogicalServerToProfile(hostPortSet, parentElement, doc, null);
	}

	/**
	 * Add a logical server definition, or replace an existing logical server definition with a new definition.
	 * 
	 * @param hostPortSet All the host and port values for the ServerComponents
	 * @param parentElement the element for the logical server
	 * @param doc the profile
	 * @param nodeToReplace a LogicalServer entry node that should be replaced
	 * @return the new logical server element
	 * @throws RemoteException
	 * @throws MdException
	 */
	private Element addLogicalServerToProfile(HostPortSet hostPortSet, Element parentElement, Document doc,
			Node nodeToReplace) throws RemoteException, MdException {
		// add logical server
		Element logicalServerElement = doc.createElement("LogicalServer");
		// A replaced entry keeps its name. Otherwise only null falls back to the default name, and an empty
		// profile name is written as it stands.
		logicalServerElement.setAttribute("Name", nodeToReplace instanceof Element && ((Element) nodeToReplace).hasAttribute("Name")
				? ((Element) nodeToReplace).getAttribute("Name") : profileName == null ? DEFAULT_SERVER_NAME : profileName);
		logicalServerElement.setAttribute("ClassIdentifier", "0217e202-b560-11db-ad91-001083ff6836");
		// add to a document or replace the existing logical server element
		if (nodeToReplace != null) {
			// Replacing keeps the new entry at the old entry's position among its siblings.
			parentElement.replaceChild(logicalServerElement, nodeToReplace);
		} else {
			parentElement.appendChild(logicalServerElement);
		}
		// add using components
		Element usingCompElement = doc.createElement("UsingComponents");
		logicalServerElement.appendChild(usingCompElement);
		// add server components
		HostPortPair connectedHostPort = new HostPortPair(connectedHost, connectedPort);
		// The cluster set is used only if it contains the host and port this run is connected to.
		// For example, connected to hostA:8561 with a set of {hostA:8561, hostB:8561}, two
		// ServerComponents are written. With a set of only {hostB:8561}, a single one for
		// hostA:8561 is written.
		if (hostPortSet != null && !hostPortSet.isEmpty() && hostPortSet.contains(connectedHostPort)) {
			for (HostPortPair pair : hostPortSet) {
				addServerComponentToProfile(pair, usingCompElement, doc);
			}
		} else {
			// We don't have a HostPortSet or we don't have the connected host in the HostPortSet
			logger.info(Message.format(RB.getResources(), "UpdateMetadataProfile.CreateWithConnectedValues.fmt.txt",
					connectedHost, String.valueOf(connectedPort)));
			addServerComponentToProfile(connectedHostPort, usingCompElement, doc);
		}
		return logicalServerElement;
	}

	private void addServerComponentToProfile(HostPortPair pair, Element parentElement, Document doc)
			throws RemoteException, MdException {
		// add server component
		Element serverCompElement = doc.createElement("ServerComponent");
		serverCompElement.setAttribute("Name", "SAS Metadata Server");
		serverCompElement.setAttribute("ClassIdentifier", "0217e202-b560-11db-ad91-001083ff6836");
		parentElement.appendChild(serverCompElement);
		// add source connections
		Element sourceConnectionsElement = doc.createElement("SourceConnections");
		serverCompElement.appendChild(sourceConnectionsElement);
		// add TCPIP connection
		Element connectionElement = doc.createElement("TCPIPConnection");
		connectionElement.setAttribute("Name", "SAS Metadata Server");
		connectionElement.setAttribute("Port", String.valueOf(pair.getPort()));
		connectionElement.setAttribute("HostName", pair.getHost());
		connectionElement.setAttribute("CommunicationProtocol", "TCP");
		connectionElement.setAttribute("ApplicationProtocol", "Bridge");
		sourceConnectionsElement.appendChild(connectionElement);
		addLoginToProfile(connectionElement, doc);
		addDefaultRepositoryToProfile(connectionElement, doc);
	}

	/**
	 * Nothing is written unless both a user and a password were given.
	 */
	private void addLoginToProfile(Element parentElement, Document doc) throws RemoteException, MdException {
		if (profileUser != null && profilePassword != null) {
			addLoginToProfile(profileUser, profilePassword, parentElement, doc);
		}
	}

	private void addLoginToProfile(String userID, String password, Element parentElement, Document doc)
			throws RemoteException, MdException {
		// add domain
		Element domainElement = ProfileUtil.createChildElement("Domain", parentElement, doc);
		// DefaultAuth is used unless a Login was found for profileUser and that login has a
		// domain. login is looked up in execute only when profileUser is set.
		String domainName = "DefaultAuth";
		if (login != null) {
			AuthenticationDomain domain = login.getDomain();
			if (domain != null) {
				domainName = domain.getName();
			}
		}
		Element authDomainElement = ProfileUtil.createChildElement("AuthenticationDomain", domainElement, doc);
		authDomainElement.setAttribute("Name", domainName);
		// add logins
		Element loginsElement = ProfileUtil.createChildElement("Logins", authDomainElement, doc);
		Element loginElement = ProfileUtil.createChildElement("Login", loginsElement, doc);
		loginElement.setAttribute("Name", "Metadata Login");
		loginElement.setAttribute("UserID", userID);
		loginElement.setAttribute("Password", Encryption.encrypt(password));
	}

	/**
	 * Nothing is written unless a repository was given.
	 */
	private void addDefaultRepositoryToProfile(Element parentElement, Document doc) {
		if (profileRepository != null) {
			addDefaultRepositoryToProfile(profileRepository, parentElement, doc);
		}
	}

	private void addDefaultRepositoryToProfile(String reposName, Element parentElement, Document doc) {
		// add repository properties
		Element propertiesElement = ProfileUtil.createChildElement("Properties", parentElement, doc);
		Element propertyElement = ProfileUtil.createChildElement("Property", propertiesElement, doc);
		propertyElement.setAttribute("Name", "Repository");
		propertyElement.setAttribute("DefaultValue", reposName);
		propertyElement.setAttribute("PropertyName", "Repository");
	}

	private void addPropertiesToProfile(List<Node> propertyNodes, Element parentElement, Document doc) {
		// add the properties as a new Properties collection
		Element propertiesElement = ProfileUtil.createChildElement("Properties", parentElement, doc);
		for (Node node : propertyNodes) {
			// A shallow clone of an element keeps its attributes but not its children. The clone
			// is owned by doc, so it can be appended here.
			Node newNode = node.cloneNode(false);
			propertiesElement.appendChild(newNode);
		}
	}

	private void validateProfile(Document doc) throws SAXException, IOException {
		// validate profile by its root element
		Element root = doc.getDocumentElement();
		// Only the root's local name is checked, case-insensitively. Its namespace and any content
		// below it are not validated.
		if (!ELEMENT_REDIRECT.equalsIgnoreCase(root.getLocalName())) {
			throw new SAXException(RB.getStringResource("UpdateMetadataProfile.InvalidProfile.MissingRoot.txt"));
		}
	}

	@Override
	protected Options getCommandLineOptions(boolean forHelpText) {
		// Add the profile options to the LocalServicesBatchUtility options
		Options commandLineOptions = super.getCommandLineOptions(forHelpText);
		// Specify the --create option.
		Option option = new Option(OPTION_CREATE, true,
				RB.getStringResource("UpdateMetadataProfile.Option.Create.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.Create.ArgName.txt"));
		commandLineOptions.addOption(option);
		// Specify the --update option.
		option = new Option(OPTION_UPDATE, true, RB.getStringResource("UpdateMetadataProfile.Option.Update.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.Update.ArgName.txt"));
		commandLineOptions.addOption(option);
		// Specify the --updateAll option.
		option = new Option(OPTION_UPDATE_ALL, true,
				RB.getStringResource("UpdateMetadataProfile.Option.UpdateAll.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.UpdateAll.ArgName.txt"));
		commandLineOptions.addOption(option);
		// Specify the --profileName option.
		option = new Option(OPTION_PROFILE_NAME, true,
				RB.getStringResource("UpdateMetadataProfile.Option.ProfileName.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.ProfileName.ArgName.txt"));
		commandLineOptions.addOption(option);
		// Specify the --profileUser option.
		option = new Option(OPTION_PROFILE_USER, true,
				RB.getStringResource("UpdateMetadataProfile.Option.ProfileUser.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.ProfileUser.ArgName.txt"));
		commandLineOptions.addOption(option);
		// Specify the --profilePassword option.
		option = new Option(OPTION_PROFILE_PASSWORD, true,
				RB.getStringResource("UpdateMetadataProfile.Option.ProfilePassword.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.ProfilePassword.ArgName.txt"));
		commandLineOptions.addOption(option);
		// Specify the --profileRepository option.
		option = new Option(OPTION_PROFILE_REPOSITORY, true,
				RB.getStringResource("UpdateMetadataProfile.Option.ProfileRepository.txt"));
		option.setArgName(RB.getStringResource("UpdateMetadataProfile.Option.ProfileRepository.ArgName.txt"));
		commandLineOptions.addOption(option);
		return commandLineOptions;
	}

	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException {
		// parse common arguments
		if (!super.parse(args)) {
			return false;
		}

		// parse command line options
		int modeOptionCount = 0;
		if (commandLine.hasOption(OPTION_CREATE)) {
			modeOptionCount++;
			String filePath = commandLine.getOptionValue(OPTION_CREATE);
			setProcessMode(ProcessMode.CREATE, filePath);
		}
		if (commandLine.hasOption(OPTION_UPDATE)) {
			modeOptionCount++;
			String filePath = commandLine.getOptionValue(OPTION_UPDATE);
			setProcessMode(ProcessMode.UPDATE, filePath);
		}
		if (commandLine.hasOption(OPTION_UPDATE_ALL)) {
			modeOptionCount++;
			String filePath = commandLine.getOptionValue(OPTION_UPDATE_ALL);
			setProcessMode(ProcessMode.UPDATE_ALL, filePath);
		}
		// Exactly one of create, update and updateAll is required. Each present option overwrites
		// the previous mode, so more than one is rejected here rather than silently taking the
		// last.
		if (modeOptionCount == 0) {
			throw new ParseException(RB.getStringResource("UpdateMetadataProfile.NoModeOption.txt"));
		} else if (modeOptionCount > 1) {
			throw new ParseException(RB.getStringResource("UpdateMetadataProfile.InvalidModeOption.txt"));
		}

		setProfileName(commandLine.getOptionValue(OPTION_PROFILE_NAME));
		setProfileUser(commandLine.getOptionValue(OPTION_PROFILE_USER));
		setProfilePassword(commandLine.getOptionValue(OPTION_PROFILE_PASSWORD));
		setProfileRepository(commandLine.getOptionValue(OPTION_PROFILE_REPOSITORY));

		// A user and a password must be given together. Either one alone is rejected, because a
		// login is written only when both are present.
		if ((profileUser == null && profilePassword != null) || (profileUser != null && profilePassword == null)) {
			throw new ParseException(RB.getStringResource("UpdateMetadataProfile.InvalidUserAndPassword.txt"));
		}

		return true;
	}

	/**
	 * Main method for command line execution.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		UpdateMetadataProfile updateProfile = new UpdateMetadataProfile();
		updateProfile.executeBatch(args);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void displayHelp() {
		displayHelp(new String[] { RB.getStringResource("UpdateMetadataProfile.HelpUsage.txt") });
	}

	/**
	 * This is bit 4 of the return code and is kept when other bits are set.
	 */
	void publishWarning() {
		// The return code is a bit set: 4 marks a warning and 8 an error. A run with both ends
		// with 12, and repeated warnings still leave 4.
		returnCode |= WARNING;
	}

	/**
	 * This is bit 8 of the return code and is kept when other bits are set.
	 */
	void publishError() {
		returnCode |= ERROR;
	}
}

/*
 * Models one role for batch management of application metadata, built either from an XML
 * description (create, then loadFromXML) or from an existing metadata IdentityGroup
 * (createAssociatedRole, then loadFromMetadata, which also writes a matching Role element into the
 * context's source document). Each role keeps the names of its contributing roles and its
 * capability references as plain values. Later, addExternalReferences links the role's metadata
 * object to those contributing roles, and grantCapabilities grants Execute on each capability's
 * ApplicationAction through ISecurityAdmin. Both return early while _jomaObject is null, so that
 * object must be set before they do any work. Remote exceptions are rethrown wrapped in
 * UndeclaredThrowableException.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.metadata.remote.ApplicationAction;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.IdentityGroup;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Role extends GroupOrRole {

	/**
	 * Names only; they are resolved to metadata objects in addExternalReferences.
	 */
	private List<RoleReference> contributingRoles = null;
	/**
	 * An empty application name means the Application passed to grantCapabilities.
	 */
	private List<CapabilityReference> capabilities = null;
	/**
	 * Set only by loadFromMetadata; loadFromXML takes a parameter of the same name, so this field
	 * stays null for roles read from XML.
	 */
	private Element roleElement = null;
	/**
	 * Created on the first addCapability call, so a role with no capabilities gets no Capabilities
	 * element.
	 */
	private Element capabilitiesElement = null;
	
	private Role(ApplicationMetadataUtility context) {
		super(context, "Role");
		contributingRoles = new ArrayList<RoleReference>();
		capabilities = new ArrayList<CapabilityReference>();
	}
	
	static Role create(Element xml, ApplicationMetadataUtility context) {
		Role role = new Role(context);
		role.loadFromXML(xml);
		return role;
	}

	/**
	 * Roles are cached by name in context.getRoles(), so each metadata role is loaded and written
	 * to the source document once; later calls return the cached instance.
	 */
	static Role createAssociatedRole(ApplicationMetadataUtility context,
			IdentityGroup roleObject) throws MdException {
	
		String roleName;
		try {
			roleName = roleObject.getName();
		}
		catch(java.rmi.RemoteException exception) {
			// Wrapped because this method declares only MdException.
			throw new java.lang.reflect.UndeclaredThrowableException(exception);
		}
		
		// If we already met this role, don't process it again.
		
		Role role = context.getRoles().get(roleName);
		if(role != null) {
			return role;
		}
		
		// It's a new role we have not met before.  Bring it under
		// batch management.
		
		role = new Role(context);
		role.loadFromMetadata(roleObject);
		// Registered only after loading succeeds, so a role whose load throws is not cached.
		context.getRoles().put(roleName, role);
		return role;
	}

	private void loadFromMetadata(IdentityGroup roleObject) throws MdException {
		try {
			_name = roleObject.getName();
			_displayName = roleObject.getDisplayName();
			_desc = roleObject.getDesc();
		}
		catch(java.rmi.RemoteException exception) {
			throw new java.lang.reflect.UndeclaredThrowableException(exception);
		}

		// The new element goes under the source document's last child, which must already exist
		// when this runs.
		roleElement = _context.sourceDocument.createElement("Role");
		roleElement.setAttribute("Name", _name);
		roleElement.setAttribute("Desc", _desc);
		// DisplayName is written only when it adds something, e.g. name "Admins" with display name
		// "Admins" writes no DisplayName attribute.
		if(_displayName != null  &&  _displayName.length() > 0  &&  !_displayName.equals(_name)) {
			roleElement.setAttribute("DisplayName", _displayName);
		}
		_context.sourceDocument.getLastChild().appendChild(roleElement);
		
		Element members = _context.sourceDocument.createElement("Members");
		// Members is appended before ContributingRoles, which fixes their order in the written
		// element.
		roleElement.appendChild(members);

		loadMembersFromMetadata(roleObject, members);
		
		Element contributingRolesElement = _context.sourceDocument.createElement("ContributingRoles");
		roleElement.appendChild(contributingRolesElement);
		
		try {
			for(Object item : roleObject.getIdentityGroups()) {
				IdentityGroup group = (IdentityGroup)item;
				// The match is exact and case-sensitive here, so identity groups of any other
				// public type are not recorded as contributing roles.
				if(group.getPublicType().equals("Role")) {
					contributingRoles.add(new RoleReference(group.getName()));
					Element role = _context.sourceDocument.createElement("Role");
					role.setAttribute("Name", group.getName());
					contributingRolesElement.appendChild(role);
				}
			}
			
		}
		catch(java.rmi.RemoteException exception) {
			throw new java.lang.reflect.UndeclaredThrowableException(exception);
		}
		
		_context.getLogger().info(Message.format(RB.getResources(), "Role.RoleFound.fmt.log", _name));
	}

	void addCapability(String id) {
		// The empty application name makes grantCapabilities resolve this id against the
		// Application it is given.
		capabilities.add(new CapabilityReference("", id));
		// For roles read from XML this is null, so only the in-memory list is updated.
		if(roleElement != null) {
			if(capabilitiesElement == null) {
				capabilitiesElement = _context.sourceDocument.createElement("Capabilities");
				roleElement.appendChild(capabilitiesElement);
			}
			Element capability = capabilitiesElement.getOwnerDocument().createElement("Capability");
			capability.setAttribute("CapabilityId", id);
			capabilitiesElement.appendChild(capability);
		}
	}

	private void loadFromXML(Element roleElement) {
		// getCommonAttributes comes from the superclass; child elements other than the three tags
		// below are ignored.
		getCommonAttributes(roleElement);
		
		NodeList nodes = roleElement.getChildNodes();
	
		for(int inx = 0;  inx < nodes.getLength();  ++inx) {
			Node node = nodes.item(inx);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
	
				String tagName = element.getTagName();
	
				if(tagName.equals("Capabilities")) {
					processCapabilities(element);
				}
	
				else if(tagName.equals("ContributingRoles")) {
					processContributingRoles(element);
				}
	
				else if(tagName.equals("Members")) {
					processMembers(element);
				}
			}
		}
	}

	private void processCapabilities(Element capabilitiesElement) {
		NodeList nodes = capabilitiesElement.getChildNodes();
	
		for(int inx = 0;  inx < nodes.getLength();  ++inx) {
			Node node = nodes.item(inx);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
	
				String tagName = element.getTagName();
	
				if(tagName.equals("Capability")) {
					// getAttribute returns an empty string for a missing attribute, so a
					// Capability without Application refers to the current application.
					capabilities.add(new CapabilityReference(element.getAttribute("Application"), element.getAttribute("CapabilityId")));
				}
			}
		}
	}

	private class CapabilityReference {
		
		String applicationName = null;
		String capabilityId = null;
		
		CapabilityReference(String application, String id) {
			applicationName = application;
			capabilityId = id;
		}
		
		String getId() { return capabilityId; }
		String getApplicationName() { return applicationName; }
	}
	
	private void processContributingRoles(Element contributingRolesElement) {
		NodeList nodes = contributingRolesElement.getChildNodes();
	
		for(int inx = 0;  inx < nodes.getLength();  ++inx) {
			Node node = nodes.item(inx);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
	
				String tagName = element.getTagName();
	
				if(tagName.equals("Role")) {
					// A Role without a Name attribute gives an empty name, which can be matched
					// only by a role whose name is empty.
					contributingRoles.add(new RoleReference(element.getAttribute("Name")));
				}
			}
		}
	}

	private class RoleReference {
		
		String _name = null;
		RoleReference(String name) { _name = name; }
	}
	
	@Override
	void addExternalReferences() throws MdException {
		// Without a metadata object there is nothing to attach references to.
		if(_jomaObject == null) {
			return;
		}

		IdentityGroup identity = (IdentityGroup)_jomaObject;

		try {
			MdOMIUtil omiUtil = identity.getObjectStore().getFactory().getOMIUtil();
			
			// Add any users or groups.

			super.addExternalReferences();

			// Add Role references.

			// If we are updating an existing Role (as opposed to creating a
			// new one), existing references must be preserved.  The MDSDK
			// can change the association list directly.  We do not need to
			// set any attributes in the new Roles, we just need to establish
			// the references.

			List<RoleReference> contributingRolesCopy = new ArrayList<RoleReference>(contributingRoles);
			AssociationList contributingRoleGroups = identity.getIdentityGroups();
				
			// A new object has no existing associations to keep. For an existing one, each
			// associated Role removes at most one matching reference, compared case-insensitively;
			// the break right after remove also ends iteration over the list just changed.
			if(!identity.isNewObject()) {
				for(Object item : contributingRoleGroups) {
					IdentityGroup role = (IdentityGroup)item;
					for(RoleReference roleRef : contributingRolesCopy) {
						if(role.getName().equalsIgnoreCase(roleRef._name) &&
								role.getPublicType().equalsIgnoreCase("Role")) {
							contributingRolesCopy.remove(roleRef);
							break;
						}
					}
				}
			}
			
			// When we reach here, contributingRolesCopy only contains those
			// new Roles to contribute to this Role.

			for(RoleReference roleRef : contributingRolesCopy) {
				String nameLiteral = searchLiteral(roleRef._name);
				// A name that cannot be quoted gives an empty result, so it falls through to the
				// lookup among roles defined in this run.
				List<?> identities = nameLiteral == null ? new ArrayList<Object>() :
					omiUtil.getMetadataObjectsSubset(identity.getObjectStore(), omiUtil.getFoundationReposID(),
					"IdentityGroup", 8584,
					"<XMLSelect search=\"*[@Name=" + nameLiteral + "]\"/>");
				if(identities.size() == 1) {
					IdentityGroup role = (IdentityGroup)(identities.get(0));
					// A single match that is an identity group but not a Role is reported as an
					// error rather than linked.
					if(role.getPublicType().equals("Role")) {
						contributingRoleGroups.add(identities.get(0));
					}
					else {
						_context.getLogger().error(Message.format(RB.getResources(), "Role.NotARole.fmt.log", roleRef._name, _name));
						_context.declareError();
					}
				}
				else if(identities.size() == 0) {
					// Did we define the referenced role?
					
					Role desiredRole = _context.getRoles().get(roleRef._name);
					if(desiredRole != null) {
						if(desiredRole._jomaObject != null) {
							contributingRoleGroups.add(desiredRole.getJomaObject());
						}
						else {
							_context.getLogger().error(Message.format(RB.getResources(), "Role.RefNotCreated.fmt.log", roleRef._name, _name));
							_context.declareError();
						}
					}
					else {
						// An unknown role is only a warning, and the remaining references are
						// still processed.
						_context.getLogger().warn(Message.format(RB.getResources(), "Role.RoleNotFound.fmt.log", roleRef._name, _name));
						_context.declareWarning();
					}
				}
			}
		}
		
		catch(java.rmi.RemoteException exception) {
			throw new java.lang.reflect.UndeclaredThrowableException(exception);
		}
	}

	void grantCapabilities(ISecurityAdmin iSecAdmin, Application application) throws ServiceException, MdException {
		
		// Add any Capabilities

		if(_jomaObject == null) {
			return;
		}

		// Caches other applications' capability maps by name for this call only; lookups that fail
		// are not stored, so they are repeated for each capability naming that application.
		Map<String, Map<String, String>> otherApps = new HashMap<String, Map<String, String>>();
		
		// Grant authorization

		String[][] authorizations = new String[1][];
		// One authorization row for this role, reused for every capability granted below.
		authorizations[0] = new String[] { "Role", _name, "G", "Execute", "" };
		
		int grantCount = 0;
		int grantAttemptCount = 0;
		
		for(CapabilityReference capabilityRef : capabilities) {
			++grantAttemptCount;
			String capabilityFQID = null;
			
			String referencedApplication = capabilityRef.getApplicationName();
			String capabilityId = capabilityRef.getId();
			
			// The other-application path is taken when no Application is given, or when the
			// reference names a different application (case-insensitive); an empty name with a
			// given Application uses the else branch.
			if(application == null  ||
					(!referencedApplication.isEmpty()  &&
					 !referencedApplication.equalsIgnoreCase(application.getName()))) {
				Map<String, String> referencedAppCapabilities = otherApps.get(referencedApplication);
				if(referencedAppCapabilities == null) {
					referencedAppCapabilities = loadOtherApplicationCapabilities(referencedApplication);
					if(referencedAppCapabilities == null) {
						_context.getLogger().error(Message.format(RB.getResources(), "Role.GrantFailed.fmt.log", capabilityId, _name));
						_context.getLogger().error("  " + Message.format(RB.getResources(), "Role.ApplicationNotFound.fmt.log", referencedApplication));
						_context.declareError();
						continue;
					}
					otherApps.put(referencedApplication, referencedAppCapabilities);
				}
			
				// Keys are action identifiers and values are metadata ids, as built by
				// loadCapabilitiesFromCategory.
				capabilityFQID = referencedAppCapabilities.get(capabilityId);
				if(capabilityFQID == null) {
					_context.getLogger().error(Message.format(RB.getResources(), "Role.GrantFailed.fmt.log", capabilityId, _name));
					_context.getLogger().error("  " + Message.format(RB.getResources(), "Role.CapabilityNotFoundForApp.fmt.log", referencedApplication));
					_context.declareError();
					continue;
				}
			}
			else {
				// Capabilities of the given Application are resolved through its own objects
				// rather than a repository query.
				Capability capability = application.getCapability(capabilityId);
				if(capability == null) {
					_context.getLogger().error(Message.format(RB.getResources(), "Role.GrantFailed.fmt.log", capabilityId, _name));
					_context.getLogger().error("  " + RB.getStringResource("Role.CapabilityNotFound.log"));
					_context.declareError();
					continue;
				}

				try {
					capabilityFQID = capability.getJomaObject().getId();
				}
				catch(java.rmi.RemoteException exception) {
					throw new java.lang.reflect.UndeclaredThrowableException(exception);
				}
			}

			if(_context.isDebug()) {
				_context.getLogger().debug("Granting capability " + capabilityId + " to role " + _name);
			}
			
			// In no-execute mode every resolved capability counts as granted without calling the
			// security service, so the summary reports what would succeed.
			if(_context.isNoExecute()) {
				++grantCount;
			}
			else {
				try {
					// The target is named by the ApplicationAction's metadata id under the
					// omsobj:ApplicationAction/ prefix.
					iSecAdmin.SetAuthorizationsOnObj("", "omsobj:ApplicationAction/" + capabilityFQID,
							0, authorizations);
					++grantCount;
				}
				catch (Exception exception) {
					_context.getLogger().error(Message.format(RB.getResources(), "Role.GrantFailed.fmt.log", capabilityId, _name));
					_context.getLogger().error("  " + exception.getLocalizedMessage());
					_context.declareError();
				}
			}
		}
		
		// Unresolved capabilities count as attempts but not grants: with 5 capabilities of which
		// one id is unknown, grantCount is 4, grantAttemptCount is 5, and the failure summary is
		// logged.
		if(grantAttemptCount > 0) {
			if(grantCount == grantAttemptCount) {
				if(_context.isNoExecute()) {
					_context.getLogger().info(Message.format(RB.getResources(), "Role.GrantWouldSucceed.fmt.log", new Integer(grantCount), _name));
				}
				else {
					_context.getLogger().info(Message.format(RB.getResources(), "Role.GrantSucceeded.fmt.log", new Integer(grantCount), _name));
				}
			}
			else {
				_context.getLogger().error(Message.format(RB.getResources(), "Role.GrantFailedSummary.fmt.log", new Integer(grantCount), new Integer(grantAttemptCount), _name));
				_context.declareError();
			}
		}
	}

	/**
	 * Returns null when the name cannot be quoted or no SoftwareComponent with PublicType
	 * Application matches; otherwise it reads only the first match's first ApplicationActions
	 * tree, and returns an empty map when there is no such tree.
	 */
	Map<String, String> loadOtherApplicationCapabilities(String applicationName) throws MdException, ServiceException {
	
		MdObjectStore store = ((OMIServer)_context.getMetadataServer()).getObjectStore();
		try {
			MdOMIUtil omiUtil = store.getFactory().getOMIUtil();
	
			String nameLiteral = searchLiteral(applicationName);
			if(nameLiteral == null) {
				return null;
			}
	
			List<?> objects = omiUtil.getMetadataObjectsSubset(store, omiUtil.getFoundationReposID(),
					"SoftwareComponent", 8584,
					"<XMLSelect search=\"SoftwareComponent[@Name=" + nameLiteral + " and @PublicType='Application']\"/>");
			if(objects.size() == 0) {
				return null;
			}
	
			SoftwareComponent sc = (SoftwareComponent)objects.get(0);
	
			Map<String, String> capabilities = new HashMap<String, String>();
			
			List<Tree> trees = sc.getSoftwareTrees();
			for(Tree tree : trees) {
				if(tree.getName().equals("ApplicationActions")) {
					loadCapabilitiesFromCategory(tree, capabilities);
					return capabilities;
				}
			}
			
			return capabilities;
		}
		catch(java.rmi.RemoteException exception) {
			throw new java.lang.reflect.UndeclaredThrowableException(exception);
		}
	}

	/**
	 * Returns the value as a quoted literal for an XMLSelect search
	 * attribute, or null if the value cannot be expressed as one.
	 */
	static String searchLiteral(String value) {
		// A null value is searched as the literal text "null".
		if(value == null) {
			value = "null";
		}
		// Single quotes are preferred; double quotes are used only when the value contains an
		// apostrophe, and a value containing both kinds cannot be quoted.
		String quote = value.indexOf('\'') < 0 ? "'" : (value.indexOf('"') < 0 ? "\"" : null);
		if(quote == null) {
			return null;
		}
		// The quoted literal is entity-escaped because it sits inside a double-quoted XML
		// attribute. For example, O'Brien becomes &quot;O'Brien&quot;, and A&B becomes 'A&amp;B'.
		return (quote + value + quote).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Fills the map depth-first, subcategories before this category's own members, so on a
	 * duplicate action identifier the entry put last wins, which is the parent category's own
	 * action.
	 */
	void loadCapabilitiesFromCategory(Tree category,
			Map<String, String> capabilities) throws RemoteException, MdException {

		List<Tree> subcategories = category.getSubTrees();
		for(Tree subcategory : subcategories) {
			loadCapabilitiesFromCategory(subcategory, capabilities);
		}

		for(Object item : category.getMembers()) {
			// Tree members of other types are skipped.
			if(item instanceof ApplicationAction) {
				ApplicationAction action = (ApplicationAction)item;
				capabilities.put(action.getActionIdentifier(), action.getId());
			}
		}
	}

}

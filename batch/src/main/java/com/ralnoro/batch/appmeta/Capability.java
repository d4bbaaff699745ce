package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.AccessControl;
import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.ApplicationAction;
import com.ralnoro.metadata.remote.IdentityGroup;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Internal class representing an ApplicationActions:ApplicationAction tree member object,
 * or corresponding XML element.  These objects are nested within a CapabilityCategory object.
 */
final class Capability implements LocalizableProperties {
	private CapabilityCategory _category = null;
	private String _id = null;
	private String _name = null;
	private String _desc = null;
	private String _type = null;
	private String _action = null;
	private ApplicationAction _jomaObject = null;
	
	private Capability() { }
	
	static Capability create(CapabilityCategory category) {
		Capability capability = new Capability();
		capability._category = category;
		return capability;
	}
	
// Getter methods
	CapabilityCategory getCategory() { return _category; }
	String getId()                   { return _id; }
	String getName()                 { return _name; }
	String getDesc()                 { return _desc; }
	String getType()                 { return _type; }
	ApplicationAction getJomaObject()       { return _jomaObject; }
	
/**
 * Load the Capability from an XML element, via the Utility's DOM tool.
 *
 * @param xml the DOM document Element within which this Capability is defined
 * @throws AppMetaException if the Capability has no name and is not being deleted
 */
	void loadFromXML(Element xml) throws AppMetaException {
		_name = xml.getAttribute("Name");
		
		// If CapabilityId unassigned, default to value of Name
		_id = xml.getAttribute("CapabilityId");
		// The DOM returns "" for an absent attribute, so a missing or empty CapabilityId falls
		// back to Name. That value becomes the key used in mergeToMetadata.
		if (_id.length() == 0)  _id = _name;
		
		_action = xml.getAttribute("_Action");
		_desc = xml.getAttribute("Desc");
		_type = xml.getAttribute("CapabilityType");
		// A missing type defaults to "Feature". loadFromMetadata writes CapabilityType back only
		// for other types, so exported XML reloads to the same value.
		if (_type.length() == 0)  _type = "Feature";
		
		// _name is never null here because getAttribute returns "". A Delete entry may omit Name,
		// since deletion matches by CapabilityId only.
		if (!"Delete".equals(_action) && (_name == null || _name.length() == 0))
			throw new AppMetaException("Name and CapabilityId must be specified for Capability elements.");
	}
	
/**
 * Initialize the Capability properties from the attributes of the corresponding ApplicationAction.
 */
	private void getObjectAttributes() {
		try {
			_name = _jomaObject.getName();
			_desc = _jomaObject.getDesc();
			_id = _jomaObject.getActionIdentifier();
			_type = _jomaObject.getActionType();
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
	}
	
/**
 * Load a tree member object of metadata type ApplicationAction as a Capability.
 *
 * @param object the ApplicationAction within the corresponding Tree
 * @param parent the DOM element under which to create the Capability's element
 * @throws MdException if any exception occurs in accessing the JOMA object properties
 */
	void loadFromMetadata(ApplicationAction object, Element parent) throws MdException {
		_jomaObject = object;
		
	// Initialize Capability properties based on JOMA object attributes.
		getObjectAttributes();
		
	// Add Capability to the XML parent category.
		Element cap = parent.getOwnerDocument().createElement("Capability");
		parent.appendChild(cap);
		cap.setAttribute("Name", _name);
		cap.setAttribute("Desc", _desc);
		cap.setAttribute("CapabilityId", _id);
		if (!"Feature".equals(_type))  cap.setAttribute("CapabilityType", _type);
		
	// Add this Capability to the Application's internal list.
		_category.getApplication().addCapability(this);
		
	// Roles to which capability is granted execute permission are associated with this capability.
		try {
			for (Object aceObject : object.getAccessControls()) {
				if (!(aceObject instanceof AccessControlEntry))  continue;
				AccessControlEntry ace = (AccessControlEntry)aceObject;
				// An entry none of whose permissions is a granted Execute is skipped whole.
				boolean granted = false;
				for (Object permObject : ace.getPermissions()) {
					Permission perm = (Permission)permObject;
					if (perm.getName().equals("Execute") && perm.getType().equals("GRANT"))  granted = true;
				}
				if (!granted)  continue;
				for (Object identityObject : ace.getIdentities()) {
					if (!(identityObject instanceof IdentityGroup))  continue;
					IdentityGroup roleObject = (IdentityGroup)identityObject;
					if (!roleObject.getPublicType().equals("Role"))  continue;
					// Every Role group granted Execute records this capability's id, so role
					// grants can be written back later.
					Role role = Role.createAssociatedRole(_category.getApplication().getContext(), roleObject);
					role.addCapability(_id);
				}
			}
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
	}
	
/**
 * Create, update or delete the JOMA object corresponding to the XML-specified Capability.
 *
 * @throws MdException if any exception occurs in accessing the JOMA object properties
 */
	void mergeToMetadata() throws MdException {
		try {
		// Retrieve the corresponding JOMA ApplicationAction object from the existing capability map, based on ID.
			if (_category.getExistingCapabilityObjects() != null)
				_jomaObject = _category.getExistingCapabilityObjects().get(_id);
			
			
			if ("Delete".equals(_action)) {
				// The internal lists are updated whether or not the object existed, so deleting an
				// absent capability is not an error.
				if (_jomaObject != null)  deleteMetadata();
				_category.removeCapability(this);
				return;
			}
		
		// If XML capability does not exist in Metadata, create it.
			if (_jomaObject == null) {
				MdObjectStore store = _category.getJomaObject().getObjectStore();
				// The factory receives the first eight characters of the category tree's id. This
				// needs an id of at least eight characters.
				_jomaObject = (ApplicationAction)store.getFactory().createComplexMetadataObject(
						store, _name, "ApplicationAction", _category.getJomaObject().getId().substring(0, 8));
				_jomaObject.getTrees().add(_category.getJomaObject());
			}
			else {
			// If _Action="Create", leave the existing Capability unchanged.
				if ("Create".equals(_action)) {
					// "Create" only adds missing capabilities. An existing object keeps its name,
					// description, id and type.
					return;
				}
				_jomaObject.setName(_name);
				// The existing map spans the whole tree, so a capability found under another
				// category is moved to this one.
				if (_jomaObject.getTrees().get(0) != _category.getJomaObject())
					_jomaObject.getTrees().set(0, _category.getJomaObject());
			}
			_jomaObject.setDesc(_desc);
			_jomaObject.setActionIdentifier(_id);
			_jomaObject.setActionType(_type);
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
	}
	
	public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException {
		PropertyList list = new PropertyList();
		list.addProperty("Name", _name);
		list.addProperty("Desc", _desc);
		return list;
	}
	
	public void setLocalizableProperties(PropertyMap map)
			throws UnexpectedLocalizationException {
		// Only keys present in the map overwrite the value. Absent keys keep the loaded text.
		if (map.containsProperty("Name"))  _name = map.getProperty("Name");
		if (map.containsProperty("Desc"))  _desc = map.getProperty("Desc");
	}
	
	private void deleteMetadata() throws RemoteException, MdException {
		List<AccessControl> accessControls = _jomaObject.getAccessControls();
		// The list is copied because deleting an entry changes the live association while it is
		// being iterated. Only AccessControlEntry objects are removed.
		for (AccessControl accessControl : new ArrayList<AccessControl>(accessControls)) {
			if (accessControl instanceof AccessControlEntry)  accessControl.delete();
		}
		_jomaObject.delete();
	}
}

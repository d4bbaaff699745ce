package com.ralnoro.batch.appmeta;

import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.metadata.remote.AccessControl;
import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.ApplicationAction;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Internal class representing an ApplicationActions tree object, or corresponding XML element.
 * The objects in the tree excluding tree members constitute the "categories" to which capabilities belong.
 */
final class CapabilityCategory implements LocalizableProperties {
	private Application _application = null;
	private CapabilityCategory _parent = null;
	private String _name = null;
	private String _originalName = null;
	private String _desc = null;
	private String _categoryName = null;
	private String _action = null;
	private Tree _jomaObject = null;
	
	// Concurrent lists of subcategories and capabilities, plus a map of existing capability objects by ID.
	private List<CapabilityCategory> _subCategories = null;
	private List<Capability> _capabilities = null;
	private Map<String, ApplicationAction> _existingCapabilityObjects = null;
	
	private CapabilityCategory() {
		// Create empty concurrent lists for the forthcoming subcategories and capabilities.
		_subCategories = new CopyOnWriteArrayList<CapabilityCategory>();
		_capabilities = new CopyOnWriteArrayList<Capability>();
	}

	
	static CapabilityCategory create(Application app, CapabilityCategory parent) {
		CapabilityCategory category = new CapabilityCategory();
		category._application = app;
		category._parent = parent;
		return category;
	}
	
/**
 * Load the category from an XML element, via the Utility's DOM tool.
 *
 * @param xml the DOM document Element within which this CapabilityCategory is defined
 * @throws AppMetaException if the CapabilityCategory or one of its children is invalid
 */
	void loadFromXML(Element xml) throws AppMetaException {
		// The root <Capabilities> element maps to the fixed tree name and carries no Name, Desc or
		// CategoryName.
		if (xml.getTagName().equals("Capabilities")) {
			_name = "ApplicationActions";
		}
		else {
			_name = xml.getAttribute("Name");
			// The name as read is kept so tree matching in mergeToMetadata still works after
			// localization replaces _name.
			_originalName = _name;
			// trim() rejects whitespace-only names as well as empty ones.
			if (_name.trim().length() == 0)
				throw new AppMetaException("Category has blank Name attribute.");
			_desc = xml.getAttribute("Desc");
		
		// XML category's associated metadata category with matching CategoryName property or tree name will be jomaObject.
			if (xml.hasAttribute("CategoryName")) {
				// A present but empty CategoryName overrides the name. No CategoryName property is
				// then created, because createInMetadata requires a non-empty value.
				_categoryName = xml.getAttribute("CategoryName");
			}
			else {
				_categoryName = _name;
			}
		}
		_action = xml.getAttribute("_Action");
		
	// Load children under this category.
		NodeList nodes = xml.getChildNodes();
		// getChildNodes counts every child node, including text. A Delete element must therefore
		// be written empty, with no whitespace inside.
		if ("Delete".equals(_action) && nodes.getLength() > 0) {
			if (xml.getTagName().equals("Capabilities"))
				throw new AppMetaException("Capabilities cannot contain elements "
						+ "when _Action='Delete' is specified.");
			else
				throw new AppMetaException("Category \"" + _name + "\" cannot contain elements "
						+ "when _Action='Delete' is specified.");
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)  continue;
			Element element = (Element)node;
			String tagName = element.getTagName();
			if (tagName.equals("Capability")) {
				Capability capability = Capability.create(this);
				capability.loadFromXML(element);
				_capabilities.add(capability);
				// A duplicate id only logs a warning and sets the warning flag. The capability
				// stays in this category's list.
				if (!_application.addCapability(capability)) {
					_application.getContext().getLogger().warn(Message.format(RB.getResources(),
							"CapabilityCategory.DupCapability.fmt.log", capability.getId()));
					_application.getContext().declareWarning();
				}
			}
			else if (tagName.equals("Category")) {
				CapabilityCategory category = CapabilityCategory.create(_application, this);
				category.loadFromXML(element);
				_subCategories.add(category);
			}
		}
	}
	
/**
 * Load the category from a Tree object, via the JOMA interface and the Utility's DOM tool.
 *
 * @param tree the JOMA Tree object
 * @param parent the DOM Element under which to create this category's element
 * @throws MdException if any exception occurs in accessing the JOMA objects
 */
	void loadFromMetadata(Tree tree, Element parent) throws MdException {
		_jomaObject = tree;
		
	// Initialize category properties based on JOMA tree attributes.
		getObjectAttributes();
		
	// If top-level tree, add <Capabilities> element to the XML parent node.
		Element cat;
		try {
			// Only the root category has no parent, so it alone produces the <Capabilities>
			// element.
			if (_parent == null) {
				cat = parent.getOwnerDocument().createElement("Capabilities");
			}
			
		// Else, add <Category> element to the XML parent category.
			else {
				cat = parent.getOwnerDocument().createElement("Category");
				cat.setAttribute("Name", _name);
				cat.setAttribute("Desc", _desc);
				
			// Lookup corresponding CategoryName tree property, the default value of which
			// is to be associated with this xml category element's CategoryName attribute.
				Property categoryNameProperty = findCategoryNameProperty(tree);
				if (categoryNameProperty != null) {
					_categoryName = categoryNameProperty.getDefaultValue();
				}
				else {
					_categoryName = _name;
				}
				cat.setAttribute("CategoryName", _categoryName);
			}
			
		// Load XML elements under <Capabilities> or <Category> using jomaObject's hierarchy of member objects.
			
		// First load sub-categories.
			for (Tree subtree : tree.getSubTrees()) {
				CapabilityCategory subcat = CapabilityCategory.create(_application, this);
				subcat.loadFromMetadata(subtree, cat);
				_subCategories.add(subcat);
			}
			
		// Then load capabilities.
			for (Object item : tree.getMembers()) {
				if (item instanceof ApplicationAction) {
					ApplicationAction action = (ApplicationAction)item;
					Capability cap = Capability.create(this);
					// The capability is not added to _capabilities. It registers itself with the
					// application and its roles.
					cap.loadFromMetadata(action, cat);
				}
			}
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
		// The element is attached only after all its children are built. A RemoteException
		// therefore leaves the parent untouched.
		parent.appendChild(cat);
	}
	
/**
 * Initialize the members of this CapabilityCategory with attributes from corresponding metadata object.
 */
	void getObjectAttributes() {
		try {
			_name = _jomaObject.getName();
			_desc = _jomaObject.getDesc();
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
	}

	Application getApplication() { return _application; }
	CapabilityCategory getParent() { return _parent; }
	String getName() { return _name; }
	String getDesc() { return _desc; }
	Tree getJomaObject() { return _jomaObject; }
	List<CapabilityCategory> getSubCategories() { return _subCategories; }
	List<Capability> getCapabilities() { return _capabilities; }
	Map<String, ApplicationAction> getExistingCapabilityObjects() { return _existingCapabilityObjects; }

	
/**
 * Create, update or delete Tree and Property nodes corresponding to this XML-specified category and its descendants.
 *
 * @throws MdException if any exception occurs in accessing JOMA objects or applying changes to the metadata
 */
	void mergeToMetadata() throws MdException {
		try {
		// Find the corresponding JOMA Tree object.
			if (_parent == null) {
			// If application has a name, use it to construct the tree description.
				if (_application.getName() != null)
					_desc = "Capability definitions for " + _application.getName();
				else
					_desc = null;
				
			// Look up the top-level ApplicationActions tree.
				List<Tree> trees = ((SoftwareComponent)_application.getJomaObject()).getSoftwareTrees();
				for (Tree tree : trees) {
					if (!tree.getName().equals("ApplicationActions"))  continue;
					_jomaObject = tree;
					if (_desc != null) {
						if (!_jomaObject.getDesc().equals(_desc))
							_jomaObject.setDesc(_desc);
					}
					// Only the first tree named ApplicationActions is used.
					break;
				}
			
			// If _Action="Delete", delete category and descendants from metadata.
			// If not found in metadata, create it; otherwise load the existing capability objects mapping.
				if ("Delete".equals(_action)) {
					if (_jomaObject != null)  deleteMetadata(_jomaObject);
					_application.removeAllCapabilities();
					return;
				}
				if (_jomaObject == null) {
					createInMetadata();
				}
				else {
					// The id map is built only at the root and covers every nested tree.
					// Subcategories share it, so a capability is found by id wherever it currently
					// sits.
					loadExistingCapabilityObjects();
				}
							
			}
			else {
			// Look for a tree with a corresponding CategoryName property.
				for (Tree tree : _parent.getJomaObject().getSubTrees()) {
					Property categoryName = findCategoryNameProperty(tree);
					if (categoryName != null) {
						// A tree that has a CategoryName property matches only by that value. Name
						// matching is the fallback for trees without the property.
						if (!categoryName.getDefaultValue().equals(_categoryName))  continue;
						_jomaObject = tree;
					}
					else {
					// Unable to detect CategoryName property; backup strategy is matching by tree name.
						String treeName = tree.getName();
						// _originalName still matches when localization has changed _name.
						if (!treeName.equals(_name) && !treeName.equals(_originalName))  continue;
						_jomaObject = tree;
					}
					break;
				}
				
			// If _Action="Delete", delete category and descendants from metadata.
			// If not found in metadata, create it; otherwise update it unless _Action="Create".
				if ("Delete".equals(_action)) {
					if (_jomaObject != null)  deleteMetadata(_jomaObject);
					_parent.removeCategory(this);
					return;
				}
				if (_jomaObject == null) {
					createInMetadata();
				}
				else {
					// "Create" leaves an existing tree unchanged, but its children are still
					// merged below.
					if (!"Create".equals(_action))  updateInMetadata();
				}
			// Inherit mapping of existing capabilities from parent.
				_existingCapabilityObjects = _parent._existingCapabilityObjects;
			}
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
		
		// Recursively process each xml category and capability under this category.
		
		for (CapabilityCategory category : _subCategories)  category.mergeToMetadata();
		for (Capability capability : _capabilities)  capability.mergeToMetadata();
	}
	
	private void deleteMetadata(Tree categoryObject) throws RemoteException, MdException {
		
	// Delete child trees recursively.
		for (Tree subCategoryObject : new ArrayList<Tree>(categoryObject.getSubTrees())) {
			deleteMetadata(subCategoryObject);
		}
		
	// Delete member objects under the tree, with their access control entries.
		for (Root capabilityObject : new ArrayList<Root>(categoryObject.getMembers())) {
			for (AccessControl accessControl : new ArrayList<AccessControl>(capabilityObject.getAccessControls())) {
				if (accessControl instanceof AccessControlEntry)  accessControl.delete();
			}
			capabilityObject.delete();
		}
		
	// Delete Properties associated with the tree.
		for (Property property : new ArrayList<Property>(categoryObject.getProperties()))
			property.delete();
			
	// Delete access control entries on the tree.
		for (AccessControl accessControl : new ArrayList<AccessControl>(categoryObject.getAccessControls())) {
			if (accessControl instanceof AccessControlEntry)  accessControl.delete();
		}
		
	// Finally delete the tree.
		categoryObject.delete();
		
	}
		
	
/**
 * Create a category Tree and CategoryName property node in metadata, using the CapabilityCategory as a template.
 *
 * @throws RemoteException if a remote call fails
 * @throws MdException if JOMA exception occurs accessing JOMA or updating JOMA objects
 */
	void createInMetadata() throws RemoteException, MdException {
		MdObjectStore store = _application.getJomaObject().getObjectStore();
		_jomaObject = (Tree)store.getFactory().createComplexMetadataObject(
				store, _name, "Tree", _application.getJomaObject().getId().substring(0, 8));
		// The root tree is attached to the application's software component. Nested trees are
		// attached to the parent tree, which must already be merged.
		if (_parent == null)
			_jomaObject.getSoftwareComponents().add(_application.getJomaObject());
		else
			_jomaObject.setParentTree(_parent.getJomaObject());
		
	// Assign description only if one was specified.
		if (_desc != null)
			_jomaObject.setDesc(_desc);
		
	// Assign ApplicationActions tree type.
		_jomaObject.setTreeType("ApplicationActions");
		
	// Associate CategoryName property with tree.
		if (_categoryName != null && _categoryName.length() > 0)  createCategoryNameProperty();
	}
	
/**
 * Update a category Tree and CategoryName property node representing a category.
 *
 * @throws RemoteException if a remote call fails
 * @throws MdException if JOMA exception occurs accessing JOMA or updating JOMA objects
 */
	void updateInMetadata() throws RemoteException, MdException {
		
	// Update tree name and description if changed.
		if (!_jomaObject.getName().equals(_name))  _jomaObject.setName(_name);
		if (!_jomaObject.getDesc().equals(_desc))  _jomaObject.setDesc(_desc);
		
	// Create the CategoryName property node if missing; an existing one is not overwritten.
		if (_categoryName != null && _categoryName.length() > 0) {
			Property categoryName = findCategoryNameProperty(_jomaObject);
			if (categoryName == null) {
				createCategoryNameProperty();
			}
		}
	}
	
/**
 * Find and return the CategoryName property, if any, associated with the tree.
 *
 * @param category the category Tree
 * @throws RemoteException if a remote call fails
 * @throws MdException if JOMA exception occurs accessing JOMA objects
 */
	private Property findCategoryNameProperty(Tree category) throws RemoteException, MdException {
		List<Property> properties = category.getProperties();
		for (Property property : properties) {
			if (property.getPropertyName().equals("CategoryName"))
				return property;
		}
		return null;
	}
	

/**
 * Create a CategoryName Property node in metadata corresponding to a category.
 *
 * @throws RemoteException if a remote call fails
 */
	private void createCategoryNameProperty() throws RemoteException {
		MdObjectStore store = _jomaObject.getObjectStore();
		Property property = (Property)store.getFactory().createComplexMetadataObject(
				store, "Category Name", "Property", _jomaObject.getId().substring(0, 8));
		property.setAssociatedObject(_jomaObject);
		property.setPropertyName("CategoryName");
		property.setSQLType(Types.VARCHAR);
		property.setDefaultValue(_categoryName);
	}


/**
 * Find all pre-existing ApplicationAction objects in metadata under this category's tree.
 *
 * @throws MdException if JOMA exception occurs accessing JOMA objects
 */
	private void loadExistingCapabilityObjects() throws MdException {
		_existingCapabilityObjects = new HashMap<String, ApplicationAction>();
		loadExistingCapabilityObjects(_jomaObject, _existingCapabilityObjects);
	}
	
/**
 * Recursively load existing capability objects from a Tree representing a category.
 *
 * @param category a Tree representing this category
 * @param capabilities a Map of existing Capability id/object pairs
 * @throws MdException if JOMA exception occurs accessing JOMA objects
 */
	private void loadExistingCapabilityObjects(Tree category, Map<String, ApplicationAction> capabilities)
			throws MdException {
		try {
			for (CMetadata member : category.getMembers()) {
				if (!(member instanceof ApplicationAction))  continue;
				ApplicationAction capability = (ApplicationAction)member;
				// A repeated action identifier overwrites the earlier entry. Members are stored
				// before subtrees are walked, so an object in a deeper tree wins.
				capabilities.put(capability.getActionIdentifier(), capability);
			}
			
		// Recursively process all subtrees.
			for (Tree subCategory : category.getSubTrees()) {
				loadExistingCapabilityObjects(subCategory, capabilities);
			}
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
	}
	

/**
 * Deny execute permission to PUBLIC on this category's tree.
 *
 * @param iSecAdmin the connected security administrator interface
 */
	void denyPublicExecute(ISecurityAdmin iSecAdmin) {
		// With no tree, because it was never merged or was deleted, there is nothing to secure.
		if (_jomaObject == null)  return;
		// This holds a single entry that denies Execute to the PUBLIC identity group.
		String[][] authorizations = {{"IdentityGroup", "PUBLIC", "D", "Execute", ""}};
		
		ApplicationMetadataUtility context = _application.getContext();
		String id;
		try {
			id = _jomaObject.getId();
		} catch (RemoteException exc) {
			throw new UndeclaredThrowableException(exc);
		}
		String capabilityURN = "omsobj:Tree/" + id;
		if (context.isDebug()) {
			context.getLogger().debug("Deny Execute on CapabilityCategory "
					+ id + " to PUBLIC.");
		}
		try {
			iSecAdmin.SetAuthorizationsOnObj("", capabilityURN, 0, authorizations);
		} catch (Exception exc) {
			context.getLogger().error(Message.format(RB.getResources(),
					"CapabilityCategory.DenyFailed.fmt.log", id, _name));
			context.getLogger().error("  " + exc.getLocalizedMessage());
			context.declareError();
		}
	}

/**
 * Remove a capability category from the internal list of subcategories.
 *
 * @param category the category to remove
 */
	void removeCategory(CapabilityCategory category) {
		_subCategories.remove(category);
	}

/**
 * Remove a capability from the internal list of Capabilities.
 *
 * @param capability the capability to remove
 */
	void removeCapability(Capability capability) {
		_capabilities.remove(capability);
		_application.removeCapabilities(capability);
	}

	public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException {
		PropertyList list = new PropertyList();
		// The root has no Name or Desc of its own. Only its nested categories are localizable.
		if (_parent != null) {
			list.addProperty("Name", _name);
			list.addProperty("Desc", _desc);
		}
		PropertyList catList = new PropertyList();
		for (CapabilityCategory category : _subCategories)
			catList.addProperty(category.getName(), category.getLocalizableProperties());
		list.addProperty("Category", catList);
		return list;
	}
	
	public void setLocalizableProperties(PropertyMap map)
			throws UnexpectedLocalizationException {
		if (_parent != null) {
			if (map.containsProperty("Name"))  _name = map.getProperty("Name");
			if (map.containsProperty("Desc"))  _desc = map.getProperty("Desc");
		}
		
		PropertyMap catMap = map.getNestedProperties("Category");
		if (catMap != null) {
			for (CapabilityCategory category : _subCategories) {
				String propertyName = category.getName();
				// The lookup uses the subcategory's current name, which must match the key written
				// by getLocalizableProperties.
				if (catMap.containsNestedProperty(propertyName))
					category.setLocalizableProperties(catMap.getNestedProperties(propertyName));
			}
		}
	}
}

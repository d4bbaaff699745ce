/*
 * Holds one identity group, either a group or a role depending on _publicType, and syncs it with
 * the metadata store. The group is read either from XML attributes and User/UserGroup child
 * elements, or from an existing metadata IdentityGroup whose members are mirrored back into XML.
 * mergeToMetadata finds the group by name, then deletes, creates or updates it according to
 * _action, and keeps the result in the inherited _jomaObject. addExternalReferences must run after
 * that, because it returns at once while _jomaObject is null; it adds the recorded members the
 * group still lacks. The _members list is filled in the load phase and read in the member phase.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.IdentityGroup;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Person;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class GroupOrRole extends MetadataBase implements LocalizableProperties
{
	/**
	 * The PublicType the metadata group must carry. A stored group with a different type stops the
	 * merge, and the value "Role" also sets group type ROLE when the group is created.
	 */
	String         _publicType   = null;
	String         _displayName  = null;
	/**
	 * Null or an action word read from _Action. mergeToMetadata tests for "Create", "Update" and
	 * "Delete"; any other value, including null, creates a missing group or updates an existing
	 * one.
	 */
	String         _action       = null;
	      /**
	       * Wanted members as name/type pairs. They are compared ignoring case against the stored
	       * group's members in addExternalReferences.
	       */
	      List<IdentityReference> _members      = null;
	
	GroupOrRole(ApplicationMetadataUtility context, String publicType)
	{
		super(context);
		
		_publicType  = publicType;
		_members     = new ArrayList();
	}
	
	String getName()
	{
		return _name;
	}
	
	/**
	 * Name is always read, and DOM getAttribute yields an empty string when it is absent. The
	 * optional attributes are read only when present, so they stay null, which mergeToMetadata
	 * treats as "leave the stored value unchanged".
	 */
	void getCommonAttributes(Element xml)
	{
		_name                       = xml.getAttribute("Name");
		if (xml.hasAttribute("DisplayName"))
			_displayName            = xml.getAttribute("DisplayName");
		if (xml.hasAttribute("Desc"))
			_desc                   = xml.getAttribute("Desc");
		if (xml.hasAttribute("_Action"))
			_action                 = xml.getAttribute("_Action");
	}
	
	/**
	 * Only direct element children tagged exactly User or UserGroup are kept; text nodes and other
	 * tags are ignored. A repeated member is added twice.
	 */
	void processMembers(Element members)
	{
		Element element;
		Node    node;
		NodeList nodes;
		String       tagName;
		
		nodes = members.getChildNodes();
		for (int i=0;i < nodes.getLength();i++)
		{
			node = nodes.item(i);
			if (node.getNodeType() == node.ELEMENT_NODE)
			{
				element = (Element)node;
				tagName = element.getTagName();
				if (tagName.equals("User") || tagName.equals("UserGroup"))
					_members.add(new IdentityReference(element.getAttribute("Name"), tagName));
			}
		}
	}
	
	/**
	 * Records each User/UserGroup member of the stored group. It also appends a matching element,
	 * named by the type and carrying a Name attribute, to membersElement, which is the same shape
	 * processMembers reads back. RemoteException is rethrown unchecked.
	 */
	void loadMembersFromMetadata(IdentityGroup group, Element membersElement) throws DOMException, MdException
	{
		Identity identity;
		Element  memberElement;
		
		try
		{
			for (Iterator i=group.getMemberIdentities().iterator();i.hasNext();)
			{
				identity = ((Identity)i.next());
				if (identity.getPublicType().equals("User") || identity.getPublicType().equals("UserGroup"))
				{
					_members.add(new IdentityReference(identity.getName(), identity.getPublicType()));
					memberElement = _context.sourceDocument.createElement(identity.getPublicType());
					memberElement.setAttribute("Name", identity.getName());
					membersElement.appendChild(memberElement);
				}
			}
		}
		catch (RemoteException e)
		{
			throw new UndeclaredThrowableException(e);
		}
	}

	
	class IdentityReference
	{
		String _name        = null;
		String _type        = null;
		
		IdentityReference(String name, String type)
		{
			_name    = name;
			_type    = type;
		}
		
		/**
		 * Both parts are compared ignoring case, so ("ADMINS", "usergroup") matches a reference
		 * built as ("Admins", "UserGroup").
		 */
		boolean matches(String name, String type)
		{
			return (name.equalsIgnoreCase(_name) && type.equalsIgnoreCase(_type));
		}
	}

	
    /**
     * On a type mismatch, an Update of a missing group, or a Create of an existing group, it
     * returns before setting _jomaObject. In each of those cases the later member pass does
     * nothing.
     */
    void mergeToMetadata(MdObjectStore store) throws RemoteException, MdException
    {
		MdOMIUtil   omiUtil;
		IdentityGroup  identity;
		List<?> objects;
		String objType;
		
		identity = null;
		
		omiUtil = store.getFactory().getOMIUtil();

		// An empty name skips the lookup, so the group is treated as absent, as is a name that
		// cannot be quoted for the search.
		String nameLiteral = Role.searchLiteral(_name);
		if (_name.length() > 0 && nameLiteral != null)
		{
			objects  = omiUtil.getMetadataObjectsSubset(store, omiUtil.getFoundationReposID(), "IdentityGroup", 8584, "<XMLSelect search=\"IdentityGroup[@Name=" + nameLiteral +"]\"/>");
			// If several groups share the name, only the first returned object is used.
			if (objects.size() >= 1)
			{
				identity = (IdentityGroup)objects.get(0);
				if (!identity.getPublicType().equals(_publicType))
				{
					objType = identity.getPublicType();
					// An empty stored public type is reported in the log as IdentityGroup.
					if (objType.length() == 0)
						objType = "IdentityGroup";
							
					_context.getLogger().error(Message.format(RB.getResources(), "GroupOrRole.IdentityTypeMismatch.fmt.log", new Object[] {_publicType, _name, objType}));
					_context.declareError();
				
					return;
				}
			}
		}
		
		// Delete removes the group only if it was found, and never creates one.
		if ("Delete".equals(_action))
		{
			if (identity != null)
				identity.delete();
			
			return;
		}
		
		if (identity == null)
		{
			if ("Update".equals(_action))
			{
				_context.getLogger().warn(Message.format(RB.getResources(), "GroupOrRole.IdentityGroupNotFound.fmt.log", new Object[] {_publicType, _name}));
				_context.declareWarning();
				return;
			}
			// A new group's display name falls back to its own name when none was given, and the
			// fallback is stored back into _displayName.
			identity = (IdentityGroup)store.getFactory().createComplexMetadataObject(store, _name, "IdentityGroup", omiUtil.getFoundationReposID().substring(9));
			if (_desc != null)
				identity.setDesc(_desc);
			if (_displayName == null)
				_displayName = _name;
			identity.setDisplayName(_displayName);
            identity.setPublicType(_publicType);
            identity.setUsageVersion(1000000);
            if (_publicType.equals("Role"))
            	identity.setGroupType("ROLE");
            _context.getLogger().info(Message.format(RB.getResources(), "GroupOrRole.IdentityGroupCreate.fmt.log", new Object[] {_publicType, _name}));
		}
		else
		{
			if ("Create".equals(_action))
				return;
			
			// Only values that were given and differ from the stored ones are written.
			if (_desc != null && !identity.getDesc().equals(_desc))
				identity.setDesc(_desc);
			if (_displayName != null && !identity.getDisplayName().equals(_displayName))
				identity.setDisplayName(_displayName);
			_context.getLogger().info(Message.format(RB.getResources(), "GroupOrRole.IdentityGroupUpdate.fmt.log", new Object[] {_publicType, _name}));
		}

		_jomaObject = identity;
    }


    /**
     * Adds the wanted members to the group that mergeToMetadata left in _jomaObject.
     */
    void addExternalReferences() throws MdException
    {
    	MdOMIUtil     omiUtil;
    	IdentityGroup identityGroup;
    	Object        member;
    	AssociationList     members;
    	List<?>          identities;
    	List<IdentityReference> membersCopy;
    	IdentityReference       memberRef;
    	String            objectType;
    	UserGroup         desiredUserGroup;

		if (_jomaObject == null)
			return;
		
		try
		{
	    	omiUtil       = _jomaObject.getObjectStore().getFactory().getOMIUtil();
	    	identityGroup = (IdentityGroup)_jomaObject;
	    	// Works on a copy so that members already present can be struck off without changing
	    	// _members.
	    	membersCopy   = new ArrayList(_members);
	    	members       = identityGroup.getMemberIdentities();
	    	
	    	// For an existing group, each current member strikes at most one matching reference. A
	    	// Person is compared as User and an IdentityGroup as UserGroup. Breaking right after
	    	// the remove keeps the iterator from being used on the changed list.
	    	if (identityGroup.isNewObject() == false)
	    	{
    	    	for (Iterator i=members.iterator();i.hasNext();)
    	    	{
    	    		member = i.next();
    	    		
    	    		for (Iterator j=membersCopy.iterator();j.hasNext();)
    	    		{
    	    			memberRef = (IdentityReference)j.next();
    	    			if (((member instanceof Person) && memberRef.matches(((Person)member).getName(), "User")) || (((member instanceof IdentityGroup) && memberRef.matches(((IdentityGroup)member).getName(), "UserGroup"))))
    	    			{
    	    				membersCopy.remove(memberRef);
    	    				break;
    	    			}
    	    		}
    	    	}
	    	}

	    	for (Iterator j=membersCopy.iterator();j.hasNext();)
			{
				memberRef = (IdentityReference)j.next();
	    		// User looks up Person objects; every other type, which here means UserGroup,
	    		// looks up IdentityGroup.
	    		if (memberRef._type.equalsIgnoreCase("User"))
	    			objectType = "Person";
	    		else
	    			objectType = "IdentityGroup";
	    		
	    		String nameLiteral = Role.searchLiteral(memberRef._name);
	    		// A name that cannot be quoted skips the search and counts as zero matches.
	    		identities = nameLiteral == null ? new ArrayList<Object>() : omiUtil.getMetadataObjectsSubset(_jomaObject.getObjectStore(), omiUtil.getFoundationReposID(), objectType, 8584, "<XMLSelect search=\"*[@Name=" + nameLiteral +"]\"/>");
	    		// Exactly one match is added. Two or more matches add nothing and log nothing.
	    		if (identities.size() == 1)
	    		{
	    			members.add(identities.get(0));
	    		}
	    		else if (identities.size() == 0)
	    		{
	    			// With no stored match, the member is looked up among the groups defined in
	    			// this run. If that group's own merge set no metadata object, the result is an
	    			// error; if no such group is defined, the result is a warning.
	    			desiredUserGroup = _context.getGroups().get(memberRef._name);
	    			if (desiredUserGroup != null)
	    			{
	    				if (desiredUserGroup.getJomaObject() != null)
	    					members.add(desiredUserGroup.getJomaObject());
	    				else
	    				{
	    					_context.getLogger().error(Message.format(RB.getResources(), "GroupOrRole.RefNotCreated.fmt.log", new Object[] {memberRef._type, memberRef._name, _publicType, _name}));
	    					_context.declareError();
	    				}
	    			}
	    			else
	    			{
    					_context.getLogger().warn(Message.format(RB.getResources(), "GroupOrRole.MemberNotFound.fmt.log", new Object[] {memberRef._type, memberRef._name, _publicType, _name}));
    					_context.declareWarning();
	    			}
	    		}
			}
		}
		catch (RemoteException e)
		{
			throw new UndeclaredThrowableException(e);
		}

	}

	/**
	 * Lists only the fields that are set, under the same keys setLocalizableProperties reads.
	 */
	public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException
	{
		PropertyList list;
		
		list = new PropertyList();
		
		if (_displayName != null)
			list.addProperty("DisplayName", _displayName);
		if (_desc != null)
			list.addProperty("Desc", _desc);
		
		return list;
	}

	/**
	 * Overwrites only the keys present in the map, and leaves the others as they are.
	 */
	public void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException
	{
		if (map.containsProperty("DisplayName"))
			_displayName = map.getProperty("DisplayName");
		if (map.containsProperty("Desc"))
			_desc = map.getProperty("Desc");
	}

}

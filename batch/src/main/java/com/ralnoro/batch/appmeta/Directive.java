package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.ServiceComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Class Directive represents the base class for either a URL or REF type of
 * directive.
 */
abstract class Directive extends MetadataBase
                         implements LocalizableProperties
{
   /**
    * The directives object to which this Directive is linked in a collection.
    */
   protected Directives _directives = null;
    
   /**
    * A public attribute (true/false) for the Directive.
    */
   protected boolean _public = false;
   
   /**
    * A LogonTarget attribute (true/false) for the Directive.
    */
   protected boolean _logonTarget = false;
   
   /**
    * An Admin attribute (true/false) for the Directive.
    */
   protected boolean _admin = false;
   
   /**
    * Indicates whether the Directive should be created, merged, or deleted when
    * added to metadata.
    */
   protected String _action = null;
   
   /**
    * A metadata property which indicates the type of directive.
    */
   protected Property _typeProperty = null;

   /**
    * A metadata PropertySet which holds various Directive attributes.
    */
   protected PropertySet _directivePropertySet = null;
   
   /**
    * Constructor.
    * @param directives The directives object to which this Directive is linked
    *                   in a collection.
    */
   protected Directive(final Directives directives)
   {
      super(directives.getApplication().getContext());

   }
   
   /**
    * Get the owning Directives object.
    * @return The Directives object.
    */
   Directives getDirectives()
   {
      return _directives;
   }
   
   /**
    * Get whether or not this directive is public.
    * @return True=public.
    */
   boolean isPublic()
   {
      return _public;
   }
   
   /**
    * Get whether or not this directive is the logon target.
    * @return True=logon target.
    */
   boolean isLogonTarget()
   {
      return _logonTarget;
   }
   
   /**
    * Get whether or not this directive is an admin directive.
    * @return True=admin.
    */
   boolean isAdmin()
   {
      return _admin;
   }
   
   /**
    * Get subclass-independent attributes from an XML element.
    * @param xml The XML element from which to get attributes.
    */
   protected void getCommonAttributes(final Element xml)
   {
      _action = xml.getAttribute("_Action");
      _desc = xml.getAttribute("Desc");
      final String isPublic = xml.getAttribute("Public");
      // The flags can only be switched on: "true" in any letter case sets them, and any other
      // value, including a missing attribute, leaves them as they are.
      if (isPublic.equalsIgnoreCase("true"))
         _public = true;
      final String isLogonTarget = xml.getAttribute("LogonTarget");
      if (isLogonTarget.equalsIgnoreCase("true"))
         _logonTarget = true;
      final String isAdmin = xml.getAttribute("Admin");
      if (isAdmin.equalsIgnoreCase("true"))
         _admin = true;
      // Keywords are read along with the other attributes shared by both directive kinds.
      loadKeywordsFromXML(xml);
   }
   
   /**
    * Load the Directive from a ServiceComponent which serves as the underlying
    * metadata representation of the Directive, as well as any relevant
    * settings.
    * @param directive The metadata object to load from.
    * @param parent The XML producer Element to write to, which should be the
    *               parent Directives Element in the output XML document.
    */
   abstract void loadFromMetadata(final ServiceComponent directive,
                                  final Element parent)
      throws MdException;
   
   /**
    * Merge the attributes from this object to a ServiceComponent which serves
    * as the underlying metadata object representing this Directive.
    */
   abstract void mergeToMetadata()
      throws MdException;
   
   /**
    * Get the common object attributes from the associated metadata object.
    */
   protected void getCommonObjectAttributes()
      throws MdException
   {
      try
      {
         _name = _jomaObject.getName();
         _desc = _jomaObject.getDesc();
         Collection<?> properties = _jomaObject.getProperties();
         Iterator<?> piter = properties.iterator();
         while (piter.hasNext())
         {
            final Property property = (Property)piter.next();
            // Flags are found by Property Name, and their values are compared case-insensitively.
            // Nothing here resets a flag to false.
            if (property.getName().equals("Public"))
            {
               if (property.getDefaultValue().equalsIgnoreCase("true"))
                  _public = true;
            }
            else if (property.getName().equals("LogonTarget"))
            {
               if (property.getDefaultValue().equalsIgnoreCase("true"))
                  _logonTarget = true;
            }
            else if (property.getName().equals("Admin"))
            {
               if (property.getDefaultValue().equalsIgnoreCase("true"))
                  _admin = true;
            }
         }
         Collection<?> propertySets = _jomaObject.getPropertySets();
         Iterator<?> psiter = propertySets.iterator();
         while (psiter.hasNext())
         {
            final PropertySet propertySet = (PropertySet)psiter.next();
            // Only the first PropertySet named "Directive" is kept; the subclasses read their
            // settings from it.
            if (propertySet.getName().equals("Directive"))
            {
               _directivePropertySet = propertySet;
               break;
            }
         }
      }
      catch (RemoteException e)
      {
         throw new UndeclaredThrowableException(e);
      }
   }

   /**
    * Set the default directive attributes on an XML producer Element as
    * attributes.
    * @param directive The XML producer Element.
    */
   protected void setCommonObjectAttributes(final Element directive)
   {
      directive.setAttribute("Name", _name);
      // Name is always written. Desc and the flags are written only when set, so a reload sees the
      // same defaults.
      if (_desc != null && _desc.length() > 0)
         directive.setAttribute("Desc", _desc);
      if (_public)
         directive.setAttribute("Public", "true");
      if (_logonTarget)
         directive.setAttribute("LogonTarget", "true");
      if (_admin)
         directive.setAttribute("Admin", "true");
   }
   
   /**
    * Merge the base attributes for the Directive to the Directives Tree.
    * @return True if this is the last step required (i.e., a Delete was
    *         requested).
    */
   boolean mergeToMetadataBase()
      throws MdException
   {
      try
      {
         final Tree directivesObject = _directives.getJomaObject();
         final Collection<?> members = directivesObject.getMembers();
         Iterator<?> iter = members.iterator();
         while (iter.hasNext())
         {
            Object member = iter.next();
            // A Tree can hold members of other types, and those are skipped.
            if (!(member instanceof ServiceComponent))
               continue;
            final ServiceComponent directive = (ServiceComponent)member;
            // Both the name and the class identifier must match. The identifier is the one set
            // further down, so a directive merged earlier is found again.
            if (directive.getName().equals(_name) &&
                directive.getClassIdentifier().equals(
                   "com.ralnoro.framework.directives.client.Directive"))
            {
               _jomaObject = directive;
               break;
            }
         }
         
         final MdObjectStore store = directivesObject.getObjectStore();
         // The repository id is the first eight characters of the Tree's id. New objects get the
         // same repository prefix as the tree.
         final String reposId = directivesObject.getId().substring(0,8);
         ServiceComponent directive = (ServiceComponent)_jomaObject;
         // Contained Properties and PropertySets are removed before the component itself. A Delete
         // reports true even when no matching directive exists.
         if ("Delete".equals(_action))
         {
            if (directive != null)
            {
               deleteContainedObjects();
               directive.delete();
            }
            return true;
         }
         
         // A new component is joined to the Directives tree. An existing one with action "Create"
         // ends the merge unchanged. Any other action clears its contents, which are rebuilt
         // below.
         if (directive == null)
         {
            directive = (ServiceComponent)store.getFactory().
               createComplexMetadataObject(store,
                                           _name,
                                           "ServiceComponent",
                                           reposId);
            directive.getTrees().add(directivesObject);
            _jomaObject = directive;
         }
         else if ("Create".equals(_action))
            return true;
         else
            deleteContainedObjects();
         
         directive.setDesc(_desc);
         directive.setClassIdentifier(
            "com.ralnoro.framework.directives.client.Directive");
         
         // No default value is set here. Directives.loadFromMetadata chooses URL or REF from this
         // property's default value, so a directive whose Type has no recognised value isn't
         // loaded back.
         _typeProperty = (Property)store.getFactory().
            createComplexMetadataObject(store, "Type", "Property",
                                        reposId);
         _typeProperty.setPropertyName("Type");
         _typeProperty.setSQLType(Types.VARCHAR);
         _typeProperty.setAssociatedObject(directive);
         
         // Flag properties are created only when true. Their absence reads back as false in
         // getCommonObjectAttributes.
         if (_public)
         {
            final Property property = (Property)store.getFactory().
               createComplexMetadataObject(store, "Public", "Property",
                                           reposId);
            property.setPropertyName("Public");
            property.setSQLType(Types.VARCHAR);
            property.setDefaultValue("true");
            property.setAssociatedObject(directive);
         }
         if (_logonTarget)
         {
            final Property property = (Property)store.getFactory().
               createComplexMetadataObject(store, "LogonTarget", "Property",
                                           reposId);
            property.setPropertyName("LogonTarget");
            property.setSQLType(Types.VARCHAR);
            property.setDefaultValue("true");
            property.setAssociatedObject(directive);
         }
         if (_admin)
         {
            final Property property = (Property)store.getFactory().
               createComplexMetadataObject(store, "Admin", "Property",
                                           reposId);
            property.setPropertyName("Admin");
            property.setSQLType(Types.VARCHAR);
            property.setDefaultValue("true");
            property.setAssociatedObject(directive);
         }
         
         // A Directive PropertySet is created only when none is held from
         // getCommonObjectAttributes.
         if (_directivePropertySet == null)
         {
            _directivePropertySet = (PropertySet)store.getFactory().
               createComplexMetadataObject(store, "Directive",
                                           "PropertySet", reposId);
            _directivePropertySet.setPropertySetName("Directive");
            _directivePropertySet.setOwningObject(directive);
         }
      }
      catch (RemoteException e)
      {
         throw new UndeclaredThrowableException(e);
      }
      // Keywords are merged after the directive object exists, and only when this is not a Delete
      // or an unchanged Create.
      mergeKeywordMetadata();
      return false;
   }

   /**
    * Delete property associations to this directive.
    */
   private void deleteContainedObjects()
      throws MdException
   {
      try
      {
         // The collection is copied first so that deleting doesn't alter the collection being
         // iterated.
         List<?> properties = new ArrayList<Property>(_jomaObject.getProperties());
         Iterator<?> iter = properties.iterator();
         while (iter.hasNext())
         {
            final Property property = (Property)iter.next();
            property.delete();
         }
         
         List<?> propertySets = new ArrayList<PropertySet>(_jomaObject.getPropertySets());
         iter = propertySets.iterator();
         while (iter.hasNext())
         {
            final PropertySet propertySet = (PropertySet)iter.next();
            // Each set's properties are deleted before the set itself.
            properties = new ArrayList<Property>(propertySet.getSetProperties());
            Iterator<?> setPropertyIter = properties.iterator();
            while (setPropertyIter.hasNext())
            {
               final Property property = (Property)setPropertyIter.next();
               property.delete();
            }
            propertySet.delete();
         }
         // A held Directive set was deleted with the others, so mergeToMetadataBase makes a new one.
         _directivePropertySet = null;
      }
      catch (RemoteException e)
      {
         throw new UndeclaredThrowableException(e);
      }
   }
   
   /*---- LocalizableProperties interface methods ----*/
   public PropertyList getLocalizableProperties()
   throws UnexpectedLocalizationException
   {
      final PropertyList list = new PropertyList();
      list.addProperty("Desc", _desc);
      // Keyword texts sit beside Desc in the same list.
      addLocalizableKeywordProperties(list);
      return list;
   }
   
   public void setLocalizableProperties(final PropertyMap map)
   throws UnexpectedLocalizationException
   {
      if (map.containsProperty("Desc"))
         _desc = map.getProperty("Desc");
      // Keyword texts are updated from the same map as Desc.
      setLocalizableKeywordProperties(map);
   }
}

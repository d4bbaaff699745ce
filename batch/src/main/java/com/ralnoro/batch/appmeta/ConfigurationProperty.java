package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Class ConfigurationProperty represents one Properties Element within
 * the Properties Element of a Status Configuration.
 */
final class ConfigurationProperty extends MetadataBase
                                  implements LocalizableProperties
{
   /**
    * The metadata property name.
    */
   private String _propertyName = null;
   
   /**
    * The metadata default value.
    */
   private String _value = null;
   
   /**
    * A flag indicating whether or not the property is required.
    */
   private int _isRequired = 0;
   
   /**
    * A flag indicating whether or not the property can be updated.
    */
   private int _isUpdateable = 0;
   
   /**
    * The metadata IsVisible flag of the property.
    */
   private int _isVisible = 0;
   
   /**
    * The Configuration Element for which this Property is part of a Properties
    * collection.
    */
   private Configuration _parent = null;
   
   /**
    * Indicates whether the Property should be created, merged, or deleted when
    * added to metadata.
    */
   private String _action = null;
   
   /**
    * Private constructor.
    * @param parent The Configuration Element for which this Property is part of
    *               a Properties collection.
    */
   private ConfigurationProperty(final Configuration parent)
   {
      // The context is taken from the owning Configuration, so a property always shares its
      // parent's context.
      super(parent.getContext());
      _parent = parent;
   }
   
   /**
    * Creator.
    * @param parent The Configuration that owns the PropertySet that owns this
    *               Property.
    */
   static ConfigurationProperty create(final Configuration parent)
   {
      return new ConfigurationProperty(parent);
   }
   
   /**
    * Load the Property Element from a status XML document.
    * @param xml The Element to load.
    */
   void loadFromXML(final Element xml) throws AppMetaException
   {
      _name = xml.getAttribute("Name");
      _propertyName = xml.getAttribute("PropertyName");
      // DOM getAttribute returns an empty string for a missing attribute, so an absent or empty
      // PropertyName falls back to Name.
      if (_propertyName == null || _propertyName.length() == 0)
         _propertyName = _name;
      // "Delete" removes the metadata property, "Create" only adds one that doesn't exist yet, and
      // any other value, including empty, creates or updates it.
      _action = xml.getAttribute("_Action");
      _desc = xml.getAttribute("Desc");
      _value = xml.getAttribute("Value");
      
      // Each flag keeps 0 when its attribute is missing or empty; a non-numeric value throws
      // NumberFormatException out of this method rather than AppMetaException.
      if (xml.hasAttribute("IsRequired"))
      {
         final String isRequired = xml.getAttribute("IsRequired");
         if (isRequired.length() > 0)
            _isRequired = Integer.parseInt(isRequired);
      }
      if (xml.hasAttribute("IsUpdateable"))
      {
         final String isUpdateable = xml.getAttribute("IsUpdateable");
         if (isUpdateable.length() > 0)
            _isUpdateable = Integer.parseInt(isUpdateable);
      }
      if (xml.hasAttribute("IsVisible"))
      {
         final String isVisible = xml.getAttribute("IsVisible");
         if (isVisible.length() > 0)
            _isVisible = Integer.parseInt(isVisible);
      }
      
      // Because of the fallback above, PropertyName is empty only when Name is too, so a Delete
      // needs just one of them. Every other action needs Name because it becomes the metadata
      // object's name.
      if ("Delete".equals(_action))
      {  
         if ((_name == null || _name.length() == 0) &&
             (_propertyName == null || _propertyName.length() == 0))
            throw new AppMetaException(
               "PropertyName or Name must be specified for Property elements to be deleted.");
      }
      else if (_name == null || _name.length() == 0)
         throw new AppMetaException(
            "Name must be specified for Property elements.");
   }
   
   /**
    * Load the Property Element from a Metadata Property and write any relevant
    * settings to the XML producer Element.
    * @param property The Property to load from Metadata.
    * @param parent The XML producer Element to write to, which should be the
    *               Properties Element for the Status or Configuration.
    */
   void loadFromMetadata(final Property property, final Element parent)
   {
      try
      {
         // This must be set before getObjectAttributes, which reads from _jomaObject.
         _jomaObject = property;
         getObjectAttributes();
         _isRequired = property.getIsRequired();
         _isUpdateable = property.getIsUpdateable();
         _isVisible = property.getIsVisible();
      }
      catch (RemoteException e)
      {
         // RemoteException is wrapped unchecked because this method declares no exceptions.
         throw new UndeclaredThrowableException(e);
      }
      
      final Element propertyElement = parent.getOwnerDocument().createElement("Property");
      parent.appendChild(propertyElement);
      propertyElement.setAttribute("Name", _name);
      propertyElement.setAttribute("Desc", _desc);
      // PropertyName is written only when it differs from Name, since loadFromXML restores it from
      // Name when absent.
      if (!_propertyName.equals(_name))
         propertyElement.setAttribute("PropertyName", _propertyName);
      propertyElement.setAttribute("Value", _value);
      // Only positive flags are written; an omitted flag reloads as 0.
      if (_isRequired > 0)
         propertyElement.setAttribute("IsRequired", Integer.toString(_isRequired));
      if (_isUpdateable > 0)
         propertyElement.setAttribute("IsUpdateable", Integer.toString(_isUpdateable));
      if (_isVisible > 0)
         propertyElement.setAttribute("IsVisible", Integer.toString(_isVisible));
   }
   
   /**
    * Get attributes from the metadata object.
    */
   private void getObjectAttributes()
   {
      final Property prop = (Property)_jomaObject;
      try
      {
         _name = prop.getName();
         _desc = prop.getDesc();
         _propertyName = prop.getPropertyName();
         _value = prop.getDefaultValue();
      }
      catch (RemoteException e)
      {
         throw new UndeclaredThrowableException(e);
      }
   }
   
   /**
    * Merge the attributes from this object to the metadata property within
    * the parent PropertySet.
    */
   void mergeToMetadata() throws MdException
   {
      try
      {
         // Matching is by PropertyName, not Name, and the first match wins.
         final PropertySet parentObject = (PropertySet)_parent.getJomaObject();
         final Collection<?> properties = parentObject.getSetProperties();
         Iterator<?> iter = properties.iterator();
         while (iter.hasNext())
         {
            Property property = (Property)iter.next();
            if (property.getPropertyName().equals(_propertyName))
            {
               _jomaObject = property;
               break;
            }
         }
         
         // Deleting a property that isn't in the set does nothing.
         if ("Delete".equals(_action))
         {
            if (_jomaObject != null)
               _jomaObject.delete();
            return;
         }
         
         // An existing property with action "Create" is left untouched. Otherwise it is renamed
         // and all fields are overwritten. A missing one is created and attached to the
         // PropertySet first.
         Property property = (Property)_jomaObject;
         if (property == null)
         {
            final MdObjectStore store = parentObject.getObjectStore();
            // The new Property gets the first eight characters of the PropertySet's id as its
            // repository id. For example, parent id "A5B2C3D4.AB000001" gives "A5B2C3D4".
            final String reposId = parentObject.getId().substring(0,8);
            property = (Property)store.getFactory().
               createComplexMetadataObject(store,
                                           _name,
                                           "Property",
                                           reposId);
            property.setAssociatedPropertySet(parentObject);
            _jomaObject = property;
         }
         else if ("Create".equals(_action))
            return;
         else
            property.setName(_name);
         
         property.setDesc(_desc);
         property.setPropertyName(_propertyName);
         property.setDefaultValue(_value);
         // The value is always stored as a string, so the SQL type is always VARCHAR.
         property.setSQLType(Types.VARCHAR);
         property.setIsRequired(_isRequired);
         property.setIsUpdateable(_isUpdateable);
         property.setIsVisible(_isVisible);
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
      return list;
   }
   
   public void setLocalizableProperties(final PropertyMap map)
   throws UnexpectedLocalizationException
   {
      // Desc is replaced only when the map carries it, so untranslated text is kept.
      if (map.containsProperty("Desc"))
         _desc = map.getProperty("Desc");
   }
}

package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.PromptGroup;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides methods for working with the application configuration properties and prompts.
 */
final class Configuration extends MetadataBase
                          implements MultiLocaleProperties
{
    /**
     * The parent supplies both the context and the JOMA object under which the property set and
     * the prompt groups are looked up.
     */
    private ConfigurableObject _parent = null;
    private List<ConfigurationProperty> _properties = null;
    /**
     * These stay null when no matching element or prompt group was loaded. Every use below checks
     * for null first.
     */
    private ConfigurationPrompts _prompts = null;
    private ConfigurationPrompts _preferences = null;

    /**
     * Private constructor, use create method.
     */
    private Configuration(ApplicationMetadataUtility context)
    {
        super(context);
        // This list is always non-null, so the merge and localization loops need no null check.
        _properties = new ArrayList<ConfigurationProperty>();
    }

    /**
     * Creates a new Configuration object for the given configurable parent.
     */
    static Configuration create(ConfigurableObject parent)
    {
        Configuration configuration = new Configuration(parent.getContext());
        configuration._parent = parent;
        // This must equal ConfigurationPrompts.CONFIG_PROMPTS_NAME. mergeToMetadata finds an
        // existing set by that constant but names a new set with _name, so if the two differed,
        // each merge would add another PropertySet.
        configuration._name = "Application Configuration";
        return configuration;
    }

    ConfigurableObject getParent()
    {
        return _parent;
    }

    /**
     * Parses the input DOM Element and populates this object with appropriate data.
     */
    void loadFromXML(Element xml) throws AppMetaException
    {
        // Read attributes
        _desc = xml.getAttribute("Desc");
        // Parse child nodes
        NodeList nodes = xml.getChildNodes();
        // Only element children count; text, comments and unknown tags are skipped. Properties
        // keep document order and duplicates are all kept. A second Prompts/PromptGroup or
        // Preferences element replaces the first.
        for(int i=0; i<nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)node;
                String tagName = element.getTagName();
                if(tagName.equals("Property"))
                {
                    ConfigurationProperty property = ConfigurationProperty.create(this);
                    property.loadFromXML(element);
                    _properties.add(property);
                }
                else if(tagName.equals("PromptGroup") || tagName.equals("Prompts"))
                {
                    // A bare PromptGroup and a Prompts wrapper both feed _prompts.
                    // ConfigurationPrompts tells the two forms apart by tag name.
                    _prompts = ConfigurationPrompts.create(this);
                    _prompts.loadFromXML(element);
                }
                else if(tagName.equals("Preferences"))
                {
                    _preferences = ConfigurationPrompts.create(this);
                    _preferences.loadFromXML(element);
                }
            }
        }
    }

    /**
     * Reads the input PropertySet and populates this object with appropriate data.
     */
    void loadFromMetadata(PropertySet set, Element parent) throws MdException
    {
        _jomaObject = set;
        // Create configuration element
        Element cfg = parent.getOwnerDocument().createElement("Configuration");
        // The element is appended before loading so that the property and prompt objects can add
        // their own elements to it. It is removed again below if nothing was added.
        parent.appendChild(cfg);
        // Load properties and prompts
        try
        {
            AssociationList properties = set.getSetProperties();
            for(Object item : properties)
            {
                Property prop = (Property)item;
                ConfigurationProperty property = ConfigurationProperty.create(this);
                property.loadFromMetadata(prop, cfg);
                _properties.add(property);
            }
            // Prompt groups hang off the parent's object, not off the property set. Only
            // PromptGroup items whose name matches one of the two constants exactly are loaded;
            // the others are ignored.
            AssociationList prompts = _parent.getJomaObject().getPrompts();
            for(Object item : prompts)
            {
                if(item instanceof PromptGroup)
                {
                    PromptGroup promptDef = (PromptGroup)item;
                    if(promptDef.getName().equals(ConfigurationPrompts.CONFIG_PROMPTS_NAME))
                    {
                        _prompts = ConfigurationPrompts.create(this);
                        _prompts.loadFromMetadata(promptDef, cfg);
                    }
                    else if(promptDef.getName().equals(ConfigurationPrompts.PREF_PROMPTS_NAME))
                    {
                        _preferences = ConfigurationPrompts.create(this);
                        _preferences.loadFromMetadata(promptDef, cfg);                            
                    }
                }
            }
        }
        catch(RemoteException ex)
        {
            // The method declares only MdException, so remote failures are passed on unchecked.
            throw new UndeclaredThrowableException(ex);
        }
        // Client does not want Configuration object if not config or prompts parsed
        if(cfg.getFirstChild() == null)
        {
            parent.removeChild(cfg);
        }
    }

    /**
     * Merges the contents of this object with the application object
     * represented by the parent ConfigurableObject.
     */
    void mergeToMetadata() throws MdException
    {
        PropertySet set = null;
        try
        {
            // Try to load existing PropertySet
            AssociationList sets = _parent.getJomaObject().getPropertySets();
            for(Object item : sets)
            {
                // set is reset after each non-matching item, so a failed search leaves it null
                // rather than holding the last set seen.
                set = (PropertySet)item;
                if(set.getName().equals(ConfigurationPrompts.CONFIG_PROMPTS_NAME))
                {
                    _jomaObject = set;
                    break;
                }
                set = null;
            }
            // Create new PropertySet
            if(_jomaObject == null)
            {
                // A new set is created only when neither this search nor an earlier
                // loadFromMetadata has set _jomaObject.
                MdObjectStore store = _parent.getJomaObject().getObjectStore();
                // The first eight characters of the parent's id are passed, the same prefix
                // ConfigurationPrompts uses as reposId. An id shorter than eight characters throws
                // StringIndexOutOfBoundsException.
                set = (PropertySet)store.getFactory().createComplexMetadataObject(store, _name, "PropertySet", _parent.getJomaObject().getId().substring(0,8));
                set.setPropertySetName(_name);
                set.setDesc(_desc);
                set.setOwningObject(_parent.getJomaObject());
                _jomaObject = set;
            }
        }
        catch(RemoteException ex)
        {
            throw new UndeclaredThrowableException(ex);
        }
        // Merge properties and prompts
        for(ConfigurationProperty property : _properties)
        {
            // Properties merge only after _jomaObject refers to an existing or newly created set.
            property.mergeToMetadata();
        }
        if(_prompts != null)
        {
            _prompts.mergeToMetadata();
        }
        if(_preferences != null)
        {
            _preferences.mergeToMetadata();
        }
    }

    // ==================================
    // === Implementation of MultiLocaleProperties ===
    // ==================================

    private final String PROPERTIES_KEY     = "Properties";
    private final String PROMPTS_KEY        = "Prompts";
    private final String PREFERENCES_KEY    = "Preferences";
    
    /**
     * Returns a PropertyList of the localizable properties and their values for this object.
     * This includes all configuration properties and associated prompt properties.
     */
    public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException
    {
        PropertyList list = new PropertyList();
        // Properties
        PropertyList propList = new PropertyList();
        // Each property is nested under its own name. setLocalizableProperties uses that name to
        // find the property again. The Properties entry is added even when the list is empty.
        for(ConfigurationProperty property : _properties)
        {
            propList.addProperty(property.getName(), property.getLocalizableProperties());
        }
        list.addProperty(PROPERTIES_KEY,propList);
        // Prompts
        if(_prompts != null)
        {
            list.addProperty(PROMPTS_KEY, _prompts.getLocalizableProperties());
        }
        if(_preferences != null)
        {
            list.addProperty(PREFERENCES_KEY, _preferences.getLocalizableProperties());
        }
        return list;
    }

    /**
     * Sets the localizable properties of this object to the values in 
     * the provided PropertyMap object.
     */
    public void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException
    {
        // Properties
        if(map.containsNestedProperty(PROPERTIES_KEY))
        {
            PropertyMap propMap = map.getNestedProperties(PROPERTIES_KEY);
            // Properties missing from the map keep their values. Map entries that match no
            // property are ignored.
            for(ConfigurationProperty property : _properties)
            {
                String propertyName = property.getName();
                if(propMap.containsNestedProperty(propertyName))
                {
                    property.setLocalizableProperties(propMap.getNestedProperties(propertyName));
                }
            }
        }
        // Prompts
        if(_prompts != null && map.containsNestedProperty(PROMPTS_KEY))
        {
            _prompts.setLocalizableProperties(map.getNestedProperties(PROMPTS_KEY));
        }
        // Preferences
        if(_preferences != null && map.containsNestedProperty(PREFERENCES_KEY))
        {
            _preferences.setLocalizableProperties(map.getNestedProperties(PREFERENCES_KEY));
        }
    }

    /**
     * Call before localizing the object with multiple resource bundles.
     */
    public void beginLocalization() throws UnexpectedLocalizationException
    {
        // Only _prompts gets a staged session. _preferences writes each change straight back into
        // its definition.
        if(_prompts != null)
        {
            _prompts.beginLocalization();
        }
    }
    
    /**
     * Call after localizing the object with multiple resource bundles.
     * The resource bundles are merged into a single prompt definition.
     */
    public void endLocalization() throws UnexpectedLocalizationException
    {
        if(_prompts != null)
        {
            _prompts.endLocalization();
        }
    }

    /**
     * Returns a collection of available locales for this object.
     */
    public Collection<Locale> getLocales() throws UnexpectedLocalizationException
    {
        // Locales come from _prompts only, and null is returned when there are no prompts.
        if(_prompts != null)
        {
            return _prompts.getLocales();
        }
        return null;
    }

    /**
     * Returns a PropertyList object containing localizable properties for the specified locale.
     */
    public PropertyList getLocalizableProperties(Locale locale) throws UnexpectedLocalizationException
    {
        // Per-locale lists carry no Properties entry, only the prompts and preferences.
        PropertyList list = new PropertyList();
        if(_prompts != null)
        {
            list.addProperty(PROMPTS_KEY, _prompts.getLocalizableProperties(locale));
        }
        if(_preferences != null)
        {
            list.addProperty(PREFERENCES_KEY, _preferences.getLocalizableProperties(locale));
        }
        return list;
    }

    /**
     * Sets the localizable properties of this object for the specified locale
     * to the values in the provided PropertyMap object.
     */
    public void setLocalizableProperties(Locale locale, PropertyMap map) throws UnexpectedLocalizationException
    {
        if(_prompts != null && map.containsNestedProperty(PROMPTS_KEY))
        {
            _prompts.setLocalizableProperties(locale, map.getNestedProperties(PROMPTS_KEY));
        }
        if(_preferences != null && map.containsNestedProperty(PREFERENCES_KEY))
        {
            _preferences.setLocalizableProperties(locale, map.getNestedProperties(PREFERENCES_KEY));
        }
    }

}

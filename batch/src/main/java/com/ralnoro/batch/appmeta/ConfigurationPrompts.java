/*
 * Holds one prompt group, either application configuration or preferences, as a serialized prompt
 * definition string together with its name, description and optional property bundle name.
 * loadFromXML fills it from a Prompts, Preferences or PromptGroup element, and loadFromMetadata
 * fills it from a repository PromptGroup while writing a matching element into the caller's DOM.
 * mergeToMetadata replaces the same-named group on the owning object with a new one. For
 * localization the definition is parsed into a MultiLocaleProperties model. Between
 * beginLocalization and endLocalization that model is kept in _localizablePrompts and changes
 * build up there. Outside that window each set call parses, updates and reserializes _promptDef
 * straight away.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.AbstractPrompt;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.PromptGroup;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class provides methods for working with a set of application configuration prompts.
 * Only XML Prompt definitions are supported.
 */
final class ConfigurationPrompts extends MetadataBase implements MultiLocaleProperties
{
    /**
     * Serves as both the XML attribute name and the name of the repository Extension that carries
     * the bundle, so loading and merging can find each other's value.
     */
    private static final String PROPERTY_BUNDLE_ATTR = "PropertyBundle";
    private static final String NAME_ATTR = "Name";
    private static final String DESC_ATTR = "Desc";
    
    /**
     * Configuration matches repository groups against this name, and it is also the default name
     * for groups read from XML.
     */
    static final String CONFIG_PROMPTS_NAME = "Application Configuration";
    private static final String CONFIG_PROMPTS_DESC = "Prompt definitions for application configuration properties.";
    
    /**
     * A group with exactly this name is written back as a Preferences element instead of a Prompts
     * element.
     */
    static final String PREF_PROMPTS_NAME = "Application Preferences";
    private static final String PREF_PROMPTS_DESC = "Preference definitions for application configuration properties.";

    /**
     * Holds the prompt definition as an XML string. It stays null until a load succeeds, and
     * setPromptsForLocalization rewrites it after localization.
     */
    String _promptDef = null;
    /**
     * Non-null only between beginLocalization and endLocalization. While it is set, the
     * localization methods use it instead of parsing _promptDef again.
     */
    MultiLocaleProperties _localizablePrompts = null;
    /**
     * Stays null when no bundle was given; in that case merging creates no Extension and no
     * attribute is written.
     */
    String _propertyBundle = null;
    /**
     * The owning Configuration; mergeToMetadata reaches the repository object through it via
     * _parent.getParent().
     */
    Configuration _parent = null;

    /**
     * Package constructor, use create method.
     */
    ConfigurationPrompts(Configuration parent)
    {
        super(parent.getContext());
        _parent = parent;
    }

    /**
     * Creates a new ConfigurationPrompts object.
     */
    static ConfigurationPrompts create(Configuration parent)
    {
        return new ConfigurationPrompts(parent);
    }

    /**
     * Parses the input DOM Element and populates this object with appropriate data.
     */
    void loadFromXML(Element xml)
    {
        try
        {
            Element pg = null;
            // Three tags are accepted. Prompts and Preferences are wrappers around a PromptGroup
            // child, while a PromptGroup element is itself the definition.
            if(!xml.getTagName().equals("PromptGroup"))
            {
                if(xml.getTagName().equals("Prompts"))
                {
                    NodeList nodes = xml.getChildNodes();
                    // Only the first PromptGroup child element is used; any later ones are
                    // ignored.
                    for(int i=0; i<nodes.getLength(); i++)
                    {
                        Node node = nodes.item(i);
                        if(node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)node;
                            if(element.getTagName().equals("PromptGroup"))
                            {
                                pg = element;
                                break;
                            }
                        }
                    }
                    if(pg == null)
                    {
                        // This is thrown inside the try, so the catch below turns it into a logged
                        // warning and _promptDef keeps its earlier value.
                        throw new AppMetaException("No PromptGroup found for Prompts element.");
                    }
                    // The wrapper form always gets the fixed name, so a Name attribute on Prompts
                    // has no effect. The name later decides which element tag loadFromMetadata
                    // writes.
                    _name = CONFIG_PROMPTS_NAME;
                    if(xml.hasAttribute(DESC_ATTR))
                    {
                        _desc = xml.getAttribute(DESC_ATTR);
                    }
                    else
                    {
                        _desc = CONFIG_PROMPTS_DESC;
                    }
                    // The bundle is read from the wrapper and left on it; the embedded PromptGroup
                    // child is passed on unchanged.
                    if(xml.hasAttribute(PROPERTY_BUNDLE_ATTR))
                    {
                        _propertyBundle = xml.getAttribute(PROPERTY_BUNDLE_ATTR);
                    }
                }
                else if(xml.getTagName().equals("Preferences"))
                {
                    NodeList nodes = xml.getChildNodes();
                    for(int i=0; i<nodes.getLength(); i++)
                    {
                        Node node = nodes.item(i);
                        if(node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)node;
                            if(element.getTagName().equals("PromptGroup"))
                            {
                                pg = element;
                                break;
                            }
                        }
                    }
                    if(pg == null)
                    {
                        throw new AppMetaException("No PromptGroup found for Preferences element.");
                    }
                    // Same handling as the Prompts branch, but using the preference name and
                    // description defaults.
                    _name = PREF_PROMPTS_NAME;
                    if(xml.hasAttribute(DESC_ATTR))
                    {
                        _desc = xml.getAttribute(DESC_ATTR);
                    }
                    else
                    {
                        _desc = PREF_PROMPTS_DESC;
                    }
                    if(xml.hasAttribute(PROPERTY_BUNDLE_ATTR))
                    {
                        _propertyBundle = xml.getAttribute(PROPERTY_BUNDLE_ATTR);
                    }
                }
                else
                {
                    throw new AppMetaException("Unexpected element for Configuration prompt: "+xml.getTagName());
                }
            }
            else
            {
                // Read attributes
                if(xml.hasAttribute(NAME_ATTR))
                {
                    _name = xml.getAttribute(NAME_ATTR);
                    // Name, Desc and PropertyBundle are removed from the caller's element before
                    // embedding, so the stored definition does not repeat values that are kept in
                    // separate fields.
                    xml.removeAttribute(NAME_ATTR);
                }
                else
                {
                    // When Name is missing, the group is treated as the configuration group.
                    _name = CONFIG_PROMPTS_NAME;
                }
                if(xml.hasAttribute(DESC_ATTR))
                {
                    _desc = xml.getAttribute(DESC_ATTR);
                    xml.removeAttribute(DESC_ATTR);
                }
                else
                {
                    _desc = CONFIG_PROMPTS_DESC;
                }
                if(xml.hasAttribute(PROPERTY_BUNDLE_ATTR))
                {
                    _propertyBundle = xml.getAttribute(PROPERTY_BUNDLE_ATTR);
                    xml.removeAttribute(PROPERTY_BUNDLE_ATTR);
                }
                // In this form the element itself is the definition to embed.
                pg = xml;
            }
            // _promptDef is assigned only after a PromptGroup element has been settled. Every
            // failure path above skips this line.
            _promptDef = _context.getEmbeddedXML(pg);
        }
        catch(Exception ex)
        {
            // Failures are not passed on: they are logged and declared as a warning, leaving this
            // object without a definition.
            _context.getLogger().warn(RB.getStringResource("ConfigurationPrompts.ParseError.log"));
            _context.getLogger().warn(ex.getLocalizedMessage());
            _context.declareWarning();
        }
    }

    /**
     * Extracts the definition for the input prompt group.
     */
    void loadFromMetadata(PromptGroup pg, Element parent) throws MdException
    {
        try
        {
            // Everything is read from the remote object first; a RemoteException is rethrown as an
            // unchecked UndeclaredThrowableException.
            _name = pg.getName();
            _desc = pg.getDesc();
            _promptDef = pg.getGroupInfo();
            AssociationList extensions = pg.getExtensions();
            // The first Extension named PropertyBundle wins. The cast expects every extension in
            // the list to be an Extension.
            for(Object item : extensions)
            {
                Extension extension = (Extension)item;
                if(extension.getName().equals(PROPERTY_BUNDLE_ATTR))
                {
                    _propertyBundle = extension.getValue();
                    break;
                }
            }
        }
        catch(RemoteException ex)
        {
            throw new UndeclaredThrowableException(ex);
        }
        // Create PromptGroup element
        String promptElement = "Prompts";
        // Only an exact match with PREF_PROMPTS_NAME gives Preferences. For example "Application
        // Configuration" and any custom group name are both written as Prompts.
        if(_name.equals(PREF_PROMPTS_NAME))
        {
            promptElement = "Preferences";
        }
        Element prompts = parent.getOwnerDocument().createElement(promptElement);
        if(promptElement.equals("Preferences"))
        {
            // Desc is written only when it is non-empty and differs from the default, because
            // loadFromXML supplies the default again when the attribute is missing.
            if(!_desc.equals("") && !_desc.equals(PREF_PROMPTS_DESC))
            {
                prompts.setAttribute(DESC_ATTR, _desc);
            }
        }
        else if(!_desc.equals("") && !_desc.equals(CONFIG_PROMPTS_DESC))
        {
            prompts.setAttribute(DESC_ATTR, _desc);
        }
        try
        {
            // Transform prompt def to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Parses the _promptDef string through NamespaceFilter so that every copied element is
            // placed in the application metadata namespace of the surrounding document.
            Source source = new SAXSource(new NamespaceFilter("http://www.ralnoro.com/xml/schema/namespace/ApplicationMetadata-9.4M3"), new InputSource(new StringReader(_promptDef)));
            // The transformed nodes are appended as children of the prompts element.
            Result result = new DOMResult(prompts);
            transformer.transform(source, result);
            // The bundle attribute is set on the wrapper, matching where loadFromXML looks for it
            // in the Prompts and Preferences forms.
            if(_propertyBundle != null)
            {
                prompts.setAttribute(PROPERTY_BUNDLE_ATTR, _propertyBundle);
            }
        }
        catch(Exception ex)
        {
            // A transform failure is only a warning. The prompts element below is still appended,
            // holding whatever the transform produced.
            _context.getLogger().warn(RB.getStringResource("ConfigurationPrompts.TransformError.log"));
            _context.getLogger().warn(ex.getLocalizedMessage());
            _context.declareWarning();
        }
        // The element is appended in every case, so Configuration keeps its Configuration element
        // once any group has been read.
        parent.appendChild(prompts);
    }

    /**
     * Merges the contents of this object with the application object
     * represented by the configuration parent's parent.
     */
    void mergeToMetadata() throws MdException
    {
        try
        {
            // Replace the existing prompt definition
            Root parentObject = _parent.getParent().getJomaObject();
            // The prompts are copied into a new list so that deleting groups does not change the
            // collection being iterated.
            List<AbstractPrompt> prompts = new ArrayList<AbstractPrompt>(parentObject.getPrompts());
            for(AbstractPrompt prompt : prompts)
            {
                // Only the group of this name is deleted; a group named "Application
                // Configuration Old" stays. Deleting first makes a repeated merge replace the group
                // rather than add one.
                if(prompt.getName().equals(_name) && prompt instanceof PromptGroup)
                {
                    prompt.delete();
                }
            }
            MdObjectStore store = parentObject.getObjectStore();
            // The first eight characters of the parent's id are used as the repository id for the
            // new group, so the id must be at least eight characters long.
            String reposId = parentObject.getId().substring(0,8);
            // A new group is created on every merge; the deletion loop above is what keeps
            // repeated merges from adding extra groups.
            PromptGroup promptGroup = (PromptGroup)store.getFactory().createComplexMetadataObject(store, _name, "PromptGroup", reposId);
            promptGroup.setPromptEnabledObject(parentObject);
            promptGroup.setDesc(_desc);
            promptGroup.setPublicType("Embedded:PromptGroup"); //$NON-NLS-1$
            promptGroup.setUsageVersion(1000000.0);
            promptGroup.setGroupInfo(_promptDef);
            promptGroup.setGroupType(2);
            // Create PropertyBundle as an extension
            _jomaObject = promptGroup;
            if(_propertyBundle != null)
            {
                MdOMIUtil omiUtil = store.getFactory().getOMIUtil();
                // The Extension's repository id is taken from the foundation repository id
                // starting at index 9, not from the parent's id prefix.
                Extension propertyBundle = (Extension)store.getFactory().createComplexMetadataObject(store, PROPERTY_BUNDLE_ATTR, "Extension", omiUtil.getFoundationReposID().substring(9));
                propertyBundle.setOwningObject(_jomaObject);
                propertyBundle.setValue(_propertyBundle);
                propertyBundle.setExtensionType("PropertyBundle");
            }
        }
        catch(RemoteException ex)
        {
            // MdException passes through unchanged; only remote failures are wrapped.
            throw new UndeclaredThrowableException(ex);
        }
    }


    // =================================================
    // === Implementation of MultiLocaleProperties ===
    // =================================================

    /**
     * Returns a PropertyList of the localizable properties and their values for this object.
     */
    public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException
    {
        // Inside a localization window, reads come from the in-progress model, so changes that are
        // not yet committed are visible.
        if(_localizablePrompts != null)
        {
            return _localizablePrompts.getLocalizableProperties();
        }
        if(_promptDef != null)
        {
            // Otherwise the definition is parsed fresh on each call. The result is null when
            // nothing was loaded.
            return getPromptsForLocalization().getLocalizableProperties();
        }
        return null;
    }

    /**
     * Sets the localizable properties of this object to the values in 
     * the provided PropertyMap object.
     */
    public void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException
    {
        // A null locale makes the two-argument method call the single-map setter on the model.
        setLocalizableProperties(null, map);
    }

    /**
     * Call before localizing the object with multiple resource bundles.
     */
    public void beginLocalization() throws UnexpectedLocalizationException
    {
        // Create a MultiLocaleProperties object to combine the localizations.
        // Keep our changes as uncommitted until endLocalization is called.
        _localizablePrompts = getPromptsForLocalization();
    }

    /**
     * Call after localizing the object with multiple resource bundles.
     * The resource bundles are merged into a single prompt definition.
     */
    public void endLocalization() throws UnexpectedLocalizationException
    {
        // Write the combined localizations back into the prompt definition.
        if(_localizablePrompts != null)
        {
            // Serializes the combined model into _promptDef and then clears the field, so later
            // calls parse again. If serialization throws, the field stays set.
            setPromptsForLocalization(_localizablePrompts);
            _localizablePrompts = null;
        }
    }

    /**
     * Returns a collection of available locales for this object.
     */
    public Collection<Locale> getLocales() throws UnexpectedLocalizationException
    {
        // Uses the open window's model if there is one; otherwise it parses a temporary model just
        // to list its locales.
        MultiLocaleProperties localizablePrompts = _localizablePrompts;
        if(localizablePrompts == null)
        {
            localizablePrompts = getPromptsForLocalization();
            if(localizablePrompts == null)
            {
                // Returns null when no definition is loaded; Configuration passes this null on to
                // its own callers.
                return null;
            }
        }
        return localizablePrompts.getLocales();
    }

    /**
     * Returns a PropertyList object containing localizable properties for the specified locale.
     */
    public PropertyList getLocalizableProperties(Locale locale) throws UnexpectedLocalizationException
    {
        if(_localizablePrompts != null)
        {
            return _localizablePrompts.getLocalizableProperties(locale);
        }
        if(_promptDef != null)
        {
            return getPromptsForLocalization().getLocalizableProperties(locale);
        }
        return null;
    }

    /**
     * Sets the localizable properties of this object for the specified locale
     * to the values in the provided PropertyMap object.
     */
    public void setLocalizableProperties(Locale locale, PropertyMap map) throws UnexpectedLocalizationException
    {
        try
        {
            // Outside a window the steps are parse, change, then write back at once. Inside a
            // window only the held model is changed.
            MultiLocaleProperties localizablePrompts = _localizablePrompts;
            if(localizablePrompts == null)
            {
                localizablePrompts = getPromptsForLocalization();
                if(localizablePrompts == null)
                {
                    return;
                }
            }
            if(locale == null)
            {
                // A null locale comes from setLocalizableProperties(PropertyMap) and uses the
                // model's single-map setter.
                localizablePrompts.setLocalizableProperties(map);
            }
            else
            {
                localizablePrompts.setLocalizableProperties(locale, map);
            }
            // Writes back only when no window is open; otherwise endLocalization commits all
            // changes together.
            if(_localizablePrompts == null)
            {
                setPromptsForLocalization(localizablePrompts);
            }
        }
        catch(Exception ex)
        {
            // Any failure, including a parse error, is logged with the locale's name, or the
            // default locale's name when the locale is null. It is not rethrown, even though the
            // method declares the exception.
            _context.getLogger().warn(Message.format(RB.getResources(), "ConfigurationPrompts.UnableToLocalize.log", locale == null ? Locale.getDefault().toString() : locale.toString()));
            _context.getLogger().warn("  "+ex.getLocalizedMessage());
            _context.declareWarning();
        }
    }

    /**
     * Parses the prompt definition into a MultiLocaleProperties object.
     */
    private MultiLocaleProperties getPromptsForLocalization() throws UnexpectedLocalizationException
    {
        MultiLocaleProperties localizablePrompts = null;
        if(_promptDef != null)
        {
            // A new reading context is created for each parse, built with a null argument.
            PromptsReadingContext readingContext = PersistenceFactory.newReadingContext(null);
            StringReader reader = new StringReader(_promptDef);
            try
            {
                // The cast expects the parsed prompt model to implement MultiLocaleProperties.
                // Each of the three checked parse exceptions is wrapped in
                // UnexpectedLocalizationException.
                localizablePrompts = (MultiLocaleProperties)PromptUtil.newObjectFromXML(reader, null, readingContext);
            }
            catch(SAXException ex)
            {
                throw new UnexpectedLocalizationException(ex);
            }
            catch(IOException ex)
            {
                throw new UnexpectedLocalizationException(ex);
            }
            catch(ParserConfigurationException ex)
            {
                throw new UnexpectedLocalizationException(ex);
            }
        }
        // This is null when _promptDef is null, which is why the callers check for null.
        return localizablePrompts;
    }

    /**
     * Builds the prompt definition using the input MultiLocaleProperties object.
     */
    private void setPromptsForLocalization(MultiLocaleProperties localizedPrompts) throws UnexpectedLocalizationException
    {
        try
        {
            // The whole definition is replaced by a pretty-printed serialization, so its text
            // formatting can differ from what was loaded. The cast expects the model to implement
            // PersistenceInterface.
            _promptDef = XmlUtil.promptModelToPrettyString((PersistenceInterface)localizedPrompts);
        }
        catch(ParserConfigurationException ex)
        {
            throw new UnexpectedLocalizationException(ex);
        }
        catch(BackingStoreException ex)
        {
            throw new UnexpectedLocalizationException(ex);
        }
    }

    /**
     * A filter that moves all parsed elements into the target namespace
     * and drops any default namespace declaration attribute.
     */
    class NamespaceFilter extends XMLFilterImpl
    {
        /**
         * Every element and prefix mapping passed through this filter is given this namespace URI.
         */
        String _namespace;
        
        public NamespaceFilter(String targetNamespace) throws SAXException 
        {
            _namespace = targetNamespace;
            // Set up the reader without resolving external entities
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // Both external entity features are turned off, so entity references in _promptDef do
            // not pull in outside content while parsing.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The reader becomes the filter's parent, so parsing the SAXSource runs through this
            // filter's callbacks.
            setParent(reader);
        }
        
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            // A literal xmlns attribute is removed so that a default namespace declaration does
            // not clash with the namespace forced on each element.
            int i = atts.getIndex("xmlns");
            if(i >= 0)
            {
                AttributesImpl newAtts = new AttributesImpl(atts);
                newAtts.removeAttribute(i);
                atts = newAtts;
            }
            // localName is used as the qName, which drops any prefix; for example p:Prompt becomes
            // Prompt in the target namespace.
            super.startElement(_namespace, localName, localName, atts);
        }
        
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // The end event must mirror the start event's namespace and name, otherwise the DOM
            // builder would see mismatched elements.
            super.endElement(_namespace, localName, localName);
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
            // Every prefix is mapped to the target namespace, so declarations agree with the
            // renamed elements.
            super.startPrefixMapping(prefix, _namespace);
        }

    }

}

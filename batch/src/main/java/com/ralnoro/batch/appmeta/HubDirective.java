/*
 * Represents one hub directive, an XML element kept in metadata as a TextStore note on the
 * application with text role HubDirective. It is loaded either from input XML by keeping the
 * element, or from an existing note whose stored text is parsed under a given parent.
 * mergeToMetadata writes the element back as the note's text. Localization runs in order:
 * beginLocalization, then setLocalizableProperties(Locale, map) once per locale, then
 * endLocalization, which appends all collected sections to the element as a LocalizationResources
 * CDATA block. getLocalizableProperties collects Desc and every .loc attribute, and writes any
 * missing .key attribute as it goes.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class HubDirective extends MetadataBase implements MultiLocaleProperties
{
	private HubIntegration       parent      = null;
	private String            action      = null;
	/**
	 * The directive's DOM element. It is null until loaded, and it is set back to null when a
	 * stored note turns out not to be a hub directive.
	 */
	private Element           element     = null;
	/**
	 * Created by beginLocalization. Both this and locales stay null until that call is made.
	 */
	private SectionedPropertyList multiLocaleResources = null;
	private Set<Locale>            locales = null;

    /**
     * Used as the note text role, both to find existing notes and to mark newly created ones.
     */
    static final String HUB_DIRECTIVE_TEXT_ROLE          = "HubDirective";
    static final String HUB_DIRECTIVE_ELEMENT            = "HubDirective";
	static final String RESOURCES_ELEMENT = "LocalizationResources";
    

	private HubDirective(HubIntegration parent)
	{
		super(parent.getApplication().getContext());
		
		this.parent      = parent;
	}
	
	static HubDirective create(HubIntegration parent)
	{
		return new HubDirective(parent);
	}
	
	HubIntegration getParent()
	{
		return parent;
	}
	
	/**
	 * Absent attributes are read as empty strings. Any failure, including one from stripping the
	 * namespace, is logged as a warning rather than thrown.
	 */
	void loadFromXML(Element xml)
	{
		try
		{
			action           = xml.getAttribute("_Action");
			_name                   = xml.getAttribute("Name");
			_desc = xml.getAttribute("Desc");
			
			element          = xml;
			_context.stripNamespace(element);
		}
		catch (Exception e)
		{
			_context.getLogger().warn(RB.getStringResource("HubDirective.ParseError.log"));
			_context.getLogger().warn(e.getLocalizedMessage());
			_context.declareWarning();
		}
	}
    
    void loadFromMetadata(TextStore note, Element parent) throws MdException
    {
    	Transformer  transformer;
    	Source source;
    	Result result;
		Node         child;
		NodeList     childNodes;
		String       xml = null;
    	
    	try
    	{
    		_name  = note.getName();
    		_desc  = note.getDesc();
        	xml           = note.getStoredText();
    	}
    	catch (RemoteException e)
    	{
			throw new UndeclaredThrowableException(e);
    	}
    	
    	// Use transformer to process the XML
		try
		{
	    	// An identity transform parses the stored text through the namespace filter and
	    	// appends the result under parent, so the new root ends up as parent's last child.
	    	transformer   = TransformerFactory.newInstance().newTransformer();

	    	// The filter always assumes the ApplicationMetadata-9.4M3 namespace.
	    	source    = new SAXSource(new XMLNamespaceFilter("http://www.ralnoro.com/xml/schema/namespace/ApplicationMetadata-9.4M3"), new InputSource(new StringReader(xml)));
	    	result = new DOMResult(parent);
			transformer.transform(source, result);
			
			element = (Element)parent.getLastChild();
			if (!element.getNodeName().equals("HubDirective"))
			{
				_context.getLogger().error("XML in for HubDirective \"" + _name + "\" is not a hub directive.  Removing this directive.");
				_context.declareError();
				
				element.getParentNode().removeChild(element);
				element = null;
				return;
			}
			
			// The metadata name and description take priority; mismatching XML attributes are
			// overwritten with a warning.
			if (!_name.equals(element.getAttribute("Name")))
			{
				_context.getLogger().warn("XML name for HubDirective \"" + _name + "\" does not match metadata.");
				_context.declareWarning();
				
				element.setAttribute("Name", _name);
			}
			if (!_desc.equals(element.getAttribute("Desc")))
			{
				_context.getLogger().warn("XML desc for HubDirective \"" + _name + "\" does not match metadata.");
				_context.declareWarning();
				
				element.setAttribute("Desc", _desc);
			}
		}
		catch (Exception e)
		{
			_context.getLogger().warn(RB.getStringResource("HubDirective.TransformError.log"));
			_context.getLogger().warn(e.getLocalizedMessage());
			_context.declareWarning();
		}
		
		// A note that failed to parse or transform leaves no element to clean.
		if (element == null)
			return;
		
		// Remove the stored localization resources element; endLocalization
		// appends a new one.
		childNodes = element.getChildNodes();
		// Only the first LocalizationResources child is removed. Removing it stops a later
		// endLocalization from leaving two of them.
		for (int i=0;i < childNodes.getLength();i++)
		{
			child = childNodes.item(i);
			if (child.getNodeType() == child.ELEMENT_NODE && child.getNodeName().equals(RESOURCES_ELEMENT))
			{
				element.removeChild(child);
				break;
			}
		}
    }
    
    void mergeToMetadata() throws MdException
    {
    	SoftwareComponent applicationObject;
		MdObjectStore store;
		String reposId;
		List<TextStore> notes;
		TextStore note = null;
		
    	try
    	{
    		applicationObject = (SoftwareComponent)parent.getApplication().getJomaObject();
    		
    		// Takes the first note whose role and name match exactly; that note becomes
    		// _jomaObject.
    		notes = applicationObject.getNotes();
    		for (TextStore t : notes)
    		{
    			if (t.getTextRole().equals(HUB_DIRECTIVE_TEXT_ROLE) && t.getName().equals(_name))
    			{
    				_jomaObject = t;
    				break;
    			}
    		}
    		
    		if ("Delete".equals(action))
    		{
    			if (_jomaObject != null)
    				_jomaObject.delete();
    			
    			return;
    		}

    		note = (TextStore)_jomaObject;
    		
    		if (note == null)
    		{
    			store         = applicationObject.getObjectStore();
    			// A new note is created in the repository given by the first eight characters of
    			// the application's id, and it is attached to the application's notes.
    			reposId       = applicationObject.getId().substring(0, 8);
    	    	note          = (TextStore)store.getFactory().createComplexMetadataObject(store, _name, "TextStore", reposId);
    	    	applicationObject.getNotes().add(note);
    	    	_jomaObject   = note;
    		}
    		else
    		{
    			// An existing note with action Create is left unchanged.
    			if ("Create".equals(action))
    				return;
    		}

			note.setDesc(_desc);
			note.setTextRole(HUB_DIRECTIVE_TEXT_ROLE);
			note.setTextType("XML");
			
			// Carriage returns are stripped, so the stored text uses only line-feed line endings.
			note.setStoredText(_context.getEmbeddedXML(element).replace("\r", ""));
    	}
    	catch (RemoteException e)
    	{
    		throw new UndeclaredThrowableException(e);
    	}
		catch (Exception e)
		{
			_context.getLogger().warn(RB.getStringResource("HubDirective.ParseError.log"));
			_context.getLogger().warn(e.getLocalizedMessage());
			_context.declareWarning();
		}

    }

	public PropertyList getLocalizableProperties()
	{
		PropertyList list;
		
		list = new PropertyList();
		
		if (_desc != null && _desc.length() > 0)
			list.addProperty("Desc", _desc);
		
		if (element != null)
			scanForLocalizedResources(element, null, list);
		
		return list;
	}
	
	/**
	 * Builds dotted keys from element names and Name/name attributes. The root call passes null,
	 * which skips the root's own attributes. For example, a child <Step Name="A" title.loc="Hi"/>
	 * gets the prefix "Step.A"; because title.key is missing, the method sets
	 * title.key="Step.A.title" and adds the property Step.A.title=Hi. A .key attribute with no
	 * .loc attribute adds an empty value.
	 */
	private void scanForLocalizedResources(Element node, String keyPrefix, PropertyList list)
	{
		NodeList childNodes;
		NamedNodeMap   nodeAttributes;
		Node           childNode;
		Map<String,String>     resourceKeys;
		Map<String,String>     resourceValues;
		String         nodeName;
		String         value;
		
		if (keyPrefix == null)
		{
			keyPrefix = "";
		}
		else
		{
			if (keyPrefix.length() > 0)
				keyPrefix += ".";
			
			keyPrefix += node.getNodeName();
			if (node.hasAttribute("Name"))
				keyPrefix += "." + node.getAttribute("Name");
			else if (node.hasAttribute("name"))
				keyPrefix += "." + node.getAttribute("name");
			
			resourceKeys   = new HashMap();
			resourceValues = new HashMap();
			nodeAttributes = node.getAttributes();
			for (int i=0;i < nodeAttributes.getLength();i++)
			{
				childNode = nodeAttributes.item(i);
				if (childNode.getNodeType() == childNode.ATTRIBUTE_NODE)
				{
					nodeName = childNode.getNodeName();
					if (nodeName.endsWith(".key"))
						resourceKeys.put(nodeName.substring(0, nodeName.length() - 4), childNode.getNodeValue());
					else if (nodeName.endsWith(".loc"))
						resourceValues.put(nodeName.substring(0, nodeName.length() - 4), childNode.getNodeValue());
				}
			}
			
			// Writing the generated key back to the element means later scans, and the stored XML,
			// reuse the same key.
			for (String s : resourceValues.keySet())
			{
				if (!resourceKeys.containsKey(s))
				{
					resourceKeys.put(s, keyPrefix + "." + s);
					node.setAttribute(s + ".key", keyPrefix + "." + s);
				}
			}
			
			for (String s : resourceKeys.keySet())
			{
				value = resourceValues.get(s);
				if (value == null)
					value = "";
				
				list.addProperty(resourceKeys.get(s), value);
			}
		}
		
		childNodes = node.getChildNodes();
		for (int i=0;i < childNodes.getLength();i++)
		{
			childNode = childNodes.item(i);
			if (childNode.getNodeType() == childNode.ELEMENT_NODE)
				scanForLocalizedResources((Element)childNode, keyPrefix, list);
		}
	}

	/**
	 * Only Desc can be changed in the base locale; attribute values are not written back.
	 */
	public void setLocalizableProperties(PropertyMap map)
	{
		if (map.containsProperty("Desc"))
			_desc = map.getProperty("Desc");
	}

	/**
	 * The "" section holds the base-locale properties. Building it also writes any missing .key
	 * attributes into the element.
	 */
	public void beginLocalization()
	{
		multiLocaleResources = new SectionedPropertyList("Localization resources for Hub directive " + _name);
		multiLocaleResources.addSection("", getLocalizableProperties());
		
		locales = new HashSet();
	}

	/**
	 * Copies the map into a section named by locale.toString(), for example "fr_FR".
	 * beginLocalization must have run first.
	 */
	public void setLocalizableProperties(Locale locale, PropertyMap map)
	{
		PropertyList   list;
		Iterator<String> iter;
		String           key;
		
		list = new PropertyList();
		for (iter=map.getPropertyIterator();iter.hasNext();)
		{
			key = iter.next();
			list.addProperty(key, map.getProperty(key));
		}
		
		multiLocaleResources.addSection(locale.toString(), list);
		locales.add(locale);
	}

	/**
	 * Serializes every section and appends it to the element as CDATA. This needs a non-null
	 * element and a prior beginLocalization.
	 */
	public void endLocalization()
	{
		Writer   writer;
		Element  resourcesElement;
		
		writer = new StringWriter();
		try 
		{
			multiLocaleResources.save(writer);
		} 
		catch (IOException e) 
		{
			throw new UndeclaredThrowableException(e);
		}
		
		resourcesElement = element.getOwnerDocument().createElement(RESOURCES_ELEMENT);
		writer.toString();
		resourcesElement.appendChild(element.getOwnerDocument().createCDATASection(writer.toString()));
		element.appendChild(resourcesElement);
	}

	/**
	 * Always throws UnsupportedOperationException; per-locale values are only collected for
	 * endLocalization, never returned.
	 */
	public PropertyList getLocalizableProperties(Locale locale)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null until beginLocalization has run.
	 */
	public Collection<Locale> getLocales()
	{
		return locales;
	}
	
}

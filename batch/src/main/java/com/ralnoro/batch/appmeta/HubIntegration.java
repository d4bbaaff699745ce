/*
 * Keeps an application's hub directives keyed by name, and passes load, merge and localization
 * calls on to each one. When loading from XML, a repeated name stops the load with
 * AppMetaException. When extracting from metadata, a repeated name only logs a warning and the
 * first directive is kept. Localization properties for each directive are nested under
 * "Directive." followed by its name.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class HubIntegration implements MultiLocaleProperties
{
	private Application                    application       = null;
	/**
	 * A HashMap, so the order in which directives are visited is not defined.
	 */
	private Map<String,HubDirective>              directives        = null;
	
	private HubIntegration()
	{
		directives = new HashMap();
	}
	
	static HubIntegration create(Application application)
	{
		HubIntegration hubIntegration;
		
		hubIntegration = new HubIntegration();
		hubIntegration.application       = application;

		return hubIntegration;
	}
	
	Application getApplication()
	{
		return application;
	}
	
	/**
	 * Only direct child elements named HubDirective are read. A duplicate name throws after the
	 * earlier directives have already been registered.
	 */
	void loadFromXML(Element xml) throws AppMetaException
	{
		NodeList     nodes;
		Element      element;
		Node         node;
		String       tagName;
		HubDirective directive;
		
		nodes = xml.getChildNodes();
		for (int i=0;i < nodes.getLength();i++)
		{
			node = nodes.item(i);
			if (node.getNodeType() == node.ELEMENT_NODE)
			{
				element = (Element)node;
				tagName = element.getTagName();
				if (tagName.equals("HubDirective"))
				{
					directive = HubDirective.create(this);
					directive.loadFromXML(element);
					
					if (directives.containsKey(directive.getName()))
						throw new AppMetaException(Message.format(RB.getResources(), "Application.DuplicateHubDirective.fmt.log", directive.getName()));
					
					directives.put(directive.getName(), directive);
				}
			}
		}
	}
	
	/**
	 * Each note whose role matches, ignoring case, is parsed into a new Hub element. Hub is
	 * appended to parent only if at least one directive was registered. A duplicate's parsed
	 * element stays inside Hub even though that directive is not registered.
	 */
	void loadFromMetadata(Element parent) throws MdException
	{
		List<TextStore>       notes;
		Element   hub;
		HubDirective directive;
		
    	hub = parent.getOwnerDocument().createElement("Hub");

    	try
    	{
    		notes = this.application.getJomaObject().getNotes();
    		for (TextStore n : notes)
    		{
    			if (n.getTextRole().equalsIgnoreCase(HubDirective.HUB_DIRECTIVE_TEXT_ROLE))
    			{
    				directive = HubDirective.create(this);
    				directive.loadFromMetadata(n, hub);
    				
    				if (directives.containsKey(directive.getName()))
    					this.application.getContext().getLogger().warn(Message.format(RB.getResources(), "Application.DuplicateHubDirectiveExtract.fmt.log", directive.getName()));
    				else
    					directives.put(directive.getName(), directive);
    			}
    		}
    	}
    	catch (RemoteException e)
    	{
    		throw new UndeclaredThrowableException(e);
    	}
		
		if (!directives.isEmpty())
			parent.appendChild(hub);
	}
	
	
	/**
	 * Each directive finds, creates, updates or deletes its own note independently.
	 */
	void mergeToMetadata() throws MdException
	{
		for (HubDirective d : directives.values())
			d.mergeToMetadata();
	}

	/**
	 * Returns one nested list per directive; for example, Directive.Setup holds that directive's
	 * Desc and resource keys.
	 */
	public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException
	{
		PropertyList list;
		
		list = new PropertyList();
		for (HubDirective d : directives.values())
			list.addProperty("Directive." + d.getName(), d.getLocalizableProperties());
		
		return list;
	}

	/**
	 * Updates only directives that have a nested entry in the map; names in the map that match no
	 * directive are ignored.
	 */
	public void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException
	{
		String propertyName;
		
		for (HubDirective d : directives.values())
		{
			propertyName = "Directive." + d.getName();
			if (map.containsNestedProperty(propertyName))
				d.setLocalizableProperties(map.getNestedProperties(propertyName));
		}
	}

	public void beginLocalization() throws UnexpectedLocalizationException
	{
		for (HubDirective d : directives.values())
			d.beginLocalization();
	}

	public void setLocalizableProperties(Locale locale, PropertyMap map) throws UnexpectedLocalizationException
	{
		String propertyName;
		
		for (HubDirective d : directives.values())
		{
			propertyName = "Directive." + d.getName();
			if (map.containsNestedProperty(propertyName))
				d.setLocalizableProperties(locale, map.getNestedProperties(propertyName));
		}
	}

	public void endLocalization() throws UnexpectedLocalizationException
	{
		for (HubDirective d : directives.values())
			d.endLocalization();
	}

	public PropertyList getLocalizableProperties(Locale locale) throws UnexpectedLocalizationException
	{
		PropertyList list;
		
		list = new PropertyList();
		for (HubDirective d : directives.values())
			list.addProperty("Directive." + d.getName(), d.getLocalizableProperties(locale));
		
		return list;
	}

	/**
	 * Returns the union of every directive's locales. Run it only after beginLocalization, which
	 * is where each directive's locale set is created.
	 */
	public Collection<Locale> getLocales() throws UnexpectedLocalizationException
	{
		Set<Locale> locales;
		
		locales = new HashSet();
		for (HubDirective d : directives.values())
		{
			locales.addAll(d.getLocales());
		}
		
		return locales;
	}
}

/*
 * Stand-in for the prompts library's model of a prompt definition, kept as its XML. Its texts are the
 * DisplayName and Desc attributes of the definition's elements; an element with a Name (or name) attribute
 * nests its own and its descendants' texts under that name. The texts of a locale are the same attributes
 * on a <Localized Locale="fr"/> child of the element:
 *   <PromptGroup><Prompt Name="host" DisplayName="Host"><Localized Locale="fr" DisplayName="Hote"/></Prompt></PromptGroup>
 */
package com.ralnoro.prompts;

import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A prompt definition.
 */
final class PromptModel implements MultiLocaleProperties, PersistenceInterface
{
    private static final String[] TEXTS = { "DisplayName", "Desc" };
    private static final String LOCALIZED = "Localized";

    private final Document document;

    PromptModel(Document document)
    {
        this.document = document;
    }

    public Document getDocument()
    {
        return document;
    }

    public void beginLocalization()
    {
    }

    public void endLocalization()
    {
    }

    public Collection<Locale> getLocales()
    {
        Set<Locale> locales = new LinkedHashSet<Locale>();
        org.w3c.dom.NodeList localized = document.getElementsByTagName(LOCALIZED);
        for (int i = 0; i < localized.getLength(); i++)
        {
            locales.add(Locale.forLanguageTag(((Element) localized.item(i)).getAttribute("Locale").replace('_', '-')));
        }
        return locales;
    }

    public PropertyList getLocalizableProperties()
    {
        return texts(document.getDocumentElement(), null, new PropertyList());
    }

    public PropertyList getLocalizableProperties(Locale locale)
    {
        return texts(document.getDocumentElement(), locale, new PropertyList());
    }

    public void setLocalizableProperties(PropertyMap map)
    {
        setTexts(document.getDocumentElement(), null, map);
    }

    public void setLocalizableProperties(Locale locale, PropertyMap map)
    {
        setTexts(document.getDocumentElement(), locale, map);
    }

    /** Adds an element's texts (of a locale, or its own when locale is null) and its children's to a list. */
    private static PropertyList texts(Element element, Locale locale, PropertyList list)
    {
        Element holder = locale == null ? element : localized(element, locale, false);
        for (String text : TEXTS)
        {
            if (holder != null && holder.hasAttribute(text))
            {
                list.addProperty(text, holder.getAttribute(text));
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && !child.getNodeName().equals(LOCALIZED))
            {
                String name = name((Element) child);
                if (name.length() > 0)
                {
                    list.addProperty(name, texts((Element) child, locale, new PropertyList()));
                }
                else
                {
                    texts((Element) child, locale, list);
                }
            }
        }
        return list;
    }

    /** Sets an element's texts (of a locale, or its own when locale is null) and its children's from a map. */
    private static void setTexts(Element element, Locale locale, PropertyMap map)
    {
        for (String text : TEXTS)
        {
            if (map.containsProperty(text))
            {
                (locale == null ? element : localized(element, locale, true)).setAttribute(text, map.getProperty(text));
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && !child.getNodeName().equals(LOCALIZED))
            {
                String name = name((Element) child);
                if (name.length() == 0)
                {
                    setTexts((Element) child, locale, map);
                }
                else if (map.containsNestedProperty(name))
                {
                    setTexts((Element) child, locale, map.getNestedProperties(name));
                }
            }
        }
    }

    private static String name(Element element)
    {
        return element.hasAttribute("Name") ? element.getAttribute("Name") : element.getAttribute("name");
    }

    /** @return the element's Localized child for the locale, made when asked and missing, else null */
    private static Element localized(Element element, Locale locale, boolean make)
    {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && child.getNodeName().equals(LOCALIZED)
                && ((Element) child).getAttribute("Locale").equals(locale.toString()))
            {
                return (Element) child;
            }
        }
        if (!make)
        {
            return null;
        }
        Element localized = element.getOwnerDocument().createElement(LOCALIZED);
        localized.setAttribute("Locale", locale.toString());
        element.appendChild(localized);
        return localized;
    }
}

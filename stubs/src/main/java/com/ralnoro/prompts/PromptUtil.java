/*
 * Stand-in for the prompts library's helpers, with the members the project calls.
 */
package com.ralnoro.prompts;

import com.ralnoro.util.xmlpersist.PromptsReadingContext;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Prompt helpers.
 */
public final class PromptUtil
{
    private PromptUtil()
    {
    }

    /**
     * Reads a prompt definition.
     * @param reader the definition's XML
     * @param parent the object the prompts belong to, may be null
     * @param context the reading context
     * @return the prompt model, a MultiLocaleProperties and PersistenceInterface (see PromptModel)
     */
    public static Object newObjectFromXML(Reader reader, Object parent, PromptsReadingContext context)
        throws SAXException, IOException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return new PromptModel(factory.newDocumentBuilder().parse(new InputSource(reader)));
    }
}

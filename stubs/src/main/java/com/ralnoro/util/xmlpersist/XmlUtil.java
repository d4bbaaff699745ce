/*
 * Stand-in for the XML persistence library's helpers, with the members the project calls.
 */
package com.ralnoro.util.xmlpersist;

import java.io.StringWriter;
import java.util.prefs.BackingStoreException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * XML helpers.
 */
public final class XmlUtil
{
    private XmlUtil()
    {
    }

    /**
     * @param model a prompt model
     * @return its XML, indented, without an XML declaration
     */
    public static String promptModelToPrettyString(PersistenceInterface model)
        throws ParserConfigurationException, BackingStoreException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(model.getDocument()), new StreamResult(out));
            return out.toString().trim();
        }
        catch (TransformerException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

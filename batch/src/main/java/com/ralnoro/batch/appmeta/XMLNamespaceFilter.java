package com.ralnoro.batch.appmeta;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A SAX filter which moves all elements into the namespace held in a member field.
 */
class XMLNamespaceFilter extends XMLFilterImpl {
    private String namespace;

    /**
     * Creates a filter on top of a default XML reader that puts elements into the given namespace.
     */
    XMLNamespaceFilter(String targetNamespace) throws SAXException {
        this.namespace = targetNamespace;
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities.
        try {
            // External general and parameter entities are turned off before the reader parses
            // anything.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // The reader does not support these features; continue with its defaults.
        }
        this.setParent(reader);
    }

    /**
     * Moves the element into the target namespace.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Don't copy xmlns attribute if present.
        int i = atts.getIndex("xmlns");

        // Only a plain xmlns attribute is removed. Prefixed declarations such as xmlns:p are kept.
        // The change is made on a copy, so the incoming attributes are left untouched.
        if (i >= 0) {
            AttributesImpl newAtts = new AttributesImpl(atts);
            newAtts.removeAttribute(i);
            atts = newAtts;
        }

        // localName is also passed as the qualified name, so any prefix is dropped from the
        // output.
        super.startElement(namespace, localName, localName, atts);
    }

    /**
     * Moves the element into the target namespace.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // These names must match the ones used in startElement so that start and end events pair
        // up.
        super.endElement(namespace, localName, localName);
    }

    /**
     * Start the scope of a namespace mapping, mapped to the target namespace.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Every prefix is bound to the target namespace, whatever uri was declared for it.
        super.startPrefixMapping(prefix, namespace);
    }

}

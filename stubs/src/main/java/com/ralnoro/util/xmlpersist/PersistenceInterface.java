/*
 * Stand-in for the XML persistence library's interface of objects kept as XML, such as a prompt model.
 */
package com.ralnoro.util.xmlpersist;

import org.w3c.dom.Document;

/**
 * An object kept as an XML document.
 */
public interface PersistenceInterface
{
    /** @return the object's XML */
    Document getDocument();
}

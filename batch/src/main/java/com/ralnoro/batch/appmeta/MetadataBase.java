package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parent class for all AppMeta objects. Used as the base class of all objects that can have properties and keywords.
 */
abstract class MetadataBase {
  // These are the instance variables containing the properties of the class.

  String _name = null;                             // Name of this object.
  String _desc = null;                             // Description of this object.
  /**
   * This stays null until keywords are loaded from XML. Every method treats null as having no
   * keywords.
   */
  List<Keyword> _keywords = null;                  // List of Keyword objects defined in the object.

  ApplicationMetadataUtility _context = null;      // Associated ApplicationMetadataUtility object.
  /**
   * This stays null until a subclass merges or loads the object; keywords and child objects
   * resolve their parent through it.
   */
  Root _jomaObject = null;                         // Corresponding JOMA object.


  /**
   * Constructor used to initialize class.
   */
  MetadataBase(ApplicationMetadataUtility context) {
    _context = context;
  }

  /**
   * Returns the name of the object for informational purposes.
   */
  String getName() {
    return _name;
  }

  String getDesc() {
    return _desc;
  }

  /**
   * Returns the ApplicationMetadataUtility object for informational purposes.
   */
  ApplicationMetadataUtility getContext() {
    return _context;
  }

  /**
   * Returns the JOMA object that corresponds to this object.
   */
  Root getJomaObject() {
    return _jomaObject;
  }

  /**
   * Reads the keywords defined on this object.
   */
  protected void loadKeywordsFromXML(Element xml) {
    // The list is created lazily, and repeated calls append without removing duplicates.
    if (_keywords == null)
      _keywords = new ArrayList<Keyword>();

    NodeList nodes = xml.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Only direct element children are examined; text, comment and deeper nested nodes are
      // ignored.
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;

      Element element = (Element)node;
      String tag = element.getTagName();
      if (tag.equals("Keyword")) {
        Keyword keyword = Keyword.create(this, element);
        _keywords.add(keyword);
      }
    }

    return;
  }

  /**
   * Updates the metadata corresponding to the keywords defined on this object.
   */
  protected void mergeKeywordMetadata() throws MdException {
    if (_keywords == null)
      return;

    // Each keyword attaches to this object's JOMA object, so this object must be merged first.
    for (Keyword keyword : _keywords) 
      keyword.mergeToMetadata();
    
    return;
  }

  /**
   * Loads the keywords defined on this object from the metadata.
   */
  protected void loadKeywordsFromMetadata(Element element) throws MdException {
    try {
      // _jomaObject must be set before this is called.
      List<com.ralnoro.metadata.remote.Keyword> keywords = _jomaObject.getKeywords();
      for (com.ralnoro.metadata.remote.Keyword keyword : keywords) {
        Element keywordElement = element.getOwnerDocument().createElement("Keyword");
        element.appendChild(keywordElement);
        keywordElement.setAttribute("Name", keyword.getName());

        // An empty description is omitted. Reading it back with getAttribute yields an empty
        // string either way, so the round trip is consistent.
        if (keyword.getDesc().length() > 0)
          keywordElement.setAttribute("Desc", keyword.getDesc());
      }
    } catch (RemoteException e) {
      throw new UndeclaredThrowableException(e);
    }

    return;
  }

  /**
   * Adds the localizable keyword properties allowed by this object.
   */
  protected void addLocalizableKeywordProperties(PropertyList properties) {
    if (_keywords == null)
      return;

    for (Keyword keyword : _keywords) 
      properties.addProperty(keyword.getName(), keyword.getLocalizableProperties());
    
    return;
  }

  /**
   * Sets the localizable keyword properties allowed by this object.
   */
  protected void setLocalizableKeywordProperties(PropertyMap properties) {
    if (_keywords == null)
      return;

    for (Keyword keyword : _keywords) {
      String name = keyword.getName();
      // Keywords with no nested entry keep their current description.
      if (properties.containsNestedProperty(name))
        keyword.setLocalizableProperties(properties.getNestedProperties(name));
     }

    return;
  }
}

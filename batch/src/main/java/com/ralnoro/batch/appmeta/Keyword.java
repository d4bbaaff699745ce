package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;

import org.w3c.dom.Element;

/**
 * Helper class used to create and load all the properties required for a Keyword in metadata.
 */
final class Keyword extends MetadataBase implements LocalizableProperties {
  // These are the instance variables containing the properties of the class.
  // _name is inherited from MetadataBase.

  MetadataBase _parent = null;

  /**
   * Constructs a Keyword object.
   *
   * @param parent Object the keyword belongs to.
   */
  Keyword(MetadataBase parent) {
    // The keyword shares its parent's context, so parent must not be null.
    super(parent.getContext());
    _parent = parent;

    return;
  }

  /**
   * Factory method used to create a Keyword object from an AppMeta file.
   *
   * @param parent Object the keyword belongs to.
   * @param xml elements from the XML containing the attributes describing the object.
   */
  static Keyword create(MetadataBase parent, Element xml) {
    Keyword keyword = new Keyword(parent);
    // Only the Name and Desc attributes are read; the parent is not consulted here.
    keyword.loadFromXML(xml);

    return keyword;
  }

  /**
   * Factory method used to create a Keyword object from a metadta Keyword object.
   *
   * @param parent Object the keyword belongs to.
   * @param name   Name of the keyword.
   * @param desc   Description of the keyword.
   */
  static Keyword create(MetadataBase parent, String name, String desc) {
    Keyword keyword = new Keyword(parent);
    keyword._name = name;
    keyword._desc = desc;

    return keyword;
  }

  /**
   * Reads the properties from an XML definition of this object.
   *
   * @param xml elements from the XML containing the attributes describing the object.
   */
  private void loadFromXML(Element xml) {
    // A missing attribute comes back from DOM as an empty string, so _name and _desc are never
    // null after an XML load.
    _name = xml.getAttribute("Name");
    _desc = xml.getAttribute("Desc");

    return;
  }

  /**
   * Merge the properties from this object to the Metadata Repository.
   */
  void mergeToMetadata() throws MdException {
    try {
      // The parent must already have been merged so that its JOMA object exists; otherwise this
      // call fails.
      Root parentObject = _parent.getJomaObject();

      // Check if the keyword already exists in the repository.
      for (Object object : parentObject.getKeywords()) {
        com.ralnoro.metadata.remote.Keyword keyword = (com.ralnoro.metadata.remote.Keyword)object;
        // Names are matched exactly and case-sensitively, and the first match is reused.
        if (keyword.getName().equals(_name)) {
          _jomaObject = keyword;
          break;
        }
      }

      // An existing keyword is left as it is; its description is not updated from _desc.
      if (_jomaObject != null)
        return;  // Keyword already exists

      // Create the keyword object.
      MdObjectStore objectStore = parentObject.getObjectStore();
      // The first eight characters of the parent's ID are passed as the repository ID; an ID
      // shorter than eight characters throws StringIndexOutOfBoundsException.
      String reposID = parentObject.getId().substring(0, 8);
      com.ralnoro.metadata.remote.Keyword newObject = (com.ralnoro.metadata.remote.Keyword)objectStore.getFactory()
          .createComplexMetadataObject(objectStore, _name, "Keyword", reposID);

      // Attach this object to the parent object.
      newObject.getObjects().add(parentObject);
      newObject.setDesc(_desc);

      _jomaObject = newObject;
    } catch (RemoteException e) {
      // Wrapped unchecked so the method only declares MdException.
      throw new UndeclaredThrowableException(e);
    }

    // All done.
    return;
  }

  /**
   * Returns the localizable properties of the object.
   */
  public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException {
    PropertyList properties = new PropertyList();

    // Only Desc is localizable; the keyword name is the key under which MetadataBase nests these
    // properties.
    properties.addProperty("Desc", _desc);

    return properties;
  }

  /**
   * Sets the localizable properties of the object.
   */
  public void setLocalizableProperties(PropertyMap properties) throws UnexpectedLocalizationException {
    // When Desc is absent, the current description is kept.
    if (properties.containsProperty("Desc"))
      _desc = properties.getProperty("Desc");

    return;
  }
}

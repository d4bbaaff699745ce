package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ServiceComponent;
import com.ralnoro.metadata.remote.Tree;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Helper class used to create and load all the properties required for a RefDirective in metadata.
 */
final class RefDirective extends Directive {
  // These are the instance variables containing the properties of the class.
  // _name is inherited from MetadataBase.

  private String _actual = null;

  /**
   * Constructs an RefDirective object.
   *
   */
  private RefDirective(Directives directives) {
    super(directives);

    // The owning Directives supplies the Tree that mergeToMetadata attaches to.
    _directives = directives;
    return;
  }

  /**
   * Factory method used to create a RefDirective object from an AppMeta file.
   *
   */
  static RefDirective create(Directives directives) {
    return new RefDirective(directives);
  }

  /**
   * Getter method.
   */
  String getActual() {
    return _actual;
  }

  /**
   * Reads the properties from an XML definition of this object.
   *
   * @param xml Elements from the XML containing the attributes describing the object.
   */
  void loadFromXML(Element xml) throws AppMetaException {
    _name = xml.getAttribute("Name");

    // Common attributes are read first because the Actual check depends on _action.
    super.getCommonAttributes(xml);

    _actual = xml.getAttribute("Actual");

    // Validate attributes from the xml.
    // Actual is required unless the action is Delete.
    if (!"Delete".equals(_action) && (_actual == null || _actual.length() == 0))
      throw new AppMetaException("Actual must be specified for RefDirective elements.");

    return;
  }

  /**
   * Loads the properties of the object from the metadata and writes them to the XML.
   */
  @Override
  void loadFromMetadata(ServiceComponent component, Element element) throws MdException {
    _jomaObject = component;

    super.getCommonObjectAttributes();

    if (_directivePropertySet != null) {
      try {
        // Read the Actual property from the existing object.
        List properties = _directivePropertySet.getSetProperties();
        for (Object propertyObject : properties) {
          Property property = (Property)propertyObject;
          // If several properties are named Actual, the last one wins. If none is found, _actual
          // stays null and the attribute is omitted below.
          if (property.getName().equals("Actual"))
            _actual = property.getDefaultValue();
        }
      } catch (RemoteException e) {
        throw new UndeclaredThrowableException(e);
      }
    }

    // Save all the properties of the object to the XML.
    Element xml = element.getOwnerDocument().createElement("RefDirective");
    element.appendChild(xml);

    super.setCommonObjectAttributes(xml);

    if (_actual != null)
      xml.setAttribute("Actual", _actual);
      
    super.loadKeywordsFromMetadata(xml);

    return;
  }

  /**
   * Merge the properties from this object to the Metadata Repository.
   */
  @Override
  void mergeToMetadata() throws MdException {
    // First handle any common actions, e.g. delete.
    if (super.mergeToMetadataBase())
      return;

    // This is reached only when mergeToMetadataBase has not already handled the directive.
    try {
      // Get the associated Tree object.
      Tree directives = _directives.getJomaObject();
      MdObjectStore objectStore = directives.getObjectStore();
      // Properties are created in the repository of the owning Tree, taken from its first eight ID
      // characters.
      String reposID = directives.getId().substring(0, 8);

      // The directive type is REF.
      _typeProperty.setDefaultValue("REF");

      // Create the requested property object.
      Property actualProperty = (Property)objectStore.getFactory().createComplexMetadataObject(objectStore, "Actual", "Property", reposID);
      // This name must stay "Actual" because loadFromMetadata looks up the property by that name.
      actualProperty.setPropertyName("Actual");
      actualProperty.setSQLType(java.sql.Types.VARCHAR);
      actualProperty.setDefaultValue(_actual);

      // Attach the property to the directive property set.
      actualProperty.setAssociatedPropertySet(_directivePropertySet);
    } catch (RemoteException e) {
      // Wrapped unchecked so the method only declares MdException.
      throw new UndeclaredThrowableException(e);
    }

    // All done.
    return;
  }
}

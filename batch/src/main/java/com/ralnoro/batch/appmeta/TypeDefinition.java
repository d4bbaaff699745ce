/*
 * Holds one type definition read from an XML element and writes it into the remote metadata
 * repository as a TypeDefinition object. create builds the instance, fills its fields through
 * loadFromXML and attaches it to its parent TypeGroup. Later, mergeToMetadata finds the repository
 * object by TypeName, deleting any duplicates, or creates a new one. It then clears that object's
 * properties and notes, copies the fields onto it and files it in the parent group's folder, so
 * the group must be merged first. The localizable-property methods expose Name and Desc, and
 * values set through them are used by any later merge.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.sql.Types;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a TypeDefinition parsed from an application metadata XML file.
 */
public class TypeDefinition extends MetadataBase implements LocalizableProperties {
    /**
     * Defaults to false. Only a case-insensitive "true" in AllowsChildren sets it, and
     * mergeToMetadata writes it as 1 or 0.
     */
    private boolean _allowsChildren;
    /**
     * Comes from ApplicablePermissions, or is "ReadMetadata,WriteMetadata" when that attribute is
     * absent; an attribute that is present but empty stays empty.
     */
    private String _applicablePermissions;
    private String _containerAssociation;
    private String _containerInformation;
    private String _containerType;
    private String _defaultIcon;
    private String _defaultLocation;
    private boolean _defaultUpdatesAllowed;
    /**
     * Stays 0 when DefinitionVersion is missing or empty; the two supported object version bounds
     * follow the same rule.
     */
    private int _definitionVersion;
    private boolean _hasContentBacking;
    /**
     * True unless IsSearchAllowed is present and not "true"; only the false case is written to the
     * repository, as a property.
     */
    private boolean _isSearchAllowed;
    private String _javaClass;
    private String _localizerClass;
    private String _logicalTypeClass;
    private String _metadataType;
    /**
     * Owning group, whose folder receives the merged object; the constructor sets it once.
     */
    private TypeGroup _parent;
    private String _reportTypeDescriptorClass;
    private int _supportedObjectVersionMin;
    private int _supportedObjectVersionMax;
    /**
     * Serialized XML of the Template child element, or null when there is none or it could not be
     * read; _containerInformation follows the same rule for ContainerInformation.
     */
    private String _template;
    private String _typeName;

    private TypeDefinition(ApplicationMetadataUtility context, TypeGroup parent) {
        super(context);
        _parent = parent;
    }

    /**
     * Needs a non-null parent, whose context the new object shares. The definition is attached to
     * the parent only after loadFromXML returns, so a parse failure such as a bad number leaves
     * the parent unchanged.
     */
    static TypeDefinition create(Element xml, TypeGroup parent) {
        TypeDefinition typeDefinition = new TypeDefinition(parent.getContext(), parent);
        typeDefinition.loadFromXML(xml);
        parent.add(typeDefinition);

        return typeDefinition;
    }

    String getTypeName() {
        return _typeName;
    }

    void loadFromXML(Element xml) {
        // DOM getAttribute returns an empty string for a missing attribute, so the string fields
        // set here are empty rather than null when the XML leaves them out.
        _desc = xml.getAttribute("Desc");

        if (xml.hasAttribute("AllowsChildren")) {
            // Any other value, such as "yes" or "1", gives false.
            _allowsChildren = "true".equalsIgnoreCase(xml.getAttribute("AllowsChildren"));
        }

        if (xml.hasAttribute("ApplicablePermissions")) {
            _applicablePermissions = xml.getAttribute("ApplicablePermissions");
        } else {
            _applicablePermissions = "ReadMetadata,WriteMetadata";
        }

        _containerAssociation = xml.getAttribute("ContainerAssociation");
        _containerType = xml.getAttribute("ContainerType");
        _defaultIcon = xml.getAttribute("DefaultIcon");
        _defaultLocation = xml.getAttribute("DefaultLocation");

        if (xml.hasAttribute("DefaultUpdatesAllowed")) {
            _defaultUpdatesAllowed = "true".equalsIgnoreCase(xml.getAttribute("DefaultUpdatesAllowed"));
        }

        if (xml.hasAttribute("DefinitionVersion")) {
            String definitionVersion = xml.getAttribute("DefinitionVersion");
            if (definitionVersion.length() > 0) {
                // Integer.parseInt throws NumberFormatException for text like "2.0" or " 3", and
                // the exception passes out of loadFromXML and create.
                _definitionVersion = Integer.parseInt(definitionVersion);
            }
        }

        if (xml.hasAttribute("HasContentBacking")) {
            _hasContentBacking = "true".equalsIgnoreCase(xml.getAttribute("HasContentBacking"));
        }

        if (xml.hasAttribute("IsSearchAllowed")) {
            _isSearchAllowed = "true".equalsIgnoreCase(xml.getAttribute("IsSearchAllowed"));
        } else {
            // An absent attribute means searchable, while "false" or any other text that is not
            // "true" turns searching off.
            _isSearchAllowed = true;
        }

        _javaClass = xml.getAttribute("JavaClass");
        _localizerClass = xml.getAttribute("LocalizerClass");
        _logicalTypeClass = xml.getAttribute("LogicalTypeClass");
        _metadataType = xml.getAttribute("MetadataType");
        _name = xml.getAttribute("Name");
        _reportTypeDescriptorClass = xml.getAttribute("ReportTypeDescriptorClass");

        if (xml.hasAttribute("SupportedObjectVersionMax")) {
            String supportedObjectVersionMax = xml.getAttribute("SupportedObjectVersionMax");
            if (supportedObjectVersionMax.length() > 0) {
                _supportedObjectVersionMax = Integer.parseInt(supportedObjectVersionMax);
            }
        }

        if (xml.hasAttribute("SupportedObjectVersionMin")) {
            String supportedObjectVersionMin = xml.getAttribute("SupportedObjectVersionMin");
            if (supportedObjectVersionMin.length() > 0) {
                _supportedObjectVersionMin = Integer.parseInt(supportedObjectVersionMin);
            }
        }

        _typeName = xml.getAttribute("TypeName");

        // Only element children are examined, and only Template and ContainerInformation are kept;
        // when one of them occurs twice, a later successful read replaces the earlier value.
        NodeList nodes = xml.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String tagName = element.getTagName();

                if (tagName.equals("Template")) {
                    try {
                        _template = _context.getEmbeddedXML(element);
                    } catch (Exception e) {
                        // On failure the field keeps its prior value, usually null, so
                        // mergeToMetadata writes no note for it; the run is flagged with a warning
                        // instead of stopping.
                        _context.getLogger().warn(RB.getStringResource("TypeDefinition.TemplateParseError.log"));
                        _context.getLogger().warn(e.getLocalizedMessage());
                        _context.declareWarning();
                    }
                } else if (tagName.equals("ContainerInformation")) {
                    try {
                        _containerInformation = _context.getEmbeddedXML(element);
                    } catch (Exception e) {
                        _context.getLogger().warn(RB.getStringResource("TypeDefinition.ContainerInformationParseError.log"));
                        _context.getLogger().warn(e.getLocalizedMessage());
                        _context.declareWarning();
                    }
                }

            }
        }
    }

    /**
     * Must run after the parent group's mergeToMetadata, because it files the object into the
     * folder that the group resolves. An existing object is cleared of every property and note and
     * rebuilt from the fields, so the repository ends up matching the XML.
     */
    void mergeToMetadata(OMIServer server) throws RemoteException, MdException, AppMetaException {
        MdObjectStore store = server.getObjectStore();
        MdOMIUtil omiUtil = store.getFactory().getOMIUtil();

        com.ralnoro.metadata.remote.TypeDefinition typeDefinition = null;
        // With an empty TypeName, or one that cannot be quoted for the search, no lookup is done,
        // and a new object is always created.
        String typeNameLiteral = Role.searchLiteral(_typeName);
        if (_typeName.length() > 0 && typeNameLiteral != null) {
            // Look for the type definition via TypeName and update it if necessary.
            List<?> objects = omiUtil.getMetadataObjectsSubset(store, omiUtil.getFoundationReposID(), "TypeDefinition",
                    392, "<XMLSelect search=\"TypeDefinition[@TypeName=" + typeNameLiteral + "]\"/>");

            // Exactly one match is reused; no match leaves typeDefinition null, so a new object is
            // created below.
            if (objects.size() == 1) {
                typeDefinition = (com.ralnoro.metadata.remote.TypeDefinition) objects.get(0);
            } else if (objects.size() > 1) {
                _context.getLogger().warn(Message.format(RB.getResources(),
                        "TypeDefinition.MultipleTypeDefinitionsFound.fmt.log", _typeName));

                // Pick the first one as canonical and delete the rest.
                for (Object obj : objects) {
                    com.ralnoro.metadata.remote.TypeDefinition typeDef = (com.ralnoro.metadata.remote.TypeDefinition) obj;

                    // The first object in the returned order is kept; for example, three matches
                    // keep the first and delete the other two, logging a warning for each.
                    if (typeDefinition == null) {
                        typeDefinition = typeDef;
                    } else {
                        _context.getLogger().warn(Message.format(RB.getResources(),
                                "TypeDefinition.TypeDefinitionDeleted.fmt.log", typeDef.getName(), typeDef.getId()));
                        typeDef.delete();
                    }
                }
            }

            // Keeps the repository name in step with the current _name, which may be a localized
            // value set through setLocalizableProperties.
            if (typeDefinition != null && !typeDefinition.getName().equals(_name)) {
                // Fix the name.
                typeDefinition.setName(_name);
            }
        }

        // Keeps the text after the first nine characters of the foundation repository ID; each
        // object created below is placed with this value.
        String foundationId = omiUtil.getFoundationReposID().substring(9);

        if (typeDefinition == null) {
            typeDefinition = (com.ralnoro.metadata.remote.TypeDefinition) store.getFactory().createComplexMetadataObject(store, _name, "TypeDefinition",
                    foundationId);
            _context.getLogger().info(Message.format(RB.getResources(), "TypeDefinition.TypeDefinitionCreate.fmt.log", _name));
        } else {
            _context.getLogger().info(Message.format(RB.getResources(), "TypeDefinition.TypeDefinitionUpdated.fmt.log", _name,
                    typeDefinition.getId()));

            // Delete the existing properties and notes so that settings no longer specified are removed.
            Property[] aproperties = (Property[]) typeDefinition.getProperties().toArray(new Property[0]);
            for (Property property : aproperties) {
                property.delete();
            }

            TextStore[] atextstores = (TextStore[]) typeDefinition.getNotes().toArray(new TextStore[0]);
            for (TextStore textstore : atextstores) {
                textstore.delete();
            }
        }

        // Set attributes.
        typeDefinition.setPublicType("TypeDefinition");
        typeDefinition.setUsageVersion(1E06);
        typeDefinition.setDesc(_desc);
        // The repository flags are integers, so each boolean becomes 1 or 0.
        typeDefinition.setAllowsChildren(_allowsChildren ? 1 : 0);
        typeDefinition.setApplicablePermissions(_applicablePermissions);
        typeDefinition.setContainerAssociation(_containerAssociation);
        typeDefinition.setContainerType(_containerType);
        typeDefinition.setDefaultIcon(_defaultIcon);
        typeDefinition.setDefaultLocation(_defaultLocation);
        typeDefinition.setDefaultUpdatesAllowed(_defaultUpdatesAllowed ? 1 : 0);
        typeDefinition.setDefinitionVersion(_definitionVersion);
        typeDefinition.setJavaClass(_javaClass);
        typeDefinition.setMetadataType(_metadataType);
        typeDefinition.setSupportedObjectVersionMax(_supportedObjectVersionMax);
        typeDefinition.setSupportedObjectVersionMin(_supportedObjectVersionMin);
        typeDefinition.setTypeName(_typeName);

        // All old properties were deleted above, so a type whose XML no longer has IsSearchAllowed
        // set to false ends up with no such property.
        if (!_isSearchAllowed) {
            Property property = (Property) store.getFactory().createComplexMetadataObject(store, "Is Search Allowed", "Property", foundationId);
            property.setPropertyName("IsSearchAllowed");
            property.setDefaultValue("false");
            property.setSQLType(Types.INTEGER);
            typeDefinition.getProperties().add(property);
        }

        // An empty LocalizerClass writes no property; the same holds for LogicalTypeClass and
        // ReportTypeDescriptorClass below.
        if (_localizerClass != null && _localizerClass.length() > 0) {
            Property property = (Property) store.getFactory().createComplexMetadataObject(store, "Localizer Class", "Property", foundationId);
            property.setPropertyName("LocalizerClass");
            property.setDefaultValue(_localizerClass);
            property.setSQLType(Types.VARCHAR);
            typeDefinition.getProperties().add(property);
        }

        if (_logicalTypeClass != null && _logicalTypeClass.length() > 0) {
            Property property = (Property) store.getFactory().createComplexMetadataObject(store, "Logical Type Class", "Property", foundationId);
            property.setPropertyName("LogicalTypeClass");
            property.setDefaultValue(_logicalTypeClass);
            property.setSQLType(Types.VARCHAR);
            typeDefinition.getProperties().add(property);
        }

        // Written only when true, as the text "1" with an integer SQL type.
        if (_hasContentBacking) {
            Property property = (Property) store.getFactory().createComplexMetadataObject(store, "HasContentBacking", "Property", foundationId);
            property.setPropertyName("HasContentBacking");
            property.setDefaultValue("1");
            property.setSQLType(Types.INTEGER);
            typeDefinition.getProperties().add(property);
        }

        if (_reportTypeDescriptorClass != null && _reportTypeDescriptorClass.length() > 0) {
            Property property = (Property) store.getFactory().createComplexMetadataObject(store, "Report Type Descriptor Class", "Property", foundationId);
            property.setPropertyName("ReportTypeDescriptorClass");
            property.setDefaultValue(_reportTypeDescriptorClass);
            property.setSQLType(Types.VARCHAR);
            typeDefinition.getProperties().add(property);
        }

        // The template and the container information become XML text stores in the notes list,
        // told apart by their text role.
        if (_template != null && _template.length() > 0) {
            TextStore templateTextStore = (TextStore) store.getFactory().createComplexMetadataObject(store, "Public Object Template", "TextStore", foundationId);
            templateTextStore.setTextType("XML");
            templateTextStore.setTextRole("PublicObjectTemplate");
            templateTextStore.setStoredText(_template);
            typeDefinition.getNotes().add(templateTextStore);
        }

        if (_containerInformation != null && _containerInformation.length() > 0) {
            TextStore containerInformationTextStore = (TextStore) store.getFactory().createComplexMetadataObject(store, "Container Information", "TextStore", foundationId);
            containerInformationTextStore.setTextType("XML");
            containerInformationTextStore.setTextRole("ContainerInformation");
            containerInformationTextStore.setStoredText(_containerInformation);
            typeDefinition.getNotes().add(containerInformationTextStore);
        }

        // Place the type definition in its type group's folder.
        FolderInterface folder = _parent.getFolder();
        Tree newFolderObject = (Tree) folder.getRepositoryEntity();
        typeDefinition.getTrees().set(0, newFolderObject);

        // Records the merged repository object in the inherited field.
        _jomaObject = typeDefinition;
    }

    /**
     * Returns Name and Desc for translation; setLocalizableProperties writes translated values
     * back.
     */
    public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException {
        PropertyList list = new PropertyList();
        list.addProperty("Name", _name);
        list.addProperty("Desc", _desc);
        return list;
    }

    /**
     * Only keys present in the map replace a value, and missing keys leave the current Name or
     * Desc as it is. New values reach the repository only if mergeToMetadata runs afterwards.
     */
    public void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException {
        if (map.containsProperty("Name")) {
            _name = map.getProperty("Name");
        }

        if (map.containsProperty("Desc")) {
            _desc = map.getProperty("Desc");
        }

    }
}

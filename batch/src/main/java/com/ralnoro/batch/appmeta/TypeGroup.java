/*
 * Builds a tree of type groups from nested XML elements and mirrors it as folders under
 * /System/Types in the repository. createRootTypeGroup makes the parentless root. create and
 * loadFromXML recurse, so each TypeGroup child becomes a subgroup and each TypeDefinition child is
 * attached to its group. mergeToMetadata walks the tree top-down: it resolves or creates each
 * folder before merging subgroups and then definitions, which need their group's folder. getGroups
 * and getDefinitions flatten the tree.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a TypeGroup parsed from an application metadata XML file.
 */
public class TypeGroup implements LocalizableProperties {
    private ApplicationMetadataUtility _context = null;
    private String _desc = null;
    /**
     * Null until mergeToMetadata resolves or creates the folder; subgroups and type definitions
     * read it through getFolder during their own merges.
     */
    private FolderInterface _folder = null;
    private String _name = null;
    private List<TypeGroup> _subGroups = null;
    private List<TypeDefinition> _typeDefs = null;
    /**
     * Null only for the root made by createRootTypeGroup, which getPath and mergeToMetadata use to
     * tell the root apart.
     */
    private TypeGroup _parent = null;

    private TypeGroup(ApplicationMetadataUtility context, TypeGroup parent) {
        _context = context;
        _parent = parent;
        _subGroups = new ArrayList<TypeGroup>();
        _typeDefs = new ArrayList<TypeDefinition>();
    }

    /**
     * Loads before attaching to the parent, and loadFromXML recursively creates and attaches
     * nested groups and definitions.
     */
    static TypeGroup create(Element xml, TypeGroup parent) {
        TypeGroup typeGroup = new TypeGroup(parent.getContext(), parent);
        typeGroup.loadFromXML(xml);
        parent.add(typeGroup);
        return typeGroup;
    }

    static TypeGroup createRootTypeGroup(ApplicationMetadataUtility context) {
        return new TypeGroup(context, null);
    }

    void loadFromXML(Element xml) {
        _desc = xml.getAttribute("Desc");
        _name = xml.getAttribute("Name");

        NodeList nodes = xml.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String tagName = element.getTagName();

                // Child elements with other tags are skipped.
                if (tagName.equals("TypeGroup")) {
                    create(element, this);
                } else if (tagName.equals("TypeDefinition")) {
                    TypeDefinition.create(element, this);
                }
            }
        }
    }

    void add(TypeGroup group) {
        _subGroups.add(group);
    }

    void add(TypeDefinition typeDef) {
        _typeDefs.add(typeDef);
    }

    ApplicationMetadataUtility getContext() {
        return _context;
    }

    String getName() {
        return _name;
    }

    /**
     * Builds the path from the root down; for example, a group "Reports" inside a group "Finance"
     * gives "/System/Types/Finance/Reports".
     */
    String getPath() {
        if (_parent == null) {
            return "/System/Types";
        }

        return _parent.getPath() + "/" + _name;
    }

    FolderInterface getFolder() {
        return _folder;
    }

    /**
     * Returns all descendant groups in pre-order, each child followed by its own descendants; the
     * group itself is not included.
     */
    List<TypeGroup> getGroups() {
        List<TypeGroup> list = new ArrayList<TypeGroup>();

        for (TypeGroup group : _subGroups) {
            list.add(group);
            list.addAll(group.getGroups());
        }

        return list;
    }

    /**
     * Descendants' definitions come first, then this group's own; for example, a root holding
     * definition A and a subgroup holding B yields [B, A].
     */
    List<TypeDefinition> getDefinitions() {
        List<TypeDefinition> list = new ArrayList<TypeDefinition>();

        for (TypeGroup group : _subGroups) {
            list.addAll(group.getDefinitions());
        }

        for (TypeDefinition typeDef : _typeDefs) {
            list.add(typeDef);
        }

        return list;
    }

    void mergeToMetadata(OMIServer server) throws RemoteException, MdException, AppMetaException {
        try {
            // Folders are resolved parent first, because each non-root group looks up its folder
            // under the parent's folder.
            if (_parent == null) {
                // This is the root type group.  Make sure the group is created.
                _folder = _context.makeFolder(server, getPath());
            } else {
                // See if the folder exists.
                _folder = _parent.getFolder().getSubfolder(_name);

                if (_folder == null) {
                    // The subfolder does not exist, so create the subfolder.
                    _folder = _parent.getFolder().makeSubfolder(_name);
                    _context.getLogger().info(
                            Message.format(RB.getResources(), "ApplicationMetadataUtility.FolderCreated.fmt.log", getPath()));
                }
            }

        } catch (ServiceException se) {
            // A folder lookup or creation failure stops the merge for this group and its whole
            // subtree, reporting the group's path.
            throw new AppMetaException(Message.format(RB.getResources(), "TypeGroup.FolderCreateError.fmt.log", getPath()), se);
        }

        // An empty description leaves the folder's existing one alone, and an equal description
        // skips the write.
        if (_desc != null && _desc.length() > 0) {
            if (!_desc.equals(_folder.getDescription())) {
                _folder.setDescription(_desc);
            }
        }

        // Subgroups merge before this group's definitions; the definitions need only this group's
        // folder, which is set above.
        for (TypeGroup group : _subGroups) {
            group.mergeToMetadata(server);
        }

        for (TypeDefinition typeDef : _typeDefs) {
            typeDef.mergeToMetadata(server);
        }
    }

    public PropertyList getLocalizableProperties() throws UnexpectedLocalizationException {
        PropertyList list = new PropertyList();
        list.addProperty("Name", _name);
        list.addProperty("Desc", _desc);
        return list;
    }

    public void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException {
        if (map.containsProperty("Name")) {
            _name = map.getProperty("Name");
        }

        if (map.containsProperty("Desc")) {
            _desc = map.getProperty("Desc");
        }

    }
}

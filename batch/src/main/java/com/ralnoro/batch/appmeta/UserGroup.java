/*
 * Reads a user group from XML and merges it into the repository. Common attributes are read first.
 * Then Members children go to processMembers, and each Login child becomes a Login kept in
 * _logins. mergeToMetadata merges the group through the superclass before merging each login.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a UserGroup element from an application metadata XML file.
 */
final class UserGroup extends GroupOrRole {
    List<Login> _logins = new ArrayList<Login>();

    private UserGroup(ApplicationMetadataUtility context) {
        super(context, "UserGroup");
    }

    static UserGroup create(Element xml, ApplicationMetadataUtility context) throws AppMetaException {
        UserGroup group = new UserGroup(context);
        group.loadFromXML(xml);

        return group;
    }

    private void loadFromXML(Element xml) throws AppMetaException {
        getCommonAttributes(xml);

        NodeList nodes = xml.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String tagName = element.getTagName();
                if (tagName.equals("Members")) {
                    processMembers(element);
                } else if (tagName.equals("Login")) {
                    // The loop runs after getCommonAttributes, so each Login receives the _name in
                    // effect at that point.
                    _logins.add(Login.create(this, _name, element));
                }
            }
        }
    }

    @Override
    void mergeToMetadata(MdObjectStore store) throws RemoteException, MdException {
        super.mergeToMetadata(store);

        // Merge the logins.
        for (Login login : _logins) {
            login.mergeToMetadata();
        }
    }
}

/*
 * Stand-in for the platform's configurable properties helper: reads and writes the public and private
 * properties of a metadata object. Public properties are the Property objects of the object's Properties
 * association; private ones are those of its PropertySet named PrivateProperties.
 */
package com.ralnoro.metadata.util;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.RemoteStore;
import com.ralnoro.standin.Changes;
import com.ralnoro.standin.ServerLink;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Public and private properties of metadata objects.
 */
public final class ConfigurablePropertiesUtil
{
    private static final String PRIVATE_SET = "PrivateProperties";

    private ConfigurablePropertiesUtil()
    {
    }

    /**
     * Reads an object's properties into two maps.
     * @param store the store to read through
     * @param objectId the object's id
     * @param publicProperties receives the public properties
     * @param privateProperties receives the private properties
     * @throws MdException when there is no object with that id
     */
    public static void getObjectProperties(MdObjectStore store, String objectId, Map<String, String> publicProperties,
        Map<String, String> privateProperties) throws MdException, RemoteException
    {
        ServerLink link = ((RemoteStore) store).getLink();
        MdRecord object = object(link, objectId);
        read(link, object.assoc("Properties"), publicProperties);
        MdRecord set = privateSet(link, object);
        if (set != null)
        {
            read(link, set.assoc("SetProperties"), privateProperties);
        }
    }

    /**
     * Replaces an object's properties with those of two maps and writes them to the server.
     * @param store the store to write through
     * @param objectId the object's id
     * @param publicProperties the public properties
     * @param privateProperties the private properties
     * @throws MdException when there is no object with that id
     */
    public static void setObjectProperties(MdObjectStore store, String objectId, Map<String, String> publicProperties,
        Map<String, String> privateProperties) throws MdException, RemoteException
    {
        Changes changes = ((RemoteStore) store).getChanges();
        MdRecord object = object(changes.getLink(), objectId);
        MdRecord set = privateSet(changes.getLink(), object);
        if (set == null)
        {
            set = changes.create(object.prefix(), "PropertySet", PRIVATE_SET);
            changes.link(object, "PropertySets", set);
        }
        write(changes, object, "Properties", publicProperties);
        write(changes, set, "SetProperties", privateProperties);
        changes.commit();
    }

    private static MdRecord object(ServerLink link, String objectId) throws MdException, RemoteException
    {
        MdRecord object = link.find(objectId);
        if (object == null)
        {
            throw new MdException("No metadata object has the id " + objectId + ".");
        }
        return object;
    }

    private static MdRecord privateSet(ServerLink link, MdRecord object) throws RemoteException
    {
        for (String id : object.assoc("PropertySets"))
        {
            MdRecord set = link.find(id);
            if (set != null && set.name().equals(PRIVATE_SET))
            {
                return set;
            }
        }
        return null;
    }

    private static void read(ServerLink link, List<String> ids, Map<String, String> properties) throws RemoteException
    {
        for (String id : ids)
        {
            MdRecord property = link.find(id);
            if (property != null)
            {
                properties.put(property.get("PropertyName"), property.get("DefaultValue"));
            }
        }
    }

    private static void write(Changes changes, MdRecord owner, String association, Map<String, String> properties)
        throws RemoteException
    {
        for (String id : new java.util.ArrayList<String>(owner.assoc(association)))
        {
            changes.delete(id);
        }
        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            MdRecord property = changes.create(owner.prefix(), "Property", entry.getKey());
            property.set("PropertyName", entry.getKey());
            property.set("DefaultValue", entry.getValue());
            changes.link(owner, association, property);
        }
    }
}

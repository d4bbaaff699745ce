/*
 * Stand-in metadata server, client side: the type dictionary's descriptor of a public type, read from a
 * TypeDefinition object of the Foundation repository (TypeName, Name as the label, MetadataType,
 * ContainerType, and Property objects (PropertyName, DefaultValue) of its Properties association).
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.rmi.RemoteException;

/**
 * A public type.
 */
public class TypeView implements TypeDescriptorInterface
{
    private final ServerLink link;
    private final MdRecord record;

    public TypeView(ServerLink link, MdRecord record)
    {
        this.link = link;
        this.record = record;
    }

    public String getTypeName()
    {
        return record.get("TypeName");
    }

    public String getLabel()
    {
        return record.name();
    }

    public String getMetadataType()
    {
        return record.get("MetadataType");
    }

    public String getContainerType()
    {
        return record.get("ContainerType");
    }

    public String getPropertyValue(String name)
    {
        try
        {
            for (String id : record.assoc("Properties"))
            {
                MdRecord property = link.find(id);
                if (property != null && property.get("PropertyName").equals(name))
                {
                    return property.get("DefaultValue");
                }
            }
        }
        catch (RemoteException e)
        {
            // The working copy is loaded before a type is described.
        }
        return null;
    }
}

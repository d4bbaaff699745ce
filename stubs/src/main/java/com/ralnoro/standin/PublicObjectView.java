/*
 * Stand-in metadata server, client side: the information service's view of an object found by a search,
 * with its details. The details are read from the object's record and its associations:
 *   description   attribute Desc; display name: attribute DisplayName, else Name
 *   dates, users  the stamps MetadataCreated/MetadataUpdated (epoch millis) and MetadataCreatedBy/MetadataUpdatedBy
 *   keywords      Keyword objects (Name) of the association Keywords
 *   notes         TextStore objects (StoredText) of the association Notes
 *   extended attributes  Extension objects (Name, Value) of the association Extensions
 *   responsibilities     ResponsibleParty objects (Role) of the association ResponsibleParties, each with
 *                        the Person objects of its association Persons (Name, DisplayName)
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.publicobject.DetailsProcessorInterface;
import com.ralnoro.services.information.publicobject.PublicObjectContainerInterface;
import com.ralnoro.services.information.publicobject.ResponsibilityDetails;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A public object and its details.
 */
public class PublicObjectView implements PublicObjectContainerInterface, DetailsProcessorInterface
{
    private final MetadataServer server;
    private final MdRecord record;
    private final Map<String, TypeDescriptorInterface> types;

    /**
     * @param server the server
     * @param record the object
     * @param types the type dictionary
     */
    public PublicObjectView(MetadataServer server, MdRecord record, Map<String, TypeDescriptorInterface> types)
    {
        this.server = server;
        this.record = record;
        this.types = types;
    }

    /** @return the object's public type */
    public String getPublicType()
    {
        return MetadataServer.publicType(record);
    }

    public PathUrl getPathUrl() throws RemoteException
    {
        MetadataView view = (MetadataView) server.view(record);
        return view.parentFolder() == null && !"RootFolder".equals(record.get("PublicType")) ? null : view.getPathUrl();
    }

    public TypeDescriptorInterface getTypeDescriptor()
    {
        return types.get(getPublicType());
    }

    public PublicObjectContainerInterface getContainer() throws RemoteException
    {
        MdRecord parent = ((MetadataView) server.view(record)).parentFolder();
        return parent == null ? null : new PublicObjectView(server, parent, types);
    }

    public String getName()
    {
        return record.name();
    }

    public String getIdentifier()
    {
        return record.id;
    }

    public Object getProcessorInterface(String interfaceName)
    {
        return DetailsProcessorInterface.class.getName().equals(interfaceName) ? this : null;
    }

    public String getDisplayName()
    {
        String displayName = record.get("DisplayName");
        return displayName.length() > 0 ? displayName : record.name();
    }

    public String getDescription()
    {
        return record.get("Desc");
    }

    public Date getCreateDate()
    {
        return date(MdRecord.CREATED);
    }

    public Date getModifyDate()
    {
        return date(MdRecord.UPDATED);
    }

    public ResponsibilityDetails getCreatedByDetails()
    {
        return user(MdRecord.CREATED_BY);
    }

    public ResponsibilityDetails getModifiedByDetails()
    {
        return user(MdRecord.UPDATED_BY);
    }

    public List<String> getKeywords() throws RemoteException
    {
        List<String> keywords = new ArrayList<String>();
        for (MdRecord keyword : related(record, "Keywords"))
        {
            keywords.add(keyword.name());
        }
        return keywords;
    }

    public List<ResponsibilityDetails> getResponsibilities() throws RemoteException
    {
        List<ResponsibilityDetails> responsibilities = new ArrayList<ResponsibilityDetails>();
        for (MdRecord party : related(record, "ResponsibleParties"))
        {
            for (MdRecord person : related(party, "Persons"))
            {
                String displayName = person.get("DisplayName");
                responsibilities.add(new ResponsibilityDetails(party.get("Role"), person.name(),
                    displayName.length() > 0 ? displayName : person.name()));
            }
        }
        return responsibilities;
    }

    /** @return the texts of the object's notes */
    public List<String> getNotes() throws RemoteException
    {
        List<String> notes = new ArrayList<String>();
        for (MdRecord note : related(record, "Notes"))
        {
            notes.add(note.get("StoredText"));
        }
        return notes;
    }

    /** @return the object's extended attributes, values by name */
    public Map<String, String> getExtensions() throws RemoteException
    {
        Map<String, String> extensions = new LinkedHashMap<String, String>();
        for (MdRecord extension : related(record, "Extensions"))
        {
            extensions.put(extension.name(), extension.get("Value"));
        }
        return extensions;
    }

    private List<MdRecord> related(MdRecord from, String association) throws RemoteException
    {
        List<MdRecord> records = new ArrayList<MdRecord>();
        for (String id : from.assoc(association))
        {
            MdRecord related = server.getLink().find(id);
            if (related != null)
            {
                records.add(related);
            }
        }
        return records;
    }

    private Date date(String stamp)
    {
        String millis = record.get(stamp);
        return new Date(millis.length() > 0 ? Long.parseLong(millis) : 0L);
    }

    private ResponsibilityDetails user(String stamp)
    {
        String user = record.get(stamp);
        return user.length() > 0 ? new ResponsibilityDetails("", user, user) : null;
    }
}

/*
 * Stand-in metadata server, client side: the information service's view of an identity, a Person (user) or
 * an IdentityGroup (group) record.
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;

/**
 * A user.
 */
public class IdentityView extends MetadataView implements IdentityInterface
{
    public IdentityView(MetadataServer server, MdRecord record)
    {
        super(server, record);
    }

    /** @return the PublicType attribute; for a Person or IdentityGroup without one, User or UserGroup */
    static String publicType(MdRecord record)
    {
        if (record.get("PublicType").length() == 0 && (record.type.equals("Person") || record.type.equals("IdentityGroup")))
        {
            return record.type.equals("Person") ? "User" : "UserGroup";
        }
        return MetadataServer.publicType(record);
    }

    public String getName()
    {
        return record.name();
    }

    public String getType()
    {
        return record.type.equals("Person") ? "User" : "UserGroup";
    }

    /**
     * A group.
     */
    public static class GroupView extends IdentityView implements IdentityGroupInterface
    {
        public GroupView(MetadataServer server, MdRecord record)
        {
            super(server, record);
        }
    }
}

/*
 * Stand-in metadata server: the association names that pair up, so that an association set on one object
 * is seen from the other end too.
 */
package com.ralnoro.standin;

import java.util.HashMap;
import java.util.Map;

/**
 * The inverse of each paired association. A name may be qualified by the type of the object that holds
 * the association ("AuthenticationDomain.Logins") where the same name pairs differently on another type.
 */
public final class Associations
{
    private static final Map<String, String> INVERSE = new HashMap<String, String>();

    static
    {
        // Folders: subfolders and the objects filed in a folder.
        pair("SubTrees", "ParentTree");
        pair("Members", "Trees");
        // Identities: group membership and logins.
        pair("MemberIdentities", "IdentityGroups");
        pair("Logins", "AssociatedIdentity");
        pair("AuthenticationDomain.Logins", "Login.Domain");
        // Access controls: entries and applied templates of an object, and an entry's identities.
        pair("AccessControls", "Objects");
        pair("AccessControlEntry.Identities", "AccessControlEntries");
        // Descriptive objects: keywords, extended attributes.
        pair("Keyword.Objects", "Keywords");
        pair("Extensions", "Extension.OwningObject");
        // Tables: their columns.
        pair("Columns", "Table");
        // Applications: their trees, deployed components and connections, properties, property sets
        // and prompts.
        pair("SoftwareTrees", "SoftwareComponents");
        pair("DeployedComponents", "DescriptiveComponent");
        pair("SourceConnections", "Source");
        pair("Properties", "Property.AssociatedObject");
        pair("SetProperties", "AssociatedPropertySet");
        pair("PropertySets", "PropertySet.OwningObject");
        pair("Prompts", "PromptEnabledObject");
    }

    private Associations()
    {
    }

    private static void pair(String one, String other)
    {
        INVERSE.put(one, bare(other));
        INVERSE.put(other, bare(one));
    }

    private static String bare(String name)
    {
        return name.substring(name.indexOf('.') + 1);
    }

    /**
     * @param type the type of the object that holds the association
     * @param name an association name
     * @return the name of the same association seen from the other object, or null when it is one-way
     */
    public static String inverse(String type, String name)
    {
        String inverse = INVERSE.get(type + "." + name);
        return inverse != null ? inverse : INVERSE.get(name);
    }
}

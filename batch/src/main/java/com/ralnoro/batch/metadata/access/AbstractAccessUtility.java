/*
 * Helpers for batch utilities that edit access control templates (ACTs) on the metadata server
 * reached through the inherited metadataServer. getACTByName resolves a template name, bare or in
 * repository/name form, to an existing ACT, and makeACT builds a new ACT from the same form.
 * getIdentityByName resolves a user or group name, which may end in (User) or (UserGroup).
 * makeAuthInfo turns a parsed AccessControl entry into an AuthorizationInfo request.
 * printAuthorizationInfo writes existing authorizations out in the identity:PERMISSIONS form that
 * AccessControl parses, using quoted, quotedIdentity and quotedACTName to build the names.
 */
package com.ralnoro.batch.metadata.access;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.metadata.remote.AccessControlTemplate;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationBaseInterface;
import com.ralnoro.services.information.metadata.AuthorizationIdentityInfo;
import com.ralnoro.services.information.metadata.AuthorizationInfo;
import com.ralnoro.services.information.metadata.AuthorizationInfoInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.OMRAccessControlTemplate;
import com.ralnoro.services.information.metadata.PermissionInfo;
import com.ralnoro.services.information.metadata.PermissionInfoInterface;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionSource;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionType;
import com.ralnoro.services.util.Names;
import com.ralnoro.text.Message;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.ParseException;

public abstract class AbstractAccessUtility extends LocalServicesBatchUtility {
    /**
     * Resolves a template name to an existing ACT. "Sales/Reports" looks in repository Sales for
     * Reports, and a bare "Reports" uses the foundation repository's default name. The search
     * matches Name and PublicType ACT, and the first result whose repository name equals the
     * requested one, ignoring case, is returned. When none matches, throwNotFound chooses between
     * an IllegalArgumentException and null.
     */
    protected AccessControlTemplateInterface getACTByName(String name, boolean throwNotFound) throws ServiceException, RemoteException {
        String repositoryName = null;

        if (name.contains("/")) {
            String[] elems = name.split("/");
            // split drops trailing empty strings, so "a/b/c" (three parts) and "Sales/" (one part)
            // are both rejected here, while "Sales/Reports" gives exactly two.
            if (elems.length != 2)
                throw new IllegalArgumentException(Message.format(RB.getResources(), "Common.InvalidACTName.fmt.log", name));
            repositoryName = elems[0];
            name = elems[1];
        } else {
            OMIServerRepository foundation = (OMIServerRepository) metadataServer.getFoundationRepository();
            repositoryName = foundation.getDefaultRepositoryName();
        }

        Filter filter = new Filter();
        FilterComponent fc = new FilterComponent("Name", 0, name);
        fc.addComponent(new FilterComponent("PublicType", 0, "ACT"));
        filter.setFilterComponent(fc);
        // The filter does not restrict the repository, so the loop below picks the match by
        // repository name.
        List<AccessControlTemplateInterface> matches = metadataServer.search(filter);
        for (AccessControlTemplateInterface act : matches)
            if (act.getRepositoryName().equalsIgnoreCase(repositoryName))
                return act;

        if (throwNotFound)
            throw new IllegalArgumentException(Message.format(RB.getResources(), "Common.ACTNotFound.fmt.log", name));
        return null;
    }

    /**
     * Builds a new ACT in the repository named before the slash, or in the foundation repository
     * when there is no slash. Unlike getACTByName, a named repository that getRepository cannot
     * find is an error here. This method does not call update(); MakeACT.execute does that right
     * after.
     */
    protected AccessControlTemplateInterface makeACT(String name) throws ServiceException, RemoteException {
        String repositoryId = null;

        if (name.contains("/")) {
            String[] elems = name.split("/");
            if (elems.length != 2)
                throw new IllegalArgumentException(Message.format(RB.getResources(), "Common.InvalidACTName.fmt.log", name));
            OMIRepositoryInterface repository = (OMIRepositoryInterface) metadataServer.getRepository(elems[0]);
            if (repository == null)
                throw new IllegalArgumentException(Message.format(RB.getResources(), "Common.RepositoryDoesNotExist.fmt.log", elems[0]));
            repositoryId = repository.getDefaultRepositoryId();
            name = elems[1];
        } else {
            OMIServerRepository foundation = (OMIServerRepository) metadataServer.getFoundationRepository();
            repositoryId = foundation.getDefaultRepositoryId();
        }

        // Only the bare name, with any repository prefix already removed, is validated and used as
        // the object name.
        Names.validateOMRObjectName(name, true);
        AccessControlTemplateInterface act = (AccessControlTemplateInterface) metadataServer.newMetadata(repositoryId, name, "AccessControlTemplate");
        AccessControlTemplate jomaACT = (com.ralnoro.metadata.remote.AccessControlTemplate) act.getRepositoryEntity();
        // PublicType ACT is the value getACTByName filters on, so a template made here can be
        // found by that search later.
        jomaACT.setPublicType("ACT");
        jomaACT.setUsageVersion(OMRAccessControlTemplate.CURRENT_VERSION.encode());

        return act;
    }

    /**
     * Finds a user or group by name. A trailing (UserGroup), 11 characters, is cut off and limits
     * the search to groups, so "Admins(UserGroup)" searches groups for Admins. A trailing (User),
     * 6 characters, limits it to users. With no suffix, users are searched first, so a user and a
     * group with the same name resolve to the user. Only the first result of a search is used. If
     * nothing matches, the exception reports the stripped name.
     */
    protected IdentityInterface getIdentityByName(String name) throws ServiceException, RemoteException {
        boolean groupOnly = false;
        boolean userOnly = false;

        if (name.endsWith("(UserGroup)")) {
            name = name.substring(0, name.length() - 11);
            groupOnly = true;
        } else if (name.endsWith("(User)")) {
            name = name.substring(0, name.length() - 6);
            userOnly = true;
        }

        if (!groupOnly) {
            Filter filter = new Filter();
            FilterComponent fc = new FilterComponent("Name", 0, name);
            fc.addComponent(new FilterComponent("PublicType", 0, "User"));
            filter.setFilterComponent(fc);
            List<IdentityInterface> matches = metadataServer.search(filter);
            if (!matches.isEmpty())
                return matches.get(0);
        }

        if (!userOnly) {
            Filter filter = new Filter();
            FilterComponent fc = new FilterComponent("Name", 0, name);
            fc.addComponent(new FilterComponent("PublicType", 0, "UserGroup"));
            filter.setFilterComponent(fc);
            List<IdentityInterface> matches = metadataServer.search(filter);
            if (!matches.isEmpty())
                return matches.get(0);
        }

        throw new IllegalArgumentException(Message.format(RB.getResources(), "Common.IdentityNotFound.fmt.log", name));
    }

    /**
     * Builds one request for the entry's identity, with one PermissionInfo per name carrying the
     * entry's type and, if set, its condition. When the entry contains ALL, which parsing allows
     * only for REMOVE, the whole name list is replaced by the identity's current explicit
     * permissions on authBase. So "X:ALL,Read" removes exactly what is explicitly set, and an
     * identity with nothing explicit gets an empty list.
     */
    protected AuthorizationInfoInterface makeAuthInfo(AccessControl ace, AuthorizationBaseInterface authBase) throws ServiceException, RemoteException {
        AuthorizationInfoInterface authInfo = new AuthorizationInfo();
        IdentityInterface identity = getIdentityByName(ace.getIdentityName());
        authInfo.setIdentityInfo(new AuthorizationIdentityInfo(identity));
        List<PermissionInfoInterface> perms = new ArrayList<PermissionInfoInterface>(20);
        String[] permissionNames = ace.getPermissions();
        if (ace.containsAll()) {
            permissionNames = ace.substituteAllPermissionsToRemove(authBase, identity);
        }
        for (String permissionName : permissionNames) {
            PermissionType type = ace.getType();
            // A null type adds no permission; the constructor stores whatever type it is given.
            if (type != null) {
                PermissionInfo perm = new PermissionInfo(type, permissionName);
                if (ace.getCondition() != null)
                    perm.setPermissionCondition(ace.getCondition());
                perms.add(perm);
            }
        }
        authInfo.setPermissionInfoList(perms);

        return authInfo;
    }

    protected boolean printAuthorizationInfo(AuthorizationInfoInterface info) throws RemoteException, ServiceException {
        return printAuthorizationInfo(info, false);
    }

    /**
     * Prints one identity's grants and denies as option-style lines and returns whether any grant
     * or deny was seen; other types such as REMOVE are skipped. Unless showEffectiveAccess is set,
     * only explicit permissions count. A grant with a non-empty condition gets its own -grant line
     * plus a -condition line. All other grants are joined into one line, and all denies into
     * another, without their conditions. Example: group Admins with Read and Write granted prints
     * '  -grant "Admins(UserGroup)":Read,Write'.
     */
    protected boolean printAuthorizationInfo(AuthorizationInfoInterface info, boolean showEffectiveAccess) throws RemoteException, ServiceException {
        boolean foundSomething = false;
        IdentityInterface identity = info.getIdentityInfo().getIdentity();
        String identityName = quotedIdentity(identity);
        StringBuffer granted = new StringBuffer();
        StringBuffer denied = new StringBuffer();

        for (PermissionInfoInterface perm : info.getPermissionInfoList()) {

            if (!showEffectiveAccess && !perm.getPermissionSource().equals(PermissionSource.EXPLICIT))
                continue;
            
            if (perm.getPermissionType().equals(PermissionType.GRANT)) {
                if (perm.getPermissionCondition() != null && perm.getPermissionCondition().length() > 0) {
                    System.out.println("  -" + "grant" + " " + identityName + ":" + perm.getPermission());
                    System.out.println("    -condition " + quoted(perm.getPermissionCondition()));
                } else {
                    if (granted.length() > 0)
                        granted.append(",");
                    granted.append(perm.getPermission());
                }
                foundSomething = true;
            } else if (perm.getPermissionType().equals(PermissionType.DENY)) {
                if (denied.length() > 0)
                    denied.append(",");
                denied.append(perm.getPermission());
                foundSomething = true;
            }
        }

        if (granted.length() > 0)
            System.out.println("  -" + "grant" + " " + identityName + ":" + granted.toString());

        if (denied.length() > 0)
            System.out.println("  -" + "deny " + " " + identityName + ":" + denied.toString());

        return foundSomething;
    }

    /**
     * Leaves the string as is when it is one or more word characters (letters, digits,
     * underscore). Otherwise it wraps the string in double quotes, or in single quotes when it
     * already contains a double quote. When it contains both kinds, it uses double quotes and
     * escapes each inner double quote with a backslash. Examples: Read stays Read, Create Table
     * becomes "Create Table", and a"b'c becomes "a\"b'c". An empty string becomes a pair of double
     * quotes.
     */
    protected String quoted(String string) {
        Pattern pattern = Pattern.compile("\\w+");
        if (pattern.matcher(string).matches())
            return string;

        if (!string.contains("\""))
            return "\"" + string + "\"";
        else if (!string.contains("'"))
            return "'" + string + "'";
        else
            return "\"" + string.replaceAll("\"", "\\\\\"") + "\"";
    }

    /**
     * Groups get the (UserGroup) suffix that getIdentityByName strips, so a printed group name
     * resolves to the group even when a user shares its name. User names stay bare, and bare names
     * are searched among users first.
     */
    protected String quotedIdentity(IdentityInterface identity) throws RemoteException {
        String name = identity.getName();
        if (identity.getType().equalsIgnoreCase("UserGroup"))
            name += "(UserGroup)";

        return quoted(name);
    }

    /**
     * Templates outside the foundation repository print as repository/name, the form getACTByName
     * splits. Foundation templates print bare, which getACTByName resolves against the
     * foundation's default repository name.
     */
    protected String quotedACTName(AccessControlTemplateInterface act) throws RemoteException, ServiceException {
        String name = act.getName();
        if (!act.getRepository().equals(metadataServer.getFoundationRepository()))
            name = act.getRepositoryName() + "/" + name;

        return quoted(name);
    }

    /**
     * One access-control entry from the command line: a permission type, an identity name, a list
     * of full permission names, and an optional condition that is set after construction.
     */
    public static class AccessControl implements Serializable {

        private PermissionType permissionType = null;
        private String identityName;
        private String[] permissions;
        private boolean containsAll = false;
        private String condition;

        public AccessControl(PermissionType permType, String definition) throws ParseException {
            permissionType = permType;
            // parse the value. Should be in the form:
            // <identity name>:LIST,OF,PERMISSIONS
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(.*):(\\w+( \\w+)?(,\\w+( \\w+)?)*)");
            // Group 1 is greedy, so the identity runs to the last colon that still leaves a valid
            // list. Each list entry is one word, or two words joined by one space, and entries are
            // separated by commas with no spaces. Example: "Admins(UserGroup):RM,Create Table"
            // gives identity Admins(UserGroup) and entries RM and Create Table. Inputs such as
            // "Admins:" or "Admins:R, W" throw ParseException.
            java.util.regex.Matcher matcher = pattern.matcher(definition);
            if (!matcher.matches())
                throw new ParseException(Message.format(RB.getResources(), "AccessControl.InvalidDefinition.fmt.log", definition));

            identityName = matcher.group(1);
            permissions = matcher.group(2).split(",");

            // translate the short names
            for (int i = 0; i < permissions.length; i++) {
                // Short codes match case-sensitively and become full names, for example RM becomes
                // ReadMetadata and CT becomes Create Table. Any other entry, including a full
                // name, is kept as given.
                if (permissions[i].equals("RM"))
                    permissions[i] = "ReadMetadata";
                else if (permissions[i].equals("WM"))
                    permissions[i] = "WriteMetadata";
                else if (permissions[i].equals("WMM"))
                    permissions[i] = "WriteMemberMetadata";
                else if (permissions[i].equals("CM"))
                    permissions[i] = "CheckInMetadata";
                else if (permissions[i].equals("R"))
                    permissions[i] = "Read";
                else if (permissions[i].equals("W"))
                    permissions[i] = "Write";
                else if (permissions[i].equals("C"))
                    permissions[i] = "Create";
                else if (permissions[i].equals("D"))
                    permissions[i] = "Delete";
                else if (permissions[i].equals("I"))
                    permissions[i] = "Insert";
                else if (permissions[i].equals("U"))
                    permissions[i] = "Update";
                else if (permissions[i].equals("S"))
                    permissions[i] = "Select";
                else if (permissions[i].equals("CT"))
                    permissions[i] = "Create Table";
                else if (permissions[i].equals("AT"))
                    permissions[i] = "Alter Table";
                else if (permissions[i].equals("DT"))
                    permissions[i] = "Drop Table";
                else if (permissions[i].equals("A"))
                    permissions[i] = "Administer";
                else if (permissions[i].equals("E"))
                    permissions[i] = "Execute";
                else if (permissions[i].equalsIgnoreCase("ALL")) {
                    // ALL matches in any case and is stored as "ALL". With any type but REMOVE it
                    // throws IllegalArgumentException rather than ParseException, so containsAll
                    // is only ever true on REMOVE entries.
                    if (permissionType != PermissionType.REMOVE)
                        throw new IllegalArgumentException(RB.getStringResource("AccessControl.InvalidPermission.fmt.log"));
                    permissions[i] = "ALL";
                    containsAll = true;
                }
            }
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public PermissionType getType() {
            return permissionType;
        }

        public boolean containsAll() {
            return containsAll;
        }

        public String getIdentityName() {
            return identityName;
        }

        public String[] getPermissions() {
            return permissions;
        }

        /**
         * Returns the names of the identity's explicit permissions on authBase, which makeAuthInfo
         * uses in place of the parsed names when ALL was given. Non-explicit permissions are left
         * out, and an identity with none gives an empty array.
         */
        public String[] substituteAllPermissionsToRemove(AuthorizationBaseInterface authBase, IdentityInterface identity) throws RemoteException, ServiceException {
            return getExplicitPermissions(authBase.getAuthorizations(identity, null));
        }

        private String[] getExplicitPermissions(AuthorizationInfoInterface info) throws RemoteException, ServiceException {
            List<String> explicitPermsList = new ArrayList<String>();

            for (PermissionInfoInterface perm : info.getPermissionInfoList()) {
                if (!perm.getPermissionSource().equals(PermissionSource.EXPLICIT)) {
                    continue;
                }
                explicitPermsList.add(perm.getPermission());
            }
            // toArray fills this presized array, keeping the order of the authorization list.
            String[] explicitPermissions = new String[explicitPermsList.size()];
            return explicitPermsList.toArray(explicitPermissions);
        }

        private static final long serialVersionUID = 1L;
    }

}

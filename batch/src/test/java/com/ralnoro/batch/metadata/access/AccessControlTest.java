/*
 * Checks the AccessControl parser and ShowMetadataAccess.quoted without a server. Each parse case
 * builds an entry from a permission type and an identity:PERMISSIONS text, then compares the
 * identity name, the expanded permission names and whether ALL is present. Malformed texts must
 * raise a ParseException whose message holds the text. Type misuse raises IllegalArgumentException
 * instead.
 */
package com.ralnoro.batch.metadata.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.batch.metadata.access.AbstractAccessUtility.AccessControl;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionType;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

/**
 * The rules of the access control options: parsing identity:PERMISSIONS, and quoting in the printed form.
 */
public class AccessControlTest {

    @Test
    public void parsesIdentityAndPermissions() throws Exception {
        // Each short code is expanded in the order given, so RM becomes ReadMetadata and CT
        // becomes Create Table, while an unknown word such as Custom passes through unchanged.
        AccessControl ace = new AccessControl(PermissionType.GRANT, "alice:RM,WM,WMM,CM,R,W,C,D,I,U,S,CT,AT,DT,A,E,Custom");
        assertEquals("alice", ace.getIdentityName());
        assertArrayEquals(new String[] { "ReadMetadata", "WriteMetadata", "WriteMemberMetadata", "CheckInMetadata", "Read",
            "Write", "Create", "Delete", "Insert", "Update", "Select", "Create Table", "Alter Table", "Drop Table",
            "Administer", "Execute", "Custom" }, ace.getPermissions());
        // With no ALL entry in the list, containsAll is false.
        assertFalse(ace.containsAll());

        // The identity runs to the last colon; a permission may be two words.
        ace = new AccessControl(PermissionType.DENY, "Sales:East(UserGroup):Alter Table,rm");
        // The expected array shows that a full name such as Alter Table and a lower-case code such
        // as rm are both kept exactly as written.
        assertEquals("Sales:East(UserGroup)", ace.getIdentityName());
        assertArrayEquals(new String[] { "Alter Table", "rm" }, ace.getPermissions());

        // Each text breaks one rule: no colon, an empty list, a wrong separator, a trailing comma,
        // and a doubled space inside a two-word name.
        for (String bad : new String[] { "alice", "alice:", "alice:RM;WM", "alice:RM,", "alice:Alter  Table" }) {
            try {
                new AccessControl(PermissionType.GRANT, bad);
                fail(bad);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad));
            }
        }
    }

    @Test
    public void allOnlyWithRemove() throws Exception {
        // ALL is normalized to upper case beside the expanded codes, and containsAll turns true.
        AccessControl ace = new AccessControl(PermissionType.REMOVE, "alice:RM,all");
        assertTrue(ace.containsAll());
        assertArrayEquals(new String[] { "ReadMetadata", "ALL" }, ace.getPermissions());
        // GRANT and DENY both reject ALL with IllegalArgumentException, not the ParseException
        // used for malformed text.
        for (PermissionType type : new PermissionType[] { PermissionType.GRANT, PermissionType.DENY }) {
            try {
                new AccessControl(type, "alice:ALL");
                fail(type.toString());
            } catch (IllegalArgumentException e) {
                assertEquals("The permission ALL can only be used with -remove.", e.getMessage());
            }
        }
    }

    @Test
    public void quotesPrintedNames() {
        ShowMetadataAccess utility = new ShowMetadataAccess();
        // A name of letters, digits and underscores prints bare; the empty name, parentheses and
        // an apostrophe each force double quotes.
        assertEquals("alice_1", utility.quoted("alice_1"));
        assertEquals("\"\"", utility.quoted(""));
        assertEquals("\"Sales(UserGroup)\"", utility.quoted("Sales(UserGroup)"));
        assertEquals("\"it's\"", utility.quoted("it's"));
        // A name holding double quotes but no apostrophe takes single quotes; one holding both
        // keeps double quotes and escapes each inner double quote with a backslash.
        assertEquals("'say \"hi\"'", utility.quoted("say \"hi\""));
        assertEquals("\"it's \\\"x\\\"\"", utility.quoted("it's \"x\""));
    }
}

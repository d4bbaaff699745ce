/*
 * Stand-in for the metadata management client's backup options; they are kept in the backup's history
 * record.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.LinkedHashMap;

/**
 * Options of a backup.
 */
public class BackupOptions
{
    final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

    public void setComment(String comment)
    {
        fields.put("Comment", comment);
    }

    /** Sets whether the repositories are reorganized (their space reclaimed) while they are backed up. */
    public void setReorganizeRepositories(boolean reorganize)
    {
        fields.put("Reorganize", String.valueOf(reorganize));
    }
}

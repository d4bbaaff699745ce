/*
 * Stand-in for the deployment backup services' list of errors of one call.
 */
package com.ralnoro.svcs.backup.common.definitions;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a call.
 */
public class BackupErrorDetails
{
    private final List<BackupErrorEntry> entries = new ArrayList<BackupErrorEntry>();

    public void addBackupErrorEntry(BackupErrorEntry entry)
    {
        entries.add(entry);
    }

    public List<BackupErrorEntry> getBackupErrorEntries()
    {
        return entries;
    }
}

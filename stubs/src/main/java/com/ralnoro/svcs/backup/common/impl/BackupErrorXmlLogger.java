/*
 * Stand-in for the deployment backup services' error logger: turns an exception into an error entry.
 */
package com.ralnoro.svcs.backup.common.impl;

import com.ralnoro.svcs.backup.common.definitions.BackupErrorEntry;
import com.ralnoro.svcs.backup.common.definitions.BackupException;

/**
 * Describes backup errors.
 */
public class BackupErrorXmlLogger
{
    /** @return an entry with status 500, the exception's message and a remedy */
    public BackupErrorEntry getErrorEntry(BackupException e)
    {
        return new BackupErrorEntry(500, e.getMessage(), "Check that the backup exists and that the metadata server is running.");
    }
}

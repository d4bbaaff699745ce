/*
 * Stand-in for the deployment backup client's record of a backup: a snapshot of the stand-in metadata
 * server's repositories.
 */
package com.ralnoro.svcs.backup.client;

import java.util.Map;

/**
 * A backup.
 */
public class BackupDetails extends OperationDetails
{
    BackupDetails(Map<String, String> record)
    {
        super(record, OperationStatus.SUCCESS);
    }
}

/*
 * Stand-in for the deployment backup client's record of a recovery.
 */
package com.ralnoro.svcs.backup.client;

import java.util.Map;

/**
 * A recovery; its name is that of the backup it restored.
 */
public class RecoveryDetails extends OperationDetails
{
    RecoveryDetails(Map<String, String> record, OperationStatus status)
    {
        super(record, status);
    }
}

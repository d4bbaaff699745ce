/*
 * Stand-in for the backup REST model's input data of a recovery, read as JSON with Jackson:
 * {"recoveryOptions": {"comment": "..."}}.
 */
package com.ralnoro.svcs.admin.backup.rest.model;

import com.ralnoro.svcs.backup.client.RecoveryOptions;

/**
 * The recovery options of an input data file.
 */
public class RecoveryOptionsMapper
{
    private RecoveryOptions recoveryOptions;

    public RecoveryOptions getRecoveryOptions()
    {
        return recoveryOptions;
    }

    public void setRecoveryOptions(RecoveryOptions recoveryOptions)
    {
        this.recoveryOptions = recoveryOptions;
    }
}

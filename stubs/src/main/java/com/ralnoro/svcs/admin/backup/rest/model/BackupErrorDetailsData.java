/*
 * Stand-in for the backup REST model's list of errors of a service call, written as JSON with Jackson.
 */
package com.ralnoro.svcs.admin.backup.rest.model;

import com.ralnoro.svcs.backup.common.definitions.BackupErrorDetails;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a call, one error record each.
 */
public class BackupErrorDetailsData
{
    private final List<BackupErrorData> errors = new ArrayList<BackupErrorData>();

    public BackupErrorDetailsData(BackupErrorDetails details)
    {
        for (BackupErrorEntry entry : details.getBackupErrorEntries())
        {
            BackupErrorData error = new BackupErrorData();
            error.setStatusCode(entry.getStatusCode());
            error.setErrorMessage(entry.getMessage());
            error.setRemedyMessage(entry.getRemedy());
            errors.add(error);
        }
    }

    public List<BackupErrorData> getErrors()
    {
        return errors;
    }
}

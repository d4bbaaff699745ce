/*
 * Stand-in for the backup REST model's answer of a service call, written as JSON with Jackson: the
 * result's record and the call's errors, if any.
 */
package com.ralnoro.svcs.admin.backup.rest.model;

import com.ralnoro.svcs.backup.client.BackupServiceResult;

/**
 * @param <T> the kind of the service's result
 * @param <D> the kind of its record
 */
public class BackupResultData<T, D>
{
    private final D result;
    private final BackupErrorDetailsData errors;

    public BackupResultData(BackupServiceResult<T> serviceResult, D result)
    {
        this.result = result;
        errors = serviceResult.getErrorDetails() == null ? null : new BackupErrorDetailsData(serviceResult.getErrorDetails());
    }

    public D getResult()
    {
        return result;
    }

    /** @return the errors, or null when there were none */
    public BackupErrorDetailsData getErrors()
    {
        return errors;
    }
}

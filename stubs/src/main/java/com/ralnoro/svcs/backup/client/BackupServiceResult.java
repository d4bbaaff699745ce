/*
 * Stand-in for the deployment backup client's answer of a service call: a result, or error details.
 */
package com.ralnoro.svcs.backup.client;

import com.ralnoro.svcs.backup.common.definitions.BackupErrorDetails;

/**
 * @param <T> the kind of result
 */
public class BackupServiceResult<T>
{
    private final T actualResult;
    private final BackupErrorDetails errorDetails;

    public BackupServiceResult(T actualResult, BackupErrorDetails errorDetails)
    {
        this.actualResult = actualResult;
        this.errorDetails = errorDetails;
    }

    /** @return the result, or null when there is none */
    public T getActualResult()
    {
        return actualResult;
    }

    /** @return the errors, or null when there were none */
    public BackupErrorDetails getErrorDetails()
    {
        return errorDetails;
    }
}

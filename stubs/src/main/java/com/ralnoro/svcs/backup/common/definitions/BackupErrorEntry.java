/*
 * Stand-in for the deployment backup services' description of one error.
 */
package com.ralnoro.svcs.backup.common.definitions;

/**
 * One error: an HTTP-like status code, what went wrong and what to do.
 */
public class BackupErrorEntry
{
    private final int statusCode;
    private final String message;
    private final String remedy;

    public BackupErrorEntry(int statusCode, String message, String remedy)
    {
        this.statusCode = statusCode;
        this.message = message;
        this.remedy = remedy;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getMessage()
    {
        return message;
    }

    public String getRemedy()
    {
        return remedy;
    }
}

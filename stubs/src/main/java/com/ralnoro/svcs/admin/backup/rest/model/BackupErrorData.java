/*
 * Stand-in for the backup REST model's error record, written as JSON with Jackson.
 */
package com.ralnoro.svcs.admin.backup.rest.model;

/**
 * An error: status code, message and remedy.
 */
public class BackupErrorData
{
    private int statusCode;
    private String errorMessage;
    private String remedyMessage;

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getRemedyMessage()
    {
        return remedyMessage;
    }

    public void setRemedyMessage(String remedyMessage)
    {
        this.remedyMessage = remedyMessage;
    }
}

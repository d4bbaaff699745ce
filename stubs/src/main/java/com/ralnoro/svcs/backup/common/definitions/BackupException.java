/*
 * Stand-in for the deployment backup services' checked exception.
 */
package com.ralnoro.svcs.backup.common.definitions;

/**
 * A backup or recovery failed.
 */
public class BackupException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * Stand-in for the deployment backup services' helpers: the cleanup of their temporary folder.
 */
package com.ralnoro.svcs.backup.dao;

/**
 * Helpers of the backup services.
 */
public final class BackupServiceUtils
{
    private BackupServiceUtils()
    {
    }

    /** Deletes the services' temporary folder; the stand-in service makes none, so there is nothing to do. */
    public static void deleteTempDir()
    {
    }
}

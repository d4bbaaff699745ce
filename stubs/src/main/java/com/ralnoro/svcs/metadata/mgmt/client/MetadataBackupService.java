/*
 * Stand-in for the metadata management client's backup service: a backup copies the stand-in server's
 * repositories into a named snapshot in its data dir and adds it to the history; a recovery restores one.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.ServiceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The backup service.
 */
public class MetadataBackupService extends ServiceStandIn
{
    /** @return the backups and recoveries, oldest first */
    @SuppressWarnings("unchecked")
    public List<Operation> getHistory()
    {
        List<Operation> history = new ArrayList<Operation>();
        for (Map<String, String> record : (List<Map<String, String>>) call("history"))
        {
            history.add("Backup".equals(record.get("Kind")) ? new Backup(Operation.Status.SUCCESS, record)
                : new Recovery(Operation.Status.SUCCESS, record));
        }
        return history;
    }

    /** @return the backup of that name, or null */
    public Backup getBackupByName(String name)
    {
        for (Operation operation : getHistory())
        {
            if (operation instanceof Backup && operation.getName().equals(name))
            {
                return (Backup) operation;
            }
        }
        return null;
    }

    /** Backs up every repository; a failure is logged and ends with status ERROR. */
    @SuppressWarnings("unchecked")
    public Backup backup(BackupOptions options)
    {
        try
        {
            Backup backup = new Backup(Operation.Status.SUCCESS, (Map<String, String>) call("backup", options.fields));
            logger.info("The repositories are backed up as " + backup.getName() + ".");
            return backup;
        }
        catch (RuntimeException e)
        {
            logger.error(e.getMessage());
            return new Backup(Operation.Status.ERROR, options.fields);
        }
    }

    /** Restores the repositories from a backup; a failure is logged and ends with status ERROR. */
    @SuppressWarnings("unchecked")
    public Recovery recover(Backup backup, RecoveryOptions options)
    {
        try
        {
            Recovery recovery = new Recovery(Operation.Status.SUCCESS,
                (Map<String, String>) call("recover", backup.getName(), options.fields));
            logger.info("The repositories are recovered from " + backup.getName() + ".");
            return recovery;
        }
        catch (RuntimeException e)
        {
            logger.error(e.getMessage());
            return new Recovery(Operation.Status.ERROR, options.fields);
        }
    }
}

/*
 * Stand-in for the deployment backup client's service: finds a named backup among the stand-in metadata
 * server's backup snapshots and recovers it.
 */
package com.ralnoro.svcs.backup.client;

import com.ralnoro.standin.ServiceStandIn;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorDetails;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorEntry;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.deployment.dao.WorkflowStateHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backup service.
 */
public class BackupService extends ServiceStandIn
{
    /**
     * @param name a backup name
     * @return the backup; no result when there is no backup of that name; error details when its snapshot
     * is no longer kept
     * @throws BackupException when the server cannot be asked
     */
    @SuppressWarnings("unchecked")
    public BackupServiceResult<BackupDetails> getBackupByName(String name) throws BackupException
    {
        List<Map<String, String>> history;
        try
        {
            history = (List<Map<String, String>>) call("history");
        }
        catch (RuntimeException e)
        {
            throw new BackupException("The backups could not be listed: " + e.getMessage(), e);
        }
        for (Map<String, String> record : history)
        {
            if ("Backup".equals(record.get("Kind")) && name.equals(record.get("Name")))
            {
                if ("false".equals(record.get("Available")))
                {
                    BackupErrorDetails errors = new BackupErrorDetails();
                    errors.addBackupErrorEntry(new BackupErrorEntry(410, "The backup " + name + " is no longer kept.",
                        "Choose a backup that is still available."));
                    return new BackupServiceResult<BackupDetails>(null, errors);
                }
                return new BackupServiceResult<BackupDetails>(new BackupDetails(record), null);
            }
        }
        return new BackupServiceResult<BackupDetails>(null, null);
    }

    /**
     * Restores the repositories from a backup. The recovery record notes whether it ran as the initial
     * phase of an offline recovery (WorkflowStateHolder).
     * @throws BackupException when the server cannot restore the backup
     */
    @SuppressWarnings("unchecked")
    public BackupServiceResult<RecoveryDetails> recover(BackupDetails backup, RecoveryOptions options) throws BackupException
    {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("Comment", options.getComment());
        fields.put("Offline", String.valueOf(Boolean.TRUE.equals(
            WorkflowStateHolder.getProperty(WorkflowStateHolder.IS_OFFLINE_RECOVERY_INITIAL_PHASE_ENABLED))));
        try
        {
            Map<String, String> record = (Map<String, String>) call("recover", backup.getName(), fields);
            logger.info("The repositories are recovered from " + backup.getName() + ".");
            return new BackupServiceResult<RecoveryDetails>(new RecoveryDetails(record, OperationDetails.OperationStatus.SUCCESS), null);
        }
        catch (RuntimeException e)
        {
            throw new BackupException("The backup " + backup.getName() + " could not be recovered: " + e.getMessage(), e);
        }
    }
}

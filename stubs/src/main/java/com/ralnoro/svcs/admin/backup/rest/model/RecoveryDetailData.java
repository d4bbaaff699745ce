/*
 * Stand-in for the backup REST model's record of a recovery, written as JSON with Jackson.
 */
package com.ralnoro.svcs.admin.backup.rest.model;

import com.ralnoro.svcs.backup.client.RecoveryDetails;

import java.text.SimpleDateFormat;

/**
 * A recovery: the backup recovered, status, comment, start and end times (yyyy-MM-ddTHH:mm:ss).
 */
public class RecoveryDetailData
{
    private final RecoveryDetails recovery;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public RecoveryDetailData(RecoveryDetails recovery)
    {
        this.recovery = recovery;
    }

    public String getBackupName()
    {
        return recovery.getName();
    }

    public String getStatus()
    {
        return recovery.getStatus().name();
    }

    public String getComment()
    {
        return recovery.getComment();
    }

    public String getStartTime()
    {
        return format.format(recovery.getStartTime());
    }

    public String getEndTime()
    {
        return format.format(recovery.getEndTime());
    }
}

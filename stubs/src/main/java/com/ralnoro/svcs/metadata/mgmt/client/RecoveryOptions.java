/*
 * Stand-in for the metadata management client's recovery options; they are kept in the recovery's history
 * record. The stand-in server keeps no journal, so a roll-forward time is recorded but nothing is replayed.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Options of a recovery.
 */
public class RecoveryOptions
{
    final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

    private RecoveryOptions()
    {
    }

    /**
     * @param comment the recovery's comment
     * @return options that verify the backup and include no configuration files
     */
    public static RecoveryOptions newOptions(String comment)
    {
        RecoveryOptions options = new RecoveryOptions();
        options.setComment(comment);
        options.setVerify(true);
        return options;
    }

    public void setComment(String comment)
    {
        fields.put("Comment", comment);
    }

    /** Sets the comment users see while the server is paused for the recovery. */
    public void setPauseComment(String comment)
    {
        fields.put("PauseComment", comment);
    }

    public void setIncludeConfig(boolean includeConfig)
    {
        fields.put("IncludeConfig", String.valueOf(includeConfig));
    }

    public void setVerify(boolean verify)
    {
        fields.put("Verify", String.valueOf(verify));
    }

    /** Sets the time up to which the recovered repositories are rolled forward. */
    public void setRollForward(Date time)
    {
        fields.put("RollForward", String.valueOf(time.getTime()));
    }
}

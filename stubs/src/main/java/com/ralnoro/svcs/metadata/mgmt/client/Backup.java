/*
 * Stand-in for the metadata management client's record of a backup: a named snapshot of the stand-in
 * server's repositories.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Map;

/**
 * A backup in the server's history.
 */
public class Backup extends Operation
{
    private final boolean available;

    Backup(Status status, Map<String, String> record)
    {
        super(status, record, false);
        available = !"false".equals(record.get("Available"));
    }

    /** @return whether the backup's snapshot is still kept, so that it can be recovered */
    public boolean isAvailable()
    {
        return available;
    }
}

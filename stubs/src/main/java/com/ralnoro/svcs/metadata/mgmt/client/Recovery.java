/*
 * Stand-in for the metadata management client's record of a recovery from a backup.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Map;

/**
 * A recovery in the server's history; its name is the name of the backup it restored.
 */
public class Recovery extends Operation
{
    Recovery(Status status, Map<String, String> record)
    {
        super(status, record, false);
    }
}

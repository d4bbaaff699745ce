/*
 * Stand-in for the metadata management client's result of upgrading or porting the repositories.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Collections;

/**
 * How an upgrade or port of all repositories ended; a warning when there was no repository to change.
 */
public class UpgradeResult extends Operation
{
    UpgradeResult(Status status, boolean warningDetected)
    {
        super(status, Collections.<String, String>emptyMap(), warningDetected);
    }
}

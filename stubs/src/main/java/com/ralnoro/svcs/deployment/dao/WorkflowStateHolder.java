/*
 * Stand-in for the deployment services' holder of workflow settings that a utility sets for the services
 * it then calls.
 */
package com.ralnoro.svcs.deployment.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Workflow settings by name.
 */
public final class WorkflowStateHolder
{
    /** Set to Boolean.TRUE while a recovery runs as the initial phase of an offline recovery. */
    public static final String IS_OFFLINE_RECOVERY_INITIAL_PHASE_ENABLED = "isOfflineRecoveryInitialPhaseEnabled";

    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<String, Object>();

    private WorkflowStateHolder()
    {
    }

    public static void setProperty(String name, Object value)
    {
        PROPERTIES.put(name, value);
    }

    /** @return the setting, or null */
    public static Object getProperty(String name)
    {
        return PROPERTIES.get(name);
    }
}

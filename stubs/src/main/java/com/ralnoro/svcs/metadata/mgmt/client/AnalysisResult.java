/*
 * Stand-in for the metadata management client's result of one analysis tool run over one repository (or of
 * one tool over one repository in a run over them all).
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Collections;

/**
 * How an analysis or repair step ended. An analysis that finds faults has a warning and needs repair; a
 * repair that mended faults needed repair and has no warning left.
 */
public class AnalysisResult extends Operation
{
    private final boolean repairNeeded;

    AnalysisResult(Status status, boolean warningDetected, boolean repairNeeded)
    {
        super(status, Collections.<String, String>emptyMap(), warningDetected);
        this.repairNeeded = repairNeeded;
    }

    public boolean isRepairNeeded()
    {
        return repairNeeded;
    }
}

/*
 * Stand-in for the metadata management client's named group of analysis tools.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Arrays;
import java.util.List;

/**
 * A group of analysis tools.
 */
public class AnalysisToolGroup
{
    private final String id;
    private final List<AnalysisToolDescriptor> members;

    AnalysisToolGroup(String id, AnalysisToolDescriptor... members)
    {
        this.id = id;
        this.members = Arrays.asList(members);
    }

    public String getId()
    {
        return id;
    }

    public List<AnalysisToolDescriptor> getMembers()
    {
        return members;
    }
}

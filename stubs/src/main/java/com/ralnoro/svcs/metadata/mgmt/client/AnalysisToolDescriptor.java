/*
 * Stand-in for the metadata management client's description of an analysis tool.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

/**
 * An analysis tool: its id (the mnemonic users give) and its name.
 */
public class AnalysisToolDescriptor
{
    private final String id;
    private final String name;

    AnalysisToolDescriptor(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}

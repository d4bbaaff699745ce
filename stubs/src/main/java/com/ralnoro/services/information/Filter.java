/*
 * Stand-in for the information service's search filter (MetadataServerInterface.search). The stand-in's
 * search is com.ralnoro.standin.MetadataServer.search.
 */
package com.ralnoro.services.information;

/**
 * What a search selects: one filter component, with the components added to it.
 */
public class Filter
{
    private FilterComponent component;

    /** @return the filter component, or null */
    public FilterComponent getFilterComponent()
    {
        return component;
    }

    /** Sets the filter component. */
    public void setFilterComponent(FilterComponent component)
    {
        this.component = component;
    }
}

/*
 * Stand-in for the information service's search filter component: an attribute compared with a value,
 * with further components that must hold too (AND).
 */
package com.ralnoro.services.information;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a search filter.
 */
public class FilterComponent
{
    private final String attribute;
    private final int operator;
    private final String value;
    private final List<FilterComponent> components = new ArrayList<FilterComponent>();

    /**
     * @param attribute the attribute name, such as Name or PublicType
     * @param operator the comparison; 0 is "equals", the only one the stand-in serves
     * @param value the value compared with
     */
    public FilterComponent(String attribute, int operator, String value)
    {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    /** Adds a component that must hold too. */
    public void addComponent(FilterComponent component)
    {
        components.add(component);
    }

    public String getAttribute()
    {
        return attribute;
    }

    public int getOperator()
    {
        return operator;
    }

    public String getValue()
    {
        return value;
    }

    /** @return the components added to this one */
    public List<FilterComponent> getComponents()
    {
        return components;
    }
}

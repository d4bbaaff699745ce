/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

/**
 * How a text is matched.
 */
public enum SearchOperator
{
    EQUALS("equals"), CONTAINS("contains"), STARTS_WITH("startsWith"), ENDS_WITH("endsWith");

    private final String value;

    SearchOperator(String value)
    {
        this.value = value;
    }

    /**
     * @param value the option value, such as "contains" (case ignored)
     * @return the operator, or null when no operator has that value
     */
    public static SearchOperator getSearchOperatorForValue(String value)
    {
        for (SearchOperator operator : values())
        {
            if (operator.value.equalsIgnoreCase(value))
            {
                return operator;
            }
        }
        return null;
    }

    /** @return true when the text matches the value this way, regardless of case */
    boolean matches(String text, String value)
    {
        String t = text.toLowerCase();
        String v = value.toLowerCase();
        switch (this)
        {
            case EQUALS:
                return t.equals(v);
            case STARTS_WITH:
                return t.startsWith(v);
            case ENDS_WITH:
                return t.endsWith(v);
            default:
                return t.contains(v);
        }
    }
}

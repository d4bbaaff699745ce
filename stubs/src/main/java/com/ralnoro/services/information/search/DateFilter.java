/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.util.Date;

/**
 * Finds objects created or modified in a date range; either bound may be open (null).
 */
public class DateFilter extends SearchFilter
{
    /** Which date of an object is compared. */
    public enum DateType
    {
        CREATED_DATE, MODIFIED_DATE
    }

    private final DateType dateType;
    private final Date begin;
    private final Date end;

    public DateFilter(DateType dateType, Date begin, Date end)
    {
        this.dateType = dateType;
        this.begin = begin;
        this.end = end;
    }

    @Override
    boolean matches(PublicObjectView object)
    {
        Date date = dateType == DateType.CREATED_DATE ? object.getCreateDate() : object.getModifyDate();
        return (begin == null || !date.before(begin)) && (end == null || date.before(end));
    }
}

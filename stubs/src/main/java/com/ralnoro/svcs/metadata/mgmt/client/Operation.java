/*
 * Stand-in for the metadata management client's record of a server operation (backup, recovery, repository
 * creation, upgrade, analysis), made from the stand-in server's history records where there is one.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import java.util.Date;
import java.util.Map;

/**
 * An operation and how it ended.
 */
public class Operation
{
    /** How an operation ended. */
    public enum Status
    {
        SUCCESS, ERROR, FATAL
    }

    private final Status status;
    private final String name;
    private final String comment;
    private final Date startedDate;
    private final boolean warningDetected;

    /**
     * @param status how it ended
     * @param record the server's record: Name, Comment and Start (epoch millis); missing fields are empty
     * @param warningDetected whether it ended with warnings
     */
    Operation(Status status, Map<String, String> record, boolean warningDetected)
    {
        this.status = status;
        this.name = text(record.get("Name"));
        this.comment = text(record.get("Comment"));
        String start = record.get("Start");
        this.startedDate = start == null ? new Date() : new Date(Long.parseLong(start));
        this.warningDetected = warningDetected;
    }

    private static String text(String value)
    {
        return value == null ? "" : value;
    }

    public Status getStatus()
    {
        return status;
    }

    public String getName()
    {
        return name;
    }

    public String getComment()
    {
        return comment;
    }

    public Date getStartedDate()
    {
        return startedDate;
    }

    public boolean isWarningDetected()
    {
        return warningDetected;
    }
}

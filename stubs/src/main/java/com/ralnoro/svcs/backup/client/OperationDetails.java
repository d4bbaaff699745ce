/*
 * Stand-in for the deployment backup client's record of a backup or recovery, made from a history record
 * of the stand-in metadata server.
 */
package com.ralnoro.svcs.backup.client;

import java.util.Date;
import java.util.Map;

/**
 * A backup or recovery: name, comment, status, start and end.
 */
public class OperationDetails
{
    /** How an operation ended. */
    public enum OperationStatus
    {
        SUCCESS, FAILED
    }

    private final String name;
    private final String comment;
    private final OperationStatus status;
    private final Date startTime;
    private final Date endTime;

    /**
     * @param record the server's history record: Name, Comment, Start and End (epoch millis)
     * @param status how it ended
     */
    OperationDetails(Map<String, String> record, OperationStatus status)
    {
        name = record.get("Name");
        comment = record.get("Comment") == null ? "" : record.get("Comment");
        this.status = status;
        startTime = new Date(Long.parseLong(record.get("Start")));
        endTime = new Date(Long.parseLong(record.get("End")));
    }

    public String getName()
    {
        return name;
    }

    public String getComment()
    {
        return comment;
    }

    public OperationStatus getStatus()
    {
        return status;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }
}

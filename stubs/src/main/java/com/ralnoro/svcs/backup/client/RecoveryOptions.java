/*
 * Stand-in for the deployment backup client's recovery options, read by Jackson from an input data file.
 */
package com.ralnoro.svcs.backup.client;

/**
 * Options of a recovery: its comment.
 */
public class RecoveryOptions
{
    private String comment;

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}

/*
 * Stand-in for the metadata management client's state of the metadata server, over the stand-in server's
 * state (ONLINE, ADMINISTRATION or OFFLINE) and its comment.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.ServerData;

/**
 * The server's state.
 */
public class ServerState
{
    /** The access the server allows. */
    public enum Access
    {
        ONLINE(ServerData.ONLINE), ADMIN(ServerData.PAUSED), OFFLINE(ServerData.OFFLINE);

        final String serverState;

        Access(String serverState)
        {
            this.serverState = serverState;
        }
    }

    private final Access access;
    final String comment;

    ServerState(String serverState, String comment)
    {
        Access found = Access.ONLINE;
        for (Access each : Access.values())
        {
            if (each.serverState.equals(serverState))
            {
                found = each;
            }
        }
        this.access = found;
        this.comment = comment;
    }

    public Access getAccess()
    {
        return access;
    }
}

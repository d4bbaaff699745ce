/*
 * Stand-in for the metadata management client's server control service, over the stand-in server's state.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.ServerData;
import com.ralnoro.standin.ServiceStandIn;

/**
 * Reads and changes the server state.
 */
public class MetadataServerService extends ServiceStandIn
{
    public ServerState getServerState()
    {
        ServerData data = data();
        return new ServerState(data.state, data.stateComment);
    }

    /** Pauses the server for administration, with the comment users see meanwhile. */
    public void pauseAdmin(String comment)
    {
        call("setState", ServerData.PAUSED, comment);
        logger.info("The metadata server is paused for administration: " + comment);
    }

    /** Returns the server to a state read before. */
    public void setServerState(ServerState state)
    {
        call("setState", state.getAccess().serverState, state.comment);
        logger.info("The metadata server is " + state.getAccess().serverState.toLowerCase() + ".");
    }
}

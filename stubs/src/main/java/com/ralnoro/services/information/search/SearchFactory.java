/*
 * Stand-in for the platform's factory of searches (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.standin.MetadataServer;

/**
 * Makes searches of a metadata server.
 */
public final class SearchFactory
{
    private SearchFactory()
    {
    }

    /**
     * @param server the server to search, the stand-in's MetadataServer
     * @return a new search with no filter, over the whole server
     */
    public static Search createSearch(MetadataServerInterface server)
    {
        return new Search((MetadataServer) server);
    }
}

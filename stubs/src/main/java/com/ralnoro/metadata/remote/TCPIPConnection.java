/*
 * Stand-in for the remote metadata API's TCPIPConnection type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A TCP/IP connection: protocol, host, port and service.
 */
public interface TCPIPConnection extends Connection
{
    String getCommunicationProtocol() throws RemoteException;

    void setCommunicationProtocol(String protocol) throws RemoteException;

    String getHostName() throws RemoteException;

    void setHostName(String hostName) throws RemoteException;

    int getPort() throws RemoteException;

    void setPort(int port) throws RemoteException;

    String getService() throws RemoteException;

    void setService(String service) throws RemoteException;
}

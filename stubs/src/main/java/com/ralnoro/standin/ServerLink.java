/*
 * Stand-in metadata server, client side: one signed-on connection to the stand-in server. It keeps a
 * working copy of the server's objects that every client view reads, and writes changed objects back.
 */
package com.ralnoro.standin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to the stand-in server for one signed-on user.
 */
public final class ServerLink
{
    private final String host;
    private final int port;
    private final String user;
    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    /** The working copy, read when first needed. */
    private ServerData data;

    /** The changes of the information service views. */
    private final Changes changes = new Changes(this);

    /** Counter for the temporary ids of new objects. */
    private int newObjects = 0;

    private ServerLink(String host, int port, String user) throws IOException
    {
        this.host = host;
        this.port = port;
        this.user = user;
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    /**
     * Connects to the server and signs on.
     * @param host the server host
     * @param port the server port
     * @param user the user id
     * @param password the password
     * @return the connection
     * @throws IOException when no server listens there
     * @throws SecurityException when the server refuses the user
     */
    public static ServerLink open(String host, int port, String user, String password) throws IOException
    {
        ServerLink link = new ServerLink(host, port, user);
        try
        {
            link.call("logon", user, password);
        }
        catch (RuntimeException | RemoteException e)
        {
            link.close();
            throw e;
        }
        return link;
    }

    /** @return the host this connection was opened with */
    public String getHost()
    {
        return host;
    }

    /** @return the port this connection was opened with */
    public int getPort()
    {
        return port;
    }

    /** @return the signed-on user id */
    public String getUser()
    {
        return user;
    }

    /**
     * Calls a server operation.
     * @param operation the operation name
     * @param args its arguments
     * @return its result
     * @throws RemoteException when the connection fails or the operation throws a checked exception
     */
    public synchronized Object call(String operation, Object... args) throws RemoteException
    {
        Object answer;
        try
        {
            out.reset();
            out.writeObject(new Object[] { operation, args });
            out.flush();
            answer = in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new RemoteException("The metadata server at " + host + ":" + port + " cannot be reached.", e);
        }
        if (answer instanceof RuntimeException)
        {
            throw (RuntimeException) answer;
        }
        if (answer instanceof Throwable)
        {
            throw new RemoteException(((Throwable) answer).getMessage(), (Throwable) answer);
        }
        return answer;
    }

    /** Closes the connection. */
    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // Already closed.
        }
    }

    /** @return the working copy of the server's data, read from the server when first needed */
    public ServerData data() throws RemoteException
    {
        if (data == null)
        {
            data = (ServerData) call("load");
        }
        return data;
    }

    /** Drops the working copy, so that the next read gets the server's current data. */
    public void refresh()
    {
        data = null;
    }

    /** @return the object with that id in the working copy, or null */
    public MdRecord find(String id) throws RemoteException
    {
        return data().find(id);
    }

    /** @return a temporary id for a new object of a repository */
    String newId(String repositoryPrefix)
    {
        return repositoryPrefix + ".$" + (++newObjects);
    }

    /**
     * Gives new objects their final ids, in place, and points every reference in the working copy and
     * in the given objects at them.
     * @param records objects, some of them new
     */
    public void assignIds(Collection<MdRecord> records) throws RemoteException
    {
        Map<String, String> renamed = new HashMap<String, String>();
        for (MdRecord record : records)
        {
            if (record.isNew())
            {
                String newId = record.prefix() + "." + StandInServer.randomId();
                renamed.put(record.id, newId);
                RepositoryData repository = data().repositoryForPrefix(record.prefix());
                if (repository != null && repository.objects.get(record.id) == record)
                {
                    repository.objects.remove(record.id);
                    repository.objects.put(newId, record);
                }
                record.id = newId;
            }
        }
        if (renamed.isEmpty())
        {
            return;
        }
        List<MdRecord> all = new ArrayList<MdRecord>(records);
        for (RepositoryData repository : data().repositories.values())
        {
            all.addAll(repository.objects.values());
        }
        for (MdRecord record : all)
        {
            for (List<String> ids : record.associations.values())
            {
                for (int i = 0; i < ids.size(); i++)
                {
                    String newId = renamed.get(ids.get(i));
                    if (newId != null)
                    {
                        ids.set(i, newId);
                    }
                }
            }
        }
    }

    /** @return the changes made through the information service views, written by their update() */
    public Changes changes()
    {
        return changes;
    }

    /**
     * Writes objects and deletions to the server and stamps the objects with what the server recorded.
     * @param puts the new and changed objects, given their final ids first
     * @param deletes the ids of deleted objects
     */
    @SuppressWarnings("unchecked")
    void write(List<MdRecord> puts, List<String> deletes) throws RemoteException
    {
        assignIds(puts);
        List<MdRecord> stamped = (List<MdRecord>) call("commit", user, puts, deletes);
        for (int i = 0; i < puts.size(); i++)
        {
            puts.get(i).attributes.putAll(stamped.get(i).attributes);
        }
    }
}

/*
 * Stand-in for the metadata server: a small loopback TCP server that keeps the repositories and their
 * objects, a journal of the committed changes, the server state, the backup history and the backup
 * snapshots under a data dir, so that one command's changes are seen by the next. Started as
 *   java -cp ... com.ralnoro.standin.StandInServer <port> <data dir> [seed.xml]
 * Clients reach it through ServerLink with the host and port of their command line or profile.
 */
package com.ralnoro.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server. Each request is an array {operation name, arguments...}; the operation is the public method
 * of this class with that name, and its result (or the exception it throws) is the answer.
 */
public final class StandInServer
{
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File dataDir;
    private final ServerSocket socket;
    private ServerData data;

    /** The object changes committed, oldest first, that a recovery rolling forward re-applies. */
    private final ArrayList<Commit> journal;

    private StandInServer(int port, File dataDir) throws IOException
    {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        File file = dataFile();
        data = file.exists() ? (ServerData) readObject(file) : new ServerData();
        journal = journalFile().exists() ? readJournal() : new ArrayList<Commit>();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the server: {@code <port> <data dir> [seed.xml]}.
     * @param args the arguments
     * @throws Exception when the server cannot start
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: StandInServer <port> <data dir> [seed.xml]");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 2 ? new File(args[2]) : null);
        System.out.println("Stand-in metadata server listening on " + server.address()[0] + ":" + server.getPort());
    }

    /**
     * Starts a server on a background thread.
     * @param port the port, 0 for a free one
     * @param dataDir the folder that keeps the data
     * @param seed a seed XML file loaded into a new Foundation repository, or null
     * @return the running server
     * @throws Exception when the port cannot be opened or the seed not read
     */
    public static StandInServer start(int port, File dataDir, File seed) throws Exception
    {
        final StandInServer server = new StandInServer(port, dataDir);
        if (seed != null)
        {
            server.loadSeed(seed);
        }
        Thread acceptor = new Thread(new Runnable()
        {
            public void run()
            {
                server.acceptLoop();
            }
        }, "stand-in-server");
        acceptor.start();
        return server;
    }

    /** @return the port the server listens on */
    public int getPort()
    {
        return socket.getLocalPort();
    }

    /** Stops listening. */
    public void stop() throws IOException
    {
        socket.close();
    }

    private void acceptLoop()
    {
        while (!socket.isClosed())
        {
            try
            {
                final Socket client = socket.accept();
                Thread handler = new Thread(new Runnable()
                {
                    public void run()
                    {
                        serve(client);
                    }
                }, "stand-in-client");
                handler.setDaemon(true);
                handler.start();
            }
            catch (IOException e)
            {
                // The socket was closed: the server stops.
            }
        }
    }

    private void serve(Socket client)
    {
        try (Socket s = client;
             ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
             ObjectInputStream in = new ObjectInputStream(s.getInputStream()))
        {
            while (true)
            {
                Object[] request = (Object[]) in.readObject();
                Object answer;
                try
                {
                    answer = dispatch((String) request[0], (Object[]) request[1]);
                }
                catch (Throwable t)
                {
                    answer = t;
                }
                out.reset();
                out.writeObject(answer);
                out.flush();
            }
        }
        catch (IOException | ClassNotFoundException e)
        {
            // The client went away.
        }
    }

    private synchronized Object dispatch(String operation, Object[] args) throws Throwable
    {
        for (Method method : StandInServer.class.getMethods())
        {
            if (method.getName().equals(operation) && method.getDeclaringClass() == StandInServer.class
                && method.getParameterCount() == args.length)
            {
                try
                {
                    return method.invoke(this, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        }
        throw new UnsupportedOperationException("The stand-in server has no operation " + operation);
    }

    // ----------------------------------------------------------------------------------------------
    // Operations

    /**
     * Signs a user on: any non-empty user id and password are accepted.
     * @return the user id
     */
    public String logon(String userId, String password)
    {
        if (userId == null || userId.length() == 0 || password == null || password.length() == 0)
        {
            throw new SecurityException("The user id and password are required to sign on.");
        }
        return userId;
    }

    /** @return the host name and port the server listens on */
    public String[] address()
    {
        return new String[] { socket.getInetAddress().getHostName(), String.valueOf(getPort()) };
    }

    /** @return a copy of all the server keeps */
    public ServerData load()
    {
        return data;
    }

    /**
     * Writes objects and deletes others, and journals the change. New objects must already carry their
     * final ids.
     * @param user the user who makes the change, recorded on the objects
     * @param puts the objects to write
     * @param deletes the ids of the objects to delete
     * @return the written objects, stamped with their creation and update dates and users
     */
    public List<MdRecord> commit(String user, List<MdRecord> puts, List<String> deletes) throws IOException
    {
        long time = System.currentTimeMillis();
        String now = String.valueOf(time);
        List<MdRecord> copies = new ArrayList<MdRecord>();
        for (MdRecord record : puts)
        {
            RepositoryData repository = data.repositoryForPrefix(record.prefix());
            if (repository == null)
            {
                throw new IllegalArgumentException("No repository holds the object " + record.id + ".");
            }
            MdRecord old = repository.objects.get(record.id);
            record.set(MdRecord.CREATED, old == null ? now : old.get(MdRecord.CREATED));
            record.set(MdRecord.CREATED_BY, old == null ? user : old.get(MdRecord.CREATED_BY));
            record.set(MdRecord.UPDATED, now);
            record.set(MdRecord.UPDATED_BY, user);
            copies.add(record.copy());
        }
        apply(puts, deletes);
        journal.add(new Commit(time, user, copies, new ArrayList<String>(deletes)));
        save();
        return puts;
    }

    /** Writes objects into their repositories (skipping those whose repository is gone) and deletes others. */
    private void apply(List<MdRecord> puts, List<String> deletes)
    {
        for (MdRecord record : puts)
        {
            RepositoryData repository = data.repositoryForPrefix(record.prefix());
            if (repository != null)
            {
                repository.objects.put(record.id, record);
            }
        }
        for (String id : deletes)
        {
            RepositoryData repository = data.repositoryForPrefix(id.substring(0, 8));
            if (repository != null)
            {
                repository.objects.remove(id);
            }
        }
        if (!deletes.isEmpty())
        {
            for (RepositoryData repository : data.repositories.values())
            {
                for (MdRecord record : repository.objects.values())
                {
                    for (List<String> ids : record.associations.values())
                    {
                        ids.removeAll(deletes);
                    }
                }
            }
        }
    }

    /**
     * Creates a repository. The Foundation repository gets a root folder.
     * @param attributes Name, Type (FOUNDATION, CUSTOM or PROJECT) and any others, such as Desc and Path
     * @return the new repository
     */
    public RepositoryData createRepository(Map<String, String> attributes) throws IOException
    {
        String name = attributes.get("Name");
        if (data.repositoryNamed(name) != null)
        {
            throw new IllegalStateException("A repository named " + name + " already exists.");
        }
        String type = attributes.get("Type");
        if (RepositoryData.FOUNDATION.equals(type) && data.foundation() != null)
        {
            throw new IllegalStateException("The Foundation repository already exists.");
        }
        RepositoryData repository = new RepositoryData("A0000001." + randomId(), name, type);
        repository.attributes.putAll(attributes);
        if (RepositoryData.FOUNDATION.equals(type))
        {
            MdRecord root = new MdRecord(repository.prefix() + "." + randomId(), "Tree");
            root.set("Name", "Root");
            root.set("PublicType", "RootFolder");
            repository.objects.put(root.id, root);
            repository.attributes.put("RootFolder", root.id);
        }
        data.repositories.put(repository.id, repository);
        save();
        return repository;
    }

    /**
     * Deletes a repository and its objects.
     * @param id the repository id
     * @return true when it existed
     */
    public boolean deleteRepository(String id) throws IOException
    {
        boolean existed = data.repositories.remove(id) != null;
        save();
        return existed;
    }

    /**
     * Sets attributes of a repository, such as its format version.
     * @param id the repository id
     * @param attributes the attributes to set
     */
    public void setRepositoryAttributes(String id, Map<String, String> attributes) throws IOException
    {
        RepositoryData repository = data.repositories.get(id);
        if (repository == null)
        {
            throw new IllegalArgumentException("No repository has the id " + id + ".");
        }
        repository.attributes.putAll(attributes);
        save();
    }

    /**
     * Changes the server state.
     * @param state ONLINE, ADMINISTRATION or OFFLINE
     * @param comment the comment shown to users while paused
     */
    public void setState(String state, String comment) throws IOException
    {
        data.state = state;
        data.stateComment = comment == null ? "" : comment;
        save();
    }

    /**
     * Copies every repository into a named snapshot and records it in the history.
     * @param fields the record's fields (Comment and any options); Kind, Name, Start and End are added
     * @return the history record
     */
    public Map<String, String> backup(Map<String, String> fields) throws IOException
    {
        Map<String, String> record = new LinkedHashMap<String, String>(fields);
        long start = System.currentTimeMillis();
        String name = "Backup-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new java.util.Date(start));
        record.put("Kind", "Backup");
        record.put("Name", name);
        record.put("Start", String.valueOf(start));
        writeObject(snapshotFile(name), new LinkedHashMap<String, RepositoryData>(data.repositories));
        record.put("End", String.valueOf(System.currentTimeMillis()));
        data.history.add(record);
        save();
        return record;
    }

    /**
     * Restores the repositories from a named snapshot and records the recovery in the history. With the
     * field RollForward (a time in milliseconds), the journaled commits made since the backup started and
     * at or before that time are re-applied, oldest first; the journal drops the later ones, now undone.
     * @param name the backup name
     * @param fields the record's fields (Comment and any options); Kind, Name, Start and End are added
     * @return the history record
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> recover(String name, Map<String, String> fields) throws IOException
    {
        File file = snapshotFile(name);
        if (!file.exists())
        {
            throw new IllegalArgumentException("No backup is named " + name + ".");
        }
        Map<String, String> record = new LinkedHashMap<String, String>(fields);
        record.put("Kind", "Recovery");
        record.put("Name", name);
        record.put("Start", String.valueOf(System.currentTimeMillis()));
        Map<String, RepositoryData> repositories = (Map<String, RepositoryData>) readObject(file);
        data.repositories.clear();
        data.repositories.putAll(repositories);
        long started = Long.MAX_VALUE;
        for (Map<String, String> backup : data.history)
        {
            if ("Backup".equals(backup.get("Kind")) && name.equals(backup.get("Name")))
            {
                started = Long.parseLong(backup.get("Start"));
            }
        }
        long limit = fields.containsKey("RollForward") ? Long.parseLong(fields.get("RollForward")) : Long.MIN_VALUE;
        for (Iterator<Commit> commits = journal.iterator(); commits.hasNext();)
        {
            Commit commit = commits.next();
            if (commit.time < started)
            {
                continue;
            }
            if (commit.time > limit)
            {
                commits.remove();
                continue;
            }
            List<MdRecord> puts = new ArrayList<MdRecord>();
            for (MdRecord put : commit.puts)
            {
                puts.add(put.copy());
            }
            apply(puts, commit.deletes);
        }
        record.put("End", String.valueOf(System.currentTimeMillis()));
        data.history.add(record);
        save();
        return record;
    }

    /**
     * Lists the backups and recoveries.
     * @return the history records, oldest first, each with Available: whether the named snapshot is kept
     */
    public List<Map<String, String>> history()
    {
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        for (Map<String, String> record : data.history)
        {
            Map<String, String> copy = new LinkedHashMap<String, String>(record);
            copy.put("Available", String.valueOf(snapshotFile(record.get("Name")).exists()));
            records.add(copy);
        }
        return records;
    }

    /**
     * Runs an analysis tool over a repository's objects: MissingObjects finds associations that hold an
     * object that does not exist (repair drops them); OneWayAssociations finds paired associations whose
     * other object lacks the link back (repair adds it).
     * @param repositoryId the repository id
     * @param tool the tool id, case ignored
     * @param repair true to mend what is found
     * @return one line per finding
     */
    public List<String> analyze(String repositoryId, String tool, boolean repair) throws IOException
    {
        RepositoryData repository = data.repositories.get(repositoryId);
        if (repository == null)
        {
            throw new IllegalArgumentException("No repository has the id " + repositoryId + ".");
        }
        boolean missing = "MissingObjects".equalsIgnoreCase(tool);
        if (!missing && !"OneWayAssociations".equalsIgnoreCase(tool))
        {
            throw new IllegalArgumentException("No analysis tool has the id " + tool + ".");
        }
        List<String> findings = new ArrayList<String>();
        List<String[]> fixes = new ArrayList<String[]>();
        for (MdRecord record : repository.objects.values())
        {
            for (Map.Entry<String, List<String>> association : record.associations.entrySet())
            {
                String inverse = Associations.inverse(record.type, association.getKey());
                for (String id : association.getValue())
                {
                    MdRecord target = data.find(id);
                    if (missing && target == null)
                    {
                        findings.add(record + " " + association.getKey() + ": no object " + id);
                        fixes.add(new String[] { record.id, association.getKey(), id });
                    }
                    else if (!missing && target != null && inverse != null
                        && (target.associations.get(inverse) == null || !target.associations.get(inverse).contains(record.id)))
                    {
                        findings.add(record + " " + association.getKey() + ": " + target + " lacks " + inverse + " back");
                        fixes.add(new String[] { target.id, inverse, record.id });
                    }
                }
            }
        }
        if (repair && !fixes.isEmpty())
        {
            for (String[] fix : fixes)
            {
                List<String> ids = data.find(fix[0]).assoc(fix[1]);
                if (missing)
                {
                    ids.remove(fix[2]);
                }
                else if (!ids.contains(fix[2]))
                {
                    ids.add(fix[2]);
                }
            }
            save();
        }
        return findings;
    }

    // ----------------------------------------------------------------------------------------------
    // Storage

    /** @return a new random 8-character id part */
    public static String randomId()
    {
        StringBuilder id = new StringBuilder(8);
        id.append(CHARS.charAt(RANDOM.nextInt(26)));
        for (int i = 1; i < 8; i++)
        {
            id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return id.toString();
    }

    private File dataFile()
    {
        return new File(dataDir, "server.ser");
    }

    private File snapshotFile(String name)
    {
        return new File(new File(dataDir, "backups"), name + ".ser");
    }

    private File journalFile()
    {
        return new File(dataDir, "journal.ser");
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Commit> readJournal() throws IOException
    {
        return (ArrayList<Commit>) readObject(journalFile());
    }

    private void save() throws IOException
    {
        writeObject(dataFile(), data);
        writeObject(journalFile(), journal);
    }

    private void loadSeed(File seed) throws Exception
    {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("Name", "Foundation");
        attributes.put("Type", RepositoryData.FOUNDATION);
        RepositoryData foundation = data.foundation() != null ? data.foundation() : createRepository(attributes);
        List<MdRecord> records = new SeedReader(foundation).read(seed);
        for (MdRecord record : records)
        {
            foundation.objects.put(record.id, record);
        }
        save();
    }

    private static Object readObject(File file) throws IOException
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e);
        }
    }

    private static void writeObject(File file, Object object) throws IOException
    {
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp)))
        {
            out.writeObject(object);
        }
        if (!temp.renameTo(file))
        {
            file.delete();
            if (!temp.renameTo(file))
            {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /** One committed change: its time, its user, copies of the objects written and the ids deleted. */
    private static final class Commit implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        final long time;
        final String user;
        final List<MdRecord> puts;
        final List<String> deletes;

        Commit(long time, String user, List<MdRecord> puts, List<String> deletes)
        {
            this.time = time;
            this.user = user;
            this.puts = puts;
            this.deletes = deletes;
        }
    }
}

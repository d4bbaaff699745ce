package com.ralnoro.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper shared by the parts: starts a stand-in metadata server on a free loopback port with a
 * temporary data dir, and runs a command's main class in a child JVM against it, as a user runs it.
 */
public final class CommandRunner
{
    /** The server the commands talk to. */
    public final StandInServer server;

    /** The server's data dir. */
    public final File dataDir;

    /**
     * Starts a server.
     * @param seed a seed XML resource of the calling test's class path, or null for an empty server
     */
    public CommandRunner(String seed) throws Exception
    {
        dataDir = Files.createTempDirectory("standin").toFile();
        File seedFile = null;
        if (seed != null)
        {
            seedFile = new File(dataDir, "seed.xml");
            Files.copy(Thread.currentThread().getContextClassLoader().getResourceAsStream(seed), seedFile.toPath());
        }
        server = StandInServer.start(0, new File(dataDir, "data"), seedFile);
    }

    /** @return the connection options for the server: -host, -port, -user and -password */
    public String[] connection()
    {
        return new String[] { "-host", "localhost", "-port", String.valueOf(server.getPort()), "-user", "tester",
            "-password", "secret" };
    }

    /**
     * Creates a custom repository in the server, as a test's starting data.
     * @param name the repository name
     * @return the repository
     */
    public RepositoryData createRepository(String name) throws IOException
    {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("Name", name);
        attributes.put("Type", RepositoryData.CUSTOM);
        return server.createRepository(attributes);
    }

    /** Stops the server. */
    public void stop() throws IOException
    {
        server.stop();
    }

    /**
     * Runs a main class in a child JVM with the connection options and the given arguments.
     */
    public Result runConnected(Class<?> main, String... args) throws Exception
    {
        List<String> all = new ArrayList<String>(Arrays.asList(connection()));
        all.addAll(Arrays.asList(args));
        return run(main, all.toArray(new String[0]));
    }

    /**
     * Runs a main class in a child JVM with the test class path.
     * @return its exit code and output
     */
    public static Result run(Class<?> main, String... args) throws Exception
    {
        return run(new String[0], main, args);
    }

    /**
     * Runs a main class in a child JVM with the test class path and the given JVM options.
     * @return its exit code and output
     */
    public static Result run(String[] jvmOptions, Class<?> main, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(jvmOptions));
        command.add("-cp");
        String classPath = System.getProperty("surefire.test.class.path");
        command.add(classPath != null ? classPath : System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(120, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new IllegalStateException(main.getName() + " did not end within 120 seconds");
        }
        Result result = new Result(process.exitValue(), read(out), read(err));
        out.delete();
        err.delete();
        return result;
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A finished command. */
    public static final class Result
    {
        public final int exitCode;
        public final String out;
        public final String err;

        Result(int exitCode, String out, String err)
        {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString()
        {
            return "exit " + exitCode + "\n--- out\n" + out + "--- err\n" + err;
        }
    }
}

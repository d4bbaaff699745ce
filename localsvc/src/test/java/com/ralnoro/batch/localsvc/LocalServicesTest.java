/*
 * Checks LocalServicesBatchUtility, ScriptingLocalServicesContext and
 * LocalServicesDeploymentDelegate against one server that the CommandRunner starts once for the
 * class from a foundation XML and stops after all tests. Each test takes its port from that
 * running server rather than a fixed number. Option handling is checked by catching
 * MissingOptionException and comparing its message with the resource text. Connections are checked
 * by signing on, reading the root folder, and confirming that teardown clears the held metadata
 * server or user context.
 */
package com.ralnoro.batch.localsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.security.ConnectionProfile;
import com.ralnoro.standin.CommandRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;

import org.apache.commons.cli.MissingOptionException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connecting: the connection options, a script's services context and a caller's services deployment.
 */
public class LocalServicesTest
{
    /**
     * Created in startServer and stopped in stopServer, so every test connects to the same running
     * server.
     */
    private static CommandRunner runner;

    /** A utility with only the connection options. */
    private static final class Utility extends LocalServicesBatchUtility
    {
        /**
         * Returns success at once, so the tests exercise only the inherited parse, initialize and
         * terminate steps.
         */
        public int execute()
        {
            return SUCCESS;
        }

        protected void displayHelp()
        {
            displayHelp("Utility [options]");
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Must run before any test, because the profile, scripting and deployment tests all read
        // runner.server.getPort().
        runner = new CommandRunner("com/ralnoro/standin/foundation.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    @Test
    public void connectionOptionsAreRequiredWithoutAProfile() throws Exception
    {
        // Each row leaves out exactly one of host, port and user, and keys holds the matching
        // resource key at the same index; row 0 has no -host, so it must fail with
        // MissingHostOption.
        String[][] missing = { { "-port", "1", "-user", "u", "-password", "p" }, { "-host", "h", "-user", "u", "-password", "p" },
            { "-host", "h", "-port", "1", "-user", "u" } };
        String[] keys = { "MissingHostOption", "MissingPortOption", "MissingUserOption" };
        for (int i = 0; i < missing.length; i++)
        {
            try
            {
                new Utility().parse(missing[i]);
                // parse is expected to throw, so reaching fail means that row was accepted.
                fail("accepted without " + keys[i]);
            }
            catch (MissingOptionException e)
            {
                // The expected text is built from the key, so MissingPortOption is compared with
                // the resource LocalServicesBatchUtility.MissingPortOption.txt.
                assertEquals(RB.getStringResource("LocalServicesBatchUtility." + keys[i] + ".txt"), e.getMessage());
            }
        }

        // The profile file uses the keys host, port, userid and password, and its port comes from
        // the running server.
        File profile = File.createTempFile("profile", ".properties");
        try (Writer out = new FileWriter(profile))
        {
            out.write("host=localhost\nport=" + runner.server.getPort() + "\nuserid=tester\npassword=secret\n");
        }
        Utility fromProfile = new Utility();
        // Only -profile is given, which shows that a profile lifts the requirement checked above.
        assertTrue(fromProfile.parse(new String[] { "-profile", profile.getPath() }));
        // initialize connects and makes metadataServer usable; terminate closes it again.
        fromProfile.initialize();
        assertNotNull(fromProfile.metadataServer.getRootFolder());
        fromProfile.terminate();
    }

    @Test
    public void scriptingContextOpensAndClosesAConnection() throws Exception
    {
        ScriptingLocalServicesContext context = new ScriptingLocalServicesContext("script");
        context.setConnection("localhost", String.valueOf(runner.server.getPort()));
        context.setCredential("tester", "secret");
        // setUp signs on with the values given just before, so setConnection and setCredential
        // must come first.
        context.setUp();
        assertNotNull(context.getUser());
        assertEquals("/", context.getMetadataServer().getRootFolder().getPathUrl().getDisplayPath());
        // After tearDown the metadata server reference is cleared, which the following null check
        // confirms.
        context.tearDown();
        assertNull(context.getMetadataServer());
    }

    @Test
    public void deploymentDelegateServesACallerUntilTerminated() throws Exception
    {
        ConnectionProfile profile = ConnectionProfile.newProfile("localhost", String.valueOf(runner.server.getPort()));
        profile.setProperty("userid", "tester");
        profile.setProperty("password", "secret");
        LocalServicesDeploymentDelegate delegate = new LocalServicesDeploymentDelegate();
        // After deployment the information service, user context and session context are all set.
        delegate.deployPlatformServices(profile, "test");
        assertNotNull(delegate.getInformationService());
        assertNotNull(delegate.getUserContext().getAuthServer().getRootFolder());
        assertNotNull(delegate.getSessionContext());
        delegate.terminate();
        assertNull(delegate.getUserContext());

        int freePort;
        // Binding port 0 lets the operating system pick a free port; the socket closes on leaving
        // the block, so nothing listens there when the delegate connects.
        try (ServerSocket socket = new ServerSocket(0))
        {
            freePort = socket.getLocalPort();
        }
        ConnectionProfile nowhere = ConnectionProfile.newProfile("localhost", String.valueOf(freePort));
        nowhere.setProperty("userid", "tester");
        nowhere.setProperty("password", "secret");
        try
        {
            // The same delegate is reused after terminate, through the one-argument overload;
            // sign-on fails with the NoUser resource message.
            delegate.deployPlatformServices(nowhere);
            fail("signed on where no server listens");
        }
        catch (ServiceException e)
        {
            assertEquals(RB.getStringResource("LocalServicesBatchUtility.InitError.NoUser.txt"), e.getMessage());
        }
        // terminate is called again after the failed deployment.
        delegate.terminate();
    }
}

/*
 * Finds the product object in the seeded data and records three paths on it under the key reports
 * through ConfigPropertiesInstaller.addProperties. It then runs DeleteObjects in product mode
 * twice. A product id of the wrong length must end with a warning and leave the recorded report in
 * place. The right id must delete both the recorded folder and its report, while a report that was
 * never recorded survives.
 */
package com.ralnoro.batch.metadata.deleteobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.standin.CommandRunner;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.MetadataServer;
import com.ralnoro.standin.ServerLink;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DeleteObjects' product mode: the object paths ConfigPropertiesInstaller.addProperties recorded on a product
 * object are deleted.
 */
public class DeleteObjectsProductTest
{
    private static CommandRunner runner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        runner = new CommandRunner("com/ralnoro/batch/metadata/deleteobjects/product-seed.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        runner.stop();
    }

    @Test
    public void productModeDeletesTheRecordedPaths() throws Exception
    {
        MetadataServer server = connect();
        String productId = null;
        // Scans every foundation record and keeps the id of the last SoftwareComponent found; if
        // there is none, productId stays null.
        for (MdRecord record : server.getLink().data().foundation().objects.values())
        {
            if (record.type.equals("SoftwareComponent"))
            {
                productId = record.id;
            }
        }
        ConfigPropertiesInstaller installer = new ConfigPropertiesInstaller(productId, server, Logger.getLogger("test"));
        // The three paths are stored under the key reports, which both later runs name with
        // -configProductKey; 0 is the success return.
        assertEquals(0, installer.addProperties(
            Arrays.asList("/Shared/Reports/", "/Shared/Reports/Sales(Report)", "/Shared/Reports/Costs(Report)"), "reports"));

        // An id of the wrong length is a warning and deletes nothing.
        CommandRunner.Result result = runner.runConnected(DeleteObjects.class, "-configProductID", productId + "X",
            "-configProductKey", "reports");
        // Exit code 4 marks a warning, and a fresh lookup confirms the recorded report still
        // exists.
        assertEquals(result.toString(), 4, result.exitCode);
        assertNotNull(find(connect(), "/Shared/Reports/Sales(Report)"));

        result = runner.runConnected(DeleteObjects.class, "-configProductID", productId, "-configProductKey", "reports");
        assertEquals(result.toString(), 0, result.exitCode);
        // A new connection is opened after the command's run before the deleted paths are looked
        // up.
        server = connect();
        assertNull(find(server, "/Shared/Reports/Sales(Report)"));
        assertNull(find(server, "/Shared/Reports/"));
        // Kept was never recorded on the product, so it must survive the delete.
        assertNotNull(find(server, "/Shared/Kept(Report)"));
    }

    private static MetadataServer connect() throws Exception
    {
        // Opens a new link to the runner's server on localhost at its port, logged in as the
        // seeded test user.
        return new MetadataServer(ServerLink.open("localhost", runner.server.getPort(), "tester", "secret"));
    }

    private static Object find(MetadataServer server, String path) throws Exception
    {
        // The asserts expect null here when the absolute path resolves to no object.
        return server.getObjectByPath(PathUrl.newPathUrlFromAbsolutePath(server, path));
    }
}

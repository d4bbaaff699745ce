/*
 * Drives a minimal AbstractBatchUtility subclass. It checks that help options end parsing, that
 * the log options choose the log file, and that logException writes to that file and sets the
 * return code to ERROR unless a higher code is already set.
 */
package com.ralnoro.batch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The option and logging rules every utility starts from.
 */
public class AbstractBatchUtilityTest
{
    /** A utility with only the standard options. */
    private static final class Utility extends AbstractBatchUtility
    {
        /**
         * Supplies the usage text the base class shows when help is asked for.
         */
        protected void displayHelp()
        {
            displayHelp("Utility [options]");
        }
    }

    @Test
    public void helpStopsTheRun() throws Exception
    {
        // An empty argument list counts as a help request too, and -? stops the run even after
        // another option; --HELP is accepted in upper case.
        assertFalse(new Utility().parse(new String[0]));
        assertFalse(new Utility().parse(new String[] { "-?" }));
        assertFalse(new Utility().parse(new String[] { "--HELP" }));
        assertFalse(new Utility().parse(new String[] { "-log", "x.log", "-?" }));
    }

    @Test
    public void logOptionsChooseTheLogFile() throws Exception
    {
        File dir = Files.createTempDirectory("logs").toFile();
        Utility toFile = new Utility();
        String file = new File(dir, "run.log").getPath();
        assertTrue(toFile.parse(new String[] { "-log", file }));
        // Logging is set up and then ended before the file is read back, so the line must already
        // be in the file.
        toFile.initializeBatchLogging();
        toFile.getLogger().info("written to the file");
        toFile.terminateBatchLogging();
        assertEquals(file, toFile.getLogFileName());
        assertTrue(new String(Files.readAllBytes(new File(file).toPath())).contains("written to the file"));

        Utility toFolder = new Utility();
        // When -log names a directory, the log file is made inside it and named after the class,
        // here Utility.log.
        assertTrue(toFolder.parse(new String[] { "-log", dir.getPath() }));
        toFolder.initializeBatchLogging();
        toFolder.terminateBatchLogging();
        assertEquals(new File(dir, "Utility.log").getPath(), toFolder.getLogFileName());

        Utility noLog = new Utility();
        // -nolog wins over a log file that was set earlier, so no log file name is left.
        noLog.setLogFile(file);
        assertTrue(noLog.parse(new String[] { "-nolog" }));
        noLog.initializeBatchLogging();
        noLog.terminateBatchLogging();
        assertNull(noLog.getLogFileName());
    }

    @Test
    public void anExceptionReachesTheLogFile() throws Exception
    {
        File file = new File(Files.createTempDirectory("logs").toFile(), "run.log");
        Utility utility = new Utility();
        utility.setLogFile(file.getPath());
        utility.initializeBatchLogging();
        utility.logException(new IllegalStateException("the server went away"));
        utility.terminateBatchLogging();
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("the server went away"));
    }

    @Test
    public void anExceptionKeepsACodeAboveError()
    {
        Utility specific = new Utility();
        // returnCode is set directly: 10 is above ERROR and is kept when an exception is logged.
        specific.returnCode = 10;
        specific.logException(new IllegalStateException("specific"));
        assertEquals(10, specific.getReturnCode());

        Utility warned = new Utility();
        // A WARNING code is raised to ERROR once an exception is logged.
        warned.returnCode = AbstractBatchUtility.WARNING;
        warned.logException(new IllegalStateException("general"));
        assertEquals(AbstractBatchUtility.ERROR, warned.getReturnCode());
    }
}

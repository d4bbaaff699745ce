package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataRepositoryService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.UpgradeResult;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;

/**
 * This class is the sas-port-metadata command line processor.
 */
@SASScope
public class PortMetadata extends AbstractMetadataMgmtUtility {

    /**
     * Default constructor
     */
    public PortMetadata() {
        super();
        utilityName = "sas-port-metadata";

        // Formatting to output
        setLogDecorations(true);
        setLogTimestamps(true);
    }

    /**
     * Ports every repository in one service call. Only a SUCCESS status gives 0. A detected
     * warning still counts as success but is logged at warn level. Any other status, or a null
     * result, gives 8.
     */
    public int execute() throws Exception {

        // Set up and use the MetadataRepositoryService object
        try {

            // Call the common initialize method in the parent class
            initialize();

            final MetadataRepositoryService repositoryService = (MetadataRepositoryService) applicationContext.getBean("MetadataRepositoryService");
            final UpgradeResult result = repositoryService.portAllRepositories();

            // Create the info/warning/error message from the result object.
            if (result != null) {
                if (result.getStatus() == Operation.Status.SUCCESS) {
                    if (result.isWarningDetected()) {
                        logger.warn(RB.getStringResource("PortMetadata.Completed.Warning.log"));
                    } else {
                        logger.info(RB.getStringResource("PortMetadata.Completed.log"));
                    }
                    returnCode = SUCCESS;
                    
                } else {
                    logger.error(RB.getStringResource("PortMetadata.Completed.Failure.log"));
                    returnCode = ERROR;
                }
                
            } else {
                logger.error(RB.getStringResource("PortMetadata.Completed.Failure.log"));
                returnCode = ERROR;
            }

        } finally {

            // Call the common terminate method in the parent class
            terminate();
            
        }
        

        return returnCode;
    }

    /**
     * Main entry point for the command line. The command line is described in the help text.
     *
     * @param args Command line arguments
     */
    public static void main(final String[] args) {
        PortMetadata port = new PortMetadata();
        port.executeBatch(args);
    }

    /**
     * Parses the command line and sets up variables and data for the operation
     *
     * @param args Command line arguments
     *
     * @return True if parsing succeeded; false otherwise
     */
    @Override
    protected boolean parse(final String[] args) throws ParseException, MissingOptionException {

        // Ask the super to parse its standard options
        if (!super.parse(args)) {
            return false; // super did not like our parsed options
        }

        // There should be no remaining arguments
        final String[] remainingArgs = commandLine.getArgs();
        // This command takes no positional arguments; any one shows help and fails parsing.
        if (remainingArgs.length > 0) {
            displayHelp();
            return false;
        }

        return true;
    }

    protected void displayHelp() {
        displayHelp(new String[] { RB.getStringResource("PortMetadata.HelpUsage.txt") });
    }
}

package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataRepositoryService;
import com.ralnoro.svcs.metadata.mgmt.client.Repository;
import com.ralnoro.text.Message;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;

/**
 * This class is the sas-delete-repository command line processor.
 */
@SASScope
public class DeleteRepository extends AbstractMetadataMgmtUtility {

    /*
     * Local variables
     */

    private String repositoryName;

    /**
     * Default constructor
     */
    public DeleteRepository() {
        super();
        utilityName = "sas-delete-repository";
    }

    /**
     * Returns the name of the repository to be deleted.
     *
     * @return The repository name
     */
    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * Sets the name of the repository to be deleted.
     *
     * @param repositoryName Name of the repository to be deleted.
     */
    public void setRepositoryName(final String repositoryName) {
        // Unlike the create utilities, the name is stored without validation; it is only used to
        // look up an existing repository.
        this.repositoryName = repositoryName;
    }

    /**
     * The name check happens before the try, so the early return of 8 skips initialize and
     * terminate. Exceptions from the lookup or the delete propagate after terminate has run.
     */
    public int execute() throws Exception {

        // repositoryName must be specified
        if (repositoryName == null || repositoryName.length() == 0) {
            logger.error(RB.getStringResource("DeleteRepository.NoRepositoryName.log"));
            returnCode = ERROR;
            return returnCode;
        }

        // Set up and use the MetadataRepositoryService object
        try {

            // Call the common initialize method in the parent class
            initialize();

            final MetadataRepositoryService repositoryService = (MetadataRepositoryService) applicationContext.getBean("MetadataRepositoryService");
            final Repository repository = repositoryService.getRepositoryByName(repositoryName);

            repositoryService.deleteRepository(repository);
            // Logged only when deleteRepository returns without throwing.
            logger.info(Message.format(RB.getResources(), "DeleteRepository.Deleted.fmt.log", repositoryName));
            
        }

        finally {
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
        DeleteRepository delete = new DeleteRepository();
        delete.executeBatch(args);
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

        // There should be one remaining argument. This is the repository name.
        final String[] remainingArgs = commandLine.getArgs();
        // Exactly one positional argument is accepted; anything else shows help and fails parsing.
        if (remainingArgs.length != 1) {
            displayHelp();
            return false;
        }

        // Repository name
        setRepositoryName(remainingArgs[0]);

        return true;
    }

    protected void displayHelp() {
        displayHelp(new String[] { RB.getStringResource("DeleteRepository.HelpUsage.txt") });
    }
}

package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.util.Names;
import com.ralnoro.svcs.metadata.mgmt.client.CustomRepository;
import com.ralnoro.svcs.metadata.mgmt.client.FoundationRepository;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataRepositoryService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.Repository;
import com.ralnoro.svcs.metadata.mgmt.client.RepositoryCreationResult;
import com.ralnoro.text.Message;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is for creating repositories.
 */
@SASScope
public class CreateRepository extends AbstractMetadataMgmtUtility {

    // Command line option names
    public static final String OPTION_DESC = "desc";
    public static final String OPTION_PATH = "path";
    public static final String OPTION_USER_ROOT_FOLDER = "userRoot";

    /*
     * Local variables
     */

    private String repositoryName;
    private String repositoryDesc;
    private String repositoryPath;
    private String userRootFolder;

    /**
     * Default constructor
     */
    public CreateRepository() {
        super();
        utilityName = "sas-create-repository";

    }

    /**
     * Returns the repository name set in this instance
     *
     * @return The repository name
     */
    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * Sets the repository name for this instance
     *
     * @param repositoryName New repository name
     */
    public void setRepositoryName(final String repositoryName) {
        // Validation runs before assignment, so if it throws, the previously stored name stays
        // unchanged.
        Names.validateOMRObjectName(repositoryName, true);
        this.repositoryName = repositoryName;
    }

    /**
     * Returns the repository description set in this instance
     *
     * @return The repository description
     */
    public String getRepositoryDesc() {
        return repositoryDesc;
    }

    /**
     * Sets the repository description for this instance
     *
     * @param repositoryDesc New repository description
     */
    public void setRepositoryDesc(final String repositoryDesc) {
        this.repositoryDesc = repositoryDesc;
    }

    /**
     * Returns the path for the new repository. The path is the repository base on the file system.
     *
     * @return The repository path, possibly null
     */
    public String getRepositoryPath() {
        return repositoryPath;
    }

    /**
     * Sets the repository path. If the path is not set, a default path is used. The path is the repository base on the file system.
     *
     * @param repositoryPath New value for the repository path, possibly null
     */
    public void setRepositoryPath(final String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    /**
     * Returns the path to the new user root folder. This may be specified only if the repository is the Foundation Repository.
     *
     * @return The fully qualified path to the user root folder, possibly null.
     */
    public String getUserRootFolder() {
        return userRootFolder;
    }

    /**
     * Sets the user root folder path to be used when creating the Foundation Repository. When one is creating other repositories,
     *  the path to the user root folder must be null.
     *
     * @param userRootFolder The fully qualified path to the user root folder
     */
    public void setUserRootFolder(final String userRootFolder) {
        this.userRootFolder = userRootFolder;
    }

    /**
     * Whether a name is needed depends on the service state. With no foundation repository yet,
     * this run creates it and defaults the name and description. Otherwise a name is mandatory and
     * a user root folder is refused. Those failures throw IllegalArgumentException inside the try,
     * so terminate still runs, but returnCode is not set to 8 here.
     */
    public int execute() throws Exception {

        // Initialize
        try {

            // Call the common initialize method in the parent class
            initialize();

            // Set up and use the MetadataRepositoryService object
            // Is there already a foundation repository?
            MetadataRepositoryService repositoryService = (MetadataRepositoryService) applicationContext.getBean("MetadataRepositoryService");
            // This lookup must come first because it selects the repository type and which
            // arguments are allowed.
            Repository foundation = repositoryService.getFoundationRepository();

            Repository repository = null;

            // If there is no foundation repository, this must be the initial repository
            if (foundation == null) {
                repository = new FoundationRepository();

                // Default the repository name and description
                if (repositoryName == null || repositoryName.length() == 0) {
                    // Stored back into the field, so the default also drives the default path and
                    // the log messages below.
                    repositoryName = "Foundation";
                }
                // Only null is replaced; an explicitly empty description is kept.
                if (repositoryDesc == null) {
                    repositoryDesc = "Foundation repository";
                }
                // The cast holds because repository was created as a FoundationRepository in this
                // branch.
                if (userRootFolder != null) {
                    ((FoundationRepository) repository).setPathtoUsersRootFolder(userRootFolder);
                }
            } else {
                // repositoryName must be specified
                if (repositoryName == null || repositoryName.length() == 0) {
                    // Unlike CreateProjectRepository, a missing name is reported by an exception,
                    // not by logging and returning 8.
                    throw new IllegalArgumentException(RB.getStringResource("CreateRepository.NameMustBeSpecified.log"));
                }

                // user root must be null
                if (userRootFolder != null) {
                    // A user root folder applies only when creating the foundation repository.
                    throw new IllegalArgumentException(RB.getStringResource("CreateRepository.UserRootInvalid.log"));
                }

                repository = new CustomRepository();
            }

            repository.setName(repositoryName);

            if (repositoryDesc != null) {
                repository.setDescription(repositoryDesc);
            }

            // Set the repository path. If there is no user supplied path, construct a default
            if ((repositoryPath != null) && (repositoryPath.length() > 0)) {
                repository.setPath(repositoryPath);
            } else {
                // The name here is either the user's or "Foundation", so a defaulted foundation
                // repository lands at MetadataRepositories/ plus the mapped form of "Foundation".
                repository.setPath("MetadataRepositories/" + Names.mapNameToFilesystem(repository.getName(), 0, null, null));
            }

            // Create the repository path if it does not exist
            repository.setCreateRepositoryPath(true);

            // Call the creation method
            final RepositoryCreationResult result = repositoryService.createRepository(repository);

            // Create the info/error message from the creation result object.
            if (result != null) {
                // Any status other than ERROR counts as success; a null result counts as failure.
                if (result.getStatus() == Operation.Status.ERROR) {
                    returnCode = ERROR;
                    logger.error(Message.format(RB.getResources(), "CreateRepository.Created.Failure.fmt.log", repositoryName));
                } else {
                    returnCode = SUCCESS;
                    logger.info(Message.format(RB.getResources(), "CreateRepository.Created.fmt.log", repositoryName));
                }
            } else {
                returnCode = ERROR;
                logger.error(Message.format(RB.getResources(), "CreateRepository.Created.Failure.fmt.log", repositoryName));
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
        CreateRepository creator = new CreateRepository();
        creator.executeBatch(args);
    }

    /**
     * Returns the option specification for the command line. This includes usage requirements, help text,
     * number of arguments, etc. New arguments are added to the Options object created by the super().
     *
     * @param forHelpText - true if building text for help; false for command line parsing.
     *
     * @return Options for the command line
     */
    @Override
    @SuppressWarnings("static-access")
    protected Options getCommandLineOptions(final boolean forHelpText) {

        Options options = super.getCommandLineOptions(forHelpText);

        Option option;

        // Repository description
        option = new Option(CreateRepository.OPTION_DESC, true, RB.getStringResource("CreateRepository.Desc.Option.txt"));
        option.setArgName(RB.getStringResource("CreateRepository.Desc.ArgName.txt"));
        options.addOption(option);

        // Repository path
        option = new Option(CreateRepository.OPTION_PATH, true, RB.getStringResource("CreateRepository.Path.Option.txt"));
        option.setArgName(RB.getStringResource("CreateRepository.Path.ArgName.txt"));
        options.addOption(option);

        // Path to the user root folder
        option = new Option(CreateRepository.OPTION_USER_ROOT_FOLDER, true, RB.getStringResource("CreateRepository.UserRootFolder.Option.txt"));
        option.setArgName(RB.getStringResource("CreateRepository.UserRootFolder.ArgName.txt"));
        options.addOption(option);

        return options;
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

        // Repository description. There is no default.
        if (commandLine.hasOption(CreateRepository.OPTION_DESC)) {
            setRepositoryDesc(commandLine.getOptionValue(CreateRepository.OPTION_DESC));
        }

        // Repository path
        if (commandLine.hasOption(CreateRepository.OPTION_PATH)) {
            setRepositoryPath(commandLine.getOptionValue(CreateRepository.OPTION_PATH));
        }

        // Path to user root folder. May be specified only for the Foundation repository
        if (commandLine.hasOption(CreateRepository.OPTION_USER_ROOT_FOLDER)) {
            // Accepted here for any repository; whether it is allowed is decided in execute once
            // the foundation lookup is done.
            setUserRootFolder(commandLine.getOptionValue(CreateRepository.OPTION_USER_ROOT_FOLDER));
        }

        // There should be one remaining argument. This is the repository name. If this is a foundation
        // repository then there may be no remaining arguments
        final String[] remainingArgs = commandLine.getArgs();
        // Zero positional arguments are accepted because the name may default when the foundation
        // repository is created; execute enforces the name in every other case.
        if (remainingArgs.length > 1) {
            displayHelp();
            return false;
        } else if (remainingArgs.length == 1) {
            // Repository name
            setRepositoryName(remainingArgs[0]);
        }

        return true;
    }

    protected void displayHelp() {
        displayHelp(new String[] { RB.getStringResource("CreateRepository.HelpUsage.txt") });
    }

}

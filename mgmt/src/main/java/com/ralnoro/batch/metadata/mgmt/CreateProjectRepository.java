package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.util.Names;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataRepositoryService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.ProjectRepository;
import com.ralnoro.svcs.metadata.mgmt.client.RepositoryCreationResult;
import com.ralnoro.text.Message;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is the back-end and command line processor for the CreateProjectRepository utility, named <em>sas-create-project-repository</em>
 *  on the command line.
 *
 * This is used by applications to create a new project repository.
 */
@SASScope
public class CreateProjectRepository extends AbstractMetadataMgmtUtility {

    // Command line option names
    public static final String OPTION_DESC = "desc";
    public static final String OPTION_OWNER = "owner";
    public static final String OPTION_PATH = "path";

    /*
     * Local variables
     */
    private String owner;

    private String repositoryName;
    private String repositoryDesc;
    private String repositoryPath;

    /**
     * Default constructor
     */
    public CreateProjectRepository() {
        super();
        // Set after super() returns, so it holds this utility's command name.
        utilityName = "sas-create-project-repository";
    }

    /**
     * Returns the project repository owner.
     *
     * @return The repository owner set in this instance
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the project repository owner.
     *
     * @param owner New repository owner
     */
    public void setOwner(final String owner) {
        this.owner = owner;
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
        // unchanged. Every name from the command line passes through here.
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
     * Returns 8 when no name is set or creation fails, and 0 for any status other than ERROR. The
     * name check comes before the try block, so this early return skips both initialize and
     * terminate.
     */
    public int execute() throws Exception {

        // repositoryName must be specified
        if (repositoryName == null || repositoryName.length() == 0) {
            logger.error(RB.getStringResource("CreateRepository.NameMustBeSpecified.log"));
            returnCode = ERROR;
            return returnCode;
        }

        // Set up and use the MetadataRepositoryService object
        try {

            // Call the common initialize method in the parent class
            initialize();

            ProjectRepository repository = new ProjectRepository();

            repository.setName(repositoryName);
            // Owner is passed without a null check; on the command line it is a required option.
            repository.setProjectOwner(owner);

            // Only null is skipped; an empty description from the command line is passed on as is.
            if (repositoryDesc != null) {
                repository.setDescription(repositoryDesc);
            }

            // Set the repository path. If there is no user supplied path, construct a default
            if ((repositoryPath != null) && (repositoryPath.length() > 0)) {
                repository.setPath(repositoryPath);
            } else {
                // With no path or an empty one, the repository goes under the relative
                // MetadataRepositories directory, named by the filesystem mapping of the
                // repository name set above.
                repository.setPath("MetadataRepositories/" + Names.mapNameToFilesystem(repository.getName(), 0, null, null));
            }

            // Create the repository path if it does not exist
            repository.setCreateRepositoryPath(true);

            // Call the creation method
            final MetadataRepositoryService repositoryService = (MetadataRepositoryService) applicationContext.getBean("MetadataRepositoryService");
            final RepositoryCreationResult result = repositoryService.createRepository(repository);

            // Create the info/error message from the creation result object.
            if (result != null) {
                // Any status other than ERROR counts as success here.
                if (result.getStatus() == Operation.Status.ERROR) {
                    returnCode = ERROR;
                    logger.error(Message.format(RB.getResources(), "CreateRepository.Created.Failure.fmt.log", repositoryName));
                } else {
                    returnCode = SUCCESS;
                    logger.info(Message.format(RB.getResources(), "CreateRepository.Created.fmt.log", repositoryName));
                }
            } else {
                // A missing result is treated the same as an ERROR status.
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
        CreateProjectRepository creator = new CreateProjectRepository();
        creator.executeBatch(args);
    }

    /**
     * Returns the option specification for the command line. This includes usage requirements, help text,
     *  number of arguments, etc. New arguments are added to the Options object created by the super().
     *
     * @param forHelpText - true if building text for help; false for command line parsing.
     *
     * @return Options for the command line
     */
    @SuppressWarnings("static-access")
    @Override
    protected Options getCommandLineOptions(final boolean forHelpText) {

        // The parent's options are kept, and the three options below are added to that set.
        Options options = super.getCommandLineOptions(forHelpText);

        Option option;

        // Repository description
        option = new Option(OPTION_DESC, true, RB.getStringResource("CreateRepository.Desc.Option.txt"));
        option.setArgName(RB.getStringResource("CreateRepository.Desc.ArgName.txt"));
        options.addOption(option);

        // Project owner (required)
        option = new Option(OPTION_OWNER, true, RB.getStringResource("CreateProjectRepository.Owner.Option.txt"));
        option.setArgName(RB.getStringResource("CreateProjectRepository.Owner.ArgName.txt"));
        // Marking it required makes the commons-cli parser reject a command line without this
        // option.
        option.setRequired(true);
        options.addOption(option);

        // Repository path
        option = new Option(OPTION_PATH, true, RB.getStringResource("CreateRepository.Path.Option.txt"));
        option.setArgName(RB.getStringResource("CreateRepository.Path.ArgName.txt"));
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
        if (commandLine.hasOption(OPTION_DESC)) {
            setRepositoryDesc(commandLine.getOptionValue(OPTION_DESC));
        }

        // Owner
        setOwner(commandLine.getOptionValue(CreateProjectRepository.OPTION_OWNER));

        // Repository path
        if (commandLine.hasOption(OPTION_PATH)) {
            setRepositoryPath(commandLine.getOptionValue(OPTION_PATH));
        }

        // There must be exactly one remaining argument. This is the project name
        final String[] remainingArgs = commandLine.getArgs();
        // Zero or several positional arguments both show help and fail; the count is checked
        // before the name is validated.
        if (remainingArgs.length != 1) {
            displayHelp();
            return false;
        }

        // Repository name
        setRepositoryName(remainingArgs[0]);

        return true;
    }

    protected void displayHelp() {
        displayHelp(new String[] { RB.getStringResource("CreateProjectRepository.HelpUsage.txt") });
    }
}

package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.util.UncaughtRuntimeExceptionHandler;
import com.ralnoro.svcs.metadata.mgmt.client.AnalysisResult;
import com.ralnoro.svcs.metadata.mgmt.client.AnalysisToolDescriptor;
import com.ralnoro.svcs.metadata.mgmt.client.AnalysisToolGroup;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataAnalysisService;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataRepositoryService;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataServerService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.Repository;
import com.ralnoro.svcs.metadata.mgmt.client.RepositoryDoesNotExistException;
import com.ralnoro.svcs.metadata.mgmt.client.ServerState;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Utility that triggers repository analysis and repair operations with the
 * SAS Metadata Server.
 */
@SASScope
public class AnalyzeMetadataUtility extends AbstractMetadataMgmtUtility
{
	/** The command line option used to specify tool names */
	public static final String OPTION_TOOL = "tool";
	/** The command line option used to specify tool group names */
	public static final String OPTION_GROUP = "group";
	/** The command line option used to specify performing a repair */
	public static final String OPTION_REPAIR = "repair";

	/** The list of tools to be performed */
	private String tools = null;
	/** The list of tool groups to be performed */
	private String groups = null;
	/** True for a repair operation, false otherwise */
	private boolean repair = false;
	/** The list of repositories to be analyzed/repaired */
	private List<Repository> repositories = null;
	/** The list of repository names to be analyzed/repaired */
	private List<String> repositoryNames = null;

	/** The number of analyze warnings found */
	private int analyzeWarnings = 0;
	/** The number of analyze errors found */
	private int analyzeErrors = 0;
	/** The number of analyze steps performed */
	private int analyzeSteps = 0;
	/** The number of repairs performed */
	private int repairsPerformed = 0;

	/** The initial state used to determine if we pause and resume the server */
	private ServerState serverStartState = null;

	/** The list of supported analysis tools */
	private List<AnalysisToolDescriptor> supportedToolsList;

	/** Provides the services used to perform data integrity analysis and repair. */
	private static MetadataAnalysisService analysisService;

	/** The service used to to obtain repository descriptors */
	private static MetadataRepositoryService repositoryService;

	/** The service used to start, stop and pause metadata servers */
	private static MetadataServerService serverService;

	/**
	 * Basic constructor
	 */
	public AnalyzeMetadataUtility()
	{
		utilityName = "sas-analyze-metadata";
		setLogDecorations(true);
		setLogTimestamps(true);
	}

	/**
	 * Returns the value of the tool(s) option
	 * @return The tool(s) list
	 */
	public String getTools()
	{
		return tools;
	}

	/**
	 * Sets the list of tools that are to be performed. Null causes all
	 * tools to be run across all repositories. If the repositories list
	 * is null, then all tools are run across all repositories.
	 *
	 * @param tools the list of tools to perform.
	 */
	public void setTools(String tools)
	{
		this.tools = tools;
	}

	/**
	 * Returns the value of the group option
	 * @return The group list
	 */
	public String getToolGroups()
	{
		return groups;
	}

	/**
	 * Sets the list of tool groups that are to be performed. Null causes all
	 * tools to be run across all repositories.
	 *
	 * @param groups the list of tool groups to perform.
	 */
	public void setToolGroups(String groups)
	{
		this.groups = groups;
	}

	/**
	 * Sets the list of repositories that are to be analyzed. Null causes all
	 * repositories to be analyzed.
	 * @param repositories the list of repositories.
	 */
	public void setRepositories(List<Repository> repositories)
	{
		this.repositories = repositories;
	}

	/**
	 * Sets whether a repair operation should be performed
	 * @param repair If true then repair operations will be performed.
	 */
	public void setRepair(boolean repair)
	{
		this.repair = repair;
	}

	/**
	 * Returns whether a repair operation should be performed
	 * @return true then repair operations will be performed.
	 */
	public boolean isRepair()
	{
		return repair;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.batch.localsvc.SpringBatchUtility#initialize()
	 */
	@Override
	protected void initialize() throws ServiceException
	{
		// Must run before the bean lookups below, which read from applicationContext.
		super.initialize();

		// Obtain the beans necessary for the utility to do work
		analysisService = (MetadataAnalysisService)applicationContext.getBean("MetadataAnalysisService");
		repositoryService = (MetadataRepositoryService)applicationContext.getBean("MetadataRepositoryService");
		serverService = (MetadataServerService)applicationContext.getBean("MetadataServerService");

		// Save the initial state of the server
		serverStartState  = serverService.getServerState();

		// Get the list of supported analysis and repair tools
		supportedToolsList = analysisService.getAnalysisTools();
	}

	/**
	 * Performs the data integrity analysis and repair operations.
	 *
	 * @return the utility return code
	 */
	public int execute() throws Exception
	{
		try
		{
			// Inside the try, so a failure during setup still yields code 8 and still reaches
			// terminate().
			initialize();

			// If a list of repository names was specified, we need to resolve them
			// to repository descriptions
			if (repositoryNames != null)
			{
				for (String reposName : repositoryNames)
				{
					Repository repository = null;
					try
					{
						repository = repositoryService.getRepositoryByName(reposName);
					}
					catch (RepositoryDoesNotExistException e)
					{
						// Report the failure to get the repository to the user
						logger.error(Message.format(RB.getResources(), "AnalyzeMetadataUtility.RepositoryDoesNotExist.fmt.txt", reposName));
						// An unresolved name sets code 8 but does not stop the loop; the remaining
						// names are still resolved.
						returnCode = ERROR;
						continue;
					}

					// Add the resolved repository descriptor to the list
					if (repositories == null)
					{
						repositories = new ArrayList<Repository>(repositoryNames.size());
					}
					repositories.add(repository);
				}

				// If no repositories were found, abort
				if (repositories == null)
				{
					returnCode = ERROR;
					return returnCode;
				}
			}

			// If no groups, tools or repositories were specified, just execute analyze or repair
			if (groups == null && tools == null && repositories == null)
			{
				List<AnalysisResult> results;
				if (isRepair())
				{
					results = analysisService.repair();
				}
				else
				{
					results = analysisService.analyze();
				}
				// The step count here is the number of results returned, not the number of tools.
				analyzeSteps = results.size();
				for (AnalysisResult result : results)
				{
					trackResultStatus(result);
				}

				logSummaryResults();
				return returnCode;
			}

			// Get the list of tools we intend to process. This will ensure that
			// the tools or group specified are valid.
			List<String> toolList;
			// Groups take precedence. When both options are given, the tool option is ignored.
			if (groups != null)
			{
				// Both lookups throw IllegalArgumentException on an unknown name. This happens
				// before the server is paused, so bad input ends in the outer catch with code 8
				// and no pause.
				toolList = getToolsListByGroup(groups);
			}
			else
			{
				toolList = getToolsList(tools);
			}

			// If we need to, get a list of all the repositories
			if (repositories == null)
			{
				repositories = new ArrayList<Repository>(repositoryService.getRepositories());
			}

			// The finally block restores the server even when an analyze or repair call throws
			// part way through the repositories.
			try
			{
				// Pause the server if it isn't already in ADMIN mode
				pauseServerAdmin(serverService, serverStartState);
				logger.info(RB.getStringResource("AnalyzeMetadataUtility.PauseForAnalysis.Log.txt"));

				// Perform analysis and repair on each repository
				for (Repository repository : repositories)
				{
					// Reset for each repository, so a FATAL result only skips the remaining tools
					// on that repository.
					boolean toolAborted = false;
					String abortedToolName = null;

					String repositoryName = repository.getName();
					Repository.Access access = repository.getEffectiveAccess();

					// If the repository is offline there is no per-repository
					// analysis to do.
					if (access == Repository.Access.OFFLINE)
					{
						logger.info(Message.format(RB.getResources(), "AnalyzeMetadataUtility.NoAnalysisOffline.fmt.txt", repositoryName));
						continue;
					}

					for (Iterator<String> toolIter = toolList.iterator(); toolIter.hasNext();)
					{
						String toolId = toolIter.next();
						// The lookup is repeated for every repository, so a missing tool logs an
						// error and sets code 8 once per online repository.
						AnalysisToolDescriptor tool = analysisService.getAnalysisTool(toolId);

						if (tool == null)
						{
							logger.error(Message.format(RB.getResources(), "AnalyzeMetadataUtility.AnalyzeToolNotFound.fmt.txt", toolId));
							returnCode = ERROR;
							continue;
						}

						String toolName = tool.getName();
						if (toolAborted)
						{
							// A previous tool aborted on this repository, so this tool is not run
							logger.warn(Message.format(RB.getResources(), "AnalyzeMetadataUtility.AnalyzeToolNotRun.Log.fmt.txt", toolName, repositoryName, abortedToolName));
							continue;
						}

						// Accumulate the number of steps being executed and then execute a
						// repair or analyze operation as requested.
						analyzeSteps += 1;

						AnalysisResult result = null;
						if (isRepair())
						{
							logger.info(Message.format(RB.getResources(), "AnalyzeMetadataUtility.StartToolRepair.fmt.txt", toolName, repositoryName));
							result = analysisService.repair(repository, toolId);
						}
						else
						{
							result = analysisService.analyze(repository, toolId);
						}

						// Accumulate the results
						trackResultStatus(result);

						// Special case if the current step is aborted
						if (result.getStatus() == Operation.Status.FATAL)
						{
							toolAborted = true;
							abortedToolName = toolName;
						}
					}
				}
			}
			finally
			{
				returnServerToStartState(serverService, serverStartState);
				logger.info(RB.getStringResource("AnalyzeMetadataUtility.ResumeAfterAnalysis.Log.txt"));
			}

			logSummaryResults();
		}
		catch (Exception e)
		{
			// Report the failure and flag an error
			logger.error(Message.format(RB.getResources(), "AnalyzeMetadataUtility.ErrorOccurred.fmt.txt", e.getMessage()));
			returnCode = ERROR;
		}
		finally
		{
			// Runs on every exit, including the early return when no repository resolved.
			terminate();
		}

		// returnCode aggregates all the results of looking at each analyze result
		return returnCode;
	}

	/**
	 * Main method for the utility
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{
		// Makes any uncaught exception on any thread end the run with code 8.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtRuntimeExceptionHandler(true, ERROR));

		AnalyzeMetadataUtility analyze = new AnalyzeMetadataUtility();
		analyze.executeBatch(args);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.batch.localsvc.SpringBatchUtility#getCommandLineOptions(boolean)
	 */
	@Override
	protected Options getCommandLineOptions(boolean forHelpText)
	{
		Options options = super.getCommandLineOptions(forHelpText);
		Option option;

		// Define the tool option.
		option = new Option(OPTION_TOOL, true, RB.getStringResource("AnalyzeMetadataUtility.Tool.Option.txt"));
		option.setArgName(RB.getStringResource("AnalyzeMetadataUtility.Tool.ArgName.txt"));
		options.addOption(option);

	    // Define the group option.
	    option = new Option(OPTION_GROUP, true, RB.getStringResource("AnalyzeMetadataUtility.Group.Option.txt"));
	    option.setArgName(RB.getStringResource("AnalyzeMetadataUtility.Group.ArgName.txt"));
	    options.addOption(option);

		// Define the repair option. Defaults to false, and is just a flag
		// If specified, any analysis findings will be repaired
		option = new Option(OPTION_REPAIR, RB.getStringResource("AnalyzeMetadataUtility.Repair.Option.txt"));
		options.addOption(option);

		return options;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.batch.localsvc.SpringBatchUtility#parse(java.lang.String[])
	 */
	@Override
	protected boolean parse(String[] args) throws ParseException,  MissingOptionException
	{
		if (!super.parse(args))
		{
			return false;
		}

		// Get the tools list and repositories list
		if (commandLine.hasOption(OPTION_TOOL))
		{
			setTools(commandLine.getOptionValue(OPTION_TOOL));
		}

		if (commandLine.hasOption(OPTION_GROUP))
		{
			setToolGroups(commandLine.getOptionValue(OPTION_GROUP));
		}

		// Get whether it is an analysis only run or repair analysis
		if (commandLine.hasOption(OPTION_REPAIR))
		{
			setRepair(true);
		}

		// Any remaining arguments are repository names
		String[] remainingArgs = commandLine.getArgs();
		if (remainingArgs.length > 0)
		{
			// Names are kept in command-line order, and duplicates are processed once each.
			repositoryNames = Arrays.asList(remainingArgs);
		}

		return true;
	}

	/**
	 * Displays the usage of the utility.
	 */
	protected void displayHelp()
	{
		// Provide the usage of the utility
		displayHelp(new String[] {RB.getStringResource("AnalyzeMetadataUtility.HelpUsage.txt")});
	}

	/**
	 * Pauses the server if it not already in administrative mode. No reason to
	 * pause them if they are already in administrative mode.
	 *
	 * @param serverService the server control service
	 * @param serverStartState the server start state
	 */
	private void pauseServerAdmin(MetadataServerService serverService, ServerState serverStartState)
	{
		// serverStartState must be non-null here, which requires initialize() to have run.
		if (serverService != null && ServerState.Access.ADMIN.equals(serverStartState.getAccess()) == false)
		{
			// Double check the current state in case the server was paused since start
			ServerState currentState = serverService.getServerState();
			// Re-reads the live state, because the server may have entered ADMIN mode after
			// startup.
			if (currentState.getAccess().equals(ServerState.Access.ADMIN) == false)
			{
				// Pause the server with the specified comment
				serverService.pauseAdmin(RB.getStringResource("AnalyzeMetadataUtility.PauseComment.txt"));
			}
		}
	}

	/**
	 * Resumes server operation if its state was not initially in administrative mode.
	 *
	 * @param serverService the server control service
	 * @param serverStartState the server start state
	 */
	private void returnServerToStartState(MetadataServerService serverService, ServerState serverStartState)
	{
		if (serverService != null && ServerState.Access.ADMIN.equals(serverStartState.getAccess()) == false)
		{
			// Resume the server as needed
			try
			{
			    serverService.setServerState(serverStartState);
			}
			catch (IllegalArgumentException e)
			{
				// A failed restore leaves the server paused, so it is an error.
				logger.error(Message.format(RB.getResources(), "AnalyzeMetadataUtility.SettingServerState.Error.fmt.txt", e.getMessage()));
				returnCode = ERROR;
			}
		}
	}

	/**
	 * Returns the list of valid tool mnemonics for the specified tools string.
	 *
	 * @param tools the list of tools, or null for all tools
	 * @return the list of valid tool mnemonics
	 * @throws IllegalArgumentException if a tool mnemonic is not supported
	 */
    List<String> getToolsList(String tools)
	{
		List<String> toolList = new ArrayList<String>(supportedToolsList.size());

		if (tools == null)
		{
			// No tools specified, return a tool list with all the tool ids
		    for (AnalysisToolDescriptor toolDescriptor : supportedToolsList)
			{
				toolList.add(toolDescriptor.getId().toLowerCase());
			}
		}
		else
		{
			// Splits on comma, plus or space. Adjacent delimiters yield empty keys, which are
			// skipped: "a, b" splits to "a", "", "b". Trailing delimiters produce no key.
			String[] keys = tools.split("[,+ ]");
			for (int i = 0; i < keys.length; i++)
			{
				String key = keys[i];
				//Check for empty string and skip
				if (key.length() == 0)
				{
					continue;
				}

				//Match list of valid tools
				boolean keyFound = false;
				for (AnalysisToolDescriptor toolDescriptor : supportedToolsList)
				{
					if (key.equalsIgnoreCase(toolDescriptor.getId()))
					{
						keyFound = true;
						// Ids are lowercased and duplicates are kept, so "a,a" runs tool a twice.
						toolList.add(toolDescriptor.getId().toLowerCase());
						break;
					}
				}

				//If nothing matches, make an error message
				if (!keyFound)
				{
					// The first unknown key rejects the whole list; no partial list is returned.
					throw new IllegalArgumentException(Message.format(RB.getResources(), "AnalyzeMetadataUtility.InvalidToolMnemonic.fmt.txt", key));
				}
			}
		}

		return toolList;
	}

    /**
	 * Returns the list of tool mnemonics belonging to the specified tool groups.
	 *
	 * @param groups the list of tool groups, or null for all tools
	 * @return the list of valid tool mnemonics
	 * @throws IllegalArgumentException if a tool group is not supported
	 */
    List<String> getToolsListByGroup(String groups)
	{
		List<String> toolList = new ArrayList<String>(supportedToolsList.size());

		if (groups == null)
		{
			// No groups specified, return a tool list with all the tool ids
		    for (AnalysisToolDescriptor toolDescriptor : supportedToolsList)
			{
				toolList.add(toolDescriptor.getId().toLowerCase());
			}
		}
		else
		{
			String[] keys = groups.split("[,+ ]");		// loop through each group id in the delimited string
			for (int i = 0; i < keys.length; i++)
			{
				String key = keys[i];
				//Check for empty string and skip
				if (key.length() == 0)
				{
					continue;
				}

				// Get the tool groups and see if any match.
				boolean keyFound = false;
				// Group descriptors are fetched again for each key.
				List<AnalysisToolGroup> toolGrps = analysisService.getAnalysisToolGroups();
				for (AnalysisToolGroup toolGrp : toolGrps)
				{
					// There is no break, so every group with a matching id contributes its
					// members. A tool that belongs to several named groups is listed, and run,
					// once per group.
					if (key.equalsIgnoreCase(toolGrp.getId()))
					{
						keyFound = true;

						// Then get the list of tools for the group and add each tool to the list
					   	for (AnalysisToolDescriptor toolDescriptor : toolGrp.getMembers())
						{
						   toolList.add(toolDescriptor.getId().toLowerCase());
						}
					}
    			}
		    	// If nothing matches, make an error message
				if (!keyFound)
				{
					throw new IllegalArgumentException(Message.format(RB.getResources(), "AnalyzeMetadataUtility.InvalidToolGroup.fmt.txt", key));
				}
			}
		}

		return toolList;
	}
	/**
	 * Tracks the status of an analyze step. Errors and warnings are tallied
	 * to be reported at the end of the utility.
	 *
	 * @param result the analysis result representing an analysis step.
	 */
	private void trackResultStatus(AnalysisResult result)
	{
		// Counts only successful results that needed repair; results with no repair needed do not
		// count.
		if (isRepair() && result.getStatus() == Operation.Status.SUCCESS)
		{
			if (result.isRepairNeeded())
			{
			    repairsPerformed += 1;
			}
		}

		if (result.getStatus() == Operation.Status.ERROR)
		{
			// Bitwise OR keeps earlier bits: a warning (4) followed by an error (8) gives 12. An
			// ERROR or FATAL result is counted only as an error, never also as a warning.
			returnCode |= ERROR;
			analyzeErrors += 1;
		}
		else if (result.getStatus() == Operation.Status.FATAL)
		{
			returnCode |= ERROR;
			analyzeErrors += 1;
		}
		else if (result.isWarningDetected())
		{
			returnCode |= WARNING;
			analyzeWarnings += 1;
		}
	}

	/**
	 * Logs a summary of the analysis steps that were performed.
	 */
	private void logSummaryResults()
	{
		logger.info(RB.getStringResource("AnalyzeMetadataUtility.AnalysisComplete.Msg.txt"));

		// Log error and warnings messages as appropriate
		if (analyzeErrors > 0)
		{
			logger.info(Message.format(RB.getResources(), "AnalyzeMetadataUtility.AnalyzeErrors.fmt.txt", new Integer(analyzeErrors), new Integer(analyzeSteps)));
		}
		if (analyzeWarnings > 0)
		{
			logger.info(Message.format(RB.getResources(), "AnalyzeMetadataUtility.AnalyzeWarnings.fmt.txt", new Integer(analyzeWarnings), new Integer(analyzeSteps)));
		}

		if (isRepair())
		{
			if (repairsPerformed > 0)
			{
			    logger.info(Message.format(RB.getResources(), "AnalyzeMetadataUtility.RepairsComplete.fmt.txt", new Integer(repairsPerformed), new Integer(analyzeSteps)));
			}
			else
			{
			    logger.info(RB.getStringResource("AnalyzeMetadataUtility.RepairsNotRequired.txt"));
			}
		}
		else if (analyzeErrors == 0 && analyzeWarnings ==  0)
		{
			logger.info(Message.format(RB.getResources(), "AnalyzeMetadataUtility.AnalyzeSuccess.fmt.txt", new Integer(analyzeSteps)));
		}
	}
}

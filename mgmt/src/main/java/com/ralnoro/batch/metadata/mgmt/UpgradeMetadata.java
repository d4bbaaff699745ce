package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataRepositoryService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.UpgradeResult;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;

/**
 * This is the batch utility for upgrading the metadata repositories.
 *
 */
@SASScope
public class UpgradeMetadata extends AbstractMetadataMgmtUtility
{
	/**
	 * Creates an instance of UpgradeMetadata
	 */
    public UpgradeMetadata()
    {
    	super();
    	utilityName = "sas-upgrade-metadata";

    	setLogDecorations(true);
    	setLogTimestamps(true);
    }

    /**
     * Upgrades the metadata repositories.
	 */
    @Override
    public int execute() throws Exception
    {
    	try
    	{
	    	initialize();
	    	
			MetadataRepositoryService repositoryService = (MetadataRepositoryService) applicationContext.getBean("MetadataRepositoryService");
	    	// A null result is treated like a failed status: both log the failure message and
	    	// return 8.
	    	UpgradeResult result = repositoryService.upgradeAllRepositories();
	    	
	    	if (result != null)
	    	{
	    		if (result.getStatus() == Operation.Status.SUCCESS)
	    		{
                    // A warning still counts as success and returns 0. Only the log level differs.
                    if (result.isWarningDetected())
                    {
                        logger.warn(RB.getStringResource("UpgradeMetadata.Completed.Warning.log"));
                    }
                    else
                    {
                        logger.info(RB.getStringResource("UpgradeMetadata.Completed.log"));
                    }

	    			returnCode = SUCCESS;
	    		}
	    		else
	    		{
	    			logger.error(RB.getStringResource("UpgradeMetadata.Completed.Failure.log"));
	    			
	    			returnCode = ERROR;
	    		}
	    	}
	    	else
	    	{
	    		logger.error(RB.getStringResource("UpgradeMetadata.Completed.Failure.log"));
	    		
	    		returnCode = ERROR;
	    	}
    	}
    	finally
    	{
    		// terminate() runs even if the bean lookup or the upgrade throws, and the exception
    		// then propagates.
    		terminate();
    	}
		return returnCode;
	}
    
	/**
	 * Runs the utility from the command prompt.
	 * 
     * <p>To display the help text, run the utility with the <code>--help</code> or <code>-h</code> options.</p>
	 * @param args the command line parameters.
	 */
	public static void main(String[] args)
	{
		UpgradeMetadata upgrade = new UpgradeMetadata();
		upgrade.executeBatch(args);
	}
	
	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException
	{
		if (! super.parse(args))
		{
			return false;
		}
		
		String[] remainingArgs = commandLine.getArgs();
		// This utility takes no positional arguments. Any argument shows help and stops without an
		// exception.
		if (remainingArgs.length > 0)
		{
			// too many command line arguments
			displayHelp();
			return false;
		}
		
		return true;
	}

    /**
     * Displays the program's help text.
     */
	protected void displayHelp()
	{
		displayHelp(new String[] {
				RB.getStringResource("UpgradeMetadata.HelpUsage.txt")
		});
	}
}

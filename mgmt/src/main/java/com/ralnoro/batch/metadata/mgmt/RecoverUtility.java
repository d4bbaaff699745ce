package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.svcs.metadata.mgmt.client.Backup;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataBackupService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.Recovery;
import com.ralnoro.svcs.metadata.mgmt.client.RecoveryOptions;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is the executable that recovers the metadata repositories from a backup and optionally rolls them forward.
 */
@SASScope
public class RecoverUtility extends AbstractMetadataMgmtUtility
{
    public static final String OPTION_COMMENT = "comment";
    public static final String OPTION_INCLUDE_CONFIG = "includeConfig";
    public static final String OPTION_LIST = "list";
    public static final String OPTION_ROLLFORWARD = "rollForward";
    public static final String OPTION_TIME = "time";
    public static final String OPTION_IGNOREVERIFY = "ignoreVerify";
    
    private Date time;
    private String comment;
    private String backupName;
    private boolean includeConfig;
    private boolean list;
    private boolean rollForward;
    private boolean ignoreVerify;
    
    /**
     * Formats the roll-forward limit for the log in the JVM default time zone, with no offset.
     * SimpleDateFormat is not thread-safe, so each instance keeps its own.
     */
    private final SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Creates a RecoverUtility instance
     */
    public RecoverUtility()
    {
    	super();
    	utilityName = "sas-recover-metadata";
    }
    
    /**
     * Gets the name of the backup to be used for recovery.  
     * If the backup name is specified, then the {@link #getTime time} is not used to select the backup.
     * @return the backup name or <code>null</code> if not set.
     */
    public String getBackupName()
    {
		return backupName;
	}

	/**
	 * Sets the name of the backup to be used for recovery.  
	 * If the backup name is specified, then the {@link #getTime time} is not used to select the backup.
	 * @param backupName the backup to set.
	 */
	public void setBackupName(String backupName)
	{
		this.backupName = backupName;
	}

	/**
	 * Gets the comment to use if different from the default comment.
	 * @return the comment used.
	 */
	public String getComment()
	{
		return comment;
	}

	/**
     * Sets the comment to use in place of the default comment.
	 * @param comment the comment to use.
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Determines if the configuration is included in the recovery.
	 * @return true if the configuration is to be included.
	 */
	public boolean isIncludeConfig()
	{
		return includeConfig;
	}

	/**
	 * Sets if the configuration is included in the recovery.
	 * @param includeConfig if <code>true</code> the configuration is included in the recovery.
	 */
	public void setIncludeConfig(boolean includeConfig)
	{
		this.includeConfig = includeConfig;
	}

	/**
	 * Gets if the utility is to only display the backup to be used for recovery, but not actually perform the recovery.
	 * @return true if the backup is only displayed but recovery is not performed.
	 */
	public boolean isList()
	{
		return list;
	}

	/**
	 * Sets whether to only display the backup to be used for recovery, but not actually perform the recovery.
	 * @param list if <code>true</code> displays the backup to be used for recovery but does not recover from it.
	 */
	public void setList(boolean list)
	{
		this.list = list;
	}

	/**
	 * Gets if the repositories are to be rolled forward after recovery.
	 * @return true if the repositories are to be rolled forward.
	 */
	public boolean isRollForward()
	{
		return rollForward;
	}

	/**
	 * Sets if the repositories are to be rolled forward after recovery.
	 * @param rollForward if true, rolls forward the repositories after recovery.
	 */
	public void setRollForward(boolean rollForward)
	{
		this.rollForward = rollForward;
	}

	/**
	 * Gets the time of the most recent operation to be rolled back.
	 * If the time of the most recent backup is more recent than the specified time, then recovery checks for
	 * an older backup because the current metadata already reflects operations that occurred more recently than
	 * the specified time.
	 * <p>If this option is not set then recovery will always roll forward through every known operation to the current time.</p>
	 * @return the specified time of the most recent operation to roll forward.  If null, then there is no limit.
	 */
	public Date getTime()
	{
		return time;
	}

	/**
	 * Sets the time of the most recent operation to be rolled back.  If the time of the most recent backup is more recent than the specified time, then recovery checks for
	 * an older backup because the current metadata already reflects operations that occurred more recently than
	 * the specified time.
	 * <p>If this option is not set then recovery will always roll forward through every known operation to the current time.</p>
	 * @param time the time to set
	 */
	public void setTime(Date time)
	{
		this.time = time;
	}

	/**
	 * Gets whether to ignore verification errors.
	 * @return whether to ignore verification errors.
	 */
	public boolean isIgnoreVerify()
	{
		return ignoreVerify;
	}
	
	/**
	 * Sets whether to ignore verification errors during recovery.
	 * @param ignoreVerify when true recovery does not perform verification.
	 */
	public void setIgnoreVerify(boolean ignoreVerify)
	{
		this.ignoreVerify = ignoreVerify;
	}
	
	/**
     * Recovers the metadata repositories from a backup.
     * 
     * <p>Specify the name of the backup to restore, or specify the time of an operation which should not be applied to the repository.
     * Recovery will restore from the most recent backup taken before the specified time. Keep in mind that the 'time' argument is
     * intended to exclude bad changes, so it typically should be the time at which the bad change was made.</p>
     * 
     * <p>If roll forward recovery is requested, restored repositories are rolled forward to the specified time,
     * or to the current time if no time is specified or it lies in the future.</p>
     * 
	 */
	public int execute() throws Exception
	{
		try
		{
			// The finally block calls terminate() even when initialize(), the bean lookup or the
			// recovery throws. The exception still reaches the caller.
			initialize();
			
			MetadataBackupService backupService = (MetadataBackupService) applicationContext.getBean("MetadataBackupService");
			
			Backup recoveryBackup = null;
			
			// If the user specified the backup name, try to find that backup and use it
			if (backupName != null)
			{
				// A named backup is used as is, so the time option does not affect which backup is
				// chosen. It only limits roll forward.
				recoveryBackup = backupService.getBackupByName(backupName);
				if (recoveryBackup == null)
				{
					logger.error(Message.format(RB.getResources(), "RecoverUtility.BackupNotFound.fmt.log", backupName));
					// Returns 8 through the shared null check below, after terminate() has run.
					returnCode = ERROR;
				}
			}
			else
			{
				// The user didn't specify the backup name, so find the most recent backup before the specified time.
				List<Operation> history = backupService.getHistory();
				// History order does not matter, because the loop keeps the backup with the latest
				// start date that is not after the time. A backup started exactly at the time
				// qualifies. Among equal start dates the first one met is kept. On this path time
				// is non-null whenever parse() ran, since parse() rejects a run with neither a
				// name nor a time.
				for (Operation operation : history)
				{
					if (operation instanceof Backup)
					{
						Backup backup = (Backup)operation;
						
						// Skip backups started after the time to which we want to recover, and backups not newer than the one already chosen.
						if (time.before(backup.getStartedDate())
								|| recoveryBackup != null && !backup.getStartedDate().after(recoveryBackup.getStartedDate()))
						{
							continue;
						}
						recoveryBackup = backup;
					}
				}
				
				if (recoveryBackup == null)
				{
					logger.error(RB.getStringResource("RecoverUtility.NoBackups.log"));
					returnCode = ERROR;
				}
			}
			
			if (recoveryBackup == null)
			{
				return returnCode;
			}
			else if (!recoveryBackup.isAvailable())
			{
				logger.error(Message.format(RB.getResources(), "RecoverUtility.BackupNotAvailable.fmt.log", recoveryBackup.getName()));
				returnCode = ERROR;
				return returnCode;
			}
			
			if (list)
			{
				// This local shadows the comment field, which is why the recovery branch reads
				// this.comment.
				String comment = recoveryBackup.getComment();
				if (comment == null || comment.length() == 0)
				{
					logger.info(Message.format(RB.getResources(), "RecoverUtility.BackupSelected.fmt.log", recoveryBackup.getName()));
				}
				else
				{
					logger.info(Message.format(RB.getResources(), "RecoverUtility.BackupSelectedWithComment.fmt.log", recoveryBackup.getName(), comment));
				}
				// Listing never recovers, and it returns 0 once an available backup was found.
				returnCode = SUCCESS;
			}
			else
			{
				RecoveryOptions recoveryOptions = RecoveryOptions.newOptions("");
				
				// A comment from the command line replaces the default. An absent option leaves
				// the field null here.
				if (this.comment != null)
				{
					recoveryOptions.setComment(this.comment);
				}
				else
				{
					recoveryOptions.setComment(RB.getStringResource("RecoverUtility.DefaultComment.log"));
				}
				recoveryOptions.setPauseComment(RB.getStringResource("RecoverUtility.PauseComment.log"));
				recoveryOptions.setIncludeConfig(includeConfig);
				
				// Verification is only ever switched off. Otherwise the default from
				// RecoveryOptions stands.
				if (ignoreVerify)
				{
					recoveryOptions.setVerify(false);
				}
				
				logger.info(Message.format(RB.getResources(), "RecoverUtility.RecoveringFromBackup.fmt.log", recoveryBackup.getName()));
				
				if (rollForward)
				{
					// Roll forward needs a limit later than the backup start. With time 10:00 and
					// a backup started 09:00, the repositories roll forward to 10:00. Roll forward
					// is skipped with time 08:00 and a named backup started 09:00, and also when
					// the time equals the start.
					if (time == null || time.after(recoveryBackup.getStartedDate()))
					{
						Date now = new Date();
						// This overwrites the field, so getTime() afterwards returns the limit
						// actually used.
						if (time == null || now.before(time))
						{
							// no time given or time extends into the future, set it to now
							time = now;
						}
						logger.info(Message.format(RB.getResources(), "RecoverUtility.RollForward.fmt.log", displayDateFormat.format(time)));
						recoveryOptions.setRollForward(time);
					}
					else
					{
						// If the recovery backup was taken after the time specified for roll forward, then don't roll forward
						logger.warn(RB.getStringResource("RecoverUtility.RollForwardIgnored.log"));
						// This is only a warning code. The restore below still runs without roll
						// forward, and it keeps 4 if it succeeds or gets 8 if it does not.
						returnCode = WARNING;
					}
				}
				
				Recovery recovery = backupService.recover(recoveryBackup, recoveryOptions);
				// Any status other than SUCCESS gives 8, replacing a 4 set for a skipped roll
				// forward.
				if (recovery.getStatus() != Operation.Status.SUCCESS)
				{
					returnCode = ERROR;
				}
			}
		}
		finally
		{
			terminate();
		}
		
		return returnCode;
	}
	
	/**
	 * Runs the utility from the command prompt.
	 * 
     * <p>To display the help text, run the utility with the <code>--help</code> or <code>-h</code> options.</p>
     * 
	 * @param args the command line parameters.
	 */
	public static void main(String[] args)
	{
		RecoverUtility recover = new RecoverUtility();
		recover.executeBatch(args);
	}

	@Override
	protected Options getCommandLineOptions(boolean forHelpText)
	{
		Options options = super.getCommandLineOptions(forHelpText);

		// Add the options to the list
		Option option;

		// Comment and time take a value. The remaining options are flags with no argument.
		option = new Option(OPTION_COMMENT, true, RB.getStringResource("RecoverUtility.Comment.Option.txt"));
		option.setArgName(RB.getStringResource("RecoverUtility.Comment.ArgName.txt"));
		options.addOption(option);

		option = new Option(OPTION_TIME, true, RB.getStringResource("RecoverUtility.Time.Option.txt"));
		option.setArgName(RB.getStringResource("RecoverUtility.Time.ArgName.txt"));
		options.addOption(option);

		option = new Option(OPTION_INCLUDE_CONFIG, RB.getStringResource("RecoverUtility.IncludeConfig.Option.txt"));
		options.addOption(option);

		option = new Option(OPTION_LIST, RB.getStringResource("RecoverUtility.List.Option.txt"));
		options.addOption(option);

		option = new Option(OPTION_ROLLFORWARD, RB.getStringResource("RecoverUtility.RollForward.Option.txt"));
		options.addOption(option);		

		option = new Option(OPTION_IGNOREVERIFY, RB.getStringResource("RecoverUtility.IgnoreVerify.Option.txt"));
		options.addOption(option);		
		
		return options;
	}

	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException
	{
		if (! super.parse(args))
		{
			return false;
		}

		//get arguments from command line
		if (commandLine.hasOption(OPTION_TIME))
		{
			setTime(parseTimestamp(commandLine.getOptionValue(OPTION_TIME)));
		}
		else
		{
			// Cleared explicitly so that a time from an earlier parse on this instance does not
			// carry over.
			setTime(null);
		}
		// Null when the option is absent, which selects the default comment in execute().
		setComment(commandLine.getOptionValue(OPTION_COMMENT));
		setIncludeConfig(commandLine.hasOption(OPTION_INCLUDE_CONFIG));
		setList(commandLine.hasOption(OPTION_LIST));
		setRollForward(commandLine.hasOption(OPTION_ROLLFORWARD));
		setIgnoreVerify(commandLine.hasOption(OPTION_IGNOREVERIFY));

		String[] remainingArgs = commandLine.getArgs();
		// At most one positional argument is allowed, and it is taken as the backup name. More
		// than one shows help and stops without an exception.
		if (remainingArgs.length > 1)
		{
			// too many command line arguments
			displayHelp();
			return false;
		}
		else if (remainingArgs.length == 1)
		{
			setBackupName(remainingArgs[0]);
		}
		
		// At least one of name and time is required. When both are given, the name selects the
		// backup and the time only bounds roll forward.
		if (backupName == null && time == null)
		{
			throw new ParseException(RB.getStringResource("RecoverUtility.NameOrTimeRequired.log"));
		}

		return true;
	}

    // Acceptable timestamp formats for the time option
    private final SimpleDateFormat parseDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ'<<<'");
    /**
     * Formats 2 to 4 read no offset and use the JVM default time zone. Parsing is lenient by
     * default, so out-of-range fields roll over instead of failing.
     */
    private final SimpleDateFormat parseDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'<<<'");
    private final SimpleDateFormat parseDateFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'<<<'");
    private final SimpleDateFormat parseDateFormat4 = new SimpleDateFormat("yyyy-MM-dd'<<<'");
    /**
     * Tries the formats from most to least specific and returns the first match. A value that no
     * format accepts becomes a commons-cli ParseException.
     */
    private Date parseTimestamp(String timestamp) throws ParseException
    {
        // The delimiter makes a format match only when the whole value is consumed
        timestamp = timestamp + "<<<";
        // Without the appended delimiter, trailing text such as fractional seconds would be
        // silently dropped instead of rejected.
        try
        {
    	    // Try to parse it - format w/ timezone offset - yyyy-MM-dd'T'HH:mm:ssZ
        	return parseDateFormat1.parse(timestamp);
        }
        catch (java.text.ParseException e1)
        {
            try
            {
            	// Try to parse it - format w/o timezone offset - yyyy-MM-dd'T'HH:mm:ss
            	return parseDateFormat2.parse(timestamp);
            }
            catch (java.text.ParseException e2)
            {
                try
                {
                	// Try to parse it - format w/o seconds - yyyy-MM-dd'T'HH:mm
                	return parseDateFormat3.parse(timestamp);
                }
                catch (java.text.ParseException e3)
                {
                	try
                	{
                		// Try to parse it - date only - yyyy-MM-dd
                		return parseDateFormat4.parse(timestamp);
                	}
                	catch (java.text.ParseException e4)
                	{
                		// Strips the three appended characters so the message shows the value as
                		// the user typed it.
                		throw new ParseException(Message.format(RB.getResources(), "RecoverUtility.InvalidTimestamp.fmt.log", timestamp.substring(0, timestamp.length() - 3)));
                	}
                }
            }
        }
    }
    
    /**
     * Displays the program's help text.
     */
	protected void displayHelp()
	{
		// Help shows two usage forms, matching the choice between a backup name and a time.
		displayHelp(new String[] {
				RB.getStringResource("RecoverUtility.HelpUsage1.txt"),
				RB.getStringResource("RecoverUtility.HelpUsage2.txt")
		});
	}
}

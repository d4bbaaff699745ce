package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.svcs.metadata.mgmt.client.Backup;
import com.ralnoro.svcs.metadata.mgmt.client.BackupOptions;
import com.ralnoro.svcs.metadata.mgmt.client.MetadataBackupService;
import com.ralnoro.svcs.metadata.mgmt.client.Operation;
import com.ralnoro.svcs.metadata.mgmt.client.Recovery;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Utility that backs up the metadata server or lists the available backups
 * and recoveries.
 */
@SASScope
public class BackupUtility extends AbstractMetadataMgmtUtility
{
	/** The command line option used to specify date range "before" */
	public static final String OPTION_BEFORE = "before";
	/** The command line option used to specify a comment */
	public static final String OPTION_COMMENT = "comment";
	/** The command line option used to specify a listing of available backups */
	public static final String OPTION_LIST = "list";
	/** The command line option used to specify reorg of repositories */
	public static final String OPTION_REORG = "reorg";
	/** The command line option used to specify date range "since" */
	public static final String OPTION_SINCE = "since";

	/** The date to use for the start of the "since" time range for a "list" option */
	private Date since;
	/** The date to use for the end of the "before" time range for a "list" option */
	private Date before;
	/** An indication of whether to list available backup operations */
	private boolean list;
	/** A comment to attach to a backup */
	private String comment;
	/** An indication of whether repositories should be reorganized during backup */
	private boolean reorg;

	/**
	 * Basic constructor
	 */
	public BackupUtility()
	{
		utilityName = "sas-backup-metadata";
	}

	/**
	 * Returns the value of the "before" date value
	 * @return The "before" date value
	 */
	public Date getBefore()
	{
		return before;
	}

	/**
	 * Sets the date to use for the end of a range of dates for listing backups
	 * @param before the "before" date value
	 */
	public void setBefore(Date before)
	{
		this.before = before;
	}

	/**
	 * Returns the list flag
	 * @return The list flag
	 */
	public boolean isList()
	{
		return list;
	}

	/**
	 * Sets the list flag
	 * @param list true to list available backups
	 */
	public void setList(boolean list)
	{
		this.list = list;
	}

	/**
	 * Returns the comment attached to a backup
	 * @return The backup comment (or null)
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * Sets the comment to be attached to a backup
	 * @param comment the backup comment
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Returns whether to reorganize the repositories during a backup
	 * @return the reorg indication
	 */
	public boolean isReorg()
	{
		return reorg;
	}

	/**
	 * Sets whether to reorganize repositories during a backup
	 * @param reorg true to reorganize, false to not reorg
	 */
	public void setReorg(boolean reorg)
	{
		this.reorg = reorg;
	}

	/**
	 * Returns the value of the "since" date value
	 * @return The "since" date value
	 */
	public Date getSince()
	{
		return since;
	}

	/**
	 * Sets the starting date to use for listing backups
	 * @param since The "since" date value
	 */
	public void setSince(Date since)
	{
		this.since = since;
	}

	/**
	 * Performs the backup, or lists the available backups and recoveries.
	 *
	 * @return the utility return code
	 */
	public int execute() throws Exception
	{
		try
		{
			initialize();

			// The lookup happens after initialize(), inside the try, so terminate() runs even if
			// the lookup fails.
			MetadataBackupService backupService = (MetadataBackupService)applicationContext.getBean("MetadataBackupService");
			if (isList())
			{
				List<Operation> history = backupService.getHistory();

				int backupCount = 0;
				for (Operation operation : history)
				{
					// Determine if the value shall be listed
					if (since != null && since.after(operation.getStartedDate()))
					{
						continue;
					}
					if (before != null && before.before(operation.getStartedDate()))
					{
						continue;
					}

					// Only Backup and Recovery operations are listed. Only available backups are
					// counted, so the "no backups" message can follow a listing that contains only
					// recoveries.
					if (operation instanceof Backup)
					{
						// Only listed if the backup is available
						if (((Backup)operation).isAvailable() == false)
						{
							continue;
						}
						// "Backup   " and "Recovery " are both nine characters, which keeps the
						// operation names aligned.
						System.out.print("Backup   ");
						backupCount += 1;
					}
					else if (operation instanceof Recovery)
					{
						System.out.print("Recovery ");
					}
					else
					{
						continue;
					}

					System.out.print(operation.getName());
					if (operation.getComment() != null && operation.getComment().length() > 0)
					{
					    System.out.print(" - ");
					    System.out.print(operation.getComment());
					}
					System.out.println();
				}

				if (backupCount == 0)
				{
					if (since == null && before == null)
					{
						System.out.println(RB.getStringResource("BackupUtility.NoBackups.log"));
					}
					else
					{
						System.out.println(RB.getStringResource("BackupUtility.NoBackupsInRange.log"));
					}
				}
			}
			else
			{
				BackupOptions backupOptions = new BackupOptions();
				if (comment != null)
				{
				    backupOptions.setComment(comment);
				}
				else
				{
				    backupOptions.setComment(RB.getStringResource("BackupUtility.DefaultComment.log"));
				}
				backupOptions.setReorganizeRepositories(reorg);

				Backup backup = backupService.backup(backupOptions);
				// Any status other than SUCCESS gives code 8. This method has no catch, so
				// exceptions propagate to the caller after terminate() runs.
				if (backup.getStatus() != Operation.Status.SUCCESS)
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
	 * Main method for the utility
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{
		BackupUtility backup = new BackupUtility();
		backup.executeBatch(args);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.batch.localsvc.SpringBatchUtility#getCommandLineOptions(boolean)
	 */
	@Override
	protected Options getCommandLineOptions(boolean forHelpText)
	{
		Options options = super.getCommandLineOptions(forHelpText);
		Option option;

		// Define the comment option.
		option = new Option(OPTION_COMMENT, true, RB.getStringResource("BackupUtility.Comment.Option.txt"));
		option.setArgName(RB.getStringResource("BackupUtility.Comment.ArgName.txt"));
		options.addOption(option);

		// Define the reorg option.
		option = new Option(OPTION_REORG, RB.getStringResource("BackupUtility.Reorg.Option.txt"));
		options.addOption(option);

		// Define the list option.
		option = new Option(OPTION_LIST, RB.getStringResource("BackupUtility.List.Option.txt"));
		options.addOption(option);

		// Define the since option.
		option = new Option(OPTION_SINCE, true, RB.getStringResource("BackupUtility.Since.Option.txt"));
		option.setArgName(RB.getStringResource("BackupUtility.Since.ArgName.txt"));
		options.addOption(option);

		// Define the before option.
		option = new Option(OPTION_BEFORE, true, RB.getStringResource("BackupUtility.Before.Option.txt"));
		option.setArgName(RB.getStringResource("BackupUtility.Before.ArgName.txt"));
		options.addOption(option);

		return options;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.batch.localsvc.SpringBatchUtility#parse(java.lang.String[])
	 */
	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException
	{
		if (!super.parse(args))
		{
			return false;
		}
		// The list option cannot be combined with comment or reorg, and since/before are accepted
		// only with list.
		if (commandLine.hasOption(OPTION_LIST))
		{
			setList(true);
			if (commandLine.hasOption(OPTION_COMMENT))
			{
				throw new ParseException(RB.getStringResource("BackupUtility.NoCommentWithList.log"));
			}
			if (commandLine.hasOption(OPTION_REORG))
			{
				throw new ParseException(RB.getStringResource("BackupUtility.NoReorgWithList.log"));
			}
			// Get the since date, if present
			if (commandLine.hasOption(OPTION_SINCE))
			{
				setSince(parseTimestamp(commandLine.getOptionValue(OPTION_SINCE)));
			}
			else
			{
				setSince(null);
			}

			// Get the before date, if present
			if (commandLine.hasOption(OPTION_BEFORE))
			{
				setBefore(parseTimestamp(commandLine.getOptionValue(OPTION_BEFORE)));
			}
			else
			{
				setBefore(null);
			}

			// A range whose before date is earlier than its since date is rejected; equal dates
			// are allowed.
			if (since != null && before != null && before.before(since))
			{
				throw new IllegalArgumentException(RB.getStringResource("BackupUtility.InvalidDateRange.txt"));
			}
		}
		else
		{
			setList(false);
			// Date range options are only valid with the list option
			if (commandLine.hasOption(OPTION_SINCE) || commandLine.hasOption(OPTION_BEFORE))
			{
				throw new ParseException(RB.getStringResource("BackupUtility.RangeOptionsOnlyForList.log"));
			}
			// This is null when the option is absent, and execute() then uses the default comment.
			setComment(commandLine.getOptionValue(OPTION_COMMENT));
			setReorg(commandLine.hasOption(OPTION_REORG));
		}

		// Left over options are erroneous
		String[] remainingArgs = commandLine.getArgs();
		// Any extra argument shows the help text and stops the run without an exception.
		if (remainingArgs.length > 0)
		{
			// No extra arguments are allowed
			displayHelp();
			return false;
		}

		return true;
	}

	/**
	 * SimpleDateFormat is not thread-safe. These formats belong to this instance and are used only
	 * by parseTimestamp. The formats without Z use the default time zone. Parsing is lenient by
	 * default, so an out-of-range field rolls over instead of failing.
	 */
	private final SimpleDateFormat parseDateFormat1 =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ'<<<'");
	private final SimpleDateFormat parseDateFormat2 =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'<<<'");
	private final SimpleDateFormat parseDateFormat3 =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'<<<'");
	private final SimpleDateFormat parseDateFormat4 =  new SimpleDateFormat("yyyy-MM-dd'<<<'");

	/**
	 * Parses a date value to construct a Date object. Supports the ISO8601 formats:
	 * <ul>
	 * <li>yyyy-MM-dd'T'HH:mm:ssZ
	 * <li>yyyy-MM-dd'T'HH:mm:ss
	 * <li>yyyy-MM-dd'T'HH:mm
	 * <li>yyyy-MM-dd
	 * </ul>
	 *
	 * @param value The value to be parsed
	 * @return A Date object of the parsed value
	 * @throws ParseException if the value matches none of the supported formats
	 */
	private Date parseTimestamp(String value) throws ParseException
	{
		// Append a delimiter to ensure that there is no ambiguity as to where the value
		// ends. Some date parsing implementations will discard ambiguous material
		// between the last character of the value and end of the timestamp pattern.
		// The delimiter forces a known ending point.

		String delimitedValue = value + "<<<";

		try
		{
			// The formats are tried from most to least specific. A date-only value fails the first
			// three at the 'T' literal and matches the fourth.
			return parseDateFormat1.parse(delimitedValue);
		}
		catch (java.text.ParseException e)
		{
			try
			{
				return parseDateFormat2.parse(delimitedValue);
			}
			catch (java.text.ParseException e1)
			{
				try
				{
					return parseDateFormat3.parse(delimitedValue);
				}
				catch (java.text.ParseException e2)
				{
					try
					{
						return parseDateFormat4.parse(delimitedValue);
					}
					catch (java.text.ParseException e3)
					{
						// None of the formats matched
					}
				}
			}
		}
		// Reached only when all four formats fail. The message quotes the value without the
		// delimiter.
		throw new ParseException(Message.format(RB.getResources(), "BackupUtility.InvalidTimestamp.fmt.log", value));
	}

	/**
	 * Displays the usage of the utility.
	 */
	protected void displayHelp()
	{
		// Provide the usage of the utility
		displayHelp(new String[] {RB.getStringResource("BackupUtility.HelpUsage1.txt"),
				                  RB.getStringResource("BackupUtility.HelpUsage2.txt")});
	}
}

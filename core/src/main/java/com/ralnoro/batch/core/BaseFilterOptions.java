package com.ralnoro.batch.core;

import com.ralnoro.text.Message;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * BaseFilterOptions is a class used to store various metadata filtering criteria. Instances of 
 * this class are used to parse filtering criteria found in the command line and hold the 
 * criteria related to metadata objects. It is also used to add filter-related options to the 
 * command line.
 * 
 *
 */
public abstract class BaseFilterOptions
{
	/** New line character sequence. */
	private static final String NEW_LINE = "\r\n";

	/** Command line option: folder */
	public static final String OPTION_FOLDER = "folder";

	/** Command line option: folderTree */
	public static final String OPTION_FOLDER_TREE = "folderTree";

	/** Command line option: types */
	public static final String OPTION_TYPES = "types";

	/** Command line option: excludeSubTypes */
	public static final String OPTION_EXCLUDE_SUBTYPES = "excludeSubTypes";
	
	/** Command line option: name */
	public static final String OPTION_NAME = "name";

	/** Command line option: nameMatchType */
	public static final String OPTION_NAME_MATCH_TYPE = "nameMatchType";
	
	/** Command line option: includeDesc */
	public static final String OPTION_INCLUDE_DESCRIPTION = "includeDesc";
	
	/** Command line option: created */
	public static final String OPTION_CREATED_DATE = "created";
	
	/** Command line option: modified */
	public static final String OPTION_MODIFIED_DATE = "modified";

	/** Command line option: since */
	public static final String OPTION_SINCE_DATE = "since";
	
	/** Command line option: before */
	public static final String OPTION_BEFORE_DATE = "before";

    /** Command line option: keywords */
    public static final String OPTION_KEYWORDS = "keywords";
	
    /** Command line option: notes */
    public static final String OPTION_NOTES = "notes";
	
    /** Command line option: extName */
    public static final String OPTION_EXTENSIONS_NAME = "extName";

    /** Command line option: extValue */
    public static final String OPTION_EXTENSIONS_VALUE = "extValue";
	
    /** Command line option: respName */
    public static final String OPTION_RESP_USERNAME = "respName";

    /** Command line option: respRole */
    public static final String OPTION_RESP_ROLE = "respRole";
	
	/** The name of the folder to search in */
	protected String filterFolder;

	/** The name of the root folder within a tree to search in */
	protected String filterFolderTree;

	/** The list of one or more types to filter on or null for no type filter */
	protected List<String> types;
	
	/** Flag indicating whether the search should exclude subtypes of the primary types */
	protected boolean excludeSubtypes = false;
	
	/** The name to filter on or null for no name filter */
	protected String name;

	/** The criteria used to match the name */
	protected String nameMatchType;
	
	/** Flag indicating whether the search should include the object description */
	protected boolean includeDescription;
	
	/** The date string which matches objects created on or after this date/time. */
	protected String sinceDate;

	/** The date string which matches objects created or modified before this date/time. */
	protected String beforeDate;
	
	/** Flag indicating whether the search is based on creation date */
	protected boolean created;

	/** Flag indicating whether the search is based on modification date */
	protected boolean modified;

	/** The list of keywords to filter on or null for no keyword filter */
	protected List<String> keywords;

	/** The responsible user name to filter on */
	protected String respUserName;

	/** The responsible user's role to filter on */
	protected String respRole;
		
	/**
	 * Parses the filter options from the command line and populates the options instance variables.
	 * @param commandLine - The CommandLine object representing the command line for the utility.
	 */
	public void parse(CommandLine commandLine)
	{
		// Parse filter options.
		if (commandLine.hasOption("folder"))
		{
			// These option names are string literals. They must stay equal to the OPTION_
			// constants and to the names registered in addToOptions.
			filterFolder = commandLine.getOptionValue("folder");
		}
		if (commandLine.hasOption("folderTree"))
		{
			filterFolderTree = commandLine.getOptionValue("folderTree");
		}
		
		// Get the list of types to filter against.
		String[] typesOption = commandLine.getOptionValues("types");
		if ( (typesOption != null) && (typesOption.length > 0) ) 
		{
		  // Arrays.asList gives a fixed-size list backed by the option array, so adding to it
		  // throws UnsupportedOperationException. When the option is absent, types keeps its
		  // previous value.
		  types = Arrays.asList(typesOption);
          // Only check if subtypes are excluded if at least one type is specified.
          if ( commandLine.hasOption("excludeSubTypes") )
          {
              // excludeSubTypes is ignored unless at least one type was given. Nothing resets it
              // to false on a later parse.
              excludeSubtypes = true;
          }
		}
		
		// getOptionValue returns null for an absent option, so these fields are cleared on every
		// parse, unlike types and keywords.
		name = commandLine.getOptionValue("name");
		nameMatchType = commandLine.getOptionValue("nameMatchType");
		includeDescription = commandLine.hasOption("includeDesc");
		// Dates are kept as raw text. validateDateOptions is where they are parsed and their order
		// checked.
		sinceDate = commandLine.getOptionValue("since");
		beforeDate = commandLine.getOptionValue("before");
		created = commandLine.hasOption("created");
		modified = commandLine.hasOption("modified");
		
		// Parse the list of keywords to filter against.
		String[] keywordsOption = commandLine.getOptionValues("keywords");
		if ( (keywordsOption != null) && (keywordsOption.length > 0) ) 
		{
          // Same rule as types: a fixed-size list, and an absent option leaves the previous value.
          keywords = Arrays.asList(keywordsOption);
		}

		respUserName = commandLine.getOptionValue("respName");
		respRole = commandLine.getOptionValue("respRole");
	}
	
	/**
	 * Adds the command line options related to filtering to the provided Options object.
	 * @param options - Options object to add the command line filter options to.
	 */
	public void addToOptions(org.apache.commons.cli.Options options)
	{
		Option option;
		
		// folder
		option = new Option("folder", true, RB.getStringResource("BaseFilterOptions.Folder.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.Folder.ArgName.txt"));
		options.addOption(option);

		// folderTree
		option = new Option("folderTree", true, RB.getStringResource("BaseFilterOptions.FolderTree.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.FolderTree.ArgName.txt"));
		options.addOption(option);
		
		// types
		option = new Option("types", true, RB.getStringResource("BaseFilterOptions.Types.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.Types.ArgName.txt"));
		// Unlimited values: "-types a b c" collects all three, and tokens up to the next option
		// are taken as types.
		option.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(option);

		// excludeSubTypes
		option = new Option("excludeSubTypes", RB.getStringResource("BaseFilterOptions.ExcludeSubTypes.Desc.txt"));
		options.addOption(option);

		// name
		option = new Option("name", true, RB.getStringResource("BaseFilterOptions.Name.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.Name.ArgName.txt"));
		options.addOption(option);
		
		// nameMatchType
		option = new Option("nameMatchType", true, RB.getStringResource("BaseFilterOptions.NameMatchType.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.NameMatchType.ArgName.txt"));
		options.addOption(option);

		// includeDesc
		option = new Option("includeDesc", RB.getStringResource("BaseFilterOptions.IncludeDescription.Desc.txt"));
		options.addOption(option);
		
		// created
		option = new Option("created", RB.getStringResource("BaseFilterOptions.CreatedDate.Desc.txt"));
		options.addOption(option);
		
		// modified
		option = new Option("modified", RB.getStringResource("BaseFilterOptions.ModifiedDate.Desc.txt"));
		options.addOption(option);
		
		// since
		option = new Option("since", true, getSinceDateDescriptor());
		option.setArgName(RB.getStringResource("BaseFilterOptions.SinceDate.ArgName.txt"));
		options.addOption(option);
		
		// before
		option = new Option("before", true, RB.getStringResource("BaseFilterOptions.BeforeDate.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.BeforeDate.ArgName.txt"));
		options.addOption(option);

		// keywords
		option = new Option("keywords", true, RB.getStringResource("BaseFilterOptions.Keywords.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.Keywords.ArgName.txt"));
		// Same unlimited-value rule as -types.
		option.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(option);

        // respName
		option = new Option("respName", true, RB.getStringResource("BaseFilterOptions.RespName.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.RespName.ArgName.txt"));
		options.addOption(option);

        // respRole
		option = new Option("respRole", true, RB.getStringResource("BaseFilterOptions.RespRole.Desc.txt"));
		option.setArgName(RB.getStringResource("BaseFilterOptions.RespRole.ArgName.txt"));
		options.addOption(option);
}

	/**
	 * Returns the date descriptor options for the since date.  This requires building a
	 * dynamic description to display available date patterns for parsing.
	 * 
	 * @return A description for the list of available date patterns.
	 */
	private String getSinceDateDescriptor()
	{
		DateParser parser = DateParser.getInstance();
		String [] absoluteDatePatterns = parser.getAbsoluteDatePatterns();
		String [] relativeDatePatterns = parser.getRelativeDatePatterns();
		
		final String dateInfo = Message.format(RB.getResources(), "BaseFilterOptions.DateInfo.fmt.txt", 
			getDisplayTextForPatterns(absoluteDatePatterns),getDisplayTextForPatterns(relativeDatePatterns));
		
		final StringBuffer desc = new StringBuffer();
		// The pattern lists follow the base description after a CRLF line break.
		desc.append(RB.getStringResource("BaseFilterOptions.SinceDate.Desc.txt"));
		// Append the current date pattern information for absolute and relative dates.
		desc.append(NEW_LINE).append(dateInfo);

		return desc.toString();
	}

	/**
	 * Returns the dynamically-generated description for the given set of patterns.
	 * 
	 * @param patterns The list of date patterns to generate the help text for.
	 * @return The help text for the list of patterns.
	 */
	private String getDisplayTextForPatterns(final String [] patterns)
	{
		final StringBuffer sb = new StringBuffer();
		
		// Null or empty patterns give an empty string. For ["p1", "p2"] the result is CRLF
		// followed by "p1", "p2", each in quotes and separated by a comma and space.
		if ((patterns != null) && (patterns.length > 0))
		{
			sb.append(NEW_LINE);
			final int length = patterns.length;
			for (int i = 0; i < length; i++)
			{
				sb.append("\"").append(patterns[i]).append("\"");
				// No separator after the last pattern.
				if (i != length - 1)
				{
					sb.append(", ");
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Validates the filtering dates specified as options to the utility.
	 * 
	 * @param sinceDate The options value for the begin date.
	 * @param beforeDate The options value for the end date.
	 * @throws IllegalArgumentException Thrown if the date range is invalid.
	 */
	protected final void validateDateOptions(final String sinceDate, final String beforeDate)
	{
		final DateParser parser = DateParser.getInstance();
		Date beginDate = parser.parseDate(sinceDate);
		Date endDate = parser.parseDate(beforeDate);
		
		// Both strings go through the DateParser whose patterns the help text lists.
		validateDateOptions(beginDate, endDate);
	}
	
	/**
	 * Validates the filtering dates specified as options to the utility.
	 * 
	 * @param sinceDate The begin date.
	 * @param beforeDate The end date.
	 * @throws IllegalArgumentException Thrown if the date range is invalid.
	 */
	protected final void validateDateOptions(final Date sinceDate, final Date beforeDate)
	{
		// With either date missing, no range check is made.
		if ((sinceDate != null) && (beforeDate != null))
		{
			// before() is strict, so equal since and before dates pass.
			if (beforeDate.before(sinceDate))
			{
				throw new IllegalArgumentException(RB.getStringResource("BaseFilterOptions.InvalidDateRange.txt"));
			}
		}
	}
}

package com.ralnoro.batch.localsvc;

import com.ralnoro.batch.core.DateParser;
import com.ralnoro.services.information.search.DateFilter;
import com.ralnoro.services.information.search.ExtendedAttributesFilter;
import com.ralnoro.services.information.search.KeywordFilter;
import com.ralnoro.services.information.search.NotesFilter;
import com.ralnoro.services.information.search.ObjectNameFilter;
import com.ralnoro.services.information.search.PublicTypeFilter;
import com.ralnoro.services.information.search.ResponsibilitiesFilter;
import com.ralnoro.services.information.search.SearchFilter;
import com.ralnoro.services.information.search.SearchOperator;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Maintains a set of search filters for batch utilities. An instance of this
 * class provides methods for adding support for filter-related command-line
 * options to existing <code>Options</code> objects and extracting filter values
 * based on the parsed <code>CommandLine</code> object.
 */
public class FilterOptions {
	
	/**
	 * Line separator placed before the date-pattern information in the since-date help text, and
	 * before each pattern list.
	 */
	static private final String NEW_LINE = "\r\n";

    /** Name of the command-line option for a folder filter. */
    public static final String OPTION_FOLDER = "folder";
    /** Name of the command-line option for a folder tree filter. */
    public static final String OPTION_FOLDER_TREE = "folderTree";
    /** Name of the command-line option for a type filter. */
    public static final String OPTION_TYPES = "types";
    /** Name of the command-line option for indicating sub-types should be excluded. */
    public static final String OPTION_EXCLUDE_SUBTYPES = "excludeSubTypes";
    /** Name of the command-line option for an object name filter. */
    public static final String OPTION_NAME = "name";
    /** Name of the command-line option for an object name filter operator type. */
    public static final String OPTION_NAME_MATCH_TYPE = "nameMatchType";
    /** Name of the command-line option for indicating descriptions should be included with an object name filter. */
    public static final String OPTION_INCLUDE_DESCRIPTION = "includeDesc";
    /** Name of the command-line option for indicating creation date should be used with a date filter. */
    public static final String OPTION_CREATED_DATE = "created";
    /** Name of the command-line option for indicating modified date should be used with a date filter. */
    public static final String OPTION_MODIFIED_DATE = "modified";
    /** Name of the command-line option for the "since" date in a date filter. */
    public static final String OPTION_SINCE_DATE = "since";
    /** Name of the command-line option for the "prior to/before" date in a date filter. */
    public static final String OPTION_BEFORE_DATE = "before";
    /** Name of the command-line option for a keyword filter. */
    public static final String OPTION_KEYWORDS = "keywords";
    /** Name of the command-line option for a notes filter. */
    public static final String OPTION_NOTES = "notes";
    /** Name of the command-line option for an extension attribute name filter. */
    public static final String OPTION_EXTENSIONS_NAME = "extName";
    /** Name of the command-line option for an extension attribute value filter. */
    public static final String OPTION_EXTENSIONS_VALUE = "extValue";
    /** Name of the command-line option for a responsibilities user name filter. */
    public static final String OPTION_RESP_USERNAME = "respName";
    /** Name of the command-line option for a responsibilities role filter. */
    public static final String OPTION_RESP_ROLE = "respRole";

    /**
     * Stays null until the first addFilter call. getFilters reports null as an empty list.
     */
    private List<SearchFilter> filters;
    private String filterFolder;
    private String filterFolderTree;

    /**
     * Adds a search filter to the current filter set.
     * @param filter The filter.
     */
    public void addFilter(SearchFilter filter) {
        // Allocated lazily. An instance that never gets a filter never holds a list.
        if (filters == null) {
            filters = new ArrayList<SearchFilter>(2);
        }
        filters.add(filter);
    }

    /**
     * Retrieves a list of the search filters.
     * @return The search filters. An empty list is returned if no filters are set.
     * The returned list is unmodifiable.
     */
    public List<SearchFilter> getFilters() {
        // Read-only view over the live list, so filters added later still show through a list
        // returned earlier.
        if (filters == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(filters);
    }

    /**
     * Sets the folder filter.
     * @param folderName The folder.
     */
    public void setFilterFolder(String folderName) {
        filterFolder = folderName;
    }

    /**
     * Gets the folder filter.
     * @return The folder.
     */
    public String getFilterFolder() {
        return filterFolder;
    }

    /**
     * Sets the folder tree filter.
     * @param folderName The folder.
     */
    public void setFilterFolderTree(String folderName) {
        filterFolderTree = folderName;
    }

    /**
     * Gets the folder tree filter.
     * @return The folder.
     */
    public String getFilterFolderTree() {
        return filterFolderTree;
    }

    /**
     * Adds command-line options for configuring the filter to an existing
     * <code>Options</code> object.
     * @param options The container of command-line options.
     */
    public void addToOptions(Options options) {
        // Every description and argument name comes from the resource bundle. The option names are
        // the public constants, and parse reads the values back by those same names.
        Option option = new Option(OPTION_FOLDER, true, RB.getStringResource("FilterOptions.Folder.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.Folder.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_FOLDER_TREE, true, RB.getStringResource("FilterOptions.FolderTree.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.FolderTree.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_TYPES, true, RB.getStringResource("FilterOptions.Types.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.Types.ArgName.txt"));
        // With unlimited values, -types collects every argument that follows it up to the next
        // option. Each one becomes an entry of the type filter.
        option.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(option);

        // Flag options take no argument. Only their presence is tested in parse.
        option = new Option(OPTION_EXCLUDE_SUBTYPES, RB.getStringResource("FilterOptions.ExcludeSubTypes.Desc.txt"));
        options.addOption(option);

        option = new Option(OPTION_NAME, true, RB.getStringResource("FilterOptions.Name.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.Name.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_NAME_MATCH_TYPE, true, RB.getStringResource("FilterOptions.NameMatchType.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.NameMatchType.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_INCLUDE_DESCRIPTION, RB.getStringResource("FilterOptions.IncludeDescription.Desc.txt"));
        options.addOption(option);

        option = new Option(OPTION_CREATED_DATE, RB.getStringResource("FilterOptions.CreatedDate.Desc.txt"));
        options.addOption(option);

        option = new Option(OPTION_MODIFIED_DATE, RB.getStringResource("FilterOptions.ModifiedDate.Desc.txt"));
        options.addOption(option);

        // Unlike the other options, the since-date description is built at run time so it can list
        // the date patterns the parser accepts.
        option = new Option(OPTION_SINCE_DATE, true, getSinceDateDescriptor());
        option.setArgName(RB.getStringResource("FilterOptions.SinceDate.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_BEFORE_DATE, true, RB.getStringResource("FilterOptions.BeforeDate.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.BeforeDate.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_KEYWORDS, true, RB.getStringResource("FilterOptions.Keywords.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.Keywords.ArgName.txt"));
        option.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(option);

        option = new Option(OPTION_NOTES, true, RB.getStringResource("FilterOptions.Notes.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.Notes.ArgName.txt"));
        option.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(option);

        option = new Option(OPTION_EXTENSIONS_NAME, true, RB.getStringResource("FilterOptions.ExtensionsName.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.ExtensionsName.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_EXTENSIONS_VALUE, true, RB.getStringResource("FilterOptions.ExtensionsValue.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.ExtensionsValue.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_RESP_USERNAME, true, RB.getStringResource("FilterOptions.RespName.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.RespName.ArgName.txt"));
        options.addOption(option);

        option = new Option(OPTION_RESP_ROLE, true, RB.getStringResource("FilterOptions.RespRole.Desc.txt"));
        option.setArgName(RB.getStringResource("FilterOptions.RespRole.ArgName.txt"));
        options.addOption(option);
    }

    /**
     * Updates the current state of the object from the parsed command line.
     * @param commandLine The command-line parser.
     */
    public void parse(CommandLine commandLine) {
        String[] values;

        // The folder values change only when the option is present. A value set earlier through
        // the setters survives a command line that omits it.
        if (commandLine.hasOption(OPTION_FOLDER)) {
            filterFolder = commandLine.getOptionValue(OPTION_FOLDER);
        }

        if (commandLine.hasOption(OPTION_FOLDER_TREE)) {
            filterFolderTree = commandLine.getOptionValue(OPTION_FOLDER_TREE);
        }

        // getOptionValues returns null when the option is absent, and that case adds no filter.
        values = commandLine.getOptionValues(OPTION_TYPES);
        if (values != null && values.length > 0) {
            // The filter includes sub-types unless -excludeSubTypes is present.
            addFilter(new PublicTypeFilter(Arrays.asList(values), !commandLine.hasOption(OPTION_EXCLUDE_SUBTYPES)));
        }

        String sinceDate = commandLine.getOptionValue(OPTION_SINCE_DATE);
        String beforeDate = commandLine.getOptionValue(OPTION_BEFORE_DATE);
        // A date filter needs at least one bound. Without -since or -before, the -created and
        // -modified flags have no effect.
        if (sinceDate != null || beforeDate != null) {
            boolean createdDate = commandLine.hasOption(OPTION_CREATED_DATE);
            boolean modifiedDate = commandLine.hasOption(OPTION_MODIFIED_DATE);
            DateFilter filter;
            // The modified date is the default when neither flag is given, and it wins when both
            // are. The created date is used only when -created appears alone, so the else branch
            // is reached only in that case.
            if (modifiedDate || (!modifiedDate && !createdDate)) {
                filter = createDateFilter(DateFilter.DateType.MODIFIED_DATE, sinceDate, beforeDate);
                addFilter(filter);
            } else if (createdDate) {
                filter = createDateFilter(DateFilter.DateType.CREATED_DATE, sinceDate, beforeDate);
                addFilter(filter);
            }
        }

        // An absent or empty name adds no filter. -includeDesc and -nameMatchType are then
        // ignored.
        String name = commandLine.getOptionValue(OPTION_NAME);
        if (name != null && name.length() > 0) {
            boolean includeDescription = commandLine.hasOption(OPTION_INCLUDE_DESCRIPTION);
            SearchOperator operator = null;
            String operatorValue = commandLine.getOptionValue(OPTION_NAME_MATCH_TYPE);
            if (operatorValue != null && operatorValue.length() > 0) {
                operator = SearchOperator.getSearchOperatorForValue(operatorValue);
            }
            // An empty match type, or one that resolves to null, falls back to the filter's
            // default operator.
            if (operator == null) {
                operator = ObjectNameFilter.getDefaultOperator();
            }
            addFilter(new ObjectNameFilter(name, includeDescription, operator));
        }

        values = commandLine.getOptionValues(OPTION_KEYWORDS);
        if (values != null && values.length > 0) {
            addFilter(new KeywordFilter(Arrays.asList(values)));
        }

        values = commandLine.getOptionValues(OPTION_NOTES);
        if (values != null && values.length > 0) {
            addFilter(new NotesFilter(Arrays.asList(values)));
        }

        // Only one extended attribute pair is supported. A name without -extValue is stored with a
        // null value.
        String extName = commandLine.getOptionValue(OPTION_EXTENSIONS_NAME);
        String value = commandLine.getOptionValue(OPTION_EXTENSIONS_VALUE);
        if (extName != null && extName.length() > 0) {
            Map<String,String> attrs = new HashMap<String,String>(1);
            attrs.put(extName, value);
            addFilter(new ExtendedAttributesFilter(attrs));
        }
        else if (value != null && value.length() > 0) {
            throw new IllegalArgumentException(RB.getStringResource("FilterOptions.NoExtAttrName.txt"));
        }

        String respUserName = commandLine.getOptionValue(OPTION_RESP_USERNAME);
        String role = commandLine.getOptionValue(OPTION_RESP_ROLE);
        // The role is optional and may be null. A role without a user name is rejected below.
        if (respUserName != null && respUserName.length() > 0) {
            addFilter(new ResponsibilitiesFilter(respUserName, role));
        }
        else if (role != null && role.length() > 0) {
            throw new IllegalArgumentException(RB.getStringResource("FilterOptions.NoRespUserName.txt"));
        }
    }

    /**
     * Builds the since-date description from the resource text, a line separator, and a formatted
     * block listing the absolute and relative date patterns.
     */
    private static String getSinceDateDescriptor() {
    	DateParser parser = DateParser.getInstance();
    	
    	String[] absoluteDatePatterns = parser.getAbsoluteDatePatterns();
    	String[] relativeDatePatterns = parser.getRelativeDatePatterns();
		String dateInfo = Message.format(RB.getResources(), "FilterOptions.DateInfo.fmt.txt", 
				getDisplayTextForPatterns(absoluteDatePatterns), getDisplayTextForPatterns(relativeDatePatterns));
    	
    	StringBuffer desc = new StringBuffer();
    	desc.append(RB.getStringResource("FilterOptions.SinceDate.Desc.txt"));
        desc.append(NEW_LINE).append(dateInfo);
 
        return desc.toString();
	}

	/**
	 * Formats patterns for help output. For example, {"a", "b"} gives a line separator followed by
	 * "a", "b" with each pattern in double quotes. A null or empty array gives an empty string, so
	 * no line break is added.
	 */
	private static String getDisplayTextForPatterns(String[] patterns) {
		StringBuffer sb = new StringBuffer();
		if ((patterns != null) && (patterns.length > 0)) {
			sb.append(NEW_LINE);
			final int length = patterns.length;
        	for (int i=0; i<length; i++) {
        		sb.append("\"").append(patterns[i]).append("\"");
        		if (i!=(length-1)) {
        			sb.append(", ");
        		}
        	}
		}
		return sb.toString();
	}

	/**
	 * Both bounds are parsed before the filter is built. The range check runs only when both parse
	 * to dates. Equal dates pass because before() is strict, so only an end earlier than the begin
	 * date is rejected.
	 */
	private static DateFilter createDateFilter(DateFilter.DateType type, String sinceDate, String beforeDate) 
			throws IllegalArgumentException {
		DateParser parser = DateParser.getInstance();
        Date beginDate = parser.parseDate(sinceDate);
        Date endDate = parser.parseDate(beforeDate);
        if (beginDate != null && endDate != null && endDate.before(beginDate)) {
            throw new IllegalArgumentException(RB.getStringResource("FilterOptions.InvalidDateRange.txt"));
        }

        return new DateFilter(type, beginDate, endDate);
	}
}

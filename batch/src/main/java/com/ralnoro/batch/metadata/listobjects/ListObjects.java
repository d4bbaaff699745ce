package com.ralnoro.batch.metadata.listobjects;

import com.ralnoro.batch.localsvc.FilterOptions;
import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.publicobject.DetailsProcessorInterface;
import com.ralnoro.services.information.publicobject.PublicObjectContainerInterface;
import com.ralnoro.services.information.publicobject.PublicObjectInterface;
import com.ralnoro.services.information.publicobject.ResponsibilityDetails;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.services.information.search.PublicTypeFilter;
import com.ralnoro.services.information.search.ResultDetails;
import com.ralnoro.services.information.search.Search;
import com.ralnoro.services.information.search.SearchFactory;
import com.ralnoro.services.information.search.SearchFilter;
import com.ralnoro.services.information.search.SortOrder;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Simple Metadata repository utility that lists the objects found in the SAS
 * Metadata repository following various filter criteria.  The utility
 * can search for objects in the entire repository or in a specific folder.
 */
public class ListObjects extends LocalServicesBatchUtility
{
	/**
	 * Option indicating the type of format to display the results.  Follow this
	 * option with one of the following values.
	 * <ol>
	 *   <li><b>list</b> (Default) - Displays the result as a list.
	 *   <li><b>csv</b> - Displays the result as comma separated values.
	 *   <li><b>xml</b> - Displays the result as an XML document.
	 *   <li><b>rc</b> - Sets the return code to 0 if objects were found or 1 if no objects were found.
	 * </ol>
	 */
	public final static String OPTION_FORMAT = "format";
	/** Option indicating the order to return the results in. */
	public final static String OPTION_SORT   = "sort";
	/** Option indicating to not display the object's display name if it exists. */
	public final static String OPTION_NODISPLAYNAME   = "noDisplayName";
	
	/** Return code indicating no objects were found. */
	public final static int NOTFOUND = 1;
	
	/** Indicates the format of the results display. */
	private String format = "list";
	/** Holds search filter definitions that can be used in a search. */
	private FilterOptions filterOptions;
	/** Indicates how to sort the search results. */
	private SortOrder[] sortOrder = SortOrder.getDefaultOrder();
	/** Indicates to not return the display name if one exists. */
	private boolean noDisplayName = false;
	
	/**
	 * Initializes an instance of this class.
	 */
	public ListObjects()
	{
		super();
		// ISO8601Local is static and shared by every instance, and its pattern ends in a literal
		// 'Z' rather than a zone field. It must therefore format in GMT, or the "Z" suffix would
		// be false. For example, 10:00 local time at UTC+2 prints as 08:00:00Z.
		ISO8601Local.setTimeZone(TimeZone.getTimeZone("GMT"));
		utilityName = "sas-list-objects";
		filterOptions = new FilterOptions();
	}
	
	/**
	 * Sets the format for displaying the results.
	 * @param format The formatting keyword.
	 * @throws java.lang.IllegalArgumentException if an unknown format keyword is specified.
	 */
	public void setFormat(String format) throws IllegalArgumentException
	{
		// A null format fails all four checks and is rejected. The value is stored in the case it
		// was given (for example "XML"), so every later test must use equalsIgnoreCase.
		if (!"list".equalsIgnoreCase(format) && !"csv".equalsIgnoreCase(format) && !"xml".equalsIgnoreCase(format) && !"rc".equalsIgnoreCase(format))
		{
			throw new IllegalArgumentException(RB.getStringResource("ListObjects.InvalidFormat.log"));
		}
		
		this.format = format;
	}

	/**
	 * Sets the Filter options to use to search for objects.
	 * @param fOptions The new filter options.
	 */
	public void setFilterOptions(FilterOptions fOptions)
	{
		filterOptions = fOptions;
	}
	
	/**
	 * Gets the Filter options to use to search for objects.
	 * @return The filter options to use in a search.
	 */
	public FilterOptions getFilterOptions()
	{
		// A caller may have passed null to setFilterOptions, so an empty set is recreated on
		// demand.
		if (filterOptions == null)
		{
			filterOptions = new FilterOptions();
		}
		return filterOptions;
	}
	
	/**
	 * Sets the list of sort options to use on the search.
	 * @param sort The sort values.
	 */
	public void setSortList(String[] sort)
	{
		// LinkedHashSet keeps the first occurrence of each key in the order given and drops
		// repeats. For example, "name type name" gives [name, type]. An unknown key throws before
		// sortOrder is assigned, so the earlier order stays in effect.
		Set<SortOrder> sortSet = new LinkedHashSet<SortOrder>();
		if (sort != null && sort.length > 0)
		{
			for (int i = 0; i < sort.length; i++)
			{
				SortOrder so = SortOrder.getSortOrder(sort[i]);
				if (so != null)
				{
					sortSet.add(so);
				}
				else 
				{
					throw new IllegalArgumentException(Message.format(RB.getResources(), "ListObjects.InvalidSortCriteria.fmt.log", sort[i]));
				}
			}
			if (sortSet.size() > 0) 
			{
				this.sortOrder = sortSet.toArray(new SortOrder[sortSet.size()]);
			}
		}
	}
	
	/**
	 * Indicates that the search results should not return the object's display name if one exists (default: display name if one exists)
	 * @return The indicator to not return display name for the object.
	 */
	public boolean isNoDisplayName() {
		return noDisplayName;
	}

	/**
	 * Sets the indicator to not return the display name if one exists.
	 * @param noDisplayName The indicator to not return display name for the object.
	 */
	public void setNoDisplayName(boolean noDisplayName) {
		this.noDisplayName = noDisplayName;
	}

	/**
	 * Performs a search operation based on the criteria specified for this utility.
	 * @throws ServiceException if an error occurred in processing.
	 * @throws RemoteException if a communication exception occurs.
	 * @throws java.lang.Exception if some other exception occurred.
	 * @return The return code for the utility.  
	 * @see #returnCode
	 */
	public int execute()
		throws Exception
	{
	    try
	    {
			// Runs before the search so the server connection exists. The finally block always
			// calls terminate(), even when the search throws.
			initialize();
			
			Search search = SearchFactory.createSearch(metadataServer);
			
			// Add the filters to the search
			boolean includesTypeFilter = false;
			for (SearchFilter filter : filterOptions.getFilters())
			{
				search.addFilter(filter);
				if (filter instanceof PublicTypeFilter) {
					includesTypeFilter = true;
				}
			}
			
			// A caller-supplied type filter replaces the default entirely. Without either one, the
			// search would return every metadata type rather than only public objects.
			if (!includesTypeFilter) {
				// Add a filter to ensure only Public Objects are returned.
				search.addFilter(getDefaultTypeFilter());
			}
			// The tree option is checked first, so if both are given only the tree scope is used,
			// with the flag set to true.
			if (filterOptions.getFilterFolderTree() != null)
			{
				search.setFolderScope(new PathUrl(metadataServer.getRootFolder().getPathUrl(), filterOptions.getFilterFolderTree()), true);
			}
			else if (filterOptions.getFilterFolder() != null)
			{
				search.setFolderScope(new PathUrl(metadataServer.getRootFolder().getPathUrl(), filterOptions.getFilterFolder()), false);
			}
			
			ResultDetails resultDetails = search.getResultDetails();
			// The sort order must be set on the result details before search() runs.
			resultDetails.setSortOrder(sortOrder);
			
			/*** Execute the search and display the results ***/
			List<PublicObjectInterface> searchResults = search.search();
			// The rc format prints nothing. Only the return code reports the outcome.
			if (format.equalsIgnoreCase("rc"))
			{
				if (searchResults.size() <= 0)
				{
					returnCode = NOTFOUND;
				}
				else 
				{
					returnCode = SUCCESS;
				}
			}
			else if (searchResults.size() <= 0)
			{
				// Every other format reports an empty result as NOTFOUND, the same as rc.
				System.out.println(RB.getStringResource("ListObjects.NoObjectsFound.log"));
				returnCode = NOTFOUND;
			}
			else  
			{
				XMLStreamWriter xml = null;
				if (format.equalsIgnoreCase("csv"))
				{
					// The header names nine columns, and the "Type" column holds the type label.
					// When an object has no details processor, printCSVOutput writes only the
					// first four.
					System.out.println("Path,Name,TypeName,Type,Description,Created,CreatedBy,Modified,ModifiedBy");
				}
				else if (format.equalsIgnoreCase("xml"))
				{
					// One writer spans the whole result set. The root element is opened here and
					// closed only after the loop.
					xml = getXMLWriter();
				}
						
				for (PublicObjectInterface object : searchResults)
				{
					if (format.equalsIgnoreCase("list"))
					{
						String objectResultPath = "";
						
						// Get the path to the object (default)
						if (noDisplayName) {
							objectResultPath = getObjectPath(object);
						} else {
							// Get the path with display name if exists
							objectResultPath = getObjectPathWithDisplayName(object);
						}
						System.out.println(objectResultPath);
					}
					else if (format.equalsIgnoreCase("csv"))
					{
						printCSVOutput(object);
					}
					else if (format.equalsIgnoreCase("xml"))
					{
						printXMLOutput(xml, object);
					}
				}
				
				if (format.equalsIgnoreCase("list"))
				{
					// The count line is printed only in list format. It would corrupt the csv and
					// xml output.
					System.out.println(Message.format(RB.getResources(), "ListObjects.ObjectsFound.fmt.log", Integer.valueOf(searchResults.size())));
				}
				else if (format.equalsIgnoreCase("xml"))
				{
					closeXMLWriter(xml);
				}
				
				returnCode = SUCCESS;
			}
	    }
	    finally 
		{
	    	terminate();
		}
    	return returnCode;
	}
	
	/**
	* Entry point for the program
	*/
	public static void main(String[] args) 
	{
		ListObjects lister = new ListObjects();
		lister.executeBatch(args);
	}

	/**
	 * Gets the full path to the specified object.
	 * @param object The object whose path is to be retrieved.
	 * @throws com.ralnoro.services.ServiceException if an error occurs retrieving the path.
	 * @throws java.rmi.RemoteException if a communications exception occurs.
	 * @return The absolute path to the object.
	 */
	private String getObjectPath(PublicObjectInterface object) throws ServiceException, RemoteException
	{
		// With no path URL, the path is rebuilt by walking up the containers. Each segment gets
		// its type name cut at the first dot. For example, a type of "Report.BI" gives
		// "parent/child(Report)".
		PathUrl url = object.getPathUrl();
		if (url == null)
		{
			String type = null;
			TypeDescriptorInterface tdi = object.getTypeDescriptor();
			if (tdi != null) {
				type = tdi.getTypeName();
				if (type.contains(".")) {
					type = type.substring(0, type.indexOf("."));
				}
			}
			PublicObjectContainerInterface container = object.getContainer();
			// This is the top of the chain, so there is no leading separator.
			if (container == null) {
				return type==null?object.getName():object.getName() + "(" + type + ")";
			}
			return type==null?getObjectPath(container) + "/" + object.getName() : 
				getObjectPath(container) + "/" + object.getName() + "(" + type + ")";
		}
		return url.getAbsolutePath();
	}
	
	/**
	 * Gets the absolute path with displayname if applicable to the specified object.
	 * @param object The object whose path is to be retrieved.
	 * @throws com.ralnoro.services.ServiceException if an error occurs retrieving the path.
	 * @throws java.rmi.RemoteException if a communications exception occurs.
	 * @return The absolute path to the object with display name if it exists.
	 */
	private String getObjectPathWithDisplayName(PublicObjectInterface object) throws ServiceException, RemoteException {
		String objectPath = null;
		String displayName = null;
		boolean showDisplayName = false;
		
		// Get the display name
		DetailsProcessorInterface details = (DetailsProcessorInterface) object.getProcessorInterface("com.ralnoro.services.information.publicobject.DetailsProcessorInterface");
		if (details != null) { // Check if we got the details interface
			displayName = details.getDisplayName();
			
			// Check if displayname is same as the object name too
			if (!(object.getName().equals(displayName)) && displayName != null && !displayName.isEmpty()) {
				showDisplayName = true;
			} 
		} 
		
		// Get the object path
		objectPath = getObjectPath(object);
		if (showDisplayName) {
			objectPath = objectPath+" ["+displayName+"]"; 
		}
		
		return objectPath;
	}
	
	/**
	 * Processes the object to display it in comma separated value text format.
	 * @param object The object to scan for display.
	 * @throws com.ralnoro.services.ServiceException exception if communications problems occur.
	 * @throws java.rmi.RemoteException
	 */
	private void printCSVOutput(PublicObjectInterface object)
		throws ServiceException, RemoteException
	{
		TypeDescriptorInterface typeDescriptor = object.getTypeDescriptor();
		DetailsProcessorInterface details = (DetailsProcessorInterface) object.getProcessorInterface("com.ralnoro.services.information.publicobject.DetailsProcessorInterface");
		StringBuffer line = new StringBuffer(200);
		
		// Columns are written in the header's order. Each call adds exactly one field, even when
		// the value is empty.
		addCSVElement(line, getObjectPath(object));
		if (details != null) {
		 addCSVElement(line, details.getDisplayName());
		}
		else {
			// Don't add the name
			addCSVElement(line, "");
		}
		if (typeDescriptor != null)
		{
			addCSVElement(line, typeDescriptor.getTypeName());
			addCSVElement(line, typeDescriptor.getLabel());
		}
		else
		{
			addCSVElement(line, "");
			addCSVElement(line, "");
		}
		if (details != null) 
		{
			addCSVElement(line, details.getDescription());
			// Unlike the XML output, these dates use the JVM default locale and time zone.
			addCSVElement(line, DateFormat.getDateTimeInstance().format(details.getCreateDate()));
			ResponsibilityDetails createdBy = details.getCreatedByDetails();
			if (createdBy != null)
			{
				addCSVElement(line, createdBy.getName());
			}
			else
			{
				addCSVElement(line, "");
			}
			addCSVElement(line, DateFormat.getDateTimeInstance().format(details.getModifyDate()));
			ResponsibilityDetails modifiedBy = details.getModifiedByDetails();
			if (modifiedBy != null)
			{
				addCSVElement(line, modifiedBy.getName());
			}
			else
			{
				addCSVElement(line, "");
			}
		}
		System.out.println(line.toString());
	}
	
	/**
	 * Adds an element to the CSV line, quoting it when it contains quotes or commas.
	 * @param line The line to get the next element added to it.
	 * @param element The element to add to the end of the comma separated line.
	 */
	private void addCSVElement(StringBuffer line, String element)
	{
		// The separator is added before the null check, so a null element still yields an empty
		// field and keeps the columns aligned.
		if (line.length() > 0) 
		{
			line.append(",");
		}
		if (element == null)
		{
			return;
		}
		
		if (element.contains("\""))
		{
			// Embedded quotes are doubled and the field is wrapped. For example, a"b becomes
			// "a""b".
			line.append("\"" + element.replaceAll("\"", "\"\"") + "\"");
		}
		else if (element.contains(",")) 
		{
			line.append("\"" + element + "\"");
		}
		else 
		{
			line.append(element);
		}
	}
	
	/*** Line separator and ISO 8601 date format used for the XML output ***/
	private static String NEWLINE = "\n";
	/**
	 * Written with a literal Z. The constructor sets this formatter to GMT.
	 */
	private static DateFormat ISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	/**
	 * Gets the XML writer to use for writting results to standard out.
	 * @return The XML writer.
	 * @throws XMLStreamException if an exception occurs.
	 */
	private XMLStreamWriter getXMLWriter() throws XMLStreamException
	{
		XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
		// Output goes straight to standard out. The newlines are only for readability.
		XMLStreamWriter xml = xmlof.createXMLStreamWriter(System.out);
		xml.writeStartDocument();
		xml.writeCharacters(NEWLINE);
		xml.writeStartElement("Objects");
		xml.writeCharacters(NEWLINE);
		return xml;
	}
	
	/**
	 * Atempt to retrieve additional information about the object such as it's public properties,
	 * descriptions, keywords, and similar information.
	 * @param xml The XML Writer used to build the result document.
	 * @param object The object to display in XML format.
	 * @throws ServiceException if an exception occurs processing the object.
	 * @throws RemoteException if an exception occurs processing the object.
	 */
	private void printXMLOutput(XMLStreamWriter xml, PublicObjectInterface object)
			throws ServiceException, RemoteException, XMLStreamException
	{
		TypeDescriptorInterface typeDescriptor = object.getTypeDescriptor();
		DetailsProcessorInterface details = (DetailsProcessorInterface) object.getProcessorInterface("com.ralnoro.services.information.publicobject.DetailsProcessorInterface");
		
		// StAX allows attributes only between writeStartElement and the first character or child
		// write. Every writeAttribute call in this method must therefore come before the keyword,
		// responsibility and property writes.
		xml.writeStartElement("Object");
		xml.writeAttribute("Path", getObjectPath(object));
		if (details != null) {
			xml.writeAttribute("Name", details.getDisplayName());
		}
		if (typeDescriptor != null)
		{
			xml.writeAttribute("Type", typeDescriptor.getTypeName());
			xml.writeAttribute("TypeLabel", typeDescriptor.getLabel());
		}
		// Tracks whether any child element was written, so that a newline goes before the closing
		// tag only in that case.
		boolean nestedElement = false;
		if (details != null) 
		{
			// Attempt to get additional details about the object
			xml.writeAttribute("Description", details.getDescription());
			xml.writeAttribute("Created", ISO8601Local.format(details.getCreateDate()));
			
			ResponsibilityDetails createdBy = details.getCreatedByDetails();
			if (createdBy != null)
			{
				xml.writeAttribute("CreatedBy", createdBy.getName());
			}
			xml.writeAttribute("Modified", ISO8601Local.format(details.getModifyDate()));
	
			ResponsibilityDetails modifiedBy = details.getModifiedByDetails();
			if (modifiedBy != null)
			{
				xml.writeAttribute("ModifiedBy", modifiedBy.getName());
			}
			
			List<String> keywords = details.getKeywords();
			if (keywords != null && keywords.size() > 0) 
			{
				// Write the keywords to the XML
				for (String keyword : keywords)
				{
					xml.writeCharacters(NEWLINE + "  ");
					xml.writeStartElement("Keyword");
					xml.writeAttribute("Text", keyword);
					xml.writeEndElement();
				}
				nestedElement = true;
			}
			
			// Write out the responsibilities
			for (ResponsibilityDetails respDetails : details.getResponsibilities()) {
				xml.writeCharacters(NEWLINE + "  ");
				xml.writeStartElement("Responsibility");
				xml.writeAttribute("Role", respDetails.getRole());
				xml.writeAttribute("Name", respDetails.getName());
				xml.writeAttribute("DisplayName", respDetails.getUserName());
				xml.writeEndElement();	
				nestedElement = true;
			}
		}
		
		// Get the object's public and private properties, only for specific object types
		if (typeDescriptor != null) {
			String metadataType = typeDescriptor.getMetadataType();
			// Configurable properties are read only for these four metadata types.
			if (metadataType.equals("SoftwareComponent") ||
					metadataType.equals("ServerContext") ||
					metadataType.equals("LogicalServer") ||
					metadataType.equals("ServerComponent")) {
				Map<String, String> publicProperties = new HashMap<String,String>();
				Map<String, String> privateProperties = new HashMap<String,String>();
				// This cast assumes the metadata server is an OMIServer.
				MdObjectStore store = ((OMIServer)metadataServer).getObjectStore();
				try {
					// MdException can come only from this lookup, which runs before anything is
					// written. Skipping the properties on failure therefore leaves the document
					// well formed.
					ConfigurablePropertiesUtil.getObjectProperties(store, object.getIdentifier(), publicProperties, privateProperties);
					if (!publicProperties.isEmpty())
					{
						xml.writeCharacters(NEWLINE + "  ");
						xml.writeStartElement("PublicProperties");
						// HashMap iteration order is unspecified, so the order of properties can
						// differ between runs.
						for (String name : publicProperties.keySet())
						{
							xml.writeCharacters(NEWLINE + "    ");
							xml.writeStartElement("Property");
							xml.writeAttribute("Name", name);
							xml.writeAttribute("Value", publicProperties.get(name));
							xml.writeEndElement();
						}
						xml.writeCharacters(NEWLINE + "  ");
						xml.writeEndElement();
						nestedElement = true;
					}
					if (!privateProperties.isEmpty())
					{
						xml.writeCharacters(NEWLINE + "  ");
						xml.writeStartElement("PrivateProperties");
						for (String name : privateProperties.keySet())
						{
							xml.writeCharacters(NEWLINE + "    ");
							xml.writeStartElement("Property");
							xml.writeAttribute("Name", name);
							xml.writeAttribute("Value", privateProperties.get(name));
							xml.writeEndElement();
						}
						xml.writeCharacters(NEWLINE + "  ");
						xml.writeEndElement();
						nestedElement = true;
					}
				} catch (MdException e) {
					// Ignore if error
				}
			}
		}
		
		if (nestedElement) 
		{
			xml.writeCharacters(NEWLINE);
		}
		xml.writeEndElement(); // Object
		// Puts each Object element on its own line.
		xml.writeCharacters(NEWLINE);
	}
	
	/**
	 * Closes the XML Writer and ends the document.
	 * @param xml The XML Writer to close.
	 * @throws XMLStreamException if some problems were experienced.
	 */
	private void closeXMLWriter(XMLStreamWriter xml) throws XMLStreamException
	{
		// Closes the Objects root element opened in getXMLWriter. Per StAX, close() does not close
		// System.out.
		xml.writeEndElement(); // Objects
		xml.writeEndDocument();
		xml.close();
	}
	
	/**
	 * Gets the Public Type Filter to use to ensure only Public Objects are 
	 * returned.
	 * @return The Public Type Filter.
	 * @throws com.ralnoro.services.ServiceException if a problem occurs.
	 * @throws java.rmi.RemoteException if a communications problem occurs.
	 */
	private SearchFilter getDefaultTypeFilter()
		throws ServiceException, RemoteException
	{
		// Get the list of metatdata types in the environment
		List<String> types = new ArrayList<String>(100);
		
		// For a folder scoped search, only include types whose container is a folder
		boolean folderScopedSearch = (filterOptions.getFilterFolderTree() != null || filterOptions.getFilterFolder() != null);
		
		// Types with IsSearchAllowed set to false (in any case) are skipped. Types contained in
		// "Folder" or a "Folder."-prefixed type are always included. For example,
		// "Folder.Extended" qualifies but "FolderX" does not. Types with no container are included
		// only when the search is not folder scoped.
		for (TypeDescriptorInterface typeDescriptor : metadataServer.getTypeDictionaryMap().values()) {
			String containerType = typeDescriptor.getContainerType();
			String isSearchAllowed = typeDescriptor.getPropertyValue("IsSearchAllowed");
			
			if ("false".equalsIgnoreCase(isSearchAllowed)) {
				continue;
			}
			
			if (containerType != null && containerType.length() > 0) {
				if (containerType.equals("Folder") || containerType.startsWith("Folder.")) {
					types.add(typeDescriptor.getTypeName());	
				}
			}
			else {
				if (!folderScopedSearch) {
					types.add(typeDescriptor.getTypeName());						
				}
			}
		}
		return new PublicTypeFilter(types);
	}
	
	/**
	 * Gets the Command Line Options used to process the command line arguments.
	 * @param forTextHelp The flag to indicate if the command line options are 
	 *                    being constructed to support the display of help text
	 * @return The command line options defined for a utility.
	 */
	@Override
	protected Options getCommandLineOptions(boolean forTextHelp)
	{
		Options options = super.getCommandLineOptions(forTextHelp);
		
		// Add the filter options
		filterOptions.addToOptions(options);
		
		// Add an option to indicate the format for displaying the results
		Option option = new Option(OPTION_FORMAT, true, RB.getStringResource("ListObjects.Format.Desc.txt"));
		option.setArgName(RB.getStringResource("ListObjects.Format.ArgName.txt"));
		options.addOption(option);
		
		// Add an option to include sort order for the result search 
        option = new Option(OPTION_SORT, true, RB.getStringResource("ListObjects.Sort.Desc.txt"));
        option.setArgName(RB.getStringResource("ListObjects.Sort.ArgName.txt"));
        // Several sort keys may follow the option. Their order sets the sort priority.
        option.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(option);
        
        // Add an option to not return the object's display name if one exists
		option = new Option(OPTION_NODISPLAYNAME, false, RB.getStringResource("ListObjects.NoDisplayName.Desc.txt"));
		option.setRequired(false);
		options.addOption(option);
		return options;
	}

	/**
	 * Parses the command line arguments that are included in the args.
	 * @param args The command line arguments to parse.
     * @return True if successfully processed.
	 * @throws ParseException if an error occurs parsing the arguments.
     * @throws MissingOptionException Thrown when a option that is required is missing
	 */
	@Override
	protected boolean parse(String[] args)
    	throws ParseException, MissingOptionException
    {
		// Let the super class process before anything else
		if (!super.parse(args))
		{
			// commandLine is filled by the superclass parse. Nothing below may run when that parse
			// fails.
			return false;
		}
    	
    	filterOptions.parse(commandLine);
     	
    	// Get the command line option that defines the formatting of the list
    	if (commandLine.hasOption(OPTION_FORMAT)) 
    	{
	    	String format = commandLine.getOptionValue(OPTION_FORMAT);
	    	// An unknown format raises IllegalArgumentException, not ParseException.
	    	setFormat(format);
    	}
    	
    	// Get the command line option for sort order
    	String[] sort = commandLine.getOptionValues(OPTION_SORT);
        if (sort != null && sort.length > 0) {
        	// An unknown sort key also raises IllegalArgumentException.
        	setSortList(sort);
        }
        
     // Get the command line option for not returning display name. if any
    	if (commandLine.hasOption(OPTION_NODISPLAYNAME)) 
    	{
    		setNoDisplayName(true);
    	}
    	
		return true;
    }
    
	/**
	 * Displays the help text for the utility.
	 */
    protected void displayHelp()
    {
    	displayHelp(new String[]{RB.getStringResource("ListObjects.HelpUsage.txt")});
    }
    
}

package com.ralnoro.batch.metadata.makefolder;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility2;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.text.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is used to implement the "Make Folder" utility program.  The 
 * "Make Folder" utility ensures that a metadata folder exists within a 
 * location in the metadata repository.  If the metadata location does not 
 * exist, the folder is created.
 */
@SASScope
public class MakeFolder 
	extends LocalServicesBatchUtility2
{
    /**
     * Name of the command line option that requests creation of the full path
     */
    public static final String OPTION_MAKE_FULL_PATH="makeFullPath";
    
    /**
     * Name of the command line option that supplies the folder description
     */
    public static final String OPTION_DESCRIPTION="desc";
	
    /**
     * Used to specify the full metadata location of the folder
     */
    private String 	folderPath 	= null;
    
    /**
     * Location of the parent folder
     */
    private String 	parentFolderPath = null;
    
    /**
     * Name of the folder
     */
    private String 	folderName	= null;
    
    /**
     * Specifies whether the complete path to the folder should be created.
     * For example, if the full path to the folder is /A/B/C and A and B do
     * not exist, this flag specifies whether they should be created.
     */
    private boolean makeFullPath = false;
    
    /**
     * Specifies the description to be applied to the metadata folder
     */
    private String	folderDescription = null;

	public MakeFolder()
	{
		utilityName= "sas-make-folder";
	}

	/**
	 * Creates an instance of this class and then calls the {@link #execute()} 
	 * method.
	 * 
	 * @param parent The parent batch utility
	 * @param folderPath Used to specify the full metadata location of the 
	 * folder.
	 * @param makeFullPath Specifies whether the complete path to the folder 
	 * should be created.  For example, if the full path to the folder is /A/B/C
	 * then both A and B will be created if they do not exist.
	 * @return Returns 0 upon success, otherwise a nonzero return code is
	 * returned.  See {@link #execute()} for details. 
	 * @throws Exception If a general error occurs.
	 */
	public static int makeFolder(	LocalServicesBatchUtility2 parent,
									String folderPath,
									boolean makeFullPath)
		throws Exception
	{
		// A null description is passed through, and newly created folders get a null description.
		return makeFolder(parent, folderPath, makeFullPath, null);
	}

	/**
	 * Creates an instance of this class and then calls the {@link #execute()} 
	 * method.
	 * 
	 * @param parent The parent batch utility
	 * @param folderPath Used to specify the full metadata location of the 
	 * folder.
	 * @param makeFullPath Specifies whether the complete path to the folder 
	 * should be created.  For example, if the full path to the folder is /A/B/C
	 * then both A and B will be created if they do not exist.
	 * @param folderDescription Describes the description that will be 
	 * applied to the folder's metadata object.
	 * @return Returns 0 upon success, otherwise a nonzero return code is
	 * returned.  See {@link #execute()} for details. 
	 * @throws Exception If a general error occurs.
	 */
	public static int makeFolder(LocalServicesBatchUtility2 parent,
								String folderPath,
								boolean makeFullPath,
								String folderDescription)
		throws Exception
	{
		MakeFolder make = new MakeFolder();
		// The parent must be set before execute(), because execute() reads no other configuration
		// than the fields set here.
		make.setParent(parent);
		make.setFolderPath(folderPath);
		make.setMakeFullPath(makeFullPath);
		make.setFolderDescription(folderDescription);
		return make.execute();
	}

	/**
     * Used to specify the metadata location of the folder for which a metadata 
     * folder should be ensured.
     * @param folderPath The full metadata location of the folder.
	 */
	public void setFolderPath(String folderPath)
	{
		// Validate the path, break it into two parts:
		//  1. parent path
		//  2. name
		Pattern pattern = Pattern.compile("^(/(.*?/)*)([^/]+)/?$");
		// Pattern.matcher throws NullPointerException on a null path, so only the execute() null
		// check covers a path that was never set. Accepted paths start with "/" and end in a name
		// with no slash, with one optional trailing slash. "/A/B/C" or "/A/B/C/" gives parent
		// "/A/B/" and name "C"; "/A" gives parent "/" and name "A". "/" and "A/B" are rejected.
		Matcher matcher = pattern.matcher(folderPath);
		if(matcher.matches() == true)
		{
			// It matches
			this.folderPath = folderPath;
			this.parentFolderPath = matcher.group(1);
			this.folderName = matcher.group(3);
		}
		else
		{
			// Folder Path does not match the expected form
			throw new IllegalArgumentException(RB.getStringResource(
				"MakeFolder.InvalidFolderPath.log"));
		}
	}
	
    /**
     * Specifies whether the complete path to the folder should be created.
     * For example, if the full path to the folder is /A/B/C and A and B do
     * not exist, this flag specifies whether they should be created.
     * 
     * @param makeFullPath The boolean flag
     */
    public void setMakeFullPath(boolean makeFullPath)
    {
    	this.makeFullPath = makeFullPath;
    }
    
	/**
	 * Specifies the description to be applied to the metadata folder.
	 * @param folderDescription The folder description
	 */
	public void setFolderDescription(String folderDescription)
	{
		this.folderDescription = folderDescription;
	}

    /**
     * Executes the utility.  This will create the metadata folder if
     * it does not exist.  If any errors occur during processing, the errors
     * will be written to the <code>logger</code> and the 
     * <code>returnCode</code> will be set to 8.  The specific return
     * codes are listed below:
     * <ul>
     * <li>0: The utility completed successfully</li>
     * <li>8: A general error occurred</li>
     * </ul>
     * 
     * @return Returns the <code>returnCode</code>.
     * @throws Exception If a general error occurs.
     */
    public int execute()
    	throws Exception
    {
    	// Checked before initialize(), so a missing path returns 8 without the setup and
    	// terminate() steps running.
    	if(folderPath == null)
		{
			logger.error(RB.getStringResource("MakeFolder.NoFolderPath.log"));
			returnCode = ERROR;
			return returnCode;
		}
		try{
        	initialize();
        	makeTheFolder();
        }finally
		{
        	// terminate() runs even when makeTheFolder() throws, so each successful initialize()
        	// is paired with it.
        	terminate();
		}
    	return returnCode;
	}
    
    /**
     * Implements the actual work
     * 
     * @throws Exception If a general error occurs.
     */
    private void makeTheFolder()
    	throws Exception
    {
    	FolderInterface parentFolder = null;
    	
    	// Retrieve the parent folder
		FolderInterface rootFolder = metadataServer.getRootFolder();
    	PathUrl parentFolderUrl = new PathUrl(rootFolder.getPathUrl(), 
    		parentFolderPath);
		parentFolder = (FolderInterface) metadataServer.getObjectByPath(
			parentFolderUrl);
			
		if((parentFolder == null) && (makeFullPath == true))
		{
			// The parent folder doesn't exist but the option to create
			// intermediate folders is set, so create it
			
			String previousFolderPath = folderPath;
			
			// Create the parent folder:
			//    1. Set the folder path to the parent path
			//    2. Call this method
			//    3. Restore the original path
			setFolderPath(parentFolderPath);
			// Each recursive call handles one level up, so a chain of missing folders is created
			// from the top down. The recursion stops at the first ancestor that exists, or when
			// the parent path no longer matches the pattern.
			makeTheFolder();
			// The recursive call replaced folderPath, parentFolderPath and folderName with the
			// parent's values. Restoring them here also recomputes parentFolderPath, so the lookup
			// below uses this level's parent again.
			setFolderPath(previousFolderPath);
			
			// Look up the parent folder again
			parentFolderUrl = new PathUrl(rootFolder.getPathUrl(), 
	    		parentFolderPath);
			// Looks up the parent again because it may have been created by the recursive call. If
			// it still does not exist, the error branch below reports it.
			parentFolder = (FolderInterface) metadataServer.getObjectByPath(
				parentFolderUrl);
		}
		
		// Was the parent folder found?
		if(parentFolder == null)
		{
			// The Parent folder does not exist
			logger.error(Message.format(RB.getResources(),
					"MakeFolder.ParentFolderDoesNotExist.fmt.log", 
					parentFolderPath));
			// A failure at a deeper level also leaves this level's parent missing, so the
			// outermost call ends with 8 as well.
			returnCode = ERROR;
		}
		else
		{
			// The parent folder was found, look for the specified folder
			if(parentFolder.getSubfolder(folderName) != null)
			{
				// The folder already exists
				logger.info(Message.format(RB.getResources(),
					"MakeFolder.FolderAlreadyExists.fmt.log", folderPath));
				// An existing folder is left untouched, and the description is not applied to it.
				returnCode = SUCCESS;
			}
			else
			{
				// The folder was not found, make it...
	    		FolderInterface newFolder = parentFolder.makeSubfolder(
	    			folderName);
				// If makeSubfolder returns null, returnCode keeps its previous value. During
				// recursion that value may come from a deeper level.
				if(newFolder != null)
				{
					// The folder was created, set/update the description
					newFolder.setDescription(folderDescription);
					newFolder.update();
					
					logger.info(Message.format(RB.getResources(),
						"MakeFolder.FolderCreated.fmt.log", folderPath));
					returnCode = SUCCESS;
				}
			}
		}
    }
    
   
	/**
	 * Creates a set options for use with the utility
	 * @param forHelpText Specifies whether the options are being created for
	 * the help text batch utility framework method.
	 * @return Returns the list of options for the utility 
	 */
	// This method is overridden to provide custom options
	@Override
	protected Options getCommandLineOptions(boolean forHelpText)
	{
		Options	commandLineOptions = super.getCommandLineOptions(forHelpText);
		Option	option;
		
		// Add the options specific to this utility
		option = new Option(OPTION_MAKE_FULL_PATH, 
			RB.getStringResource("MakeFolder.CreateIntermediateFolders.txt"));
		// Constructed without an argument flag, so the option is a plain switch read with
		// hasOption.
		commandLineOptions.addOption(option);
		
		option = new Option(
			OPTION_DESCRIPTION, true, 
			RB.getStringResource("MakeFolder.Description.txt"));
		option.setArgName(RB.getStringResource("MakeFolder.Description.ArgName.txt"));
		option.setRequired(false);
		commandLineOptions.addOption(option);

	   return commandLineOptions;
	}

	/**
	 * Parses the specified set of command line arguments.
	 * @param args Specifies the arguments provided to the batch utility at 
	 * runtime
	 * @return Returns <code>true</code> if there were no errors parsing the 
	 * command line, otherwise <code>false</code> is returned.
	 * @throws ParseException If there are issues parsing the arguments.
	 * @throws MissingOptionException If there are required arguments that are
	 * missing.
	 */
	// This method is overridden to provide custom options processing
	@Override
	protected boolean parse(String[] args)
		throws ParseException, MissingOptionException
	{
		// Call the base class to parse the standard options
		if(super.parse(args) != true)
		{
			// An error occurred during processing, return <code>false</code>
			return(false);
		}
		
		// Get the custom options
		setMakeFullPath(commandLine.hasOption(OPTION_MAKE_FULL_PATH));
		
	   // If a description has been specified, apply it to the folder
	   if(commandLine.hasOption(OPTION_DESCRIPTION))
	   {
		   // Set only when given, so a description from the makeFolder helper is not overwritten
		   // by null.
		   setFolderDescription(commandLine.getOptionValue(OPTION_DESCRIPTION));
	   }
		
		// There should only be a single argument left and that is the
		// metadata path.
		String leftOverArgs[] = commandLine.getArgs();
		// Exactly one positional argument, the folder path, is allowed. Zero or several show the
		// help text and fail the parse.
		if(leftOverArgs.length != 1)
		{
			displayHelp();
			return(false);
		}
		
		// An invalid path throws IllegalArgumentException out of parse, not a ParseException.
		setFolderPath(leftOverArgs[0]);
		return (true);
	}

	/**
	 * Provides the entry point, called with args[] from the JVM.
	 * @param args Provides the command line arguments for the utility context.
	 */
	public static void main(String[] args) {
		MakeFolder make = new MakeFolder();
		
		make.executeBatch(args);
		
	}
	
	/* (non-Javadoc)
	 * @see LocalServicesBatchUtility2#displayHelp()
	 */
	protected void displayHelp()
	{
		displayHelp(
			new String[] {RB.getStringResource("MakeFolder.HelpUsage.txt")});
	}
}

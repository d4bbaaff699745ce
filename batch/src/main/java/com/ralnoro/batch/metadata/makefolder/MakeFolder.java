/*
 * Creates one folder in the metadata repository under an existing parent, creating missing
 * ancestors first when makeFullPath is set. A path, from the command line or the static makeFolder
 * factory, is split by setFolderPath into a parent path and a folder name. execute runs
 * makeTheFolder between initialize() and terminate(). makeTheFolder looks the parent up from the
 * root folder, recurses on the parent path if it is missing and full paths are allowed, and
 * records SUCCESS or ERROR in returnCode.
 */
package com.ralnoro.batch.metadata.makefolder;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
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
 * Create a folder or folder hierarchy in the current metadata repository.
 *
 */
@SASScope
public class MakeFolder
    extends LocalServicesBatchUtility
{
    public static final String OPTION_MAKE_FULL_PATH = "makeFullPath";
    public static final String OPTION_DESCRIPTION = "desc";

    /**
     * These three fields are set together only by setFolderPath from one matched path, and
     * makeTheFolder swaps them while it recurses.
     */
    private String folderPath = null;
    private String parentFolderPath = null;
    private String folderName = null;
    private boolean makeFullPath = false;
    private String folderDescription = null;

    public MakeFolder()
    {
        utilityName = "sas-make-folder";
    }

    /**
     * Factory method for creating and executing the 'MakeFolder' utility.
     *
     * @param parent LocalServicesBatchUtility
     * @param folderPath String
     * @param makeFullPath boolean
     * @return int
     * @throws Exception
     */
    public static int makeFolder(
        LocalServicesBatchUtility parent,
        String folderPath,
        boolean makeFullPath)
        throws Exception
    {
        // A null description is passed, so a folder created this way gets setDescription(null).
        return makeFolder(parent, folderPath, makeFullPath, null);
    }

    /**
     * Factory method for creating and executing the 'MakeFolder' utility with a folder description.
     *
     * @param parent LocalServicesBatchUtility
     * @param folderPath String
     * @param makeFullPath boolean
     * @param folderDescription String, the description of a folder that is created
     * @return int
     * @throws Exception
     */
    public static int makeFolder(
        LocalServicesBatchUtility parent,
        String folderPath,
        boolean makeFullPath,
        String folderDescription)
        throws Exception
    {
        // A malformed path makes setFolderPath throw below, before execute() is reached.
        MakeFolder make = new MakeFolder();

        // set configuration properties from parent utility
        make.setParent(parent);

        // set other properties for utility
        make.setFolderPath(folderPath);
        make.setMakeFullPath(makeFullPath);
        make.setFolderDescription(folderDescription);

        // create the folder and return the return code
        return make.execute();
    }

    public void setFolderPath(String folderPath)
    {
        // Group 1 is the leading slash plus every complete segment with its slash, and group 3 is
        // the last segment; one trailing slash is allowed. Both "/A/B/C" and "/A/B/C/" give parent
        // "/A/B/" and name "C", and "/C" gives parent "/". A path without a leading slash, or "/"
        // alone, does not match.
        Pattern pattern = Pattern.compile("^(/(.*?/)*)([^/]+)/?$");
        Matcher matcher = pattern.matcher(folderPath);

        if (matcher.matches())
        {
            this.folderPath = folderPath;
            this.parentFolderPath = matcher.group(1);
            this.folderName = matcher.group(3);
        }
        else
        {
            throw new IllegalArgumentException(
                RB.getStringResource("MakeFolder.InvalidFolderPath.log"));
        }
    }

    public void setMakeFullPath(boolean makeFullPath)
    {
        this.makeFullPath = makeFullPath;
    }

    public void setFolderDescription(String folderDescription)
    {
        this.folderDescription = folderDescription;
    }

    public int execute()
        throws Exception
    {
        // This check runs before initialize(), so a missing path is reported without starting the
        // utility.
        if (folderPath == null)
        {
            logger.error(RB.getStringResource("MakeFolder.NoFolderPath.log"));
            returnCode = ERROR;
            return returnCode;
        }

        try
        {
            // initialize the utility
            initialize();

            makeTheFolder();
        }
        finally
        {
            // terminate() runs whether makeTheFolder returns or throws.
            terminate();
        }

        // return the return code
        return returnCode;
    }

    private void makeTheFolder()
        throws Exception
    {
        FolderInterface parentFolder = null;
        FolderInterface rootFolder = metadataServer.getRootFolder();
        // The parent path is resolved relative to the root folder's path URL.
        PathUrl parentFolderUrl = new PathUrl(rootFolder.getPathUrl(), parentFolderPath);

        parentFolder = (FolderInterface)metadataServer.getObjectByPath(parentFolderUrl);

        // The parent path temporarily becomes folderPath, so the inner call creates it and, in
        // turn, its own missing parents. Restoring the original path also restores
        // parentFolderPath and folderName. For example, creating /A/B/C with only /A present
        // builds /A/B first.
        if (parentFolder == null && makeFullPath)
        {
            // parent folder does not exist, so create the parent folder
            String previousFolderPath = folderPath;

            setFolderPath(parentFolderPath);
            makeTheFolder();
            setFolderPath(previousFolderPath);

            // retrieve the parent folder that was just created
            parentFolderUrl = new PathUrl(rootFolder.getPathUrl(), parentFolderPath);
            // The parent is looked up again because the inner call does not return the folder it
            // made. If that call failed, the result is still null and the error branch runs.
            parentFolder = (FolderInterface)metadataServer.getObjectByPath(parentFolderUrl);
        }

        if (parentFolder == null)
        {
            logger.error(
                Message.format(RB.getResources(), "MakeFolder.ParentFolderDoesNotExist.fmt.log",
                    parentFolderPath));

            returnCode = ERROR;
        }
        else if (parentFolder.getSubfolder(folderName) != null)
        {
            // folder already exists
            logger.info(
                Message.format(RB.getResources(), "MakeFolder.FolderAlreadyExists.fmt.log",
                    folderPath));

            // An existing folder counts as success, and its description is not changed.
            returnCode = SUCCESS;
        }
        else
        {
            FolderInterface newFolder = parentFolder.makeSubfolder(folderName);

            if (newFolder != null)
            {
                newFolder.setDescription(folderDescription);
                newFolder.update();

                logger.info(
                    Message.format(RB.getResources(), "MakeFolder.FolderCreated.fmt.log",
                        folderPath));

                returnCode = SUCCESS;
            }
        }
    }

    protected Options getCommandLineOptions(boolean forHelpText)
    {
        Options commandLineOptions = super.getCommandLineOptions(forHelpText);
        Option option;

        // 'makeFullPath' option
        option =
            new Option(OPTION_MAKE_FULL_PATH, RB.getStringResource(
                "MakeFolder.CreateIntermediateFolders.txt"));
        // makeFullPath takes no argument; its presence alone enables creating missing parents.
        commandLineOptions.addOption(option);

        // 'desc' option
        option =
            new Option(OPTION_DESCRIPTION, true, RB.getStringResource("MakeFolder.Description.txt"));
        // desc was built with hasArg true, so it takes one value; this names that value in the
        // help text.
        option.setArgName(RB.getStringResource("MakeFolder.Description.ArgName.txt"));
        commandLineOptions.addOption(option);

        return commandLineOptions;
    }

    protected boolean parse(String[] args)
        throws ParseException, MissingOptionException
    {
        // parse the common options
        if (!super.parse(args))
        {
            return false;
        }

        setMakeFullPath(commandLine.hasOption(OPTION_MAKE_FULL_PATH));

        if (commandLine.hasOption(OPTION_DESCRIPTION))
        {
            setFolderDescription(commandLine.getOptionValue(OPTION_DESCRIPTION));
        }

        // analyze the command arguments
        String[] remainingArgs = commandLine.getArgs();

        // Exactly one leftover argument, the folder path, must remain; otherwise help is shown and
        // parsing reports false.
        if (remainingArgs.length != 1)
        {
            // exactly one folder path must be specified
            displayHelp();
            return false;
        }

        // A malformed path throws IllegalArgumentException here instead of returning false.
        setFolderPath(remainingArgs[0]);

        return true;
    }

    public static void main(String[] args)
    {
        MakeFolder make = new MakeFolder();

        make.executeBatch(args);
    }

    protected void displayHelp()
    {
        displayHelp(new String[] { RB.getStringResource("MakeFolder.HelpUsage.txt") });
    }
}

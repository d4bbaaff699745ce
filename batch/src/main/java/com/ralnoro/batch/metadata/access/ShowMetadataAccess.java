package com.ralnoro.batch.metadata.access;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationInfoInterface;
import com.ralnoro.services.information.metadata.AuthorizationUtilInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.text.Message;

import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Batch interface to show metadata access controls for an object in metadata.
 * 
 */
public final class ShowMetadataAccess extends AbstractAccessUtility {

	public static final String OPTION_EFFECTIVE = "effective";
	public static final String OPTION_ONLY_GROUP = "onlyGroup";
	public static final String OPTION_ONLY_USER = "onlyUser";
	
	private String objectPath;
	private boolean showEffectiveAccess;
	private String userName;
	private String groupName;
	

	/**
	 * Default constructor.  Sets the utilityName.
	 */
	public ShowMetadataAccess() {
		super();
		this.utilityName = "sas-show-metadata-access";
	}

	/**
	 * @return The path to the object whose access controls are to be shown.
	 */
	public String getObjectPath() {
		return objectPath;
	}

	/**
	 * Sets the path to the object whose access controls are to be shown.
	 * @param objectPath The new path.
	 */
	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}


	/**
	 * @return true if the <code>-effective</code> option was specified, which
	 * causes only effective permissions to be shown.
	 */
	public boolean isShowEffectiveAccess() {
		return showEffectiveAccess;
	}

	/**
	 * @param showEffectiveAccess <code>true</code> if the <code>-effective</code> 
	 * option was specified, which causes only effective permissions to be shown.
	 */
	public void setShowEffectiveAccess(boolean showEffectiveAccess) {
		this.showEffectiveAccess = showEffectiveAccess;
	}


	/**
	 * @return The name used with the <code>-onlyUser</code> option.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the name used with the <code>-onlyUser</code> option.
	 * @param userName The new user name.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}


	/**
	 * @return The name used with the <code>-onlyGroup</code> option.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Sets the name used with the <code>-onlyGroup</code> option.
	 * @param groupName The new group name.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	/**
	 * Prints the access controls of the object.
	 * @return The return code.
	 */
	public int execute() throws Exception {
		
		// The object path is required; it is normally set by parse() from the single positional
		// argument.
		if (objectPath == null) {
			throw new IllegalArgumentException(RB.getStringResource("Common.NoObjectSpecified.log"));
		}

		try {

			// Initialize
			this.initialize();
			
			// Get the object
			PathUrl path = PathUrl.newPathUrlFromAbsolutePath(metadataServer, objectPath);
			// A path given without a type is looked up as a Folder.
			if (path.getType() == null) {
				path.setType("Folder");
			}
			MetadataInterface object = metadataServer.getObjectByPath(path);
			if (object == null) {
				throw new IllegalArgumentException(
					Message.format(RB.getResources(), "Common.ObjectNotFound.fmt.log", path.getType(), path.getDisplayPath())
				);					
			}
			
			// Get the authorization util
			AuthorizationUtilInterface auth = object.getAuthorizationUtil();
			
			// Check for a specific identity
			boolean foundSomething = false;
			// Declared as Object because it holds either a user or a group match.
			Object identity = null;
			// If both -onlyUser and -onlyGroup are given, -onlyUser is used and the group name is
			// ignored.
			if (userName != null) {
				Filter filter = new Filter();
				FilterComponent fc = new FilterComponent("Name", 0, userName);
				// The PublicType component limits name matches to users.
				fc.addComponent( new FilterComponent("PublicType", 0, "User") );
				filter.setFilterComponent(fc);
				List<MetadataInterface> matches = metadataServer.search(filter);
				if (matches.isEmpty()) {
					throw new IllegalArgumentException(
						Message.format(RB.getResources(), "Common.UserNotFound.fmt.log", userName)
					);
				}
				// If several users share the name, only the first search result is used.
				identity = (IdentityInterface) matches.get(0);
			} else if (groupName != null) {
				Filter filter = new Filter();
				FilterComponent fc = new FilterComponent("Name", 0, groupName);
				// The PublicType component limits name matches to groups.
				fc.addComponent( new FilterComponent("PublicType", 0, "UserGroup") );
				filter.setFilterComponent(fc);
				List<MetadataInterface> matches = metadataServer.search(filter);
				if (matches.isEmpty()) {
					throw new IllegalArgumentException(
						Message.format(RB.getResources(), "Common.GroupNotFound.fmt.log", groupName)
					);
				}
				// If several groups share the name, only the first search result is used.
				identity = (IdentityGroupInterface) matches.get(0);
			}
			
			// Show information for a specific identity?
			if (identity != null) {
				// For a single identity no templates are listed; only that identity's
				// authorizations are printed.
				foundSomething = printAuthorizationInfo( auth.getAuthorizations((IdentityInterface) identity, null), showEffectiveAccess );
			} else {
				
				// If showing explicit and group inherited permissions, show access control templates
				if (! showEffectiveAccess) {
					for (AccessControlTemplateInterface act : auth.getACTs()) {
						// Printed in -addACT option form, so the output reads like arguments to
						// SetMetadataAccess.
						System.out.println("  -addACT " + quotedACTName(act));
						foundSomething = true;
					}
				}
				
				// Print the authorization info
				List<AuthorizationInfoInterface> auths = auth.getAuthorizationsAll();
				for (AuthorizationInfoInterface info : auths) {
					// Once any entry has printed, the flag stays true.
					foundSomething |= printAuthorizationInfo(info, showEffectiveAccess);
				}
			}
			
			// Information message if there's nothing else
			if (! foundSomething) {
				if (showEffectiveAccess) {
					System.out.println(RB.getStringResource("ShowMetadataAccess.NoControls.log"));
				} else {
					System.out.println(RB.getStringResource("ShowMetadataAccess.NoExplicitControls.log"));
				}
			}
			
			
		} finally {
			// Runs on success and on failure, including the user, group and object not-found
			// exceptions.
			this.terminate();
		}

		return returnCode;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.batch.metadata.access.AbstractAccessUtility#getCommandLineOptions(boolean)
	 */
	@Override
	protected Options getCommandLineOptions(boolean forHelpText) {
		
		Options commandLineOptions = super.getCommandLineOptions(forHelpText);
		Option option;
		
		// -effective is a flag and takes no argument.
		option = new Option(OPTION_EFFECTIVE, RB.getStringResource("ShowMetadataAccess.Effective.Desc.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_ONLY_GROUP, true, RB.getStringResource("ShowMetadataAccess.OnlyGroup.Desc.txt"));
		option.setArgName(RB.getStringResource("ShowMetadataAccess.OnlyGroup.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_ONLY_USER, true, RB.getStringResource("ShowMetadataAccess.OnlyUser.Desc.txt"));
		option.setArgName(RB.getStringResource("ShowMetadataAccess.OnlyUser.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		return commandLineOptions;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.batch.metadata.access.AbstractAccessUtility#parse(java.lang.String[])
	 */
	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException {
		
		if (! super.parse(args)) {
			return false;
		}
		
		this.setShowEffectiveAccess(commandLine.hasOption(OPTION_EFFECTIVE));
		
		// Both names are reset so that a value from an earlier parse() call does not carry over.
		this.userName = null;
		this.groupName = null;
		if (commandLine.hasOption(OPTION_ONLY_GROUP)) {
			this.setGroupName( commandLine.getOptionValue(OPTION_ONLY_GROUP) );
		}
		if (commandLine.hasOption(OPTION_ONLY_USER)) {
			this.setUserName( commandLine.getOptionValue(OPTION_ONLY_USER) );
		}
		
		// There should be a single argument for the object
		String[] remainingArgs = commandLine.getArgs();
		// Exactly one positional argument, the object path, is accepted.
		if (remainingArgs.length == 0) {
			throw new ParseException(RB.getStringResource("Common.NoObjectSpecified.log"));
		}
		if (remainingArgs.length > 1) {
			throw new ParseException( RB.getStringResource("Common.TooManyObjectsSpecified.log") );
		}
		this.setObjectPath(remainingArgs[0]);

		return true;
	}


	/**
	 * Execute the batch program.
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args) {
		ShowMetadataAccess utility = new ShowMetadataAccess();
		utility.executeBatch(args);
	}
	
	
	/**
	 * Displays the usage help for this utility.
	 */
	protected void displayHelp() {
		displayHelp( new String[]{ RB.getStringResource("ShowMetadataAccess.HelpUsage.txt") } );
	}
	
}

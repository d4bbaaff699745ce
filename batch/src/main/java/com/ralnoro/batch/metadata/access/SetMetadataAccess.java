package com.ralnoro.batch.metadata.access;

import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationInfoInterface;
import com.ralnoro.services.information.metadata.AuthorizationUtilInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.PermissionInfo;
import com.ralnoro.services.information.metadata.PermissionInfoInterface;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionSource;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionType;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Batch interface to change the metadata access controls for an object in
 * metadata.
 * 
 */
public final class SetMetadataAccess extends AbstractAccessUtility {

	public static final String OPTION_ADD_ACT = "addACT";
	public static final String OPTION_CONDITION = "condition";
	public static final String OPTION_DENY = "deny";
	public static final String OPTION_GRANT = "grant";
	public static final String OPTION_REMOVE = "remove";
	public static final String OPTION_REMOVE_ACT = "removeACT";
	public static final String OPTION_REMOVE_ALL = "removeAll";
	
	private String objectPath;
	private boolean removeAll = false;
	private List<String> addACTs;
	private List<String> removeACTs;
	private List<AccessControl> aces;
	

	/**
	 * Default constructor. Set the utilityName.
	 */
	public SetMetadataAccess() {
		super();
		this.utilityName = "sas-set-metadata-access";
	}

	/**
	 * @return The path to the object whose access controls are to be changed.
	 */
	public String getObjectPath() {
		return objectPath;
	}
	/**
	 * Sets the path to the object whose access controls are to be changed.
	 * @param objectPath The new object path.
	 */
	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}


	/**
	 * @return true if the <code>-removeAll</code> option was specified, which
	 *  specifies that all explicit permissions and all access control
	 *  templates applied to the metadata object are to be removed.
	 */
	public boolean isRemoveAll() {
		return removeAll;
	}

	/**
	 * If <code>removeAll</code> is true, then all explicit permissions and all
	 * access control templates applied to the metadata object are to be
	 * removed.
	 * 
	 * @param removeAll true to remove all access controls for this object.
	 */
	public void setRemoveAll(boolean removeAll) {
		this.removeAll = removeAll;
	}


	/**
	 * @return The list of names of access control templates to be assigned.
	 * (This list is modifiable.)
	 */
	public List<String> getAddACTs() {
		if (addACTs == null) {
			addACTs = new ArrayList<String>();
		}
		return addACTs;
	}

	/**
	 * Set the names of any access control templates ("ACTs" ) to be assigned
	 * to the metadata object.
	 * @param addACTs The new list of ACTs.
	 */
	public void setAddACTs(List<String> addACTs) {
		this.addACTs = addACTs;
	}


	/**
	 * @return The list of names of access control templates to be unassigned.
	 * (This list is modifiable.)
	 */
	public List<String> getRemoveACTs() {
		if (removeACTs == null) {
			removeACTs = new ArrayList<String>();
		}
		return removeACTs;
	}

	/**
	 * Sets the names of any access control templates ("ACTs" ) to be removed
	 * from the metadata object.
	 * @param removeACTs The new list of ACTs.
	 */
	public void setRemoveACTs(List<String> removeACTs) {
		this.removeACTs = removeACTs;
	}


	/**
	 * @return The list of access controls to be applied.  (This list is
	 * modifiable.)
	 */
	public List<AccessControl> getACEs() {
		if (aces == null) {
			aces = new ArrayList<AccessControl>();
		}
		return aces;
	}

	/**
	 * Sets the list of access controls to be applied.
	 * @param aces The new list of access controls.
	 */
	public void setACEs(List<AccessControl> aces) {
		this.aces = aces;
	}


	/**
	 * Applies the requested access control changes to the object.
	 * @return The return code.
	 */
	public int execute() throws Exception {
		
		// The object path is required; it is normally set by parse() from the single positional
		// argument.
		if (objectPath == null) {
			throw new IllegalArgumentException(RB.getStringResource("Common.NoObjectSpecified.log"));
		}

		// At least one action is required. The getters create empty lists when the fields are
		// null, so these checks never hit a null list.
		if (! removeAll  &&  getAddACTs().isEmpty()  &&  getRemoveACTs().isEmpty()  &&  getACEs().isEmpty()) {
			throw new IllegalArgumentException(RB.getStringResource("Common.NoActionSpecified.log"));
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
			
			// -removeAll option?
			if (removeAll) {
				
				// Remove all access control templates
				for (AccessControlTemplateInterface act : auth.getACTs()) {
					// Every template currently applied to the object is removed before any -addACT
					// option is processed, so -removeAll with -addACT leaves only the named
					// templates.
					auth.removeACT(act);
				}
				
				// Remove all explicit access controls
				List<AuthorizationInfoInterface> authInfo = auth.getAuthorizationsAll();
				for (AuthorizationInfoInterface info : authInfo) {
					// Each identity's explicit permissions are rewritten as REMOVE entries.
					// Permissions from any other source are skipped, because only explicit ones
					// are set on this object.
					List<PermissionInfoInterface> newPerms = new ArrayList<PermissionInfoInterface>( info.getPermissionInfoList().size() );
					for (PermissionInfoInterface oldPerm : info.getPermissionInfoList()) {
						if (oldPerm.getPermissionSource() == PermissionSource.EXPLICIT) {
							newPerms.add( new PermissionInfo(PermissionType.REMOVE, oldPerm.getPermission()) );
						}
					}
					// Identities with no explicit permissions are skipped, so no empty update is
					// sent for them.
					if (! newPerms.isEmpty()) {
						auth.setAuthorizations(info.getIdentityInfo().getIdentity(), newPerms);
					}
				}
				
			}
			
			// -addACT options
			for (String actName : getAddACTs()) {
				// Templates are added before any are removed. If the same name is given to both
				// -addACT and -removeACT, the removal runs last.
				auth.applyACT(getACTByName(actName, true));
			}

			// -removeACT options
			for (String actName : getRemoveACTs()) {
				auth.removeACT(getACTByName(actName, true));
			}

			// -grant, -deny, and -remove options.
			List<AuthorizationInfoInterface> newAuths = new ArrayList<AuthorizationInfoInterface>(10);
			for (AccessControl ace : getACEs()) {
				newAuths.add( makeAuthInfo(ace, auth) );
			}
			if (! newAuths.isEmpty()) {
				auth.setAuthorizations(newAuths);
			}

			// Commit all changes, including the ACT changes
			auth.commit();

		} finally {
			// Runs on success and on failure, including the not-found exception above.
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
		
		option = new Option(OPTION_ADD_ACT, true, RB.getStringResource("Common.AddACT.Desc.txt"));
		option.setArgName(RB.getStringResource("Common.AddACT.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_REMOVE_ACT, true, RB.getStringResource("Common.RemoveACT.Desc.txt"));
		option.setArgName(RB.getStringResource("Common.RemoveACT.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_GRANT, true, RB.getStringResource("Common.Grant.Desc.txt"));
		option.setArgName(RB.getStringResource("Common.Grant.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_CONDITION, true, RB.getStringResource("Common.Condition.Desc.txt"));
		option.setArgName(RB.getStringResource("Common.Condition.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_DENY, true, RB.getStringResource("Common.Deny.Desc.txt"));
		option.setArgName(RB.getStringResource("Common.Deny.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = new Option(OPTION_REMOVE, true, RB.getStringResource("Common.Remove.Desc.txt"));
		option.setArgName(RB.getStringResource("Common.Remove.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		// -removeAll is a flag and takes no argument.
		option = new Option(OPTION_REMOVE_ALL, RB.getStringResource("Common.RemoveAll.Desc.txt"));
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

		// Every field is reset from the current command line, so calling parse() again does not
		// add to values from an earlier call.
		this.setRemoveAll( commandLine.hasOption(OPTION_REMOVE_ALL) );
		
		// Preprocess the add/remove ACT options in order
		this.addACTs = null;
		this.removeACTs = null;
		
		// Preprocess the access control options in order
		this.aces = null;
		// Holds the most recent -grant only while no other option has followed it, so a -condition
		// can attach to it.
		AccessControl previousGrant = null;
		// The options are visited in the order they appeared on the command line. That order
		// decides which grant a condition belongs to and the order of the templates and access
		// controls.
		for (Option option : commandLine.getOptions()) {
			String optionName = option.getOpt();
			if (optionName.equals(OPTION_CONDITION)) {
				if (previousGrant == null) {
					// A -condition that comes first, or follows -deny, -remove, -addACT or
					// -removeACT, is rejected.
					throw new ParseException(RB.getStringResource("Common.ConditionMustFollowGrant.log"));
				}
				previousGrant.setCondition(option.getValue());
				// A repeated -condition keeps previousGrant, so the last value wins for that
				// grant.
				continue;
			}
			// Any option other than -condition ends the chain to the previous grant.
			previousGrant = null;
			if (optionName.equals(OPTION_ADD_ACT)) {
				getAddACTs().add(option.getValue());
			} else if (optionName.equals(OPTION_REMOVE_ACT)) {
				getRemoveACTs().add(option.getValue());
			} else if (optionName.equals(OPTION_GRANT)) {
				previousGrant = new AccessControl(PermissionType.GRANT, option.getValue());
				getACEs().add(previousGrant);
			} else if (optionName.equals(OPTION_DENY)) {
				// Deny and remove entries cannot take a condition, because previousGrant stays
				// null after them.
				getACEs().add( new AccessControl(PermissionType.DENY, option.getValue()) );
			} else if (optionName.equals(OPTION_REMOVE)) {
				getACEs().add( new AccessControl(PermissionType.REMOVE, option.getValue()) );
			}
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
		SetMetadataAccess utility = new SetMetadataAccess();
		utility.executeBatch(args);
	}
	
	
	/**
	 * Displays the usage help for this utility.
	 */
	protected void displayHelp() {
		displayHelp( new String[]{ RB.getStringResource("SetMetadataAccess.HelpUsage.txt") } );
	}

}

/*
 * Command-line batch utility that creates an access control template, shows its explicit grants
 * and denies, or applies -grant, -deny, -remove and -removeAll changes to it. parse turns the
 * arguments into mode flags, a list of AccessControl entries and the template name. execute then
 * checks them, calls initialize, and finds or creates the template. Next it either prints the
 * template's authorizations or submits the changes and commits them. Once the try block is
 * reached, terminate runs in finally.
 */
package com.ralnoro.batch.metadata.access;

import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationBaseInterface;
import com.ralnoro.services.information.metadata.AuthorizationInfoInterface;
import com.ralnoro.services.information.metadata.PermissionInfo;
import com.ralnoro.services.information.metadata.PermissionInfoInterface;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionSource;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionType;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class MakeACT extends AbstractAccessUtility {
    public static final String OPTION_CREATE    = "create";
    public static final String OPTION_DENY      = "deny";
    public static final String OPTION_GRANT     = "grant";
    public static final String OPTION_REMOVE    = "remove";
    public static final String OPTION_SHOW      = "show";
    public static final String OPTION_REMOVE_ALL = "removeAll";
    public static final String OPTION_UPDATE   = "update";
    
    /**
     * Template name as typed, bare or in repository/name form; execute fails without it.
     */
    private String templateName;
    /**
     * createMode makes an existing template an error, while updateMode and showMode make a missing
     * one an error. With none of the three set, a missing template is created.
     */
    private boolean createMode = false;
    private boolean showMode = false;
    private boolean updateMode = false;
    /**
     * When set, every explicit permission of every identity on the template is removed before the
     * new entries are applied.
     */
    private boolean removeAll = false;
    
    /**
     * Entries in command-line order; null until first use through getACEs.
     */
    private List<AccessControl> aces;

    public MakeACT() {
    	super();
    	utilityName = "sas-make-act";
    }
    
    /**
     * @return the templateName
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * @param templateName the templateName to set
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * @return the createMode
     */
    public boolean isCreateMode() {
        return createMode;
    }

    /**
     * @param createMode the createMode to set
     */
    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    /**
     * @return the showMode
     */
    public boolean isShowMode() {
        return showMode;
    }

    /**
     * @param showMode the showMode to set
     */
    public void setShowMode(boolean showMode) {
        this.showMode = showMode;
    }

    /**
     * @return the updateMode
     */
    public boolean isUpdateMode() {
        return updateMode;
    }

    /**
     * @param updateMode the updateMode to set
     */
    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    public boolean isRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
    }

    /**
     * Creates the list lazily so callers never get null; after setACEs(null) it is recreated empty
     * on the next call.
     */
    public List<AccessControl> getACEs() {
        if (aces == null)
            aces = new ArrayList<AccessControl>();
        return aces;
    }

    public void setACEs(List<AccessControl> aces) {
        this.aces = aces;
    }

    /**
     * Executes the utility.
     */
    public int execute() throws Exception {
        // These checks run before the try, so a failure here skips terminate. Unless showing, an
        // action is required: -removeAll or at least one grant, deny or remove entry.
        if (templateName == null)
            throw new IllegalArgumentException(RB.getStringResource("Common.NoObjectSpecified.log"));
        if (!showMode && !removeAll && getACEs().isEmpty())
            throw new IllegalArgumentException(RB.getStringResource("Common.NoActionSpecified.log"));

        try {
            initialize();
            // The lookup throws for a missing template only in update or show mode; otherwise null
            // means the template will be created.
            AccessControlTemplateInterface act = getACTByName(templateName, updateMode || showMode);
            if (act != null && createMode)
                throw new IllegalArgumentException(Message.format(RB.getResources(),"MakeACT.TemplateAlreadyExists.fmt.log", templateName));

            if (act == null) {
                act = makeACT(templateName);
                // A new template is saved with update() before its authorization data is fetched.
                // This means a missing name given without -create or -update is created, not
                // rejected.
                act.update();     
            }

            AuthorizationBaseInterface auth = act.getAuthorizationDefinitionUtil();
            // Show mode prints and never commits; any grant, deny or remove entries given with it
            // are ignored.
            if (showMode) {
                boolean foundSomething = false;
                List<AuthorizationInfoInterface> auths = auth.getAuthorizationsAll();
                for (AuthorizationInfoInterface info : auths) 
                    foundSomething |= printAuthorizationInfo(info);
                if (!foundSomething) System.out.println(RB.getStringResource("MakeACT.NoAccessControls.log"));
            } else {
                // For each identity, every explicit permission becomes a REMOVE request;
                // identities with only non-explicit permissions get no call. These requests are
                // made before the new entries below, and one commit() follows both.
                if (removeAll) {
                    for (AuthorizationInfoInterface authInfo : auth.getAuthorizationsAll()) {
                        List<PermissionInfoInterface> newPerms = new ArrayList<PermissionInfoInterface>(authInfo.getPermissionInfoList().size());
                        for (PermissionInfoInterface oldPerm : authInfo.getPermissionInfoList()) {
                            if (oldPerm.getPermissionSource() == PermissionSource.EXPLICIT)
                                newPerms.add(new PermissionInfo(PermissionType.REMOVE, oldPerm.getPermission()));
                            
                        }
                        if (!newPerms.isEmpty())
                            auth.setAuthorizations(authInfo.getIdentityInfo().getIdentity(), newPerms);
                    }
                }
                List<AuthorizationInfoInterface> newAuths = new ArrayList<AuthorizationInfoInterface>(10);
                // makeAuthInfo resolves each identity name, so an unknown identity throws here
                // before commit() is reached.
                for (AccessControl ace : getACEs())
                    newAuths.add(makeAuthInfo(ace, auth));
                if (!newAuths.isEmpty())
                    auth.setAuthorizations(newAuths);
                auth.commit();
            }
        } finally {
            terminate();
        }

        return returnCode;
    }

    /**
     * Adds this utility's options to the inherited ones. create, show and update are flags in one
     * OptionGroup, which Commons CLI treats as mutually exclusive. grant, deny and remove each
     * take one identity:PERMISSIONS argument, and removeAll is a flag.
     */
    protected Options getCommandLineOptions(boolean forHelpText) {
        Options commandLineOptions = super.getCommandLineOptions(forHelpText);

        OptionGroup modeGroup = new OptionGroup();
        Option option;
        option = new Option(OPTION_CREATE,  RB.getStringResource("MakeACT.Create.Desc.txt"));
        modeGroup.addOption(option);
        option = new Option(OPTION_SHOW,    RB.getStringResource("MakeACT.Show.Desc.txt"));
        modeGroup.addOption(option);
        option = new Option(OPTION_UPDATE, RB.getStringResource("MakeACT.Update.Desc.txt"));
        modeGroup.addOption(option);
        commandLineOptions.addOptionGroup(modeGroup);

        option = new Option(OPTION_GRANT,   true, RB.getStringResource("Common.Grant.Desc.txt"));
        option.setArgName(RB.getStringResource("Common.Grant.ArgName.txt"));
        commandLineOptions.addOption(option);
        option = new Option(OPTION_DENY,    true,RB.getStringResource("Common.Deny.Desc.txt"));
        option.setArgName(RB.getStringResource("Common.Deny.ArgName.txt"));
        commandLineOptions.addOption(option);
        option = new Option(OPTION_REMOVE,  true, RB.getStringResource("Common.Remove.Desc.txt"));
        option.setArgName(RB.getStringResource("Common.Remove.ArgName.txt"));
        commandLineOptions.addOption(option);
        option = new Option(OPTION_REMOVE_ALL, RB.getStringResource("MakeACT.RemoveAll.Desc.txt"));
        commandLineOptions.addOption(option);

        return commandLineOptions;
    }

    /**
     * Returns false when the inherited parse does. Otherwise it sets the mode flags, rebuilds the
     * entry list, and takes exactly one positional argument as the template name. For example,
     * "-grant Admins:R Sales/Reports" gives one GRANT entry and the template Sales/Reports.
     */
    protected boolean parse(String args[]) throws ParseException, MissingOptionException {
        if (!super.parse(args))
            return false;
        
        setCreateMode(commandLine.hasOption(OPTION_CREATE));
        setShowMode(commandLine.hasOption(OPTION_SHOW));
        setUpdateMode(commandLine.hasOption(OPTION_UPDATE));
        setRemoveAll(commandLine.hasOption(OPTION_REMOVE_ALL));

        // Cleared so a second parse does not append to an earlier entry list. Each grant, deny or
        // remove option returned by getOptions becomes one AccessControl in that order, and a
        // malformed value throws ParseException from its constructor.
        aces = null;
        for (Option option : commandLine.getOptions()) {
            String optionName = option.getOpt();
            if (optionName.equals(OPTION_GRANT))
                getACEs().add(new AccessControl(PermissionType.GRANT, option.getValue()));
            else if (optionName.equals(OPTION_DENY))
                getACEs().add(new AccessControl(PermissionType.DENY, option.getValue()));
            else if (optionName.equals(OPTION_REMOVE))
                getACEs().add(new AccessControl(PermissionType.REMOVE, option.getValue()));
        }
        
        String[] remainingArgs = commandLine.getArgs();
        if (remainingArgs.length == 0)
            throw new ParseException(RB.getStringResource("Common.NoObjectSpecified.log"));
        if (remainingArgs.length > 1)  
            throw new ParseException(RB.getStringResource("Common.TooManyObjectsSpecified.log"));

        setTemplateName(remainingArgs[0]);

        return true;
    }

    /**
     * Runs the utility through the inherited executeBatch with the raw arguments.
     */
    public static void main(String[] args) {
        MakeACT utility = new MakeACT();
        utility.executeBatch(args);
    }

    /**
     * Passes the two usage lines from the resource bundle to the inherited help output.
     */
    protected void displayHelp() {
        displayHelp(new String[] { RB.getStringResource("MakeACT.HelpUsage1.txt")
            ,RB.getStringResource("MakeACT.HelpUsage2.txt") } );
    }
}

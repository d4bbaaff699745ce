package com.ralnoro.batch.deployment.backup;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.security.ConnectionProfile;
import com.ralnoro.svcs.admin.backup.rest.model.BackupErrorData;
import com.ralnoro.svcs.admin.backup.rest.model.BackupErrorDetailsData;
import com.ralnoro.svcs.admin.backup.rest.model.BackupResultData;
import com.ralnoro.svcs.admin.backup.rest.model.RecoveryDetailData;
import com.ralnoro.svcs.admin.backup.rest.model.RecoveryOptionsMapper;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupService;
import com.ralnoro.svcs.backup.client.BackupServiceResult;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.RecoveryDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorDetails;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorEntry;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.common.impl.BackupErrorXmlLogger;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.deployment.dao.WorkflowStateHolder;
import com.ralnoro.text.Message;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Initiates a deployment recovery that is based on a backup.
 * 
 */
@SASScope
public class DeploymentRecoverUtility extends AbstractDeploymentBackupUtility {

    // Command line options
    public static final String OPTION_INPUTDATA = "inputdata";
    public static final String OPTION_BACKUPID = "backupid";
    private String backupName;
    private String comment;
    private String inputdataPath;

    /**
     * Defines utility name
     */
    public DeploymentRecoverUtility() {
        this.utilityName = "sas-recover-offline";
    }

    /**
     * Returns the backup Name for this DeploymentRecoverUtility, or null if none.
     * 
     * @return the backup name
     */
    public String getBackupName() {
        return backupName;
    }

    /**
     * Sets the backup name for this DeploymentRecoverUtility.
     * 
     * @param backupName the backup name to set
     */
    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    /**
     * Returns the comment of this DeploymentRecoverUtility, or null if none.
     * 
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the comment for this DeploymentRecoverUtility. Set to null to clear the comment.
     * 
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns the inputdata file path of this DeploymentRecoverUtility, or null if none.
     * 
     * @return the inputdataPath
     */
    public String getInputdataPath() {
        return inputdataPath;
    }

    /**
     * Sets the inputdata file path for this DeploymentRecoverUtility. Set to null to disable the inputdata file option.
     * 
     * @param inputdataPath the inputdataPath to set
     */
    public void setInputdataPath(String inputdataPath) {
        this.inputdataPath = inputdataPath;
    }

    /**
     * Executes the recovery based on the backup to recover as specified by backup name
     */
    @Override
    public int execute() throws Exception {
        // One mapper reads the inputdata file and writes every JSON result printed below.
        ObjectMapper mapper = new ObjectMapper();
        try {
            initialize();
            BackupService backupService = (BackupService) applicationContext.getBean("BackupService");
            // The offline recovery initial phase is enabled before the backup service is used.
            WorkflowStateHolder.setProperty(WorkflowStateHolder.IS_OFFLINE_RECOVERY_INITIAL_PHASE_ENABLED, Boolean.TRUE);

            // get the backup to recover
            BackupDetails recoveryBackup = null;
            RecoveryOptions recoveryOptions = null;
            // Null only when execute runs without a successful parse, because parse throws if
            // backupid is missing.
            if (backupName != null) {

                // read inputdata file for recovery options
                if (inputdataPath != null) {
                    // A non-null comment replaces any comment read from this file.
                    RecoveryOptionsMapper optionMapper = mapper.readValue(new File(inputdataPath), RecoveryOptionsMapper.class);
                    recoveryOptions = optionMapper.getRecoveryOptions();
                }
                if (recoveryOptions == null) {
                    recoveryOptions = new RecoveryOptions(); // when the input data file is not given or file options are null
                }
                if (comment != null) {
                    recoveryOptions.setComment(comment);
                }

                // get the backup to be checked for restore
                BackupServiceResult<BackupDetails> backupServiceResult = backupService.getBackupByName(backupName);
                // A null service result means no backup. Error details, when present, take
                // precedence over any actual result and end the run with 8.
                recoveryBackup = backupServiceResult == null ? null : backupServiceResult.getActualResult();
                if (backupServiceResult != null && backupServiceResult.getErrorDetails() != null) {
                    BackupErrorDetailsData errorMapper = new BackupErrorDetailsData(backupServiceResult.getErrorDetails());

                    // Map the errorMapper to a JSON String
                    Writer strWriter = new StringWriter();
                    mapper.writeValue(strWriter, errorMapper);
                    String jsonString = strWriter.toString();
                    JSONDecorator jsonDecorator = new JSONDecorator();
                    jsonDecorator.decorate(jsonString);

                    returnCode = ERROR;
                    return returnCode; // exit method
                }
            } else {
                logger.error(RB.getStringResource("DeploymentRecoverUtility.NoBackups.log"));
                // Execution continues to the no-backup branch below, which prints the 404 record.
                returnCode = ERROR;
            }

            // if no backup reference to run recovery on, log it and exit
            if (recoveryBackup == null) {
                // Reached when no name was given or the lookup found nothing; the record asks for
                // a valid backup name.
                BackupErrorData error = new BackupErrorData();
                error.setErrorMessage(RB.getStringResource("DeploymentRecoverUtility.no.backup.found.txt"));
                error.setRemedyMessage(RB.getStringResource("DeploymentRecoverUtility.submit.valid.backup.name.txt"));
                error.setStatusCode(404);
                // Map the error to a JSON String
                Writer strWriter = new StringWriter();
                mapper.writeValue(strWriter, error);
                String jsonString = strWriter.toString();
                JSONDecorator jsonDecorator = new JSONDecorator();
                jsonDecorator.decorate(jsonString);

                returnCode = ERROR;
                return returnCode;
            }

            BackupServiceResult<RecoveryDetails> recoveryResult = backupService.recover(recoveryBackup, recoveryOptions);
            RecoveryDetails recovery = recoveryResult == null ? null : recoveryResult.getActualResult();

            // Any status other than SUCCESS, or no result at all, gives 8. The details are still
            // printed whenever a recovery object came back.
            if (recovery == null || !(recovery.getStatus() == OperationDetails.OperationStatus.SUCCESS)) {
                returnCode = ERROR;
            }

            if (recovery != null) {
                RecoveryDetailData recoveryData = new RecoveryDetailData(recovery);
                BackupResultData<RecoveryDetails, RecoveryDetailData> recoveryResultData =
                        new BackupResultData<RecoveryDetails, RecoveryDetailData>(recoveryResult, recoveryData);
                // Map the recoveryResultData to a JSON String
                Writer strWriter = new StringWriter();
                mapper.writeValue(strWriter, recoveryResultData);
                String jsonString = strWriter.toString();
                JSONDecorator jsonDecorator = new JSONDecorator();
                jsonDecorator.decorate(jsonString);
            }

        } catch (BackupException e) {
            // A BackupException is printed in the same error-details form the service returns,
            // using the entry built by the BackupErrorXmlLogger bean.
            try { // convert exception to json
                BackupErrorDetails backupError = new BackupErrorDetails();
                BackupErrorEntry errorEntry =
                        ((BackupErrorXmlLogger) applicationContext.getBean("BackupErrorXmlLogger")).getErrorEntry(e);
                backupError.addBackupErrorEntry(errorEntry);

                BackupErrorDetailsData errorMapper = new BackupErrorDetailsData(backupError);
                // Map the errorMapper to a JSON String
                Writer strWriter = new StringWriter();
                mapper.writeValue(strWriter, errorMapper);
                String jsonString = strWriter.toString();
                JSONDecorator jsonDecorator = new JSONDecorator();
                jsonDecorator.decorate(jsonString);

                returnCode = ERROR;
                return returnCode; // exit method
            } catch (Throwable t) {
                // If that conversion fails, for example when initialize never created the context,
                // a generic 500 record with the original exception's message is printed instead.
                BackupErrorData errorData = new BackupErrorData();
                errorData.setStatusCode(500);
                errorData.setErrorMessage(Message.format(RB.getStringResource("DeploymentRecoverUtility.internal.server.error.fmt"),
                        e.getMessage()));
                errorData.setRemedyMessage(RB.getStringResource("DeploymentRecoverUtility.find.detail.cause.in.logs.txt"));
                // Map the errorData to a JSON String
                Writer strWriter = new StringWriter();
                mapper.writeValue(strWriter, errorData);
                String jsonString = strWriter.toString();
                JSONDecorator jsonDecorator = new JSONDecorator();
                jsonDecorator.decorate(jsonString);
                returnCode = ERROR;
            }
        } catch (Exception e) {
            // Any other failure, including one in initialize, is reported as a 500 record.
            BackupErrorData errorData = new BackupErrorData();
            errorData.setStatusCode(500);
            errorData.setErrorMessage(Message.format(RB.getStringResource("DeploymentRecoverUtility.internal.server.error.fmt"),
                    e.getMessage()));
            errorData.setRemedyMessage(RB.getStringResource("DeploymentRecoverUtility.find.detail.cause.in.logs.txt"));
            // Map the errorData to a JSON String
            Writer strWriter = new StringWriter();
            mapper.writeValue(strWriter, errorData);
            String jsonString = strWriter.toString();
            JSONDecorator jsonDecorator = new JSONDecorator();
            jsonDecorator.decorate(jsonString);
            returnCode = ERROR;
        } finally {
            try {
                // Runs on every exit path, including the early returns. Both calls share one try,
                // so an exception from deleteTempDir skips terminate, and nothing thrown here
                // replaces the return value.
                BackupServiceUtils.deleteTempDir();
                terminate();
            } catch (Throwable t) { // ignore any errors
            }
        }

        return returnCode;
    }

    /**
     * Parse arguments, perform recovery, print messages, and exit.
     */
    public static void main(String[] args) {

        DeploymentRecoverUtility utility = new DeploymentRecoverUtility();

        try {
            // Both steps run before executeBatch because initialize needs the credentials. Any
            // failure exits with 8 without running the batch.
            clearAppHomeBeforeRecovery();
            utility.extractCredentials(args);
        } catch (Exception e) {
            utility.returnCode = ERROR;
            utility.logException(e);
            utility.logCompletion();
            System.exit(ERROR);
        }
        utility.executeBatch(args);
    }

    /**
     * Deletes the APPHOME directory under the temporary directory, if it exists.
     */
    private static void clearAppHomeBeforeRecovery() {
        try {
            String baseTempPath = System.getProperty("java.io.tmpdir");
            // Fixed name under java.io.tmpdir. Deletion failures are ignored so recovery still
            // proceeds.
            File tempDir = new File(baseTempPath + File.separator + "SASDeploymentBackup_APPHOME");
            String appHomePath = tempDir.getAbsolutePath();
            if (appHomePath != null) {
                File appHomeDir = new File(appHomePath);
                if (appHomeDir.exists()) {
                    FileUtils.deleteQuietly(appHomeDir);
                }
            }
        } catch (Exception e) { // ignore any errors
        }
    }

    /**
     * Look for credentials in the command line arguments.
     * 
     * @param args
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void extractCredentials(String[] args) throws FileNotFoundException, IOException {
        for (int i = 0; i < args.length; i++) {
            String param = args[i];
            // Each flag is matched after its first character is dropped, so -user, -password and
            // -profile all match, and the next argument is the value. Later flags override earlier
            // ones.
            if ("user".equals(param.trim().substring(1))) {
                username = args[i + 1];
            } else if ("password".equals(param.trim().substring(1))) {
                try {
                    // The password is stored encoded when SasPasswordString can encode it;
                    // otherwise the plain value is kept.
                    password = SasPasswordString.encode(args[i + 1]);
                } catch (SasPasswordEncodingException e) {
                    password = args[i + 1];
                }
            } else if ("profile".equals(param.trim().substring(1))) {
                initProfile(args[i + 1]);
            }
        }

    }

    /**
     * Try to read credentials from a profile; fail if the profile file isn't found.
     * 
     * @param profileFile
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void initProfile(String profileFile) throws FileNotFoundException, IOException {
        Properties properties = null;
        File file = new File(getFullPath(profileFile));
        logger.info("Loading profile from " + file.getCanonicalPath());
        if (file.exists()) {
            properties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            // Only non-empty entries replace values from earlier arguments, and they are trimmed.
            // A profile password is stored as written, without SasPasswordString encoding.
            if (properties.getProperty("userid") != null && !properties.getProperty("userid").isEmpty()) {
                username = properties.getProperty("userid").trim();
            }
            if (properties.getProperty("password") != null && !properties.getProperty("password").isEmpty()) {
                password = properties.getProperty("password").trim();
            }
        } else {
            logger.error(Message.format(RB.getStringResource("DeploymentRecoverUtility.profile.file.not.found.fmt"),
                    profileFile));
            // A missing profile aborts startup; main turns this into exit code 8.
            throw new IllegalStateException(Message.format(RB.getStringResource("DeploymentRecoverUtility.profile.file.not.found.fmt"),
                    profileFile));
        }
    }

    /**
     * Loads the connection from the same profile file that initProfile reads.
     */
    @Override
    public void setConnectionProfile(String profile) throws IOException {
        super.setConnectionProfile(getFullPath(profile));
    }

    private static String getFullPath(String file) {
        String profileExtension = ".swa";
        // .swa is appended when absent, e.g. prod becomes prod.swa.
        if (!file.endsWith(profileExtension)) {
            file = file + profileExtension;
        }
        String fullpath = file;
        String separator_str = System.getProperty("file.separator");
        // A name without a separator is looked up in the per-user profile folder. On '/' systems
        // that is <appData>/.SASAppData/MetadataServerProfiles/prod.swa, elsewhere
        // <appData>\SAS\MetadataServerProfiles\prod.swa. A name with a separator is used as given.
        if (file.lastIndexOf(separator_str) < 0) {
            if (separator_str.equals("/")) {
                fullpath = ConnectionProfile.getAppDataPath() + "/.SASAppData/MetadataServerProfiles/" + file;
            } else {
                fullpath =
                        ConnectionProfile.getAppDataPath() + separator_str + "SAS" + separator_str + "MetadataServerProfiles"
                                + separator_str + file;
            }
        }
        return fullpath;
    }

    @SuppressWarnings("static-access")
    @Override
    protected Options getCommandLineOptions(boolean forHelpText) {
        Options options = super.getCommandLineOptions(forHelpText);
        // Both options take a value. Whether backupid is present is checked in parse, not by the
        // option.
        Option option = new Option(OPTION_BACKUPID, true, RB.getStringResource("DeploymentRecoverUtility.Backupid.Option.txt"));
        option.setArgName(RB.getStringResource("DeploymentRecoverUtility.Backupid.ArgName.txt"));
        options.addOption(option);
        option = new Option(OPTION_INPUTDATA, true, RB.getStringResource("DeploymentRecoverUtility.Inputdata.Option.txt"));
        option.setArgName(RB.getStringResource("DeploymentRecoverUtility.Inputdata.ArgName.txt"));
        options.addOption(option);
        return options;
    }

    /**
     * Parse the command line.
     */
    @Override
    protected boolean parse(String[] args) throws ParseException, MissingOptionException {

        if (!super.parse(args)) {
            // A false from the base parse is passed on before backupid is checked.
            return false;
        }
        String backupId = commandLine.getOptionValue(OPTION_BACKUPID);
        if (backupId == null) {
            // required argument!
            throw new ParseException(RB.getStringResource("DeploymentRecoverUtility.NameRequired.log"));
        }
        setBackupName(backupId);
        // inputdata is optional; null leaves recovery options at their defaults.
        setInputdataPath(commandLine.getOptionValue(OPTION_INPUTDATA));
        return true;
    }

    /**
     * Display the help for this utility: one usage line.
     */
    @Override
    protected void displayHelp() {
        displayHelp(new String[] {RB.getStringResource("DeploymentRecoverUtility.HelpUsage1.txt")});

    }
}

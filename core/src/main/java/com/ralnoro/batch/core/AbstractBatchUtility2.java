package com.ralnoro.batch.core;

import com.ralnoro.codepolicy.SASScopeExtension;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * This abstract class defines the structure and basic behavior of batch logging utilities.
 * 
 * The constructor sets the following properties:
 * <ul>
 * <li>logger - the name of the Java package is used for the Logger (i.e. com.ralnoro.batch).</li>
 * <li>utilityName - the simple class name, used for messages and help text.</li>
 * </ul>
 * Constructors may also use the protected methods available to customize
 * the way the utility's logging is configured. See {@link #setLogFile(String)},
 * {@link #setLogFilePrefix(String)},{@link #setLogFileTimestamp(boolean)},
 * {@link #setLogTimestamps(boolean)}, {@link #setAppendToLogFile(boolean)}.
 * If these logging options are set after the log is created, an IllegalStateException is thrown.
 * <p>Commons CLI library is used to manage the command line options. The method {@link #parse(String[])}
 * must be called to parse the top level command line options.</p> 
 * <p>A subclass must implement {@link #displayHelp()} and may add its own options by overriding
 * {@link #getCommandLineOptions(boolean)}, {@link #getCommandLineOptions(boolean, String)} and
 * {@link #getNestedOptionGroups()}.</p>
 */
@SASScopeExtension("sas")
public abstract class AbstractBatchUtility2 {

        // Constants used for the return code
        public static final int SUCCESS = 0;
        public static final int WARNING = 4;
        /**
         * logCompletion maps each of these codes to its own completion message; any other code
         * counts as ERROR.
         */
        public static final int ERROR = 8;
        protected static final String MAIN_CLI_GROUP = "MAIN_GROUP"; 

        // Commonly used option 
        public static final String OPTION_DEBUG = "debug"; // debug command line option
        public static final String OPTION_HELP = "?"; // help option
        public static final String OPTION_HELP_LONG = "help";
        public static final String OPTION_LOG = "log";
        public static final String OPTION_NOLOG = "nolog"; 
        
        // The command line
        private Map<String, CommandLine> commandLines;
        protected CommandLine commandLine;
        
        // The log file and utility name
        protected int returnCode = SUCCESS;
        protected Logger logger;
        protected boolean debug = false; // If the debug option is used, this is set to true
        protected String utilityName;
        private String logFileOption; // name of the log file or directory specified using the log command option
        private String logFilePrefix; // optional prefix for log file name if logFileOption specifies a directory
        private boolean logTimestamps = false; // if true, timestamps are added to each line of log output
        private boolean appendToLogFile = true; // if true, new log entries are appended to the end
        private boolean logFileTimestamp = false; // if true, timestamp is appended to the name of the log file
        private boolean logDecorations = false;    // if true, logging start and end decorations are displayed
        protected String logFileName; // name used for log file if one is created
        private ConsoleAppender consoleAppender;
        private Appender logFileAppender;

        /**
         * Constructor which assumes the name of the logger should be based on the package.
         */
        protected AbstractBatchUtility2() {   
                // Use the class name as the utility name and the package name as the name for the logger
                utilityName = this.getClass().getSimpleName(); 
                // The logger is named after the package, so utilities in one package share it and
                // the level set in initializeBatchLogging.
                logger = LogManager.getLogger(this.getClass().getPackage().getName());
                logFilePrefix = null;
                logFileOption = null;
                commandLines = new HashMap<String, CommandLine>(3);
        }

        /**
         * Returns the parsed command line for an option group.
         * This returns the top level options when the group is null.
         * @param optionGroup the nested options group or null if this is for the main group.
         * @return CommandLine object representing the command options
         */
        protected final CommandLine getCommandLine(String optionGroup) {
            if (optionGroup == null) {
                optionGroup = AbstractBatchUtility2.MAIN_CLI_GROUP;
            }
            // Returns null before parse(), and for a group that was not on the command line.
            return commandLines.get(optionGroup);
        }
        
        /**
         * @return if true, logging decorations (such as start and end messages) should be displayed.
         */
        public boolean isLogDecorations() {
            return logDecorations;
        }
        
        /**
         * Allows setting of logging information decorations
         * @param logDecorations if true, logging start and end decorations are displayed
         */
        public void setLogDecorations(boolean logDecorations) {
            this.logDecorations = logDecorations;
        }
        
        /**
         * Sets the log file name or directory name to use for logging messages.
         * If this method is never called (or it is given a null file name) then no log file will be created.
         * 
         * This must be called before the log is created.
         * @param logFileName name of log file to create or directory to use to create the log file
         */
        public void setLogFile(String logFileName) {
            // Check for error conditions here, otherwise the log will not be set correctly.
            if (logFileAppender != null) {
                throw new IllegalStateException(
                        "Log options may not be set after the log has been created.");
            }
            this.logFileOption = logFileName;
        }

        /**
         * If {@link #setLogFile(String)} is used to set the name of a directory in which
         * to create the log the prefix specifies the prefix to use for the log file name.
         * @param logFilePrefix prefix for log file name
         */
        protected void setLogFilePrefix(String logFilePrefix) {
            // Check for error conditions here, otherwise the log will not be set correctly.
            if (logFileAppender != null) {
                throw new IllegalStateException(
                        "Log options may not be set after the log has been created.");
            }
            this.logFilePrefix = logFilePrefix;
        }
        
        /**
         * If {@link #setLogFile(String)} is used to set the name of a directory in which
         * to create the log this value specifies whether a timestamp should be added to the
         * log file name. If true, the timestamp is added to the prefix specified on
         * {@link #setLogFilePrefix(String)}. When the log file already exists, this setting and the
         * {@link #setAppendToLogFile(boolean)} both determine whether new log messages are appended to
         * an existing log file or a new log file will be created.
         * @param includeTime if true, a timestamp should be used in the log file name
         */
        protected void setLogFileTimestamp(boolean includeTime) {
            // Check for error conditions here, otherwise the log will not be set correctly.
            if (logFileAppender != null) {
                throw new IllegalStateException(
                        "Log options may not be set after the log has been created.");
            }
            this.logFileTimestamp = includeTime;
        }
        
        /**
         * Sets whether each message in the log includes a timestamp for when the message was logged.
         * This must be called before the log is created.
         * @param includeTime if true, timestamp are logged
         */
        protected void setLogTimestamps(boolean includeTime) {
            // Check for error conditions here, otherwise the log will not be set correctly.
            if (logFileAppender != null || consoleAppender != null) {
                // Timestamps change the layout shared by the console and file appenders, so this
                // setter also refuses once the console appender exists. The other setters affect
                // only the log file. terminateBatchLogging leaves the appender fields set, so
                // these setters keep throwing afterwards.
                throw new IllegalStateException(
                        "Log options may not be set after the log has been created.");
            }
            this.logTimestamps = includeTime;
        }
        
        /**
         * Sets whether log messages are appended to the end of the log file or writes to a new log file.
         * When the log file already exists, this setting and the
         * {@link #setLogFileTimestamp(boolean)} both determine whether new log messages are appended to
         * an existing log file or a new log file will be created.
         * @param append if true, messages are appended to the existing log file; otherwise, a new log file is created
         */
        protected void setAppendToLogFile(boolean append) {
            // Check for error conditions here, otherwise the log will not be set correctly.
            if (logFileAppender != null) {
                throw new IllegalStateException(
                        "Log options may not be set after the log has been created.");
            }
            this.appendToLogFile = append;
        }

        /**
         * Returns whether debug is enabled.
         * Useful for controlling logging.
         * @return true, if debug is enable for the utility.
         */
        public boolean isDebug() {
            return debug;
        }
        
        /**
         * Set the state for the debug command line setting.
         * This also sets the behavior for printing stack traces and timestamps for logging.
         * @param debug is the debug option command line option set
         */
        public void setDebug(boolean debug) {
            this.debug = debug;
            if (debug) {
                // Debug only ever turns timestamps on; setDebug(false) leaves an earlier true in
                // place. This path skips the check in setLogTimestamps, so calling it after
                // logging starts changes no existing appender.
                this.logTimestamps = true;
            }
        }
        
        /**
         * Gets the default options available for the command line. If overridden, this method
         * should return the same results (possibly with more options added) as super.getCommandLineOptions(forHelpText).
         * <p>Options always should start with the default options and then add their own options, for example:</p>
<pre>
    protected Options getCommandLineOptions(boolean forHelpText) {
        Options options = new Options();
        Option option = null;
        
        option = new Option("definesConfigFile", true, RB.getStringResource("option.definesConfigFile.txt"));
        option.setArgName(RB.getStringResource("option.definesConfigFile.arg.txt"));
        option.setRequired(true);
        options.addOption(option);             
        
        Options commonOptions = super.getCommandLineOptions(forHelpText);
        commonOptions.getOptions().forEach(options::addOption);
        return options;
    }
</pre>       
         * @param forHelpText     if true, the caller is requesting help text for these options.
         * @return the help options
         */
        protected Options getCommandLineOptions(boolean forHelpText) {
            Options commandLineOptions = new Options();
            Option option = null;
            // "debug" is accepted when parsing but never listed in help.
            if (!forHelpText) {
                option = new Option(OPTION_DEBUG, false,
                                    RB.getStringResource("AbstractBatchUtility.Debug.Desc.txt"));
                option.setRequired(false);
                commandLineOptions.addOption(option);
            }
            // The short name is "?" and the long name is "help". parse() also checks "-?" and
            // "--help" as the first argument before Commons CLI sees them.
            option = new Option(OPTION_HELP, OPTION_HELP_LONG,
                                    false, RB.getStringResource("AbstractBatchUtility.Help.Desc.txt"));
            option.setRequired(false);
            commandLineOptions.addOption(option);
            option = new Option(OPTION_LOG, true,
                                RB.getStringResource("AbstractBatchUtility.Log.Desc.txt"));
            option.setArgName(RB.getStringResource("AbstractBatchUtility.Log.ArgName.txt"));
            option.setRequired(false);
            commandLineOptions.addOption(option);
            
            // The "nolog" option is always accepted when parsing; the help text only shows it
            // when a log file has been configured.
            if (!forHelpText || logFileOption != null) {
                option = new Option(OPTION_NOLOG, false,
                                    RB.getStringResource("AbstractBatchUtility.Nolog.Desc.txt"));
                option.setRequired(false);
                commandLineOptions.addOption(option);
            }
            
            return commandLineOptions;
        }
        
        /**
         * Gets the options available for a nested option group. Subclasses override this to add options.
         * @param forHelpText     if true, the caller is requesting help text for these options.
         * @param optionGroup     the nested option group
         * @return the help options
         */
        protected Options getCommandLineOptions(boolean forHelpText, String optionGroup) {
            return new Options();
        }
        
        /**
         * Subclasses should return the groups used for nested options
         * @return  list of groups
         */
        protected List<String> getNestedOptionGroups() {
            // parse and displayHelp treat null the same as an empty list.
            return null;
        }

        /**
         * Parses the command line arguments.
         * Subclasses should call this before using the parsed options.
         * 
         * If debug was specified as a command argument, the debug field will be true.
         * If debug is used to control the default logging level, it must be inspected in the subclass. setLevel()
         * would need to be controlled based on it (subclass should call this before initializing the log).
         * 
         * If help should be shown for the input arguments, the help is displayed and the method returns false.
         * @param args input arguments
         * @return If argument parsing was successful, this method returns true, otherwise false.
         * @throws ParseException 
         * @throws MissingOptionException 
         * @see NestedOptionsParser
         */
        protected boolean parse(String[] args)
                throws ParseException, MissingOptionException {              
                // Check for null args and display help message
                if (args == null || args.length == 0 || args[0].equalsIgnoreCase("-?") || args[0].equalsIgnoreCase("--help")) {
                    // Display help and return false
                    displayHelp();
                    // Only the first argument is checked here, ignoring case. A help option
                    // anywhere else is caught after the top-level parse. Neither help path applies
                    // log or debug settings.
                    return false;
                }

                // If group options are being used, should only be top level args for parsing below
                Map<String,String[]> groupArgs = null;
    
                    // Parse out any nested arguments and update arg list so non-nested args can be processed using the other approach
                    List<String> nestedOptionGroups = getNestedOptionGroups();
                    // A null or an empty group list both mean no nesting, so the top-level parser
                    // gets every argument.
                    if (nestedOptionGroups != null && !nestedOptionGroups.isEmpty()) {
                         NestedOptionsParser parser = new NestedOptionsParser();
                         parser.parse(args, nestedOptionGroups);
                         // Groups are cut out before the top-level parse; otherwise their contents
                         // would be parsed as top-level options.
                         args = parser.getUpdatedArgList();
                         groupArgs = parser.getNestedOptions();
                      }

                // create the parser and parse the arguments
                commandLine = parseOptions(args, null);
                
                // Help is checked before log, debug and nested groups, so asking for help changes
                // no logging state and skips parsing the groups.
                if (commandLine.hasOption(OPTION_HELP)) {
                    // Display help and return false
                    displayHelp();
                    return false;
                }
                
                if (commandLine.hasOption(OPTION_LOG)) {
                    // "log" wins when both "log" and "nolog" are given. setLogFile throws
                    // IllegalStateException once a file appender exists, so parse must run before
                    // initializeBatchLogging.
                    setLogFile(commandLine.getOptionValue(OPTION_LOG));
                } else if (commandLine.hasOption(OPTION_NOLOG)) {
                    // The caller is requesting to not log to a file. If this utility does not log to a file,
                    // this method will not have any effect.
                    setLogFile(null);
                }
                if (commandLine.hasOption(OPTION_DEBUG)) {
                    // Debug also turns on per-line timestamps. These only affect appenders that
                    // initializeBatchLogging creates afterwards.
                    setDebug(true);
                }
                
                if (groupArgs != null && groupArgs.size() > 0) {
                    // Groups are parsed in HashMap order, after the top-level settings above are
                    // applied, so a ParseException in a group leaves those settings in place. A
                    // group that is absent from the command line gets no CommandLine.
                    for (String group : groupArgs.keySet()) {
                        parseOptions(groupArgs.get(group), group);
                    }
                }
                
                return true;
        }
        
        /**
         * Parse the command line options. This also puts the command line in the commandLines map. 
         * @param args          options to parse
         * @param optionGroup   option group for the options
         * @return CommandLine for the specified options
         * @throws ParseException parsing error
         */
        private CommandLine parseOptions(String[] args, String optionGroup) throws ParseException {
            // create the parser and parse the arguments
            Options options = null;
            // A group whose name equals MAIN_CLI_GROUP ignoring case is parsed with the top-level
            // options.
            if (optionGroup == null || MAIN_CLI_GROUP.equalsIgnoreCase(optionGroup)) {
                // Options are built for parsing, not for help, so "debug" and "nolog" are always
                // accepted.
                options = getCommandLineOptions(false);
            } else {
                options = getCommandLineOptions(false, optionGroup);
            }
            CommandLine cl = new DefaultParser().parse(options, args);
            // A later parse of the same group replaces the stored result.
            commandLines.put((optionGroup == null) ? MAIN_CLI_GROUP : optionGroup, cl);
            return cl;
        }

        /**
         * Called when the "help" option is used on the command line
         * <p>The subclass implements this method and calls the method with usage statements like
         * the following:</p>
<pre>
    protected void displayHelp() {
        // Show help usages
        String usage = "definesConfig [-h|-debug] [-defFiles namespaceModel {[-sasDefFiles expr] [-replace defFileName [newFile]]} ...]\ndefinesConfig -helpConfigFile";
        displayHelp(usage);
    }
</pre> 
         * where the "definesConfig" is the name of the utility.
         * <p>If "groups" are used to group options, the {@link #displayHelp(String[])} method can be used with
         * an array of usage statements. When multiple usage statements are specified, the first one is assumed
         * to be the general usage statement and all other statements are the specialized usage statements.</p>
         * <p>Subclasses should also override {@link #getNestedOptionGroups()} and the method that returns command line option groups.</p>
         * 
         */
        protected abstract void displayHelp();

        /**
         * Displays the help text for the utility using the specified usage statements.
         * @param usages usage statements (should not contain parenthesis)
         */
        protected void displayHelp(String... usages) {
            // Help wraps at 80 columns. A call to displayHelp() with no arguments binds to the
            // abstract overload, not this one, because Java prefers the fixed-arity method.
            final int width = 80;
            HelpFormatter help = new HelpFormatter();
            PrintWriter pw = new PrintWriter(System.out);

            for (String usage : usages) {
                help.printUsage(pw, width, usage);
                pw.println();
            }
            Options helpOptions = getCommandLineOptions(true);
            help.printWrapped(pw, width, "Standard options:");  
            help.printOptions(pw, width, helpOptions, 2, 2);
            
            List<String> nestedOptionGroups = getNestedOptionGroups();
            if (nestedOptionGroups != null && !nestedOptionGroups.isEmpty()) {
                for (String optionGroup : nestedOptionGroups) {
                  // A blank line separates each group's options from the previous block.
                  help.printWrapped(pw, width, help.getNewLine());
                  help.printWrapped(pw, width, optionGroup + " options:");
                  Options nestedHelpOptions = getCommandLineOptions(true, optionGroup);
                  help.printOptions(pw, width, nestedHelpOptions, 2, 2);
                }
             }
            
            // The writer is flushed but not closed, because closing it would close System.out.
            pw.flush();
        } 
        
        /**
         * @return the logger
         */
        public Logger getLogger() {
            return logger;
        }
        
        /**
         * @return the log file name
         */
        public String getLogFileName() {
            return logFileName;
        }

        /**
         * @return the return code 
         */
        public int getReturnCode() {
            return returnCode;
        }
        
        /**
         * Use this method to do any basic initialization required for logging after the debug command line
         * option has been parsed. This method initializes the log file. Subclasses use this method to override
         * the behavior of logging.
         */
        protected void initializeBatchLogging() {
            // When timestamps are on, the time prefix and one space come before the message
            // pattern.
            String messagePrefix = this.logTimestamps ? (RB.getStringResource("AbstractBatchUtility.LogPatternTimePrefix.txt") + " ") : "";
            String pattern = this.debug ? RB.getStringResource("AbstractBatchUtility.LogPatternDebug.txt") : RB.getStringResource("AbstractBatchUtility.LogPattern.txt");
            pattern = messagePrefix + pattern; 

            final org.apache.logging.log4j.core.LoggerContext lc = 
                    (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
            final Configuration config = lc.getConfiguration();
            final PatternLayout layout = PatternLayout.newBuilder()
                .withConfiguration(config)
                .withPattern(pattern)
                .build();
            
            // The console appender is registered in the configuration and attached to the root
            // logger, so any logger without appenders of its own prints to it.
            this.consoleAppender = ConsoleAppender.newBuilder().setName("SASConsoleAppender").setConfiguration(config).setLayout(layout).build();
            consoleAppender.start();
            config.addAppender(consoleAppender);
            lc.getRootLogger().addAppender(consoleAppender);
    
            // Create the log file (if it is required)
            logFileAppender = makeLogFileAppender(layout);
            // Without a log option, the console is the only output.
            if (logFileAppender != null) {
                lc.getRootLogger().addAppender(logFileAppender);
            }
            
            // now we've finished setup, we can set log level on the root configuration, which
            // updateLoggers below keeps
             Configurator.setRootLevel(org.apache.logging.log4j.Level.WARN);
            // Root is held at WARN, so loggers outside this package show only warnings and errors.
            // The package logger gets DEBUG or INFO, and child loggers without their own
            // configuration inherit that level.
            if (debug) {
                Configurator.setLevel(logger.getName(), org.apache.logging.log4j.Level.DEBUG);
            } else {
                Configurator.setLevel(logger.getName(), org.apache.logging.log4j.Level.INFO);
            }
                
            // Level and appender changes reach existing loggers only after updateLoggers.
            lc.updateLoggers();
        }
        
        /**
         * Clears initialization from any logging loggers and/or appenders to close any files.
         */
        protected void terminateBatchLogging() {
            final org.apache.logging.log4j.core.LoggerContext lc = 
                    (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);

            // Appenders are detached before they are stopped. Stopping the file appender closes
            // the log file.
            if (this.consoleAppender != null) {
                lc.getRootLogger().removeAppender(consoleAppender);
                consoleAppender.stop();
            }
            if (this.logFileAppender != null) {
                lc.getRootLogger().removeAppender(logFileAppender);
                logFileAppender.stop();
            }
            
            lc.updateLoggers();
        }
    
        /**
         * Designed to be overridden, this method manages the creation of the file appender for the logging.
         * This method creates a file appender from the layout that outputs messages to the current log file.
         * This may not be called until {@link #parse(String[])} has been called.
         * 
         * This method uses the log file option, log file prefix, log file timestamp and append settings to
         * create the file appender. If no log file has been specified, this method returns null.
         * @param layout layout used for the log messages
         * @return FileAppender configured to write messages to a log file
         */
        protected Appender makeLogFileAppender(PatternLayout layout) {
            if (this.logFileOption == null) {
                // don't generate a log file.
                return null;
            }
            
            // Use the directory or file name specified by the log option
            logFileName = null;
            File testLogFile = new File(this.logFileOption);
            // Only an existing directory gets a generated name. Any other path, including one that
            // does not exist yet, is used as the file name itself.
            if (testLogFile.isDirectory()) {
                // Name the log file <prefix>[_yyMMddHHmmss].log and add it to the end of the specified directory
                String fileSep = System.getProperty("file.separator");
                // This avoids a doubled separator: with utility Foo, both "logs" and "logs/" give
                // "logs/Foo.log".
                if (logFileOption.endsWith(fileSep)) {
                    fileSep = "";
                }
                String suffix;
                if (logFileTimestamp) {
                    // The quoted '.log' is literal text. The stamp has one-second resolution, so
                    // two runs in the same second pick the same name and, with append on, share
                    // the file.
                    SimpleDateFormat sdf = new SimpleDateFormat("_yyMMddHHmmss'.log'");
                    suffix = sdf.format(new Date());
                } else {
                    suffix = ".log";
                }
                if (logFilePrefix == null) {
                    // The default is stored in the field, so later reads of the prefix return the
                    // utility name.
                    logFilePrefix = utilityName;
                }
                
                logFileName = this.logFileOption + fileSep + logFilePrefix + suffix;
                
            } else {
                logFileName = this.logFileOption;
            }
            
            final org.apache.logging.log4j.core.LoggerContext lc = 
                    (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
            final Configuration config = lc.getConfiguration();

            // The appender is named after the file path. With append off, an existing file is
            // overwritten.
            FileAppender fileAppender = FileAppender.newBuilder().setName(logFileName)
                .withFileName(logFileName)
                .setLayout(layout)
                .withAppend(appendToLogFile)
                .setConfiguration(config)
                .build();
            fileAppender.start();
            return fileAppender;
        }

        /**
         * Logs that the program has started by echoing start message. This uses a default message format.
         * Calling this method is optional. It creates start and end messages for the log.
         */
        protected void logStart() {
            if (!logDecorations)
                return;
            
            // The start message goes through the logger, so it reaches the log file and needs INFO
            // enabled.
            logger.info(Message.format(RB.getResources(), "AbstractBatchUtility.Start.fmt.log", this.utilityName, new Date()));
        }
        
        /**
         * Logs that the program is complete by printing a completion message to the console. This uses a default message format.
         * Calling this method is optional. It creates start and end messages for the log.
         */
        protected void logCompletion() {
            if (!logDecorations)
                return;
            
            // Any code other than SUCCESS or WARNING is reported as an error. These messages go to
            // System.out, not the logger, so they appear even without any appender.
            if (this.returnCode == SUCCESS) {
                System.out.println(Message.format(RB.getResources(), "AbstractBatchUtility.Complete.fmt.txt", this.utilityName));
            } else if (this.returnCode == WARNING) {
                System.out.println(Message.format(RB.getResources(), "AbstractBatchUtility.CompleteWarning.fmt.txt", this.utilityName));
            } else {
                System.out.println(Message.format(RB.getResources(), "AbstractBatchUtility.CompleteError.fmt.txt", this.utilityName));
            }
            
            // If a log file has been created, print a message indicating where.
            if (this.logFileName != null) {
                   System.out.println(Message.format(RB.getResources(), "AbstractBatchUtility.LogSaved.fmt.txt", this.logFileName));
            }
        }
        
        /**
         * Logs an exception that occurred. If it was a command line syntax exception, a syntax error message
         * is printed to the error stream. Other exceptions are logged if the root logger has appenders, and
         * printed to the error stream otherwise. If the debug option was used, this method also reports the stack trace.
         * It also sets the returnCode class field to ERROR (8) return code.
         * Calling this method is optional. It creates exception messages for the log.
         * @param th exception to report
         */
        protected void logException(Throwable th) {
                // The return code becomes ERROR in every branch, including syntax errors.
                this.returnCode = ERROR;
                // ParseException comes from parse(), which runs before logging is set up, so
                // syntax errors always go to the error stream, without the utility name or a stack
                // trace.
                if (th instanceof ParseException) {
                    System.err.println(RB.getStringResource("AbstractBatchUtility.InvalidSyntax.log"));
                    System.err.println(th.getLocalizedMessage());
                    return;
                }

            String msg = Message.format(RB.getResources(), "AbstractBatchUtility.Failed.fmt.txt", this.utilityName, th.getLocalizedMessage());

            LoggerContext context = LoggerContext.getContext(false);
            Configuration configuration = context.getConfiguration();
            LoggerConfig loggerConfig = configuration.getRootLogger();

            // If the root logger has no appenders, a logged message would go nowhere, so it is
            // printed instead. Only the direct cause's message is reported, not the rest of the
            // chain.
            if ((this.logger != null) && !(loggerConfig.getAppenders().isEmpty())) {
                logger.error(msg);
                if (th.getCause() != null) {
                    logger.error(th.getCause().getLocalizedMessage());
                }
                // If the debug option was specified, include the stack trace from the exception.
                if (debug) {
                    // One error line per frame of this throwable; frames of the cause are not
                    // logged.
                    for (StackTraceElement se : th.getStackTrace()) {
                        logger.error("  at " + se.toString());
                    }
                }
            } else {
                System.err.println(msg);
                if (th.getCause() != null) {
                    System.err.println("  "+th.getCause().getLocalizedMessage());
                }
                // If the debug option was specified, include the stack trace from the exception.
                if (debug) {
                    th.printStackTrace();
                }
            }
        }
        
        /**
         * Removes the specified options by name from the list of options and returns the results
         * @param allOptions list of options to filter
         * @param optionsToExclude array of strings with the name of the options to exclude
         * @return list of options with the specified options removed
         */
        protected static Options getHelpOptions(Options allOptions, String[] optionsToExclude) {
            // When there is nothing to exclude, the same Options instance is returned, not a copy.
            if (allOptions == null || optionsToExclude == null || optionsToExclude.length == 0) {
                return allOptions;
            }
            Options helpOptions = new Options();
            Collection<Option> options = allOptions.getOptions();
            for (Option option : options) {
                String name = option.getOpt();
                boolean include = true;
                for (int i = 0, len = optionsToExclude.length; i < len; i++) {
                    String optionToExclude = optionsToExclude[i];
                    // Names are compared with the short name ignoring case. The result shares the
                    // same Option objects as the input.
                    if (name.equalsIgnoreCase(optionToExclude)) {
                        include = false;
                        break;
                    }
                }
                if (include) {
                    helpOptions.addOption(option);
                }
            }
            return helpOptions;
        }
        
        /**
         * This nested class parses a set of argument and extracts out a list of argument
         * assuming the following syntax.
         * 
         * <p>the options that should be extracted out are identified by groupNames passed to the parse() method:
         *  -groupName { option1 option2 ... }
         *  ... other option options ...
         *  </p>
         * <p> or with the braces as separate arguments</p>
         * <pre>
         *  -groupName {
         *      option1
         *      option2
         *      ...
         * }
         * ... other option groups and other options ...
         * </pre>
         * 
         * <p>The nested options can be obtained using the {@link #getNestedOptions()} method which
         * returns a map of arrays. The return arg list is the remaining args (with the groups removed)
         * and can be obtained using {@link #getUpdatedArgList()}</p>
         *
         */
        private class NestedOptionsParser {

            Map<String, String[]> nestedOptions;
            List<String> argList;
            
            /**
             * 
             * @param args      array of arguments to parse
             * @param groupNames the name of option groups, the name should not have a "-" prefix
             * @throws ParseException 
             */
            public void parse(String[] args, List<String> groupNames) throws ParseException {
                // Each call starts with a new map and list, so results from an earlier call are
                // dropped.
                this.nestedOptions = new HashMap<String, String[]>(groupNames.size());
                this.argList = new ArrayList<String>();
                
                // Walk through the arguments until the end of the args list is reached 
                for (int index = 0; index < args.length; ) {
                    String arg = args[index];
                    // Every token, including a group's own "-name" token, is copied to the
                    // top-level list. Only the tokens after it, up to and including the closing
                    // brace, are left out.
                    this.argList.add(arg);
                    // The emptiness check keeps charAt from failing on an empty argument.
                    if (!arg.isEmpty() && arg.charAt(0) == '-') {
                        String shortArg = arg.substring(1);
                        // Group names are matched case-sensitively after exactly one leading dash,
                        // so "-NAME" stays an ordinary top-level argument.
                        if (groupNames.contains(shortArg)) {
                            // A group token that is the last argument cannot open a group.
                            if (index == (args.length - 1)) {
                                throw new ParseException(RB.getStringResource("AbstractBatchUtility.InvalidNestedSyntax.NoneFound.txt"));
                            }
                            int nestedIndex = index + 1;
                            String nestedArgGroup = args[nestedIndex];
                            // The opening brace may be its own argument, which is skipped, or be
                            // joined to the first nested argument, as in "{-x".
                            if (nestedArgGroup.equalsIgnoreCase("{")) {
                                // skip '{'
                                nestedIndex++;
                            } else if (nestedArgGroup.startsWith("{")) {
                                // the leading '{' is stripped from the first nested argument below
                            } else {
                                throw new ParseException(RB.getStringResource("AbstractBatchUtility.InvalidNestedSyntax.Start.txt"));
                            }
                            List<String> nestedArgs = new ArrayList<String>();
                            int count = 0;
                            boolean doneParsing = false;
                            for (; nestedIndex < args.length; nestedIndex++) {
                                String nestedArg = args[nestedIndex];
                                // strip off {
                                if (count == 0 && nestedArg.startsWith("{")) {
                                    // Only the first nested argument loses a leading brace. For
                                    // example, "-g {-a {b}" yields "-a" and "{b", and a single
                                    // "{}" becomes "}" and ends an empty group.
                                    nestedArg = nestedArg.substring(1);
                                }
                                // Check for end of nested group
                                if (nestedArg.equalsIgnoreCase("}")) {
                                    // A lone closing brace ends the group and is not kept, so "-g
                                    // { }" maps g to an empty array.
                                    doneParsing = true;
                                    break;
                                } else if (nestedArg.endsWith("}")) {
                                    doneParsing = true;
                                    // strip off }, then break loop.
                                    nestedArg = nestedArg.substring(0, nestedArg.length() - 1);
                                    // A closing brace joined to the last argument is removed and
                                    // the rest is kept, so "y}" adds "y".
                                    nestedArgs.add(nestedArg);
                                    break;
                                } 
                                // Save the arg
                                nestedArgs.add(nestedArg);
                                count++;
                            }
                            // If the end of the group was not found, throw an exception
                            if (!doneParsing) {
                                // Running out of arguments before a closing brace fails the whole
                                // parse. Nested groups are not scanned for further groups.
                                throw new ParseException(RB.getStringResource("AbstractBatchUtility.InvalidNestedSyntax.End.txt"));
                            }
                            // Get the nested args
                            String[] nestedArgsArray = nestedArgs.toArray(new String[nestedArgs.size()]);
                            // Save the parsed nested arguments for this group
                            this.nestedOptions.put(shortArg, nestedArgsArray);
                            
                            // Continue after the group and keep an empty string in the remaining arguments
                            index = nestedIndex;
                            // index is left on the closing token, so the index++ below steps past
                            // it. The empty placeholder after the group token lets the top-level
                            // parse see the group with a value. For example, "-a -g { x y } -b"
                            // leaves "-a -g '' -b" and maps g to [x, y]. The top-level options
                            // must accept "-g", or Commons CLI rejects it. A repeated group
                            // replaces the arguments of the earlier one.
                            this.argList.add("");
                        }   
                    }
                    index++;
                }
            }
            
            /**
             * Get the parsed options.
             * This is a map of the option group names with arrays of arguments that were found for each group.
             * @return the parsed options
             */
            public Map<String, String[]> getNestedOptions() {
                // Null until parse has run.
                return nestedOptions;
            }
            
            public String[] getUpdatedArgList() {
                // An empty array before parse has run.
                if (argList == null ) {
                    return new String[0];
                }
                return argList.toArray(new String[argList.size()]);   
            }
        }
}

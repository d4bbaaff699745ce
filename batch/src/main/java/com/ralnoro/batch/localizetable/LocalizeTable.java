package com.ralnoro.batch.localizetable;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.datalocalization.DataLocalizationModel;
import com.ralnoro.services.information.metadata.datalocalization.DataLocalizationModel.Type;
import com.ralnoro.services.information.metadata.datalocalization.InvalidModelOperationException;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** 
 * This utility tags an existing relational table as either a localized data table,
 * a detail table for localized values, or as a table that has a column with a value indicating
 * the locale of the rows. <p>
 *
 * The LocalizeTable utility tags tables in metadata as localized, and detail tables,
 * but it does not modify actual data in the database.
 * 
 */
@SASScope
public class LocalizeTable extends LocalServicesBatchUtility
{
    /** Table at specified path not found in metadata. */
    public static final int ERROR_TABLE_NOT_FOUND = 9;

    /** Key or localized column is not found in the table or missing. */
    public static final int ERROR_COLUMN_NOT_FOUND = 10;

    /** Detail table was not found in metadata. */
    public static final int ERROR_DETAIL_TABLE_NOT_FOUND = 11;

    /** Table pointed to by localized columns is not marked as a detail table. */
    public static final int ERROR_NOT_DETAIL_TABLE = 12;


    /** Command line option key for the key column. */
    public static final String OPTION_KEY               = "key";
    /** Command line option key for the locale column. */
    public static final String OPTION_LOCALE            = "locale";
    /** Command line option key for localized table. */
    public static final String OPTION_LOCALIZE          = "localize";
    /** Command line option key for removing localization. */
    public static final String OPTION_RESET             = "reset";
    /** Command line option key for row per locale. */
    public static final String OPTION_ROW_PER_LOCALE    = "rowPerLocale";
    /** Command line option key for table per locale. */
    public static final String OPTION_TABLE_PER_LOCALE  = "tablePerLocale";

    /** The struct path and name for the table, such as "/Shared Data/Demographics". */
    private String              tablePath;
    /** 
     * The key column name for detail tables. If this value is null and a locale column is given,
     * row per locale mode must be enabled.
     */
    private String              keyColumnName;
    /** The locale column name for the k/v pairs of locale-key, such as "en_US" or "English". */
    private String              localeColumnName;
    /** The column names that are localized. This information is keyed by columnName, with the value 
     * as the struct path to the table that holds the value in detail tables model. This is a non-null
     * value in detail tables mode.
     */
    private Map<String, String> localizedColumns;
    /** The mode of the execution, that is, to reset localization flags, or otherwise. */
    private boolean             resetMode;
    /** The mode of RPL execution. */
    private boolean             rowPerLocaleMode;
    /** The mode of TPL execution. */
    private boolean             tablePerLocaleMode;

    {
        // The instance initializer runs on every construction, so the utility name is set before
        // executeBatch() uses the instance.
        utilityName = "sas-localize-table";
    }


    /**
     * Gets the key column name.
     *
     * @return the keyColumnName
     */
    public String getKeyColumnName()
    {
        return keyColumnName;
    }
    /**
     * Sets the key column name.
     *
     * @param keyColumnName the column name
     */
    public void setKeyColumnName( String keyColumnName )
    {
        this.keyColumnName = keyColumnName;
    }

    /**
     * Gets the locale column name.
     *
     * @return the localeColumnName
     */
    public String getLocaleColumnName()
    {
        return localeColumnName;
    }
    /**
     * Sets the locale column name.
     *
     * @param localeColumnName the column name
     */
    public void setLocaleColumnName( String localeColumnName )
    {
        this.localeColumnName = localeColumnName;
    }

    /**
     * Gets the columns to be localized, with their corresponding detail tables, struct path.
     *
     * @return           the localized tables for columns
     */
    public Map<String, String> getLocalizedColumns()
    {
        return localizedColumns;
    }
    /**
     * Sets the columns to be localized, with their corresponding detail tables, struct path.
     *
     * @param localizedColumns the localized tables for columns
     */
    public void setLocalizedColumns( Map<String, String> localizedColumns )
    {
        this.localizedColumns = localizedColumns;
    }

    /**
     * Gets if the reset mode is enabled.
     *
     * @return           True to perform a reset of metadata state, false otherwise
     */
    public boolean isResetMode()
    {
        return resetMode;
    }
    /**
     * Sets the reset mode.
     *
     * @param resetMode  True to perform a reset of metadata state, false otherwise
     */
    public void setResetMode( boolean resetMode )
    {
        this.resetMode = resetMode;
    }

    /**
     * Gets the table path.
     *
     * @return           the tablePath
     */
    public String getTablePath()
    {
        return tablePath;
    }
    /**
     * Sets the table path.
     *
     * @param tablePath  the tablePath to set
     */
    public void setTablePath( String tablePath )
    {
        this.tablePath = tablePath;
    }


    /**
     * Gets the row per locale mode.
     *
     * @return True enable row per locale mode, or false.
     */
    public boolean isRowPerLocaleMode()
    {
        return rowPerLocaleMode;
    }
    /**
     * Sets the row per locale mode.
     *
     * @param rowPerLocaleMode  True enable row per locale mode, or false.
     */
    public void setRowPerLocaleMode( boolean rowPerLocaleMode )
    {
        this.rowPerLocaleMode = rowPerLocaleMode;
    }


    /**
     * Gets the table per locale mode.
     *
     * @return True enable table per locale mode, or false.
     */
    public boolean isTablePerLocaleMode()
    {
        return tablePerLocaleMode;
    }
    /**
     * Sets the table per locale mode.
     *
     * @param tablePerLocaleMode  True enable table per locale mode, or false.
     */
    public void setTablePerLocaleMode( boolean tablePerLocaleMode )
    {
        this.tablePerLocaleMode = tablePerLocaleMode;
    }


    public int execute() throws Exception
    {
        // Rejected before initialize(), so no metadata connection is opened. A locale column given
        // without a key column is allowed only in row-per-locale mode, so combining -locale with
        // -reset, -tablePerLocale or -localize fails here.
        if( localeColumnName != null && !rowPerLocaleMode && keyColumnName == null ) {
            throw new IllegalArgumentException( RB.getStringResource("LocalizeTable.IllegalLocaleOption.log"));
        }
        
        // The finally block makes sure terminate() runs even when a lookup or validation step
        // throws.
        try {
            initialize();
            
            DataLocalizationModel model = new DataLocalizationModel();
            PathUrl rootUrl = metadataServer.getRootFolder().getPathUrl();
            // The path is resolved from the metadata root folder. When the path carries no object
            // type, "Table" is assumed.
            PathUrl tableUrl = new PathUrl( rootUrl, tablePath);
            if( tableUrl.getType() == null ) {
                tableUrl.setType( "Table" );
            }
            DataTableInterface table = (DataTableInterface)metadataServer.getObjectByPath( tableUrl );
            if( table == null ) {
                // returnCode is set before throwing, so the specific error code is held even
                // though the exception leaves execute().
                returnCode = ERROR_TABLE_NOT_FOUND;
                throw new IllegalArgumentException( Message.format( RB.getResources(), "LocalizeTable.TableNotFound.fmt.log", 
                        tablePath ));
            }

            // assume no changes to metadata by our actions yet
            boolean updated = false;
            
            // The modes are checked in a fixed order: reset, row per locale, table per locale,
            // localize, then key. The option group lets only one of them come from the command
            // line, but the setters can enable several, and then the first in this order wins.
            // With none set, nothing is changed and only the report below runs.
            if( resetMode ) {
                // unmark data model if applicable
                if( model.isLocalizationDetailTable( table ) ) {
                    model.unmarkLocalizationDetailTable( table );
                    updated = true;
                }
                if( model.getModelType( table ) != Type.NONE ) {
                    model.setModelType( table, Type.NONE );
                    updated = true;
                }
            }
            else if( rowPerLocaleMode ) {
                // RowPerLocale, ensure no detail table goes along with this mode
                if( model.isLocalizationDetailTable( table ) ) {
                    model.unmarkLocalizationDetailTable( table );
                    updated = true;
                }
                
                // set the model type
                if( model.getModelType( table ) != DataLocalizationModel.Type.ROW_PER_LOCALE ) {
                    model.setModelType( table, DataLocalizationModel.Type.ROW_PER_LOCALE );
                    updated = true;
                }
                
                // set the locale column
                if( localeColumnName != null ) {
                    ColumnInterface localeColumn = getTableColumn( table, localeColumnName, true );
                    
                    try {
                        ColumnInterface oldColumn = model.getLocaleColumn( table );
                        if( oldColumn == null || !oldColumn.equals( localeColumn ) ) {
                            model.markLocaleColumn( localeColumn );
                            updated = true;
                        }
                    }
                    catch( InvalidModelOperationException e ) {
                        model.markLocaleColumn( localeColumn );
                        updated = true;
                    }
                }
                else if( model.getLocaleColumn( table ) == null ){
                    // no locale column set in model and not specified
                    throw new IllegalArgumentException( RB.getStringResource("LocalizeTable.NoLocaleColumn.log"));
                }
            }
            else if( tablePerLocaleMode ) {
                // TablePerLocale, ensure no detail table goes along with this mode
                if( model.isLocalizationDetailTable( table ) ) {
                    model.unmarkLocalizationDetailTable( table );
                    updated = true;
                }
                
                // set the model type
                if( model.getModelType( table ) != Type.TABLE_PER_LOCALE ) {
                    model.setModelType( table, Type.TABLE_PER_LOCALE );
                    updated = true;
                }
            }
            else if( localizedColumns != null ) {
                // a detail table, ensure not already a detail table
                if( model.isLocalizationDetailTable( table ) ) {
                    model.unmarkLocalizationDetailTable( table );
                    updated = true;
                }

                // set model, and associated the columns with detail tables
                model.setModelType( table, Type.DETAIL_TABLES );
                // Every column must exist in the table, matched case-insensitively. Every detail
                // table must already be marked as a localization detail table by an earlier -key
                // run. A failure partway through throws before table.update(), so detail tables
                // set for earlier columns in this loop are not saved.
                for( String columnName : localizedColumns.keySet() )             {
                    ColumnInterface column = getTableColumn( table, columnName, true );
                    
                    // Detail table paths are resolved the same way as the main table: from the
                    // root, with "Table" as the default type.
                    PathUrl detailTableUrl = new PathUrl( rootUrl, localizedColumns.get( columnName ));
                    if( detailTableUrl.getType() == null ) {
                        detailTableUrl.setType( "Table" );
                    }
                    DataTableInterface detailTable = (DataTableInterface)metadataServer.getObjectByPath( detailTableUrl );
                    if( detailTable == null ) {
                        returnCode = ERROR_DETAIL_TABLE_NOT_FOUND;
                        throw new IllegalArgumentException( Message.format( RB.getResources(), "LocalizeTable.DetailTableNotFound.fmt.log", 
                                localizedColumns.get( columnName )));
                    }
                    else if( !model.isLocalizationDetailTable( detailTable )) {
                        returnCode = ERROR_NOT_DETAIL_TABLE;
                        throw new IllegalArgumentException( Message.format( RB.getResources(), "LocalizeTable.NotDetailTable.fmt.log", 
                                localizedColumns.get( columnName )));
                    }

                    model.setDetailTable( column, detailTable );
                }

                // Unlike the other modes, this one always counts as a change, so the table is
                // saved even when the same mapping is applied again.
                updated = true;
            }
            else if( keyColumnName != null ) {
                // verify model type
                if( model.getModelType( table ) != Type.NONE ) {
                    // reset the model
                    model.setModelType( table, Type.NONE );
                    updated = true;
                }

                // a detail table
                ColumnInterface key = getTableColumn( table, keyColumnName, true );
                ColumnInterface locale = null;
                if( localeColumnName != null ) {
                    locale = getTableColumn( table, localeColumnName, true );
                }
                else {
                    // With no -locale option, the locale column already recorded in the model is
                    // reused.
                    locale = model.getLocaleColumn( table );
                }
                if( locale == null ) {
                    // no locale column set in model and not specified
                    throw new IllegalArgumentException( RB.getStringResource("LocalizeTable.NoLocaleColumn.log"));
                }
                
                // The table is marked again only if it is not yet a detail table or the stored
                // values differ from the requested ones. Otherwise it is left untouched.
                if( !model.isLocalizationDetailTable( table ) 
                        || !key.equals( model.getKeyColumn( table ))
                        || !locale.equals( model.getLocaleColumn( table )))
                {
                    // set as a detail table
                    model.markLocalizationDetailTable( table, key, locale);
                   
                    updated = true;
                }
            }

            // One update() saves every model change made above. It is skipped when nothing
            // changed, so a repeated run with the same options writes nothing.
            if( updated ) {
                // save the changes to metadata
                table.update();
                System.out.println( Message.format( RB.getResources(), "LocalizeTable.TableUpdated.fmt.log", 
                        tablePath ));
            }
            
            // The report runs in every mode, including reset and no-op runs. A detail table with
            // no key or locale column sets return code 4 but does not throw, so the rest of the
            // report still prints.
            if( model.isLocalizationDetailTable( table ) ) {
                // a detail table
                System.out.println( Message.format( RB.getResources(), "LocalizeTable.DetailTable.fmt.log", 
                        tablePath ));
                
                // get the key column
                ColumnInterface keyColumn = model.getKeyColumn( table );
                if( keyColumn != null ) {
                    System.out.println( Message.format( RB.getResources(), "LocalizeTable.KeyColumn.fmt.log", 
                            keyColumn.getName() ));
                }
                else {
                    // a detail table without a key?
                    System.out.println( RB.getStringResource("LocalizeTable.NoKeyColumn.log"));
                    returnCode = WARNING;
                }
                
                // get the locale column
                ColumnInterface localeColumn = model.getLocaleColumn( table );
                if( localeColumn != null ) {
                    System.out.println( Message.format( RB.getResources(), "LocalizeTable.LocaleColumn.fmt.log", 
                            localeColumn.getName() ));
                }
                else {
                    // a detail table without a locale?
                    System.out.println( RB.getStringResource("LocalizeTable.NoLocaleColumn.log"));
                    returnCode = WARNING;
                }
            }
            else {
                switch( model.getModelType( table )) {
                    case NONE:
                        System.out.println( Message.format( RB.getResources(), "LocalizeTable.NoLocalization.fmt.log", 
                                tablePath ));
                        break;

                    case ROW_PER_LOCALE:
                        System.out.println( Message.format( RB.getResources(), "LocalizeTable.RPLLocalization.fmt.log", 
                                tablePath ));
    
                        // get the locale column
                        ColumnInterface localeColumn = model.getLocaleColumn( table );
                        if( localeColumn != null ) {
                            System.out.println( Message.format( RB.getResources(), "LocalizeTable.LocaleColumn.fmt.log", 
                                    localeColumn.getName() ));
                        }
                        else {
                            System.out.println( RB.getStringResource("LocalizeTable.NoLocaleColumn.log"));
                            returnCode = WARNING;
                        }
                        
                        break;

                    case TABLE_PER_LOCALE:
                        System.out.println( Message.format( RB.getResources(), "LocalizeTable.TPRLocalization.fmt.log", 
                                tablePath ));
                        break;

                    case DETAIL_TABLES:
                        System.out.println( Message.format( RB.getResources(), "LocalizeTable.DTLocalization.fmt.log", 
                                tablePath ));

                        // get each detail table
                        boolean foundDetailTable = false;
                        // Only columns that point to a detail table are listed. When none do, a
                        // single message says so.
                        List<ColumnInterface> columns = table.getColumns();
                        for( ColumnInterface column : columns ) {
                            DataTableInterface detailTable = model.getDetailTable( column );
                            if( detailTable != null ) {
                                System.out.println( Message.format( RB.getResources(), "LocalizeTable.ColumnDetailTable.fmt.log", 
                                        column.getName(), detailTable.getPathUrl().getDisplayPath() ));
                                foundDetailTable = true;
                            }
                        }
                        if( !foundDetailTable ) {
                            System.out.println( RB.getStringResource("LocalizeTable.NoDetailTables.log"));
                        }
                        break;

                    default:
                        // unrecognized model type
                        System.out.println( Message.format( RB.getResources(), "LocalizeTable.UnrecognizedLocalization.fmt.log", 
                                tablePath ));
                        break;
                } // end of switch
            } // end of else if model type
        }
        finally {
            terminate();
        }
        return returnCode;
    }


    /**
     * Gets the given column, if found in the table.
     *
     * @param table        the table
     * @param columnName   the column name
     * @param throwIfNF    true to throw an exception if not found
     * @return             the column.
     * @throws ServiceException                      if a metadata error occurred
     * @throws RemoteException                       if a connection failure occurred
     */
    private ColumnInterface getTableColumn( DataTableInterface table, String columnName, boolean throwIfNF )
            throws ServiceException, RemoteException
    {
        // Names are matched case-insensitively and the first match wins. Every call in this class
        // passes throwIfNF as true, so null is never returned here.
        List<ColumnInterface> columns = table.getColumns();

        for( ColumnInterface column : columns ) {
            if( columnName.equalsIgnoreCase( column.getName() )) {
                return column;
            }
        }

        if( throwIfNF ) {
            // The not-found code is set before throwing, so whichever caller triggered the lookup
            // reports ERROR_COLUMN_NOT_FOUND.
            returnCode = ERROR_COLUMN_NOT_FOUND;
            throw new ServiceException( Message.format( RB.getResources(), "LocalizeTable.ColumnNotFound.fmt.log", 
                    columnName ));
        }
        
        return null;
    }


    @Override
    protected Options getCommandLineOptions( boolean forHelpText )
    {
        Options commandLineOptions = super.getCommandLineOptions( forHelpText );

        // create a group whose selection options are mutually exclusive
        OptionGroup mutuallyExclusiveOptions = new OptionGroup();

        // key option for entry into the mutually exclusive group
        Option option = new Option( OPTION_KEY, true, RB.getStringResource("LocalizeTable.Key.Desc.txt"));
        option.setArgName( RB.getStringResource("LocalizeTable.Key.ArgName.txt"));
        mutuallyExclusiveOptions.addOption( option );

        // localize option for entry into the mutually exclusive group
        OptionBuilder.withDescription( RB.getStringResource("LocalizeTable.Localize.Desc.txt"));
        OptionBuilder.withArgName( RB.getStringResource("LocalizeTable.Localize.ArgName.txt"));
        // Two values are split on '=', e.g. -localize Name=/Shared Data/NameDetail gives values
        // "Name" and "/Shared Data/NameDetail".
        OptionBuilder.hasArgs( 2 );
        OptionBuilder.withValueSeparator( '=' );
        mutuallyExclusiveOptions.addOption( OptionBuilder.create( OPTION_LOCALIZE ));

        // reset option for entry into the mutually exclusive group
        option = new Option( OPTION_RESET, RB.getStringResource("LocalizeTable.Reset.Desc.txt"));
        mutuallyExclusiveOptions.addOption( option );

        // row per locale option for entry into the mutually exclusive group
        option = new Option( OPTION_ROW_PER_LOCALE, RB.getStringResource("LocalizeTable.RowPerLocale.Desc.txt"));
        mutuallyExclusiveOptions.addOption( option );

        // table per locale option for entry into the mutually exclusive group
        option = new Option( OPTION_TABLE_PER_LOCALE, RB.getStringResource("LocalizeTable.TablePerLocale.Desc.txt"));
        mutuallyExclusiveOptions.addOption( option );

        // add the group to the overall option set
        commandLineOptions.addOptionGroup( mutuallyExclusiveOptions );

        // an additional option naming the locale column, used with key or rowPerLocale
        option = new Option( OPTION_LOCALE, true, RB.getStringResource("LocalizeTable.Locale.Desc.txt"));
        option.setArgName( RB.getStringResource("LocalizeTable.Locale.ArgName.txt"));
        commandLineOptions.addOption( option );

        return commandLineOptions;
     }


    @Override
    protected boolean parse( String[] args ) throws ParseException, MissingOptionException
    {
        if( !super.parse( args )) {
            return false;
        }
        
        // Absent options explicitly reset the fields to null, so values from an earlier parse on
        // the same instance do not carry over.
        if( commandLine.hasOption( OPTION_KEY )) {
            setKeyColumnName( commandLine.getOptionValue( OPTION_KEY ));
        }
        else {
            setKeyColumnName( null);
        }

        if( commandLine.hasOption( OPTION_LOCALE )) {
            setLocaleColumnName( commandLine.getOptionValue( OPTION_LOCALE ));
        }
        else {
            setLocaleColumnName( null);
        }

        Map<String, String> localized = null;
        Option[] options = commandLine.getOptions();
        // Each -localize occurrence is read as its own pair. A column named twice keeps the last
        // detail table path. If -localize is absent, the map stays null, which execute() takes to
        // mean detail-tables mode is off.
        for( Option option : options ) {
            if( OPTION_LOCALIZE.equals( option.getOpt() )) {
                if( localized == null ) {
                    localized = new HashMap<String, String>();
                }
                String[] values = option.getValues();
                localized.put( values[0], values[1] );
            }
        }
        setLocalizedColumns( localized );
        
        // Each mode flag is set from this command line only, so flags from an earlier parse are
        // cleared.
        setResetMode( commandLine.hasOption( OPTION_RESET ));
        setRowPerLocaleMode( commandLine.hasOption( OPTION_ROW_PER_LOCALE ));
        setTablePerLocaleMode( commandLine.hasOption( OPTION_TABLE_PER_LOCALE ));
        
        List<String> argList = commandLine.getArgList();
        // Exactly one positional argument, the table path, is required. Anything else shows the
        // help and stops the run.
        if( argList.size() != 1 ) {
            displayHelp();
            return false;
        }
        setTablePath( argList.get( 0 ));
        
        return true;
    }


    /**
     * Launches the LocalizeTable using the executeBatch( String[] args ) method.
     *
     * @param args the arguments
     */
    public static void main( String[] args )
    {
        LocalizeTable utility = new LocalizeTable();
        // Parsing, execution and exit handling are done by the inherited executeBatch().
        utility.executeBatch( args );
    }


    protected void displayHelp()
    {
        displayHelp( new String[]{ RB.getStringResource("LocalizeTable.HelpUsage1.txt"),
        RB.getStringResource("LocalizeTable.HelpUsage2.txt"),
        RB.getStringResource("LocalizeTable.HelpUsage3.txt"),
        RB.getStringResource("LocalizeTable.HelpUsage4.txt"),
        RB.getStringResource("LocalizeTable.HelpUsage5.txt"),
        RB.getStringResource("LocalizeTable.HelpUsage6.txt")});
    }
}

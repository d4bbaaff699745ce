package com.ralnoro.batch.appmeta;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIChildServer;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.storage.editableproperties.LocalizationUtil;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Batch utility that loads application metadata (applications, roles, user groups and
 * types) from an XML file and merges it into the metadata server, extracts application
 * metadata from the metadata server into XML, or generates and applies locprop files used
 * to localize the descriptive information.
 * 
 * The XML file is given as the single positional command line argument. It is the source
 * of the application metadata unless <tt>-extract</tt> is given, in which case it is the
 * target of the extraction.
 */
public final class ApplicationMetadataUtility extends LocalServicesBatchUtility
{

    /**
     * The status flag error returned by the utility if the specified applicationId
     * already exists.
     */
    public static final int ERROR_APP_ALREADY_EXISTS = 9;

    /**
     * The status flag error returned by the utility if the specified applicationId does
     * not exist.
     */
    public static final int ERROR_APP_NOT_FOUND = 10;

    /**
     * The name of the command line option used to identify use of the applicationId
     * option.
     */
    public static final String OPTION_APPLICATIONID = "applicationId";

    /**
     * The name of the command line option used to identify use of the applicationName
     * option.
     */
    public static final String OPTION_APPLICATIONNAME = "applicationName";

    /**
     * The name of the command line option used to identify use of the folder option.
     */
    public static final String OPTION_FOLDER = "folder";

    /**
     * The name of the command line option used to identify that locprop files are to be
     * applied to the metadata defined by the input XML file.
     */
    public static final String OPTION_LOCALIZE = "localize";

    /**
     * The name of the command line option used to identify that locprop files are to be
     * created from an application metadata definition.
     */
    public static final String OPTION_LOCPROP = "locprop";

    /**
     * The name of the command line option used to identify that the input XML file should
     * be read, but no merge should take place.
     */
    public static final String OPTION_NOEXECUTE = "noexecute";

    /**
     * The name of the command line option used to identify that the input XML file should
     * be created from a metadata extract.
     */
    public static final String OPTION_EXTRACT = "extract";

    /**
     * The namespace prefix used. A suffix describing the version is appended to it. The
     * namespace of the source XML document selects the corresponding schema used for
     * validation.
     */
    public static final String XML_NAMESPACE_PREFIX = "http://www.ralnoro.com/xml/schema/namespace/ApplicationMetadata";

    /**
     * The current (explicit) version of the namespace used for generated XML.
     */
    public static final String CURRENT_XML_NAMESPACE = XML_NAMESPACE_PREFIX + "-9.4M3";

    static final String ACTION_CREATE = "Create";

    static final String ACTION_DELETE = "Delete";

    static final String ACTION_UPDATE = "Update";

    /** Whether only need to generate locprop files. */
    private boolean locprop = false;

    /** Whether we want to do a localization step. */
    private boolean localize = false;

    /** Whether we want to skip the update step. */
    private boolean noExecute = false;

    /** Whether we want to do extraction from the metadata server. */
    private boolean extract = false;

    /**
     * The optional application ID of the application to update and delete (or null if the
     * applicationId command line option was not used).
     */
    private String applicationId = null;

    /**
     * The optional application name of the application to update and delete (or null if
     * the applicationName command line option was not used).
     */
    private String applicationName = null;

    /**
     * The optional folder where a new application is to be created.
     */
    private String folder = null;

    /** The path of the application description xml file. */
    private String sourceXML = null;

    /**
     * The alternative. When a URL is used directly, the utility does not try to write
     * files into the same directory as the source.
     */
    private URL sourceXMLURL = null;

    /**
     * The stream connected to the sourceXML.
     */
    private InputStream sourceXMLStream = null;

    /** XML stream to write extraction into. */
    private OutputStream extractXMLStream = null;

    /**
     * The DOM document tree used for parsing the input xml or creating an output xml.
     * When loading the XML, the Document is used to browse the XML and create the
     * corresponding objects. When extracting data, the Document describes the output
     * document that is serialized by the utility.
     */
    protected Document sourceDocument = null;

    /**
     * The application described in the input xml.
     */
    private Application application = null;

    /**
     * A collection of all the UserGroups defined by the XML document. This collection is
     * recreated for each execution.
     */
    private Map<String, UserGroup> groups = null;

    /**
     * A collection of all the Roles defined by the XML document. This is used to both
     * identify what roles we want to define as well as to recognize when we need to create
     * a new Role. This collection is recreated for each execution.
     */
    private Map<String, Role> roles = null;

    /**
     * The root type group for all types defined from the XML document. This field is
     * reset for each execution.
     */
    private TypeGroup rootTypeGroup = null;

    /**
     * Set the identify of an application to update or delete.
     * 
     * @param id the application ID, or null to not use an application ID.
     */
    public void setApplicationId(String id)
    {
        // No format check is made here; the applicationId format is checked only when it comes
        // from the command line.
        applicationId = id;
    }

    /**
     * Get the application ID.
     * 
     * @return the application ID, or null.
     */
    public String getApplicationId()
    {
        return applicationId;
    }

    /**
     * Set the name of an application to update or delete.
     * 
     * @param name the application name, or null to not use an application name.
     */
    public void setApplicationName(String name)
    {
        applicationName = name;
    }

    /**
     * Get the application name.
     * 
     * @return the application name, or null.
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Set the optional folder where an application is to be created.
     * 
     * @param folder the folder path, or null to not use create a folder or to not create
     *            the application, yet.
     */
    public void setFolder(String folder)
    {
        this.folder = folder;
    }

    /**
     * Get the folder path.
     * 
     * @return the folder path, or null.
     */
    public String getFolder()
    {
        return folder;
    }

    /**
     * Set whether we want to apply localized properties from locprop files.
     * 
     * @param localize true to apply locprop files, false to not apply them.
     */
    public void setLocalize(boolean localize)
    {
        this.localize = localize;
    }

    /**
     * Gets whether we want to apply localized properties from locprop files.
     * 
     * @return true to apply locprop files, false to not apply them.
     */
    public boolean isLocalize()
    {
        return localize;
    }

    /**
     * Set whether we want to generate locprop files. When true and not extracting, we do
     * not connect to the metadata server and we do not update anything.
     * 
     * @param locprop false to not generate locprop files. (There are no other interpreted
     *            values!)
     */
    public void setLocprop(boolean locprop)
    {
        this.locprop = locprop;
    }

    /**
     * Gets whether we want to generate locprop files.
     * 
     * @return true if we only want to generate locprop files.
     */
    public boolean isLocprop()
    {
        return locprop;
    }

    /**
     * Sets whether to do everything but writing to the server.
     * 
     * @param noexecute whether to exclude the merge to server step.
     */
    public void setNoExecute(boolean noexecute)
    {
        noExecute = noexecute;
    }

    /**
     * Returns whether to do everything but writing to the server.
     * 
     * @return true if doing everything but writing to the server.
     */
    public boolean isNoExecute()
    {
        return noExecute;
    }

    /**
     * Set whether we want to do a metadata extraction. When true, sourceXML is the
     * target.
     * 
     * @param extract true to extract.
     */
    public void setExtract(boolean extract)
    {
        this.extract = extract;
    }

    /**
     * Returns whether we want to do a metadata extraction.
     * 
     * @return true if extracting.
     */
    public boolean isExtract()
    {
        return extract;
    }

    /**
     * Identifies the file where the application description is stored.
     * 
     * @param sourceXML the path of the input xml file, or empty/null to disable.
     */
    public void setSourceXML(String sourceXML)
    {
        this.sourceXML = sourceXML;
        this.sourceXMLURL = null;
        this.sourceXMLStream = null;
    }

    /**
     * Get the path of the xml description.
     * 
     * @return the path, or null if a URL or stream is being used.
     */
    public String getSourceXML()
    {
        return this.sourceXML;
    }

    /**
     * Identifies the URL where the application description is stored.
     * 
     * @param sourceXML the URL of the input xml file.
     */
    public void setSourceXMLURL(URL sourceXML)
    {
        // The three source setters are mutually exclusive; each clears the other two.
        this.sourceXML = null;
        this.sourceXMLURL = sourceXML;
        this.sourceXMLStream = null;
    }

    /**
     * Set the input stream that corresponds to the input XML. Only one of the setSourceXML
     * methods should be used.
     * 
     * @param sourceXML the stream of XML.
     */
    public void setSourceXMLStream(InputStream sourceXML)
    {
        this.sourceXML = null;
        this.sourceXMLURL = null;
        this.sourceXMLStream = sourceXML;
    }

    /**
     * Set the output stream that extraction should be written to. URL and file based
     * methods are not used.
     * 
     * @param stream the xml stream, if an XML stream should be used, rather than
     *            creating and overwriting sourceXML.
     */
    public void setExtractXMLStream(OutputStream stream)
    {
        // Only sourceXML is cleared, so the source URL and input stream remain set.
        this.sourceXML = null;
        this.extractXMLStream = stream;
    }

    /**
     * Method that begins the execution process.
     * 
     * @return 0 for success, non-zero for errors.
     * @throws Exception Any exception that caused execution to fail.
     */
    public int execute() throws Exception
    {
        // Per-run state is reset so a reused instance does not merge objects left from a previous
        // run. LinkedHashMap keeps XML document order for merging and for locprop sections.
        this.application = null;
        this.rootTypeGroup = null;
        this.groups = new LinkedHashMap<String, UserGroup>( );
        this.roles = new LinkedHashMap<String, Role>( );

        try
        {
            // initialize is skipped only for -locprop without -extract. That is the one mode that
            // reads the XML and writes files without using the metadata server.
            if ( !this.locprop || this.extract )
            {
                initialize( );
            }
            if ( this.extract )
            {
                loadFromMetadata( );
                // With -extract and -locprop, the XML is written first and the locprop file name
                // is then derived from the same sourceXML path.
                generateXML( );
                if ( this.locprop )
                {
                    generateLocProps( );
                }
            }
            else
            {
                loadSourceXML( );

                if ( this.locprop )
                {
                    generateLocProps( );
                }
                else
                {
                    if ( this.localize )
                    {
                        // Localized values are applied to the model before the merge, so they are
                        // what gets written to the server.
                        localize( );
                    }
                    mergeMetadata( );
                }
            }
        }
        catch ( Exception e )
        {
            // Any failure raises the return code to at least 8 but keeps a higher code already
            // declared, such as 9 or 10, and then rethrows.
            if ( this.returnCode < ERROR )
            {
                this.returnCode = ERROR;
            }
            throw e;
        }
        finally
        {
            // terminate runs after success and failure alike, including when initialize was
            // skipped.
            terminate( );
        }
        return this.returnCode;
    }

    /**
     * The main method for the application metadata utility. For help documenting command
     * line arguments, see {@link #getCommandLineOptions(boolean)}.
     * 
     * @param args standard command line parameters.
     */
    public static void main( String[] args )
    {
        ApplicationMetadataUtility util = new ApplicationMetadataUtility( );
        util.executeBatch( args );
    }

    // ============================ Construction of metadata model =====================

    /**
     * Returns the collection of roles defined by the XML.
     */
    Map<String, Role> getRoles( )
    {
        return this.roles;
    }

    /**
     * Returns the collection of UserGroups defined by the XML.
     */
    Map<String, UserGroup> getGroups( )
    {
        return this.groups;
    }

    /**
     * Load the model definitions from the source XML (or URL).
     * 
     * @throws AppMetaException
     */
    private void loadSourceXML( ) throws AppMetaException
    {
        try
        {
            // Input the Xml as a path of a file or as a URL.
            if ( this.sourceXML != null )
            {
                // A path takes precedence over a URL. If neither is set, the stream from
                // setSourceXMLStream is used as given.
                this.sourceXMLStream = new FileInputStream( this.sourceXML );
            }
            else if ( this.sourceXMLURL != null )
            {
                this.sourceXMLStream = this.sourceXMLURL.openStream( );
            }

            // Namespace aware implies we need to do some validation on the root element.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );
            // Namespace awareness is required; without it getNamespaceURI on the root returns
            // null, and every document would be validated against appmeta.xsd.
            dbf.setNamespaceAware( true );
            // External general and parameter entities are not resolved, so parsing never reads
            // content referenced from outside the document.
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$

            DocumentBuilder docBuilder = dbf.newDocumentBuilder( );
            this.sourceDocument = docBuilder.parse( this.sourceXMLStream );

            Element root = this.sourceDocument.getDocumentElement( );
            // Validation happens before any model object is built, so an invalid document fails
            // without creating an application, roles or groups.
            validateSourceDocument( root );

            // Grab elements in the order found.
            NodeList nodes = root.getChildNodes( );
            // Only element children of the root are used; text and comments are ignored. A later
            // Application element replaces an earlier one. A Role or UserGroup with a name already
            // seen replaces the earlier entry but keeps its original position in the map.
            for ( int i = 0; i < nodes.getLength( ); i++ )
            {
                Node node = nodes.item( i );
                if ( node.getNodeType( ) == Node.ELEMENT_NODE )
                {
                    Element element = ( Element ) node;
                    String tagName = element.getTagName( );
                    if ( tagName.equals( "Application" ) ) //$NON-NLS-1$
                    {
                        this.application = Application.create( this );
                        this.application.loadFromXML( element );
                    }
                    else if ( tagName.equals( "Role" ) ) //$NON-NLS-1$
                    {
                        Role role = Role.create( element, this );
                        this.roles.put( role.getName( ), role );
                    }
                    else if ( tagName.equals( "UserGroup" ) ) //$NON-NLS-1$
                    {
                        UserGroup group = UserGroup.create( element, this );
                        this.groups.put( group.getName( ), group );
                    }
                    else if ( tagName.equals( "TypeGroup" ) ) //$NON-NLS-1$
                    {
                        // The root type group is created only when the first type element appears.
                        // It stays null for documents without types, and later steps check for
                        // that.
                        if ( this.rootTypeGroup == null )
                        {
                            this.rootTypeGroup = TypeGroup.createRootTypeGroup( this );
                        }
                        TypeGroup.create( element, this.rootTypeGroup );
                    }
                    else if ( tagName.equals( "TypeDefinition" ) ) //$NON-NLS-1$
                    {
                        if ( this.rootTypeGroup == null )
                        {
                            this.rootTypeGroup = TypeGroup.createRootTypeGroup( this );
                        }
                        TypeDefinition.create( element, this.rootTypeGroup );
                    }
                }
            }

            if ( this.sourceXML != null )
            {
                this.logger.info( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.LoadedXML.fmt.log", this.sourceXML ) ); //$NON-NLS-1$
            }
            else if ( this.sourceXMLURL != null )
            {
                this.logger.info( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.LoadedXML.fmt.log", this.sourceXMLURL.toString( ) ) ); //$NON-NLS-1$
            }
            else
            {
                this.logger.info( RB.getStringResource( "ApplicationMetadataUtility.LoadedXMLStream.log" ) ); //$NON-NLS-1$
            }

            if ( this.application != null )
            {
                String productName = this.application.getProductName( );
                // An empty product name falls back to the application name in the log message.
                if ( productName.length( ) == 0 )
                {
                    productName = this.application.getName( );
                }
                this.logger.info( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.Product.fmt.log", productName ) ); //$NON-NLS-1$                
            }
        }
        // Just assume all exceptions are errors.
        catch ( ParserConfigurationException e )
        {
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.ParseSourceError.txt" ), e );
        }
        catch ( IOException e )
        {
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.SourceXMLError.txt" ), e );
        }
        catch ( SAXException e )
        {
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.ParseSourceError.txt" ), e );
        }
        finally
        {
            // The stream is closed and cleared even after a failure. A stream given through
            // setSourceXMLStream can therefore be read by only one execution.
            if ( this.sourceXMLStream != null )
            {
                try
                {
                    this.sourceXMLStream.close( );
                    this.sourceXMLStream = null;
                }
                catch ( IOException e )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Determines which XSD should be used, and validates against that XSD.
     * 
     * @param root the root element of the document to be used.
     * @throws AppMetaException in case of failure.
     * @throws IOException in case of IO failures.
     * @throws SAXException in case of failures to validate.
     */
    private void validateSourceDocument( Element root ) throws AppMetaException, IOException, SAXException
    {
        // Don't validate on the IBM java distribution.
        String vendor = System.getProperty( "java.vendor", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Validation is skipped entirely when the java.vendor property starts with the prefix
        // tested here. In that case the document is read without any schema check.
        if ( vendor.startsWith( "IBM" ) )
        {
            return;
        }

        String xmlns = root.getNamespaceURI( );
        String schemaName = null;
        // A document with no namespace is validated against the older appmeta.xsd.
        if ( xmlns == null || xmlns.length( ) == 0 )
        {
            schemaName = "appmeta.xsd";
        }
        else
        {
            if ( !xmlns.startsWith( XML_NAMESPACE_PREFIX ) )
            {
                throw new AppMetaException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidXMLNamespace.fmt.log", xmlns ) ); //$NON-NLS-1$
            }
            // The schema name is derived from the version suffix of the namespace.
            String version = xmlns.substring( XML_NAMESPACE_PREFIX.length( ) );
            schemaName = "ApplicationMetadata" + version + ".xsd"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The schema is looked up as a class resource next to this class. A namespace version with
        // no matching .xsd resource is reported as an unsupported namespace.
        URL schemaUrl = ApplicationMetadataUtility.class.getResource( schemaName );
        if ( schemaUrl == null )
        {
            throw new AppMetaException( Message.format( RB.getResources( ),
                    "ApplicationMetadataUtility.UnsupportedXMLNamespace.fmt.log", xmlns ) ); //$NON-NLS-1$
        }
        SchemaFactory factory = SchemaFactory.newInstance( "http://www.w3.org/2001/XMLSchema" ); //$NON-NLS-1$
        Schema xmlSchema = factory.newSchema( schemaUrl );
        Validator validator = xmlSchema.newValidator( );
        try
        {
            validator.validate( new DOMSource( this.sourceDocument ) );
        }
        catch ( SAXException e )
        {
            // Only for documents without a namespace, an extra hint is logged before the parse
            // error is thrown.
            if ( xmlns == null || xmlns.length( ) == 0 )
            {
                this.logger.info( RB.getStringResource( "ApplicationMetadataUtility.MissingXMLSchema.log" ) ); //$NON-NLS-1$
            }
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.ParseSourceError.txt" ), e );
        }
    }

    /**
     * Generate the locprop files for this application, based on the contents of the XML
     * document describing or defining the application.
     * 
     * @throws IOException in case of an output file failure.
     */
    private void generateLocProps( ) throws IOException
    {
        // A source given as a URL or stream, or an extract written to a stream, has no file beside
        // which to write the locprop file.
        if ( this.sourceXML == null )
        {
            return;
        }

        SectionedPropertyList resources = new SectionedPropertyList( );

        // Provide a "no name" section.
        PropertyList header = new PropertyList( );
        header.addComment( "Generated by " + ApplicationMetadataUtility.class.getSimpleName( ) ); //$NON-NLS-1$
        header.addProperty( "Created", DateFormat.getDateTimeInstance( ).format( new Date( ) ) ); //$NON-NLS-1$
        // The unnamed header section is added first so it comes before all metadata sections in
        // the file.
        resources.addSection( "", header ); //$NON-NLS-1$

        // Create sections corresponding to metadata in this document.
        if ( this.application != null )
        {
            // Section names must match the names looked up in localize() ("Application", "Role: ",
            // "UserGroup: ", "TypeGroup: ", "Type: "). Changing a prefix in only one place makes
            // localize() miss the section.
            resources.addSection( "Application", this.application.getLocalizableProperties( ) ); //$NON-NLS-1$
        }
        for ( String name : this.roles.keySet( ) )
        {
            resources.addSection(
                    "Role: " + name, this.roles.get( name ).getLocalizableProperties( ) ); //$NON-NLS-1$
        }
        for ( String name : this.groups.keySet( ) )
        {
            resources.addSection(
                    "UserGroup: " + name, this.groups.get( name ).getLocalizableProperties( ) ); //$NON-NLS-1$
        }
        if ( this.rootTypeGroup != null )
        {
            for ( TypeGroup group : this.rootTypeGroup.getGroups( ) )
            {
                String sectionName = "TypeGroup: " + group.getPath( ); //$NON-NLS-1$ 
                resources.addSection( sectionName, group.getLocalizableProperties( ) );
            }
            for ( TypeDefinition typeDef : this.rootTypeGroup.getDefinitions( ) )
            {
                String sectionName = "Type: " + typeDef.getTypeName( ); //$NON-NLS-1$ 
                resources.addSection( sectionName, typeDef.getLocalizableProperties( ) );
            }
        }

        // create a locprop file, based on the file where the XML is from.
        String locpropFileName;
        // A dot at index 0, or no dot at all, appends the extension: ".app" gives ".app.locprop".
        // Otherwise the last extension is replaced: "app.xml" gives "app.locprop". localize()
        // derives its base name the same way.
        int extOffset = sourceXML.lastIndexOf( '.' );
        if ( extOffset <= 0 )
        {
            locpropFileName = sourceXML + ".locprop"; //$NON-NLS-1$
        }
        else
        {
            locpropFileName = sourceXML.substring( 0, extOffset ) + ".locprop"; //$NON-NLS-1$
        }

        Writer locpropFileWriter = new FileWriter( locpropFileName );
        try
        {
            resources.save( locpropFileWriter );
        }
        finally
        {
            locpropFileWriter.close( );
        }

        this.logger.info( Message.format( RB.getResources( ),
                "ApplicationMetadataUtility.GeneratedLocprop.fmt.log", locpropFileName ) ); //$NON-NLS-1$
    }

    /**
     * Read supporting locale information for the given properties, and apply them to the
     * correct objects.
     * 
     * @throws IOException in case of failures to read necessary properties.
     */
    private void localize( ) throws IOException
    {
        // Same extension searching as generateLocProps( ) -- maybe this should be
        // consolidated?
        Map<Locale, SectionedPropertyMap> allProperties;
        if ( this.sourceXML != null )
        {
            String baseFileName;
            // Same base-name rule as generateLocProps: "app.xml" gives base "app", so files
            // generated from an XML are found again for it.
            int extOffset = this.sourceXML.lastIndexOf( '.' );
            if ( extOffset <= 0 )
            {
                baseFileName = this.sourceXML;
            }
            else
            {
                baseFileName = this.sourceXML.substring( 0, extOffset );
            }
            File baseFile = new File( baseFileName );
            allProperties = LocalizationUtil.getMultiLocaleProperties( this.logger, baseFile );
        }
        else if ( this.sourceXMLURL != null )
        {
            allProperties = LocalizationUtil.getMultiLocalePropertiesFromURL( this.logger, this.sourceXMLURL );
        }
        else
        {
            // No properties are available when the XML comes from a stream.
            allProperties = new HashMap<Locale, SectionedPropertyMap>( );
        }

        Locale defaultLocale = LocalizationUtil.getDefaultLocale( allProperties.keySet( ) );
        if ( defaultLocale != null )
        {
            this.logger.info( Message.format( RB.getResources( ),
                    "ApplicationMetadataUtility.DefaultLocale.fmt.log", defaultLocale.toString( ) ) ); //$NON-NLS-1$
        }
        else
        {
            this.logger.info( Message.format( RB.getResources( ),
                    "ApplicationMetadataUtility.NoDefaultLocale.fmt.log", Locale.getDefault( ).toString( ) ) ); //$NON-NLS-1$
        }
        // When no default locale is found, this lookup yields no properties. Roles, groups and
        // types are then left unchanged, while every locale found is still applied to the
        // application as a non-default locale.
        SectionedPropertyMap defaultLocaleProperties = allProperties.get( defaultLocale );

        if ( this.application != null )
        {
            this.application.beginLocalization( );
            if ( defaultLocaleProperties != null )
            {
                if ( defaultLocaleProperties.containsSection( "Application" ) ) //$NON-NLS-1$
                {
                    this.application.setLocalizableProperties(
                            defaultLocaleProperties.getSection( "Application" ) ); //$NON-NLS-1$
                }
                else
                {
                    this.logger.warn( RB.getStringResource( "ApplicationMetadataUtility.MissingApplicationLocProp.log" ) ); //$NON-NLS-1$
                }
            }
            // Non-default locales are applied only to the application. Roles, groups and types
            // receive only default-locale values.
            for ( Locale locale : allProperties.keySet( ) )
            {
                if ( locale != defaultLocale )
                {
                    SectionedPropertyMap localeProperties = allProperties.get( locale );
                    if ( localeProperties.containsSection( "Application" ) ) //$NON-NLS-1$
                    {
                        this.application.setLocalizableProperties( locale,
                                localeProperties.getSection( "Application" ) ); //$NON-NLS-1$
                    }
                }
            }
            this.application.endLocalization( );
        }

        // A missing section only logs a warning; the return code is not raised.
        if ( defaultLocaleProperties != null )
        {
            for ( String name : this.roles.keySet( ) )
            {
                String sectionName = "Role: " + name; //$NON-NLS-1$
                if ( defaultLocaleProperties.containsSection( sectionName ) )
                {
                    this.roles.get( name ).setLocalizableProperties( defaultLocaleProperties.getSection( sectionName ) );
                }
                else
                {
                    this.logger.warn( Message.format( RB.getResources( ),
                            "ApplicationMetadataUtility.MissingRoleLocProp.fmt.log", name ) ); //$NON-NLS-1$
                }
            }
            for ( String name : this.groups.keySet( ) )
            {
                String sectionName = "UserGroup: " + name; //$NON-NLS-1$
                if ( defaultLocaleProperties.containsSection( sectionName ) )
                {
                    this.groups.get( name ).setLocalizableProperties( defaultLocaleProperties.getSection( sectionName ) );
                }
                else
                {
                    this.logger.warn( Message.format( RB.getResources( ),
                            "ApplicationMetadataUtility.MissingUserGroupLocProp.fmt.log", name ) ); //$NON-NLS-1$
                }
            }
            if ( this.rootTypeGroup != null )
            {
                for ( TypeGroup group : this.rootTypeGroup.getGroups( ) )
                {
                    String sectionName = "TypeGroup: " + group.getPath( ); //$NON-NLS-1$
                    if ( defaultLocaleProperties.containsSection( sectionName ) )
                    {
                        group.setLocalizableProperties( defaultLocaleProperties.getSection( sectionName ) );
                    }
                    else
                    {
                        this.logger.warn( Message.format( RB.getResources( ),
                                "ApplicationMetadataUtility.MissingLocProp.fmt.log", sectionName ) ); //$NON-NLS-1$
                    }
                }
                for ( TypeDefinition typeDef : this.rootTypeGroup.getDefinitions( ) )
                {
                    String sectionName = "Type: " + typeDef.getTypeName( ); //$NON-NLS-1$
                    if ( defaultLocaleProperties.containsSection( sectionName ) )
                    {
                        typeDef.setLocalizableProperties( defaultLocaleProperties.getSection( sectionName ) );
                    }
                    else
                    {
                        this.logger.warn( Message.format( RB.getResources( ),
                                "ApplicationMetadataUtility.MissingLocProp.fmt.log", sectionName ) ); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Update the metadata using the rules for this utility--a merge rather than a delete,
     * replace, or create.
     * 
     * @throws Exception in case of any failure.
     */
    @SuppressWarnings( "nls" )
    private void mergeMetadata( ) throws Exception
    {
        // Collect the changes in a child server before writing them.
        OMIChildServer childServer = ( OMIChildServer ) this.metadataServer.newChild( true );
        try
        {
            MdObjectStore store = childServer.getObjectStore( );

            if ( this.application != null )
            {
                // Without an application ID the XML application is created as new. With one, the
                // existing application with that ID is updated.
                if ( this.applicationId == null )
                {
                    this.application.createNewApplication( childServer );
                }
                else
                {
                    this.application.updateExistingApplication( childServer );
                }
            }
            else if ( this.applicationId != null || this.applicationName != null )
            {
                this.application = Application.create( this );
                this.application.loadFromMetadata( childServer );
            }

            // User groups are merged before roles, and each kind in XML document order because the
            // maps are LinkedHashMaps.
            for ( String name : this.groups.keySet( ) )
            {
                UserGroup group = this.groups.get( name );
                group.mergeToMetadata( store );
                group.addExternalReferences( );
            }
            for ( String name : this.roles.keySet( ) )
            {
                Role role = this.roles.get( name );
                role.mergeToMetadata( store );
                role.addExternalReferences( );
            }
            if ( this.rootTypeGroup != null )
            {
                this.rootTypeGroup.mergeToMetadata( childServer );
            }

            // Only flush when there are changes.
            boolean newCapabilities = this.application != null
                    && this.application.getCapabilityCategories( ) != null
                    && this.application.getCapabilityCategories( ).getJomaObject( ).isNewObject( );
            // The counts are taken before the flush. They are what the Updated, Deleted and
            // WouldBeUpdated messages report.
            int changed = store.getChangedObjects( ).size( );
            int deleted = store.getDeletedObjects( ).size( );
            // With noExecute, nothing is flushed and no security change is made; only the counts that
            // would have been written are logged.
            if ( !this.noExecute )
            {
                if ( changed > 0 || deleted > 0 )
                {
                    childServer.flush( );
                    this.logger.info( Message.format( RB.getResources( ),
                            "ApplicationMetadataUtility.Updated.fmt.log", changed ) ); //$NON-NLS-1$
                    if ( deleted > 0 )
                    {
                        this.logger.info( Message.format( RB.getResources( ), //$NON-NLS-1$
                                "ApplicationMetadataUtility.Deleted.fmt.log", deleted ) ); //$NON-NLS-1$
                    }
                }
                else
                {
                    this.logger.info( RB.getStringResource( "ApplicationMetadataUtility.NoUpdates.log" ) );
                }
                // Public execute is denied only for capability categories created by this run, and
                // only after the flush has written them.
                if ( newCapabilities )
                {
                    MdOMRConnection connection = ( ( OMIServer ) this.metadataServer ).getMdFactory( ).getConnection( );
                    ISecurityAdmin iSecAdmin = connection.MakeISecurityAdminConnection( connection.getCMRHandle( ) );
                    this.application.getCapabilityCategories( ).denyPublicExecute( iSecAdmin );
                }
            }
            else
            {
                this.logger.info( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.WouldBeUpdated.fmt.log", changed, deleted ) ); //$NON-NLS-1$
            }

            // This runs whether or not noExecute is set. It runs after the flush so that roles and
            // capabilities written above exist when the grants are made.
            grantCapabilitiesToRoles( );

            // If a create was being done, make sure to provide the application ID.
            if ( this.application != null && this.applicationId == null )
            {
                // After a create, the ID of the new application is kept in applicationId. A second
                // execute on the same instance therefore takes the update path rather than creating
                // another application.
                this.applicationId = this.application.getJomaObject( ).getId( );
                this.logger.info( "Application SoftwareComponent: " + this.applicationId );
            }
        }
        finally
        {
            // Disconnect and clean up the child server, also when the merge failed.
            childServer.close( );
        }
    }

    /**
     * Grant the capabilities to the roles.
     * 
     * @throws MdException in case of failure.
     * @throws ServiceException in case of failure.
     */
    @SuppressWarnings( "nls" )
    private void grantCapabilitiesToRoles( ) throws MdException, ServiceException
    {
        // For the capability/action definitions, we have to use an ISecurityAdmin object.
        ISecurityAdmin iSecAdmin;
        try
        {
            MdOMRConnection connection = ( ( OMIServer ) this.metadataServer ).getMdFactory( ).getConnection( );
            iSecAdmin = connection.MakeISecurityAdminConnection( connection.getCMRHandle( ) );
        }
        catch ( RemoteException e )
        {
            // RemoteException is not declared by this method, so it is rethrown unchecked.
            throw new UndeclaredThrowableException( e );
        }

        for ( String name : this.roles.keySet( ) )
        {
            // Each role grants against the current application, which is null when neither the XML
            // nor the options identified one.
            this.roles.get( name ).grantCapabilities( iSecAdmin, this.application );
        }
    }

    /**
     * Extract the application from the metadata server, and create the corresponding XML
     * document root.
     * 
     * @throws AppMetaException
     * @throws MissingOptionException
     * @throws MdException
     * @throws ServiceException
     * @throws IllegalStateException
     */
    void loadFromMetadata( ) throws AppMetaException, MissingOptionException, MdException, ServiceException,
            IllegalStateException
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );
            DocumentBuilder docBuilder = dbf.newDocumentBuilder( );

            this.sourceDocument = docBuilder.newDocument( );
            // The namespace is written as a plain xmlns attribute so the serialized file carries
            // CURRENT_XML_NAMESPACE. When that file is loaded again, it is validated against the
            // matching schema.
            Element root = this.sourceDocument.createElement( "ApplicationMetadata" ); //$NON-NLS-1$
            root.setAttribute( "xmlns", CURRENT_XML_NAMESPACE ); //$NON-NLS-1$
            this.sourceDocument.appendChild( root );

            this.application = Application.create( this );
            // Extraction reads from the metadata server directly; no child server is used because
            // nothing is written.
            this.application.loadFromMetadata( this.metadataServer );

            this.logger.info( Message.format( RB.getResources( ), "ApplicationMetadataUtility.Product.fmt.log", //$NON-NLS-1$
                    this.application.getProductName( ) ) );
        }
        // Just assume all exceptions are errors.
        catch ( ParserConfigurationException e )
        {
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.ParseSourceError.txt" ), e );
        }
    }

    /**
     * Generate the XML document from the Document node collected during or after metadata
     * extraction.
     * 
     * @throws AppMetaException
     */
    void generateXML( ) throws AppMetaException
    {
        OutputStream stream = null;
        try
        {
            // A stream set by setExtractXMLStream takes precedence; otherwise the file at
            // sourceXML is created or overwritten. Either way the stream is closed in the finally
            // block.
            if ( this.extractXMLStream != null )
            {
                stream = this.extractXMLStream;
            }
            else
            {
                stream = new FileOutputStream( this.sourceXML );
            }

            TransformerFactory factory = TransformerFactory.newInstance( );
            Transformer transformer = factory.newTransformer( );
            transformer.setOutputProperty( OutputKeys.METHOD, "xml" ); //$NON-NLS-1$
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" ); //$NON-NLS-1$
            transformer.setOutputProperty( OutputKeys.STANDALONE, "no" ); //$NON-NLS-1$
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" ); //$NON-NLS-1$
            // Indentation of 2 spaces per level is requested through the transformer's
            // indent-amount output property.
            transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" ); //$NON-NLS-1$ //$NON-NLS-2$

            Source source = new DOMSource( this.sourceDocument );
            Result result = new StreamResult( stream );

            transformer.transform( source, result );
            if ( this.sourceXML != null )
            {
                this.logger.info( Message.format( RB.getResources( ), "ApplicationMetadataUtility.CreatedXML.fmt.log",
                        this.sourceXML ) );
            }
            else
            {
                this.logger.info( RB.getStringResource( "ApplicationMetadataUtility.CreatedXMLStream.log" ) );
            }
        }
        catch ( IOException e )
        {
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.SourceXMLError.txt" ), e );
        }
        catch ( TransformerException e )
        {
            throw new AppMetaException( RB.getStringResource( "ApplicationMetadataUtility.SourceXMLError.txt" ), e );
        }
        finally
        {
            if ( stream != null )
            {
                try
                {
                    stream.close( );
                }
                catch ( IOException e )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Format a copy of a document node as an XML snippet, without whitespace-only text
     * nodes or namespaces.
     * 
     * @param node the node to represent.
     * @return the XML.
     * @throws TransformerFactoryConfigurationError in case of failures.
     * @throws TransformerException in case of failures.
     */
    String getEmbeddedXML( Node node ) throws TransformerFactoryConfigurationError, TransformerException
    {

        // Make a copy so we don't alter the XML document
        Node nodeCopy = node.cloneNode( true );

        // Remove whitespace, and remove the xmlns defined for the node.
        stripWhitespaceAndNamespace( nodeCopy );

        Transformer transformer = TransformerFactory.newInstance( ).newTransformer( );
        transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" ); //$NON-NLS-1$

        Source source = new DOMSource( nodeCopy );
        StringWriter writer = new StringWriter( );
        Result result = new StreamResult( writer );

        transformer.transform( source, result );
        return writer.toString( );
    }

    /**
     * Remove whitespace-only text nodes and the namespace from the given node and its
     * element descendants. Nodes with at most one child are left as they are.
     * 
     * @param node the node to strip.
     */
    void stripWhitespaceAndNamespace( Node node )
    {
        // "\\s*" also matches an empty string, so empty text nodes are removed along with
        // whitespace-only ones.
        Pattern whitespaceOnly = Pattern.compile( "\\s*" ); //$NON-NLS-1$
        if ( node.getNodeType( ) == Node.ELEMENT_NODE && node.getNamespaceURI( ) != null )
        {
            // Renaming with an empty namespace URI drops the element's namespace; attributes are
            // not renamed.
            node.getOwnerDocument( ).renameNode( node, "", node.getLocalName( ) );
        }
        NodeList list = node.getChildNodes( );
        // An element with zero or one child returns here unchanged. A lone whitespace text node is
        // therefore kept, so <a> </a> still serializes with its space.
        if ( list.getLength( ) <= 1 )
        {
            // Don't deal with simple text nodes.
            return;
        }

        for ( int i = 0; i < list.getLength( ); i++ )
        {
            Node child = list.item( i );
            if ( child.getNodeType( ) == Node.TEXT_NODE )
            {
                Matcher m = whitespaceOnly.matcher( child.getTextContent( ) );
                if ( m.matches( ) )
                {
                    // The NodeList is live, so removing a child shifts the later children down by
                    // one. Decrementing i makes the loop look at the node that moved into this
                    // slot instead of skipping it.
                    node.removeChild( child );
                    i--;
                }
            }
            else if ( child.getNodeType( ) == Node.ELEMENT_NODE )
            {
                stripWhitespaceAndNamespace( child );
            }
        }
    }

    /**
     * Remove the XML namespace from the given element and its element descendants.
     * 
     * @param element to remove.
     */
    void stripNamespace( Element element )
    {
        if ( element.getNamespaceURI( ) != null )
        {
            element.getOwnerDocument( ).renameNode( element, "", element.getLocalName( ) );
        }
        NodeList list = element.getChildNodes( );
        for ( int i = 0; i < list.getLength( ); i++ )
        {
            Node child = list.item( i );
            if ( child.getNodeType( ) == Node.ELEMENT_NODE )
            {
                stripNamespace( ( Element ) child );
            }
        }
    }

    /**
     * This method creates a folder, given a folder path. No folder is created if the
     * folder already exists. Missing parent folders are created as well. The folder path
     * must start with the root path ("/").
     * 
     * @param server the metadata server
     * @param folderPath the folder path
     * @return the newly created folder, or perhaps one that already exists.
     * @throws ServiceException
     */
    @SuppressWarnings( "nls" )
    FolderInterface makeFolder( MetadataServerInterface server, String folderPath ) throws ServiceException
    {
        try
        {
            // Check if the folder already exists.
            FolderInterface rootFolder = server.getRootFolder( );
            // The folder path is resolved relative to the root folder's path URL.
            PathUrl folderUrl = new PathUrl( rootFolder.getPathUrl( ), folderPath );
            folderUrl.setType( "Folder" );
            FolderInterface folder = ( FolderInterface ) server.getObjectByPath( folderUrl );
            if ( folder != null )
            {
                return folder;
            }

            // Split the folder into the parent folder URL and the new folder name.
            Pattern pattern = Pattern.compile( "^(/(.*?/)*)([^/]+)/?$" );
            Matcher matcher = pattern.matcher( folderPath );
            if ( matcher.matches( ) )
            {
                String parentFolderPath = matcher.group( 1 );
                String folderName = matcher.group( 3 );

                // Retrieve the parent folder.
                PathUrl parentFolderUrl = new PathUrl( rootFolder.getPathUrl( ), parentFolderPath );
                FolderInterface parentFolder = ( FolderInterface ) server.getObjectByPath( parentFolderUrl );
                if ( parentFolder == null )
                {
                    // A missing parent is created first by recursion, so ancestors are made from
                    // the top down.
                    parentFolder = makeFolder( server, parentFolderPath );
                }

                // Create the new folder.
                folder = parentFolder.makeSubfolder( folderName );
                // makeSubfolder may return null. Creation is logged only for a real folder, and
                // null is passed on to the caller.
                if ( folder != null )
                {
                    this.logger.info( Message.format( RB.getResources( ),
                            "ApplicationMetadataUtility.FolderCreated.fmt.log", folderPath ) );
                }
                return folder;
            }
            else
            {
                throw new IllegalArgumentException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidFolderPath.fmt.log", folderPath ) );
            }
        }
        catch ( RemoteException e )
        {
            throw new UndeclaredThrowableException( e );
        }
    }

    /**
     * Access the metadata server.
     * 
     * @return the metadata server when connected, or null when not connected.
     */
    MetadataServerInterface getMetadataServer( )
    {
        return this.metadataServer;
    }

    /**
     * Declare a warning condition
     */
    void declareWarning( )
    {
        // Return codes only escalate: 4 for a warning, 8 for an error. A higher code already set,
        // such as 9 or 10, is never lowered by these two methods.
        if ( this.returnCode < WARNING )
        {
            this.returnCode = WARNING;
        }
    }

    /**
     * Declare an error condition.
     */
    void declareError( )
    {
        if ( this.returnCode < ERROR )
        {
            this.returnCode = ERROR;
        }
    }

    /**
     * Declare a return code error condition.
     * 
     * @param returnCode The error code
     */
    void declareError( int returnCode )
    {
        // Any code is accepted only while the current code is below 8. For example, 0 then
        // declareError(10) gives 10, and a later declareError() leaves it at 10. If declareError()
        // runs first, the code becomes 8 and a later declareError(10) is ignored.
        if ( this.returnCode < ERROR )
        {
            this.returnCode = returnCode;
        }
    }

    /**
     * Get the non-blank command line arguments that can be used to determine the input
     * XML. Blank arguments, which can result from malformed quoting in scripts, are
     * removed.
     * 
     * @return the non-blank arguments, possibly empty.
     */
    String[] getNonblankArgs( )
    {
        // Two passes: the first counts the non-blank arguments so the result array has exactly
        // that size, and the second copies them. Null and empty arguments are dropped, but " " is
        // kept. For example, {"", "app.xml"} gives {"app.xml"}.
        int nargs = 0;
        String[] args = this.commandLine.getArgs( );
        for ( int i = 0; i < args.length; i++ )
        {
            if ( args[i] != null && args[i].length( ) > 0 )
            {
                nargs++;
            }
        }
        String[] newArgs = new String[nargs];
        nargs = 0;
        for ( int i = 0; i < args.length; i++ )
        {
            if ( args[i] != null && args[i].length( ) > 0 )
            {
                newArgs[nargs++] = args[i];
            }
        }
        return newArgs;
    }

    /**
     * Return a list of command line arguments supported by the utility. The options of the
     * base utility are included, followed by the options specific to this utility.
     * 
     * @see Options
     * 
     * @return Command line options to be used by the utility.
     */
    @SuppressWarnings( "nls" )
    @Override
    protected Options getCommandLineOptions( boolean forHelpText )
    {
        Options options = super.getCommandLineOptions( forHelpText );
        Option option;

        option = new Option( OPTION_APPLICATIONID, true,
                RB.getStringResource( "ApplicationMetadataUtility.ApplicationId.Desc.txt" ) ); //$NON-NLS-1$
        option.setArgName( RB.getStringResource( "ApplicationMetadataUtility.ApplicationId.ArgName.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        option = new Option( OPTION_APPLICATIONNAME, true,
                RB.getStringResource( "ApplicationMetadataUtility.ApplicationName.Desc.txt" ) ); //$NON-NLS-1$
        option.setArgName( RB.getStringResource( "ApplicationMetadataUtility.ApplicationName.ArgName.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        option = new Option( OPTION_FOLDER, true,
                RB.getStringResource( "ApplicationMetadataUtility.Folder.Desc.txt" ) );
        option.setArgName( RB.getStringResource( "ApplicationMetadataUtility.Folder.ArgName.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        option = new Option( OPTION_LOCALIZE, RB.getStringResource( "ApplicationMetadataUtility.Localize.Desc.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        option = new Option( OPTION_LOCPROP, RB.getStringResource( "ApplicationMetadataUtility.Locprop.Desc.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        option = new Option( OPTION_NOEXECUTE, RB.getStringResource( "ApplicationMetadataUtility.Noexecute.Desc.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        option = new Option( OPTION_EXTRACT, RB.getStringResource( "ApplicationMetadataUtility.Extract.Desc.txt" ) ); //$NON-NLS-1$
        options.addOption( option );

        return options;
    }

    /**
     * Parse the command line arguments provided. If parsing fails, a ParseException is
     * thrown.
     * 
     * @throws ParseException in case of general failure.
     * @throws MissingOptionException in case a required option is missing.
     */
    @SuppressWarnings( "nls" )
    @Override
    protected boolean parse( String args[] ) throws ParseException, MissingOptionException
    {
        if ( !super.parse( args ) )
        {
            // The base parser already rejected the arguments or handled them fully; none of this
            // utility's options are read.
            return false;
        }
        // Note: references for all the objects here should already be set (at least to
        // null)!

        if ( this.commandLine.hasOption( OPTION_APPLICATIONID ) )
        {
            this.setApplicationId( this.commandLine.getOptionValue( OPTION_APPLICATIONID ) );
            // The check runs after setApplicationId, so the field already holds the rejected value
            // when the exception is thrown. The accepted form is 8 letters or digits, a dot, then
            // 8 more, for example "A1B2C3D4.E5F6G7H8".
            if ( Pattern.matches( "\\p{Alnum}{8}\\.\\p{Alnum}{8}", this.applicationId ) == false )
            {
                throw new ParseException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidApplicationId.fmt.txt", applicationId ) ); //$NON-NLS-1$
            }
        }
        if ( this.commandLine.hasOption( OPTION_APPLICATIONNAME ) )
        {
            this.setApplicationName( this.commandLine.getOptionValue( OPTION_APPLICATIONNAME ) );
        }
        if ( this.commandLine.hasOption( OPTION_FOLDER ) )
        {
            this.setFolder( this.commandLine.getOptionValue( OPTION_FOLDER ) );
        }

        // The four flags are always set from the command line, replacing earlier setter values.
        // ID, name and folder change only when their option is present.
        this.setLocalize( this.commandLine.hasOption( OPTION_LOCALIZE ) );
        this.setLocprop( this.commandLine.hasOption( OPTION_LOCPROP ) );
        this.setNoExecute( this.commandLine.hasOption( OPTION_NOEXECUTE ) );
        this.setExtract( this.commandLine.hasOption( OPTION_EXTRACT ) );

        // Validate against conflicting options.

        if ( this.locprop )
        {
            if ( this.localize )
            {
                throw new ParseException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidOptionCombo.fmt.txt", OPTION_LOCPROP, OPTION_LOCALIZE ) ); //$NON-NLS-1$
            }
            if ( this.applicationId != null )
            {
                throw new ParseException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidOptionCombo.fmt.txt", OPTION_LOCPROP, OPTION_APPLICATIONID ) ); //$NON-NLS-1$
            }
        }
        if ( this.extract )
        {
            if ( this.localize )
            {
                throw new ParseException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidOptionCombo.fmt.txt", OPTION_EXTRACT, OPTION_LOCALIZE ) ); //$NON-NLS-1$
            }
            if ( this.noExecute )
            {
                throw new ParseException( Message.format( RB.getResources( ),
                        "ApplicationMetadataUtility.InvalidOptionCombo.fmt.txt", OPTION_EXTRACT, OPTION_NOEXECUTE ) ); //$NON-NLS-1$
            }
        }

        // Check for the remaining arguments -- pick out the filename which is required.
        String[] files = getNonblankArgs( );
        // Exactly one non-blank positional argument is required; getNonblankArgs never returns
        // null.
        if ( files != null && files.length != 0 )
        {
            if ( files.length > 1 )
            {
                throw new ParseException( RB.getStringResource( "ApplicationMetadataUtility.TooManySourceFiles.txt" ) ); //$NON-NLS-1$
            }
            // This also clears any source URL or input stream set earlier.
            this.setSourceXML( files[0] );
        }
        else
        {
            throw new ParseException( RB.getStringResource( "ApplicationMetadataUtility.NoSourceFile.txt" ) ); //$NON-NLS-1$
        }

        return true;
    }

    /**
     * Helper method to display all of the utility-specific help text.
     */
    protected void displayHelp( )
    {
        displayHelp( new String[] { RB.getStringResource( "ApplicationMetadataUtility.HelpUsage.txt" ) } ); //$NON-NLS-1$
    }

    // ================= Method related to testing =============================

    /**
     * Reset the object's values, as they will otherwise be reused when the utility is
     * executed again, for example in tests.
     */
    @SuppressWarnings( "javadoc" )
    public void resetForTest( )
    {
        this.returnCode = SUCCESS;
        this.locprop = false;
        this.localize = false;
        this.noExecute = false;
        this.extract = false;
        this.applicationId = null;
        this.applicationName = null;
        this.sourceXML = null;
        this.sourceXMLURL = null;
        this.sourceXMLStream = null;
        this.extractXMLStream = null;
        this.sourceDocument = null;
        this.application = null;
        this.groups = null;
        this.roles = null;
        this.rootTypeGroup = null;
    }

}

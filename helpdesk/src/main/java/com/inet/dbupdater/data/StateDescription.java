package com.inet.dbupdater.data;

import com.inet.dbupdater.DBScanner;
import com.inet.dbupdater.UpdaterEventDispatcher;
import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.ModelMerger;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.Parser;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.xml.sax.SAXException;

/**
 * Contains all descriptions that are necessary to retrieve all needed data to modify the database.
 * The class will hold information about the source database, the target XML model or a direct connection to the target database itself.
 *
 */
public class StateDescription
{
    /**
     * Result of initialize or setModel, replaced by the merged tree in mergeForMigration. getModel
     * refuses to return it until initialized is set.
     */
    private Node model;

    private DBConnection connection;

    private DatabaseInfos connectionInfo;

    private SupplierWithIOException<InputStream> sourceSupplier;

    /**
     * Extra XML models merged in the order they were added. Only filled through addSourceSupplier,
     * which requires a primary source.
     */
    private List<SupplierWithIOException<InputStream>> srcStatesToMerge = new ArrayList<>();

    /**
     * Comma-separated names of tables whose rows are scanned along with the structure. Only used
     * when no source XML is set.
     */
    private String tableList;

    private boolean initialized;

    /**
     * May stay null until mergeForMigration derives it from the reference model or the connection.
     * It is passed to every Parser that parse creates.
     */
    private String targetDBMS;

    private final static Logger logger = LogManager.getLogger( "DB Updater" );

    private UpdaterEventDispatcher dispatcher;

    /**
     * Create a new state description with a model file from the filesystem.
     *
     * @param sourceFile
     *            the file where the XML model is stored.
     * @param targetDBMS
     *            The name of the target database management system
     */
    public StateDescription( File sourceFile, String targetDBMS )
    {
        // The file is only opened when the supplier is called, so a missing file fails in
        // initialize or a merge, not here.
        this( new StreamProvider( sourceFile ), targetDBMS );
    }

    /**
     * Create a new state description with a model file supplied with a given Supplier.
     *
     * @param sourceSupplier
     *            a supplier that will give a Stream with the stored XML model.
     * @param targetDBMS
     *            The name of the target database management system
     */
    public StateDescription( SupplierWithIOException<InputStream> sourceSupplier, String targetDBMS )
    {
        this.sourceSupplier = sourceSupplier;
        this.targetDBMS = targetDBMS;
    }

    /**
     * Create a new state description with a connection to a target database.
     *
     * @param dbmsName
     *            The name off the database management system where the target database is located.
     * @param dbType
     *            the name of the jdbcDriver-class
     * @param dbUser
     *            the user of this database type
     * @param dbPwd
     *            the password of the user
     * @param dbUrl
     *            the url to a this database
     */
    public StateDescription( String dbmsName, String dbType, String dbUser, String dbPwd, String dbUrl )
    {
        // With a null URL no connection is created, and the state has neither a connection nor a
        // source.
        createConnection( dbmsName, dbType, dbUser, dbPwd, dbUrl, null, null );
    }

    /**
     * Create a new state description with a connection to a target database.
     *
     * @param databaseInfo
     *            the information all databases needed.
     */
    public StateDescription( DatabaseInfos databaseInfo )
    {
        connectionInfo = databaseInfo;
        connection = databaseInfo.getDBConnection();
    }

    /**
     * Create a new state description with a connection to a target database and a model file from the filesystem.
     *
     * @param databaseInfo
     *            the information to all databases needed.
     * @param sourceFile
     *            the file where the XML model is stored.
     */
    public StateDescription( DatabaseInfos databaseInfo, File sourceFile )
    {
        this( databaseInfo, new StreamProvider( sourceFile ) );
    }

    /**
     * Create a new state description with a connection to a target database and a model file supplied with a given Supplier.
     *
     * @param databaseInfo
     *            the information to all databases needed.
     * @param sourceSupplier
     *            a supplier that will give a Stream with the stored XML model.
     */
    public StateDescription( DatabaseInfos databaseInfo, SupplierWithIOException<InputStream> sourceSupplier )
    {
        connectionInfo = databaseInfo;
        connection = databaseInfo.getDBConnection();
        this.sourceSupplier = sourceSupplier;
    }

    /**
     * Create a new StateDescription providing a connection and a model file.
     *
     * @param dbmsName
     *            The name off the database management system where the target database is located.
     * @param dbType
     *            The name of the jdbcDriver-class.
     * @param jdbcUser
     *            the user of the dbmsName
     * @param jdbcPassword
     *            the password of the user
     * @param dbUrl
     *            the url to this database
     * @param sourceSupplier
     *            the supplier of type InputStream
     * @param targetDBMS
     *            The name of the target database management system
     * @param accountUser
     *            the user of the database
     * @param accountPassword
     *            the password of the user
     */
    public StateDescription( String dbmsName, String dbType, String jdbcUser, String jdbcPassword, String dbUrl,
                             SupplierWithIOException<InputStream> sourceSupplier, String targetDBMS, String accountUser,
                             String accountPassword )
    {
        createConnection( dbmsName, dbType, jdbcUser, jdbcPassword, dbUrl, accountUser, accountPassword );
        this.sourceSupplier = sourceSupplier;
        this.targetDBMS = targetDBMS;
    }

    /**
     * Only describes the connection; nothing is opened here. A null URL leaves connection null, so
     * initialize skips the database part.
     */
    private void createConnection( String dbmsName, String dbType, String jdbcUser, String jdbcPassword, String dbUrl,
                                   String accountUser, String accountPassword )
    {
        if( dbUrl != null )
        {
            connection = new DBConnection();
            connection.setJdbcDriverClass( dbType );
            connection.setJdbcUrl( dbUrl );
            connection.setJdbcUser( jdbcUser );
            connection.setJdbcPassword( jdbcPassword );
            connection.setDatabaseName( dbmsName );
            connection.setAccountUser( accountUser );
            connection.setAccountPassword( accountPassword );
        }
    }

    /**
     * Builds the model from the source XML if one is set, otherwise by scanning the database
     * structure plus the rows of the listed tables. The model is reset first, so a failure part
     * way leaves it null.
     */
    public void initialize() throws SAXException, IOException, SQLException
    {
        model = null;
        if( connection != null || connectionInfo != null )
        {
            // Opens only when not already open, so a connection that is already open is reused.
            if( connection.getConnection() == null )
            {
                connection.openConnection( connectionInfo );
            }
            try
            {
                // Replaces any given DatabaseInfos with one that matches the product reported by
                // the open connection.
                connectionInfo =
                                DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( connection.getConnection() ), connection );
            }
            catch( SQLException e )
            {
                // If the product cannot be determined, the generic infos are used instead of
                // failing the whole initialization.
                logger.error( e );
                connectionInfo = new DatabaseInfos( connection );
            }
        }

        if( sourceSupplier != null )
        {
            // A source XML takes precedence, and the table list and dispatcher are then not used.
            model = parse( sourceSupplier );
        }
        else
        {
            DBScanner scanner = new DBScanner( dispatcher );
            model = scanner.scanStructur( connection );

            if( tableList != null )
            {
                // Splits on commas followed by optional whitespace, so "users, roles,rights" gives
                // users, roles and rights. Leading spaces before the first name are kept.
                for( String tbl : tableList.split( ",\\s*" ) )
                {
                    Node data = scanner.scanDatasets( connection, tbl );
                    // Dataset nodes are appended as extra children of the structure model.
                    model.addChild( data );
                }
            }
        }
        // Set only after the model was fully built.
        initialized = true;
    }

    /**
     * Merge additional database XML models to the model loaded from the database or from another XML file.
     *
     * @param reference
     *            primary model contains the orginal data from the database or XML file.
     * @throws IOException
     *             if the XML reader throws an exception
     * @throws SAXException
     *             if parsing of the XML input failed
     */
    public void mergeForMigration( Node reference ) throws IOException, SAXException
    {
        // Without merge sources the model is left untouched.
        if( srcStatesToMerge.size() > 0 )
        {
            List<Node> mergeModels = new ArrayList<>();
            Set<String> tables = null;
            int refType = -1;
            if( reference != null )
            {
                // The target type is taken from the reference database node, then the connection
                // info, then the product name of the live connection. If none yields a value, the
                // merge aborts with an IOException.
                if( targetDBMS == null )
                {
                    // A database node carries the DBMS name as its key value.
                    if( reference.getName() == NodeFactory.TAG.database )
                    {
                        targetDBMS = reference.getKeyValueOriginalCase();
                    }
                    else if( connectionInfo != null )
                    {
                        targetDBMS = connectionInfo.getDBMSTypeName();
                    }
                    else if( connection != null )
                    {
                        Connection con = connection.getConnection();
                        if( con != null )
                        {
                            try
                            {
                                targetDBMS = con.getMetaData().getDatabaseProductName();
                            }
                            catch( SQLException e )
                            {
                                logger.error( e );
                            }
                        }
                    }
                    if( targetDBMS == null )
                    {
                        throw new IOException(
                                               "Cannot merge additional database structures since the target database type is unknown" );
                    }
                }
                // A target of "MySQL" gives MYSQL, and an unrecognized name gives GENERIC.
                refType = DatabaseInfoFactory.getDatabaseType( targetDBMS );
                // A dbupdater root may hold one database section per DBMS. Only the first section
                // whose name maps to the target type is used as the reference.
                if( reference.getName() == NodeFactory.TAG.dbupdater )
                {
                    final int refTypeFinal = refType;
                    Optional<? extends Node> databaseNode =
                                    reference.getChildren( NodeFactory.TAG.database ).stream().filter(
                                                                                                       n -> DatabaseInfoFactory.getDatabaseType( n.getKeyValueOriginalCase() ) == refTypeFinal ).findFirst();
                    if( databaseNode.isEmpty() )
                    {
                        logger.error(
                                      "Merge-filter failed since the reference model has no data for the target database." );
                        // Returns without merging anything, so the model stays as it was.
                        return;
                    }
                    reference = databaseNode.get();
                }
                // Lower-cased table names of the reference. Merge models are checked against these
                // by their lower-cased keys.
                tables = reference.getChildren( NodeFactory.TAG.table ).stream().map( t -> t.getKeyValueLowerCase() ).collect(
                                                                                                                               Collectors.toSet() );
            }
            // The label lets the inner table loop skip a whole merge model.
            nextModel: for( SupplierWithIOException<InputStream> supplier : srcStatesToMerge )
            {
                Node mergeModel = parse( supplier );
                // Tables are only filtered when a reference was given. With a null reference,
                // every merge model is merged as parsed.
                if( tables != null )
                {
                    if( mergeModel.getName() == NodeFactory.TAG.dbupdater )
                    {
                        final int refTypeFinal = refType;
                        Optional<? extends Node> databaseNode =
                                        mergeModel.getChildren( NodeFactory.TAG.database ).stream().filter(
                                                                                                            n -> DatabaseInfoFactory.getDatabaseType( n.getKeyValueOriginalCase() ) == refTypeFinal ).findFirst();
                        if( databaseNode.isEmpty() )
                        {
                            logger.error(
                                          "Merge-filter failed since the reference model has no data for the target database." );
                            // Aborts the whole merge, including models already accepted from
                            // earlier suppliers.
                            return;
                        }
                        mergeModel = databaseNode.get();
                    }
                    for( Node table : mergeModel.getChildren( NodeFactory.TAG.table ) )
                    {
                        // One unknown table rejects the entire merge model, not only that table.
                        // The log lists all of its tables.
                        if( !tables.contains( table.getKeyValueLowerCase() ) )
                        {
                            String skipped = mergeModel.getChildren( NodeFactory.TAG.table ).stream().map(
                                                                                                           t -> t.getKeyValueLowerCase() ).collect(
                                                                                                                                                    Collectors.joining( "," ) );
                            logger.error( "Skipped merging of tables '" + skipped
                                          + "' since they are not present in the reference data." );
                            continue nextModel;
                        }
                    }
                }
                mergeModels.add( mergeModel );
            }
            logger.info( "Merging " + srcStatesToMerge.size()
                         + " additional structures before updating the database." );
            ModelMerger merger = new ModelMerger( false );
            // The current model is the base, and it stays null until initialize or setModel has
            // run. Merge models are applied in supplier order.
            model = merger.merge( model, mergeModels.toArray( new Node[0] ) );
        }
    }

    /**
     * Opens a new stream from the supplier on each call and closes it even when parsing fails.
     * Parsing uses the value targetDBMS has at call time.
     */
    private Node parse( SupplierWithIOException<InputStream> supplier ) throws IOException, SAXException
    {
        Parser parser = new Parser( targetDBMS );
        try (InputStream in = supplier.get())
        {
            return parser.parse( in );
        }
    }

    /**
     * The whole model. It can be filled from the database or from the XML file.
     *
     * @return the model of the target database as a tree structure
     */
    public Node getModel()
    {
        // Prevents handing out a null model before initialize or setModel.
        if( !initialized )
        {
            throw new IllegalStateException( "The model has to be initialized before retrieving it!" );
        }

        return model;
    }

    /**
     * Set the initial model from an existing instance. This can be useful to reuse an already parsed model if the same file has to be
     * used twice
     *
     * @param model
     *            the model that should be used as the initial model
     */
    public void setModel( Node model )
    {
        // Marks the state as initialized so getModel accepts this model without initialize. A
        // later initialize would replace it.
        this.initialized = true;
        this.model = model;
    }

    /**
     * Get the connection instance that was initialized from the database information.
     *
     * @return the connection to the database described in the {@link StateDescription}
     */
    public DBConnection getConnection()
    {
        return connection;
    }

    /**
     * Get the database information for the connection of this state.
     *
     * @return the database information of the database described in the {@link StateDescription}
     */
    public DatabaseInfos getConnectionInfo()
    {
        return connectionInfo;
    }

    /**
     * True when a primary XML source exists; initialize then parses it instead of scanning the
     * database.
     */
    public boolean hasSourceXMLResource()
    {
        return sourceSupplier != null;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Logs the JDBC URL, user and driver class, but not the password.
     */
    public void logSettings( Logger logger )
    {
        if( connection != null )
        {
            logger.debug( "DB URL   : " + connection.getJdbcUrl() );
            if( connection.getJdbcUser() != null )
            {
                logger.debug( "DB User  : " + connection.getJdbcUser() );
            }
            if( connection.getJdbcDriverClass() != null )
            {
                logger.debug( "DB Driver: " + connection.getJdbcDriverClass() );
            }
        }
        if( sourceSupplier != null )
        {
            // Relies on the supplier's toString, which for a file source gives "File: " followed
            // by the path.
            logger.debug( "SRC XML  : " + sourceSupplier );
        }
    }

    public String getTargetDBMS()
    {
        return targetDBMS;
    }

    public void setTableList( String tableList )
    {
        this.tableList = tableList;
    }

    /**
     * Set the event dispatcher for the current update task.
     * The event dispatcher is used to notify about problems with the current structure.
     * 
     * @param dispatcher
     *            the dispatcher that should notified about updates
     */
    public void setEventDispatcher( UpdaterEventDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns the input streams that is used to instantiate the data model for this state.
     * 
     * @return the source supply that provides the XML model
     */
    public SupplierWithIOException<InputStream> getSourceSupplier()
    {
        return sourceSupplier;
    }

    /**
     * Get the additional resource InputStream-Supplier related to this state that will be merged into the current model to
     * generate the final target model.<br>
     * The resources will be merged in the same order as they are returned by this method.
     *
     * @return the list of models that should be merged into the main XML model
     */
    public List<SupplierWithIOException<InputStream>> getPluginSourceSuppliers()
    {
        // Returns a copy, so changes to the returned list do not alter the merge list.
        return new ArrayList<>( srcStatesToMerge );
    }

    /**
     * Add a supplier that will be called to retrieve an InputStream that provides an additional XML model to this state.
     *
     * @param sourceToMerge
     *            the supplier that will be called to retrieve the XML stream
     */
    public void addSourceSupplier( SupplierWithIOException<InputStream> sourceToMerge )
    {
        // Merge sources need a primary XML model to merge into, so a state built from a connection
        // only cannot take them.
        if( sourceSupplier == null )
        {
            throw new IllegalStateException( "Cannot add a merge state if there is no primary state set" );
        }
        this.srcStatesToMerge.add( sourceToMerge );
    }

    private static class StreamProvider implements SupplierWithIOException<InputStream>
    {
        private File fileToOpen;

        public StreamProvider( File fileToOpen )
        {
            this.fileToOpen = fileToOpen;
        }

        /**
         * The path comes from the caller and is opened as given.
         */
        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "user specified xml files are expected")
        @Override
        public InputStream get() throws IOException
        {
            // Each call returns a new stream that the caller has to close.
            return new FileInputStream( fileToOpen );
        }

        @Override
        public String toString()
        {
            return "File: " + fileToOpen;
        }
    }
}

package com.inet.dbupdater;

import com.inet.dbupdater.databases.DBReader;
import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.ModelWriterXML;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Class, which reads the complete structure of a database and performs some
 * transformation tasks on it to fit it to diffable XML
 */
public class DBScanner {

    /**
     * Null when built without a dispatcher; every progress call below checks for null first, so
     * scanning works with no listeners.
     */
    private final UpdaterEventDispatcher dispatcher;
    private Logger logger = LogManager.getLogger("DB Updater");

    /**
     * Constructor, which does not support progress notification. Please use
     * {@link #DBScanner(UpdaterEventDispatcher)} if a progress information is
     * needed
     * 
     * @see #DBScanner(UpdaterEventDispatcher)
     */
    public DBScanner() {
        dispatcher = null;
    }

    /**
     * Constructor, which supports progress notification
     * 
     * @param dispatcher
     *            the dispatcher for db-progress-information
     */
    public DBScanner( UpdaterEventDispatcher dispatcher ) {
        this.dispatcher = dispatcher;
    }

    /**
     * Scans basic Database structure (only database structure and database
     * options). Closes the connection after reading the structure.
     * 
     * @param dbcon
     *            the DBConnection to read
     * @return the Node, which describes the Root of the Database
     * @throws SQLException
     *             if anything went wring while reading the Model or initializing
     *             the connection
     */
    public Node scanStructur( DBConnection dbcon ) throws SQLException {
        return scanStructur( dbcon, null );
    }

    /**
     * Scans basic Database structure (only database structure and database
     * options). Closes the connection after reading the structure.
     * 
     * @param dbcon
     *            the DBConnection to read
     * @param dbinfo
     *            database information
     * @return the Node, which describes the Root of the Database
     * @throws SQLException
     *             if anything went wring while reading the Model or initializing
     *             the connection
     */
    public Node scanStructur( DBConnection dbcon, DatabaseInfos dbinfo ) throws SQLException {
        // Only opens a connection if none is open yet, so a caller's open connection is reused and
        // not replaced.
        if( dbcon.getConnection() == null ) {
            dbcon.openConnection( dbinfo );
        }
        // With no DatabaseInfos given, it is derived from the connection's database type. If that
        // lookup throws, a generic DatabaseInfos for dbcon is used and the scan goes on.
        if( dbinfo == null ) {
            try {
                dbinfo = DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( dbcon.getConnection() ), dbcon );
            } catch( SQLException e ) {
                logger.error( e );
                dbinfo = new DatabaseInfos( dbcon );
            }
            if( dbcon.getConnection() != null && dbcon.getDatabaseName() != null ) {
                try {
                    // A failure to switch to the named database closes the connection and returns
                    // null instead of throwing.
                    dbinfo.activateDatabase( dbcon.getConnection(), dbcon.getDatabaseName() );
                } catch( SQLException e ) {
                    dbcon.closeConnection();
                    return null;
                }
            }
        }
        Constructor constructor = new Constructor( new NodeFactory() );
        constructor.startElement( NodeFactory.TAG.database.name() );
        // Reads from the DBConnection held by dbinfo, which is not dbcon when the caller passes
        // its own DatabaseInfos.
        Connection connection = dbinfo.getDBConnection().getConnection();
        if( connection == null ) {
            throw new SQLException( "Database connection not available." );
        }
        constructor.setParameterToCurrentElement( "productname", connection.getMetaData().getDatabaseProductName() );
        String catalog = null;
        String databaseName = null;
        try {
            databaseName = dbinfo.getDBConnection().getDatabaseName();
            // With a database name, the catalog is read after activating it; drivers that report
            // an empty catalog fall back to the name. Without a name, the current schema serves as
            // both and is stored on the connection.
            if( databaseName != null ) {
                dbinfo.activateDatabase( dbinfo.getDBConnection().getConnection(), databaseName );
                catalog = dbinfo.getDBConnection().getConnection().getCatalog();
                if( catalog == null || catalog.length() == 0 ) {
                    catalog = databaseName;
                }
            } else {
                catalog = dbinfo.getCurrentSchema();
                databaseName = catalog;
                dbinfo.getDBConnection().setDatabaseName( databaseName );
            }
        } catch( SQLException e ) {
            // Failure is only logged. The catalog stays null, so the check below fails and the
            // method returns null.
            logger.info( "Database " + databaseName + " not found." );
            logger.info( e );
        }
        // The scan runs only when the active catalog matches the requested name, ignoring case
        // ("InetHelpDesk" matches "inethelpdesk"). Otherwise it closes the connection and returns
        // null.
        if( catalog != null && catalog.equalsIgnoreCase( databaseName ) ) {
            // catalog is correct
            if( dispatcher != null ) {
                // Four jobs, one for each read phase below. Each event reports the current job
                // plus one.
                dispatcher.setJobCount( dispatcher.getJobCount() + 4 );
            }
            DBReader reader = new DBReader( dbinfo, constructor );
            if( dispatcher != null ) {
                dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningTablesAndViews" ) );
            }
            reader.readTablesAndViews();
            if( dispatcher != null ) {
                dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningProceduresAndFunctions" ) );
            }
            reader.readProceduresAndFunction();
            if( dispatcher != null ) {
                dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningTriggers" ) );
            }
            reader.readTriggers();
            if( dispatcher != null ) {
                dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningSequences" ) );
            }
            reader.readSequences();
            constructor.endCurrentElement( NodeFactory.TAG.database.name() );
            // Closes dbcon before the scan returns; the model patch then runs on the finished
            // tree.
            dbcon.closeConnection();
            Node result = constructor.getRoot();
            dbinfo.getModelPatcher().patchModel( result );
            return result;
        } else {
            logger.error( "Catalog should be '" + databaseName + "' but was '" + catalog + "'" );
            dbcon.closeConnection();
            return null;
        }
    }

    /**
     * Scans the DataSets of a Database. The DBConnection is closed after the
     * reading.
     * 
     * @param dbcon
     *            the DBConnection to read
     * @param elementname
     *            the name of the element to read
     * @return the Node, which describes the Root of the Database
     */
    public Node scanDatasets( DBConnection dbcon, String elementname ) {
        return scanDatasets( dbcon, elementname, null );
    }

    /**
     * Scans the DataSets of a Database. The DBConnection is closed after the
     * reading.
     * 
     * @param dbcon
     *            the DBConnection to read
     * @param elementname
     *            the name of the element to read
     * @param dbinfo
     *            the DatabaseInfos to use
     * @return the Node, which describes the Root of the Database
     */
    public Node scanDatasets( DBConnection dbcon, String elementname, DatabaseInfos dbinfo ) {
        if( dbcon.getConnection() == null ) {
            dbcon.openConnection( dbinfo );
        }
        if( dbinfo == null ) {
            try {
                dbinfo = DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( dbcon.getConnection() ), dbcon );
            } catch( SQLException e ) {
                logger.error( e );
                dbinfo = new DatabaseInfos( dbcon );
            }
            if( dbcon.getConnection() != null ) {
                if( dbcon.getDatabaseName() != null ) {
                    try {
                        dbinfo.activateDatabase( dbcon.getConnection(), dbcon.getDatabaseName() );
                    } catch( SQLException e ) {
                        // Closes the connection and returns null if the named database cannot
                        // be activated.
                        dbcon.closeConnection();
                        return null;
                    }
                } else {
                    try {
                        // With no database name, the current schema is stored as the name. If that
                        // fails it is only logged and the read proceeds without a name.
                        dbinfo.getDBConnection().setDatabaseName( dbinfo.getCurrentSchema() );
                    } catch( SQLException e ) {
                        logger.error( e );
                    }
                }
            }
        }
        Constructor constructor = new Constructor( new NodeFactory() );
        constructor.startElement( NodeFactory.TAG.data.name() );
        DBReader reader = new DBReader( dbinfo, constructor );
        reader.readDatasets( elementname );
        constructor.endCurrentElement( NodeFactory.TAG.data.name() );
        dbcon.closeConnection();
        return constructor.getRoot();
    }

    /**
     * Wraps the given nodes under a single dbupdater root and writes them as UTF-8 XML. File or
     * encoding errors are only logged, so no file may be written.
     */
    private void createXmlFileFromNodes( File xmltarget, Node[] nodes ) {
        Constructor constructor = new Constructor( new NodeFactory() );
        constructor.startElement( NodeFactory.TAG.dbupdater.name() );
        for( Node child : nodes ) {
            constructor.getRoot().addChild( child );
        }
        constructor.endCurrentElement( NodeFactory.TAG.dbupdater.name() );
        try {
            PrintWriter pw = new PrintWriter( xmltarget, "UTF8" );
            new ModelWriterXML( pw, constructor.getRoot() ).run();
            // Reached only if writing returns normally.
            pw.close();
        } catch( FileNotFoundException e ) {
            logger.error( e );
        } catch( UnsupportedEncodingException e ) {
            logger.error( e );
        }
    }

    /**
     * Transforms a Database to XML.
     * 
     * @param args
     *            command-line arguments
     * @throws SQLException
     *             if anything went wrong
     */
    static public void main( String[] args ) throws SQLException {
        // The listener ignores all events; it exists only so the dispatcher has a listener.
        UpdaterEventDispatcher dispatcher = new UpdaterEventDispatcher();
        dispatcher.addUpdaterListener( new UpdaterListener() {

            @Override
            public void notifyDbUpdate( UpdaterEvent updateEvent ) {
                // ignore
            }
        } );
        DBScanner scanner = new DBScanner( dispatcher );
        DBConnection dbcon;
        dbcon = new DBConnection();
        dbcon.setJdbcDriverClass( "com.mysql.jdbc.Driver" );
        dbcon.setJdbcUser( "root" );
        dbcon.setJdbcPassword( "<password>" );
        dbcon.setJdbcUrl( "jdbc:mysql://localhost:3306/" );
        dbcon.setDatabaseName( "InetHelpDesk" );
        // scan mysql
        Node mysqlroot = scanner.scanStructur( dbcon );
        if( mysqlroot != null ) {
            scanner.createXmlFileFromNodes( new File( "local.xml" ), new Node[]{mysqlroot} );
        }
    }

}

/*
 * Runs the server start in stages behind a veto semaphore. start() writes the client listener port
 * and checks the free disk space for the hard disk cache; checkForVeto() then hands out the
 * semaphore at once and, on its own thread, retries the database connection every 30 seconds,
 * checks the schema release, registers the command server's commands and completes the semaphore.
 * When vetoFinished is called with null, startAdditionalParts runs; it is empty here and filled by
 * ServerInitializerFullHD. The serverInterrupted flag, set by interruptExecution and cleared by
 * restart, is read by the early-exit checks to skip the remaining steps. One object is kept in the
 * static field instance, which createFullInstance in the subclass may fill before getInstance is
 * called.
 */
package srv;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.search.Indexer;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.utils.ClientScriptsWriter;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoStatus;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.UserSearchIndexVetoPower;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

import srv.commands.BGAddUserCommand;
import srv.commands.BgDeleteCommand;
import srv.commands.SimpleJavaCommandFactory;

/**
 * This class manages the initialization of the database connection and server components.
 * <p>
 * The {@link #instance} can be overwritten by {@link ServerInitializerFullHD} to add further startup components
 */
public class ServerInitializer implements ServerInitializerStatus, ServerPluginManagerListener, VetoPower
{
    /** Veto for checking the database connection. Only completed after initializaion is finished */
    private final VetoSemaphore dbConnectionVeto = new VetoSemaphore( ServerUtilities.hdsMessages );

    /** Singleton instance. */
    protected static ServerInitializer instance;

    /**
     * The configured databases; init() calls addAsUserDataSource for each name on every connection
     * attempt before the release check, so a retried attempt makes these calls again.
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    /** Is true if the automated processes should be interrupted. */
    protected boolean serverInterrupted;

    /**
     * Written only by the thread started in checkForVeto; stays false while init() is still
     * retrying or after it gave up without a connection.
     */
    private boolean isConnectionInitted;

    /**
     * Creates--and initializes--the one and only instance.
     */
    protected ServerInitializer()
    {
        // The semaphore starts at 10 percent with the message key "NoConnYet"; start() raises it
        // to 30, the initializer thread to 70 once the commands are registered and to 100 just
        // before completing it.
        dbConnectionVeto.setStatusMessage( "NoConnYet" );
        dbConnectionVeto.setStatusPercentage( 10 );
    }

    /**
     * Get the ServerInitializer instance.
     *
     * @return the ServerInitializer instance
     */
    public static ServerInitializer getInstance()
    {
        // Lazy creation: if ServerInitializerFullHD.createFullInstance ran first, the full
        // instance is returned here instead of a plain ServerInitializer.
        if( instance == null )
        {
            instance = new ServerInitializer();
        }
        return instance;
    }

    /**
     * An interrupted server reports the translated "ServerStopped" status at 0 percent; otherwise
     * null is returned while the veto manager has no veto active, else the manager's current veto,
     * which may belong to another veto power.
     */
    @Override
    public VetoStatus getCurrentVeto()
    {
        if( serverInterrupted )
        {
            return new VetoStatus( ServerUtilities.getLangMsg( "ServerStopped" ), 0 );
        }
        else if( !VetoManager.getInstance().isCurrentlyVetoed() )
        {
            return null;
        }
        else
        {
            return VetoManager.getInstance().getCurrentVeto();
        }
    }

    @Override
    public void interruptExecution()
    {
        // Only the early-exit checks read this flag. The retry loop in init() does not look at it.
        // The lock of the command server's start: a second call finds the start marker reset.
        synchronized( JJServer.class )
        {
            serverInterrupted = true;
            // A positive jjserverStart marks the command server as running; the subclass stores
            // the start time there under this same JJServer.class lock right after starting it, so
            // the stop and the start cannot interleave.
            if( ServerUtilities.jjserverStart > 0 )
            {
                ServerUtilities.jjserverStart = 0;
                ServerUtilities.getJJServer().stop();
            }
        }
    }

    /**
     * Starts the server again after {@link #interruptExecution()}, as the restart of the node after a maintenance job
     * (such as a database move) does: the parts that the interrupt stopped start again, on the current settings.
     */
    public void restart()
    {
        // The flag is cleared first because startAdditionalParts and its override return at once
        // while it is set; in this class startAdditionalParts does nothing, so only the flag
        // changes.
        serverInterrupted = false;
        startAdditionalParts();
    }

    /**
     * Start initialization: sets the port and checks the free disk space for the hard disk cache.
     */
    public void start()
    {
        try
        {
            if( serverInterrupted ) return; //early exit

            // A failure while writing the client ports is only logged; the start goes on and still
            // logs the port and checks the disk.
            setPortNo();
        }
        catch( Throwable e )
        {
            HDLogger.error( e );
        }

        // An interrupt that arrived while setPortNo ran stops the start here, before the disk
        // check and the change to 30 percent.
        if( serverInterrupted ) return; //early exit

        // GUI_PORT's convert override returns 8002 when the configured text is not an integer,
        // e.g. an empty value, so the logged port is the one actually used.
        HDLogger.info( "TCP/IP port: " + ServerUtilities.GUI_PORT.get() + "\n" );

        dbConnectionVeto.setStatusPercentage( 30 );

        try
        {
            //at least 1GB free space is required for the hard disk cache
            final long freeSpace = HardDiskExternalDataWriterFactory.freeSpace( HardDiskExternalDataWriterFactory.getDefaultDir() );
            // 1 << 30 is 1073741824 bytes. With 500000000 bytes free the check throws; with
            // 2000000000 it passes; a result of 0 or below also passes, as the check only fires
            // for positive values under the limit.
            if( freeSpace > 0 && freeSpace < ( 1 << 30 ) )
            {
                // Thrown into the catch below, so a shortage ends in the same errorExit call as an
                // exception from freeSpace or getDefaultDir.
                throw new IllegalStateException( "Not enough free disk space. 1GB is minimum for hard disk cache. Current free space is: " + freeSpace + " Location: " + HardDiskExternalDataWriterFactory.getDefaultDir() );
            }
        }
        catch( final Throwable e )
        {
            HDLogger.error( e );
            // Code 616 with "Server start failed" is passed for any failure of the disk check
            // block.
            ServerUtilities.serverInterface.errorExit( 616, "Server start failed" );
        }
    }

    @Override
    public void vetoFinished( VetoType veto )
    {
        // A null veto type starts the additional parts; the finish of the user search index veto
        // registers license data with empty properties and a null second argument; any other type
        // is ignored.
        if( veto == null )
        {
            startAdditionalParts();
        }
        else if( veto == UserSearchIndexVetoPower.TYPE )
        {
            HdLicenseObserver.addLicenseData( new Properties(), null );
        }
    }

    /** Can be overwritten to start additional parts. */
    protected void startAdditionalParts()
    {
        // nothing to do
    }

    /** Checks the connection of the ConnectionFactory and notifies all ConnectionCreationListeners. */
    private void notifyConnectionListeners()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        // Opens one connection from the factory and closes it at once only to prove the factory
        // works; an SQLException is logged and the listeners are still notified. Other throwables,
        // e.g. from getSingleInstance, pass to checkForVeto's thread, which logs them fatally and
        // leaves the veto uncompleted.
        try
        {
            ConnectionFactory conFactory = spm.getSingleInstance( ConnectionFactory.class );
            try( Connection con = conFactory.getConnection() )
            {
                HDLogger.debug( "initialized connection factory with valid connection" );
                //no code required yet
            }
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }

        List<ConnectionCreationListener> list = spm.get( ConnectionCreationListener.class );
        // Listeners are called in the order the plugin manager returns them; an exception from one
        // skips the rest and reaches the catch in checkForVeto's thread.
        for( ConnectionCreationListener l : list )
        {
            l.connectionCreated();
        }
    }

    /**
     * If the connection fails the server will try again and again.
     *
     * @return true if server init was started and the connection was established.
     */
    private boolean init()
    {
        int counter;
        Connection con = null;
        counter = 0;
        boolean started = false;
        while( true )
        {
            try
            {
                // counter holds failed attempts, so counter + 1 is the 1-based number of this
                // attempt; systemOut also logs total and free heap memory with each attempt.
                ServerUtilities.systemOut( ( counter + 1 ) + ". Versuch eine Verbindung zur Datenbank aufzubauen.", null, "" );

                ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
                // A connection to the database named HDS; it is closed by the outer finally after
                // every attempt, successful or not.
                con = cf.getConnection( ServerUtilities.HELPDESK_DB );
                // the desktop client reaches the databases through the command server under their names
                for( DatabaseConfigInfo db : DB_LIST.get() )
                {
                    ServerUtilities.addAsUserDataSource( db.getDbName() );
                }
                DatabaseMetaData dbmd = con.getMetaData();
                // MariaDB speaks the dialect of MySQL; any other product than these and Oracle is taken as SQL Server
                String dbName = dbmd.getDatabaseProductName().toLowerCase();
                // The product name is lowercased first: "MySQL" and "MariaDB" map to MYSQL_DB,
                // "Oracle" starts with "oracle" and maps to ORACLE_DB, and a name such as
                // "Microsoft SQL Server" falls to SQL_SERVER_DB.
                if( dbName.equals( "mysql" ) || dbName.equals( "mariadb" ) )
                {
                    ServerUtilities.setDatabaseType( ServerUtilities.MYSQL_DB );
                }
                else if( dbName.startsWith( "oracle" ) )
                {
                    ServerUtilities.setDatabaseType( ServerUtilities.ORACLE_DB );
                }
                else
                {
                    ServerUtilities.setDatabaseType( ServerUtilities.SQL_SERVER_DB );
                }
                // st and rs stay null if createStatement or executeQuery fails; the finally below
                // then closes them inside try blocks, so the NullPointerException of the null one
                // is caught and ignored.
                Statement st = null;
                ResultSet rs = null;
                try
                {
                    st = con.createStatement();
                    rs = st.executeQuery( "SELECT * FROM tblOptionen" );
                    rs.next();
                    int release = rs.getInt( "Release" );
                    HDLogger.debug( "Release: " + release + " - 279" );
                    // Only schema release 279 is accepted, the same number testDB checks for the
                    // HDS connection. The IllegalStateException is not an SQLException, so it
                    // passes the inner catch and reaches the outer one, which counts a failed
                    // attempt, waits 30 seconds and tries again; a database with another release
                    // keeps the loop running.
                    if( release != 279 )
                    {
                        HDLogger.error( "Error database version is incompatible to program version!" );
                        try
                        {
                            rs.close();
                        }
                        catch( Throwable next )
                        {
                        }
                        try
                        {
                            st.close();
                        }
                        catch( Throwable next )
                        {
                        }
                        try
                        {
                            con.close();
                        }
                        catch( Throwable next )
                        {
                        }
                        throw new IllegalStateException( ServerUtilities.getLangMsg( "DienstNotInitDBMsg" ) );
                    }
                    HDLogger.info( "Database:         " + dbmd.getDatabaseProductName() + "  " + dbmd.getDatabaseProductVersion() );
                    HDLogger.info( "Driver:           " + dbmd.getDriverName() + "  " + dbmd.getDriverVersion() + "\n" );
                    // Only this path sets started; the break still runs the inner finally (closing
                    // rs and st) and the outer finally (closing con), so the connection serves
                    // only these checks.
                    started = true;
                    break;
                }
                catch( SQLException e )
                {
                    // An SQL error of the release query is logged with the init error code and
                    // turned into the same IllegalStateException, so it also costs one attempt and
                    // a 30 second wait.
                    HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.SQL_CONNECTION_INIT_ERROR ) );
                    throw new IllegalStateException( ServerUtilities.getLangMsg( "DienstNotInitDBMsg" ) );
                }
                finally
                {
                    try
                    {
                        rs.close();
                    }
                    catch( Throwable t )
                    {
                    }
                    try
                    {
                        st.close();
                    }
                    catch( Throwable t )
                    {
                    }
                }
            }
            catch( Throwable t )
            {
                // After the third failure counter is 3 and the next attempt logs "4. Versuch ...".
                counter++;
                ServerUtilities.systemOut( counter + ". Aufbauversuch gescheitert.", new HelpDeskServerException( t, HelpDeskErrorCodes.SQL_CONNECTION_INIT_ERROR ), "" );
                try
                {
                    // 30000 ms is 30 seconds between attempts; an interrupt of the sleep is
                    // ignored and the loop continues.
                    Thread.sleep( 30000 );
                }
                catch( InterruptedException ex )
                {
                }
                // Without a successful connection the loop ends only when the static instance no
                // longer refers to this object; init() then returns false.
                if( instance != this )
                {
                    break;
                }
            }
            finally
            {
                try
                {
                    // If getConnection threw, con is null on the first attempt or still holds the
                    // connection of an earlier attempt, which is already closed; closing a closed
                    // JDBC connection does nothing and any error here is ignored.
                    con.close();
                }
                catch( Throwable t )
                {
                }
            }
        }
        return started;
    }


    /**
     * Registers each row of tblQueries as a named command of the server (the rows whose text the server completes
     * with a SpecialSqlCommandFactory), then the commands that run server routines instead of SQL.
     *
     * @throws SQLException if tblQueries can't be read
     */
    private static void initCommands() throws SQLException
    {
        ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        // Column 1 of each row is the command name, column 2 its SQL text; the connection,
        // statement and result set are closed when the loop ends or throws.
        try( Connection con = cf.getConnection( ServerUtilities.HELPDESK_DB ); Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT AbfrageID, Abfrage FROM tblQueries" ) )
        {
            while( rs.next() )
            {
                String commandName = rs.getString( 1 );
                // A switch on a null name throws NullPointerException, which ends initCommands;
                // checkForVeto's thread logs it and still completes the veto.
                switch( commandName )
                {
                    // These six names get their stored SQL wrapped in a
                    // PseudoUsernameCommandFactory instead of being registered as plain text.
                    case "AdminEdit_Daten1":
                    case "BGBuendel":
                    case "DispatcherData":
                    case "User_ID":
                    case "UserBuendel":
                    case "UsersSelect":
                        ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
                        break;
                    case "SetBuendelStatus":
                        ServerUtilities.getJJServer().addCommand( commandName, new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 5 ) );
                        // the same SQL also serves, for the status of a bundled ticket, under a second name
                        ServerUtilities.getJJServer().addCommand( "SetSlaveStatus", new SpecialSqlCommandFactory( "SetSlaveStatus", rs.getString( 2 ), false, 2 ) );
                        break;
                    case "AdminEdit_IS":
                    case "BuendelSelektion":
                    case "GeraeteBestandTest":
                        // These three names differ from the next group only by the extra true
                        // argument to SpecialSqlCommandFactory.
                        ServerUtilities.getJJServer().addCommand( commandName, new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 0, true ) );
                        break;
                    case "ChangeUser":
                    case "GeraeteDelete":
                    case "GeraeteUserChange":
                    case "GeraeteBestandSelect":
                    case "ItilAllKnownProblems":
                        ServerUtilities.getJJServer().addCommand( commandName, new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 0 ) );
                        break;
                    case "AdminEdit_IO":
                        // registered by ServerUtilities.getOpenOrderController()
                        break;
                    default:
                        // Every other row is registered with its SQL text as it stands in
                        // tblQueries.
                        ServerUtilities.getJJServer().addCommand( commandName, rs.getString( 2 ) );
                }
            }
        }
        // the defaults of the installation that the legacy commands (New_Order, the client's options) read
        try( Connection con = cf.getConnection( ServerUtilities.HELPDESK_DB ); Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT reaktZeit, PriID, ItiID, PrioSelection, GebID FROM tblOptionen" ) )
        {
            // Only the first row of tblOptionen is read; with no row the five ServerUtilities
            // defaults keep the values they had.
            if( rs.next() )
            {
                ServerUtilities.priID_Standard = rs.getInt( "PriID" );
                ServerUtilities.sla_Einstellung = rs.getInt( "PrioSelection" );
                ServerUtilities.reaktZeit_Standard = rs.getInt( "reaktZeit" );
                ServerUtilities.gebID_Standard = rs.getInt( "GebID" );
                ServerUtilities.itiID_Standard = rs.getInt( "ItiID" );
            }
        }
        // These fourteen names have no SQL text; each gets a ResultSetCommandFactory created with
        // its own name.
        for( String name : new String[] { "Jtapi_Termial_Count", "getDeadLine", "resetDeadline", "getFile", "ImapAccounts", "setIndexStart",
                                          "offene", "entbuendeln", "controller", "InstanceClose", "UserTest", "WorkflowAnwenden",
                                          "QuickTicket", "QuickSelect" } )
        {
            ServerUtilities.getJJServer().addCommand( name, new ResultSetCommandFactory( name ) );
        }
        // Runs after the table rows, so these registrations come last.
        initFixedCommands( ServerUtilities.getJJServer() );
    }

    /**
     * Registers the commands whose text or routine is fixed in the program, not read from tblQueries.
     *
     * @param jj the command server
     */
    private static void initFixedCommands( JJServer jj )
    {
        jj.addCommand( "UserSearch", new SpecialSqlCommandFactory( "UserSearch", //$NON-NLS-1$
                                                                   "SELECT UsrID, UsrID as UserID, Nachname, Vorname, Email, Telefon, Abteilung, Zimmer, Kostenstelle, Computername, Frei1, Frei2, Frei3, Frei4, Frei5, Frei6, GebID, BgrID, SprID, geloescht FROM tblUser WHERE %where%", //$NON-NLS-1$
                                                                   false, 0, true ) );
        jj.addCommand( "DeleteSubCategories", new SpecialSqlCommandFactory( "DeleteSubCategorys", "DELETE FROM tblBetreffs WHERE BetID IN (%BetIDs%)", false, 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        jj.addCommand( "cancelSearchExecution", new SpecialSqlCommandFactory( "cancelSearchExecution", null, false, 1 ) ); //$NON-NLS-1$
        jj.addCommand( "StatusBuendel", new TicketStateCommandFactory() );
        jj.addCommand( "New_Order", new NewOrderCommandFactory() );
        // Gruppenmitgliedschaft, Ressourcen fuer die der User berechtigt ist
        jj.addCommand( "ResMembership", //$NON-NLS-1$
                       "SELECT tblRessourcenUser.* FROM tblRessourcenUser, tblUser, tblRessourcen WHERE tblRessourcenUser.ResID = tblRessourcen.ResID AND tblRessourcenUser.UsrID = tblUser.UsrID AND tblUser.geloescht = 0" ); //$NON-NLS-1$
        // Realisierung, Orginal beim BunID und bei der OrgBunID, die anderen nur bei der BunID
        jj.addCommand( "ReaTextPrev", //$NON-NLS-1$
                       "SELECT ReaID, OrgBunID, AktID, was, ishtml, DisplayName, EndZeit, AttAufID, Description From tblRealisierung Where (OrgBunID = ? OR (BunID = ? AND AktID NOT IN (-17, -16, -15, -14, -13, -10, -8, -6, -5, -4, -2, -1, 3, 4, 5, 6))) AND ReaID >= ? ORDER BY EndZeit DESC" ); //$NON-NLS-1$
        jj.addCommand( "DeviceCount", "SELECT count(*) FROM tblGeraeteBestand" );
        // the labels of the fields and the client's parts by their translation keys (HDFieldLocator): the setup run
        // drops tblTranslations, so the installation's English labels stand here; the client asks for its language
        String labels = "( SELECT 'en' AS LanguageID, '__100' AS TextKey, 'Inquiry' AS Text UNION ALL "
                               + "SELECT 'en', '__101', 'My Inquiries' UNION ALL "
                               + "SELECT 'en', '__102', 'Inquiries of the User Group' UNION ALL SELECT 'en', '__103', 'Dispatch' UNION ALL "
                               + "SELECT 'en', '__104', 'Ticket Processing' UNION ALL SELECT 'en', '__105', 'Reports' UNION ALL "
                               + "SELECT 'en', '__106', 'Inventory' UNION ALL SELECT 'en', '__108', 'User Info' UNION ALL "
                               + "SELECT 'en', 'TF_specialfield', 'Identifier' UNION ALL SELECT 'en', 'TF_priority', 'Priority' UNION ALL "
                               + "SELECT 'en', 'TF_category', 'Category' UNION ALL "
                               + "SELECT 'en', 'TF_classification', 'Classification' UNION ALL SELECT 'en', 'TF_itil', 'ITIL Type' UNION ALL "
                               + "SELECT 'en', 'TF_duetime', 'Target Time' UNION ALL SELECT 'en', '__28', 'Text Modules' UNION ALL "
                               + "SELECT 'en', '__30', 'Problems' UNION ALL SELECT 'en', '__31', 'Incidents' UNION ALL "
                               + "SELECT 'en', '__1', 'Location' UNION ALL SELECT 'en', '__2', 'User Field 1' UNION ALL "
                               + "SELECT 'en', '__3', 'User Field 2' UNION ALL SELECT 'en', '__4', 'User Field 3' UNION ALL "
                               + "SELECT 'en', '__5', 'User Field 4' UNION ALL SELECT 'en', '__6', 'User Field 5' UNION ALL "
                               + "SELECT 'en', '__7', 'User Field 6' UNION ALL SELECT 'en', '__16', 'User Group' UNION ALL "
                               + "SELECT 'en', '__22', 'Lump Sum 1' UNION ALL SELECT 'en', '__23', 'Lump Sum 2' UNION ALL "
                               + "SELECT 'en', '__24', 'Lump Sum 3' UNION ALL SELECT 'en', '__43', 'Room' UNION ALL "
                               + "SELECT 'en', '__44', 'Computer Name' UNION ALL SELECT 'en', '__45', 'Department' UNION ALL "
                               + "SELECT 'en', '__46', 'Cost Centre' UNION ALL "
                               + "SELECT 'en', 'TF_custom1', 'Ticket Field 1' UNION ALL "
                               + "SELECT 'en', 'TF_custom2', 'Ticket Field 2' UNION ALL "
                               + "SELECT 'en', 'TF_custom3', 'Ticket Field 3' UNION ALL "
                               + "SELECT 'en', 'TF_custom4', 'Ticket Field 4' UNION ALL "
                               + "SELECT 'en', 'TF_custom5', 'Ticket Field 5' UNION ALL "
                               + "SELECT 'en', 'TF_custom6', 'Ticket Field 6' UNION ALL "
                               + "SELECT 'en', 'TF_custom7', 'Ticket Field 7' UNION ALL SELECT 'en', 'DF_displayname', 'Device' UNION ALL "
                               + "SELECT 'en', 'DF_devicetype', 'Device Type' UNION ALL "
                               + "SELECT 'en', 'DF_plantnumber', 'Asset Number' UNION ALL SELECT 'en', 'DF_licenseid', 'Licence' UNION ALL "
                               + "SELECT 'en', 'DF_costcenter', 'Cost Centre' UNION ALL SELECT 'en', 'DF_room', 'Room' UNION ALL "
                               + "SELECT 'en', 'DF_computername', 'Computer Name' UNION ALL "
                               + "SELECT 'en', 'DF_serialnumber', 'Serial Number' UNION ALL "
                               + "SELECT 'en', 'DF_invoicenumber', 'Invoice Number' UNION ALL "
                               + "SELECT 'en', 'DF_purchasedate', 'Purchase Date' UNION ALL SELECT 'en', 'DF_warranty', 'Warranty' UNION ALL "
                               + "SELECT 'en', 'DF_price', 'Price' UNION ALL SELECT 'en', 'DF_custom1', 'Device Field 1' UNION ALL "
                               + "SELECT 'en', 'DF_custom2', 'Device Field 2' UNION ALL "
                               + "SELECT 'en', 'DF_custom3', 'Device Field 3' UNION ALL "
                               + "SELECT 'en', 'DF_custom4', 'Device Field 4' UNION ALL "
                               + "SELECT 'en', 'DF_custom5', 'Device Field 5' UNION ALL "
                               + "SELECT 'en', 'DF_custom6', 'Device Field 6' UNION ALL "
                               + "SELECT 'en', 'DF_custom7', 'Device Field 7' UNION ALL "
                               + "SELECT 'en', 'DF_custom8', 'Device Field 8' UNION ALL SELECT 'en', 'DF_custom9', 'Device Field 9' ) labels";
        // The ? binds the client's language; rows of that language and of English both match, and
        // since the inline table holds only 'en' rows, a request for 'de' returns the same English
        // labels as 'en', keyed by TextKey with Text as value.
        jj.addCommand( "SprachLabels", new LabelsCommandFactory( "SELECT TextKey, Text FROM " + labels + " WHERE LanguageID IN ( ?, 'en' )", "TextKey", "Text" ) );
        // The ? binds one text key; the result has one row per language holding that key, which
        // from this inline table is at most the 'en' row.
        jj.addCommand( "DialogLabels", new LabelsCommandFactory( "SELECT LanguageID, Text FROM " + labels + " WHERE TextKey = ?", "LanguageID", "Text" ) );
        // the text modules of a user and the common ones; the setup run's reset of tblQueries removes these rows
        String textbausteine = "SELECT * FROM tblTextbausteine LEFT OUTER JOIN tblTextGruppe ON tblTextbausteine.GruID=tblTextGruppe.GruID WHERE UsrID=-1 OR UsrID=?";
        // Both names share one SQL text; the ? binds a user id, and the rows with UsrID -1 are
        // returned for every user.
        jj.addCommand( "Textbaustein", textbausteine );
        jj.addCommand( "TextbausteinShow", textbausteine );
        // Historie eines anderen Auftraggebers ermitteln
        jj.addCommand( "HistorieUserBuendel", new SpecialSqlCommandFactory( "HistorieUserBuendel",
                                                                            "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, "
                                                                                            + "tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, "
                                                                                            + "tblUser.UsrID as UsrID, tblUser.UsrID as UserID, tblUser.Nachname FROM tblAuftraege, tblBuendel, tblUser WHERE "
                                                                                            + "tblAuftraege.UsrID = %where% AND tblBuendel.Status > 99 AND tblBuendel.Status <> 400 AND "
                                                                                            + "tblUser.UsrID = tblAuftraege.UsrID AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY tblAuftraege.AufID DESC",
                                                                            false, 0, true ) );
        // Gesendete Mail in der Datenbank abspeichern
        jj.addCommand( "EMail", new MailFactory() );
        // Mail versenden
        jj.addCommand( "SendMail", new MailSendCommandFactory() );
        // Compliance
        jj.addCommand( "ITIL_EXEC", new ItilCommandFactory() );
        // Gerätebestand
        jj.addCommand( "GeraeteBestandSuchen", new SpecialSqlCommandFactory( "GeraeteBestandSuchen", //$NON-NLS-1$
                                                                             "SELECT UserID as UsrID, UserID as UserID, tblGeraeteBestand.* FROM tblGeraeteBestand Where %Where% ORDER BY GerID", //$NON-NLS-1$
                                                                             false, 0 ) );
        // Geräte inkl. Attachment
        jj.addCommand( "GeraeteBestandSuchenAttachment", new SpecialSqlCommandFactory( "GeraeteBestandSuchenAttachment", //$NON-NLS-1$ //$NON-NLS-2$
                                                                                       "SELECT tblGeraeteBestand.UserID as UsrID, tblGeraeteBestand.UserID as UserID, tblGeraeteBestand.* FROM tblGeraeteBestand INNER JOIN tblAttachments ON tblGeraeteBestand.GerID = tblAttachments.ownerId WHERE tblAttachments.type = 2 AND %Where% ORDER BY GerID", //$NON-NLS-1$
                                                                                       false, 0 ) );
        // Telefonbuch
        jj.addCommand( "Telefon", new SpecialSqlCommandFactory( "Telefon", //$NON-NLS-1$ //$NON-NLS-2$
                                                                "SELECT Nachname, Vorname, Telefon, Email, Zimmer, Abteilung, Kostenstelle, GebID FROM tblUser WHERE geloescht = 0 %where% ORDER BY Nachname, Vorname, Telefon", //$NON-NLS-1$
                                                                false, 0 ) );
        jj.addCommand( "UserFilter", new SpecialSqlCommandFactory( "UserFilter", "", false, 1 ) );
        // FormEditor
        jj.addCommand( "MetaTreeSearch", new SpecialSqlCommandFactory( "MetaTreeSearch", "MetaTreeSearch", true, 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        jj.addCommand( "MetaUpdateCommand", new DatabaseCommandFactory( DatabaseCommand.UPDATE_COMMAND ) ); //$NON-NLS-1$
        jj.addCommand( "MetaSelectCommand", new DatabaseCommandFactory( DatabaseCommand.SELECT_COMMAND ) ); //$NON-NLS-1$
        jj.addCommand( "MetaDeleteCommand", new DatabaseCommandFactory( DatabaseCommand.DELETE_COMMAND ) ); //$NON-NLS-1$
        jj.addCommand( "CHECK_TICKET_ACCESS", new AktualisierungCommandFactory( AktualisierungCommand.CHECK_TICKET_ACCESS ) );
        jj.addCommand( "setOffene", new AktualisierungCommandFactory( 1 ) );
        jj.addCommand( "changePrioSettings", new AktualisierungCommandFactory( 2 ) );
        jj.addCommand( "anfrageChanges", new AktualisierungCommandFactory( 7 ) );
        jj.addCommand( "RecalculateReaTimes", new SpecialSqlCommandFactory( "RecalculateReaTimes", "", false, 1 ) );
        jj.addCommand( "UserBuendelSearch", new UserSearchCommandFactory( true ) );
        jj.addCommand( "BGBuendelSearch", new UserSearchCommandFactory( true ) );
        jj.addCommand( "UserSearchData", new UserSearchFetchCommandFactory() );
        //Action Edit
        jj.addCommand( "WorkflowAdd", new WorkflowAddOrderCommandFactory() );
        jj.addCommand( "FetchUsers", new ServerConnectsFactory() );
        jj.addCommand( "MultiMessage", new ServerConnectsFactory() );
        jj.addCommand( "ExecuteNewTrigger", new NewTicketModificationCommandFactory() );
        jj.addCommand( "ChangeReaTime", new ChangeReaTimeCommandFactory() ); //$NON-NLS-1$
        // The status update commands use the current-time function of the database type.
        String now = ServerUtilities.HD_db_Typ == ServerUtilities.ORACLE_DB ? "SYSDATE"
                        : ServerUtilities.HD_db_Typ == ServerUtilities.MYSQL_DB ? "CURRENT_TIMESTAMP()" : "GETDATE()";
        // The time function is chosen from HD_db_Typ when the command is registered, so on Oracle
        // this text reads "BearbeitungsDatum = SYSDATE" and on MySQL "CURRENT_TIMESTAMP()";
        // initCommands is reached only after init() has called setDatabaseType.
        jj.addCommand( "NewStepAdded", "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = " + now + ", Indiziert = ?, Status = ? WHERE BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Takes one parameter, the BunID, and sets the fixed status 102 together with DeadLine =
        // 1.
        jj.addCommand( "DeadlineEx", "UPDATE tblBuendel SET DeadLine = 1, Status = 102, BearbeitungsDatum = " + now + " WHERE BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
        jj.addCommand( "SetStatusAndTime", "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = " + now + " WHERE tblBuendel.BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
        // the last editor of a ticket, with the two parameters that its callers bind: the editor's name and the ticket
        jj.addCommand( "letzterBearbeiter", "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = " + now + " WHERE BunID = ?" );
        jj.addCommand( "letzterBearbeiterIndex", "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = " + now + ", Indiziert = 0 WHERE BunID = ?" );
        // These two commands run Java classes passed as constructor references rather than SQL
        // text.
        jj.addCommand( "BGAddUser", SimpleJavaCommandFactory.of( BGAddUserCommand::new ) );
        jj.addCommand( "BgDelete", SimpleJavaCommandFactory.of( BgDeleteCommand::new ) );
    }

    /**
     * Set the ports.
     */
    private void setPortNo()
    {
        // Set the listener port for the client scripts
        int listenerPort = ServerUtilities.GUI_PORT.get();

        // client ports are not written in recovery mode
        if( !ConfigurationManager.isRecoveryMode() )
        {
            // The port goes to the client scripts as decimal text, e.g. 8002 becomes "8002".
            ClientScriptsWriter.setClientPorts( String.valueOf( listenerPort ) );
        }
    }

    @Override
    public VetoSemaphore checkForVeto()
    {
        // An interrupted server returns no semaphore and starts no initializer thread.
        if( serverInterrupted )
        {
            return null;
        }

        // Do not block the veto check. So we need a new thread.
        final Thread t = new Thread( ( ) -> {
            try
            {
                // init() blocks this thread across all its retries, 30 seconds apart, and returns
                // false only if the singleton was replaced.
                isConnectionInitted = init();
                // If the server was interrupted meanwhile the veto is never completed, though
                // isConnectionInitted may already be true.
                if( serverInterrupted ) return; //early exit
                if( isConnectionInitted )
                {
                    notifyConnectionListeners();
                    try
                    {
                        // the full-text index of the tickets (com.inet.helpdesk.search), started with the command server
                        ServerUtilities.indexer = new Indexer();
                        // The indexer is created before the commands are registered; a failure of
                        // either is only logged and the veto is still completed at 100, so the
                        // start goes on, possibly without commands.
                        initCommands();
                        // Reached only when initCommands returned normally.
                        dbConnectionVeto.setStatusPercentage( 70 );
                    }
                    catch( Throwable th )
                    {
                        HDLogger.error( th );
                    }
                    dbConnectionVeto.setStatusPercentage( 100 );
                    // Releases the semaphore that checkForVeto returned earlier.
                    dbConnectionVeto.complete( null );
                }
            }
            catch( Throwable th )
            {
                // Any throwable escaping here, e.g. from notifyConnectionListeners, leaves the
                // semaphore uncompleted; so does an init() that returned false, since neither path
                // reaches complete.
                HDLogger.fatal( "Critical error on server-start, database-veto still blocking:" );
                HDLogger.fatal( th );
            }
        }, "HelpDesk Server Initializer" );
        t.start();
        // Returned at once, before the thread has connected; the percentage is 30 if start() ran
        // to its disk check.
        return dbConnectionVeto;
    }

    @SuppressWarnings( "null" )
    @Override
    public @Nonnull VetoType getType()
    {
        return HelpdeskServerPlugin.HD_SERVER_START;
    }

    @Override
    public int getKonnektorPort()
    {
        return KonnektorPort.get();
    }

    /**
     * @return True if init was sucessful.
     */
    public boolean isConnectionInitialized()
    {
        // false until the initializer thread's init() succeeds; afterwards it stays true, also if
        // an interrupt then stops the rest of the start.
        return isConnectionInitted;
    }
}

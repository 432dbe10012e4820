/*
 * Brings the help desk server up in stages and reports progress through a veto semaphore that
 * blocks server start until the database is usable. start() prepares the client port and listener
 * server and checks disk space, moving progress to 30. checkForVeto() starts a background thread
 * that retries the database connection until it succeeds. That thread then registers plugin
 * commands, notifies connection listeners, and loads the query table into named server commands
 * (70). It finally creates the indexer and completes the semaphore at 100. The shared
 * serverInterrupted flag lets interruptExecution() stop the listener server and cut each stage
 * short.
 */
package srv;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.HelpDeskServerException;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.ServerSQLCommandFactory;
import com.inet.helpdesk.core.utils.ClientScriptsWriter;
import com.inet.helpdesk.data.ActionDataProvider;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.search.Indexer;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoStatus;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.SearchIndexVetoPower;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.annotation.Nonnull;

import srv.commands.BGAddUserCommand;
import srv.commands.BgDeleteCommand;
import srv.commands.SimpleJavaCommandFactory;
import srv.controller.OpenOrderController;

/**
 * Database access is critical for the help desk server. If the veto manager reports, that there is no database available,
 * the ServerInitializer will try to connect to it. Only when it is connected it will initialize different helpdesk components
 * and set the progress of the VetoSemaphore.
 */
public class ServerInitializer implements ServerInitializerStatus, ServerPluginManagerListener, VetoPower
{
    /**
     * Progress semaphore returned by checkForVeto(); the initializer thread raises its percentage
     * (10, 30, 70, 100) and completes it once commands and the indexer are ready.
     */
    private final VetoSemaphore dbConnectionVeto;

    /**
     * Query names that need a SpecialSqlCommandFactory instead of plain SQL; specialCommands()
     * must fill it before initCommands() reads it, or the indexOf lookup would throw.
     */
    private static Vector<String> specialCommands;

    /**
     * Lazily created singleton; init() also compares it with this to decide whether to keep
     * retrying, so replacing it ends an older instance's retry loop.
     */
    protected static ServerInitializer instance;

    /**
     * Configured data sources; init() registers each of them and requires one named "HDS".
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    /**
     * Set by interruptExecution(); start(), getCurrentVeto(), checkForVeto() and the initializer
     * thread check it so no further work starts after shutdown.
     */
    protected boolean serverInterrupted;

    /**
     * Resolves status keys such as "NoConnYet" and "ServerStopped" against the server language
     * bundle.
     */
    private I18nMessages msg = new I18nMessages( ServerUtilities.hdsLangRess.getBaseBundleName(), this );

    /**
     * Result of init() on the initializer thread; only when true does the thread register commands
     * and complete the veto.
     */
    private boolean isConnectionInitted;

    /**
     * Protected constructor for singleton pattern.
     */
    protected ServerInitializer()
    {
        // The semaphore starts at 10 percent with a "no connection yet" message, so observers see
        // a veto before any connection attempt has run.
        dbConnectionVeto = new VetoSemaphore( msg );
        dbConnectionVeto.setStatusMessage( "NoConnYet" );
        dbConnectionVeto.setStatusPercentage( 10 );
    }

    /**
     * Returns the ServerInitializer singleton.
     * 
     * @return single instance, create if necessary
     */
    public static ServerInitializer getInstance()
    {
        // Creates the instance on first call and returns the same object afterwards.
        if( instance == null )
        {
            instance = new ServerInitializer();
        }
        return instance;
    }

    /**
     * Return the status of the server initialization, or null if completed.
     * 
     * @return current status of init
     */
    @Override
    public VetoStatus getCurrentVeto()
    {
        // A stopped server always reports the "ServerStopped" veto at 0 percent, whatever the veto
        // manager holds.
        if( serverInterrupted )
        {
            return new VetoStatus( msg.getMsg( "ServerStopped" ), 0 );
        }
        VetoManager vetoManager = VetoManager.getInstance();
        // With no active veto in the manager the result is null, which callers read as
        // initialization finished.
        if( !vetoManager.isCurrentlyVetoed() )
        {
            return null;
        }
        return vetoManager.getCurrentVeto();
    }

    /**
     * The server is shutting down.
     */
    @Override
    public void interruptExecution()
    {
        // Locking on JJServer.class keeps the flag change and the stop from interleaving with
        // other code that locks the same class.
        synchronized( JJServer.class )
        {
            serverInterrupted = true;
            // Resetting jjserverStart to 0 before stop() means a second call skips the stop,
            // because the check above then fails.
            if( ServerUtilities.jjserverStart > 0 )
            {
                ServerUtilities.jjserverStart = 0;
                ServerUtilities.getJJServer().stop();
            }
        }
    }

    /**
     * Starts the server initialization.
     */
    public void start()
    {
        try
        {
            if( serverInterrupted )
            {
                return;
            }
            // Port setup and creation of the listener server are wrapped together; any failure is
            // only logged, so startup continues to the interrupt check below.
            setPortNo();
            ServerUtilities.getJJServer();
        }
        catch( Throwable e )
        {
            HDLogger.error( e );
        }
        // Interruption may arrive while the listener server is starting, so the flag is checked
        // again before logging and moving on.
        if( serverInterrupted )
        {
            return;
        }
        HDLogger.info( "TCP/IP port: " + ServerUtilities.GUI_PORT.get() + "\n" ); //$NON-NLS-1$
        // Marks that the listener stage is done; the database stage that raises progress further
        // runs in checkForVeto().
        dbConnectionVeto.setStatusPercentage( 30 );
        try
        {
            long freeSpace = HardDiskExternalDataWriterFactory.freeSpace( HardDiskExternalDataWriterFactory.getDefaultDir() );
            // Limit is 1024 * 1024 * 1024 = 1,073,741,824 bytes; a result of 0 or below skips the
            // check, so only a measured positive amount under 1 GB aborts, e.g. 500,000,000 bytes
            // throws.
            if( freeSpace > 0 && freeSpace < 1024l * 1024l * 1024l )
            {
                throw new java.lang.IllegalStateException( "Not enough free disk space. 1GB is minimum for hard disk cache. Current free space is: "
                                                                   + freeSpace + " Location: " + HardDiskExternalDataWriterFactory.getDefaultDir() );
            }
        }
        catch( Throwable e )
        {
            // Any failure here, whether the low-space exception or an error while measuring, logs
            // and ends the server through errorExit with code 616.
            HDLogger.error( e );
            //Break the server start if at least 1 Gb is needed but missing
            ServerUtilities.serverInterface.errorExit( 616, "Server start failed" );
        }
    }

    /**
     * Called when a veto task has finished. A null type starts the remaining server parts, the search index type
     * adds the license data.
     * 
     * @param type the type of the veto task that has finished
     */
    public void vetoFinished( VetoType type )
    {
        // A null type starts the connection-dependent parts; a search index type only adds license
        // data, and every other type is ignored.
        if( type == null )
        {
            startAdditionalParts();
        }
        else if( type == SearchIndexVetoPower.TYPE )
        {
            // Passes empty properties and a null second argument to the license observer.
            HdLicenseObserver.addLicenseData( new Properties(), null );
        }
    }

    /**
     * Start the parts of the server that need a connection.
     */
    protected void startAdditionalParts()
    {
        // The HDS connection is opened only for the order check and closed by try-with-resources;
        // an SQLException is logged and not rethrown.
        try (Connection con2 = ServerUtilities.getJJServer().getConnection( "HDS" ))
        {
            OpenOrderController ticketController = ServerUtilities.getOpenOrderController();
            ticketController.checkAllOrders( con2 );
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
    }

    /**
     * Notify different system about the new connection factory.
     */
    private void notifyConnectionListeners()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        try
        {
            // Opening and closing one connection from the plugin connection factory confirms it
            // works before any listener hears about it.
            ConnectionFactory conFactory = spm.getSingleInstance( ConnectionFactory.class );
            try (Connection con = conFactory.getConnection())
            {
                HDLogger.debug( "initialized connection factory with valid connection" );
            }
        }
        catch( SQLException e )
        {
            // A failed test connection is only logged; the listeners below are still notified.
            HDLogger.error( e );
        }

        // Each registered listener is called once, in the order the plugin manager returns them,
        // on the initializer thread.
        List<ConnectionCreationListener> listeners = spm.get( ConnectionCreationListener.class );
        for( ConnectionCreationListener l: listeners )
        {
            l.connectionCreated();
        }
    }

    /**
     * Tries to connect to the HDS database until the schema release matches the program and
     * returns true; between failed attempts it waits 30 seconds, and it returns false only when
     * the singleton no longer points to this object.
     */
    private boolean init()
    {
        int counter = 0;
        Connection con = null;
        boolean started = false;
        // One pass per attempt; a successful pass leaves through the return inside the inner try,
        // and the outer finally still closes the connection.
        do
        {
            try
            {
                ServerUtilities.systemOut( ( counter + 1 ) + ". Versuch eine Verbindung zur Datenbank aufzubauen.", null, "" ); //$NON-NLS-1$ //$NON-NLS-2$

                DatabaseConfigInfoList dbList = DB_LIST.get();
                // The data source list is sorted by name and each entry is registered as a user
                // data source before the HDS connection is requested, so the HDS source is known
                // when getConnection runs.
                Collections.sort( dbList, new Comparator<DatabaseConfigInfo>()
                {
                    @Override
                    public int compare( DatabaseConfigInfo o1, DatabaseConfigInfo o2 )
                    {
                        return o1.getDbName().compareTo( o2.getDbName() );
                    }
                } );
                for( DatabaseConfigInfo db: dbList )
                {
                    ServerUtilities.addAsUserDataSource( db.getDbName() );
                }

                // This throws if the HDS source cannot be reached; the outer catch turns that into
                // a logged failed attempt and a retry.
                con = ServerUtilities.getJJServer().getConnection( "HDS" );

                // Looks up the HDS entry by name; without it the attempt fails with an
                // IllegalStateException and is retried like any other failure.
                DatabaseConfigInfo hds = DB_LIST.get().get( "HDS" );
                if( hds == null )
                {
                    throw new IllegalStateException( "ListeningServerSocket: No HDS datasource!" );
                }

                DatabaseMetaData dbmd = con.getMetaData();
                // The product name is lowercased so the mysql and oracle checks below ignore case;
                // e.g. "MySQL" becomes "mysql" and sets type 4.
                String dbName = dbmd.getDatabaseProductName().toLowerCase();
                // Only an exact "mysql" sets 4, any name starting with "oracle" sets 3, and every
                // other product sets 2.
                if( dbName.equals( "mysql" ) )
                {
                    ServerUtilities.setDatabaseType( 4 );
                }
                else if( dbName.startsWith( "oracle" ) )
                {
                    ServerUtilities.setDatabaseType( 3 );
                }
                else
                {
                    ServerUtilities.setDatabaseType( 2 );
                }

                Statement st = null;
                ResultSet rs = null;
                try
                {
                    st = con.createStatement();

                    rs = st.executeQuery( "SELECT * FROM tblOptionen" ); //$NON-NLS-1$
                    // Only the first row of the options table is read; its Release column is
                    // compared with the program's release number.
                    rs.next();
                    int release = rs.getInt( "Release" ); //$NON-NLS-1$

                    HDLogger.debug( "Release: " + release + " - " + ServerUtilities.getCurrentRelease() );

                    // On a mismatch the result set, statement and connection are closed before
                    // throwing, and the error is reported with the "DienstNotInitDBMsg" text.
                    if( release != ServerUtilities.getCurrentRelease() )
                    {
                        HDLogger.error( "Error database version is incompatible to program version!" );
                        try
                        {
                            rs.close();
                        }
                        catch( Throwable ignore )
                        {
                        }
                        try
                        {
                            st.close();
                        }
                        catch( Throwable ignore )
                        {
                        }
                        try
                        {
                            con.close();
                        }
                        catch( Throwable ignore )
                        {
                        }
                        // This exception is not an SQLException, so the catch below skips it and
                        // it reaches the outer catch, where the attempt is counted and retried
                        // after the wait.
                        throw new java.lang.IllegalStateException( ServerUtilities.hdsLangRess.getString( "DienstNotInitDBMsg" ) );
                    }
                    HDLogger.info( "Database:         " + dbmd.getDatabaseProductName() + "  " + dbmd.getDatabaseProductVersion() ); //$NON-NLS-1$
                    HDLogger.info( "Driver:           " + dbmd.getDriverName() + "  " + dbmd.getDriverVersion() + "\n" ); //$NON-NLS-1$

                    // Success is returned at once; the finally blocks still close the result set,
                    // statement and connection.
                    started = true;
                    return started;
                }
                catch( SQLException e )
                {
                    // SQL errors while reading the options are logged with code 7010 and turned
                    // into the same IllegalStateException, so they also lead to a retry.
                    HDLogger.error( new HelpDeskServerException( e, 7010 ) );
                    throw new java.lang.IllegalStateException( ServerUtilities.hdsLangRess.getString( "DienstNotInitDBMsg" ) );
                }
                finally
                {
                    // Each close has its own try so that a failure closing the result set still
                    // lets the statement close.
                    try
                    {
                        rs.close();
                    }
                    catch( Throwable ignore )
                    {
                    }
                    try
                    {
                        st.close();
                    }
                    catch( Throwable ignore )
                    {
                    }
                }
            }
            catch( Throwable e )
            {
                // The counter only grows here, so the message numbers match the attempt number
                // logged at the top of the loop.
                ServerUtilities.systemOut( ( ++counter ) + ". Aufbauversuch gescheitert.", new HelpDeskServerException( e, 7010 ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
                try
                {
                    // Thirty-second pause between attempts; an interrupt just cuts the wait short
                    // and the loop continues.
                    Thread.sleep( 30000 );
                }
                catch( InterruptedException ignore )
                {
                }
            }
            finally
            {
                // Runs after both success and failure, so no attempt leaves the connection open.
                try
                {
                    con.close();
                }
                catch( Throwable ignore )
                {
                }
            }
        }
        while( started == false && instance == this );
        // Reached only when the loop ends without success because the singleton was replaced.
        return started;
    }

    /**
     * Rebuilds the static name list on each call, which replaces any earlier list.
     */
    private static void specialCommands()
    { // diese werden nicht dynamisch hinzugefuegt

        // The nine names added here decide which queries in initCommands() get a
        // SpecialSqlCommandFactory instead of plain SQL.
        specialCommands = new Vector<String>();

        specialCommands.addElement( "SetBuendelStatus" ); //$NON-NLS-1$
        specialCommands.addElement( "AdminEdit_IS" ); //$NON-NLS-1$

        specialCommands.addElement( "BuendelSelektion" ); //$NON-NLS-1$
        specialCommands.addElement( "ChangeUser" ); //$NON-NLS-1$

        specialCommands.addElement( "GeraeteDelete" ); //$NON-NLS-1$
        specialCommands.addElement( "GeraeteUserChange" ); //$NON-NLS-1$

        specialCommands.addElement( "GeraeteBestandSelect" ); //$NON-NLS-1$
        specialCommands.addElement( "GeraeteBestandTest" ); //$NON-NLS-1$

        specialCommands.addElement( "ItilAllKnownProblems" ); //$NON-NLS-1$
    }

    /**
     * Registers every query from tblQueries as a named server command, using column 1 as the name
     * and column 2 as the SQL, then adds fixed commands; specialCommands() must have run first.
     */
    private static void initCommands( Connection con )
        throws Exception
    {
        Statement st = null;
        ResultSet rs = null;
        st = con.createStatement();

        // Each row gives a command name in column 1 and its SQL text in column 2.
        rs = st.executeQuery( "SELECT AbfrageID, Abfrage FROM tblQueries" ); //$NON-NLS-1$

        while( rs.next() )
        {
            String commandName = rs.getString( 1 );
            // Six fixed names are wrapped in PseudoUsernameCommandFactory with their stored SQL;
            // the checks run before the special-name lookup, so they win for those names.
            if( commandName.equals( "AdminEdit_Daten1" ) ) //$NON-NLS-1$
            {
                ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
            }
            else if( commandName.equals( "BGBuendel" ) ) //$NON-NLS-1$
            {
                ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
            }
            else if( commandName.equals( "DispatcherData" ) ) //$NON-NLS-1$
            {
                ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
            }
            else if( commandName.equals( "User_ID" ) ) //$NON-NLS-1$
            {
                ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
            }
            else if( commandName.equals( "UserBuendel" ) ) //$NON-NLS-1$
            {
                ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
            }
            else if( commandName.equals( "UsersSelect" ) ) //$NON-NLS-1$
            {
                ServerUtilities.getJJServer().addCommand( commandName, new PseudoUsernameCommandFactory( rs.getString( 2 ) ) );
            }
            else if( specialCommands.indexOf( commandName ) > -1 )
            {
                if( commandName.equals( "SetBuendelStatus" ) ) //$NON-NLS-1$
                {
                    ServerUtilities.getJJServer().addCommand( commandName, new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 5 ) ); //$NON-NLS-1$
                    // SetBuendelStatus also registers the same SQL a second time, as plain text
                    // under the name "SetSlaveStatus".
                    ServerUtilities.getJJServer().addCommand( "SetSlaveStatus", rs.getString( 2 ) );
                }
                else if( commandName.equals( "GeraeteBestandTest" ) ) //$NON-NLS-1$
                {
                    ServerUtilities.getJJServer()
                                   .addCommand(
                                                commandName,
                                                new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 0, true ) );
                }
                else if( commandName.equals( "BuendelSelektion" ) ) //$NON-NLS-1$
                {
                    ServerUtilities.getJJServer()
                                   .addCommand(
                                                commandName,
                                                new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 0, true ) );
                }
                else if( commandName.equals( "AdminEdit_IS" ) ) //$NON-NLS-1$
                {
                    ServerUtilities.getJJServer()
                                   .addCommand(
                                                commandName,
                                                new SpecialSqlCommandFactory( commandName, rs.getString( 2 ), false, 0, true ) );
                }
                else
                {
                    // Remaining special names pass a flag that is true only when the name starts
                    // with "AdminEdit_S"; the integer argument here is 0.
                    ServerUtilities.getJJServer()
                                   .addCommand(
                                                commandName,
                                                new SpecialSqlCommandFactory( commandName, rs.getString( 2 ),
                                                                              commandName.startsWith( "AdminEdit_S" ), 0 ) //$NON-NLS-1$
                                   );
                }
            }
            else
            {
                // Every other query is registered as plain SQL, except "AdminEdit_IO", which is
                // skipped.
                if( !commandName.equals( "AdminEdit_IO" ) )
                {
                    ServerUtilities.getJJServer().addCommand( commandName, rs.getString( 2 ) );
                }
            }
        }

        // The table data is fully read at this point, so the result set and statement are closed
        // before the fixed commands are added.
        try
        {
            rs.close();
        }
        catch( Throwable ignore )
        {
        }
        try
        {
            st.close();
        }
        catch( Throwable ignore )
        {
        }

        // The SQL contains a %where% placeholder in place of a fixed WHERE clause.
        ServerUtilities.getJJServer()
                       .addCommand(
                                    "UserSearch", //$NON-NLS-1$
                                    new SpecialSqlCommandFactory(
                                                                  "UserSearch", //$NON-NLS-1$
                                                                  "SELECT UsrID, UsrID as UserID, Nachname, Vorname, Email, Telefon, Abteilung, Zimmer, Kostenstelle, Computername, Frei1, Frei2, Frei3, Frei4, Frei5, Frei6, GebID, BgrID, SprID, geloescht FROM tblUser WHERE %where%", //$NON-NLS-1$
                                                                  false, 0, true ) );

        ServerUtilities.getJJServer().addCommand( "Jtapi_Termial_Count", new ResultSetCommandFactory( "Jtapi_Termial_Count" ) );

        ServerUtilities.getJJServer()
                       .addCommand(
                                    "DeleteSubCategories", //$NON-NLS-1$
                                    new SpecialSqlCommandFactory(
                                                                  "DeleteSubCategorys", //$NON-NLS-1$
                                                                  "DELETE FROM tblBetreffs WHERE BetID IN (%BetIDs%)", //$NON-NLS-1$
                                                                  false, 0 ) );

        // This factory gets null SQL, the false flag and 1 as its integer argument.
        ServerUtilities.getJJServer()
                       .addCommand(
                                    "cancelSearchExecution", //$NON-NLS-1$
                                    new SpecialSqlCommandFactory( "cancelSearchExecution", null, false, 1 ) );

        ServerUtilities.getJJServer().addCommand( "StatusBuendel", new TicketStateCommandFactory() );

        ServerUtilities.getJJServer().addCommand( "New_Order", new NewOrderCommandFactory() );

        // Gruppenmitgliedschaft, Ressourcen fuer die der User berechtigt ist
        ServerUtilities.getJJServer()
                       .addCommand(
                                    "ResMembership", //$NON-NLS-1$
                                    "SELECT tblRessourcenUser.* FROM tblRessourcenUser, tblUser, tblRessourcen WHERE tblRessourcenUser.ResID = tblRessourcen.ResID AND tblRessourcenUser.UsrID = tblUser.UsrID AND tblUser.geloescht = 0" ); //$NON-NLS-1$

        // Realisierung, Orginal beim BunID und bei der OrgBunID, die anderen nur bei der BunID
        ServerUtilities.getJJServer()
                       .addCommand(
                                    "ReaTextPrev", //$NON-NLS-1$
                                    "SELECT ReaID, OrgBunID, AktID, was, ishtml, DisplayName, EndZeit, AttAufID, Description From tblRealisierung Where (OrgBunID = ? OR (BunID = ? AND AktID NOT IN (-17, -16, -15, -14, -13, -10, -8, -6, -5, -4, -2, -1, 3, 4, 5, 6))) AND ReaID >= ? ORDER BY EndZeit DESC" ); //$NON-NLS-1$

        // Anzahl der Geraete ermitteln
        ServerUtilities.getJJServer().addCommand( "DeviceCount", "SELECT count(*) FROM tblGeraeteBestand" );

        // Historie eines anderen Auftraggebers ermitteln
        ServerUtilities.getJJServer()
                       .addCommand(
                                    "HistorieUserBuendel",
                                    new SpecialSqlCommandFactory(
                                                                  "HistorieUserBuendel",
                                                                  "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, "
                                                                                  + "tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, "
                                                                                  + "tblUser.UsrID as UsrID, tblUser.UsrID as UserID, tblUser.Nachname FROM tblAuftraege, tblBuendel, tblUser WHERE "
                                                                                  + "tblAuftraege.UsrID = %where% AND tblBuendel.Status > 99 AND tblBuendel.Status <> 400 AND "
                                                                                  + "tblUser.UsrID = tblAuftraege.UsrID AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY tblAuftraege.AufID DESC",
                                                                  false, 0, true ) );

        // Gesendete Mail in der Datenbank abspeichern
        ServerUtilities.getJJServer().addCommand( "EMail", new MailFactory() );

        // Mail versenden
        ServerUtilities.getJJServer().addCommand( "SendMail", new MailSendCommandFactory() );

        // Deadline ermitteln
        ServerUtilities.getJJServer().addCommand( "getDeadLine", new ResultSetCommandFactory( "getDeadLine" ) );

        // Deadline zuruecksetzen
        ServerUtilities.getJJServer().addCommand( "resetDeadline", new ResultSetCommandFactory( "resetDeadline" ) );

        // Attachement ermitteln
        ServerUtilities.getJJServer().addCommand( "getFile", new ResultSetCommandFactory( "getFile" ) );

        ServerUtilities.getJJServer().addCommand( "ImapAccounts", new ResultSetCommandFactory( "ImapAccounts" ) );

        ServerUtilities.getJJServer().addCommand( "setIndexStart", new ResultSetCommandFactory( "setIndexStart" ) );

        ServerUtilities.getJJServer().addCommand( "offene", new ResultSetCommandFactory( "offene" ) );
        ServerUtilities.getJJServer().addCommand( "entbuendeln", new ResultSetCommandFactory( "entbuendeln" ) );

        // DB-Instanzen
        ServerUtilities.getJJServer().addCommand( "controller", new ResultSetCommandFactory( "controller" ) );
        ServerUtilities.getJJServer().addCommand( "InstanceClose", new ResultSetCommandFactory( "InstanceClose" ) );

        // User Management
        ServerUtilities.getJJServer().addCommand( "UserTest", new ResultSetCommandFactory( "UserTest" ) );
        ServerUtilities.getJJServer().addCommand( "WorkflowAnwenden", new ResultSetCommandFactory( "WorkflowAnwenden" ) );

        // Compliance
        ServerUtilities.getJJServer().addCommand( "ITIL_EXEC", new ItilCommandFactory() );

        // Gerätebestand
        ServerUtilities.getJJServer().addCommand( "GeraeteBestandSuchen", new SpecialSqlCommandFactory( "GeraeteBestandSuchen", //$NON-NLS-1$
                                                                                                        "SELECT UserID as UsrID, UserID as UserID, tblGeraeteBestand.* FROM tblGeraeteBestand Where %Where% ORDER BY GerID", //$NON-NLS-1$
                                                                                                        false, 0 ) );
        // Geräte inkl. Attachment
        ServerUtilities.getJJServer().addCommand(
                                                  "GeraeteBestandSuchenAttachment", //$NON-NLS-1$
                                                  new SpecialSqlCommandFactory(
                                                                                "GeraeteBestandSuchenAttachment", //$NON-NLS-1$
                                                                                "SELECT tblGeraeteBestand.UserID as UsrID, tblGeraeteBestand.UserID as UserID, tblGeraeteBestand.* FROM tblGeraeteBestand INNER JOIN tblAttachments ON tblGeraeteBestand.GerID = tblAttachments.ownerId WHERE tblAttachments.type = 2 AND %Where% ORDER BY GerID", //$NON-NLS-1$
                                                                                false, 0 ) );

        // Telefonbuch
        ServerUtilities.getJJServer().addCommand( "Telefon", new SpecialSqlCommandFactory( "Telefon", //$NON-NLS-1$
                                                                                           "SELECT Nachname, Vorname, Telefon, Email, Zimmer, Abteilung, Kostenstelle, GebID FROM tblUser WHERE geloescht = 0 %where% ORDER BY Nachname, Vorname, Telefon", //$NON-NLS-1$
                                                                                           false, 0 ) );

        // Registered with empty SQL text and 1 as its integer argument, like "RecalculateReaTimes"
        // below.
        ServerUtilities.getJJServer().addCommand( "UserFilter", new SpecialSqlCommandFactory( "UserFilter", "", false, 1 ) );

        // FormEditor
        String commandName = "MetaTreeSearch"; //$NON-NLS-1$
        // MetaTreeSearch passes its own name as the SQL text and sets the boolean flag to true.
        ServerUtilities.getJJServer().addCommand( commandName, new SpecialSqlCommandFactory( commandName, commandName, true, 0 ) );
        // The three meta commands share DatabaseCommandFactory and differ only by the number
        // passed in (1, 2 or 3).
        ServerUtilities.getJJServer().addCommand( "MetaUpdateCommand", new DatabaseCommandFactory( 1 ) ); //$NON-NLS-1$
        ServerUtilities.getJJServer().addCommand( "MetaSelectCommand", new DatabaseCommandFactory( 2 ) ); //$NON-NLS-1$
        ServerUtilities.getJJServer().addCommand( "MetaDeleteCommand", new DatabaseCommandFactory( 3 ) ); //$NON-NLS-1$

        ServerUtilities.getJJServer().addCommand( "CHECK_TICKET_ACCESS", new AktualisierungCommandFactory( 4 ) );

        ServerUtilities.getJJServer().addCommand( "setOffene", new AktualisierungCommandFactory( 1 ) );
        ServerUtilities.getJJServer().addCommand( "changePrioSettings", new AktualisierungCommandFactory( 2 ) );
        ServerUtilities.getJJServer().addCommand( "anfrageChanges", new AktualisierungCommandFactory( 7 ) );

        ServerUtilities.getJJServer().addCommand( "RecalculateReaTimes", new SpecialSqlCommandFactory( "RecalculateReaTimes", "", false, 1 ) );

        ServerUtilities.getJJServer().addCommand( "UserBuendelSearch", new UserSearchCommandFactory( true ) );
        ServerUtilities.getJJServer().addCommand( "BGBuendelSearch", new UserSearchCommandFactory( true ) );

        ServerUtilities.getJJServer().addCommand( "UserSearchData", new UserSearchFetchCommandFactory() );

        //Action Edit
        ServerUtilities.getJJServer().addCommand( "WorkflowAdd", new WorkflowAddOrderCommandFactory() );
        ServerUtilities.getJJServer().addCommand( "FetchUsers", new ServerConnectsFactory() );
        ServerUtilities.getJJServer().addCommand( "MultiMessage", new ServerConnectsFactory() );

        ServerUtilities.getJJServer().addCommand( "ExecuteNewTrigger", new NewTicketModificationCommandFactory() );
        ServerUtilities.getJJServer().addCommand( "ChangeReaTime", new ChangeReaTimeCommandFactory() ); //$NON-NLS-1$

        // Only the date function differs between the three branches: value 3 uses SYSDATE, value 4
        // uses CURRENT_TIMESTAMP(), and any other value uses GETDATE().
        if( ServerUtilities.HD_db_Typ == 3 )
        {
            ServerUtilities.getJJServer()
                           .addCommand( "NewStepAdded",
                                        "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = SYSDATE, Indiziert = ?, Status = ? WHERE BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
            ServerUtilities.getJJServer()
                           .addCommand(
                                        "DeadlineEx",
                                        "UPDATE tblBuendel SET DeadLine = 1, Status = 102, BearbeitungsDatum = SYSDATE WHERE BunID = ?" ); //$NON-NLS-1$
            ServerUtilities.getJJServer()
                           .addCommand( "SetStatusAndTime",
                                        "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = SYSDATE WHERE tblBuendel.BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( ServerUtilities.HD_db_Typ == 4 )
        {
            ServerUtilities.getJJServer()
                           .addCommand(
                                        "NewStepAdded", //$NON-NLS-1$
                                        "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = CURRENT_TIMESTAMP(), Indiziert = ?, Status = ? WHERE BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
            ServerUtilities.getJJServer()
                           .addCommand(
                                        "DeadlineEx", //$NON-NLS-1$
                                        "UPDATE tblBuendel SET DeadLine = 1, Status = 102, BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE BunID = ?" ); //$NON-NLS-1$
            ServerUtilities.getJJServer()
                           .addCommand( "SetStatusAndTime", //$NON-NLS-1$
                                        "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE tblBuendel.BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            ServerUtilities.getJJServer()
                           .addCommand(
                                        "NewStepAdded", //$NON-NLS-1$
                                        "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = GETDATE(), Indiziert = ?, Status = ? WHERE BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
            ServerUtilities.getJJServer()
                           .addCommand(
                                        "DeadlineEx", //$NON-NLS-1$
                                        "UPDATE tblBuendel SET DeadLine = 1, Status = 102, BearbeitungsDatum = GETDATE() WHERE BunID = ?" ); //$NON-NLS-1$
            ServerUtilities.getJJServer()
                           .addCommand( "SetStatusAndTime", //$NON-NLS-1$
                                        "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = GETDATE() WHERE tblBuendel.BunID = ?" ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // These commands are built through SimpleJavaCommandFactory from constructor references
        // instead of SQL.
        ServerUtilities.getJJServer().addCommand( "BGAddUser", SimpleJavaCommandFactory.of( BGAddUserCommand::new ) );
        ServerUtilities.getJJServer().addCommand( "BgDelete", SimpleJavaCommandFactory.of( BgDeleteCommand::new ) );

    }

    /**
     * Add all plugin commands that are implemented with a {@link ServerSQLCommandFactory}.
     */
    private void initPluginCommands()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<ServerSQLCommandFactory> list = spm.get( ServerSQLCommandFactory.class );
        // A null list from the plugin manager is skipped, so no plugin commands are added.
        if( list != null )
        {
            for( ServerSQLCommandFactory factory: list )
            {
                // Each plugin factory is wrapped in a JavaCommandFactoryDelegator and registered
                // under the name the factory reports.
                ServerUtilities.getJJServer().addCommand( factory.getCommandName(), new JavaCommandFactoryDelegator( factory ) );
            }
        }
    }

    private void setPortNo()
    {
        int listenerPort = ServerUtilities.GUI_PORT.get();
        // Outside recovery mode the configured port is written into the client scripts; in
        // recovery mode it is only read.
        if( !ConfigurationManager.isRecoveryMode() )
        {
            ClientScriptsWriter.setClientPorts( String.valueOf( listenerPort ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getKonnektorPort()
    {
        // Returns the current value of KonnektorPort.
        return KonnektorPort.get();
    }

    /**
     * Triggers the server preparation thread and returns the database access veto.
     * 
     * @return the veto for the database access
     */
    public VetoSemaphore checkForVeto()
    {
        // After shutdown no initializer thread is started and callers get null instead of the
        // semaphore.
        if( serverInterrupted )
        {
            return null;
        }
        // The semaphore is returned at once while this thread works, so callers wait on it rather
        // than on this method.
        new Thread( () -> {
            // This blocks until the database accepts the connection and the release matches, or
            // until the singleton changes.
            isConnectionInitted = init();

            // Shutdown during the retry loop stops the thread before any command is registered or
            // the semaphore completes.
            if( serverInterrupted )
            {
                return;
            }
            // When init() returns false the semaphore is never completed.
            if( isConnectionInitted )
            {
                initPluginCommands();
                notifyConnectionListeners();

                // Must run before initCommands(), which looks names up in the list built here.
                specialCommands();
                // Datenbankabfragen ermitteln
                try (Connection con = ServerUtilities.getJJServer().getConnection( "HDS" )) //$NON-NLS-1$
                {
                    // Command registration and action data loading share one HDS connection; if
                    // either throws, the error is only logged and the indexer still starts.
                    initCommands( con );
                    dbConnectionVeto.setStatusPercentage( 70 );
                    ActionDataProvider.loadActionData( con );
                }
                catch( Throwable e )
                {
                    HDLogger.error( e );
                }
                // indexer starten
                ServerUtilities.indexer = new Indexer();
                dbConnectionVeto.setStatusPercentage( 100 );
                // Completing with null ends this veto; progress was set to 100 first so observers
                // never see it completed at a lower value.
                dbConnectionVeto.complete( null );
            }

        }, "HelpDesk Server Initializer" ).start();
        // The same semaphore object is returned on every call that is not interrupted.
        return dbConnectionVeto;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    public VetoType getType()
    {
        // Veto type under which this object reports the server start.
        return HelpdeskServerPlugin.HD_SERVER_START;
    }

}

package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.jj.srv.JJServer;
import com.inet.search.command.SearchID;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ForkJoinPool;

import srv.automatic.Timer;
import srv.jtapi.JTAPIinterface;

/**
 * Full Initializer which contains all server components.
 */
public class ServerInitializerFullHD extends ServerInitializer
{
    private static final ConfigValue<ArrayList<HashMap<String, String>>> JAVASCRIPT_TRIGGERS = new ConfigValue<>( HDConfigKeys.JAVASCRIPT_TRIGGERS );

    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    private static final ConfigValue<String> JTAPI_PEER = new ConfigValue<>( HDConfigKeys.JTAPI_PEER );

    private static final ConfigValue<String> JTAPI_PROVIDER = new ConfigValue<>( HDConfigKeys.JTAPI_PROVIDER );

    private Timer timer;

    /**
     * Creates--and initializes--the one and only instance.
     */
    protected ServerInitializerFullHD()
    {
    }

    /**
     * Creation of the {@link ServerInitializerFullHD} instance.
     */
    public static void createFullInstance()
    {
        // Has no effect once getInstance() or an earlier call here has set the instance.
        if( instance == null )
        {
            // here the full instance is created
            instance = new ServerInitializerFullHD();
        }
    }

    @Override
    public void interruptExecution()
    {
        // timer is null until startAdditionalParts has run. It is stopped after the flag is set,
        // under the same lock as its creation.
        super.interruptExecution();
        synchronized( this )
        {
            if( timer != null )
            {
                timer.stopTimer();
            }
        }
    }

    @Override
    protected void startAdditionalParts()
    {
        if( serverInterrupted )
        {
            //early exit
            return;
        }

        super.startAdditionalParts();

        // Runs before the interrupt check below, so triggers are set up even if an
        // interrupt arrived in the meantime; the timer is only created while not interrupted.
        startServerComponents();

        try
        {
            // the same lock as the stop in interruptExecution
            synchronized( JJServer.class )
            {
                if( serverInterrupted )
                {
                    return;
                }
                // the command server behind the desktop client's /konnekter
                ServerUtilities.getJJServer().start();
                ServerUtilities.jjserverStart = System.currentTimeMillis();
            }
        }
        catch( Exception e )
        {
            HDLogger.error( e );
            ServerUtilities.systemOut( "Fehler bei startAdditionalParts ", e, "" );
            // The command server could not start: without it the desktop client has no socket.
            ServerUtilities.serverInterface.errorExit( 616, "No Client Socket" );
            return;
        }

        if( serverInterrupted )
        {
            //early exit
            return;
        }

        // the indexer runs on through an interrupt: the restart after a maintenance job finds it started
        if( ServerUtilities.indexer.getState() == Thread.State.NEW )
        {
            ServerUtilities.indexer.start();
        }

        // the open tickets and the attributes they point to (resources, user groups, priorities,
        // statuses, ...) that the command server's ticket commands read from the open ticket
        // controller; later changes reach it through checkOrders and reloadAttributs
        try( Connection con = ServerUtilities.getJJServer().getConnection( ServerUtilities.HELPDESK_DB ) )
        {
            ServerUtilities.getOpenOrderController().checkAllOrders( con );
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }

        //trigger creation of gdpr-index
        ForkJoinPool.commonPool().execute( ( ) -> {
            // Runs on the common pool so startup does not wait for the search. The result is
            // discarded and the limit is 100.
            HelpDeskUserManager
                    .getRecoveryEnabledInstance()
                    .search( "", new ArrayList<>(), new ArrayList<>(),
                            100, new SearchID( this ) );
        } );
    }

    private void startServerComponents()
    {
        startTelephony();

        HDLogger.warn( ServerUtilities.getLangMsg( "HDSgestartet" ) );

        //init actions and triggers
        try
        {
            ArrayList<HashMap<String, String>> triggers = JAVASCRIPT_TRIGGERS.get();
            HashMap<String, String> triggerMap = new HashMap<>();

            // Entries lacking a name or content are skipped. For duplicate names the last entry
            // wins.
            for( HashMap<String, String> trigger : triggers )
            {
                String name = trigger.get( "name" );
                String content = trigger.get( "content" );

                if( name != null && content != null )
                {
                    triggerMap.put( name, content );
                }
            }

            ServerUtilities.TRIGGERS.readTriggers( triggerMap );
        }
        catch( Exception se )
        {
            // A trigger failure is only logged, and the timer below is still created.
            ServerUtilities.systemOut( "Initialisieren Trigger", se, "Trigger Initialisierung fehlgeschlagen" );
        }

        //create timer
        synchronized( this )
        {
            if( !serverInterrupted )
            {
                timer = new Timer();
            }
        }
    }

    /**
     * Starts the telephony observer for the configured peer; without a peer nothing is started.
     */
    static void startTelephony()
    {
        // Trimmed so that a peer of only whitespace counts as empty and JTAPI is not started.
        String jtapiPeer = JTAPI_PEER.get().trim();
        if( jtapiPeer.length() > 0 )
        {
            initJTAPI( jtapiPeer );
        }
    }

    private static void closeJTAPI()
    {
        if( ServerUtilities.jtapiObs != null )
        {
            try
            {
                HDLogger.debug( "close JTAPI" );
                ServerUtilities.jtapiObs.closeObservation();
                ServerUtilities.jtapiObs = null;
            }
            catch( Throwable thr )
            {
                HDLogger.error( thr );
            }
        }
    }

    private static void initJTAPI( final String peer )
    {
        // Closes any earlier observer first, so a repeated init does not leave two running.
        closeJTAPI();
        try
        {
            // If loading or init fails, jtapiObs is reset to null and the Jtapi_Connnection command is
            // not registered.
            Class<?> cls = LoaderUtils.getUpdateableClassLoader().loadClass( "com.inet.helpdesk.jtapi.JTAPIObserver" );
            ServerUtilities.jtapiObs = (JTAPIinterface)cls.getDeclaredConstructor().newInstance();
            ServerUtilities.jtapiObs.init( peer, JTAPI_PROVIDER.get() );
            ServerUtilities.getJJServer().addCommand( "Jtapi_Connnection", new ResultSetCommandFactory( "Jtapi_Connnection" ) );
        }
        catch( Throwable t )
        {
            ServerUtilities.jtapiObs = null;
            HDLogger.error( t );
        }
    }
}

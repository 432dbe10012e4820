package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import srv.ServerUtilities;

/**
 * Dieser Timer dient sowohl dem Emailsystem als auch dem
 * Data-Import-System als automatischer Aufruf-Rythmus
 */
public class Timer extends Thread
{
    private boolean listener = false;

    private EmailReader_Main emailReader = new EmailReader_Main();

    private AutoProcess autoProc = null;

    private volatile boolean stop = false;
    
    /**
     * Static, so it is shared by all Timer instances. It is refreshed each cycle in polling mode.
     */
    private static int minutes;
    
    /**
     * Number of completed cycles. It advances only in waitOneCycle and only while the database
     * connection is valid. The watcher, the constructor and both schedules depend on it.
     */
    private volatile int counter = 0;

    /**
     * The counter value the last watcher was started for.
     */
    private int watchedCount = -1;

    /**
     * Longest time the constructor waits for the first cycle, in seconds.
     */
    private static final int AUTO_PROCESS_HEARTBEAT = 60;
    
    /**
     * Überwacht einen Timer-Zyklus und legt einen AutoProcessErrorHandler an,
     * wenn der Zähler innerhalb eines Zyklus nicht weiterläuft.
     */
    private class TimerControlStruktur implements Runnable
    {
        private int currentCountValue;
        private AutoProcessErrorHandler errorHandler;

        /**
         * Each cycle starts its own watcher thread, which keeps checking until the counter moves
         * past the value it was given or the timer stops.
         */
        private TimerControlStruktur( int currentCountValue )
        {
            this.currentCountValue = currentCountValue;
            try
            {
                new Thread( this, "TimerControl" ).start();
            }
            catch( Exception er )
            {
                HDLogger.error( new HelpDeskServerException( er, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
            }
        }


        public void run()
        {
            // The counter advances before the cycle's wait. A cycle is therefore reported when its
            // work takes longer than one interval, or when the counter stalls because the database
            // connection is invalid.
            while (currentCountValue == counter && !stop)
            {
                try
                {
                    // Set this property to true to speed up the timer cycle (for testing)
                    boolean fastCycle = Boolean.valueOf(System.getProperty("debugFastCycle", "false"));
                    if(fastCycle)
                    {
                        HDLogger.debug("NOTE: DEBUG FAST CYCLE ACTIVATED. 10 SECONDS INSTEAD OF 60 PER CYCLE!");
                    }
                    long singleCycleMillis = fastCycle ? TimeUnit.SECONDS.toMillis(10) : TimeUnit.SECONDS.toMillis(60);
                    Thread.sleep(singleCycleMillis);
                }
                catch( Exception er )
                {
                    HDLogger.error( new HelpDeskServerException( er, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
                }
                if (currentCountValue == counter)
                {
                    // At most one error handler is created per watcher, however long the stall
                    // lasts.
                    if (errorHandler == null)
                    {
                        errorHandler = new AutoProcessErrorHandler();
                    }
                }
            }
        }


    }

    public Timer()
    {
        try
        {
            setPriority( MIN_PRIORITY );
        }
        catch(Exception e)
        {
            ServerUtilities.systemOut( "Timer", 
                    new HelpDeskServerException( e,
                    HelpDeskErrorCodes.TIMER_THREAD_ERROR ), "Could not set the priority of this thread" );
        }

        try
        {
            setName("Timer");
        }
        catch(Exception e)
        {
            ServerUtilities.systemOut( "Timer", 
                    new HelpDeskServerException( e,
                    HelpDeskErrorCodes.TIMER_THREAD_ERROR ), "Could not set the name of this thread" );
        }
        
        //Das Minutenintervall wird aus der Konfiguration gelesen
        minutes = MAIL_TIMER.get();
        HDLogger.info( "Mail polling " + minutes + " min intervall" );
        //Alles klar, wir können uns mit Leben erfüllen
        start();

        // Blocks the caller until the first cycle has finished (counter leaves 0) or about 60
        // seconds have passed. The timer keeps running either way.
        int t = 0;
        do
        {
            try
            {
                Thread.sleep( 1000 );
            }
            catch(Exception ex)
            {
                HDLogger.error( new HelpDeskServerException( ex, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
            }
            t++;
        }
        while(counter == 0 && t < AUTO_PROCESS_HEARTBEAT);

    }

    /**
     * Wird von der Hauptklasse benutzt, um den Timer mit einem
     * normalen Abbruch zu beenden.
     */
    public void stopTimer()
    {
        // The loop and waitOneCycle both check this flag, so a sleeping timer notices it within
        // about a second.
        stop = true;
        try
        {
            // Waits at most 10 seconds before ThreadUtils.stopThread is called.
            join(10000);
            ThreadUtils.stopThread(this);
        }
        catch(InterruptedException e)
        {
            HDLogger.error(new HelpDeskServerException( e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ));
        }
    }

    /**
     * Hauptfunktion des Timer.
     */
    public void run()
    {
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );

        // Starting from 0 makes the first cycle run the automatic processes and read mail
        // immediately.
        counter = 0;
        // All cycles run inside one privileged scope, which closes only when the loop ends.
        try (UserAccountScope privileged = UserAccountScope.createPrivileged())
        {
            while( !stop )
            {
                try
                {        
                    // Maintenance mode skips the work but still waits, and the counter still
                    // advances while the database is reachable.
                    if (MaintenanceMode.getState() != MaintenanceMode.NONE)
                    {
                        HDLogger.debug( "Skipping Timer Loop since MaintenanceMode: " + MaintenanceMode.getState().name() );
                    }
                    else
                    {
                        Connection con = null;
                        // Started before the work, so a hanging cycle is noticed; one watcher per
                        // counter value, also while a failed cycle is retried.
                        if( watchedCount != counter )
                        {
                            watchedCount = counter;
                            new TimerControlStruktur( counter );
                        }
                        try
                        {
                            // Dies ist der Start des Emailsystems beim Serverstart.
                            if(!listener)
                            {
                                listener = true;
                            }
                            con = factory.getConnection();
                            // Jede Klasse, die Daten benötigt, die innerhalb eines eignen Timers abgefragt werden, muss
                            // IN DIESEM TRY STATEMENT aktualisiert werden
                            try
                            {
                                // Minutenintervall neu setzen, wenn Einstellungen geändert wurden
                                String strValue = EmailReader_Main.MAIL_ACCOUNTS_SYNC.get();
                                if ("polling".equals( strValue ))
                                {
                                    // MAIL_TIMER is kept within 1..60, so the modulo below never
                                    // divides by zero.
                                    if (minutes != MAIL_TIMER.get())
                                    {
                                        minutes = MAIL_TIMER.get();
                                        HDLogger.info("Mail polling " + minutes + " min intervall");
                                    }
                                }
                                else
                                {
                                    /* 
                                     * Ausserhalb des Polling-Modus wird der Mail-Zaehler
                                     * auf 1 gesetzt, so dass in jedem Zyklus Mails
                                     * gelesen werden.
                                     */
                                    minutes = 1;
                                }
                                
                                // the dispatch's open inquiries (also those made outside the desktop client): all every 10 cycles, else from the lowest open one on
                                ServerUtilities.conti.checkOpenOrders( counter % 10 == 0, con );
                                // the open tickets of the ticket processing's tree (also those changed outside the desktop
                                // client), which the timer rescans every 15 cycles
                                if( counter % 15 == 14 )
                                {
                                    ServerUtilities.getOpenOrderController().checkAllOrders( con );
                                }
                                // Automatische Prozesse und Timeline-Prüfungen alle 10 Zyklen
                                if( counter % 10 == 0)
                                {
                                    // The argument counts the 10-cycle rounds: counter 30 gives 3.
                                    autoProc = new AutoProcess((counter / 10), con);
                                    autoProc.work();
                                    
                                    TimelineDataHandler tdh = ServerPluginManager.getInstance().getSingleInstance(TimelineDataHandler.class);
                                    tdh.validateNonWorkingPeriods();
                                    tdh.checkDeadlineDataForExecutions( con );
                                    tdh.checkEscalationDataForExecutions( con);

                                }
                                
                                // A cycle lasts at least a minute, so with minutes = 15 mails are
                                // read at counters 0, 15, 30 and so on.
                                if( listener && counter % minutes == 0)
                                {
                                    emailReader.readMails();
                                }
                            }
                            catch(Exception er)
                            {
                                // Errors while stopping are expected and are not logged.
                                if(!stop)
                                {
                                    HDLogger.error(new HelpDeskServerException( er, HelpDeskErrorCodes.TIMER_EXECUTION_ERROR ));
                                }
                            }
                        }
                        catch(SQLException sqle)
                        {
                            if(!stop)
                            {
                                ServerUtilities.systemOut( "Timer", sqle, "unable to start Processes" );
                            }
                        }
                        finally
                        {
                            try
                            {
                                // If getConnection failed, con is null and the resulting exception
                                // is swallowed here.
                                con.close();
                            }
                            catch(Throwable e)
                            {
                            }
                        }
                        
                    }    
                    // Reached even after a failed cycle, so errors do not make the loop spin.
                    waitOneCycle(factory);
                }
                catch(Throwable e)
                {
                    // Any Throwable here, an interrupt during the wait included, ends the timer.
                    if(!stop)
                    {
                        ServerUtilities.systemOut( "Timer bei Sleep unterbrochen", e, "" );
                    }
                    stop = true;
                }
            }
        }
    }


    /**
     * Warten bis zum nächsten Cycle
     * 
     * @param factory
     * @throws InterruptedException
     */
    private void waitOneCycle(ConnectionFactory factory) throws InterruptedException
    {
        // Set this property to true to speed up the timer cycle (for testing)
        boolean fastCycle = Boolean.valueOf(System.getProperty("debugFastCycle", "false"));
        
        // Without a valid database connection the timer retries after 5 seconds without advancing
        // the counter, so the 10-cycle and mail schedules pause.
        int sleepTimeCounter = 5;
        if(factory.isHelpDeskDatabaseConnectionValid())
        {
            counter += 1;
            
            sleepTimeCounter = fastCycle ? 10 : 60;
        }
 
        // Sleeping in 1-second steps lets a stop request end the wait quickly. The remaining steps
        // then pass without sleeping.
        for( int t = 0; t < sleepTimeCounter; t++ )
        {
            if( !stop )
            {
                sleep( 1000 );
            }
        }
    }
    
    /** The interval in minutes between the mail checking */
    @SuppressWarnings("hiding")
    public static final ConfigValue<Integer> MAIL_TIMER = new ConfigValue<Integer>( HDConfigKeys.MAIL_TIMER )
    {
        /** {@inheritDoc} */
        @Override
        protected Integer convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            Integer normalValue = super.convert( strValue );
            // Values outside 1..60 fall back to 10: "0" and "90" give 10, while "15" stays 15.
            if( normalValue <= 0 || normalValue > 60 )
            { 
                 normalValue = 10;
            }
            return normalValue;
        }
    };    

}

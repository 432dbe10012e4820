/*
 * Runs the periodic background work of the help desk server on a low-priority thread. It makes one
 * pass per minute while the database connection is valid. Each pass checks open tickets; every
 * tenth pass also runs the automatic processes and the deadline and escalation checks; mail
 * polling runs every few passes, as configured. A pass counter shared with watchdog threads drives
 * both the schedule and the detection of a pass that hangs. The constructor starts the thread
 * itself, and stopTimer ends it.
 */
package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.HelpDeskServerException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.timeline.TimelineDataHandler;
import srv.mail.EmailListener;

public class Timer
extends Thread
{
	private boolean listener = false;
    private EmailListener emailList = new EmailListener();
    private AutoProcess autoProc = null;
    private volatile boolean stop = false;
    private static int minutes;
    /**
     * Number of passes completed with a valid database connection. It is volatile because the
     * constructor and the watchdog threads read it while the timer thread writes it.
     */
    private volatile int counter = 0;
    private int watchedCount = -1;

    private static final int AUTO_PROCESS_HEARTBEAT = 60;

    /**
     * Minutes between mail polls. Because convert keeps the value at 1 or more, counter % minutes
     * below never divides by zero.
     */
    private static final ConfigValue<Integer>
    MAIL_TIMER =
        new ConfigValue<Integer>(HDConfigKeys.MAIL_TIMER)
        {
            @Override
            protected Integer convert(String strValue)
                throws IllegalArgumentException
            {
                Integer normalValue = super.convert(strValue);
                // Values outside 1 to 60 fall back to 10.
                if(normalValue < 1 || normalValue > AUTO_PROCESS_HEARTBEAT)
                {
                    normalValue = 10;
                }
                return normalValue;
            }
        };
    
    public Timer()
    {
        try
        {
            setPriority(Thread.MIN_PRIORITY);
        }
        catch (Exception e)
        {
        	ServerUtilities.systemOut(
                "Timer",
                new HelpDeskServerException(e, 7021), "Couldt not set the priority of this thread");
        }
        try
        {
            setName("Timer");
        }
        catch (Exception e)
        {
        	ServerUtilities.systemOut(
                "Timer",
                new HelpDeskServerException(e, 7021), "Couldt not set the name of this thread");
        }
        minutes = MAIL_TIMER.get();
        HDLogger.info("Mail polling "+minutes+" min intervall");
        start();
        // Blocks the creating thread until the first pass has completed (counter leaves 0), for at
        // most 60 one-second sleeps.
        int loopCount = 0;
        do
        {
            try
            {
                sleep(1000);
            }
            catch (Exception ex)
            {
                HDLogger.error(new HelpDeskServerException(ex, 7021));
            }
            loopCount++;
        } while(counter == 0 && loopCount < 60);
    }

    /**
     * Sets the flag and waits for the thread. The run loop checks stop before each one-second
     * sleep, so the wait lasts at most the current pass plus about a second.
     */
    public void stopTimer()
    {
        stop = true;
        try
        {
            join();
        }
        catch (InterruptedException e)
        {
            HDLogger.error(new HelpDeskServerException(e, 7021));
        }
    }

    public void run()
    {
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class);
        counter = 0;
        while (!stop)
        {
            try
            {
                Connection con = null;
                ServerUtilities.setLoopCount(counter);
                
                // Starts a watchdog thread tied to this counter value, unless one was already
                // started for it. It ends once counter moves on.
                if (watchedCount != counter)
                {
                    watchedCount = counter;
                    new TimerControlStruktur(counter);
                }
                try
                {
                    if (!listener)
                    {
                        listener = true;
                    }
                
                    con = factory.getConnection();
                    
                    try
                    {
                        if (minutes != MAIL_TIMER.get())
                        {
                            minutes = MAIL_TIMER.get();
                            HDLogger.info("Mail polling "+minutes+" min intervall");
                        }
                        // Passes 0, 10, 20 run the full check, with AutoProcess given counter /
                        // 10, plus the deadline and escalation checks. Passes 14, 29, 44 check all
                        // orders, and every other pass runs the light open-order check. No counter
                        // meets both of the first two conditions, since it would have to be both 0
                        // and 4 modulo 5.
                        if (counter % 10 == 0) {
                            ServerUtilities.conti.checkOpenOrders(true, con);
                            autoProc = new AutoProcess(counter / 10, con);
                            autoProc.work();
                            TimelineDataHandler tdh = TimelineDataHandler.getInstance();
                            tdh.checkDeadlineDataForExecutions(ServerUtilities.getJJServer(), ServerUtilities.getOpenOrderController());
                            tdh.checkEscalationDataForExecutions(con, ServerUtilities.getOpenOrderController());
                        }
                        else if (counter % 15 == 14) {
                            ServerUtilities.getOpenOrderController().checkAllOrders(con);
                        }
                        else {
                            ServerUtilities.conti.checkOpenOrders(false, con);
                        }
                                    
                        // With minutes at 10, mail is fetched on passes 0, 10, 20. A changed
                        // setting takes effect within the same pass, because minutes is reread
                        // above.
                        if (listener && (counter % minutes) == 0)
                        {
                            emailList.startConnecting();
                        }
                        if (ServerUtilities.jtapiObs != null)
                        {
                            ServerUtilities.jtapiObs.checkCallHolders();
                        }
                    }
                    catch (Exception er)
                    {
                        if (!stop)
                        {
                            HDLogger.error(new HelpDeskServerException(er, 7020));
                        }
                    }
                    
                    
                }
                catch (SQLException sqle)
                {
                    if (!stop)
                    {
                        ServerUtilities.systemOut("Timer", sqle, "unable to start Processes");
                    }
                }
                finally
                {
                    // Errors on close are ignored, including the case where getConnection failed
                    // and con is still null.
                    try
                    {
                        con.close();
                    }
                    catch (Throwable e) {
                    }
                }
      
                // Without a valid database connection the counter stays where it is and the pass
                // is retried after 5 seconds instead of 60. Meanwhile the watchdog for that
                // counter value keeps running.
                int sleepTimeCounter = 5;

                if (factory.isHelpDeskDatabaseConnectionValid())
                {
                    counter++;
                    sleepTimeCounter = AUTO_PROCESS_HEARTBEAT;
                }

                for (int t = 0; t < sleepTimeCounter; t++)
                {
                    if (!stop)
                    {
                        sleep(1000);
                    }
                }
                
            }
            catch (Throwable e)
            {
                if (!stop)
                {
                	ServerUtilities.systemOut("Timer bei Sleep unterbrochen", e, "");
                }
                stop = true;
            }
        }
    }

    /**
     * Watchdog for one counter value. Every minute that the counter has not moved, it passes the
     * connected sessions to an AutoProcessErrorHandler. Once the counter moves, it calls
     * blockadeReversed, but only if it ever created a handler. In a normal pass the counter moves
     * before the first minute ends, so no handler is created.
     */
    private class TimerControlStruktur
    implements Runnable
    {
        private int currentCountValue;
        private AutoProcessErrorHandler errorHandler;
        
        private TimerControlStruktur(int currentCountValue)
        {
            this.currentCountValue = currentCountValue;
            try
            {
                (new Thread(this, "TimerControl")).start();
            }
            catch (Exception er)
            {
            	HDLogger.error(new HelpDeskServerException(er, 7021));
            }
        }

        public void run()
        {
            while (currentCountValue == counter)
            {
                try
                {
                    sleep(1000 * 60);
                }
                catch (Exception er)
                {
                	HDLogger.error(new HelpDeskServerException(er, 7021));
                }
                if (currentCountValue == counter)
                {
                    if (errorHandler == null)
                    {
                        errorHandler = new AutoProcessErrorHandler();
                    }
                    errorHandler.checkConnectedUsers(ServerUtilities.conti.getCurrentConnectedSessions());
                }
            }
            if (errorHandler != null)
            {
                errorHandler.blockadeReversed();
            }
        }
    }
}

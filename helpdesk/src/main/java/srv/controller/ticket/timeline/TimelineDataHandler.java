/*
 * Tracks open tickets in two maps keyed by ticket ID and computes each ticket's escalation and
 * deadline times from the working-time timeline of its resource. The escalation target counts the
 * priority's escalation period forward, and the warning times count the configured threshold
 * periods back. Once getMaximumTimelineRange has run, a change to a warning threshold or to the
 * warning action triggers a full recalculation through the config hooks.
 * checkEscalationDataForExecutions keeps the escalation map in step with the rows of
 * qryEscalation, while checkDeadlineDataForExecutions turns due deadline times into Job objects
 * for TimelineJobExecuter and then marks the tickets returned by the DeadlineA command as expired.
 * Each map is locked on the map object itself, and metaDataChangeCounter and the static
 * escalationWarningActionId are shared by all callers.
 */
package srv.controller.ticket.timeline;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.Fetcher;
import srv.controller.IntObjectHashMap;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;
import srv.mail.Mail;

/**
 * Singleton that tracks open tickets in two maps keyed by ticket ID, one for deadlines and one for
 * escalations. It computes the target time and the yellow and red warning times of each, which the
 * desktop client shows; the core's timeline handler (TimelineDataHandlerImpl) runs them.
 */
public class TimelineDataHandler {

    /**
     * Length of one check cycle. The cycle sets the look-ahead window of isCritical and the age
     * limit in Job.stillValid.
     */
    public static final int MINUTES_PER_CYCLE = 10;

    private static final long MILLIS_PER_MINUTE = 1000 * 60L;

    /**
     * 10 minutes times 60000 ms gives 600000 ms. isCritical treats any time inside the next 600000
     * ms as due in the current run, so a threshold that falls before the next cycle is picked up
     * now.
     */
    protected static final long MILLIS_PER_CYCLE = MINUTES_PER_CYCLE * MILLIS_PER_MINUTE;

    /**
     * Only getMaximumTimelineRange sets this to true. Until then the setValue overrides below just
     * store the new value and skip every recalculation.
     */
    private static boolean configValuesInitialized = false;

    /**
     * Indices into ESCALATION_TYPES and DEADLINE_TYPES (0 = reaching the target, 1 = red, 2 =
     * yellow). They must match the element order of both arrays.
     */
    private static final int EXECUTION = 0;

    private static final int RED = 1;

    private static final int YELLOW = 2;

    /**
     * Each group has three kinds: reaching the target, the red warning and the yellow warning.
     * Job.getExecutionTime maps them to the target time, the second threshold and the first
     * threshold.
     */
    public enum ExecutionType {
        ESCALATION, ESCALATION_WARNING_RED, ESCALATION_WARNING_YELLOW, DEADLINE, DEADLINE_WARNING_RED, DEADLINE_WARNING_YELLOW

    }

    /**
     * The element order must stay EXECUTION, RED, YELLOW, because checkForExecuteableJob picks
     * entries by those indices.
     */
    protected static final ExecutionType[] ESCALATION_TYPES = new ExecutionType[] { ExecutionType.ESCALATION,
        ExecutionType.ESCALATION_WARNING_RED, ExecutionType.ESCALATION_WARNING_YELLOW };

    protected static final ExecutionType[] DEADLINE_TYPES = new ExecutionType[] { ExecutionType.DEADLINE, ExecutionType.DEADLINE_WARNING_RED,
        ExecutionType.DEADLINE_WARNING_YELLOW };

    /**
     * Configured action used for escalation warnings. After initialisation, a change opens an HDS
     * connection and reruns checkEscalationDataForExecutions, which re-reads
     * escalationWarningActionId. Any failure is only logged.
     */
    private static final ConfigValue<Integer> ESCALATION_WARNING_ACTION = new ConfigValue<Integer>(HDConfigKeys.ESCALATION_WARNING_ACTION)
    {
        @Override
        protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException
        {
            // The value is stored first, so the rerun below reads the new action ID through get().
            super.setValue( strValue );
            if( configValuesInitialized )
            {
                try (Connection con = ServerUtilities.getJJServer().getConnection( "HDS" ))
                {
                    HDLogger.info( "Escalation warning action settings changed!!!!" );
                    getInstance().checkEscalationDataForExecutions( con, ServerUtilities.getOpenOrderController() );
                }
                catch( Exception ex )
                {
                    HDLogger.error( ex );
                }
            }
        }
    };

    /**
     * Created lazily by getInstance and never reset.
     */
    private static TimelineDataHandler instance = null;

    /**
     * The yellow and red thresholds are periods of working time passed to calculatePeriodDown.
     * getThresholdPeriodFor accepts them only in the range up to 1000. A change to either
     * escalation threshold recomputes every tracked escalation ticket.
     */
    private static final ConfigValue<Double> TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD = new ConfigValue<Double>(HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD)
    {
        @Override
        protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            if( configValuesInitialized )
            {
                getInstance().resetEscalationData();
            }
        }
    };

    private static final ConfigValue<Double> TICKET_WARNING_RED_ESCALATION_THRESHOLD = new ConfigValue<Double>(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD)
    {
        @Override
        protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            if( configValuesInitialized )
            {
                getInstance().resetEscalationData();
            }
        }
    };

    /**
     * A change to either deadline threshold recomputes every tracked deadline ticket through
     * resetDeadlineData.
     */
    private static final ConfigValue<Double> TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD = new ConfigValue<Double>(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD)
    {
        @Override
        protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            if( configValuesInitialized )
            {
                getInstance().resetDeadlineData();
            }
        }
    };

    private static final ConfigValue<Double> TICKET_WARNING_RED_DEADLINE_THRESHOLD = new ConfigValue<Double>(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD)
    {
        @Override
        protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            if( configValuesInitialized )
            {
                getInstance().resetDeadlineData();
            }
        }
    };

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static TimelineDataHandler getInstance()
    {
        if( instance == null )
        {
            instance = new TimelineDataHandler();
        }
        return instance;
    }

    /**
     * Returns the largest period any timeline needs: the bigger of the valid threshold maxima and
     * the largest deadline or escalation time among all priorities. Example: yellow/red escalation
     * 8/4, deadline 0/2, and a priority maximum of 24 give maxEsca 8, maxDead 2 and a result of
     * 24. With an escalation yellow of 30 instead, the result is 30.
     */
    public static double getMaximumTimelineRange()
    {
        double valueYellowEsca = TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.get();
        double valueRedEsca = TICKET_WARNING_RED_ESCALATION_THRESHOLD.get();
        double valueYellowDead = TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.get();
        double valueRedDead = TICKET_WARNING_RED_DEADLINE_THRESHOLD.get();
        double maxEsca = Math.max( valueYellowEsca, valueRedEsca );
        // A pair counts as invalid, and contributes 0, when either value exceeds 1000 or when red
        // is larger than a non-zero yellow. Example: yellow 2 and red 5 give 0, while yellow 0 and
        // red 5 keep 5.
        if( maxEsca > 1000 || ( valueRedEsca > valueYellowEsca && valueYellowEsca != 0 ) )
        {
            HDLogger.error( "Invalid escalation threshold values yellow " + valueYellowEsca + " red " + valueRedEsca );
            maxEsca = 0;
        }
        double maxDead = Math.max( TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.get(), TICKET_WARNING_RED_DEADLINE_THRESHOLD.get() );
        if( maxDead > 1000 || ( valueRedDead > valueYellowDead && valueYellowDead != 0 ) )
        {
            HDLogger.error( "Invalid deadline threshold valus yellow " + valueYellowDead + " red " + valueRedDead );
            maxDead = 0;
        }
        // Walks every available priority attribute. Each row's primary attribute is cast to
        // Priority.
        Fetcher fetcher = ServerUtilities.getOpenOrderController().getAvailableAttributes( Auftrag.Field.PRIORITAET );
        double max = 0;
        Fetcher.Row row;
        while( ( row = fetcher.getNextRow() ) != null )
        {
            Priority prio = (Priority)row.getPrimaryAttribute();
            max = Math.max( max, prio.getDeadlineTime() );
            max = Math.max( max, prio.getEscalationTime() );
        }
        // Arms the config hooks, so threshold and action changes from now on trigger
        // recalculation.
        configValuesInitialized = true;
        // The priority maximum is clamped to 1000 after logging. The threshold maxima were already
        // set to 0 above that limit.
        if( max > 1000 )
        {
            HDLogger.error( "Invalid period value " + max );
            max = 1000;
        }
        // A threshold larger than every priority period wins. It is logged at info level only, not
        // as an error.
        double maxThreshold = Math.max( maxEsca, maxDead );
        if( maxThreshold > max )
        {
            HDLogger.info( "Threshold bigger than max period values " + maxThreshold + " " + max );
            return maxThreshold;
        }
        return max;
    }

    /**
     * Returns the active period for a warning type, where 0 means the warning is off. Yellow
     * counts only when both values are positive and yellow is strictly larger than red. Red counts
     * when it is positive and yellow is larger or 0. Both also need the larger value to be at most
     * 1000. Examples: yellow 8 with red 4 gives 8 and 4. Yellow 0 with red 4 gives 0 and 4. Yellow
     * 4 with red 4 gives 0 and 0.
     */
    private static double getThresholdPeriodFor( ExecutionType type )
    {
        double valueYellowEsca = TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.get();
        double valueRedEsca = TICKET_WARNING_RED_ESCALATION_THRESHOLD.get();
        double valueYellowDead = TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.get();
        double valueRedDead = TICKET_WARNING_RED_DEADLINE_THRESHOLD.get();
        switch( type )
        {
            case ESCALATION_WARNING_YELLOW:
                if( valueYellowEsca > 0 && Math.max( valueYellowEsca, valueRedEsca ) <= 1000 )
                {
                    if( valueRedEsca > 0 && valueYellowEsca > valueRedEsca )
                    {
                        return valueYellowEsca;
                    }
                }
                break;
            case ESCALATION_WARNING_RED:
                if( valueRedEsca > 0 && Math.max( valueYellowEsca, valueRedEsca ) <= 1000 )
                {
                    if( valueYellowEsca > valueRedEsca || valueYellowEsca == 0 )
                    {
                        return valueRedEsca;
                    }
                }
                break;
            case DEADLINE_WARNING_YELLOW:
                if( valueYellowDead > 0 && Math.max( valueYellowDead, valueRedDead ) <= 1000 )
                {
                    if( valueRedDead > 0 && valueYellowDead > valueRedDead )
                    {
                        return valueYellowDead;
                    }
                }
                break;
            case DEADLINE_WARNING_RED:
                if( valueRedDead > 0 && Math.max( valueYellowDead, valueRedDead ) <= 1000 )
                {
                    if( valueYellowDead > valueRedDead || valueYellowDead == 0 )
                    {
                        return valueRedDead;
                    }
                }
                break;
        }
        // ESCALATION and DEADLINE have no threshold and always end here with 0.
        return 0;
    }

    /**
     * Recomputes every tracked escalation ticket while holding the map lock. The nested
     * synchronized block in checkEscalationForTicket re-enters the same monitor on this thread.
     */
    private void resetEscalationData()
    {
        synchronized( escalationTickets )
        {
            int[] currentEscalationTickets = escalationTickets.getAllKeys();
            for( int id : currentEscalationTickets )
            {
                try
                {
                    Auftrag auf = escalationTickets.get( id );
                    TicketTimelineInformations tl = auf.getEscalationTimeline();
                    // Missing data is only logged. checkEscalationForTicket then removes the
                    // ticket because its data is null.
                    if( tl == null )
                    {
                        HDLogger.info( "Missing escalation data for ticket " + id );
                    }
                    checkEscalationForTicket( auf, tl );
                }
                catch( Exception ex )
                {
                    // Each ticket's failure is logged separately, so the remaining tickets are
                    // still recomputed.
                    HDLogger.error( ex );
                }
            }
        }
        // Raised outside the lock. getMetaDataChangeCount exposes it, so callers can notice that
        // timelines were recomputed.
        metaDataChangeCounter++;
        HDLogger.info( "Recalculation of all escalations" );
    }

    private int metaDataChangeCounter = 0;

    /**
     * Returns the number of recalculation rounds so far. Each reset adds one, and
     * notifyBaseDataChanges adds one more.
     */
    public int getMetaDataChangeCount()
    {
        return metaDataChangeCounter;
    }

    /**
     * Same pattern as resetEscalationData. calculateDeadlineThresholdsForTicket locks the map
     * again on the same thread, and a null deadline removes the entry.
     */
    private void resetDeadlineData()
    {
        synchronized( deadlineTickets )
        {
            int[] currentDeadTickets = deadlineTickets.getAllKeys();
            for( int id : currentDeadTickets )
            {
                try
                {
                    Auftrag auf = deadlineTickets.get( id );
                    TicketTimelineInformations tl = auf.getDeadline();
                    if( tl == null )
                    {
                        HDLogger.info( "Missing deadline data for ticket " + id );
                    }
                    calculateDeadlineThresholdsForTicket( auf, tl );
                }
                catch( Exception ex )
                {
                    HDLogger.error( ex );
                }
            }
        }
        metaDataChangeCounter++;
        HDLogger.info( "Recalculation of all deadline warnings" );
    }

    /**
     * Runs the deadline reset before the escalation reset. The counter rises by three in total,
     * for example from 5 to 8.
     */
    public void notifyBaseDataChanges()
    {
        HDLogger.info( "Base data changed timline recalculations required" );
        resetDeadlineData();
        resetEscalationData();
        metaDataChangeCounter++;
    }

    /**
     * Maps ticket ID to the ticket. Every read and change in this class holds the monitor of this
     * map, either directly or, in oncePerDayDeadlineCheck, through its caller.
     */
    private IntObjectHashMap<Auftrag> deadlineTickets;

    /**
     * Maps ticket ID to the ticket for escalation tracking. Changes lock on this map object.
     */
    private IntObjectHashMap<Auftrag> escalationTickets;

    /**
     * Private, so getInstance is the only way to get a handler.
     */
    private TimelineDataHandler()
    {
        deadlineTickets = new IntObjectHashMap<Auftrag>();
        escalationTickets = new IntObjectHashMap<Auftrag>();
    }

    /**
     * A lookup also prunes. A ticket with status 300 or higher is dropped from the map and null is
     * returned, as it is for an unknown ID.
     */
    public TicketTimelineInformations getDeadlineDataForTicket( int ticketId )
    {
        synchronized( deadlineTickets )
        {
            Auftrag auf = deadlineTickets.get( ticketId );
            if( auf != null )
            {
                if( auf.getStatus() < 300 )
                {
                    return auf.getDeadline();
                }
                else
                {
                    deadlineTickets.remove( ticketId );
                }
            }
            return null;
        }
    }

    /**
     * Unlike the deadline lookup, this applies no status check and never removes anything.
     */
    public TicketTimelineInformations getEscalationData( int ticketId )
    {
        synchronized( escalationTickets )
        {
            Auftrag auf = escalationTickets.get( ticketId );
            return auf != null ? auf.getEscalationTimeline() : null;
        }
    }

    /**
     * For each ID, adds the deadline data first and then the escalation data, giving zero to two
     * entries per ID. An empty array gives an empty list. Each lookup takes its own lock, so the
     * list is not one consistent snapshot.
     */
    public ArrayList<TicketTimelineInformations> getTimelinesFor( int[] ticketIds )
    {
        ArrayList<TicketTimelineInformations> list = new ArrayList<TicketTimelineInformations>();
        for( int ticketId : ticketIds )
        {
            TicketTimelineInformations dead = getDeadlineDataForTicket( ticketId );
            if( dead != null )
            {
                list.add( dead );
            }
            TicketTimelineInformations esca = getEscalationData( ticketId );
            if( esca != null )
            {
                list.add( esca );
            }
        }
        return list;
    }

    /**
     * Picks at most one job, the most urgent first. The target is chosen when it has passed or
     * falls within the next cycle. Red and then yellow are chosen when they fall within the next
     * cycle or were crossed since prevData. Example: with compareTime T, target T+30min, red
     * T+5min and yellow T-1h, the result is a RED job. The yellow time is past but neither
     * critical nor crossed against a zero prevData.
     */
    protected Job checkForExecuteableJob( Auftrag ticket, TicketTimelineInformations currentData, TicketTimelineInformations prevData,
                                          long compareTime, ExecutionType[] execTypes )
    {
        Job job = null;
        // A target of 0 or less means no timeline was computed, so no job is returned.
        if( currentData.getTargetTime() > 0 )
        {
            if( currentData.getTargetTime() < compareTime || isCritical( currentData.getTargetTime(), compareTime ) )
            {
                job = new Job( ticket, execTypes[EXECUTION] );
            }
            else if( currentData.getSecondThreshold() > 0
                && ( isCritical( currentData.getSecondThreshold(), compareTime ) || ( prevData.getSecondThreshold() > 0 &&
                                                                                          prevData.getSecondThreshold() > compareTime &&
                                                                                          currentData.getSecondThreshold() < compareTime ) ) )
            {
                job = new Job( ticket, execTypes[RED] );
            }
            else if( currentData.getFirstThreshold() > 0
                && ( isCritical( currentData.getFirstThreshold(), compareTime ) || ( prevData.getFirstThreshold() > 0 &&
                                                                                         prevData.getFirstThreshold() > compareTime &&
                                                                                         currentData.getFirstThreshold() < compareTime ) ) )
            {
                job = new Job( ticket, execTypes[YELLOW] );
            }
            // A job that stillValid rejects is discarded. For a deadline job this means an
            // execution time more than one minute in the past yields null, even when the target
            // has passed.
            if( job != null && !job.stillValid( false ) )
            {
                job = null;
            }
        }
        return job;
    }

    /**
     * Sets the target time to the reference time plus the priority's escalation time, counted in
     * the resource's working time. The warning times are counted back from that target. The ticket
     * is stored in the map even when the target has already passed. In that case the earlier
     * warning times stay as they were.
     */
    public void checkEscalationForTicket( Auftrag ticket, TicketTimelineInformations ticketEscalationData )
    {
        synchronized( escalationTickets )
        {
            HDLogger.info( "ESCALATION CALCULATION FOR TICKET: " + ticket.getOrderID() );
            // The resource and its working-time timeline are fetched before the null check, so the
            // ticket must have a resource in every case.
            ResourceTimeline timeline = ticket.getResource().getDerzeitigeArbeitsZeiten();
            double redThreshold = getThresholdPeriodFor( ExecutionType.ESCALATION_WARNING_RED );
            // Removes the ticket when it has no escalation data, or when red warnings are disabled
            // and its resource has escalation ID 0.
            if( ticketEscalationData == null || ( redThreshold <= 0 && ticket.getResource().getEscalationID() == 0 ) )
            {
                HDLogger.debug( "ESCALATION REMOVE TICKET: " + ticket.getOrderID() );
                escalationTickets.remove( ticket.getTicketID() );
            }
            else
            {
                long currentTime = System.currentTimeMillis();
                // getReferenceTime is dereferenced here, so escalation data must always carry a
                // reference time.
                Timestamp startOfEscalation = ticketEscalationData.getReferenceTime();
                Priority priority = (Priority)ticket.getAttribut( Auftrag.Field.PRIORITAET );
                // Adds priority.getEscalationTime() periods of the resource's working time to the
                // reference instant.
                long targetTime = timeline.calculatePeriodUp( startOfEscalation.getTime(), priority.getEscalationTime() );
                ticketEscalationData.setTargetTime( targetTime );
                if( targetTime > currentTime )
                {
                    double yellowThreshold = getThresholdPeriodFor( ExecutionType.ESCALATION_WARNING_YELLOW );
                    long toRed = timeline.calculatePeriodDown( targetTime, redThreshold );
                    long toYellow = 0;
                    // The yellow time collapses onto the red time when red has already passed or
                    // yellow is off. This way no yellow warning is scheduled before a red one that
                    // is already in the past.
                    if( toRed < currentTime || yellowThreshold <= 0 )
                    {
                        toYellow = toRed;
                    }
                    else
                    {
                        toYellow = timeline.calculatePeriodDown( targetTime, yellowThreshold );
                    }
                    ticketEscalationData.setFirstThreshold( toYellow );
                    ticketEscalationData.setSecondThreshold( toRed );
                    if( HDLogger.isDebug() )
                    {
                        HDLogger.debug( "ESCALATION Value: " + new Date( ticketEscalationData.getTargetTime() ) + " " +
                            new Date( ticketEscalationData.getSecondThreshold() ) + new Date( ticketEscalationData.getFirstThreshold() ) );
                    }
                }

                // no job: the core's timeline handler runs the escalations and their warnings
                HDLogger.info( "ESCALATION ADD TICKET: " + ticket.getOrderID() );
                escalationTickets.put( ticket.getTicketID().intValue(), ticket );
            }
        }
    }

    /**
     * Starts at construction time, so the first daily recheck comes about a day after the handler
     * is created.
     */
    private long lastFutureDeadlineCheck = System.currentTimeMillis();

    /**
     * Has no lock of its own and relies on its only caller, checkDeadlineDataForExecutions,
     * holding the deadlineTickets monitor. It does nothing when red deadline warnings are off.
     */
    protected void oncePerDayDeadlineCheck()
    {
        double redThreshold = getThresholdPeriodFor( ExecutionType.DEADLINE_WARNING_RED );
        if( redThreshold > 0 )
        {
            int[] currentDeadTickets = deadlineTickets.getAllKeys();
            for( int id : currentDeadTickets )
            {
                Auftrag ticket = deadlineTickets.get( id );
                if( ticket != null )
                {
                    TicketTimelineInformations deadl = ticket.getDeadline();
                    // A red time after the target comes from the branch in
                    // calculateDeadlineThresholdsForTicket that sets both warnings to deadline +
                    // 1. That happens when calculatePeriodDown returned the timeline's limit
                    // value.
                    if( deadl.getSecondThreshold() > deadl.getTargetTime() )
                    {
                        ResourceTimeline timeline = ticket.getResource().getDerzeitigeArbeitsZeiten();
                        // Recalculates only once the timeline's limit value has moved past the
                        // deadline, so counting back can now yield a real warning time.
                        if( timeline.getLimitValue( true ) > deadl.getTargetTime() )
                        {
                            calculateDeadlineThresholdsForTicket( ticket, deadl );
                        }
                    }
                }
            }
        }
    }

    /**
     * Locks deadlineTickets only around its own changes of the map. Any exception is logged and
     * swallowed, and the ticket is then not stored again.
     */
    public void calculateDeadlineThresholdsForTicket( Auftrag ticket, TicketTimelineInformations ticketDeadlineData )
    {
        try
        {
            HDLogger.info( "Deadline CHECK FOR TICKET: " + ticket.getOrderID() );
            long currentTime = System.currentTimeMillis();
            // The timeline is read before the null check, so the ticket needs a resource even when
            // its data is null.
            ResourceTimeline timeline = ticket.getResource().getDerzeitigeArbeitsZeiten();
            if( ticketDeadlineData == null )
            {
                synchronized( deadlineTickets )
                {
                    deadlineTickets.remove( ticket.getTicketID() );
                }
            }
            else
            {
                // For deadlines, the reference time is the deadline itself. No period is added,
                // unlike for escalations.
                long deadlineValue = ticketDeadlineData.getReferenceTime().getTime();
                double redThreshold = getThresholdPeriodFor( ExecutionType.DEADLINE_WARNING_RED );
                // With red disabled, all three times equal the deadline, so there is no warning.
                if( redThreshold <= 0 )
                {
                    ticketDeadlineData.setTargetTime( deadlineValue );
                    ticketDeadlineData.setFirstThreshold( deadlineValue );
                    ticketDeadlineData.setSecondThreshold( deadlineValue );
                }
                else
                {
                    ticketDeadlineData.setTargetTime( deadlineValue );
                    HDLogger.debug( "DEADLINE " + new Date( deadlineValue ) );
                    // Once the deadline has passed, yellow and red both equal it, so no warning
                    // time lies ahead.
                    if( deadlineValue < currentTime )
                    {
                        ticketDeadlineData.setFirstThreshold( deadlineValue );
                        ticketDeadlineData.setSecondThreshold( deadlineValue );
                        HDLogger.debug( "water under the bridge" );
                    }
                    else
                    {
                        // The red time is the deadline minus redThreshold periods of working time.
                        long toRed = timeline.calculatePeriodDown( deadlineValue, redThreshold );
                        long toYellow = 0;
                        double yellowThreshold = getThresholdPeriodFor( ExecutionType.DEADLINE_WARNING_YELLOW );
                        // When calculatePeriodDown returns the timeline's limit value, both
                        // warnings go one millisecond after the deadline. Example: deadline D
                        // gives target D, yellow D+1 and red D+1, which oncePerDayDeadlineCheck
                        // later picks up.
                        if( toRed == timeline.getLimitValue( true ) )
                        {
                            toYellow = toRed = deadlineValue + 1;
                        }
                        else if( toRed < currentTime || yellowThreshold <= 0 )
                        {
                            toYellow = toRed;
                        }
                        else
                        {
                            toYellow = timeline.calculatePeriodDown( deadlineValue, yellowThreshold );
                        }
                        ticketDeadlineData.setFirstThreshold( toYellow );
                        ticketDeadlineData.setSecondThreshold( toRed );
                    }
                    if( HDLogger.isDebug() )
                    {
                        HDLogger.debug( "DEADLINE Values: " + new Date( ticketDeadlineData.getTargetTime() ) + " " +
                            new Date( ticketDeadlineData.getSecondThreshold() ) + new Date( ticketDeadlineData.getFirstThreshold() ) );
                    }
                }
                // no job: the core's timeline handler runs the deadlines and their warnings
                HDLogger.info( "PUT TO DEADLINE TICKET: " + ticket.getOrderID() );
                // The ticket is stored under the lock whether its deadline lies ahead or has
                // passed.
                synchronized( deadlineTickets )
                {
                    deadlineTickets.put( ticket.getTicketID().intValue(), ticket );
                }
            }
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
    }

    /**
     * Works in two phases. Under the lock, each tracked ticket with deadline data, status below
     * 300 and presence in the cache is tested for a due job, and every other ticket is dropped.
     * After the lock is released, every row of the DeadlineA command is marked as expired through
     * executeDeadlineFailed. The first SQLException ends the second phase and is logged.
     */
    public void checkDeadlineDataForExecutions( JJServer konnekter, OpenOrderController cache )
    {
        synchronized( deadlineTickets )
        {
            int[] currentDeadTickets = deadlineTickets.getAllKeys();
            for( int i = 0; i < currentDeadTickets.length; i++ )
            {
                // The keys were read under the same lock just before, so the lookup is expected to
                // find the ticket.
                Auftrag ticket = deadlineTickets.get( currentDeadTickets[i] );
                if( ticket.getDeadline() != null && ticket.getStatus() < 300 && cache.getAuftrag( ticket.getOrderID() ) != null )
                {
                    // The previous data is all zeros, so the crossed-since-last-run conditions
                    // never hold here. Only a passed target or a time inside the next cycle
                    // produces a job.
                    Job job = checkForExecuteableJob( ticket, ticket.getDeadline(), new TicketTimelineInformations( 0, null, null ),
                                                      System.currentTimeMillis(), DEADLINE_TYPES );
                    if( job != null )
                    {
                        HDLogger.debug( "NEW DEADLINE JOB: " + job );
                        // Hands the job to the TimelineJobExecuter instance, which runs it later.
                        TimelineJobExecuter.getInstance().addJob( job );
                    }
                }
                else
                {
                    deadlineTickets.remove( currentDeadTickets[i] );
                }
            }
            // Runs at most once a day: with the last check at L, it fires once the current time
            // exceeds L + 86400000 ms. It stays inside the lock because oncePerDayDeadlineCheck
            // reads the map without locking.
            if( lastFutureDeadlineCheck + MILLIS_PER_MINUTE * 60 * 24 < System.currentTimeMillis() )
            {
                lastFutureDeadlineCheck = System.currentTimeMillis();
                oncePerDayDeadlineCheck();
            }
        }
        String deadlineSql = (String)konnekter.getCommand( "DeadlineA" );
        PreparedStatement writeStatus = null;
        try (Connection con = konnekter.getConnection( "HDS" ); Statement st = con.createStatement())
        {
            try (ResultSet rs = st.executeQuery( deadlineSql ))
            {
                while( rs.next() )
                {
                    // Prepared only for the first row, so no statement is created when nothing has
                    // expired. It is reused for every later row.
                    if( writeStatus == null )
                    {
                        writeStatus = con.prepareStatement( (String)konnekter.getCommand( "DeadlineEx" ) );
                    }
                    HDLogger.info( "Deadline already expired for ticket " + rs.getInt( "BunID" ) );
                    // The row's BunID and AufID are passed in that order as bunId and aufId.
                    executeDeadlineFailed( con, rs.getInt( "BunID" ), rs.getInt( "AufID" ), writeStatus );
                }
            }
        }
        catch( SQLException er )
        {
            HDLogger.error( er );
        }
        finally
        {
            // writeStatus lives outside the try-with-resources, so it is closed here. Errors on
            // close are ignored.
            if( writeStatus != null )
            {
                try
                {
                    writeStatus.close();
                }
                catch( Throwable throwable )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Runs the caller's DeadlineEx statement with aufId, then records a realisation with action -5
     * and the text "Deadline!!". Only when aufId equals bunId does it also set the bundle status,
     * and finally it drops bunId from the deadline map. The caller owns and closes writeStatus. An
     * exception from any step skips the steps after it.
     */
    private void executeDeadlineFailed( Connection connection, int bunId, int aufId, PreparedStatement writeStatus ) throws SQLException
    {
        writeStatus.setInt( 1, aufId );
        writeStatus.executeUpdate();
        ServerUtilities.addRealisierung( connection, null, bunId, aufId, -5, new Timestamp( System.currentTimeMillis() ), ServerUtilities.NULL_AS_USER_ID,
                                         "HelpDesk", null, null, null, null, 0, null, 0, "Deadline!!" );
        if( aufId == bunId )
        {
            // Job.execute passes the order ID for both IDs, so from there this branch always runs.
            ServerUtilities.getOpenOrderController().setBundelStatus( connection, aufId, 102, 0, 8, -1, null );
        }
        synchronized( deadlineTickets )
        {
            // Both shown callers reach this point without holding the map lock, so it is taken
            // here.
            deadlineTickets.remove( bunId );
        }
    }

    /**
     * Returns early for resources with escalation ID 0. Otherwise, when qryEscalation has a row
     * for the ticket, a changed last-access time replaces the escalation base time, and an
     * unchanged one recomputes the existing data. Without a row, the escalation base time is
     * cleared. SQL errors are logged.
     */
    public void checkForEscalation( Connection con, Auftrag ticket, int status )
    {
        if( ticket.getResource().getEscalationID() == 0 )
        {
            HDLogger.debug( "NO ESCALATION CHECK NEEDED FOR TICKET " + ticket.getOrderID() );
            return;
        }
        synchronized( escalationTickets )
        {
            try (Statement st = con.createStatement())
            {
                try (ResultSet rs = st.executeQuery( "SELECT * FROM qryEscalation WHERE BunID = " + ticket.getTicketID() ))
                {
                    if( rs.next() )
                    {
                        MetaController.checkEscalationStates( rs.getInt( "Status" ) );
                        TicketTimelineInformations escaTl = ticket.getEscalationTimeline();
                        Timestamp baseTime = findLastAccess( con, ticket.getTicketID() );
                        // equals is called on the stored reference time, so existing escalation
                        // data must carry one.
                        if( escaTl == null || !escaTl.getReferenceTime().equals( baseTime ) )
                        {
                            ticket.setEscalationBaseTime( baseTime );
                        }
                        else
                        {
                            checkEscalationForTicket( ticket, escaTl );
                        }
                    }
                    else
                    {
                        // Without a row, the caller's status is passed to MetaController and the
                        // ticket's escalation base time is set to null.
                        MetaController.setEscalationCheckedState( status );
                        ticket.setEscalationBaseTime( null );
                    }
                }
                HDLogger.debug( "ESCALATION CHECK " + ticket.getOrderID() );
            }
            catch( SQLException er )
            {
                HDLogger.error( er );
            }
        }
    }

    /**
     * Static and shared by all callers. It is refreshed by each checkEscalationDataForExecutions
     * run and holds -1 when no usable warning action exists. executeTicketEscalation reads it.
     */
    private static int escalationWarningActionId = -1;

    /**
     * Returns the configured action only if it exists and is tied to a status strictly between 100
     * and 300 with intern = 0. Otherwise it returns -1, as it also does on SQL errors. Example: a
     * configured value of 0 gives -1 without any query.
     */
    private int getEscalationWarningActionID( Connection con )
    {
        int resultId = -1;
        if( ESCALATION_WARNING_ACTION.get() > 0 )
        {
            try (Statement st = con.createStatement())
            {
                try (ResultSet rs = st.executeQuery(
                    "SELECT AktID FROM tblAktionen INNER JOIN tblStatus ON tblAktionen.Status = tblStatus.Status WHERE tblStatus.Status > 100 AND tblStatus.Status < 300 AND tblStatus.intern = 0 AND AktID = " +
                        ESCALATION_WARNING_ACTION.get() ))
                {
                    if( rs.next() )
                    {
                        resultId = ESCALATION_WARNING_ACTION.get();
                    }
                }
            }
            catch( SQLException er )
            {
                HDLogger.error( er );
            }
        }
        return resultId;
    }

    /**
     * Set at the start of each checkEscalationDataForExecutions run to the start time plus 600000
     * ms.
     */
    private long nextEscalationCheck;

    /**
     * Synchronized on the handler, so two runs never overlap; the map has its own separate lock. A
     * run takes a snapshot of the tracked keys, then walks every qryEscalation row. Rows whose
     * ticket is not in the cache are skipped. A ticket with non-null escalation data and a target
     * still ahead is added if new, or marked as kept in the snapshot. Every snapshot key left
     * unmarked is removed. Example: tracked {5, 7} with rows 5 (future), 9 (future) and 7
     * (overdue) ends as {5, 9}.
     */
    public synchronized void checkEscalationDataForExecutions( Connection con, OpenOrderController cache )
    {
        long time = System.currentTimeMillis();
        nextEscalationCheck = time + MILLIS_PER_CYCLE;
        int[] currentEscaTickets = null;
        synchronized( escalationTickets )
        {
            // The warning action ID is refreshed under the map lock before the keys are read, so
            // this run uses one consistent value.
            escalationWarningActionId = getEscalationWarningActionID( con );
            currentEscaTickets = escalationTickets.getAllKeys();
        }
        try (Statement st = con.createStatement())
        {
            try (ResultSet rs = st.executeQuery( "SELECT * FROM qryEscalation" ))
            {
                while( rs.next() )
                {
                    int ticketID = rs.getInt( "BunID" );
                    MetaController.checkEscalationStates( rs.getInt( "Status" ) );
                    Auftrag ticket = cache.getAuftrag( ticketID );
                    if( ticket == null )
                    {
                        continue;
                    }
                    int escaResID = rs.getInt( "Eskalation" );
                    Timestamp baseTime = null;
                    // The base time is looked up only when the row names an escalation resource or
                    // a warning action is usable. Otherwise null is passed, which clears the
                    // ticket's base time.
                    if( escaResID > 0 || escalationWarningActionId > 0 )
                    {
                        baseTime = findLastAccess( con, ticket.getTicketID() );
                    }
                    HDLogger.debug( "Escalation " + ticketID + " start of calculation " + baseTime );
                    ticket.setEscalationBaseTime( baseTime );
                    TicketTimelineInformations escalationData = ticket.getEscalationTimeline();
                    if( escalationData != null )
                    {
                        // Overdue escalations are not kept. The core's timeline handler runs the escalations
                        // and their warnings, this handler neither runs nor queues them.
                        if( escalationData.getTargetTime() < time )
                        {
                            HDLogger.info( "Escalation for ticket is overdue " + rs.getInt( "BunID" ) );
                        }
                        else
                        {
                            // The returned value is used as an index into the snapshot, with -1
                            // meaning the ID is not tracked yet.
                            int currentTicketPos = OpenOrderController.isOnPosition( ticketID, currentEscaTickets );
                            if( currentTicketPos == -1 )
                            {
                                HDLogger.debug( "ESCALATION ADD NEW TICKET: " + ticketID );
                                synchronized( escalationTickets )
                                {
                                    escalationTickets.put( ticketID, ticket );
                                }
                            }
                            else
                            {
                                // Overwriting the slot with -1 keeps the ticket through the
                                // removal loop below, since that loop removes only keys other than
                                // -1.
                                currentEscaTickets[currentTicketPos] = -1;
                            }
                        }
                    }
                }
                // Tracked tickets that no longer appear in the query, are missing from the cache,
                // have null data or are overdue all end up here and are removed.
                for( int key : currentEscaTickets )
                {
                    if( key != -1 )
                    {
                        HDLogger.info( "ESCALATION REMOVE TICKET (NOT IN VIEW): " + key );
                        synchronized( escalationTickets )
                        {
                            escalationTickets.remove( key );
                        }
                    }
                }
            }
        }
        catch( SQLException er )
        {
            HDLogger.error( er );
        }
        // The map size is read without the lock, so it serves only as a log figure.
        HDLogger.info( "Escalations checked for " + escalationTickets.size() + " tickets in " + ( System.currentTimeMillis() - time ) + "ms" );
    }

    /**
     * Passing -1 makes the method read the target from qryEscalation first. It returns without
     * acting if the ticket's reference time no longer equals the last access time, or if the
     * lookup fails. A resource ID above 0 escalates the ticket to that resource. Otherwise the
     * configured warning action is applied. Both paths end by resetting the ticket's status and
     * time through SetStatusAndTime.
     */
    private void executeTicketEscalation( Connection connection, Auftrag ticket, int targetResource ) throws SQLException
    {
        if( targetResource == -1 )
        {
            try (Statement st = connection.createStatement())
            {
                try (ResultSet rs = st.executeQuery( "SELECT * FROM qryEscalation WHERE BunID = " + ticket.getOrderID() ))
                {
                    if( rs.next() )
                    {
                        targetResource = rs.getInt( "Eskalation" );
                        Timestamp letzterZugriff = findLastAccess( connection, ticket.getTicketID() );
                        TicketTimelineInformations escaData = ticket.getEscalationTimeline();
                        // A reference time that differs from the freshly found last access means
                        // the timeline is outdated. The escalation is then abandoned.
                        if( escaData == null || !escaData.getReferenceTime().equals( letzterZugriff ) )
                        {
                            HDLogger.error( "Timeline data changed for ticket " + ticket.getOrderID() );
                            return;
                        }
                    }
                    else
                    {
                        // Without a row, the escalation base time is cleared, and targetResource
                        // stays -1, so the check below returns.
                        ticket.setEscalationBaseTime( null );
                    }
                }
            }
            catch( Exception er )
            {
                HDLogger.error( er );
                return;
            }
        }
        Timestamp now = new Timestamp( System.currentTimeMillis() );
        final int resettingStatus;
        if( targetResource <= 0 )
        {
            // A target of 0 needs a usable warning action. A target that is still -1 always stops
            // here.
            if( targetResource == -1 || escalationWarningActionId == -1 )
            {
                return;
            }
            try
            {
                Action escalationAction = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class ).getAction( escalationWarningActionId );
                resettingStatus = escalationAction.getStateId();
                // Only actions whose state ID is between 104 and 299 are applied. For example, 103
                // stops the method and 150 goes on.
                if( resettingStatus <= 103 || resettingStatus >= 300 )
                {
                    // Invalid escalation status
                    return;
                }
            }
            catch( ServerDataException e )
            {
                HDLogger.error( e );
                return;
            }
            ServerUtilities.addRealisierung( connection, null, ticket.getOrderID(), ticket.getOrderID(), escalationWarningActionId, now,
                                             ServerUtilities.NULL_AS_USER_ID, "HelpDesk", null, null, null, null, 0, null, 0, "Escalation Warning" );
            HDLogger.debug( "ESCALATION REMOVE TICKET (warning status): " + ticket.getOrderID() );
            synchronized( escalationTickets )
            {
                escalationTickets.remove( ticket.getOrderID() );
            }
        }
        else
        {
            // The escalation path resets to status 100, while the warning path uses the action's
            // own state ID.
            resettingStatus = 100;
            Resource oldResource = ticket.getResource();
            Resource newResource = ServerUtilities.getOpenOrderController().getResource( targetResource );
            // Runs the EscalateBundle command for the ticket, then records a realisation with
            // action 6 whose text names the old and the new resource.
            PreparedStatement pr = connection.prepareStatement( (String)ServerUtilities.getJJServer().getCommand( "EscalateBundle" ) );
            try
            {
                pr.setInt( 1, ticket.getOrderID() );
                pr.execute();
            }
            finally
            {
                try
                {
                    pr.close();
                }
                catch( Throwable throwable )
                {
                    // ignore
                }
            }
            ServerUtilities.addRealisierung( connection, null, ticket.getOrderID(), ticket.getOrderID(), 6, now, ServerUtilities.NULL_AS_USER_ID, "HelpDesk",
                                             null, null, null, null, 0, null, 0,
                                             "Eskaliert von \"" + oldResource.getDisplayValue() + "\" zu \"" + newResource.getDisplayValue() + "\"" );
            HDLogger.debug( "ESCALATION REMOVE TICKET (escalation): " + ticket.getOrderID() );
            synchronized( escalationTickets )
            {
                escalationTickets.remove( ticket.getOrderID() );
            }
        }
        // The escalation base time is cleared after either path, before the status reset.
        ticket.setEscalationBaseTime( null );
        String cmd = (String)ServerUtilities.getJJServer().getCommand( "SetStatusAndTime" );
        SpecialSqlCommand command = new SpecialSqlCommand( connection, "SetBuendelStatus", cmd, -1, 0, false, 5, false );
        command.setInt( 1, 2 );
        command.setInt( 2, resettingStatus );
        command.setInt( 3, ticket.getOrderID() );
        // Passes 1 when the ticket was escalated to another resource and 0 after a warning action.
        command.setInt( 4, targetResource > 0 ? 1 : 0 );
        command.setInt( 5, -1 );
        command.setString( 6, null );
        command.executeUpdate();
        command.close();
    }

    /**
     * Walks the ticket's realisation rows from newest to oldest and returns an EndZeit, or null
     * when no row matches or a SQL error occurs. A row with action -1 switches the walk to rows
     * whose OrgBunID equals this ticket. Rows with an escalatable status keep overwriting the
     * result, so the oldest such row in the run wins. Status 150 takes the earlier of the two
     * times.
     */
    private Timestamp findLastAccess( Connection con, int bunid )
    {
        Timestamp result = null;
        final String sql = "SELECT tblAktionen.AktID, tblAktionen.Status, tblRealisierung.EndZeit, tblRealisierung.OrgBunID FROM tblAktionen INNER JOIN tblRealisierung ON tblAktionen.AktID = tblRealisierung.AktID WHERE BunID = " +
            bunid + " ORDER BY ReaID DESC";
        try (Statement st = con.createStatement())
        {
            try (ResultSet rs = st.executeQuery( sql ))
            {
                boolean beforeBundleTicket = false;
                while( rs.next() )
                {
                    int status = rs.getInt( "Status" );
                    int aktID = rs.getInt( "AktID" );
                    int realBunID = rs.getInt( "OrgBunID" );
                    if( !beforeBundleTicket || bunid == realBunID )
                    {
                        // A non-escalatable status below 100 (other than -100) or above 100 (other
                        // than 150) ends the walk before this row is used. Status 100 and -100
                        // pass without changing the result.
                        if( status < 100 && status != -100 || status > 100 && !MetaController.isEscalatableStatus( status ) && status != 150 )
                        {
                            if( HDLogger.isDebug() )
                            {
                                HDLogger.debug( "findLastAccess break " + status + " " + MetaController.isEscalatableStatus( status ) + " " + result );
                            }
                            break;
                        }
                        // Example, with status 150 not escalatable: rows 12:00 (escalatable),
                        // 11:00 (status 150) and 10:00 (status 50) give 12:00, then 11:00, then a
                        // stop at status 50, so the result is 11:00.
                        if( MetaController.isEscalatableStatus( status ) )
                        {
                            result = rs.getTimestamp( "EndZeit" );
                        }
                        else if( status == 150 && ( result == null || result.after( rs.getTimestamp( "EndZeit" ) ) ) )
                        {
                            result = rs.getTimestamp( "EndZeit" );
                        }
                    }
                    if( HDLogger.isDebug() )
                    {
                        HDLogger.debug( "findLastAccess " + status + " " + MetaController.isEscalatableStatus( status ) + " " + result );
                    }
                    // From the row with action -1 onwards, only rows whose OrgBunID equals bunid
                    // affect the result or can stop the walk.
                    if( aktID == -1 )
                    {
                        beforeBundleTicket = true;
                    }
                    else if( ( !beforeBundleTicket || bunid == realBunID ) && ( aktID == -3 || aktID == 6 || aktID == 8 || aktID == -11 ) )
                    {
                        break;
                    }
                }
            }
        }
        catch( SQLException er )
        {
            HDLogger.error( er );
        }
        return result;
    }

    /**
     * True only when the threshold lies strictly after compareTime and strictly before compareTime
     * plus 600000 ms. For compareTime 0, a threshold of 1 is critical, while 0 and 600000 are not.
     */
    private boolean isCritical( long threshold, long compareTime )
    {
        return threshold > compareTime && threshold < compareTime + MILLIS_PER_CYCLE;
    }

    /**
     * One pending action for a ticket. As an inner class, it calls the handler's private
     * executeTicketEscalation and executeDeadlineFailed.
     */
    public class Job implements TimelineJob
    {

        private final Auftrag ticket;

        private final ExecutionType type;

        /**
         * The ticket version when the job was made. An escalation job becomes invalid once the
         * version changes.
         */
        private int version;

        private Job( Auftrag ticket, ExecutionType type )
        {
            HDLogger.debug( "New timeline job for ticket " + ticket.getOrderID() + " Type: " + type );
            this.ticket = ticket;
            this.type = type;
            this.version = ticket.getVersion();
        }

        /**
         * The reload flag is not used. An escalation job needs an escalatable status, escalation
         * data and an unchanged version. A deadline job needs status below 300, deadline data and
         * an execution time less than one minute old. Example: at time N, N-30s passes and N-2min
         * fails.
         */
        @Override
        public boolean stillValid( boolean reload )
        {
            if( MetaController.isEscalatableStatus( ticket.getStatus() ) &&
                ( type == ExecutionType.ESCALATION || type == ExecutionType.ESCALATION_WARNING_RED || type == ExecutionType.ESCALATION_WARNING_YELLOW ) )
            {
                TicketTimelineInformations timeline = ticket.getEscalationTimeline();
                if( timeline != null && version == ticket.getVersion() )
                {
                    return true;
                }
            }
            else if( ticket.getStatus() < 300 &&
                ( type == ExecutionType.DEADLINE || type == ExecutionType.DEADLINE_WARNING_RED || type == ExecutionType.DEADLINE_WARNING_YELLOW ) )
            {
                return ticket.getDeadline() != null && getExecutionTime() + MILLIS_PER_MINUTE > System.currentTimeMillis() &&
                    getExecutionTime() > System.currentTimeMillis() - MILLIS_PER_CYCLE;
            }
            return false;
        }

        protected ExecutionType getExecutionType()
        {
            return type;
        }

        @Override
        public long getExecutionTime()
        {
            // Returns -1 when the ticket has no data of the job's kind. toString shows any value
            // of 0 or less as no time.
            TicketTimelineInformations tl = getTimeline();
            if( tl != null )
            {
                if( type == ExecutionType.ESCALATION || type == ExecutionType.DEADLINE )
                {
                    return tl.getTargetTime();
                }
                if( type == ExecutionType.ESCALATION_WARNING_RED || type == ExecutionType.DEADLINE_WARNING_RED )
                {
                    return tl.getSecondThreshold();
                }
                if( type == ExecutionType.ESCALATION_WARNING_YELLOW || type == ExecutionType.DEADLINE_WARNING_YELLOW )
                {
                    return tl.getFirstThreshold();
                }
            }
            return -1;
        }

        /**
         * Picks the ticket's escalation data for escalation types and its deadline data for
         * deadline types.
         */
        private TicketTimelineInformations getTimeline()
        {
            switch( type )
            {
                case ESCALATION_WARNING_YELLOW:
                case ESCALATION_WARNING_RED:
                case ESCALATION:
                    return ticket.getEscalationTimeline();
                case DEADLINE_WARNING_YELLOW:
                case DEADLINE_WARNING_RED:
                case DEADLINE:
                    return ticket.getDeadline();
            }
            return null;
        }

        /**
         * Jobs are equal when ticket ID and type match, whatever version each captured.
         */
        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof Job )
            {
                Job compare = (Job)obj;
                return Objects.equals( ticket.getTicketID(), compare.ticket.getTicketID() ) && type == compare.type;
            }
            return false;
        }

        /**
         * Dispatches by type. An escalation passes -1, so the target resource is read fresh from
         * qryEscalation. The warnings send a mail with fixed numbers. A deadline prepares
         * DeadlineEx on a new HDS connection and fails the ticket with its order ID as both IDs.
         */
        @Override
        public void execute()
        {
            if( type == ExecutionType.ESCALATION )
            {
                try (Connection con = ServerUtilities.getJJServer().getConnection( "HDS" ))
                {
                    executeTicketEscalation( con, ticket, -1 );
                }
                catch( SQLException er )
                {
                    HDLogger.error( er );
                }
            }
            else if( type == ExecutionType.ESCALATION_WARNING_RED )
            {
                Mail.send( 22, ticket.getTicketID(), null );
            }
            else if( type == ExecutionType.ESCALATION_WARNING_YELLOW )
            {
                Mail.send( 21, ticket.getTicketID(), null );
            }
            else if( type == ExecutionType.DEADLINE )
            {
                JJServer konnekter = ServerUtilities.getJJServer();
                PreparedStatement writeStatus = null;
                try (Connection con = konnekter.getConnection( "HDS" ))
                {
                    writeStatus = con.prepareStatement( (String)konnekter.getCommand( "DeadlineEx" ) );
                    executeDeadlineFailed( con, ticket.getOrderID(), ticket.getOrderID(), writeStatus );
                }
                catch( SQLException er )
                {
                    HDLogger.error( er );
                }
                finally
                {
                    // The statement was opened inside the try, so it is closed here. Errors on
                    // close are ignored.
                    if( writeStatus != null )
                    {
                        try
                        {
                            writeStatus.close();
                        }
                        catch( Throwable throwable )
                        {
                            // ignore
                        }
                    }
                }
            }
            else if( type == ExecutionType.DEADLINE_WARNING_RED )
            {
                Mail.send( 24, ticket.getTicketID(), null );
            }
            else if( type == ExecutionType.DEADLINE_WARNING_YELLOW )
            {
                Mail.send( 23, ticket.getTicketID(), null );
            }
        }

        @Override
        public String toString()
        {
            // Shows the ticket ID, the type and the execution time, or a placeholder text when no
            // time is set.
            long time = getExecutionTime();
            return ticket.getTicketID() + " " + type + " " + ( time > 0 ? new Date( time ).toString() : "no time available" );
        }
    }
}

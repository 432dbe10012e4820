package com.inet.helpdesk.core.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.stopwatch.StopWatchList;
import com.inet.helpdesk.config.stopwatch.StopWatchRule;
import com.inet.helpdesk.config.stopwatch.StopWatchSetting;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Ticket locks and access, access-change listeners and per-user stop watches. The static helpers
 * derive the stop watch setting from the CONFIG_WATCH_ values.
 */
public interface TicketAccessInformationsProvider
{

    // default values for Stop watch
    public static final ConfigValue<StopWatchSetting> CONFIG_WATCH_STANDARD =
        new ConfigValue<>( HDConfigKeys.STOP_WATCH_STANDARD );

    /**
     * Rules are checked in list order and the first matching rule wins, so reordering the
     * configured list changes results.
     */
    public static final ConfigValue<StopWatchList> CONFIG_WATCH_RULES =
        new ConfigValue<>( HDConfigKeys.STOP_WATCH_RULES );

    public static final ConfigValue<Integer> CONFIG_WATCH_START_THRESHOLD =
        new ConfigValue<>( HDConfigKeys.STOP_WATCH_START_THRESHOLD );

    /**
     * @param ticketBundleId The ticket bundle id
     * @return the access informations
     * @deprecated You should use {@link #getTicketAccessInfo(int)} if you want to have thread safe/accurate access info
     */
    @Deprecated
    TicketAccessInformations getTicketAccessInformations( int ticketBundleId );

    /**
     * @param ticketBundleId the ticket bundle id
     * @return permission information or null if the ticket does not exist
     */
    TicketAccessInfo getTicketAccessInfo( int ticketBundleId );

    /**
     * @return the ids of all locked tickets
     */
    @Nonnull
    Set<Integer> getAllLockedTicketBundleIds();

    /**
     * Removes the users access for the given array of ticketBundleIds<br>
     * <ul>
     * <li>All supporter locks by users with the same user name in the current http session are removed,when the user
     * name is null, locks are removed that are not other http sessions</li>
     * <li>All endusers locks by supervisor named by the given name, when the name is null its all supervisor locks</li>
     * </ul>
     * This method does not send an event that trigers a call to
     * {@link ClientPluginTicket#fireTicketStackChangedEvent(String[], int[], int)}, this must done by the caller.
     *
     * @param userId the id of the user who wants to leave to the ticket, when null all tickets are removed from the
     *            current http session users
     * @param ticketBundleIds the ids of the tickets, wildcards in the user id are not allowed currently
     */
    void leaveTickets( String userId, int... ticketBundleIds );

    /**
     * Access a tickets for writing, if the user has not writing access then the ticket is not locked by this user and
     * true is returned. To check if the user has already an access use {@link #accessTicketRead(String, int)} first.<br>
     * This method returns true if the given user has already an access for this ticket.
     *
     * @param userId the id of the user who wants to access to the ticket, when null all the name of the current http
     *            session users
     * @param ticketBundleId the id of the ticket
     * @return true if the ticket is editable, false if not
     */
    boolean accessTicketWrite( String userId, int ticketBundleId );

    /**
     * Access a tickets for reading. If another user has already an access then the ticket is not locked by this user.
     * When no other user has an access to the ticket, this user has an writing access(if the user is a supporter).
     *
     * @param userId the name of the user who wants to access to the ticket
     * @param ticketBundleId the id of the ticket
     */
    void accessTicketRead( String userId, int ticketBundleId );

    /**
     * Removes the users access for all tickets<br>
     * <ul>
     * <li>All supporter locks by users with the same user name in the current http session are removed,when the user
     * name is null, locks are removed that are not other http sessions</li>
     * <li>All endusers locks by supervisor named by the given name, when the name is null its all supervisor locks</li>
     * </ul>
     * This method does not send an event that trigers a call to
     * {@link ClientPluginTicket#fireTicketStackChangedEvent(String[], int[], int)}, this must done by the caller.
     *
     * @param userId the id of the user who wants to leave to the ticket, when null all tickets are removed from the
     *            current http session users
     */
    void leaveAllTickets( String userId );

    /**
     * Removes an event listener
     *
     * @param listener the listener who should removed
     */
    void removeTicketAccessChangedListener( TicketAccessChangedListener listener );

    /**
     * Add an event listener for the ticket rights changes
     *
     * @param listener the listener
     */
    void addTicketAccessChangedListener( TicketAccessChangedListener listener );

    /**
     * Returns the stop watches for the user and ticket.
     *
     * @param ticketBundleId the ticket bundle id
     * @param userId the user id
     * @return the stop watch or null if not started or stop
     */
    @Nullable
    StopWatch getStopWatchInfo( int ticketBundleId, String userId );

    /**
     * Cancel a stop watch.
     *
     * @param userId the user id
     * @param ticketBundleId the ticket bundle id
     */
    void cancelStopWatch( GUID userId, int ticketBundleId );

    /**
     * Stop a stop watch.
     *
     * @param userId the user id
     * @param ticketBundleId the ticket bundle id
     */
    void stopStopWatch( GUID userId, int ticketBundleId );

    /**
     * Starts a stop watch for the user and ticket.
     *
     * @param userId the user id
     * @param ticketBundleId the ticket bundle id
     * @return true if a new stop watch was started, false if stop watch was already running
     */
    boolean startStopWatch( GUID userId, int ticketBundleId );

    /**
     * Marks a REAdStep as read after a certain time. This implies an writing access to ticket.
     *
     * @param userId the name of the user
     * @param ticketBundleId id of bundle
     * @param time number of milliseconds before the ticket was marked as read
     */
    void markReaStepAsReadDelayed( final String userId, final int ticketBundleId, final int time );

    /**
     *
     * @param user the User to test
     * @param bunId the ticketbunle id
     * @return true all conditions fit
     */
    static boolean stopWatchIsActiveFor( @Nonnull UserAccount user, int bunId )
    {
        // Any setting other than OFF counts as active. The ticket is looked up by bundle id before
        // the settings are checked.
        return getStopWatchSettingFor( user, TicketManager.getReader().getTicket( bunId ) ) != StopWatchSetting.OFF;
    }

    /**
     *
     * @param user the User to test
     * @param ticket the ticket to test
     * @return in detailed the setting how the stop watch is enabled
     */
    static StopWatchSetting getStopWatchSettingFor( @Nonnull UserAccount user, TicketVO ticket )
    {
        // The permission check runs inside a scope for this user, so it is evaluated as that user.
        // Try-with-resources closes the scope before the status and rule checks, including on the
        // early return.
        try (UserAccountScope s = UserAccountScope.create( user.getID() ))
        {
            // only support with write access can work with the stopwatch
            TicketPermissionContext permissionInfo =
                TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket );
            // don't test for "assigned ticket" must run as well for fast user assigned tickets
            if( permissionInfo == null || !permissionInfo.hasSupporterWriteAccessToTicket() )
            {
                // No write access means OFF, before any status or rule is looked at. Being
                // assigned to the ticket is not required.
                return StopWatchSetting.OFF;
            }
        }

        // if closed stop the watch
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
        {
            // Closed or deleted tickets get OFF even if a configured rule would match. This check
            // must stay ahead of the rule loop.
            return StopWatchSetting.OFF;
        }

        // The list is iterated directly, so a null config value throws NullPointerException here.
        List<StopWatchRule> list = TicketAccessInformationsProvider.CONFIG_WATCH_RULES.get();
        for( StopWatchRule stopWatchEntry : list )
        {
            // Later rules are never consulted once one matches.
            if( stopWatchEntry.getCondition().matches( user, ticket ) )
            {
                return stopWatchEntry.getSetting();
            }
        }

        // Fallback used only when the user has write access, the ticket is open and no rule
        // matched.
        return TicketAccessInformationsProvider.CONFIG_WATCH_STANDARD.get();
    }

    /**
     * Class that is send as parameter for {@link TicketAccessChangedListener#ticketAccessChanged(TicketAccessChangedEvent)}
     */
    static class TicketAccessChangedEvent
    {

        private int ticketId;

        /**
         * A null value marks the ticket as unlocked.
         */
        private TicketAccessInfo newAccessInfo;

        public TicketAccessChangedEvent( int ticketId, TicketAccessInfo newAccessInfo )
        {
            this.ticketId = ticketId;
            this.newAccessInfo = newAccessInfo;
        }

        public int getTicketId()
        {
            return ticketId;
        }

        /**
         * If null, the ticket has been unlocked
         *
         * @return a new instance of {@link TicketAccessInfo} or null, if the ticket has been unlocked.
         */
        public @Nullable TicketAccessInfo getNewAccessInfo()
        {
            return newAccessInfo;
        }
    }

    /**
     * Used by {@link TicketAccessInformationsProvider} to notify others when new access information are
     * available.
     */
    public interface TicketAccessChangedListener
    {
        /**
         * Called when access information changed
         *
         * @param event the event
         */
        public void ticketAccessChanged( TicketAccessChangedEvent event );

        /**
         * Called when stop watch changed.
         *
         * @param event the event
         */
        public default void ticketStopWatchChanged( TicketStopWatchChangedEvent event )
        {
            // does nothing by default
        }
    }

    /**
     * The usage of the ticket
     */
    @Immutable
    public static class StopWatch
    {
        private long startTime;

        /**
         * Immutable by convention: the fields are private and have no setters.
         */
        private long activeTime;

        public StopWatch( long startTime, long activeTime )
        {
            this.startTime = startTime;
            this.activeTime = activeTime;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public long getActiveTime()
        {
            return activeTime;
        }
    }

    /**
     * Class that is send as parameter for {@link TicketAccessChangedListener#ticketStopWatchChanged(TicketStopWatchChangedEvent)}
     */
    static class TicketStopWatchChangedEvent
    {

        private int ticketId;

        /**
         * the time if the stopwatch is active
         */
        @Nullable
        private StopWatch stopWatch;

        /**
         * the id of the user
         */
        private GUID userId;

        /**
         * Null stopWatch is allowed and means no stop watch is running for this user and ticket.
         */
        public TicketStopWatchChangedEvent( int ticketId, @Nullable StopWatch stopWatch, GUID userId )
        {
            this.ticketId = ticketId;
            this.stopWatch = stopWatch;
            this.userId = userId;
        }

        public int getTicketId()
        {
            return ticketId;
        }

        /**
         * the time if the stopwatch is active
         * 
         * @return new stop watch to listen to.
         */
        public @Nullable StopWatch getStopWatch()
        {
            return stopWatch;
        }

        public GUID getUserId()
        {
            return userId;
        }

    }
}

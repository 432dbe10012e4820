/*
 * Publishes ticket appointment and resubmission dates as one read-only calendar for supporters,
 * built on demand from the ticket search index. getEvents and search query the index under the
 * current user's visibility expression. They then check each ticket's two date attributes against
 * the range and turn each hit into a one-hour event via buildEvent. Before querying, search
 * rewrites the generic calendar query tree into ticket fields with remapSearchExpression, which
 * collects date bounds and type filters in a shared RemapState. The apiEventId form
 * "<id>-T"/"<id>-W" lets sendEventReminder recover the ticket and notify resource members or
 * dispatchers who can read it. As a ticket listener it compares old and new dates and fires
 * create, delete or update notifications through CalendarManager.
 */
package com.inet.helpdesk.plugin.calendar;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.provider.CalendarEventResult;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderSearchResult;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.permissions.AccessDeniedException;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link CalendarProvider} that exposes helpdesk ticket appointment dates and
 * resubmission dates as read-only calendar events.
 *
 * <p>A single calendar identified by {@link #CALENDAR_ID} is contributed to supporters. It contains
 * one-hour events for {@code terminvereinbarungdate} and {@code wiedervorlagedate}.
 * All events are immutable.</p>
 *
 * <p>Search uses the ticket index and is scoped to the requested date range via
 * {@code terminvereinbarungdate} / {@code wiedervorlagedate} conditions. Description terms
 * are matched against the reaction step texts via {@code reastepids IN} conditions.</p>
 */
public class TicketCalendarProvider implements CalendarProvider, TicketEventListener
{

    /** Stable identifier for the single combined ticket calendar. */
    public static final GUID CALENDAR_ID = new GUID( "ticketcalendar00000000000" );

    /**
     * Serves as the provider type, as the type inside EXTERNAL_SOURCE and as the apiSource of
     * every event built here.
     */
    private static final String PROVIDER_TYPE = "TICKET";

    /** Color of the ticket calendar in the calendar list. */
    private static final String COLOR = "#148A7A";

    /** Color for resubmission (Wiedervorlage) events. */
    private static final String COLOR_RESUBMISSION = "#7BBFB6";

    /** Color for appointment (Termin) events of closed tickets. */
    private static final String COLOR_CLOSED = "#A8BDBA";

    /**
     * Bundle for the provider and calendar names and the two summary prefixes; RemapState also
     * reads the prefixes to recognize type words in free-text searches.
     */
    private static final I18nMessages MSG =
            new I18nMessages( "com.inet.helpdesk.plugin.calendar.i18n.TicketCalendar", TicketCalendarProvider.class );

    /**
     * Localized prefix for appointment summaries; its lowercased text also acts as a search
     * keyword that limits results to appointment dates.
     */
    private static final String KEY_PREFIX_TERMIN = "ticket.calendar.prefix.termin";

    /**
     * Localized prefix for resubmission summaries; its lowercased text also acts as a search
     * keyword that limits results to resubmission dates.
     */
    private static final String KEY_PREFIX_WIEDERVORLAGE = "ticket.calendar.prefix.wiedervorlage";

    /** Duration of an event: one hour in milliseconds. */
    private static final long ONE_HOUR_MS = 3_600_000L;

    /** Reminder lead time: 15 minutes (in ms) before the event start. */
    private static final long REMINDER_BEFORE_MS = 15 * 60L * 1000L;

    /**
     * Configured server base URL, read by buildTicketUrl each time an event is built.
     */
    private static final ConfigValue<String> SERVER_URL = new ConfigValue<>( ConfigKey.SERVER_URL );

    /**
     * Source description attached to the contributed calendar, carrying this calendar's ID and the
     * provider type.
     */
    private static final ExternalSourceConfig EXTERNAL_SOURCE =
            new ExternalSourceConfig( CALENDAR_ID, PROVIDER_TYPE, "", null, 0L );

    @Override
    public @Nonnull String getProviderType()
    {
        return PROVIDER_TYPE;
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return MSG.getMsg( "ticket.calendar.provider" );
    }

    @Override
    public @Nonnull List<CalendarMeta> getContributedCalendars( @Nonnull GUID userId )
    {
        // Only supporters and the privileged account get the calendar, and everyone else gets an
        // empty list; the same check gates reminder delivery in canReceiveReminder.
        if( !isTicketCalendarSupporter( userId ) )
        {
            return List.of();
        }
        // A single entry shared with just the requesting user at READ permission, in line with the
        // mutation methods below that reject every change.
        return List.of(
                new CalendarMeta(
                        CALENDAR_ID,
                        MSG.getMsg( "ticket.calendar.name" ),
                        COLOR,
                        null,
                        null,
                        true,
                        CalendarType.API,
                        List.of( new ShareEntry( userId, null, CalendarPermission.READ ) ),
                        EXTERNAL_SOURCE,
                        true ) );
    }

    @Override
    public @Nonnull CalendarEventResult getEvents( @Nonnull GUID calendarId,
                                                   @Nonnull Instant from,
                                                   @Nonnull Instant to ) throws CalendarException
    {
        // Without a current account no visibility expression can be built, so an empty result is
        // returned without querying the index.
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if( accountID == null )
        {
            return new CalendarEventResult( List.of(), false );
        }
        Locale locale = ClientLocale.getThreadLocale();

        // The query is an AND of the user's visibility expression and an OR over both date fields,
        // so a ticket matches when either of its dates lies in the range.
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        SearchCommand command = new SearchCommand( new SearchExpression[0] );
        AndSearchExpression expressions = command.getSearchExpression();
        SearchExpression visibility = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets( accountID, locale );
        // When the reader returns null no visibility condition is added, and the date filter alone
        // decides.
        if( visibility != null )
        {
            expressions.add( visibility );
        }
        // Both bounds are inclusive epoch milliseconds for BETWEEN, and the post-filter below uses
        // the same inclusive comparison.
        Long[] range = new Long[]{ from.toEpochMilli(), to.toEpochMilli() };
        OrSearchExpression dateFilter = new OrSearchExpression();
        dateFilter.add( new SearchCondition( "terminvereinbarungdate", SearchCondition.SearchTermOperator.BETWEEN, range ) );
        dateFilter.add( new SearchCondition( "wiedervorlagedate", SearchCondition.SearchTermOperator.BETWEEN, range ) );
        expressions.add( dateFilter );

        Set<Integer> ticketIds = engine.simpleSearch( command );
        // Tickets are loaded with the system reader, because visibility was already enforced
        // inside the search expression.
        List<TicketVO> tickets = TicketManager.getReaderForSystem().getTickets( ticketIds );
        long fromMillis = from.toEpochMilli();
        long toMillis = to.toEpochMilli();
        List<CalendarEvent> events = new ArrayList<>();
        // Each date is checked again because the OR filter admits a ticket when only one date is
        // in range; an appointment inside the range with a resubmission next month yields only the
        // appointment event.
        for( TicketVO ticket : tickets )
        {
            Long terminDate = ticket.getAttribute( Tickets.ATTRIBUTE_TERMINVEREINBARUNG );
            if( terminDate != null && terminDate >= fromMillis && terminDate <= toMillis )
            {
                events.add( buildEvent( ticket, terminDate, MSG.getMsg( KEY_PREFIX_TERMIN ), "T" ) );
            }
            Long wiedervorlageDate = ticket.getAttribute( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE );
            if( wiedervorlageDate != null && wiedervorlageDate >= fromMillis && wiedervorlageDate <= toMillis )
            {
                events.add( buildEvent( ticket, wiedervorlageDate, MSG.getMsg( KEY_PREFIX_WIEDERVORLAGE ), "W" ) );
            }
        }
        return new CalendarEventResult( events, false );
    }

    @Override
    public @Nonnull List<CalendarEvent> listAllEvents( @Nonnull GUID calendarId ) throws CalendarException
    {
        // Spans from the epoch to Long.MAX_VALUE milliseconds, so every matching date at or after
        // the epoch is listed.
        return getEvents( calendarId, Instant.EPOCH, Instant.ofEpochMilli( Long.MAX_VALUE ) ).getEvents();
    }

    // Supplies the dispatchers that receive reminders for tickets that are not dispatched to a resource.
    static Supplier<Set<GUID>> dispatcherIdSupplier = SupporterUserConditionTokenMatcher::getDispatcherIDs;

    @Override
    public void sendEventReminder( @Nonnull GUID calendarId,
                                   @Nonnull CalendarEvent event,
                                   @Nonnull Notification notification,
                                   @Nonnull NotificationSender sender )
    {
        // Reminders for other calendars are ignored; the apiEventId must parse as "<ticketId>-T"
        // or "<ticketId>-W" to identify the ticket.
        if( !CALENDAR_ID.equals( calendarId ) )
        {
            return;
        }
        Integer ticketId = parseTicketId( event.getApiEventId() );
        if( ticketId == null )
        {
            return;
        }

        // only appointments send reminders
        if( event.getApiEventId() != null && event.getApiEventId().endsWith( "-T" ) )
        {
            // link to ticket
            if( event.getUrl() != null && !event.getUrl().isEmpty() )
            {
                notification.setTargetUrl( event.getUrl() );
            }

            // The ticket is read in a privileged scope, so it loads regardless of the thread's
            // user; each recipient's own read permission is checked later in canReceiveReminder.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() )
            {
                TicketVO ticket = null;
                try
                {
                    ticket = TicketManager.getReader().getTicket( ticketId );
                }
                catch( AccessDeniedException ade )
                {
                    // A denied read ends the reminder silently, and so does a missing ticket
                    // below.
                    return;
                }
                if( ticket == null )
                {
                    return;
                }

                // Dispatched tickets with a resource notify that resource's members; all other
                // tickets go to the dispatchers from dispatcherIdSupplier.
                if( ticket.getResourceID() != null && ticket.isDispatched() )
                {
                    UserGroupInfo resource = UserGroupManager.getInstance().getGroup( ticket.getResourceID() );
                    if( resource == null )
                    {
                        return;
                    }
                    // Read and write members are merged into one set, so a user holding both
                    // memberships is handled once.
                    Set<GUID> memberIDs = HDUsersAndGroups.getMembersInResource( resource.getID(), HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_READ );
                    memberIDs.addAll( HDUsersAndGroups.getMembersInResource( resource.getID(), HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE ) );
                    sendToUsers( memberIDs, notification, ticketId, sender, calendarId );
                }
                else
                {
                    // A null set from the supplier means there are no recipients, and nothing is
                    // sent.
                    Set<GUID> dispatcherIDs = dispatcherIdSupplier.get();
                    if( dispatcherIDs != null )
                    {
                        sendToUsers( dispatcherIDs, notification, ticketId, sender, calendarId );
                    }
                }
            }
        }
    }

    /**
     * Each user is notified at most once, and only after canReceiveReminder confirms an active
     * supporter account that can read the ticket.
     */
    private static void sendToUsers( @Nonnull Set<GUID> userIds,
                                     @Nonnull Notification notification,
                                     int ticketId,
                                     @Nonnull NotificationSender sender,
                                     @Nonnull GUID calendarId )
    {
        Set<GUID> sent = new HashSet<>();
        for( GUID userId : userIds )
        {
            // sent.add runs first, so a user who fails the permission check is still marked and is
            // not checked again.
            if( sent.add( userId ) && canReceiveReminder( userId, ticketId ) )
            {
                sender.sendNotification( userId, calendarId, notification );
            }
        }
    }

    // ---- no-op lifecycle methods ----

    @Override
    public void init( @Nonnull ExternalSourceConfig config ) throws CalendarException
    {
        // no initialization needed
    }

    @Override
    public void close( @Nonnull GUID calendarId )
    {
        // no resources to release
    }

    // ---- search ----

    @Override
    public @Nonnull ProviderSearchResult search( @Nonnull GUID calendarId,
                                                 @Nonnull SearchCommand command,
                                                 int maxResults )
    {
        // Searches aimed at another calendar, or with an empty top-level expression, get the
        // shared empty result without touching the index.
        if( !CALENDAR_ID.equals( calendarId ) || command.getSearchExpression().isEmpty() )
        {
            return ProviderSearchResult.EMPTY;
        }
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if( accountID == null )
        {
            return new ProviderSearchResult( List.of(), List.of() );
        }
        Locale locale = ClientLocale.getThreadLocale();

        // Build a ticket-compatible expression, extracting the date bounds.
        IndexSearchEngine<Integer> ticketEngine = TicketManager.getReader().getSearchEngine();
        // Filled by the remapping and then extended; suggestions are built before the visibility
        // condition is appended, so they see only the user's mapped terms.
        AndSearchExpression ticketExpression = new AndSearchExpression();
        RemapState state = remapSearchExpression( command.getSearchExpression(), ticketExpression, maxResults );

        // A category filter, or a calendar filter that excludes this calendar, marks the state
        // skipped, and this provider then contributes neither suggestions nor events.
        if( state.skipped )
        {
            return new ProviderSearchResult( List.of(), List.of() );
        }

        // Build suggestions for the query terms that the ticket search engine understands.
        List<SuggestedValue> suggestedValues = buildSuggestedValues( ticketExpression );

        SearchExpression visibility = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets( accountID, locale );
        if( visibility != null )
        {
            ticketExpression.add( visibility );
        }

        SearchCommand ticketCommand = new SearchCommand( new SearchExpression[0] );
        // The limit caps tickets, not events; since one ticket yields up to two events, the loop
        // below also stops once maxResults events are collected.
        ticketCommand.setResultLimit( maxResults );
        ticketCommand.getSearchExpression().addAll( ticketExpression );
        Set<Integer> ticketIds = ticketEngine.simpleSearch( ticketCommand );
        // Resolve date range for post-filtering; null means unbounded on that side.
        long from = state.rangeStart != null ? state.rangeStart : Long.MIN_VALUE;
        // An open side accepts any date; with only rangeStart=1000 the accepted interval is [1000,
        // Long.MAX_VALUE].
        long to = state.rangeEnd != null ? state.rangeEnd : Long.MAX_VALUE;
        List<CalendarEvent> events = new ArrayList<>();
        for( Integer ticketID : ticketIds )
        {
            // Tickets are read one by one through the current user's reader, and a null ticket is
            // skipped.
            TicketVO ticket = TicketManager.getReader().getTicket( ticketID );
            if( ticket == null )
            {
                continue;
            }
            Long terminDate = ticket.getAttribute( Tickets.ATTRIBUTE_TERMINVEREINBARUNG );
            if( terminDate != null && terminDate >= from && terminDate <= to )
            {
                events.add( buildEvent( ticket, terminDate, MSG.getMsg( KEY_PREFIX_TERMIN ), "T" ) );
                // Checking after each add stops at exactly maxResults events, even between a
                // ticket's appointment and resubmission.
                if( events.size() >= maxResults )
                {
                    break;
                }
            }
            Long wiedervorlageDate = ticket.getAttribute( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE );
            if( wiedervorlageDate != null && wiedervorlageDate >= from && wiedervorlageDate <= to )
            {
                events.add( buildEvent( ticket, wiedervorlageDate, MSG.getMsg( KEY_PREFIX_WIEDERVORLAGE ), "W" ) );
                if( events.size() >= maxResults )
                {
                    break;
                }
            }
        }
        return new ProviderSearchResult( suggestedValues, events );
    }

    private static final SearchExpression EXCLUDE_CALENDAR = new SearchCondition( "exclude", SearchCondition.SearchTermOperator.Equals, null );

    /**
     * Converts the generic calendar search tree into the ticket search form used by the
     * ticket index.
     *
     * <p>Event summaries are mapped to the ticket subject, descriptions to reaction step IDs whose
     * text matches, and {@code start}/{@code end} predicates are collected as date bounds. A date
     * condition on {@code terminvereinbarungdate} and/or {@code wiedervorlagedate} is then inserted
     * at the front, depending on which type prefixes were searched for.</p>
     */
    private static @Nonnull RemapState remapSearchExpression( @Nonnull AndSearchExpression source, @Nonnull AndSearchExpression target, int maxResults )
    {
        // One state instance per search carries the limit for the nested step search and collects
        // bounds and type flags across the whole recursion.
        RemapState state = new RemapState();
        state.maxResults = maxResults;
        remapSearchExpression( source, target, state );

        // A skipped state returns before any date condition is inserted, and the caller discards
        // the target.
        if( state.skipped )
        {
            return state;
        }

        // Equal flags mean both type words or neither were typed, so either date may match;
        // otherwise only the named type's date is required, e.g. typing just the appointment
        // prefix yields a single terminvereinbarungdate condition.
        if( state.isWiedervorlage == state.isTermin )
        {
            OrSearchExpression dateNotNull = new OrSearchExpression();
            dateNotNull.add( buildDateCondition( "terminvereinbarungdate", state.rangeStart, state.rangeEnd ) );
            dateNotNull.add( buildDateCondition( "wiedervorlagedate", state.rangeStart, state.rangeEnd ) );
            // Inserted at index 0 so the date restriction leads the AND, ahead of the remapped
            // user terms.
            target.add( 0, dateNotNull );
        }
        else if( state.isWiedervorlage && !state.isTermin )
        {
            target.add( 0, buildDateCondition( "wiedervorlagedate", state.rangeStart, state.rangeEnd ) );
        }
        else if( !state.isWiedervorlage && state.isTermin )
        {
            target.add( 0, buildDateCondition( "terminvereinbarungdate", state.rangeStart, state.rangeEnd ) );
        }

        return state;
    }

    private static @Nonnull SearchCondition buildDateCondition( @Nonnull String key, @Nullable Long start, @Nullable Long end )
    {
        // The operator follows from which bounds exist: start 1000 and end 2000 give BETWEEN
        // [1000, 2000], start alone gives GE and end alone gives LE.
        if( start != null && end != null )
        {
            return new SearchCondition( key, SearchCondition.SearchTermOperator.BETWEEN, new Long[]{ start, end } );
        }
        else if( start != null )
        {
            return new SearchCondition( key, SearchCondition.SearchTermOperator.GE, start );
        }
        else if( end != null )
        {
            return new SearchCondition( key, SearchCondition.SearchTermOperator.LE, end );
        }
        else
        {
            // No range bounds: GE 1 only excludes tickets without this date.
            return new SearchCondition( key, SearchCondition.SearchTermOperator.GE, 1L );
        }
    }

    /**
     * Mutable state shared by every level of the recursive remap.
     */
    private static class RemapState
    {
        /**
         * Result limit reused for the reaction-step subsearch in the description mapping.
         */
        int maxResults;

        /**
         * Free text is compared with startsWith against these lowercased prefixes, so a partial
         * word such as "wie" matches a prefix that lowercases to "wiedervorlage".
         */
        String wiedervorlage = MSG.getMsg( KEY_PREFIX_WIEDERVORLAGE ).toLowerCase();

        String termin = MSG.getMsg( KEY_PREFIX_TERMIN ).toLowerCase();

        /**
         * Set when a free text matched the resubmission prefix; isTermin below plays the same role
         * for the appointment prefix.
         */
        boolean isWiedervorlage;

        boolean isTermin;

        /**
         * Epoch-millisecond bounds taken from start/end conditions; null means unbounded on that
         * side, and a later condition overwrites an earlier one.
         */
        Long rangeStart;

        Long rangeEnd;

        /**
         * Set when this provider must return nothing for the search.
         */
        boolean skipped;
    }

    /**
     * Copies the source tree into the target and rewrites field conditions for the ticket index;
     * unrecognized fields are dropped, and And/Or nodes recurse into fresh nodes of the same kind
     * sharing one state.
     */
    private static void remapSearchExpression( @Nonnull ArrayList<SearchExpression> source, @Nonnull ArrayList<SearchExpression> target, @Nonnull RemapState state )
    {
        for( SearchExpression expr : source )
        {
            switch( expr.getType() )
            {
                case Condition:
                    {
                        SearchCondition cond = (SearchCondition)expr;
                        String left = cond.getLeftOperand();
                        SearchCondition.SearchTermOperator op = cond.getOperator();
                        Object right = cond.getRightOperand();
                        // a free text has no field name (Java 17 has no case null)
                        switch( left == null ? "" : left )
                        {
                            // Free text that matches a type prefix is consumed, since continue
                            // moves to the next expression without adding it; any other free text
                            // is kept as an unnamed condition.
                            case "" ->
                            {
                                // a free text matching a type prefix restricts the search to that date type
                                if( right != null )
                                {
                                    String strRight = right.toString();
                                    if( state.wiedervorlage.startsWith( strRight ) )
                                    {
                                        state.isWiedervorlage = true;
                                        continue;
                                    }
                                    else if( state.termin.startsWith( strRight ) )
                                    {
                                        state.isTermin = true;
                                        continue;
                                    }
                                }
                                target.add( new SearchCondition( null, op, right ) );
                            }
                            // The event summary maps to the ticket subject, keeping the operator
                            // and value.
                            case "summary" -> target.add( new SearchCondition( "subject", op, right ) );
                            case "description" ->
                            {
                                // The description is first searched in the reaction-step index,
                                // limited to action id 4 and capped at maxResults, and the
                                // matching step IDs become an IN condition on tickets.
                                IndexSearchEngine<Integer> stepEngine = TicketManager.getReader().getReaStepSearchEngine();
                                SearchCommand command = new SearchCommand( new SearchExpression[]{ new SearchCondition( "reastepactionid", SearchCondition.SearchTermOperator.Equals, Integer.valueOf( 4 ) ), new SearchCondition( "reasteptext", op, right ) } );
                                command.setResultLimit( state.maxResults );
                                Set<Integer> reaSteps = stepEngine.simpleSearch( command );
                                // Search the tickets of the matching reaction steps; the phrase shows the original description text.
                                target.add( new SearchCondition( "reastepids", SearchCondition.SearchTermOperator.IN, reaSteps )
                                {
                                    // Overrides the phrase so suggestions show the typed
                                    // description under the reasteptext display name instead of a
                                    // set of step IDs.
                                    @Override
                                    public void toPhrase( @Nonnull StringBuilder phraseBuilder, @Nonnull IndexSearchEngine<?> searchEngine, boolean toGenericLocale )
                                    {
                                        phraseBuilder.append( HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( "reasteptext" ) ).append( ":" ).append( right );
                                    }
                                } );
                            }
                            // start/end conditions never reach the target and only fill the
                            // bounds: Equals 1500 sets both to 1500, and BETWEEN [1000, 2000] sets
                            // start 1000 and end 2000.
                            case "start", "end" ->
                            {
                                // Collect start/end bounds; they apply regardless of the tree structure.
                                switch( op )
                                {
                                    // GE and GT both set rangeStart, and the post-filter in search
                                    // compares with >=, so a strict bound is applied inclusively.
                                    case GE:
                                    case GT:
                                        if( right instanceof Number num )
                                        {
                                            state.rangeStart = num.longValue();
                                        }
                                        break;
                                    case LE:
                                    case LT:
                                        if( right instanceof Number num )
                                        {
                                            state.rangeEnd = num.longValue();
                                        }
                                        break;
                                    case Equals:
                                        if( right instanceof Number num )
                                        {
                                            state.rangeStart = num.longValue();
                                            state.rangeEnd = num.longValue();
                                        }
                                        break;
                                    case BETWEEN:
                                        // Only a two-element array is read, and a non-numeric
                                        // element leaves that side's bound unchanged.
                                        if( right instanceof Object[] arr && arr.length == 2 )
                                        {
                                            if( arr[0] instanceof Number lo )
                                            {
                                                state.rangeStart = lo.longValue();
                                            }
                                            if( arr[1] instanceof Number hi )
                                            {
                                                state.rangeEnd = hi.longValue();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            case "category", "categoryname", "categoryid" ->
                            {
                                // calendar categories have no matching individual ticket category names
                                target.clear();
                                // The clear empties only this level's target, and outer levels
                                // keep iterating, but the top-level check of skipped discards
                                // everything.
                                state.skipped = true;
                                return;
                            }
                            case "calendar" ->
                            {
                                // A calendar filter is an IN over calendar ID strings; when this
                                // calendar's ID is in the set, the condition is simply dropped.
                                assert op == SearchCondition.SearchTermOperator.IN && right instanceof Set;
                                if( right instanceof Set set && !set.contains( CALENDAR_ID.toString() ) )
                                {
                                    // this provider is skipped
                                    target.clear();
                                    state.skipped = true;
                                    return;
                                }
                            }
                            // Any other field name is dropped and does not restrict the ticket
                            // search.
                            default ->
                            {
                            }
                        }
                    }
                    break;
                case Phrase:
                {
                    // Phrase expressions pass through unchanged.
                    PhraseSearchExpression phrase = (PhraseSearchExpression)expr;
                    target.add( phrase );
                    break;
                }
                case And:
                {
                    // Nested groups keep their AND/OR structure while sharing the state, so bounds
                    // and type words count wherever they appear.
                    AndSearchExpression andSubTarget = new AndSearchExpression();
                    remapSearchExpression( (AndSearchExpression)expr, andSubTarget, state );
                    target.add( andSubTarget );
                    break;
                }
                case Or:
                {
                    OrSearchExpression orSubTarget = new OrSearchExpression();
                    remapSearchExpression( (OrSearchExpression)expr, orSubTarget, state );
                    target.add( orSubTarget );
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Renders the remapped expression as a phrase and asks the ticket engine for suggestions
     * limited to the subject tag and the reasteptext matchers, the two fields the remapping
     * produces.
     */
    private @Nonnull List<SuggestedValue> buildSuggestedValues( AndSearchExpression ticketExpression )
    {
        StringBuilder phraseBuilder = new StringBuilder();
        // we need some search engine instance
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        try
        {
            // An expression that cannot be rendered throws UnsupportedOperationException, which
            // yields no suggestions rather than failing the search.
            ticketExpression.toPhrase( phraseBuilder, searchEngine, false );
        }
        catch( UnsupportedOperationException e )
        {
            // the expression cannot be written as a phrase
            return List.of();
        }
        Set<SearchTag> tags = Set.of( searchEngine.getTag( "subject" ) );
        // Only token matchers tagged reasteptext are kept, matching the description mapping.
        List<TokenMatcher<Integer>> matcher = (List)searchEngine.getTokenMatcher().stream().filter( m -> "reasteptext".equals( m.getTag() ) ).collect( Collectors.toList() );
        return searchEngine.getSuggestedValues(
                phraseBuilder.toString(),
                new SuggestedValuesFilter<Integer>()
                {
                    @Override
                    public @Nullable Collection<SearchTag> getSearchTags()
                    {
                        return tags;
                    }

                    @Override
                    public @Nullable Collection<TokenMatcher<Integer>> getTokenMatchers()
                    {
                        return matcher;
                    }
                } );
    }

    // ---- mutation (read-only calendar) ----

    @Override
    public void createEvent( @Nonnull GUID calendarId, @Nonnull CalendarEvent event )
    {
        // Every event is built immutable, so each of the three mutation methods rejects changes
        // with UnsupportedOperationException.
        throw new UnsupportedOperationException( "readonly calendar" );
    }

    @Override
    public void updateEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent changes )
    {
        throw new UnsupportedOperationException( "readonly calendar" );
    }

    @Override
    public void deleteEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId )
    {
        throw new UnsupportedOperationException( "readonly calendar" );
    }

    // ---- TicketEventListener ----

    /**
     * Listens for ticket date changes and fires real-time CalendarManager events.
     */
    @Override
    public void handleEvent( @Nonnull TicketEvent event )
    {
        // Each changed ticket is checked for both date types independently, so one change can fire
        // up to two calendar events.
        for( ChangedTicketVO changed : event.getChangedTickets() )
        {
            processDateChange( changed, Tickets.ATTRIBUTE_TERMINVEREINBARUNG, MSG.getMsg( KEY_PREFIX_TERMIN ), "T" );
            processDateChange( changed, Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, MSG.getMsg( KEY_PREFIX_WIEDERVORLAGE ), "W" );
        }
    }

    private void processDateChange( @Nonnull ChangedTicketVO changed,
                                    @Nonnull TicketAttribute<Long> attribute,
                                    @Nonnull String prefix,
                                    @Nonnull String typeSuffix )
    {
        TicketVO oldTicket = changed.getOldTicket();
        TicketVO newTicket = changed.getNewTicket();
        // A missing old ticket or a missing new ticket counts as a null date, so creation and
        // removal fall into the created and deleted branches.
        Long oldDate = ( oldTicket != null ) ? oldTicket.getAttribute( attribute ) : null;
        Long newDate = ( newTicket != null ) ? newTicket.getAttribute( attribute ) : null;
        boolean dateChanged = !Objects.equals( oldDate, newDate );
        // Status changes matter only for appointments, because buildEvent derives the closed icon
        // and color from the status only for type "T".
        boolean appointmentStatusChanged = "T".equals( typeSuffix )
                && oldTicket != null
                && newTicket != null
                && oldTicket.getStatusID() != newTicket.getStatusID();
        // Nothing fires when neither version has the date, or when both the date and the relevant
        // status are unchanged.
        if( oldDate == null && newDate == null || (!dateChanged && !appointmentStatusChanged) )
        {
            return;
        }

        CalendarManager manager = CalendarManager.getInstance();
        int ticketId = changed.getTicketID();
        // Wrapped in a Supplier so the read check runs only when the manager calls it, under
        // whichever user is current at that time.
        Supplier<Boolean> visibilityCheck = () -> TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId );

        // Old null and new 1000 fire a creation, old 1000 and new null fire a deletion, and 1000
        // to 2000 fires an update; all three use generateEventId, so they refer to the same event
        // ID.
        if( oldDate == null && newDate != null )
        {
            manager.fireEventCreated( CALENDAR_ID, buildEvent( newTicket, newDate, prefix, typeSuffix ), visibilityCheck );
        }
        else if( oldDate != null && newDate == null )
        {
            // Built from the old ticket because the new version no longer holds the date.
            manager.fireEventDeleted( CALENDAR_ID, buildEvent( oldTicket, oldDate, prefix, typeSuffix ), visibilityCheck );
        }
        else
        {
            // Both dates exist; the date or the appointment status changed
            manager.fireEventUpdated( CALENDAR_ID, buildEvent( newTicket, newDate, prefix, typeSuffix ), visibilityCheck );
        }
    }

    @Override
    public @Nullable URL getEventIcon( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull String iconKey ) throws CalendarException
    {
        // The keys are those set by buildEvent, and each maps to a status icon from StatusManager;
        // unknown keys yield null.
        switch( iconKey )
        {
            case ICON_APPOINTMENT -> {
                return StatusManager.getInstance().getIcon( 260, 32 );
            }
            case ICON_RESUBMISSION -> {
                return StatusManager.getInstance().getIcon( 150, 32 );
            }
            case ICON_CLOSED -> {
                return StatusManager.getInstance().getIcon( 300, 32 );
            }
            default -> {
                // no such icon
                return null;
            }
        }
    }

    private static final String ICON_APPOINTMENT = "appointment";
    private static final String ICON_RESUBMISSION = "resubmission";
    private static final String ICON_CLOSED = "closed";

    // ---- helpers ----

    /**
     * Creates a {@link CalendarEvent} with a stable event ID.
     *
     * @param ticket      the ticket
     * @param dateMillis  the date in epoch milliseconds
     * @param prefix      the localized summary prefix (e.g. "Termin" or "Wiedervorlage")
     * @param typeSuffix  "T" for Terminvereinbarungen, "W" for Wiedervorlagen
     */
    private CalendarEvent buildEvent( @Nonnull TicketVO ticket, long dateMillis, @Nonnull String prefix, @Nonnull String typeSuffix )
    {
        int ticketId = ticket.getID();
        // With prefix "P", ticket 42 and subject "Printer", the summary reads "P: #42 Printer".
        String summary = prefix + ": #" + ticketId + " " + ticket.getSubject();
        GUID eventId = generateEventId( ticketId, typeSuffix );
        boolean appointment = "T".equals( typeSuffix );
        // Only appointments can show as closed, and resubmissions keep their icon and color
        // whatever the status.
        boolean closed = appointment && Status.isClosedStatus( ticket.getStatusID() );

        String description = null;
        // The description comes from the ticket's initial reaction step, and stays null when there
        // is none.
        ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() );

        if( reaStepText != null )
        {
            description = reaStepText.getText();
            if( reaStepText.hasHtmlContent() )
            {
                // HTML is converted to plain text with a limit of 1,000 passed to the converter,
                // and an incomplete conversion gets "..." appended.
                HtmlConverter.ConvertResult html2text = com.inet.editor.HtmlConverter.html2text( description, 1_000 );
                description = html2text.getContent();
                if( !html2text.isComplete() )
                {
                    description += "...";
                }
            }
        }

        // Ends one hour after the date, and only appointments get a display reminder. The
        // apiEventId "<id>-T"/"<id>-W" is read back by parseTicketId. Open appointments get a null
        // color, resubmissions COLOR_RESUBMISSION and closed appointments COLOR_CLOSED.
        return new CalendarEvent.Builder()
                .id( eventId )
                .uid( eventId.toString() )
                .summary( summary )
                .description( description )
                .start( dateMillis )
                .end( dateMillis + ONE_HOUR_MS )
                .reminders( appointment
                        ? List.of( new CalendarEvent.Reminder( CalendarEvent.ReminderType.DISPLAY, REMINDER_BEFORE_MS, null ) )
                        : List.of() )
                .url( buildTicketUrl( ticketId ) )
                .immutable( true )
                .apiSource( PROVIDER_TYPE )
                .apiEventId( ticketId + "-" + typeSuffix )
                .iconKey( closed ? ICON_CLOSED : ( appointment ? ICON_APPOINTMENT : ICON_RESUBMISSION ) )
                .color( closed ? COLOR_CLOSED : ( appointment ? null : COLOR_RESUBMISSION ) )
                .build();
    }

    /**
     * Generates a deterministic GUID for a ticket event.
     *
     * <p>Each ticket+type combination gets a unique, stable ID: "Terminvereinbarung" events
     * use an even seed ({@code ticketId * 2}) and "Wiedervorlage" events use an odd seed
     * ({@code ticketId * 2 + 1}), ensuring no collision between the two event types of the
     * same ticket.</p>
     */
    static GUID generateEventId( int ticketId, @Nonnull String typeSuffix )
    {
        // Ticket 7 gives seed 14 for its appointment and 15 for its resubmission, so created,
        // updated and deleted notifications for one date type address the same event.
        int seed = "T".equals( typeSuffix ) ? ticketId * 2 : ticketId * 2 + 1;
        return GUID.generateFor( seed );
    }

    /**
     * Builds the ticket list URL for the given ticket, anchored at the ticket detail.
     */
    private static String buildTicketUrl( int ticketId )
    {
        String baseUrl = SERVER_URL.get();
        // A trailing slash is removed so the path joins with a single slash; base "srv/" and
        // ticket 42 give "srv/ticketlist/ticket/42".
        if( baseUrl.endsWith( "/" ) )
        {
            baseUrl = baseUrl.substring( 0, baseUrl.length() - 1 );
        }
        return baseUrl + "/ticketlist/ticket/" + ticketId;
    }

    /**
     * Parses the ticket ID from an API event ID in the format {@code "<ticketId>-T"} or
     * {@code "<ticketId>-W"}.
     *
     * @param apiEventId the API event ID, may be {@code null}
     * @return the ticket ID, or {@code null} if the format is unrecognized
     */
    static @Nullable Integer parseTicketId( @Nullable String apiEventId )
    {
        // "42-T" passes every check and returns 42. Strings shorter than three characters, a dash
        // not directly before the last character, a type other than T or W, or a non-numeric part
        // yield null, e.g. "4-2-T" fails on "4-2".
        if( apiEventId == null || apiEventId.length() < 3 )
        {
            return null;
        }
        int separator = apiEventId.lastIndexOf( '-' );
        // Rejects a missing dash (-1) or a dash at position 0, which would leave an empty ticket
        // part.
        if( separator <= 0 || separator != apiEventId.length() - 2 )
        {
            return null;
        }
        char type = apiEventId.charAt( apiEventId.length() - 1 );
        if( type != 'T' && type != 'W' )
        {
            return null;
        }
        try
        {
            return Integer.valueOf( apiEventId.substring( 0, separator ) );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /**
     * Checks whether a ticket reminder should be delivered to the user.
     *
     * @param userId   the recipient user
     * @param ticketId the ticket ID
     * @return {@code true} if the notification should be shown
     */
    private static boolean canReceiveReminder( @Nonnull GUID userId, int ticketId )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userId );
        // Unknown or inactive accounts and non-supporters never receive reminders.
        if( account != null && account.isActive() && isTicketCalendarSupporter( userId ) )
        {
            // The read check runs in a scope for the recipient, so it tests that user's permission
            // rather than the caller's.
            try( UserAccountScope scope = UserAccountScope.create( userId ) )
            {
                return TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId );
            }
        }
        return false;
    }

    private static boolean isTicketCalendarSupporter( @Nonnull GUID userId )
    {
        // The privileged account counts as a supporter alongside helpdesk supporters, both for the
        // calendar list and for reminders.
        return UserManager.PRIVILEGED_ACCOUNT_ID.equals( userId )
                || HDUsersAndGroups.isSupporter( userId );
    }
}

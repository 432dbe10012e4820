/*
 * Keeps one client's ticket list in sync with the search index. It runs the view's search, plus
 * any free-text phrase, sorts a window of matching tickets and sends the client a minimal diff
 * event: which range was removed, which ids were inserted and which visible tickets changed.
 * Notifications from ticketChanged, userChanged, updateFactory and setTicketListState all lead to
 * checkForVisibleChanges. That method pools changed ids in a shared set and queues a task on an
 * event dispatcher backed by a shared four-thread pool. The task searches under the user's
 * account, locale and time zone, loads tickets through getLimitTickets, sorts them and passes the
 * window to compareTicketList. compareTicketList diffs it against the list last sent, kept in the
 * old* fields; after stop no further events are sent.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateEvent;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtension;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("javadoc")
class TicketListChangeMonitor extends BaseTicketListChangeMonitor {

    /**
     * Tickets loaded beyond the window size before sorting; with a window of 50, up to 150 tickets
     * are loaded and sorted, so tickets the index iterator yields late can still sort into the
     * window.
     */
    protected static final int EXTRA_FETCH_SIZE = 100;
    /** Shared pool for loading tickets in the background. */
    private static final ForkJoinPool                                 POOL       = new ForkJoinPool(4);
    /**
     * Counts tasks running on, or reserved for, POOL across all monitors; getLimitTickets hands
     * single ticket loads to the pool only while this is below POOL's parallelism of 4.
     */
    private static final AtomicInteger                                POOL_COUNT = new AtomicInteger();
    /**
     * All registered ticket field definitions; getFieldDefinition searches them by key to find a
     * column's comparator, sorted iterator and sort group information.
     */
    private static final DynamicExtension<TicketFieldDefinition>      FIELD_DEF  =
            new DynamicExtension<>(TicketFieldDefinition.class);

    private final TicketListUpdateListener                            updateListener;

    @Nonnull
    protected final IndexSearchEngine<Integer>                        engine;
    /**
     * May be null; after every search it is passed on to convertToBunIdsIfNeeded together with the
     * result set.
     */
    protected final IndexSearchEngine<SlaveInfo>                      slaveInfoEngine;

    @Nonnull
    protected final GUID                                              accountID;
    @Nonnull
    protected final Locale                                            locale;
    protected final TimeZone                                          timezone;

    /**
     * Null when the user has no access to the view; ticketChanged rebuilds it on each change and
     * sends nothing while it is null.
     */
    protected SearchCommand                                           searchCommand;

    /**
     * Ids last sent to the client, in display order. compareTicketList diffs against this list and
     * ticketChanged checks visibility against it; while it is empty, getLimitTickets treats the
     * load as the first show.
     */
    private List<Integer>                                             oldTicketIds               = Collections.emptyList();
    private Map<String, Integer>                                      oldKanbanColumnTicketCounts  =
            Collections.emptyMap();
    private Map<String, Integer>                                      oldKanbanColumnUnreadCounts  =
            Collections.emptyMap();
    private String                                                    oldSortedColumn;
    private boolean                                                   oldSortedAscending;
    /**
     * Set at construction and reset whenever the search phrase changes; a background preload
     * queues a follow-up refresh only within 30 seconds of this time.
     */
    private long                                                      startTime;
    /**
     * Volatile because stop sets it on the caller's thread, while dispatcher and pool tasks read
     * it.
     */
    private volatile boolean                                          stopped;
    private String                                                    clientID;
    private final EventDispatcher<?>                                  eventDispatcher            =
            new EventDispatcher<>(false, false, POOL);
    /**
     * Changed ids waiting for the next refresh, guarded by their own monitor;
     * checkForVisibleChanges and collectChangedIds add to it and the dispatched task drains it.
     */
    private final HashSet<Integer>                                    collectedChangedIds        = new HashSet<>();
    /**
     * Guarded by this; compareTicketList reads and resets it once per call.
     */
    private boolean                                                   markAllVisibleTicketsChangedOnNextUpdate;

    /**
     * @param clientID to send distinctive events
     * @param updateListener
     * @param state
     * @param factory
     * @param engine
     * @param slaveInfoEngine 
     */
    TicketListChangeMonitor( @Nonnull String clientID,
                             TicketListUpdateListener updateListener,
                             TicketListState state,
                             TicketViewSearchCommandFactory factory,
                             @Nonnull IndexSearchEngine<Integer> engine, 
                             @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine ) {
        super( state, factory );
        startTime = System.currentTimeMillis();
        this.clientID = clientID;
        this.updateListener = updateListener;
        this.engine = engine;
        this.slaveInfoEngine = slaveInfoEngine;

        // Account id, locale and time zone are captured here from the creating thread, because
        // later refreshes run on pool threads; requireNonNull means a monitor can only be built
        // while a user account is current.
        this.accountID = Objects.requireNonNull( UserManager.getInstance().getCurrentUserAccountID() );
        // Use the user locale, or the locale of the client as default
        locale = ClientLocale.getThreadLocale();
        timezone = ClientTimezone.getTimeZone();
        searchCommand = factory.createSearchCommand( accountID, locale, engine );
        // Without access the monitor stays idle: searchCommand stays null and no initial refresh
        // is queued.
        if( searchCommand == null ) {
            HDLogger.debug( "User " + accountID + " has no access rights to current ticket view: "
                + getFactory().getID() );
            return;
        }
        // Initial refresh with no changed ids, so the first event inserts the whole window into
        // the client's empty list.
        checkForVisibleChanges( null );
    }

    @Override
    void updateFactory( @Nonnull TicketViewSearchCommandFactory factory ) {
        super.updateFactory( factory );
        SearchCommand newCommand = factory.createSearchCommand( accountID, locale, engine );
        // On lost access the previous searchCommand is kept and no refresh runs.
        if( newCommand == null ) {
            HDLogger.debug( "User " + accountID + " has lost access rights to current ticket view: "
                + getFactory().getID() );
            return;
        }
        // An equal search expression cannot change the result, so no refresh is queued.
        if( searchCommand != null && newCommand.getSearchExpression().equals( searchCommand.getSearchExpression() ) ) {
            return;
        }
        searchCommand = newCommand;
        checkForVisibleChanges( null );
    }

    void ticketChanged( @Nonnull Collection<Integer> changedIds ) {
        if( stopped ) {
            return;
        }
        // Rebuilt from the current factory on every change, so lost access shows up here; a null
        // result is also stored in searchCommand.
        searchCommand = getFactory().createSearchCommand( accountID, locale, engine );
        // With no access, no event is sent.
        if( searchCommand == null ) {
            return;
        }

        // Check if any of the changed ids is already visible in the client.
        // If yes it needs to be updated in any case, no matter if it was included in the search result before or after
        // the change.
        if( !Collections.disjoint( changedIds, oldTicketIds ) ) {
            checkForVisibleChanges( changedIds );
        } else {
            // Not visible before. Check if it possibly became visible with one of the changed ids.
            SearchCommand command = new SearchCommand( locale,
                                                       new SearchExpression[] { new PrefilteredSearchExpression( changedIds ) } );
            command.getSearchExpression().addAll( searchCommand.getSearchExpression() );
            if( engine.simpleSearch( command ).size() > 0 ) {
                // It is now visible, needs an update.
                checkForVisibleChanges( changedIds );
            }
        }
    }

    void userChanged( @Nonnull GUID userId ) {
        if( stopped ) {
            return;
        }
        // update the tickets owned by the changed user
        SearchCommand command = new SearchCommand( locale,
                                                   new SearchExpression[] { new SearchCondition( Tickets.FIELD_OWNER_GUID.getKey(),
                                                                        SearchCondition.SearchTermOperator.Equals,
                                                                        userId ) } );
        Set<Integer> changedTickets = engine.simpleSearch( command );
        ticketChanged( changedTickets );
    }

    @Override
    void setTicketListState( @Nonnull TicketListState state ) {
        // Only a changed search phrase cancels this client's running search and restarts the
        // 30-second window; other state changes let the running search finish.
        if( !Objects.equals( getTicketListState().getSearchPhrase(), state.getSearchPhrase() ) ) {
            engine.cancel( createSearchID() );
            // reset the timeout on any actual search change
            startTime = System.currentTimeMillis();
        }
        super.setTicketListState( state );
        // Every state change queues a refresh with no changed ids, which always ends in an event
        // being sent.
        checkForVisibleChanges( null );
    }

    @Override
    void markAllVisibleTicketsChanged() {
        synchronized( this ) {
            // compareTicketList picks the flag up on the next refresh and then reports every
            // visible id as changed.
            markAllVisibleTicketsChangedOnNextUpdate = true;
        }
    }

    /**
     * Method to check for update, normally this was called when the state was changed or the customview or lost rights
     */
    @Override
    void checkForVisibleChanges() {
        checkForVisibleChanges( null );
    }

    /**
     * Stop all processes to prevent to much background traffic, (old and unused) ticketview will never used again
     */
    void stop() {
        // Set before the cancel, so a search that returns after it is canceled no longer sends an
        // event.
        stopped = true;
        engine.cancel( createSearchID() );
    }

    SearchCommand getSearchCommand() {
        return searchCommand;
    }

    @Nonnull
    TicketListUpdateListener getUpdateListener() {
        return updateListener;
    }

    private void checkForVisibleChanges( @Nullable Collection<Integer> changedIds ) {
        if( stopped ) {
            return;
        }
        // collect the changedIds, to reduce dublicate search and sending events
        if( changedIds != null ) {
            // Ids from several rapid calls merge here, so a single queued task can handle them
            // all.
            synchronized( collectedChangedIds ) {
                collectedChangedIds.addAll( changedIds );
            }
        }
        eventDispatcher.dispatchEvent( () -> {
            if( stopped ) {
                return;
            }
            HashSet<Integer> currentChangedIds;
            synchronized( collectedChangedIds ) {
                // Called with changed ids but the set is already empty: an earlier queued task has
                // taken these ids, so this task ends. Calls with null still run, so state changes
                // always get a refresh.
                if( changedIds != null && collectedChangedIds.size() == 0 ) {
                    // already send by previous event
                    return;
                }
                // Copy and clear under the lock, so ids that arrive during the search go to the
                // next task.
                currentChangedIds = new HashSet<>( collectedChangedIds );
                collectedChangedIds.clear();
            }

            // Counts the refresh as pool work, so getLimitTickets sees less free capacity for
            // parallel ticket loads.
            POOL_COUNT.incrementAndGet();
            try {
                checkForVisibleChangesImpl( currentChangedIds );
            }
            catch( Throwable th ) {
                // Any failure is logged and sent to this client as an "error" websocket event with
                // a user-friendly message, instead of ending the dispatcher task silently.
                HDLogger.error( th );
                WebSocketEventHandler.getInstance().sendEvent( clientID,
                                                               () -> new WebSocketEventData( "error",
                                                                                             StringFunctions.getUserFriendlyErrorMessage( th ) ) );
            }
            finally {
                POOL_COUNT.decrementAndGet();
            }
        } );
    }

    @SuppressWarnings("resource")
    protected void checkForVisibleChangesImpl( @Nonnull Collection<Integer> changedIds ) throws Exception {
        // The thread's time zone is changed for the search and restored in the finally block,
        // because pool threads are reused by other monitors.
        TimeZone origTimezone = ClientTimezone.getTimeZone();
        try {
            // The user account and locale scopes make access checks and locale-dependent reads use
            // this monitor's user while on a pool thread.
            try( UserAccountScope scope = UserAccountScope.create( accountID ); Scope localeScope = ClientLocale.scope( locale ) ) {
                ClientTimezone.setTimeZone( timezone );
                ArrayList<Integer> newTicketIds = new ArrayList<>();
                SearchCommand command = searchCommand;
                TicketListState state = getTicketListState();
                String searchPhrase = state.getSearchPhrase();
                if( StringFunctions.isEmpty( searchPhrase ) ) {
                    command = searchCommand;
                } else {
                    // A phrase builds a text search only over tags and token matchers with text
                    // search enabled; users who are not supporters get no token matchers.
                    Set<SearchTag> tags = new HashSet<>( engine.getTags() );
                    List<TokenMatcher<?>> tokenMatcher = engine.getTokenMatcher();
                    if( !HDUsersAndGroups.isSupporter( accountID ) ) {
                        // token matchers are only used for supporters
                        tokenMatcher = null;
                    }
                    if( tokenMatcher != null ) {
                        // remove any token without text search from the token
                        tokenMatcher = new ArrayList<>( tokenMatcher );
                        tokenMatcher.removeIf( m -> !m.isTextSearchEnabled() );
                    }
                    // remove all tags without text search
                    tags.removeIf( tag -> !tag.isTextSearchEnabled() );
                    command = new TextSearchCommandBuilder( tags, tokenMatcher, searchPhrase ).build();
                    AndSearchExpression expressions = command.getSearchExpression();
                    // The view's conditions go in front of the text conditions in the same AND
                    // expression, so results must match both the view and the phrase.
                    expressions.addAll( 0, searchCommand.getSearchExpression() );
                    // special case: a "*" search without any other condition matches all tickets with a status
                    if( expressions.size() == 0 && "*".equals( searchPhrase ) ) {
                        // With a bare "*" phrase and no conditions, a StartsWith condition on
                        // statusid with an empty prefix is added, so every ticket that has a
                        // status matches.
                        expressions.add( new SearchCondition( "statusid",
                                                              SearchCondition.SearchTermOperator.StartsWith,
                                                              "" ) );
                    }
                }
                // Tags the search with this client's id, so stop, setTicketListState and the
                // engine can cancel it.
                command.setID( createSearchID() );

                Set<Integer> result = engine.simpleSearch( command );

                // CANCEL_RESULT is compared by identity; the changed ids go back into the pending
                // set so a later refresh still reports them.
                if( result == IndexSearchEngine.CANCEL_RESULT ) {
                    // search was canceled by another search
                    collectChangedIds( changedIds );
                    // avoid any event to canceled search
                    return;
                }

                // Compared against the command's result limit before the id conversion below;
                // totalSearchCount is read after that conversion.
                boolean limitExceeded = command.getResultLimit() <= result.size();
                
                TicketViewManager.getInstance().convertToBunIdsIfNeeded( slaveInfoEngine, result, accountID );
                
                int totalSearchCount = result.size();
                int windowSize = state.getWindowSize();
                String column = state.getSortedColumn();
                TicketFieldDefinition fieldDef = getFieldDefinition( column );
                List<TicketVO> ticketList;
                // extra Fetch mostly include a tickets with missing fields which incorrect sorted to the end 
                try {
                    // A new flag per refresh lets each refresh schedule at most one background
                    // preload in getLimitTickets.
                    ticketList = getLimitTickets( result, fieldDef, EXTRA_FETCH_SIZE + windowSize, new AtomicBoolean( true ) );
                }
                catch( Exception e ) {
                    // Checked exceptions from loading are wrapped and reach the catch in the
                    // dispatched task.
                    throw new IllegalStateException( e );
                }
                Comparator<TicketVO> comp = fieldDef.getComparator();
                // Ticket id breaks ties, giving a total order, so tickets with equal field values
                // keep the same order across refreshes.
                comp = comp.thenComparing( ( a, b ) -> Integer.compare( a.getID(), b.getID() ) );
                if( !state.isSortedAscending() ) {
                    // Reversing the whole comparator also reverses the id tie-break.
                    comp = Collections.reverseOrder(comp );
                }
                ticketList.sort( comp );

                List<Integer> orderedTicketIDs = new ArrayList<>( ticketList.size() );
                for( TicketVO ticket : ticketList ) {
                    orderedTicketIDs.add( ticket.getID() );
                }

                // extract ids for the new list from the sorted result
                windowSize = getTicketListState().getWindowSize();
                for( Integer id : orderedTicketIDs ) {
                    // Takes ids in sorted order that are in the result and not yet taken, stopping
                    // at the window size; 150 sorted tickets with a window of 50 give the first
                    // 50.
                    if( result.contains( id ) && !newTicketIds.contains( id ) ) {
                        newTicketIds.add( id );
                        if( newTicketIds.size() >= windowSize ) {
                            break;
                        }
                    }
                }

                // Empty kanban count maps, so the kanban part of the diff always compares as
                // unchanged here.
                compareTicketList( newTicketIds, changedIds, column, state, totalSearchCount, limitExceeded, Map.of(), Map.of() );
            }
        }
        finally {
            ClientTimezone.setTimeZone( origTimezone );
        }
    }

    /**
     * Returns ids to the pending set when a search was canceled, so a later refresh reports them.
     */
    protected void collectChangedIds( @Nonnull Collection<Integer> changedIds ) {
        synchronized( collectedChangedIds ) {
            collectedChangedIds.addAll( changedIds );
        }
    }

    protected @Nonnull Map<String, Integer> getKanbanColumnTicketCounts( @Nonnull Set<Integer> result ) {
        KanbanService service = KanbanService.getInstance();
        String viewID = getFactory().getID();
        // list of all columns should always generated
        Map<String, Integer> kanbanColumnTicketCounts = new HashMap<>();
        for( KanbanColumnDefinition column : service.getBoardData( viewID ).columns() ) {
            kanbanColumnTicketCounts.put( column.id(), 0 );
        }
        if( result.size() == 0 ) {
            return kanbanColumnTicketCounts;
        }
        // generate counts
        Map<Integer, String> ticketColumnMapping =
            service.getTicketColumnMapping( viewID, new ArrayList<>( result ) );
        // Ids mapped to a column the board does not list are not counted; columns A and B with
        // mapping {1:A, 2:A, 3:X} give A=2, B=0.
        for( String columnID : ticketColumnMapping.values() ) {
            Integer currentCount;
            if( ( currentCount = kanbanColumnTicketCounts.get( columnID ) ) != null ) {
                kanbanColumnTicketCounts.put( columnID, currentCount.intValue() + 1 );
            }
        }
        return kanbanColumnTicketCounts;
    }

    private boolean isKanbanView() {
        // True only for a CustomTicketViewFactory whose custom view is of kanban subtype.
        if( !(getFactory() instanceof CustomTicketViewFactory) ) {
            return false;
        }
        return ((CustomTicketViewFactory)getFactory()).getCustomView().isKanbanSubtype();
    }

    protected static boolean isKanbanCustomSort( String column ) {
        return KanbanService.isKanbanCustomSort( column );
    }
    
    protected static boolean isKanbanPersonalSort( String column ) {
        return KanbanService.isKanbanPersonalSort( column );
    }
    
    protected static boolean isKanbanManualSort( String column ) {
        return KanbanService.isKanbanManualSort( column );
    }

    /**
     * @return the oldSortedColumn
     */
    protected final @Nullable String getOldSortedColumn() {
        return oldSortedColumn;
    }

    /**
     * @return the oldSortedAscending
     */
    protected final boolean isOldSortedAscending() {
        return oldSortedAscending;
    }

    /**
     * Unknown columns fall back to the "ticketid" definition; for "foo", no key matches and the
     * method calls itself once with "ticketid". If "ticketid" itself has no definition, it throws
     * IllegalArgumentException, which ends the recursion.
     */
    protected static @Nonnull TicketFieldDefinition getFieldDefinition( String column )
        throws IllegalArgumentException {
        // find the ticketfield definition
        for( TicketFieldDefinition def : FIELD_DEF.get() ) {
            if( Objects.equals( column, def.getKey() ) ) {
                return def;
            }
        }
        // hard fallback to the ID
        if( "ticketid".equals( column ) ) {
            throw new IllegalArgumentException( "Unknown Column: " + column );
        }
        return getFieldDefinition( "ticketid" );
    }

    /**
     * Returns null for kanban manual sort or for columns without sort groups; otherwise it maps
     * each readable id to its sort group key and skips ids for which the reader returns null.
     */
    private static Map<Integer, String> getGroupMapping( String column, Collection<Integer> ticketIds ) {
        if( isKanbanManualSort( column ) ) {
            return null;
        }
        TicketFieldDefinition def = getFieldDefinition( column );
        SortGroupInformation info = def.getSortGroupInformation();
        if( info.supportsSortGroups() ) {
            TicketReader reader = TicketManager.getReader();
            HashMap<Integer, String> result = new HashMap<>();
            for( Integer id : ticketIds ) {
                TicketVO ticket = reader.getTicket( id );
                if( ticket != null ) {
                    String key = info.getSortGroupKey( ticket );
                    result.put( id, key );
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Reduces the difference between the last sent list and the new window to one replace: remove
     * removeLength ids at removeOffset, insert insertLength ids at insertOffset. For old [1,2,3,4]
     * and new [1,5,3,4], the common prefix ends at 1 and the common suffix leaves oldEnd = newEnd
     * = 2. The event removes one id at 1 and inserts [5] there, with 5 marked changed.
     */
    protected void compareTicketList( ArrayList<Integer> newTicketIds,
                                      @Nonnull Collection<Integer> changedIds,
                                      String column,
                                      TicketListState state,
                                      int totalSearchCount,
                                      boolean limitExceeded,
                                      @Nonnull Map<String, Integer> kanbanColumnTicketCounts,
                                      @Nonnull Map<String, Integer> kanbanColumnUnreadCounts ) {
        // Fields are read once into locals, so the diff works on one consistent baseline.
        List<Integer> oldTicketIds = this.oldTicketIds;
        Map<String, Integer> oldKanbanColumnTicketCounts = this.oldKanbanColumnTicketCounts;
        Map<String, Integer> oldKanbanColumnUnreadCounts = this.oldKanbanColumnUnreadCounts;
        String oldSortedColumn = this.oldSortedColumn;
        boolean markAllVisibleTicketsChanged;
        synchronized( this ) {
            // Read and reset together under the lock, so a request made during this refresh is
            // either used now or kept for the next one.
            markAllVisibleTicketsChanged = this.markAllVisibleTicketsChangedOnNextUpdate;
            this.markAllVisibleTicketsChangedOnNextUpdate = false;
        }

        // find first changed
        int removeOffset = 0;
        // Common prefix length; stops at the shorter list.
        int oldEnd = Math.min( oldTicketIds.size(), newTicketIds.size() );
        for( ; removeOffset < oldEnd; removeOffset++ ) {
            Integer oldId = oldTicketIds.get( removeOffset );
            Integer newId = newTicketIds.get( removeOffset );
            if( !oldId.equals( newId ) ) {
                break;
            }
        }

        // find last changed
        oldEnd = oldTicketIds.size();
        int newEnd = newTicketIds.size();
        // The suffix scan never crosses removeOffset, so prefix and suffix do not overlap; old
        // [1,2,2] and new [1,2] give removeOffset 2, oldEnd 3 and newEnd 2, meaning one removal
        // and no insert.
        for( ; oldEnd > removeOffset && newEnd > removeOffset; oldEnd--, newEnd-- ) {
            Integer oldId = oldTicketIds.get( oldEnd - 1 );
            Integer newId = newTicketIds.get( newEnd - 1 );
            if( !oldId.equals( newId ) ) {
                break;
            }
        }

        // Detect ticket that were not part of the list before but are now.
        HashSet<Integer> changedTicketIds = new HashSet<>();
        // Ids newly inserted into the window count as changed, so the client loads their data.
        for( int i = removeOffset; i < newEnd; i++ ) {
            Integer id = newTicketIds.get( i );
            if( !oldTicketIds.contains( id ) ) {
                changedTicketIds.add( id );
            }
        }
        // Add all tickets that were reported as changed, but should still be visible in the result.
        for( Integer id : changedIds ) {
            if( newTicketIds.contains( id ) ) {
                changedTicketIds.add( id );
            }
        }

        // Mark all visible tickets as changed if requested
        if( markAllVisibleTicketsChanged ) {
            changedTicketIds.addAll( newTicketIds );
        }
        
        // extract all group names
        Map<Integer, String> sortGroupKeys = getGroupMapping( column, Objects.equals( oldSortedColumn, column )
                ? changedTicketIds : newTicketIds );

        int insertOffset = removeOffset;
        int insertLength = (newEnd - insertOffset);
        int removeLength = (oldEnd - removeOffset);
        // The event is skipped only when nothing moved, no visible id changed, the counts are
        // equal, no group keys exist and changed ids were given. A refresh without changed ids, as
        // after a state change, therefore always sends an event.
        if( removeLength == 0
            && insertLength == 0
            && changedTicketIds.size() == 0
            && changedIds.size() != 0
            && Objects.equals( oldKanbanColumnTicketCounts, kanbanColumnTicketCounts )
            && Objects.equals( oldKanbanColumnUnreadCounts, kanbanColumnUnreadCounts )
            && ( sortGroupKeys==null || sortGroupKeys.size() == 0 ) ) {
            // completely unchanged --> do nothing
            return;
        }

        // If both sides have a changed range, check if it contains a sequence that is equal in both arrays.
        // If the sequence starts later in the old list, move insertOffset.
        // If the sequence starts later in the new list, move removeOffset.
        if( insertLength > 0 && removeLength > 0 ) {
            // Looks up where the first new id of the changed range sits in the old list, and where
            // the first old id sits in the new list, to spot a block that only shifted.
            int firstNewIdx = oldTicketIds.indexOf( newTicketIds.get( insertOffset ) );
            int firstOldIdx = newTicketIds.indexOf( oldTicketIds.get( removeOffset ) );
            if( firstNewIdx >= 0 && (firstNewIdx < firstOldIdx || firstOldIdx < 0) ) {
                // We found a shared tickets at [insertOffset]: oldList: [removeOffset, firstNewIdx],
                // newList: [insertOffset insertOffset+(firstNewIdx-removeOffset)]
                int identicalLength = oldEnd - firstNewIdx;
                // For old [A,B,C] and new [B,C,A]: firstNewIdx 1 and firstOldIdx 2,
                // identicalLength 2, and [B,C] equals the first two new ids. The lengths drop to 1
                // and insertOffset becomes 2, so the event removes A at 0 and inserts [A] at 2.
                if( identicalLength <= insertLength
                    && oldTicketIds.subList( firstNewIdx, oldEnd )
                                   .equals( newTicketIds.subList( removeOffset, removeOffset + identicalLength ) ) ) {
                    // The end of the lists are the same, so we can mark them as unchanged, barely changing the indexes
                    removeLength -= identicalLength;
                    insertLength -= identicalLength;
                    insertOffset += identicalLength;
                }
            } else if( firstOldIdx >= 0 ) {
                // We found a shared tickets at [removeOffset]: oldList: [removeOffset removeOffset+(firstOldIdx-insertOffset)],
                // newList: [insertOffset insertOffset+(newEnd-firstOldIdx)]
                int identicalLength = newEnd - firstOldIdx;
                // For old [A,B,C] and new [C,A,B]: firstOldIdx 1 and firstNewIdx 2,
                // identicalLength 2, and [A,B] equals the first two old ids. The lengths drop to 1
                // and removeOffset becomes 2, so the event removes C at 2 and inserts [C] at 0.
                if( identicalLength <= removeLength
                    && newTicketIds.subList( firstOldIdx, newEnd )
                                   .equals( oldTicketIds.subList( insertOffset, insertOffset + identicalLength ) ) ) {
                    // Remove tickets at [firstOldIdx-newEnd]
                    removeLength -= identicalLength;
                    insertLength -= identicalLength;
                    removeOffset += identicalLength;
                }
            }
        }

        // Checked before the state is saved, so a stopped monitor's baseline matches what the
        // client last received.
        if( stopped ) {
            HDLogger.debug( "TicketListChanged event not send because stopped." );
            return;
        }
        // Save new state
        this.oldTicketIds = newTicketIds;
        this.oldKanbanColumnTicketCounts = kanbanColumnTicketCounts;
        this.oldKanbanColumnUnreadCounts = kanbanColumnUnreadCounts;
        this.oldSortedColumn = column;
        this.oldSortedAscending = state.isSortedAscending();

        // The inserted ids are a subList view of newTicketIds, which is also the new baseline.
        TicketListUpdateEvent evt = new TicketListUpdateEvent( removeOffset,
                                                               removeLength,
                                                               insertOffset,
                                                               newTicketIds.subList( insertOffset,
                                                                                     insertOffset + insertLength ),
                                                               changedTicketIds,
                                                               sortGroupKeys,
                                                               state,
                                                               totalSearchCount,
                                                               limitExceeded,
                                                               getFactory().getID(),
                                                               state.getWindowSize(),
                                                               kanbanColumnTicketCounts,
                                                               kanbanColumnUnreadCounts );
        // send the update
        this.updateListener.ticketListChanged( evt );
    }

    /**
     * To avoid some "maximum limit" problem, we will make a soft-limit for tickets units which are needed to receive
     * the windowSize of tickets visible also after sorting.
     *
     */
    protected @Nonnull List<TicketVO> getLimitTickets( Set<Integer> result,
                                                       TicketFieldDefinition fieldDef,
                                                       int maxSort,
                                                       AtomicBoolean loadMoreInBG ) throws Exception {
        // Returns the tickets to sort, loaded in the sort column's order until maxSort tickets,
        // the end of the iterator or a two-second budget is reached. It may schedule one
        // background preload that later queues another refresh.
        TicketListState state = getTicketListState();
        int windowSize = state.getWindowSize();
        String column = state.getSortedColumn();
        TicketReader reader = TicketManager.getReader();
        // A result that fits into the window is loaded completely, with no ordering or limit.
        if( result.size() <= windowSize ) {
            return reader.getTickets( result );
        }

        // Foreground budget of two seconds; after that, the tickets loaded so far are sorted.
        long time = System.currentTimeMillis() + 2000;
        List<TicketVO> tickets = new ArrayList<>( maxSort );
        FieldSortedIteratorDefinition sortedDef = fieldDef.getSortedDefinition();
        Iterator<Integer> it;
        // The iterator yields ids in sort order: the field's own sorted definition, plain id order
        // for "ticketid", or the index entries of the column's tag.
        if( sortedDef != null ) {
            it = sortedDef.getIterator( result, engine, state.isSortedAscending() );
        } else {
            if( "ticketid".equals( column ) ) {
                // get id Iterator
                ArrayList<Integer> list = new ArrayList<>( result );
                list.sort( state.isSortedAscending() ? Comparator.naturalOrder() : Comparator.reverseOrder() );
                it = list.iterator();
            } else {
                SearchTag tag = engine.getTag( column );
                boolean forward = state.isSortedAscending();
                // A column without a tag falls back to "lastchanged" descending and raises maxSort
                // to at least 10000, so the comparator sees many tickets instead of trusting that
                // order.
                if( tag == null ) {
                    // special case for auto generated column which has no tag definition
                    tag = engine.getTag( "lastchanged" );
                    // set a high limit to load all relevant tickets for sorting and add any extra tickets higher than the old
                    maxSort = Math.max( 10000, EXTRA_FETCH_SIZE + windowSize );
                    forward = false;
                }
                it = new EntrySetSortedIterator( engine.createEntryIterator( tag, forward ), forward );
            }
        }
        HashSet<Integer> newResult = new HashSet<>();
        // Tickets the user may not read are skipped and missing tickets are ignored; adds are
        // synchronized because pool tasks and this loop add to the list at the same time.
        Consumer<Integer> addTicket = id -> {
            try {
                TicketVO ticket = reader.getTicket( id );
                if( ticket != null ) {
                    synchronized (tickets) {
                        tickets.add( ticket );
                    }
                }
            }
            catch( AccessDeniedException e ) {
                // Skip this ticket
            }
        };
        AtomicInteger threadCount = new AtomicInteger();
        // Parallel loading is used only for the first fill of an empty client list.
        boolean isFirstShow = oldTicketIds.size() == 0;
        while( it.hasNext() ) {
            Integer id = it.next();
            // newResult skips ids the iterator repeats and ids outside the result.
            if( result.contains( id ) && newResult.add( id ) ) {
                // At most two loads per call run in parallel, and only while the shared pool has
                // spare capacity; otherwise the ticket is loaded on this thread.
                if( isFirstShow && threadCount.get() < 2 && (POOL_COUNT.get() < POOL.getParallelism()) ) {
                    threadCount.getAndIncrement();
                    POOL_COUNT.incrementAndGet();
                    POOL.execute( () -> {
                        try( UserAccountScope scope = UserAccountScope.create( accountID ) ) {
                        addTicket.accept( id );
                    } finally {
                        threadCount.getAndDecrement();
                        POOL_COUNT.decrementAndGet();
                    }
                    } );
                } else {
                    addTicket.accept( id );
                }
            }
            // tickets counts only finished loads, so pool loads still running can push the final
            // size a little past maxSort.
            if( !it.hasNext() || tickets.size() >= maxSort ) {
                break;
            }
            // On timeout the loop stops; the unread rest of the iterator may be used by the
            // background preload below.
            if( System.currentTimeMillis() >= time ) {
                // give up sort all that, and expect that we reached at least the limit
                break;
            }
        }
        // edge case when we not find any sortable Date
        if( !it.hasNext() && !stopped && tickets.size() < windowSize && result.size() > newResult.size() ) {
            // stuff some missing values
            ArrayList<Integer> list = new ArrayList<>( result );
            // When the iterator is exhausted, fewer tickets than the window were loaded and some
            // result ids were never seen (for example tickets with no value for the column),
            // unseen ids are added in id order.
            boolean forward = state.isSortedAscending();
            list.sort( forward ? Comparator.naturalOrder() : Comparator.reverseOrder() );
            int count = forward ? 0 : tickets.size();
            for( Integer id : list ) {
                if( newResult.add( id ) ) {
                    addTicket.accept( id );
                    if( count++ >= windowSize ) {
                        break;
                    }
                }
            }
        }

        // wait for the threads
        while( threadCount.get() > 0 ) {
            // Polls every 10 ms until every pool load started by this call has finished, so the
            // list is complete before it is returned and sorted.
            Thread.sleep( 10 );
        }

        // Only when the iterator still has ids and this refresh's flag allows it; the flag is
        // cleared so one refresh schedules one preload.
        if( it.hasNext() && !stopped && loadMoreInBG.get() ) {
            // if sort the limit is reached and not all checked, make a new background update to improve sort with delay
            int ticketSize = tickets.size();
            // Effectively final copies of the size and limit for use in the background task.
            int backgroundMaxSort = maxSort;
            POOL_COUNT.incrementAndGet();
            loadMoreInBG.set( false );
            POOL.execute( () -> {
                try {

                    long backgroundDeadline = System.currentTimeMillis() + 2000;
                    try( UserAccountScope scope = UserAccountScope.create( accountID ) ) {
                        while( it.hasNext() ) {
                            // if more then 2* windowSize loaded we can stop now
                            if( EXTRA_FETCH_SIZE + 2 * windowSize <= newResult.size() ) {
                                break;
                            }
                            // stop the background loading after the timeout
                            if( System.currentTimeMillis() >= backgroundDeadline ) {
                                break;
                            }
                            // Continues the same iterator and dedup set, so ids the foreground
                            // loop has seen are not loaded again.
                            Integer id = it.next();
                            if( result.contains( id ) && newResult.add( id ) ) {
                                try {
                                    // simple get the ticket into the ticket manager cache
                                    reader.getTicket( id );
                                }
                                catch( AccessDeniedException e ) {
                                    // skip no access
                                }
                            }
                        }
                    }
                    // Queues another full refresh only if the foreground load did not reach
                    // maxSort and less than 30 seconds have passed since startTime. That refresh
                    // gets a new flag and may preload again; the 30-second window ends the chain.
                    if( ticketSize < backgroundMaxSort && startTime + 30_000 > System.currentTimeMillis() ) {
                        // reset the page for one whole page update
                        checkForVisibleChanges( null );
                    }

                } finally {
                    // Released in finally, so a failed preload does not keep a pool slot counted.
                    POOL_COUNT.decrementAndGet();
                }
            } );
            
        }
        return tickets;
    }

    protected @Nonnull SearchID createSearchID() {
        // One id per client, so a new search, setTicketListState or stop cancels this client's own
        // running search and no other client's.
        return new SearchID("ticketview"+clientID);
    }

}

/*
 * Recomputes the kanban board one client sees and hands it to the inherited comparison.
 * checkForVisibleChangesImpl runs the view's search under the client's account, locale and time
 * zone, puts the hits into one bucket per board column, and counts the total and unread tickets
 * per column. Each column is then ordered, either by a ticket field or by the persisted manual
 * order, and the first window-size ids of each column are joined into one list. That list and the
 * counts go to compareTicketList. accountID, locale, timezone, engine, slaveInfoEngine and
 * searchCommand are inherited state.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Change monitor for one client of the kanban view.
 */
class KanbanChangeMonitor extends TicketListChangeMonitor {

  KanbanChangeMonitor(@Nonnull String clientID, TicketListUpdateListener updateListener,
                      TicketListState state, TicketViewSearchCommandFactory factory,
                      IndexSearchEngine<Integer> engine, @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine) {
    super(clientID, updateListener, state, factory, engine, slaveInfoEngine);
  }

  /**
   * The search is redone on every call rather than only for changedIds. Those ids are passed on to
   * collectChangedIds when a search is cancelled and to compareTicketList otherwise.
   */
  @Override
  protected void checkForVisibleChangesImpl( @Nonnull Collection<Integer> changedIds ) throws Exception {
    TicketListState state = getTicketListState();
    // An empty window-size map means the client shows no column, so nothing is computed or sent.
    if( state.getKanbanColumnWindowSizes().isEmpty() ) {
      return;
    }
    // The time zone is not covered by the try-with-resources scopes, so it is saved here and
    // restored in the finally block.
    TimeZone origTimezone = ClientTimezone.getTimeZone();
    try( UserAccountScope userScope = UserAccountScope.create( accountID ); Scope localeScope = ClientLocale.scope( locale ) ) {
      ClientTimezone.setTimeZone( timezone );
      SearchCommand command = createEffectiveSearchCommand( state );
      command.setID( createSearchID() );
      Set<Integer> result = engine.simpleSearch( command );
      // The cancel marker is compared by identity. A cancelled search ends the check early, and
      // the changed ids go to collectChangedIds instead of being compared.
      if( result == IndexSearchEngine.CANCEL_RESULT ) {
        collectChangedIds( changedIds );
        return;
      }
      // Reaching the limit counts as exceeded: with a limit of 500 and exactly 500 hits the flag
      // is true.
      boolean limitExceeded = command.getResultLimit() <= result.size();
      TicketViewManager.getInstance().convertToBunIdsIfNeeded( slaveInfoEngine, result, accountID );
      KanbanService kanbanService = KanbanService.getInstance();
      List<KanbanColumnDefinition> columns = kanbanService.getBoardData( getFactory().getID() ).columns();
      Map<String, Set<Integer>> ticketIDsByColumn = createColumnBuckets( columns );
      Map<Integer, String> ticketColumnMapping = result.isEmpty()
          ? Collections.emptyMap()
          : kanbanService.getTicketColumnMapping( getFactory().getID(), new ArrayList<>( result ) );
      for( Integer ticketID : result ) {
        String columnID = ticketColumnMapping.get( ticketID );
        // Tickets mapped to no column, or to a column that is not on the board, have no bucket.
        // They are left out of the column counts and the visible list, but result.size() passed on
        // below still includes them.
        Set<Integer> columnTickets = ticketIDsByColumn.get( columnID );
        if( columnTickets == null ) {
          continue;
        }
        columnTickets.add( ticketID );
      }
      // Every board column has a bucket, so columns without tickets get a count of 0 here.
      Map<String, Integer> kanbanColumnTicketCounts = ticketIDsByColumn.entrySet().stream()
          .collect( Collectors.toMap( e -> e.getKey(), e -> e.getValue().size() ) );
      // first fill with all zero entries to return also empty columns
      Map<String, Integer> kanbanColumnUnreadCounts = createEmptyColumnCounts( columns );

      if( !result.isEmpty() ) {
        // The unread search is restricted to the ids in result and is skipped for an empty result.
        Set<Integer> unreadResult = engine.simpleSearch( new SearchCommand( locale, new SearchExpression[] { GlobalSearchViewDefinition.getExpressionForUnreadTickets( result, accountID, locale ) } ) );
        if( unreadResult == IndexSearchEngine.CANCEL_RESULT ) {
          collectChangedIds( changedIds );
          return;
        }
        for( Integer ticketID : unreadResult ) {
          String columnID = ticketColumnMapping.get( ticketID );
          // An unread ticket whose column is unknown has no count entry and is ignored.
          Integer currentCount = kanbanColumnUnreadCounts.get( columnID );
          if( currentCount != null ) {
            kanbanColumnUnreadCounts.put( columnID, currentCount + 1 );
          }
        }
      }
      String column = state.getSortedColumn();
      boolean manualKanbanSorting = isKanbanManualSort( column );
      // Manual sorting loads tickets through the ticketid field, so the subset sorter falls back
      // to ticket-id order.
      TicketFieldDefinition fieldDef = getFieldDefinition( manualKanbanSorting ? "ticketid" : column );
      Function<Set<Integer>, List<Integer>> ticketSubsetSorter = createTicketSubsetSorter( state, fieldDef,
          manualKanbanSorting, state.isSortedAscending() );
      Map<String, List<Integer>> orderedTicketIDsByColumn = orderTicketsByColumn( kanbanService, state, column,
          result, ticketColumnMapping, ticketIDsByColumn, ticketSubsetSorter, manualKanbanSorting );
      ArrayList<Integer> newTicketIds = collectVisibleTicketIDs( columns, orderedTicketIDsByColumn,
          state.getKanbanColumnWindowSizes() );

      compareTicketList( newTicketIds, changedIds, column, state, result.size(), limitExceeded,
          kanbanColumnTicketCounts, kanbanColumnUnreadCounts );
    } catch( IllegalArgumentException ex ) {
      // Only the error for a kanban view that no longer exists is swallowed; any other
      // IllegalArgumentException propagates.
      if( !isDeletedKanbanView( ex ) ) {
        throw ex;
      }
    } finally {
      ClientTimezone.setTimeZone( origTimezone );
    }
  }

  private static boolean isDeletedKanbanView( @Nonnull IllegalArgumentException ex ) {
    String message = ex.getMessage();
    return message != null && message.startsWith( "Kanban view not found: " );
  }

  /**
   * Collectors.toMap throws IllegalStateException on a duplicate key, so column ids must be
   * unique.
   */
  private static @Nonnull Map<String, Integer> createEmptyColumnCounts( @Nonnull List<KanbanColumnDefinition> columns ) {
    return columns.stream().collect( Collectors.toMap( KanbanColumnDefinition::id, column -> 0 ) );
  }

  /**
   * Create a new search command where the original search command is extended by the current search phrase
   * @param state the current list state
   * @return the new extended command
   */
  private @Nonnull SearchCommand createEffectiveSearchCommand( @Nonnull TicketListState state ) {
    String searchPhrase = state.getSearchPhrase();
    if( StringFunctions.isEmpty( searchPhrase ) ) {
      // Without a phrase the inherited command itself is returned, not a copy, so the setID call
      // in checkForVisibleChangesImpl applies to it.
      return searchCommand;
    } else { // create search expression with the text search tags of the engine
      // The tags are copied so the removeIf below does not change the engine's own collection.
      Set<SearchTag> tags = new HashSet<>( engine.getTags() );

      List<TokenMatcher<?>> tokenMatcher = engine.getTokenMatcher();
      // For accounts that are not supporters, null is passed to the builder instead of any token
      // matchers.
      if( !HDUsersAndGroups.isSupporter( accountID ) ) {
        tokenMatcher = null; // token matchers are only used for supporters
      }
      if( tokenMatcher != null ) {
        // The list is copied before filtering so the engine's list stays intact.
        tokenMatcher = new ArrayList<>( tokenMatcher );
        tokenMatcher.removeIf( m -> !m.isTextSearchEnabled() );
      }
      tags.removeIf( t -> !t.isTextSearchEnabled() );
      SearchCommand command = new TextSearchCommandBuilder( tags, tokenMatcher, searchPhrase ).build();
      AndSearchExpression expressions = command.getSearchExpression();
      // The view's own conditions go first, and the text search adds to them inside one AND
      // expression.
      expressions.addAll( 0, searchCommand.getSearchExpression() );
      // For the phrase "*" the builder can yield no condition at all. A StartsWith condition with
      // an empty prefix on statusid is added so the command has one.
      if( expressions.size() == 0 && "*".equals( searchPhrase ) ) {
        expressions.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.StartsWith, "" ) );
      }
      return command;
    }
  }

  /**
   * Create buckets for all possible current columns.
   */
  private static @Nonnull Map<String, Set<Integer>> createColumnBuckets( @Nonnull List<KanbanColumnDefinition> columns ) {
    // Linked collections keep the board's column order and, inside each bucket, the iteration
    // order of the search result.
    Map<String, Set<Integer>> ticketIDsByColumn = new LinkedHashMap<>();
    for( KanbanColumnDefinition column : columns ) {
      ticketIDsByColumn.put( column.id(), new LinkedHashSet<>() );
    }
    return ticketIDsByColumn;
  }

  /**
   * Create a function that sort a subset of the mapping tickets data.
   * @param state the current state with all values for sorting
   * @param fieldDef the field to sort on
   * @param manualKanbanSorting true if sorting is manual
   * @param sortAscending the sort ascending value to use (can be different from {@link TicketListState#isSortedAscending()})
   * @return a new function that return the ticket ids sorted to state configuration
   */
  private @Nonnull Function<Set<Integer>, List<Integer>> createTicketSubsetSorter( @Nonnull TicketListState state,
      @Nonnull TicketFieldDefinition fieldDef,
      boolean manualKanbanSorting,
      boolean sortAscending
  ) {
    // One flag object is created per sorter and passed to every getLimitTickets call that sorter
    // makes.
    AtomicBoolean loadMoreInBG = new AtomicBoolean( true );
    return ticketSet -> {
      try {
        // The limit is 100 plus the window size, e.g. 150 for a window size of 50.
        List<TicketVO> ticketList = getLimitTickets( ticketSet, fieldDef, 100 + state.getWindowSize(), loadMoreInBG );
        // Ties on the field are broken by ticket id, so equal field values still get a fixed
        // order.
        Comparator<TicketVO> comp = fieldDef.getComparator().thenComparing( ( a, b ) -> Integer.compare( a.getID(), b.getID() ) );
        // The direction applies only to field sorting. Manual sorting ignores sortAscending and
        // keeps ascending ticket-id order.
        if( !manualKanbanSorting && !sortAscending ) {
          comp = Collections.reverseOrder( comp );
        }
        ticketList.sort( comp );
        List<Integer> orderedTicketIDs = new ArrayList<>( ticketList.size() );
        for( TicketVO ticket : ticketList ) {
          orderedTicketIDs.add( ticket.getID() );
        }
        return orderedTicketIDs;
      } catch( Exception ex ) {
        // Function.apply cannot throw checked exceptions, so failures are wrapped. This is not an
        // IllegalArgumentException, so the deleted-view catch does not swallow it.
        throw new IllegalStateException( ex );
      }
    };
  }

  /**
   * Get an ordered list of ticket ids of the current view for each column
   * @param kanbanService the service to get the persisted sorting
   * @param state the current state with all values for sorting
   * @param sortingColumn the column to use for sorting
   * @param result the current resulting ticket ids
   * @param ticketColumnMapping a mapping of ticket id to column id
   * @param ticketIDsByColumn buckets of ids for each column
   * @param ticketSubsetSorter a function to get a sorted list of each set ids of the sub buckets
   * @param manualKanbanSorting true if the manual ordering sorting is activated
   * @return ordered ticket ids, one list per column
   */
  private @Nonnull Map<String, List<Integer>> orderTicketsByColumn( @Nonnull KanbanService kanbanService,
      @Nonnull TicketListState state,
      @Nonnull String sortingColumn,
      @Nonnull Set<Integer> result,
      @Nonnull Map<Integer, String> ticketColumnMapping,
      @Nonnull Map<String, Set<Integer>> ticketIDsByColumn,
      @Nonnull Function<Set<Integer>, List<Integer>> ticketSubsetSorter,
      boolean manualKanbanSorting ) {
    // In manual mode the service builds the order from the buckets, the ids without a known
    // column, the subset sorter and an optional seed.
    if( manualKanbanSorting ) {
      List<String> columnIDs = new ArrayList<>( ticketIDsByColumn.keySet() );
      Set<Integer> unmappedTicketIDs = collectUnmappedTicketIDs( result, ticketColumnMapping, ticketIDsByColumn );
      Map<String, List<Integer>> seedOrderedTicketIDsByColumn = createPersonalSortSeedIfRequired( kanbanService,
          state, sortingColumn, ticketIDsByColumn );
      return kanbanService.getPersistedOrderedTicketIDsByColumn( getFactory().getID(), columnIDs,
          ticketIDsByColumn, unmappedTicketIDs, ticketSubsetSorter, sortingColumn, seedOrderedTicketIDsByColumn );
    }
    // Otherwise each bucket is sorted on its own, keeping the board's column order.
    Map<String, List<Integer>> orderedTicketIDsByColumn = new LinkedHashMap<>();
    for( Map.Entry<String, Set<Integer>> entry : ticketIDsByColumn.entrySet() ) {
      orderedTicketIDsByColumn.put( entry.getKey(), ticketSubsetSorter.apply( entry.getValue() ) );
    }
    return orderedTicketIDsByColumn;
  }

  /**
   * Create a seed order for the personal sorting from the previous sorting,
   * if the personal sorting is used and the previous sorting was a different one.
   */
  private @Nullable Map<String, List<Integer>> createPersonalSortSeedIfRequired( @Nonnull KanbanService kanbanService,
      @Nonnull TicketListState state,
      @Nonnull String sortingColumn,
      @Nonnull Map<String, Set<Integer>> ticketIDsByColumn ) {
    // A seed is built only when the personal sort is active and the previous sort was a known,
    // different kind; in every other case null is returned.
    if( !isKanbanPersonalSort( sortingColumn ) ) {
      return null;
    }
    String previousSortingColumn = getOldSortedColumn();
    if( previousSortingColumn == null || isKanbanPersonalSort( previousSortingColumn ) ) {
      return null;
    }
    // A previous custom sort is reproduced from its persisted order. It uses an ascending
    // ticket-id fallback sorter, no unmapped ids and no seed.
    if( isKanbanCustomSort( previousSortingColumn ) ) {
      List<String> columnIDs = new ArrayList<>( ticketIDsByColumn.keySet() );
      return kanbanService.getPersistedOrderedTicketIDsByColumn( getFactory().getID(), columnIDs,
          ticketIDsByColumn, Collections.emptySet(), this::toSortedTicketIDList, previousSortingColumn, null );
    }
    // Any other previous sort is rebuilt with its own field and its own direction.
    boolean previousManualSorting = isKanbanManualSort( previousSortingColumn );
    TicketFieldDefinition previousFieldDef = getFieldDefinition( previousManualSorting ? "ticketid" : previousSortingColumn );
    Function<Set<Integer>, List<Integer>> previousSorter = createTicketSubsetSorter( state, previousFieldDef,
        previousManualSorting, isOldSortedAscending() );
    Map<String, List<Integer>> orderedTicketIDsByColumn = new LinkedHashMap<>();
    for( Map.Entry<String, Set<Integer>> entry : ticketIDsByColumn.entrySet() ) {
      orderedTicketIDsByColumn.put( entry.getKey(), previousSorter.apply( entry.getValue() ) );
    }
    return orderedTicketIDsByColumn;
  }

  private @Nonnull List<Integer> toSortedTicketIDList( @Nonnull Set<Integer> ticketIDs ) {
    ArrayList<Integer> sorted = new ArrayList<>( ticketIDs );
    sorted.sort( Integer::compareTo );
    return sorted;
  }

  private static @Nonnull Set<Integer> collectUnmappedTicketIDs( @Nonnull Set<Integer> result, @Nonnull Map<Integer, String> ticketColumnMapping, @Nonnull Map<String, Set<Integer>> ticketIDsByColumn ) {
    Set<Integer> unmappedTicketIDs = new LinkedHashSet<>();
    for( Integer ticketID : result ) {
      String columnID = ticketColumnMapping.get( ticketID );
      if( columnID == null || !ticketIDsByColumn.containsKey( columnID ) ) {
        unmappedTicketIDs.add( ticketID );
      }
    }
    return unmappedTicketIDs;
  }

  private static @Nonnull ArrayList<Integer> collectVisibleTicketIDs( @Nonnull List<KanbanColumnDefinition> columns,
                                                                      @Nonnull Map<String, List<Integer>> orderedTicketIDsByColumn,
                                                                      @Nonnull Map<String, Integer> columnWindowSizes ) {
    ArrayList<Integer> visibleTicketIDs = new ArrayList<>();
    HashSet<Integer> seenTicketIDs = new HashSet<>();
    for( KanbanColumnDefinition column : columns ) {
      List<Integer> orderedTicketIDs = orderedTicketIDsByColumn.get( column.id() );
      if( orderedTicketIDs == null || orderedTicketIDs.isEmpty() ) {
        continue;
      }
      // A missing or negative window size becomes 0, and then the column adds nothing. For a
      // window of 3 and the order [7, 4, 9, 2], the ids 7, 4 and 9 are taken.
      int limit = Math.max( 0, columnWindowSizes.getOrDefault( column.id(), 0 ) );
      for( int i = 0; i < orderedTicketIDs.size() && i < limit; i++ ) {
        Integer ticketID = orderedTicketIDs.get( i );
        // An id already taken from an earlier column is not added again, so the first column in
        // board order keeps it.
        if( seenTicketIDs.add( ticketID ) ) {
          visibleTicketIDs.add( ticketID );
        }
      }
    }
    return visibleTicketIDs;
  }

}

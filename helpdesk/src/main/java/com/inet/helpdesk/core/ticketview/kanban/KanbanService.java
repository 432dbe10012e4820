package com.inet.helpdesk.core.ticketview.kanban;

import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-side service for Kanban board orchestration.
 *
 */
public interface KanbanService
{

    /**
     * Client sort value for the user manual custom order.
     */
    public static final String KANBAN_CUSTOM_SORT_COLUMN = "$kanbanCustomOrder";

    /**
     * Client sort value for the current user's manual order.
     */
    public static final String KANBAN_PERSONAL_SORT_COLUMN = "$kanbanManualMyOrder";

    /**
     * @return service instance
     */
    static @Nonnull KanbanService getInstance()
    {
        // Delegates to the lazily looked-up plugin instance cached in Singleton.
        return Singleton.getInstance();
    }

    /**
     * @return all registered Kanban type providers
     */
    @Nonnull
    List<KanbanTypeProvider> getProviders();

    /**
     * @param typeKey provider key
     * @return provider instance or null
     */
    KanbanTypeProvider getProvider( @Nonnull String typeKey );

    /**
     * @param viewID kanban view id
     * @return board data for currently selected type
     */
    @Nonnull
    KanbanBoardData getBoardData( @Nonnull String viewID );

    /**
     * Resolve target column for each ticket.
     *
     * @param viewID kanban view id
     * @param ticketIDs ticket ids to classify
     * @return map ticket id to resolved column id (or {@link KanbanTypeProvider#COLUMN_ID_UNASSIGNED})
     */
    @Nonnull
    Map<Integer, String> getTicketColumnMapping( @Nonnull String viewID, List<Integer> ticketIDs );

    /**
     * @param viewID kanban view id
     * @param ticketID ticket id
     * @return allowed target column ids for this ticket
     */
    @Nonnull
    List<String> getAllowedTargetColumns( @Nonnull String viewID, int ticketID );

    /**
     * Compute a move preview without mutating tickets.
     *
     * @param request move request
     * @return preview result
     */
    @Nonnull
    KanbanMovePreview previewMove( @Nonnull KanbanMoveRequest request );

    /**
     * Apply move and immediately mutate ticket state.
     *
     * @param request apply request
     * @return move result
     */
    @Nonnull
    KanbanMoveResult applyMove( @Nonnull KanbanMoveApplyRequest request );

    /**
     * Return stored custom order ids and complete each column by appending new tickets afterwards.
     *
     * @param viewID kanban view id
     * @param columnIDs ordered columns of this board
     * @param ticketIDsByColumn current tickets grouped by resolved column id
     * @param unmappedTicketIDs tickets without a resolved column
     * @param ticketSubsetSorter function sorting a set of tickets
     * @param sortingColumn kanban specific sort option
     * @param persistedOrder optional persisted order
     * @return resulting ordered ticket ids by column (only for persisted columns)
     */
    @Nonnull
    Map<String, List<Integer>> getPersistedOrderedTicketIDsByColumn( @Nonnull String viewID, @Nonnull List<String> columnIDs,
                                                                      @Nonnull Map<String, Set<Integer>> ticketIDsByColumn,
                                                                      @Nonnull Set<Integer> unmappedTicketIDs,
                                                                      @Nonnull Function<Set<Integer>, List<Integer>> ticketSubsetSorter,
                                                                      @Nonnull String sortingColumn,
                                                                      @Nullable Map<String, List<Integer>> persistedOrder );

    /**
     * Return stored custom order ids for a column and complete with remaining tickets.
     *
     * @param viewID kanban view id
     * @param columnIDs ordered columns of this board
     * @param ticketIDsByColumn current tickets grouped by resolved column id
     * @param unmappedTicketIDs tickets without a resolved column
     * @param ticketSubsetSorter function sorting a set of tickets
     * @return resulting ordered ticket ids by column (only for persisted columns)
     */
    default @Nonnull Map<String, List<Integer>> getPersistedOrderedTicketIDsByColumn( @Nonnull String viewID,
                                                                                      @Nonnull List<String> columnIDs,
                                                                                      @Nonnull Map<String, Set<Integer>> ticketIDsByColumn,
                                                                                      @Nonnull Set<Integer> unmappedTicketIDs,
                                                                                      @Nonnull Function<Set<Integer>, List<Integer>> ticketSubsetSorter )
    {
        // Uses the shared custom sort and no persisted order.
        return getPersistedOrderedTicketIDsByColumn( viewID, columnIDs, ticketIDsByColumn, unmappedTicketIDs,
                                                     ticketSubsetSorter, KANBAN_CUSTOM_SORT_COLUMN, null );
    }

    /**
     * @param sortingColumn kanban specific sort option
     * @return true if sort is set to custom sort otherwise false
     */
    public static boolean isKanbanCustomSort( @Nullable String sortingColumn )
    {
        // Null-safe, because the constant is the receiver. A null sort option gives false.
        return KANBAN_CUSTOM_SORT_COLUMN.equals( sortingColumn );
    }

    /**
     * @param sortingColumn kanban specific sort option
     * @return true if manual personal sort is selected
     */
    public static boolean isKanbanPersonalSort( @Nullable String sortingColumn )
    {
        // Null-safe. A null sort option gives false.
        return KANBAN_PERSONAL_SORT_COLUMN.equals( sortingColumn );
    }

    /**
     * @param sortingColumn kanban specific sort option
     * @return true if any kanban manual sort option is selected
     */
    public static boolean isKanbanManualSort( @Nullable String sortingColumn )
    {
        // True for either manual order, whether shared or personal. Any other value, including
        // null, gives false.
        return isKanbanCustomSort( sortingColumn ) || isKanbanPersonalSort( sortingColumn );
    }

    /**
     * @param viewDefinition custom ticket view definition
     * @return resolved configured content list for kanban view or null if not configured/available
     */
    public static @Nullable List<KanbanVisibleContent> getConfiguredVisibleContents( @Nonnull CustomTicketViewDefinition viewDefinition )
    {
        return KanbanVisibleContents.read( viewDefinition );
    }

    /**
     * @param viewDefinition custom ticket view definition
     * @return resolved configured column ids or null if not configured/available
     */
    public static @Nullable List<String> getConfiguredVisibleColumnIDs( @Nonnull CustomTicketViewDefinition viewDefinition )
    {
        // A null from the configured contents is passed on as null. This lets callers tell "not
        // configured" apart from a configured empty list.
        List<KanbanVisibleContent> configuredContents = getConfiguredVisibleContents( viewDefinition );
        if( configuredContents == null )
        {
            return null;
        }

        List<String> result = new ArrayList<>( configuredContents.size() );
        for( KanbanVisibleContent configuredContent : configuredContents )
        {
            // Only the value of each entry is kept, in configured order. Label, description, icon,
            // group and color are dropped.
            result.add( configuredContent.value() );
        }
        return result;
    }

    /**
     * Normalizes columnIDs for consistent handling in Kanban features.
     *
     * @param columnID raw column id
     * @return trimmed column id
     */
    public static @Nonnull String normalizeColumnID( @Nullable String columnID )
    {
        if( columnID == null )
        {
            return "";
        }
        return columnID.trim();
    }

    /**
     * Normalizes columnIDs for consistent handling in Kanban features and maps empty values to unassigned.
     *
     * @param columnID raw column id
     * @return normalized column id
     */
    public static @Nonnull String normalizeColumnIDOrUnassigned( @Nullable String columnID )
    {
        // Anything empty after trimming maps to the placeholder. This covers null, "" and "  ".
        String normalized = normalizeColumnID( columnID );
        if( normalized.isEmpty() )
        {
            return KanbanTypeProvider.COLUMN_ID_UNASSIGNED;
        }
        return normalized;
    }

    /**
         * Singleton helper class to Cache KanbanService instance.
         */
        static class Singleton
        {

            /**
             * Cached after the first non-null lookup. A null result is not cached, so the next
             * call looks it up again.
             */
            private static KanbanService INSTANCE;

            /**
             * In case the instance is not yet available it is looked up inside the classloader of the help desk
             * plugin.
             * 
             * @return KanbanService
             */
            public static @Nonnull KanbanService getInstance()
            {
                if( INSTANCE == null )
                {
                    // Double-checked so that concurrent first calls perform the lookup only once.
                    synchronized( KanbanService.class )
                    {
                        if( INSTANCE == null )
                        {
                            INSTANCE = ServerPluginManager.getInstance().getSingleInstance( KanbanService.class );
                        }
                    }
                }
                return INSTANCE;
            }

        }
}

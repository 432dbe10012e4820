package com.inet.helpdesk.core.ticketview.kanban;

import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.plugin.NamedExtension;
import com.inet.search.command.SearchCommand;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface for plugins that extend ticket views with custom Kanban board behavior.
 *
 */
public interface KanbanTypeProvider extends NamedExtension
{

    /**
     * Property key to store the selected Kanban type provider.
     */
    public static final String PROPERTY_KANBAN_TYPE = "kanbanType";

    /**
     * View subtype key for field based drag and drop behavior.
     */
    public static final String TYPE_KEY_FIELD_BASED = "fieldBased";

    /**
     * Placeholder column id for tickets currently not assignable to a known column.
     */
    public static final String COLUMN_ID_UNASSIGNED = "__kanban_unassigned__";

    /**
     * Kanban property key for configured visible columnIDs.
     */
    public static final String PROPERTY_VISIBLE_CONTENTS = "visibleContents";

    /**
     * Defines if an action should be automatically selected of exactly one action is possible at the end.<br>
     * If more than one action is available, the end user has to make an explicit choice to take which action.
     */
    public static final String PROPERTY_AUTO_EXECUTE_ACTION_IF_POSSIBLE = "autoExecuteActionIfPossible";

    /**
     * The name of the field which is used to create a new of that column.<br>
     * This property should only be used on TYPE_KEY_FIELD_BASED.<br>
     * If this field is set, on creating a ticket in Kanban view, a new ticket creation form should be shown where
     * the extend provided fields of kanban provider via {@link #previewMove(CustomTicketViewDefinition, int, String)}
     * should be filled.<br>
     * Tickets in other columns are still moved via drag and drop and have to have all fields they need filled.
     */
    public static final String PROPERTY_FORM_FOR_TICKET_CREATION = "formForTicketCreation";

    /**
     * The extension name is the type key, so the type key also identifies this provider among the
     * named extensions.
     */
    @Override
    default String getExtensionName() {
        return getTypeKey();
    }

    /**
     * @return globally unique provider key
     */
    @Nonnull
    String getTypeKey();

    /**
     * @return provider name for administration views
     */
    @Nonnull
    String getDisplayName();

    /**
     * @return tooltip/description for administration views
     */
    @Nonnull
    String getDescription();

    /**
     * Default property values to initialize newly created Kanban views.
     *
     * @return default property map
     */
    default @Nonnull Map<String, String> getDefaultProperties()
    {
        // The returned empty map is immutable. Callers must copy it before adding values.
        return Collections.emptyMap();
    }

    /**
     * @param subtypeProperties view specific type configuration
     * @return columns in board display order
     */
    @Nonnull
    List<KanbanColumnDefinition> getColumns( @Nonnull Map<String, String> subtypeProperties );

    /**
     * Resolve allowed target columns for this transition/ticket and transition context.
     *
     * @param viewDefinition current view definition
     * @param ticketID source ticket id
     * @return allowed target columnIDs
     */
    @Nonnull
    List<String> getAllowedTargetColumns( @Nonnull CustomTicketViewDefinition viewDefinition, int ticketID );

    /**
     * @param viewDefinition view definition
     * @param ticketID ticket id to move
     * @param targetColumnID target column id
     * @return preview information without mutating ticket state
     */
    @Nonnull
    KanbanMovePreview previewMove( @Nonnull CustomTicketViewDefinition viewDefinition, int ticketID,
                                                 @Nonnull String targetColumnID );

    /**
     * Apply transition logic and mutate ticket state.
     *
     * @param viewDefinition view definition
     * @param ticketID ticket id to move
     * @param targetColumnID target column id
     * @param providedFieldValues user provided fields by normalized internal field name (no "$" prefix) or property name
     * @param createAndMove true if end user want to create a new ticket for this move
     * @return provider move result
     */
    @Nonnull
    KanbanProviderMoveResult applyMove( @Nonnull CustomTicketViewDefinition viewDefinition, int ticketID,
                                                      @Nonnull String targetColumnID, @Nonnull Map<String, String> providedFieldValues,
                                                      boolean createAndMove );

    /**
     * Resolve target columnID for each ticket.
     *
     * @param viewDefinition view definition
     * @param ticketIDs ticket ids in scope
     * @return map ticket id to columnID or {@link #COLUMN_ID_UNASSIGNED}
     */
    @Nonnull
    Map<Integer, String> getTicketColumnMapping( @Nonnull CustomTicketViewDefinition viewDefinition,
                                                 @Nonnull List<Integer> ticketIDs );

    /**
     * Patches the search command for the used view to add sorting or filtering options.
     *
     * @param viewDefinition view definition
     * @param cmd          SearchCommand used for filtering and sorting tickets.
     */
    default void patchSearchCommandOfKanbanView( @Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull SearchCommand cmd )
    {
    }

    /**
     * Retrieves all available options this KanbanView org. This Kanban View would provide.
     * 
     * @return a list of available options new KanbanView wants to offer on creation of new KanbanViews.<br>
     *         Will return an empty list if no additional options are supported. 
     */
    default @Nonnull List<KanbanGroupingOption> getGroupingOptions()
    {
        // The returned empty list is immutable.
        return List.of();
    }

    /**
     * Checks if the auto execute is enabled.
     * 
     * @param subtypeProperties properties of the view definition containing the information if the auto execute is enabled or not
     * @return false if auto execute is not set in {@link #PROPERTY_AUTO_EXECUTE_ACTION_IF_POSSIBLE} or explicitly set to false, otherwise true
     * @implNote no other non boolean value than true will be apply for true. Also null is considered and will return false.
     */
    public static boolean isAutoExecuteActionEnabled( @Nonnull Map<String, String> subtypeProperties )
    {
        // Only "true", ignoring case, enables auto execute. "TRUE" gives true, while "yes" or "1"
        // give false. A missing key falls back to "false". A key mapped to null yields null, which
        // parseBoolean also treats as false.
        return Boolean.parseBoolean( subtypeProperties.getOrDefault( PROPERTY_AUTO_EXECUTE_ACTION_IF_POSSIBLE, "false" ) );
    }
}

/*
 * Turns a configured single-select ticket field into a Kanban board. The field's options become
 * columns, each ticket is placed in the column that matches its current value, and moving a card
 * either writes the option value back to the ticket or hands off to a ticket action. Each public
 * entry point except the type metadata and grouping methods first resolves a FieldContext from the
 * view's subtype properties, which throws IllegalStateException when the field key is blank,
 * unknown or not a select field. Moves pass through getAllowedTargetColumns, previewMove and
 * applyMove. When the field is not editable, only the status field (via matching non-internal
 * actions) and the resource field (via action 8, treated as escalation) can still change.
 */
package com.inet.helpdesk.ticketview.kanban;

import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanGroupingOption;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMovePreview;
import com.inet.helpdesk.core.ticketview.kanban.KanbanProviderMoveResult;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Kanban type provider that uses a configured select ticket field and uses its options as columns.
 */
public class FieldBasedKanbanTypeProvider implements KanbanTypeProvider
{

  /**
   * Returned by getTypeKey and also passed into every KanbanGroupingOption built by
   * getGroupingOptions.
   */
  public static final String TYPE_KEY            = "fieldBased";

  /**
   * Subtype property naming the ticket field whose options form the columns. resolveFieldContext
   * matches it case-insensitively against the registered field definitions.
   */
  public static final String PROPERTY_FIELD_KEY  = "fieldKey";

  /**
   * Requests with up to this many ticket IDs are mapped by loading each ticket. Larger batches use
   * one search engine entry iteration, so 2 IDs load two tickets while 3 IDs go through the search
   * tag.
   */
  private static final int   DIRECT_TICKET_MAPPING_LIMIT = 2;

  @Override
  public @Nonnull String getTypeKey()
  {
    return TYPE_KEY;
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return Tickets.MSG.getMsg("ticket.kanban.type.fieldBased");
  }

  @Override
  public @Nonnull String getDescription()
  {
    return Tickets.MSG.getMsg("ticket.kanban.type.fieldBased.description");
  }

  @Override
  public @Nonnull Map<String, String> getDefaultProperties()
  {
    // The blank default counts as no field configured, so resolveFieldContext rejects it until the
    // view sets a field key.
    return Collections.singletonMap(PROPERTY_FIELD_KEY, "");
  }

  @Override
  public @Nonnull List<KanbanColumnDefinition> getColumns(@Nonnull Map<String, String> subtypeProperties)
  {
    // Throws IllegalStateException for a blank, unknown or non-select field. The multi-select
    // display types are rejected next.
    FieldContext context = resolveFieldContext(subtypeProperties);
    SelectEditDefinition editDefinition = context.editDefinition();
    if (editDefinition.getDisplayType().equals("selectmulti")
        || editDefinition.getDisplayType().equals("selectmultieditable"))
    {
      throw new IllegalStateException(Tickets.MSG.getMsg("ticket.kanban.error.typemulti.notsupported"));
    }

    // Fetches all options in one request, with no filter arguments, Integer.MAX_VALUE as the limit
    // and offset 0. A null result or a null option list returns no columns, which also skips the
    // selecteditable fallback below.
    SelectOptionResult result = editDefinition.getSelectOptions(null, null, Integer.MAX_VALUE, 0);
    if (result == null || result.getOptions() == null)
    {
      return List.of();
    }

    List<KanbanColumnDefinition> columns = new ArrayList<>(result.getOptions().size());
    for (SelectOption option : result.getOptions())
    {
      // An option whose value normalizes to the unassigned ID becomes the Unassigned column
      // instead of a regular column.
      String columnID = KanbanService.normalizeColumnIDOrUnassigned(option.getValue());
      boolean canCreateTicketsInColumn = true;
      // For the status field the column IDs are status numbers as strings, so only column "0"
      // allows ticket creation. Every other field allows it in all of its columns.
      if (context.fieldDefinition().getKey().equals(Tickets.ATTRIBUTE_STATUS_ID.getKey()))
      {
        // tickets can only be created in the column of status 0
        canCreateTicketsInColumn = columnID.equals(String.valueOf(0));
      }
      // The fieldKey is part of the icon url. So it needs to be encoded.
      if ("__kanban_unassigned__".equals(columnID))
      {
        // icon URL can be null
        columns.add(new KanbanColumnDefinition("__kanban_unassigned__", resolveUnassignedDisplayName(option), null,
            buildRelativeIconUrl(context.fieldDefinition.getKey(), option.getIcon()), canCreateTicketsInColumn));
        // Skips the regular column add so the option is not listed twice.
        continue;
      }
      // The label comes from resolveColumnDisplayName, which fills blank labels and, for the
      // resource field, replaces the label with the group's full display name.
      columns.add(new KanbanColumnDefinition(columnID, resolveColumnDisplayName(context, option), null,
          buildRelativeIconUrl(context.fieldDefinition.getKey(), option.getIcon()), canCreateTicketsInColumn));
    }

    // Only selecteditable gets the extra column. The appended column has no icon and always allows
    // ticket creation, even for the status field.
    if (editDefinition.getDisplayType().equals("selecteditable"))
    {
      // add "Unassigned" column if normal options do not exist, because the field is editable it could result in empty value
      if (columns.stream().noneMatch(d -> d.id().equals("__kanban_unassigned__")))
      {
        columns.add(new KanbanColumnDefinition("__kanban_unassigned__",
            Tickets.MSG.getMsg("ticket.kanban.column.unassigned"), null, null, true));
      }
    }


    return columns;
  }

  @Override
  public @Nonnull List<String> getAllowedTargetColumns(@Nonnull CustomTicketViewDefinition viewDefinition, int ticketID)
  {

    // Throws IllegalStateException if the view's field configuration cannot be resolved.
    FieldContext context = resolveFieldContext(viewDefinition.getSubtypeProperties());

    // is the field editable or available as action?
    boolean isEditable = isFieldEditableForTicket(context.fieldDefinition(), ticketID);
    // No target column is passed here, so for the status field this is always null. Only the
    // resource field can yield the escalation action at this point.
    String actionUniqueID = resolveFieldChangeActionKey(context.fieldDefinition(), ticketID);
    // Reached when the field is not editable and escalation is not available. For the status field
    // this is the case whenever it is not editable.
    if (!isEditable && actionUniqueID == null)
    {
      // field is not editable, but we can change status if the action is available
      List<KanbanColumnDefinition> columns = getColumns(viewDefinition.getSubtypeProperties());
      List<String> allowedTargets = new ArrayList<>(columns.size());
      // Any other non-editable field gets an empty list, so its card cannot move anywhere.
      if (Tickets.ATTRIBUTE_STATUS_ID.getKey().equals(context.fieldDefinition().getKey()))
      {
        List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticketID);
        for (KanbanColumnDefinition column : columns)
        {
          // Assumes every column ID is a numeric status ID. A non-numeric ID throws
          // NumberFormatException.
          int targetStatus = Integer.parseInt(column.id());
          Optional<ActionVO> action = allPossibleActionsForTicket.stream()
                  .filter(a -> a.getStatusID() == targetStatus).findFirst();
          // Only the first action that reaches the status is checked. If that action is internal,
          // the column is not allowed, even when a later matching action is not internal.
          if (action.isPresent() && !action.get().isInternal())
          {
            allowedTargets.add(column.id());
          }
        }
      }

      return allowedTargets;
    }

    // check if MandatoryFieldManager will accept the change.
    List<KanbanColumnDefinition> columns = getColumns(viewDefinition.getSubtypeProperties());
    List<String> allowedTargets = new ArrayList<>(columns.size());

    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance()
        .getSingleInstance(MandatoryFieldsManager.class);

    for (KanbanColumnDefinition column : columns)
    {
      if (column.id().equals("__kanban_unassigned__"))
      {
        // For the resource field this is the escalation-only case.
        if (context.fieldDefinition().getKey().equals(Tickets.FIELD_RESOURCE_GUID.getKey()) && !isEditable)
        {
          // field can only be changed via escalation to contain a value, so moving to unassigned column is not allowed.
          continue;
        }

        // Simulates clearing the field in a scratch MutableTicketData and asks
        // MandatoryFieldsManager what must change first. If the configured field itself appears in
        // that answer, clearing is rejected and the column is dropped.
        MutableTicketData data = new MutableTicketData();
        String convertedValue = convertColumnIDToRequiredValueFormat(context, "__kanban_unassigned__");
        context.editDefinition().updateTicketData(data, Map.of(context.fieldDefinition.getKey(), convertedValue));
        TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
        Map<TicketField<?>, String>  fieldsToChange = mandatoryFieldsManager.getInfoAboutFieldsToChangeBeforeUpdateTicketData(ticket, data);
        if (fieldsToChange.keySet().stream().anyMatch(f -> f.getKey().equals(context.fieldDefinition.getKey())))
        {
          continue;

        }
      }
      // Regular columns are added without a mandatory-field check. previewMove performs that check
      // for each concrete move.
      allowedTargets.add(column.id());
    }
    return allowedTargets;
  }

  @Override
  public @Nonnull KanbanMovePreview previewMove(@Nonnull CustomTicketViewDefinition viewDefinition,
                                                int ticketID,
                                                @Nonnull String targetColumnID)
  {

    // Throws IllegalStateException if the field configuration cannot be resolved.
    FieldContext context = resolveFieldContext(viewDefinition.getSubtypeProperties());
    // hasColumn rebuilds the full column list and compares IDs exactly. An unknown ID gives a
    // preview that carries only an error message.
    if (!hasColumn(viewDefinition, targetColumnID))
    {
      return new KanbanMovePreview(false, List.of(), null, List.of(Tickets.MSG.getMsg("ticket.kanban.error.unknownTargetColumn")));
    }

    // is the field editable or available as action?
    boolean isEditable = isFieldEditableForTicket(context.fieldDefinition(), ticketID);
    if (!isEditable)
    {    // so field is not editable, check if we can change via action
      // check if we can change status via status move
      String actionUniqueID = resolveFieldChangeActionKey(context.fieldDefinition(), ticketID, targetColumnID);
      if (actionUniqueID == null)
      {
        return new KanbanMovePreview(false, List.of(), null, Map.of(), List.of(Tickets.MSG.getMsg("ticket.kanban.error.fieldNotEditable")));
      }
      // Only the resource field supplies a value: the target column ID converted to the field's
      // stored format. Status actions get an empty map.
      Map<String, String> providedFieldValues = Map.of();
      if (context.fieldDefinition.getKey().equals(Tickets.FIELD_RESOURCE_GUID.getKey()))
      {
        String convertedValue = convertColumnIDToRequiredValueFormat(context, targetColumnID);
        providedFieldValues = Map.of(context.fieldDefinition.getKey(), convertedValue);
      }
      // Not movable directly. The preview carries the action ID to run instead.
      return new KanbanMovePreview(false, List.of(), actionUniqueID, providedFieldValues, List.of());
    }


    // Throws NullPointerException if the ticket cannot be loaded.
    TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
    Objects.requireNonNull(ticket);
    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance()
        .getSingleInstance(MandatoryFieldsManager.class);

    MutableTicketData data = new MutableTicketData();
    String convertedValue = convertColumnIDToRequiredValueFormat(context, targetColumnID);
    context.editDefinition().updateTicketData(data, Map.of(context.fieldDefinition.getKey(), convertedValue));
    // An empty map means the mandatory-field rules accept the new value as it is. Otherwise the
    // keys of the fields that must be filled first are returned, and the move is not direct.
    Map<TicketField<?>, String> fieldsToChange = mandatoryFieldsManager.getInfoAboutFieldsToChangeBeforeUpdateTicketData(ticket, data);
    if (fieldsToChange.isEmpty())
    {
      return new KanbanMovePreview(true, List.of(), null, List.of());
    }
    return new KanbanMovePreview(false, fieldsToChange.keySet().stream().map(Field::getKey).toList(), null, List.of());
  }

  private static @Nullable String resolveFieldChangeActionKey(@Nonnull TicketFieldDefinition fieldDefinition, int ticketID)
  {
    // The status lookup needs a target column, so this overload can only return the escalation
    // action or null.
    return resolveFieldChangeActionKey(fieldDefinition, ticketID, null);
  }

  private static @Nullable String resolveFieldChangeActionKey(@Nonnull TicketFieldDefinition fieldDefinition, int ticketID, @Nullable String columnId)
  {
    String fieldKey = fieldDefinition.getKey();

    // escalate (internal) can be done? If so, then target column can be selected
    if (Tickets.FIELD_RESOURCE_GUID.getKey().equals(fieldKey))
    {
      // Action 8 is treated as escalation. A missing action or any non-null result from
      // checkAction means escalation is not available for this ticket now.
      ActionVO escalateAction = ActionManager.getInstance().get(8);
      if (escalateAction == null ||
              TicketManager.getTicketActionChecker().checkAction(escalateAction, ticketID) != null)
      {
        // escalate is not possible at this time
        return null;
      }
      // Returned regardless of the target column, because applyMove passes the target resource
      // separately in the action arguments.
      return String.valueOf(8);
    }

    if (columnId != null && Tickets.ATTRIBUTE_STATUS_ID.getKey().equals(fieldKey))
    {
      // columnId must be numeric here, otherwise NumberFormatException is thrown.
      int targetStatus = Integer.parseInt(columnId);
      // find the first possible action that changes the field to the target status
      Optional<ActionVO> action = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticketID).stream()
              .filter(a -> a.getStatusID() == targetStatus).findFirst();
      if (action.isPresent() && !action.get().isInternal())
      {
        return action.get().getUniqueID();
      }

    }

    return null;
  }

  @Override
  public @Nonnull KanbanProviderMoveResult applyMove(@Nonnull CustomTicketViewDefinition viewDefinition,
                                                     int ticketID,
                                                     @Nonnull String targetColumnID,
                                                     @Nonnull Map<String, String> providedFieldValues,
                                                     boolean createAndMove)
  {
    FieldContext context = Objects.requireNonNull(resolveFieldContext(viewDefinition.getSubtypeProperties()));
    boolean isEditable = isFieldEditableForTicket(context.fieldDefinition(), ticketID);
    // Non-editable fields never write the ticket here. They return an action for the caller to
    // execute.
    if (!isEditable)
    {
      // check if we can change via action
      String actionUniqueID = resolveFieldChangeActionKey(context.fieldDefinition(), ticketID, targetColumnID);
      if (actionUniqueID == null)
      {
        return new KanbanProviderMoveResult(false, List.of(), Tickets.MSG.getMsg("ticket.kanban.error.fieldNotEditable"));
      }

      // Flags the action as an implicit auto action in the arguments handed back with the action
      // ID.
      ExtensionArguments args = ExtensionArguments.ofSingleArg(ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE);
      String fieldKey = context.fieldDefinition().getKey();
      // For the resource field the target column ID is parsed as the GUID of the group to escalate
      // to.
      if (Tickets.FIELD_RESOURCE_GUID.getKey().equals(fieldKey))
      {
        // escalate to the resource of the target column
        args.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(GUID.valueOf(targetColumnID), true));
      }
      return new KanbanProviderMoveResult(actionUniqueID, args);
    }

    try
    {
      // Direct write: convert the column ID to the stored value, let the edit definition fill the
      // change set, then update the ticket. Any RuntimeException, including a rejected value,
      // becomes a failed result with the exception message instead of propagating.
      MutableTicketData mutableTicketData = new MutableTicketData();
      String convertedValue = convertColumnIDToRequiredValueFormat(context, targetColumnID);
      context.editDefinition().updateTicketData(mutableTicketData,
                                                Collections.singletonMap(context.fieldDefinition().getKey(), convertedValue));
      TicketManager.getManipulator().updateTicketData(ticketID, mutableTicketData);
      return new KanbanProviderMoveResult(true, List.of(), null);
    }
    catch (RuntimeException ex)
    {
      return new KanbanProviderMoveResult(false, List.of(), ex.getMessage());
    }
  }

  /**
   * Converts the columnID that is used as id of the {@link KanbanColumnDefinition} into the
   * field value, that can be written to the field of the ticket.
   */
  private static @Nonnull String convertColumnIDToRequiredValueFormat(@Nonnull FieldContext context,
                                                                      @Nonnull String targetColumnID)
  {
    // Works in two steps: map the column ID back to the raw option value, then let the edit
    // definition convert that string into its required format.
    return context.editDefinition.convertStringValueToRequiredValueFormat(resolveOptionValueForColumnID(context.editDefinition(),
        targetColumnID));
  }

  private static @Nonnull String resolveOptionValueForColumnID(@Nonnull SelectEditDefinition editDefinition,
                                                               @Nonnull String targetColumnID)
  {
    // The Unassigned column maps to the empty string without looking up any options.
    if ("__kanban_unassigned__".equals(targetColumnID))
    {
      return "";
    }
    // Fetches all options again and returns the raw value of the first option whose normalized
    // value equals the column ID, so the stored value is the option's own spelling.
    SelectOptionResult result = editDefinition.getSelectOptions(null, null, Integer.MAX_VALUE, 0);
    if (result != null && result.getOptions() != null)
    {
      for (SelectOption option : result.getOptions())
      {
        if (targetColumnID.equals(KanbanService.normalizeColumnIDOrUnassigned(option.getValue())))
        {
          return option.getValue();
        }
      }
    }
    // no matching option, use the column ID itself
    return targetColumnID;
  }

  @Override
  public @Nonnull Map<Integer, String> getTicketColumnMapping(@Nonnull CustomTicketViewDefinition viewDefinition,
                                                              @Nonnull List<Integer> ticketIDs)
  {
    // The context is resolved before the empty check, so a misconfigured view throws even for an
    // empty ID list.
    FieldContext context = resolveFieldContext(viewDefinition.getSubtypeProperties());
    if (ticketIDs.isEmpty())
    {
      return Map.of();
    }
    // One or two IDs are read ticket by ticket. More IDs use the search index.
    if (ticketIDs.size() <= DIRECT_TICKET_MAPPING_LIMIT)
    {
      return getTicketColumnMappingFromTickets(context, ticketIDs, viewDefinition);
    }
    // The configured key is looked up as an attribute first, then as a field. Without a search
    // tag, no ticket is mapped at all.
    Field<?> field = Tickets.getAttributeByKey(context.fieldDefinition().getKey());
    if (field == null)
    {
      field = Tickets.getFieldByKey(context.fieldDefinition().getKey());
    }
    if (field == null || field.getSearchTag() == null)
    {
      return Map.of();
    }

    Set<Integer> ticketFilter = new HashSet<>(ticketIDs);
    Map<Integer, String> result = new HashMap<>();
    List<KanbanColumnDefinition> columns = getColumns(viewDefinition.getSubtypeProperties());
    boolean hasUnassignedColumn = hasUnassignedColumnOption(columns);
    // Iterates the index entries for the search tag, each pairing a field value with its ticket
    // IDs, restricted by the predicate to the requested tickets.
    Iterator<Map.Entry<Object, Set<Integer>>> entryIterator = TicketManager.getReader().getSearchEngine()
        .createEntryIterator(field.getSearchTag(), null, ticketFilter::contains);

    entryIterator.forEachRemaining(e -> {
      String columnID;
      Object columnValue = e.getKey();
      // A null or blank value goes to Unassigned when that column exists. Otherwise its tickets
      // are left out of the result.
      if (columnValue == null)
      {
        if (!hasUnassignedColumn)
        {
          return;
        }
        columnID = "__kanban_unassigned__";

      }
      else
      {
        String normalizedColumnID = KanbanService.normalizeColumnID(String.valueOf(columnValue));
        if (normalizedColumnID.isEmpty())
        {
          if (!hasUnassignedColumn)
          {
            return;
          }
          columnID = "__kanban_unassigned__";
        }
        else
        {
          columnID = normalizedColumnID;
        }

        // check whether a column exists for the value, also case-insensitively
        String finalColumnID = columnID;
        // Tries an exact match first, then a case-insensitive one that adopts the column's own
        // spelling. For example, the value "open" with a column "Open" is mapped to "Open".
        boolean match = columns.stream().anyMatch(def -> def.id().equals(finalColumnID));
        if (!match)
        {
          Optional<KanbanColumnDefinition> insensitiveMatch = columns.stream().filter(def -> def.id().equalsIgnoreCase(finalColumnID))
              .findFirst();
          if (insensitiveMatch.isPresent())
          {
            columnID = insensitiveMatch.get().id();
            match = true;
          }
        }
        // Unmatched values fall back to Unassigned when it exists. Without it, the unmatched ID is
        // kept and returned as is.
        if (hasUnassignedColumn && !match)
        {
          // fallback for values without a column
          columnID = "__kanban_unassigned__";
        }
      }
      // Each ticket ID is checked against the requested set again before it is stored. A ticket
      // listed under several values keeps the last one iterated.
      for (Integer ticketID : e.getValue())
      {
        if (ticketFilter.contains(ticketID))
        {
          result.put(ticketID, columnID);
        }
      }
    });
    return result;
  }

  /**
   * This method is used to patch the search command, so that the search command does not contain any columns values that are filtered
   * out from kanban view via "visibleColumns"
   * <p>
   * Example: If "visibleColumns" config would configure being only "new" and "analyzing" of {"new", "analyzing", "closed"} columns,
   * then {@link SearchCommand#getSearchExpression()} would have an additional field "status" with operator "Unequals" and value
   * {"closed"}</p>
   */
  @Override
  public void patchSearchCommandOfKanbanView(@Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull SearchCommand searchCommand)
  {
    try
    {
      // Any RuntimeException from here on is caught below and replaces the filtering with the
      // catch-all condition.
      FieldContext context = resolveFieldContext(viewDefinition.getSubtypeProperties());
      List<String> configuredVisibleColumnIDs = KanbanService.getConfiguredVisibleColumnIDs(viewDefinition);
      // Null means the view has no visibleColumns configuration, so the search stays unchanged.
      if (configuredVisibleColumnIDs == null)
      {
        // no configured columns
        return;
      }
      Set<String> visibleColumnIDs = new HashSet<>(configuredVisibleColumnIDs);
      // retrieve all available columns and subtract the visible columns
      Set<String> allColumnIDs = getAllColumnIDs(context.editDefinition());
      for (String columnID : allColumnIDs)
      {
        if (visibleColumnIDs.contains(columnID))
        {
          // is visible column, therefore allowed
          continue;
        }

        // filter out this columnID
        if (columnID.equals("__kanban_unassigned__"))
        {
          // A hidden Unassigned column gets a StartsWith condition with an empty term instead of
          // an Unequals condition.
          searchCommand.getSearchExpression().add(new SearchCondition(context.fieldDefinition.getKey(),
                                                                      SearchCondition.SearchTermOperator.StartsWith, ""));
        }
        else
        {
          // Each hidden column adds its own Unequals condition, so three hidden columns add three
          // conditions.
          searchCommand.getSearchExpression().add(new SearchCondition(context.fieldDefinition.getKey(),
                                                                      SearchCondition.SearchTermOperator.Unequals, columnID));
        }

      }
      // When no options are available, allColumnIDs is empty, so only this condition is added.
      if (!allColumnIDs.contains("__kanban_unassigned__"))
      {
        // We do not have kanban view for unassigned values, so we need to filter out values that we do not know anything about
        searchCommand.getSearchExpression().add(new SearchCondition(context.fieldDefinition.getKey(),
                                                                    SearchCondition.SearchTermOperator.StartsWith, ""));
      }
    }
    catch (RuntimeException we)
    {
      HDLogger.error(we);
      // just return something that will result in the query returning nothing
      searchCommand.getSearchExpression().add(new SearchCondition(Tickets.FIELD_PRIORITY_ID.getKey(),
                                                                  SearchCondition.SearchTermOperator.StartsWith, ""));
    }

  }

  /**
   * Null IDs and tickets that cannot be loaded are skipped, so they are absent from the result.
   */
  private @Nonnull Map<Integer, String> getTicketColumnMappingFromTickets(@Nonnull FieldContext context,
                                                                      @Nonnull List<Integer> ticketIDs, CustomTicketViewDefinition viewDefinition)
  {
    Map<Integer, String> result = new HashMap<>();
    List<KanbanColumnDefinition> columns = getColumns(viewDefinition.getSubtypeProperties());
    boolean hasUnassignedColumn = hasUnassignedColumnOption(columns);
    for (Integer ticketID : ticketIDs)
    {
      if (ticketID == null)
      {
        continue;
      }
      TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
      if (ticket == null)
      {
        continue;
      }

      // Null means the ticket has no usable value and there is no Unassigned column, so the ticket
      // stays unmapped.
      String columnID = resolveTicketColumnID(context, ticket, hasUnassignedColumn);
      if (columnID != null)
      {
        String finalColumnID = columnID;
        // Unlike the search path, no case-insensitive match is tried here. Unmatched values go to
        // Unassigned when it exists, or keep their own ID otherwise.
        if (hasUnassignedColumn && columns.stream().noneMatch(def -> def.id().equals(finalColumnID)))
        {
          // fallback for values without a column
          columnID = "__kanban_unassigned__";
        }
        result.put(ticketID, columnID);
      }
    }
    return result;
  }

  private static @Nullable String resolveTicketColumnID(@Nonnull FieldContext context, @Nonnull TicketVO ticket, boolean hasUnassignedColumn)
  {
    Map<String, String> values = new HashMap<>();
    // The edit definition writes the ticket's current value into the map under its field key.
    context.editDefinition().updateCurrentValue(ticket, null, values);
    String value = values.get(context.editDefinition().getFieldKey());
    if (value == null || value.isBlank())
    {
      return hasUnassignedColumn ? "__kanban_unassigned__" : null;
    }
    try
    {
      // The value is parsed first as a JSON SelectOption and its option value is used. If parsing
      // throws, the raw string is normalized instead.
      SelectOption option = new Json().fromJson(value, SelectOption.class);
      String columnID = KanbanService.normalizeColumnID(option == null ? null : option.getValue());
      if (columnID.isEmpty())
      {
        return hasUnassignedColumn ? "__kanban_unassigned__" : null;
      }
      return columnID;
    }
    catch (RuntimeException ex)
    {
      String columnID = KanbanService.normalizeColumnID(value);
      if (columnID.isEmpty())
      {
        return hasUnassignedColumn ? "__kanban_unassigned__" : null;
      }
      return columnID;
    }
  }

  private static @Nonnull FieldContext resolveFieldContext(@Nonnull Map<String, String> subtypeProperties)
  {
    String configuredFieldKey = subtypeProperties.get(PROPERTY_FIELD_KEY);
    if (configuredFieldKey == null || configuredFieldKey.isBlank())
    {
      throw new IllegalStateException(Tickets.MSG.getMsg("ticket.kanban.error.noFieldConfigured"));
    }

    // Takes the first registered definition whose key equals the configured key, ignoring case. A
    // blank key and an unknown key produce the same error message.
    Optional<TicketFieldDefinition> fieldDefinition = DynamicExtensionManager.getInstance()
        .get(TicketFieldDefinition.class).stream().filter(def -> configuredFieldKey.equalsIgnoreCase(def.getKey()))
        .findFirst();
    if (fieldDefinition.isEmpty())
    {
      throw new IllegalStateException(Tickets.MSG.getMsg("ticket.kanban.error.noFieldConfigured"));
    }
    FieldEditDefinition editDefinition = fieldDefinition.get().getEditDefinition();
    // Only SelectEditDefinition fields qualify. A null edit definition also fails this check.
    if (!(editDefinition instanceof SelectEditDefinition))
    {
      throw new IllegalStateException(Tickets.MSG.getMsg("ticket.kanban.error.fieldIsNotASelectField"));
    }

    return new FieldContext(fieldDefinition.get(), (SelectEditDefinition)editDefinition);
  }

  /**
   * Builds the columns again and compares IDs exactly, case-sensitively.
   */
  private boolean hasColumn(@Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull String targetColumnID)
  {
    List<KanbanColumnDefinition> columns = getColumns(viewDefinition.getSubtypeProperties());
    for (KanbanColumnDefinition column : columns)
    {
      if (targetColumnID.equals(column.id()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Editable means the edit definition reports itself available for this single ticket. A missing
   * edit definition or a ticket that cannot be loaded counts as not editable.
   */
  private static boolean isFieldEditableForTicket(@Nonnull TicketFieldDefinition fieldDefinition, int ticketID)
  {
    FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
    if (editDefinition == null)
    {
      return false;
    }
    TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
    if (ticket == null)
    {
      return false;
    }
    return editDefinition.isAvailable(List.of(ticket));
  }

  /**
   * A blank label falls back to the unassigned text for the classification field, and to the
   * normalized option value for every other field.
   */
  private static @Nonnull String resolveColumnDisplayName(FieldContext context, @Nonnull SelectOption option)
  {
    String label = option.getLabel();
    if (label == null || label.isBlank())
    {
      if (context.fieldDefinition.getKey().equals(Tickets.FIELD_CLASSIFICATION_ID.getKey()))
      {
        return Tickets.MSG.getMsg("ticket.kanban.column.unassigned");
      }
      return KanbanService.normalizeColumnID(option.getValue());
    }

    // Resource columns show the full display name of the group found by parsing the option value
    // as a GUID. This name replaces the option's own label.
    if (context.fieldDefinition.getKey().equals(Tickets.FIELD_RESOURCE_GUID.getKey()))
    {
      String value = option.getValue();
      if (value != null)
      {
        label = HDUsersAndGroups.getResourceFullDisplayName(
                UserGroupManager.getInstance().getGroup(GUID.valueOf(value)));
      }
    }
    return label;
  }

  /**
   * The option's own label wins. The generic unassigned text is used only when that label is
   * blank.
   */
  private static @Nonnull String resolveUnassignedDisplayName(@Nonnull SelectOption option)
  {
    String label = option.getLabel();
    if (label == null || label.isBlank())
    {
      return Tickets.MSG.getMsg("ticket.kanban.column.unassigned");
    }
    return label;
  }

  /**
   * A column counts as unassigned when its ID normalizes to the unassigned ID.
   */
  private static boolean hasUnassignedColumnOption(@Nonnull List<KanbanColumnDefinition> columns)
  {
    return columns.stream().anyMatch(colDef -> isUnassignedOptionValue(colDef.id()));
  }

  private static boolean isUnassignedOptionValue(@Nullable String value)
  {
    return "__kanban_unassigned__".equals(KanbanService.normalizeColumnIDOrUnassigned(value));
  }

  /**
   * Mirrors the column IDs of getColumns without building definitions or rejecting multi-selects.
   * A null result gives an empty set, and then the selecteditable Unassigned ID is not added
   * either.
   */
  private static @Nonnull Set<String> getAllColumnIDs(@Nonnull SelectEditDefinition editDefinition)
  {
    // request all options without a limit
    SelectOptionResult result = editDefinition.getSelectOptions(null, null, Integer.MAX_VALUE, 0);
    if (result != null && result.getOptions() != null)
    {
      Set<String> columnIDs = new HashSet<>();
      for (SelectOption option : result.getOptions())
      {
        String columnID = KanbanService.normalizeColumnIDOrUnassigned(option.getValue());
        columnIDs.add(columnID);
      }
      if (editDefinition.getDisplayType().equals("selecteditable"))
      {
        // getColumns appends an Unassigned column for editable selects
        columnIDs.add("__kanban_unassigned__");
      }
      return columnIDs;
    }
    return Set.of();
  }

  /**
   * Builds a query string relative to the current endpoint, with both keys URL-encoded as UTF-8.
   * For example, field "status" with icon "a b" gives
   * ?method=ticketlist.ticketvalueicon&column=status&value=a+b.
   */
  private static @Nullable String buildRelativeIconUrl(@Nonnull String fieldKey, @Nullable String iconKey)
  {
    if (iconKey == null || iconKey.isBlank())
    {
      return null;
    }
    return
        "?method=ticketlist.ticketvalueicon"
            + "&column=" + URLEncoder.encode(fieldKey, StandardCharsets.UTF_8)
            + "&value=" + URLEncoder.encode(iconKey, StandardCharsets.UTF_8);
  }

  @Override
  public @Nonnull List<KanbanGroupingOption> getGroupingOptions()
  {
    // Offers every ticket-grouping field whose edit definition is a single select, the same
    // restriction getColumns and resolveFieldContext enforce. Fields of other groupings are
    // skipped.
    List<KanbanGroupingOption> options = new ArrayList<>();
    List<TicketFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
    for (TicketFieldDefinition fieldDefinition : fieldDefinitions)
    {
      if (fieldDefinition.getGrouping() != TicketFieldDefinition.FIELD_GROUPING.TICKET)
      {
        continue;
      }
      FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
      if (!(editDefinition instanceof SelectEditDefinition)
          || editDefinition.getDisplayType().equals("selectmulti")
          || editDefinition.getDisplayType().equals("selectmultieditable"))
      {
        continue;
      }
      options.add(new KanbanGroupingOption(TYPE_KEY, fieldDefinition.getKey(), fieldDefinition.getDisplayName(),
          fieldDefinition.getDescription()));
    }
    return options;
  }

/**
 * Pairs the resolved field definition with its edit definition already cast to
 * SelectEditDefinition. Only resolveFieldContext creates it.
 */
private record FieldContext(@Nonnull TicketFieldDefinition fieldDefinition, @Nonnull SelectEditDefinition editDefinition)
  {
  }
}

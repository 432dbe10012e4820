/*
 * Presents one configured ticket process as a Kanban board, with one column per process activity.
 * The process ID comes from the view's subtype properties, and each call rebuilds the
 * activity-to-column mapping in createColumnMapping. Board operations use that mapping in several
 * ways: listing columns, placing tickets, limiting the view's search and turning a drag to another
 * column into a transition action key. Moves are allowed only along manual follow-up transitions
 * of the ticket's current activity. Dropping onto a board with create-and-move starts the
 * configured process on a ticket that has none.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.kanban;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanGroupingOption;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMovePreview;
import com.inet.helpdesk.core.ticketview.kanban.KanbanProviderMoveResult;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Kanban type provider for process based kanban boards.
 */
public class ProcessBasedKanbanTypeProvider implements KanbanTypeProvider {

  /** Subtype key for process based kanban boards. */
  public static final String TYPE_KEY = "processBased";

  /** Subtype property key for the configured process id. */
  public static final String PROPERTY_PROCESS_ID = "processId"; //$NON-NLS-1$

  /** If enabled, columns with the same activity name are combined into one kanban column. */
  public static final String PROPERTY_COMBINE_COLUMNS_WITH_SAME_NAME = "combineColumnsWithSameName";

  @Override
  @Nonnull
  public String getTypeKey() {
    return TYPE_KEY;
  }

  @Override
  @Nonnull
  public String getDisplayName() {
    return TicketProcessManager.MSG.getMsg("ticketprocess.kanban.type.processBased");
  }

  @Override
  @Nonnull
  public String getDescription() {
    return TicketProcessManager.MSG.getMsg("ticketprocess.kanban.type.processBased.description");
  }

  @Override
  @Nonnull
  public Map<String, String> getDefaultProperties() {
    // Map.of gives an immutable map; an empty process ID leaves the board with no columns until
    // one is configured.
    return Map.of(PROPERTY_PROCESS_ID, "", PROPERTY_COMBINE_COLUMNS_WITH_SAME_NAME, "false",
                  "autoExecuteActionIfPossible", "false");
  }

  @Override
  @Nonnull
  public List<KanbanColumnDefinition> getColumns(@Nonnull Map<String, String> subtypeProperties) {
    // Without a resolvable process the board has no columns, rather than failing.
    TicketProcess process = resolveConfiguredProcess(subtypeProperties);
    if (process == null) {
      return List.of();
    }
    ColumnMapping columnMapping = createColumnMapping(process, isCombineColumnsWithSameNameEnabled(subtypeProperties));
    return columnMapping.columnsInOrder();
  }

  @Override
  @Nonnull
  public List<String> getAllowedTargetColumns(@Nonnull CustomTicketViewDefinition viewDefinition, int ticketID) {
    // Null when the process is not configured, the ticket is missing, or the ticket runs another
    // process or has no current activity; in each case no column is offered.
    TransitionResolution resolution = resolveTransitionContext(viewDefinition.getSubtypeProperties(), ticketID);
    if (resolution == null) {
      return List.of();
    }

    ColumnMapping columnMapping =
        createColumnMapping(resolution.process(), isCombineColumnsWithSameNameEnabled(viewDefinition.getSubtypeProperties()));
    // A LinkedHashSet keeps transition order and drops duplicates, which occur when combined
    // columns make several follow-up activities share one column ID.
    LinkedHashSet<String> allowedColumns = new LinkedHashSet<>();
    for (ActivityTransition transition : resolution.currentActivity().getFollowUpActivities()) {
      // Auto transitions are skipped, so a user can drag only along manual follow-ups;
      // findTransitionToTarget applies the same filter, so this list and the moves it accepts stay
      // in step.
      if (transition.isAutoTransition()) {
        continue;
      }
      // A follow-up activity with no column gives null here and is left out.
      String columnID = columnMapping.activityToColumnID().get(transition.getNextActivityId());
      if (columnID != null) {
        allowedColumns.add(columnID);
      }
    }
    return new ArrayList<>(allowedColumns);
  }

  @Override
  @Nonnull
  public KanbanMovePreview previewMove(@Nonnull CustomTicketViewDefinition viewDefinition, int ticketID,
                                       @Nonnull String targetColumnID) {
    TransitionResolution resolution = resolveTransitionContext(viewDefinition.getSubtypeProperties(), ticketID);
    if (resolution == null) {
      return new KanbanMovePreview(false, List.of(), null, List.of("No process based Kanban process is configured."));
    }

    ColumnMapping columnMapping =
        createColumnMapping(resolution.process(), isCombineColumnsWithSameNameEnabled(viewDefinition.getSubtypeProperties()));
    // Picks the first manual follow-up transition whose target activity lies in the requested
    // column; with combined columns, later transitions into the same column are not considered.
    ActivityTransition transition = findTransitionToTarget(resolution.currentActivity(), targetColumnID, columnMapping);
    if (transition == null) {
      return new KanbanMovePreview(false, List.of(), null, List.of("No transition to target column available."));
    }

    // The preview names the action that would carry out the transition; failures instead fill the
    // final message list and leave the key null.
    String requiredActionKey = toTransitionActionKey(transition, resolution.process());
    return new KanbanMovePreview(false, List.of(), requiredActionKey, List.of());
  }

  @Override
  @Nonnull
  public KanbanProviderMoveResult applyMove(@Nonnull CustomTicketViewDefinition viewDefinition, int ticketID,
                                            @Nonnull String targetColumnID, @Nonnull Map<String, String> providedFieldValues,
                                            boolean createAndMove) {
    // Create-and-move takes its own path, which may first start the process on the ticket.
    if (createAndMove) {
      return applyCreateAndMove(viewDefinition, ticketID, targetColumnID);
    }

    TransitionResolution resolution = resolveTransitionContext(viewDefinition.getSubtypeProperties(), ticketID);
    if (resolution == null) {
      return new KanbanProviderMoveResult(false, List.of(), "No process based Kanban process is configured.");
    }

    ColumnMapping columnMapping =
        createColumnMapping(resolution.process(), isCombineColumnsWithSameNameEnabled(viewDefinition.getSubtypeProperties()));
    // The column is checked before the transition lookup, so a column ID unknown to the process
    // gets its own message instead of "no transition".
    List<GUID> targetActivityIDs = getActivityIDsForColumn(columnMapping, targetColumnID);
    if (targetActivityIDs.isEmpty()) {
      return new KanbanProviderMoveResult(false, List.of(), "Unknown target column.");
    }
    ActivityTransition transition = findTransitionToTarget(resolution.currentActivity(), targetColumnID, columnMapping);
    if (transition == null) {
      return new KanbanProviderMoveResult(false, List.of(), "No transition to target column available.");
    }

    // Success carries only the transition action key and empty extension arguments; this method
    // itself does not change the ticket.
    return new KanbanProviderMoveResult(toTransitionActionKey(transition, resolution.process), ExtensionArguments.create());
  }

  @Nonnull
  private KanbanProviderMoveResult applyCreateAndMove(@Nonnull CustomTicketViewDefinition viewDefinition, int ticketID,
                                                      @Nonnull String targetColumnID) {
    Map<String, String> subtypeProperties = viewDefinition.getSubtypeProperties();
    TicketProcess configuredProcess = resolveConfiguredProcess(subtypeProperties);
    if (configuredProcess == null) {
      return new KanbanProviderMoveResult(false, List.of(), "No process based Kanban process is configured.");
    }

    TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
    if (ticket == null) {
      return new KanbanProviderMoveResult(false, List.of(), "Ticket not found."); //$NON-NLS-1$
    }
    // A ticket with no process has the configured process started on it below; a ticket already in
    // that process goes straight to the column check; any other process is rejected.
    TicketProcess ticketProcess = TicketProcessManager.getProcessOfTicket(ticket);
    if (ticketProcess == null) {
      // -19 is the action that starts a process
      ActionVO startProcessAction = ActionManager.getInstance().get(TicketProcessManager.ACTION_APPLY_PROCESS);
      if (startProcessAction == null) {
        return new KanbanProviderMoveResult(false, List.of(), "Cannot start configured process.");
      }
      try {
        // Runs the start-process action with empty step data and text, and passes the configured
        // process as the extension argument. A RuntimeException thrown here becomes a failed
        // result that carries its message.
        TicketManager.getManipulator().applyAction(ticketID, new MutableReaStepData(), ReaStepTextVO.empty(), startProcessAction,
                                                   ExtensionArguments.ofSingleArg(TicketProcessManager.EXT_ARG_PROCESS_TO_START,
                                                                                  configuredProcess
                                                                                      .toActiveProcessWithoutModifications()));
      } catch (RuntimeException ex) {
        return new KanbanProviderMoveResult(false, List.of(), ex.getMessage());
      }
    } else if (!Objects.equals(configuredProcess.getId(), ticketProcess.getId())) {
      return new KanbanProviderMoveResult(false, List.of(), "Ticket belongs to a different process.");
    }

    // State is resolved again after the start, because the current activity is known only once the
    // process is running.
    TransitionResolution resolution = resolveTransitionContext(subtypeProperties, ticketID);
    if (resolution == null) {
      return new KanbanProviderMoveResult(false, List.of(), "Ticket is not in configured process after creation.");
    }

    ColumnMapping columnMapping =
        createColumnMapping(resolution.process(), isCombineColumnsWithSameNameEnabled(viewDefinition.getSubtypeProperties()));
    // Creation counts as success only when the activity the ticket now sits in maps to the target
    // column. Normally that is the start activity's column, which createColumnMapping marks as the
    // start column.
    String currentColumnID = columnMapping.activityToColumnID().get(resolution.currentActivity().getId());
    // The target is normalized the same way as the mapping values, so IDs that differ only in ways
    // normalizeColumnID removes still match.
    if (!KanbanService.normalizeColumnID(targetColumnID).equals(currentColumnID)) {
      return new KanbanProviderMoveResult(false, List.of(), "Created ticket is not part of target column.");
    }
    return new KanbanProviderMoveResult(true, List.of(), null);
  }

  @Override
  @Nonnull
  public Map<Integer, String> getTicketColumnMapping(@Nonnull CustomTicketViewDefinition viewDefinition,
                                                     @Nonnull List<Integer> ticketIDs) {
    // An empty request returns at once, before the process is resolved or any column mapping is
    // built.
    if (ticketIDs.isEmpty()) {
      return Map.of();
    }

    Map<String, String> subtypeProperties = viewDefinition.getSubtypeProperties();
    TicketProcess configuredProcess = resolveConfiguredProcess(subtypeProperties);
    if (configuredProcess == null) {
      return Map.of();
    }
    GUID configuredProcessID = configuredProcess.getId();
    // The mapping is built once and used for every ticket in the list.
    ColumnMapping columnMapping = createColumnMapping(configuredProcess, isCombineColumnsWithSameNameEnabled(subtypeProperties));
    HashMap<Integer, String> mapping = new HashMap<>();
    // Null IDs, missing tickets, tickets in other processes, tickets with no activity and
    // activities with no column are all skipped. The result therefore has entries only for tickets
    // that can be placed, and may be smaller than the input.
    for (Integer ticketID : ticketIDs) {
      if (ticketID == null) {
        continue;
      }
      TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
      if (ticket == null) {
        continue;
      }
      TicketProcess ticketProcess = TicketProcessManager.getProcessOfTicket(ticket);
      if (ticketProcess == null || !configuredProcessID.equals(ticketProcess.getId())) {
        continue;
      }
      Activity activity = TicketProcessManager.getActivityOfTicket(ticket);
      if (activity == null) {
        continue;
      }
      String columnID = columnMapping.activityToColumnID().get(activity.getId());
      if (columnID == null) {
        continue;
      }
      mapping.put(ticketID, columnID);
    }
    return mapping;
  }

  @Override
  public void patchSearchCommandOfKanbanView(@Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull SearchCommand command) {
    TicketProcess process = resolveConfiguredProcess(viewDefinition.getSubtypeProperties());
    if (process == null) {
      return;
    }

    // The view is always limited to tickets of the configured process, whichever columns are
    // visible.
    command.getSearchExpression()
           .add(new SearchCondition("processid", SearchCondition.SearchTermOperator.Equals, process.getId()));

    List<String> columnIDs = KanbanService.getConfiguredVisibleColumnIDs(viewDefinition);
    if (columnIDs == null) {
      //all columns are enabled -> we don't have to check here with the search command
      return;
    }
    ColumnMapping columnMapping =
        createColumnMapping(process, isCombineColumnsWithSameNameEnabled(viewDefinition.getSubtypeProperties()));
    // Adds one Unequals condition per activity whose column is hidden. With combined columns,
    // every activity that shares a hidden column is excluded by its own condition.
    for (Map.Entry<GUID, String> entry : columnMapping.activityToColumnID.entrySet()) {
      // Mapping values are built with normalizeColumnID, and normalizing again keeps the
      // comparison with the configured visible IDs consistent.
      String columnID = KanbanService.normalizeColumnID(entry.getValue());
      if (!columnIDs.contains(columnID)) {
        //remove all activities that map to a column that is not visible
        command.getSearchExpression()
               .add(new SearchCondition("process.activity", SearchCondition.SearchTermOperator.Unequals, entry.getKey()));
      }
    }
  }

  @Nullable
  private static TransitionResolution resolveTransitionContext(@Nonnull Map<String, String> subtypeProperties, int ticketID) {
    TicketProcess configuredProcess = resolveConfiguredProcess(subtypeProperties);
    if (configuredProcess == null) {
      return null;
    }

    TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
    if (ticket == null) {
      return null;
    }
    TicketProcess ticketProcess = TicketProcessManager.getProcessOfTicket(ticket);
    // Process identity is compared by ID only.
    if (ticketProcess == null || !Objects.equals(configuredProcess.getId(), ticketProcess.getId())) {
      return null;
    }
    Activity currentActivity = TicketProcessManager.getActivityOfTicket(ticket);
    if (currentActivity == null) {
      return null;
    }
    return new TransitionResolution(configuredProcess, currentActivity);
  }

  @Nullable
  private static TicketProcess resolveConfiguredProcess(@Nonnull Map<String, String> subtypeProperties) {
    GUID processID = resolveConfiguredProcessID(subtypeProperties);
    if (processID == null) {
      return null;
    }
    TicketProcessManager processManager = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    return processManager.getProcess(processID);
  }

  @Nullable
  private static GUID resolveConfiguredProcessID(@Nonnull Map<String, String> subtypeProperties) {
    // An absent key and a blank value, such as the empty default, both mean that nothing is
    // configured.
    String processID = subtypeProperties.get(PROPERTY_PROCESS_ID);
    if (processID == null || processID.isBlank()) {
      return null;
    }
    // A malformed ID yields null rather than an exception, so a misconfigured board behaves like
    // an unconfigured one.
    try {
      return GUID.valueOf(processID);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  @Nullable
  private static ActivityTransition findTransitionToTarget(@Nonnull Activity currentActivity, @Nonnull String targetColumnID,
                                                           @Nonnull ColumnMapping columnMapping) {
    // Mapping values are already normalized, so only the incoming target is normalized here.
    String normalizedTargetColumnID = KanbanService.normalizeColumnID(targetColumnID);
    for (ActivityTransition transition : currentActivity.getFollowUpActivities()) {
      if (transition.isAutoTransition()) {
        continue;
      }
      String columnID = columnMapping.activityToColumnID().get(transition.getNextActivityId());
      if (columnID != null && normalizedTargetColumnID.equals(columnID)) {
        return transition;
      }
    }
    return null;
  }

  @Nonnull
  private static ColumnMapping createColumnMapping(@Nonnull TicketProcess process, boolean combineColumnsWithSameName) {
    LinkedHashMap<GUID, String> activityToColumnID = new LinkedHashMap<>();
    LinkedHashMap<String, KanbanColumnDefinition> columnsByColumnID = new LinkedHashMap<>();
    // Keyed by activity name; used only when combining is on, and each value is the column ID of
    // the first activity with that name.
    LinkedHashMap<String, String> canonicalColumnIDByName = new LinkedHashMap<>();
    for (ActivityWithTicket entry : getAllActivitiesWithTicket(process)) {
      Activity activity = entry.activity();
      String canonicalColumnID = toColumnID(activity.getId());
      String columnID = canonicalColumnID;
      if (combineColumnsWithSameName) {
        String existingColumnID = canonicalColumnIDByName.get(activity.getName());
        if (existingColumnID == null) {
          canonicalColumnIDByName.put(activity.getName(), canonicalColumnID);
        } else {
          columnID = existingColumnID;
        }
      }
      // Only the process start activity can be a start column, and only when the current user may
      // run the start-process action. The check depends on the user, so the result differs between
      // callers.
      boolean isStartColumn =
          process.getStart().getId().equals(activity.getId())
              && TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction(TicketProcessManager.ACTION_APPLY_PROCESS);
      // Every activity gets an entry, including those that join a column created earlier.
      activityToColumnID.put(activity.getId(), columnID);
      // Combined columns can span the main ticket and parallel tickets, so they get no group
      // label; separate columns are labelled with their ticket's name.
      String groupLabel = combineColumnsWithSameName ? null : entry.ticketName();
      String colorKey = entry.colorKey();
      // computeIfAbsent keeps the first definition per column. The name, description, start flag,
      // group label and color key of a combined column therefore all come from its first activity.
      columnsByColumnID.computeIfAbsent(columnID, id ->
          new KanbanColumnDefinition(id, activity.getName(), activity.getDescription(), null, isStartColumn, groupLabel, colorKey));
    }
    // Column order is first-appearance order: main-ticket activities first, then each parallel
    // ticket's activities.
    return new ColumnMapping(activityToColumnID, new ArrayList<>(columnsByColumnID.values()));
  }

  @Nonnull
  private static List<ActivityWithTicket> getAllActivitiesWithTicket(@Nonnull TicketProcess process) {
    ArrayList<ActivityWithTicket> activities = new ArrayList<>();
    String mainTicketLabel = TicketProcessManager.MSG.getMsg("validation.mainTicket");
    String mainColorKey = process.getId().toString();
    for (Activity activity : process.getActivities()) {
      activities.add(new ActivityWithTicket(activity, mainTicketLabel, mainColorKey));
    }
    for (ParallelTicket parallelTicket : process.getParallelTickets()) {
      String parallelColorKey = parallelTicket.getId().toString();
      for (Activity activity : parallelTicket.getActivities()) {
        activities.add(new ActivityWithTicket(activity, parallelTicket.getName(), parallelColorKey));
      }
    }
    return activities;
  }

  private static boolean isCombineColumnsWithSameNameEnabled(@Nonnull Map<String, String> subtypeProperties) {
    // Anything other than a case-insensitive "true", including a missing key, disables combining.
    return Boolean.parseBoolean(subtypeProperties.getOrDefault(PROPERTY_COMBINE_COLUMNS_WITH_SAME_NAME, "false"));
  }

  @Nonnull
  private static List<GUID> getActivityIDsForColumn(@Nonnull ColumnMapping columnMapping, @Nonnull String targetColumnID) {
    ArrayList<GUID> ids = new ArrayList<>();
    String normalizedTargetColumnID = KanbanService.normalizeColumnID(targetColumnID);
    for (Map.Entry<GUID, String> entry : columnMapping.activityToColumnID().entrySet()) {
      if (normalizedTargetColumnID.equals(entry.getValue())) {
        ids.add(entry.getKey());
      }
    }
    return ids;
  }

  @Nonnull
  private static String toTransitionActionKey(@Nonnull ActivityTransition transition, @Nonnull TicketProcess process) {
    ActionVO underlyingAction = ActionManager.getInstance().get(transition.getActionid());
    if (underlyingAction == null) {
      return transition.getActionid() + "::" + transition.getNextActivityId(); //$NON-NLS-1$
    }
    return new ActivityTransitionAction(underlyingAction, transition, process).getUniqueID();
  }

  @Nonnull
  private static String toColumnID(@Nonnull GUID activityID) {
    return KanbanService.normalizeColumnID(activityID.toString());
  }

  /**
   * Built only once the ticket is confirmed to be in the configured process and to have a current
   * activity.
   */
  private record TransitionResolution(@Nonnull TicketProcess process, @Nonnull Activity currentActivity) {
  }

  /**
   * Holds the activity-to-column map used for lookups, together with the deduplicated columns in
   * display order.
   */
  private record ColumnMapping(@Nonnull Map<GUID, String> activityToColumnID,
                               @Nonnull List<KanbanColumnDefinition> columnsInOrder) {
  }

  /**
   * Pairs an activity with the label and color key of the ticket it belongs to, either the main
   * ticket or one parallel ticket.
   */
  private record ActivityWithTicket(@Nonnull Activity activity, @Nonnull String ticketName, @Nonnull String colorKey) {
  }

  @Override
  @Nonnull
  public List<KanbanGroupingOption> getGroupingOptions() {
    // Offers one grouping option per process, and only to users with template-definition access;
    // others get an empty list.
    TicketProcessManager processManager = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    List<KanbanGroupingOption> options = new ArrayList<>(10);
    if (SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION)) {
      addAllVisibleProcessesOf(processManager.getRootFolder(), options, null);
    }
    return options;
  }

  /**
   * Walks the folder tree depth first, building each process name from its folder path. Example:
   * root "R" with process "P" and subfolder "S" holding "Q" gives "R/P", then "R/S/Q". A folder
   * with an empty name adds no segment of its own for its processes, but its "/" still goes into
   * the prefix passed to its subfolders.
   */
  private void addAllVisibleProcessesOf(@Nonnull TicketProcessFolder folder, List<KanbanGroupingOption> options, String parent) {
    for (TicketProcess process : folder.getProcesses()) {
      String name = process.getName();
      if (!folder.getName().isEmpty()) {
        name = folder.getName() + "/" + name;
      }
      if (parent != null) {
        name = parent + name;
      }
      // The option value is the process ID as a string, the same form resolveConfiguredProcessID
      // parses from the processId property.
      options.add(new KanbanGroupingOption(TYPE_KEY, process.getId().toString(), name, process.getDescription()));
    }
    for (TicketProcessFolder sub : folder.getSubFolders()) {
      addAllVisibleProcessesOf(sub, options, parent == null ? folder.getName() + "/" : parent + folder.getName() + "/");
    }
  }

}

/*
 * Handles a client's websocket request to start or stop live ticket list updates for one view.
 * When the payload names a view, handleEvent registers an anonymous listener and the requested
 * list state with the view manager. Unless the view is the global ticket search, it also stores
 * the view as the user's last viewed list. An empty view id instead unregisters the client. On
 * each change notification the listener builds a response for the changed tickets with the values
 * of the user's layout columns, kanban extras and sort groups. The static helpers resolve kanban
 * mappings and pick and format the optional highlight field.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateEvent;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.TicketAttachmentsContextDependentLoader;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListEntry;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListUpdateData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListUpdateResponse;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This event is triggered, when the client wants the server to start polling for the given view.
 */
public class TicketListUpdateStart
    extends TicketListWebSocketEvent<TicketListUpdateData>
{

    /**
     * The dollar-prefixed keys are extra entries written into each ticket's value map beside the
     * real field keys. The client can then read kanban placement, allowed drop targets, process
     * links and compact counts from the same map as the column values.
     */
    private static final String KANBAN_COLUMN_DUMMY_KEY = "$kanbanColumnId";
    private static final String KANBAN_ALLOWED_TARGET_COLUMNS_DUMMY_KEY = "$kanbanAllowedTargetColumns";
    private static final String KANBAN_PROCESS_MAIN_TICKET_KEY = "$kanbanProcessMainTicket";
    private static final String KANBAN_PROCESS_CHILD_TICKETS_KEY = "$kanbanProcessChildTickets";
    private static final String KANBAN_COMPACT_REA_STEP_COUNT_KEY = "$kanbanCompactReaStepCount";
    private static final String KANBAN_COMPACT_ATTACHMENT_COUNT_KEY = "$kanbanCompactAttachmentCount";
    /**
     * Name of the kanban view subtype property whose value selects the field sent as a raw
     * highlight value.
     */
    private static final String KANBAN_HIGHLIGHT_FIELD_PROPERTY = "highlightFieldKey";
    /**
     * Ticket attribute keys read through getForKey to expose the process main ticket and the
     * parallel child tickets of a ticket.
     */
    private static final String PROCESS_ATTR_MAIN_TICKET = "process.mainticketid";
    private static final String PROCESS_ATTR_CHILD_TICKETS = "process.parallelticketids";

    /**
     * Suppliers instead of instances, so the public constructor asks the singletons on every get()
     * while the test constructor can pin fixed instances.
     */
    private final Supplier<TicketViewManager> ticketViewManagerSupplier;
    private final Supplier<TicketListLayoutManager> ticketListLayoutManagerSupplier;

    /**
     * Normal constructor
     */
    public TicketListUpdateStart() // NOSONAR - used as client value
    {
        // The method references defer getInstance() until a manager is first needed, and each
        // later get() asks the singleton again.
        this(TicketViewManager::getInstance, TicketListLayoutManager::getInstance);
    }

    /**
     * Constructor for tests
     *
     * @param ticketViewManager the view manager
     * @param ticketListLayoutManager the layout manager
     */
    TicketListUpdateStart(TicketViewManager ticketViewManager, TicketListLayoutManager ticketListLayoutManager)
    {
        // Wraps the given instances in constant suppliers so tests can inject their own managers.
        this(() -> ticketViewManager, () -> ticketListLayoutManager);
    }

    /**
     * Internal constructor
     *
     * @param ticketViewManagerSupplier supplier of the view manager
     * @param ticketListLayoutManagerSupplier supplier of the layout manager
     */
    private TicketListUpdateStart(Supplier<TicketViewManager> ticketViewManagerSupplier,
                                  Supplier<TicketListLayoutManager> ticketListLayoutManagerSupplier)
    {
        this.ticketViewManagerSupplier = ticketViewManagerSupplier;
        this.ticketListLayoutManagerSupplier = ticketListLayoutManagerSupplier;
    }

    @Override
    public String getEventName()
    {
        // The event name the client sends to reach this handler.
        return "ticketlist.ticketlistupdatestart";
    }

    @Override
    protected void handleEvent(final String clientID, TicketListUpdateData payload)
    {
        // An empty view id means stop: the registration for this polling id is removed and no
        // listener is created or registered.
        if (StringFunctions.isEmpty(payload.getViewId()))
        {
            ticketViewManagerSupplier.get().unregisterTicketList(clientID);
            return;
        }
        // The listener captures clientID and payload. Each ticketListChanged call receives an
        // event carrying the view id, the list state, the changed ticket ids and the sort group
        // keys. getViewID reports the view id from the original payload.
        TicketListUpdateListener updateListener = new TicketListUpdateListener()
        {
            @Override
            public void ticketListChanged(TicketListUpdateEvent evt)
            {
                // With no current user on the calling thread nothing is sent, since the layout
                // lookup and the user scope below both need the account id.
                if (UserManager.getInstance().getCurrentUserAccountID() == null)
                {
                    // no user available, nothing to send
                    return;
                }
                // The whole response is built inside a supplier handed to sendEvent, not eagerly.
                // All ticket reading below happens when the websocket handler calls get() on it.
                Supplier<WebSocketEventData> eventFactory = () ->
                {
                    TicketReader ticketReader = TicketManager.getReader();
                    // Filled only when the list is sorted by a column that supports sort groups;
                    // otherwise the response carries this empty map.
                    Map<String, SortGroup> sortGroups = new HashMap<>();
                    List<TicketFieldDefinition> ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();
                    final GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
                    final boolean kanbanView = isKanbanView(evt.viewId);
                    // The highlight key comes from the kanban view's subtype properties. It is
                    // kept only if it names a user-visible field with a supported grouping and
                    // type; otherwise it is null and no highlight value is produced.
                    final String kanbanHighlightFieldKey = getSupportedKanbanHighlightFieldKey(
                                                            resolveKanbanHighlightFieldKey(evt.viewId, kanbanView),
                                                            ticketFieldDefinitions);

                    // The layout is looked up per user and per kind, "kanban" for kanban views and
                    // "list" for all others. Its key also decides the compact kanban mode on the
                    // next line.
                    TicketListLayoutDescription currentLayout = ticketListLayoutManagerSupplier.get()
                        .getCurrentLayout(currentUserAccountID, kanbanView ? "kanban" : "list");
                    // Compact mode needs an exact match of the layout key; any other kanban layout
                    // gets no step or attachment counts.
                    boolean kanbanCompactLayout = "kanban-kompakt".equals(currentLayout.getLayoutKey());
                    // fieldKeys holds the field keys whose values are sent: visible fixed columns,
                    // all additional and identifier columns, plus the highlight field. Fields
                    // outside this set are skipped even when the user may see them.
                    HashSet<String> fieldKeys = new HashSet<>();
                    List<TicketListColumnDescription> columnsFixed = currentLayout.getFixedColumns();
                    if (columnsFixed != null)
                    {
                        // Only fixed columns with display type visible count here; additional and
                        // identifier columns are added whatever their display type is.
                        fieldKeys.addAll(columnsFixed.stream()
                                                     .filter(c -> c.getDisplayType() == ColumnDisplayType.visible)
                                                     .map(TicketListColumnDescription::getKey)
                                                     .collect(Collectors.toSet()));
                    }
                    List<TicketListColumnDescription> columnsAdditional = currentLayout.getAdditionalColumns();
                    if (columnsAdditional != null)
                    {
                        fieldKeys.addAll(columnsAdditional.stream()
                                                          .map(TicketListColumnDescription::getKey)
                                                          .collect(Collectors.toSet()));
                    }
                    List<TicketListColumnDescription> columnsIdentifier = currentLayout.getIdentifierColumns();
                    if (columnsIdentifier != null)
                    {
                        fieldKeys.addAll(columnsIdentifier.stream()
                                                          .map(TicketListColumnDescription::getKey)
                                                          .collect(Collectors.toSet()));
                    }
                    // The highlight field is sent even when the layout has no column for it.
                    if (!StringFunctions.isEmpty(kanbanHighlightFieldKey))
                    {
                        fieldKeys.add(kanbanHighlightFieldKey);
                    }
                    // Locale and time zone are captured on the calling thread, because the
                    // parallel stream may run each ticket on another thread whose own thread-local
                    // client settings would format display values differently.
                    Locale threadLocale = ClientLocale.getThreadLocale();
                    TimeZone timeZone = ClientTimezone.getTimeZone();
                    // Both kanban maps are resolved once for the whole batch before streaming. For
                    // non-kanban views both are empty, which switches off all kanban extra values
                    // below.
                    Map<Integer, String> ticketKanbanColumns = resolveKanbanTicketColumns(evt.viewId, evt.changedTickets, kanbanView);
                    Map<Integer, List<String>> ticketKanbanAllowedTargetColumns = resolveKanbanAllowedTargetColumns(evt.viewId,
                                                                                                                   evt.changedTickets,
                                                                                                                   kanbanView);
                    // Each ticket task installs the captured locale, time zone and user scope, and
                    // the finally block restores the previous locale and time zone. This keeps the
                    // settings from leaking into later work on a reused pool thread. Entries are
                    // collected into a set, so ticket order is not kept.
                    Set<TicketListEntry> ticketListEntries = evt.changedTickets.parallelStream().map(ticketId ->
                    {
                        Locale oldLocale = ClientLocale.getThreadLocale();
                        TimeZone oldTimezone = ClientTimezone.getTimeZone();
                        ClientLocale.setThreadLocale(threadLocale);
                        ClientTimezone.setTimeZone(timeZone);
                        try
                        {
                            // The scope makes the ticket read and the permission checks run as the
                            // requesting user on the worker thread. It is closed before the
                            // finally block restores locale and time zone.
                            try (UserAccountScope userScope = UserAccountScope.create(currentUserAccountID))
                            {
                                TicketVO ticket = null;
                                try
                                {
                                    // An AccessDeniedException leaves ticket null, so an
                                    // inaccessible ticket is treated exactly like a missing one.
                                    ticket = ticketReader.getTicket(ticketId);
                                }
                                catch (AccessDeniedException e)
                                { // ignore as this will be checked in the following if
                                }
                                Map<String, TicketValue> values = new HashMap<>();
                                if (ticket == null)
                                {
                                    // A missing or inaccessible ticket still yields an entry with
                                    // its id, unread false and an empty value map.
                                    return new TicketListEntry(ticketId, false, values);
                                }
                                // Walks all user-visible field definitions and keeps those whose
                                // key is in fieldKeys. A layout key with no visible definition
                                // produces no value.
                                for (TicketFieldDefinition fieldDefinition : ticketFieldDefinitions)
                                {
                                    if (fieldKeys.contains(fieldDefinition.getKey()))
                                    {
                                        String displayValue = fieldDefinition.getDisplayValue(ticket);
                                        // The raw highlight value applies only in kanban views. In
                                        // other views highlightField is false even when the key
                                        // matches.
                                        boolean highlightField = kanbanView && fieldDefinition.getKey().equals(kanbanHighlightFieldKey);
                                        // For the highlighted field the raw value string is
                                        // preferred. Otherwise the value string is the icon string
                                        // for icon-capable fields and null for the rest.
                                        String valueAsString = getTicketValueString(fieldDefinition, ticket, highlightField);
                                        String hyperlink = null;
                                        // A hyperlink is computed only for link-capable
                                        // definitions that report isLinkField; all others send
                                        // null.
                                        if (fieldDefinition instanceof TicketFieldDefinitionWithHyperlink && ((TicketFieldDefinitionWithHyperlink) fieldDefinition).isLinkField())
                                        {
                                            hyperlink = ((TicketFieldDefinitionWithHyperlink) fieldDefinition).getHyperlink(ticket);
                                        }
                                        values.put(fieldDefinition.getKey(),
                                                   new TicketValue(valueAsString, displayValue, fieldDefinition.getDescription(ticket), hyperlink));
                                    }
                                }
                                // A non-empty column map is the only trigger for the kanban
                                // extras. If resolution failed or the view is not kanban, no
                                // column, target or process values are added.
                                if (!ticketKanbanColumns.isEmpty())
                                {
                                    // Tickets absent from the mapping are placed in the
                                    // "__kanban_unassigned__" column.
                                    String columnID = ticketKanbanColumns.getOrDefault(ticket.getID(), "__kanban_unassigned__");
                                    values.put(KANBAN_COLUMN_DUMMY_KEY, new TicketValue(columnID, columnID, null, null));

                                    List<String> allowedTargetColumns = ticketKanbanAllowedTargetColumns.getOrDefault(ticket.getID(), List.of());
                                    // Allowed target column ids are joined with commas, so [a, b]
                                    // becomes "a,b". A ticket with no entry or an empty list gets
                                    // an empty string.
                                    String allowedTargetColumnsCsv = String.join(",", allowedTargetColumns);
                                    values.put(KANBAN_ALLOWED_TARGET_COLUMNS_DUMMY_KEY, new TicketValue(allowedTargetColumnsCsv, allowedTargetColumnsCsv, null, null));

                                    // add process attributes if available
                                    try
                                    {
                                        // Both process attributes are turned into strings with
                                        // String.valueOf and added only when non-null. A runtime
                                        // exception while reading them is swallowed so the entry
                                        // is still built.
                                        Object mainTicketObj = ticket.getForKey(PROCESS_ATTR_MAIN_TICKET);
                                        if (mainTicketObj != null)
                                        {
                                            String mainTicketStr = String.valueOf(mainTicketObj);
                                            values.put(KANBAN_PROCESS_MAIN_TICKET_KEY,
                                                       new TicketValue(mainTicketStr, mainTicketStr, null, null));
                                        }
                                        Object childTicketsObj = ticket.getForKey(PROCESS_ATTR_CHILD_TICKETS);
                                        if (childTicketsObj != null)
                                        {
                                            String childTicketsStr = String.valueOf(childTicketsObj);
                                            values.put(KANBAN_PROCESS_CHILD_TICKETS_KEY,
                                                       new TicketValue(childTicketsStr, childTicketsStr, null, null));
                                        }
                                    }
                                    catch (RuntimeException e)
                                    {
                                        // process attributes are optional, ignore if not available
                                    }
                                }
                                // The permission info decides both which reaction steps are
                                // counted and which unread flag is reported.
                                TicketPermissionContext permissionContext = TicketManager.getTicketPermissionChecker()
                                                                                         .getTicketPermissionInfo(ticketId);
                                // Counts are added only for the compact kanban layout; all other
                                // layouts skip the per-ticket step and attachment reads.
                                if (kanbanCompactLayout)
                                {
                                    // Users with supporter access get bundle steps included and
                                    // all others get them excluded, so the count for the same
                                    // ticket can differ by role.
                                    List<ReaStepVO> reaSteps = ticketReader.getReaStepsForTicket(
                                                                               ticket.getID(),
                                                                               permissionContext.hasSupporterAccessToTicket()
                                                                               ? BundleStepsFilter.WITH_BUNDLE_STEPS
                                                                               : BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
                                    int reaStepCount = reaSteps.size();
                                    String reaStepCountString = String.valueOf(reaStepCount);
                                    values.put(KANBAN_COMPACT_REA_STEP_COUNT_KEY,
                                               new TicketValue(reaStepCountString, reaStepCountString, null, null));

                                    int attachmentCount = 0;
                                    // Attachments are loaded only when the ticket reports some and
                                    // the attachments plugin is loaded; otherwise the count stays
                                    // 0.
                                    if (ticket.hasAttachments() && ServerPluginManager.getInstance().isPluginLoaded("attachments"))
                                    {
                                        // The ids of the steps just read are handed to the loader
                                        // as the step context for this user.
                                        Set<Integer> availableStepsIds = reaSteps.stream().map(step -> step.getID()).collect(Collectors.toSet());
                                        TicketAttachmentsContextDependentLoader.TicketAttachmentsContextDependentLoaderResult result = new TicketAttachmentsContextDependentLoader()
                                                                                                                               .load(ticket, availableStepsIds);
                                        // Embedded attachments are left out, so 3 attachments of
                                        // which 1 is embedded give a count of 2.
                                        attachmentCount = (int) result.getAttachments().stream().filter(attachment -> !attachment.isEmbedded()).count();
                                    }
                                    String attachmentCountString = String.valueOf(attachmentCount);
                                    values.put(KANBAN_COMPACT_ATTACHMENT_COUNT_KEY,
                                               new TicketValue(attachmentCountString, attachmentCountString, null, null));
                                }
                                // Users with supporter access get the supporter unread flag; all
                                // others get the end-user flag.
                                boolean unread = permissionContext.hasSupporterAccessToTicket()
                                                                 ? ticket.isUnreadForSupporter()
                                                                 : ticket.isUnreadForEnduser();
                                return new TicketListEntry(ticket.getID(), unread, values);
                            }
                        }
                        finally
                        {
                            ClientLocale.setThreadLocale(oldLocale);
                            ClientTimezone.setTimeZone(oldTimezone);
                        }
                    }).collect(Collectors.toSet());

                    // Sort groups are resolved only when the event carries sort group keys and the
                    // list state names a sorted column.
                    String sortedColumn = evt.state.getSortedColumn();
                    if (evt.sortGroupKeys != null && !evt.sortGroupKeys.isEmpty() && sortedColumn != null)
                    {
                        SortGroupInformation sortGroupInformation = null;
                        // Searches the definition of the sorted column. If that column does not
                        // support sort groups the search stops with null, and if no definition
                        // matches it also stays null; in both cases no groups are sent.
                        for (TicketFieldDefinition fieldDefinition : ticketFieldDefinitions)
                        {
                            if (sortedColumn.equals(fieldDefinition.getKey()))
                            {
                                sortGroupInformation = fieldDefinition.getSortGroupInformation();
                                if (!sortGroupInformation.supportsSortGroups())
                                {
                                    sortGroupInformation = null;
                                    break;
                                }
                            }
                        }
                        if (sortGroupInformation != null)
                        {
                            // Each distinct group key is resolved once; repeated keys among the
                            // event's values reuse the first lookup.
                            for (String sortGroupKey : evt.sortGroupKeys.values())
                            {
                                if (!sortGroups.containsKey(sortGroupKey))
                                {
                                    sortGroups.put(sortGroupKey, sortGroupInformation.getSortGroupForKey(sortGroupKey));
                                }
                            }
                        }
                    }
                    // The response bundles the original event with the built entries and sort
                    // groups.
                    TicketListUpdateResponse responseData = new TicketListUpdateResponse(evt, ticketListEntries, sortGroups);
                    return new WebSocketEventData("ticketlist.ticketlistupdatedata", responseData);
                };
                // The event goes only to the client that registered this listener, addressed by
                // its polling id.
                WebSocketEventHandler.getInstance().sendEvent(clientID, eventFactory);
            }

            @Override
            public @Nonnull String getViewID()
            {
                return payload.getViewId();
            }

        };
        // The search phrase, window size, sort column and direction and the per-kanban-column
        // window sizes from the payload are stored with the listener at registration.
        TicketListState state = new TicketListState(payload.getPhrase(), payload.getWindowSize(), payload.getSortedColumn(), payload.isSortedAscending(),
                                                    payload.getKanbanColumnWindowSizes());
        // Registration happens for every non-empty view id, the global ticket search included.
        ticketViewManagerSupplier.get().registerTicketList(clientID, updateListener, state);
        // The global ticket search is not remembered. Any other view id is written to the ticket
        // list's last-view user field of the current user.
        if (!"globalticketsearch".equals(payload.getViewId()))
        {
            UserManager userManager = UserManager.getInstance();
            MutableUserData userData = new MutableUserData();
            userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_LASTVIEW, payload.getViewId());
            userManager.updateUserData(userManager.getCurrentUserAccountID(), userData);
        }
    }

    /**
     * Maps each ticket id to its kanban column id. An empty or null view id, a null or empty id
     * set, or a non-kanban view gives an empty map. A runtime failure of the kanban service is
     * logged at debug level and also gives an empty map, which turns off the kanban extras for the
     * whole batch.
     */
    private static @Nonnull Map<Integer, String> resolveKanbanTicketColumns(String viewId, Set<Integer> ticketIDs, boolean kanbanView)
    {
        if (StringFunctions.isEmpty(viewId) || ticketIDs == null || ticketIDs.isEmpty() || !kanbanView)
        {
            return Collections.emptyMap();
        }

        try
        {
            // The id set is copied into a list for the service call.
            return com.inet.helpdesk.core.ticketview.kanban.KanbanService.getInstance()
                                                                           .getTicketColumnMapping(viewId, List.copyOf(ticketIDs));
        }
        catch (RuntimeException ex)
        {
            TicketListServerPlugin.LOGGER.debug(ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Unlike the column mapping, targets are resolved one ticket at a time. A failing ticket gets
     * an empty list while the others keep theirs, and null ids are skipped.
     */
    private static @Nonnull Map<Integer, List<String>> resolveKanbanAllowedTargetColumns(String viewId, Set<Integer> ticketIDs, boolean kanbanView)
    {
        if (StringFunctions.isEmpty(viewId) || ticketIDs == null || ticketIDs.isEmpty() || !kanbanView)
        {
            return Collections.emptyMap();
        }

        Map<Integer, List<String>> result = new HashMap<>();
        com.inet.helpdesk.core.ticketview.kanban.KanbanService kanbanService =
            com.inet.helpdesk.core.ticketview.kanban.KanbanService.getInstance();
        for (Integer ticketID : ticketIDs)
        {
            if (ticketID == null)
            {
                continue;
            }
            try
            {
                result.put(ticketID, kanbanService.getAllowedTargetColumns(viewId, ticketID));
            }
            catch (RuntimeException ex)
            {
                TicketListServerPlugin.LOGGER.debug(ex);
                result.put(ticketID, List.of());
            }
        }
        return result;
    }

    /**
     * Finds the view definition with the given id. Only a custom view definition can be kanban,
     * through its kanban subtype flag; a non-custom match or an unknown id gives false. The view
     * id must not be null, since equals is called on it.
     */
    private boolean isKanbanView(String viewId)
    {
        for (TicketViewDefinition viewDefinition : ticketViewManagerSupplier.get().getViewDefinitions())
        {
            if (!viewId.equals(viewDefinition.getID()))
            {
                continue;
            }
            if (viewDefinition instanceof CustomTicketViewDefinition)
            {
                return ((CustomTicketViewDefinition)viewDefinition).isKanbanSubtype();
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the highlight property of the matching custom view, with an empty value turned into
     * null. Non-kanban views, empty ids, missing properties and unknown ids give null. A
     * non-custom definition with the same id is skipped and the search goes on.
     */
    private String resolveKanbanHighlightFieldKey(String viewId, boolean kanbanView)
    {
        if (!kanbanView || StringFunctions.isEmpty(viewId))
        {
            return null;
        }
        for (TicketViewDefinition viewDefinition : ticketViewManagerSupplier.get().getViewDefinitions())
        {
            if (!viewId.equals(viewDefinition.getID()) || !(viewDefinition instanceof CustomTicketViewDefinition))
            {
                continue;
            }
            Map<String, String> subtypeProperties = ((CustomTicketViewDefinition)viewDefinition).getSubtypeProperties();
            if (subtypeProperties == null)
            {
                return null;
            }
            String fieldKey = subtypeProperties.get(KANBAN_HIGHLIGHT_FIELD_PROPERTY);
            return StringFunctions.isEmpty(fieldKey) ? null : fieldKey;
        }
        return null;
    }

    /**
     * For the highlighted field a non-null raw value wins. Otherwise, and for every other field,
     * the result is the icon string when the field supports icons, else null.
     */
    private static String getTicketValueString(TicketFieldDefinition fieldDefinition, TicketVO ticket, boolean highlightField)
    {
        if (highlightField)
        {
            String rawValue = getTicketRawValueString(fieldDefinition, ticket);
            if (rawValue != null)
            {
                return rawValue;
            }
        }
        return fieldDefinition.supportsIcon() ? fieldDefinition.getValueAsStringForIcon(ticket) : null;
    }

    /**
     * Tries three sources in order. First the definition's plain value, then for configurable
     * fields the ticket's stored field or attribute value formatted by the field type, and last
     * the icon string. A runtime exception in either of the first two steps is logged at debug and
     * falls through to the next.
     */
    private static String getTicketRawValueString(TicketFieldDefinition fieldDefinition, TicketVO ticket)
    {
        try
        {
            Object plainValue = fieldDefinition.getPlainValue(ticket);
            if (plainValue != null)
            {
                return String.valueOf(plainValue);
            }
        }
        catch (RuntimeException e)
        {
            TicketListServerPlugin.LOGGER.debug(e);
        }

        if (fieldDefinition instanceof ConfigurableMandatoryField)
        {
            try
            {
                ConfigurableMandatoryField rawFieldDefinition = (ConfigurableMandatoryField)fieldDefinition;
                Object rawValue = ticket.getFieldOrAttributeValue(rawFieldDefinition.getField());
                if (rawValue != null)
                {
                    return rawFieldDefinition.getField().getFieldType().asString(rawValue);
                }
            }
            catch (RuntimeException e)
            {
                TicketListServerPlugin.LOGGER.debug(e);
            }
        }
        return fieldDefinition.supportsIcon() ? fieldDefinition.getValueAsStringForIcon(ticket) : null;
    }

    /**
     * Checks the configured highlight key against the visible fields. The first matching
     * definition with ticket or ticket-owner grouping decides the result, and matches with other
     * groupings are skipped. An empty key, a null list or no match gives null.
     */
    private static String getSupportedKanbanHighlightFieldKey(String fieldKey, List<TicketFieldDefinition> ticketFieldDefinitions)
    {
        if (StringFunctions.isEmpty(fieldKey) || ticketFieldDefinitions == null)
        {
            return null;
        }
        for (TicketFieldDefinition fieldDefinition : ticketFieldDefinitions)
        {
            if (!fieldKey.equals(fieldDefinition.getKey()))
            {
                continue;
            }
            if (!isSupportedKanbanHighlightFieldGrouping(fieldDefinition))
            {
                continue;
            }
            return isSupportedKanbanHighlightField(fieldDefinition) ? fieldKey : null;
        }
        return null;
    }

    private static boolean isSupportedKanbanHighlightFieldGrouping(TicketFieldDefinition fieldDefinition)
    {
        return fieldDefinition.getGrouping() == TicketFieldDefinition.FIELD_GROUPING.TICKET
               || fieldDefinition.getGrouping() == TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER;
    }

    /**
     * Owner fields qualify when they support text. Other fields qualify when their edit definition
     * is single-select or a text input or text area. Failing that, a configurable field qualifies
     * only with an integer, double, currency, rating or string type. A null edit definition skips
     * the select and text checks.
     */
    private static boolean isSupportedKanbanHighlightField(TicketFieldDefinition fieldDefinition)
    {
        if (fieldDefinition.getGrouping() == TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER)
        {
            return fieldDefinition.supportsText();
        }

        FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
        if (editDefinition instanceof SelectEditDefinition)
        {
            return isSupportedKanbanHighlightSingleSelectField(editDefinition);
        }

        String displayType = editDefinition == null ? null : editDefinition.getDisplayType();
        if ("textinput".equals(displayType) || "textarea".equals(displayType))
        {
            return true;
        }

        if (!(fieldDefinition instanceof ConfigurableMandatoryField))
        {
            return false;
        }
        try
        {
            Object fieldType = ((ConfigurableMandatoryField)fieldDefinition).getField().getFieldType();
            return fieldType instanceof FieldTypeInteger
                   || fieldType instanceof FieldTypeDouble
                   || fieldType instanceof FieldTypeCurrency
                   || fieldType instanceof FieldTypeRating
                   || fieldType instanceof FieldTypeString;
        }
        catch (RuntimeException e)
        {
            TicketListServerPlugin.LOGGER.debug(e);
            return false;
        }
    }

    /**
     * Every select display type except the two multi-select variants counts as single-select.
     */
    private static boolean isSupportedKanbanHighlightSingleSelectField(FieldEditDefinition editDefinition)
    {
        String displayType = editDefinition.getDisplayType();
        return !"selectmulti".equals(displayType) && !"selectmultieditable".equals(displayType);
    }

}

package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanGroupingOption;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanColorDefaults;
import com.inet.helpdesk.plugins.ticketlist.server.data.LoadTicketViewSortSettingsResponseData;
import com.inet.helpdesk.plugins.ticketlist.server.data.PossibleParent;
import com.inet.helpdesk.plugins.ticketlist.server.data.SortDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.SubViewGroupingDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewGroupDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * loads the current view order and the hidden views
 */
public class LoadTicketViewSortSettingsHandler
    extends AbstractTicketListHandler<Void, LoadTicketViewSortSettingsResponseData>
{
    private static final String KANBAN_TYPE_PROCESS_BASED = "processBased";

    private static final String KANBAN_FIELD_PROPERTY = "fieldKey";

    private static final String KANBAN_PROCESS_PROPERTY = "processId";

    private static final String KANBAN_COMBINE_COLUMNS_PROPERTY = "combineColumnsWithSameName";

    /**
     * {@inheritDoc}
     */
    public String getMethodName()
    {
        return "ticketlist.loadticketviewsortsettings";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LoadTicketViewSortSettingsResponseData handleRequest( HttpServletRequest req, HttpServletResponse resp,
                                                                    Void data, UserAccount userAccount )
        throws ClientMessageException, ServerDataException
    {
        // Both flags go to the client as they are. Template permission also decides below whether
        // Kanban views and group-restricted views are editable.
        boolean canManageTemplates = SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION );
        // Access to users and groups needs both the plugin loaded and the create-users permission;
        // either one alone yields false.
        boolean hasAccessUsersAndGroups = ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" )
            && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );

        List<@Nonnull TicketViewCategory> categories = ServerPluginManager.getInstance().get( TicketViewCategory.class );
        TicketViewManager tvm = TicketViewManager.getInstance();
        // This is a copy because mergeOrder appends to it; the manager's own visibility list is
        // never changed here.
        final List<TicketViewVisibility> viewVisibilities = new ArrayList<>( tvm.getViewVisibilities() );

        // Not copied: mergeOrder removes views without an ID from this list in place, so the loop
        // below only sees views with an ID.
        final List<TicketViewDefinition> ticketViewDefinitions = tvm.getViewDefinitions();

        // Must run before the descriptions are built. Afterwards every view with an ID has an
        // entry in the order, and views that had none are appended as visible at the end.
        mergeOrder( viewVisibilities, ticketViewDefinitions );

        HashMap<String, TicketViewDescription> ticketViewDescriptions = new HashMap<>();
        for( TicketViewDefinition ticketView : ticketViewDefinitions )
        {
            // Defaults for built-in views. They stay non-custom and non-editable, with no search,
            // parent, groups or subtype.
            boolean customView = false;
            String searchCommand = null;
            String parentId = null;
            TicketViewGroups groups = null;
            boolean editable = false;
            TicketViewGroupDescription grouping = null;
            boolean tokenizeGroupingValues = false;
            boolean hideSubnodeTickets = false;
            String viewSubtype = null;
            Map<String, String> subtypeProperties = null;
            // For built-in views the raw and the localized name and description are the same
            // value. Only custom views replace them with their raw forms.
            String rawDisplayName = ticketView.getDisplayName();
            String rawDescription = ticketView.getDescription();
            GUID originalCreator = null;
            if( ticketView instanceof CustomTicketViewDefinition customTicketViewDefinition )
            {
                customView = true;
                rawDisplayName = customTicketViewDefinition.getRawDisplayName();
                rawDescription = customTicketViewDefinition.getRawDescription();
                searchCommand = customTicketViewDefinition.getSearchPhrase();
                parentId = customTicketViewDefinition.getParentID();
                originalCreator = customTicketViewDefinition.getOriginalCreator();
                tokenizeGroupingValues = customTicketViewDefinition.isTokenizeGroupingValues();
                hideSubnodeTickets = customTicketViewDefinition.isHideSubnodeTickets();
                viewSubtype = customTicketViewDefinition.getViewSubtype();
                subtypeProperties = customTicketViewDefinition.getSubtypeProperties();

                if( customTicketViewDefinition.getUserGroups() == null )
                {
                    // A custom view not limited to user groups is editable by everyone, except a
                    // Kanban view, which needs template permission.
                    editable = !customTicketViewDefinition.isKanbanSubtype() || canManageTemplates;
                }
                else
                {
                    // A view limited to user groups is editable, and its groups are sent, only
                    // with template permission. Otherwise groups stays null and editable stays
                    // false.
                    if( canManageTemplates )
                    {
                        editable = true;
                        Map<Type, Set<MemberEntry>> targetValue = new HashMap<>();

                        Set<UserGroupInfo> groupInfo = new HashSet<>();
                        UserGroupManager man = UserGroupManager.getRecoveryEnabledInstance();
                        // Group IDs that no longer resolve, or that belong to inactive groups, are
                        // dropped silently.
                        customTicketViewDefinition.getUserGroups().stream().forEach( groupId -> {

                            UserGroupInfo group = man.getGroup( GUID.valueOf( groupId ) );
                            if( group != null )
                            {
                                if( group.isActive() )
                                {
                                    groupInfo.add( group );
                                }
                            }
                        } );

                        Set<MemberEntry> entrys = fillFields( groupInfo );
                        targetValue.put( Type.group, entrys );
                        // The client receives the groups as JSON of their member entries, each
                        // with its ancestors and descendant tree.
                        groups = new TicketViewGroups( new Json().toJson( entrys ) );
                    }
                }
            }
            String categoryKey = ticketView.getCategoryKey();
            Optional<@Nonnull TicketViewCategory> category = categories.stream()
                .filter( c -> c.getKey().equals( categoryKey ) )
                .findFirst();
            if( category.isPresent() )
            {
                grouping = new TicketViewGroupDescription( category.get().getKey(), category.get().getDisplayName(),
                                                           category.get().getDescription() );
            }
            else
            {
                // For a category with no registered TicketViewCategory, the raw key also serves as
                // its display name, and the view's own description is used.
                grouping = new TicketViewGroupDescription( categoryKey, categoryKey, ticketView.getDescription() );
            }
            TicketViewDescription value = new TicketViewDescription( ticketView.getID(), grouping,
                                                                     ticketView.getDisplayName(), rawDisplayName,
                                                                     ticketView.getDescription(), rawDescription,
                                                                     customView, searchCommand, parentId, editable,
                                                                     groups, ticketView.getSubViewGroupingKey(),
                                                                     originalCreator, tokenizeGroupingValues,
                                                                     hideSubnodeTickets, viewSubtype,
                                                                     subtypeProperties );
            ticketViewDescriptions.put( ticketView.getID(), value );
        }

        // now enrich the order data
        LinkedHashMap<String, ArrayList<SortDescription>> ticketViewSortDescriptions = new LinkedHashMap<>();
        for( TicketViewVisibility ticketVisibility : viewVisibilities )
        {
            final TicketViewDescription ticketViewDescription =
                ticketViewDescriptions.get( ticketVisibility.getId() );
            // Visibility entries whose view no longer exists are skipped.
            if( ticketViewDescription == null )
                continue;
            // A view without a category key forms its own bucket, keyed by its view ID.
            final String parent =
                ticketViewDescription.getGrouping() != null && ticketViewDescription.getGrouping().getKey() != null
                    ? ticketViewDescription.getGrouping().getKey()
                    : ticketViewDescription.getId();
            final ArrayList<SortDescription> childrensList =
                ticketViewSortDescriptions.computeIfAbsent( parent, k -> new ArrayList<>() );
            // Within a bucket the saved visibility order is kept.
            childrensList.add( new SortDescription( ticketVisibility.getId(), ticketVisibility.isVisible() ) );
        }

        ArrayList<SortDescription> flatTicketViewSortDescriptions = new ArrayList<>();
        Set<String> keys = ticketViewSortDescriptions.keySet();
        for( String parent : keys )
        {
            flatTicketViewSortDescriptions.addAll( ticketViewSortDescriptions.get( parent ) );
        }

        List<SubViewGroupingDefinition> subViewGroupingDefinitions =
            new ArrayList<>( TicketViewManager.getInstance().getSubViewGroupingDefinitions() );
        // Known grouping keys come first in the fixed priority order. Unknown keys get
        // Integer.MAX_VALUE and so follow them, sorted by display name case-insensitively.
        subViewGroupingDefinitions.sort( Comparator.comparingInt( LoadTicketViewSortSettingsHandler::getSubViewGroupingPriority )
                                           .thenComparing( SubViewGroupingDefinition::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
        ArrayList<SubViewGroupingDescription> subGroupOptionsdescriptions = new ArrayList<>();

        for( SubViewGroupingDefinition subViewGroupingDefinition : subViewGroupingDefinitions )
        {
            subGroupOptionsdescriptions.add( new SubViewGroupingDescription( subViewGroupingDefinition.getKey(),
                                                                             subViewGroupingDefinition.getDisplayName(),
                                                                             subViewGroupingDefinition.supportsTokenizeGroupingValues(),
                                                                             subViewGroupingDefinition.supportsHideSubnodeTickets() ) );
        }

        // orElseThrow fails the whole request with NoSuchElementException if the "myviews" or
        // "globalviews" category is not registered.
        TicketViewCategory myViewsCategory = categories.stream()
            .filter( c -> c.getKey().equals( "myviews" ) )
            .findFirst()
            .orElseThrow();
        TicketViewCategory globalViewsCategory = categories.stream()
            .filter( c -> c.getKey().equals( "globalviews" ) )
            .findFirst()
            .orElseThrow();
        TicketViewGroupDescription myViewsDescription =
            new TicketViewGroupDescription( myViewsCategory.getKey(), myViewsCategory.getDisplayName(),
                                            myViewsCategory.getDescription() );
        TicketViewGroupDescription globalViewsDescription =
            new TicketViewGroupDescription( globalViewsCategory.getKey(), globalViewsCategory.getDisplayName(),
                                            globalViewsCategory.getDescription() );

        // Registering under a throwaway client ID is only a way to get the current view state
        // tree. It is unregistered right away so the dummy client does not stay registered.
        String dummyClientID = GUID.generateNew().toString();
        ArrayList<PossibleParent> possibleParents = new ArrayList<>();
        Collection<TicketViewState> currentViewStates = tvm.registerTicketViews( dummyClientID );
        tvm.unregisterTicketList( dummyClientID );
        HashSet<String> addedParentIDs = new HashSet<>();
        // Kanban views are found here by isKanbanSubtype. The first pass below uses
        // isKanbanViewDescription instead, so the two passes check different things.
        HashSet<String> kanbanViewIDs = getKanbanViewIDs( ticketViewDefinitions );

        // First pass: every view in the flattened sort order becomes a top-level entry (level 0,
        // no icon), in that order. Views without a category key are left out.
        flatTicketViewSortDescriptions.stream().forEach( v -> {
            // Kanban views are not offered as possible parents in the view settings UI.
            TicketViewDescription d = ticketViewDescriptions.get( v.getId() );
            if( d == null || d.getGrouping() == null || d.getGrouping().getKey() == null
                || isKanbanViewDescription( d ) )
            {
                return;
            }

            // IDs added here are skipped by the second pass, so a view is listed only once, in its
            // sort-order position.
            addedParentIDs.add( d.getId() );
            possibleParents.add( new PossibleParent( d.getId(), d.getDisplayName(),
                                                     new LocalizedKey( d.getGrouping().getKey(),
                                                                       d.getGrouping().getDisplayName() ),
                                                     null, 0 ) );
        } );

        // Second pass: view states, including their nested children, that the first pass did not
        // add are merged in next to their category.
        currentViewStates.stream()
            .forEach( s -> addViewStateAsPossibleParent( possibleParents, addedParentIDs, kanbanViewIDs, s, 0 ) );

        // Only visibilities that have a description reach the client.
        List<SortDescription> collect = flatTicketViewSortDescriptions.stream()
            .filter( a -> ticketViewDescriptions.containsKey( a.getId() ) )
            .collect( Collectors.toList() );

        final List<TicketListColumnDescription> availableColumns = getKanbanGroupingColumns();
        final Map<String, List<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription>> kanbanAvailableContents =
            getKanbanAvailableContents();

        final List<LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription> kanbanHighlightFields =
            getKanbanHighlightFields();

        return new LoadTicketViewSortSettingsResponseData( ticketViewDescriptions,
                                                           new ArrayList<>( collect ),
                                                           canManageTemplates,
                                                           hasAccessUsersAndGroups, subGroupOptionsdescriptions,
                                                           myViewsDescription, globalViewsDescription,
                                                           possibleParents, availableColumns,
                                                           kanbanAvailableContents, kanbanHighlightFields );
    }

    /**
     * Sub view grouping keys in display order; lower numbers come first. Keys not listed here sort
     * after "ticketprocess".
     */
    private static final Map<String, Integer> SUB_VIEW_GROUPING_PRIORITY = createSubViewGroupingPriority();

    private static Map<String, Integer> createSubViewGroupingPriority()
    {
        HashMap<String, Integer> priority = new HashMap<>();
        priority.put( "resourceguid", 0 );
        priority.put( "myresourceid", 1 );
        priority.put( "supervisor", 2 );
        priority.put( "priorityid", 3 );
        priority.put( "categoryid", 4 );
        priority.put( "classificationid", 5 );
        priority.put( "location", 6 );
        priority.put( "itilid", 7 );
        priority.put( "itilmaster", 8 );
        priority.put( "identifier", 9 );
        priority.put( "ticketprocess", 10 );
        return priority;
    }

    private static int getSubViewGroupingPriority( SubViewGroupingDefinition subViewGroupingDefinition )
    {
        Integer priority = SUB_VIEW_GROUPING_PRIORITY.get( subViewGroupingDefinition.getKey() );
        // Unlisted keys get Integer.MAX_VALUE, so they all rank last and are then ordered by
        // display name.
        return priority == null ? Integer.MAX_VALUE : priority;
    }

    /**
     * Reads all Kanban grouping options provided by the registered Kanban type providers.
     *
     * @return the grouping configuration options, never {@code null}
     */
    private @Nonnull List<TicketListColumnDescription> getKanbanGroupingColumns()
    {
        ArrayList<TicketListColumnDescription> kanbanColumns = new ArrayList<>();
        KanbanService kanbanService = KanbanService.getInstance();
        if( kanbanService == null )
        {
            return kanbanColumns;
        }

        // Each grouping option of each provider becomes one text column. The provider's type key
        // and display name act as the column's grouping.
        for( KanbanTypeProvider provider : kanbanService.getProviders() )
        {
            // An exception skips the rest of this provider's options. Columns already added from
            // it stay in the list.
            try
            {
                String groupingKey = provider.getTypeKey();
                String grouping = provider.getDisplayName();
                List<KanbanGroupingOption> options = provider.getGroupingOptions();
                // A provider without grouping options contributes nothing.
                if( options == null )
                {
                    continue;
                }

                for( KanbanGroupingOption option : options )
                {
                    kanbanColumns.add( new TicketListColumnDescription( groupingKey,
                                                                        grouping,
                                                                        option.key(),
                                                                        option.displayName(),
                                                                        option.description(),
                                                                        ColumnDisplayType.text,
                                                                        null,
                                                                        false,
                                                                        false ) );
                }
            }
            catch( RuntimeException e )
            {
                // Ignore providers whose grouping options cannot be resolved.
            }
        }
        return kanbanColumns;
    }

    /**
     * Reads all available Kanban column contents for all provider grouping options of the process based and field
     * based providers.
     *
     * @return the available contents mapped by field key or process key, never {@code null}
     */
    private @Nonnull Map<String, List<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription>> getKanbanAvailableContents()
    {
        Map<String, List<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription>> result =
            new HashMap<>();

        KanbanService kanbanService = KanbanService.getInstance();
        if( kanbanService == null )
        {
            return result;
        }

        // Only the provider types "processBased" and "fieldBased" contribute contents. Other
        // providers are read but add nothing.
        for( KanbanTypeProvider provider : kanbanService.getProviders() )
        {
            try
            {
                List<KanbanGroupingOption> options = provider.getGroupingOptions();
                if( options == null )
                {
                    continue;
                }

                for( KanbanGroupingOption option : options )
                {
                    if( KANBAN_TYPE_PROCESS_BASED.equals( provider.getTypeKey() ) )
                    {
                        // The non-combined variant must be resolved first. The combined variant
                        // reads its entries back from the map to build fallback group labels.
                        addProcessKanbanAvailableContents( result, provider, option.key(), false );
                        addProcessKanbanAvailableContents( result, provider, option.key(), true );
                    }
                    else if( "fieldBased".equals( provider.getTypeKey() ) )
                    {
                        // Field based contents are keyed by the bare field key, while process
                        // based ones use the composite key from
                        // getProcessKanbanAvailableContentsKey. A later provider with the same
                        // field key overwrites the earlier entry.
                        addFieldKanbanAvailableContents( result, provider, option.key() );
                    }
                }
            }
            catch( RuntimeException e )
            {
                // Ignore providers which cannot resolve their available contents.
            }
        }

        return result;
    }

    /**
     * Adds the field Kanban contents for one configured field to the available contents map.
     *
     * @param result      the map, which receives the resolved available contents for each configured field
     * @param provider    the field based Kanban type provider
     * @param fieldKey    the key of the configured field
     */
    private void addFieldKanbanAvailableContents( Map<String, List<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription>> result,
                                                  KanbanTypeProvider provider,
                                                  String fieldKey )
    {
        // The provider defaults are copied so the overrides below do not change the provider's own
        // map. The overrides replace any default with the same name.
        HashMap<String, String> subtypeProperties = new HashMap<>( provider.getDefaultProperties() );
        subtypeProperties.put( "kanbanType", "fieldBased" );
        subtypeProperties.put( KANBAN_FIELD_PROPERTY, fieldKey );
        result.put( fieldKey, createKanbanAvailableContentDescriptions( provider, subtypeProperties, null ) );
    }

    /**
     * Adds the process Kanban contents for one process and one combine-by-name strategy to the available contents map.
     *
     * @param result                   the map, which receives the resolved contents
     * @param provider                 the process based Kanban type provider
     * @param processID                the ID of the configured process
     * @param combineColumnsWithSameName {@code true} if contents with the same name should be combined
     */
    private void addProcessKanbanAvailableContents( Map<String, List<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription>> result,
                                                    KanbanTypeProvider provider,
                                                    String processID,
                                                    boolean combineColumnsWithSameName )
    {
        HashMap<String, String> subtypeProperties = new HashMap<>( provider.getDefaultProperties() );
        subtypeProperties.put( "kanbanType", KANBAN_TYPE_PROCESS_BASED );
        subtypeProperties.put( KANBAN_PROCESS_PROPERTY, processID );
        // The flag is stored as the string "true" or "false", as the properties map holds only
        // strings.
        subtypeProperties.put( KANBAN_COMBINE_COLUMNS_PROPERTY, Boolean.toString( combineColumnsWithSameName ) );

        // If columns with the same name are combined, the group labels of the already resolved non-combined columns
        // with this name are joined and used as fallback group label.
        Map<String, String> labelToGroupLabel = null;
        // Without combining, or when the non-combined list is missing, the map stays null and only
        // the provider's own group labels are used.
        if( combineColumnsWithSameName )
        {
            String nonCombinedKey = getProcessKanbanAvailableContentsKey( processID, false );
            List<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription> nonCombined =
                result.get( nonCombinedKey );
            if( nonCombined != null )
            {
                labelToGroupLabel = new HashMap<>();
                for( LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription entry : nonCombined )
                {
                    String entryGroupLabel = entry.getGroupLabel();
                    String entryLabel = entry.getLabel();
                    // Entries without a label, or without a non-empty group label, add nothing to
                    // the fallback map.
                    if( entryGroupLabel == null || entryGroupLabel.isEmpty() || entryLabel == null )
                    {
                        continue;
                    }
                    // When a label appears in several groups, their group labels are joined.
                    // Example: "Done" in "Support" and then "Sales" gives "Support, Sales".
                    labelToGroupLabel.merge( entryLabel, entryGroupLabel, ( existing, additional ) -> existing + ", " + additional );
                }
            }
        }

        ArrayList<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription> contents =
            createKanbanAvailableContentDescriptions( provider, subtypeProperties, labelToGroupLabel );
        result.put( getProcessKanbanAvailableContentsKey( processID, combineColumnsWithSameName ), contents );
    }

    /**
     * Resolves column definitions from a provider and maps them to the response data.
     *
     * @param provider        the Kanban type provider, which resolves the column definitions
     * @param subtypeProperties the subtype properties used for resolving the column definitions
     * @param fallbackGroupLabels optional mapping from column label to group label, used when the provider does
     *                            not supply a {@link KanbanColumnDefinition#groupLabel()} itself
     * @return the available Kanban column contents, never {@code null}
     */
    private ArrayList<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription> createKanbanAvailableContentDescriptions(
                                                                                                                                      KanbanTypeProvider provider,
                                                                                                                                      HashMap<String, String> subtypeProperties,
                                                                                                                                      Map<String, String> fallbackGroupLabels )
    {
        ArrayList<LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription> contents =
            new ArrayList<>();
        try
        {
            for( KanbanColumnDefinition column : provider.getColumns( subtypeProperties ) )
            {
                String groupLabel = column.groupLabel();
                // The fallback applies only when the provider gives no group label. It is looked
                // up by the column's display name.
                if( ( groupLabel == null || groupLabel.isEmpty() ) && fallbackGroupLabels != null )
                {
                    groupLabel = fallbackGroupLabels.get( column.displayName() );
                }
                String resolvedColor = KanbanColorDefaults.resolveColor( column );
                contents.add( new LoadTicketViewSortSettingsResponseData.KanbanAvailableContentDescription(
                                                                                                            column.id(),
                                                                                                            column.displayName(),
                                                                                                            column.description(),
                                                                                                            column.iconUrl(),
                                                                                                            groupLabel,
                                                                                                            resolvedColor ) );
            }
        }
        catch( RuntimeException e )
        {
            // Ignore invalid provider configurations in the available content list.
        }
        return contents;
    }

    /**
     * Builds the internal response map key for process based available Kanban contents.
     *
     * @param processID the ID of the configured process
     * @param combineColumnsWithSameName {@code true} if same-name process columns should be combined
     * @return the internal response map key
     */
    private String getProcessKanbanAvailableContentsKey( String processID, boolean combineColumnsWithSameName )
    {
        // Example: process "42" combined gives "processBased:42:true", and non-combined gives
        // "processBased:42:false".
        return KANBAN_TYPE_PROCESS_BASED + ":" + processID + ":" + combineColumnsWithSameName;
    }

    /**
     * Reads all fields visible for the user, that can be used as Kanban highlight data sources.
     *
     * @return the Kanban highlight fields sorted by group and label, never {@code null}
     */
    private @Nonnull List<LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription> getKanbanHighlightFields()
    {
        ArrayList<LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription> result =
            new ArrayList<>();
        for( TicketFieldDefinition fieldDefinition : Tickets.getFieldsVisibleForUser() )
        {
            // Only fields of the ticket or ticket owner grouping qualify. Fields with an
            // unsupported type are dropped when no description is built.
            if( !isHighlightFieldGroupingSupported( fieldDefinition ) )
            {
                continue;
            }

            LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription description =
                createKanbanHighlightFieldDescription( fieldDefinition );
            if( description != null )
            {
                result.add( description );
            }
        }

        // Sorted by group, then by label, case-insensitively. A null group or label counts as ""
        // and so sorts first.
        result.sort( Comparator.comparing(
                                          ( LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription f ) -> f.getGroup() == null
                                              ? ""
                                              : f.getGroup(),
                                          String.CASE_INSENSITIVE_ORDER )
                .thenComparing( f -> f.getLabel() == null ? "" : f.getLabel(), String.CASE_INSENSITIVE_ORDER ) );

        return result;
    }

    /**
     * Checks whether a field belongs to the ticket or the ticket owner grouping.
     *
     * @param fieldDefinition the field definition
     * @return {@code true} if the field can be used as highlight data source for Kanban cards
     */
    private boolean isHighlightFieldGroupingSupported( TicketFieldDefinition fieldDefinition )
    {
        return fieldDefinition != null && ( fieldDefinition.getGrouping() == TicketFieldDefinition.FIELD_GROUPING.TICKET
            || fieldDefinition.getGrouping() == TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER );
    }

    /**
     * Creates the client data for one possible Kanban card highlight field.
     *
     * @param fieldDefinition the field definition
     * @return the client data or {@code null}, if the field type is not supported
     */
    private LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription createKanbanHighlightFieldDescription(
                                                                                                                          TicketFieldDefinition fieldDefinition )
    {
        FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
        // Select fields are settled here and never reach the number or string checks. A multi
        // select field, or one without usable options, yields null.
        if( editDefinition instanceof SelectEditDefinition )
        {
            if( !isKanbanHighlightSingleSelectField( editDefinition ) )
            {
                return null;
            }

            List<LoadTicketViewSortSettingsResponseData.KanbanHighlightOptionDescription> options =
                getKanbanHighlightSelectionOptions( fieldDefinition, (SelectEditDefinition)editDefinition );
            if( options.isEmpty() )
            {
                return null;
            }
            return new LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription(
                                                                                              fieldDefinition.getKey(),
                                                                                              fieldDefinition.getDisplayName(),
                                                                                              fieldDefinition.getGrouping()
                                                                                                  .getDisplayName(),
                                                                                              "selection",
                                                                                              "selectstring",
                                                                                              options );
        }
        // The checks run in this order, and the first match wins: number, then string, then ticket
        // owner text.
        if( isKanbanHighlightNumberField( fieldDefinition ) )
        {
            return new LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription( fieldDefinition.getKey(),
                                                                                               fieldDefinition.getDisplayName(),
                                                                                               fieldDefinition.getGrouping()
                                                                                                   .getDisplayName(),
                                                                                               "number",
                                                                                               getKanbanHighlightFieldIconKey( fieldDefinition ),
                                                                                               null );
        }
        if( isKanbanHighlightStringField( fieldDefinition ) )
        {
            return new LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription( fieldDefinition.getKey(),
                                                                                               fieldDefinition.getDisplayName(),
                                                                                               fieldDefinition.getGrouping()
                                                                                                   .getDisplayName(),
                                                                                               "string",
                                                                                               getKanbanHighlightFieldIconKey( fieldDefinition ),
                                                                                               null );
        }
        // Ticket owner fields that support text and match no other check are offered as strings
        // with the fixed icon "text".
        if( isKanbanHighlightTicketOwnerField( fieldDefinition ) )
        {
            return new LoadTicketViewSortSettingsResponseData.KanbanHighlightFieldDescription( fieldDefinition.getKey(),
                                                                                               fieldDefinition.getDisplayName(),
                                                                                               fieldDefinition.getGrouping()
                                                                                                   .getDisplayName(),
                                                                                               "string", "text",
                                                                                               null );
        }
        return null;
    }

    /**
     * Checks whether a select field is a single select field. Multi select fields are not offered as Kanban highlight
     * data source.
     *
     * @param editDefinition the select edit definition
     * @return {@code true} if the field can be used as single-value Kanban highlight data source
     */
    private boolean isKanbanHighlightSingleSelectField( FieldEditDefinition editDefinition )
    {
        String displayType = editDefinition.getDisplayType();
        // A null display type counts as single select.
        return !"selectmulti".equals( displayType ) && !"selectmultieditable".equals( displayType );
    }

    /**
     * Resolves the client icon key for one Kanban highlight field source from its display type or field type.
     *
     * @param fieldDefinition the field definition
     * @return the client icon key, or {@code null} if no dedicated icon can be resolved
     */
    private String getKanbanHighlightFieldIconKey( TicketFieldDefinition fieldDefinition )
    {
        FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
        String displayType = editDefinition == null ? null : editDefinition.getDisplayType();
        // A text area display type wins over any field type.
        if( "textarea".equals( displayType ) )
        {
            return "multilinetext";
        }

        if( fieldDefinition instanceof ConfigurableMandatoryField )
        {
            try
            {
                // The first matching type check wins. Field types not listed here fall through to
                // the text input check below.
                Object fieldType = ( (ConfigurableMandatoryField)fieldDefinition ).getField().getFieldType();
                if( fieldType instanceof FieldTypeCurrency )
                {
                    return "currency";
                }
                if( fieldType instanceof FieldTypeDouble )
                {
                    return "double";
                }
                if( fieldType instanceof FieldTypeInteger || fieldType instanceof FieldTypeRating )
                {
                    return "number";
                }
                if( fieldType instanceof FieldTypeString )
                {
                    return "text";
                }
            }
            catch( RuntimeException e )
            {
                // The field type cannot be resolved, no icon is available.
                return null;
            }
        }

        if( "textinput".equals( displayType ) )
        {
            return "text";
        }

        return null;
    }

    /**
     * Reads the selection options for one select field that can be used as Kanban highlight data source.
     *
     * @param fieldDefinition the field definition
     * @param editDefinition  the select edit definition of the field definition
     * @return the available Kanban highlight options, never {@code null}
     */
    private List<LoadTicketViewSortSettingsResponseData.KanbanHighlightOptionDescription> getKanbanHighlightSelectionOptions(
        TicketFieldDefinition fieldDefinition, SelectEditDefinition editDefinition )
    {
        ArrayList<LoadTicketViewSortSettingsResponseData.KanbanHighlightOptionDescription> result =
            new ArrayList<>();
        try
        {
            // Any exception while reading the options yields an empty list, which makes the caller
            // drop the field.
            SelectOptionResult optionResult = editDefinition.getSelectOptions( null, null, Integer.MAX_VALUE, 0 );
            if( optionResult == null || optionResult.getOptions() == null )
            {
                return result;
            }

            for( SelectOption option : optionResult.getOptions() )
            {
                // Header rows, disabled options and blank values are not offered as highlight
                // values.
                if( option == null || option.isHeader() || option.isDisabled() || option.getValue() == null
                    || option.getValue().trim().isEmpty() )
                {
                    continue;
                }
                result.add( new LoadTicketViewSortSettingsResponseData.KanbanHighlightOptionDescription(
                                                                                                        option.getValue(),
                                                                                                        option.getLabel(),
                                                                                                        getKanbanHighlightOptionIconUrl( fieldDefinition,
                                                                                                                                         option.getValue() ) ) );
            }
            return result;
        }
        catch( RuntimeException e )
        {
            return new ArrayList<>();
        }
    }

    /**
     * Resolves the icon URL of one selectable Kanban highlight value.
     *
     * @param fieldDefinition field definition
     * @param value           selectable field value
     * @return client icon URL, or {@code null} if no icon is available
     */
    private String getKanbanHighlightOptionIconUrl( TicketFieldDefinition fieldDefinition, String value )
    {
        try
        {
            // A URL is built only if the field gives an icon for this value at size 16. An
            // exception also yields null.
            if( fieldDefinition == null || fieldDefinition.getIconForValue( value, 16 ) == null )
            {
                return null;
            }

            // Only the value is URL-encoded (UTF-8); the field key is used as is. Example: value
            // "a b" gives "...&value=a+b".
            return "?method=ticketlist.ticketvalueicon&column=" + fieldDefinition.getKey() + "&value="
                + URLEncoder.encode( value, StandardCharsets.UTF_8 );
        }
        catch( RuntimeException e )
        {
            return null;
        }
    }

    /**
     * Checks whether a field stores a numeric value.
     *
     * @param fieldDefinition the field definition
     * @return {@code true} if numeric comparisons are supported for the field
     */
    private boolean isKanbanHighlightNumberField( TicketFieldDefinition fieldDefinition )
    {
        // Only ConfigurableMandatoryField exposes a field type here, so other fields are never
        // numeric. A failing lookup also counts as not numeric.
        if( !( fieldDefinition instanceof ConfigurableMandatoryField ) )
        {
            return false;
        }

        try
        {
            Object type = ( (ConfigurableMandatoryField)fieldDefinition ).getField().getFieldType();
            return type instanceof FieldTypeInteger || type instanceof FieldTypeDouble
                || type instanceof FieldTypeCurrency || type instanceof FieldTypeRating;
        }
        catch( RuntimeException e )
        {
            return false;
        }
    }

    /**
     * Checks whether a field supports the Kanban string comparison operators.
     *
     * <p>Text input and text area fields are supported. Other fields are supported only, if they are backed by a
     * string field type.</p>
     *
     * @param fieldDefinition the field definition
     * @return {@code true} if string comparisons are supported for the field
     */
    private boolean isKanbanHighlightStringField( TicketFieldDefinition fieldDefinition )
    {
        FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
        String displayType = editDefinition == null ? null : editDefinition.getDisplayType();
        // Text input and text area display types count as strings whatever the field type is.
        if( "textinput".equals( displayType ) || "textarea".equals( displayType ) )
        {
            return true;
        }

        if( !( fieldDefinition instanceof ConfigurableMandatoryField ) )
        {
            return false;
        }

        try
        {
            Object fieldType = ( (ConfigurableMandatoryField)fieldDefinition ).getField().getFieldType();
            return fieldType instanceof FieldTypeString;
        }
        catch( RuntimeException e )
        {
            return false;
        }
    }

    /**
     * Checks whether the field belongs to the ticket owner grouping and supports text.
     *
     * @param fieldDefinition the field definition
     * @return {@code true} if the field value should be handled as text
     */
    private boolean isKanbanHighlightTicketOwnerField( TicketFieldDefinition fieldDefinition )
    {
        return fieldDefinition.getGrouping() == TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER
            && fieldDefinition.supportsText();
    }

    /**
     * Extracts all Kanban sub view IDs from the view definitions.
     *
     * @param ticketViewDefinitions the view definitions
     * @return the set of Kanban view IDs
     */
    private HashSet<String> getKanbanViewIDs( List<TicketViewDefinition> ticketViewDefinitions )
    {
        HashSet<String> kanbanViewIDs = new HashSet<>();
        // A null list yields an empty set, so nothing is excluded as Kanban.
        if( ticketViewDefinitions == null )
        {
            return kanbanViewIDs;
        }

        for( TicketViewDefinition definition : ticketViewDefinitions )
        {
            if( definition instanceof CustomTicketViewDefinition customTicketViewDefinition
                && customTicketViewDefinition.isKanbanSubtype() )
            {
                kanbanViewIDs.add( definition.getID() );
            }
        }
        return kanbanViewIDs;
    }

    /**
     * Checks whether the client data describes a Kanban view, either by the view subtype {@code kanban} or by the
     * {@code kanbanType} subtype property.
     */
    private boolean isKanbanViewDescription( TicketViewDescription description )
    {
        if( description == null )
        {
            return false;
        }
        // A view counts as Kanban if either the subtype is "kanban" or the subtype properties
        // contain "kanbanType". Null properties count as not Kanban.
        if( "kanban".equals( description.getViewSubtype() ) )
        {
            return true;
        }
        return description.getSubtypeProperties() != null
            && description.getSubtypeProperties().containsKey( "kanbanType" );
    }

    /**
     * Adds a ticket view state as possible parent entry. New entries are inserted behind the entries of the same
     * group. This method calls itself for all children, so this will result into a flat list with all possible views.
     *
     * @param possibleParents to add the entry to
     * @param addedParentIDs for all parent views, which were already added
     * @param kanbanViewIDs for all Kanban views, which must not be used as parent possibilities
     * @param s state to add
     * @param level of the state to add
     */
    private void addViewStateAsPossibleParent( ArrayList<PossibleParent> possibleParents, HashSet<String> addedParentIDs,
                                               HashSet<String> kanbanViewIDs, TicketViewState s, int level )
    {
        // A state that is already listed or is a Kanban view is not added again. Its children are
        // still visited, since the recursion below runs either way.
        boolean addCurrentState = !addedParentIDs.contains( s.getID() ) && !kanbanViewIDs.contains( s.getID() );

        if( addCurrentState )
        {
            addedParentIDs.add( s.getID() );
            PossibleParent possibleEntry = new PossibleParent( s.getID(), s.getDisplayName(),
                                                               new LocalizedKey( s.getCategory().getKey(),
                                                                                 s.getCategory().getDisplayName() ),
                                                               s.getIconKey(), level );
            // Iterate all possible parents and group them. New Entries should be gathered around existing ones.
            int position = -1;
            boolean groupFound = false;
            for( int i = 0; i < possibleParents.size(); i++ )
            {
                PossibleParent existing = possibleParents.get( i );
                // Entries with a null key are stepped over. They neither start nor end a category
                // run.
                if( existing != null && possibleEntry != null
                    && existing.getKey() != null && possibleEntry.getKey() != null )
                {
                    if( existing.getKey().equals( possibleEntry.getKey() ) )
                    {
                        // Entry with the same key, insert directly behind it.
                        position = i + 1;
                        break;
                    }

                    if( !groupFound )
                    {
                        if( existing.getGrouping().getKey().equals( possibleEntry.getGrouping().getKey() ) )
                        {
                            groupFound = true;
                        }
                        continue;
                    }

                    if( existing.getGrouping().getKey().equals( possibleEntry.getGrouping().getKey() ) )
                    {
                        continue;
                    }

                    position = i;
                    break;
                }
            }

            if( position == -1 )
            {
                possibleParents.add( possibleEntry );
            }
            else
            {
                possibleParents.add( position, possibleEntry );
            }
        }

        // Children are added one level deeper after their parent. They are placed by the same
        // rule, so in the same category they end up at the end of its run.
        s.stream().forEach( c -> addViewStateAsPossibleParent( possibleParents, addedParentIDs, kanbanViewIDs, c, level + 1 ) );
    }

    /**
     * Build a set of member entries for the given groups, each with its parents and children
     *
     * @param groupsForUser the groups
     * @return set of member entries of the given groups
     */
    private Set<MemberEntry> fillFields( Set<UserGroupInfo> groupsForUser )
    {
        Set<MemberEntry> members = new HashSet<>();
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        // The parent-to-children map is built once and shared by all groups in the set.
        HashMap<GUID, List<GUID>> childTree = createParentToChildrenMap( groupManager );
        for( UserGroupInfo group : groupsForUser )
        {
            ArrayList<MemberParent> parents = getAncestors( groupManager, group );

            ArrayList<MemberChild> children = getChildren( childTree, group );
            MemberEntry memberEntry =
                MemberEntry.ofGuid( group.getID(), Type.group, group.getType().getName(), group.getDisplayName() );
            memberEntry.setParents( parents );
            memberEntry.setChildren( children );
            members.add( memberEntry );
        }
        return members;
    }

    /**
     * Find all parent groups of the given group
     *
     * @param groupManager to resolve the parents
     * @param group to find the parents
     * @return the parent ancestors, starting with the topmost
     */
    private ArrayList<MemberParent> getAncestors( UserGroupManager groupManager, UserGroupInfo group )
    {
        ArrayList<MemberParent> parents = new ArrayList<>();
        // Walks up the parent chain, inserting at index 0 so the topmost ancestor comes first.
        // Example: C under B under A gives [A, B]. The walk stops at the first parent that no
        // longer resolves.
        for( GUID parentID = group.getParentID(); parentID != null; )
        {
            UserGroupInfo parentGroup = groupManager.getGroup( parentID );
            if( parentGroup == null )
            {
                break;
            }
            parents.add( 0, new MemberParent( parentID, parentGroup.getDisplayName() ) );
            parentID = parentGroup.getParentID();
        }
        return parents;
    }

    /**
     * Build a map that provides for all parent GUIDs the children GUIDs. The Map is used as tree.
     *
     * @param groupManager to resolve the children
     * @return the map with parent as key and child GUIDs as values
     */
    private HashMap<GUID, List<GUID>> createParentToChildrenMap( UserGroupManager groupManager )
    {
        HashMap<GUID, List<GUID>> childTree = new HashMap<>();
        Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
        for( UserGroupInfo ugi : allGroups )
        {
            GUID parentID = ugi.getParentID();
            // Top-level groups have no parent, so they are never stored as a child of any key.
            if( parentID != null )
            {
                List<GUID> list = childTree.get( parentID );
                if( list == null )
                {
                    list = new ArrayList<>();
                    childTree.put( parentID, list );
                }
                list.add( ugi.getID() );
            }
        }
        return childTree;
    }

    /**
     * Find all descendants of the given group
     *
     * @param childTree the tree of children
     * @param group the group to find the children for
     * @return the children of the group, each with its own children
     */
    private ArrayList<MemberChild> getChildren( HashMap<GUID, List<GUID>> childTree, UserGroupInfo group )
    {
        ArrayList<MemberChild> children = new ArrayList<>();
        if( group != null )
        {
            // A null map is rebuilt here, so the method also works when called without a prebuilt
            // tree.
            if( childTree == null )
            {
                childTree = createParentToChildrenMap( UserGroupManager.getRecoveryEnabledInstance() );
            }
            List<GUID> childrenInTree = childTree.get( group.getID() );
            if( childrenInTree != null ) // we have child in the tree with this id
            {
                addChildren( childTree, children, childrenInTree );
            }
        }
        return children;
    }

    /**
     * @param childTree the tree of children
     * @param children the list which receives the resolved children
     * @param childrenInTree all the children of the current group
     */
    private void addChildren( HashMap<GUID, List<GUID>> childTree, ArrayList<MemberChild> children,
                              List<GUID> childrenInTree )
    {
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        for( GUID cid : childrenInTree )
        {
            UserGroupInfo group = manager.getGroup( cid );
            // A child ID that does not resolve is dropped together with its whole subtree.
            if( group != null )
            {
                MemberChild memberChild = new MemberChild( cid, group.getDisplayName() );
                children.add( memberChild );
                // Recurses, so each child carries its full descendant tree.
                memberChild.setChildren( getChildren( childTree, group ) );
            }
        }
    }

    /**
     * Keeps the order list's own entries and appends one visible entry for each view that has
     * none. Views added without a saved order therefore always end up last.
     */
    private void mergeOrder( List<TicketViewVisibility> order, List<TicketViewDefinition> views )
    {
        //remove views without id
        views.removeIf( v -> v.getID() == null );

        //convert the order list into a map to perform faster lookups
        Map<String, TicketViewVisibility> orderMap = new LinkedHashMap<>();
        // Only the first entry per ID is used for the lookup. The order list itself is left
        // unchanged.
        order.forEach( visibility -> orderMap.computeIfAbsent( visibility.getId(), id -> visibility ) );

        //add all views that are not listed inside the order to it
        List<TicketViewVisibility> additionals = views.stream()
            .filter( v -> !orderMap.containsKey( v.getID() ) )
            .map( v -> new TicketViewVisibility( v.getID(), true ) )
            .collect( Collectors.toList() );
        order.addAll( additionals );
    }
}

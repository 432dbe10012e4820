/*
 * Describes the ticket's resource field, whose value is the GUID of a resource group, for display,
 * editing, grouping and sorting. The edit definition decides when the field may be edited and
 * proposes a starting value. It turns a submitted JSON select option into the stored GUID, and
 * builds paged, path-sorted choice lists from a name search widened by the matches' active
 * ancestors and descendants. Icons come in two steps: getValueAsStringForIcon turns a ticket's
 * resource into an icon key, and getIconForValue maps that key to an image URL. Grouping and index
 * sorting label resources by the parent-chain name from the static getDisplayName.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinIndexIterator;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.GroupAvatar;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Field definition for ticket resource.
 *
 */
public class TicketFieldDefinitionResourceId extends AbstractTicketFieldDefinitionWithField<GUID>
{
    /**
     * Read on every availability check. For closed tickets that are not inquiries, any value other
     * than 2 makes the field unavailable.
     */
    private static final ConfigValue<Integer> CONTENT_CHANGEABLE = new ConfigValue<Integer>( HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED );

    /**
     * Registers the field under the resource GUID key, passing the two flags and the given
     * priority to the superclass, then makes it visible to end users.
     */
    public TicketFieldDefinitionResourceId( int prio )
    {
        super( Tickets.FIELD_RESOURCE_GUID, true, true, prio );
        setVisibility( TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        if( iconSize <= 16 )
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16.png" );
        if( iconSize <= 32 )
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16@2x.png" );
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16@3x.png" );
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public SelectEditDefinition getEditDefinition()
    {
        // Builds a new anonymous select editor on each call. Its methods read the current user,
        // settings and managers when they run rather than caching them.
        return new SelectEditDefinition( this )
        {

            @Override
            public String getEditHint( List<TicketVO> tickets )
            {
                // Only supporters get a hint; a missing account or a non-supporter yields null.
                if( UserManager.getInstance().getCurrentUserAccount() == null
                    || !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                    return null;
                if( tickets != null && !tickets.isEmpty() )
                {
                    // The first ticket that is neither an inquiry nor closed decides the result.
                    // That result is a hint naming the forward action if the user may run it, and
                    // otherwise null. If every ticket is an inquiry or closed, no hint is given.
                    for( TicketVO ticket : tickets )
                    {
                        if( !ticket.isInquiry() && !Status.isClosedStatus( ticket.getStatusID() ) )
                        {
                            var ticketActionChecker = TicketManager.getTicketActionChecker();
                            // 8 is the id of the forward action
                            if( ticketActionChecker.checkCurrentUserHasPermissionToExecuteAction( 8 ) )
                            {
                                ActionVO forward = ActionManager.getInstance().get( 8 );
                                // If no action is found for the id, the method falls through to
                                // null.
                                if( forward != null )
                                    return Tickets.MSG.getMsg( "hint.ressourceid", forward.getDisplayValue() );
                            }
                            return null;
                        }
                    }
                }
                return null;
            }

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                // The inherited permission check runs first; without it no other rule is
                // consulted.
                boolean currentUserHasPermission = super.isAvailable( tickets );
                if( !currentUserHasPermission )
                    return false;

                // With no tickets, only the inherited permission counts, so the dispatcher check
                // at the end is skipped as well.
                if( tickets == null || tickets.isEmpty() )
                    return true;

                // The action tied to changing this field is looked up once here and then checked
                // against each ticket below.
                ActionVO caReRes = ActionManager.getInstance().get( Tickets.FIELD_RESOURCE_GUID.getFieldChangeReaStepActionId() );

                for( TicketVO t : tickets )
                {
                    // Tickets that are not inquiries must be closed and the setting must be 2.
                    // Inquiries skip both tests but still face the action check. A single failing
                    // ticket makes the field unavailable for the whole selection.
                    if( !t.isInquiry() )
                    {
                        // open tickets can not be changed here
                        if( !Status.isClosedStatus( t.getStatusID() ) )
                            return false;
                        // feature is deactivated
                        if( CONTENT_CHANGEABLE.get().intValue() != 2 )
                            return false;
                    }

                    // A non-null error from the checker means the action cannot run on this
                    // ticket.
                    ActionCheckError a = TicketManager.getTicketActionChecker().checkAction( caReRes, t.getID() );
                    // if action is not installed or user is not allowed to execute the action, disable the button
                    if( a != null )
                        return false;
                }

                // only dispatchers are allowed to change the resource
                return HDUsersAndGroups.isDispatcher( UserManager.getInstance().getCurrentUserAccount() );
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                // The submitted value is the JSON of a SelectOption. A missing or empty entry
                // leaves ticketData untouched, so the field keeps its current value.
                String value = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( value ) )
                {
                    Json json = new Json();
                    SelectOption selectOption = json.fromJson( value, SelectOption.class );
                    String valueString = selectOption.getValue();
                    // An empty option value clears the resource. A non-empty value is parsed as a
                    // GUID and stored only when valueOf returns non-null.
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        GUID resourceId = GUID.valueOf( valueString );
                        if( resourceId != null )
                            ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceId );
                    }
                    else
                    {
                        ticketData.put( Tickets.FIELD_RESOURCE_GUID, null );
                    }
                }

            }

            @Override
            public void updateCurrentValue( @Nullable TicketVO ticket, @Nullable GUID ownerId, @Nonnull Map<String, String> values )
            {
                // Builds the starting value in rising priority: the field default, then the
                // owner's user-class default resource, then the default category's resource, and
                // finally the ticket's own resource. Each later source overwrites the earlier one
                // when it yields a group. For example, with both a class resource and a category
                // resource set and no ticket, the category's resource wins.
                GUID resourceId = Tickets.FIELD_RESOURCE_GUID.getDefaultValue();
                if( ownerId != null )
                {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerId );
                    if( userAccount != null )
                    {
                        Integer classId = userAccount.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
                        UserClassVO userClassVO = UserClassManager.getInstance().get( classId );
                        if( userClassVO != null )
                        {
                            int defaultAuthorisationResource = userClassVO.getDefaultAuthorisationResource();
                            // Resource ids of 0 or below are ignored, so the earlier value stays.
                            if( defaultAuthorisationResource > 0 )
                            {
                                // the default resource of the user class
                                UserGroupInfo resource = HDUsersAndGroups.getResource( defaultAuthorisationResource );
                                if( resource != null )
                                    resourceId = resource.getID();
                            }
                        }
                    }
                }
                CategoryManager.RESOURCE_TAKEOVER resourceTakeoverBehavior = CategoryManager.RESOURCE_TAKEOVER_SETTING.get();
                // Any takeover setting other than never lets the default category's resource
                // override the class default.
                if( resourceTakeoverBehavior != CategoryManager.RESOURCE_TAKEOVER.never )
                {
                    Integer categoryDefault = Tickets.FIELD_CATEGORY_ID.getDefaultValue();
                    if( categoryDefault != null )
                    {
                        CategoryVO categoryVO = CategoryManager.getInstance().get( categoryDefault );
                        if( categoryVO != null )
                        {
                            int defaultAuthorisationResource = categoryVO.getResourceID();
                            if( defaultAuthorisationResource > 0 )
                            {
                                UserGroupInfo resource = HDUsersAndGroups.getResource( defaultAuthorisationResource );
                                if( resource != null )
                                    resourceId = resource.getID();
                            }
                        }
                    }
                }
                // An existing ticket always wins, even when its resource is null; a null resource
                // then leads to the empty option below.
                if( ticket != null )
                {
                    resourceId = ticket.getResourceID();
                }

                SelectOption null_option = new SelectOption( null, "", "" );

                if( resourceId != null )
                {
                    // If no group is found for the id, execution falls through and the empty
                    // option is stored instead.
                    UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceId );
                    if( group != null )
                    {
                        // The current value is sent with level 0 and its full backslash path.
                        SelectOption option = createResourceOption( group, 0, getPath( resourceId, "" ) );
                        values.put( getFieldKey(), new Json().toJson( option ) );
                        return;
                    }
                }

                values.put( getFieldKey(), new Json().toJson( null_option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionResourceId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionResourceId.this.getDisplayName();
            }

            // Returns one page of resource options. It searches active resource groups by name and
            // adds the matches' active ancestors and descendants so the tree stays connected.
            // Everything is then sorted by path with the client locale's collator and sliced from
            // currentSize to currentSize plus chunkSize. The reported total counts the sorted
            // entries, not the empty option.
            @Override
            public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize, int currentSize )
            {
                if( searchTerm == null )
                    searchTerm = "";
                ArrayList<SelectOption> list = new ArrayList<SelectOption>();

                // check tickets
                boolean noneAuthorized = true;
                // The empty choice is offered only when no ticket is dispatched, so a null or
                // empty ticket list also gets it.
                if( tickets != null && !tickets.isEmpty() )
                {
                    for( TicketVO ticketVO : tickets )
                    {
                        if( ticketVO.isDispatched() )
                        {
                            noneAuthorized = false;
                            break;
                        }
                    }
                }

                // allow an empty selection
                if( noneAuthorized )
                {
                    list.add( new SelectOption( null, "", "" ) );
                }

                // search
                ArrayList<SearchExpression> boostedExpressions = new ArrayList<>();
                ArrayList<SearchExpression> expressions = new ArrayList<>();
                UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                // Restricts the search to active groups of the resource type.
                expressions.add(
                                 new SearchCondition( "grouptype",
                                                      SearchCondition.SearchTermOperator.Equals, HDUsersAndGroups.RESOURCE.getName() ) );
                expressions.add(
                                 new SearchCondition( "active",
                                                      SearchCondition.SearchTermOperator.Equals, "1" ) );
                IndexSearchEngine searchEngine = userGroupManager.getSearchEngine();
                // The term is prefixed with the groupname tag's display name, so it is matched
                // against group names. At most 500 hits are requested.
                SearchResult<GUID> searchResult = userGroupManager.search( searchEngine.getTag( "groupname" ).getDisplayName() + ":" + searchTerm,
                                                                           expressions, boostedExpressions, 500, null );
                // A partial result with no entries stops early, returning only the empty option
                // when it was added, with a total of 0.
                if( searchResult.isPartialResult() && searchResult.getEntries().isEmpty() )
                {
                    // return empty select option only
                    return new SelectOptionResult( 0, list );
                }

                // already known entry IDs
                HashSet<GUID> knownIds = new HashSet<>();
                // list of groups that represents the final result
                List<SearchResultEntry<GUID>> finalResult = new ArrayList<>();
                // method that adds entries to the final result while refusing already known entries
                Consumer<List<SearchResultEntry<GUID>>> fillFinalResultWithEntries = groupEntries -> {

                    // Shared by the direct hits and the ancestor/descendant hits, this appends
                    // entries in arrival order and skips any id already added, so each group
                    // appears once.
                    for( SearchResultEntry<GUID> entry : groupEntries )
                    {
                        if( knownIds.contains( entry.getId() ) )
                            continue;

                        knownIds.add( entry.getId() );
                        finalResult.add( entry );
                    }

                };
                // add all entries that are returned by this search
                fillFinalResultWithEntries.accept( searchResult.getEntries() );

                // get all matching groups
                Set<UserGroupInfo> matchingGroups = new HashSet<>();
                // Only hits whose group exists and is active seed the tree expansion.
                for( SearchResultEntry<GUID> singeResult : searchResult.getEntries() )
                {
                    UserGroupInfo group = userGroupManager.getGroup( singeResult.getId() );
                    if( group != null && group.isActive() )
                    {
                        matchingGroups.add( group );
                    }
                }

                // find ancestors for all matching groups
                // helper function that finds the ancestors of a given set of groups
                Function<Set<UserGroupInfo>, Set<UserGroupInfo>> findParentGroups = partialMatches -> {
                    // Maps each group to its active parent, skipping roots and missing or inactive
                    // parents. The set merges siblings that share a parent.
                    Set<UserGroupInfo> parents = new HashSet<>();
                    for( UserGroupInfo group : partialMatches )
                    {
                        GUID parentID = group.getParentID();
                        if( parentID == null )
                            continue;

                        UserGroupInfo parentGroup = userGroupManager.getGroup( parentID );
                        if( parentGroup != null && parentGroup.isActive() )
                            parents.add( parentGroup );
                    }
                    return parents;
                };
                // find all ancestor IDs by iterative calls
                Set<GUID> ancestorIDs = new HashSet<>();
                Set<UserGroupInfo> parents = findParentGroups.apply( matchingGroups );
                // Climbs one level per pass until no active parent remains. For a hit two levels
                // below an active root, the first pass adds its parent, the second adds the root,
                // and the third finds nothing and ends the loop.
                while( !parents.isEmpty() )
                {
                    for( UserGroupInfo parent : parents )
                    {
                        ancestorIDs.add( parent.getID() );
                    }
                    parents = findParentGroups.apply( parents );
                }

                // find descendant groups for all matching groups
                Set<GUID> descendantIDs = new HashSet<>();
                // Descendants are found by checking the matches against the full list of groups
                // from the manager.
                Set<UserGroupTreeUtils.DescendantGroups> allDescendantGroups = UserGroupTreeUtils.findDescendantGroups( matchingGroups, userGroupManager.getAllGroups(), false );
                for( UserGroupTreeUtils.DescendantGroups descendantGroups : allDescendantGroups )
                {
                    for( UserGroupInfo descendantGroup : descendantGroups.getDescendantGroups() )
                    {
                        descendantIDs.add( descendantGroup.getID() );
                    }
                }

                // combine ancestor and descendant group IDs to make a single search to get entries for all of them
                Set<GUID> ancestorAndDescendantIDs = new HashSet<>();
                ancestorAndDescendantIDs.addAll( ancestorIDs );
                ancestorAndDescendantIDs.addAll( descendantIDs );
                if( !ancestorAndDescendantIDs.isEmpty() )
                {
                    // The second search asks for exactly as many results as there are wanted ids.
                    int maxResults = ancestorAndDescendantIDs.size();
                    List<SearchExpression> searchExpressions = new ArrayList<>();
                    OrSearchExpression orExpression = new OrSearchExpression();

                    // Each group is matched by its numeric resource id rather than its GUID,
                    // through an OR of equality conditions.
                    ancestorAndDescendantIDs.forEach( groupID -> orExpression.add(
                                                                                   new SearchCondition( HDUsersAndGroups.RES_FIELD_ID.getKey(),
                                                                                                        SearchCondition.SearchTermOperator.Equals, String.valueOf( HDUsersAndGroups.getResourceId( groupID ) ) ) ) );
                    searchExpressions.add( orExpression );
                    List<SearchResultEntry<GUID>> ancestorAndDescendantEntries = userGroupManager.search( "", searchExpressions, Collections.emptyList(), maxResults, null )
                                                                                                 .getEntries();
                    fillFinalResultWithEntries.accept( ancestorAndDescendantEntries );
                }

                // set of all final results with their path
                HashMap<SearchResultEntry<GUID>, String> pathList = new HashMap<>();
                // Each entry's path, such as Company\Accounting, becomes its sort key and is
                // reused later as the option's path.
                for( SearchResultEntry<GUID> entry : finalResult )
                {
                    String path = getPath( entry.getId(), "" );
                    pathList.put( entry, path );
                }

                // Paths are compared with the collation rules of the client's locale.
                Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
                Comparator<String> comparator = ( s1, s2 ) -> collator.compare( s1, s2 );

                // sort the entries of the final result
                List<SearchResultEntry<GUID>> sortedFinalValue = pathList.entrySet()
                                                                         .stream()
                                                                         .sorted( Map.Entry.<SearchResultEntry<GUID>, String> comparingByValue( comparator ) )
                                                                         .map( Map.Entry::getKey )
                                                                         .collect( Collectors.toList() );

                // Paging works as follows: from is the number of entries already delivered, and to
                // is capped at the list size. For example, 120 entries with currentSize 100 and
                // chunkSize 50 give entries 100 to 119.
                int from = currentSize;
                int to = from + chunkSize;
                if( to > sortedFinalValue.size() )
                {
                    to = sortedFinalValue.size();
                }
                List<SearchResultEntry<GUID>> resourceIDList = sortedFinalValue.subList( from, to );
                for( SearchResultEntry<GUID> resource : resourceIDList )
                {
                    // Each option gets its depth from a walk up the parents, plus the path
                    // computed above.
                    UserGroupInfo resourceGroup = userGroupManager.getGroup( resource.getId() );
                    int level = getLevel( resourceGroup );
                    String path = pathList.get( resource );
                    list.add( createResourceOption( resourceGroup, level, path ) );
                }
                // The total is the size of the full sorted list, so the caller can tell whether
                // more pages exist.
                return new SelectOptionResult( sortedFinalValue.size(), list );
            }

            // The option's value is the group GUID as a string, shown with the display name, the
            // icon key, the indent level and the path. The two false flags are passed unchanged,
            // and the resource status text becomes the description.
            private SelectOption createResourceOption( UserGroupInfo resourceGroup, int level, String path )
            {
                SelectOption option = new SelectOption( resourceGroup.getID().toString(), resourceGroup.getDisplayName(),
                                                        HDUsersAndGroups.getResourceIconKeyWithAvatar( resourceGroup ), level, false, false, path );
                option.setDescription( resourceGroup.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT ) );
                return option;
            }

            // Counts parent links up to the root; a group under Company\Accounting gives 2. A
            // parent id with no group still counts and ends the walk. Unlike getPath, this does
            // not check whether parents are active.
            private int getLevel( UserGroupInfo resourceGroup )
            {
                int level = 0;
                GUID parentID = resourceGroup.getParentID();
                while( parentID != null )
                {
                    level++;
                    UserGroupInfo parentGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
                    if( parentGroup != null )
                        parentID = parentGroup.getParentID();
                    else
                        parentID = null;
                }
                return level;
            }

            // Builds the path recursively from the group upward, prepending each name with a
            // single backslash. For example, Tickets under Accounting under Company gives
            // Company\Accounting\Tickets. Recursion ends at a null parent or at a group listed as
            // its own parent. getParentId returns null for inactive or missing groups, which also
            // ends the chain.
            private String getPath( GUID id, String currentPath )
            {
                if( currentPath.isEmpty() )
                    currentPath = getName( id );
                else
                    currentPath = getName( id ) + "\\" + currentPath;

                GUID parent = getParentId( id );

                if( id.equals( parent ) )
                    return currentPath;

                if( parent != null )
                    currentPath = getPath( parent, currentPath );

                return currentPath;
            }

            // Yields a name only for groups that exist and are active; otherwise returns null.
            private String getName( GUID id )
            {
                UserGroupInfo userGroupInfo = UserGroupManager.getRecoveryEnabledInstance().getGroup( id );
                if( userGroupInfo != null && userGroupInfo.isActive() )
                    return userGroupInfo.getName();
                else
                    return null;
            }

            // Same active-group rule as getName, so an inactive ancestor stops getPath's climb.
            private GUID getParentId( GUID id )
            {
                UserGroupInfo userGroupInfo = UserGroupManager.getRecoveryEnabledInstance().getGroup( id );
                if( userGroupInfo != null && userGroupInfo.isActive() )
                    return userGroupInfo.getParentID();
                else
                    return null;
            }
        };
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // Tickets without a resource get no icon key.
        GUID resId = ticket.getResourceID();
        if( resId == null )
            return null;
        return getRessourceState( resId );
    }

    /**
     * Passes the looked-up group to HDUsersAndGroups for its icon key, which getIconForValue later
     * turns into a URL.
     */
    private String getRessourceState( GUID resId )
    {
        UserGroupInfo ressourceGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( resId );
        return HDUsersAndGroups.getResourceIconKeyWithAvatar( ressourceGroup );
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // A null or empty key has no icon.
        if( StringFunctions.isEmpty( valueAsString ) )
            return null;

        // An avatar: prefix carries a resource GUID. The group's avatar URL is returned when it
        // has one; otherwise the group's state key replaces the value and the mapping below
        // applies.
        if( valueAsString.startsWith( "avatar:" ) )
        {
            try
            {
                // A malformed GUID or an IOException from the avatar code lands in the catch. The
                // prefixed string then matches none of the keys below, so the result is null.
                GUID resourceID = GUID.valueOf( valueAsString.substring( "avatar:".length() ) );
                UserGroupInfo resourceGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceID );
                if( resourceGroup != null && GroupAvatar.hasAvatar( resourceGroup ) )
                {
                    //return avatar
                    return GroupAvatar.getAvatarURL( resourceGroup );
                }
                //return icon
                valueAsString = getRessourceState( resourceID );
            }
            catch( IllegalArgumentException | IOException e )
            {
                // ignore and fall back to the state icons
            }
        }
        // Maps the four known state keys to bundled images; any other key yields null.
        if( "deleted".equals( valueAsString ) )
            return getClass().getResource( "/com/inet/helpdesk/images/delete_16.gif" );
        if( "write".equals( valueAsString ) )
            return getClass().getResource( "/com/inet/helpdesk/images/resources_16.gif" );
        if( "read".equals( valueAsString ) )
            return getClass().getResource( "/com/inet/helpdesk/images/resources_read_16.gif" );
        if( "blocked".equals( valueAsString ) )
            return getClass().getResource( "/com/inet/helpdesk/images/resource_forign_16.gif" );

        return null;
    }

    /**
     * ByIDSortGroupInformation groups by the unique id of the resource.
     * The resource group is displayed with the path to the resource.
     */
    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Groups tickets by the raw resource GUID key. An empty key becomes the unset group with a
        // false flag and no icon. A set key gets its parent-chain display name, a true flag and
        // its state icon key.
        return new ByIDSortGroupInformation( Tickets.FIELD_RESOURCE_GUID.getKey(), ( key ) -> {

            if( StringFunctions.isEmpty( key ) )
            {
                String displayName = Tickets.MSG.getMsg( "value.unset" );
                return new SortGroup( displayName, false, null );
            }
            // An unknown id still forms a group, which getDisplayName labels with the deleted
            // message.
            GUID resID = GUID.valueOf( key );
            UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
            UserGroupInfo ressourceGroup = groupManager.getGroup( resID );

            // the ressource name must be built with the path
            String displayName = getDisplayName( ressourceGroup, groupManager );
            String iconKey = getRessourceState( resID );
            return new SortGroup( displayName, true, iconKey );
        } );
    }

    /**
     * The comparator of the resourceid must be a comparison with display value.
     * So that the position of the sub-resource is shown on the right group.
     * Example:
     * <ul>
     * <li> Company
     * <li> Company \ Accounting
     * <li> Company \ Accounting \ User and right <---- it is important when the subresource is added
     * <li> Company \ Accounting \ Tickets
     * <li> Company \ HelpDesk
     * </ul>
     */
    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Nulls sort first and case is ignored; the values compared come from the inherited
        // getDisplayValue.
        Comparator<String> stringComparater = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( a, b ) -> {
            String a_displayValue = getDisplayValue( a );
            String b_displayValue = getDisplayValue( b );
            return stringComparater.compare( a_displayValue, b_displayValue );
        };
    }

    /**
     * Prepends each ancestor's display name with " \ ", so Accounting under Company gives "Company
     * \ Accounting". A parent id with no group stops the walk and returns the path built so far. A
     * null group yields the deleted message. Unlike the editor's getPath, inactive parents are
     * included.
     */
    public static @Nonnull String getDisplayName( UserGroupInfo ressourceGroup, UserGroupManager groupManager )
    {
        String displayName = "";
        if( ressourceGroup != null )
        {
            displayName = ressourceGroup.getDisplayName();
            GUID parent = ressourceGroup.getParentID();
            while( parent != null )
            {
                UserGroupInfo parentRessource = groupManager.getGroup( parent );
                if( parentRessource == null )
                    return displayName;
                displayName = parentRessource.getDisplayName() + " \\ " + displayName;
                parent = parentRessource.getParentID();
            }
        }
        else
        {
            displayName = Tickets.MSG.getMsg( "value.deleted" );
        }
        return displayName;
    }

    @Override
    public @Nullable FieldSortedIteratorDefinition getSortedDefinition()
    {
        return new FieldSortedIteratorDefinition()
        {

            // Orders every resource group, deactivated ones included, by display path in
            // case-sensitive natural string order, reversed when descending. The GUID sets are
            // then passed in that order to JoinIndexIterator, together with the main ids and the
            // resourceid index of the sub engine.
            @Override
            public @Nonnull Iterator<Integer> getIterator( @Nonnull Set<Integer> mainIds, @Nonnull IndexSearchEngine<Integer> subEngine, boolean ascending )
            {
                TreeMap<String, Set<GUID>> orderMap;
                {
                    var comparator = ascending ? Comparator.<String> naturalOrder() : Comparator.<String> reverseOrder();
                    orderMap = new TreeMap<>( comparator );
                }
                UserGroupManager groupManager = UserGroupManager.getInstance();
                Set<UserGroupInfo> groups = groupManager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );
                for( UserGroupInfo group : groups )
                {
                    String displayValue = getDisplayName( group, groupManager );
                    orderMap.put( displayValue, Collections.singleton( group.getID() ) );
                }
                return new JoinIndexIterator<>( mainIds, subEngine, "resourceid", orderMap.values().iterator(), ascending );
            }

        };
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return FieldSettingsType.TYPE_SELECT;
    }

    @Override
    public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // An empty string maps to no resource.
        if( displayValue.isEmpty() )
            return null;

        // first try find the group by full name
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
        for( UserGroupInfo group : groups )
        {
            String fullDisplayName = HDUsersAndGroups.getResourceFullDisplayName( group );
            if( displayValue.equals( fullDisplayName ) )
                return group.getID();
        }

        // fallback: try if it is a guid that refers to an existing resource.
        try
        {
            // Falls back to reading the text as a GUID. Any exception from parsing or lookup is
            // swallowed and null is returned. The id is accepted only if its group exists and has
            // the resource type.
            GUID id = GUID.valueOf( displayValue );
            UserGroupInfo groupById = UserGroupManager.getInstance().getGroup( id );
            if( groupById != null && groupById.getType() == HDUsersAndGroups.RESOURCE )
                return id;
        }
        catch( Exception e )
        {
            // can't be used as guid
        }

        return null;
    }
}

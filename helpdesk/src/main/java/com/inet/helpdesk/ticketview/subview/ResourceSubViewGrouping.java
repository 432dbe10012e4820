/*
 * Groups tickets by resource and builds a tree of resource subviews for a user. getSubViews takes
 * resource IDs from the ticket search index: all indexed values when the user may read all
 * resources, otherwise the user's own resources plus those of tickets shared with them. Each live
 * resource becomes a SubResources node; children are then nested under parents and sorted by
 * display name. Each node holds the resource IDs it covers and the subset the user may read, which
 * patchSearchCommand and getConditionSupplier turn into resourceid search conditions, with shared
 * tickets granting access to the rest.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.image.GroupAvatar;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grouping option for the sub view support.
 * This grouping option groups the tickets by resources. The resources to show are determined based on the search index.
 */
public class ResourceSubViewGrouping extends SimpleSubViewGrouping
{
    /** Icon key for deleted or deactivated resources. */
    private static final String DELETED = "deleted";

    /** Icon key for resources with write access */
    private static final String WRITE = "write";

    /** Icon key for resources with read access */
    private static final String READ = "read";

    /** the only instance of this subview grouping class. */
    public static final ResourceSubViewGrouping INSTANCE = new ResourceSubViewGrouping();

    /**
     * Looks up a resource by GUID; the no-arg constructor uses UserGroupManager, while the other
     * constructor accepts any lookup function.
     */
    private final Function<GUID, UserGroupInfo> resourceManager;

    /**
     * Starts at 0 and changes only through incMetaDataVersion.
     */
    private int metaDataVersion;

    ResourceSubViewGrouping()
    {
        this( ( resID ) -> {
            return UserGroupManager.getInstance().getGroup( resID );
        } );
    }

    ResourceSubViewGrouping( Function<GUID, UserGroupInfo> resourceManager )
    {
        // Binds the grouping to the resourceid ticket field, the same key the search conditions
        // below filter on.
        super( "resourceid" );
        this.resourceManager = resourceManager;
    }

    /**
     * Control of the display of subtickets at node level is possible with this subview.
     *
     * @return true
     */
    @Override
    public boolean supportsHideSubnodeTickets()
    {
        return true;
    }

    /**
     * Return whether the user has the permission to read the tickets of all resources
     *
     * @param accountID account id
     * @return true if the user has read access to all resources
     */
    boolean getReadRight( GUID accountID )
    {
        // Only the read permission is checked here; the read-write permission is checked
        // separately in getSubViews. The grouping for the user's own resources overrides this to
        // return false.
        return SystemPermissionChecker.hasAnyPermission( accountID, new Permission[] { HdPermissions.TICKET_RESOURCES_READ } );
    }

    @Override
    public List<SubView<?>> getSubViews( @Nonnull TicketViewFactory parentView, @Nonnull GUID accountID, Locale locale,
            @Nonnull Set<Integer> ticketIDs, @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        // A resource node returns its prebuilt child list, so nested levels reuse the tree built
        // on the first call; a node without children returns null.
        if( parentView instanceof SubResources )
        {
            return ( ( SubResources )parentView ).getSubResources();
        }

        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        SearchTag searchTag = Tickets.FIELD_RESOURCE_GUID.getSearchTag();

        HashMap<GUID, SubResources> resourcesToShow = new HashMap<>();
        List<SubView<?>> canAccess = new ArrayList<>();

        // readRight chooses where the resource IDs come from, while writeRight only affects the
        // icon key.
        boolean readRight = getReadRight( accountID );
        boolean writeRight = SystemPermissionChecker.hasAnyPermission( accountID, new Permission[] { HdPermissions.TICKET_RESOURCES_READ_WRITE } );

        Iterator<ResourceX> resIds;
        if( readRight )
        {
            // easy access to the resources to show
            Iterator<String> valuesIterator = searchEngine.createValuesIterator( searchTag, true );
            // Adapts the index's string values to ResourceX, marking every resource as readable;
            // null values pass through as null and are skipped in the loop below.
            resIds = new Iterator<ResourceX>()
            {

                @Override
                public boolean hasNext()
                {
                    return valuesIterator.hasNext();
                }

                @Override
                public ResourceX next()
                {
                    String value = valuesIterator.next();
                    return value == null ? null : new ResourceX( GUID.valueOf( value ), true );
                }
            };
        }
        else
        {
            // 1. collect the resources that belongs to the user and should be shown
            // 2. collect the tickets that the user has additional access to
            // 3. collect the resources from these tickets and add it to the first list

            // 1.
            HashSet<GUID> resources = getResourceIDs( accountID );
            // The user's own resources count as readable; null IDs are dropped.
            Set<ResourceX> ids = resources.stream().filter( Objects::nonNull ).map( resourceId -> new ResourceX( resourceId, true ) ).collect( Collectors.toSet() );

            // 2.
            Set<Integer> ticketsWithAccess = searchContext.simpleSearch( searchEngine, new SearchCommand( locale,
                    new SearchExpression[] { expressionForTicketsWithAdditionalAccess( null, accountID ) } ) );

            // 3.
            Iterator<String> valuesAfterFilter = searchEngine.createValuesIterator( searchTag, null,
                    ( ticket ) -> ticketsWithAccess.contains( ticket ) );
            // Resources of shared tickets that the user does not own are added with readAccess
            // false. ResourceX has no equals, so one resource seen on several tickets can appear
            // more than once, but the map keyed by GUID below keeps one node per resource.
            valuesAfterFilter.forEachRemaining( ( r ) ->
            {
                if( r != null && !resources.contains( GUID.valueOf( r ) ) )
                {
                    ids.add( new ResourceX( GUID.valueOf( r ), false ) );
                }
            } );
            resIds = ids.iterator();
        }

        String iconKey;
        while( resIds.hasNext() )
        {
            ResourceX r = resIds.next();
            if( r == null )
            {
                continue;
            }
            GUID resId = r.id;
            UserGroupInfo res = resourceManager.apply( resId );
            // Resources the lookup no longer finds, or that have no display name, get no node.
            if( res == null )
            {
                continue;
            }

            iconKey = getIconKey( res, writeRight, accountID );
            String displayName = res.getDisplayName();
            if( displayName == null )
            {
                continue;
            }
            String statusText = res.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT );
            // The node starts with its own ID in allIds, and in resourcesWithAccess only when
            // readAccess is true.
            SubResources resource = new SubResources( parentView, resId, displayName, statusText, iconKey, r.readAccess );
            resourcesToShow.put( resId, resource );
        }

        // build Resource hierarchy
        for( Map.Entry<GUID, SubResources> e : new HashMap<>( resourcesToShow ).entrySet() )
        {
            // Iterates over a copy because missing parents are put into resourcesToShow during the
            // loop; parents added that way are not visited, so their own parents are not resolved.
            GUID resId = e.getKey();
            SubResources childResource = e.getValue();
            UserGroupInfo res = resourceManager.apply( resId );
            GUID parentId;
            // A failed lookup here is treated like a top-level resource.
            if( res != null )
            {
                parentId = res.getParentID();
            }
            else
            {
                // resource was deleted
                parentId = null;
            }
            if( parentId == null )
            { // is it a top-level resource
                canAccess.add( childResource );
            }
            else
            {
                // If the parent already has a node, the child is attached only to it and not to
                // the top-level list.
                SubResources parentResource = resourcesToShow.get( parentId );
                if( parentResource == null )
                {
                    // A parent not collected above gets a node with readAccess false, so its own
                    // tickets are not counted as readable.
                    UserGroupInfo parentRes = resourceManager.apply( parentId );
                    String dispalyName = parentRes == null ? null : parentRes.getDisplayName();
                    // A parent that no longer resolves or has no display name leaves the child at
                    // top level.
                    if( dispalyName == null )
                    { // it is a deleted resource
                        canAccess.add( childResource );
                        continue;
                    }
                    iconKey = getIconKey( parentRes, writeRight, accountID );
                    String statusText = parentRes.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT );
                    parentResource = new SubResources( parentView, parentId, dispalyName, statusText, iconKey, false );
                    // Without the read-all permission the added parent starts with an empty
                    // allIds, so its search covers only the children attached next, not the
                    // parent's own tickets.
                    if( !readRight )
                    {
                        parentResource.allIds.clear();
                    }
                    // Registered so that sibling children find this parent and attach to the same
                    // node.
                    resourcesToShow.put( parentId, parentResource );
                    // its is possible that the parent resource is not a toplevel resource,
                    // but as long as no read right is seen there is no need to follow resource structure
                    canAccess.add( parentResource );
                }
                // When subnode tickets are hidden the child is only listed under the parent and
                // its ID is not added to the parent's search sets.
                parentResource.addSubResource( resId, childResource, parentView.isHideSubnodeTickets() );
            }
        }

        // Sorting uses the collator for the thread's client locale, not the locale argument.
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        Comparator<TicketViewDefinition> comp = ( a, b ) -> collator.compare( a.getDisplayName(), b.getDisplayName() );
        canAccess.sort( comp );
        // Each element of canAccess is a SubResources; only the lists directly under top-level
        // nodes are sorted here, deeper child lists are returned as built.
        for( TicketViewFactory subview : canAccess )
        {
            List<SubView<?>> subResources = ( (SubResources)subview ).getSubResources();
            if( subResources != null )
            {
                subResources.sort( comp );
            }
        }
        return canAccess;
    }

    private SearchExpression expressionForResourceNode( boolean hasReadRight, Set<GUID> resourceWithAccess,
            Set<GUID> allResourcesOfThisNode, GUID accountID )
    {
        // A plain IN over all the node's resources, returned as is when the user may read every
        // resource or every resource of the node is readable.
        SearchCondition searchCondition = new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, allResourcesOfThisNode );
        if( hasReadRight )
        {
            // the resource list has read right, the expression is only for this list
            return searchCondition;
        }

        // Only the node's own resources with access; the caller's set may also hold others.
        Set<GUID> resourcesOfThisNodeWithAccess = new HashSet<>( allResourcesOfThisNode );
        resourcesOfThisNodeWithAccess.retainAll( resourceWithAccess );
        // Copies before removing so the caller's set stays unchanged; what remains are the node's
        // resources the user cannot read.
        allResourcesOfThisNode = new HashSet<>( allResourcesOfThisNode );
        allResourcesOfThisNode.removeAll( resourceWithAccess );
        // Example: node {A, B, C} with access {A, D} gives readable part {A} and rest {B, C}, so
        // the result is resourceid IN {A} OR tickets shared with the user within {B, C}.
        if( !allResourcesOfThisNode.isEmpty() )
        {
            // find tickets not in any resource the supporter has access to
            OrSearchExpression orSearchExpression = new OrSearchExpression();
            orSearchExpression.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resourcesOfThisNodeWithAccess ) );
            orSearchExpression.add( expressionForTicketsWithAdditionalAccess( allResourcesOfThisNode, accountID ) );
            return orSearchExpression;
        }
        // Reached when every resource of the node is readable.
        return searchCondition;
    }

    /**
     * Get a ticket search expression for tickets that were shared with the user, optionally limited to the given resources.
     * If the user is no supporter the returned condition matches no ticket.
     *
     * @param resourcesOfCurrentView the resources to limit the tickets to, or null for no limit
     * @param accountId the UUID of the user
     * @return the filter expression
     */
    protected SearchExpression expressionForTicketsWithAdditionalAccess( @Nullable Set<GUID> resourcesOfCurrentView, GUID accountId )
    {
        // Shared tickets count only for supporters; for anyone else, or a null account, the
        // fallback condition on a status ID of Integer.MIN_VALUE is returned.
        if( accountId != null && HDUsersAndGroups.isSupporter( UserManager.getInstance().getUserAccount( accountId ) ) )
        {
            SearchExpression accessGrantedToMe = SharedWithMeTicketViewDefinition.getSharedTickets( accountId, false );
            if( resourcesOfCurrentView == null )
            {
                return accessGrantedToMe;
            }
            // With a resource limit a ticket must lie in one of those resources and also be shared
            // with the user.
            AndSearchExpression expression = new AndSearchExpression();
            expression.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resourcesOfCurrentView ) );
            expression.add( accessGrantedToMe );
            return expression;
        }
        return new SearchCondition( Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchCondition.SearchTermOperator.Equals, Integer.valueOf( Integer.MIN_VALUE ) );
    }

    /**
     * Get the icon key for a resource
     *
     * @param res the resource
     * @param writeRight write-access
     * @param accountID the account id of the user
     * @return the icon key
     */
    @Nonnull
    private static String getIconKey( UserGroupInfo res, boolean writeRight, @Nonnull GUID accountID )
    {
        // Null and deactivated resources both get the deleted key.
        if( res == null )
        {
            return DELETED;
        }
        if( !res.isActive() )
        {
            return DELETED;
        }
        // The global read-write permission or write permission in this resource gives the write
        // key; in both branches an avatar, if the resource has one, replaces the plain key.
        if( writeRight )
        {
            return getAvatarIconKey( res, WRITE );
        }
        else if( HDUsersAndGroups.hasWritePermissionInResource( accountID, res ) )
        {
            return getAvatarIconKey( res, WRITE );
        }
        else
        {
            return getAvatarIconKey( res, READ );
        }
    }

    private static String getAvatarIconKey( UserGroupInfo resource, String fallback )
    {
        // The avatar key carries the resource GUID after the 7-character prefix "avatar:", which
        // getIconURL strips again.
        return GroupAvatar.hasAvatar( resource ) ? "avatar:"+resource.getID() : fallback;
    }

    @Override
    public void patchSearchCommand( Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID,
            @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        // id is the filter ID of a SubResources node, which returns itself from getFilterID.
        SubResources node = (SubResources)id;
        AndSearchExpression expressions = command.getSearchExpression();

        // Equal sets mean every resource of the node is readable, so a plain resourceid filter is
        // enough.
        if( node.allIds.equals( node.resourcesWithAccess ) )
        {
            // the user has access to all resources of this node
            HashSet<GUID> allIds = new HashSet<>( node.allIds );
            // Existing resourceid conditions are merged: StartsWith ones are removed, and IN ones
            // stay but also narrow the node's IDs; for example node {A, B} with an existing IN {B,
            // C} adds IN {B}.
            for( Iterator<SearchExpression> it = expressions.iterator(); it.hasNext(); )
            {
                SearchExpression expr = it.next();
                if( expr.getType() == SearchExpression.Type.Condition )
                {
                    SearchCondition cond = ( (SearchCondition)expr );
                    if( "resourceid".equals( cond.getLeftOperand() ) )
                    {
                        switch( cond.getOperator() )
                        {
                            case StartsWith :
                                it.remove();
                                break;
                            case IN :
                                allIds.retainAll( ( (Collection<GUID>)cond.getRightOperand() ) );
                                break;
                            default :
                                break;
                        }
                    }
                }
            }
            expressions.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, allIds ) );
        }
        else
        {
            // Otherwise the node's readable and unreadable resources are split, and shared tickets
            // give access to the unreadable part.
            expressions.add( expressionForResourceNode( false, node.resourcesWithAccess, node.allIds, accountID ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nullable Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID, boolean hideSubnodeTickets )
    {
        // The ID is parsed once, when the supplier is created.
        GUID resourceId = GUID.valueOf( subID );
        return () ->
        {
            // The account, permission and group structure are read each time the supplier runs,
            // not when it is created.
            GUID accountID = UserManager.getInstance().getCurrentUserAccountID();

            HashSet<GUID> resources = new HashSet<>();
            resources.add( resourceId );

            UserGroupManager manager = UserGroupManager.getInstance();
            UserGroupInfo root = manager.getGroup( resourceId );
            if( root != null )
            {
                // Child resources are added only for a top-level resource whose subnode tickets
                // are not hidden; deeper resources cover just themselves.
                boolean isRootNode = root.getParentID() == null;
                boolean readRight = getReadRight( accountID );
                HashSet<GUID> allResourcesOfThisNode = new HashSet<>( resources );
                if( isRootNode && !hideSubnodeTickets )
                {
                    for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
                    {
                        if( resourceId.equals( group.getParentID() ) )
                        {
                            // add all child resources
                            allResourcesOfThisNode.add( group.getID() );
                        }
                    }
                }

                // resources is rebuilt as the readable set: the resource itself and its direct
                // children when the user is a member of them, plus every direct child without
                // members.
                resources.clear();
                for( UserGroupInfo group : manager.getGroupsForUserIncludingDeactivated( accountID ) )
                {
                    if( group.getType() == HDUsersAndGroups.RESOURCE )
                    {
                        if( resourceId.equals( group.getID() ) )
                        {
                            resources.add( resourceId );
                        }
                        if( resourceId.equals( group.getParentID() ) )
                        {
                            resources.add( group.getID() );
                        }
                    }
                }
                for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
                {
                    if( !group.hasMembers() && resourceId.equals( group.getParentID() ) )
                    {
                        resources.add( group.getID() );
                    }
                }

                // With read right the IN over allResourcesOfThisNode is returned; otherwise the
                // readable set decides which part needs shared-ticket access.
                return expressionForResourceNode( readRight, resources, allResourcesOfThisNode, accountID );
            }
            else
            {
                // An unknown resource still filters on its own ID.
                return new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resources );
            }
        };
    }

    @Override
    public URL getIconURL( String iconKey, int size )
    {
        // A null key gives the generic resources icon.
        if( iconKey == null )
        {
            return HelpDeskServer.class.getResource( "images/resources_16.gif" );
        }

        // The avatar uses the recovery-enabled group manager; an unknown resource, an unparsable
        // GUID or an IOException falls through to the switch, where the avatar key reaches the
        // default case and gets the delete icon.
        if( iconKey.startsWith( "avatar:" ) )
        {
            try
            {
                GUID resourceID = GUID.valueOf( iconKey.substring( 7 ) );
                UserGroupInfo resource = UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceID );
                if( resource != null )
                {
                    return GroupAvatar.getAvatarURL( resource );
                }
            }
            catch( IllegalArgumentException | IOException e )
            {
                // fallback outside
            }
        }

        String fileName;
        // The deleted key and any unknown key map to the delete image.
        switch( iconKey )
        {
            case READ :
            {
                fileName = "resources_read";
                break;
            }
            case WRITE :
            {
                fileName = "resources";
                break;
            }
            default :
            {
                fileName = "delete";
                break;
            }
        }
        return getClass().getResource( "/com/inet/helpdesk/images/"+fileName+"_16.gif" );
    }

    /**
     * @param accountID The account ID
     *
     * @return the resources of the user and their child resources without members
     */
    public static @Nonnull HashSet<GUID> getResourceIDs( @Nonnull GUID accountID )
    {
        // Accepts every group.
        return getResourceIDs( accountID, group -> true );
    }

    /**
     * @param accountID The account ID
     * @param filter the predicate to filter the user groups
     * @return the resources of the user and their child resources without members
     */
    public static HashSet<GUID> getResourceIDs( @Nonnull GUID accountID, @Nonnull Predicate<UserGroupInfo> filter )
    {
        HashSet<GUID> resources = new HashSet<>();
        UserGroupManager manager = UserGroupManager.getInstance();

        // First pass: resource groups the user is a member of and that pass the filter.
        for( UserGroupInfo group : manager.getGroupsForUserIncludingDeactivated( accountID ) )
        {
            if( group.getType() == HDUsersAndGroups.RESOURCE && filter.test( group ) )
            {
                resources.add( group.getID() );
            }
        }
        // Second pass: resources without members whose parent is already in the set when they are
        // visited and that pass the filter.
        for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
        {
            if( !group.hasMembers() && resources.contains( group.getParentID() ) && filter.test( group ) )
            {
                resources.add( group.getID() );
            }
        }
        return resources;
    }

    /**
     * Get a version number of the metadata.
     *
     * @return the version number of the metadata.
     */
    @Override
    public int getMetaDataVersion()
    {
        return metaDataVersion;
    }

    /**
     * Increase the version number of the metadata.
     */
    public void incMetaDataVersion()
    {
        metaDataVersion++;
    }

    /**
     * A resource node in the tree; it also serves as its own filter ID for patchSearchCommand.
     */
    private static class SubResources extends SubView<GUID>
    {
        /**
         * allIds holds the resource IDs whose tickets the node covers; resourcesWithAccess is
         * their readable subset, and patchSearchCommand compares the two.
         */
        @Nonnull
        private final HashSet<GUID> allIds = new HashSet<>();

        private final HashSet<GUID> resourcesWithAccess = new HashSet<>();

        /**
         * Null until the first child is attached; getSubViews returns this list for nested levels.
         */
        private List<SubView<?>> subViews;

        public SubResources( @Nonnull TicketViewFactory parent, @Nonnull GUID resId, String displayName,
                String description, String iconKey, boolean readAccessToResource )
        {
            // The grouping passed is always INSTANCE, the plain resource grouping, even for nodes
            // built by a subclass; getSubViewGrouping returns the same.
            super( parent, INSTANCE, resId, displayName, description, iconKey );
            allIds.add( resId );
            if( readAccessToResource )
            {
                resourcesWithAccess.add( resId );
            }
        }

        @Override
        public SubViewGroupingDefinition getSubViewGrouping()
        {
            return ResourceSubViewGrouping.INSTANCE;
        }

        /**
         * @return The SubResources object itself, so that the search can be patched with its collected resource IDs.
         *
         * @see com.inet.helpdesk.core.ticketview.TicketViewFactory#getFilterID()
         */
        @Override
        public Object getFilterID()
        {
            return this;
        }

        private void addSubResource( GUID resId, SubResources view, boolean isHideSubnodeTickets )
        {
            if( subViews == null )
            {
                subViews = new ArrayList<>();
            }
            subViews.add( view );
            if( !isHideSubnodeTickets )
            {
                allIds.add( resId );
                // The child's ID counts as readable only if the child node itself was marked
                // readable.
                if( view.resourcesWithAccess.contains( resId ) )
                {
                    resourcesWithAccess.add( resId );
                }
            }
        }

        public @Nullable List<SubView<?>> getSubResources()
        {
            return subViews;
        }
    }

    // tuple for the resource list
    private static class ResourceX
    {
        /**
         * readAccess is true for resources from the index under the read-all permission and for
         * the user's own resources, and false for those reached only through shared tickets.
         */
        private GUID id;

        private boolean readAccess;

        public ResourceX( @Nonnull GUID id, boolean readAccess )
        {
            this.id = id;
            this.readAccess = readAccess;
        }
    }
}

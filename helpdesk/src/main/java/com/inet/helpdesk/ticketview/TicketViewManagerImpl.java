/*
 * Keeps one TicketViewTree per pair of user account and locale in the clients map, creates each
 * tree lazily for the current user, and passes client registrations, ticket list state and
 * listeners on to that tree. Custom view definitions are stored as JSON, either in a user field of
 * one account or, when they carry user groups, in TicketViewDefGlobalCache. After a definition or
 * visibility change, the affected trees rebuild their factories through notifyTreeChanges. The
 * first registerTicketViews call schedules one background search listener that forwards
 * bundle-slave changes to every tree. Access to the map and to isInit is synchronized on the map
 * itself, and most notifiers copy the trees under that lock and call them outside it.
 */
package com.inet.helpdesk.ticketview;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.core.ticketview.ViewUpdateListener;
import com.inet.helpdesk.core.ticketview.kanban.KanbanVisibleContents;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketViewManagerImpl implements TicketViewManager
{
    /**
     * A configuration value read from the client start option; besides converting the stored
     * integer to a Boolean, it rebuilds the factories of every cached tree when the converted
     * value changes while the plugin manager is in state INIT.
     */
    public static final ConfigValue<Boolean> OPTION_HIDE_REMINDER = new ConfigValue<Boolean>(HDConfigKeys.CLIENT_START_OPTION)
    {
        @Override
        protected void setValue(String strValue) throws IllegalArgumentException
        {
            // The old value is read before super.setValue so that a new option string with the
            // same tested bit, which converts to an equal Boolean, triggers no rebuild.
            Boolean oldValue = get();
            super.setValue(strValue);
            Boolean newValue = get();
            if (!Objects.equals( oldValue, newValue))
            {
                // Outside state INIT a change is stored but no tree is notified;
                // TicketViewManager.getInstance() is cast to this class, so the rebuild works only
                // when this implementation is the registered one.
                if (ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT)
                {
                    ((TicketViewManagerImpl)TicketViewManager.getInstance()).notifyAllTreeChanges();
                }
            }
        }

        @Override
        protected Boolean convert(String strValue) throws IllegalArgumentException
        {
            // The parent converts the string to an Integer, which the cast then requires; the
            // result is true only when every bit of 0x20000000 is set, for example 0x20000001
            // gives true and 0x00000001 gives false.
            Object options = super.convert(strValue);
            return (((Integer)options).intValue() & 0x20000000) == 0x20000000;
        }
    };

    /**
     * Extension lookup of all registered SubViewGroupingDefinition instances;
     * getSubViewGroupingDefinitions copies its list before filtering it per user.
     */
    private static final DynamicExtension<SubViewGroupingDefinition> GROUPING_DEFINITIONS = new DynamicExtension<>( SubViewGroupingDefinition.class);

    /**
     * Trees keyed by account and locale; the map also serves as the lock for isInit and every read
     * or write of the map, and a tree leaves it when removeClient reports true or when its account
     * no longer exists.
     */
    private final Map<TreeKey,TicketViewTree> clients;

    /**
     * One coordinator handed to every tree created here, so searches can be shared between trees.
     */
    private final SharedTicketViewSearchCoordinator searchCoordinator;

    /**
     * Set once and never reset; it is read first without the lock for a fast path and checked
     * again under the clients lock, so only one caller schedules the listener in init.
     */
    private boolean isInit;

    /**
     * Key of a tree, one tree per account and locale.
     */
    private static final class TreeKey
    {
        /**
         * Account of the tree; notifyTreeChanges(GUID) matches trees by this field alone, across
         * all locales.
         */
        private final GUID accountID;

        /**
         * Locale taken from the request thread, so the same account in two languages gets two
         * separate trees.
         */
        private final Locale locale;

        private TreeKey( GUID accountID, Locale locale )
        {
            super();
            this.accountID = accountID;
            this.locale = locale;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields that equals compares, so keys built from equal account
            // and locale find the same map entry.
            return Objects.hash( accountID, locale );
        }

        @Override
        public boolean equals( Object obj )
        {
            if (this == obj)
                return true;
            if (!(obj instanceof TreeKey))
                return false;
            TreeKey other = (TreeKey)obj;
            // Two keys are equal only when both the account ID and the locale are equal.
            return accountID.equals( other.accountID ) && locale.equals( other.locale );
        }
    }

    public TicketViewManagerImpl()
    {
        this.clients = new HashMap<>();
        // The constructor does no registration; the bundle-slave listener is added by init on the
        // first registerTicketViews call.
        this.searchCoordinator = new SharedTicketViewSearchCoordinator();
    }

    /**
     * Registers the listener for bundle slave changes once.
     */
    private void init()
    {
        // Fast path for every call after the first, without taking the lock.
        if (isInit)
        {
            return;
        }
        synchronized (clients)
        {
            if (isInit)
            {
                return;
            }
            // The flag is set under the lock before the background task runs, so a second caller
            // that arrives meanwhile returns at once instead of adding a second listener.
            isInit = true;
        }
        // push init to background
        ForkJoinPool.commonPool().execute( () -> {
            // Runs in the common fork-join pool, so the registering request does not wait for the
            // search engine; until the task has run, bundle-slave changes reach no tree.
            IndexSearchEngine<Integer> eng = TicketManager.getReader().getSearchEngine();
            // Matches every ticket whose bundle-slave tag equals SearchTagBundleSlave.TRUE, so any
            // change in that result set fires onPossibleChange.
            SearchCommand command = new SearchCommand( "bundleslave", SearchCondition.SearchTermOperator.Equals, SearchTagBundleSlave.TRUE );
            eng.addSearchResultListener( new SearchResultListener<Integer>( command, false )
            {
                @Override
                protected void onPossibleChange()
                {
                    // Unlike the notify methods below, this iterates the live map while holding
                    // the clients lock, so every tree callback runs under that lock.
                    synchronized (clients)
                    {
                        for (TicketViewTree tree : clients.values())
                        {
                            tree.onPossibleChange();
                        }
                    }
                }
            } );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Collection<TicketViewState> registerTicketViews(@Nonnull String clientID)
    {
        // init comes first so the very first registration also schedules the bundle-slave
        // listener.
        init();
        // Creates the tree for the current account and locale if needed, then returns the view
        // states of that tree for this client.
        return findViewsForCurrentUser( clientID ).getStates( clientID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterTicketViews(@Nonnull String clientID)
    {
        // A client ID alone does not tell which key it belongs to, so every tree is asked; the
        // iterator's remove is used because the map is changed while it is walked.
        synchronized (clients)
        {
            Iterator<TicketViewTree> it = clients.values().iterator();
            while (it.hasNext())
            {
                TicketViewTree tree = it.next();
                if (tree.removeClient( clientID ))
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addViewUpdateListener(String clientID, ViewUpdateListener viewUpdateListener)
    {
        // Goes through findViewsForCurrentUser, so this also creates the tree when the user has
        // none yet for the thread locale.
        findViewsForCurrentUser( clientID ).putViewUpdateListener( clientID, viewUpdateListener );
    }

    /**
     * Retrieves the {@link TicketViewTree} object associated with the current user.
     * If the <tt>TicketViewTree</tt> has not been created yet, it is initialized and stored in the <tt>clients</tt>
     * map for future use.
     *
     * @param clientID
     *            the unique identifier of the client requesting the views
     * @return the {@link TicketViewTree} for the current user
     * @throws AccessDeniedException
     *             if no current user is found
     */
    private TicketViewTree findViewsForCurrentUser(@Nonnull String clientID) throws IllegalStateException
    {
        // Throws AccessDeniedException when no user is bound to the thread, so none of the client
        // methods that use this method work without a logged-in user.
        UserManager userManager = UserManager.getInstance();
        GUID accountID = userManager.getCurrentUserAccountID();
        if (accountID == null)
        {
            throw new AccessDeniedException();
        }
        Locale locale = ClientLocale.getThreadLocale();
        TreeKey key = new TreeKey( accountID, locale );
        TicketViewTree tree;
        // Lookup and creation happen under one lock, so two concurrent requests for the same
        // account and locale end up with the same tree; the factories are also loaded while the
        // lock is held.
        synchronized (clients)
        {
            tree = clients.get( key );
            if (tree == null)
            {
                // The new tree shares searchCoordinator with all other trees.
                tree = new TicketViewTree( accountID, locale, searchCoordinator );
                UserAccount userAccount = userManager.getUserAccount( accountID );
                // Factories combine group, personal and plugin views; visibilities fall back to
                // defaults as described in getViewVisibilities.
                tree.setFactories( getViewFactories( tree, userAccount ), getViewVisibilities( userAccount ) );
                // A listener that does nothing is put under the creating client ID, so the new
                // tree already knows this client before a real listener is supplied through
                // addViewUpdateListener.
                tree.putViewUpdateListener( clientID, new ViewUpdateListener()
                {
                    @Override
                    public void viewStructureChanged(Collection<TicketViewState> ticketViewStates)
                    {
                        // nothing to do
                    }

                    @Override
                    public void viewContentChanged(TicketViewState ticketViewState)
                    {
                        // nothing to do
                    }
                } );
                clients.put( key, tree );
            }
        }
        return tree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerTicketList(@Nonnull String clientID, TicketListUpdateListener updateListener,
                                   TicketListState state)
    {
        // Also creates the tree when missing; the tree stores the listener and list state for this
        // client.
        findViewsForCurrentUser( clientID ).registerTicketList( clientID, updateListener, state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterTicketList(String clientID)
    {
        // Like every call through findViewsForCurrentUser, this creates a tree for the current
        // account and locale if none exists.
        findViewsForCurrentUser( clientID ).unregisterTicketList( clientID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTicketListState(String clientID, TicketListState state)
    {
        // Forwards the new list state of this client to the tree of the current user and thread
        // locale.
        findViewsForCurrentUser( clientID ).setTicketListState( clientID, state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Predicate<Integer> getTicketCondition(@Nonnull String clientID, boolean viewEditor)
    {
        // The account is read without a null check here; findViewsForCurrentUser on the next line
        // throws AccessDeniedException when there is no current user.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        TicketViewTree tree = findViewsForCurrentUser( clientID );
        BaseTicketListChangeMonitor changeMonitor = tree.getChangeMonitor( clientID );
        SearchCommand command;
        // For the view editor the search starts empty, so only the resource restriction added
        // below can narrow the result.
        if (viewEditor )
        {
            command = new SearchCommand();
        }
        else
        if (changeMonitor instanceof TicketListChangeMonitor)
        {
            // The monitor's command is cloned so that dropping phrase expressions affects only
            // this suggestion search and not the monitored ticket list.
            command = ((TicketListChangeMonitor)changeMonitor).getSearchCommand().clone();

            // the suggestions should be for the content of the list, so phrase search should not be used
            Iterator<SearchExpression> it = command.getSearchExpression().iterator();
            while (it.hasNext())
            {
                SearchExpression searchExpression = it.next();
                // Phrase expressions are removed, so for a list searched with "printer prio:1" the
                // suggestions keep only the non-phrase part of the condition.
                if (searchExpression.getType() == SearchExpression.Type.Phrase)
                {
                    it.remove();
                }
            }
        }
        else
        {
            // Any other monitor type, or no monitor for this client, yields a predicate that
            // rejects every ticket.
            return t -> false;
        }

        // remove all tickets not visible for the current user
        command.setID( new SearchID( "suggestions" + clientID ) );
        // Users holding TICKET_RESOURCES_READ see all tickets, so no extra condition is added for
        // them.
        if (!SystemPermissionChecker.hasAnyPermission( userAccount, HdPermissions.TICKET_RESOURCES_READ ) )
        {
            // restrict to the resources of the user
            GUID accountID = userAccount.getID();
            // Resource IDs of the current user as resolved by ResourceSubViewGrouping.
            HashSet<GUID> resources = ResourceSubViewGrouping.getResourceIDs(accountID);
            // An empty resource set falls back to tickets owned by the user, because an IN
            // condition over no values would match nothing.
            if (resources.size() == 0)
            {
                // with no resources, the owner is used:
                command.getSearchExpression().add( new SearchCondition("ownerid", SearchCondition.SearchTermOperator.Equals, accountID.toString()) );
            }
            else
            {
                // With resources, tickets of any of those resources qualify, for example resources
                // {R1, R2} keep tickets whose resourceid is R1 or R2.
                command.getSearchExpression().add( new SearchCondition("resourceid", SearchCondition.SearchTermOperator.IN, resources) );
            }
        }

        // An empty command skips the search entirely; this happens for the view editor when the
        // user may read all resources.
        if (command.getSearchExpression().size() == 0)
        {
            return IndexSearchEngine.MATCH_ALL;
        }
        // The search runs once here, so the returned predicate tests a snapshot of IDs and does
        // not follow later ticket changes.
        Set<Integer> ticketIDs = TicketManager.getReader().getSearchEngine().simpleSearch( command );

        // An empty result is mapped to the engine's MATCH_NONE constant instead of a lambda over
        // an empty set.
        return ticketIDs.isEmpty() ? IndexSearchEngine.MATCH_NONE : id -> ticketIDs.contains( id );
    }

    /**
     * @param userAccount
     *            the {@link UserAccount} whose views are checked
     * @return all factories for the current user
     */
    private List<TicketViewFactory> getViewFactories(TicketViewTree tree, @Nonnull UserAccount userAccount)
    {
        // Order of the list is group views, then the user's own views, then all plugin views; the
        // plugin views come from the plugin manager without any visibility filter here.
        List<TicketViewFactory> result = new ArrayList<>();
        // add the global views of the groups of the current user
        GUID accountID = tree.getAccountID();
        UserGroupManager groupManager = UserGroupManager.getInstance();
        // Group membership is resolved from the tree's account, not from the passed account, so
        // both must refer to the same user.
        Set<UserGroupInfo> groups = groupManager.getGroupsForUser( accountID );
        // Adds the global views of the user's groups to the result for this tree.
        TicketViewDefGlobalCache.addViewsForGroups( groups, result, tree );

        // add the views of the current user
        addViewDefinitions( loadViewsOfUser( userAccount ), result, tree );

        // add all internal views
        result.addAll( ServerPluginManager.getInstance().get( TicketViewFactory.class ) );
        // The list is handed to tree.setFactories by the callers.
        return result;
    }

    /**
     * Load the views of the given user account.
     *
     * @param userAccount
     *            the given user
     * @return the views of the given user
     */
    private static ArrayList<CustomTicketViewDefinition> loadViewsOfUser(UserAccount userAccount)
    {
        // The field TICKET_VIEW_USERFIELD holds a JSON array of definitions; an empty or missing
        // value gives an empty list.
        String viewStr = userAccount.getValue( TICKET_VIEW_USERFIELD );
        if (!StringFunctions.isEmpty( viewStr ))
        {
            try
            {
                // Each call parses a fresh list, which putView and removeViewLocal modify and then
                // write back with saveToUser.
                return (ArrayList<CustomTicketViewDefinition>)new Json().fromJson( viewStr,
                                                                                   new JsonParameterizedType( ArrayList.class,
                                                                                                              CustomTicketViewDefinition.class ),
                                                                                   new HashMap<>() );
            }
            catch (JsonException ex)
            {
                // A field that cannot be parsed is logged and treated like an empty one, so the
                // user then has no personal views.
                HDLogger.error( ex );
            }
        }
        return new ArrayList<CustomTicketViewDefinition>();
    }

    /**
     * Save the views into the given user account.
     *
     * @param accountID
     *            the given user
     * @param data
     *            the views of the given user
     */
    private static void saveToUser(GUID accountID, ArrayList<CustomTicketViewDefinition> data)
    {
        // The whole list is serialized and written as the new field value, replacing the previous
        // content; only this one field is put into the update.
        MutableUserData userData = new MutableUserData();
        userData.put( TICKET_VIEW_USERFIELD, new Json().toJson( data ) );
        UserManager.getInstance().updateUserData( accountID, userData );
    }

    /**
     * Add the given view definitions into the given list.
     *
     * @param views
     *            the views to add
     * @param result
     *            the list of view
     */
    private static void addViewDefinitions(List<CustomTicketViewDefinition> views,
                                    @Nonnull
                                    List<TicketViewFactory> result,
                                    TicketViewTree tree)
    {
        // The scope makes the tree's account current while the factories are built, so grouping
        // lookups inside CustomTicketViewFactory are evaluated for that user; try-with-resources
        // closes it even if a factory throws.
        try (UserAccountScope scope = UserAccountScope.create( tree.getAccountID() ))
        {
            for (CustomTicketViewDefinition viewDef : views)
            {
                CustomTicketViewFactory factory = new CustomTicketViewFactory( viewDef, tree );
                String subViewGroupingKey = viewDef.getSubViewGroupingKey();
                if (subViewGroupingKey != null)
                {
                    // A view that names a grouping key the factory cannot resolve is left out,
                    // while views without a grouping key are always added.
                    if (factory.getSubViewGrouping() == null)
                    {
                        // grouping not available, skip the view
                        continue;
                    }
                }
                result.add( factory );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TicketViewDefinition> getViewDefinitions()
    {
        // The current account is used without a null check, so this method expects a logged-in
        // user.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        GUID accountID = userAccount.getID();
        // With TEMPLATE_DEFINITION the user sees every global and standard view, with no
        // visibility filtering.
        boolean showAll = SystemPermissionChecker.hasAnyPermission( userAccount, HdPermissions.TEMPLATE_DEFINITION );

        // The plugin views are filtered in place below, with no copy made first.
        List<TicketViewFactory> standardViews = ServerPluginManager.getInstance().get( TicketViewFactory.class );
        if (!showAll)
        {
            // check user visibility of standard views
            IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
            Iterator<TicketViewFactory> it = standardViews.iterator();
            while (it.hasNext())
            {
                TicketViewFactory factory = it.next();
                // A factory that builds no search command for this account and locale counts as
                // invisible to the user and is dropped.
                if (factory.createSearchCommand( accountID, ClientLocale.getThreadLocale(), engine ) == null)
                {
                    it.remove();
                }
            }
        }
        ArrayList<TicketViewDefinition> result = new ArrayList<>();
        // add the views of the current user
        result.addAll( loadViewsOfUser( userAccount ) );

        // add the global views of the groups of the current user
        List<CustomTicketViewDefinition> gloableViews = TicketViewDefGlobalCache.getViews();
        // For TEMPLATE_DEFINITION holders every global view is listed, regardless of groups,
        // grouping or parent.
        if (showAll)
        {
            result.addAll( gloableViews );
        }
        else
        {
            // check all groups of the user
            ArrayList<CustomTicketViewDefinition> checkParentLater = new ArrayList<>();
            // The grouping definitions already filtered for the current user, used to hide global
            // views whose grouping the user cannot use.
            List<SubViewGroupingDefinition> grouping = getSubViewGroupingDefinitions();
            // The groups of the current user; a global view restricted to groups is kept only if
            // one of these IDs appears in its group list.
            Set<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() );
            Iterator<CustomTicketViewDefinition> it = gloableViews.iterator();
            while (it.hasNext())
            {
                CustomTicketViewDefinition view = it.next();
                List<String> groups = view.getUserGroups();
                // A view without a group list is not restricted by groups and goes on to the next
                // checks.
                if (groups != null)
                {
                    // check for user
                    if (!userGroups.stream().anyMatch( g -> groups.contains( g.getID().toString() ) ))
                    {
                        continue;
                    }
                }
                // check for grouping
                String groupingKey = view.getSubViewGroupingKey();
                // A grouping key that is not among the user's visible groupings hides the view.
                if (groupingKey != null)
                {
                    if (!grouping.stream().anyMatch( g -> groupingKey.equals( g.getKey() ) ))
                    {
                        continue;
                    }
                }
                // check for parent
                String parentID = view.getParentID();
                // A parent that is one of the remaining standard views is accepted immediately;
                // any other parent is checked once all global views have been processed.
                if (parentID != null)
                {
                    // parent is not a standard view, check it after all global views
                    if (!standardViews.stream().anyMatch( f -> f.getID().equals( parentID ) ))
                    {
                        // Deferred because its parent may be a global view that is only added
                        // later in this same loop.
                        checkParentLater.add( view );
                        continue;
                    }
                }
                result.add( view );
            }
            // add the view only if the base of its parent ID is already in the result
            for (CustomTicketViewDefinition view : checkParentLater)
            {
                // Only the part before the first dot is compared, for example parent "v7.open" is
                // checked as "v7"; a parent without a dot, or starting with a dot, is never added.
                String parentID = view.getParentID();
                int idx = parentID.indexOf( '.' );
                if (idx > 0)
                {
                    String pID = parentID.substring( 0, idx );
                    // The match is against views already in the result, meaning personal views and
                    // accepted global views; standard views are appended only after this loop.
                    if (result.stream().anyMatch( f -> f.getID().equals( pID ) ))
                    {
                        result.add( view );
                    }
                }
            }
        }

        // Standard views go last, after all filtering of personal and global views.
        result.addAll( standardViews );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CustomTicketViewDefinition createCustomView( @Nonnull String id, @Nullable String parentId, @Nullable String displayName,
                                                        @Nullable String description, String phrase, String subViewGroupingKey,
                                                        boolean tokenizeGroupingValues, boolean hideSubnodeTickets,
                                                        @Nullable List<String> userGroups, byte[] icondata,
                                                        GUID originalCreator )
    {
        // Delegates to the full overload with no view subtype and no subtype properties.
        return createCustomView( id, parentId, displayName, description, phrase, subViewGroupingKey,
                tokenizeGroupingValues, hideSubnodeTickets, userGroups, icondata, originalCreator, null, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CustomTicketViewDefinition createCustomView(@Nonnull String id, @Nullable String parentId,
                                                       @Nullable String displayName, @Nullable String description,
                                                       String phrase, String subViewGroupingKey,
                                                       boolean tokenizeGroupingValues, boolean hideSubnodeTickets,
                                                       @Nullable List<String> userGroups, byte[] icondata,
                                                       GUID originalCreator, @Nullable String viewSubtype,
                                                       @Nullable Map<String, String> subtypeProperties )
    {
        // A current user is needed to find the cached tree and to build the search command below.
        UserManager userManager = UserManager.getInstance();
        GUID accountID = userManager.getCurrentUserAccountID();
        if (accountID == null)
        {
            // no current user
            throw new AccessDeniedException();
        }

        // calculate the new phrase and parent from the given parameters
        HashSet<String> knownIds = new HashSet<>();
        // The set starts with the new view's own ID, so a parent chain that leads back to it is
        // detected as a cycle.
        knownIds.add( id );

        TicketViewTree tree;
        // read tree from cache, we should have the view and no need to create it
        synchronized (clients)
        {
            // The tree is only read from the cache, not created, because the user is expected to
            // have registered views before editing them.
            tree = clients.get( new TreeKey( accountID, ClientLocale.getThreadLocale() ) );
        }
        if (parentId != null)
        {
            // The parent's factory decides the path: a custom parent is merged into the new view,
            // while any other parent has its chain walked to detect cycles.
            TicketViewSearchCommandFactory parentFactory = tree.getTicketViewSearchFactory( parentId );
            if (!(parentFactory instanceof CustomTicketViewFactory))
            {
                String pId = parentId;
                // Walks the chain upward: for parent "a.b", first "a.b" and then "a" are recorded,
                // and a custom "a" continues with its own parent; the walk ends at a custom view
                // without a parent, or at a non-custom ID without a dot.
                while (true)
                {
                    int idx = pId.indexOf( "." );
                    if (idx > 0)
                    {
                        knownIds.add( pId );
                        pId = pId.substring( 0, idx );
                    }
                    // Reaching an ID already seen means the chain closes on itself, for example
                    // the new view "v1" placed below a view whose ancestor is "v1".
                    if (knownIds.contains( pId ))
                    {
                        // parent of parents already connects to this
                        CustomTicketViewDefinition customDef = new CustomTicketViewDefinition( id, parentId, displayName,
                                                                                               description, phrase,
                                                                                               subViewGroupingKey,
                                                                                               tokenizeGroupingValues,
                                                                                               hideSubnodeTickets,
                                                                                               userGroups, icondata,
                                                                                               originalCreator,
                                                                                               viewSubtype,
                                                                                               subtypeProperties );
                        // The definition is built only to obtain its display name for the error
                        // message; nothing is stored.
                        throw new ClientMessageException( Tickets.MSG.getMsg( "view.error.circle",
                                                                              customDef.getDisplayName() ) );
                    }
                    knownIds.add( pId );
                    // The factory is looked up by the shortened or inherited ID so the next pass
                    // can tell whether to follow a custom parent or stop.
                    parentFactory = tree.getTicketViewSearchFactory( pId );
                    if (parentFactory instanceof CustomTicketViewFactory)
                    {
                        CustomTicketViewFactory customFactory = (CustomTicketViewFactory)parentFactory;
                        CustomTicketViewDefinition customDef = customFactory.getCustomView();
                        // A custom ancestor redirects the walk to its own parent, so the search
                        // continues through nested custom views.
                        pId = customDef.getParentID();
                        if (pId == null)
                        {
                            break;
                        }
                    }
                    else if (pId.indexOf( "." ) < 0)
                    {
                        // A non-custom ID without a dot is a root, so the chain has no cycle.
                        break;
                    }
                }
            }
            else
            {
                // A custom parent is not kept as parent; its phrase is merged into the new view
                // and the view is attached to the parent's own parent.
                knownIds.add( parentId );
                // parent can be changed here
                CustomTicketViewFactory customFactory = (CustomTicketViewFactory)parentFactory;
                CustomTicketViewDefinition customDef = customFactory.getCustomView();
                if (StringFunctions.isEmpty( phrase ))
                {
                    // With no own phrase the parent phrase is taken unchanged; otherwise the two
                    // are joined with a space, for example "status:open" and "prio:1" give
                    // "status:open prio:1".
                    phrase = customDef.getSearchPhrase();
                }
                else
                {
                    phrase = customDef.getSearchPhrase() + " " + phrase;
                }
                // The new view takes over the parent's parent, so the custom parent is no longer
                // part of its chain.
                parentId = customDef.getParentID();
                if (parentId != null)
                {
                    if (knownIds.contains( parentId ))
                    {
                        parentId = null; // parent connects to own child and would corrupt the stack, so ignore it here!
                    }
                }
            }
        }

        // Built from the possibly merged phrase and the possibly replaced parent ID.
        CustomTicketViewDefinition customDef = new CustomTicketViewDefinition( id, parentId, displayName, description,
                                                                               phrase, subViewGroupingKey,
                                                                               tokenizeGroupingValues,
                                                                               hideSubnodeTickets, userGroups, icondata,
                                                                               originalCreator, viewSubtype,
                                                                               subtypeProperties );
        CustomTicketViewFactory customFactory = new CustomTicketViewFactory( customDef, tree );
        // A throwaway factory builds the search command for the current user and thread locale;
        // the command is not used, and the definition is returned without being stored, which
        // putView does.
        customFactory.createSearchCommand( accountID, ClientLocale.getThreadLocale(),
                                           TicketManager.getReader().getSearchEngine() );
        return customDef;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putView( @Nonnull CustomTicketViewDefinition view )
    {
        // Kanban views need a supporter; other users get an IllegalStateException before anything
        // is changed.
        if (view.isKanbanSubtype() && !HDUsersAndGroups.isSupporter())
        {
            throw new IllegalStateException( "Only a supporter can add a kanban view" );
        }
        // Validation runs before any store or cache is touched.
        KanbanVisibleContents.validateForSave( view );

        String id = view.getID();
        // A view without user groups is personal: any global copy with the same ID is removed
        // first, so the ID exists in one place only.
        if (view.getUserGroups() == null)
        {
            //user views
            TicketViewDefGlobalCache.removeView( id );
            UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
            // Without a current user nothing is saved, although the global copy has already been
            // removed by then.
            if (userAccount == null)
            {
                // no current user
                return;
            }
            GUID accountID = userAccount.getID();
            UserAccount creatorAccount = null;
            if (view.getOriginalCreator() != null)
            {
                creatorAccount = UserManager.getInstance().getUserAccount( view.getOriginalCreator() );
            }

            // When a different, existing account created the view, the view is stored in that
            // creator's field and the creator's trees are rebuilt; otherwise it goes to the
            // current user.
            if (view.getOriginalCreator() != null && !view.getOriginalCreator().equals( accountID ) && creatorAccount != null)
            {
                ArrayList<CustomTicketViewDefinition> list = loadViewsOfUser( creatorAccount );
                // An entry with the same ID is removed first so that adding the view replaces it
                // rather than duplicating it; both callbacks do nothing.
                TicketViewDefGlobalCache.removeFromList( list, id, () -> {
                    // do nothing
                }, () -> {
                    // do nothing
                } );
                list.add( view );
                saveToUser( creatorAccount.getID(), list );
                // Only the trees of that creator are rebuilt; the current user's trees are not
                // touched here.
                notifyTreeChanges(creatorAccount.getID());
            }
            else
            {
                ArrayList<CustomTicketViewDefinition> list = loadViewsOfUser( userAccount );
                TicketViewDefGlobalCache.removeFromList( list, id, () -> {
                    // do nothing
                }, () -> {
                    // do nothing
                } );
                list.add( view );
                saveToUser( accountID, list );
                // Rebuilds every tree of the current account across all locales.
                notifyTreeChanges(accountID);
            }
        }
        else
        {
            //global views
            removeViewLocal( id );

            // A view with user groups is global; any personal copy of the current user is removed
            // just before, so the ID is stored once.
            TicketViewDefGlobalCache.putView( view );
            // Global views may concern every user, so every cached tree rebuilds its factories.
            notifyAllTreeChanges();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeView(String id)
    {
        // A global view is tried first; only if no global view has this ID is the current user's
        // personal list searched.
        if (TicketViewDefGlobalCache.removeView( id ))
        {
            notifyAllTreeChanges();
            return true;
        }
        return removeViewLocal( id );
    }

    /**
     * Returns true only when the current user's stored list contained the ID, in which case the
     * shortened list is saved and that user's trees rebuilt.
     */
    private boolean removeViewLocal(String id)
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount == null)
        {
            // no current user
            return false;
        }
        ArrayList<CustomTicketViewDefinition> list = loadViewsOfUser( userAccount );

        // Both callbacks do nothing; only the boolean result decides whether to save.
        if (TicketViewDefGlobalCache.removeFromList( list, id, () -> {
            // do nothing
        }, () -> {
            // do nothing
        } ))
        {
            GUID accountID = userAccount.getID();
            saveToUser( accountID, list );
            notifyTreeChanges(accountID);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setViewVisibilities( List<TicketViewVisibility> list )
    {
        // The given list replaces the stored visibility JSON of the current user as a whole.
        MutableUserData userData = new MutableUserData();
        userData.put( TICKET_VIEW_VISIBILITY, new Json().toJson( list ) );
        UserManager manager = UserManager.getInstance();
        GUID accountID = manager.getCurrentUserAccountID();
        manager.updateUserData( accountID, userData);
        // Rebuilds the trees of this account so they pick up the new visibilities.
        notifyTreeChanges(accountID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TicketViewVisibility> getViewVisibilities()
    {
        // Uses the current thread's account; the private overload requires a non-null account.
        return getViewVisibilities( UserManager.getInstance().getCurrentUserAccount() );
    }

    /**
     * Get the TicketViewVisibility list of the given user account.
     * @param userAccount the given account
     *
     * @return list of {@link TicketViewVisibility}
     */
    private List<TicketViewVisibility> getViewVisibilities(@Nonnull UserAccount userAccount )
    {
        // Sources in order: the user's own field, then the configured default for that field, then
        // the visibilities from the global view cache.
        List<TicketViewVisibility> vis;
        String viewStr = userAccount.getValue( TICKET_VIEW_VISIBILITY );
        if (!StringFunctions.isEmpty( viewStr ))
        {
            // A parse failure is not caught here, unlike in loadViewsOfUser.
            vis = new Json().fromJson( viewStr,
                                               new JsonParameterizedType( ArrayList.class,
                                                                          TicketViewVisibility.class ) );
        }
        else
        {
            String viewStrDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField( TICKET_VIEW_VISIBILITY );
            if (!StringFunctions.isEmpty( viewStrDefault ))
            {
                vis = new Json().fromJson( viewStrDefault,
                                                   new JsonParameterizedType( ArrayList.class,
                                                                              TicketViewVisibility.class ) );
            }
            else
            {
                vis = TicketViewDefGlobalCache.getViewVisibilities();
            }
        }
        return vis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<SubViewGroupingDefinition> getSubViewGroupingDefinitions()
    {
        // Copied into a new list so that removing entries below does not change the registered
        // extension list.
        List<SubViewGroupingDefinition> result = new ArrayList<>( GROUPING_DEFINITIONS.get() );

        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // Groupings are shown only for ticket fields the current user can see.
        List<String> visibleFields = Tickets.getFieldIdsVisibleForUser();
        Iterator<SubViewGroupingDefinition> it = result.iterator();
        while (it.hasNext())
        {
            SubViewGroupingDefinition view = it.next();
            // A grouping whose related field is not visible to the user is removed without further
            // checks.
            if (!visibleFields.contains( view.getRelatedFieldKey() ))
            {
                // do not show groupings of invisible fields
                it.remove();
                continue;
            }
            if (view instanceof ResourceSubViewGrouping)
            {
                boolean readRight = SystemPermissionChecker.hasAnyPermission( userAccount,
                                                                              HdPermissions.TICKET_RESOURCES_READ );

                // The resource grouping needs either the resource read permission or at least one
                // own resource; otherwise it would produce no usable nodes for this user.
                if (!readRight && ResourceSubViewGrouping.getResourceIDs( userAccount.getID() ).isEmpty())
                {
                    it.remove();
                }
            }
        }
        return result;
    }

    @Override
    public void notifyKanbanBoardDataChanged( @Nonnull String viewId )
    {
        // The trees are copied under the lock and notified outside it, so tree callbacks do not
        // block other users of the map.
        ArrayList<TicketViewTree> list;
        synchronized (clients)
        {
            list = new ArrayList<>(clients.values());
        }
        for (TicketViewTree tree : list)
        {
            tree.notifyKanbanBoardDataChanged( viewId );
        }
    }

    @Override
    public void notifyKanbanViewTicketsChanged( @Nonnull String viewId )
    {
        // Same snapshot pattern as above: the lock is held only while copying the trees.
        ArrayList<TicketViewTree> list;
        synchronized (clients)
        {
            list = new ArrayList<>(clients.values());
        }
        for (TicketViewTree tree : list)
        {
            tree.notifyKanbanViewTicketsChanged( viewId );
        }
    }

    /**
     * Notify all trees about a possible change of the given grouping.
     * @param grouping the grouping that may have changed
     */
    void notifyAllOnPossibleChange( SubViewGroupingDefinition grouping )
    {
        // Called for one grouping; each tree decides from the grouping whether its views are
        // affected.
        ArrayList<TicketViewTree> list;
        synchronized (clients)
        {
            list = new ArrayList<>( clients.values() );
        }
        for (TicketViewTree tree : list)
        {
            tree.onPossibleChange( grouping );
        }
    }

    /**
     * Notify all trees about changes, normally called on global view changes.
     */
    void notifyAllTreeChanges()
    {
        // Snapshot of all trees, each rebuilt in turn outside the lock; a tree unregistered after
        // the copy is still rebuilt once.
        ArrayList<TicketViewTree> list;
        synchronized (clients)
        {
            list = new ArrayList<>( clients.values() );
        }
        for (TicketViewTree tree : list)
        {
            notifyTreeChanges( tree );
        }
    }

    /**
     * Notify the trees of the given user about changes, normally called on user field changes (for example visibility).
     * @param accountID the user account ID of which the trees are needed
     */
    void notifyTreeChanges(GUID accountID)
    {
        // Collects every tree of the account regardless of locale, since view definitions and
        // visibilities are stored per account.
        List<TicketViewTree> trees = new ArrayList<TicketViewTree>();
        synchronized (clients)
        {
            for (Map.Entry<TreeKey, TicketViewTree> entry : clients.entrySet())
            {
                if(entry.getKey().accountID.equals( accountID ))
                {
                    trees.add(entry.getValue());
                }
            }
        }

        for (TicketViewTree tree : trees )
        {
            notifyTreeChanges( tree );
        }
    }

    private void notifyTreeChanges( TicketViewTree tree )
    {
        // Factories are reloaded from the stored definitions and visibilities, so a tree reflects
        // the latest saved state after this call.
        UserAccount userAccount = UserManager.getInstance().getUserAccount( tree.getAccountID() );
        if (userAccount == null)
        {
            // An account that no longer exists has its tree removed from the map and emptied, so
            // its clients see no views.
            synchronized (clients)
            {
                // Removal compares by identity, because the key of this tree is not at hand here.
                clients.values().removeIf( candidate -> candidate == tree );
                tree.setFactories( Collections.emptyList(), Collections.emptyList() );
            }
            return;
        }
        // The rebuild runs outside the lock except for the map removal above.
        List<TicketViewFactory> factories = getViewFactories( tree, userAccount );
        tree.setFactories( factories, getViewVisibilities( userAccount ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertToBunIdsIfNeeded( @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine, @Nonnull Set<Integer> aufIDs,
                                         GUID accountID )
    {
        // Changes aufIDs in place; without a slave info engine the set stays as it is.
        if (slaveInfoEngine != null)
        {
            // Finds the slave entries among the given ticket IDs; IDs that are not bundle slaves
            // produce no entry and are left unchanged.
            Set<SlaveInfo> result = slaveInfoEngine.simpleSearch( new SearchCommand( "aufid",
                                                                                     SearchCondition.SearchTermOperator.IN, aufIDs ) );
            if (result.size() > 0)
            {
                // Users with TICKET_RESOURCES_READ or DISPATCHER may have every slave replaced, so
                // their resource set is not loaded.
                boolean all = SystemPermissionChecker.hasAnyPermission( accountID, HdPermissions.TICKET_RESOURCES_READ,
                                                                        HdPermissions.DISPATCHER );
                Set<GUID> resources = all ? Collections.emptySet() : ResourceSubViewGrouping.getResourceIDs( accountID );
                for (SlaveInfo info : result)
                {
                    // A slave is replaced when the user has full rights, owns it, or holds its
                    // resource; for example aufIDs {5, 9} with slave 5 in bundle 2 and owned by
                    // the user become {9, 2}.
                    if (all || Objects.equals( info.getOwnerID(), accountID )
                        || resources.contains( info.getResID() ))
                    {
                        // replace the slave ticket ID by its bundle ticket ID
                        aufIDs.remove( info.getAufID() );
                        // Several slaves of one bundle add the same bundle ID, and since aufIDs is
                        // a set it appears once.
                        aufIDs.add( info.getBunID() );
                    }
                }
            }
        }
    }
}

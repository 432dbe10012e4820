package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetTreeListener;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetTreeUpdateEvent;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetClientHandlingImpl;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the asset tree of one client. Each rebuild creates a new InternalTreeNode tree, compares
 * it with the tree from the previous rebuild and passes only the differences to the listener as
 * AssetTreeUpdateEvent objects. Rebuilds are queued on eventDispatcher.
 */
public class TreeClientHandling extends BaseClientHandling
{
    /**
     * Maximum number of loaded nodes during initial build of the tree.
     */
    public final static int TREE_MAX_NODES = 20000;

    /**
     * The maximum depth of loaded nodes during initial build of the tree.
     */
    public final static int TREE_MAX_DEPTH = 20;

    /**
     * Smallest window of children loaded for a tree node, and the step that loadMoreNodes rounds
     * to. It is not final, so changing it at runtime changes every later window.
     */
    public static int CHUNKSIZE = 50;

    private ClientTreeSettings currentSettings;

    private GUID userAccountId;

    private Locale locale;

    private TimeZone clientZone;

    private AssetTreeListener listener;

    private String clientId;

    /**
     * Replaced only after the events of a rebuild were passed on. If a rebuild throws, it keeps
     * the previous tree as the base for the next diff.
     */
    private InternalTreeNode currentTree = new InternalTreeNode(AssetNodeIdentifier.ROOT);

    /**
     * The same instance as currentTree until the first build, so getNodeInfo has a tree to search
     * before that.
     */
    private InternalTreeNode newTree = currentTree;

    private SearchCommand searchCommand;

    private IndexSearchEngine<GUID> engine;

    private AssetManager manager;

    private AssetClientHandlingImpl clientHandling;

    public TreeClientHandling( ClientTreeSettings settings,
                               AssetTreeListener listener,
                               String clientId,
                               Map<AssetNodeIdentifier, Integer> openNodes,
                               AssetManager manager,
                               AssetClientHandlingImpl clientHandling )
    {
        this.manager = manager;
        this.clientHandling = clientHandling;
        // The user, locale and time zone of the creating thread are captured because rebuilds run
        // later on the dispatcher thread and set them again from these fields.
        this.userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        this.listener = listener;
        this.clientId = clientId;
        this.engine = AssetManager.getInstance().getSearchEngine();
        this.currentSettings = settings;
        this.locale = ClientLocale.getThreadLocale();
        this.clientZone = ClientTimezone.getTimeZone();

        // The search command must exist before the queued first rebuild uses it.
        createSearchCommand();

        // The first build runs asynchronously. The given open nodes and their window sizes decide
        // which nodes are loaded.
        eventDispatcher.dispatchEvent( () -> {
            buildNewTreeAndUpdateClient( Collections.emptySet(), openNodes, null, true );
        } );
    }

    /**
     * No listener or client id is set here, and this constructor queues no build. Any path of this
     * instance that sends events would call the null listener.
     */
    public TreeClientHandling( ClientTreeSettings settings, AssetManager manager, AssetClientHandlingImpl clientHandling )
    {
        this.manager = manager;
        this.clientHandling = clientHandling;
        this.userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        this.engine = AssetManager.getInstance().getSearchEngine();
        this.currentSettings = settings;
        this.locale = ClientLocale.getThreadLocale();
        this.clientZone = ClientTimezone.getTimeZone();

        createSearchCommand();
    }

    public void assetChanged( GUID deviceID )
    {
        InventoryServerPlugin.LOGGER.debug( "asset changed" );
        checkForVisibleChanges(deviceID);
    }

    public void settingsChanged( ClientTreeSettings settings )
    {
        // Equal settings cause no rebuild.
        if( settings.equals( currentSettings ) )
        {
            return;
        }
        currentSettings = settings;
        // Rebuilt before the dispatch, so the queued rebuild already searches with the new
        // settings.
        createSearchCommand();

        eventDispatcher.dispatchEvent( () -> {
            checkForVisibleChangesImpl( Collections.emptySet() );
        } );
    }

    @Override
    protected void checkForVisibleChangesImpl( @Nonnull Set<GUID> deviceIds )
    {
        // structuralChange true makes createFilteredDeviceTree build filtered subtrees anew
        // instead of reusing those stored on the old tree.
        buildNewTreeAndUpdateClient( deviceIds, Collections.emptyMap(), null, true );
    }

    /**
     * Build a new tree and compares it with the previous version to send events for the differences.
     *
     * @param changedAssetIds         the assets that where changed in the database
     * @param initiallyOpenNodes      map with all nodes that are initially open
     * @param nodeToExpandTo          id of the node that shall be expanded
     * @param structuralChange
     */
    private void buildNewTreeAndUpdateClient( Set<GUID> changedAssetIds, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, @Nullable AssetNodeIdentifier nodeToExpandTo, boolean structuralChange )
    {
        InventoryServerPlugin.LOGGER.debug( "Build new Tree" );
        // The thread locale and time zone are switched to the client's for the build and restored
        // in finally, so the dispatcher thread is left as it was found.
        Locale origLoc = ClientLocale.getThreadLocale();
        TimeZone origTZ = ClientTimezone.getTimeZone();

        try( final UserAccountScope s = UserAccountScope.create( userAccountId ) )
        {
            ClientLocale.setThreadLocale( locale );
            ClientTimezone.setTimeZone( clientZone );

            InternalTreeNode root = new InternalTreeNode( AssetNodeIdentifier.ROOT );
            // The new root is always opened, so its first level is always loaded and compared.
            root.openNode();
            // 20 and 20000 are literals equal to TREE_MAX_DEPTH and TREE_MAX_NODES. Changing those
            // constants does not change this call.
            main_addChildren( 0, root, null, null, initiallyOpenNodes, new StructureInfo( 20, StructureInfo.TYPE.Tree, 20000, currentSettings, null ), nodeToExpandTo, structuralChange );
            newTree = root;
            InventoryServerPlugin.LOGGER.debug( "new Tree= " + newTree );

            main_sendChangesIfDifferent( currentTree, newTree, changedAssetIds, initiallyOpenNodes, newTree, event -> {
                InventoryServerPlugin.LOGGER.debug( "[Tree] Send event: " + event.toString() );
                listener.sendChanges( clientId, event );
            } );
            // Not reached after an exception. In that case newTree already points to the new tree,
            // while currentTree stays the old one.
            currentTree = newTree;
        }
        catch( Throwable error )
        {
            // Errors go to the client through the listener instead of propagating on the
            // dispatcher thread.
            InventoryServerPlugin.LOGGER.debug( error );
            listener.sendError( clientId, error );
        }
        finally
        {
            ClientLocale.setThreadLocale( origLoc );
            ClientTimezone.setTimeZone( origTZ );
        }
    }

    /**
     * Recursively run through the tree and check for difference between the old tree and the new tree and sends changes to the client if needed.
     *
     * @param oldNode the old tree node
     * @param newNode the new tree node
     * @param changedIds the list of GUIDs of changed assets,
     * @param initiallyOpenNodes
     * @param rootNode
     * @param eventSender
     */
    void main_sendChangesIfDifferent( @Nullable InternalTreeNode oldNode, @Nonnull InternalTreeNode newNode, Set<GUID> changedIds, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, @Nonnull InternalTreeNode rootNode, Consumer<AssetTreeUpdateEvent> eventSender )
    {
        // An absent or closed old node means the client holds no children for it. An open new node
        // is then sent as a full insert at offset 0 with every child marked changed, and its
        // subtree is walked without old counterparts.
        if( oldNode == null || !oldNode.isOpened() )
        {
            if( newNode.isOpened() )
            {
                List<AssetNodeIdentifier> allAdded = newNode.getChildren().stream().map( InternalTreeNode::getId ).collect( Collectors.toList() );
                //new open node
                AssetTreeUpdateEvent event = new AssetTreeUpdateEvent( newNode.getId(), 0, 0, 0, allAdded, new HashSet<>( allAdded ), oldNode == null || newNode.getId().isRoot() || initiallyOpenNodes.containsKey( newNode.getId() ), newNode.hasMoreNodes() );
                eventSender.accept( event );
                for( InternalTreeNode node : newNode.getChildren() )
                {
                    main_sendChangesIfDifferent( null, node, changedIds, initiallyOpenNodes, rootNode, eventSender );
                }
            }
            //both are closed, so nothing to do
            return;
        }

        // Both are open: the difference of this level is sent first, then each new child is
        // compared with its old counterpart, which is null for added children. Removed children
        // need no walk because the removal drops them on the client.
        if( newNode.isOpened() )
        {
            sendChangeForNode( oldNode, newNode, changedIds, rootNode, eventSender );

            for( InternalTreeNode newOne : newNode.getChildren() )
            {
                InternalTreeNode node = oldNode.findDirectChild( newOne.getId() );
                main_sendChangesIfDifferent( node, newOne, changedIds, initiallyOpenNodes, rootNode, eventSender );
            }
        }
        else
        {
            //node was opened, now it is closed
            AssetTreeUpdateEvent event = new AssetTreeUpdateEvent( oldNode.getId(), 0, oldNode.getChildren().size(), 0, Collections.emptyList(), Collections.emptySet(), false, false );
            // All old children are removed from offset 0 and nothing is inserted.
            eventSender.accept( event );
        }
    }

    /**
     * Send a {@link AssetTreeUpdateEvent} to client if needed or skipped otherwise.
     */
    private void sendChangeForNode( InternalTreeNode oldNode, InternalTreeNode newNode, Set<GUID> changedIds, InternalTreeNode rootNode, Consumer<AssetTreeUpdateEvent> eventSender )
    {
        // Describes the change of one child list as a single removal plus a single insertion.
        // Applying the removal to the old list and then inserting at insertOffset yields the new
        // list.
        List<InternalTreeNode> oldList = oldNode.getChildren();
        List<InternalTreeNode> newList = newNode.getChildren();

        // Length of the common prefix of both lists, compared by id.
        int removeOffset = 0;
        int oldEnd = Math.min( oldList.size(), newList.size() );
        for( ; removeOffset < oldEnd; removeOffset++ )
        {
            AssetNodeIdentifier oldId = oldList.get( removeOffset ).getId();
            AssetNodeIdentifier newId = newList.get( removeOffset ).getId();
            if( !oldId.equals( newId ) )
            {
                break;
            }
        }

        // The common suffix is trimmed without overlapping the prefix. Example: old [A,B,C,D] and
        // new [A,X,D] give removeOffset 1, oldEnd 3 and newEnd 2, so B and C are removed at 1 and
        // X is inserted at 1.
        oldEnd = oldList.size();
        int newEnd = newList.size();
        for( ; oldEnd > removeOffset && newEnd > removeOffset; oldEnd--, newEnd-- )
        {
            AssetNodeIdentifier oldId = oldList.get( oldEnd - 1 ).getId();
            AssetNodeIdentifier newId = newList.get( newEnd - 1 ).getId();
            if( !oldId.equals( newId ) )
            {
                break;
            }
        }

        // Collects the ids the client must refresh: inserted children it did not have before,
        // changed assets found in this node, and children whose displayed state differs.
        HashSet<AssetNodeIdentifier> changedAssetIds = new HashSet<>();
        for( int i = removeOffset; i < newEnd; i++ )
        {
            InternalTreeNode newSubNode = newList.get( i );
            if( !oldNode.contains( newSubNode.getId() ) )
            {
                changedAssetIds.add( newSubNode.getId() );
            }
        }

        for( GUID id : changedIds )
        {
            AssetNodeIdentifier changedIdentifier = new AssetNodeIdentifier( id );
            if( newNode.contains( changedIdentifier ) )
            {
                changedAssetIds.add( changedIdentifier );
            }
        }

        // A child kept in both lists is still marked when its dummy flag, child flag or count of
        // more nodes changed, because the client shows these.
        for (int i=0; i<newList.size(); i++)
        {
            InternalTreeNode newSubNode = newList.get( i );
            if( oldNode.contains( newSubNode.getId() ) )
            {
                InternalTreeNode oldSubNode = oldNode.getChildren().stream().filter( n -> n.getId().equals( newSubNode.getId() ) ).findFirst().get();
                //dummy node -> node with childen
                //or
                //number of of more nodes changed
                if( oldSubNode.isSearchDummy() != newSubNode.isSearchDummy() ||
                        oldSubNode.getHasChildren() != newSubNode.getHasChildren() ||
                        oldSubNode.getNumOfMoreNodes() != newSubNode.getNumOfMoreNodes())
                {
                    changedAssetIds.add( newSubNode.getId() );
                }
            }
        }


        boolean hasMoreNodesFlagChanged = oldNode.hasMoreNodes() != newNode.hasMoreNodes();

        // When the diff root is a device that changed, an event is sent even if its children are
        // unchanged.
        boolean rootWasChanged = rootNode.getId().isDevice() && changedIds.contains( rootNode.getId().getDeviceId() );

        int insertOffset = removeOffset;
        int insertLength = newEnd - insertOffset;
        int removeLength = oldEnd - removeOffset;

        // Returning here means an unchanged level sends no event at all.
        if( removeLength == 0 && insertLength == 0 && changedAssetIds.size() == 0 && !hasMoreNodesFlagChanged && !rootWasChanged )
        {
            //nothing to send
            return;
        }

        // A mixed removal and insertion may just be shifted content. Example: old [A,B,C,D] and
        // new [C,D,E] give firstNewIdx 2 and firstOldIdx -1. [C,D] is then kept, leaving a removal
        // of A and B at 0 and an insertion of E at 2. The other branch handles the reverse case:
        // old [A,B,C] and new [X,A,B] become a removal of C at 2 and an insertion of X at 0. The
        // blocks are compared with the equals of InternalTreeNode.
        if( insertLength > 0 && removeLength > 0 )
        {
            // first add a new node and then delete the old ones would be better than deletes before the adds
            // perhaps some nodes are identical, only in other order
            int firstNewIdx = oldList.indexOf( newList.get( insertOffset ) );
            int firstOldIdx = newList.indexOf( oldList.get( removeOffset ) );
            if( firstNewIdx >= 0 && (firstNewIdx < firstOldIdx || firstOldIdx < 0) )
            {
                int identicalLength = oldEnd - firstNewIdx;
                if( identicalLength <= insertLength )
                {
                    if( oldList.subList( firstNewIdx, oldEnd ).equals( newList.subList( removeOffset, removeOffset + identicalLength ) ) )
                    {
                            removeLength -= identicalLength;
                            insertLength -= identicalLength;
                            insertOffset += identicalLength;
                    }
                }
            }
            else if( firstOldIdx >= 0 )
            {
                int identicalLength = newEnd - firstOldIdx;
                if( identicalLength <= removeLength )
                {
                    if( newList.subList( firstOldIdx, newEnd ).equals( oldList.subList( insertOffset, insertOffset+identicalLength ) ) )
                    {
                        removeLength -= identicalLength;
                        insertLength -= identicalLength;
                        removeOffset += identicalLength;
                    }
                }
            }
        }

        // A stopped handling still computes the diff here but sends nothing.
        if( stopped)
        {
            InventoryServerPlugin.LOGGER.debug( "TreeHandling Update event not send because stopped." );
            return;
        }

        // changedAssetIds covers the whole new list, not only the inserted range.
        AssetTreeUpdateEvent event = new AssetTreeUpdateEvent( oldNode.getId(), removeOffset, removeLength, insertOffset, newList.subList( insertOffset, insertOffset + insertLength ).stream().map( InternalTreeNode::getId ).collect( Collectors.toList() ), changedAssetIds, false, newNode.hasMoreNodes() );
        eventSender.accept( event );
    }

    /**
     * run over the children nodes and create child nodes for inner nodes only; devices stay empty
     *  @param level           the level of the parent node
     * @param currentNode     the parent node
     * @param devicesOfParent if this is not the root, then this are the devices connected with the parent node
     * @param deviceSubTree   tree of all devices - can be null, then every device must be loaded from the database
     * @param initiallyOpenNodes
     * @param structureInfo
     * @param nodeToExpandTo node that shall be expanded to (also load the child nodes)
     */
    void main_addChildren( int level, InternalTreeNode currentNode, Set<GUID> devicesOfParent, @Nullable InternalTreeNode deviceSubTree, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, @Nonnull StructureInfo structureInfo, @Nullable AssetNodeIdentifier nodeToExpandTo, boolean structuralChange )
    {
        // level is the index of the groupBy field used for the children, with 0 at the root. -1 is
        // passed for children of devices, whose branch does not read it.
        ClientTreeSettings settings = structureInfo.getSettings();

        /**
         * Process an added child node and load its children when it should be opened
         */
        BiPredicate<InternalTreeNode, InternalTreeNode> processChildNode = ( node, deviceSubTree1 ) -> {
            // Opens a device child when nodeIsOpen allows it and loads its children one level
            // deeper. Returning false tells the caller's loop to stop because a limit or stop was
            // hit.
            if( nodeIsOpen( node.getId(), initiallyOpenNodes, structureInfo, nodeToExpandTo ) )
            {
                node.openNode();
                main_addChildren( -1, node, null, deviceSubTree1, initiallyOpenNodes, structureInfo.deeper(), nodeToExpandTo, structuralChange );
                if( mustStop( structureInfo ) )
                {
                    return false;
                }

                // Set only for loaded children. Children left closed get their flag in the loop at
                // the end of this method.
                node.setHasChildren( !node.getChildren().isEmpty() );
            }
            return true;
        };

        if( currentNode.getId().isDevice() )
        {
            // A filtered subtree supplies the children. Without one, they are searched as devices
            // whose parent is this device.
            if( deviceSubTree != null )
            {
                initComparator( Collections.singleton( currentNode.getId().getDeviceId() ), structureInfo, initiallyOpenNodes );

                // find the device in the subtree
                InternalTreeNode thisNode = deviceSubTree.find( currentNode.getId() );
                addNewChildNodesFromSubTreeSortedWindowed( currentNode, thisNode, initiallyOpenNodes, structureInfo, deviceSubTree, processChildNode );
            }
            else
            {
                // node is a device node, so can have only children
                // so just add children from parent == node ID
                SearchCommand command = new SearchCommand( locale );
                command.getSearchExpression().addAll( searchCommand.getSearchExpression() );
                searchAndAddChildNodesSortedWindowed( command, currentNode, initiallyOpenNodes, structureInfo, processChildNode );
            }
        }
        else
        {
            SearchCommand command;
            // The root uses the full search command. Deeper grouping nodes search only within the
            // devices of the parent.
            if( level == 0 )
            {
                command = new SearchCommand( locale );
                command.getSearchExpression().addAll( searchCommand.getSearchExpression() );
            }
            else
            {
                // search only within the devices of the given parent
                command = new SearchCommand( locale, new PrefilteredSearchExpression( devicesOfParent ) );
                command.getSearchExpression().addAll( searchCommand.getSearchExpression() );

                // restrict to the available grouping values of the parent node
                AssetFieldWithDefinition fieldFor = (AssetFieldWithDefinition)AssetFields.getFieldFor( currentNode.getId().getLastFieldKey() );
                // Only the last grouping value is added, because devicesOfParent already carries
                // the earlier grouping values.
                command.getSearchExpression().add( fieldFor.createCondition( currentNode.getId().getLastFieldValue() ) );
            }

            if( settings.getGrouping().getGroupBy().size() > level )
            {
                // Evaluated once per node and used both for the grouping values below and as the
                // device set passed to open children.
                Set<GUID> devicesOfCurrentNode = engine.simpleSearch( command );                

                // we have groupings left, so get them from server
                AssetFieldWithDefinition<?> field = settings.getGrouping().getGroupBy().get( level );
                Iterator<String> iter = new DisplayNameIterator<>( engine, field.getEntrySearchTag(), field, id -> devicesOfCurrentNode.contains( id ) );
                int windowSize = getWindowSize( currentNode.getId(), initiallyOpenNodes, structureInfo);
                // The same display value can come more than once from the iterator. Repeats are
                // skipped and do not count toward the window.
                Set<String> duplicates = new HashSet<>();
                while( iter.hasNext() && currentNode.getChildren().size() < windowSize )
                {
                    String value = iter.next();
                    if(!duplicates.add( value) )
                    {
                        continue;
                    }

                    InternalTreeNode groupingNode = new InternalTreeNode( new AssetNodeIdentifier(currentNode.getId(), field.getKey(), value) );
                    currentNode.getChildren().add( groupingNode );
                    // A node is counted as soon as it is added, so the node that reaches the limit
                    // stays in the list but is not opened.
                    structureInfo.addedNode();
                    if( mustStop(structureInfo) )
                    {
                        break;
                    }
                    
                    if( nodeIsOpen( groupingNode.getId(), initiallyOpenNodes, structureInfo, nodeToExpandTo) )
                    {
                        groupingNode.openNode();
                        main_addChildren( level+1, groupingNode, devicesOfCurrentNode, deviceSubTree, initiallyOpenNodes, structureInfo.deeper(), nodeToExpandTo, structuralChange );
                        if( mustStop( structureInfo) )
                        {
                            break;
                        }
                    }
                }
                // Any value left in the iterator counts as more, including values that would be
                // skipped as duplicates.
                setHasMoreNodes( currentNode, structureInfo, iter, g -> true );
            }
            else if( settings.getGrouping().getGroupBy().isEmpty() && StringFunctions.isEmpty(settings.getFilter()) && settings.getTreeVisibility() == ClientTreeSettings.TreeVisibility.all && settings.getTreeFilter() != ClientTreeSettings.TreeFilter.archived  )
            {
                searchAndAddChildNodesSortedWindowed( command, currentNode, initiallyOpenNodes, structureInfo, processChildNode );
            }
            else
            {
                // no more groupings, so we must read the devices from database

                // if filterung is used we want to add all found devices and their parents
                // since the parents with all entires are needed at least for the filtered results
                // with all other entries of the parents; or they appear only once in case of search
                Set<GUID> machingNodes = engine.simpleSearch( command );
                // Sorting must be ready before the subtree is copied. initComparator keeps an
                // existing comparator.
                initComparator( machingNodes, structureInfo, initiallyOpenNodes );
                deviceSubTree = createFilteredDeviceTree( currentNode, machingNodes, structuralChange, structureInfo, null );

                addNewChildNodesFromSubTreeSortedWindowed( currentNode, deviceSubTree, initiallyOpenNodes, structureInfo, deviceSubTree, processChildNode );
            }
        }

        //now check if children node has child nodes
        for( InternalTreeNode node : currentNode.getChildren() )
        {
            // Children whose child flag was not set by the branches above are resolved here.
            Boolean hasChildNodes = node.getHasChildren();
            if( hasChildNodes == null )
            {
                // With a filter or grouping, the flag should already be known. A missing flag is
                // logged and treated as true, so the client can still try to open the node.
                if( !StringFunctions.isEmpty(settings.getFilter()) || !settings.getGrouping().getGroupBy().isEmpty() )
                {
                    InventoryServerPlugin.LOGGER.debug( new IllegalStateException( "with grouping and/or filterung tree should know if node has children" ) );
                    node.setHasChildren( Boolean.TRUE );
                }
                else
                {
                    // Checks for at least one child under the same conditions as the tree, so a
                    // node never shows an expander that would open empty.
                    SearchCommand command = new SearchCommand( locale );
                    command.getSearchExpression().addAll( searchCommand.getSearchExpression() );
                    // search with children ID AND with filter
                    command.getSearchExpression().add( 0, new SearchCondition(AssetFields.FIELD_PARENT.getKey(), SearchCondition.SearchTermOperator.Equals, node.getId().getDeviceId() ) );
                    hasChildNodes = !engine.simpleSearch( command ).isEmpty();
                    node.setHasChildren( hasChildNodes );
                }
            }
        }
    }

    /**
     * Checked after every added node and after every recursion. Stopping keeps what was added so
     * far.
     */
    private boolean mustStop( StructureInfo structureInfo )
    {
        if( structureInfo.limitReached() )
        {
            //if there is a limit of added nodes and this is reached
            return true;
        }
        if( stopped)
        {
            //if handling was stopped
            return true;
        }

        // The flag may be null, which does not stop the build.
        AtomicBoolean structureStop = StructureClientHandling.STRUCTURE_STOPPED.get();
        if( structureStop != null && structureStop.get() )
        {
            //if the structure handling was stopped
            return true;
        }

        return false;
    }

    /**
     * Directly reads all children of a parent node from the database and adds them fully windowed
     */
    private void searchAndAddChildNodesSortedWindowed( SearchCommand command, InternalTreeNode currentNode, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, StructureInfo structureInfo, BiPredicate<InternalTreeNode, InternalTreeNode> processChildNode )
    {
        //get all children
        AssetNodeIdentifier nodeId = currentNode.getId();
        // For a non-device node the parent condition is compared with null, so the root lists
        // devices without a parent under the tree conditions.
        GUID rootId = nodeId.isDevice() ? nodeId.getDeviceId() : null;
        command.getSearchExpression().add( 0, new SearchCondition(AssetFields.FIELD_PARENT.getKey(), SearchCondition.SearchTermOperator.Equals, rootId ) );

        Set<GUID> childIds = engine.simpleSearch( command );

        initComparator( childIds, structureInfo, initiallyOpenNodes );
        addChildNodesFromSearchResultSortedWindowed( childIds, currentNode, initiallyOpenNodes, structureInfo, processChildNode );
    }

    /**
     * Create child tree devices for the give id set and add nodes to the client and server tree fully windowed.
     */
    private void addChildNodesFromSearchResultSortedWindowed( Set<GUID> childIds, InternalTreeNode currentNode, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, StructureInfo structureInfo, BiPredicate<InternalTreeNode, InternalTreeNode> processChildNode )
    {
        //prepare windowing
        int windowSize = getWindowSize( currentNode.getId(), initiallyOpenNodes, structureInfo );
        Iterator<GUID> iterator;
        // Zero or one id needs no sort and no comparator. More ids require initComparator to have
        // run, otherwise requireNonNull throws.
        if( childIds.size() <= 1 )
        {
            iterator = childIds.iterator();
        }
        else
        {
            //sort the ids
            ArrayList<GUID> list = new ArrayList<>( childIds );
            list.sort( Objects.requireNonNull( structureInfo.getComparator() ) );
            iterator = list.iterator();
        }
        //create child nodes
        while( iterator.hasNext() )
        {
            GUID id = iterator.next();

            InternalTreeNode childNode = new InternalTreeNode( new AssetNodeIdentifier( id ) );

            currentNode.getChildren().add( childNode );
            structureInfo.addedNode();

            if( mustStop( structureInfo ) )
            {
                break;
            }

            if( !processChildNode.test( childNode, null ) )
            {
                break;
            }

            // Checked after processing, so the window never ends with an added but unprocessed
            // child.
            if( currentNode.getChildren().size() >= windowSize )
            {
                break;
            }
        }

        // Whatever the iterator still holds beyond the window decides the more-nodes state.
        setHasMoreNodes( currentNode, structureInfo, iterator, g -> childIds.contains( g ) );
    }

    /**
     * Existing tree nodes for the given set of device IDs are used to create new tree nodes with children and add it to the new structure
     */
    private void addNewChildNodesFromSubTreeSortedWindowed( InternalTreeNode currentNode, InternalTreeNode nodeToCopyFrom, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, StructureInfo structureInfo, @Nullable InternalTreeNode deviceSubTree, BiPredicate<InternalTreeNode, InternalTreeNode> processChildNode )
    {
        //prepare windowing
        int windowSize = getWindowSize( currentNode.getId(), initiallyOpenNodes, structureInfo );

        //get all children
        List<InternalTreeNode> children = nodeToCopyFrom.getChildren();
        HashSet<GUID> childIds = new HashSet<>( children.size() );
        for( InternalTreeNode c : children )
        {
            childIds.add( c.getId().getDeviceId() );
        }

        Iterator<GUID> iterator;
        if( childIds.size() <= 1 )
        {
            iterator = childIds.iterator();
        }
        else
        {
            //sort the ids
            ArrayList<GUID> list = new ArrayList<>( childIds );
            list.sort( Objects.requireNonNull( structureInfo.getComparator() ) );

            iterator = list.iterator();
        }
        //create child nodes
        while( iterator.hasNext() )
        {
            GUID id = iterator.next();

            // The ids came from the direct children of nodeToCopyFrom, so the lookup matches them.
            InternalTreeNode node = nodeToCopyFrom.findDirectChild( new AssetNodeIdentifier( id ) );

            // Only the id, dummy flag and child flag are copied. Children are added again by
            // processChildNode when the node is open.
            InternalTreeNode internalTreeNode = new InternalTreeNode( node.getId() );
            internalTreeNode.setSearchDummy( node.isSearchDummy() );
            internalTreeNode.setHasChildren( node.getHasChildren() );

            currentNode.getChildren().add( internalTreeNode );
            structureInfo.addedNode();

            if( mustStop( structureInfo ) )
            {
                break;
            }

            if( !processChildNode.test( internalTreeNode, deviceSubTree ) )
            {
                break;
            }

            if( currentNode.getChildren().size() >= windowSize )
            {
                break;
            }
        }

        setHasMoreNodes( currentNode, structureInfo, iterator, g -> nodeToCopyFrom.contains( new AssetNodeIdentifier( g ) ) );
    }

    /**
     * Builds one comparator per StructureInfo. Later calls reuse it, so it must already cover
     * every device the build may sort.
     */
    private void initComparator( @Nonnull Set<GUID> rootIds, @Nonnull StructureInfo structureInfo, @Nonnull Map<AssetNodeIdentifier, Integer> initiallyOpenNodes )
    {
        if( structureInfo.getComparator() != null )
        {
            return;
        }

        // On a first tree build with the root not marked open, only the given ids are named.
        // Otherwise descendants down to maxDepth-1 levels are collected as well. Example: a
        // maxDepth of 20 allows up to 19 searches for children.
        int maxDepth = structureInfo.getType() == StructureInfo.TYPE.Tree && currentTree.getChildren() == null && !initiallyOpenNodes.containsKey( null ) ? 1 : structureInfo.getMaxDepth();
        //maxDepth is an exclusive index

        if( maxDepth > 1 )
        {
            HashSet<GUID> neededIds = new HashSet<>( rootIds );
            for( int i = maxDepth - 1; i > 0; i-- )
            {
                // rootIds now holds the next level down. An empty level ends the walk early.
                rootIds = engine.simpleSearch( new SearchCommand( new SearchCondition(AssetFields.FIELD_PARENT.getKey(), SearchCondition.SearchTermOperator.IN, rootIds ) ) );
                if( rootIds.isEmpty() )
                {
                    break;
                }
                neededIds.addAll( rootIds );
            }
            rootIds = neededIds;
        }

        structureInfo.setComparator( createFieldNameComparator( rootIds ) );
    }

    /**
     * Orders devices by name with a locale Collator. Devices without a name entry sort after named
     * ones. Equal names fall back to the GUID order, so two distinct devices never compare as
     * equal.
     */
    private @Nonnull Comparator<GUID> createFieldNameComparator( @Nonnull Set<GUID> childIds )
    {
        Iterator<Map.Entry<String,Set<GUID>>> createValuesIterator = engine.createEntryIterator( AssetFields.FIELD_NAME.getEntrySearchTag(), null, id -> childIds.contains( id ) );
        Map<GUID, String> displayValues = new HashMap<>( childIds.size() );
        while( createValuesIterator.hasNext() )
        {
            Map.Entry<String,Set<GUID>> e = createValuesIterator.next();
            String displayValue = e.getKey();
            // A null name becomes an empty string, so such devices count as named and sort before
            // the unnamed ones.
            if( displayValue == null )
            {
                displayValue = "";
            }

            for( GUID guid : e.getValue() )
            {
                displayValues.put( guid, displayValue );
            }
        }
        Collator collator = Collator.getInstance( locale );
        return ( deviceId1, deviceId2 ) -> {
            String s1 = displayValues.get( deviceId1 );
            String s2 = displayValues.get( deviceId2 );
            if( s1 == null )
            {
                if( s2 == null )
                {
                    return deviceId1.compareTo( deviceId2 );
                }
                return 1;
            }
            else if( s2 == null )
            {
                return -1;
            }

            int compare = collator.compare( s1, s2 );
            if( compare != 0 )
            {
                return compare;
            }

            return deviceId1.compareTo( deviceId2 );
        };
    }

    /**
     * For the tree, it only records that at least one further accepted item exists. For a
     * structure, it counts the rest up to about 100. The first hit while the node limit is not
     * reached cuts the last STRUCTURE_MORE_NODES_THRESHOLD children and adds that threshold to the
     * count.
     */
    private <T> void setHasMoreNodes( InternalTreeNode currentNode, StructureInfo structureInfo, Iterator<T> iterator, Predicate<T> filter )
    {
        int moreNodes = 0;
        while( iterator.hasNext() )
        {
            T next = iterator.next();
            if( filter.test( next ) )
            {
                // The tree returns at the first hit and leaves numOfMoreNodes unchanged.
                if( structureInfo.getType() == StructureInfo.TYPE.Tree )
                {
                    currentNode.setHasMoreNodes( true );
                    return;
                }

                moreNodes++;

                //if nodes was stopped (not just by limit) and
                //e.g. next node waits for stopping client handling, then don't show the next node
                if( moreNodes == 1 && structureInfo.getType() == StructureInfo.TYPE.Structure && !structureInfo.limitReached() )
                {
                    //remove nodes, but only an interval
                    currentNode.setChildren( currentNode.getChildren().subList( 0, Math.max( 0, currentNode.getChildren().size() - StructureClientHandling.STRUCTURE_MORE_NODES_THRESHOLD ) ) );
                    moreNodes += StructureClientHandling.STRUCTURE_MORE_NODES_THRESHOLD;
                }
            }
            // The count stops at 100 or more, so a larger remainder is reported only as at least
            // that many.
            if(moreNodes >= 100)
            {
                break;
            }
        }
        currentNode.setHasMoreNodes( moreNodes > 0 );
        //set exact value, for structure the exact
        //value is important, perhaps this is the last node and then the value is 0
        //and then the "load more" button must be removed from client side.
        currentNode.setNumOfMoreNodes( moreNodes );
    }

    /**
     * Creates filtered device hierarchy based on the given {@code matchesOfSearch} list.
     * For this, a temporary virtual root node is created where all devices after the filtering process are below.
     *
     * @param currentNode Tree node on which changes are to apply
     * @param matchesOfSearch devices which should be adopted
     * @param structuralChange if true the subtree must be rebuild in any existing node
     * @param structureInfo StructureInfo of current tree
     * @param currentNodeGroupingValues grouping values of the current node, or null to take them from the node id
     * @return The filtered device tree
     */
    private @Nonnull InternalTreeNode createFilteredDeviceTree( InternalTreeNode currentNode, Set<GUID> matchesOfSearch, boolean structuralChange, StructureInfo structureInfo, List<AssetNodeIdentifier.Grouping> currentNodeGroupingValues )
    {
        // A non-structural change reuses the nearest stored subtree on the path to this node,
        // first in the current tree and then in the current structure. Only when none is found is
        // a new one built.
        InternalTreeNode rootDummy = null;
        if( !structuralChange )
        {
            // check if we have a dummy subtree
            List<InternalTreeNode> oldOne = currentTree.getPathTo( currentNode.getId() );
            if( oldOne != null )
            {
                for( int i = oldOne.size()-1 ; i >= 0; i-- )
                {
                    if( oldOne.get( i ).getTempSubTree() != null )
                    {
                        rootDummy = oldOne.get( i ).getTempSubTree();
                        break;
                    }
                }
            }

            InternalTreeNode currentStructure = structureInfo.getCurrentStructure();
            if( rootDummy == null && currentStructure != null )
            {
                oldOne = currentStructure.getPathTo( currentNode.getId() );
                if( oldOne != null )
                {
                    for( int i = oldOne.size()-1 ; i >= 0; i-- )
                    {
                        if( oldOne.get( i ).getTempSubTree() != null )
                        {
                            rootDummy = oldOne.get( i ).getTempSubTree();
                            break;
                        }
                    }
                }
            }
        }

        if( rootDummy == null )
        {
            // build up the dummy subtree new
            rootDummy = new InternalTreeNode( AssetNodeIdentifier.ROOT );
            rootDummy.openNode();

            // The possible parents decide which ancestors may appear as dummy parents above the
            // matches.
            Set<GUID> possibleParentsInNode = Collections.emptySet();

            // all matches are also a possible parent
            // but we must also search for dummy parents - this may increase the possible parents
            // but can also NOT RESTRICT the possible parents INSIDE the node, if a filter is set!
            // (we create dummies outside the node anyway)
            if( StringFunctions.isEmpty( structureInfo.getSettings().getFilter() ) )
            {
                possibleParentsInNode = matchesOfSearch;
            }
            else
            {
                // With a filter, the text filter is left out so that unmatched parents inside this
                // node's groups are found. The node's grouping values restrict them to this node.
                SearchCommand command = createSearchCommandForDummyParentNodes();
                if( currentNodeGroupingValues == null )
                {
                    if( currentNode.getId().isDevice() )
                    {
                        // A device node has no grouping of its own, so the caller must pass the
                        // grouping values.
                        throw new IllegalStateException( "cannot be device, then must pass groupings" );
                    }
                    currentNodeGroupingValues = currentNode.getId().getGrouping();
                }
                for( AssetNodeIdentifier.Grouping g : currentNodeGroupingValues )
                {
                    AssetFieldWithDefinition<Object> fieldFor = (AssetFieldWithDefinition<Object>)AssetFields.getFieldFor( g.getFieldKey() );
                    command.getSearchExpression().add( fieldFor.createCondition( g.getFieldValue() ) );
                }
                possibleParentsInNode = engine.simpleSearch( command );
            }

            Map<GUID, InternalTreeNode> lookupMap = new HashMap<>();
            for( GUID guid: matchesOfSearch )
            {
                addParentDevice( guid, null, rootDummy, matchesOfSearch, possibleParentsInNode, lookupMap );
            }
        }

        // Stored on the node so that later non-structural builds can reuse it through
        // getTempSubTree.
        currentNode.setTempSubTree( rootDummy );
        return rootDummy;
    }

    /**
     * Places device under its nearest ancestor that is a match or a possible parent, creating
     * missing ancestors on the way up. lookupMap keeps one node per device, and only the first
     * parent found is followed.
     */
    private  void addParentDevice( GUID device, InternalTreeNode child, InternalTreeNode rootDummy, Set<GUID> matchingDevices, Set<GUID> possibleParentsInNode, Map<GUID, InternalTreeNode> lookupMap )
    {
        boolean validNode = matchingDevices.contains( device ) || possibleParentsInNode.contains( device );
        InternalTreeNode node = lookupMap.get( device );
        boolean exists = node != null;

        if( validNode )
        {
            // New nodes start open with no children. Devices that only appear as parents are
            // marked as search dummies.
            if( !exists )
            {
                node = new InternalTreeNode( new AssetNodeIdentifier( device ) );
                node.openNode();
                node.setHasChildren( Boolean.FALSE );
                lookupMap.put( device, node );
                if( !matchingDevices.contains( device ) )
                {
                    //this is not a match of the search, but just a dummy parent
                    node.setSearchDummy( true );
                }
            }
            if( child != null )
            {
                node.getChildren().add( child );
                node.setHasChildren( Boolean.TRUE );
            }
        }

        // An existing node is already linked upward, so the walk ends there.
        if( !exists )
        {
            Set<GUID> parents = engine.simpleSearch( new SearchCommand(
                new SearchCondition( "children", SearchCondition.SearchTermOperator.Equals, device ) ) );

            // Without a parent the chain ends: the topmost valid node, or the carried child if
            // this device is not valid, goes directly under rootDummy.
            if( parents.isEmpty() )
            {
                if( validNode )
                {
                    rootDummy.getChildren().add( node );
                }
                else
                {
                    rootDummy.getChildren().add( child );
                }
            }
            else
            {
                GUID parent = parents.iterator().next();
                if( validNode )
                {
                    addParentDevice( parent, node, rootDummy, matchingDevices, possibleParentsInNode, lookupMap );
                }
                else
                {
                    // A device that is not valid is skipped. Its child is carried on to the next
                    // valid ancestor.
                    addParentDevice( parent, child, rootDummy, matchingDevices, possibleParentsInNode, lookupMap );
                }
            }
        }
    }

    /**
     * Checks if Asset Node is open. This could be open machine or group node.
     *
     * @param id node to check
     * @param initiallyOpenNodes The initial grouping map
     * @param structureInfo
     * @return true, if the given node is initially open
     */
    private boolean nodeIsOpen( AssetNodeIdentifier id, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes, @Nonnull StructureInfo structureInfo, @Nullable AssetNodeIdentifier nodeToExpandTo )
    {
        // The depth limit is checked first, so even initially open nodes or the node to expand to
        // stay closed at the maximum depth.
        if( structureInfo.getCurrentDepth()+1 >= structureInfo.getMaxDepth() )
        {
            return false;
        }

        if( initiallyOpenNodes.containsKey( id ) )
        {
            return true;
        }

        //structure is always open
        if( structureInfo.getType() == StructureInfo.TYPE.Structure )
        {
            return true;
        }

        //if already open by UI, then open it again
        InternalTreeNode old = currentTree.find( id );
        if( old != null && old.isOpened() )
        {
            return true;
        }

        if( nodeToExpandTo != null && nodeIsSubNodeOfOrSameAs( nodeToExpandTo, id, structureInfo.getSettings()) )
        {
            return true;
        }

        return false;
    }

    /**
     * This checks if a node shall be opened because it is the one node to expand to or a parent node to that.
     */
    private boolean nodeIsSubNodeOfOrSameAs( AssetNodeIdentifier nodeToExpandTo, AssetNodeIdentifier id, ClientTreeSettings settings )
    {
        // The root is always loaded, so it is never treated as a target.
        if( nodeToExpandTo.isRoot() )
        {
            return false;
        }

        if( nodeToExpandTo.isDevice() )
        {
            AssetView deviceToOpen = AssetManager.getInstance().getAsset( nodeToExpandTo.getDeviceId() );
            if( deviceToOpen == null )
            {
                //deleted or not existing anymore -> no device to open
                return false;
            }

            // A device opens only when it is the target or one of the target's ancestors. It must
            // also have the same values for all grouping fields, because an ancestor in another
            // group is not under the same grouping node.
            if( id.isDevice() )
            {
                //can only be the same device or a parent
                if( isSubDeviceOfOrSameAs( deviceToOpen.getId(), id.getDeviceId() ) )
                {
                    AssetView cmpDevice = AssetManager.getInstance().getAsset( id.getDeviceId() );
                    // Device parents are only relevant if they are in the same device node
                    // since a parent in another device node will not appear in this tree node
                    for( AssetField<?> field : settings.getGrouping().getGroupBy() )
                    {
                        if( !Objects.equals( cmpDevice.getValue( field ), deviceToOpen.getValue( field ) ) )
                        {
                            return false;
                        }
                    }

                    return true;
                }
                return false;
            }

            // check if the node is parent of the device, i.e. all grouping values are equal
            for( AssetNodeIdentifier.Grouping g: id.getGrouping() )
            {
                AssetFieldWithDefinition<Object> field = (AssetFieldWithDefinition<Object>)AssetFields.getFieldFor( g.getFieldKey() );
                Object valueOf = field.valueOf( g.getFieldValue() );
                if( ! Objects.equals( valueOf, deviceToOpen.getValue( field ) ) )
                {
                    return false;
                }
            }
            return true;
        }

        if( id.isDevice() )
        {
            //can never be a sub device of the node (this would not be possible if we flattened the tree only)
            return false;
        }

        if( id.equals( nodeToExpandTo ) )
        {
            return true;
        }

        // A grouping node opens when its groupings are a subset of the target's. Example: a node
        // grouped by one field lies on the path to a target grouped by that field and another.
        return nodeToExpandTo.getGrouping().containsAll( id.getGrouping() );
    }

    /**
     * True when cmpDevice is deviceToOpen or one of its ancestors. The walk follows only the first
     * parent found at each step.
     */
    private boolean isSubDeviceOfOrSameAs( GUID deviceToOpen, GUID cmpDevice )
    {
        if( deviceToOpen.equals( cmpDevice ) )
        {
            return true;
        }

        Set<GUID> parents = engine.simpleSearch( new SearchCommand(
            new SearchCondition( "children", SearchCondition.SearchTermOperator.Equals, deviceToOpen ) ) );
        if( parents.isEmpty() )
        {
            return false;
        }
        GUID parent = parents.iterator().next();
        return isSubDeviceOfOrSameAs( parent, cmpDevice );
    }

    /**
     * This mehode adds the child nodes to an already existing tree node.
     * This is usually called when a new device was added to the database and then this new device shall be added to the
     * already existing node.
     *
     * @param currentNode the node to which the child nodes shall be added
     * @param structureInfo
     * @param structuralChange
     * @param initiallyOpenNodes
     * @return the parent node (the parent group that has to be resorted/to be notified)
     */
    public AssetNodeIdentifier main_addChildrenInExistingNode( InternalTreeNode currentNode, @Nonnull StructureInfo structureInfo, boolean structuralChange, Map<AssetNodeIdentifier, Integer> initiallyOpenNodes )
    {
        // Returns null when the node is an unknown grouping node without grouping, or a missing
        // device.
        AssetNodeIdentifier structureRoot = currentNode.getId();
        int level = 0;
        Set<GUID> parentDevices = null;
        InternalTreeNode subTree = null;
        SearchCommand command = new SearchCommand();
        command.getSearchExpression().addAll( searchCommand.getSearchExpression() );
        TreeGrouping grouping = structureInfo.getSettings().getGrouping();
        AssetNodeIdentifier nodeParent = AssetNodeIdentifier.ROOT;
        if( grouping.getGroupBy().isEmpty() )
        {
            if( !structureRoot.isDevice() && !structureRoot.isRoot() )
            {
                InventoryServerPlugin.LOGGER.warn( "[AddChildNodes] node does not exist:" + structureRoot.toString() );
                //node does not exist
                return null;
            }
            // root is a device node
            // then here is level 0
            // root node is a parent ID, so from the search the found devices must be added as children to root
            if( !StringFunctions.isEmpty( structureInfo.getSettings().getFilter() ) )
            {
                // if filterung is used we want to add all found devices and their parents
                // since the parents with all entires are needed at least for the filtered results
                // with all other entries of the parents; or they appear only once in case of search
                Set<GUID> machingNodes = engine.simpleSearch( command );
                // in this case both filter and children must be evaluated to get something to show
                // so we ignore the filterung for the device tree and build a new temporary filter tree
                subTree = createFilteredDeviceTree( currentNode, machingNodes, structuralChange, structureInfo, Collections.emptyList() );
            }
            else if( !currentNode.getId().isRoot() )
            {
                // Without a filter, the parent device is returned when the asset has one.
                AssetView asset = manager.getAsset( currentNode.getId().getDeviceId() );
                if( asset != null )
                {
                    GUID parentID = asset.getParentID();
                    if( parentID != null )
                    {
                        nodeParent = new AssetNodeIdentifier( parentID );
                    }
                }
            }
        }
        else
        {
            if( !structureRoot.isDevice() )
            {
                // root is a grouping node
                // then its from the groupings
                for( AssetField<?> groupField: grouping.getGroupBy() )
                {
                    // level ends as the number of groupBy fields present in the node, which is the
                    // index main_addChildren needs for the next grouping.
                    Optional<AssetNodeIdentifier.Grouping> match = structureRoot.getGrouping().stream().filter( g -> g.getFieldKey().equals( groupField.getKey() ) ).findFirst();
                    if( match.isPresent() )
                    {
                        AssetFieldWithDefinition<Object> fieldFor = (AssetFieldWithDefinition<Object>)AssetFields.getFieldFor( match.get().getFieldKey() );
                        command.getSearchExpression().add( fieldFor.createCondition( match.get().getFieldValue() ) );
                        level++;
                    }
                }

                parentDevices = engine.simpleSearch( command );
                nodeParent = currentNode.makeParentNode();
            }
            else
            {
                AssetView device = manager.getAsset( structureRoot.getDeviceId() );
                if( device == null )
                {
                    InventoryServerPlugin.LOGGER.warn( "Device does not exist: " +structureRoot.getDeviceId() );
                    return null;
                }

                // The children of a device do not use level. Its grouping values build both the
                // filtered subtree and the returned grouping node.
                level = -1;
                // for devices, just use all fields of the device as condition
                // we want to find parent groups and the parent device, it doesn't matter so much if the childs ar in there or not
                List<AssetNodeIdentifier.Grouping> parentNodeGroupings = new ArrayList<>();
                for( AssetFieldWithDefinition<?> groupField: grouping.getGroupBy() )
                {
                    command.getSearchExpression().add( new SearchCondition( groupField.getEntrySearchKey(), SearchCondition.SearchTermOperator.Equals, device.getValue( groupField ) ));
                    parentNodeGroupings.add( new AssetNodeIdentifier.Grouping( groupField.getKey(), extracted( device, groupField ) ) );
                }
                Set<GUID> matches = engine.simpleSearch( command );
                subTree = createFilteredDeviceTree( currentNode, matches, structuralChange, structureInfo, parentNodeGroupings);
                nodeParent = new AssetNodeIdentifier( parentNodeGroupings );
            }
        }

        // When the filtered subtree does not contain this node, nothing is added, and the node
        // ends up without children.
        if( subTree == null || subTree.find( structureRoot ) != null )
        {
            main_addChildren( level, currentNode, parentDevices, subTree, initiallyOpenNodes, structureInfo, null, structuralChange );

            if( subTree != null )
            {
                // Inside a filtered subtree, a non-root parent found there replaces the grouping
                // parent.
                AssetNodeIdentifier parent = subTree.findWithParent( structureRoot, null ).getParent();
                if( parent != null && !parent.isRoot() )
                {
                    nodeParent = parent;
                }
            }
        }
        // Recomputed from whatever children the node holds after adding.
        currentNode.setHasChildren( currentNode.getChildren().size() > 0 );
        return nodeParent;
    }

    private <T> String extracted( AssetView device, AssetFieldWithDefinition<T> groupField )
    {
        return groupField.asString( device.getValue( groupField ) );
    }



    /**
     * Builds the conditions every tree search starts from: text filter, owner restriction, and
     * archived state.
     */
    void createSearchCommand()
    {
        // Without read permission the command stays without conditions, and the user is logged.
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getUserAccount( userAccountId ), InventoryServerPlugin.INVENTORY_READ ) )
        {
            InventoryServerPlugin.LOGGER.warn( String.format( "User %s has no access to inventory", new Object[]{ userAccountId } ) );
            searchCommand = new SearchCommand();
            return;
        }
        ClientTreeSettings settings = this.currentSettings;
        SearchCommand command;
        if( StringFunctions.isEmpty( settings.getFilter() ) )
        {
            command = new SearchCommand();
        }
        else
        {
            TextSearchCommandBuilder builder = new TextSearchCommandBuilder( AssetManager.getInstance().getSearchEngine(), settings.getFilter() );
            command = builder.build( locale );
        }

        // Without permission for all assets the visibility is forced to mine. This changes the
        // settings object itself, and in main_addChildren mine visibility leads to the filtered
        // device tree.
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getUserAccount( userAccountId ), InventoryServerPlugin.INVENTORY_ALL ) || settings.getTreeVisibility() == ClientTreeSettings.TreeVisibility.mine )
        {
            settings.setTreeVisibility( ClientTreeSettings.TreeVisibility.mine );
            command.getSearchExpression().add( new SearchCondition( AssetFields.FIELD_OWNER.getKey(), SearchCondition.SearchTermOperator.Equals, userAccountId ) );
        }

        switch( settings.getTreeFilter() )
        {
        case active:
            command.getSearchExpression().add( new SearchCondition( "archived", SearchCondition.SearchTermOperator.Equals, SearchTagArchived.FALSE ) );
            break;
        case archived:
            command.getSearchExpression().add( new SearchCondition( "archived", SearchCondition.SearchTermOperator.Equals, SearchTagArchived.TRUE ) );
            break;
        default:
            break;
        }

        if( command.getSearchExpression().isEmpty() )
        {
            //Add a search command in order to return all device ids
            command.getSearchExpression().add( new SearchCondition(AssetFields.FIELD_TYPE.getKey(), SearchCondition.SearchTermOperator.StartsWith, "" ) );
        }

        searchCommand = command;
    }

    /**
     * Create only the search command for nodes that are parents of matching nodes.
     */
    private SearchCommand createSearchCommandForDummyParentNodes()
    {
        // Without read permission, the main search command is returned.
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getUserAccount( userAccountId ), InventoryServerPlugin.INVENTORY_READ ) )
        {
            InventoryServerPlugin.LOGGER.warn( String.format( "User %s has no access to inventory", new Object[]{ userAccountId } ) );
            return searchCommand;
        }
        ClientTreeSettings settings = this.currentSettings;
        SearchCommand command;

        // Same restrictions as createSearchCommand but without the text filter, and without
        // changing the visibility in the settings.
        command = new SearchCommand();
        //no filterstring

        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getUserAccount( userAccountId ), InventoryServerPlugin.INVENTORY_ALL ) || settings.getTreeVisibility() == ClientTreeSettings.TreeVisibility.mine )
        {
            command.getSearchExpression().add( new SearchCondition( AssetFields.FIELD_OWNER.getKey(), SearchCondition.SearchTermOperator.Equals, userAccountId ) );
        }

        switch( settings.getTreeFilter() )
        {
        case active:
            command.getSearchExpression().add( new SearchCondition( "archived", SearchCondition.SearchTermOperator.Equals, SearchTagArchived.FALSE ) );
            break;
        case archived:
            command.getSearchExpression().add( new SearchCondition( "archived", SearchCondition.SearchTermOperator.Equals, SearchTagArchived.TRUE ) );
            break;
        default:
            break;
        }

        if( command.getSearchExpression().isEmpty() )
        {
            //Add a search command in order to return all device ids
            command.getSearchExpression().add( new SearchCondition(AssetFields.FIELD_TYPE.getKey(), SearchCondition.SearchTermOperator.StartsWith, "" ) );
        }

        return command;
    }

    @Override
    protected SearchID createSearchID()
    {
        return new SearchID( "deviceTree_" + clientId );
    }

    /**
     * This method handles the opening or closing of nodes.
     *
     * @param nodesOpened node id of the opened node
     * @param nodesClosed node id of the closed node
     */
    public void nodesOpenedOrClosed( Set<AssetNodeIdentifier> nodesOpened, Set<AssetNodeIdentifier> nodesClosed )
    {
        InventoryServerPlugin.LOGGER.debug( "Nodes opened or closed" );

        eventDispatcher.dispatchEvent( () -> {
            Locale origLoc = ClientLocale.getThreadLocale();
            TimeZone origTZ = ClientTimezone.getTimeZone();
            try( final UserAccountScope s = UserAccountScope.create( userAccountId ) )
            {
                ClientLocale.setThreadLocale( locale );
                ClientTimezone.setTimeZone( clientZone );

                // Changes are made on a deep copy, so currentTree stays intact as the base for the
                // diff.
                InternalTreeNode copy = currentTree.copyDeep();
                for( AssetNodeIdentifier id : nodesOpened )
                {
                    InternalTreeNode node = copy.find( id );
                    if( node != null )
                    {
                        node.openNode();
                        // A fresh StructureInfo for each opened node gives it its own node limit.
                        // Passing false reuses stored filtered subtrees.
                        main_addChildrenInExistingNode( node, new StructureInfo( 20, StructureInfo.TYPE.Tree, 20000, currentSettings, null ), false, Collections.emptyMap() );
                    }
                }

                // Closing runs after opening, so an id in both sets ends up closed. Ids not in the
                // tree are ignored.
                for( AssetNodeIdentifier id : nodesClosed )
                {
                    InternalTreeNode node = copy.find( id );
                    if( node != null )
                    {
                        node.closeNode();
                    }
                }

                newTree = copy;
                InventoryServerPlugin.LOGGER.debug( "new Tree= " + newTree );
                main_sendChangesIfDifferent( currentTree, newTree, Collections.emptySet(), Collections.emptyMap(), newTree, event -> {
                    InventoryServerPlugin.LOGGER.debug( "[Tree] Send event: " + event.toString() );
                    listener.sendChanges( clientId, event );
                } );
                currentTree = newTree;
            }
            catch( Throwable error )
            {
                InventoryServerPlugin.LOGGER.debug( error );
                listener.sendError( clientId, error );
            }
            finally
            {
                ClientLocale.setThreadLocale( origLoc );
                ClientTimezone.setTimeZone( origTZ );
            }
        } );
    }

    /**
     * Evaluates the count of how many child nodes should been loaded. The value depends on the current depth and if the node is already open.
     *
     * @param nodeId nodeID of the parent node
     * @param initiallyOpenNodes A map that contains the nodes which should be open
     * @param structureInfo
     * @return the count of nodes which should been loaded
     */
    private int getWindowSize( AssetNodeIdentifier nodeId, Map<AssetNodeIdentifier,Integer> initiallyOpenNodes, @Nonnull StructureInfo structureInfo )
    {
        // At depth 0 a structure falls through to the size checks below.
        if( structureInfo.getType() == StructureInfo.TYPE.Structure && structureInfo.getCurrentDepth() > 0 )
        {
            //in a structure windows size depends on the remaining count of nodes to get a maximum of nodes in the UI
            return StructureClientHandling.STRUCTURE_NUM_OF_SUB_ELEMENTS.get(structureInfo.getCurrentDepth()-1)+StructureClientHandling.STRUCTURE_MORE_NODES_THRESHOLD;
        }
        if( structureInfo.getType() != StructureInfo.TYPE.Structure && structureInfo.getType() != StructureInfo.TYPE.Tree )
        {
            return structureInfo.getNodeLimit();
        }

        //in a tree initiallyOpenNode and tree app have different type of handling (initially all is loaded with default size
        //in tree app also, but later when the node is opened again, the total loaded size for the node is used;
        //this is possible here because the new Nodes are relative to the old nodes, in structure this is different)

        //first check if initially open nodes are set (e.g. a scroll operation select a new window
        Integer windowSize = initiallyOpenNodes.get( nodeId );
        if( windowSize != null )
        {
            // A requested size below CHUNKSIZE is raised to CHUNKSIZE.
            return Math.max( windowSize.intValue(), CHUNKSIZE );
        }

        if( structureInfo.getType() == StructureInfo.TYPE.Structure )
        {
            //if structure, then get the last known size of the vent node
            if( structureInfo.getCurrentStructure() != null )
            {
                InternalTreeNode node = structureInfo.getCurrentStructure().find( nodeId );
                if( node != null && node.isOpened() )
                {
                    //get only the intersting last block that the user has seen
                    //if 52 children are there, then we don't want to see 50 more but only 2 more because the user has seen already
                    //50 elements
                    return Math.max( node.getChildren().size()+StructureClientHandling.STRUCTURE_MORE_NODES_THRESHOLD, CHUNKSIZE+StructureClientHandling.STRUCTURE_MORE_NODES_THRESHOLD );
                }
            }
            return CHUNKSIZE+StructureClientHandling.STRUCTURE_MORE_NODES_THRESHOLD;
        }

        // A node the client already had open keeps its loaded count, so a rebuild does not shrink
        // what the user has seen.
        InternalTreeNode node = currentTree.find( nodeId );
        if( node != null && node.isOpened() )
        {
            return Math.max( node.getChildren().size(), CHUNKSIZE );
        }
        return CHUNKSIZE;
    }

    /**
     * Load more nodes for the given parent node
     */
    public void loadMoreNodes( AssetNodeIdentifier parentNode )
    {
        // Unknown nodes are ignored. Closed nodes are only logged.
        InternalTreeNode node = currentTree.find( parentNode );

        if( node != null )
        {
            if( !node.isOpened() )
            {
                InventoryServerPlugin.LOGGER.warn( "Cannot load more nodes for an unopened node: " + parentNode );
                return;
            }

            //if we have more nodes, then the next size must be a multiple of CHUNKSIZE
            //e.g. 52 elements loaded of which 2 are hidden in the UI; then the next windows size must be 150
            //else when the new nodes are send to the client, the gap is filled but the user does not
            //recognize this (however there would be duplcate "more nodes" buttons or rows)
            int oldSize = node.getChildren().size();
            // An exact multiple stays as it is. Example: 100 loaded children give 150.
            int newSize = oldSize + CHUNKSIZE;
            if( newSize % CHUNKSIZE != 0 )
            {
                newSize = ((newSize / CHUNKSIZE) + 1) * CHUNKSIZE;
            }

            // Only this node gets a new size. Other open nodes keep their sizes through
            // currentTree in getWindowSize.
            Map<AssetNodeIdentifier, Integer> map = Collections.singletonMap( parentNode, newSize );

            eventDispatcher.dispatchEvent( () -> {
                // A non-structural rebuild reuses stored filtered subtrees.
                buildNewTreeAndUpdateClient( Collections.emptySet(), map, null, false );
            } );
        }
    }

    /**
     * returns TreeNodeInfo for the current tree
     *
     * @param key
     * @return
     */
    public TreeNodeInfo getNodeInfo( AssetNodeIdentifier key )
    {
        // Searches newTree, which is set at each rebuild before the diff. Returns null for ids not
        // in it.
        NodeWithParent node = newTree.findWithParent( key, null );
        if( node == null )
        {
            return null;
        }

        return clientHandling.getNodeInfo( key, node );
    }

    void expandTreeToNode( AssetNodeIdentifier node )
    {
        eventDispatcher.dispatchEvent( () -> {
            // A node that is already present and open needs no rebuild.
            if( currentTree != null && currentTree.find( node ) != null && currentTree.find( node ).isOpened() )
            {
                return; // tree is already on node
            }
            buildNewTreeAndUpdateClient( Collections.emptySet(), Collections.emptyMap(), node, false );
        } );
    }

    /**
     * Never null after construction, because every path of createSearchCommand assigns it.
     */
    @Nonnull SearchCommand getSearchCommand()
    {
        return searchCommand;
    }

    TreeGrouping getGrouping()
    {
        return currentSettings.getGrouping();
    }
    
    public @Nonnull ClientTreeSettings getSettings()
    {
        return currentSettings;
    }
}

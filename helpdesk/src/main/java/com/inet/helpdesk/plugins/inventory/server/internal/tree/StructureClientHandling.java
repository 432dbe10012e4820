package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.StructureViewSettings;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetStructureListener;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetClientHandlingImpl;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler for an asset structure display.
 */
public class StructureClientHandling extends BaseClientHandling
{

  /**
   * A list with all numbers which describe the maximum sub elements for the client to display for nodes at level 0-3.
   */
  public static List<Integer> STRUCTURE_NUM_OF_SUB_ELEMENTS = Arrays.asList( 10, 5, 3, 2 );

  /**
   * This issued when we use the STRUCTURE_NUM_OF_SUB_ELEMENTS and the real sub node count is so much higher that we add
   * a more node indicator so that is is clear that we have more node then the number used.
   */
  public static int STRUCTURE_MORE_NODES_THRESHOLD = 2;

  /**
   * Holds the stop flag of the structure being computed on the current thread. It is set at the
   * start of each computation and removed in finally, so a reused pool thread never sees another
   * structure's flag.
   */
  public static final ThreadLocal<AtomicBoolean> STRUCTURE_STOPPED = new ThreadLocal<>();

  /**
   * Variable to indicated that this structure is stopped
   */
  private AtomicBoolean structureStopped = new AtomicBoolean( false );

  private AssetNodeIdentifier structureRoot;
  /**
   * Parent of the node structureRoot or null if the structure root node is the true root of all assets
   */
  private @Nullable AssetNodeIdentifier structureRootParent;

  private StructureViewSettings settings;

  private String clientId;

  private TreeClientHandling treeHandling;

  private AssetClientHandlingImpl clientHandling;

  /**
   * The current structure is used as change base till the new structure is done
   */
  private InternalTreeNode currentStructure = null;
  /**
   * Temporarily variable for calculating the changes.
   */
  private InternalTreeNode newStructure = null;

  /**
   * In case of flat list we calculate the columns and store them here to send them to the client.
   */
  private List<AssetFieldDefinition> columns;

  private AssetStructureListener listener;

  /**
   * The user account of the creator, used for the asynchronous structure updates
   */
  private GUID userAccountId;

  private TimeZone clientZone;

  private Locale locale;

  /**
   * Creates a listener for changes in a device structure.
   * 
   * @param structureRoot the element which is the root of the structure tree
   * @param settings the settings of the view
   * @param clientId the id of the sending client
   * @param treeHandling the helpdesk tree which hold the current tree structure cache
   * @param initialOpenedNodes the initial node to open
   * @param listener the callback to send a new event to the client
   * @param clientHandling client handling for the tree client
   */
  public StructureClientHandling( AssetNodeIdentifier structureRoot, StructureViewSettings settings, String clientId,
                                  Integer initialOpenedNodes, TreeClientHandling treeHandling,
                                  AssetStructureListener listener, AssetClientHandlingImpl clientHandling )
  {
    this.structureRoot = structureRoot;
    this.settings = settings;
    this.clientId = clientId;
    this.treeHandling = treeHandling;
    this.clientHandling = clientHandling;
    // User, locale and time zone are taken from the creating thread, because the computations
    // later run on pool threads and restore them from these fields.
    this.userAccountId = UserManager.getInstance().getCurrentUserAccountID();
    this.listener = listener;
    this.locale = ClientLocale.getThreadLocale();
    this.clientZone = ClientTimezone.getTimeZone();
    InventoryServerPlugin.LOGGER.debug( "[Structure] registered with settings " + settings.toString() );

    // The first structure is computed asynchronously, so the constructor returns before anything
    // is sent.
    eventDispatcher.dispatchEvent( () -> {
      Map<AssetNodeIdentifier, Integer> initialMap = new HashMap<>();
      // Without a requested count the map stays empty and the default limits apply.
      if( initialOpenedNodes != null ) {// the top level node to open and the number of sub nodes to show
        initialMap.put( structureRoot, initialOpenedNodes );
      }
      checkForChangesAndSendEvents( Collections.emptySet(), initialMap, false );
    } );

    // Make sure this is opened in the device tree
    treeHandling.expandTreeToNode( structureRoot );
  }

  @Override
  protected void checkForVisibleChangesImpl( @Nonnull Set<GUID> changedIds ) {
    // Asset changes count as structural changes and bring no opened-node counts.
    checkForChangesAndSendEvents( changedIds, Collections.emptyMap(), true );
  }

  /**
   * Check for all visible changes on the structures with the new changed assets. Only visible changes are send to the
   * client, hidden changes do not lead to an update.
   * 
   * @param changedId the identities of the devices with the visible changes
   * @param inititalNodesMap map with all nodes so opened with the number of children
   * @param structuralChange true a structure relation changed
   */
  private void checkForChangesAndSendEvents( @Nonnull Set<GUID> changedId,
                                             Map<AssetNodeIdentifier, Integer> inititalNodesMap,
                                             boolean structuralChange )
  {
    // The pool thread's own values are saved so finally can put them back for the next task on
    // that thread.
    Locale origLoc = ClientLocale.getThreadLocale();
    TimeZone origTZ = ClientTimezone.getTimeZone();

    // The computation runs as the creating user; the scope is closed by try-with-resources.
    try( UserAccountScope sc = UserAccountScope.create( this.userAccountId ) ) {
      ClientLocale.setThreadLocale( this.locale );
      ClientTimezone.setTimeZone( this.clientZone );

      STRUCTURE_STOPPED.set( structureStopped );

      InternalTreeNode rootNode = new InternalTreeNode( structureRoot );
      rootNode.openNode();
      Integer integer = inititalNodesMap.get( structureRoot );
      if( settings.isFlatList() ) {
        // For a chunk size of 50: 120 becomes 150 and 100 stays 100. 0 or a negative count ends up
        // as 50 through the max.
        int nodeLimit = ( integer != null ) ? integer : TreeClientHandling.CHUNKSIZE;
        // Make sure we have a multiple of CHUNKSIZE nodes
        nodeLimit = Math.max( ( nodeLimit % TreeClientHandling.CHUNKSIZE == 0 )
                                                                                ? nodeLimit
                                                                                : ( nodeLimit / TreeClientHandling.CHUNKSIZE
                                                                                    + 1 )
                                                                                  * TreeClientHandling.CHUNKSIZE,
                              TreeClientHandling.CHUNKSIZE );

        ListClientHandling listHandling = new ListClientHandling( settings, treeHandling );
        // The builder also reports the parent of the structure root. getNodeInfo needs it for
        // findWithParent.
        structureRootParent = listHandling.addSortedFlatList( rootNode, nodeLimit );

        columns = listHandling.getColumns();
      } else {
        // the nodeLimit is 20000 only if a positive number of initially opened nodes was requested
        int nodeLimit = ( ( integer != null && integer > 0 ) ? 20000 : TreeClientHandling.CHUNKSIZE * 10 );
        StructureInfo structureInfo = new StructureInfo( settings.getDepth(), StructureInfo.TYPE.Structure, nodeLimit,
                                                         treeHandling.getSettings(), currentStructure );
        structureRootParent = treeHandling.main_addChildrenInExistingNode( rootNode, structureInfo, structuralChange,
                                                                           inititalNodesMap );
      }
      // newStructure is set before the stop check and before sending, so getNodeInfo can already
      // answer for nodes named in the events.
      newStructure = rootNode;
      InventoryServerPlugin.LOGGER.debug( "new Structure= " + newStructure );

      // After a stop the new tree is kept, but nothing is sent and the diff base stays unchanged.
      if( stopped ) {
        return;
      }
      // Now send all changes in rootNode compared to the old currentStructure which change in the new rootNode

      treeHandling.main_sendChangesIfDifferent( currentStructure, rootNode, changedId, inititalNodesMap, rootNode,
                                                ( e ) -> {
                                                  // Stop is checked for each event, so stopping during
                                                  // sending suppresses the remaining events.
                                                  if( !stopped ) {
                                                    InventoryServerPlugin.LOGGER.debug( "[Structure] Send event: "
                                                                                        + e.toString() );
                                                    // Columns are sent only for flat lists.
                                                    listener.sendChanges( clientId, structureRoot, e,
                                                                          settings.isFlatList() ? columns : null );
                                                  }
                                                } );
      // The new tree becomes the diff base only after all changes were sent. If an error is
      // thrown, the old base is kept.
      currentStructure = rootNode;
    } catch( Throwable e ) {
      InventoryServerPlugin.LOGGER.error( e );
      // The error is sent to the client. Locale, time zone and stop flag are still restored by
      // finally.
      listener.sendError( clientId, e );
    } finally {
      ClientLocale.setThreadLocale( origLoc );
      ClientTimezone.setTimeZone( origTZ );
      STRUCTURE_STOPPED.remove();
    }
  }

  @Override
  protected SearchID createSearchID() {
    // stop cancels the search with this id, so the id is keyed by clientId.
    return new SearchID( "deviceStructure_" + clientId );
  }

  @Override
  public void stop() {
    super.stop();
    // Running computations see this object through STRUCTURE_STOPPED. The stopped flag alone is
    // not passed to them.
    structureStopped.set( true );
  }

  /**
   * Something in the settings was changed. Recreate the structure.
   */
  public void settingsChanged() {
    // A null id forces a full recomputation even though no asset changed.
    checkForVisibleChanges( null );
  }

  /**
   * Use the specified settings for the structure handling. After this method was called all changes will be compared
   * with the new settings. After this call a event will be send.
   * 
   * @param newSettings new settings
   */
  public void settingsChanged( StructureViewSettings newSettings ) {
    // Equal settings do not trigger a rebuild.
    if( newSettings.equals( settings ) ) {
      return;
    }

    eventDispatcher.dispatchEvent( () -> {
      // The settings are replaced in the dispatched task right before recomputing, not on the
      // caller's thread.
      settings = newSettings;
      checkForVisibleChangesImpl( Collections.emptySet() );
    } );
  }

  /**
   * Load nodes which were not loaded so far.
   */
  public void loadMoreNodes() {
    InternalTreeNode node = currentStructure;
    if( node != null ) {
      // get the next multiple of chunksize
      int oldSize = node.getChildren().size();
      // With a chunk size of 50, 37 loaded children give 87, which is rounded up to 100.
      int newSize = oldSize + TreeClientHandling.CHUNKSIZE;
      // make sure it is a multiple of CHUNKSIZE
      if( newSize % TreeClientHandling.CHUNKSIZE != 0 ) {
        newSize = ( newSize / TreeClientHandling.CHUNKSIZE + 1 ) * TreeClientHandling.CHUNKSIZE;
      }

      // The larger count applies only to the structure root.
      Map<AssetNodeIdentifier, Integer> map = Collections.singletonMap( node.getId(), newSize );
      eventDispatcher.dispatchEvent( () -> {
        checkForChangesAndSendEvents( Collections.emptySet(), map, false );
      } );
    }
  }

  /**
   * Get the inventory node information for the node with the children handling (e.g. asset has more node). This request
   * is very cheap, as the structure cache already holds all important information.
   * 
   * @param key the node identification
   * @return TreeNodeInfo information about the node or null if the node does not belong to the structure
   */
  public TreeNodeInfo getNodeInfo( AssetNodeIdentifier key ) {
    // newStructure is read rather than currentStructure, so answers come from the last computed
    // tree, even when its changes were not sent.
    if( newStructure == null ) {
      // the structure was not calculated yet
      return null;
    }
    // we get the node and the parent from the current structure
    NodeWithParent node = newStructure.findWithParent( key, structureRootParent );
    if( node != null ) {
      return clientHandling.getNodeInfo( key, node );
    }
    return null;
  }

  /**
   * Asset with the given {@link GUID} has changed
   * 
   * @param id GUID of the changed asset
   */
  public void assetChanged( GUID id ) {
    checkForVisibleChanges( id );
  }

  public @Nonnull AssetNodeIdentifier getStructureRoot() {
    return structureRoot;
  }
}

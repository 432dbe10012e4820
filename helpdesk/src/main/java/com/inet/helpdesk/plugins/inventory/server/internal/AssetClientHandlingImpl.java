/*
 * Tracks the clients that view the asset inventory, keyed by client id, in three kinds: tree
 * clients, structure clients and per-asset clients. A structure client always needs the tree
 * client with the same id, and a synced asset client needs it too. If either registers before its
 * tree client, it is parked as a consumer in a pre-hold map, and registerTreeClient completes it.
 * The constructor registers this object as an AssetListener, so each asset change is passed
 * through the event dispatcher to every handler of all three kinds. The class also builds
 * TreeNodeInfo for root, device and field-group nodes, and runs one-off searches with a temporary,
 * unregistered TreeClientHandling.
 */
package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.helpdesk.plugins.inventory.server.api.AssetListener;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetFieldValue;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNode;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.StructureViewSettings;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetClientHandler;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetClientListener;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetStructureListener;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetTreeListener;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.AssetClientHandling;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.InternalTreeNode;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.NodeWithParent;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.StructureClientHandling;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.StructureInfo;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.TreeClientHandling;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.thread.EventDispatcher;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Manages the clients for an {@link AssetManagerImpl}
 */
public class AssetClientHandlingImpl implements AssetClientHandler, AssetListener
{
  /**
   * clienttreeid -> client handling
   */
  private Map<String, TreeClientHandling> treeClients = new ConcurrentHashMap<>();
  /**
   * clienttreeid -> client handling
   */
  private Map<String, StructureClientHandling> structureClients = new ConcurrentHashMap<>();

  /**
   * clienttreeid -> client handling
   */
  private Map<String, AssetClientHandling> assetClients = new ConcurrentHashMap<>();

  /**
   * clienttreeid -> structure client
   * <br><br>
   * Used to prevent racing conditions if a structureclient is registered before the corresponding asset tree client is registered.
   */
  private Map<String, Consumer<TreeClientHandling>> preHoldStructureClients = new ConcurrentHashMap<>();
  /**
   * clienttreeid -> per asset client
   * <br><br>
   * Used to prevent racing conditions if a assetClient is registered before the corresponding asset tree client is registered in the sync mode.
   */
  private Map<String, Consumer<TreeClientHandling>> preHoldAssetClients = new ConcurrentHashMap<>();

  /**
   * Carries asset change notifications to the handlers; see assetChanged.
   */
  private EventDispatcher<Void> dispatcher = new EventDispatcher<>();

  private AssetManagerImpl manager;

  /**
   * Create a new and initialize it
   *
   * @param manager
   */
  public AssetClientHandlingImpl( AssetManagerImpl manager )
  {
    this.manager = manager;
    // Registering here is what makes assetChanged receive asset updates.
    DynamicExtensionManager.getInstance().register( AssetListener.class, this );
  }

  @Override
  public TreeNodeInfo getNodeInfo( String clientId, AssetNodeIdentifier key, boolean forTreeElseStructure )
  {
    // Returns null, after logging a warning, when the client id is unknown or its handling has no
    // such node.
    if( forTreeElseStructure )
    {
      TreeClientHandling handling = treeClients.get( clientId );
      if( handling != null )
      {
        TreeNodeInfo nodeInfo = handling.getNodeInfo( key );
        if( nodeInfo == null )
        {
          InventoryServerPlugin.LOGGER.warn( "[NodeInfo] Node does not exists: " + key );
        }
        return nodeInfo;
      }
      else
      {
        InventoryServerPlugin.LOGGER.warn( "No such client: " + clientId );
      }
    }
    else
    {
      StructureClientHandling structureClientHandling = structureClients.get( clientId );
      if( structureClientHandling != null )
      {
        TreeNodeInfo nodeInfo = structureClientHandling.getNodeInfo( key );
        if( nodeInfo == null )
        {
          InventoryServerPlugin.LOGGER.warn( "[NodeInfo] Node does not exists: " + key );
        }
        return nodeInfo;
      }
      else
      {
        InventoryServerPlugin.LOGGER.warn( "No such client: " + clientId );
      }
    }

    return null;
  }

  @Override
  public void registerTreeClient( String clientid, ClientTreeSettings client, Map<AssetNodeIdentifier, Integer> openNodes,
                                  AssetTreeListener listener )
  {
    // Re-registering first stops the old tree handling. It also stops the structure client of the
    // same id, because unregisterTreeClient removes both.
    unregisterTreeClient( clientid );
    TreeClientHandling handling = new TreeClientHandling( client, listener, clientid, openNodes == null
                                                                                                        ? Collections.emptyMap()
                                                                                                        : openNodes, manager,
                                                          this );
    treeClients.put( clientid, handling );
    // Finishes any structure or asset client that registered before this tree client. Each parked
    // consumer removes its own entry from the pre-hold map.
    Consumer<TreeClientHandling> preHold = preHoldStructureClients.get( clientid );
    if( preHold != null )
    {
      preHold.accept( handling );
    }
    Consumer<TreeClientHandling> preHoldAssets = preHoldAssetClients.get( clientid );
    if( preHoldAssets != null )
    {
      preHoldAssets.accept( handling );
    }
  }

  @Override
  public void unregisterTreeClient( String clientId )
  {
    // A structure handling is built on the tree handling of the same id, so it is removed and
    // stopped together with that tree handling.
    StructureClientHandling removeStructure = structureClients.remove( clientId );
    if( removeStructure != null )
    {
      removeStructure.stop();
    }
    TreeClientHandling remove = treeClients.remove( clientId );
    if( remove != null )
    {
      remove.stop();
    }
  }

  @Override
  public Map<String, TreeClientHandling> getTreeClients()
  {
    // Callers get a read-only view, and it still reflects later registrations.
    return Collections.unmodifiableMap( treeClients );
  }

  @Override
  public void treeNodesChanged( String clientId, Set<AssetNodeIdentifier> nodesOpened, Set<AssetNodeIdentifier> nodesClosed )
  {
    TreeClientHandling handling = treeClients.get( clientId );
    if( handling != null )
    {
      handling.nodesOpenedOrClosed( nodesOpened, nodesClosed );
    }
  }

  @Override
  public void loadMoreTreeNodes( String clientId, AssetNodeIdentifier parentNode )
  {
    TreeClientHandling handling = treeClients.get( clientId );
    if( handling != null )
    {
      handling.loadMoreNodes( parentNode );
    }
  }

  @Override
  public void treeSettingsChanged( String clientId, ClientTreeSettings newSettings )
  {
    TreeClientHandling handling = treeClients.get( clientId );
    if( handling != null )
    {
      handling.settingsChanged( newSettings );
    }
    // The structure client is told as well, since it is built on this client's tree handling. It
    // receives no settings of its own here.
    StructureClientHandling structureClientHandling = structureClients.get( clientId );
    if( structureClientHandling != null )
    {
      structureClientHandling.settingsChanged();
    }
  }

  @Override
  public void registerStructureClient( String clientId, AssetNodeIdentifier parentNode, StructureViewSettings settings,
                                       Integer initialOpenedNodes, AssetStructureListener listener )
  {
    StructureClientHandling structureClientHandling = structureClients.get( clientId );
    final Integer initialOpenedNodesX;
    // For example, a structure that was rooted at node A and is now re-registered at node B gets
    // null initial open nodes. Registering again at the same root keeps the given value.
    if( structureClientHandling != null && !structureClientHandling.getStructureRoot().equals( parentNode ) )
    {
      // The root of the structure has changed, do not take over the saved open nodes from the previous tree.
      initialOpenedNodesX = null;
    }
    else
    {
      initialOpenedNodesX = initialOpenedNodes;
    }
    // Also drops any structure client still parked for this id, so only this registration remains.
    unregisterStructureClient( clientId );
    TreeClientHandling treeClientHandling = treeClients.get( clientId );
    if( treeClientHandling == null )
    {
      // wait until the tree client is registered, this consumer is called directly in registerTreeClient
      preHoldStructureClients.put( clientId, inst -> {
        preHoldStructureClients.remove( clientId );
        structureClients.put( clientId, new StructureClientHandling( parentNode, settings, clientId, initialOpenedNodesX,
                                                                     inst, listener, this ) );
      } );
    }
    else
    {
      // A tree client already exists, so any stale parked consumer is discarded and the handling
      // is created at once.
      preHoldStructureClients.remove( clientId );
      structureClients.put( clientId, new StructureClientHandling( parentNode, settings, clientId, initialOpenedNodesX,
                                                                   treeClientHandling, listener, this ) );
    }
  }

  @Override
  public void unregisterStructureClient( String clientId )
  {
    preHoldStructureClients.remove( clientId );
    StructureClientHandling remove = structureClients.remove( clientId );
    if( remove != null )
    {
      remove.stop();
    }
  }

  @Override
  public void structureSettingsChanged( String clientId, StructureViewSettings newSettings )
  {
    StructureClientHandling structureClientHandling = structureClients.get( clientId );
    if( structureClientHandling != null )
    {
      structureClientHandling.settingsChanged( newSettings );
    }
  }

  @Override
  public void loadMoreStructureNodes( String clientId )
  {
    StructureClientHandling structureClientHandling = structureClients.get( clientId );
    if( structureClientHandling != null )
    {
      structureClientHandling.loadMoreNodes();
    }
  }

  @Override
  public void assetChanged( @Nullable AssetView oldState, @Nullable AssetView newState )
  {
    // Uses the id of whichever state is present, preferring oldState, so at least one of the two
    // states must be non-null. Every tree and structure handler receives only the id, while asset
    // handlers also get the new state.
    dispatcher.dispatchEvent( () -> {
      GUID id = oldState != null ? oldState.getId() : newState.getId();
      for( TreeClientHandling h : treeClients.values() )
      {
        h.assetChanged( id );
      }
      for( StructureClientHandling h : structureClients.values() )
      {
        h.assetChanged( id );
      }
      for( AssetClientHandling h : assetClients.values() )
      {
        h.assetChanged( id, newState );
      }
    } );
  }

  @Override
  public void registerAssetClient( String clientId, GUID assetID, boolean syncWithTree, AssetClientListener listener )
  {
    unregisterAssetClient( clientId );
    TreeClientHandling treeClientHandling = treeClients.get( clientId );
    // Only a synced asset client waits for its tree client. An unsynced one is created at once and
    // may receive a null tree handling.
    if( treeClientHandling == null && syncWithTree )
    {
      // wait until the tree client is registered, this consumer is called directly in registerTreeClient
      preHoldAssetClients.put( clientId, inst -> {
        preHoldAssetClients.remove( clientId );
        assetClients.put( clientId, new AssetClientHandling( assetID, listener, clientId, manager, inst ) );
      } );
    }
    else
    {
      preHoldAssetClients.remove( clientId );
      assetClients.put( clientId, new AssetClientHandling( assetID, listener, clientId, manager, treeClientHandling ) );
    }
  }

  @Override
  public void unregisterAssetClient( String clientId )
  {
    // Clears both the parked consumer and the active entry for this id.
    preHoldAssetClients.remove( clientId );
    assetClients.remove( clientId );
  }

  /**
   * Gets the node info
   *
   * @param key
   * @param node
   * @return the {@link TreeNodeInfo}
   */
  public TreeNodeInfo getNodeInfo( AssetNodeIdentifier key, NodeWithParent node )
  {
    // Chooses among three node kinds: the root, a device, and a grouping node for a field value.
    // Any other kind yields null.
    AssetNodeIdentifier parentId = node.getParent();
    if( key.isRoot() )
    {
      return new TreeNodeInfo( key, "", null, null, true, false, false, false, node.getNode().getNumOfMoreNodes(), parentId );
    }
    if( key.isDevice() )
    {
      // A device that the asset manager can no longer find yields null, not an info object.
      AssetView device = AssetManager.getInstance().getAsset( key.getDeviceId() );
      if( device != null )
      {
        Boolean hasChildNodes = node.getNode().getHasChildren();
        if( hasChildNodes == null )
        {
          // A device node must already know whether it has children.
          throw new IllegalStateException( "HasChildren cannot be null for " + key );
        }
        // The device's type value is used as its icon field, and the node is marked as a device,
        // together with its archived and search-dummy flags.
        return new TreeNodeInfo( key, device.getName(),
                                 new AssetFieldValue( AssetFields.FIELD_TYPE.getKey(),
                                                      String.valueOf( (Object)device.getValue( AssetFields.FIELD_TYPE ) ) ),
                                 AssetFields.FIELD_TYPE.getKey(), hasChildNodes, true,
                                 device.isArchived(), node.getNode().isSearchDummy(), node.getNode().getNumOfMoreNodes(), parentId );
      }
      else
      {
        return null;
      }
    }
    AssetField<Object> field = AssetFields.getFieldFor( key.getLastFieldKey() );
    // Only fields with a definition can turn the raw key value into a display value and an icon.
    // Any other field yields null.
    if( field != null && field instanceof AssetFieldWithDefinition )
    {
      String fieldValue = key.getLastFieldValue();
      String strValue = fieldValue;
      if( fieldValue != null )
      {
        Object value = ( (AssetFieldWithDefinition)field ).valueOf( fieldValue );
        fieldValue = ( (AssetFieldWithDefinition)field ).getDisplayValue( value );
      }
      AssetFieldValue iconField = null;
      // The icon lookup uses the raw value saved before the display conversion, at size 16, and
      // the icon field also keeps that raw value.
      URL icon = ( (AssetFieldWithDefinition)field ).getIcon( strValue, 16 );
      if( icon != null )
      {
        iconField = new AssetFieldValue( field.getKey(), strValue );
      }
      // translate the empty types, otherwise they are never shown in the client
      if( StringFunctions.isEmpty( fieldValue ) )
      {
        // For example, an empty display value becomes "<" plus the "device.field.noValue" message
        // for the field label plus ">".
        fieldValue = "<" + AssetManagerImpl.MSG.getMsg( "device.field.noValue", field.getLabel() ) + ">";
      }

      return new TreeNodeInfo( key, fieldValue, iconField, field.getKey(), true, false, false, false,
                               node.getNode().getNumOfMoreNodes(), parentId );
    }
    else
    {
      return null;
    }
  }

  /**
   * Search the asset using in all fields using this settings
   *
   * @param settings
   * @param numberOfNodes
   * @return a tree with paths of the search root
   */
  @Override
  public TreeNode searchAssets( ClientTreeSettings settings, int numberOfNodes )
  {
    // Searches from the tree root with a maximum depth of 20.
    return searchAssets( settings, AssetNodeIdentifier.ROOT, 20, numberOfNodes );
  }

  /**
   * Search the asset using in all fields using this settings
   *
   * @param settings
   * @param rootNodeId
   * @param maxDepth
   * @param numberOfNodes
   * @return a tree with paths of the search root
   */
  @Override
  public TreeNode searchAssets( ClientTreeSettings settings, AssetNodeIdentifier rootNodeId, int maxDepth, int numberOfNodes )
  {
    // This handling is never put into treeClients, so it gets no asset change notifications and
    // exists only for this search.
    TreeClientHandling treeClientHandling = new TreeClientHandling( settings, manager, this );
    InternalTreeNode tree = new InternalTreeNode( rootNodeId );
    // The root is opened first so that children can be added under it.
    tree.openNode();
    // The anonymous map reports every key as contained, so any check of whether a node is among
    // the open nodes succeeds. The false argument and the StructureInfo set the depth limit, the
    // node count and the settings for this search.
    treeClientHandling.main_addChildrenInExistingNode( tree, new StructureInfo( maxDepth, StructureInfo.TYPE.Tree,
                                                                                numberOfNodes, settings, null ), false,
                                                       new HashMap<AssetNodeIdentifier, Integer>()
                                                       {

                                                         /**
                                                          * {@inheritDoc}
                                                          */
                                                         @Override
                                                         public boolean containsKey( Object key )
                                                         {
                                                           return true;
                                                         }
                                                       } );
    // Converts the internal result tree to the external node form, with this object passed as the
    // handler.
    return tree.toExternalNode( this, null );
  }
}

package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetClientListener;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * Handler for an "asset information" display.
 */
public class AssetClientHandling {

  private GUID assetID;

  private AssetClientListener listener;

  private String clientId;

  private TreeClientHandling treeClientHandling;

  /**
   * Inits the handling for a device.
   * 
   * @param assetID the identifier of the device
   * @param listener the listener for the client
   * @param clientId the id of the client
   * @param manager the asset manager to load the device from
   * @param treeClientHandling the tree handling to expand to the device, may be null
   */
  public AssetClientHandling( GUID assetID, AssetClientListener listener, String clientId, AssetManager manager,
                              TreeClientHandling treeClientHandling )
  {
    this.assetID = assetID;
    this.listener = listener;
    this.clientId = clientId;
    this.treeClientHandling = treeClientHandling;
    try {
      AssetView model = manager.getAsset( assetID );
      // The listener is told even when the asset is missing and the model is null. Only a found
      // asset expands the tree.
      listener.assetChanged( clientId, assetID, model );

      if( model != null && this.treeClientHandling != null ) {
        this.treeClientHandling.expandTreeToNode( new AssetNodeIdentifier( assetID ) );
      }
    } catch( Throwable e ) {
      listener.sendError( clientId, e, assetID );
    }
  }

  public void assetChanged( GUID assetID, @Nullable AssetView model ) {
    // Events for other assets are ignored. The given id must not be null, since equals is called
    // on it.
    if( assetID.equals( this.assetID ) ) {
      try {
        listener.assetChanged( clientId, assetID, model );
      } catch( Throwable e ) {
        listener.sendError( clientId, e, assetID );
      }
    }
  }
}

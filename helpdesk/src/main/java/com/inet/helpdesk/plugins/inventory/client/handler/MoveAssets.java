package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.data.MoveAssetRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Move an asset and all of its children into another asset.
 */
public class MoveAssets extends AbstractInventoryHandler<MoveAssetRequest, Void>
{
  @Override
  public String getMethodName()
  {
    return "inventory.moveassets";
  }

  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp, MoveAssetRequest payload ) throws IOException
  {
    // check that the used permission is available
    if(!SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_READ_WRITE ))
    {
      throw new AccessDeniedException( InventoryServerPlugin.INVENTORY_READ_WRITE );
    }
    try {
      // The target can be a device, a grouping node or the root. Only a device becomes the new
      // parent, and anything else moves the assets to no parent.
      AssetNodeIdentifier identifier = AssetNodeIdentifier.valueOf(payload.getParentId());

      // get the new parent of the device or if no device is used set the parent to null
      GUID newParent = identifier.isDevice() ? identifier.getDeviceId() : null;

      // validate the new parent for all devices and that all devices are valid ids
      for( String strId : payload.getIds() ) {
        // Every id and the new parent are validated before any update. A bad id or a rejected
        // parent therefore stops the move while every asset is still unchanged.
        GUID guid = GUID.valueOf( strId );
        if( guid != null) {
          AssetManager.getInstance().validateDeviceData( MutableAssetData.ofSingle( AssetFields.FIELD_PARENT, newParent ), guid );
        } else {
          throw new ClientMessageException( InventoryServerPlugin.CLIENT_MSG.getMsg( "inventory.assetmenu.move.error" ) );
        }
      }

      // change the parent of the moved devices to the new parent
      for( String strId : payload.getIds() )
      {
        GUID guid = GUID.valueOf( strId );
        // Only the parent of each listed asset is changed. Children keep their own parent and move
        // along with it.
        AssetManager.getInstance().updateAsset( guid, MutableAssetData.ofSingle( AssetFields.FIELD_PARENT, newParent ));
      }
    } catch (IllegalArgumentException e){
      // used for debugging and for the client to get an explanation
      InventoryServerPlugin.LOGGER.debug(e);
      // Errors from parsing or validation reach the client as a readable message instead of a
      // server error.
      throw new ClientMessageException( e.getMessage() );
    }
    return null;
  }
}

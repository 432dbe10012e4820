/*
 * Serves the asset path with a GUID token: it returns one inventory asset, and when a request body
 * is present it first applies that body as an update. The constructor wires the sub-paths for
 * history and the three archival operations, and adds attachments only if the attachments plugin
 * is loaded, so those routes exist only when registered here. handle validates the GUID and loads
 * the asset. For an update it then checks read-write permission, converts the map into field
 * changes against the asset's type, gathers attachment tasks from the request, and calls
 * updateAsset only when there is something to change. The response is built from the most recently
 * loaded view.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.asset;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetResponse;
import com.inet.helpdesk.plugins.inventory.server.webapi.util.InventoryWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@Tag(
    name = "Inventory",
    description = "Operations for managing inventory assets"
)
public class InventoryAssetHandler extends RequestHandlerWithGUIDPathToken<Map<String, Object>, InventoryAssetResponse>
{

  /**
   * Constructor for the asset handler.
   * Registers this handler and sub-handlers for asset history and archival operations, and for attachments if the
   * attachments plugin is loaded.
   */
  public InventoryAssetHandler()
  {
    super( "asset" );
    registerRequestHandler( new InventoryAssetHistoryHandler() );
    // Each archival instance gets its own token, which that handler later switches on, so one
    // instance is needed per operation.
    registerRequestHandler( new InventoryAssetArchivalHandler(InventoryAssetArchivalHandler.ARCHIVE ) );
    registerRequestHandler( new InventoryAssetArchivalHandler(InventoryAssetArchivalHandler.UNARCHIVE) );
    registerRequestHandler( new InventoryAssetArchivalHandler(InventoryAssetArchivalHandler.UNARCHIVE_ALL) );
    // Attachments are optional: without the plugin, no attachments sub-handler exists below this
    // path.
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      registerRequestHandler( new InventoryAssetAttachmentsHandler() );
    }
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.inventory.asset";
  }


  @Override
  @Operation(
      summary = "Get or update an asset",
      description = "Retrieves details of a specific inventory asset by its GUID. If update data is provided and " +
                    "the user has write permissions, the asset will be updated.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Asset details retrieved or updated successfully",
              content = @Content(schema = @Schema(implementation = InventoryAssetResponse.class))
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid asset ID or asset not found"
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authorized to access asset"
          ),
          @ApiResponse(
              responseCode = "403",
              description = "User does not have write permissions for updating asset"
          )
      }
  )
  public InventoryAssetResponse handle( HttpServletRequest request,
                                        HttpServletResponse response,
                                        @Parameter(description = "Asset data to update")
                                        @Nullable Map<String, Object> updateData,
                                        @Parameter(description = "GUID of the asset to retrieve or update")
                                        @Nullable GUID assetId,
                                        boolean previewModeEnabled ) throws IOException
  {
    if( assetId == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notGiven" ) );
    }

    AssetManager manager = AssetManager.getInstance();
    AssetView asset = manager.getAsset( assetId, true );
    if( asset == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notFound" ) );
    }

    // A null body means a plain read; any body, even an empty map, triggers the permission check
    // below.
    if( updateData != null )
    {
      if( !SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_READ_WRITE ) )
      {
        throw new AccessDeniedException( InventoryServerPlugin.INVENTORY_READ_WRITE );
      }

      // In preview mode the permission is still checked, but nothing is converted or stored, and
      // the unchanged asset is returned.
      if( !previewModeEnabled )
      {
        // The existing asset's type definition is looked up and passed in, so incoming fields are
        // prepared against it; creation passes null instead.
        MutableAssetData dataToChange = InventoryWebAPIHelper.prepareAssetData( updateData, AssetTypeManager.getInstance().get( asset.getType() ) );
        List<AssetManager.AdditionalTask> extensionTasks = InventoryWebAPIHelper.checkAttachmentsUpdateRequest( request, updateData );
        // An update call is made only if field changes or attachment tasks exist; otherwise the
        // earlier view is returned as it is, with no reload.
        if( !dataToChange.isEmpty() || !extensionTasks.isEmpty() )
        {
          manager.updateAsset( assetId, dataToChange, extensionTasks );
          // The asset is reloaded so the response reflects the stored changes rather than the view
          // read before updating.
          asset = manager.getAsset( assetId, true );
        }
      }
    }

    return InventoryAssetResponse.from( asset );
  }

}

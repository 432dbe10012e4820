/*
 * Changes whether one inventory asset is archived. It serves the archive, unarchive and
 * unarchiveall sub-paths below an asset GUID, with one instance of this class per token. handle
 * rejects a missing GUID or unknown asset, then requires read-write inventory permission, then
 * picks the operation by comparing getName() with the three token constants. Unarchive and
 * unarchiveall call the same manager method and differ only in its boolean flag. The asset is read
 * again after the change, so the response shows the state that now holds; in preview mode the
 * change is skipped but the same checks and reload still run.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.asset;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetResponse;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.handler.RequestHandler;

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

import javax.annotation.Nullable;

/**
 * Two cases:
 * 1. Archive this node
 * 2. Unarchive this node OR same with all children
 */
@Tag(
    name = "Inventory",
    description = "Operations for managing inventory assets"
)
public class InventoryAssetArchivalHandler extends RequestHandler.WithParentPathToken<Void, InventoryAssetResponse, GUID>
{

  /**
   * handle's switch matches getName() against these token values, so a new value needs its own
   * case there or requests end in the default error.
   */
  public static final String ARCHIVE = "archive";

  public static final String UNARCHIVE = "unarchive";

  public static final String UNARCHIVE_ALL = "unarchiveall";

  /**
   * Constructor for the asset archival handler.
   * 
   * @param archivalType the type of archival operation ("archive", "unarchive", or "unarchiveall")
   */
  public InventoryAssetArchivalHandler( String archivalType )
  {
    // The token becomes this handler's name under the parent asset path, and handle later
    // dispatches on that name.
    super( archivalType );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.inventory.asset." + getName();
  }

  @Override
  @Operation(
      summary = "Archive or unarchive an asset",
      description = "Changes the archival state of an asset. Can archive, unarchive, or unarchive with all children. " +
                    "Requires write permissions.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Asset archival state changed successfully",
              content = @Content(schema = @Schema(implementation = InventoryAssetResponse.class))
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid asset ID or asset not found"
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authorized"
          ),
          @ApiResponse(
              responseCode = "403",
              description = "User does not have write permissions"
          )
      }
  )
  public InventoryAssetResponse handle( HttpServletRequest request,
                                        HttpServletResponse response,
                                        @Nullable Void inputObject,
                                        @Parameter(description = "GUID of the asset to change archival state")
                                        @Nullable GUID assetId,
                                        List<String> pathTokens,
                                        boolean previewModeEnabled ) throws IOException
  {
    if( assetId == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notGiven" ) );
    }

    AssetManager manager = AssetManager.getInstance();
    // The asset is looked up before the permission check, so a caller without write rights who
    // gives an unknown GUID gets the not-found message rather than access denied.
    AssetView asset = manager.getAsset( assetId, true );
    if( asset == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notFound" ) );
    }

    if( !SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_READ_WRITE ) )
    {
      throw new AccessDeniedException( InventoryServerPlugin.INVENTORY_READ_WRITE );
    }

    if( !previewModeEnabled )
    {
      switch( getName() )
      {
        case ARCHIVE:
          manager.archiveAsset( assetId );
          break;
        case UNARCHIVE:
          // The flag is false here and true for UNARCHIVE_ALL, which is the only difference
          // between the two tokens.
          manager.unarchiveAsset( assetId, false );
          break;
        case UNARCHIVE_ALL:
          manager.unarchiveAsset( assetId, true );
          break;
        // Only reached if the handler was built with a name other than the three constants.
        default:
          throw new ClientMessageException( "Unknown archival handler type." );
      }
    }

    // The asset is reloaded rather than reusing the earlier view, which was taken before the
    // change.
    asset = manager.getAsset( assetId, true );
    return InventoryAssetResponse.from( asset );
  }

}

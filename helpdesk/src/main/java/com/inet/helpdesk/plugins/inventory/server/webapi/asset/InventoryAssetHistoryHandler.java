/*
 * Returns the change history of one inventory asset under the history token below an asset GUID.
 * handle rejects a missing GUID or unknown asset with a client message. It then asks the asset
 * manager for the history of the loaded asset's own ID and wraps the list of steps into a
 * response. It only reads, so preview mode changes nothing, and no permission is checked here.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.asset;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetHistoryResponse;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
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

@Tag(
    name = "Inventory",
    description = "Operations for managing inventory assets"
)
public class InventoryAssetHistoryHandler
    extends RequestHandler.WithParentPathToken<Void, InventoryAssetHistoryResponse, GUID>
{

  /**
   * Constructor for the asset history handler.
   * Registers this handler to handle the "history" path token.
   */
  public InventoryAssetHistoryHandler()
  {
    // This handler is registered as a child of the asset handler, so the GUID comes from the
    // parent path token.
    super( "history" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.inventory.asset.history";
  }

  @Override
  @Operation(
      summary = "Get asset history",
      description = "Retrieves the complete history of changes made to a specific inventory asset",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Asset history retrieved successfully",
              content = @Content(schema = @Schema(implementation = InventoryAssetHistoryResponse.class))
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid asset ID or asset not found"
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authorized to view asset history"
          )
      }
  )
  public InventoryAssetHistoryResponse handle( HttpServletRequest request,
                                               HttpServletResponse response,
                                               @Nullable Void inputObject,
                                               @Parameter(description = "GUID of the asset to retrieve history for")
                                               @Nullable GUID assetId,
                                               boolean previewModeEnabled ) throws IOException
  {
    if( assetId == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notGiven" ) );
    }

    // Uses the single-argument getAsset, unlike the archival and update handlers, which pass true
    // as a second argument.
    AssetView asset = AssetManager.getInstance().getAsset( assetId );
    if( asset == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notFound" ) );
    }

    // The history is fetched with the ID from the loaded view rather than the path GUID, so the
    // lookup runs only once the asset is known to exist.
    List<HistoryStep> assetHistory = AssetManager.getInstance().getAssetHistory( asset.getId() );

    // The whole list of steps is handed to InventoryAssetHistoryResponse.from; nothing is filtered
    // here.
    return InventoryAssetHistoryResponse.from( assetHistory );
  }

}

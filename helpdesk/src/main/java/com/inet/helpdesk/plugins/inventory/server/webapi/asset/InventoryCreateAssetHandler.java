/*
 * Creates a new inventory asset from a map of field values sent with POST or PUT under the create
 * token. handle checks read-write permission first, then requires a body, converts it into asset
 * data without a type definition, and rejects input that yields no data. In preview mode it stops
 * after validation and returns null. Otherwise it gathers attachment tasks from the request,
 * creates the asset with them and returns the created view.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.asset;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetResponse;
import com.inet.helpdesk.plugins.inventory.server.webapi.util.InventoryWebAPIHelper;
import com.inet.http.ClientMessageException;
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
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Tag(
    name = "Inventory",
    description = "Operations for managing inventory assets"
)
public class InventoryCreateAssetHandler extends RequestHandler<Map<String, Object>, InventoryAssetResponse>
{

  /**
   * Constructor for the create asset handler.
   * Registers this handler to handle the "create" path token.
   */
  public InventoryCreateAssetHandler()
  {
    super( "create" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.inventory.create";
  }

  @Override
  @Operation(
      summary = "Create a new asset",
      description = "Creates a new asset in the inventory with the specified data. Requires write permissions.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Asset created successfully",
              content = @Content(schema = @Schema(implementation = InventoryAssetResponse.class))
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid or missing asset data"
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
  public InventoryAssetResponse handle( @Nonnull HttpServletRequest request,
                                        @Nonnull HttpServletResponse response,
                                        @Parameter(description = "Asset data for creation", required = true)
                                        @Nullable Map<String, Object> creationData,
                                        boolean previewModeEnabled ) throws IOException
  {
    // Permission comes before any input check, so an unauthorized caller gets access denied even
    // when the body is missing.
    if( !SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_READ_WRITE ) )
    {
      throw new AccessDeniedException( InventoryServerPlugin.INVENTORY_READ_WRITE );
    }

    if( creationData == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.create.dataMissing" ) );
    }

    AssetManager manager = AssetManager.getInstance();
    // The type argument is null because no asset exists yet; the update handler passes the
    // existing asset's type here.
    MutableAssetData dataToChange = InventoryWebAPIHelper.prepareAssetData( creationData, null );

    // A body that yields no asset data is rejected with the same message as a missing body.
    if( dataToChange.isEmpty() )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.create.dataMissing" ) );
    }

    if( previewModeEnabled )
    {
      // Validation has fully run by this point, but no attachment tasks are collected and nothing
      // is created, so the response object is null.
      return null;
    }

    // Attachment tasks are taken from the request and the same body, then handed to createAsset
    // along with the prepared data.
    List<AssetManager.AdditionalTask> extensionTasks = InventoryWebAPIHelper.checkAttachmentsUpdateRequest( request, creationData );

    AssetView asset = manager.createAsset( dataToChange, extensionTasks );
    return InventoryAssetResponse.from( asset );
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    // Only POST and PUT count as carrying creation data; a GET or DELETE, for example, yields
    // false.
    return "POST".equals( request.getMethod() ) || "PUT".equals( request.getMethod() );
  }
}

/*
 * Lists every asset type the type manager returns as web API entries, in the order the manager
 * returns them.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.types;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetTypeEntry;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventorySearchQuery;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * API for listing the available asset types.
 */
@Tag( name = "Inventory", description = "Operations for managing inventory assets" )
public class InventoryTypesHandler extends RequestHandlerBase<InventorySearchQuery, List<InventoryAssetTypeEntry>>
{

  /**
   * Create a new instance of {@link InventoryTypesHandler}.
   */
  public InventoryTypesHandler()
  {
    super( "types" );
  }

  public String getHelpPageKey()
  {
    // Key of the help page shown for this handler.
    return "webapi.inventory.types";
  }

  @Operation(
      summary = "Get all asset types",
      description = "Retrieves a list of all available asset types in the inventory system",
      responses = {
          @ApiResponse(responseCode = "200", description = "List of asset types retrieved successfully", content = @Content(array = @ArraySchema(schema = @Schema(implementation = InventoryAssetTypeEntry.class)))),
          @ApiResponse(responseCode = "401", description = "User not authorized to access asset types")
      })
  @Override
  public List<InventoryAssetTypeEntry> handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                               @Nullable InventorySearchQuery inputObject, @Nonnull List<String> pathTokens,
                                               boolean previewModeEnabled )
      throws IOException
  {
    // The query payload, path tokens and preview flag are never read, so every call returns the
    // same list for the same set of types.
    AssetTypeManager typeManager = AssetTypeManager.getInstance();
    // Types are taken exactly as the manager returns them for the argument true; the handler adds
    // no filtering or sorting of its own.
    List<AssetTypeVO> assetTypes = typeManager.getAll( true );
    // Each type is mapped one to one with InventoryAssetTypeEntry.from, so the result has as many
    // entries as getAll returned; with no types it is an empty list, not null.
    return assetTypes.stream().map( t -> InventoryAssetTypeEntry.from( t ) ).collect( Collectors.toList() );
  }

}

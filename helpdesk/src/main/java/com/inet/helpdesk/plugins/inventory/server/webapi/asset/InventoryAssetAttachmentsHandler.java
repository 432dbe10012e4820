/*
 * Lists the attachments of one inventory asset and, for DELETE requests that name an attachment,
 * removes that attachment first. The handler sits under the attachments token below an asset GUID,
 * and the parent handler registers it only when the attachments plugin is loaded. After validating
 * the GUID and loading the asset, handle reads the path tokens that follow and checks read-write
 * permission only when deleting. It always ends by returning the current attachment list, so a
 * delete response already leaves out the removed entry. Reading needs no extra permission check
 * here.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.asset;

import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryAssetAttachmentDescription;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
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
public class InventoryAssetAttachmentsHandler
    extends RequestHandler.WithParentPathToken<Void, List<InventoryAssetAttachmentDescription>, GUID>
{

  /**
   * Constructor for the asset attachments handler.
   * Registers this handler to handle the "attachments" path token.
   */
  public InventoryAssetAttachmentsHandler()
  {
    super( "attachments" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.inventory.asset.attachments";
  }

  @Override
  @Operation(
      summary = "Get or delete asset attachments",
      description = "Retrieves the list of attachments for an asset. When using DELETE method, removes a specific " +
                    "attachment.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Attachments retrieved or deleted successfully",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = InventoryAssetAttachmentDescription.class)))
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
              description = "User does not have write permissions for deletion"
          )
      }
  )
  public List<InventoryAssetAttachmentDescription> handle( HttpServletRequest request,
                                                           HttpServletResponse response,
                                                           @Nullable Void inputObject,
                                                           @Parameter(description = "GUID of the asset to manage " +
                                                                                    "attachments for")
                                                           @Nullable GUID assetId,
                                                           List<String> pathTokens,
                                                           boolean previewModeEnabled )
      throws IOException
  {
    if( assetId == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notGiven" ) );
    }

    AssetView asset = AssetManager.getInstance().getAsset( assetId );
    if( asset == null )
    {
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.id.notFound" ) );
    }

    // Rebuilds the token list from the request path info together with the given path tokens; the
    // first entry is used as the name of the attachment to delete.
    List<String> tokens = PathTokenizer.originalTokensFor( request.getPathInfo(), pathTokens );
    // A DELETE without a further token, or any other method with one, falls through to plain
    // listing.
    if( tokens.size() > 0 && "DELETE".equals( request.getMethod() ) )
    {
      // Write permission is demanded only for deletion, so callers with read rights alone can
      // still list.
      if( !SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_READ_WRITE ) )
      {
        throw new AccessDeniedException( InventoryServerPlugin.INVENTORY_READ_WRITE );
      }

      if( !previewModeEnabled )
      {
        // Deletion addresses the asset by its integer ID, while the listing below uses getId();
        // preview mode skips only this call and still returns the list.
        InventoryAttachments.deleteAttachment( asset.getIntID(), tokens.get( 0 ) );
      }
    }

    // Each stored attachment is mapped through the InventoryAssetAttachmentDescription constructor
    // reference to build the response entries.
    return InventoryAttachments.getAttachments( asset.getId(), InventoryAssetAttachmentDescription::new );

  }

}

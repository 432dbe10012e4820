/*
 * Serves the inventory asset tree by turning the optional request body into tree search settings,
 * asking the asset manager's view for the matching subtree, and converting the returned nodes into
 * response entries. The start node comes from the first original path token. Grouping, visibility,
 * filter, query and depth come from the payload. The nodes are converted recursively under a
 * synthetic root entry, and only that root's top-level children are returned to the caller.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.tree;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNode;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryTreeEntry;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventoryTreeRequest;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.PathTokenizer;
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * API for reading the inventory asset tree.
 */
@Tag( name = "Inventory", description = "Operations for managing inventory assets" )
public class InventoryTreeHandler extends RequestHandlerBase<InventoryTreeRequest, List<InventoryTreeEntry>>
{

  /**
   * Create a new instance of {@link InventoryTreeHandler}.
   */
  public InventoryTreeHandler()
  {
    super( "tree" );
  }

  public String getHelpPageKey()
  {
    return "webapi.inventory.tree";
  }

  @Operation(
      summary = "Get inventory asset tree",
      description = "Retrieves a hierarchical tree structure of inventory assets with optional filtering, grouping, and depth control",
      responses = {
          @ApiResponse(responseCode = "200", description = "Asset tree retrieved successfully", content = @Content(array = @ArraySchema(schema = @Schema(implementation = InventoryTreeEntry.class)))),
          @ApiResponse(responseCode = "400", description = "Invalid tree filter or visibility settings"),
          @ApiResponse(responseCode = "401", description = "User not authorized to access asset tree")
      })
  @Override
  public List<InventoryTreeEntry> handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                          @Nullable InventoryTreeRequest payload, @Nonnull List<String> pathTokens,
                                          boolean previewModeEnabled )
      throws IOException
  {
    // A missing body is replaced by the default request, so every later getter call on payload
    // works on a non-null object.
    if( payload == null )
    {
      payload = InventoryTreeRequest.defaultRequest();
    }

    AssetNodeIdentifier assetNodeId = AssetNodeIdentifier.ROOT;
    // Only the first token is used and any further tokens are ignored; with no token the tree
    // starts at the root.
    List<String> path = PathTokenizer.originalTokensFor( request.getPathInfo(), pathTokens );
    if( path.size() > 0 )
    {
      assetNodeId = AssetNodeIdentifier.valueOf( path.get( 0 ) );
    }

    List<String> groupingKeys = payload.getGroupingKeys();
    // Keys that name no known field, or a field without a definition, are dropped silently rather
    // than rejected, so a request with only unknown keys ends up with an empty grouping.
    TreeGrouping treeGrouping = new TreeGrouping( groupingKeys.stream().map( AssetFields::getFieldFor )
                                                              .filter( Objects::nonNull )
                                                              .filter( f -> f instanceof AssetFieldWithDefinition )
                                                              .map( f -> (AssetFieldWithDefinition<?>)f )
                                                              .collect( Collectors.toList() ) );

    // Both values must match an enum constant name exactly; a wrong name fails the request with a
    // client message before any search runs.
    ClientTreeSettings.TreeVisibility treeVisibility = safeEnum( ClientTreeSettings.TreeVisibility.class, payload.getTreeVisibility(), "tree.filter.missing" );
    ClientTreeSettings.TreeFilter treeFilter = safeEnum( ClientTreeSettings.TreeFilter.class, payload.getTreeFilter(), "tree.filter.missing" );
    ClientTreeSettings settings = new ClientTreeSettings(  payload.getQuery(),
                                                           treeGrouping,
                                                           treeVisibility,
                                                           treeFilter );

    // The returned node is the start of the subtree; its own data is not converted below, only its
    // descendants are.
    TreeNode rootNode = AssetManager.getInstance().view().searchAssets( settings, assetNodeId, payload.getDepth(), 50 );
    InventoryTreeEntry rootEntry = InventoryTreeEntry.rootNode();
    convertChildren( rootNode, rootEntry );

    // Returning the synthetic root's children makes the response a list of the top-level entries,
    // each carrying its own nested children.
    return rootEntry.getChildren();
  }

  /**
   * Depth-first copy: each child is converted, attached to the parent entry, then recursed into,
   * so entry order matches node order at every level; a null child list ends that branch.
   */
  private void convertChildren( TreeNode rootNode, InventoryTreeEntry entryList )
  {
    List<TreeNode> children = rootNode.getChildren();
    if( children != null )
    {
      for( TreeNode nodeInfo : children )
      {
        InventoryTreeEntry treeEntry = InventoryTreeEntry.from( nodeInfo );
        entryList.addChild( treeEntry );
        convertChildren( nodeInfo, treeEntry );
      }
    }
  }

  /**
   * Converts a constant name into the enum value; on a name that is not a constant it throws a
   * client message built from the given key with all constants listed, for example [A, B] for an
   * enum whose constants are A and B.
   */
  private <T extends Enum<T>> @Nonnull T safeEnum( Class<T> enumClass, String value, String errorMessage ) throws ClientMessageException
  {
    try
    {
      return Enum.valueOf( enumClass, value );
    }
    catch( IllegalArgumentException e )
    {
      String availableValues = Arrays.toString( enumClass.getEnumConstants() );
      throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( errorMessage, availableValues ) );
    }
  }
}

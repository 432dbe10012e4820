/*
 * Serves the "inventory.getassets" request, which returns one page of the asset tree as a flat
 * list for the client. The handler checks permission, builds tree settings from the payload and
 * searches for enough nodes to cover the requested page. convertChildren then walks the resulting
 * tree depth-first and fills one options list and one hasMore flag, both shared across its
 * recursive calls. The handler then cuts the requested chunk out of that list and adds one to the
 * count when the search was capped.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.data.AssetID;
import com.inet.helpdesk.plugins.inventory.client.data.AssetOption;
import com.inet.helpdesk.plugins.inventory.client.data.GetAssetsRequest;
import com.inet.helpdesk.plugins.inventory.client.data.GetAssetsResponse;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNode;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * API: Returns the assets for a tree
 */
public class GetAssets extends AbstractInventoryHandler<GetAssetsRequest, GetAssetsResponse> {

  @Override
  public String getMethodName() {
    return "inventory.getassets";
  }

  @Override
  public GetAssetsResponse handle(HttpServletRequest req, HttpServletResponse resp, GetAssetsRequest payload)
      throws IOException {
    // Only callers with the read-write inventory permission get past this point; all others get an
    // AccessDeniedException.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
      throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
    }
    TreeGrouping treeGrouping = LoadTreeGroupingSettings.getTreeGrouping(GUID.valueOf(payload.getGroupingKey()));
    // Enum valueOf throws IllegalArgumentException when the payload holds a name that is not a
    // constant of TreeVisibility or TreeFilter.
    ClientTreeSettings.TreeVisibility treeVisibility = ClientTreeSettings.TreeVisibility.valueOf(payload.getTreeVisibility());
    ClientTreeSettings.TreeFilter treeFilter = ClientTreeSettings.TreeFilter.valueOf(payload.getTreeFilter());
    ClientTreeSettings settings = new ClientTreeSettings(payload.getSearchTerm(), treeGrouping, treeVisibility, treeFilter);
    // The limit covers every entry up to the end of the requested chunk, because the chunk is cut
    // from the front of the full list; for example, currentSize 50 and chunkSize 25 search for 75
    // nodes.
    TreeNode rootNode = AssetManager.getInstance().view()
        .searchAssets(settings, payload.getCurrentSize() + payload.getChunkSize());

    // AtomicBoolean serves as a mutable flag that every recursive convertChildren call can set.
    AtomicBoolean hasMore = new AtomicBoolean(false);
    List<AssetOption> options = new ArrayList<>();
    // The empty entry sits at index 0 and counts toward the offsets, so with currentSize 0 and
    // chunkSize 25 the first page holds it plus 24 tree nodes.
    options.add(new AssetOption(new AssetID(false, ""), "", "", 0, false, false)); // empty entry
    convertChildren(rootNode, 0, hasMore, options);
    // reduce by current size
    options = options.subList(payload.getCurrentSize(),
        Math.min(options.size(), payload.getCurrentSize() + payload.getChunkSize()));
    // The extra one tells the client that more entries exist; for example, 25 options with hasMore
    // set give a totalCount of 26.
    int totalCount = options.size() + (hasMore.get() ? 1 : 0);
    return new GetAssetsResponse(payload.getRequestNumber(), options, totalCount);
  }

  /**
   * Adds each child in pre-order, followed at once by its own subtree one level deeper, so the
   * flat list keeps tree order and level carries the indentation. Non-device nodes are passed as
   * groups, and the archived flag is set only for devices.
   */
  private void convertChildren(TreeNode root, int level, AtomicBoolean hasMore, List<AssetOption> options) {
    if (root.hasMoreNodes()) {
      hasMore.set(true); // search method can only look for a limited set of items, for bigger groups this option is true
    }

    List<TreeNode> children = root.getChildren();
    if (children != null) {
      for (TreeNode nodeInfo : children) {
        AssetNodeIdentifier deviceId = nodeInfo.getId();
        AssetID id = new AssetID(deviceId.isDevice(), deviceId.toString());
        String displayName = nodeInfo.getDisplayName();

        // Builds a URL-parameter fragment from the encoded icon field key and value, for example
        // "field=a&value=b"; it stays null when the node has no icon.
        String iconKey = nodeInfo.getIcon() == null
            ? null
            : "field="
            + EncodingFunctions.encodeUrlParameter(nodeInfo.getIcon().getFieldKey())
            + "&value="
            + EncodingFunctions.encodeUrlParameter(nodeInfo.getIcon().getValue());
        options.add(new AssetOption(id, displayName, iconKey, level, !deviceId.isDevice(),
            deviceId.isDevice() && nodeInfo.isArchived()));
        convertChildren(nodeInfo, level + 1, hasMore, options);
      }
    }
  }
}

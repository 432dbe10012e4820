/*
 * Carries one update for a tree view. It holds a parent id, a removal offset and length, an
 * insertion offset with asset ids, a set of changed AssetTreeNode entries, and initialData and
 * hasMore flags. Unlike InventoryStructureUpdateData, it has no root id, parent node or columns.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Set;

@JsonData
public class InventoryTreeUpdateData {

  private AssetID parentId;

  private int removeOffset;

  private int lengthRemoved;

  private int insertOffset;

  private List<AssetID> insertAssets;

  private Set<AssetTreeNode> changedAssets;

  private boolean initialData;

  private boolean hasMore;

  private InventoryTreeUpdateData() {
  }

  /**
   * All eight fields in declaration order; the three adjacent int parameters compile in any order,
   * so call sites must keep their positions.
   */
  public InventoryTreeUpdateData(AssetID parentId,
                                 int removeOffset,
                                 int lengthRemoved,
                                 int insertOffset,
                                 List<AssetID> insertAssets,
                                 Set<AssetTreeNode> changedAssets,
                                 boolean initialData, boolean hasMore) {
    this.parentId = parentId;
    this.removeOffset = removeOffset;
    this.lengthRemoved = lengthRemoved;
    this.insertOffset = insertOffset;
    this.insertAssets = insertAssets;
    this.changedAssets = changedAssets;
    this.initialData = initialData;
    this.hasMore = hasMore;
  }
}

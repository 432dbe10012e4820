/*
 * Carries one update for a structure view. It holds the structure root id, the parent id and the
 * parent node, a removal given as an offset and a length, an insertion offset with a list of asset
 * ids, a set of changed nodes, column keys, and initialData and hasMore flags.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;
import java.util.Set;

@JsonData
public class InventoryStructureUpdateData {

  private AssetID structureRootId;

  private AssetID parentId;

  private AssetStructureNode parent;

  private int removeOffset;

  private int lengthRemoved;

  private int insertOffset;

  private List<AssetID> insertAssets;

  /**
   * Because this is a Set, AssetStructureNode equality decides whether two changed nodes collapse
   * into one entry.
   */
  private Set<AssetStructureNode> changedAssets;

  private boolean initialData;

  private boolean hasMore;

  private List<LocalizedKey> columns;

  private InventoryStructureUpdateData() {
  }

  /**
   * Takes all eleven fields in declaration order. removeOffset, lengthRemoved and insertOffset are
   * three adjacent ints, so a swapped argument still compiles, and call sites must match them by
   * position.
   */
  public InventoryStructureUpdateData(AssetID structureRootId,
                                      AssetID parentId,
                                      AssetStructureNode parent,
                                      int removeOffset,
                                      int lengthRemoved,
                                      int insertOffset,
                                      List<AssetID> insertAssets,
                                      Set<AssetStructureNode> changedAssets, boolean initialData, boolean hasMore, List<LocalizedKey> columns) {
    this.structureRootId = structureRootId;
    this.parentId = parentId;
    this.parent = parent;
    this.removeOffset = removeOffset;
    this.lengthRemoved = lengthRemoved;
    this.insertOffset = insertOffset;
    this.insertAssets = insertAssets;
    this.changedAssets = changedAssets;
    this.initialData = initialData;
    this.hasMore = hasMore;
    this.columns = columns;
  }


}

/*
 * Holds one user's inventory view preferences: the divider width, zoom, view type, tree depth,
 * grouping, visibility and filter, list sorting and grouping, column sizes and attachment sorting.
 * The fields start with defaults, and createCopy duplicates an instance so that the copy can
 * change on its own.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * View settings of the inventory
 */
@JsonData
public class InventoryViewSettings {

  /**
   * Defaults apply whenever a value is not set otherwise, for example the "tiles" view type, depth
   * 3, visibility all and filter active.
   */
  private int dividerWidth = 40;

  private float zoomFactor = 1f;

  private String viewType = "tiles";

  private int depth = 3;

  private String treeGroupingKey = null; // grouping key

  private ClientTreeSettings.TreeVisibility treeVisibility = ClientTreeSettings.TreeVisibility.all;

  private ClientTreeSettings.TreeFilter treeFilter = ClientTreeSettings.TreeFilter.active;

  private boolean listGroupings = true;

  private String listSortingField = null;

  private boolean listSortingAscending = true;

  private Map<String, Integer> columnSizes = new HashMap<>();

  private String attachmentsSortColum = "name";
  
  private String attachmentsSortDirection = "asc";

  /**
   * Private, so in the shown code new instances come only from createCopy.
   */
  private InventoryViewSettings() {

  }

  /**
   * Create a copy
   * @return copy
   */
  public InventoryViewSettings createCopy() {
    // Strings, enums and primitives can be shared between copy and source as they are; only
    // columnSizes needs its own map.
    InventoryViewSettings copy = new InventoryViewSettings();
    copy.dividerWidth = this.dividerWidth;
    copy.zoomFactor = this.zoomFactor;
    copy.viewType = this.viewType;
    copy.depth = this.depth;
    copy.treeGroupingKey = this.treeGroupingKey;
    copy.treeVisibility = this.treeVisibility;
    copy.treeFilter = this.treeFilter;
    copy.listGroupings = this.listGroupings;
    copy.listSortingField = this.listSortingField;
    copy.listSortingAscending = this.listSortingAscending;
    // The map is copied, so a change to column sizes through either instance
    // does not show in the other.
    copy.columnSizes = this.columnSizes == null ? null : new HashMap<>(this.columnSizes);
    copy.attachmentsSortColum = this.attachmentsSortColum;
    copy.attachmentsSortDirection = this.attachmentsSortDirection;
    return copy;
  }

}

package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;

/**
 * The response with the tree grouping settings data.
 */
@JsonData
public class LoadTreeGroupingSettingsResponse {

  private ArrayList<InventoryTreeGroupEntryDescription> groupingDescriptions;

  private ArrayList<LocalizedKey> fieldDescriptions;

  /**
   * Leaves both lists null.
   */
  public LoadTreeGroupingSettingsResponse() {
  }

  /**
   * Creates a new response with a list of InventoryTreeGroupEntryDescription used to edit the groupings,
   * and list of LocalizedKey used to choose a field from.
   *
   * @param groupingDescriptions the grouping descriptions defined
   * @param fieldDescriptions    the available fields to chose for grouping
   */
  public LoadTreeGroupingSettingsResponse(ArrayList<InventoryTreeGroupEntryDescription> groupingDescriptions, ArrayList<LocalizedKey> fieldDescriptions) {
    // Both lists are kept by reference, not copied, so later changes by the caller are visible in
    // the response.
    this.groupingDescriptions = groupingDescriptions;
    this.fieldDescriptions = fieldDescriptions;
  }
}

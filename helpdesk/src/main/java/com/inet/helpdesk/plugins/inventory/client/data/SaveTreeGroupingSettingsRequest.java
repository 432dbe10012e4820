/*
 * Carries a list of tree grouping descriptions, each with a name, a key and its LocalizedKey
 * entries.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

@JsonData
public class SaveTreeGroupingSettingsRequest {

  ArrayList<InventoryTreeGroupEntryDescription> groupingDescription;


  public ArrayList<InventoryTreeGroupEntryDescription> getGroupingDescription() {
    return groupingDescription;
  }
}

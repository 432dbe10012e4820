/*
 * Bundles the data handed to the inventory client at once: view settings, write and show-all
 * permission flags, device field descriptions per type id, default values, available groupings,
 * the set of fields that inherit, a tag string and a supporter flag. The class has no getters, and
 * its only constructor takes every field. Adding or removing a field therefore means changing the
 * constructor signature and every call site together.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.inventory.client.handler.InventoryViewSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonData
public class InitialDataResponse {

  private InventoryViewSettings viewSettings;

  private boolean canWriteAssets;
  private boolean canShowAllAssets;

  /**
   * Keyed by an Integer type id, each value is the list of DeviceFieldDescription entries for that
   * type.
   */
  private Map<Integer, List<DeviceFieldDescription>> deviceFieldsByTypeId;
  private Map<String, String> defaultValues;

  private List<LocalizedKey> groupings;

  private boolean identifierFieldAsSelect;

  private Set<String> fieldsThatInherit;

  private String affectedAssetsTag;

  private boolean ticketSupporter;

  /**
   * The parameters follow field order. canWriteAssets and canShowAllAssets are adjacent booleans,
   * so swapping them at a call site still compiles. The same holds for identifierFieldAsSelect and
   * ticketSupporter, which are split only by other types.
   */
  public InitialDataResponse(InventoryViewSettings viewSettings,
                             boolean canWriteAssets,
                             boolean canShowAllAssets,
                             Map<Integer, List<DeviceFieldDescription>> deviceFieldsByTypeId,
                             Map<String, String> defaultValues,
                             List<LocalizedKey> groupings,
                             boolean identifierFieldAsSelect,
                             Set<String> fieldsThatInherit,
                             String affectedAssetsTag, boolean ticketSupporter) {
    this.viewSettings = viewSettings;
    this.canWriteAssets = canWriteAssets;
    this.canShowAllAssets = canShowAllAssets;
    this.deviceFieldsByTypeId = deviceFieldsByTypeId;
    this.defaultValues = defaultValues;
    this.groupings = groupings;
    this.identifierFieldAsSelect = identifierFieldAsSelect;
    this.fieldsThatInherit = fieldsThatInherit;
    this.affectedAssetsTag = affectedAssetsTag;
    this.ticketSupporter = ticketSupporter;
  }
}

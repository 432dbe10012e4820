package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a tree grouping entry with its name, key and grouping fields.
 */
@JsonData
public class InventoryTreeGroupEntryDescription {

  private String name;

  private String key;

  /**
   * Initialized so that add works on an instance made by the no-argument constructor.
   */
  private List<LocalizedKey> entries = new ArrayList<>();

  public InventoryTreeGroupEntryDescription() {
  }

  /**
   * Creates a new entry with a generated key.
   *
   * @param name the name to use
   */
  public InventoryTreeGroupEntryDescription(String name) {
    this.name = name;
    // Each new entry gets a freshly generated GUID as its key.
    key = GUID.generateNew().toString();
  }

  /**
   * Creates a new entry with a given key and name.
   *
   * @param key  the id of the entry
   * @param name the name to use
   */
  public InventoryTreeGroupEntryDescription(GUID key, String name) {
    this.name = name;
    // key must be non-null, because toString is called on it.
    this.key = key.toString();
  }


  /**
   * Adds a LocalizedKey Entry.
   *
   * @param entry the key to add to the list
   */
  public void add(LocalizedKey entry) {
    entries.add(entry);
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the live list, so changes made by callers alter this entry.
   */
  public List<LocalizedKey> getEntries() {
    return entries;
  }

  /**
   * The key is held as a String and parsed into a new GUID on every call.
   */
  public GUID getKey() {
    return GUID.valueOf(key);
  }

}

/*
 * Exposes help-desk locations as a web API resource: `list`, `resolve` and `create` build
 * instances, the fields marked `@Set` are the writable properties, and `commit` validates them and
 * writes a new or updated `LocationVO` through `LocationManager`. Every public entry point first
 * calls `requireTicketValues`. The `existing` flag separates a fresh object from `create` from one
 * loaded from a stored record, and decides whether `commit` adds or updates. `delete` does not
 * remove the record; it rewrites the stored values with the deleted flag set. Deactivation is
 * refused while the location is the default user location or, with the inventory plugin loaded,
 * the default asset location.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@ApiEndpoint(path = "/helpdesk/locations")
@InternalApi
public final class LocationEndpoint {

  /**
   * Read-only; -1 for an unsaved location until `commit` copies the id held by the persisted
   * `LocationVO`.
   */
  @Get private int id;
  @Get @Set private String name;
  @Get @Set @Nullable private String comment;
  @Get @Set @Nullable private String address;
  @Get @Set @Nullable private String values;
  /**
   * A nonzero value must name a priority that exists and is not deleted, which `commit` checks
   * before saving.
   */
  @Get @Set private int slaPriorityId;
  /**
   * Inverse of the stored deleted flag, in both directions.
   */
  @Get @Set private boolean active;

  /**
   * Not exposed through the API; true after loading from a stored record or after a successful
   * `commit`, and selects update over add.
   */
  private boolean existing;

  private LocationEndpoint(@Nonnull LocationVO location) {
    this.id = location.getId();
    this.name = location.getDisplayValue();
    this.comment = location.getComment();
    this.address = location.getAddress();
    this.values = location.getValues();
    this.slaPriorityId = location.getSLA_PriID();
    this.active = !location.isDeleted();
    this.existing = true;
  }

  /**
   * An unsaved location: nullable fields stay null and `slaPriorityId` stays 0, so a new location
   * has no SLA priority unless one is set.
   */
  private LocationEndpoint() {
    this.id = -1;
    this.name = "";
    this.active = true;
  }

  @Get
  @Nonnull
  public static List<LocationEndpoint> list(@Nullable Boolean includeInactive, @Nullable String query) {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    LocationManager manager = LocationManager.getInstance();
    // Supplies all stored locations, a predicate that counts non-deleted ones as active, the
    // display value with natural (case-sensitive) `String` order, and the constructor that wraps
    // each kept record.
    return HelpDeskSettingsEndpointSupport.list(manager.getAll(false), includeInactive, query, location -> !location.isDeleted(),
                                                LocationVO::getDisplayValue, Comparator.naturalOrder(),
                                                LocationEndpoint::new);
  }

  @Create
  @Nonnull
  public static LocationEndpoint create() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    return new LocationEndpoint();
  }

  @Resolve
  @Nullable
  public static LocationEndpoint resolve(int locationId) {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    LocationVO location = LocationManager.getInstance().get(locationId);
    // An unknown id yields null rather than an exception.
    return location == null ? null : new LocationEndpoint(location);
  }

  @Commit
  public void commit() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    LocationManager manager = LocationManager.getInstance();

    // The validated name replaces the field, so later steps and the saved record use the returned
    // value, limited to 255 characters.
    name = HelpDeskSettingsEndpointSupport.validateName(name, 255, "location");
    validateLength(comment, 100, "comment");
    validateLength(address, 1000, "address");
    HelpDeskSettingsEndpointSupport.validateUniqueName(manager.getAll(false), id, name, LocationVO::getId,
                                                       LocationVO::getDisplayValue, "location");

    // 0 means no SLA priority is assigned
    PriorityVO slaPriority = null;
    // Example: `slaPriorityId` 7 pointing at a deactivated priority fails with a 400 on
    // `slaPriorityId`, even if nothing else changed.
    if (slaPriorityId != 0) {
      slaPriority = PriorityManager.getInstance().get(slaPriorityId);
      if (slaPriority == null || slaPriority.isDeleted()) {
        throw ApiException.badRequest("location_priority_not_found", "The referenced SLA priority does not exist.",
                                      "body", "slaPriorityId");
      }
    }

    // Only stored objects are re-read, so a location removed since it was resolved gives a 404
    // instead of an update of a missing record.
    LocationVO current = existing ? manager.get(id) : null;
    if (existing && current == null) {
      throw ApiException.notFound("location_not_found", "The location no longer exists.");
    }
    // The checks run on every commit of an inactive object, including one that was already
    // inactive before.
    if (!active) {
      requireDeactivationAllowed();
    }

    // The stored deleted flag is the inverse of `active`.
    LocationVO updated = new LocationVO(id, name, comment, address, values, slaPriorityId, !active);
    HelpDeskSettingsEndpointSupport.persist(() -> {
      if (existing) {
        manager.update(updated);
      } else {
        manager.add(updated);
      }
    }, "location");

    // Taking the id from `updated` and setting `existing` makes a second commit update this record
    // instead of adding another.
    this.id = updated.getId();
    this.existing = true;
  }

  @Delete
  public void delete() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    LocationManager manager = LocationManager.getInstance();
    LocationVO current = manager.get(id);
    if (current == null) {
      throw ApiException.notFound("location_not_found", "The location no longer exists.");
    }
    requireDeactivationAllowed();
    // The record is rebuilt from the stored values, not from this object's fields, so unsaved
    // edits are ignored and only the deleted flag changes.
    HelpDeskSettingsEndpointSupport.persist(() -> manager.update(new LocationVO(id, current.getDisplayValue(),
                                                                                current.getComment(),
                                                                                current.getAddress(),
                                                                                current.getValues(),
                                                                                current.getSLA_PriID(), true)),
                                            "location");
  }

  private void requireDeactivationAllowed() {
    Integer defaultUserLocation = (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
    // The `Integer` is unboxed for the comparison, so this is a numeric match; a null default
    // means no default location.
    if (defaultUserLocation != null && defaultUserLocation == id) {
      throw ApiException.conflict("location_default", "The default user location cannot be deactivated.");
    }

    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    // The asset default is only consulted when the inventory plugin is loaded.
    if (pluginManager.isPluginLoaded("inventory")) {
      Integer defaultAssetLocation = (Integer)AssetFields.FIELD_LOCATION.getDefaultValue();
      if (defaultAssetLocation != null && defaultAssetLocation == id) {
        throw ApiException.conflict("location_inventory_default",
                                    "The default inventory location cannot be deactivated.");
      }
    }
  }

  /**
   * Null passes; length counts UTF-16 chars, e.g. a 101-character comment against a maximum of 100
   * fails with a 400 naming the property.
   */
  private static void validateLength(@Nullable String value, int maximum, @Nonnull String property) {
    if (value != null && value.length() > maximum) {
      throw ApiException.badRequest("location_value_too_long",
                                    "The value must not exceed " + maximum + " characters.", "body", property);
    }
  }
}

/*
 * Exposes ticket statuses as a web API resource backed by `StatusManager`, gated by
 * `requireConfiguration` instead of ticket values. As with priorities, a new status gets a
 * client-chosen id through `setId`, and `commit` checks its range and that it is free. Statuses
 * whose stored record is internal cannot be renamed or deactivated, and the read-only `internal`
 * flag is only ever copied from a stored record. When `commit` or `delete` leaves a status
 * deleted, `persistStatus` also resets the configured read follow-up status if it names this id.
 * If that reset fails, it restores the snapshot taken before the change and reports a 500.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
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

@ApiEndpoint(path = "/helpdesk/statuses")
@InternalApi
public final class StatusEndpoint {

  @Get private int id;
  @Get @Set private String name;
  @Get @Set @Nullable private String icon;
  /**
   * Copied from the stored record; a new status is stored with false.
   */
  @Get private boolean internal;
  @Get @Set private boolean active;

  private boolean existing;

  private StatusEndpoint(@Nonnull StatusVO status) {
    this.id = status.getId();
    this.name = status.getDisplayValue();
    this.icon = status.getImageName();
    this.internal = status.isInternal();
    this.active = !status.isDeleted();
    this.existing = true;
  }

  private StatusEndpoint() {
    this.id = -1;
    this.name = "";
    this.active = true;
  }

  @Get
  @Nonnull
  public static List<StatusEndpoint> list(@Nullable Boolean includeInactive, @Nullable String query) {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    StatusManager manager = StatusManager.getInstance();
    // Sorted by display value ignoring case, e.g. "closed" before "Open".
    return HelpDeskSettingsEndpointSupport.list(manager.getAll(false), includeInactive, query, status -> !status.isDeleted(),
                                                StatusVO::getDisplayValue,
                                                Comparator.comparing(StatusVO::getDisplayValue,
                                                                     String.CASE_INSENSITIVE_ORDER),
                                                StatusEndpoint::new);
  }

  @Create
  @Nonnull
  public static StatusEndpoint create() {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    return new StatusEndpoint();
  }

  @Resolve
  @Nullable
  public static StatusEndpoint resolve(int statusId) {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    StatusVO status = StatusManager.getInstance().get(statusId);
    return status == null ? null : new StatusEndpoint(status);
  }

  @Set
  public void setId(int id) {
    if (existing) {
      throw ApiException.conflict("status_id_immutable", "The identifier of an existing status cannot be changed.");
    }
    this.id = id;
  }

  @Commit
  public void commit() {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    name = HelpDeskSettingsEndpointSupport.validateName(name, 50, "status");
    if (id < 0 || id > 1_000_000) {
      throw ApiException.badRequest("status_id_invalid", "The status identifier must be between 0 and 1000000.",
                                    "body", "id");
    }

    StatusManager manager = StatusManager.getInstance();
    HelpDeskSettingsEndpointSupport.validateUniqueName(manager.getAll(false), id, name, StatusVO::getId,
                                                       StatusVO::getDisplayValue, "status");
    StatusVO current = manager.get(id);
    if (existing && current == null) {
      throw ApiException.notFound("status_not_found", "The status no longer exists.");
    }
    if (!existing && current != null) {
      throw ApiException.conflict("status_id_exists", "A status with this identifier already exists.");
    }
    // `equals` is case-sensitive, so renaming "Open" to "open" counts as a rename, while icon
    // changes stay allowed for internal statuses.
    if (current != null && current.isInternal() && (!active || !name.equals(current.getDisplayValue()))) {
      throw ApiException.conflict("status_system_managed", "A system-managed status cannot be renamed or deactivated.");
    }
    if (!active) {
      requireNotReferencedByAction();
    }

    // A copy of the stored state taken before the update, used to undo it; null for a new status,
    // which makes the undo a removal.
    StatusVO previous = current == null ? null : new StatusVO(current.getId(), current.getDisplayValue(),
                                                              current.getImageName(), current.isDeleted(),
                                                              current.isInternal());
    // New statuses are always stored as not internal.
    StatusVO updated = new StatusVO(id, name, icon, !active, current != null && current.isInternal());
    persistStatus(manager, updated, previous);
    existing = true;
    internal = updated.isInternal();
  }

  @Delete
  public void delete() {
    HelpDeskSettingsEndpointSupport.requireConfiguration();
    StatusManager manager = StatusManager.getInstance();
    StatusVO current = manager.get(id);
    if (current == null) {
      throw ApiException.notFound("status_not_found", "The status no longer exists.");
    }
    // Internal statuses are rejected here, so the record written below can use false for the
    // internal flag.
    if (current.isInternal()) {
      throw ApiException.conflict("status_system_managed", "A system-managed status cannot be deactivated.");
    }
    requireNotReferencedByAction();
    StatusVO previous = new StatusVO(current.getId(), current.getDisplayValue(), current.getImageName(),
                                     current.isDeleted(), current.isInternal());
    persistStatus(manager, new StatusVO(id, current.getDisplayValue(), current.getImageName(), true,
                                        false), previous);
  }

  private void persistStatus(@Nonnull StatusManager manager, @Nonnull StatusVO updated, @Nullable StatusVO previous) {
    boolean updateExisting = existing;
    HelpDeskSettingsEndpointSupport.persist(() -> {
      if (updateExisting) {
        manager.update(updated);
      } else {
        manager.add(updated);
      }
    }, "status");
    // The follow-up setting is only touched when the status ends up deleted; active saves return
    // here.
    if (!updated.isDeleted()) {
      return;
    }
    try {
      // If the reset throws, the status change is undone first, then a 500 is thrown with the
      // reset failure as cause.
      resetFollowUpStatusIfNeeded();
    } catch (RuntimeException e) {
      // undo the status change so that status and configuration stay consistent
      restorePreviousStatus(manager, updated.getId(), previous, e);
      throw new ApiException(500, "status_persistence_failed",
                             "The follow-up status configuration could not be persisted.", List.of(), e);
    }
  }

  /**
   * With no snapshot the added status is removed, otherwise the snapshot is written back. A
   * rollback failure is attached as suppressed to `rootCause`, so the original error is what gets
   * reported.
   */
  static void restorePreviousStatus(@Nonnull StatusManager manager, int id, @Nullable StatusVO previous,
                                            @Nonnull RuntimeException rootCause) {
    try {
      if (previous == null) {
        manager.remove(id);
      } else {
        manager.update(previous);
      }
    } catch (Exception rollbackError) {
      rootCause.addSuppressed(rollbackError);
    }
  }

  private void requireNotReferencedByAction() {
    // Checks all actions, through the helper, for a reference to this status id.
    if (HelpDeskSettingsEndpointSupport.isStatusReferenced(id, ActionManager.getInstance().getAll(false))) {
      throw ApiException.conflict("status_in_use", "The status is still referenced by an active action.");
    }
  }

  private void resetFollowUpStatusIfNeeded() {
    // The setting holds the status id as a string, so it is compared with the decimal form of
    // `id`, e.g. id 12 matches "12", and then reset to the key's own default.
    String followUpStatusId = ConfigurationManager.getInstance().getCurrent()
                                                  .get(HDConfigKeys.SET_READ_FOLLOW_UP_STATUS);
    if (Integer.toString(id).equals(followUpStatusId)) {
      ConfigurationManager.getInstance().getCurrent()
                          .put(HDConfigKeys.SET_READ_FOLLOW_UP_STATUS,
                               HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getDefault());
    }
  }
}

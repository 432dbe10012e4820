/*
 * Exposes ticket priorities as a web API resource backed by `PriorityManager`, gated by
 * `requireTicketValues`. Unlike locations, the client chooses a new priority's id through `setId`,
 * which is only allowed before the object is stored, and `commit` rejects ids outside 0 to 1000000
 * or already in use. `defaultPriority` is derived by comparing the id with the default value of
 * `Tickets.FIELD_PRIORITY_ID` and is recomputed after each commit. Deactivating, through `commit`
 * or `delete`, is refused for the default priority and while a location or user class still
 * references it; `delete` only sets the deleted flag on the stored values.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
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

@ApiEndpoint(path = "/helpdesk/priorities")
@InternalApi
public final class PriorityEndpoint {

  @Get private int id;
  @Get @Set private String name;
  /**
   * Hours as returned by `getEscalationTimeout`; `commit` accepts finite values from 0 to 20000.
   */
  @Get @Set private double escalationHours;
  @Get @Set private double deadlineHours;
  @Get @Set @Nullable private String icon;
  @Get @Set private boolean active;
  /**
   * Read-only and derived, never taken from the client.
   */
  @Get private boolean defaultPriority;

  private boolean existing;

  private PriorityEndpoint(@Nonnull PriorityVO priority) {
    this.id = priority.getId();
    this.name = priority.getDisplayValue();
    this.escalationHours = priority.getEscalationTimeout();
    this.deadlineHours = priority.getDeadline();
    this.icon = priority.getImageName();
    this.active = !priority.isDeleted();
    // The default value is cast to `Integer` and unboxed, so it must be a non-null `Integer`.
    this.defaultPriority = ((Integer)Tickets.FIELD_PRIORITY_ID.getDefaultValue()).intValue() == id;
    this.existing = true;
  }

  /**
   * The id -1 must be replaced through `setId` before `commit`, which rejects negative ids.
   */
  private PriorityEndpoint() {
    this.id = -1;
    this.name = "";
    this.active = true;
  }

  @Get
  @Nonnull
  public static List<PriorityEndpoint> list(@Nullable Boolean includeInactive, @Nullable String query) {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    PriorityManager manager = PriorityManager.getInstance();
    // Sorted by id descending, e.g. ids 1, 5 and 3 list as 5, 3, 1.
    return HelpDeskSettingsEndpointSupport.list(manager.getAll(false), includeInactive, query, priority -> !priority.isDeleted(),
                                                PriorityVO::getDisplayValue,
                                                Comparator.comparingInt(FieldVO::getId).reversed(),
                                                PriorityEndpoint::new);
  }

  @Create
  @Nonnull
  public static PriorityEndpoint create() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    return new PriorityEndpoint();
  }

  @Resolve
  @Nullable
  public static PriorityEndpoint resolve(int priorityId) {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    PriorityVO priority = PriorityManager.getInstance().get(priorityId);
    return priority == null ? null : new PriorityEndpoint(priority);
  }

  @Set
  public void setId(int id) {
    // Once loaded or committed the id is fixed; a second `setId` after a successful commit also
    // fails with a 409.
    if (existing) {
      throw ApiException.conflict("priority_id_immutable",
                                  "The identifier of an existing priority cannot be changed.");
    }
    this.id = id;
  }

  @Commit
  public void commit() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    name = HelpDeskSettingsEndpointSupport.validateName(name, 50, "priority");
    // Bounds are inclusive: 0 and 1000000 pass, and the -1 from `create` fails here if never set.
    if (id < 0 || id > 1_000_000) {
      throw ApiException.badRequest("priority_id_invalid",
                                    "The priority identifier must be between 0 and 1000000.", "body", "id");
    }
    validateHours(escalationHours, "escalationHours");
    validateHours(deadlineHours, "deadlineHours");

    PriorityManager manager = PriorityManager.getInstance();
    HelpDeskSettingsEndpointSupport.validateUniqueName(manager.getAll(false), id, name, PriorityVO::getId,
                                                       PriorityVO::getDisplayValue, "priority");
    // The lookup serves both cases: a stored object needs the record present, a new one needs the
    // id free.
    PriorityVO current = manager.get(id);
    if (existing && current == null) {
      throw ApiException.notFound("priority_not_found", "The priority no longer exists.");
    }
    if (!existing && current != null) {
      throw ApiException.conflict("priority_id_exists", "A priority with this identifier already exists.");
    }
    // The default-priority check comes before the reference check, so deactivating the default
    // always reports `priority_default`.
    if (!active && ((Integer)Tickets.FIELD_PRIORITY_ID.getDefaultValue()).intValue() == id) {
      throw ApiException.conflict("priority_default", "The default priority cannot be deactivated.");
    }
    if (!active) {
      requireNotReferenced();
    }

    // The deleted flag is the inverse of `active`.
    PriorityVO updated = new PriorityVO(id, name, escalationHours, deadlineHours, icon, !active);
    HelpDeskSettingsEndpointSupport.persist(() -> {
      if (existing) {
        manager.update(updated);
      } else {
        manager.add(updated);
      }
    }, "priority");
    existing = true;
    // Recomputed because a new priority may have just taken the default id.
    defaultPriority = ((Integer)Tickets.FIELD_PRIORITY_ID.getDefaultValue()).intValue() == id;
  }

  @Delete
  public void delete() {
    HelpDeskSettingsEndpointSupport.requireTicketValues();
    PriorityManager manager = PriorityManager.getInstance();
    PriorityVO current = manager.get(id);
    if (current == null) {
      throw ApiException.notFound("priority_not_found", "The priority no longer exists.");
    }
    // Same default-priority rule as in `commit`, since `delete` is a deactivation too.
    if (((Integer)Tickets.FIELD_PRIORITY_ID.getDefaultValue()).intValue() == id) {
      throw ApiException.conflict("priority_default", "The default priority cannot be deactivated.");
    }
    requireNotReferenced();
    // Rebuilt from the stored values, so unsaved edits to this object are not written.
    HelpDeskSettingsEndpointSupport.persist(() -> manager.update(new PriorityVO(id, current.getDisplayValue(),
                                                                                current.getEscalationTimeout(),
                                                                                current.getDeadline(),
                                                                                current.getImageName(), true)),
                                            "priority");
  }

  private void requireNotReferenced() {
    // All locations and user classes are passed to the helper, which decides whether any of them
    // still uses this id.
    if (HelpDeskSettingsEndpointSupport.isPriorityReferenced(id, LocationManager.getInstance().getAll(false),
                                                             UserClassManager.getInstance().getAll(false))) {
      throw ApiException.conflict("priority_in_use",
                                  "The priority is still referenced by an active location or user class.");
    }
  }

  private static void validateHours(double value, @Nonnull String property) {
    // `isFinite` excludes NaN and infinities, which plain comparisons would let through; e.g.
    // 20000.0 passes, 20000.5 fails with a 400.
    if (!Double.isFinite(value) || value < 0 || value > 20_000.0d) {
      throw ApiException.badRequest("priority_duration_invalid",
                                    "Priority durations must be between 0 and 20000 hours.", "body", property);
    }
  }
}

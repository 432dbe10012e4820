/*
 * Decides who may use the ticket-process web APIs: holding either the configuration permission or
 * the template-definition permission is enough. requireProcessAccess turns a failed check into a
 * forbidden API error, and registration wraps an endpoint class so it is reported as available
 * only when the same check passes.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.plugin.webapi.api.ApiException;

import javax.annotation.Nonnull;

/**
 * Common access checks and discovery registration for ticket-process APIs.
 */
@InternalApi
public final class TicketProcessWebApiSupport {

  private TicketProcessWebApiSupport() {
  }

  public static boolean hasProcessAccess() {
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)
        || SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION);
  }

  public static void requireProcessAccess() {
    if (!hasProcessAccess()) {
      throw ApiException.forbidden("ticket_process_access_required",
          "Configuration or template-definition permission is required for ticket processes.");
    }
  }

  @Nonnull
  public static ApiEndpointRegistration registration(@Nonnull Class<?> endpointClass) {
    return new ApiEndpointRegistration((Class) endpointClass) {
      @Override
      public boolean isAvailable() {
        // Evaluated each time availability is asked, not fixed when the registration is created.
        return TicketProcessWebApiSupport.hasProcessAccess();
      }
    };
  }
}

package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;

import javax.annotation.Nonnull;

/**
 * Exposes the forms endpoints depending on the template definition and configuration permissions.
 */
@InternalApi
public final class FormsApiEndpointRegistration extends ApiEndpointRegistration {

  /**
   * @param endpointClass the endpoint class to register
   */
  public FormsApiEndpointRegistration(@Nonnull Class<?> endpointClass) {
    super((Class)endpointClass);
  }

  @Override
  public boolean isAvailable() {
    // This is evaluated on every call rather than once at registration. Endpoints appear only
    // while configuration access on template definitions is granted.
    return SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION);
  }
}

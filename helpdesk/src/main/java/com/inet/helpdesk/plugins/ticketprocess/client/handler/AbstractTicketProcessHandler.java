package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Checks the configuration and template definition permissions before a request is handled. Subclasses can grant
 * access for a request by overriding {@link #hasAccess(Object)}.
 *
 * @param <INPUT> the input
 * @param <OUTPUT> the output
 */
@InternalApi
public abstract class AbstractTicketProcessHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

  @Override
  public final OUTPUT invoke(HttpServletRequest req, HttpServletResponse resp, INPUT payload) throws IOException {
    if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION)
        && !hasAccess(payload)) {
      throw new AccessDeniedException(HdPermissions.TEMPLATE_DEFINITION);
    }
    return handle(req, resp, payload);
  }

  /**
   * @param payload the current request payload
   * @return true, if the current user has access to handle this request, false otherwise
   */
  protected boolean hasAccess(INPUT payload) {
    return false;
  }

  /**
   * {@link ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)}
   *
   * @param req see parent
   * @param resp see parent
   * @param payload see parent
   * @return see parent
   * @throws IOException see parent
   */
  public abstract OUTPUT handle(HttpServletRequest req, HttpServletResponse resp, INPUT payload) throws IOException;

  @Override
  public short getMethodType() {
    return 1;
  }
}

package com.inet.helpdesk.plugins.forms.client.handler;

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
 * Abstract superclass for {@link ServiceMethod}s defined by the plugin.<br>
 * Automatically make sure only users with the needed permissions can use this service.
 *
 * @param <INPUT> type of input
 * @param <OUTPUT> type of output
 */
@InternalApi
public abstract class AbstractTicketFormsHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public final OUTPUT invoke( HttpServletRequest req, HttpServletResponse resp, INPUT payload ) throws IOException
  {
    // only allow users with the needed rights to send this command
    if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION ) &&
        !hasAccess( payload ) )
    {
      // Only reached when both the configuration permission and hasAccess deny. handle is never
      // called in that case.
      throw new AccessDeniedException( HdPermissions.TEMPLATE_DEFINITION );
    }
    // invoke is final, so no subclass can skip the permission check before handle runs.
    return handle( req, resp, payload );
  }

  /**
   * Hook for subclasses to allow their handlers to run without
   * "Configuration" permissions.
   * The default is to not allow it.
   * 
   * @param payload used for validation
   * @return if the user has access
   */
  protected boolean hasAccess( INPUT payload )
  {
    // With the default, only users with the template definition configuration permission get past
    // invoke.
    return false;
  }


  /**
   * Inner invocation method.<br>
   * <code>req</code> is used to get access to internal classes.
   *
   * @param req current {@link HttpServletRequest}.
   * @param resp current {@link HttpServletResponse}.
   * 
   * @param payload to process. Must be deserializable by {@link Json}.
   * @return if <code>void</code>, the method just returns an empty string when succesful, otherwise the return value
   *         will be serialized via {@link Json}.
   * @throws IOException on IO errors
   */
  public abstract OUTPUT handle( HttpServletRequest req, HttpServletResponse resp, INPUT payload )
    throws IOException;

  /**
   * {@inheritDoc}
   * 
   * @see ServiceMethod#getMethodType()
   */
  @Override
  public short getMethodType()
  {
    // Overridden by handlers that write the response themselves, as ExportForm does.
    return 1;
  }
}

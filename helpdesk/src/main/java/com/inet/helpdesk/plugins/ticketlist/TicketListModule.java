/*
 * Describes the ticket list as an Angular module: its path, localized name and description, color
 * and icons. getBigIconUrl picks the smallest bundled PNG that is at least the requested size.
 * isInternal uses the same temporary-non-supporter rule as the servlet's access check. Users the
 * servlet refuses therefore see the module marked internal.
 */
package com.inet.helpdesk.plugins.ticketlist;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

public class TicketListModule extends AngularModule
{
  private static final long serialVersionUID = 1L;

  /**
   * Package-private so the servlet constructor can register under the same path.
   */
  static final String PATH = "/ticketlist";

  @Override
  public URL getBigIconUrl( int iconSize )
  {
    // Thresholds are checked from small to large and the first match wins. A request of 40 gets
    // the 48 image, and 0 or a negative size gets 16. Anything above 256, such as 300, gets 512.
    if( iconSize <= 16 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_16.png" );
    }

    if( iconSize <= 32 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_32.png" );
    }

    if( iconSize <= 48 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_48.png" );
    }

    if( iconSize <= 96 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_96.png" );
    }

    if( iconSize <= 128 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_128.png" );
    }

    if( iconSize <= 256 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_256.png" );
    }

    return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/tickets_512.png" );
  }

  @Override
  public String getColor()
  {
    return "#148A7A";
  }

  @Override
  public String getDescription()
  {
    return TicketListServerPlugin.PLUGIN_MSG.getMsg( "moduleDescription" );
  }

  @Override
  public String getIconUrl()
  {
    // Returns null; icon images come only from getBigIconUrl.
    return null;
  }

  @Override
  public String getName()
  {
    return TicketListServerPlugin.PLUGIN_MSG.getMsg( "moduleName" );
  }

  @Override
  public String getPath()
  {
    return PATH;
  }

  @Override
  public boolean isInternal()
  {
    // set Module as internal for non authorized users
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();

    // A null current user never makes the module internal; only a temporary account without
    // supporter status does.
    if( user != null && user.getAccountType() == UserAccountType.Temp && !HDUsersAndGroups.isSupporter( user ) )
    {
      return true;
    }

    return false;
  }

  @Override
  public Permission getRequiredPermission()
  {
    return null;
  }

  @Override
  public boolean authenticationRequired()
  {
    // The module is offered only to signed-in users, while getRequiredPermission names no specific
    // permission.
    return true;
  }

  @Override
  public boolean availableInRecovery()
  {
    // The module is not offered in recovery mode.
    return false;
  }

}

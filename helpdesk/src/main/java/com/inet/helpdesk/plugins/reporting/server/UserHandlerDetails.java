/*
 * Looks up the user account for a given hduid and returns its GUID, display name and the hduid. If
 * no account is found, all three values in the response are null.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 *  returns the user by hduid
 *
 */
public class UserHandlerDetails extends ServiceMethod<UserDetailsRequestData, UserDetailsResponseData>
{

  @Override
  public UserDetailsResponseData invoke( HttpServletRequest req, HttpServletResponse resp, UserDetailsRequestData input ) throws ClientMessageException
  {
    GUID guid = null;
    String displayName = null;
    Integer hduid = null;

    UserAccount userAccount = HDUsersAndGroups.getUserAccount( input.getHduid(),
                                                                                UserManager.getRecoveryEnabledInstance() );
    // The requested hduid is echoed only when an account exists, so the client can tell a missing
    // user from a found one.
    if( userAccount != null )
    {
      guid = userAccount.getID();
      displayName = userAccount.getDisplayName();
      hduid = input.getHduid();
    }

    return new UserDetailsResponseData( guid, hduid, displayName );
  }

  @Override
  public String getMethodName()
  {
    return "helpdeskreporting_userhandlerdetails";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }
}

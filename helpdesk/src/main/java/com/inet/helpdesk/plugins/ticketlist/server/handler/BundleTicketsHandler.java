/*
 * Exposes ticket bundling as the web_bundletickets service, but its handler performs no bundling:
 * no ticket is read or changed, and each call just gets a fresh, empty BundleTicketsResponseData.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.server.data.BundleTicketRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.BundleTicketsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Service method to bundle tickets.
 */
public class BundleTicketsHandler extends AbstractTicketListHandler<BundleTicketRequestData, BundleTicketsResponseData>
{

  /**
   * Command name reported by getMethodName; it follows the same web_ prefix as the other handlers
   * in this package.
   */
  private static final String COMMAND = "web_bundletickets";

  @Override
  public String getMethodName()
  {
    return COMMAND;
  }

  /**
   * Returns a new empty response for every request; nothing from the request data or the user is
   * read.
   */
  @Override
  protected BundleTicketsResponseData handleRequest( HttpServletRequest request,
                                                     HttpServletResponse response,
                                                     BundleTicketRequestData data,
                                                     UserAccount currentUser )
    throws ClientMessageException, ServerDataException
  {
    // Neither declared checked exception is ever thrown here, so every call ends with this
    // response.
    return new BundleTicketsResponseData();
  }

}

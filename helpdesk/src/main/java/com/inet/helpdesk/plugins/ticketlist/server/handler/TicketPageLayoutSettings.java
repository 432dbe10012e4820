/*
 * Answers the input-less "ticketlist.ticketlayoutsettings" call with the ticket page layout data
 * for the current user. The response holds the extensions available to that user, the user's
 * layouts and the default layouts keyed by layout key, and the ticket list columns split into
 * those that can show an icon and those that can show text. Unlike the list layout settings, these
 * layouts are not filtered by any group.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutSettingsResponse;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutManager;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Load user settings for the ticket page layouts
 */
public class TicketPageLayoutSettings extends AbstractTicketListHandler<Void, TicketPageLayoutSettingsResponse>
{

  @Override
  public String getMethodName()
  {
    return "ticketlist.ticketlayoutsettings";
  }

  @Override
  protected TicketPageLayoutSettingsResponse handleRequest( HttpServletRequest request,
                                                            HttpServletResponse response,
                                                            Void input,
                                                            UserAccount currentUser )
      throws ClientMessageException, ServerDataException
  {
    TicketPageLayoutManager layoutManager = TicketPageLayoutManager.getInstance();
    // Keyed by layout key; duplicate keys make Collectors.toMap throw IllegalStateException.
    List<TicketPageLayoutDescription> userLayouts = layoutManager.getLayouts( currentUser );
    Map<String, TicketPageLayoutDescription> userLayoutMap = userLayouts.stream().collect( Collectors.toMap(
        TicketPageLayoutDescription::getLayoutKey, ld -> ld ) );
    // Layouts fetched without a user are returned as the defaults.
    List<TicketPageLayoutDescription> defaultLayouts = layoutManager.getLayouts( null );
    Map<String, TicketPageLayoutDescription> defaultLayoutMap = defaultLayouts
        .stream()
        .collect( Collectors.toMap( TicketPageLayoutDescription::getLayoutKey, ld -> ld ) );
    List<TicketListColumnDescription> allColumns = TicketListLayoutManager.getInstance().getAllAvailableColumns( false );
    // The two filters are independent, so a column supporting both icon and text is in both lists
    // and one supporting neither is in none.
    List<TicketListColumnDescription> columnsWithIcon = allColumns.stream().filter( TicketListColumnDescription::supportsIcon ).collect( Collectors.toList());
    List<TicketListColumnDescription> columnsWithText = allColumns.stream().filter( TicketListColumnDescription::supportsText ).collect( Collectors.toList());
    // The extension list is determined for the current user, not shared by all users.
    return new TicketPageLayoutSettingsResponse( layoutManager.getAllAvailableExtensions( currentUser ),
                                                 userLayoutMap,
                                                 defaultLayoutMap,
                                                 columnsWithIcon,
                                                 columnsWithText
    );
  }

}

package com.inet.helpdesk.core.reporting;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.report.adhoc.server.api.datasource.DataSourceUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * HD Reporting static information source.
 */
@InternalApi
public class HDReporting
{
  /**
   * Fixed Datasourcename for Tickets reporting.
   */
  public static final String DATASOURCE_TICKETS = "HelpDeskTickets";


  public static Map<String, DataSourceUtils.JoinTokenInfo> joinTokenInfoForTicketTable()
  {
    Map<String, DataSourceUtils.JoinTokenInfo> map = new HashMap<>();
    // "UserAdhoc" joins tickets to users through the ticket owner GUID. Keys of the joined columns
    // are resolved as user fields via UsersAndGroups.
    map.put( "UserAdhoc", new DataSourceUtils.JoinTokenInfo( UserManager.getInstance().getSearchEngine(), Tickets.FIELD_OWNER_GUID.getKey(), key-> UsersAndGroups.getFieldByKey( key ) ) );
    return map;
  }

}

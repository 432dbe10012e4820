package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.plugin.ServerPluginManager;

/**
 * The count of the ITIL links of a ticket, computed by the ITIL link manager.
 */
public class TicketAttributeItilCount extends GeneratedTicketAttribute<Integer>
{

  /**
   * The field's key
   */
  public static final String KEY = "itilcount";

  /**
   * Creates the attribute
   */
  public TicketAttributeItilCount()
  {
    super( KEY );
  }

  @Override
  public Integer getValueFor( int ticketId )
  {
    ItilLinkManager manager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
    return Integer.valueOf( manager.getItilLinkCount( ticketId ) );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}

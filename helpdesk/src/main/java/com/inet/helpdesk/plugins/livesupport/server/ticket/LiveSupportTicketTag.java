/*
 * Marks a ticket as live support when its email-in value equals "LiveSupport" in any letter case;
 * the key is what searches filter on and the display name comes from the plugin messages.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;

/**
 * Marks all live support tickets.
 */
public class LiveSupportTicketTag implements SearchTagTicketTags.TicketTag
{
  /** the key of this tag, used in the search */
  protected static final Integer KEY = Integer.valueOf( 123 );

  @Override
  public Integer getKey()
  {
    return KEY;
  }

  @Override
  public String getDisplayName()
  {
    return LiveSupportServerPlugin.MSG.getMsg( "tag.displayName" );
  }

  @Override
  public boolean checkFor( TicketVO ticket )
  {
    // Only "LiveSupport" matches, so tickets whose value is "LiveSupportAI" get no tag, and a null
    // value yields false.
    return "LiveSupport".equalsIgnoreCase( ticket.getEmailEingang() );

  }

}

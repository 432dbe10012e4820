package com.inet.helpdesk.core;

import com.inet.helpdesk.core.model.TicketViewModel;

import javax.swing.Icon;

/**
 * Add an Icon as decorator onto a status image
 */
public interface StatusImageModifier
{

  /**
   * Called in Ticket model paint methods when an image is needed for a status value display.
   */
  public Icon getStatusOverlayImage( TicketViewModel ticketViewModel, Icon base );
}

package com.inet.helpdesk.core;

import com.inet.helpdesk.core.model.TicketViewModel;

/**
 * Event object usable by TicketSelectionChangeListeners to allow them to access the displayable tickets
 *
 */
public class TicketSelectionChangeEvent
{

  private TicketViewModel[] data;

  /**
   * Create a new TicketSelectionChangeEvent with a given TicketViewModel array
   * 
   * @param data the TicketViewModel array to pass through this events
   */
  public TicketSelectionChangeEvent( TicketViewModel[] data )
  {
    // The array is stored, not copied, so later changes to it are seen by everyone holding this
    // event.
    this.data = data;
  }

  /**
   * Get the array of selected TicketViewModel
   * 
   * @return the prepared TicketViewmodels is ticket Tree was just assigned with data or are raw TicketViewModels when
   *         the tickettree was just already in use
   */
  public TicketViewModel[] getTickets()
  {
    return data;
  }
}

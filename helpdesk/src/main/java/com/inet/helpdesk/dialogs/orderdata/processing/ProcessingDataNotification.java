/*
 * Keeps a list of listeners, and on each fire call builds one ticket-data change event and passes
 * it to every listener in the order they were added.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;

import java.util.ArrayList;

/**
 * used for notification of any data-changes in the model of the ticket-dialog.
  */
public class ProcessingDataNotification {

  /**
   * Listeners are never removed and duplicates are kept, so a listener added twice is notified
   * twice per event.
   */
  private ArrayList<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

  public ProcessingDataNotification() {
    super();
  }

  public void addDataChangeListener(DataChangeListener listener) {
    listeners.add(listener);
  }

  public void fireDataChangeEvent(TicketValues ticketData) {
    // Null ticket data gives an event with a null key and editable false; otherwise the key is the
    // ticket id and editable comes from isLimitedEditable of the ticket state.
    Integer key = ticketData != null ? ticketData.getTicketId() : null;
    boolean editable = false;
    if (ticketData != null) {
      TicketStateData ticketState = ticketData.getTicketStateData();
      editable = ticketState.isLimitedEditable();
    }
    DataChangeEvent evt = new DataChangeEvent(key, DataChangeEvent.CHANGES.TICKET_DATA, editable);
    for(DataChangeListener listner : listeners){
      listner.dataChanged(evt);
    }
  }

}

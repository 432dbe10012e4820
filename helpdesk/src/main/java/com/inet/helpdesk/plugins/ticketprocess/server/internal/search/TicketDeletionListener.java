/*
 * Untangles process links between main tickets and their child tickets when tickets are deleted.
 * For each changed ticket whose new state is null, the code branches on the old ticket's
 * attributes. A ticket that started a process has its children stripped of their process,
 * activity, main-ticket and visited-activity attributes. A ticket that was a child is removed from
 * its main ticket's child map. Tickets are read through the system reader and written back through
 * SetAttributesDirectlyExtension, and write failures are logged at debug level, not propagated, so
 * one failing ticket does not stop the rest.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.search;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.SetAttributesDirectlyExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.id.GUID;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class TicketDeletionListener implements TicketEventListener
{
  @Override
  public void handleEvent( TicketEvent event )
  {
    // Each changed ticket is handled on its own, and a return inside this lambda only moves on to
    // the next one.
    event.getChangedTickets().forEach( ct -> {
      TicketVO oldTicket = ct.getOldTicket();
      TicketVO newTicket = ct.getNewTicket();
      // An old ticket with no new one marks a deletion, so creations and ordinary updates fall
      // through untouched.
      if (oldTicket != null && newTicket == null) {
        if (oldTicket.getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS_START_DATE )
            != null) { //ticket started a process
          @SuppressWarnings("unchecked")
          Map<GUID, Integer> children = oldTicket.getAttribute(
              TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
          if (children == null) {
            // Ends handling of this changed ticket only, because the return leaves the lambda, not
            // handleEvent.
            return;
          }
          for ( Entry<GUID, Integer> en : children.entrySet() ) {
            // The map's values are the child ticket IDs, and its GUID keys are not used here.
            int childId = en.getValue();
            TicketVO child = TicketManager.getReaderForSystem().getTicket( childId );
            // Child IDs for which the reader returns no ticket are skipped.
            if (child != null) {
              MutableTicketAttributes attrs = new MutableTicketAttributes();
              // All four process attributes are set to null so the child is detached from the
              // process and remains an ordinary ticket.
              attrs.put(TicketProcessManager.ATTRIBUTE_PROCESS, null );
              attrs.put(TicketProcessManager.ATTRIBUTE_ACTIVITY, null );
              attrs.put(TicketProcessManager.ATTRIBUTE_MAIN_TICKET, null );
              attrs.put(TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, null );
              try {
                SetAttributesDirectlyExtension.silentlySetAttributesOfTicket( childId, attrs );
              } catch ( RuntimeException ee ) {
                TicketProcessPlugin.LOGGER.debug( ee );
              }
            }
          }
        } else if (oldTicket.getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET ) != null) {//ticket is
                                                                                                  // something else's
                                                                                                  // child
          int mainId = (int) oldTicket.getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
          // The main ticket may itself no longer exist, and then there is no child map to update.
          TicketVO main = TicketManager.getReaderForSystem().getTicket( mainId );
          if (main != null) {
            @SuppressWarnings("unchecked")
            Map<GUID, Integer> map = main.getAttribute( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
            if (map != null) {
              //search for the deleted ticket in the map
              Iterator<Entry<GUID, Integer>> iterator = map.entrySet().iterator();
              while ( iterator.hasNext() ) {
                Entry<GUID, Integer> en = iterator.next();
                // The Integer value is unboxed to compare with the int ID, so this compares
                // values. For example, a map holding entries for tickets 12 and 15 keeps only 15
                // when ticket 12 is deleted. Every matching entry is removed, not just the first.
                if (en.getValue() == oldTicket.getID()) {
                  iterator.remove();
                }
              }
              MutableTicketAttributes attrs = new MutableTicketAttributes();
              // The whole pruned map is written back and replaces the stored child map attribute.
              attrs.put(TicketProcessManager.ATTRIBUTE_CHILD_TICKETS, map );
              try {
                SetAttributesDirectlyExtension.silentlySetAttributesOfTicket( mainId, attrs );
              } catch ( IllegalArgumentException ee ) {
                TicketProcessPlugin.LOGGER.debug( ee );
              }

            }
          }
        }
      }
    } );
  }

}

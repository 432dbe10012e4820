/*
 * Captures, at construction, the main ticket of a process, its parallel tickets keyed by their
 * process GUID, and the process definition, for use in condition evaluation. Starting from any
 * ticket of the process, it follows the main-ticket attribute to find the main ticket and then
 * loads each child ticket listed on it. One constructor reads only stored tickets. The public one
 * prefers the in-progress state of tickets changed in the same operation and reads the rest from
 * storage.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

/** Cache values from storage layer: the current main ticket and all parallel tickets */
@Immutable
public class ProcessTickets
{

  private final TicketVO mainTicket;

  /**
   * Keys are parallel-ticket GUIDs from the process and values are the loaded tickets; children
   * that could not be loaded are left out.
   */
  private final Map<GUID, TicketVO> subTickets;

  private final TicketProcess process;

  private ProcessTickets(TicketVO ticket, TicketProcess process)
  {
    this.process = process;
    // A set main-ticket attribute marks the given ticket as a parallel ticket, so the main ticket
    // is read from storage. Otherwise the given ticket is itself the main ticket.
    Integer mainTicketId = ticket.getAttribute(TicketProcessManager.ATTRIBUTE_MAIN_TICKET);
    if (mainTicketId != null)
    {
      this.mainTicket = TicketManager.getReaderForSystem()
                                     .getTicket(mainTicketId);
    }
    else
    {
      this.mainTicket = ticket;
    }
    Map<GUID, TicketVO> subTickets = new HashMap<>();
    // Child tickets are listed only on the main ticket, as a map from parallel-ticket GUID to
    // ticket id.
    for (Map.Entry<GUID, Integer> sub : mainTicket.getAttribute(TicketProcessManager.ATTRIBUTE_CHILD_TICKETS).entrySet())
    {
      TicketVO ticketVO = TicketManager.getReaderForSystem()
                                       .getTicket(sub.getValue());
      if (ticketVO != null)
      {
        subTickets.put(sub.getKey(), ticketVO);
      }
    }
    // Wrapped as unmodifiable so callers cannot change the snapshot.
    this.subTickets = Collections.unmodifiableMap(subTickets);
  }

  /**
   * Creates a snapshot of the process tickets that prefers the intermediate state of tickets changed in the
   * current operation over the stored state.
   */
  public ProcessTickets(OperationChangedTicket ticket, TicketProcess process)
  {
    this.process = process;
    TicketOperationModel model = ticket.getParentModel();
    Integer mainTicketId = ticket.getAttributeValue(TicketProcessManager.ATTRIBUTE_MAIN_TICKET);
    if (mainTicketId != null)
    {
      // When the same operation changed the main ticket, its intermediate state is used, so
      // conditions see edits that are not yet stored.
      Optional<OperationChangedTicket> optional = model.getChangedTickets()
                                                       .stream()
                                                       .filter(oct -> oct.getTicketId() == mainTicketId)
                                                       .findFirst();
      if (optional.isPresent())
      {
        this.mainTicket = optional.get()
                                  .createIntermediateTicketVO();
      }
      else
      {
        this.mainTicket = TicketManager.getReaderForSystem()
                                       .getTicket(mainTicketId);
      }
    }
    else
    {
      this.mainTicket = ticket.createIntermediateTicketVO();
    }
    Map<GUID, TicketVO> subTickets = new HashMap<>();
    for (Map.Entry<GUID, Integer> sub : mainTicket.getAttribute(TicketProcessManager.ATTRIBUTE_CHILD_TICKETS).entrySet())
    {
      // Each child is matched by id against the operation's changed tickets. A changed child is
      // taken from its intermediate state without reading storage.
      Optional<OperationChangedTicket> optional = model.getChangedTickets()
                                                       .stream()
                                                       .filter(oct -> oct.getTicketId() == sub.getValue())
                                                       .findFirst();
      if (optional.isPresent())
      {
        subTickets.put(sub.getKey(), optional.get()
                                             .createIntermediateTicketVO());
      }
      else
      {
        TicketVO ticketVO = TicketManager.getReaderForSystem()
                                         .getTicket(sub.getValue());
        if (ticketVO != null)
        {
          subTickets.put(sub.getKey(), ticketVO);
        }
      }
    }
    this.subTickets = Collections.unmodifiableMap(subTickets);
  }

  /**
   * Creates a snapshot of the process tickets from the stored state.
   * 
   * @param ticketOfProcess the main ticket or a parallel ticket of the process
   * @return the snapshot
   * @throws IllegalStateException if the ticket has no process
   */
  public static ProcessTickets createOldSnapshot(TicketVO ticketOfProcess)
  {
    // Throws if the ticket belongs to no process, since the snapshot cannot be built without one.
    TicketProcess p = TicketProcessManager.getProcessOfTicket(ticketOfProcess);
    if (p == null)
    {
      throw new IllegalStateException("Process cannot be null");
    }
    return new ProcessTickets(ticketOfProcess, p);
  }

  public Set<TicketVO> allTickets()
  {
    // Builds a new mutable set on each call, with the main ticket added after the sub tickets.
    HashSet<TicketVO> hashSet = new HashSet<>(subTickets.values());
    hashSet.add(mainTicket);
    return hashSet;
  }

  public TicketVO getMainTicket()
  {
    return mainTicket;
  }

  public Map<GUID, TicketVO> getSubTickets()
  {
    return subTickets;
  }

  public TicketProcess getProcess()
  {
    return process;
  }

}

package com.inet.helpdesk.plugins.ticketprocess.server.internal.search;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.search.SearchTag;

/**
 * The {@link SearchTag} implementation for the process based on the ticket attribute.
 *
 */
public class ProcessIdSearchTag extends PluggableTicketSearchTag<GUID> {

  /** The {@link SearchTag#getKey() key} of the {@link SearchTag} */
  public static final String KEY = "processid";

  /**
   * Create a new instance.
   */
  public ProcessIdSearchTag() {
    super(new SearchTag(KEY, 100));
  }

  @Override
  public GUID getValue(int ticketID) {
    // Values cannot be looked up from a ticket ID alone. Only the TicketVO variant gives a value.
    throw new UnsupportedOperationException();
  }

  @Override
  public GUID getValue(TicketVO vo) {
    TicketProcess attribute = vo.getAttribute(TicketProcessManager.ATTRIBUTE_PROCESS);
    // Tickets without a process attribute give null.
    return attribute == null ? null : attribute.getId();
  }

}

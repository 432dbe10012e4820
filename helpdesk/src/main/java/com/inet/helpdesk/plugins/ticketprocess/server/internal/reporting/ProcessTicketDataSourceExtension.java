/*
 * Extends the ticket reporting data source with a main-ticket column and answers values for that
 * column and for the process column. For a ticket in a process, the main-ticket column holds its
 * main-ticket attribute, or the ticket's own id when it has a process but no main ticket, so a
 * main ticket and its children share one value. patchSearchCommand mirrors this in searches by
 * rewriting each Equals condition on the main-ticket key into an OR of that attribute and
 * ticketid. Any other operator on the column throws.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.reporting;

import com.inet.helpdesk.core.reporting.TicketDataSourceConfigurationExtension;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ProcessTicketDataSourceExtension implements TicketDataSourceConfigurationExtension {

  /**
   * Reuses the key of the main-ticket ticket attribute, so the reporting column, the search
   * conditions rewritten below and DataView_ActiveProcesses all use the same name.
   */
  public static final String COLUMN_PROCESS_MAIN_TICKET_ID = TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey();

  @Override
  public void patchColumns(List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols) {
    // Appends the column with a localized label to the caller's list, modifying that list in
    // place.
    cols.add(Map.entry(COLUMN_PROCESS_MAIN_TICKET_ID, new HDReporting.ColumnInfoWithLabel(COLUMN_PROCESS_MAIN_TICKET_ID, TicketProcessManager.MSG.getMsg("datasource.columnMainticket.name"), 6)));

  }

  @Override
  public boolean canHandle(String columnKey) {
    // Only these two keys are answered by getColumnData. Both checks call equals on columnKey, so
    // a null key throws NullPointerException.
    return columnKey.equals(COLUMN_PROCESS_MAIN_TICKET_ID)
        || columnKey.equals(TicketProcessManager.ATTRIBUTE_PROCESS.getKey());
  }

  @Override
  public Object getColumnData(TicketVO ticket, String columnKey) {
    if (columnKey.equals(TicketProcessManager.ATTRIBUTE_PROCESS.getKey())) {
      ActiveProcess processOfTicket = TicketProcessManager.getActiveProcessOfTicket(ticket);
      // Uses the name of the process definition of the ticket's active process; a ticket without
      // an active process yields null.
      return processOfTicket == null ? null : processOfTicket.getProcessDefinition().getName();
    }
    if (columnKey.equals(COLUMN_PROCESS_MAIN_TICKET_ID)) {
      // Example: a child whose main ticket is 17 yields 17. Ticket 17 itself has a process but no
      // main ticket, so it also yields 17. A ticket with neither attribute falls through to null.
      if (ticket.getAttribute(TicketProcessManager.ATTRIBUTE_MAIN_TICKET) != null) {
        return ticket.getAttribute(TicketProcessManager.ATTRIBUTE_MAIN_TICKET);
      } else if (ticket.getAttribute(TicketProcessManager.ATTRIBUTE_PROCESS) != null) {
        return ticket.getID();
      }
    }
    return null;
  }

  @Override
  public void patchSearchCommand(SearchCommand command) {
    // The command's root is an AND expression, whose children are replaced in place, so the
    // top-level return value is not needed.
    replaceMainTicketConditionIfExists(command.getSearchExpression());
  }

  /**
   * Recurses through AND and OR expressions and returns a replacement only for a condition on the
   * main-ticket key. A null result means the node is kept; otherwise the parent swaps the child in
   * place.
   */
  private SearchExpression replaceMainTicketConditionIfExists(SearchExpression exp) {
    if (exp instanceof AndSearchExpression andSearchExpression) {
      for (int i = 0; i < andSearchExpression.size(); i++) {
        SearchExpression sub = andSearchExpression.get(i);
        SearchExpression replacement = replaceMainTicketConditionIfExists(sub);
        if (replacement != null) {
          andSearchExpression.set(i, replacement);
        }
      }
    } else if (exp instanceof OrSearchExpression orSearchExpression) {
      for (int i = 0; i < orSearchExpression.size(); i++) {
        SearchExpression sub = orSearchExpression.get(i);
        SearchExpression replacement = replaceMainTicketConditionIfExists(sub);
        if (replacement != null) {
          orSearchExpression.set(i, replacement);
        }
      }
    } else if (exp instanceof SearchCondition) {
      String leftOp = ((SearchCondition)exp).getLeftOperand();
      if (Objects.equals(leftOp, TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey())) {
        Object value = ((SearchCondition)exp).getRightOperand();
        switch (((SearchCondition)exp).getOperator()) {
          case Equals: {
            // Example: main-ticket Equals 17 becomes (main-ticket Equals 17 OR ticketid Equals
            // 17), which matches the main ticket itself as well as its children, the same values
            // getColumnData reports.
            OrSearchExpression orSearchExpression = new OrSearchExpression();
            orSearchExpression.add(new SearchCondition(TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey(), SearchCondition.SearchTermOperator.Equals, value));
            orSearchExpression.add(new SearchCondition("ticketid", SearchCondition.SearchTermOperator.Equals, value));
            return orSearchExpression;
          }
          default: {
            // Only Equals can be rewritten; any other operator on this column aborts the search
            // with a localized message.
            throw new java.lang.UnsupportedOperationException(TicketProcessManager.MSG.getMsg("datasource.columnMainticket.limitationMessage"));
          }
        }
      }
    }
    return null;
  }
}

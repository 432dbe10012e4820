/*
 * Evaluates a process condition that compares one field of the main ticket or of a parallel sub
 * ticket against a stored string value with an operator, and renders the same configuration as a
 * localized sentence. Both resolve and getDisplayString read a TicketFieldHasValue_Value in which
 * a null referenced ticket means the main ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;

import java.util.Set;

/**
 * Api-Implementation of the Condition.
 */
public class TicketFieldHasValueCondition implements ConditionType<TicketFieldHasValue_Value> {

  @Override
  public String getTypeIdentifier() {
    return "ticketHasValue";
  }

  @Override
  public boolean resolve(TicketFieldHasValue_Value value, ProcessTickets tickets) {
    GUID processTicketID = value.getReferencedTicket();
    TicketVO ticket;
    // A null reference selects the main ticket; otherwise the GUID is looked up in the sub-ticket
    // map.
    if (processTicketID == null) {
      ticket = tickets.getMainTicket();
    } else {
      ticket = tickets.getSubTickets().get(processTicketID);
    }
    // A ticket that cannot be found makes the condition false rather than failing.
    if (ticket == null) {
      return false;
    }
    TicketField<Object> field = Tickets.getFieldByKey(value.getTicketFieldKey());
    // An unknown field key also resolves to false.
    if (field == null) {
      return false;
    }
    // Both sides are compared as strings: the ticket's current value goes through the field type's
    // asString, and the stored value is passed as is.
    return field.getFieldType().evaluateCondition(field.getFieldType().asString(ticket.getValue(field)),
                                                  value.getValue(), value.getOperator(),
                                                  Set.of("rightvalueisrelativedate"));
  }

  @Override
  public String getDisplayString(TicketFieldHasValue_Value value, TicketProcess process) {
    TicketField<Object> field = Tickets.getFieldByKey(value.getTicketFieldKey());
    String fieldName = field == null ? "???" : field.getLabel();
    String ticketName = value.getReferencedTicket() == null ? TicketProcessManager.MSG.getMsg("validation.mainTicket")
                                                            : process.getParallelTicket(value.getReferencedTicket()).getName();
    String op = value.getOperator().getOperatorDisplayName();
    String valueName = value.getValue();
    // Without a known field the raw stored string is shown, and the label falls back to ???.
    if (field != null) {
      valueName = field.getFieldType().getDisplayValue(field.getFieldType().valueOf(valueName));
    }
    return TicketProcessManager.MSG.getMsg("condition.ticketHasValue.display", fieldName, ticketName, op, valueName);
  }

  @Override
  public Class<TicketFieldHasValue_Value> getValueType() {
    return TicketFieldHasValue_Value.class;
  }

}

/*
 * Defines how a kind of condition is evaluated against a snapshot of process tickets, shown as
 * localized text, and converted between its typed value and the JSON string stored in a condition.
 * Five constants implement it: three progressing conditions that reference an activity or parallel
 * ticket by GUID, one with no data that waits for every parallel ticket, and one field-value
 * check. Evaluation reads ticket status and the visited-activity and current-activity attributes
 * through ProcessTickets. The display methods take the current state as an option, so they can
 * show ticket numbers in place of configured names.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.text.NumberFormat;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConditionType<V>
{

  /**
   * Its itemId is the GUID of a parallel ticket and is used as the key into the snapshot's
   * sub-ticket map.
   */
  ConditionType<ProcessProgressingConditionValue> TICKET_FINISHED = new ProgressingCondition()
  {

    @Override
    public boolean resolve0(ProcessProgressingConditionValue value, ProcessTickets tickets)
    {
      TicketVO ticketVO = tickets.getSubTickets().get(value.getItemId());
      // A parallel ticket with no entry in the snapshot counts as not finished.
      if (ticketVO == null)
      {
        return false;
      }
      return Status.isClosedOrDeletedStatus(ticketVO.getStatusID());
    }

    @Override
    public String getTypeIdentifier()
    {
      return "ticketFinished";
    }

    @Override
    public String getDisplayString(ProcessProgressingConditionValue value, TicketProcess process)
    {
      return TicketProcessManager.MSG.getMsg("condition.ticketFinished",
                                             "'" + process.getParallelTicket(value.getItemId()).getName() + "'");
    }

    // With live state the text names the ticket by number, e.g. #42. Without a matching sub ticket
    // it falls back to the default, which calls the two-argument form with the configured name.
    @Override
    public String getDisplayString(ProcessProgressingConditionValue value,
                                   TicketProcess process,
                                   ProcessTickets currentState)
    {
      TicketVO ticketVO = currentState.getSubTickets().get(value.getItemId());
      if (ticketVO != null)
      {
        return TicketProcessManager.MSG.getMsg("condition.ticketFinished", ticketIdString(ticketVO));
      }
      return super.getDisplayString(value, process, currentState);
    }
  };

  ConditionType<ProcessProgressingConditionValue> ACTIVITY_FINISHED = new ProgressingCondition()
  {

    @Override
    public boolean resolve0(ProcessProgressingConditionValue value, ProcessTickets tickets)
    {
      GUID activityId = value.getItemId();
      // Finished means the activity is in the ticket's visited list but is not its current
      // activity. With visited [A, B] and current B, A is finished but B is not.
      Predicate<TicketVO> check = ticket -> ticket.<List<GUID>> getAttribute(TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES)
                                                  .contains(activityId)
                                            && !ticket.<GUID> getAttribute(TicketProcessManager.ATTRIBUTE_ACTIVITY)
                                                      .equals(activityId);
      // Activities of the process itself belong to the main ticket, so they are checked there.
      // Otherwise the parallel ticket that declares the activity is located and its own ticket is
      // tested.
      if (tickets.getProcess().getActivities().stream().anyMatch(a -> a.getId().equals(activityId)))
      {
        return check.test(tickets.getMainTicket());
      }
      for (ParallelTicket pt : tickets.getProcess().getParallelTickets())
      {
        if (pt.getActivities().stream().anyMatch(a -> a.getId().equals(activityId)))
        {
          TicketVO ticket = tickets.getSubTickets().get(pt.getId());
          // The first parallel ticket holding the activity decides the result, and a missing sub
          // ticket yields false.
          return ticket != null && check.test(ticket);
        }
      }
      // An activity found nowhere in the process is logged and treated as unmet.
      TicketProcessPlugin.LOGGER.warn("Activity used in condition does not exists: " + activityId);
      return false;
    }

    @Override
    public String getTypeIdentifier()
    {
      return "activityFinished";
    }

    @Override
    public String getDisplayString(ProcessProgressingConditionValue value, TicketProcess process)
    {
      // A null result means no parallel ticket holds the activity, so it is described as being on
      // the main ticket.
      ParallelTicket pt = ProcessTools.parallelTicketHoldingActivity(value.getItemId(), process);
      String name = (pt == null) ? TicketProcessManager.MSG.getMsg("validation.mainTicket")
                                 : TicketProcessManager.MSG.getMsg("validation.parallelTicket",
                                                                   "'" + pt.getName() + "'");
      return TicketProcessManager.MSG.getMsg("condition.activityFinished", process.getActivity(value.getItemId()).getName(), name);
    }

    @Override
    public String getDisplayString(ProcessProgressingConditionValue value,
                                   TicketProcess process,
                                   ProcessTickets currentState)
    {
      ParallelTicket pt = ProcessTools.parallelTicketHoldingActivity(value.getItemId(), process);
      TicketVO ticketVO;
      // The ticket whose number is shown is either the main ticket or the parallel ticket holding
      // the activity, looked up by that parallel ticket's GUID.
      if (pt == null)
      {
        ticketVO = currentState.getMainTicket();
      }
      else
      {
        ticketVO = currentState.getSubTickets().get(pt.getId());
      }
      if (ticketVO != null)
      {
        String name = TicketProcessManager.MSG.getMsg("validation.parallelTicket", ticketIdString(ticketVO));
        return TicketProcessManager.MSG.getMsg("condition.activityFinished", process.getActivity(value.getItemId()).getName(), name);
      }
      return super.getDisplayString(value, process, currentState);
    }
  };

  ConditionType<ProcessProgressingConditionValue> ACTIVITY_VISITED = new ProgressingCondition()
  {

    @Override
    public boolean resolve0(ProcessProgressingConditionValue value, ProcessTickets tickets)
    {
      GUID activityId = value.getItemId();
      // Unlike activityFinished, being in the visited list is enough, even when the activity is
      // the current one.
      Predicate<TicketVO> check = ticket -> ticket.<List<GUID>> getAttribute(TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES)
                                                  .contains(activityId);
      if (tickets.getProcess().getActivities().stream().anyMatch(a -> a.getId().equals(activityId)))
      {
        return check.test(tickets.getMainTicket());
      }
      for (ParallelTicket pt : tickets.getProcess().getParallelTickets())
      {
        if (pt.getActivities().stream().anyMatch(a -> a.getId().equals(activityId)))
        {
          TicketVO ticket = tickets.getSubTickets().get(pt.getId());
          return ticket != null && check.test(ticket);
        }
      }
      TicketProcessPlugin.LOGGER.warn("Activity used in condition does not exists: " + activityId);
      return false;
    }

    @Override
    public String getTypeIdentifier()
    {
      return "activityVisited";
    }

    @Override
    public String getDisplayString(ProcessProgressingConditionValue value, TicketProcess process)
    {
      ParallelTicket pt = ProcessTools.parallelTicketHoldingActivity(value.getItemId(), process);
      String name = (pt == null) ? TicketProcessManager.MSG.getMsg("validation.mainTicket")
                                 : TicketProcessManager.MSG.getMsg("validation.parallelTicket",
                                                                   "'" + pt.getName() + "'");
      return TicketProcessManager.MSG.getMsg("condition.activityVisited", process.getActivity(value.getItemId()).getName(), name);
    }

    @Override
    public String getDisplayString(ProcessProgressingConditionValue value,
                                   TicketProcess process,
                                   ProcessTickets currentState)
    {
      ParallelTicket pt = ProcessTools.parallelTicketHoldingActivity(value.getItemId(), process);
      TicketVO ticketVO;
      if (pt == null)
      {
        ticketVO = currentState.getMainTicket();
      }
      else
      {
        ticketVO = currentState.getSubTickets().get(pt.getId());
      }
      if (ticketVO != null)
      {
        String name = TicketProcessManager.MSG.getMsg("validation.parallelTicket", ticketIdString(ticketVO));
        return TicketProcessManager.MSG.getMsg("condition.activityVisited", process.getActivity(value.getItemId()).getName(), name);
      }
      return super.getDisplayString(value, process, currentState);
    }
  };

  /**
   * Takes no value: its conditionData stays null because the default convert returns null for a
   * null value.
   */
  ConditionType<Void> ALL_TICKETS_FINISHED = new ConditionType<Void>()
  {

    @Override
    public boolean resolve(Void value, ProcessTickets tickets)
    {
      // Returns false at the first sub ticket that is not closed or deleted. With no sub tickets
      // the loop does nothing and the result is true.
      for (TicketVO t : tickets.getSubTickets().values())
      {
        if (!Status.isClosedOrDeletedStatus(t.getStatusID()))
        {
          return false;
        }
      }
      return true;
    }

    @Override
    public String getTypeIdentifier()
    {
      return "allTicketsFinished";
    }

    @Override
    public String getDisplayString(Void value, TicketProcess process)
    {
      return TicketProcessManager.MSG.getMsg("condition.allTicketsFinished");
    }

    @Override
    public Class<Void> getValueType()
    {
      return Void.class;
    }

  };

  ConditionType<TicketFieldHasValue_Value> TICKET_HAS_VALUE = new TicketFieldHasValueCondition();

  /**
   * @return a globally unique identifier for this condtion
   */
  String getTypeIdentifier();

  /**
   * Called with the value rebuilt from conditionData and a snapshot of the process tickets; the
   * result decides whether the condition is met.
   */
  boolean resolve(V value, ProcessTickets tickets);

  String getDisplayString(V value, TicketProcess process);

  /**
   * Ignores the current state by default; types that can name tickets by number override it.
   */
  default String getDisplayString(V value, TicketProcess process, ProcessTickets currentState)
  {
    return getDisplayString(value, process);
  }

  /**
   * De-serialize the conditionData string to the value type
   */
  default @Nullable V convert(String data)
  {
    // A null string maps to a null value, which is what a data-less type such as
    // allTicketsFinished stores.
    if (data == null)
    {
      return null;
    }
    return IOFunctions.fromJsonNullable(data, getValueType());
  }

  /**
   * Target class for JSON decoding in convert(String).
   */
  Class<V> getValueType();

  /**
   * Serialize the value to conditionData string
   */
  default String convert(V value)
  {
    // Null values are stored as null rather than as JSON text.
    if (value == null)
    {
      return null;
    }
    return new Json().toJson(value);
  }

  static String ticketIdString(@Nonnull TicketVO ticketVO)
  {
    // Formats the ticket number with the grouping rules of the thread's client locale, so 12345
    // becomes #12,345 in an English locale.
    return "#" + NumberFormat.getIntegerInstance(ClientLocale.getThreadLocale())
                             .format(ticketVO.getID());
  }

}

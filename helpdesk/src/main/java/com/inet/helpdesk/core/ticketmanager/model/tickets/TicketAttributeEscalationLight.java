package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.plugin.ServerPluginManager;

/**
 * The escalation status as a single enum, to condense the info which is displayed on the board
 * 
 *
 */
public class TicketAttributeEscalationLight extends GeneratedTicketAttribute<TicketAttributeEscalationLight.Value>
{

  /**
   * The key of the escalation lights attribute
   */
  public static final String KEY = "escalationlight";

  /**
   * The possible values of the field
   */
  public enum Value
  {
    /**
     * When the target has already passed (the action did not take place yet or the next timeline step is an other
     * action)
     */
    attention,

    /**
     * Before the first threshold/deadline
     */
    green,

    /**
     * Before the second threshold/deadline but after the first
     */
    yellow,

    /**
     * After the second threshold/deadline, but within target
     */
    red;
  }

  /**
   * Cached separately from the handler in TicketAttributeDeadlineLight. The lookup repeats while
   * it yields null.
   */
  private static TimelineDataHandler dataHandler = null;


  /**
   * Constructor
   */
  public TicketAttributeEscalationLight()
  {
    super( KEY );
  }

  @Override
  public Value getValueFor( int ticketId )
  {
    // Without escalation data the field has no value.
    TicketTimelineInformations escalationData = getEscalationData( ticketId );
    if( escalationData == null )
    {
      return null;
    }
    long target = escalationData.getTargetTime();

    TicketTimelineInformations deadlineData = getHandler().getDeadlineData( ticketId );
    // Checked before the thresholds and without the current time. Example: deadline target 100 and
    // escalation target 200 give attention at any time. A passed escalation target alone does not
    // give attention; after the second threshold it stays red.
    if( deadlineData != null && deadlineData.getTargetTime() < target )
    {
      // a deadline before the escalation target needs attention
      return Value.attention;
    }

    long firstThreshold = escalationData.getFirstThreshold();
    long secondThreshold = escalationData.getSecondThreshold();
    long now = System.currentTimeMillis();
    if( now < firstThreshold )
    {
      return Value.green;
    }
    // Both bounds are inclusive, so now equal to either threshold gives yellow.
    if( now >= firstThreshold && now <= secondThreshold )
    {
      return Value.yellow;
    }
    if( now > secondThreshold )
    {
      return Value.red;
    }
    return null;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // A new slave ticket shows the master's light.
    return master;
  }

  private TicketTimelineInformations getEscalationData( int ticketId )
  {
    return getHandler().getEscalationData( ticketId );
  }

  @Override
  public Value copyValue( Value value )
  {
    return value;
  }

  /**
   * @return the handler
   */
  public static TimelineDataHandler getHandler()
  {
    if( dataHandler == null )
    {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      dataHandler = spm.getSingleInstance( TimelineDataHandler.class );
    }
    return dataHandler;
  }

}

package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.plugin.ServerPluginManager;

/**
 * First and second deadline (aka threshold) as a single enum, to condense the info which is displayed on the board
 * 
 *
 */
public class TicketAttributeDeadlineLight extends GeneratedTicketAttribute<TicketAttributeDeadlineLight.Value>
{

  /**
   * The field's key
   */
  public static final String KEY = "deadlinelight";

  /**
   * Looked up on first use and cached. The lookup repeats while it yields null.
   */
  private static TimelineDataHandler dataHandler = null;

  /**
   * The enum of values
   * 
   *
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
   * Constructor
   */
  public TicketAttributeDeadlineLight()
  {
    super( KEY );
  }

  @Override
  public Value getValueFor( int ticketId )
  {
    // Without deadline data the field has no value.
    TicketTimelineInformations deadlineData = getHandler().getDeadlineData( ticketId );
    if( deadlineData == null )
    {
      return null;
    }
    long target = deadlineData.getTargetTime();
    long firstThreshold = deadlineData.getFirstThreshold();
    long secondThreshold = deadlineData.getSecondThreshold();
    long now = System.currentTimeMillis();
    // Checked first, so a passed target gives attention whatever the thresholds say. Example with
    // thresholds 10 and 20 and target 30: now 5 gives green, 15 or 20 gives yellow, 25 gives red,
    // 31 gives attention.
    if( now > target )
    {
      return Value.attention;
    }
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

  @Override
  public Value copyValue( Value value )
  {
    // Enum constants are immutable, so the same constant is returned.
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

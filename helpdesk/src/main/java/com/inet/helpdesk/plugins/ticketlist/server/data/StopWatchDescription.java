package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;

import javax.annotation.Nullable;

/**
 * Data object for ticket stop watches 
 */
@JsonData
public class StopWatchDescription
{

  private long startTime;

  private long activeTime;

  /**
   * Create a new instance
   * 
   * @param startTime the start time of the stopwatch
   * @param activeTime the time active
   */
  private StopWatchDescription( long startTime, long activeTime )
  {
    super();
    this.startTime = startTime;
    this.activeTime = activeTime;
  }

  /**
   * Create a new StopWatchDescription from TicketAccessInformationsProvider.StopWatch
   * @param stopWatch source stopwatch
   * @return new instance, or null if the stopwatch is null
   */
  @Nullable
  public static StopWatchDescription from( TicketAccessInformationsProvider.@Nullable StopWatch stopWatch )
  {
    if( stopWatch == null )
    {
      // Null input gives null output, so callers must expect a missing description.
      return null;
    }
    // Both times are copied as long values at call time; later changes to the stopwatch do not
    // reach this object.
    return new StopWatchDescription( stopWatch.getStartTime(), stopWatch.getActiveTime() );
  }
}

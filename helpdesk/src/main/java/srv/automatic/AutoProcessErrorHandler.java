/*
 * Creating an instance reports that the last timer loop did not finish and writes a thread dump.
 */
package srv.automatic;

import srv.ServerUtilities;
import srv.WriteThreadDump;

/**
 * TimerExecutionError
 *
 *
 */
public class AutoProcessErrorHandler
{
  protected AutoProcessErrorHandler()
  {
    ServerUtilities.systemOut( "TimerExecutionError", null, "Couldn't finish last timer loop!!" );
    new WriteThreadDump();
  }
}

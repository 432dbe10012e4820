package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationRetryException;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

/**
 * Provides a global ticket locking mechanism for atomic ticket operations on the helpdesk.
 *
 */
public class TicketManipulatorSync
{

  /*
   * Semaphore which guards the creation of new tickets.
   */
  private static final ThreadUtils.Semaphore CREATE_NEW_TICKET = ThreadUtils.getSemaphore( "TicketManager_createTicket" );

  /**
   * @param ticket the VO of the ticket, whose lock is to be retrieved.
   * @return a serverLock for the ticket whose ID is the same as the id of the <code>ticket</code>.
   */
  static public ServerLock getTicketLock( TicketVO ticket )
  {
    return getTicketLock( ticket.getID() );
  }

  /**
   * @param ticketID the ID of the ticket, whose lock is to be retrieved.
   * @return a serverLock for the ticket whose ID is <code>ticketID</code>
   */
  static public ServerLock getTicketLock( int ticketID )
  {
    // All callers asking for the same ID get a lock on the same named semaphore, so locks on
    // different tickets do not block each other.
    return ThreadUtils.getLock( getTicketSemaphore( ticketID ) );
  }

  /**
   * Try to aquire a lock for the ticket with ID <code>ticketID</code> for 5 seconds. If the time to aquire the lock
   * takes longer an exception is thrown.
   */
  static public ServerLock tryTicketLock( int ticketID )
  {
    // The deadline is fixed once. The loop then polls tryLock about every 500 ms, which gives
    // roughly ten attempts before giving up.
    long timeout = System.currentTimeMillis() + 5000;
    while( System.currentTimeMillis() < timeout )
    {
      ServerLock serverLock = ThreadUtils.tryLock( getTicketSemaphore( ticketID ) );
      // A null result means the semaphore is held elsewhere right now.
      if( serverLock != null )
      {
        return serverLock;
      }
      try
      {
        Thread.sleep( 500 );
      }
      catch( InterruptedException e )
      {
        // An interrupt ends the wait with an unchecked exception instead of another retry.
        throw new IllegalStateException( e );
      }
    }
    // Reached only after the 5 second window passes without getting the lock.
    throw new TicketOperationRetryException(
        "Possible deadlock detected. The current opertion is terminated, because some other user or task "
            + "is currently operating on the ticket. Please run the operation again. The locked ticket is #" + ticketID );
  }

  /**
   * @param ticketId the ID of the ticket
   * @return a semaphore for a ticket with ID <code>ticketId</code>.
   */
  private static ThreadUtils.Semaphore getTicketSemaphore( int ticketId )
  {
    // The name is built from the ID, so ticket 42 uses the semaphore "TicketManipulation-42".
    return ThreadUtils.getSemaphore( "TicketManipulation-" + ticketId );
  }

  /**
   * @return a lock, which must be held when new tickets are created.
   */
  static public ServerLock getTicketCreationLock()
  {
    return ThreadUtils.getLock( CREATE_NEW_TICKET );
  }

  /**
   * A debug-function to ensure that the calling thread has the ServerLock for the ticket with ID <code>ticketId</code>
   * .
   */
  static public void assertHasTicketLock( int ticketId )
  {
    // Throws an unchecked IllegalMonitorStateException when the current thread does not hold the
    // lock for this ticket.
    if( !ThreadUtils.hasLock( getTicketSemaphore( ticketId ) ) )
    {
      throw new IllegalMonitorStateException( "Must own the monitor for the ticket ticketId=" + ticketId );
    }
  }

}

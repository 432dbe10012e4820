package com.inet.helpdesk.core.ticketmanager;

import com.inet.id.GUID;

import java.io.Closeable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the GUID of the ticket currently being processed in a scope bound to the current thread.
 */
public class WithTicketGUID implements Closeable
{
  /**
   * At most one scope per thread. Other threads never see this thread's GUID.
   */
  private static final ThreadLocal<WithTicketGUID> SCOPE = new ThreadLocal<>();

  /**
   * Create a new scope with a given ticketGuid.
   * <b>Use try-with-resources</b>
   * <code>try( WithTicketGUID tid = WithTicketGUID.create(this.getGUID()) ) {<br>
   *   ...<br>
   * }</code>
   *
   * @param ticketGUID the ticketGUID to used for this scope
   * @return the scope
   *
   * @throws UnsupportedOperationException if you have already a ticket-guid in your scope.
   */
  public static @Nonnull WithTicketGUID create(@Nonnull GUID ticketGUID)
  {
    // Nesting is rejected. A second create() on the same thread throws until the open scope is
    // closed.
    if (SCOPE.get() != null)
    {
      throw new UnsupportedOperationException("have already a TicketGUID: " +  SCOPE.get().ticketGUID + " nesting is not supported yet.");
    }
    WithTicketGUID value = new WithTicketGUID( ticketGUID );
    SCOPE.set( value );
    return value;
  }

  @Nonnull
  private GUID ticketGUID;

  private WithTicketGUID(@Nonnull GUID ticketGUID)
  {
    this.ticketGUID = ticketGUID;
  }

  @Override
  public void close()
  {
    // Clears the thread's slot whichever instance is closed. This allows a new create() and keeps
    // the GUID off reused threads.
    SCOPE.remove();
  }

  /**
   * Get the ticketGuid from current scope.
   * @return the current/last set TicketGUID of null if no TicketGUID is set.
   */
  public static @Nullable GUID getCurrentTicketGUID()
  {
    WithTicketGUID value = SCOPE.get();
    if (value != null)
    {
      return value.ticketGUID;
    }
    return null;
  }
}

package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 *
 * Stops access to the Ticket Manager components as long as the ticket search index is still initializing.
 *
 */
public class TicketManagerVetoPower {

  /**
   * This VetoType is used to store and look up all ticket related vetos.
   */
  public static final VetoType TYPE = new VetoType("ticketindex", 550);

  /**
   * Static, so a reindex request applies to every instance. It only takes effect if it is set
   * before the init thread reads it.
   */
  private static final AtomicBoolean reindex = new AtomicBoolean( false );
  /**
   * getAndSet(true) lets only the first caller of checkForVeto start the init thread; every later
   * call skips it.
   */
  private final AtomicBoolean startedInitialization = new AtomicBoolean( false );
  private final Consumer<Boolean> indexInitializer;

  private volatile VetoSemaphore veto;

  /**
   * Creates a new ticket manager veto power instance.
   *
   * @param indexInitializer initializes the ticket search index; receives whether a full reindex was requested
   */
  public TicketManagerVetoPower( @Nonnull Consumer<Boolean> indexInitializer ) {
    this.indexInitializer = indexInitializer;
    veto = new VetoSemaphore( Tickets.MSG );
  }

  /**
   * Starts the initialization of the ticket index in a separate thread on the first call.
   * @return the current veto, or null if the initialization has already ended
   */
  public VetoSemaphore checkForVeto(){
    // Read into a local because the init thread sets the field to null when it ends. The thread
    // and this call keep using the same semaphore.
    VetoSemaphore veto = this.veto;
    if( !startedInitialization.getAndSet( true ) ) {
      veto.setStatusPercentage( 0 );
      veto.setStatusMessage( "waitingForInitOfTicketIndex" );
      new Thread(()-> {
        veto.setStatusMessage( "executingInitOfTicketIndex" );
        try {
          indexInitializer.accept( reindex.get() );
        } catch ( Throwable t ) {
          HDLogger.error( t );
          veto.setStatusMessage( "failedInitOfTicketIndex" );
          // On failure the semaphore is completed as well, so callers already holding it are released.
          // Clearing the field makes later calls return null, so the veto stops applying.
          veto.complete( null );
          this.veto = null;
          return;
        }
        veto.setStatusPercentage(100);
        veto.setStatusMessage( "finishedInitOfTicketIndex" );
        // The semaphore is completed before the field is cleared, so callers already holding it
        // are released.
        veto.complete( null );
        this.veto = null;
      }, "Ticket Search Index Init").start();
    }
    return veto;
  }

  /**
   * If called it will force TicketManager to trigger a full reindex
   */
  public static void requestReIndexing() {
    reindex.set( true );
  }
}

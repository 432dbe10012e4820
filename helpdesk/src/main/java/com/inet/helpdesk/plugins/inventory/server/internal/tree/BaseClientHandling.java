package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.id.GUID;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Base class for client handling during the creation of external trees (especially if asynchronously).<br>
 * <br>
 * All base functionality (checking for changes, sending events, etc.) is already included here. It remains the derived
 * classes to implement the actual algorithm for creating the external tree.
 * 
 */
public abstract class BaseClientHandling
{

  /**
   * One pool of 4 threads is shared by every handler instance, so all structure work across
   * clients runs in at most 4 threads.
   */
  private final static ForkJoinPool POOL = new ForkJoinPool( 4 );// in special cases we need a dispatcher so that the
                                                                // work is splitted in threads from this pool
  protected final EventDispatcher<?> eventDispatcher = new EventDispatcher<>( false, false, POOL );

  /**
   * For some debugging monitoring, we count the number of active parallel threads currently (set fix to 4 in pool usage
   * above)
   */
  private final static AtomicInteger POOL_COUNT = new AtomicInteger();

  protected final HashSet<GUID> collectedChangedIds = new HashSet<>();

  protected boolean stopped;

  protected final IndexSearchEngine<GUID> engine;

  /**
   * Creates the base class including the engine from the asset manager.
   */
  public BaseClientHandling()
  {
    engine = AssetManager.getInstance().getSearchEngine();
  }

  /**
   * A list of changed devices with the devices who have been added in the meantime.<br>
   * This method is called asynchronously; the list may be empty if no specific device triggered the check.
   * 
   * @param changedIds changed devices ids
   */
  protected abstract void checkForVisibleChangesImpl( @Nonnull Set<GUID> changedIds );

  /**
   * Check whether the devices with the specified ids have undergone a visible change. Normally this is a real change on
   * the asset, but even if the asset has been archived or deleted. The check is performed asynchronously.
   * 
   * @param id changed devices, may be null
   */
  protected void checkForVisibleChanges( GUID id )
  {
    if( id != null ) {
      // The set is guarded by its own monitor, because ids are added by the caller and drained by
      // dispatched tasks on other threads.
      synchronized( collectedChangedIds ) {
        collectedChangedIds.add( id );
      }
    }
    eventDispatcher.dispatchEvent( () -> {
      HashSet<GUID> currentChangedIds;
      synchronized( collectedChangedIds ) {
        // Every id dispatches its own task, so an earlier task may already have drained the set
        // and this one has nothing left to do. A null id, as for a settings change, always runs,
        // even with an empty set.
        if( id != null && collectedChangedIds.size() == 0 ) {
          return;
        }
        // Copy and clear under the lock, so ids added while the check is running are picked up by
        // a later task instead of being lost.
        currentChangedIds = new HashSet<>( collectedChangedIds );
        collectedChangedIds.clear();
      }

      POOL_COUNT.incrementAndGet();
      try {
        checkForVisibleChangesImpl( currentChangedIds );
      } catch( Throwable e ) {
        HDLogger.error( e );
      } finally {
        POOL_COUNT.decrementAndGet();
      }
    } );
  }

  /**
   * Stop processing the structure and unregister listeners.
   */
  public void stop()
  {
    // mark as stopped and cancel a running search in the engine
    stopped = true;
    // The flag is set before cancelling, so work that returns from the cancelled search already
    // sees it.
    this.engine.cancel( createSearchID() );
  }

  /**
   * Create a instance of the search id used in engine to cancel the search
   * 
   * @return SearchID new instance of a SearchID
   */
  protected abstract SearchID createSearchID();
}

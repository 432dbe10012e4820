/*
 * Wraps another TicketReadDAO and caches tickets, rea steps, rea step texts and the ID lists that
 * link steps to tickets and tickets to bundles, in five MemoryStoreMap instances; every other
 * method passes straight through. Composite reads are first assembled from an ID-list cache plus
 * the entry caches, and any missing piece sends the whole request to the wrapped DAO. Each load
 * registers with CacheCleanSynchronizer under a prefix-plus-ID key before reading. The clear
 * methods remove the entry and mark every load running under that key, so a load that overlapped a
 * clear does not write its result back.
 */
package com.inet.helpdesk.ticketmanager.dao;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.ticketmanager.TicketManipulatorSync;
import com.inet.helpdesk.ticketmanager.internal.util.PerformanceCheck;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * DAO for tickets and rea steps with cache.
 */
public class TicketReadDAOWithCache implements TicketReadDAO, TicketReadDAOCacheCleaner
{

  /**
   * Wrapped DAO that does the real reads; every cache miss and every uncached method goes here.
   */
  private final TicketReadDAO readDAO;

  /**
   * Shared by all five caches; the key prefixes below keep their keys apart, e.g. ticket 12 uses
   * "TM_ticket12" while rea step 12 uses "TM_reastep12".
   */
  private final CacheCleanSynchronizer cleanSynchronizer = new CacheCleanSynchronizer();

  @Nonnull
  private final MemoryStoreMap<Integer, TicketVOSingle> ticketCache;
  @Nonnull
  private final MemoryStoreMap<Integer, List<Integer>> reaStepIdCache;
  @Nonnull
  private final MemoryStoreMap<Integer, ReaStepVO> reaStepCache;
  @Nonnull
  private final MemoryStoreMap<Integer, ReaStepTextVO> reaStepTextCache;
  @Nonnull
  private final MemoryStoreMap<Integer, List<Integer>> ticketsInBundleCache;

  /**
   * Each prefix is joined with a numeric ID to form a synchronizer key, so loads and clears of the
   * same entry must use the same prefix.
   */
  private static final String KEY_TICKET = "TM_ticket";

  private final static String KEY_REA_LIST = "TM_rea_list";

  private final static String KEY_REASTEP = "TM_reastep";

  private final static String KEY_REA_TEXT = "TM_rea_text";

  private final static String KEY_BUNDLE_LIST = "TM_bundle_list";

  /**
   * Dao with cache.
   *
   * @param readDAO
   *          original data base access
   */
  public TicketReadDAOWithCache( TicketReadDAO readDAO )
  {
    if( readDAO == null )
    {
      throw new IllegalArgumentException( "readDAO must not be null" );
    }
    // Wrapping a caching instance would stack two caches, so only an uncached DAO is accepted.
    if( readDAO instanceof TicketReadDAOWithCache )
    {
      throw new IllegalArgumentException( "duplicate readDAO cache" );
    }
    this.readDAO = readDAO;
    // The ticket cache gets four times this value (3600) and the four other caches get 900.
    int timeout = 30 * 30;
    ticketCache = new MemoryStoreMap<>( timeout * 4, true );
    reaStepIdCache = new MemoryStoreMap<>( timeout, true );
    reaStepCache = new MemoryStoreMap<>( timeout, true );
    reaStepTextCache = new MemoryStoreMap<>( timeout, true );
    ticketsInBundleCache = new MemoryStoreMap<>( timeout, true );
  }

  /**
   * Get the original instance of the DAO, without caching.
   *
   * @return original instance
   */
  public TicketReadDAO getInstanceWithoutCache()
  {
    return readDAO;
  }

  @Override
  public List<ReaStepEmailAddresses> getAllReaStepEmailAddresses( int ticketID )
  {
    return readDAO.getAllReaStepEmailAddresses( ticketID );
  }

  @Override
  public List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID ) throws ServerDataException
  {
    return readDAO.getSenderInformationForTicket( ticketID );
  }

  @Override
  public List<TicketVOSingle> getTicketsInBundle( int bundleID, boolean includeMasterTicket )
  {
    // Null means the bundle's ID list is not cached or at least one of its tickets is missing from
    // the ticket cache.
    List<TicketVOSingle> tickets = getCachedTicketsInBundle( bundleID );
    if( tickets == null )
    {
      List<Integer> ticketIDs;
      try( CacheUpdateCall call = cleanSynchronizer.cacheUpdate( KEY_BUNDLE_LIST + bundleID ) )
      {
        // Always loads with the master included, so the cached ID list is complete and the master
        // filter below can be applied to both cached and freshly loaded lists.
        tickets = readDAO.getTicketsInBundle( bundleID, true );
        ticketIDs = Collections.unmodifiableList(
            tickets.stream().map( TicketVO::getID ).collect( Collectors.toList() ) );
        // The ID list is stored only if no clear of this bundle key ran while the load was in
        // progress.
        if( call.canUpdateCache() )
        {
          ticketsInBundleCache.put( bundleID, ticketIDs );
        }
      }
      // reload the tickets through the ticket cache
      tickets.clear();
      // Each getTicket call fills the ticket cache, so a later call can build the whole bundle
      // from cache through getCachedTicketsInBundle.
      for( int ticketID : ticketIDs )
      {
        tickets.add( getTicket( ticketID ) );
      }
    }
    // The first entry is taken as the master ticket and dropped; e.g. a list of IDs 5, 8, 9 yields
    // the tickets 8 and 9 as a view on the same list.
    if( !includeMasterTicket && !tickets.isEmpty() )
    {
      return tickets.subList( 1, tickets.size() );
    }
    return tickets;
  }

  @Override
  public List<Integer> getTicketIDsForBundleID( int bundleID )
  {
    return readDAO.getTicketIDsForBundleID( bundleID );
  }

  @Override
  public TicketVOSingle getTicket( int ticketID )
  {
    // Starts a fresh per-thread measurement that the finally block reads back, even when the load
    // throws.
    PerformanceCheck.GETTICKETS.set( new PerformanceCheck() );
    try
    {
      return getFromCacheOrLoad( ticketID, KEY_TICKET, ticketCache, id -> {
        return readDAO.getTicket( id );
      } );
    }
    finally
    {
      PerformanceCheck.GETTICKETS.get().printIfTookLongerThan( 1000, "GetTicket: #" + ticketID );
    }
  }

  @Override
  public List<ReaStepVO> getReaStepsForTicket( int ticketId )
  {
    // Returns steps only when the step-ID list and every listed step are cached; otherwise all
    // steps are reloaded.
    List<ReaStepVO> steps = getCachedReaStepsForTicket( ticketId );
    if( steps == null )
    {
      // Goes through the cached ID variant so the step-ID list itself gets cached, and its IDs
      // determine which step keys are locked.
      List<Integer> stepIDs = getReaStepIDsForTicket( ticketId );
      Map<Integer, CacheUpdateCall> allStepSyncs = getAllServerLocks( KEY_REASTEP, stepIDs );
      try
      {
        steps = readDAO.getReaStepsForTicket( ticketId );
        // Removing the lock from the map lets the finally block close only the locks that no step
        // consumed; canUpdateCache already closes its own call.
        steps.forEach( s -> {
          CacheUpdateCall synch = allStepSyncs.remove( s.getID() );
          if( synch == null || synch.canUpdateCache() )
          {
            reaStepCache.put( s.getID(), s );
          }
        } );
      }
      finally
      {
        allStepSyncs.forEach( ( s, call ) -> {
          call.close();
        } );
      }
    }
    return steps;
  }

  @Override
  public List<Integer> getReaStepIDsForTicket( int ticketId )
  {
    // Empty lists are never cached, so a ticket with no rea steps is queried from the wrapped DAO
    // on every call and composite reads for it fall back too.
    List<Integer> stepIDs = reaStepIdCache.get( ticketId );
    if( stepIDs == null )
    {
      try( CacheUpdateCall lock = cleanSynchronizer.cacheUpdate( KEY_REA_LIST + ticketId ) )
      {
        stepIDs = readDAO.getReaStepIDsForTicket( ticketId );
        if( !stepIDs.isEmpty() && lock.canUpdateCache() )
        {
          reaStepIdCache.put( ticketId, stepIDs );
        }
      }
    }
    return stepIDs;
  }

  @Override
  public int getReaStepCountForTicket( int ticketId )
  {
    // Counts the cached steps only if the whole list is cached; a partial cache falls back to a
    // count query rather than loading the steps.
    List<ReaStepVO> steps = getCachedReaStepsForTicket( ticketId );
    if( steps == null )
    {
      return readDAO.getReaStepCountForTicket( ticketId );
    }
    return steps.size();
  }

  @Override
  public Map<Integer, ReaStepTextVO> getReaStepTextsForTicket( int ticketId )
  {
    Map<Integer, ReaStepTextVO> texts = getCachedReaStepTextsForTicket( ticketId );
    if( texts == null )
    {
      // Locks are keyed by step ID, so only texts whose step ID is in the ticket's step list can
      // be written into the cache.
      Map<Integer, CacheUpdateCall> allOperations = getAllServerLocks( KEY_REA_TEXT, getReaStepIDsForTicket( ticketId ) );
      try
      {
        texts = readDAO.getReaStepTextsForTicket( ticketId );
        texts.entrySet().forEach( e -> {
          CacheUpdateCall cacheUpdateCall = allOperations.get( e.getKey() );
          if( cacheUpdateCall != null && cacheUpdateCall.canUpdateCache() )
          {
            reaStepTextCache.put( e.getKey(), e.getValue() );
          }
        } );
      }
      finally
      {
        // Closing a call already consumed by canUpdateCache does nothing, because its flag was
        // already removed from the synchronizer.
        allOperations.values().forEach( CacheUpdateCall::close );
      }
    }
    return texts;
  }

  @Override
  public List<ReaStepTextVO> getReaStepTexts( Collection<Integer> reaStepIDs )
  {
    List<ReaStepTextVO> result = new ArrayList<>();
    // All or nothing: the first uncached ID sends the whole collection to the wrapped DAO, and
    // that result is not cached. An empty collection returns an empty list.
    for( Integer i : reaStepIDs )
    {
      ReaStepTextVO reaStepTextVO = reaStepTextCache.get( i );
      if( reaStepTextVO == null )
      {
        return readDAO.getReaStepTexts( reaStepIDs );
      }
      result.add( reaStepTextVO );
    }
    return result;
  }

  @Override
  public ReaStepTextVO getReaStepText( int reaStepID )
  {
    return getFromCacheOrLoad( reaStepID, KEY_REA_TEXT, reaStepTextCache, id -> {
      return readDAO.getReaStepText( id );
    } );
  }

  /**
   * We might handle the tickets which are not in cache as single tickets via the cache for performance improvements in ticket refresh
   */
  @Override
  public List<TicketVOSingle> getTickets( Collection<Integer> ticketIDs )
  {
    if( ticketIDs == null )
    {
      throw new IllegalArgumentException( "list of ticket IDs must not be null" );
    }
    // Checked up front because the IDs are used as keys in the ticket cache and in the lock map.
    if( ticketIDs.contains( null ) )
    {
      throw new IllegalArgumentException( "list of ticket IDs must not contain null" );
    }
    PerformanceCheck.GETTICKETS.set( new PerformanceCheck() );
    List<TicketVOSingle> result = new ArrayList<>();
    List<Integer> toLoad = new ArrayList<>();
    // Cached tickets are added first and loaded ones after them, so the result is not in the order
    // of ticketIDs.
    for( Integer id : ticketIDs )
    {
      TicketVOSingle ticket = ticketCache.get( id );
      if( ticket != null )
      {
        result.add( ticket );
        continue;
      }
      toLoad.add( id );
    }
    PerformanceCheck.GETTICKETS.get().finishPhase( "TicketCacheCheck" );
    if( !toLoad.isEmpty() )
    {
      // Locks are registered before the bulk load so that a clear of any of these tickets during
      // the load prevents caching of that ticket.
      Map<Integer, CacheUpdateCall> allLocks = getAllServerLocks( KEY_TICKET, toLoad );
      try
      {
        List<TicketVOSingle> loadedTickets = readDAO.getTickets( toLoad );
        for( TicketVOSingle ticket : loadedTickets )
        {
          result.add( ticket );
          if( allLocks.get( ticket.getID() ).canUpdateCache() )
          {
            ticketCache.put( ticket.getID(), ticket );
          }
        }
      }
      finally
      {
        allLocks.values().forEach( CacheUpdateCall::close );
      }
    }
    // The threshold grows with the request size, e.g. 5 IDs allow 5000 before a report; an empty
    // request has threshold 0.
    PerformanceCheck.GETTICKETS.get().printIfTookLongerThan( 1000 * ticketIDs.size(), "GetTickets:" + ticketIDs.size() );
    return result;
  }

  /**
   * Duplicate IDs in toLoad share a single lock.
   */
  private Map<Integer, CacheUpdateCall> getAllServerLocks( String key, List<Integer> toLoad )
  {
    // distinct() is needed because Collectors.toMap throws IllegalStateException on a duplicate
    // key; e.g. IDs 4, 4, 7 give two calls, for keys "TM_ticket4" and "TM_ticket7".
    return toLoad.stream().distinct().collect( Collectors.toMap( id -> id, id -> cleanSynchronizer.cacheUpdate( key + id ) ) );
  }

  @Override
  @Nonnull
  public Iterator<Integer> getTicketIdIterator()
  {
    return readDAO.getTicketIdIterator();
  }

  @Override
  @Nonnull
  public Iterator<SlaveInfo> getSlaveInfoIterator()
  {
    return readDAO.getSlaveInfoIterator();
  }

  @Override
  @Nonnull
  public Iterator<Integer> getReaStepIdIterator()
  {
    return readDAO.getReaStepIdIterator();
  }

  @Override
  public ReaStepVO getReaStep( int reaStepID )
  {
    return getFromCacheOrLoad( reaStepID, KEY_REASTEP, reaStepCache, id -> {
      return readDAO.getReaStep( id );
    } );
  }

  @Override
  public List<Integer> findTicketBundlesInRangeOfTicketIDs( int fromID, int toID )
  {
    return readDAO.findTicketBundlesInRangeOfTicketIDs( fromID, toID );
  }

  @Override
  public List<Integer> findTicketBundlesByDate( long lastModified )
  {
    return readDAO.findTicketBundlesByDate( lastModified );
  }

  @Override
  public List<Integer> findTicketBundlesMarkedAsDeleted()
  {
    return readDAO.findTicketBundlesMarkedAsDeleted();
  }

  @Override
  public List<Integer> getITILSlaves( int masterTicketID )
  {
    return readDAO.getITILSlaves( masterTicketID );
  }

  @Override
  public TicketReadDAOImpl.TicketsInResource listTicketsInResource( int resourceID )
  {
    return readDAO.listTicketsInResource( resourceID );
  }

  @Override
  public List<Integer> listTicketsWithReferencesToUser( int userID )
  {
    return readDAO.listTicketsWithReferencesToUser( userID );
  }

  @Override
  public List<Integer> listAutoFinishableTickets( long currentTimeMillis, int requiredIdleDays )
  {
    return readDAO.listAutoFinishableTickets( currentTimeMillis, requiredIdleDays );
  }

  private List<TicketVOSingle> getCachedTicketsInBundle( int bundleID )
  {
    List<Integer> ticketIDs = ticketsInBundleCache.get( bundleID );
    if( ticketIDs == null )
    {
      return null;
    }
    List<TicketVOSingle> cachedTickets = new ArrayList<>();
    for( Integer id : ticketIDs )
    {
      TicketVOSingle ticket = ticketCache.get( id );
      if( ticket == null )
      {
        return null;
      }
      cachedTickets.add( ticket );
    }
    return cachedTickets;
  }

  private List<ReaStepVO> getCachedReaStepsForTicket( int ticketID )
  {
    List<Integer> stepIDs = reaStepIdCache.get( ticketID );
    if( stepIDs == null )
    {
      return null;
    }
    List<ReaStepVO> cachedSteps = new ArrayList<>();
    for( Integer id : stepIDs )
    {
      ReaStepVO step = reaStepCache.get( id );
      if( step == null )
      {
        return null;
      }
      cachedSteps.add( step );
    }
    return cachedSteps;
  }

  private Map<Integer, ReaStepTextVO> getCachedReaStepTextsForTicket( int ticketID )
  {
    List<Integer> stepIDs = reaStepIdCache.get( ticketID );
    if( stepIDs == null )
    {
      return null;
    }
    Map<Integer, ReaStepTextVO> cachedTexts = new HashMap<>();
    for( Integer id : stepIDs )
    {
      ReaStepTextVO text = reaStepTextCache.get( id );
      if( text == null )
      {
        return null;
      }
      cachedTexts.put( id, text );
    }
    return cachedTexts;
  }

  private <T> T getFromCacheOrLoad( int entryID, String cacheMonitorKey, MemoryStoreMap<Integer, T> cache,
                                    Function<Integer, T> loader )
  {
    // A null from the loader is never cached, so an unknown ID reaches the wrapped DAO on every
    // call.
    T entry = cache.get( entryID );
    if( entry != null )
    {
      return entry;
    }
    // Registering before the load means a clear that happens while the loader runs turns
    // canUpdateCache false and the loaded value is returned but not stored.
    try( CacheUpdateCall cacheUpdate = cleanSynchronizer.cacheUpdate( cacheMonitorKey + entryID ) )
    {
      entry = loader.apply( entryID );
      if( cacheUpdate.canUpdateCache() && entry != null )
      {
        cache.put( entryID, entry );
      }
    }
    return entry;
  }

  @Override
  public void clearTicket( int ticketID )
  {
    // The lock assertion runs only when the ticket is currently cached; an uncached ID is cleared
    // without it.
    TicketVOSingle ticketVOSingle = ticketCache.get( ticketID );
    if( ticketVOSingle != null )
    {
      TicketManipulatorSync.assertHasTicketLock( ticketVOSingle.getID() );
    }
    // Removing the entry and then marking running loads covers both the value already cached and a
    // value still being loaded.
    ticketCache.remove( ticketID );
    cleanSynchronizer.cacheCleared( KEY_TICKET + ticketID );
  }

  @Override
  public void clearListOfReaSteps( int ticketID )
  {
    reaStepIdCache.remove( ticketID );
    cleanSynchronizer.cacheCleared( KEY_REA_LIST + ticketID );
  }

  @Override
  public void clearReaStep( int reaStepID )
  {
    reaStepCache.remove( reaStepID );
    cleanSynchronizer.cacheCleared( KEY_REASTEP + reaStepID );
  }

  @Override
  public void clearReaStepText( int reaStepID )
  {
    reaStepTextCache.remove( reaStepID );
    cleanSynchronizer.cacheCleared( KEY_REA_TEXT + reaStepID );
  }

  @Override
  public void clearListOfTicketsInBundle( int bundleID )
  {
    ticketsInBundleCache.remove( bundleID );
    cleanSynchronizer.cacheCleared( KEY_BUNDLE_LIST + bundleID );
  }

  @Override
  public void clearAllTicketsInCache()
  {
    // The key set is copied first so entries can be removed while iterating; only tickets cached
    // at this moment are marked, not loads of uncached tickets.
    ArrayList<Integer> list = new ArrayList<>( ticketCache.keySet() );
    for( Integer ticketID : list )
    {
      ticketCache.remove( ticketID );
      cleanSynchronizer.cacheCleared( KEY_TICKET + ticketID );
    }
  }

  /**
   * Narrows close to throw no checked exception, so the try-with-resources blocks above need no
   * catch.
   */
  private abstract class CacheUpdateCall implements Closeable
  {

    @Override
    public abstract void close();

    /**
     * One-shot check: it reads the flag and closes the call, so clears after this call no longer
     * affect the returned value.
     */
    public abstract boolean canUpdateCache();
  }

  /**
   * Tracks running cache loads per key, so that a load which overlaps a clear of the same key does not write stale data into the cache.
   */
  private class CacheCleanSynchronizer
  {

    /**
     * Maps each key to one flag per running load of that key; guarded by this synchronizer's
     * monitor, which every access holds.
     */
    private Map<String, List<AtomicBoolean>> runningOperations = new HashMap<>();

    /**
     * Each call gets its own flag starting as true, so a clear that finished before this call does
     * not affect the new load.
     */
    public synchronized CacheUpdateCall cacheUpdate( String cacheKey )
    {
      List<AtomicBoolean> list = runningOperations.get( cacheKey );
      if( list == null )
      {
        list = new ArrayList<>();
        runningOperations.put( cacheKey, list );
      }
      AtomicBoolean canWrite = new AtomicBoolean( true );
      list.add( canWrite );
      // A copy is needed because the anonymous class can only capture effectively final locals,
      // and list is assigned twice above.
      List<AtomicBoolean> listX = list;
      return new CacheUpdateCall()
      {

        @Override
        public boolean canUpdateCache()
        {
          // Reading the flag and closing under the same monitor as cacheCleared means a clear is
          // seen either fully before or fully after this check.
          boolean canWriteCache;
          synchronized( CacheCleanSynchronizer.this )
          {
            canWriteCache = canWrite.get();
            close();
          }
          return canWriteCache;
        }

        @Override
        public void close()
        {
          synchronized( CacheCleanSynchronizer.this )
          {
            // Removing the key once its last flag is gone keeps the map from growing with every ID
            // ever loaded; a second close finds nothing to remove.
            if( listX.remove( canWrite ) && listX.isEmpty() )
            {
              runningOperations.remove( cacheKey );
            }
          }
        }
      };
    }

    /**
     * Only loads registered at this moment are marked; with none running the call has no effect on
     * later loads.
     */
    public synchronized void cacheCleared( String cacheKey )
    {
      List<AtomicBoolean> list = runningOperations.get( cacheKey );
      if( list != null )
      {
        list.forEach( b -> b.set( false ) );
      }
    }
  }

}

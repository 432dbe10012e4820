package srv.orderlistcache.cache;

import com.inet.helpdesk.core.HDLogger;
import com.inet.thread.ThreadUtils;

import java.sql.SQLException;
import java.util.Map;

import srv.orderlistcache.CachedResultSet;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * Query cache implementation based on a map and a loader
 */
public class QueryCache
{
  private final Map<QueryCacheKey, CachedResultSet> cache;
  private final OrderListCommandFactory.OrderLoader factory;


  /**
   * Create a new cache instance
   * @param cache  the cache map for the entries
   * @param factory  the loader when a cache entry is not available
   */
  public QueryCache( Map<QueryCacheKey, CachedResultSet> cache, OrderListCommandFactory.OrderLoader factory )
  {
    this.cache = cache;
    this.factory = factory;
  }


  /**
   * cleanup a cache entry so that a reload will be done
   * 
   * @param key the entry to wipe
   */
  public void invalidate( QueryCacheKey key )
  {
    if( HDLogger.isDebug() )
      HDLogger.debug( "WHIPE " + key );
    if( cache.remove( key ) != null )
    {
      if( HDLogger.isDebug() )
        HDLogger.debug( "WHIPE key not in cache anymore" );
    }

  }


  /**
   * get the cached or create a new cache entry
   * @param key  the key of the entry
   * @return the cached or newly loaded entry
   * @throws SQLException  if loading the entry fails
   */
  public CachedResultSet get( QueryCacheKey key ) throws SQLException
  {
    // The semaphore for the key is held for lookup and load together, so a thread that waited sees
    // the entry stored by the thread before it.
    try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( key ) )
    {
      synchronized( semaphore )
      {
        // after this thread was waiting for the semaphore maybe another thread has build the entry already so check again before
        // try to build it
        CachedResultSet rs = cache.get( key );
        if( rs != null )
          return rs;

        // If loading throws, nothing is stored and the exception reaches the caller; the next
        // request for the key loads again.
        CachedResultSet cachedResultSet = factory.createEntry( key );
        cache.put( key, cachedResultSet );
        return cachedResultSet;
      }
    }
  }
}

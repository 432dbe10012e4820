/*
 * Answers order list queries from a shared query cache instead of running SQL itself. Parameters
 * arrive as JSON through setObject and build up in the command. executeQuery combines them with
 * the command name into a cache key and fetches the cached rows, which the cache loads on a miss.
 * It then returns a private copy of those rows, wrapped for user-name mapping. Only queries are
 * supported; execute and executeUpdate throw.
 */
package srv.orderlistcache;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.jj.srv.JavaCommand;
import com.inet.lib.json.Json;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import srv.UserNameMappingResultSet;
import srv.orderlistcache.cache.QueryCache;
import srv.orderlistcache.cache.QueryCacheKey;

/**
 * Command implementation to query order list caches
 */
public class OrderListCommand extends JavaCommand
{
  private String command;
  /**
   * Filled by setObject, which appends in call order; executeQuery turns the list into the cache
   * key.
   */
  private List<QueryCacheKey.Parameter> parameters = new ArrayList<>();
  private final QueryCache cache;


  /**
   * Create a new instance
   * @param cache  the cache to use
   * @param commandName  the command
   */
  public OrderListCommand( QueryCache cache, String commandName )
  {
    this.cache = cache;
    command = commandName;
  }


  @Override
  public void setObject( String paramName, Object value ) throws SQLException
  {
    if( value == null )
      return;

    // The value's string form must be a JSON array of query parameters, and each element becomes
    // one key parameter.
    QueryParameter[] jsonParameters = new Json().fromJson( value.toString(), QueryParameter[].class );
    if( jsonParameters != null )
    {
      for( QueryParameter param : jsonParameters )
      {
        parameters.add( new QueryCacheKey.Parameter( param ) );
      }
    }
  }


  @Override
  public ResultSet executeQuery() throws SQLException
  {
    QueryCacheKey key;
    if( parameters.size() > 0 )
    {
      key = new QueryCacheKey( command, parameters.toArray( new QueryCacheKey.Parameter[parameters.size()] ) );
    }
    else
    {
      key = new QueryCacheKey( command );
    }
    CachedResultSet cachedResultSet = cache.get( key );
    if( HDLogger.isDebug() )
      HDLogger.debug( "REQUEST: " + key + " ==>" + ( cachedResultSet != null ? Integer.toString( cachedResultSet.getRowCount() ) : "ERROR" ) );
    if( cachedResultSet != null )
    {
      // Cached entries are shared between clients, so each caller gets its own copy with its own
      // row position, and the limit is set only on that copy.
      cachedResultSet = cachedResultSet.createCopy();
      // A max rows value of zero or less sets no limit here, so the copy keeps the limit it
      // inherited from the cached entry.
      if( getMaxRows() > 0 )
      {
        cachedResultSet.setMaxRows( getMaxRows() );
      }
      return new UserNameMappingResultSet( cachedResultSet, "UserID" );
    }
    cache.invalidate( key );
    return null;
  }


  @Override
  public int executeUpdate() throws SQLException
  {
    throw new IllegalStateException( getClass().getSimpleName() + " cannot perform executeUpdate() calls" );
  }


  @Override
  public boolean execute() throws SQLException
  {
    throw new IllegalStateException( getClass().getSimpleName() + " cannot perform execute() calls" );
  }
}

package srv.orderlistcache;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.HelpDeskServerException;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.orderlistcache.cache.QueryCache;
import srv.orderlistcache.cache.QueryCacheKey;

/**
 * command factory that create OrderListCommands
 */
public class OrderListCommandFactory extends JavaCommandFactory
{
  private static String query;

  private String commandName;

  private QueryCache cache;

  private MemoryStoreMap<QueryCacheKey, CachedResultSet> storeMap;


  /**
   * Create a new instance
   * 
   * @param name the name of the command to support
   * @param sql  the query as sql statement
   */
  public OrderListCommandFactory( String name, String sql )
  {
    commandName = name;
    initCache( sql );
  }


  private void initCache( String query )
  {
    storeMap = new MemoryStoreMap<>();
    storeMap.setTimeout( 30, false );
    // Each call builds a new map and loader; commands prepared earlier keep the cache they were
    // given, new commands get the new one.
    cache = new QueryCache( storeMap, new OrderLoader( query ) );
  }


  /**
   * Set a new sql statement if needed
   * 
   * @param  sql  the new statement
   */
  public void resetQuery( String sql )
  {
    if( !sql.equals( query ) )
    {
      initCache( sql );
    }
  }


  @Override
  public JavaCommand prepareCommand( Connection con ) throws SQLException
  {
    return new OrderListCommand( cache, commandName );
  }


  @Override
  public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
  {
    return new OrderListCommand( cache, commandName );
  }


  /**
   * Loader of the cache entry for the specified key.
   */
  public static class OrderLoader
  {
    private AtomicInteger columnCount = new AtomicInteger( -1 );

    private String sqlPreToken;

    private String sqlPostToken = "";

    private CachedResultSetMetaData meta;


    private OrderLoader( String sql )
    {
      // get the parameter token part of the query
      int tokenStart = sql.indexOf( '%' );
      int tokenEnd = sql.lastIndexOf( '%' );
      // The text from the first to the last '%' is replaced by the where part. "SELECT a WHERE %p%
      // ORDER BY a" gives pre "SELECT a WHERE " and post " ORDER BY a". With no '%', a single '%'
      // or a '%' at position 0, the whole statement is the prefix and the where part is appended.
      if( tokenStart > 0 && tokenStart != tokenEnd )
      {
        sqlPreToken = sql.substring( 0, tokenStart );
        // A '%' as the last character leaves the post part empty.
        if( tokenEnd < sql.length() - 1 )
        {
          sqlPostToken = sql.substring( tokenEnd + 1 );
        }
      }
      else
      {
        sqlPreToken = sql;
      }
    }


    /**
     * Create a new result for this loader
     * @param key  the key that define the query
     * @return a resultSet for this key, never null
     * @throws SQLException  unexpected Database access error
     */
    public CachedResultSet createEntry( QueryCacheKey key ) throws SQLException
    {
      if( key == null )
        throw new IllegalArgumentException( "OrderLoader cannot be used for a null key" );

      String paramString = QueryParameter.convertToWherePart( ServerUtilities.sqlUtilities, key.getParameters() );
      String query = sqlPreToken + paramString + sqlPostToken;
      long start = System.currentTimeMillis();
      List<Object[]> data = null;
      ResultSet rs = null;
      Statement st = null;
      Connection con = null;
      SQLException sqlEx = null;
      try
      {
        con = ServerUtilities.getJJServer().getConnection( "HDS" );
        st = con.createStatement();
        st.setQueryTimeout( 25 ); // simple timeout for long running queries
        rs = st.executeQuery( query );

        // cache the meta data
        if( meta == null )
        {
          // Meta data comes from the first successful query and is reused for every later entry of
          // this loader.
          createMetaData( rs );
        }
        // first introspect the column count
        if( columnCount.get() < 0 )
          columnCount.set( rs.getMetaData().getColumnCount() );
        // The column count is also fixed by the first result, so every row array has that width.
        int colCount = columnCount.get();
        data = new ArrayList<>();
        while( rs.next() )
        {
          Object[] row = new Object[colCount];
          for( int i = 1; i <= colCount; i++ )
          {
            row[i - 1] = rs.getObject( i );
          }
          data.add( row );
        }
      }
      catch( SQLException sqex )
      {
        HDLogger.debug( query );
        HDLogger.error( new HelpDeskServerException( "Ticket query failed", sqex, 7012 ) );
        // The exception is kept and rethrown only after closing, so a failed load yields no cache
        // entry.
        sqlEx = sqex;
      }
      finally
      {
        try
        {
          // Each close is guarded on its own, so a resource that was never created or fails to
          // close does not stop the others from closing.
          rs.close();
        }
        catch( Throwable ex )
        {
          // ignore
        }
        try
        {
          st.close();
        }
        catch( Throwable ex )
        {
          // ignore
        }
        try
        {
          con.close();
        }
        catch( Throwable ex )
        {
          // ignore
        }
      }
      if( sqlEx != null )
        throw sqlEx;
      // The duration includes reading all rows; a load of 1500 ms logs a warning with its where
      // part.
      if( System.currentTimeMillis() - start > 1000 ) // log queries that take more than 1s
      {
        StringBuilder buf = new StringBuilder( "Execution: " );
        buf.append( "OrderLoader duration: " ).append( System.currentTimeMillis() - start ).append( "ms" );
        if( paramString.length() > 0 )
        {
          buf.append( "\n   " ).append( paramString );
        }
        HDLogger.warn( buf.toString() );
      }
      return new CachedResultSet( meta, data );
    }


    private synchronized void createMetaData( ResultSet rs ) throws SQLException
    {
      if( meta != null )
        return;
      meta = new CachedResultSetMetaData( rs.getMetaData() );
    }
  }


  /**
   * Wipe the cache at the request of an {@link Auftrag} changes.
   * 
   * @param auftrag  the auftrag that is changed
   */
  public void wipeCacheFor( Auftrag auftrag )
  {
    // Removing through the key iterator drops the entry from storeMap itself.
    Iterator<QueryCacheKey> keys = storeMap.keySet().iterator();
    next_key: while( keys.hasNext() )
    {
      QueryCacheKey key = keys.next();
      QueryCacheKey.Parameter[] params = key.getParameters();
      if( params == null || params.length == 0 )
      {
        // a query without parameters is always removed
        keys.remove();
        continue;
      }

      // A key is removed only when every parameter with values matches the changed ticket; one
      // mismatch or missing attribute keeps the entry.
      next_param: for( QueryCacheKey.Parameter p : params )
      {
        if( p.getValues() == null || p.getValues().length == 0 )
        {
          // a parameter without values does not prevent the removal
          continue next_param;
        }

        Auftrag.Field field = p.getKeyField();
        String column = field.getKeyColumn();
        // these columns are compared against the FREI attribute
        if( column != null && ( column.startsWith( "BunFeld" ) || column.equals( "UsrID" ) || column.equals( "Status" ) ) )
        {
          field = Auftrag.Field.FREI;
        }
        AuftragsAttribut attribute = auftrag.getAttribut( field );
        if( attribute == null )
          continue next_key;

        // Numeric parameters compare against the attribute key, the others against its display
        // value.
        Object value = p.isNumeric() ? Integer.valueOf( attribute.getKey() ) : attribute.getDisplayValue();
        boolean anyMatch = false;
        for( Serializable pValue : p.getConvertedValues() )
        {
          if( equalValues( value, pValue ) )
          {
            anyMatch = true;
            break;
          }
        }
        if( !anyMatch )
          continue next_key;
      }

      keys.remove();
    }
  }


  /**
   * Strings compare ignoring case, other types with equals; valA must not be null.
   */
  private static boolean equalValues( Object valA, Object valB )
  {
    if( valA instanceof String && valB instanceof String )
    {
      return ( (String)valA ).equalsIgnoreCase( (String)valB );
    }
    return valA.equals( valB );
  }
}

package srv.orderlistcache;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import srv.AbstractResultSet;

/**
 * result set implementation to iterate cached values
 */
public class CachedResultSet extends AbstractResultSet
{
  private List<Object[]> rows;
  private CachedResultSetMetaData meta;
  private Object[] currentRow;
  private int row = -1;
  private int maxRows = Integer.MAX_VALUE;


  /**
   * Create a new instance
   * 
   * @param meta  the meta data of the cached rows
   * @param rows  the cached rows
   */
  public CachedResultSet( CachedResultSetMetaData meta, List<Object[]> rows )
  {
    this.meta = meta;
    this.rows = rows;
  }


  @Override
  public boolean next() throws SQLException
  {
    // Advances only while another cached row exists and the 1-based position stays below maxRows;
    // a maxRows of zero or less means no limit. With maxRows 2 and five rows, next() returns true
    // twice, then false.
    if( row < rows.size() - 1 && ( maxRows <= 0 || row + 1 < maxRows ) )
    {
      currentRow = rows.get( ++row );
      return true;
    }
    // Clearing the row makes getObject fail after the end instead of returning the last row again.
    currentRow = null;
    return false;
  }


  @Override
  public Object getObject( int columnIndex ) throws SQLException
  {
    // Column indexes are 1-based as in JDBC, so index 1 reads array slot 0.
    if( currentRow == null )
      throw new SQLException( "There is no current row" );
    else if( columnIndex >= 1 && columnIndex <= currentRow.length )
      return currentRow[columnIndex - 1];

    throw new SQLException( "Invalid column index: " + columnIndex );
  }


  @Override
  public int getInt( String columnName ) throws SQLException
  {
    ResultSetMetaData meta = getMetaData();
    int count = meta.getColumnCount();
    for( int i = 1; i <= count; i++ )
    {
      // Names match case-insensitively and the first matching column wins; unknown names go to the
      // superclass.
      if( columnName.equalsIgnoreCase( meta.getColumnName( i ) ) )
      {
        // The column value must be a non-null Number, otherwise the cast or unboxing throws.
        return ( (Number)getObject( i ) ).intValue();
      }
    }
    return super.getInt( columnName );
  }


  @Override
  public String getString( String columnName ) throws SQLException
  {
    ResultSetMetaData meta = getMetaData();
    int count = meta.getColumnCount();
    for( int i = 1; i <= count; i++ )
    {
      if( columnName.equalsIgnoreCase( meta.getColumnName( i ) ) )
      {
        return (String)getObject( i );
      }
    }
    return super.getString( columnName );
  }


  @Override
  public Object getObject( String columnName ) throws SQLException
  {
    ResultSetMetaData meta = getMetaData();
    int count = meta.getColumnCount();
    for( int i = 1; i <= count; i++ )
    {
      if( columnName.equalsIgnoreCase( meta.getColumnName( i ) ) )
      {
        return getObject( i );
      }
    }
    return super.getObject( columnName );
  }


  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    return meta;
  }


  /**
   * Create a copy of the resultSet so multiple clients get their own resultset
   * where the position of the resultset is not shared
   * 
   * @return the copy
   */
  public CachedResultSet createCopy()
  {
    // The copy shares the row list and meta data but starts with its own cursor, so one reader
    // never moves another's position.
    CachedResultSet copy = new CachedResultSet( meta, rows );
    copy.maxRows = maxRows;
    return copy;
  }


  /**
   * Get the number of cached rows
   *
   * @return the number of rows, never negative
   */
  public int getRowCount()
  {
    return rows != null ? rows.size() : 0;
  }


  /**
   * Set a max number of rows that are returned.
   * @see java.sql.Statement#setMaxRows(int)
   * @param maxRows the new limit
   */
  public void setMaxRows( int maxRows )
  {
    this.maxRows = maxRows;
  }
}

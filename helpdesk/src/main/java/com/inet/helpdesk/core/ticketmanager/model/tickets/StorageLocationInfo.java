package com.inet.helpdesk.core.ticketmanager.model.tickets;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Information about where and how a certain ticket field is stored in the DB
 */
public class StorageLocationInfo<VALUE>
{

  /**
   * The tables that contain ticket field values
   */
  public static enum DbTable
  {
    /**
     * For the fields that are all stored in the wide TBLBUENDEL table
     */
    TBLBUENDEL,

    /**
     * For fields without any storage location
     */
    GENERATED
  }

  private final DbTable table;

  private final String columnName;

  /**
   * Creates a new non-joint column info. The column must be in the table specified
   * 
   * @param table
   * @param columnName
   */
  public StorageLocationInfo( DbTable table, String columnName )
  {
    if( table == null )
    {
      throw new IllegalArgumentException( "table must not be null" );
    }
    if( columnName == null )
    {
      throw new IllegalArgumentException( "columnName must not be null" );
    }
    // Trimmed before the empty check, so a name of only blanks is rejected and a stored name never
    // has surrounding spaces.
    columnName = columnName.trim();
    if( columnName.isEmpty() )
    {
      throw new IllegalArgumentException( "columnName must not be empty after trim" );
    }
    this.table = table;
    this.columnName = columnName;
  }

  /**
   * @return See {@link DbTable}
   */
  public DbTable getTable()
  {
    return table;
  }

  /**
   * @return Name of the column
   */
  public String getColumnName()
  {
    return columnName;
  }

  /**
   * Converts a given value to a value that can be safely stored in the database
   * 
   * @param fieldValue Value to be stored
   * @return value to be stored in the database
   */
  public Object convertToValueToStore( VALUE fieldValue )
  {
    // Passes the value through unchanged unless a subclass overrides this.
    return fieldValue;
  }

  /**
   * Converts a value from the DB to the field type. This method is here so code relying on values stored in tickets can
   * be refactored to the new ticket field system
   * 
   * @param storedValue Value as stored in the DB
   * @param desiredValueType Target type for the conversion result
   * @return Value converted into the desired type
   */
  public Object convertStoredValueToDesiredType( Object storedValue, Class<VALUE> desiredValueType )
  {
    // Null stays null whatever the desired type.
    if( storedValue == null )
    {
      return null;
    }

    if( storedValue instanceof Long && Integer.class.equals( desiredValueType ) )
    {
      // intValue keeps only the low 32 bits, e.g. 4294967297L becomes 1.
      return Integer.valueOf( ((Long)storedValue).intValue() );
    }
    if( storedValue instanceof java.sql.Timestamp && Long.class.equals( desiredValueType ) )
    {
      // Timestamp becomes epoch milliseconds.
      return Long.valueOf( ((java.sql.Timestamp)storedValue).getTime() );
    }
    if( storedValue instanceof LocalDateTime && Long.class.equals( desiredValueType ) )
    {
      LocalDateTime localDateTime = (LocalDateTime)storedValue;
      // LocalDateTime has no zone, so it is read in the JVM default zone. The same stored value
      // gives different milliseconds on servers in different zones.
      return Long.valueOf( ZonedDateTime.of( localDateTime, ZoneId.systemDefault() )
                                        .toInstant()
                                        .toEpochMilli() );
    }

    // Any other pairing is returned as stored and is not cast to the desired type.
    return storedValue;
  }

}

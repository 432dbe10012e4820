package com.inet.helpdesk.core.ticketmanager.model.tickets;

import javax.annotation.Nullable;

/**
 * This is for fields which are not stored in the DB - their value is available from the ticket itself. Usually, those
 * fields will be based on a field (or generated and cached value) of an internal plugin.
 * 
 * @param <VALUE> Type of the attribute value
 */
public abstract class GeneratedTicketAttribute<VALUE> extends TicketAttribute<VALUE>
{

  /**
   * For ticket-field VOs
   * 
   * @param key name of the attribute
   */
  public GeneratedTicketAttribute( String key )
  {
    super( key );
  }

  /**
   * Gets the current value of the field for a given ticket
   * 
   * @param ticketId ID of the ticket for which to get the value
   * @return current value of the field
   */
  public abstract @Nullable VALUE getValueFor( int ticketId );

  /**
   * Final so every generated attribute reports the GENERATED table. The "none" column name only
   * satisfies StorageLocationInfo's rule that a column name must not be empty.
   */
  @Override
  public final StorageLocationInfo<VALUE> getStorageLocationInfo()
  {
    return new StorageLocationInfo<VALUE>( StorageLocationInfo.DbTable.GENERATED, "none" );
  }
}

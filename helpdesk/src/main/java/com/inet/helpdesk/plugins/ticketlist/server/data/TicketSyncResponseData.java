package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The response object of {@link TicketSyncHandler}. It contains all the ticket
 * informations a ticketlist needs.
 */
@JsonData
public class TicketSyncResponseData
{

  /**
   * Field names here are also listed by name in getDeclaredFields, so renaming a field means
   * updating that string too.
   */
  private Field[] fieldConfig;

  private List<Sorting.TranslatedSortField> sortableFields;

  private int[] visibleTickets;

  private int[] allTicketIds;

  private int maxVersion;

  private int count;

  private int[] removedTickets;

  /**
   * Starts at -1, so a response whose search id was never set reports -1 rather than 0.
   */
  private int searchId = -1;

  /**
   * Stays null unless setChangedTickets is called, the same as removedTickets.
   */
  private ArrayList<Ticket> changedTickets;

  private ArrayList<TicketPermissionsInfo> ticketPermissionsInfos;

  /**
   * Epoch milliseconds; 0 until setLastSync is called.
   */
  private long lastSync;

  /**
   * @param searchId The search id of the search that searched.
   */
  public void setSearchId( int searchId )
  {
    this.searchId = searchId;
  }

  /**
   * @return The search id that was used for this search.
   */
  public int getSearchId()
  {
    return searchId;
  }

  /**
   * @return only set if it is set in search request. Contains the ticket information, containing executed action.
   */
  public ArrayList<Ticket> getChangedTickets()
  {
    return changedTickets;
  }

  /**
   * @return all non removed tickets, this is used for the QuickInfo.
   */
  public int getCount()
  {
    return count;
  }

  /**
   * @return The highest detected version of the tickets. If the maxVersion changed a new search need to be applied.
   */
  public int getMaxVersion()
  {
    return maxVersion;
  }

  /**
   * @return only set if it is set in search request. Array of all tickets that are removed by the current search.
   */
  public int[] getRemovedTickets()
  {
    return removedTickets;
  }

  /**
   * @return The tickets IDs for the search.
   */
  public int[] getVisibleTickets()
  {
    return visibleTickets;
  }

  /**
   * @param changedTickets set
   */
  public void setChangedTickets( ArrayList<Ticket> changedTickets )
  {
    this.changedTickets = changedTickets;
  }

  /**
   * @param count set
   */
  public void setCount( int count )
  {
    this.count = count;
  }

  /**
   * @param maxVersion set
   */
  public void setMaxVersion( int maxVersion )
  {
    this.maxVersion = maxVersion;
  }

  /**
   * @param removedTickets set
   */
  public void setRemovedTickets( int[] removedTickets )
  {
    this.removedTickets = removedTickets;
  }

  /**
   * @param visibleTickets set
   */
  public void setVisibleTickets( int[] visibleTickets )
  {
    this.visibleTickets = visibleTickets;
  }

  /**
   * @param allTicketsIds set
   */
  public void setAllTicketIds( int[] allTicketsIds )
  {
    this.allTicketIds = allTicketsIds;
  }

  /**
   * @return list of all IDs
   */
  public int[] getAllTicketIds()
  {
    return allTicketIds;
  }

  /**
   * @param fieldConfig The used field config
   */
  public void setFieldConfig( Field[] fieldConfig )
  {
    this.fieldConfig = fieldConfig;
  }

  /**
   * @return The used field config
   */
  public Field[] getFieldConfig()
  {
    return fieldConfig;
  }

  /**
   * The sorting information about the sort fields ordering to be able to use the proper field data format.
   *
   * @param sortableFields set
   */
  public void setSortConfig( List<Sorting.TranslatedSortField> sortableFields )
  {
    // The setter is named setSortConfig, but the field and its getter use sortableFields, and
    // getDeclaredFields refers to the field name.
    this.sortableFields = sortableFields;
  }

  /**
   * @return The sorting configuration.
   */
  public List<Sorting.TranslatedSortField> getSortableFields()
  {
    return sortableFields;
  }

  /**
   * Returns the serialized fields in a fixed order, looked up by name. If a name has no matching
   * field, the NoSuchFieldException is logged and every name after it is skipped, so the array
   * comes back shorter instead of failing.
   */
  public static java.lang.reflect.Field[] getDeclaredFields()
  {
    ArrayList<java.lang.reflect.Field> fields = new ArrayList<java.lang.reflect.Field>();
    try
    {
      // Keep this order and these strings in step with the declared fields; each string must match
      // a field name exactly.
      fields.add( TicketSyncResponseData.class.getDeclaredField( "allTicketIds" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "visibleTickets" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "removedTickets" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "maxVersion" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "count" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "searchId" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "changedTickets" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "ticketPermissionsInfos" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "fieldConfig" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "sortableFields" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "lastSync" ) );
    }
    catch( NoSuchFieldException e )
    {
      TicketListServerPlugin.LOGGER.error( e );
    }
    catch( SecurityException e )
    {
      TicketListServerPlugin.LOGGER.error( e );
    }
    // The array is sized to the fields actually found, which may be fewer than eleven.
    return fields.toArray( new java.lang.reflect.Field[fields.size()] );
  }

  /**
   * @return Contains the rights of every ticket, even if it's not changed. Calculate it each time a ticket has new values.
   */
  public ArrayList<TicketPermissionsInfo> getTicketPermissionsInfos()
  {
    return ticketPermissionsInfos;
  }

  /**
   * Contains the rights of every ticket, even if it's not changed. Calculate it each time a ticket has new values.
   *
   * @param ticketPermissionsInfos the permission infos
   */
  public void setTicketPermissionsInfos( ArrayList<TicketPermissionsInfo> ticketPermissionsInfos )
  {
    this.ticketPermissionsInfos = ticketPermissionsInfos;

  }

  /**
   * Set the timestamp when the tickets have been synchronized.
   *
   * @param lastSync the timestamp to set
   */
  public void setLastSync( long lastSync )
  {
    this.lastSync = lastSync;
  }

  /**
   * @return the timestamp of the last sync operation as epoch in milliseconds.
   */
  public long getLastSync()
  {
    return lastSync;
  }

}

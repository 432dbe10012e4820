package com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup.quickticketbyprocess;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Storage information for the processid.
 */
public class TicketFieldProcessId extends TicketField<Integer>
{
  public static final String KEY = "processid";

  /**
   * The process id is stored in column ProID of TBLBUENDEL, and a null value is written as 0.
   */
  private final StorageLocationInfo<Integer> storageLocationInfo = new StorageLocationInfo<>( StorageLocationInfo.DbTable.TBLBUENDEL, "ProID" )
  { @Override
    public Object convertToValueToStore( Integer fieldValue )
    {
      return fieldValue == null ? 0 : fieldValue;
    }
  };

  /**
   * Creates the process-id field
   */
  public TicketFieldProcessId()
  {
    super( KEY );
  }

  @Override
  public String getLabel()
  {
    return "";
  }

  @Override
  public Integer getValidOrDefaultValue( Integer value, GUID gui )
  {
    // A 0 is treated like an unset id, the counterpart of storing null as 0, so it reaches the
    // superclass as null.
    if( value != null && value.intValue() == 0 )
    {
      value = null;
    }
    return super.getValidOrDefaultValue( value, gui );
  }

  @Override
  public void validate( Integer processId )
  {
    super.validate( processId );
    // Null means no process and is accepted; a set id must be greater than 0.
    if( processId != null )
    {
      BasicFieldValidation.throwIfNegative( processId );
      BasicFieldValidation.throwIfZero( processId );
    }
  }

  public StorageLocationInfo<Integer> getStorageLocationInfo()
  {
    return storageLocationInfo;
  }

  /**
   * Always uses the master ticket as source
   *
   * @param masterTicket the ticket to be linked
   * @param slaveTicket the ticket linked to the master ticket
   * @return the master ticket
   */
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle masterTicket, TicketVOSingle slaveTicket )
  {
    return masterTicket;
  }

  @Override
  public String valueToString( Integer value )
  {
    //the process ID has no string representation
    return null;
  }
}

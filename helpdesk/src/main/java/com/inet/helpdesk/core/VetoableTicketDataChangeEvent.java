package com.inet.helpdesk.core;

import com.inet.helpdesk.shared.model.DataObjectDescription;

/**
 * A change event to describe an occured change on a TicketViewModel. If the TicketViewModel has a role, you should
 * get the old TicketRole Id from getOldValue(), and use getNewValue() to get the new DbColumnDescription for the new
 * role.
 * 
 */
public class VetoableTicketDataChangeEvent
{

  private final Object                     source;

  private final String                     dbColumn;

  /**
   * For a role change, per the class contract, this holds the old role id. The new value holds the
   * column description of the new role.
   */
  private final DataObjectDescription oldValue;

  private final DataObjectDescription newValue;

  /**
   * Creates a new VetoableTicketDataChangeEvent.
   *
   * @param source source from event
   * @param propertyName it's name
   * @param oldValue it's old value
   * @param newValue it's new value
   */
  public VetoableTicketDataChangeEvent( Object source, String propertyName,
                                        DataObjectDescription oldValue,
                                        DataObjectDescription newValue )
  {
    this.source = source;
    // The property name is kept as the DB column name that getDbColumn returns.
    this.dbColumn = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  /**
   * @return the source
   */
  public Object getSource()
  {
    return source;
  }

  /**
   * @return the DbColumn
   */
  public String getDbColumn()
  {
    return dbColumn;
  }

  /**
   * @return the oldValue
   */
  public DataObjectDescription getOldValue()
  {
    return oldValue;
  }

  /**
   * @return the newValue
   */
  public DataObjectDescription getNewValue()
  {
    return newValue;
  }
}

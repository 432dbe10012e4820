package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data about server side updates
 */
public class TicketListUpdateResponseData extends AbstractRequestData
{

  /**
   * These are the only update types defined here. The constructor does not check its argument, so
   * any other int is stored as well.
   */
  public static final int UPDATE_TYPE_NONE = 0;
  public static final int UPDATE_TYPE_GROUP = 1;
 
  /**
   * specify the type of update
   */
  private int updateType;

  /**
   * Leaves updateType at 0, which equals UPDATE_TYPE_NONE.
   */
  private TicketListUpdateResponseData()
  {
  }

  /**
   * Create a new instance
   *
   * @param updateType type
   */
  public TicketListUpdateResponseData( int updateType )
  {
    this.updateType = updateType;
  }

  /**
   * @return the update type
   */
  public int getUpdateType()
  {
    return updateType;
  }
}

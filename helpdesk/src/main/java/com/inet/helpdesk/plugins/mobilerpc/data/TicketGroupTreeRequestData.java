package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The request for the ticket group tree
 */
public class TicketGroupTreeRequestData extends AbstractRequestData
{

  private int firstGroupType;
  private int secondGroupType;
  /**
   * Starts at -1 with the no-argument constructor, unlike the two group types, which start at 0.
   */
  private int version = -1;

  public TicketGroupTreeRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param primaryType the first group type
   * @param secondaryType the second group type
   * @param version of the group to use
   */
  public TicketGroupTreeRequestData( int primaryType, int secondaryType, int version )
  {
    this.firstGroupType = primaryType;
    this.secondGroupType = secondaryType;
    this.version = version;
  }

  /**
   * @return the first
   */
  public int getPrimaryType()
  {
    return firstGroupType;
  }

  /**
   * @return the second
   */
  public int getSecondaryType()
  {
    return secondGroupType;
  }

  /**
   * @return the version to use
   */
  public int getVersion()
  {
    return version;
  }
}

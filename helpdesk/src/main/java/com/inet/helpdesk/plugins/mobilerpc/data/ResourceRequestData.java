package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The request for resources
 */
public class ResourceRequestData extends AbstractRequestData
{

  /**
   * Stored as first and second group type but read back as primary and secondary type. Both are 0
   * with the no-argument constructor.
   */
  private int firstGroupType;
  private int secondGroupType;

  public ResourceRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param primaryType the first group type
   * @param secondaryType the second group type
   */
  public ResourceRequestData( int primaryType, int secondaryType )
  {
    this.firstGroupType = primaryType;
    this.secondGroupType = secondaryType;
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
}

package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data to ask for updates of list
 */
public class TicketListUpdateRequestData extends AbstractRequestData
{

  /**
   * These start at 1 and 5 and are only replaced by the constructor. The ids stay null.
   */
  private int firstType = 1;
  private String firstId;

  private int secondType = 5;
  private String secondId;

  /**
   * Both describe what the client currently holds for this group, and both are 0 unless set.
   */
  private int count;
  private int version;
  private boolean inquiries;

  private TicketListUpdateRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param firstType to use
   * @param secondType to use
   * @param firstId group-id of first
   * @param secondId subgroup-id of second
   * @param count the number of tickets in this group on the client side
   * @param version the version of this group the client knows
   * @param inquiries true if inquiries should be included
   */
  public TicketListUpdateRequestData( int firstType, int secondType, String firstId, String secondId, int count,
                                      int version, boolean inquiries )
  {
    // The constructor takes both types before both ids, so its argument order is firstType,
    // secondType, firstId, secondId.
    this.firstType = firstType;
    this.secondType = secondType;
    this.firstId = firstId;
    this.secondId = secondId;
    this.count = count;
    this.version = version;
    this.inquiries = inquiries;
  }

  /**
   * @return the first ID
   */
  public String getFirstId()
  {
    return firstId;
  }

  /**
   * @return the first type
   */
  public int getFirstType()
  {
    return firstType;
  }

  /**
   * @return the second ID
   */
  public String getSecondId()
  {
    return secondId;
  }

  /**
   * @return the second type
   */
  public int getSecondType()
  {
    return secondType;
  }

  /**
   * @return the count of tickets in this group on the client side
   */
  public int getCount()
  {
    return count;
  }

  /**
   * @return the version of this group the client knows
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * @return the inquiries
   */
  public boolean isInquiries()
  {
    return inquiries;
  }
}

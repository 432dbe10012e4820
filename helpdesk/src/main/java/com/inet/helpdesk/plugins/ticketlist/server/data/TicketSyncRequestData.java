package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Sorting;

@JsonData
public class TicketSyncRequestData
{

  private Sorting sorting;

  /**
   * These defaults apply only to objects built by the parser when the JSON leaves the value out.
   * The full constructor overwrites all of them.
   */
  private int numberOfTickets = 100;

  private int firstGroupType = 1;

  private int secondGroupType = 5;

  private String firstGroupTypeId;

  private String secondGroupTypeId;

  /**
   * Paired with knownTicketVersions by position, so both arrays need the same length and order.
   */
  private int[] knownTicketIDs;

  private int[] knownTicketVersions;

  private int[] groupIds;

  private String searchQuery;

  /**
   * searchId is 0 when omitted. restartSearch defaults to false, so the search continues unless
   * the client asks to restart it.
   */
  private int searchId;

  private boolean restartSearch;

  /**
   * Constructor for JSON parser
   */
  public TicketSyncRequestData()
  {
    // for json
  }

  /**
   * Constructor for a new TicketSyncRequest
   * 
   * @param sorting the ticket sorting
   * @param numberOfTickets the number of expected tickets
   * @param firstGroupType the first group type
   * @param firstGroupTypeId the type id of the first group
   * @param secondGroupType the second group type
   * @param secondGroupTypeId the type id of the second group
   * @param searchQuery the query parameter
   * @param searchId the id of the active search
   * @param restartSearch whether the search must be started from the beginning
   * @param knownTicketIDs the ticket ids which are already known
   * @param knownTicketVersions the ticket version which are already known
   * @param groupIds the group ids which are expected
   */
  public TicketSyncRequestData( Sorting sorting, int numberOfTickets, int firstGroupType, String firstGroupTypeId,
                                int secondGroupType, String secondGroupTypeId, String searchQuery, int searchId,
                                boolean restartSearch, int[] knownTicketIDs, int[] knownTicketVersions, int[] groupIds )
  {
    // The parameter order differs from the field order. Each group type comes before its id, and
    // searchQuery comes before the arrays. Several parameters are int, so swapping two of them
    // still compiles. Arrays are stored as given, not copied.
    this.sorting = sorting;
    this.numberOfTickets = numberOfTickets;
    this.firstGroupType = firstGroupType;
    this.firstGroupTypeId = firstGroupTypeId;
    this.secondGroupType = secondGroupType;
    this.secondGroupTypeId = secondGroupTypeId;
    this.searchQuery = searchQuery;
    this.searchId = searchId;
    this.restartSearch = restartSearch;
    this.knownTicketIDs = knownTicketIDs;
    this.knownTicketVersions = knownTicketVersions;
    this.groupIds = groupIds;
  }

  /**
   * @return {@link #sorting}
   */
  public Sorting getSorting()
  {
    return sorting;
  }

  /**
   * Returns the number of expected tickets
   * 
   * @return the number of tickets, the view can support initially
   */
  public int getNumberOfTickets()
  {
    return numberOfTickets;
  }

  /**
   * @return first groupId (for the first group for the group by mode)
   */
  public String getFirstGroupTypeId()
  {
    return firstGroupTypeId;
  }

  /**
   * @return second groupId (for the second group for the group by mode)
   */
  public String getSecondGroupTypeId()
  {
    return secondGroupTypeId;
  }

  /**
   * @return the searchQuery
   */
  public String getSearchQuery()
  {
    return searchQuery;
  }

  /**
   * @return the searchId
   */
  public int getSearchId()
  {
    return searchId;
  }

  /**
   * Returns the restart search flag
   * 
   * @return true if the search must be started from the beginning
   */
  public boolean isRestartSearch()
  {
    return restartSearch;
  }

  /**
   * @return the firstGroupType
   */
  public int getFirstGroupType()
  {
    return firstGroupType;
  }

  /**
   * @return the secondGroupType
   */
  public int getSecondGroupType()
  {
    return secondGroupType;
  }

  /**
   * Returns the ids of the tickets which are already known by the client
   * 
   * @return the knownTicketIDs
   */
  public int[] getKnownTicketIDs()
  {
    return knownTicketIDs;
  }

  /**
   * Returns the version of ticket which are already known by the client
   * 
   * @return the versions
   */
  public int[] getKnownTicketVersions()
  {
    return knownTicketVersions;
  }

  /**
   * Returns the ids of the groups which are know by the client with valid data
   * 
   * @return the groupIds
   */
  public int[] getGroupIds()
  {
    return groupIds;
  }

}

package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.Sorting;

/**
 * Requst data for ticket sync.
 * This ticket sync request just fetches all needed data and sends it to the client.
 */
public class TicketSyncRequestData extends AbstractRequestData
{
    /**
     * The sorting has no default, so it is null unless the client sends one or the full
     * constructor sets it.
     */
    private Sorting sorting;

    /**
     * These defaults, and those of the two group types below, apply when the client leaves the
     * field out, because the no-arg constructor is run and keeps these initializers.
     */
    private int     numberOfTickets = 100;

    private int     firstGroupType  = 1;

    private int     secondGroupType = 5;

    private String  firstGroupTypeId;

    private String  secondGroupTypeId;

    /**
     * Paired by index with knownTicketVersions, e.g. ids {7, 9} with versions {3, 4}; neither
     * constructor checks that the two lengths match.
     */
    private int[]   knownTicketIDs;

    private int[]   knownTicketVersions;

    private String  searchQuery;

    private int     searchId;

    /**
     * restartSearch comes from the caller, while newSearch below has no constructor parameter.
     */
    private boolean restartSearch;

    /**
     * No constructor or setter here assigns this flag, so it stays false unless deserialization
     * sets it.
     */
    private boolean newSearch;

    /**
     * Create an empty request data.
     */
    public TicketSyncRequestData()
    {
        // used for gson
    }

    /**
     * Creats a new request.
     * @param sorting the result sorting
     * @param numberOfTickets max number of results
     * @param firstGroupType the first grouping type
     * @param firstGroupTypeId the first group value (e.g. a status id)
     * @param secondGroupType the second type
     * @param secondGroupTypeId the second group value
     * @param searchQuery the search querry
     * @param searchID the subscribed search id
     * @param restartSearch flag to start a new search
     * @param knownTicketIDs an array of all knwon client tickets
     * @param knownTicketVersions an array of all known tickt versions, same size as #knownTicketIDs
     */
    public TicketSyncRequestData( Sorting sorting,
                                  int numberOfTickets,
                                  int firstGroupType,
                                  String firstGroupTypeId,
                                  int secondGroupType,
                                  String secondGroupTypeId,
                                  String searchQuery,
                                  int searchID,
                                  boolean restartSearch,
                                  int[] knownTicketIDs,
                                  int[] knownTicketVersions )
    {
        this.sorting = sorting;
        // The full constructor replaces every default, so passing 0 here overrides the default of
        // 100.
        this.numberOfTickets = numberOfTickets;
        this.firstGroupType = firstGroupType;
        this.firstGroupTypeId = firstGroupTypeId;
        this.secondGroupType = secondGroupType;
        this.secondGroupTypeId = secondGroupTypeId;
        this.searchQuery = searchQuery;
        this.searchId = searchID;
        this.restartSearch = restartSearch;
        // Both arrays are kept by reference rather than copied, so later changes by the caller
        // show up in this request.
        this.knownTicketIDs = knownTicketIDs;
        this.knownTicketVersions = knownTicketVersions;
    }

    /**
     * @return the sorting
     */
    public Sorting getSorting()
    {
        return sorting;
    }

    /**
     * @return the numberOfTickets
     */
    public int getNumberOfTickets()
    {
        return numberOfTickets;
    }

    /**
     * @return the firstGroupTypeId
     */
    public String getFirstGroupTypeId()
    {
        return firstGroupTypeId;
    }

    /**
     * @return the secondGroupTypeId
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
     * @return the restartSearch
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
     * @return the knownTicketIDs
     */
    public int[] getKnownTicketIDs()
    {
        return knownTicketIDs;
    }

    /**
     * @return the knownTicketVersions
     */
    public int[] getKnownTicketVersions()
    {
        return knownTicketVersions;
    }

    /**
     * Get if we create a new search.
     * @return <code>true</code>if new search has started
     */
    public boolean isNewSearch()
    {
        return newSearch;
    }

}

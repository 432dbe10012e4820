package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;
import java.util.Date;

/**
 * Abstract layer for maintenance operations.
 * <br>
 * Split from {@link ServerDataConnector} to avoid instability of the api.
 *
 */
public interface MaintenanceConnector {
    /**
     * Reindexes all data, including the fulltext index
     */
    void triggerIndexer();

    /**
     * get a object containing informations about the indexer status
     * 
     * @return the indexer status
     */
    IndexerStatus getIndexerStatus();

    /**
     * find all tickets marked as deleted and return informations about them
     * 
     * @return a object containing informations about all tickets to delete
     * @throws ServerDataException
     */
    TicketsToDelete findAllTicketsMarkedAsDeleted() throws ServerDataException;

    /**
     * delete all tickets marked as delete
     * 
     * @throws ServerDataException
     */
    void deleteAllTicketsMarkedAsDeleted() throws ServerDataException;

    /**
     * find all tickets older than the threshold date and return informations about them
     * 
     * @param threshold the tickets older or on this date which have no deadline in the future
     * @return a object containing informations about all tickets to delete
     * @throws ServerDataException
     */
    TicketsToDelete findTicketsByDate( Date threshold ) throws ServerDataException;

    /**
     * deletes all tickets older than the given threshold date
     * 
     * @param threshold the tickets older or on this date want to deleted
     * @throws ServerDataException
     */
    void deleteTicketsByDate( Date threshold ) throws ServerDataException;

    /**
     * find all tickets in a given range of tickets and return infirmations about them
     * 
     * @param start
     * @param end
     * @return a object containing informations about all tickets to delete
     * @throws ServerDataException
     */
    TicketsToDelete findTicketsById( int start, int end ) throws ServerDataException;

    /**
     * delete all tickets in a given range of ticket ids
     * 
     * @param start
     * @param end
     * @throws ServerDataException
     */
    void deleteTicketsById( int start, int end ) throws ServerDataException;

    /**
     * find all users that are unrelated to tickets, groups etc. and return a object containing informations about them
     * 
     * @return a object containing informations about all users to delete
     * @throws ServerDataException
     */
    EntriesToDelete<User> findUnrelatedUsers() throws ServerDataException;

    /**
     * delete all users that are unrelated to tickets, groups etc.
     * 
     * @throws ServerDataException
     */
    void deleteUnrelatedUsers() throws ServerDataException;

    /**
     * find all users with the provided related fieldname that are unrelated to tickets, groups etc. and return a object
     * containing informations about them
     * 
     * @param fieldName the field name where to find the user id (e.g. "supporterid" or "anwenderid")
     * @return a object containing informations about all users to delete
     * @throws ServerDataException
     */
    EntriesToDelete<User> findUnrelatedUsers( String fieldName ) throws ServerDataException;

    /**
     * delete all users with the provided related fieldname that are unrelated to tickets, groups etc.
     * 
     * @param fieldName the field name where to find the user id (e.g. "supporterid" or "anwenderid")
     * @throws ServerDataException
     */
    void deleteUnrelatedUsers( String fieldName ) throws ServerDataException;

    /**
     * Result of a find call: a total count plus a list of entries. The count is stored
     * independently of the list size, and nothing here ties them together. JSONIZABLE is a type
     * parameter.
     */
    class EntriesToDelete<JSONIZABLE>
    {
        /**
         * Every constructor overwrites these initializers. Passing null for the list stores null
         * instead of keeping the empty list.
         */
        private int foundEntriesCount = 0;

        private boolean foundMore;

        private ArrayList<JSONIZABLE> exemplaryEntries = new ArrayList<>();

        /**
         * foundMore stays false with this constructor.
         */
        public EntriesToDelete( int foundEntriesCount, ArrayList<JSONIZABLE> exemplaryEntries )
        {
            this.foundEntriesCount = foundEntriesCount;
            this.exemplaryEntries = exemplaryEntries;
        }

        public EntriesToDelete( int foundEntriesCount, boolean foundMore, ArrayList<JSONIZABLE> exemplaryEntries )
        {
            this.foundEntriesCount = foundEntriesCount;
            this.foundMore = foundMore;
            this.exemplaryEntries = exemplaryEntries;
        }

        public int getFoundEntriesCount()
        {
            return foundEntriesCount;
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this object.
         */
        public ArrayList<JSONIZABLE> getExemplaryEntries()
        {
            return exemplaryEntries;
        }

        public boolean isFoundMore()
        {
            return foundMore;
        }
    }

    /**
     * Same pattern for tickets, with bundled tickets counted separately from foundTicketsCount.
     * The list is stored and returned as given, and a null list is kept as null.
     */
    class TicketsToDelete
    {
        private int foundTicketsCount = 0;

        private int foundBundledTicketsCount = 0;

        private ArrayList<Ticket> exemplaryTickets = new ArrayList<>();

        public TicketsToDelete( int foundTicketsCount, int foundBundledTicketsCount, ArrayList<Ticket> exemplaryTickets )
        {
            this.foundTicketsCount = foundTicketsCount;
            this.foundBundledTicketsCount = foundBundledTicketsCount;
            this.exemplaryTickets = exemplaryTickets;
        }

        public int getFoundTicketsCount()
        {
            return foundTicketsCount;
        }

        public int getFoundBundledTicketsCount()
        {
            return foundBundledTicketsCount;
        }

        public ArrayList<Ticket> getExemplaryTickets()
        {
            return exemplaryTickets;
        }
    }

    /**
     * find all locations unrelated to a ticket, user or device and return informations about them
     *
     * @return a object containing informations about all locations to delete
     * @throws ServerDataException
     */
    EntriesToDelete<Entry> findUnrelatedLocations() throws ServerDataException;

    /**
     * delete all locations with the provided Ids unrelated to a ticket, user or device
     *
     * @param locationIds location Ids to delete
     * @throws ServerDataException
     */
    void deleteUnrelatedLocations( ArrayList<String> locationIds ) throws ServerDataException;

}

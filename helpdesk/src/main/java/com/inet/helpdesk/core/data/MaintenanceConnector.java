package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.id.GUID;
import com.inet.search.index.IndexerStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Maintenance operations. Each find method previews, with the same criteria, what its delete
 * counterpart removes, so change both together.
 */
public interface MaintenanceConnector
{

    /**
     * The count of entries within deletable objects, that are returned on retrieving the deletable entries.
     * {@link MaintenanceConnector.EntriesToDelete#getExemplaryEntries()} returns those entries.
     */
    public static final int SELECTED_EXEMPLARY_ENTRIES_LIMIT = 6;

    /**
     * Starts the {@link #getIndexerStatus() indexer}. All new and updated tickets are transmitted to the indexer and
     * indexed after tickets of this type have been added or edited. This method allows the indexer to be restart
     * manually.
     */
    void triggerIndexer();

    /**
     * Returns information about the state and last events of the indexer
     *
     * @return {@link IndexerStatus}
     */
    IndexerStatus getIndexerStatus();

    /**
     * Returns information about the state and last events of the REA step indexer.
     *
     * @return {@link IndexerStatus}
     */
    IndexerStatus getReaStepIndexerStatus();

    /**
     * Returns all tickets that are marked as deleted.
     */
    TicketsToDelete findAllTicketsMarkedAsDeleted() throws ServerDataException;

    /**
     * Deletes all tickets that are marked as deleted.
     */
    void deleteAllTicketsMarkedAsDeleted() throws ServerDataException;

    /**
     * Returns all tickets that are created at a date before the date entered and that are closed at a date before that
     * date ({@link BundleProcessingDoneEvent}).
     * 
     * @param date threshold to determine tickets which are to be deleted.
     */
    TicketsToDelete findTicketsByDate( Date date ) throws ServerDataException;

    /**
     * Deletes all tickets that are created at a date before the date entered and that are closed at a date before this
     * date ({@link BundleProcessingDoneEvent}).
     * 
     * @param date threshold to determine tickets which are to be deleted.
     */
    void deleteTicketsByDate( Date date ) throws ServerDataException;

    /**
     * Returns tickets in the given id range.
     * 
     * @param bundleIdFrom starting Ticket id of the range.
     * @param bundleIdTo ending Ticket id of the range.
     * @return tickets to delete.
     */
    TicketsToDelete findTicketsById( int bundleIdFrom, int bundleIdTo ) throws ServerDataException;

    /**
     * Deletes the tickets from the id range.
     * 
     * @param bundleIdFrom starting Ticket id of the range.
     * @param bundleIdTo ending Ticket id of the range.
     */
    void deleteTicketsById( int bundleIdFrom, int bundleIdTo ) throws ServerDataException;

    /**
     * Returns all users, that are not related to any objects and that are not a master user.<br>
     * A user is related, if the upn identifies a {@link User#id} of a {@link Ticket} or if the {@link User#getID() id}
     * identifies a field of the type {@link FieldTypeConstants#FIELDTYPE_USER} or
     * {@link FieldTypeConstants#FIELDTYPE_ITEMLIST_USER} within a {@link Ticket} with the corresponding
     * {@link TicketDataVO#PROPERTY_VALUE}
     */
    EntriesToDelete<UnrelatedUser> findUnrelatedUsers() throws ServerDataException;

    /**
     * Deletes all users, that are not related to any objects and that are not a master user.<br>
     * A user is related, if the upn identifies a {@link User#id} of a {@link Ticket} or if the {@link User#getID() id}
     * identifies a field of the type {@link FieldTypeConstants#FIELDTYPE_USER} or
     * {@link FieldTypeConstants#FIELDTYPE_ITEMLIST_USER} within a {@link Ticket} with the corresponding
     * {@link TicketDataVO#PROPERTY_VALUE}
     */
    void deleteUnrelatedUsers() throws ServerDataException;

    /**
     * Deletes all deactivated users.
     */
    void deleteDeactivatedUsers() throws ServerDataException;

    /**
     * Returns all users as {@link EntriesToDelete}, which contain the search filter, that are not related to any
     * objects and that are not a master user.<br>
     * A user is related, if the upn identifies a {@link User#id} of a {@link Ticket} or if the {@link User#getID() id}
     * identifies a field of the type {@link FieldTypeConstants#FIELDTYPE_USER} or
     * {@link FieldTypeConstants#FIELDTYPE_ITEMLIST_USER} within a {@link Ticket} with the corresponding
     * {@link TicketDataVO#PROPERTY_VALUE}
     *
     * @param filter the filter search within the ordered field.
     */
    EntriesToDelete<UnrelatedUser> findUnrelatedUsers( String filter ) throws ServerDataException;

    /**
     * Deletes users, that are not related to any objects and that are not a master user and the upn of the user
     * contains the filter.<br>
     * A user is related, if the upn identifies a {@link User#id} of a {@link Ticket} or if the {@link User#getID() id}
     * identifies a field of the type {@link FieldTypeConstants#FIELDTYPE_USER} or
     * {@link FieldTypeConstants#FIELDTYPE_ITEMLIST_USER} within a {@link Ticket} with the corresponding
     * {@link TicketDataVO#PROPERTY_VALUE}
     * 
     * @param filter the filter search within the ordered field.
     */
    void deleteUnrelatedUsers( String filter ) throws ServerDataException;

    /**
     * Returns all locations, that are not related to any objects. The unrelated locations are returned by their id. If
     * an id is not defined on a location, the index of that location is used.
     */
    List<Integer> findUnrelatedLocations() throws ServerDataException;

    /**
     * Deletes all locations, that are not related to any objects. The unrelated locations are identified by their id,
     * if the id is not defined on the location, the index of that location in the list was added instead.
     *
     * @param unrelatedLocations list of unrelated locations to delete.
     */
    void deleteUnrelatedLocations( ArrayList<String> unrelatedLocations ) throws ServerDataException;

    /**
     * The object to delete unrelated users. {@link #getUserAccountID()} identifies the user account.
     */
    @JsonData
    public static class UnrelatedUser extends User
    {

        /**
         * Set only by the public constructor. It stays null when the private no-arg constructor is
         * used, until JSON deserialization fills it.
         */
        private GUID userAccountID;

        /**
         * Needed by JSON deserialization. The instance has no userAccountID until the field is
         * filled.
         */
        private UnrelatedUser()
        {
            // for JSON
        }

        public UnrelatedUser( @Nonnull GUID userAccountID )
        {
            this.userAccountID = userAccountID;
        }

        /**
         * Get the account id of the user to delete.
         * 
         * @return the user account id.
         */
        public GUID getUserAccountID()
        {
            return userAccountID;
        }

    }

    /**
     * This container contains entries that can be deleted.
     *
     * @param <JSONIZABLE> the type of the entries
     */
    public static class EntriesToDelete<JSONIZABLE>
    {

        /**
         * Supplied by the caller. Nothing here compares it with the size of exemplaryEntries.
         */
        private int foundEntriesCount = 0;

        /**
         * Defaults to false. The two-argument constructor never sets it, so objects built that way
         * always report isFoundMore() false.
         */
        private boolean foundMore;

        /**
         * Both constructors overwrite this initializer, so passing null leaves the list null.
         */
        private ArrayList<JSONIZABLE> exemplaryEntries = new ArrayList<JSONIZABLE>();

        /**
         * Creates the container for the entries to delete.
         *
         * @param foundEntriesCount the count of the all found objects in database.
         * @param exemplaryEntries a list of objects, that could be handled exemplarily.
         */
        public EntriesToDelete( int foundEntriesCount, ArrayList<JSONIZABLE> exemplaryEntries )
        {
            this.foundEntriesCount = foundEntriesCount;
            // Stores the caller's list by reference; later changes to that list show through
            // getExemplaryEntries().
            this.exemplaryEntries = exemplaryEntries;
        }

        /**
         * Creates the container for the entries to delete.
         *
         * @param foundEntriesCount the count of the all found objects in database.
         * @param foundMore true if more entries were found than contained in the exemplary entries.
         * @param exemplaryEntries a list of exemplary objects, that could be handled exemplarily.
         */
        public EntriesToDelete( int foundEntriesCount, boolean foundMore, ArrayList<JSONIZABLE> exemplaryEntries )
        {
            this.foundEntriesCount = foundEntriesCount;
            this.foundMore = foundMore;
            this.exemplaryEntries = exemplaryEntries;
        }

        /**
         * Gets the count of entries to delete.
         * 
         * @return the count of entries to delete.
         */
        public int getFoundEntriesCount()
        {
            return foundEntriesCount;
        }

        /**
         * Gets a list containing the exemplary found entries to delete.
         * 
         * @return exemplary found entries to delete.
         */
        public ArrayList<JSONIZABLE> getExemplaryEntries()
        {
            // Returns the stored list itself, not a copy. Changing it changes this container.
            return exemplaryEntries;
        }

        /**
         * Returns true if there are more entries found than send within {@link #getExemplaryEntries()}.
         * 
         * @return if are more entries available.
         */
        public boolean isFoundMore()
        {
            // Reports only what the constructor received. For example, 10 found entries with 6
            // exemplary ones (SELECTED_EXEMPLARY_ENTRIES_LIMIT) report true only if true was
            // passed in.
            return foundMore;
        }

    }

    /**
     * Container of the entries, the amount of entries that can be deleted and a exemplary list of found tickets.
     */
    public static class TicketsToDelete
    {

        /**
         * The total to delete is foundTicketsCount + foundBundledTicketsCount, e.g. 40 + 5 = 45.
         * The exemplary list may hold fewer entries.
         */
        private int foundTicketsCount = 0;

        private int foundBundledTicketsCount = 0;

        private ArrayList<Ticket> exemplaryTickets = new ArrayList<Ticket>();

        /**
         * Creates the container for the entries to delete.
         * 
         * @param foundTicketsCount the count of the tickets to delete.
         * @param foundBundledTicketsCount the count of the bundled tickets to delete.
         * @param exemplaryTickets a list of the found tickets to delete. The amount can be smaller than
         *            foundTicketsCount + foundBundledTicketsCount.
         */
        public TicketsToDelete( int foundTicketsCount, int foundBundledTicketsCount, ArrayList<Ticket> exemplaryTickets )
        {
            this.foundTicketsCount = foundTicketsCount;
            this.foundBundledTicketsCount = foundBundledTicketsCount;
            // Stored by reference and returned as is by getExemplaryTickets(); both constructor
            // arguments overwrite the field initializers.
            this.exemplaryTickets = exemplaryTickets;
        }

        /**
         * Returns the count of tickets to delete.
         * 
         * @return the count of tickets to delete.
         */
        public int getFoundTicketsCount()
        {
            return foundTicketsCount;
        }

        /**
         * Returns the count of bundled tickets to delete.
         * 
         * @return the count of bundled tickets to delete.
         */
        public int getFoundBundledTicketsCount()
        {
            return foundBundledTicketsCount;
        }

        /**
         * Returns the an exemplary list of tickets to delete.
         * 
         * @return the exemplary list of tickets to delete.
         */
        public ArrayList<Ticket> getExemplaryTickets()
        {
            return exemplaryTickets;
        }

    }
}

package com.inet.helpdesk.core.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager to store relations between Itils. Each Itil can have a connected master.
 */
public interface ItilLinkManager
{

    /**
     * Register an change listener on the link manager. If a new Itil slave is linked to an master the listener will
     * informed. This like if an link is deleted.
     *
     * @param listener the listener to register on the link manager.
     */
    void registerListener( @Nonnull ItilLinkChangeListener listener );

    /**
     * Remove an registered change listener from the link manager.
     *
     * @param listener the listener to remove from the link manager.
     */
    void unregisterListener( @Nonnull ItilLinkChangeListener listener );

    /**
     * Link Itil slaves to an Itil master.
     *
     * @param masterTicketId the Itil master the slaves should be link to.
     * @param slaveTicketIds the ids of the slaves. Existing earlier links will be overwritten.
     * @param masterSummary an summary of the the Itil master.
     * @return the count of links that are linked to the master. Also, links that are unaltered are count.
     */
    int linkItilSlavesToItilMaster( int masterTicketId, @Nonnull Set<Integer> slaveTicketIds,
                                    @Nonnull String masterSummary );

    /**
     * Remove the link from a Itil slave to its Itil master.
     *
     * @param slaveTicketId to remove the link.
     * @return the remaining count of Itil slaves connected to the master of the removed link.
     */
    int removeLinkFromItilSlaveToItilMaster( int slaveTicketId );

    /**
     * Remove all links to an Itil master.
     *
     * @param masterTicketId the master to remove the links.
     * @return the count of linked Itil slaves that is now zero.
     */
    int removeAllLinksToItilMaster( int masterTicketId );

    /**
     * Return the count of Itils that are linked to an itil master.
     *
     * @param masterTicketId the master of the linked Itils.
     * @return count of linked Itils. If an itil master is not existing this method returns 0.
     */
    int getItilLinkCount( int masterTicketId );

    /**
     * Return the Itil masters that have linked slaves.
     *
     * @return the itil master that are linked.
     */
    Set<Integer> getItilMastersLinkedToSlaves();

    /**
     * Returns the Itil slaves that are connected to an Itil master.
     *
     * @param masterID the master of the slaves.
     * @return the slaves connect to the master.
     */
    Set<Integer> getItilSlavesLinkedTo( int masterID );

    /**
     * Returns the Itil master that an Itil slave is connected to.
     *
     * @param slaveId the Itil slave to get the master from.
     * @return the itil master for the given Itil slave.
     */
    @Nullable
    Integer getItilMasterOf( int slaveId );

    /**
     * Listener to get informed, when an Itil is added or removed.
     */
    public interface ItilLinkChangeListener
    {

        /**
         * listener method to inform about new or removed Itil links.
         *
         * @param event information about the new or removed Itil link(s).
         */
        public void dataChanged( ItilLinkChangeEvent event );
    }

    /**
     * Event to describe the changes in a new or removed Itil link.
     */
    public static class ItilLinkChangeEvent
    {

        /**
         * Maps ticket id to the change of its linked count. The map passed in is kept by
         * reference, not copied, so later changes to it show through this event.
         */
        private Map<Integer, ItilCountChange> changedItils;

        public ItilLinkChangeEvent( Map<Integer, ItilCountChange> changedItils )
        {
            // A null map is accepted here, but then both getters throw NullPointerException.
            this.changedItils = changedItils;
        }

        /**
         * Get a list with the changed Itil entries.
         *
         * @return list of the Itil ids that are changed.
         */
        public Set<Integer> getChangedTickets()
        {
            // Read-only view backed by the map's key set. Removing through it throws
            // UnsupportedOperationException, while changes to the underlying map still appear.
            return Collections.unmodifiableSet( changedItils.keySet() );
        }

        /**
         * Get information about the changes an Itil.
         *
         * @param ticketId the Itil that is mentioned in the result object.
         * @return a object that delivers informations about the Itilchanges. Null if there was no change of the given
         *         Itil.
         */
        public ItilCountChange getCountChangeFor( int ticketId )
        {
            // Returns null for a ticket id that is not a key of the map. The int argument is boxed
            // to Integer for the lookup.
            return changedItils.get( ticketId );
        }

    }

    /**
     * Describes a change of the linked Itil count to any Itil.
     */
    public static class ItilCountChange
    {

        /**
         * Plain pair of values. Nothing checks that the counts differ or are non-negative; e.g.
         * old 1 and new 3 simply record a growth of two.
         */
        private int oldCount;

        private int newCount;

        public ItilCountChange( int oldCount, int newCount )
        {
            this.oldCount = oldCount;
            this.newCount = newCount;
        }

        public int getOldCount()
        {
            return oldCount;
        }

        public int getNewCount()
        {
            return newCount;
        }

    }
}

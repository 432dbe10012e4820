package com.inet.helpdesk.data.itil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A cache for storing ITIL links between tickets.
 */

public class ItilLinkCache
{

    /**
     * The key of this map contains the ITIL master ticket ID.
     * The values are the ITIL slave ticket IDs that are linked to this (master) ticket.
     */
    private final Map<Integer, Set<Integer>> masterToSlaveIDs;

    /**
     * The ITIL slave ticket IDs that are linked to a master.
     */
    private final Set<Integer> linkedItilSlaves;


    /**
     * Create a new cache for the ITIL linking.
     */
    public ItilLinkCache()
    {
        // Both structures are changed only while holding the instance lock, so readers never see
        // one updated without the other.
        masterToSlaveIDs = new HashMap<>();
        linkedItilSlaves = new HashSet<>();
    }


    /**
     * Create a link between master to slave.
     *
     * @param masterID the ITIL master
     * @param slaveID the ITIL slave
     */
    public synchronized void addLink( int masterID, int slaveID )
    {
        // Because the values are sets, adding the same link twice stores it once.
        masterToSlaveIDs.computeIfAbsent( masterID,
                                          k -> new HashSet<>() ).add( slaveID );
        linkedItilSlaves.add( slaveID );
    }

    /**
     * Remove the link between master and slave.
     * 
     * @param masterID the ITIL master
     * @param slaveID the ITIL slave
     */
    public synchronized void removeLink( int masterID, int slaveID )
    {
        Set<Integer> slaves = masterToSlaveIDs.get( masterID );
        if( slaves != null )
        {
            slaves.remove( slaveID );
            // Removing the emptied set stops a master without slaves from being counted by
            // getItilLinkCount or returned by getItilMastersLinkedToSlaves.
            if( slaves.isEmpty() )
            {
                masterToSlaveIDs.remove( masterID );
            }
        }
        // The slave id is removed even when the master id had no entry.
        linkedItilSlaves.remove( slaveID );
    }


    /**
     * Remove all links if the ITIL ticket is used as master.
     * 
     * @param masterID the ITIL master
     */
    public synchronized void removeAllLinks( int masterID )
    {
        Set<Integer> slaves = masterToSlaveIDs.get( masterID );
        if( slaves != null )
        {
            // Every slave of this master stops counting as linked, then the master entry itself is
            // dropped.
            linkedItilSlaves.removeAll( slaves );
            masterToSlaveIDs.remove( masterID );
        }
    }

    /**
     * Get the number of ITIL links for the input ticket.
     * <ul>
     * <li>the number of linked slaves - if it is an ITIL master with links to slave tickets
     * <li>1 - if it is a slave linked to a master
     * <li>0 - otherwise
     * </ul>
     *
     * @param ticketID the id of an ITIL ticket
     * @return the number of links
     */
    public synchronized int getItilLinkCount( int ticketID )
    {
        // The master check comes first, so an id that is a master reports its slave count. For
        // example, a master with 3 slaves gives 3, not 1.
        if( masterToSlaveIDs.containsKey( ticketID ) )
        {
            return masterToSlaveIDs.get( ticketID ).size();
        }
        if( linkedItilSlaves.contains( ticketID ) )
        {
            return 1;
        }
        return 0;
    }

    /**
     * Get ITIL slave ticket ids that are linked to the input master.
     *
     * @param ticketID Master ticket id
     * @return a copy of the linked slave ids, empty if there are none
     */
    public synchronized Set<Integer> getItilSlavesLinkedTo( int ticketID )
    {
        Set<Integer> slaveIDs = masterToSlaveIDs.get( ticketID );
        if( slaveIDs == null )
        {
            return Collections.emptySet();
        }
        // Returns a copy so callers can iterate over it without holding the lock. The empty set
        // returned above cannot be modified.
        return new HashSet<>( slaveIDs );
    }

    /**
     * Get ITIL master that are linked to slaves.
     *
     * @return the possible master ITIL tickets
     */
    public synchronized Set<Integer> getItilMastersLinkedToSlaves()
    {
        return new HashSet<>( masterToSlaveIDs.keySet() );
    }

    /**
     * Get ITIL master for the input.
     *
     * @param ticketId A ticket id of an ITIL ticket that can be part of an ITIL group
     * @return the id of the master ticket, or null if the ticket is not linked as slave to a master
     */
    public synchronized @Nullable Integer getItilMasterOf( int ticketId )
    {
        // Scans every master in turn and returns the first one whose slave set contains the id.
        for( Map.Entry<Integer, Set<Integer>> en : masterToSlaveIDs.entrySet() )
        {
            if( en.getValue().contains( ticketId ) )
            {
                return en.getKey();
            }
        }
        return null;
    }
}

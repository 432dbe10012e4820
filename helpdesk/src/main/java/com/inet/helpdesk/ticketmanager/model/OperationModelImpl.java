/*
 * Collects the tickets that one operation touches, whether existing tickets loaded for change or
 * new tickets, and holds a server lock for each existing ticket loaded until the operation is
 * closed. changeExistingTicket returns the entry already registered for a repeated id. Otherwise
 * it takes a lock, reads the ticket with the system reader and wraps it together with this model.
 * createNewTicket wraps new data without locking or lookup. Both lists only grow during the
 * operation. close hands over to releaseAllLocks, and the ID generator given at construction is
 * exposed through getIdGenerator.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.ticketmanager.TicketManipulatorSync;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;
import com.inet.thread.ServerLock;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Class holding all changed tickets for a single operation
 *
 */
public class OperationModelImpl implements TicketOperationModel, Closeable
{
    /**
     * Tickets in the order they were first registered; an existing ticket id appears at most once
     * because changeExistingTicket searches this list before adding.
     */
    private List<OperationChangedTicket> changedTickets = new ArrayList<>();

    /**
     * One lock per distinct existing ticket requested through changeExistingTicket; new tickets
     * add nothing here.
     */
    private List<ServerLock> acquiredLocks = new ArrayList<>();

    private IDGenerator idGenerator;

    public OperationModelImpl( IDGenerator idGenerator )
    {
        this.idGenerator = idGenerator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<OperationChangedTicket> getChangedTickets()
    {
        return Collections.unmodifiableList( changedTickets );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationChangedTicket changeExistingTicket( int ticketId )
    {
        // Linear search by id, so a second request for the same ticket returns the same wrapper
        // and takes no second lock.
        Optional<OperationChangedTicket> first = changedTickets.stream().filter( t -> t.getTicketId() == ticketId )
                .findFirst();
        if( first.isPresent() )
        {
            return first.get();
        }
        // The emptiness check counts new tickets too: only when nothing at all is registered yet
        // is getTicketLock used, otherwise tryTicketLock; their behaviour on contention is defined
        // by TicketManipulatorSync.
        if( changedTickets.isEmpty() )
        {
            acquiredLocks.add( TicketManipulatorSync.getTicketLock( ticketId ) );
        }
        else{
            acquiredLocks.add( TicketManipulatorSync.tryTicketLock( ticketId ) );
        }

        // The lock is stored before the ticket is read, so for an unknown id the lock is still in
        // acquiredLocks and gets closed by close.
        TicketVO vo = TicketManager.getReaderForSystem().getTicket( ticketId );
        if( vo == null )
        {
            throw new IllegalArgumentException( "Ticket does not exist: " + ticketId );
        }
        OperationChangedTicket ticket = OperationChangedTicketImpl.createForTicket( vo, this );
        changedTickets.add( ticket );
        return ticket;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationChangedTicket createNewTicket( MutableTicketData ticketData, MutableTicketAttributes attributes )
    {
        // No lock and no duplicate check, so each call adds a separate entry even for identical
        // data.
        OperationChangedTicket ticket = OperationChangedTicketImpl.createForNewTicket( ticketData, attributes, this);
        changedTickets.add( ticket );
        return ticket;
    }

    /**
     * get the ID generator of this operation
     * 
     * @return the generator
     */
    public IDGenerator getIdGenerator()
    {
        return idGenerator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "ChangedTickets: " + changedTickets.toString();
    }

    /**
     * release all locks acquired via {@link #changeExistingTicket(int)}.
     * This should get called automatically when the operation is finished. 
     */
    public void releaseAllLocks()
    {
        // Each lock is closed in its own try block, so one failing close is only logged and the
        // remaining locks are still released.
        for( ServerLock lock : acquiredLocks )
        {
            try
            {
                lock.close();
            }
            catch( Throwable e )
            {
                HDLogger.warn( e );
            }
        }
    }

    /**
     * Will be called by the ticket operation when the ticket operation is finished.
     * 
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        releaseAllLocks();
    }
}

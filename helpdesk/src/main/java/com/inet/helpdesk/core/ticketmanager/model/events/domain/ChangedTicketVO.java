package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Every instance of this class holds the ID of a ticket and - if applicable - two ticket VOs.
 * If the ticket existed BEFORE, the first ticket VO will be filled.
 * If the ticket existed AFTER the event, the second ticket VO will be filled.
 * At least one of both is filled, and both have the same ID.
 *
 */
public class ChangedTicketVO
{

    private TicketVO oldTicket;
    private TicketVO newTicket;
    private Set<Integer> stepIDs;

    /**
     *
     * @param oldTicket The old ticket state
     * @param newTicket the new ticket state
     * @param stepIDs IDs of affected reaSteps if they exist, an empty set if there are no affected reaSteps, or <code>null</code> if they are unknown
     */
    public ChangedTicketVO( @Nullable TicketVO oldTicket, @Nullable TicketVO newTicket, @Nullable Set<Integer> stepIDs )
    {
        // At least one state is required, because getTicketID reads the ID from whichever state is
        // present.
        if( oldTicket == null && newTicket == null ) {
            throw new IllegalArgumentException( "You must provide at least one TicketVO instance" );
        }
        // When both states are given, their IDs must match, so getTicketID gives the same value
        // whichever VO it reads.
        if( oldTicket != null && newTicket != null && oldTicket.getID() != newTicket.getID() ) {
            String msg = String.format( "IDs of provided tickets must be the same: %d != %d", oldTicket.getID(), newTicket.getID() );
            throw new IllegalArgumentException( msg );
        }
        this.oldTicket = oldTicket;
        this.newTicket = newTicket;
        // Null means the steps are unknown and is kept distinct from an empty set, which means no
        // steps were affected. A non-empty set is copied, so later changes by the caller do not
        // leak in.
        if( stepIDs == null ) {
            this.stepIDs = null;
        } else if( stepIDs.isEmpty() ) {
            this.stepIDs = Collections.emptySet();
        } else {
            this.stepIDs = Collections.unmodifiableSet( new HashSet<>( stepIDs ) );
        }
    }

    /**
     *
     * @return The ID of the ticket
     */
    public int getTicketID()
    {
        // The old state is preferred. The constructor guarantees that one state is non-null and
        // that the IDs are equal.
        return oldTicket != null ? oldTicket.getID() : newTicket.getID();
    }

    /**
     * If the ticket existed before then this field will be filled otherwise this property will return {@code null}
     * @return The ticket VO with the state before, or {@code null} if the ticket did not exist before
     */
    public @Nullable TicketVO getOldTicket()
    {
        return oldTicket;
    }

    /**
     * If the ticket exists after this event then this field will be filled otherwise this property will return {@code null}
     * @return The ticket VO with the state after, otherwise {@code null}
     */
    public @Nullable TicketVO getNewTicket()
    {
        return newTicket;
    }

    /**
     *
     * @return reaSteps IDs, or empty set if there are no changed reaSteps, or {@code null} if the changed reaSteps are unknown
     */
    public @Nullable Set<Integer> getReaStepIDs()
    {
        return stepIDs;
    }

    /**
     * Creates a simple text output of the event. The output is only for debug purposes.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( ( "ChangedTicket: " + getTicketID() ) );
        // This checks every attribute and field the plugin managers know of, not only those
        // included in the VOs. Only the differing ones are printed.
        for( TicketAttribute attr : ServerPluginManager.getInstance().get( TicketAttribute.class ) ) {
            appendIfDiff( attr, sb );
        }
        for( TicketField<?> attr : DynamicExtensionManager.getInstance().get( TicketField.class ) ) {
            appendIfDiff( attr, sb );
        }
        return sb.toString();
    }

    private <T> void appendIfDiff( Field<T> attr, StringBuilder sb )
    {
        // a missing old or new state counts as null values
        T left = oldTicket == null ? null : oldTicket.getFieldOrAttributeValue( attr );
        T right = newTicket == null ? null : newTicket.getFieldOrAttributeValue( attr );
        // Each difference adds a line "key:old -> new". For a newly created ticket, the old side
        // prints as null, e.g. "key:null -> 5".
        if( !Objects.equals( left, right ) ) {
            sb.append( '\n' ).append( attr.getKey() ).append( ':' ).append( left ).append( " -> " ).append( right );
        }
    }
}

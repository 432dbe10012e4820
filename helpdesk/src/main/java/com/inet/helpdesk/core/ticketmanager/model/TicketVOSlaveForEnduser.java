/*
 * Presents a slave ticket and its master as one read-only ticket view for an end user. Each
 * attribute or field lookup asks that attribute or field which of the two tickets to read from,
 * via getValueSourceForSlaveTicketForEnduser, and delegates to it. The included attribute and
 * field sets are the union of both tickets, filtered to those that the chosen source actually
 * holds. The ID always comes from the slave ticket, and equality depends on the pair of tickets.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.HashSet;
import java.util.Set;

/**
 * VO for a slave ticket for an enduser. Each attribute and field value is read from the source (master or slave)
 * returned by {@code getValueSourceForSlaveTicketForEnduser(master, ticket)} of the attribute or field.
 */
public class TicketVOSlaveForEnduser extends TicketVO {

    private final TicketVOSingle ticket;
    private final TicketVOSingle master;

    /**
     * Both tickets are required, so every delegating method below can call into master and ticket
     * without null checks.
     */
    private TicketVOSlaveForEnduser( TicketVOSingle ticket, TicketVOSingle master ) {
        if (ticket == null) {
            throw new IllegalArgumentException( "ticket must not be null" );
        }
        if (master == null) {
            throw new IllegalArgumentException( "master must not be null" );
        }
        this.ticket = ticket;
        this.master = master;
    }

    public static TicketVOSlaveForEnduser create( TicketVOSingle ticket, TicketVOSingle master ) {
        return new TicketVOSlaveForEnduser( ticket, master );
    }

    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute ) {
        // The source is chosen again on every call, with master passed first and the slave second,
        // so the same attribute may resolve to different tickets for different pairs.
        return attribute.getValueSourceForSlaveTicketForEnduser( master, ticket ).getAttribute( attribute );
    }

    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute ) {
        return attribute.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasAttributeKey( attribute );
    }

    @Override
    public Set<TicketAttribute<Object>> getIncludedAttributes() {
        // The HashSet merges attributes that both tickets include.
        Set<TicketAttribute<Object>> attributes = new HashSet<>();
        attributes.addAll( master.getIncludedAttributes() );
        attributes.addAll( ticket.getIncludedAttributes() );
        // Only keys that the chosen source holds survive. For example, an attribute included only
        // by the master whose source is the slave is dropped, because the slave lacks its key.
        attributes.removeIf( att -> !att.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasAttributeKey( att ) );
        return attributes;
    }

    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> field ) {
        return field.getValueSourceForSlaveTicketForEnduser( master, ticket ).getValue( field );
    }

    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> field ) {
        return field.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasFieldKey( field );
    }

    @Override
    public Set<TicketField<Object>> getIncludedFields() {
        Set<TicketField<Object>> fields = new HashSet<>();
        fields.addAll( master.getIncludedFields() );
        fields.addAll( ticket.getIncludedFields() );
        // Same filtering as for attributes: a field survives only if the ticket it is read from
        // holds its key.
        fields.removeIf( f -> !f.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasFieldKey( f ) );
        return fields;
    }

    @Override
    public int getID() {
        // The view takes the slave's ID, never the master's.
        return ticket.getID();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash combines the master first and then the slave, with multiplier 31, matching the
        // pairwise check in equals.
        result = prime * result + ( ( master == null ) ? 0 : master.hashCode() );
        result = prime * result + ( ( ticket == null ) ? 0 : ticket.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        // Two views are equal only when they are of the same class and both their masters and
        // their slaves are equal.
        TicketVOSlaveForEnduser other = (TicketVOSlaveForEnduser)obj;
        if (master == null) {
            if (other.master != null)
                return false;
        } else if (!master.equals( other.master ))
            return false;
        if (ticket == null) {
            if (other.ticket != null)
                return false;
        } else if (!ticket.equals( other.ticket ))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Slave ticket for enduser:" + ticket.getID() + "\n Slave=" + ticket.toString() + " \nmaster=" + master.toString();
    }
}

/*
 * Defines the ticket field that holds the set of linked entry ids, keyed "ticketlinks", with an
 * empty set as the default. Values are copied into a fresh HashSet, so changes to the copy leave
 * the source untouched. The text form joins the ids with commas. Changes never produce a history
 * step, and the field has no label. Slave tickets keep their own links.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The field that contains the IDs of all entries that are linked with the ticket
 */
public class TicketFieldLinks extends TicketField<Set<Integer>>
{

    /**
     * Creates a new {@link TicketFieldLinks} instance.
     */
    public TicketFieldLinks()
    {
        // The shared empty-set default cannot be modified, which is one reason copyValue builds a
        // new HashSet.
        super( "ticketlinks", Collections.emptySet() );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // The links are taken from the slave ticket itself.
        return slave;
    }

    @Override
    public String valueToString( Set<Integer> fieldValue )
    {
        // An empty set gives "". Otherwise the ids are joined with commas: {3, 7} gives "3,7", in
        // the set's iteration order.
        if(fieldValue.size() == 0)
        {
            return "";
        }
        return fieldValue.stream().map( id -> String.valueOf(id)).collect( Collectors.joining( "," ) );
    }

    @Override
    public Set<Integer> copyValue( Set<Integer> value )
    {
        // Callers get a mutable copy, so adding ids to it does not change the stored set.
        return new HashSet<>( value );
    }

    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( Set<Integer> oldFieldValue,
                                                               Set<Integer> newFieldValue,
                                                               MutableReaStepData additionalReaStepData,
                                                               OperationChangedTicket ticket )
    {
        // no ticket reastep for links
        return null;
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        // An action id is still defined even though createStringFieldChangeReaStep always returns
        // null.
        return -35;
    }

    @Override
    public String getLabel()
    {
        // A null label means the field has no display name of its own.
        return null;
    }
}

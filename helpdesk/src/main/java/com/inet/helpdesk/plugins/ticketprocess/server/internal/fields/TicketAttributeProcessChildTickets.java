/*
 * Ticket attribute under the key process.parallelticketids holding a map from GUID to Integer,
 * given an empty map at construction and read from the master ticket for end-user views of a slave
 * ticket. Its one shared static search tag, process.hasChild, rates a ticket 1 or 0 from its
 * process and main ticket attributes, not from this map.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The process child tickets.
 */
public class TicketAttributeProcessChildTickets extends TicketAttribute<Map<GUID, Integer>>
{

    public static final String TAG_HAS_CHILD_TICKETS_KEY = "process.hasChild";

    /**
     * Single static instance handed out by getPluggableSearchTag, so every caller gets the same
     * tag.
     */
    private final static Searchtag tag = new Searchtag();

    public TicketAttributeProcessChildTickets()
    {
        super( "process.parallelticketids", Collections.emptyMap() );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    /**
     * Get the SearchTag for this TicketAttribute.
     *
     * @return the SearchTag
     */
    public static Searchtag getPluggableSearchTag()
    {
        return tag;
    }

    @Override
    public Map<GUID, Integer> copyValue( Map<GUID, Integer> value )
    {
        // Copies into a new HashMap so edits on the copy leave the stored map untouched; null
        // stays null.
        return value == null ? null : new HashMap<>( value );
    }

    /**
     * This is the SearchTag for this TicketAttribute.
     */
    public static class Searchtag extends PluggableTicketSearchTag<Integer>
    {
        public static final Integer FALSE = 0;

        public static final Integer TRUE = 1;

        /**
         * Creates a new SearchTag.
         */
        public Searchtag()
        {
            super( new SearchTag( TAG_HAS_CHILD_TICKETS_KEY, SearchDataType.Integer, false, 100 ) );
        }

        @Override
        public Integer getValue( TicketVO ticket )
        {
            if( ticket != null )
            {
                TicketProcess process = ticket.getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS );
                // TRUE only when the ticket has a process, carries no main ticket id and the
                // process lists at least one parallel ticket; a child ticket, which carries a main
                // ticket id, is always FALSE.
                return process != null && ticket.getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET ) == null
                        && !process.getParallelTickets().isEmpty() ? TRUE : FALSE;
            }
            return FALSE;
        }

        @Override
        public Integer getValue( int ticketID )
        {
            // Lookup by ticket id alone is not supported; only the TicketVO overload gives a
            // value.
            throw new UnsupportedOperationException();
        }

    }
}

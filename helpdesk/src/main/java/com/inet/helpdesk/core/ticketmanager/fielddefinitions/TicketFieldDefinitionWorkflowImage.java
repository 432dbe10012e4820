/*
 * Column definition that shows whether a ticket is part of a workflow and, if so, whether it is
 * the main ticket or a sub-ticket. A private helper maps each ticket to the key "wfmain", "wfsub"
 * or null. Icon lookup, grouping and comparison all work from that key, while the display text
 * uses localized messages for the same two cases. A ticket without a workflow ID gets no text, no
 * icon, and falls into the unset group.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;

public class TicketFieldDefinitionWorkflowImage extends TicketFieldDefinition
{
    /**
     * @param prio priority
     */
    public TicketFieldDefinitionWorkflowImage( int prio)
    {
        super( FIELD_GROUPING.TICKET,
                Tickets.ATTRIBUTE_WORKFLOW_ID + ".icon",
                false,
                true,
                prio);


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getColumnIcon(Integer iconSize) {
        // Picks the image by size: 16 or less gets the base image, 17 to 32 the double-resolution
        // one, and anything larger the triple. iconSize must not be null, because it is unboxed
        // for the comparison.
        if (iconSize <= 16) {
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_workflow_16.png");
        }
        if (iconSize <= 32) {
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_workflow_16@2x.png");
        }
        return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_workflow_16@3x.png");
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The sub-ticket check only runs once a workflow ID exists; a ticket outside any workflow
        // returns null rather than empty text.
        if (ticket.getWorkflowID() != null) {
            if (ticket.isSubTicketInWorkflow()) {
                return Tickets.MSG.getMsg( "field.workflowid.sub" );
            } else {
                return Tickets.MSG.getMsg( "field.workflowid.main" );
            }
        } else {
            return null;
        }
    }

    /**
     * Must stay in step with the literal keys tested in getIconForValue and in the sort-group
     * lambda, since those methods match on these exact strings.
     */
    private String getWFKey( TicketVO ticket ) {
        if (ticket.getWorkflowID() != null) {
            if (ticket.isSubTicketInWorkflow()) {
                return "wfsub";
            } else {
                return "wfmain";
            }
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        return getWFKey(ticket);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // A null or empty key, which is what tickets without a workflow produce, yields no icon.
        // The size argument is ignored, and any unrecognized key also yields null.
        if (StringFunctions.isEmpty( valueAsString )) {
            return null;
        }
        if ("wfmain".equals(valueAsString)) {
            return getClass().getResource("/com/inet/helpdesk/images/workflow_main.png");
        } else if ("wfsub".equals( valueAsString )) {
            return getClass().getResource("/com/inet/helpdesk/images/workflow_sub.png");
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Groups are keyed by the overridden getSortGroupKey below. It turns a null key into "",
        // so tickets without a workflow reach the empty-key branch.
        return new ByIDSortGroupInformation( Tickets.ATTRIBUTE_WORKFLOW_ID.getKey(), sortGroupKey -> {
            // An empty key maps to the localized unset label. Any other key stays as the group's
            // value, and only the two known keys get localized display names.
            if (StringFunctions.isEmpty(sortGroupKey)) {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            } else {
                String displayName = sortGroupKey;
                if ("wfmain".equals(sortGroupKey)) {
                    displayName = Tickets.MSG.getMsg( "field.workflowid.main" );
                } else if ("wfsub".equals( sortGroupKey )) {
                    displayName = Tickets.MSG.getMsg( "field.workflowid.sub" );
                }
                return new SortGroup( displayName, true, sortGroupKey );
            }
        } )
        {
            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
                String wfKey = TicketFieldDefinitionWorkflowImage.this.getWFKey(ticket);
                return wfKey == null ? "" : wfKey;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparator<TicketVO> getComparator() {
       Comparator<String> nullsLast = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
       // The arguments are swapped, so the order is descending: for t1 = "wfsub" and t2 =
       // "wfmain", the call compares "wfmain" with "wfsub", which is negative, so the sub-ticket
       // sorts first. Because nullsLast acts on the swapped pair, tickets without a workflow come
       // before both.
       return (t1, t2) -> nullsLast.compare(getWFKey(t2),getWFKey(t1));
    }
}

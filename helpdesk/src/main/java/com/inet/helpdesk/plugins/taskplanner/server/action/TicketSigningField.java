/*
 * Task planner field with the fixed type tag TICKETSIGNING; callers supply only its id.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;

@JsonData
public class TicketSigningField extends Field
{

    public TicketSigningField( String id )
    {
        super( "TICKETSIGNING", id, null );
    }

}

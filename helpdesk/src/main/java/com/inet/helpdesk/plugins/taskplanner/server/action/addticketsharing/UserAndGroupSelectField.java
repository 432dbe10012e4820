package com.inet.helpdesk.plugins.taskplanner.server.action.addticketsharing;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Field for selecting users and groups for ticket sharing.
 * The field value is a JSON string containing a map of type to a list of GUIDs.
 */
@JsonData
public class UserAndGroupSelectField extends Field
{

    /**
     * Creates a new instance.
     *
     * @param id the field identifier
     */
    public UserAndGroupSelectField( String id )
    {
        // Type "SHARINGUSERANDGROUPSELECT". The factory sets the value to the receiver JSON with
        // "user" and "group" lists, or to "{}" when none are chosen.
        super( "SHARINGUSERANDGROUPSELECT", id, null );
    }

}

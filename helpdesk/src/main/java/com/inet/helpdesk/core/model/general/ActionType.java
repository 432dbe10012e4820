/*
 * Lists the kinds of form actions and, through getFields, tells which fields each action shows to
 * a given kind of user (the ContextType). The lookup is a nested switch: first on the action, then
 * on the context type, and each match builds a new fixed-size list with Arrays.asList. A supporter
 * gets a list for every action. An enduser gets one only for editUser and createInquiry, and null
 * elsewhere. The createInquiry and editInquiry constants are also tested by
 * FieldSetting.getOptionValue, which picks a supporter field's mandatory option from the inquiry
 * flag for those two and from the edit flag for every other action.
 */
package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.util.Arrays;
import java.util.List;

/**
 * The types of actions.
 */
@JsonData
public enum ActionType
{
    /**
     * Edit a ticket.
     */
    editTicket,

    /**
     * Edit an inquiry.
     */
    editInquiry,

    /**
     * Edit a user.
     */
    editUser,

    /**
     * Create an inquiry.
     */
    createInquiry,

    /**
     * Edit a user lump sum.
     */
    editUserLumpSum,

    /**
     * Edit a helpdesk user group.
     */
    editHdGroup,

    /**
     * Edit a user permission group.
     */
    editPermissionGroup;

    /**
     * Returns all fields that belongs to this action type.
     *
     * @param contextType The currently logged in Person type
     * @return the fields that belongs to the action type.
     */
    public List<Field> getFields( ContextType contextType )
    {
        // Every constant has its own case and every case returns, so the final return at the end
        // is only a fallback.
        switch( this )
        {
            case editUser:
                // A null contextType makes this switch throw a NullPointerException instead of
                // returning null.
                switch( contextType )
                {
                    case supporter:
                        // These are the same 18 user fields, in the same order, as the enduser
                        // list below. The two lists are separate, so a change to one does not
                        // reach the other.
                        return Arrays.asList( Field.USERDATA_USERNAME, Field.USERDATA_LASTNAME,
                                              Field.USERDATA_FIRSTNAME, Field.USERDATA_LOCATION, Field.USERDATA_GROUP,
                                              Field.USERDATA_TELEPHONE, Field.USERDATA_ROOM, Field.USERDATA_DEPARTMENT,
                                              Field.USERDATA_EMAIL, Field.USERDATA_LANGUAGE, Field.USERDATA_COMPUTERNAME,
                                              Field.USERDATA_COSTCENTRE, Field.USERDATA_USERFIELD1,
                                              Field.USERDATA_USERFIELD2, Field.USERDATA_USERFIELD3,
                                              Field.USERDATA_USERFIELD4, Field.USERDATA_USERFIELD5,
                                              Field.USERDATA_USERFIELD6 );
                    case enduser:
                        return Arrays.asList( Field.USERDATA_USERNAME, Field.USERDATA_LASTNAME, Field.USERDATA_FIRSTNAME, Field.USERDATA_LOCATION, Field.USERDATA_GROUP,
                                              Field.USERDATA_TELEPHONE, Field.USERDATA_ROOM, Field.USERDATA_DEPARTMENT, Field.USERDATA_EMAIL, Field.USERDATA_LANGUAGE,
                                              Field.USERDATA_COMPUTERNAME, Field.USERDATA_COSTCENTRE, Field.USERDATA_USERFIELD1, Field.USERDATA_USERFIELD2,
                                              Field.USERDATA_USERFIELD3, Field.USERDATA_USERFIELD4, Field.USERDATA_USERFIELD5, Field.USERDATA_USERFIELD6 );
                }
                // Reached for any context type other than supporter and enduser; the same holds
                // for the null returns after each inner switch below.
                return null;
            case editTicket:
                switch( contextType )
                {
                    case supporter:
                        // 15 ticket fields. The editInquiry list below has these same fields plus
                        // TICKETDATA_AUTOMAILING and TICKETDATA_PREVIEW, making 17.
                        return Arrays.asList( Field.TICKETDATA_OWNER, Field.TICKETDATA_TICKETID, Field.TICKETDATA_RESOURCEID,
                                              Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_CATEGORY, Field.TICKETDATA_DEADLINE,
                                              Field.TICKETDATA_SPECIALFIELD, Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1,
                                              Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3, Field.TICKETDATA_TICKETFIELD4,
                                              Field.TICKETDATA_ITILID, Field.TICKETDATA_DUETIME, Field.TICKETDATA_SUBJECT );
                    // Callers must treat null as "no fields for this user" and check for it before
                    // iterating.
                    case enduser:
                        return null;
                }
                return null;
            case editInquiry:
                switch( contextType )
                {
                    case supporter:
                        return Arrays.asList( Field.TICKETDATA_OWNER, Field.TICKETDATA_TICKETID, Field.TICKETDATA_RESOURCEID,
                                              Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_CATEGORY, Field.TICKETDATA_DEADLINE,
                                              Field.TICKETDATA_SPECIALFIELD, Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1,
                                              Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3, Field.TICKETDATA_TICKETFIELD4,
                                              Field.TICKETDATA_ITILID, Field.TICKETDATA_AUTOMAILING, Field.TICKETDATA_DUETIME,
                                              Field.TICKETDATA_SUBJECT, Field.TICKETDATA_PREVIEW );
                    case enduser:
                        return null;
                }
                return null;
            case createInquiry:
                switch( contextType )
                {
                    case supporter:
                        // 16 fields: the editInquiry list without TICKETDATA_TICKETID, and with
                        // DEADLINE placed before CATEGORY.
                        return Arrays.asList( Field.TICKETDATA_OWNER, Field.TICKETDATA_RESOURCEID,
                                              Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_DEADLINE,
                                              Field.TICKETDATA_CATEGORY, Field.TICKETDATA_SPECIALFIELD,
                                              Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1,
                                              Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3,
                                              Field.TICKETDATA_TICKETFIELD4, Field.TICKETDATA_ITILID,
                                              Field.TICKETDATA_AUTOMAILING, Field.TICKETDATA_DUETIME,
                                              Field.TICKETDATA_SUBJECT, Field.TICKETDATA_PREVIEW );
                    case enduser:
                        // 9 fields. Compared with the supporter list, this one drops OWNER,
                        // RESOURCEID, DEADLINE, SPECIALFIELD, ITILID, AUTOMAILING and DUETIME.
                        return Arrays.asList( Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_CATEGORY,
                                              Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1,
                                              Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3,
                                              Field.TICKETDATA_TICKETFIELD4,
                                              Field.TICKETDATA_SUBJECT, Field.TICKETDATA_PREVIEW );
                }
                return null;
            case editUserLumpSum:
                switch( contextType )
                {
                    case supporter:
                        // Only the three lump sum fields, each in its own slot of the fixed-size
                        // list.
                        return Arrays.asList( Field.USERDATA_LUMPSUM1, Field.USERDATA_LUMPSUM2, Field.USERDATA_LUMPSUM3 );
                    case enduser:
                        return null;
                }
                return null;
            case editHdGroup:
                switch( contextType )
                {
                    case supporter:
                        // A single-element list holding the group name.
                        return Arrays.asList( Field.HDGROUP_NAME );
                    case enduser:
                        return null;
                }
                return null;
            case editPermissionGroup:
                switch( contextType )
                {
                    case supporter:
                        // Same shape as editHdGroup, but with the permission group's name field.
                        return Arrays.asList( Field.PERMISSIONGROUP_NAME );
                    case enduser:
                        return null;
                }
                return null;

        }
        // Only reachable if a new constant is added without a case, and then such an action yields
        // null for every context type.
        return null;
    }
}

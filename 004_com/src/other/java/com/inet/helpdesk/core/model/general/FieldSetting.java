package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a field within an action.
 */
@JsonData
public class FieldSetting
{
    /**
     * The field id. It is compared with fixed numbers and with Field language set ids in
     * getOptionValue.
     */
    private int id;

    private List<String> description;

    private int setting;

    private boolean mandatoryInquiry;

    private boolean mandatoryEdit;

    /**
     * Constructor.
     *
     * @param id A public ID for the field
     * @param description Description for this field
     * @param setting the setting value
     * @param required bit 1: mandatory when creating, bit 2: mandatory when editing
     */
    public FieldSetting( int id, String description, int setting, int required )
    {
        this.id = id;

        if( description != null )
        {
            this.description = new ArrayList<String>();
            // Only lines that start with '*' or '#' are kept, trimmed. Leading whitespace makes a
            // line drop, since the check runs before trim. A null description leaves the list
            // null, while text without such lines gives an empty list.
            for( String part : description.split( "\\n" ) )
            {
                if( part.startsWith( "*" ) || part.startsWith( "#" ) )
                {
                    this.description.add( part.trim() );
                }
            }
        }
        this.setting = setting;
        // required is a bit mask: 1 means mandatory on create, 2 on edit, 3 both. Higher bits are
        // ignored.
        this.mandatoryInquiry = ( required & 1 ) == 1;
        this.mandatoryEdit = ( required & 2 ) == 2;
    }

    /**
     * Get the option value as needed by the client for the corresponding field.
     *
     * @param actionType actionType the type of the ticket action
     * @param contextType role of the user
     * @param account The Account for all member related searches
     * @return value depending on the settings, permission and user context
     */
    public int getOptionValue( ActionType actionType, ContextType contextType, UserAccount account )
    {
        /*
         * The option of field 16 depends on the permissions of the account.
         */
        if( id == 16 )
        {
            // Field 16 is handled before the context switch, so this applies to every context and
            // action type. Holders of the users-and-groups manager permission always get 0.
            if( SystemPermissionChecker.hasAnyPermission( account, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
            {
                // ok, no further check needed
                return 0;
            }
            if( HDUsersAndGroups.isResourceMember( account )
                || SystemPermissionChecker.hasAnyPermission( account, HdPermissions.DISPATCHER ) )
            {
                // A resource writes.
                return setting < 1 ? 4 : 0;
            }
            else
            {
                // A requestor inserts an inquiry
                return setting < 2 ? 4 : 0;
            }
        }

        // A null contextType throws NullPointerException here, except for field 16.
        switch( contextType )
        {
            case enduser:
                /*
                 * For endusers the action type is not considered.
                 */
                if( id <= 7 )
                {
                    switch( setting )
                    {
                        case 0:
                            return 0;
                        case 1:
                            return 4;
                        case 2:
                            return 32;
                        default:
                            return 0;
                    }
                }
                else if( id == 14 ) // Description
                {
                    switch( setting )
                    {
                        case 0:
                            return 0;
                        case 1:
                            return 32;
                        default:
                            return 0;
                    }
                }
                else if( id == 15 ) // Notification
                {
                    switch( setting )
                    {
                        case 0:
                            return 0;
                        case 1:
                            return 3;
                        case 2:
                            return 32;
                        default:
                            return 0;
                    }
                }

                else if( ( id > 16 && id <= 20 ) || id == 25 ) // 5 table fields
                {
                    switch( setting )
                    {
                        case 0:
                            return 32;
                        case 1:
                            return 0;
                        case 2:
                            return 3;
                        default:
                            return 0;
                    }
                }
                // all other fields does not apply for endusers
                return 0;
            case supporter:
                // For supporters the setting value is ignored. Only the mandatory flag for the
                // action counts, with create and edit of inquiries using mandatoryInquiry.
                if( actionType == ActionType.createInquiry || actionType == ActionType.editInquiry )
                {
                    if( id == Field.TICKETDATA_PRIORITYID.getLanguageSetID()
                        || id == Field.TICKETDATA_ITILID.getLanguageSetID() )
                    {
                        //Priority and itil have different options
                        return mandatoryInquiry ? 9 : 0;
                    }
                    return mandatoryInquiry ? 3 : 0;
                }
                if( id == Field.TICKETDATA_PRIORITYID.getLanguageSetID()
                    || id == Field.TICKETDATA_ITILID.getLanguageSetID() )
                {
                    //Priority and itil have different options
                    return mandatoryEdit ? 9 : 0;
                }
                return mandatoryEdit ? 3 : 0;
        }
        // Reached only for context types other than enduser and supporter.
        return 0;
    }

    /**
     * @return the setting
     */
    public int getSetting()
    {
        return setting;
    }

    /**
     * @return the description, each line a new String in the list;
     */
    public List<String> getDescription()
    {
        return description;
    }

    /**
     * @return a user has to enter a value when creating a ticket
     */
    public boolean isMandatoryInquiry()
    {
        return mandatoryInquiry;
    }

    /**
     * @return a user has to enter a value when editing a ticket
     */
    public boolean isMandatoryEdit()
    {
        return mandatoryEdit;
    }
}

/*
 * Builds the UI entry that shows a rea step's external email contact info. It returns nothing
 * unless a rea step is given, a user is logged in and that user is a supporter. Otherwise it
 * returns at most one "externallink" description whose title is the stored info text. It adds a
 * link to the user management page only when the step has a user and the current user may create
 * users.
 */
package com.inet.helpdesk.plugins.ticketlist.server;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that handles the setting of Data regarding the external email contact data in the {@link ReaStepVO} rendering in the UI.
 */
public class AdditionalReaStepFieldDefinitionEmailUserInfo extends AdditionalReaStepFieldDefinition<String>
{

    /**
     * The Constructor
     */
    public AdditionalReaStepFieldDefinitionEmailUserInfo()
    {
        // Binds this definition to the email user info field of the rea step, the same key read
        // back in convertToDescriptions.
        super( ReaStepVO.FIELD_EMAIL_USER_INFO );
    }

    @Override
    public List<AdditionalReaStepFieldDescription> convertToDescriptions( ReaStepVO vo,
                                                                          Set<Integer> stepIdsWithExpandedGroups )
    {
        if( vo == null )
        {
            return null;
        }

        // The checks below depend on the account of the user the current request runs as, so the
        // same step can give a description for one viewer and null for another.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount == null )
        {
            return null;
        }

        if( !HDUsersAndGroups.isSupporter( userAccount ) )
        {
            return null;
        }

        List<AdditionalReaStepFieldDescription> descriptions = new ArrayList<>();
        String emailUserInfo = vo.getValue( ReaStepVO.FIELD_EMAIL_USER_INFO );
        // A null or empty info value yields null rather than an empty list, the same result as the
        // access checks above.
        if( !StringFunctions.isEmpty( emailUserInfo ) )
        {
            Map<String, String> values = new HashMap<>();
            values.put( "iconclass", "icon-additionalreastepfield-emailuserinfo" );
            values.put( "title", emailUserInfo );
            // link to the user only if a user exists and the current user is allowed to manage users
            GUID userId = vo.getUserID();
            // Both the permission and a user ID are required; without either, the entry still
            // shows its icon and title but has no "url" key.
            if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS )
                && userId != null )
            {
                values.put( "url", "usersandgroups/user/" + userId.toString() );
            }
            // The list always holds exactly one element when returned from here.
            descriptions.add( new AdditionalReaStepFieldDescription( "externallink", values ) );
            return descriptions;
        }
        return null;
    }
}

/*
 * Produces a "groupmarker" entry for a rea step when that step's group is currently expanded, and
 * only for supporters. A step that carries no group value is treated as the head of its own group,
 * so its own ID is the group ID. The caller passes the set of expanded group IDs. A null set, or
 * one without the group ID, gives null and no marker.
 */
package com.inet.helpdesk.plugins.ticketlist.server;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that handles the setting of Data regarding the rea step group id in the {@link ReaStepVO} rendering in the UI.
 */
public class AdditionalReaStepFieldDefinitionGroupId extends AdditionalReaStepFieldDefinition<Integer>
{

    /**
     * The Constructor
     */
    public AdditionalReaStepFieldDefinitionGroupId()
    {
        // Binds this definition to the group rea step field, which convertToDescriptions reads to
        // find the group.
        super( ReaStepVO.FIELD_GROUP_REASTEP );
    }

    @Override
    public List<AdditionalReaStepFieldDescription> convertToDescriptions( ReaStepVO vo,
                                                                          Set<Integer> stepIdsWithExpandedGroups )
    {
        if( vo == null )
        {
            return null;
        }

        // Visibility depends on the logged-in user; with no current account, or a non-supporter
        // one, no marker is produced.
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
        // Falls back to the step's own ID. For example, step 42 with no group value gets group ID
        // 42, while a step whose group value is 17 gets 17.
        int groupStepId = vo.getValue( ReaStepVO.FIELD_GROUP_REASTEP ) == null ? ((Integer)vo.getID())
                        : (Integer)vo.getValue( ReaStepVO.FIELD_GROUP_REASTEP );

        // Only display the group if we have a group marker and also want it to be visible.
        if( stepIdsWithExpandedGroups != null && stepIdsWithExpandedGroups.contains( groupStepId ) )
        {
            // The group ID is passed to the UI as a decimal string under "groupid".
            Map<String, String> values = new HashMap<>();
            values.put( "groupid", String.valueOf( groupStepId ) );
            descriptions.add( new AdditionalReaStepFieldDescription( "groupmarker", values ) );
            return descriptions;
        }
        // A group that is not expanded gives null, not an empty list.
        return null;
    }
}

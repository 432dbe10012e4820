package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The panel of the actions that the members of a group, or a user, may apply to tickets.
 */
public class AllowedActionsFieldPanelDefinition extends FieldPanelDefinition {

    /** the key of the panel */
    public static final String FIELD_PANEL_KEY = "allowedactions";

    /**
     * The panel of the users of an account type.
     * @param accountType the account type
     */
    public AllowedActionsFieldPanelDefinition( UserAccountType accountType ) {
        super( Type.user, accountType.name(), FIELD_PANEL_KEY, 120 );
    }

    /**
     * The panel of the groups of a group type.
     * @param groupType the group type
     * @param priority the position of the panel
     */
    public AllowedActionsFieldPanelDefinition( GroupType groupType, int priority ) {
        super( Type.group, groupType.getName(), FIELD_PANEL_KEY, priority );
    }

    @Override
    public String getDisplayName() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.allowedactions.name" );
    }

    @Override
    public String getEmptyHint() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.allowedactions.emptyHint" );
    }
}

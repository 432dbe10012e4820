package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The panel of the resources that a user of the account type Administrator belongs to.
 */
public class ResourcesMasterFieldPanelDefinition extends FieldPanelDefinition {

    /** the key of the panel */
    public static final String FIELD_GROUP_KEY = "user.resources.master";

    /**
     * Creates the panel.
     */
    public ResourcesMasterFieldPanelDefinition() {
        super( Type.user, UserAccountType.Administrator.name(), FIELD_GROUP_KEY, 110 );
    }

    @Override
    public String getDisplayName() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.resources.name" );
    }

    @Override
    public String getEmptyHint() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.resources.emptyHint" );
    }
}

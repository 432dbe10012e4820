package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the system permissions of the groups of a help desk group type: supporters, end users or resources.
 */
public class PermissionsGroupFieldPanelDefinition extends FieldPanelDefinition {

    /** the key of the panel of the supporters' group */
    public static final String FIELD_PANEL_KEY_SUPPORTERS = "supporters.permissions";

    /** the key of the panel of the end users' group */
    public static final String FIELD_PANEL_KEY_ENDUSERS   = "endusers.permissions";

    /** the key of the panel of the resources */
    public static final String FIELD_PANEL_KEY_RESOURCES  = "resource.permissions";

    /**
     * @param groupType the group type
     * @param panelKey the key of the panel, one of the constants
     */
    public PermissionsGroupFieldPanelDefinition( GroupType groupType, String panelKey ) {
        super( Type.group, groupType.getName(), panelKey, 200 );
    }

    @Override
    public String getEmptyHint() {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.emptyHint" );
    }

    @Override
    public String getDisplayName() {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.name" );
    }

    @Override
    public boolean isAvailable() {
        // offered only while system permissions are enabled
        return SystemPermissionChecker.isSystemPermissionsEnabled();
    }

    @Override
    public String getHelpKey() {
        return "permissions";
    }
}

package com.inet.helpdesk.usersandgroups.ui;

import java.util.ArrayList;

import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

/**
 * Help desk permissions of the supporters' group: the panel offers every permission and saves them as they are
 * chosen.
 */
public class SupportersPermissionPatcher implements PermissionPatcher {

    @Override
    public void patchGetFields( ArrayList<PermissionDescription> avaliablePermissions, ArrayList<String> activePermissionKeys ) {
        // every permission is offered to the supporters' group
    }

    @Override
    public void patchSaveFields( ArrayList<String> activePermissionKeys ) {
        // saved as chosen
    }

    @Override
    public String getGroupKey() {
        return PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS;
    }
}

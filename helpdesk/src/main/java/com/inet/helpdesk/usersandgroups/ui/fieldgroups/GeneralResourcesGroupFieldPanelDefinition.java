/*
 * Describes the general panel for groups of the resource type, registered with the resource group
 * name, this key and priority 100. Its display name and empty hint are localized message lookups.
 * The permission methods ignore whether the user's own data is shown: viewing needs level 2 and
 * editing level 3.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * Defines a group panel for resources.
 */
public class GeneralResourcesGroupFieldPanelDefinition extends FieldPanelDefinition {

  /**
   * Field definitions such as ResourceStatusTextFieldDefinition pass this key to their superclass
   * to place themselves in this panel.
   */
  public static final String FIELD_PANEL_KEY = "resource.general";


  public GeneralResourcesGroupFieldPanelDefinition() {
    super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_PANEL_KEY, 100 );
  }


  @Override
  public String getEmptyHint() {

    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.general.emptyHint" );
  }


  @Override
  public String getDisplayName() {

    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.general.name" );
  }


  @Override
  public int getRequiredPermissionForViewing( boolean showingOwnUserData ) {

    return 2;
  }


  @Override
  public int getRequiredPermissionForEditing( boolean showingOwnUserData ) {

    return 3;
  }
}

/*
 * Describes the working hours section of resource groups, with priority 300 against 100 for the
 * general resource panel. Its display name and empty hint are localized message lookups. Editing
 * needs level 3 and viewing needs level 2, the same levels the general resource panel uses, and
 * showingOwnUserData is ignored.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * This class defines the section for the working hours of a resource.
 * 
 */
public class WorkingHoursResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
  public static String FIELD_GROUP_KEY = "resource.workinghours";

  public WorkingHoursResourcesGroupFieldPanelDefinition()
  {
    super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_GROUP_KEY, 300 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.name" );
  }

  /** {@inheritDoc} */
  @Override
  public int getRequiredPermissionForEditing( boolean showingOwnUserData )
  {
    return 3;
  }

  /** {@inheritDoc} */
  @Override
  public int getRequiredPermissionForViewing( boolean showingOwnUserData )
  {
    return 2;
  }

}

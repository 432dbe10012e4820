/*
 * Describes the lump sum panel for user accounts. One instance is built per account type, and the
 * enum name of that type becomes the owner passed to the superclass with priority 110. Display
 * name and empty hint are localized message lookups. Unlike the resource panels, viewing and
 * editing both need level 2, whatever showingOwnUserData says.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Defines the lump sum panel for user accounts.
 */
public class LumpSumUserFieldPanelDefinition extends FieldPanelDefinition {

  public static String FIELD_PANEL_KEY = "user.lumpsum";


  /**
   * Defines a user panel group inside a {@link UserAccountType}.
   * 
   * @param accountType the user account type
   */
  public LumpSumUserFieldPanelDefinition( UserAccountType accountType ) {
    // Calls name() on the account type, so a null argument throws a NullPointerException before
    // the superclass runs.
    super( Type.user, accountType.name(), FIELD_PANEL_KEY, 110 );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getEmptyHint() {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.lumpsum.emptyHint" );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.lumpsum.name" );
  }


  @Override
  public int getRequiredPermissionForViewing( boolean showingOwnUserData ) {

    return 2;
  }


  @Override
  public int getRequiredPermissionForEditing( boolean showingOwnUserData ) {

    return 2;
  }
}

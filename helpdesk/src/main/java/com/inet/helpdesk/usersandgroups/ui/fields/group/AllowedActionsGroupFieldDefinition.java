package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Defines the sections {@link HDUsersAndGroups#GROUP_FIELD_ALLOWED_ACTIONS} in HelpDesk user groups panel.
 */
public class AllowedActionsGroupFieldDefinition extends GroupFieldDefinition<Set<Integer>> {

  public static String FIELD_TYPE = "fieldtype_actions";


  /**
   * Defines the field to edit {@link HDUsersAndGroups#GROUP_FIELD_ALLOWED_ACTIONS}.
   */
  public AllowedActionsGroupFieldDefinition() {
    super( AllowedActionsFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(),
           FIELD_TYPE, 100 );
  }

  /**
   * {@inheritDoc}
   *
   * @param userGroupInfo the user group info or <code>null</code> if the group isn't stored yet
   */
  @Override
  public AllowedActionsFieldValue getFieldValue( @Nullable UserGroupInfo userGroupInfo ) {
    // A group that is not stored yet starts with an empty set of allowed actions rather than null.
    Set<Integer> value = userGroupInfo == null ? Collections.emptySet()
            : userGroupInfo.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );
    boolean isVisibleForSupporter = userGroupInfo == null // new group will be created
            || !userGroupInfo.getID().equals( HDUsersAndGroups.GROUPID_ENDUSER ); // don't show for enduser-group
    // The second set is always empty. The flag is false only for the stored enduser group.
    return new AllowedActionsFieldValue( value, Collections.emptySet(),
                                         isVisibleForSupporter );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel() {
    return null;
  }


  @Override
  public Set<Integer> convertFromString( String value ) {
    // Expects a JSON array of integers; for example "[1,5]" yields the set {1, 5}.
    return new Json().fromJson( value, Set.class, Integer.class );
  }
}

package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Defines group fields for groups of type {@link HDUsersAndGroups#RESOURCE}. Offers the resource groups of
 * this tree as options.
 */
public class EscalationGroupFieldDefinition extends SelectGroupFieldDefinition<Integer> {

  private UserGroupField<Integer> groupField;

  /**
   * Defines a new Field that uses resource groups as options.
   *
   * @param groupKey   the key of the group panel section
   * @param groupField the field key this field belongs to
   * @param prio       the priority relative to the other fields in this section
   */
  public EscalationGroupFieldDefinition( String groupKey, UserGroupField<Integer> groupField, int prio ) {
    super(groupKey, groupField.getKey(), prio);
    this.groupField = (UserGroupField<Integer>)groupField;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOption getValue( UserGroupInfo userGroup ) {
    // get the currently selected resource for the edited group
    String currentID = "";
    String currentName = "";
    // Without a group, a stored id or a matching resource group, the result is ("",""), the same
    // as the nothing-selected placeholder in getOptions.
    if (userGroup != null) {
      Integer id = userGroup.getValue(this.groupField);
      if (id != null) {
        // get the display name from the group manager (this will work even if the group is disabled)
        UserGroupInfo escalationGroup = ((HelpDeskUserGroupManager)UserGroupManager.getRecoveryEnabledInstance())
                .getUserGroupInfoForResourceId(id.intValue());

        if(escalationGroup != null)
        {
          currentID = id.toString();
          currentName = escalationGroup.getDisplayName();
          // An inactive target is still shown as the current value, with the localized "deleted"
          // suffix.
          if (!escalationGroup.isActive()) {
            currentName += " ("+HelpDeskUserManager.MSG.getMsg("deleted")+")";
          }
        }
      }
    }
    return new SelectOption(currentID, currentName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOptionResult getOptions( UserGroupInfo userGroup, String searchTerm, int currentSize, int chunkSize ) {
    GUID currentGroupID = userGroup == null ? null : userGroup.getID();
    Map<String, String> allOptions = new HashMap<>();

    //Place holder for nothing selected
    allOptions.put("","");
    // initially retrieve ids and displaynames to make filtering possible
    UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
    Set<UserGroupInfo> allGroups = userGroupManager.getAllGroups();
    for ( UserGroupInfo group : allGroups)
    {
      if(group.getType()!=HDUsersAndGroups.RESOURCE)
        continue;

      // A group never escalates to itself. For a new group currentGroupID is null, so no group is
      // skipped.
      if(group.getID().equals( currentGroupID ))
        continue;

      // Option keys are the numeric resource id, not the GUID, because the field stores an Integer
      // that getValue and convertFromString read back.
      String id = String.valueOf(group.getValue(HDUsersAndGroups.RES_FIELD_ID ));
      allOptions.put(id, userGroupManager.getFullDisplayName(group));
    }

    return FieldUtils.getOptions(searchTerm, currentSize, chunkSize, allOptions);
  }

  @Override
  public Integer convertFromString(String value) {

    // Input is a JSON SelectOption. Empty input or a non-numeric key such as the "" placeholder
    // yields null, which clears the selection.
    if (!StringFunctions.isEmpty( value ) ) {
      SelectOption option = new Json().fromJson( value, SelectOption.class );
      try {
          return Integer.valueOf(option.getValue());
      }
      catch(NumberFormatException ex) {
        return null;
      }
    }

    return null;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.MSG.getMsg( "field."+groupField.getKey());
  }

}

package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.GeneralResourcesGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.group.StringGroupFieldDefinition;

/**
 * GroupField definition for the resource field: {@link HDUsersAndGroups#RES_FIELD_STATUS_TEXT}
 */
public class ResourceStatusTextFieldDefinition extends StringGroupFieldDefinition {

  /**
   * Creates a new instance.
   *
   * @param prio the priority relative to the other fields in this section
   */
  public ResourceStatusTextFieldDefinition(int prio) {
    // Placed in the general resource panel through that panel's key.
    super(GeneralResourcesGroupFieldPanelDefinition.FIELD_PANEL_KEY,
          HDUsersAndGroups.RES_FIELD_STATUS_TEXT.getKey(), prio);
  }


  @Override
  public String getLabel() {
    // Unlike the escalation field, the label is taken from the field itself, not from a message
    // key.
    return HDUsersAndGroups.RES_FIELD_STATUS_TEXT.getLabel();
  }


}

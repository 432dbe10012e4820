package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * Only name has a setter, so id, selected and inherit stay as built.
 */
@JsonData
public class AllowedActionsItem {

  private String name;

  private int id;

  private boolean selected;

  private boolean inherit;

  /**
   * only for JSON deserialize
   */
  private AllowedActionsItem() {
  }

  /**
   * Create a new instance.
   * 
   * @param action the ActionVO instance
   * @param selected true, if selected
   * @param inherit true, if inherited
   */
  public AllowedActionsItem(ActionVO action, boolean selected, boolean inherit) {
    super();
    this.selected = selected;
    this.inherit = inherit;
    // Id and name are read from the action once, so later changes to it do not reach this item.
    this.id = action.getId();
    this.name = action.getDisplayValue();
  }

  /**
   * Get the name of the action
   * 
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of the action
   * 
   * @param name name
   */
  public void setName(String name) {
    this.name = name;
  }
}

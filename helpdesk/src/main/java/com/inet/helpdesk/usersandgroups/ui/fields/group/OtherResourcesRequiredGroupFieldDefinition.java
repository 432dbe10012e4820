package com.inet.helpdesk.usersandgroups.ui.fields.group;

/**
 * Inherits all methods and behaviors from {@link OtherResourcesGroupFieldDefinition} but always forces a move action.
 * 
 */
public class OtherResourcesRequiredGroupFieldDefinition extends OtherResourcesGroupFieldDefinition {

  /**
   * Defines a new Field that uses resource groups as options.
   */
  public OtherResourcesRequiredGroupFieldDefinition() {
    super("otherresourcesrequired");
  }


  @Override
  protected boolean includeSkipMoveOption() {
    // Without the skip entry, the list offers only the move header and the target groups.
    return false;
  }


}

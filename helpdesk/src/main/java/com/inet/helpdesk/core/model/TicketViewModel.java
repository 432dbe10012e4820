package com.inet.helpdesk.core.model;

import com.inet.helpdesk.plugin.process.model.ActionVO;
import com.inet.helpdesk.shared.model.Status;

import java.awt.Window;
import java.util.List;
import java.util.Map;

/**
 * Abstract Ticket Model for Dialogs and Views
 */
public interface TicketViewModel {

  /**
   * Getter fpr the Ticket Id - must exist always, in new tickets can have a uid which is not yet assigned
   * @return The id of the Model. 
   */
  Integer getTicketId();

  /**
   * Return the TicketData instance of this Model.
   * @return The instance.
   */
  TicketData getData();

  /**
   *
   * @return Status
   */
  Status getStatus();

  /**
   * Getter for Resource
   *
   * @return the currently selected resource
   */
  Resource getResource();

  /**
   * getter Priority
   *
   * @return Priority
   */
  Priority getPriority();

  /**
   * @return Classification of this Ticket.
   */
  Classification getClassification();

  /**
   * Owner User of a Ticket
   * @return User
   */
  User getTicketOwner();

  /**
   * Getter ITIL Data
   *
   * @return ITIL Data
   */
  ItilData getItilData();

  /**
   * Set the field editable state.
   * @param fieldName the field name
   * @param b The editable state
   */
  void setEditable(String fieldName, boolean b);

  /**
   * Return a map containing the informations about the fields editability.
   * @return editability info
   */
  Map<String, Boolean> getFieldEditabilityInfo();

  /**
   * Set the toolbar button enability.
   *
   * @param buttonName The name of the button
   * @param enabled The state
   */
  public void setToolbarButtonEnabled(String buttonName, boolean enabled);

  /**
   * returns whether a field has been changed or not
   *
   * @param fieldName Name of the field (Enum.name())
   * @return is changed
   */
  public boolean isChanged(String fieldName);

  /**
   * Reset field to original value.
   *
   * @param fieldName the field Name
   */
  public void resetToOriginalValue(String fieldName);

  /**
   * Reads the original value of a model field.
   * @param fieldName The field
   * @return Value
   */
  public Object getOriginalValue(String fieldName);

  /**
   * Reads the current value of a model field.
   * @param fieldName The id
   * @return Value
   */
  public Object getCurrentValue(String fieldName);

  /**
   * Sets the current value of a model field.
   * @param fieldName The id
   * @param value The Value
   */
  public void setCurrentValue(String fieldName, Object value);

  /**
   * Information of type of access to the Ticket
   * @return Ticket access mode
   */
  TicketAccessState getTicketAccessState();

  /**
   * Get collection of all current toolbar button enabled stats.
   * @return collection of all current enabled states.
   */
  Map<String, Boolean> getToolbarButtonEnabledInfos();

  /**
   * Set the State of a component which is part of a named Field.
   * @param fieldName The name of the field
   * @param state The state
   */
  void setFieldComponentState(String fieldName, int state);
    
  /**
   * Clears the ActionBox (if available)
   */
  void resetActionBox();

  /**
   *
   * @return The active Window, if this component is associated with a visible TicketViewDialog.
   */
  Window getParentWindow();

  /**
   * @return Category
   */
  CategoryModel getCategory();

  /**
   *
   * @return true, if this Ticket Model is meant to be used for a new ticket Editing.
   */
  boolean isDuplicate();

  /**
  * Sets the allowed actions for the ticket.
  *
  * @param actions Allowed actions for this ticket in the current state
  */
  void setProcessAllowedActions(List<ActionVO> actions);
  
  /**
  * Getter for all allowed actions for this ticket in the current state.
  *
  * @return list of allowed actions
  */
  List<ActionVO> getProcessAllowedActions();

}

/*
 * Holds one ticket's values as plain fields for the dispatch and edit dialogs, filled through
 * setters and read back through the TicketViewModel getters. Free-form plugin values go into a
 * single TicketDataModel under lower-cased keys. Both getCurrentValue and getOriginalValue read
 * that same store, so they return the same value for a key. The view callbacks for editability,
 * toolbar buttons, access state, component state and the action box only print a line to standard
 * error, returning null or false where a value is needed.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.plugin.process.model.ActionVO;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TicketModel for either dispatching or editing.
 *
 */
public class TicketProcessingModelImpl implements TicketViewModel {

  /**
   * Fixed at construction; bundleId starts with the same value but can be replaced through
   * setBundleId.
   */
  private final Integer ticketId;

  private Integer bundleId;

  private UserModel ticketOwner;

  private StatusModel status;

  private ItilTicketDataModel itilData;

  private ResourceModel resource;

  private PriorityModel priority;

  private ClassificationModel classification;

  private CategoryModel category;

  private boolean unchecked = false;

  private boolean duplictae = false;

  /**
   * Created once per model and never replaced, so getData always returns the same instance that
   * plugin values are written into.
   */
  private final TicketDataModel ticketData;

  private ActiveWorkflowData activeWorkflowData;

  /**
   * Starts as an empty list, so getProcessAllowedActions returns an empty list until a caller sets
   * actions; the setter stores the given list reference itself.
   */
  private List<ActionVO> processAllowedActions = new ArrayList<>();

  /**
   * new Model of Ticket only containing the ticket id
   *
   * @param ticketId The ticket id
   */
  public TicketProcessingModelImpl(Integer ticketId) {
    // Until setBundleId is called, getBundleId returns the ticket id itself.
    bundleId = ticketId;
    this.ticketId = ticketId;
    ticketData = new TicketDataModel();
  }

  @Override
  public Integer getTicketId() {
    return ticketId;
  }

  @Override
  public UserModel getTicketOwner() {
    return ticketOwner;
  }

  public void setTicketOwner(UserModel ticketOwner) {
    this.ticketOwner = ticketOwner;
  }

  @Override
  public StatusModel getStatus() {
    return status;
  }

  public void setStatus(StatusModel status) {
    this.status = status;
  }

  @Override
  public ItilTicketDataModel getItilData() {
    return itilData;
  }

  public void setItilData(ItilTicketDataModel itilData) {
    this.itilData = itilData;
  }

  @Override
  public ResourceModel getResource() {
    return resource;
  }

  public void setResource(ResourceModel resource) {
    // Null is refused here while the other field setters accept it, so getResource returns null
    // only if no resource was ever set.
    if (resource == null) {
      throw new IllegalArgumentException("null value for ticket resource is not allowed to be set");
    }
    this.resource = resource;
  }

  @Override
  public PriorityModel getPriority() {
    return priority;
  }

  public void setPriority(PriorityModel priority) {
    this.priority = priority;
  }

  @Override
  public ClassificationModel getClassification() {
    return classification;
  }

  public void setClassification(ClassificationModel classification) {
    this.classification = classification;
  }

  @Override
  public TicketDataModel getData() {
    return ticketData;
  }

  public boolean isUnchecked() {
    return unchecked;
  }

  public void setUnchecked(boolean unchecked) {
    this.unchecked = unchecked;
  }

  public ActiveWorkflowData getActiveWorkflowData() {
    return activeWorkflowData;
  }

  public void setActiveWorkflowData(ActiveWorkflowData activeWorkflowData) {
    this.activeWorkflowData = activeWorkflowData;
  }

  @Override
  public void setEditable(String key, boolean editable) {
    System.err.println("not expected: setEditable");
  }

  @Override
  public Map<String, Boolean> getFieldEditabilityInfo() {
    System.err.println("not expected: getFieldEditabilityInfo");
    return null;
  }

  @Override
  public boolean isChanged(String key) {
    System.err.println("not expected: isChanged");
    return false;
  }

  @Override
  public void resetToOriginalValue(String key) {
    System.err.println("not expected: resetToOriginalValue");
  }

  @Override
  public Object getCurrentValue(String key) {
    // Lower-cases the key before the lookup, so keys differing only in case reach the same entry;
    // a null key throws a NullPointerException here.
    return ticketData.getPluginData(key.toLowerCase());
  }

  @Override
  public void setCurrentValue(String key, Object value) {
    // The key is lower-cased before storing, and getCurrentValue and getOriginalValue look it up
    // lower-cased too.
    setPluginData(key.toLowerCase(), value);
  }

  @Override
  public TicketAccessState getTicketAccessState() {
    System.err.println("not expected: getTicketAccessState");
    return null;
  }

  @Override
  public void setToolbarButtonEnabled(String key, boolean enable) {
    System.err.println("not expected: setToolbarButtonEnabled");
  }

  @Override
  public Map<String, Boolean> getToolbarButtonEnabledInfos() {
    System.err.println("not expected: getToolbarButtonEnabled");
    return null;
  }

  /**
   * Expects an already lower-cased name and does not convert it, unlike setCurrentValue, so a
   * mixed-case name stored here cannot be found by getCurrentValue.
   */
  public void setPluginData(String lowercaseName, Object value) {
    ticketData.setPluginData(lowercaseName, value);
  }

  @Override
  public Object getOriginalValue(String key) {
    // Reads the same store as getCurrentValue, so the original and current values of a key are
    // always equal in this model.
    return ticketData.getPluginData(key.toLowerCase());
  }

  @Override
  public void setFieldComponentState(String taskFieldCustomId, int componentState) {
    System.err.println("not expected: setFieldComponentState");
  }

  @Override
  public void resetActionBox() {
    System.err.println("not expected: resetActionBox");
  }

  @Override
  public Window getParentWindow() {
    // Returns null, as this model is not tied to any dialog window.
    return null;
  }

  public Integer getBundleId() {
    return bundleId;
  }

  public void setBundleId(Integer bundleId) {
    this.bundleId = bundleId;
  }

  @Override
  public CategoryModel getCategory() {
    return category;
  }

  public void setCategory(CategoryModel category) {
    this.category = category;
  }

  @Override
  public boolean isDuplicate() {
    return duplictae;
  }

  public void setDuplicate(boolean duplictae) {
    this.duplictae = duplictae;
  }

  @Override
  public void setProcessAllowedActions(List<ActionVO> actions) {
    processAllowedActions = actions;
  }

  @Override
  public List<ActionVO> getProcessAllowedActions() {
    return processAllowedActions;
  }

}

package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;

import java.awt.Window;
import java.util.Map;

/**
 *
 * Model implementation for the ticket processing.
 *
 */
public class TicketProcessingModelImpl implements TicketViewModel {

    /**
     * The ticket id and the TicketDataModel are fixed at construction. Every other field starts as
     * null or false and is filled in through the setters.
     */
    private final Integer ticketId;
    private Integer bundleId;
    private final TicketDataModel ticketData;

    private boolean unchecked = false;
    private boolean duplictae = false;

    private UserModel ticketOwner;
    private StatusModel status;
    private ItilTicketDataModel itilData;
    private ResourceModel resource;
    private PriorityModel priority;
    private ClassificationModel classification;
    private ActiveWorkflowData activeWorkflowData;
    private CategoryModel category;

    /**
     * Creates a new processing model for a single ticket.
     *
     * @param ticketId the ticket id, also used as initial bundle id
     */
    public TicketProcessingModelImpl(Integer ticketId) {
        // The bundle id starts out equal to the ticket id, and both are null if null is passed. It
        // only differs after setBundleId is called.
        this.bundleId = ticketId;
        this.ticketId = ticketId;
        // There is one data model per instance. getData always returns this same object, so
        // changes made through it are seen by every holder.
        this.ticketData = new TicketDataModel();
    }

    /**
     * @return the ticketId
     */
    @Override
    public Integer getTicketId() {
        return ticketId;
    }

    /**
     * @return the ticketOwner
     */
    @Override
    public UserModel getTicketOwner() {
        return ticketOwner;
    }

    /**
     * @param ticketOwner the ticketOwner to set
     */
    public void setTicketOwner(UserModel ticketOwner) {
        this.ticketOwner = ticketOwner;
    }

    /**
     * @return the status
     */
    @Override
    public StatusModel getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(StatusModel status) {
        this.status = status;
    }

    /**
     * @return the itilData
     */
    @Override
    public ItilTicketDataModel getItilData() {
        return itilData;
    }

    /**
     * @param itilData the itilData to set
     */
    public void setItilData(ItilTicketDataModel itilData) {
        this.itilData = itilData;
    }

    /**
     * @return the resource
     */
    @Override
    public ResourceModel getResource() {
        return resource;
    }

    /**
     * @param resource the resource to set
     */
    public void setResource(ResourceModel resource) {
        // Only null is rejected here. The field still starts as null, so getResource returns null
        // until the first successful set.
        if (resource == null) {
            throw new IllegalArgumentException("null value for ticket resource is not allowed to be set");
        }
        this.resource = resource;
    }

    /**
     * @return the priority
     */
    @Override
    public PriorityModel getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(PriorityModel priority) {
        this.priority = priority;
    }

    /**
     * @return the classification
     */
    @Override
    public ClassificationModel getClassification() {
        return classification;
    }

    /**
     * @param classification the classification to set
     */
    public void setClassification(ClassificationModel classification) {
        this.classification = classification;
    }

    /**
     * @return the ticketData
     */
    @Override
    public TicketDataModel getData() {
        return ticketData;
    }

    /**
     * @return the unchecked
     */
    public boolean isUnchecked() {
        return unchecked;
    }

    /**
     * @param unchecked the unchecked to set
     */
    public void setUnchecked(boolean unchecked) {
        this.unchecked = unchecked;
    }

    /**
     * @return the activeWorkflowData
     */
    public ActiveWorkflowData getActiveWorkflowData() {
        return activeWorkflowData;
    }

    /**
     * @param activeWorkflowData the activeWorkflowData to set
     */
    public void setActiveWorkflowData(ActiveWorkflowData activeWorkflowData) {
        this.activeWorkflowData = activeWorkflowData;
    }

    /**
     * @param component name of the component whose state should be set
     */
    @Override
    public void setEditable(String component, boolean enable) {
        // The view callbacks from here on mostly just print to System.err. The ones that return a
        // value give null or false, not an empty map.
        System.err.println("not expected: setEditable");
    }

    /**
     * Not expected to be called; reports this and returns null.
     */
    @Override
    public Map<String, Boolean> getFieldEditabilityInfo() {
        System.err.println("not expected: getFieldEditabilityInfo");
        return null;
    }

    /**
     * Checks if the value of the component is changed. Not expected to be called; reports this and returns false.
     */
    @Override
    public boolean isChanged(String component) {
        System.err.println("not expected: isChanged");
        return false;
    }

    /**
     * Resets the value of the component to the original value. Not expected to be called; only reports this.
     */
    @Override
    public void resetToOriginalValue(String component) {
        System.err.println("not expected: resetToOriginalValue");
    }

    /**
     * Returns the current value of the field from the plugin data.
     */
    @Override
    public Object getCurrentValue(String component) {
        // The name is looked up in lower case, the same key that setCurrentValue stores under.
        // A mixed-case name written there is therefore read back through the same name.
        return this.ticketData.getPluginData(component.toLowerCase());
    }

    /**
     * Sets the new value to the field, stored as plugin data under the lower case key.
     */
    @Override
    public void setCurrentValue(String component, Object currentValue) {
        // toLowerCase() follows the default locale. A null component throws NullPointerException
        // here.
        this.setPluginData(component.toLowerCase(), currentValue);
    }

    /**
     * Returns current state of user permissions on the current ticket. Not expected to be called; reports this and
     * returns null.
     */
    @Override
    public TicketAccessState getTicketAccessState() {
        System.err.println("not expected: getTicketAccessState");
        return null;
    }

    /**
     * Sets the new enable state of the toolbar component. Not expected to be called; only reports this.
     */
    @Override
    public void setToolbarButtonEnabled(String buttonId, boolean isEnabled) {
        System.err.println("not expected: setToolbarButtonEnabled");
    }

    /**
     * Returns enablement info of toolbar buttons. Not expected to be called; reports this and returns null.
     */
    @Override
    public Map<String, Boolean> getToolbarButtonEnabledInfos() {
        System.err.println("not expected: getToolbarButtonEnabled");
        return null;
    }

    /**
     * sets the plugin data into the TicketModel data.
     *
     * @param lowercaseName plugin id or name
     * @param value to be set
     */
    public void setPluginData(String lowercaseName, Object value) {
        this.ticketData.setPluginData(lowercaseName, value);
    }

    /**
     * takes the original value for the given key
     *
     * @param fieldReference the field reference
     * @return the original loaded value
     */
    @Override
    public Object getOriginalValue(String fieldReference) {
        // Reads the same map as getCurrentValue, so it returns the value last stored for the key,
        // including one written by setCurrentValue or setPluginData.
        return this.ticketData.getPluginData(fieldReference.toLowerCase());
    }

    /**
     * Sets the component state for a TaskField provided by a plugin..
     *
     * @param customId unique id of the task field
     * @param componentState editable/visible/mandatory
     */
    @Override
    public void setFieldComponentState(String customId, int componentState) {
        System.err.println("not expected: setFieldComponentState");
    }

    @Override
    public void resetActionBox() {
        // Like the other callbacks above, this only reports the unexpected call.
        System.err.println("not expected: resetActionBox");
    }

    /**
     * @return the parent window of the view this is called from.
     */
    @Override
    public Window getParentWindow() {
        // Always returns null, since no window is attached to this model.
        return null;
    }

    /**
     * Gets the bundleId.
     *
     * @return the bundleId
     */
    public Integer getBundleId() {
        return bundleId;
    }

    /**
     * Sets bundle id.
     *
     * @param bundleId ID of the bundle
     */
    public void setBundleId(Integer bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * @return the category
     */
    @Override
    public CategoryModel getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(CategoryModel category) {
        this.category = category;
    }

    /**
     * @return true if the ticket is a duplicate ticket
     */
    @Override
    public boolean isDuplicate() {
        return duplictae;
    }

    /**
     * Set the duplicate boolean.
     *
     * @param duplictae true if the ticket is a duplicate ticket
     */
    public void setDuplicate( boolean duplictae ) {
        this.duplictae = duplictae;
    }
}

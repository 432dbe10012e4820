/*
 * Holds one ticket's state for the order-data dialogs behind the TicketViewModel interface: owner,
 * resource, priority, classification, status and ITIL data set by callers, plus a TicketDataModel
 * whose plugin-data map backs the generic value accessors. getCurrentValue, getOriginalValue,
 * setCurrentValue and setPluginData all go through that one map, so no separate record of original
 * values is kept. The editability, toolbar, access-state, field-state and action-box members are
 * not served here and only write a line to standard error.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;

import java.awt.Window;
import java.util.Map;

public class TicketProcessingModelImpl implements TicketViewModel {

    /**
     * Created once in the constructor and never replaced, so every getData call and every
     * plugin-data access works on the same instance.
     */
    private final TicketDataModel ticketData;
    private final Integer ticketId;

    private ItilTicketDataModel itilData;
    private UserModel ticketOwner;
    private ResourceModel resource;
    private PriorityModel priority;
    private ClassificationModel classification;
    private StatusModel status;
    /**
     * Starts equal to ticketId but can be changed on its own through setBundleId.
     */
    private Integer bundleId;
    private boolean unchecked = false;
    private ActiveWorkflowData activeWorkflowData;

    /**
     * A null ticketId is accepted and leaves both the ticket id and the bundle id null; the other
     * reference fields stay null until their setters are called.
     */
    public TicketProcessingModelImpl(Integer ticketId) {
        this.bundleId = ticketId;
        this.ticketId = ticketId;
        this.ticketData = new TicketDataModel();
    }

    /**
     * Returns ticket id of current ticket
     *
     * @return id of ticket
     */
    @Override
    public Integer getTicketId() {
        return ticketId;
    }

    @Override
    public UserModel getTicketOwner() {
        return ticketOwner;
    }

    public void setTicketOwner(final UserModel ticketOwner) {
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
        return this.itilData;
    }

    public void setItilData(ItilTicketDataModel itilData) {
        this.itilData = itilData;
    }

    @Override
    public ResourceModel getResource() {
        return resource;
    }

    /**
     * Unlike the other setters this one rejects null, yet getResource still returns null before
     * the first call.
     */
    public void setResource(ResourceModel resource) {
        if (resource == null) {
            throw new IllegalArgumentException("null value for ticket resource is not allowed to be set");
        }
        this.resource = resource;
    }

    /**
     * Returns the priority of ticket.
     *
     * @return the priority
     */
    @Override
    public PriorityModel getPriority() {
        return this.priority;
    }

    /**
     * Set ticket priority.
     *
     * @param priority the priority to set
     */
    public void setPriority(PriorityModel priority) {
        this.priority = priority;
    }

    /**
     * Returns the current classification
     *
     * @return ClassificationModel
     */
    @Override
    public ClassificationModel getClassification() {
        return this.classification;
    }

    /**
     * @param classification classification to set
     */
    public void setClassification(ClassificationModel classification) {
        this.classification = classification;
    }

    /**
     * Returns the TicketData of the current TicketModel
     *
     * @return TicketData of current ticket
     */
    @Override
    public TicketDataModel getData() {
        return this.ticketData;
    }

    /**
     * @return true if these ticket is unchecked - meant when at least one field have a value from insert flag
     */
    public boolean isUnchecked() {
        return unchecked;
    }

    /**
     * Determines if current ticket data model is unchecked or not
     *
     * @param unchecked true ==> unchecked, false otherwise
     */
    public void setUnchecked(boolean unchecked) {
        this.unchecked = unchecked;
    }

    public ActiveWorkflowData getActiveWorkflowData() {
        return activeWorkflowData;
    }

    public void setActiveWorkflowData(ActiveWorkflowData activeWorkflowData) {
        this.activeWorkflowData = activeWorkflowData;
    }

    /**
     * Not supported by this model: it only writes a note to standard error and changes no state.
     */
    @Override
    public void setEditable(String objectReference, boolean editable) {
        System.err.println("not expected: setEditable");
    }

    @Override
    public Map<String, Boolean> getFieldEditabilityInfo() {
        System.err.println("not expected: getFieldEditabilityInfo");
        return null;
    }

    @Override
    public boolean isChanged(String objectReference) {
        System.err.println("not expected: isChanged");
        return false;
    }

    @Override
    public void resetToOriginalValue(String objectReference) {
        System.err.println("not expected: resetToOriginalValue");
    }

    /**
     * Reads the ticket data's plugin map; a key that was never stored yields null.
     */
    @Override
    public Object getCurrentValue(String objectReference) {
        return ticketData.getPluginData(objectReference);
    }

    /**
     * Stores the value under the lower-cased key, e.g. "Status" is stored as "status"; a null
     * objectReference throws NullPointerException from toLowerCase.
     */
    @Override
    public void setCurrentValue(String objectReference, Object value) {
        setPluginData(objectReference.toLowerCase(), value);
    }

    @Override
    public TicketAccessState getTicketAccessState() {
        System.err.println("not expected: getTicketAccessState");
        return null;
    }

    @Override
    public void setToolbarButtonEnabled(String ID, boolean enabled) {
        System.err.println("not expected: setToolbarButtonEnabled");
    }

    @Override
    public Map<String, Boolean> getToolbarButtonEnabledInfos() {
        System.err.println("not expected: getToolbarButtonEnabled");
        return null;
    }

    public void setPluginData(String key, Object data) {
        ticketData.setPluginData(key, data);
    }

    /**
     * Reads the same map as getCurrentValue, so it returns the last value written, not a value
     * saved when the ticket was loaded.
     */
    @Override
    public Object getOriginalValue(String objectReference) {
        return ticketData.getPluginData(objectReference);
    }

    @Override
    public void setFieldComponentState(String taskFieldCustomId, int componentState) {
        System.err.println("not expected: setFieldComponentState");
    }

    @Override
    public void resetActionBox() {
        System.err.println("not expected: resetActionBox");
    }

    /**
     * Always null: this model is not tied to any window.
     */
    @Override
    public Window getParentWindow() {
        return null;
    }

    public Integer getBundleId() {
        return bundleId;
    }

    public void setBundleId(Integer bundleId) {
        this.bundleId = bundleId;
    }
}

package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.DeadlineDisplay;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.EscalationDisplay;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Model for easy access and storing of ticket data.
 */
public class TicketDataModel implements TicketData {

    /**
     * Primitive, so it reads 0 until set. It is exposed through getInquiryStepId and
     * setInquiryStepId.
     */
    private int inquiryStep;
    /**
     * Null until set, since this is an Integer rather than an int.
     */
    private Integer workFlowId;
    private String annotation;
    private String subject;
    private String category;
    private String inquiryText;
    private String creationType;
    private String lastProcessor;
    private String identifier;
    private String customizationField1;
    private String customizationField2;
    private String customizationField3;
    private String customizationField4;
    /**
     * Fields 1 to 4 back TicketData overrides. Field 5 is reachable only through this class.
     */
    private String customizationField5;

    /**
     * The getters return the stored Date objects themselves, so a caller that mutates a returned
     * date changes this model.
     */
    private Date deadline;
    /**
     * A java.sql.Timestamp, while the other time fields are plain Date.
     */
    private Timestamp lastProcessingTime;
    private Date reminderTime;
    private Date creationTime;

    /**
     * May hold any Number subtype and is null until set. Callers convert it with the Number
     * accessors.
     */
    private Number sumOfTime;
    private Number targetTime;

    /**
     * Boolean objects give three states: null before a value is set, then true or false.
     */
    private Boolean attachments;
    /** == true if ticket has a sub ticket **/
    private Boolean subOrders;

    /** If false, inquiry format is plain text **/
    private Boolean inquiryHtmlText = Boolean.TRUE;

    /**
     * Display state objects are held here only. Nothing in this class derives them from the
     * deadline or other fields.
     */
    private DeadlineDisplay deadlineState;
    private EscalationDisplay escalationState;
    /**
     * Created with the model and never replaced, so it is never null. Keys are case sensitive
     * here.
     */
    private Map<String, Object> pluginData = new HashMap<>();

    /**
     * @return the annotation
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * @param annotation the annotation to set
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * @return deadline of selected incident
     */
    @Override
    public Date getDeadline() {
        return deadline;
    }

    /**
     * @param deadline deadline of selected incident
     */
    public void setDeadline(final Date deadline) {
        this.deadline = deadline;
    }

    /**
     * @return the workflowId
     */
    @Override
    public Integer getWorkFlowId() {
        return workFlowId;
    }

    /**
     * @param workflowId the workFlowId to set
     */
    public void setWorkFlowId(Integer workflowId) {
        this.workFlowId = workflowId;
    }

    /**
     * @return the subject
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * Set subject of the loaded incident
     * @param subject loaded from database
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return the inquiryText
     */
    @Override
    public String getInquiryText() {
        return inquiryText;
    }

    /**
     * @param inquiryText loaded from database
     */
    public void setInquiryText(String inquiryText) {
        this.inquiryText = inquiryText;
    }

    /**
     * The name of the current classification
     */
    @Override
    public String getCategory() {
        return category;
    }

    /**
     * @param category the classification name
     */
    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * @return the lastProcessor
     */
    public String getLastProcessor() {
        return lastProcessor;
    }

    /**
     * @param lastProcessor the last processor
     */
    public void setLastProcessor(final String lastProcessor) {
        this.lastProcessor = lastProcessor;
    }

    /**
     * @return the Last processing time.
     */
    public Timestamp getLastProcessingTime() {
        return lastProcessingTime;
    }

    /**
     * Set last processing time
     *
     * @param lastProcessingTime the last processing time to set
     */
    public void setLastProcessingTime(final Timestamp lastProcessingTime) {
        this.lastProcessingTime = lastProcessingTime;
    }

    /**
     * @return the timestamp of reminder or null
     */
    public Date getReminderTime() {
        return reminderTime;
    }

    /**
     * @param reminderTime the date time to set as reminder time. Or null
     */
    public void setReminderTime(final Date reminderTime) {
        this.reminderTime = reminderTime;
    }

    /**
     * @return the creation time of the ticket.
     */
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Set the creation time
     *
     * @param creationTime the creation time to set
     */
    public void setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * @return the inquiryStep
     */
    public int getInquiryStepId() {
        return inquiryStep;
    }

    /**
     * @param inquiryStep the inquiryStep to set
     */
    public void setInquiryStepId(int inquiryStep) {
        this.inquiryStep = inquiryStep;
    }

    /**
     * @return The corresponding identifier
     */
    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return customization field 1
     */
    @Override
    public String getCustomizationField1() {
        return customizationField1;
    }

    /**
     * @param customizationField1 the customizationField1 to set
     */
    public void setCustomizationField1(String customizationField1) {
        this.customizationField1 = customizationField1;
    }

    /**
     * @return customization field 2
     */
    @Override
    public String getCustomizationField2() {
        return customizationField2;
    }

    /**
     * @param customizationField2 the customizationField2 to set
     */
    public void setCustomizationField2(String customizationField2) {
        this.customizationField2 = customizationField2;
    }

    /**
     * @return customization field 3
     */
    @Override
    public String getCustomizationField3() {
        return customizationField3;
    }

    /**
     * @param customizationField3 the customizationField3 to set
     */
    public void setCustomizationField3(String customizationField3) {
        this.customizationField3 = customizationField3;
    }

    /**
     * @return customization field 4
     */
    @Override
    public String getCustomizationField4() {
        return customizationField4;
    }

    /**
     * @param customizationField4 the customizationField4 to set
     */
    public void setCustomizationField4(String customizationField4) {
        this.customizationField4 = customizationField4;
    }

    /**
     * @return the customizationField5
     */
    public String getCustomizationField5() {
        return customizationField5;
    }

    /**
     * @param customizationField5 the customizationField5 to set
     */
    public void setCustomizationField5(String customizationField5) {
        this.customizationField5 = customizationField5;
    }

    /**
     * @return the subOrders
     */
    @Override
    public Boolean getSubOrders() {
        return subOrders;
    }

    /**
     * @param subOrders the subOrders to set
     */
    public void setSubOrders(Boolean subOrders) {
        this.subOrders = subOrders;
    }

    /**
     * @return the sumOfTime
     */
    public Number getSumOfTime() {
        return sumOfTime;
    }

    /**
     * @param sumOfTime the sumOfTime to set
     */
    public void setSumOfTime(Number sumOfTime) {
        this.sumOfTime = sumOfTime;
    }

    /**
     * @return the targetTime
     */
    @Override
    public Number getTargetTime() {
        return targetTime;
    }

    /**
     * @param targetTime the targetTime to set
     */
    public void setTargetTime(Number targetTime) {
        this.targetTime = targetTime;
    }

    /**
     * @return attachemnts flag
     */
    public Boolean getAttachments() {
        return attachments;
    }

    /**
     * @param attachments the attachments flag to set
     */
    public void setAttachments(final Boolean attachments) {
        this.attachments = attachments;
    }

    /**
     * @return html flag
     */
    @Override
    public boolean isInquiryHtmlText() {
        // Unboxes the field. It starts as TRUE, so plain text needs an explicit false.
        return inquiryHtmlText;
    }

    /**
     * @param inquiryHtmlText the html flag
     */
    public void setInquiryHtmlText(final Boolean inquiryHtmlText) {
        this.inquiryHtmlText = inquiryHtmlText;
    }

    /**
     * @return the deadlineState
     */
    public DeadlineDisplay getDeadlineState() {
        return deadlineState;
    }

    /**
     * @param deadlineState the deadlineState to set
     */
    public void setDeadlineState(DeadlineDisplay deadlineState) {
        this.deadlineState = deadlineState;
    }

    /**
     * @return the escalationState
     */
    public EscalationDisplay getEscalationState() {
        return escalationState;
    }

    /**
     * @param level the escalationState to set
     */
    public void setEscalationState(EscalationDisplay level) {
        this.escalationState = level;
    }

    /**
     * @return the creationType
     */
    public String getCreationType() {
        return creationType;
    }

    /**
     * @param creationType the creationType to set
     */
    public void setCreationType(String creationType) {
        this.creationType = creationType;
    }

    public void setPluginData(final String key, final Object data) {
        // A later put under the same key replaces the earlier value. HashMap accepts null keys and
        // null values.
        pluginData.put(key, data);
    }

    public Object getPluginData(final String key) {
        // Returns null both for an absent key and for a key stored with a null value.
        return pluginData.get(key);
    }

    private Date terminTime;

    /**
     * @return the terminTime
     */
    @Override
    public Date getTerminTime() {
        return terminTime;
    }

    /**
     * @param terminTime the terminTime to set
     */
    public void setTerminTime(Date terminTime) {
        this.terminTime = terminTime;
    }

}

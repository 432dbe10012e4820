package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.DeadlineDisplay;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.EscalationDisplay;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Model implementation for the Ticket data.
 */
public class TicketDataModel implements TicketData {

    /**
     * Primitive, so it reads 0 until setInquiryStepId is called. It is exposed through
     * getInquiryStepId and setInquiryStepId.
     */
    private int inquiryStep;
    private Integer workFlowId;
    private String annotation;
    private String subject;
    private String inquiryText;
    private String creationType;
    private String lastProcessor;
    private String identifier;

    private String customizationField1;
    private String customizationField2;
    private String customizationField3;
    private String customizationField4;
    private String customizationField5;

    /**
     * The object-typed fields below start as null, and the getters return null unchanged, so
     * callers must treat null as "not set". The Date and Timestamp setters keep the instance they
     * are passed, so later changes to that instance by the caller show through the getters.
     */
    private Date deadline;
    private Timestamp lastProcessingTime;
    private Date reminderTime;
    private Date terminTime;
    private Date creationTime;
    private Number sumOfTime;
    private Number targetTime;
    private Boolean attachments;
    private Boolean subOrders;

    /**
     * Starts as TRUE, so the inquiry text counts as HTML unless it is set otherwise. The setter
     * takes a Boolean, but isInquiryHtmlText unboxes it, so storing null makes that getter throw
     * NullPointerException.
     */
    private Boolean inquiryHtmlText = Boolean.TRUE;

    private DeadlineDisplay deadlineState;
    private EscalationDisplay escalationState;

    /**
     * Keys are case-sensitive. setPluginData expects the lower-case key and getPluginData does not
     * change the case, so a read must use the same spelling as the write. HashMap also accepts a
     * null key.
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
     * @return the deadline
     */
    @Override
    public Date getDeadline() {
        return deadline;
    }

    /**
     * @param deadline the deadline to set
     */
    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    /**
     * @return the workFlowId
     */
    @Override
    public Integer getWorkFlowId() {
        return workFlowId;
    }

    /**
     * @param workFlowId the workFlowId to set
     */
    public void setWorkFlowId(Integer workFlowId) {
        this.workFlowId = workFlowId;
    }

    /**
     * @return the subject
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the subject to set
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
     * @param inquiryText the inquiryText to set
     */
    public void setInquiryText(String inquiryText) {
        this.inquiryText = inquiryText;
    }

    /**
     * @return the lastProcessor
     */
    public String getLastProcessor() {
        return lastProcessor;
    }

    /**
     * @param lastProcessor the lastProcessor to set
     */
    public void setLastProcessor(String lastProcessor) {
        this.lastProcessor = lastProcessor;
    }

    /**
     * @return the lastProcessingTime
     */
    public Timestamp getLastProcessingTime() {
        return lastProcessingTime;
    }

    /**
     * @param lastProcessingTime the lastProcessingTime to set
     */
    public void setLastProcessingTime(Timestamp lastProcessingTime) {
        this.lastProcessingTime = lastProcessingTime;
    }

    /**
     * @return the reminderTime
     */
    @Override
    public Date getReminderTime() {
        return reminderTime;
    }

    /**
     * @param reminderTime the reminderTime to set
     */
    public void setReminderTime(Date reminderTime) {
        this.reminderTime = reminderTime;
    }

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

    /**
     * @return the creationTime
     */
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * @param creationTime the creationTime to set
     */
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * @return the inquiryStep
     */
    public int getInquiryStepId() {
        // Returns the inquiryStep field, which is 0 when it was never set.
        return inquiryStep;
    }

    /**
     * @param inquiryStep the inquiryStep to set
     */
    public void setInquiryStepId(int inquiryStep) {
        this.inquiryStep = inquiryStep;
    }

    /**
     * @return the identifier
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
     * @return the customizationField1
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
     * @return the customizationField2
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
     * @return the customizationField3
     */
    @Override
    public String getCustomizationField3() {
        return customizationField3;
    }

    /**
     * @param customizationField3 the customizationField3 to set
     */
    public void setCustomizationField3( String customizationField3 ) {
        this.customizationField3 = customizationField3;
    }

    /**
     * @return the customizationField4
     */
    @Override
    public String getCustomizationField4() {
        return customizationField4;
    }

    /**
     * @param customizationField4 the customizationField4 to set
     */
    public void setCustomizationField4( String customizationField4 ) {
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
    public void setCustomizationField5( String customizationField5 ) {
        this.customizationField5 = customizationField5;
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
    public void setSumOfTime( Number sumOfTime ) {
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
     * @return the attachments
     */
    public Boolean getAttachments() {
        return attachments;
    }

    /**
     * @param attachments the attachments to set
     */
    public void setAttachments(Boolean attachments) {
        this.attachments = attachments;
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
     * @return the inquiryHtmlText
     */
    @Override
    public boolean isInquiryHtmlText() {
        // Auto-unboxing throws NullPointerException here if the field was set to null.
        return inquiryHtmlText;
    }

    /**
     * @param inquiryHtmlText the inquiryHtmlText to set
     */
    public void setInquiryHtmlText(Boolean inquiryHtmlText) {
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
     * @param escalationState the escalationState to set
     */
    public void setEscalationState(EscalationDisplay escalationState) {
        this.escalationState = escalationState;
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

    /**
     * @param lowerCaseKey key of the plugin data, in lower case
     * @param value data value
     */
    public void setPluginData(String lowerCaseKey, Object value) {
        // Replaces any earlier value for the key. Storing null keeps the key, but it then reads
        // back like an absent key.
        pluginData.put(lowerCaseKey, value);
    }

    /**
     * @param key key of the plugin data
     * @return the plugin data stored for the key, or null
     */
    public Object getPluginData(String key) {
        // The key is used as given, without lowering its case.
        return pluginData.get(key);
    }

}

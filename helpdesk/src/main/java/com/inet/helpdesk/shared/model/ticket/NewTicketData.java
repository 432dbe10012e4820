package com.inet.helpdesk.shared.model.ticket;

import com.inet.annotations.JsonData;

/**
 * Java object of the data needed to create a ticket.
 */
@JsonData
public class NewTicketData {
    /**
     * All id fields are primitives, so any id not set stays 0. Code reading this object cannot
     * tell an unset id from an explicit 0.
     */
    private int disId;
    private int status;
    private int userId;
    private int priorityId;
    private int resourceId;
    private int classificationId;
    private int itilId;
    private int workflowId;
    /**
     * targetTime is an int, unlike deadline, which is a long millisecond timestamp. This class
     * fixes no unit for targetTime.
     */
    private int targetTime;
    /**
     * The deadline starts at 0, not at -1. The -1 "no deadline" value in the accessor docs only
     * holds when a caller sets it explicitly.
     */
    private long deadline;

    /**
     * All string fields start as null. They are stored exactly as passed, with no trimming and no
     * check for empty text.
     */
    private String processor;
    private String customizationField1;
    private String customizationField2;
    private String customizationField3;
    private String customizationField4;
    private String customizationField5;
    private String ticketText;
    private String subject;
    private String category;
    private String identifier;
    private String ticketType;
    //if true the text will be parsed from html to the markdown format of the web-gui
    private boolean html;

    /**
     * Whether the ticket text is in HTML format.
     * @return html
     */
    public boolean isHtml() {
        return html;
    }

    /**
     * Sets whether the ticket text is in HTML format.
     * @param html
     */
    public void setHtml( boolean html ) {
        // This only sets a flag, and this class converts nothing. The flag must describe the
        // format ticketText actually has, because the text is kept unchanged.
        this.html = html;
    }

    /**
     * @return the ticket type
     */
    public String getTicketType() {
        return ticketType;
    }

    /**
     * Set the ticket type.
     * @param ticketType
     */
    public void setTicketType( String ticketType ) {
        this.ticketType = ticketType;
    }

    /**
     * Set the deadline timestamp in milliseconds.
     * @param deadline timestamp in ms or -1
     */
    public void setDeadline( long deadline ) {
        // There is no range check, so any value is kept as given, including zero and negatives
        // other than -1.
        this.deadline = deadline;
    }

    /**
     * Get the deadline timestamp in milliseconds.
     * @return timestamp in ms or -1
     */
    public long getDeadline() {
        return this.deadline;
    }

    /**
     * @return the targetTime.
     */

    public int getTargetTime() {
        return targetTime;
    }

    /**
     * @param targetTime
     */
    public void setTargetTime( int targetTime ) {
        this.targetTime = targetTime;
    }

    /**
     * @return the workflow.
     */
    public int getWorkflowId() {
        return workflowId;
    }

    /**
     * @param workflow
     */
    public void setWorkflowId( int workflow ) {
        this.workflowId = workflow;
    }

    /**
     * @return the title of the ticket.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier
     */
    public void setIdentifier( String identifier ) {
        this.identifier = identifier;
    }

    /**
     * @return the category.
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category
     */
    public void setCategory( String category ) {
        this.category = category;
    }

    /**
     * @return the subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject
     */
    public void setSubject( String subject ) {
        this.subject = subject;
    }

    /**
     * @return the ticket text.
     */
    public String getTicketText() {
        return ticketText;
    }

    /**
     * @param ticketText
     */
    public void setTicketText( String ticketText ) {
        this.ticketText = ticketText;
    }

    /**
     * @return the id of the ITIL entry
     */
    public int getItilId() {
        return this.itilId;
    }

    /**
     * @param itilId
     */
    public void setItilId( int itilId ) {
        this.itilId = itilId;
    }

    /**
     * @return the id of the user defined classification entry
     */
    public int getClassificationId() {
        return classificationId;
    }

    /**
     * @param classificationId
     */
    public void setClassificationId( int classificationId ) {
        this.classificationId = classificationId;
    }

    /**
     * @return the id of the resource id
     */
    public int getResourceId() {
        return this.resourceId;
    }

    /**
     * @param resourceId
     */
    public void setResourceId( int resourceId ) {
        this.resourceId = resourceId;
    }

    /**
     * @return the customization field 1.
     */

    public String getCustomizationField1() {
        return customizationField1;
    }

    /**
     * @param customizationField1
     */
    public void setCustomizationField1( String customizationField1 ) {
        this.customizationField1 = customizationField1;
    }

    /**
     * @return the customization field 2.
     */
    public String getCustomizationField2() {
        return customizationField2;
    }

    /**
     * @param customizationField2
     */

    public void setCustomizationField2( String customizationField2 ) {
        this.customizationField2 = customizationField2;
    }

    /**
     * @return the customization field 3.
     */
    public String getCustomizationField3() {
        return customizationField3;
    }

    /**
     * @param customizationField3
     */
    public void setCustomizationField3( String customizationField3 ) {
        this.customizationField3 = customizationField3;
    }

    /**
     * @return the customization field 4.
     */
    public String getCustomizationField4() {
        return customizationField4;
    }

    /**
     * @param customizationField4
     */
    public void setCustomizationField4( String customizationField4 ) {
        this.customizationField4 = customizationField4;
    }

    /**
     * @return the customization field 5.
     */
    public String getCustomizationField5() {
        return customizationField5;
    }

    /**
     * @param customizationField5
     */
    public void setCustomizationField5( String customizationField5 ) {
        this.customizationField5 = customizationField5;
    }

    /**
     * @return the id of the priority for this ticket.
     */
    public int getPriorityId() {
        return this.priorityId;
    }

    /**
     * @param priorityId
     */
    public void setPriorityId( int priorityId ) {
        this.priorityId = priorityId;
    }

    /**
     * @return the id of the user who created this ticket
     */
    public int getUserId() {
        return this.userId;
    }

    /**
     * @param userId
     */
    public void setUserId( int userId ) {
        this.userId = userId;
    }

    /**
     * @return name of the user who is to process the ticket
     */
    public String getProcessor() {
        return processor;
    }

    /**
     * @param processor name of the user who is to process the ticket
     */
    public void setProcessor( String processor ) {
        // The processor is given by name, while the creator is given by the numeric userId.
        this.processor = processor;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status
     */
    public void setStatus( int status ) {
        // Status is a plain int. Nothing here checks it against a set of known values.
        this.status = status;
    }

    /**
     * @return the id of the dispatcher
     */
    public int getDisId() {
        return disId;
    }

    /**
     * @param disId
     */
    public void setDisId( int disId ) {
        this.disId = disId;
    }
}

package com.inet.helpdesk.shared.model.ticket;

import java.io.Serializable;

/**
 * A processing step of a ticket as the desktop client sends it to the server.
 */
public class ReaStepData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int reaId;

    private int bunId;

    private int slaveId;

    private int actionId;

    private int billingResource;

    private long von;

    private long bis;

    private double hourlyRate;

    private double lumpSum;

    private Integer userID;

    private String displayName;

    private String sender;

    private String emailTo;

    private String emailCC;

    private String emailBCC;

    private int attachmentsId;

    private String was;

    private boolean html;

    private String description;

    /**
     * @return the id of the step, set by the server
     */
    public int getReaId() {
        return reaId;
    }

    /**
     * @param reaId the id of the step, set by the server
     */
    public void setReaId( int reaId ) {
        this.reaId = reaId;
    }

    /**
     * @return the id of the ticket (bundle)
     */
    public int getBunId() {
        return bunId;
    }

    /**
     * @param bunId the id of the ticket (bundle)
     */
    public void setBunId( int bunId ) {
        this.bunId = bunId;
    }

    /**
     * @return the id of the ticket of the bundle that the step belongs to
     */
    public int getSlaveId() {
        return slaveId;
    }

    /**
     * @param slaveId the id of the ticket of the bundle that the step belongs to
     */
    public void setSlaveId( int slaveId ) {
        this.slaveId = slaveId;
    }

    /**
     * @return the id of the action
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * @param actionId the id of the action
     */
    public void setActionId( int actionId ) {
        this.actionId = actionId;
    }

    /**
     * @return the id of the resource that is billed
     */
    public int getBillingResource() {
        return billingResource;
    }

    /**
     * @param billingResource the id of the resource that is billed
     */
    public void setBillingResource( int billingResource ) {
        this.billingResource = billingResource;
    }

    /**
     * @return the start of the step in milliseconds
     */
    public long getVon() {
        return von;
    }

    /**
     * @param von the start of the step in milliseconds
     */
    public void setVon( long von ) {
        this.von = von;
    }

    /**
     * @return the end of the step in milliseconds
     */
    public long getBis() {
        return bis;
    }

    /**
     * @param bis the end of the step in milliseconds
     */
    public void setBis( long bis ) {
        this.bis = bis;
    }

    /**
     * @return the hourly rate, 0 if none
     */
    public double getHourlyRate() {
        return hourlyRate;
    }

    /**
     * @param hourlyRate the hourly rate, 0 if none
     */
    public void setHourlyRate( double hourlyRate ) {
        this.hourlyRate = hourlyRate;
    }

    /**
     * @return the lump sum, 0 if none
     */
    public double getLumpSum() {
        return lumpSum;
    }

    /**
     * @param lumpSum the lump sum, 0 if none
     */
    public void setLumpSum( double lumpSum ) {
        this.lumpSum = lumpSum;
    }

    /**
     * @return the id of the user who made the step, or null
     */
    public Integer getUserID() {
        return userID;
    }

    /**
     * @param userID the id of the user who made the step, or null
     */
    public void setUserID( Integer userID ) {
        this.userID = userID;
    }

    /**
     * @return the name of the user who made the step
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the name of the user who made the step
     */
    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    /**
     * @return the sender of an e-mail step
     */
    public String getSender() {
        return sender;
    }

    /**
     * @param sender the sender of an e-mail step
     */
    public void setSender( String sender ) {
        this.sender = sender;
    }

    /**
     * @return the recipients of an e-mail step
     */
    public String getEmailTo() {
        return emailTo;
    }

    /**
     * @param emailTo the recipients of an e-mail step
     */
    public void setEmailTo( String emailTo ) {
        this.emailTo = emailTo;
    }

    /**
     * @return the CC recipients of an e-mail step
     */
    public String getEmailCC() {
        return emailCC;
    }

    /**
     * @param emailCC the CC recipients of an e-mail step
     */
    public void setEmailCC( String emailCC ) {
        this.emailCC = emailCC;
    }

    /**
     * @return the BCC recipients of an e-mail step
     */
    public String getEmailBCC() {
        return emailBCC;
    }

    /**
     * @param emailBCC the BCC recipients of an e-mail step
     */
    public void setEmailBCC( String emailBCC ) {
        this.emailBCC = emailBCC;
    }

    /**
     * @return the id of the ticket whose attachments the step has
     */
    public int getAttachmentsId() {
        return attachmentsId;
    }

    /**
     * @param attachmentsId the id of the ticket whose attachments the step has
     */
    public void setAttachmentsId( int attachmentsId ) {
        this.attachmentsId = attachmentsId;
    }

    /**
     * @return the text of the step
     */
    public String getWas() {
        return was;
    }

    /**
     * @param was the text of the step
     */
    public void setWas( String was ) {
        this.was = was;
    }

    /**
     * @return whether the text is HTML
     */
    public boolean isHtml() {
        return html;
    }

    /**
     * @param html whether the text is HTML
     */
    public void setHtml( boolean html ) {
        this.html = html;
    }

    /**
     * @return the description of the step
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description of the step
     */
    public void setDescription( String description ) {
        this.description = description;
    }
}

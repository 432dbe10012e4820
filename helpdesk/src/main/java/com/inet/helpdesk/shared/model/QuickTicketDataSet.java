package com.inet.helpdesk.shared.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A quick ticket of the desktop client: the values of a new ticket and of its first processing step.
 */
public class QuickTicketDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private int quiID;

    private String name;

    private int resID;

    private int priID;

    private int processingTime;

    private int betID;

    private String subject;

    private String bunFeld1;

    private String bunFeld2;

    private String bunFeld3;

    private String bunFeld4;

    private String identifier;

    private String ticketText;

    private boolean ishtml;

    private String processingText;

    private boolean ishtmlPt;

    private int aktID;

    private int itiID;

    private int klaID;

    private int automailSetting;

    private Date deadline;

    private Integer targetTime;

    /**
     * @return the id of the quick ticket
     */
    public int getQuiID() {
        return quiID;
    }

    /**
     * @param quiID the id of the quick ticket
     */
    public void setQuiID( int quiID ) {
        this.quiID = quiID;
    }

    /**
     * @return the name of the quick ticket
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the quick ticket
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the id of the resource
     */
    public int getResID() {
        return resID;
    }

    /**
     * @param resID the id of the resource
     */
    public void setResID( int resID ) {
        this.resID = resID;
    }

    /**
     * @return the id of the priority
     */
    public int getPriID() {
        return priID;
    }

    /**
     * @param priID the id of the priority
     */
    public void setPriID( int priID ) {
        this.priID = priID;
    }

    /**
     * @return the processing time in minutes, 0 if the client sends none (an action that takes no time)
     */
    public int getProcessingTime() {
        return processingTime;
    }

    /**
     * @param processingTime the processing time in minutes
     */
    public void setProcessingTime( int processingTime ) {
        this.processingTime = processingTime;
    }

    /**
     * @return the id of the category
     */
    public int getBetID() {
        return betID;
    }

    /**
     * @param betID the id of the category
     */
    public void setBetID( int betID ) {
        this.betID = betID;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the subject
     */
    public void setSubject( String subject ) {
        this.subject = subject;
    }

    /**
     * @return the first custom field of the ticket
     */
    public String getBunFeld1() {
        return bunFeld1;
    }

    /**
     * @param bunFeld1 the first custom field of the ticket
     */
    public void setBunFeld1( String bunFeld1 ) {
        this.bunFeld1 = bunFeld1;
    }

    /**
     * @return the second custom field of the ticket
     */
    public String getBunFeld2() {
        return bunFeld2;
    }

    /**
     * @param bunFeld2 the second custom field of the ticket
     */
    public void setBunFeld2( String bunFeld2 ) {
        this.bunFeld2 = bunFeld2;
    }

    /**
     * @return the third custom field of the ticket
     */
    public String getBunFeld3() {
        return bunFeld3;
    }

    /**
     * @param bunFeld3 the third custom field of the ticket
     */
    public void setBunFeld3( String bunFeld3 ) {
        this.bunFeld3 = bunFeld3;
    }

    /**
     * @return the fourth custom field of the ticket
     */
    public String getBunFeld4() {
        return bunFeld4;
    }

    /**
     * @param bunFeld4 the fourth custom field of the ticket
     */
    public void setBunFeld4( String bunFeld4 ) {
        this.bunFeld4 = bunFeld4;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier
     */
    public void setIdentifier( String identifier ) {
        this.identifier = identifier;
    }

    /**
     * @return the text of the ticket
     */
    public String getTicketText() {
        return ticketText;
    }

    /**
     * @param ticketText the text of the ticket
     */
    public void setTicketText( String ticketText ) {
        this.ticketText = ticketText;
    }

    /**
     * @return whether the text of the ticket is HTML
     */
    public boolean isIshtml() {
        return ishtml;
    }

    /**
     * @param ishtml whether the text of the ticket is HTML
     */
    public void setIshtml( boolean ishtml ) {
        this.ishtml = ishtml;
    }

    /**
     * @return the text of the processing step
     */
    public String getProcessingText() {
        return processingText;
    }

    /**
     * @param processingText the text of the processing step
     */
    public void setProcessingText( String processingText ) {
        this.processingText = processingText;
    }

    /**
     * @return whether the text of the processing step is HTML
     */
    public boolean isIshtmlPt() {
        return ishtmlPt;
    }

    /**
     * @param ishtmlPt whether the text of the processing step is HTML
     */
    public void setIshtmlPt( boolean ishtmlPt ) {
        this.ishtmlPt = ishtmlPt;
    }

    /**
     * @return the id of the action of the processing step
     */
    public int getAktID() {
        return aktID;
    }

    /**
     * @param aktID the id of the action of the processing step
     */
    public void setAktID( int aktID ) {
        this.aktID = aktID;
    }

    /**
     * @return the id of the ITIL type
     */
    public int getItiID() {
        return itiID;
    }

    /**
     * @param itiID the id of the ITIL type
     */
    public void setItiID( int itiID ) {
        this.itiID = itiID;
    }

    /**
     * @return the id of the classification
     */
    public int getKlaID() {
        return klaID;
    }

    /**
     * @param klaID the id of the classification
     */
    public void setKlaID( int klaID ) {
        this.klaID = klaID;
    }

    /**
     * @return 1 if automatic mails are sent, else 0
     */
    public int getAutomailSetting() {
        return automailSetting;
    }

    /**
     * @param automailSetting 1 if automatic mails are sent, else 0
     */
    public void setAutomailSetting( int automailSetting ) {
        this.automailSetting = automailSetting;
    }

    /**
     * @return the deadline, or null
     */
    public Date getDeadline() {
        return deadline;
    }

    /**
     * @param deadline the deadline, or null
     */
    public void setDeadline( Date deadline ) {
        this.deadline = deadline;
    }

    /**
     * @return the target time in minutes, or null
     */
    public Integer getTargetTime() {
        return targetTime;
    }

    /**
     * @param targetTime the target time in minutes, or null
     */
    public void setTargetTime( Integer targetTime ) {
        this.targetTime = targetTime;
    }
}

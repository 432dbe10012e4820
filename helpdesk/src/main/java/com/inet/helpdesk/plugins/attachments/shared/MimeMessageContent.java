package com.inet.helpdesk.plugins.attachments.shared;

import java.util.List;

/**
 * The parsed content of a mail attachment: its header values, its body and its attachments.
 */
public class MimeMessageContent {

    private String subject;
    private String sender;
    private String receiver;
    private String cc;
    private String text;
    private boolean html;
    private long sendTime;
    private List<AttachmentDescription> attachmentList;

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
     * @return the sender
     */
    public String getSender() {
        return sender;
    }

    /**
     * @param sender the sender
     */
    public void setSender( String sender ) {
        this.sender = sender;
    }

    /**
     * @return the receivers
     */
    public String getReceiver() {
        return receiver;
    }

    /**
     * @param receiver the receivers
     */
    public void setReceiver( String receiver ) {
        this.receiver = receiver;
    }

    /**
     * @return the cc receivers
     */
    public String getCc() {
        return cc;
    }

    /**
     * @param cc the cc receivers
     */
    public void setCc( String cc ) {
        this.cc = cc;
    }

    /**
     * @return the body
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the body
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * @return whether the body is HTML
     */
    public boolean isHtml() {
        return html;
    }

    /**
     * @param html whether the body is HTML
     */
    public void setHtml( boolean html ) {
        this.html = html;
    }

    /**
     * @return the time the mail was sent, in milliseconds
     */
    public long getSendTime() {
        return sendTime;
    }

    /**
     * @param sendTime the time the mail was sent, in milliseconds
     */
    public void setSendTime( long sendTime ) {
        this.sendTime = sendTime;
    }

    /**
     * @return the attachments of the mail
     */
    public List<AttachmentDescription> getAttachmentList() {
        return attachmentList;
    }

    /**
     * @param attachmentList the attachments of the mail
     */
    public void setAttachmentList( List<AttachmentDescription> attachmentList ) {
        this.attachmentList = attachmentList;
    }
}

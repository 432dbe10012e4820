/*
 * Holds a mail as the reader parsed it: sender, receivers, subject, content, type, date, headers,
 * attachments and an acknowledge string. ProcessingMailData copies its starting values from this
 * class, and TMReceivedMailDataArgument reads the receivers, attachments and headers straight from
 * it. Two setters normalise their input: the sender name is cut to 50 characters, and a null
 * sender mail is read back as an empty string.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.mail.api.AttachedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class contains the data of a mail as it was read, without any values changed during processing.
 */
public class RawReadMailData
{

    private List<AttachedFile> attachments = new ArrayList<>();

    @Nullable
    private String senderMail;

    @Nullable
    private String senderName;

    @Nullable
    private String content;

    @Nullable
    private String subject;

    /**
     * Defaults to TEXT, so content counts as HTML only when HTML is set explicitly.
     */
    private MailType mailType = MailType.TEXT;

    private long receiveDate;

    /**
     * TMReceivedMailDataArgument looks keys up in lower case, such as "message-id", so names
     * stored in another case are not found there.
     */
    private Map<String, String> headerValues = new HashMap<>();

    /**
     * Kept as a string and never parsed here.
     */
    @Nullable
    private String possibleTicketIdFromAttachment;

    @Nullable
    private String receiver;

    @Nullable
    private String receiverCC;

    private String acknowledgeString;

    private boolean errorInAttachments;

    public List<AttachedFile> getAttachments()
    {
        return attachments;
    }

    /**
     * Never returns null: an unset or null sender mail comes back as "".
     */
    public @Nonnull String getSenderMail()
    {
        return senderMail == null ? "" : senderMail;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public String getContent()
    {
        return content;
    }

    public MailType getMailType()
    {
        return mailType;
    }

    public Map<String, String> getHeaderValues()
    {
        return headerValues;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getPossibleTicketIdFromAttachment()
    {
        return possibleTicketIdFromAttachment;
    }

    public long getReceiveDate()
    {
        return receiveDate;
    }

    public String getReceiverMail()
    {
        return receiver;
    }

    public String getReceiverCCMail()
    {
        return receiverCC;
    }

    /**
     * Stores the given list itself, and readers of getAttachments() see that same list.
     */
    public void setAttachments( List<AttachedFile> attachments )
    {
        this.attachments = attachments;
    }

    public void setSenderMail( String senderMail )
    {
        this.senderMail = senderMail;
    }

    public void setSenderName( String senderName )
    {
        // the sender name is limited to 50 characters
        if( senderName != null && senderName.length() > 50 )
        {
            // A 60-character name keeps characters 0 to 49, giving exactly 50.
            senderName = senderName.substring( 0, 50 );
        }

        this.senderName = senderName;
    }

    public void setContent( String content )
    {
        this.content = content;
    }

    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    public void setMailType( MailType mailType )
    {
        this.mailType = mailType;
    }

    public void setReceiveDate( long receiveDate )
    {
        this.receiveDate = receiveDate;
    }

    /**
     * Replaces the map reference instead of merging into the default empty map.
     */
    public void setHeaderValues( Map<String, String> headerValues )
    {
        this.headerValues = headerValues;
    }

    public void setPossibleTicketIdFromAttachment( String possibleTicketIdFromAttachment )
    {
        this.possibleTicketIdFromAttachment = possibleTicketIdFromAttachment;
    }

    public void setReceiverMail( String receiver )
    {
        this.receiver = receiver;
    }

    public void setReceiverCCMail( String receiverCC )
    {
        this.receiverCC = receiverCC;
    }

    public String getAcknowledgeString()
    {
        return acknowledgeString;
    }

    public void setAcknowledgeString( String acknowledgeString )
    {
        this.acknowledgeString = acknowledgeString;
    }

    public boolean isErrorInAttachments()
    {
        return errorInAttachments;
    }

    public void setErrorInAttachments( boolean errorInAttachments )
    {
        this.errorInAttachments = errorInAttachments;
    }

}

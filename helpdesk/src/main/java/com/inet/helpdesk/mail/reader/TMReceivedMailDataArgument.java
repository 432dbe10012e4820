/*
 * Carries a received mail to EmailReceivedArgument consumers, built from the processed
 * ProcessingMailData and the unchanged RawReadMailData. The constructor copies values once:
 * sender, date, subject, status, Wiedervorlage date and acknowledge string from the processed
 * data, and receivers, attachments and two headers from the raw data. Content, ticket changes,
 * response flags and attachments are held as the same object references. Later edits to those
 * objects show up here, but a restoreFromBackup() on the source swaps its containers and leaves
 * these references pointing at the old ones.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.mail.api.AttachedFile;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Contains the data of a received mail, taken from {@link ProcessingMailData} and {@link RawReadMailData}.
 */
public class TMReceivedMailDataArgument implements EmailReceivedArgument
{

    private Integer ticketStatusChangedByTrigger = null;

    private long receivedDate;

    private String senderMail;

    private String senderName;

    private UserAccount senderAccount;

    private String receiverMail;

    private String receiverCCMail;

    private MutableReaStepText contentText;

    private String subject;

    private String acknowledgeString;

    private MutableTicketData changedTicketFields;

    private List<AttachedFile> attachments;

    private long wiedervorlageDateChangedByTrigger;

    private ResponseType responseType;

    private String messageId;

    private String referenceId;

    public TMReceivedMailDataArgument( ProcessingMailData mailData, RawReadMailData rawData )
    {
        this.ticketStatusChangedByTrigger = mailData.getTicketStatusChangedByTrigger();
        this.receivedDate = mailData.getReceivedDate();
        this.senderMail = mailData.getSenderMail();
        this.senderName = mailData.getSenderName();
        // Receivers come from the raw mail, not from ProcessingMailData's recipient.
        this.receiverMail = rawData.getReceiverMail();
        this.receiverCCMail = rawData.getReceiverCCMail();
        this.contentText = mailData.getContentText();
        this.subject = mailData.getSubject();
        this.acknowledgeString = mailData.getAcknowledgeString();
        this.changedTicketFields = mailData.getChangedTicketFields();
        this.senderAccount = mailData.getSenderUserAccount();
        this.attachments = rawData.getAttachments();
        this.wiedervorlageDateChangedByTrigger = mailData.getWiedervorlageDateChangedByTrigger();
        this.responseType = mailData.getResponseType();
        // The header names are lower-cased before lookup, e.g. "message-id"; a missing header
        // leaves the field null.
        this.messageId = rawData.getHeaderValues().get( "Message-ID".toLowerCase() );
        this.referenceId = rawData.getHeaderValues().get( "References".toLowerCase() );
    }

    public @Nullable Integer getTicketStatusChangedByTrigger()
    {
        return ticketStatusChangedByTrigger;
    }

    public long getReceivedDate()
    {
        return receivedDate;
    }

    public String getSenderMail()
    {
        return senderMail;
    }

    public @Nullable String getSenderName()
    {
        return senderName;
    }

    public String getReceiverMail()
    {
        return receiverMail;
    }

    public String getReceiverCCMail()
    {
        return receiverCCMail;
    }

    public MutableReaStepText getContentText()
    {
        return contentText;
    }

    public MutableTicketData getChangedTicketFields()
    {
        return changedTicketFields;
    }

    /**
     * Cuts the subject to 255 characters: a 300-character subject keeps its first 255, a shorter
     * one is returned as is, and null stays null.
     */
    public String getReaStepDescriptionString()
    {
        String description = subject;
        if( description != null && description.length() > 255 )
        {
            description = description.substring( 0, 255 );
        }

        return description;
    }

    public @Nullable String getAcknowledgeString()
    {
        return acknowledgeString;
    }

    public @Nullable UserAccount getSenderAccount()
    {
        return senderAccount;
    }

    @Override
    public List<AttachedFile> getAttachments()
    {
        return attachments;
    }

    public long getWiedervorlageDateChangedByTrigger()
    {
        return wiedervorlageDateChangedByTrigger;
    }

    public ResponseType getResponseType()
    {
        return responseType;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getReferenceId()
    {
        return referenceId;
    }

}

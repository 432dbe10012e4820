/*
 * Holds the state of one incoming mail while the reader processes it, so triggers and later steps
 * can change it. The constructor seeds sender, recipient, subject, content, received date,
 * resource, acknowledge string and the new-user flag from a RawReadMailData and the EmailAccount
 * it was read from. After that, the pending ticket changes, user changes, response flags and
 * ticket id are edited through the setters. backup() takes a snapshot of most fields, and
 * restoreFromBackup() puts that snapshot back exactly once.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains raw and processed mail data during reading with all information that may be set/changed after reading.
 */
public class ProcessingMailData
{
    /**
     * Null means no trigger has changed the ticket status.
     */
    private Integer ticketStatusChangedByTrigger = null;

    private long receivedDate;

    private String senderMail;

    private String senderName;

    private String recipient;

    private MutableReaStepText contentText;

    private String subject;

    /**
     * Pending ticket field changes; the resource GUID is also stored here rather than in a field
     * of its own.
     */
    private MutableTicketData changedticketFields = new MutableTicketData();

    private MutableUserData changedUserFields = new MutableUserData();

    private Integer ticketId;

    private Map<String, String> customParameterMap = new HashMap<>();

    private ResponseType responseType = new ResponseType();

    private UserAccount senderUserAccount;

    private boolean isBounceMail;

    private boolean newUserCanBeCreated;

    private EmailAccount readInAccount;

    /**
     * Snapshot made by backup(); null when none exists or after it has been restored.
     */
    private ProcessingMailData backup;

    private String acknowledgeString;
    
    private long wiedervorlageDate;
    
    private GUID fallbackOwnerGUID;

    /**
     * Constructor that get already-existing fields values from the {@code rawData}.
     * 
     * @param emailAccount account to read in from
     * @param rawData raw data from mail
     */
    public ProcessingMailData( @Nonnull EmailAccount emailAccount, RawReadMailData rawData )
    {
        this.readInAccount = emailAccount;

        setSenderMail( rawData.getSenderMail() );
        setSenderName( rawData.getSenderName() );
        setRecipient( rawData.getReceiverMail() );
        setSubject( rawData.getSubject() );
        // An account resource id of 0 means no resource, so the resource key is removed; for
        // example id 5 stores getResourceGroupUUID(5) instead.
        setResourceId( emailAccount.getResID() == 0 ? null : emailAccount.getResID() );
        // Only MailType.HTML marks the content as HTML; any other type is treated as plain text.
        setContentText( MutableReaStepText.of( rawData.getContent(), rawData.getMailType() == MailType.HTML ) );

        // The MAIL_USE_RECEIVED_DATE setting chooses between the mail's own receive date and the
        // time this object is built.
        final long received = EmailReader_HDProcessing.MAIL_USE_RECEIVED_DATE.get()
            ? rawData.getReceiveDate()
            : System.currentTimeMillis();
        setReceivedDate( received );

        // The field is still null here, so the raw acknowledge string (even a null one) is always
        // taken.
        setAcknowledgeStringIfNotSetYet( rawData.getAcknowledgeString() );
        setNewUserCanBeCreated( emailAccount.getNewUser() );
    }

    /**
     * Creates a blank holder that backup() fills field by field.
     */
    private ProcessingMailData()
    {
    }

    /**
     * Writes into changedticketFields, so getResourceId() reads the same entry back and a restore
     * also restores it.
     */
    private void setResourceId( @Nullable Integer resId )
    {
        if( resId == null )
        {
            changedticketFields.remove( Tickets.FIELD_RESOURCE_GUID );
        }
        else
        {
            changedticketFields.put( Tickets.FIELD_RESOURCE_GUID,
                                     HDUsersAndGroups.getResourceGroupUUID( resId.intValue() ) );
        }
    }

    public void setTicketStatusChangedByTrigger( Integer status )
    {
        ticketStatusChangedByTrigger = status;
    }

    public void setReceivedDate( long receivedDate )
    {
        this.receivedDate = receivedDate;
    }

    public void setSenderMail( @Nonnull String senderMail )
    {
        this.senderMail = senderMail;
    }

    public void setSenderName( @Nullable String senderName )
    {
        // Trims surrounding whitespace; null stays null.
        this.senderName = senderName != null ? senderName.trim() : null;
    }

    public void setRecipient( String recipient )
    {
        this.recipient = recipient;
    }

    public void setContentText( MutableReaStepText contentText )
    {
        this.contentText = contentText;
    }

    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    public Integer getTicketStatusChangedByTrigger()
    {
        return ticketStatusChangedByTrigger;
    }

    public @Nonnull String getSenderMail()
    {
        return senderMail;
    }

    protected String getRecipient()
    {
        return recipient;
    }

    public long getReceivedDate()
    {
        return receivedDate;
    }

    public @Nullable String getSenderName()
    {
        return senderName;
    }

    public @Nonnull MutableReaStepText getContentText()
    {
        return contentText;
    }

    public @Nullable String getSubject()
    {
        return subject;
    }

    public @Nonnull MutableTicketData getChangedTicketFields()
    {
        return changedticketFields;
    }

    public @Nullable Integer getTicketId()
    {
        return ticketId;
    }

    /**
     * Null clears the ticket id and 0 is accepted; a negative id throws with the value as the
     * message, e.g. -3 gives "-3".
     */
    public void setTicketId( Integer ticketId )
    {
        if( ticketId != null )
        {
            if( ticketId.intValue() < 0 )
            {
                throw new IllegalArgumentException( String.valueOf( ticketId.intValue() ) );
            }
        }
        
        this.ticketId = ticketId;
    }

    public @Nullable GUID getResourceId()
    {
        return changedticketFields.get( Tickets.FIELD_RESOURCE_GUID );
    }

    public Map<String, String> getCustomParameterMap()
    {
        return customParameterMap;
    }

    public @Nonnull ResponseType getResponseType()
    {
        return responseType;
    }

    public @Nullable UserAccount getSenderUserAccount()
    {
        return senderUserAccount;
    }

    /**
     * Also replaces the sender name with the account's display name, trimmed by setSenderName; a
     * null account throws before either field is changed.
     */
    public void setSenderUserAccountAndUpdateSenderName( @Nonnull UserAccount senderUserAccount )
    {
        if( senderUserAccount == null )
        {
            throw new IllegalArgumentException();
        }

        this.senderUserAccount = senderUserAccount;
        setSenderName( senderUserAccount.getDisplayName() );
    }

    public boolean isNewUserCanBeCreated()
    {
        return newUserCanBeCreated;
    }

    public void setNewUserCanBeCreated( boolean newUserCanBeCreated )
    {
        this.newUserCanBeCreated = newUserCanBeCreated;
    }

    public @Nonnull EmailAccount getReadInAccount()
    {
        return readInAccount;
    }

    public boolean isBounceMail()
    {
        return isBounceMail;
    }

    public void setBounceMail( boolean isBounceMail )
    {
        this.isBounceMail = isBounceMail;
    }

    /**
     * Ticket and user changes, the parameter map and the response flags go into new containers, so
     * later edits to the live objects do not reach the snapshot. The sender account and read-in
     * account are the same references. The acknowledge string, Wiedervorlage date and fallback
     * owner are not part of the snapshot and keep their current values across a restore. Calling
     * backup again replaces any earlier snapshot.
     */
    public void backup()
    {
        backup = new ProcessingMailData();

        backup.changedticketFields = new MutableTicketData();
        backup.changedticketFields.putAll( changedticketFields );

        backup.changedUserFields = new MutableUserData();
        changedUserFields.getIncludedFields().forEach( f -> backup.changedUserFields.put( f, changedUserFields.get( f ) ) );

        // The content is rebuilt from its text and HTML flag rather than sharing the live object.
        backup.contentText = MutableReaStepText.of( contentText.getText(), contentText.isHtml() );

        backup.customParameterMap = new HashMap<>( customParameterMap );
        backup.isBounceMail = isBounceMail;
        backup.newUserCanBeCreated = newUserCanBeCreated;
        backup.readInAccount = readInAccount;
        backup.receivedDate = receivedDate;
        backup.responseType = responseType.copy();
        backup.senderMail = senderMail;
        backup.senderName = senderName;
        backup.senderUserAccount = senderUserAccount;
        backup.subject = subject;
        backup.ticketId = ticketId;
        backup.ticketStatusChangedByTrigger = ticketStatusChangedByTrigger;
    }

    /**
     * Throws IllegalStateException when backup() has not been called since the last restore.
     */
    public void restoreFromBackup()
    {
        if( backup == null )
        {
            throw new IllegalStateException( "Kein Backup angelegt!" );
        }

        // The snapshot's containers become the live ones, so objects obtained from getters before
        // the restore no longer reflect this object's state.
        changedticketFields = backup.changedticketFields;
        changedUserFields = backup.changedUserFields;
        contentText = backup.contentText;
        customParameterMap = backup.customParameterMap;
        isBounceMail = backup.isBounceMail;
        newUserCanBeCreated = backup.newUserCanBeCreated;
        readInAccount = backup.readInAccount;
        receivedDate = backup.receivedDate;
        responseType = backup.responseType;
        senderMail = backup.senderMail;
        senderName = backup.senderName;
        senderUserAccount = backup.senderUserAccount;
        subject = backup.subject;
        ticketId = backup.ticketId;
        ticketStatusChangedByTrigger = backup.ticketStatusChangedByTrigger;

        // Dropping the snapshot means a second restore without a new backup() throws.
        backup = null;
    }

    public MutableUserData getChangedUserFields()
    {
        return changedUserFields;
    }

    public String getAcknowledgeString()
    {
        return acknowledgeString;
    }

    /**
     * Set an acknowledge string if it has not yet been set.
     * 
     * @param acknowledgeString the acknowledge string to set
     */
    public void setAcknowledgeStringIfNotSetYet( String acknowledgeString )
    {
        // The first value set is kept; later calls are ignored until the field is null, which
        // never happens again after a non-null value.
        if( this.acknowledgeString == null )
        {
            this.acknowledgeString = acknowledgeString;
        }
    }

    public void setWiedervorlageDateByTrigger( long time )
    {
        this.wiedervorlageDate = time;
    }

    public long getWiedervorlageDateChangedByTrigger()
    {
        return this.wiedervorlageDate;
    }

    public void setFallbackAccountForTicketOwner( GUID fallbackOwnerGUID )
    {
        this.fallbackOwnerGUID = fallbackOwnerGUID;
    }

    public GUID getFallbackOwnerGUID()
    {
        return fallbackOwnerGUID;
    }
}

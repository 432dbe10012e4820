package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

import java.sql.Connection;

public class TicketAttachmentsDatabaseDuplicator implements TicketAttachmentsDuplicatorExtension
{

    private TicketService ticketService;

    private AttachmentStatementProvider attachmentStatementProvider;

    private AttachmentDuplicatorImpl attachmentDuplicator;

    /**
     * Set's the {@link TicketService} which is used for addressing the database.
     *
     * @param ticketService the ticket service
     * @throws IllegalArgumentException when the ticket service is null
     */
    public void setTicketService( TicketService ticketService )
    {
        if ( ticketService == null )
        {
            throw new IllegalArgumentException( "ticket service must not be null" ); //$NON-NLS-1$
        }
        this.ticketService = ticketService;
    }

    /**
     * Set's the {@link AttachmentStatementProvider} which is used for addressing the database.
     *
     * @param attachmentStatementProvider the attachment connection provider
     * @throws IllegalArgumentException when the attachment connection provider is null
     */
    public void setAttachmentConnectionProvider( AttachmentStatementProvider attachmentStatementProvider )
    {
        if ( attachmentStatementProvider == null )
        {
            throw new IllegalArgumentException( "attachment connection provider must not be null" ); //$NON-NLS-1$
        }
        this.attachmentStatementProvider = attachmentStatementProvider;
    }

    /**
     * Set's the {@link AttachmentDuplicatorImpl} which is used for addressing the database.
     *
     * @param attachmentDuplicator the attachment duplicator
     * @throws IllegalArgumentException when the attachment duplicator is null
     */
    public void setAttachmentsDuplicator( AttachmentDuplicatorImpl attachmentDuplicator )
    {
        if ( attachmentDuplicator == null )
        {
            throw new IllegalArgumentException( "attachment duplicator must not be null" ); //$NON-NLS-1$
        }
        this.attachmentDuplicator = attachmentDuplicator;
    }

    @Override
    public AttachmentDuplicationResult duplicateAttachments( Connection connection, int originalTicketId,
                                                             int originalStepId, int duplicateTicketId,
                                                             int duplicateTicketStepId )
    {
        if ( ticketService == null || attachmentStatementProvider == null || attachmentDuplicator == null )
        {
            throw new IllegalStateException(
                "at least one of AttachmentsDatabaseDuplicator's mandatory dependencies is null" ); //$NON-NLS-1$
        }
        if ( connection == null )
        {
            throw new IllegalArgumentException( "connection must not be null" ); //$NON-NLS-1$
        }
        if ( originalTicketId < 0 )
        {
            throw new IllegalArgumentException( "original ticket id must not be negative" ); //$NON-NLS-1$
        }
        if ( originalStepId < 0 )
        {
            throw new IllegalArgumentException( "original ticket step id must not be negative" ); //$NON-NLS-1$
        }
        if ( duplicateTicketId < 0 )
        {
            throw new IllegalArgumentException( "duplicate ticket id must not be negative" ); //$NON-NLS-1$
        }

        return attachmentDuplicator.duplicateAttachments( AttachmentOwnerType.TicketAttachment, originalTicketId,
                                                          originalStepId, duplicateTicketId, duplicateTicketStepId );
    }

}

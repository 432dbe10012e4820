package com.inet.helpdesk.core.provider;

import com.inet.helpdesk.core.components.DialogBase;

import java.util.ArrayList;

/**
 * This interface is for ticket and e-mail processing
 * 
 *  
 */
public interface HdDialogProvider {

    /**
     * Returns the dialog for processing the ticket with the given id.
     * 
     * @param ticketId the ticket id
     * @return the TicketProcessingDialog
     */
    public TicketProcessingDialog getTicketDialog( int ticketId );

    /**
     * Returns the dialogs for processing the e-mails of the ticket with the given id.
     * 
     * @param ticketId the ticket id
     * @return the dialogs
     */
    public ArrayList<DialogBase> getEmailDialog( int ticketId );
}

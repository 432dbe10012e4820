package com.inet.helpdesk.core.provider;

import com.inet.helpdesk.core.components.ConvertablePanel;

import java.awt.Component;

/**
 * Ticket Processing Dialog will able to allow a user to close an already opened ticket 
 * 
 *  
 */
public interface TicketProcessingDialog {

    /**
     * This method is expected to provide a close operation for
     * a existing ticket
     * 
     * @param ticketId this parameter is used to define a ticket, that should be closed
     */
    public void closeTicket( int ticketId );

    /**
     * This method is expected to be able to return a GUI component with some information
     * about the Ticket Processing for display policies
     * 
     * @return a UI component
     */
    public Component getDisplayComponent();

    /**
     * This method is expected to return the ticket information panel
     * 
     * @return the information panel with some customized information or with default information
     */
    public ConvertablePanel getInformationsPanel();

}

/*
 * Builds the same attachment-copying extension for ticket creation that the action factory builds
 * for actions. Here the quick ticket ID comes from the create-ticket-with-quick-ticket arguments
 * instead of the apply-quick-ticket ones.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsActionExtension;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData;
import com.inet.helpdesk.plugins.quickticket.CreateTicketWithQuickTicketExtensionFactory.CreateTicketWithQuickTicketExtensionData;

public class AddQuickTicketAttachmentsForNewTicketExtensionFactory implements CreateTicketExtensionFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket,
                                                   ExtensionArguments arguments,
                                                   MutableTicketData ticketFields )
  {
    // Reads the attachment-name argument shared with the action factory; without it, null is
    // returned and no attachments are copied.
    AddQuickTicketAttachmentsExtensionData extData = arguments.get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
    if( extData != null )
    {
      CreateTicketWithQuickTicketExtensionData createTicketWithQuickTicketExtData = arguments.get( CreateTicketWithQuickTicketExtensionFactory.EXTARG_CREATE_TICKET_WITH_QT );
      // Names without the quick ticket data cannot be resolved to a source, so an error is thrown
      // instead of returning null.
      if( createTicketWithQuickTicketExtData == null )
      {
        throw new IllegalStateException( "extension can not be created if part of required data is missing" );
      }

      // The created ticket's attachments are then copied through the extension's beforeCreate
      // hook.
      return new AddQuickTicketAttachmentsActionExtension( createTicketWithQuickTicketExtData.getQuickTicketIntID(),
                                                           extData );
    }
    return null;
  }

}

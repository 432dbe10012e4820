/*
 * Supplies the ticket-creation pipeline with an extension that puts uploaded files into the first
 * step of a new ticket. The factory reads the attachment payload from the extension arguments and
 * hands it to AddAttachmentsTicketActionExtension, which does the actual work.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;

/**
 * Extension factory for extending the creation of new tickets with attachments.
 */
public class AddAttachmentsForNewTicketExtensionFactory implements CreateTicketExtensionFactory {

  @Override
  public CreateTicketExtension createIfApplicable(OperationChangedTicket ticket, ExtensionArguments arguments,
                                                  MutableTicketData ticketFields)
  {
    // The argument may be absent. A null value passes through the cast, and the extension then
    // works with an empty attachment list.
    Object extData = arguments.get(AttachmentsServerPlugin.EXTARG_ATTACHMENTS);
    // An extension is returned even when there are no attachments, because the step's HTML text
    // still needs its external images converted.
    return new AddAttachmentsTicketActionExtension((AddAttachmentsExtensionData)extData);
  }

  @Override
  public int getExecutionPriority()
  {
    return 10;
  }
}

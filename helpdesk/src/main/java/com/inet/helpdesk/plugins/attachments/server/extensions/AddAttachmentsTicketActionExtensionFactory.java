/*
 * Attaches the attachment-adding extension to each ticket action except the one with id -22. The
 * extension is built from the attachment data in the extension arguments.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;

/**
 * Extension factory for extending ticket actions with attachments.
 */
public class AddAttachmentsTicketActionExtensionFactory implements TicketActionExtensionFactory {
  
  @Override
  public TicketActionExtension createIfApplicable(OperationChangedTicket ticket, ActionVO action,
                                                  ExtensionArguments arguments, MutableReaStepData reaStepData)
  {
    Object extData = arguments.get(AttachmentsServerPlugin.EXTARG_ATTACHMENTS);

    // For action id -22 no extension is created, so that action's step gets neither attachments
    // nor external-image conversion.
    if (action.getId() != -22) {

      // Missing attachment data is allowed; the extension then only converts external images in
      // HTML step text.
      return new AddAttachmentsTicketActionExtension((AddAttachmentsExtensionData)extData);
    }

    // Null tells the caller that the factory does not apply to this action.
    return null;
  }
  
  @Override
  public int getExecutionPriority()
  {
    return 10;
  }
  
}

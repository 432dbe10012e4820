/*
 * Creates an EmailAttachmentExtension for both ticket creation and ticket actions, but only when
 * the extension arguments carry email data under EXTARG_EMAIL_DATA. The extension rewrites the
 * mail's image references in the step text and stores the mail's files as attachment data back
 * into the same arguments, so both entry points share one code path.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions.mail;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

/**
 * Factory to process an {@link EmailReceivedArgument} extension argument and
 * manipulate the content of a ticket for images.
 * In fact we create a {@link EmailAttachmentExtension} as action extension
 * and as ticket creation extension.
 */
public class EmailAttachmentExtensionFactory implements CreateTicketExtensionFactory, TicketActionExtensionFactory {

    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action,
                                                     ExtensionArguments arguments,
                                                     MutableReaStepData reaStepFields ) {
        // Both overloads read the same key and hand over the shared arguments object, so the
        // created extension can add its attachment data to it; a missing email argument yields
        // null, meaning no extension for this action.
        EmailReceivedArgument emailReceivedArgument = ( EmailReceivedArgument )arguments.get( ExtensionArguments.EXTARG_EMAIL_DATA );
        if( emailReceivedArgument != null ) {
            return new EmailAttachmentExtension( arguments, emailReceivedArgument );
        }
        return null;
    }

    @Override
    public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket,
                                                     ExtensionArguments arguments, MutableTicketData ticketFields ) {
        // On the creation path the resulting extension works on the first request step in
        // beforeCreate instead of on a new action step.
        EmailReceivedArgument emailReceivedArgument = ( EmailReceivedArgument )arguments.get( ExtensionArguments.EXTARG_EMAIL_DATA );
        if( emailReceivedArgument != null ) {
            return new EmailAttachmentExtension( arguments, emailReceivedArgument );
        }
        return null;
    }

    @Override
    public int getExecutionPriority() {
        // Fixed priority of -10 used to order this factory among the other extension factories.
        return -10;
    }
}

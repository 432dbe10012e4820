package com.inet.helpdesk.mail;

import com.inet.helpdesk.core.data.TicketDataConnector.MailNotification;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Status;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import srv.mail.AutoMailSender;

/**
 * Sends the automatic mails of an action (to the end user, the dispatchers and the resource, as the mail settings say):
 * the kind of mail follows from the action, the change of the status and {@link ExtensionArguments#EXTARG_AUTO_MAIL}
 * ({@link AutoMailSender#getMailType}). They go out once the action is stored.
 */
public class AutoMailActionExtensionFactory implements TicketActionExtensionFactory
{
    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments,
                                                     MutableReaStepData reaStepFields )
    {
        MailNotification notification = arguments.get( ExtensionArguments.EXTARG_AUTO_MAIL );
        MailNotification mails = notification == null ? MailNotification.SERVERSETTING : notification;
        if( mails == MailNotification.NEVER )
        {
            return null;
        }
        Integer statusBefore = ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID );
        boolean wasClosed = statusBefore != null && Status.isClosedStatus( statusBefore );
        // the action's own step may dispatch the ticket; the mails of a new step go to the dispatchers only if it was not dispatched before
        boolean wasDispatched = ticket.getAttributeValue( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID ) != null;
        return ( act, changedTicket, step, operations ) -> {
            int status = changedTicket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID );
            boolean closed = Status.isClosedStatus( status );
            int mailType = AutoMailSender.getMailType( mails, act.getId(), !wasClosed && closed, Status.isClosedOrDeletedStatus( status ) );
            UserAccount producer = UserManager.getInstance().getCurrentUserAccount();
            // the mails read the ticket as it is stored, so they go out once the change is written
            changedTicket.getAfterWriteOperations().add( () -> AutoMailSender.sendAutoMailAndNotifyResourceIfNeeded( changedTicket.getTicketId(), mailType, producer, wasDispatched ) );
        };
    }
}

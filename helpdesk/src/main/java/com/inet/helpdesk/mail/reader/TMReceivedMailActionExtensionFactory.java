package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;

/**
 * Fills the step of the action that a received mail applies to an existing ticket ({@link EmailReader_HDProcessing}
 * hands the mail over in {@link ExtensionArguments#EXTARG_EMAIL_DATA} and an empty step): the text, addresses and date
 * of the mail, the ticket fields that the mail triggers changed and the status that they set. The counterpart of
 * {@link CreateTicketFromMailExtension} for a new ticket.
 */
public class TMReceivedMailActionExtensionFactory implements TicketActionExtensionFactory
{
    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments,
                                                     MutableReaStepData reaStepFields )
    {
        Object data = arguments.get( ExtensionArguments.EXTARG_EMAIL_DATA );
        if( !(data instanceof TMReceivedMailDataArgument) )
        {
            return null;
        }
        TMReceivedMailDataArgument mail = (TMReceivedMailDataArgument)data;
        return ( act, changedTicket, step, operations ) -> {
            step.getText().setText( mail.getContentText().getText() );
            step.getText().setIsHtml( mail.getContentText().isHtml() );
            step.getAttributes().put( ReaStepVO.ATTRIBUTE_HAS_TEXT, !mail.getContentText().getText().isEmpty() );
            step.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_DESC, mail.getReaStepDescriptionString() );
            step.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_USER_INFO, mail.getAcknowledgeString() );
            step.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_USER_DISPLAY_NAME, mail.getSenderName() );
            step.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_IN, mail.getSenderMail() );
            step.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_AN, mail.getReceiverMail() );
            step.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_CC, mail.getReceiverCCMail() );
            step.getFields().put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( mail.getReceivedDate() ) );
            step.getFields().put( ReaStepVO.FIELD_EMAIL_MESSAGE_ID, mail.getMessageId() );
            step.getFields().put( ReaStepVO.FIELD_EMAIL_REFERENCE, mail.getReferenceId() );
            if( !mail.getChangedTicketFields().isEmpty() )
            {
                operations.updateTicketData( changedTicket, mail.getChangedTicketFields() );
            }
            CreateTicketFromMailExtension.applyPossibleStatusSetByMailTrigger( changedTicket, ExtensionArguments.create(), mail, operations );
        };
    }

    /**
     * Before the attachments' extension (-10), which works on the text of the step.
     */
    @Override
    public int getExecutionPriority()
    {
        return -20;
    }
}

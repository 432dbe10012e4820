package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.mail.reader.TMReceivedMailDataArgument;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;

/**
 * Extension to create a ticket based on the current mail plugin context.
 */
public class CreateTicketFromMailExtension implements CreateTicketExtensionFactory
{

    @Override
    public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket, ExtensionArguments arguments, MutableTicketData ticketFields )
    {
        // The cast assumes the value stored under EXTARG_EMAIL_DATA is a
        // TMReceivedMailDataArgument; any other type fails here with a ClassCastException.
        TMReceivedMailDataArgument arg = (TMReceivedMailDataArgument)arguments.get( ExtensionArguments.EXTARG_EMAIL_DATA );
        // Only tickets created from a received mail get this extension. Returning null tells the
        // caller the factory does not apply.
        if( arg != null )
        {
            return new ExtensionImpl( arg );
        }
        return null;
    }

    /**
     * This method checks if triggers of the current mail read plugin set a status for the ticket
     * and if it does apply the matching action as a subsequent operation. If the ticket has a
     * dispatching ReaStep, the status is also set as ticket attribute.
     *
     * @param ticket the ticket operation model
     * @param args the arguments to hand over to the sub operations
     * @param mailData the send mail to check with the triggers set
     * @param operations the OperationExtensions methods to make
     */
    public static void applyPossibleStatusSetByMailTrigger( OperationChangedTicket ticket, ExtensionArguments args, TMReceivedMailDataArgument mailData,
                                                            TicketSubOperations operations )
    {
        // Without a status from the mail triggers, nothing is done, not even the status attribute
        // write below.
        if( mailData.getTicketStatusChangedByTrigger() != null )
        {
            // Values below 100 are raised to 100. For example, a trigger status of 42 becomes 100,
            // matches none of the branches below, and is still written as the status attribute
            // when a dispatching step exists.
            int ticketStatusChangedByTrigger = Math.max( Status.AUTORISIERT, mailData.getTicketStatusChangedByTrigger().intValue() );
            // The thresholds are tested from the highest down. So 450 takes only the first branch,
            // 300 to 399 the second, and exactly 293 the third. Any other value below 300 applies
            // no action.
            if( ticketStatusChangedByTrigger >= Status.LOESCHEN )
            {
                operations.applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( Actions.AKTION_LOESCHEN ),
                                        ExtensionArguments.generateForSubOperation( args ) );
            }
            else if( ticketStatusChangedByTrigger >= Status.BEENDEN )
            {
                operations.applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( Actions.AKTION_BEENDEN ),
                                        ExtensionArguments.generateForSubOperation( args ) );
            }
            else if( ticketStatusChangedByTrigger == Status.AUTO_BEENDIGUNG )
            {
                // The action is applied only when the ticket is not already in status 293.
                if( ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID ).intValue() != Status.AUTO_BEENDIGUNG )
                {
                    operations.applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( Actions.AKTION_AUTO_BEENDEN ),
                                            ExtensionArguments.generateForSubOperation( args ) );
                }
            }
            // This runs whichever branch was taken, including when no action was applied, and
            // stores the clamped value rather than the raw trigger value.
            if( ticket.getAttributeValue( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID ) != null )
            {
                ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, ticketStatusChangedByTrigger );
            }
        }
    }

    /**
     * Extension to create a ticket based on the current mail plugin context.
     *
    */
    private class ExtensionImpl implements CreateTicketExtension
    {
        private TMReceivedMailDataArgument arg;

        public ExtensionImpl( TMReceivedMailDataArgument arg )
        {
            this.arg = arg;
        }

        /**
         * Fill the creation step with data from mail
         *
         * @param newTicket
         * @param anfrageStep
         * @param operations
         * @see com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension#beforeCreate(com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket,
         *      com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep, com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations)
         */
        @Override
        public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep, TicketSubOperations operations )
        {
            anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_DESC, arg.getReaStepDescriptionString() );
            anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_USER_INFO, arg.getAcknowledgeString() );
            anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_USER_DISPLAY_NAME, arg.getSenderName() );
            anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_IN, arg.getSenderMail() );
            anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_AN, arg.getReceiverMail() );
            anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_CC, arg.getReceiverCCMail() );
            // The processing time and the inquiry date below both come from the mail's received
            // date, not from the time the ticket is created.
            anfrageStep.getFields().put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( arg.getReceivedDate() ) );
            // Message id and reference are stored with a plain put, unlike the fields above.
            anfrageStep.getFields().put( ReaStepVO.FIELD_EMAIL_MESSAGE_ID, arg.getMessageId() );
            anfrageStep.getFields().put( ReaStepVO.FIELD_EMAIL_REFERENCE, arg.getReferenceId() );

            newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_INQUIRY_DATE, arg.getReceivedDate() );
            // New arguments are created here because the arguments given to createIfApplicable are
            // not kept. Trigger actions run only after the step fields and the inquiry date are
            // set.
            applyPossibleStatusSetByMailTrigger( newTicket, ExtensionArguments.create(), arg, operations );
        }

    }

}

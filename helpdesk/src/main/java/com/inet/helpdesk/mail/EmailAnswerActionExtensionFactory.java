package com.inet.helpdesk.mail;

import java.util.Vector;

import com.inet.helpdesk.core.mail.extension.SendMailExtension;
import com.inet.helpdesk.core.mail.extension.SendMailExtensionContext;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.AdditionalEmailAction;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.plugin.ServerPluginManager;

import srv.mail.Mail;

/**
 * Sends the mail of an answer: an action that mails (the action -7 or an action to the status "mail sent", with
 * {@link ExtensionArguments#EXTARG_APPLY_ANSWER}) sends the text of its step with the attachments that the
 * {@link SendMailExtension}s add to the receivers and from the sender of the step, through {@link Mail}; then it
 * closes the ticket or sets it to close later, as the {@link AdditionalEmailAction} says.
 */
public class EmailAnswerActionExtensionFactory implements TicketActionExtensionFactory
{
    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments,
                                                     MutableReaStepData reaStepFields )
    {
        AdditionalEmailAction answer = arguments.get( ExtensionArguments.EXTARG_APPLY_ANSWER );
        if( answer == null || (action.getId() != -7 && action.getStatusID() != Status.EMAIL_GESENDET) )
        {
            return null;
        }
        Integer referencedStep = arguments.get( ExtensionArguments.EXTARG_APPLY_ANSWER_REFERENCED_STEP );
        return ( act, changedTicket, step, operations ) -> {
            int ticketId = changedTicket.getTicketId();
            ReaStepTextVO text = step.getText().toVO();
            SendMailExtensionContext context = new SendMailExtensionContext( text, text.getText() );
            for( SendMailExtension extension : ServerPluginManager.getInstance().get( SendMailExtension.class ) )
            {
                extension.doExtendMailMessage( context, ticketId, step.getReaStepId() );
            }
            Vector<Object> files = new Vector<>();
            Vector<Object> names = new Vector<>();
            for( SendMailExtension.AttachmentInfo attachment : context.getAttachmentsForMail() )
            {
                files.add( attachment.getFilePath() );
                names.add( attachment.getFileName() );
            }
            MutableReaStepData fields = step.getFields();
            Mail.send( ticketId, step.getReaStepId(), context.getMailContextText(), text.isHtml(), changedTicket.createIntermediateTicketVO().getSubject(),
                       value( fields.get( ReaStepVO.FIELD_EMAIL_AN ) ), value( fields.get( ReaStepVO.FIELD_EMAIL_CC ) ),
                       value( fields.get( ReaStepVO.FIELD_EMAIL_BCC ) ), fields.get( ReaStepVO.FIELD_EMAIL_IN ), null, files, names, referencedStep );

            int followUp = answer == AdditionalEmailAction.SEND_AND_CLOSE ? Actions.AKTION_BEENDEN
                            : answer == AdditionalEmailAction.SEND_AND_CLOSE_AFTER_X_DAYS ? -32 : 0;
            if( followUp != 0 )
            {
                operations.applyAction( changedTicket, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( followUp ),
                                        ExtensionArguments.generateForSubOperation( arguments ) );
            }
        };
    }

    private static String value( String text )
    {
        return text == null ? "" : text;
    }

    /**
     * After the extension that adds the attachments of the step (10), whose files the mail takes.
     */
    @Override
    public int getExecutionPriority()
    {
        return 20;
    }
}

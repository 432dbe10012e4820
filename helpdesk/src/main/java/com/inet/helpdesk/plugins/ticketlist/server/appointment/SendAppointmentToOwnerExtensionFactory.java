/*
 * Sends the ticket owner a separate email with an .ics calendar attachment when an appointment
 * action is applied and the renderer's send-to-owner argument is TRUE. createIfApplicable filters
 * on the action and that argument and captures the appointment date from the arguments. The
 * returned extension's extendTicketAction then resolves the owner, the owner's email and the
 * appointment date, builds the calendar file through AppointmentIcsBuilder, and applies a nested
 * send-only email action. Each missing piece ends the work without an email, and after the email
 * action the ticket's earlier status is written back.
 */
package com.inet.helpdesk.plugins.ticketlist.server.appointment;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.id.GUID;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the "Send appointment to owner" feature.
 *
 * When an appointment action is applied and the "sendAppointmentToOwner" flag
 * is set, this factory sends a <b>separate</b> email to the ticket owner with a
 * .ics calendar attachment.
 *
 * If the ticket owner does not have an email address, no email is sent.
 */
public class SendAppointmentToOwnerExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public int getExecutionPriority()
  {
    return 100;
  }

  @Override
  public @Nullable TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket ticket,
                                                             @Nonnull ActionVO action,
                                                             @Nonnull ExtensionArguments arguments,
                                                             @Nonnull MutableReaStepData reaStepFields )
  {
    // The action is checked first, so the arguments are only read for appointment actions.
    if( !isAppointmentAction( action ) )
    {
      return null;
    }
    // The flag is present only when the renderer's prepareReastepActionData saw the checkbox value
    // "true"; a null or FALSE value yields no extension.
    Boolean send = arguments.get( SendAppointmentToOwnerRendererExtension.EXTARG_SEND_APPOINTMENT_TO_OWNER );
    if( !Boolean.TRUE.equals( send ) )
    {
      return null;
    }
    // May be null here; it only serves as a fallback, because extendTicketAction prefers the
    // ticket's own appointment attribute.
    Long appointmentDate = arguments.get( ExtensionArguments.EXTARG_APPOINTMENT );
    return new SendAppointmentToOwnerExtension( appointmentDate );
  }

  private static boolean isAppointmentAction( ActionVO action )
  {
    // Same test as the renderer's, so the checkbox and the email follow the same rule: either the
    // action id matches or the action's target status does.
    return action.getId() == Actions.AKTION_TERMIN_VEREINBAREN || action.getStatusID() == Status.TERMINVEREINBART;
  }

  private class SendAppointmentToOwnerExtension implements TicketActionExtension
  {

    /**
     * Appointment timestamp in epoch milliseconds, taken from the action arguments when the
     * extension was created and used only if the ticket attribute is null.
     */
    private final Long appointmentDateFromArgs;

    SendAppointmentToOwnerExtension( @Nullable Long appointmentDateFromArgs )
    {
      this.appointmentDateFromArgs = appointmentDateFromArgs;
    }

    @Override
    public void extendTicketAction( com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO action,
                                    OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      // Without this ticket state there is no owner or subject to work with, so the method stops.
      TicketVO ticketVO = ticket.createIntermediateTicketVO();
      if( ticketVO == null )
      {
        return;
      }

      // --- Resolve ticket owner and email ---
      GUID ownerID = ticketVO.getOwnerID();
      if( ownerID == null )
      {
        return;
      }
      // An owner ID that does not resolve to an account also ends the method without an email.
      UserAccount owner = UserManager.getInstance().getUserAccount( ownerID );
      if( owner == null )
      {
        return;
      }

      // The stored email field is reduced to one address; a null or empty result means nothing is
      // sent.
      String ownerEmail = EmailAddressHelper.get().getFirstEmailAddress(
              owner.getValue( UsersAndGroups.FIELD_EMAIL ) );
      if( ownerEmail == null || ownerEmail.isEmpty() )
      {
        // Owner has no email address – skip emailing.
        return;
      }

      // --- Resolve appointment date ---
      Long appointmentDate = ticket.getAttributeValue( Tickets.ATTRIBUTE_TERMINVEREINBARUNG );
      // The ticket attribute wins over the argument; for example, an attribute of null and an
      // argument of 1700000000000 means the argument value is used.
      if( appointmentDate == null )
      {
        appointmentDate = appointmentDateFromArgs;
      }
      // Only this case is logged, since an appointment action reached this point without any date.
      if( appointmentDate == null )
      {
        TicketListServerPlugin.LOGGER.warn(
                "SendAppointmentToOwner: no appointment date found for ticket " + ticket.getTicketId() );
        return;
      }

      String ticketSubject = ticketVO.getSubject();
      int ticketNr = ticketVO.getID();

      // --- Build .ics attachment ---
      Date date = new Date( appointmentDate.longValue() );
      // The pattern formats in the JVM's default time zone; for example, epoch 0 in a UTC zone
      // becomes "01.01.1970 00:00". A new formatter per call avoids sharing a SimpleDateFormat
      // across threads, and the same string feeds both the .ics description and the email body.
      SimpleDateFormat dateFormatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
      String formattedDate = dateFormatter.format( date );
      byte[] icsData;
      try
      {
        // The event summary reuses the email subject message; the event starts at date and ends
        // one hour later.
        icsData = AppointmentIcsBuilder.build(
                TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.appointment.email.subject", ticketSubject ),
                TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.appointment.email.description", String.valueOf( ticketNr ), ticketSubject,
                                                          formattedDate ),
                date );
      }
      catch( IOException e )
      {
        // If the calendar cannot be serialized, the error is logged and no email is sent; the
        // exception does not reach the triggering action.
        TicketListServerPlugin.LOGGER.error( e );
        return;
      }

      // --- Send separate email to the owner ---
      // Sender: the sender information recorded for this ticket, otherwise the
      // currently logged-in user.
      String senderEmail = resolveSenderEmail( ticketVO );

      // Fresh step data addresses the email to the owner only and keeps it apart from the
      // reaStepFields of the triggering action.
      MutableReaStepData emailStepData = new MutableReaStepData();
      emailStepData.put( ReaStepVO.FIELD_EMAIL_AN, ownerEmail );
      // An empty string replaces an unresolved sender, so the field is never null.
      emailStepData.put( ReaStepVO.FIELD_EMAIL_IN, senderEmail != null ? senderEmail : "" );
      emailStepData.put( ReaStepVO.FIELD_DESC,
                         TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.appointment.email.subject", ticketSubject ) );

      String body = TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.appointment.email.body", String.valueOf( ticketNr ), ticketSubject,
                                                              formattedDate );
      ReaStepTextVO emailText = ReaStepTextVO.of( body, false );

      ExtensionArguments emailArgs = ExtensionArguments.create();
      emailArgs.put( ExtensionArguments.EXTARG_APPLY_ANSWER, ExtensionArguments.AdditionalEmailAction.SEND_ONLY );
      // The file name comes from the ticket number, so ticket 4711 gives "termin_4711.ics". The
      // attachment travels in the attachments plugin's extension argument rather than in the step
      // data.
      LargeContent icsAttachment = new LargeContent( icsData );
      icsAttachment.setName( "termin_" + ticketNr + ".ics" );
      icsAttachment.setContentType( AttachmentType.Attachment );
      List<LargeContent> attachments = new ArrayList<>();
      attachments.add( icsAttachment );
      emailArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( attachments ) );

      // The status is read before the email action runs, so it can be written back afterwards.
      int statusBeforeEmail = ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID );
      ActionVO emailAction = ActionManager.getInstance().get( Actions.AKTION_EMAIL_SENDEN );

      // Runs the email action on the same ticket within the current operation, using the
      // owner-addressed step data, the body text and the attachment arguments.
      operations.applyActionWithChecks( ticket, emailStepData, emailText, emailAction, emailArgs, true );

      // Restore the status the ticket had before the email action.
      ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, statusBeforeEmail );
    }

    /**
     * Determines the email sender: the first sender information recorded for this
     * ticket. If the ticket has no sender information, the currently logged-in
     * user's email is used.
     *
     * @param ticketVO the ticket
     * @return the email address, or {@code null} if it cannot be resolved
     */
    private @Nullable String resolveSenderEmail( TicketVO ticketVO )
    {
      // Any exception while reading the sender records is logged, and the method falls through to
      // the current-user fallback.
      try
      {
        List<TicketEmailSenderInformation> senders =
                TicketManager.getReader().getSenderInformationForTicket( ticketVO.getID() );
        // Only the first record counts; if its email is null, null is returned and the current
        // user is not consulted.
        if( !senders.isEmpty() )
        {
          TicketEmailSenderInformation first = senders.get( 0 );
          return first.getEmail();
        }
      }
      catch( Exception e )
      {
        TicketListServerPlugin.LOGGER.error( e );
      }
      // Fallback: currently logged-in user's email.
      UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
      // Without a current user account the result is null, which the caller turns into an empty
      // sender field.
      if( currentUser != null )
      {
        return EmailAddressHelper.get().getFirstEmailAddress(
                currentUser.getValue( UsersAndGroups.FIELD_EMAIL ) );
      }
      return null;
    }
  }
}

/*
 * Checks the appointment time passed in the extension arguments for follow-up and appointment
 * actions before anything changes, rejecting missing or past values. It then returns an extension
 * that keeps only that time. When the action runs, the extension fills an empty step description
 * with the formatted date and sets, clears or leaves the ticket's follow-up date and appointment
 * attributes.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;

import java.text.SimpleDateFormat;

import javax.annotation.Nullable;

/**
 * Implements required logic for wiedervorlageDate, terminVereinbarung and processing times.
 */
public class AppointmentTimeActionExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO actionVO,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // Any value that is not a Long, including a missing one, is treated as no appointment.
    Long terminDate = arguments.get( ExtensionArguments.EXTARG_APPOINTMENT ) instanceof Long
      ? ( (Long)arguments.get( ExtensionArguments.EXTARG_APPOINTMENT ) ) : null;

    // An action counts as a follow-up either by its own ID or by the status it sets; the
    // appointment branch below is checked only when this one does not match.
    if( actionVO.getId() == Actions.AKTION_WIEDERVORLEGEN || Status.WIEDERVORLAGE == actionVO.getStatusID() )
    {
      if( terminDate == null )
      {
        String msg = "For action " + actionVO.getId()
          + " a wiedervorlageDate must be specified. Use ExtensionArguments.EXTARG_APPOINTMENT.";
        HDLogger.debug( msg );
        throw new IllegalArgumentException( msg );
      }

      // Compared with the current clock time; the current instant itself is still accepted.
      if( terminDate < System.currentTimeMillis() )
      {
        String msg = Tickets.MSG.getMsg( "error.appointmentNotInPast" );
        HDLogger.debug( msg );
        throw new IllegalArgumentException( msg );
      }

    }
    else if( actionVO.getId() == Actions.AKTION_TERMIN_VEREINBAREN || Status.TERMINVEREINBART == actionVO.getStatusID() )
    {
      if( terminDate == null )
      {
        String msg = "For action " + actionVO.getId()
          + " a terminVereinbarung must be specified. Use ExtensionArguments.EXTARG_APPOINTMENT.";
        HDLogger.debug( msg );
        throw new IllegalArgumentException( msg );
      }
    }

    // An extension is returned for every action, with a null time for those not checked above; it
    // may still clear a follow-up date for them.
    return new ProcessingTimeActionExtension( terminDate );
  }

  private class ProcessingTimeActionExtension implements TicketActionExtension
  {

    /**
     * The three constants choose what happens to the ticket's follow-up date: store the new time,
     * clear it, or leave it unchanged.
     */
    private static final int UPDATE_DATE = 1;

    private static final int RESET_DATE = 2;

    private static final int LEAVE_DATE = 3;

    private final Long termin;

    /**
     * @param termin the appointment time. Can be null.
     */
    public ProcessingTimeActionExtension( @Nullable Long termin )
    {
      this.termin = termin;
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      boolean isTerminAction = action.getId() == Actions.AKTION_TERMIN_VEREINBAREN || Status.TERMINVEREINBART == action.getStatusID();
      boolean isWiedervorlegenAction = action.getId() == Actions.AKTION_WIEDERVORLEGEN || Status.WIEDERVORLAGE == action.getStatusID();

      // Only a missing or blank description is replaced; text the user entered is kept.
      if( reaStep.getFields().get( ReaStepVO.FIELD_DESC ) == null
        || reaStep.getFields().get( ReaStepVO.FIELD_DESC ).trim().isEmpty() )
      {
        // Formats in the JVM default time zone as day.month.year hour:minute:second.
        SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );

        String dateString = null;
        if( termin != null )
        {
          if( isWiedervorlegenAction || isTerminAction )
          {
            dateString = formatter.format( termin );
          }
        }

        if( dateString != null )
        {
          reaStep.getFields().put( ReaStepVO.FIELD_DESC, dateString );
        }
      }

      int updateTicketWithWiedervorlageDate = LEAVE_DATE;
      if( isWiedervorlegenAction )
      {
        updateTicketWithWiedervorlageDate = UPDATE_DATE;
      }
      else if( !isWiedervorlegenAction && action.getStatusID() != -100 && action.getStatusID() != 150 )
      {
        Long wiedervorlageDate = ticket.getAttributeValue( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE );
        if( wiedervorlageDate != null )
        {
          updateTicketWithWiedervorlageDate = RESET_DATE;
        }
      }

      // RESET_DATE writes null into the new attributes, while LEAVE_DATE writes nothing, so the
      // stored value stays unchanged.
      if( updateTicketWithWiedervorlageDate != LEAVE_DATE )
      {
        ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE,
                                             updateTicketWithWiedervorlageDate == UPDATE_DATE ? termin : null );
      }

      // The remove action writes null into the appointment attribute; an appointment action stores
      // the validated time.
      if( isTerminAction || action.getId() == Actions.AKTION_TERMIN_ENTFERNEN )
      {
        ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_TERMINVEREINBARUNG,
                                             action.getId() == Actions.AKTION_TERMIN_ENTFERNEN ? null : termin );
      }
    }
  }
}

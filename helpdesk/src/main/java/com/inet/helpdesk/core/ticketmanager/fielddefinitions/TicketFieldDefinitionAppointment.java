/*
 * Defines the appointment date field on a date-based definition and, for editing, only offers a
 * hint that names the action with id 10. The hint appears when the current user may run that
 * action and ActionManager returns it; otherwise no edit definition is returned.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.HintOnlyFieldEditDefinition;

/**
 * A field to hold an appointment date
 *
 */
public class TicketFieldDefinitionAppointment extends AbstractTicketFieldDefinitionWithDate
{

  /**
   * Create new instance.
   *
   * @param prio to be used
   */
  public TicketFieldDefinitionAppointment( int prio )
  {
    super( Tickets.ATTRIBUTE_TERMINVEREINBARUNG, false, prio );
  }

  @Override
  public FieldEditDefinition getEditDefinition()
  {
    // The same id 10 is used for the permission check and the lookup, so both refer to one action.
    if( TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( 10 ) )
    {
      ActionVO appointmentAction = ActionManager.getInstance().get( 10 );
      if( appointmentAction != null )
      {
        return new HintOnlyFieldEditDefinition( Tickets.ATTRIBUTE_TERMINVEREINBARUNG.getKey(),
                                                Tickets.MSG.getMsg( "hint.appointment", appointmentAction.getDisplayValue() ) );
      }
    }
    return null;
  }

}

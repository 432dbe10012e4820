package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

/**
 * The presenter for a ticket outside the process gui to manage the correct
 * behavior of the gui components depended on the access state for the ticket.<br>
 * This presenter handles the following scenarios:<br>
 * <ul>
 *   <li>
 *     Presenting the ticket if a user has not write access.
 *   </li>
 *   <li>
 *     Presenting the ticket if a user has write access and is not in the process gui.<br>
 *     In this case all fields regarding the process are editable, so the state of the selected values
 *     and the editability can be changed without visiting the process gui.
 *   </li>
 *   <li>
 *     Presenting the ticket if a user has write access but the ticket is in the process gui.
 *     In this case all fields regarding the process are disabled, so the state of the selected
 *     values can only be changed if visiting the process gui.
 *   </li>
 *  </ul>
 */
public class ProcessDetailTicketPresenter extends ProcessTicketPresenter
{

  private ProcessDataHandler processDataHandler;
   /**
    * Create a new presenter for a ticket outside the process gui.
    * @param dataHandler the process handler
    * @param msg the msg
    * @param configurationProvider the configurationProvider
    * @param ticketActionsHandler the ticketActionsHandler
    * @param sessionUser the sessionUser
    */
   @Inject
   public ProcessDetailTicketPresenter(ProcessDataHandler dataHandler, Msg msg,
                                       HelpdeskConfigurationProvider configurationProvider,
                                       TicketActionsHandler ticketActionsHandler,
                                       UserModelWithPermission sessionUser,
                                       ClientLogger logger)
   {
       super( dataHandler, msg, ticketActionsHandler, sessionUser, logger );
       this.processDataHandler = dataHandler;
   }

   /**
    * Handle the state of the task field depended on the given ticket
    * @param ticket the tickeModel for the ticket that is to be presented
    */
  @Override
  protected void handleTicketIsInProcess( TicketViewModel ticket )
  {
    /*
     * if the ticket is already in a process then disable the task field.
     * This field can be edited only if the ticket is selected in the process gui.
     */
    ticket.setFieldComponentState( "process.taskfield", 16 );
  }

  /**
   * Handle the state of all components regarding the process, if there are no processes
   * configured in the helpdesk.
   * @param ticket the ticketModel for the ticket tha is to be presented
   */
  @Override
  protected void handleNoProcessesAvailable( TicketViewModel ticket )
  {
    /*
     * if there are no configured processes in the helpdesk, disable the process combo box.
     * The user has to check the configuration in the manager configuration.
     */
    ticket.getFieldEditabilityInfo().put( "process.processfield", Boolean.FALSE );
    // Same component state as in handleTicketNotInProcessButProcessesAvailable; 16 is used instead
    // while the ticket is in a process.
    ticket.setFieldComponentState( "process.taskfield", 32 );
  }


  @Override
  protected void handleTicketNotInProcessButProcessesAvailable( TicketViewModel ticket )
  {
    /*
     * the ticket is not in a process and there are available processes to select.
     */
    ticket.setFieldComponentState( "process.taskfield", 32 );
  }


  @Override
  protected boolean checkForWriteAccess( TicketViewModel ticket )
  {
      TicketAccessState accessState = ticket.getTicketAccessState();
      // A ticket that is neither in an editable status nor a request gets no write access, and its
      // apply button is disabled.
      if ( !accessState.isEditableStatus() && !accessState.isRequestState() ) {
          ticket.setToolbarButtonEnabled("process.applyToolbar", false);
      return false;
    }
    UserModelWithPermission user = getSessionUser();
    Object currentProcess = ticket.getCurrentValue( "process.processfield" );
    // For an editable ticket, all four must hold: write access to its resource, master ticket,
    // valid, and owned. A request-state ticket skips these checks.
    if ( accessState.isEditableStatus() && (
            !user.hasWriteAccessToTicketsInResource( ticket.getResource().getResourceId() ) ||
            !accessState.isMasterTicket() ||
            !accessState.isValid() ||
            !accessState.isTicketOwned() ) ) {
        ticket.setToolbarButtonEnabled("process.applyToolbar", false);
        return false;
      } else {
          // Enabled only when processes exist and the user has action -19, the same id
          // ProcessReaStepGenerator records for process field changes.
          ticket.setToolbarButtonEnabled("process.applyToolbar", (accessState.isEditableStatus() || accessState.isRequestState()) && !isNoProcessesAvailable() && user.getActions().contains(-19));
    }
    // With a process already set, the button follows action -19 alone, even if no processes are
    // available.
    if ( currentProcess != null && currentProcess.toString().length() > 0 ) {
      if ( !user.getActions().contains( -19 ) ) {
          ticket.setToolbarButtonEnabled("process.applyToolbar", false);
    		} else {
    			ticket.setToolbarButtonEnabled("process.applyToolbar", true);
    		}
        }
    // Reached for request-state tickets and for editable tickets that passed all checks, whatever
    // state the apply button was given above.
    return true;
  }
}

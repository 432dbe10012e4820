/*
 * Sets the process field, task field and process toolbar button of a ticket view model from the
 * ticket's process situation and the session user's rights, by overriding hooks of
 * ProcessTicketPresenter. Each hook writes states straight onto the TicketViewModel it receives
 * and keeps nothing of its own. checkForWriteAccess both returns whether the ticket may be changed
 * and, as a side effect, leaves the toolbar button enabled or disabled, so callers that only want
 * the answer still change the button.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

import inet.HelpDeskClient;

public class ProcessDetailTicketPresenter extends ProcessTicketPresenter
{
    /**
     * process data handler
     */
    private ProcessDataHandler processDataHandler;

    /**
     * The constructor needs to be annotated with @Inject to allow creation through our plugin system
     * 
     * @param dataHandler process data cache handler
     * @param msg translations
     * @param settings configuration provider
     * @param ticketActions ticket actions handler
     * @param user the session user
     * @param logger the logger
     * @param hdc the client
     */
    @Inject
    public ProcessDetailTicketPresenter( ProcessDataHandler dataHandler, Msg msg, HelpdeskConfigurationProvider settings,
                                         TicketActionsHandler ticketActions, UserModelWithPermission user,
                                         ClientLogger logger, HelpDeskClient hdc )
    {
        // The same handler goes to the superclass and into this class's own field.
        super( dataHandler, msg, ticketActions, user, logger, hdc );
        processDataHandler = dataHandler;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTicketIsInProcess( TicketViewModel ticket, boolean closeAllowed )
    {
        // While the ticket is in a process, the task field gets state 16 whatever closeAllowed
        // says.
        ticket.setFieldComponentState( "process.taskfield",
                                       16 );
        ticket.setFieldComponentState( "process.processfield",
                                       ticket.isChanged( "process.processfield" ) || closeAllowed
                                                                                                            ? 0
                                                                                                            : 0 );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleNoProcessesAvailable( TicketViewModel ticket )
    {
        // With no processes, the process field is locked through the editability map rather than
        // through a component state. The task field gets state 32.
        ticket.getFieldEditabilityInfo().put( "process.processfield", Boolean.FALSE );
        ticket.setFieldComponentState( "process.taskfield", 32 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTicketNotInProcessButProcessesAvailable( TicketViewModel ticket )
    {
        // State 0 leaves the process field open for choosing a process. The task field gets state
        // 32, the same as when no processes exist.
        ticket.setFieldComponentState( "process.processfield", 0 );
        ticket.setFieldComponentState( "process.taskfield", 32 );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkForWriteAccess( TicketViewModel ticket )
    {
        // Only tickets in an editable status or in a request state can pass. Every other ticket
        // falls through to the end, where the button is disabled and false is returned.
        final TicketAccessState accessState = ticket.getTicketAccessState();
        if( accessState.isEditableStatus() || accessState.isRequestState() )
        {
            if( accessState.isEditableStatus() )
            {
                // These checks apply only in an editable status; a request-state ticket skips
                // them. The user needs write access to the ticket's resource, and the ticket must
                // be a master ticket, valid and owned. Any one failing check disables the button
                // and returns false.
                if( !getSessionUser().hasWriteAccessToTicketsInResource( ticket.getResource().getResourceId() ) ||
                    !accessState.isMasterTicket() || !accessState.isValid()
                    || !accessState.isTicketOwned() )
                {
                    ticket.setToolbarButtonEnabled( "process.applyToolbar", false );
                    return false;
                }
            }
            Object currentProcess = ticket.getCurrentValue( "process.processfield" );

            // enable / disable toolbar button for process
            ticket.setToolbarButtonEnabled( "process.applyToolbar",
                                            accessState.isEditableStatus() || accessState.isRequestState()
                                                                                                           ? !isNoProcessesAvailable()
                                                                                                               && getSessionUser().getActions().contains( -19 )
                                                                                                           : false );

            //process field is set, the toolbar depends only on the process permission of the user
            if( currentProcess != null && currentProcess.toString().length() > 0 )
            {
                // Once a process is set, only action -19 decides the button, and this overrides
                // the earlier setting. Example: a process is set, no processes are available and
                // the user has -19. The earlier line gave false, and this line turns the button
                // back on.
                if( !getSessionUser().getActions().contains( -19 ) )
                {
                    ticket.setToolbarButtonEnabled( "process.applyToolbar", false );
                }
                else
                {
                    ticket.setToolbarButtonEnabled( "process.applyToolbar", true );
                }
            }
            // True means the ticket may be changed, even if the button ended up disabled.
            return true;
        }
        ticket.setToolbarButtonEnabled( "process.applyToolbar", false );
        return false;
    }

}

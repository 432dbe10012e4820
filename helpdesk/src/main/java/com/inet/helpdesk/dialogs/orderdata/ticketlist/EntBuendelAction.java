package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Detach a slavedata object from a master ticket
 * 
 */
public class EntBuendelAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private TicketProcessingModelImpl masterTicket;
    private HelpDeskClient    instance;
    private String            slaveIdString;
    private AbstractAction       emptyingAction;

    /**
     * Constructor
     * 
     * @param display
     * @param ticket the master ticket which will lost its ticket
     * @param slaveIdString
     * @param instance
     */
    public EntBuendelAction(String display, TicketProcessingModelImpl ticket, String slaveIdString, HelpDeskClient instance) {
        super(display);
        masterTicket = ticket;
        this.slaveIdString = slaveIdString;
        this.instance = instance;
    }

    /**
     * sets an ui element related action for handling {@link #emptyingAction} further depenand mastership
     * @param emptyingAction
     */
    public void setEmptyingAction(AbstractAction emptyingAction) {
        // Optional. With null, only the detaching runs.
        this.emptyingAction = emptyingAction;
    }

    /**
     * {@inheritDoc}<br>
     * quits the master slave relationship of {@link #slaveIdString} and the master ticket,
     * then runs the {@link #emptyingAction} if one is set
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The detaching is done through the main tab panel using the master's ticket ID.
        instance.getMainTabPanel().entBuendeln(masterTicket.getTicketId(), slaveIdString, false);
        if (emptyingAction != null) {
            // Called with a null event, so the emptying action must not read its ActionEvent.
            emptyingAction.actionPerformed(null);
        }
    }

}

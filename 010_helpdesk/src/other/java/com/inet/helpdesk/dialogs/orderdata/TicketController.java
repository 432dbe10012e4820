package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.db.DbFieldValues;

import java.beans.PropertyVetoException;

import javax.swing.JComponent;

/**
 * Interface to control different controllers in a ticket dialog with one metod.
 *
 *
 */
public interface TicketController extends DialogStateExecuter {

    /**
     * The fire method to inform the {@link TicketController} that a value has changed.
     * This is used to check data validity and ancestor events which contain ticket-specific data.
     * @param ticket The ticket data
     * @param changedDbComp the changed Dbfield or null on external changes.
     * @throws PropertyVetoException If the event to fire must be rejected
     * @throws TicketVetoException If the event to fire must be rejected
     */
    public void fireTicketValueChangedEvent( TicketValues ticket, DbFieldValues changedDbComp ) throws PropertyVetoException, TicketVetoException;

    /**
     * The fire method to inform the {@link TicketController} that a action el. button was pressed.
     * This is used to check wether the action is acceptable and ancestor events which contain ticket-specific data.
     * @param source The caller of the fire method
     * @param ticket The ticket data
     * @param type The type of the action
     * @throws TicketVetoException If the event to fire must be rejected
     */
    public void fireTicketActionEvent( Object source, TicketValues ticket, VetoableTicketActionEvent.ActionType type ) throws TicketVetoException;

    /**
     * The fire method to inform the {@link TicketController} that a action el. button was pressed.
     * @param source The caller of the fire method
     * @param ticket The ticket data
     * @param type The type of the action
     * @param comment rasoning for denied participation in classification process
     * @return A SecurityStrategy enum int
     * @throws TicketVetoException If the event to fire must be rejected
     */
    public int fireTicketActionEvent( Object source, TicketValues ticket, VetoableTicketActionEvent.ActionType type, String comment ) throws TicketVetoException;

    /**
     * The fire method to inform the {@link TicketController} that a other ticket has been selected.
     * @param ticket The ticket data
     */
    public void fireTicketSelectionChangedEvent( TicketValues ticket );

    /**
     * The Component to display when the Controller is in use by the dialog.
     * @return the visualizable JComponent as the graphical representation of the Controller
     */
    public JComponent getDisplayComponent();
}

/*
 * Declares the controller through which a ticket dialog passes on value, action and selection
 * changes of its tickets and exposes its display component. OrderProcessingOptions also calls
 * resetDialog and finalDialogUpdate on it around each selection change.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.db.DbFieldValues;

import java.beans.PropertyVetoException;

import javax.swing.JComponent;

/**
 * Controller, der Wert-, Aktions- und Auswahländerungen der Tickets eines Dialogs weiterleitet.
 */
public interface TicketController extends DialogStateExecuter {

    
    /**
     * Implementations may refuse a field change by throwing either exception.
     */
    void fireTicketValueChangedEvent(TicketValues tickets, DbFieldValues field) throws PropertyVetoException, TicketVetoException;

    void fireTicketActionEvent(Object source, TicketValues tickets, VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException;
    
    void fireTicketActionEvent(Object source, TicketValues tickets, VetoableTicketActionEvent.ActionType actionType, String text) throws TicketVetoException;

    void fireTicketSelectionChangedEvent(TicketValues tickets);
    
    JComponent getDisplayComponent();
}

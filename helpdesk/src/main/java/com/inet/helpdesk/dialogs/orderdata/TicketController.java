package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.db.DbFieldValues;

import java.beans.PropertyVetoException;

import javax.swing.JComponent;

/**
 * Controller util that one can get the whole control by one entry point
 */
public interface TicketController extends DialogStateExecuter
{
    
    /**
     * Reports a changed field value; listeners can reject it with a PropertyVetoException or
     * TicketVetoException.
     */
    public void fireTicketValueChangedEvent(TicketValues changedValues, DbFieldValues field) throws PropertyVetoException, TicketVetoException;
    
    /**
     * Reports a ticket action of the given type with the action's editing text (or null), which a
     * TicketVetoException can veto.
     */
    public void fireTicketActionEvent(Object source, TicketValues currentData, VetoableTicketActionEvent.ActionType actionType, String text ) throws TicketVetoException;
    
    public void fireTicketSelectionChangedEvent(TicketValues changedValues);
    
    public JComponent getDisplayComponent();
    
}

/*
 * Bridges a ticket dialog and a state coordinator supplied by subclasses. Each ticket event wraps
 * the dialog's TicketValues in a TicketProcessingAdapter built with the client's data cache, hands
 * that view model to the coordinator, and then pushes it back into the dialog. Value changes go
 * through changeAccepted, where a TicketVetoException from the coordinator reverts the pending
 * change instead of recording it. Toolbar buttons are enabled or disabled from name-keyed flags
 * reported by the first ticket view model.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.orderdata.processing.ValueMapper;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import inet.HelpDeskClient;

import java.beans.PropertyVetoException;
import java.util.Map;

import javax.swing.JComponent;

public abstract class AbstractTicketController implements TicketController
{
    /**
     * Dialog that supplies the display component and toolbar, and receives each updated ticket
     * view model.
     */
    private final TicketDialog refDialog;
    private final HelpDeskClient instance;
    
    
    /**
     * Constructor AbstractTicketController
     * @param instance 
     * @param refDialog 
     */
    public AbstractTicketController(HelpDeskClient instance,TicketDialog refDialog)
    {
        this.instance = instance;
        this.refDialog=refDialog;
    }
    
    /**
     * @see com.inet.helpdesk.dialogs.orderdata.TicketController#getDisplayComponent()
     * 
     */
    public JComponent getDisplayComponent()
    {
        return refDialog.getHdDialog();// FIXME dialogs auf derrivate von JComponent umbauen
    }
    
    /**
     * @see com.inet.helpdesk.dialogs.orderdata.TicketController#fireTicketSelectionChangedEvent(com.inet.helpdesk.dialogs.orderdata.TicketValues)
     */
    public void fireTicketSelectionChangedEvent(TicketValues currentTicket)
    {
        try {
            TicketViewModel[] ticket=null;
            // A null or unusable ticket yields an empty array, so the coordinator learns there is
            // no current ticket and the dialog is left unchanged.
            if(currentTicket!= null && currentTicket.isUseable())
            {
                TicketProcessingAdapter ticketAdapter=new TicketProcessingAdapter(currentTicket, instance.getDataCache());
                ticket=new TicketViewModel[]
                       {ticketAdapter};
            }else
            {
                ticket=new TicketViewModel[0];
            }
            // The coordinator is updated before the dialog; any exception from either is only
            // reported through stacktraceOut and not passed to the caller.
            getStateCoordinator().setCurrentTicket(ticket);
            if(ticket.length>0)
                refDialog.updateWithTicketProcessingModel(ticket[0]);
        }catch(Exception ex)
        {
            //TODO besseres Fehlerhandling !!
            HelpDeskClient.stacktraceOut(ex, "", instance);
        }
    }
    
    public void fireTicketActionEvent(Object source,TicketValues currentTicket,VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException
    {
        // Overload that passes an empty text.
        fireTicketActionEvent(source, currentTicket, actionType, "");
    }
    
    public void fireTicketActionEvent(Object source,TicketValues currentTicket,VetoableTicketActionEvent.ActionType actionType,String text) throws TicketVetoException
    {
        // Unlike the selection path, the ticket's usability is not checked before wrapping; a veto
        // from the coordinator propagates to the caller.
        TicketViewModel ticket=new TicketProcessingAdapter(currentTicket, instance.getDataCache());
        getStateCoordinator().fireTicketAction(source, ticket, actionType,text);
    }
    
    public void fireTicketValueChangedEvent(TicketValues currentTicket,DbFieldValues theChange)  throws PropertyVetoException, TicketVetoException
    {
        String dbColumn=theChange.getColumnName();
        // Changes without a column name produce neither an event nor a dialog update.
        if(dbColumn!=null)
        {
            // The old value comes from the ticket's initial state and the new one from its current
            // state, both for the changed column.
            DataObjectDescription oldValue=ValueMapper.getInitialValue(currentTicket, theChange);
            DataObjectDescription newValue=ValueMapper.getCurrentValue(currentTicket, theChange);
            TicketViewModel source = new TicketProcessingAdapter(currentTicket, instance.getDataCache());
            // Column names reach the coordinator lower-cased, e.g. "Status" becomes "status"; if
            // the coordinator throws, the dialog update below is skipped.
            getStateCoordinator().ticketChanged(source, dbColumn.toLowerCase(),oldValue,newValue);
            refDialog.updateWithTicketProcessingModel(source);
        }
    }
    
    public boolean changeAccepted(TicketValues currentTicket,DbFieldValues latestChange)
    {
        try
        {
            fireTicketValueChangedEvent(currentTicket,latestChange);
        }catch(Exception ex)
        {
            // Only a veto rejects the change: its values are reset and it is not added to the
            // ticket. Any other exception is printed, and the change is still recorded as
            // accepted.
            if(ex instanceof TicketVetoException)
            {
                latestChange.resetChanges();
                return false;
            }else
                ex.printStackTrace();
        }
        //Hier angekommen somit wurde keine TicketVetoException in fireTicketValueChanged geworfen
        currentTicket.addChange(latestChange);
        return true;
    }
    
    public void updateToolbar(TicketViewModel[] tickets)
    {
        // Only the first ticket's flags are applied, even when several tickets are passed; an
        // empty array leaves the toolbar as it is.
        if(tickets.length==0) return;
        Map<String,Boolean> toolbarButtonEnabledStates=tickets[0].getToolbarButtonEnabledInfos();
        for(Map.Entry<String, Boolean> e: toolbarButtonEnabledStates.entrySet())
        {
            // A null flag leaves the matching button's state untouched.
            if(e.getValue()!=null)
            {
                for(ContextToolbarPanel.ToolbarComponent c: refDialog.getToolbarPanel().getToolbarComponents()) 
                {
                    // Names match case-insensitively, and only the first matching component is
                    // changed.
                    if(e.getKey().equalsIgnoreCase(c.getName()))
                    {
                        c.setEnabled(e.getValue());
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Every event above is routed through the coordinator that a subclass returns here.
     */
    public abstract OrderProcessingOptions getStateCoordinator();
    public abstract void close();

}

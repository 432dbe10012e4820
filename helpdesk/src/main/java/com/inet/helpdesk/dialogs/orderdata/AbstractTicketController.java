/*
 * Connects a ticket dialog to its state coordinator, the OrderProcessingOptions that subclasses
 * return from getStateCoordinator. Selection changes, value changes and actions arrive as
 * TicketValues and are wrapped in TicketProcessingAdapter views backed by the client's data cache.
 * They are then dispatched to the coordinator's listeners, after which the dialog is refreshed
 * from the wrapped model. Veto exceptions thrown by listeners propagate out of the fire methods,
 * and changeAccepted turns them into a reset of the edits and a false result.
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
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public abstract class AbstractTicketController implements TicketController
{
    private final TicketDialog refDialog;
    private final HelpDeskClient instance;

    public AbstractTicketController( HelpDeskClient instance, TicketDialog refDialog )
    {
        this.instance = instance;
        this.refDialog = refDialog;
    }

    @Override
    public JComponent getDisplayComponent()
    {
        return refDialog.getHdDialog();
    }

    @Override
    public void fireTicketSelectionChangedEvent( TicketValues currentTicket )
    {
        try
        {
            TicketViewModel[] ticket;
            // A null or unusable ticket yields an empty selection; the coordinator records zero
            // tickets and the dialog is not refreshed.
            if( currentTicket != null && currentTicket.isUseable() )
            {
                ticket = new TicketViewModel[]{//
                new TicketProcessingAdapter( currentTicket, instance.getDataCache() )//
            };
        }
        else
        {
            ticket = new TicketViewModel[0];
        }

        getStateCoordinator().setCurrentTicket(ticket);
        
        if (ticket.length>0)
            refDialog.updateWithTicketProcessingModel(ticket[0]);
        
    }
    catch(Exception ex)
        {
        // Any failure while the coordinator runs its listeners is reported here and not passed to
        // the caller.
        HelpDeskClient.stacktraceOut(ex, "", instance);
        }
    }

    @Override
    public void fireTicketActionEvent( Object source, TicketValues currentTicket, VetoableTicketActionEvent.ActionType actionType, String text ) throws TicketVetoException
    {
        // A TicketVetoException from any action listener propagates to the caller, and listeners
        // after the vetoing one are not called.
        TicketViewModel ticket = new TicketProcessingAdapter( currentTicket, instance.getDataCache() );
        getStateCoordinator().fireTicketAction( source, ticket, actionType, text );
    }

    @Override
    public void fireTicketValueChangedEvent( TicketValues currentTicket, DbFieldValues theChange ) throws PropertyVetoException, TicketVetoException
    {
        // Find changes what given DbFieldValues affects, and send event
        String dbColumn = theChange.getColumnName();
        // A change without a column name is ignored and no listener is notified.
        if( dbColumn != null )
        {
            DataObjectDescription oldValue = ValueMapper.getInitialValue( currentTicket, theChange );
            DataObjectDescription newValue = ValueMapper.getCurrentValue( currentTicket, theChange );

            // TODO: how to check if the new value is accepted ?
            TicketViewModel source = new TicketProcessingAdapter( currentTicket, instance.getDataCache() );
            // Column names are lowercased before dispatch, so a change reported for DEADLINEZEIT
            // reaches DeadlineChecker as deadlinezeit and matches its constant. A veto thrown here
            // skips the dialog refresh below.
            getStateCoordinator().ticketChanged(source, dbColumn.toLowerCase(), oldValue, newValue );
            refDialog.updateWithTicketProcessingModel(source);
        }
    }

    /**
     * Returns false and discards the pending edits through resetChanges when a listener vetoes;
     * otherwise it records the change on the ticket and returns true. Any other exception is
     * printed, and the change is still recorded.
     */
    public boolean changeAccepted( TicketValues currentTicket, DbFieldValues latestChange )
    {
        try
        {
            // Throws exception if change is vetoed by any of the listeners
            fireTicketValueChangedEvent( currentTicket, latestChange );
        }
        catch( Exception ex )
        {
            if( ex instanceof TicketVetoException )
            {
                latestChange.resetChanges();
                return false;
            }
            ex.printStackTrace();
        }
        // this change was accepted, save it
        currentTicket.addChange( latestChange );
        return true;
    }

    public void updateToolbar( TicketViewModel[] tickets )
    {
        if( tickets.length == 0 )
        {
            return;
        }

        // Only the first ticket's enabled states are applied, even when several tickets are
        // selected.
        Map<String, Boolean> toolbarButtonEnabledStates = tickets[0].getToolbarButtonEnabledInfos();

        for( Map.Entry<String, Boolean> e : toolbarButtonEnabledStates.entrySet() )
        {
            // A null entry leaves its button unchanged. For other entries, the first component
            // whose name matches ignoring case is updated, and a key with no matching component
            // has no effect.
            if (e.getValue() != null) {
                // TODO keep reference instead
                ContextToolbarPanel toolbar = refDialog.getToolbarPanel();
                List<ContextToolbarPanel.ToolbarComponent> components = toolbar.getToolbarComponents();
                for( ContextToolbarPanel.ToolbarComponent c : components )
                {
                    if( e.getKey().equalsIgnoreCase( c.getName() ) )
                    {
                        c.setEnabled( e.getValue().booleanValue() );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Holds the listener lists that all fire methods dispatch to; it must be available before any
     * of them runs.
     */
    public abstract OrderProcessingOptions getStateCoordinator();

    public abstract void close();
}

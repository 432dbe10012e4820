/*
 * Connects a ticket dialog to the coordinator that getStateCoordinator returns. Each ticket event
 * wraps the TicketValues in a TicketProcessingAdapter backed by the client's data cache and hands
 * it on as a TicketViewModel. After a selection change, and after a value change that no listener
 * vetoed, the adapter is pushed back into the dialog. changeAccepted turns a veto into a reset of
 * the pending change, and updateToolbar applies per-button enabled flags from the first ticket.
 * Subclasses supply the coordinator and close.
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

public abstract class AbstractTicketController implements TicketController {

    private final TicketDialog refDialog;

    private final HelpDeskClient instance;

    public AbstractTicketController(HelpDeskClient instance, TicketDialog refDialog) {
        this.instance = instance;
        this.refDialog = refDialog;
    }

    /**
     * Returns the panel associated with this controller.
     *
     * @return dialog panel related to this controller
     */
    @Override
    public JComponent getDisplayComponent() {
        return this.refDialog.getHdDialog();
    }

    @Override
    public void fireTicketSelectionChangedEvent(TicketValues currentTicket) {
        try {
            TicketViewModel[] ticket;
            // A null or unusable ticket becomes an empty array, so the coordinator still receives
            // a selection event but the dialog update below is skipped.
            if (currentTicket != null && currentTicket.isUseable()) {
                TicketProcessingAdapter ticketAdapter = new TicketProcessingAdapter(currentTicket,
                        instance.getDataCache());
                ticket = new TicketViewModel[]{ticketAdapter};
            } else {
                ticket = new TicketViewModel[0];
            }
            getStateCoordinator().setCurrentTicket(ticket);
            if (ticket.length > 0) {
                this.refDialog.updateWithTicketProcessingModel(ticket[0]);
            }
        } catch (Exception ex) {
            // Failures are only reported through stacktraceOut, so a selection change never throws
            // to the caller.
            HelpDeskClient.stacktraceOut(ex, "", instance);
        }
    }

    @Override
    public void fireTicketActionEvent(Object source, TicketValues currentTicket,
            VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException {
        // Delegates with empty text; the id returned by the coordinator is discarded here.
        fireTicketActionEvent(source, currentTicket, actionType, "");
    }

    @Override
    public int fireTicketActionEvent(Object source, TicketValues currentTicket,
            VetoableTicketActionEvent.ActionType actionType, String text) throws TicketVetoException {
        TicketViewModel ticket = new TicketProcessingAdapter(currentTicket, instance.getDataCache());
        // Returns the id reported by the coordinator; a veto propagates as TicketVetoException.
        return getStateCoordinator().fireTicketAction(source, ticket, actionType, text);
    }

    @Override
    public void fireTicketValueChangedEvent(TicketValues currentTicket, DbFieldValues theChange) throws PropertyVetoException, TicketVetoException {
        String dbColumn = theChange.getColumnName();
        // A change without a column name is ignored: no listener is asked and the dialog is not
        // updated.
        if (dbColumn != null) {
            DataObjectDescription oldValue = ValueMapper.getInitialValue(currentTicket, theChange);
            DataObjectDescription newValue = ValueMapper.getCurrentValue(currentTicket, theChange);
            TicketViewModel source = new TicketProcessingAdapter(currentTicket, instance.getDataCache());
            // the veto listeners decide whether the change is allowed
            getStateCoordinator().ticketChanged(source, dbColumn.toLowerCase(), oldValue, newValue);
            // Reached only when ticketChanged did not throw, so the dialog reflects vetoed changes
            // never.
            this.refDialog.updateWithTicketProcessingModel(source);

        }
    }

    /**
     * Firing a change event to the listeners and updating the dialog with the
     * response of the listener. A vetoed change is reset.
     *
     * @param currentTicket ticket whose value is changing
     * @param latestChange new value for one of the ticket's db fields
     * @return true if the dialog should keep the new value for the ticket
     */
    public boolean changeAccepted(TicketValues currentTicket, DbFieldValues latestChange) {
        try {
            fireTicketValueChangedEvent(currentTicket, latestChange);
        } catch (Exception ex) {
            // Only a veto resets the change and returns false; any other exception is printed and
            // execution falls through, so the change is still recorded as accepted.
            if (ex instanceof TicketVetoException) {
                latestChange.resetChanges();
                return false;
            } else {
                ex.printStackTrace();
            }
        }
        // Runs both after a clean check and after a non-veto failure.
        currentTicket.addChange(latestChange);
        return true;
    }

    /**
     * Updates the enabled state of the toolbar buttons from the first of the given tickets.
     *
     * @param tickets current valid tickets
     */
    public void updateToolbar(TicketViewModel[] tickets) {
        // With no ticket the toolbar keeps its current state.
        if (tickets.length == 0) {
            return;
        }
        Map<String, Boolean> toolbarButtonEnabledStates = tickets[0].getToolbarButtonEnabledInfos();
        for (Map.Entry<String, Boolean> e : toolbarButtonEnabledStates.entrySet()) {
            // A null flag leaves that button untouched rather than disabling it.
            if (e.getValue() != null) {
                ContextToolbarPanel toolbar = this.refDialog.getToolbarPanel();
                List<ContextToolbarPanel.ToolbarComponent> components = toolbar.getToolbarComponents();
                for (ContextToolbarPanel.ToolbarComponent c : components) {
                    // Keys match button names ignoring case, for example key "quickideftit"
                    // matches a button named "QuickiDefTit"; only the first matching button is
                    // set.
                    if (e.getKey().equalsIgnoreCase(c.getName())) {
                        c.setEnabled(e.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every fire method above calls this without a null check, so implementations must return a
     * coordinator.
     */
    public abstract OrderProcessingOptions getStateCoordinator();

    public abstract void close();
}

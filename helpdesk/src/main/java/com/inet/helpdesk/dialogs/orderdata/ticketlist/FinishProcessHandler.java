/*
 * Finishes a set of tickets only after checking access to each one. The constructor either opens a
 * FinishOrders dialog, whose window-open event starts the checks, or starts them at once against
 * the ticket list. Each ticket gets its own AccessChecker job in the pool, and each job reports
 * back through registerAccessCheck. When every ticket has reported, the user is told about refused
 * tickets or asked whether to go on, and the remaining tickets are passed to AuftragsListe.finish
 * through finishExecution. With the dialog, that call runs when setVisible returns; without it,
 * the last access report triggers it.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.threadactions.AccessChecker;
import com.inet.helpdesk.dialogs.orderdata.threadactions.AccessNotification;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.shared.model.Status;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * This class handles process of closing a collection of single tickets <li>checking the access to every selected
 * ticket <li>start closing dialog if desired <li>finishing the accessible tickets
 */
public class FinishProcessHandler implements AccessNotification {

    private HelpDeskClient          instance;
    private AuftragsListe           ticketList;

    private TicketProcessingModelImpl[]   tickets;
    /**
     * One flag per slot of tickets, set when that ticket's access check has reported; it is
     * allocated only in startExecution.
     */
    private boolean[]               gotTicketNotification;
    private Vector<ActionModel>     actions;
    private ActionModel             finishAction;

    private Component               lockReferenz;
    private FinishOrders            finishInputBox;

    /**
     * Counts refused tickets; setting it to tickets.length is also how a declined confirmation
     * cancels the whole run.
     */
    private int                     errorCounter = 0;

    /**
     * CONSTRUCTOR<br>
     * triggers the firing of checking access to one of all tickets to be finished
     * 
     * @param instance
     * @param ticketList
     * @param allTickets
     *            to be finished
     * @param generalFinishAction
     *            {@link ActionModel} chosen for finishing single tickets
     * @param allAllowedActions
     *            <code>
     * The actions to be allowed if there is no valid shared default action regarding the <i>DISTINCT</i>
     * from all single ActionModel(s).</code>
     * @param showDialog
     */
    public FinishProcessHandler(HelpDeskClient instance, AuftragsListe ticketList, ArrayList<TicketProcessingModelImpl> allTickets,
                                ActionModel generalFinishAction, ActionModel[] allAllowedActions, boolean showDialog) {
        // A null ticket in the list is rejected here, because a null slot later means "access
        // refused".
        if (instance == null || ticketList == null || allTickets == null || allTickets.contains(null)
            || generalFinishAction == null || allAllowedActions == null) {
            throw new IllegalArgumentException("not supported parameters");
        }
        this.instance = instance;
        this.ticketList = ticketList;
        tickets = allTickets.toArray(new TicketProcessingModelImpl[allTickets.size()]);
        finishAction = generalFinishAction;

        actions = new Vector<>();
        for (int i = 0; i < allAllowedActions.length; i++) {
            Status status = allAllowedActions[i].getResultingStatus();
            // Only actions whose resulting status id is 300 or higher, except exactly 400, are
            // offered in the dialog; for example, 300 and 450 are kept, while 250 and 400 are
            // dropped.
            if (status.getStatusId() >= 300 &&
                status.getStatusId() != 400) {
                actions.add(allAllowedActions[i]);
            }
        }
        if (showDialog) {
            finishInputBox = new FinishOrders(instance, ticketList, false,
                    ticketList.getOrdersString(allTickets, false),
                    actions, null, "101", "AuftragEnde");
            ComponentFocusator.assureFocusation(finishInputBox, finishInputBox.getEditor());
            lockReferenz = finishInputBox;
            finishInputBox.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Checks start only once the dialog window has opened, so lockReferenz already
                    // points at the visible dialog.
                    startExecution();
                }
            });
            finishInputBox.setVisible(true);
            // Runs after setVisible returns and reads the dialog's OK state and inputs; if every
            // check failed, the counter equals tickets.length and nothing is finished.
            finishExecution();
        } else {
            lockReferenz = ticketList;
            startExecution();
        }
    }

    /**
     * start of general checking
     */
    private void startExecution() {
        // Starts all false and is sized to the ticket count; with an empty list no job is queued
        // and no callback ever arrives.
        gotTicketNotification = new boolean[tickets.length];
        for (int i = 0; i < tickets.length; i++) {
            LockPane.callInPool(lockReferenz, new StatementProvider(instance,
                                    new AccessChecker(instance, tickets[i].getTicketId(), this), "HDS"));
        }
    }

    /**
     * finish process if no notification was an error
     */
    private void finishExecution() {
        // Without a dialog this check passes at once; with one, the user must have confirmed with
        // OK.
        if (finishInputBox == null || finishInputBox.okOption()) {
            if (errorCounter < tickets.length) {
                if (finishInputBox != null) {
                    finishAction = finishInputBox.getFinishAction();
                }
                // The array still holds null in the slots of refused tickets.
                ticketList.finish(tickets, finishAction,
                        (finishInputBox != null ? finishInputBox.getEditor(): null),
                        (finishInputBox != null ? finishInputBox.getMinutes(): 0),
                        (finishInputBox != null ? finishInputBox.mailOptionChanged(): false));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerAccessCheck(int ticketId, String result) {
        for (int i = 0; i < tickets.length; i++) {
            // Skipping null slots lets a repeated ticket id match its next still-pending entry.
            if (tickets[i] != null && ticketId == tickets[i].getTicketId()) {
                gotTicketNotification[i] = true;
                // A non-null result means access was refused; that ticket is dropped from the
                // array.
                if (result != null) {
                    errorCounter++;
                    tickets[i] = null;
                }
                break;
            }
        }
        // Waits until every ticket has reported before deciding anything.
        boolean channeling = true;
        for (int j = 0; j < gotTicketNotification.length; j++) {
            if (!gotTicketNotification[j]) {
                channeling = false;
                break;
            }
        }
        if (channeling) {
            if (errorCounter > 0) {
                // For example, with 3 tickets and 1 refusal the counter is 1, so the user is asked
                // to confirm; Yes finishes the other 2, and No sets the counter to 3.
                if (errorCounter == tickets.length) {
                    JOptionPane.showMessageDialog(lockReferenz,
                            HelpDeskClient.getTranslation((errorCounter == 1) ? "msgBeenden" : "msgBeendenMore"),
                            HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    if (JOptionPane.showConfirmDialog(lockReferenz,
                            HelpDeskClient.getTranslation("msgBeendenNotAll"),
                            HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        errorCounter = tickets.length;
                    }
                }
                // The run is cancelled and the dialog is closed, so the finishExecution after
                // setVisible does nothing.
                if (errorCounter == tickets.length) {
                    if (finishInputBox != null) {
                        finishInputBox.setVisible(false);
                        finishInputBox.dispose();
                    }
                    return;
                }
            }
            // In dialog mode, finishing is left to the call after setVisible in the constructor.
            if (finishInputBox == null) {
                finishExecution();
            }
        }
    }
}

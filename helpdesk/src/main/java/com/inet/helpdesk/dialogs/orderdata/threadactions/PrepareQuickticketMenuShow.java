package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.editor.ScrollPopup;
import com.inet.helpdesk.components.DelayedPopup;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Send an SQL-statement to the db-sql-worker to load and show the list of assigned quickticket. The statement
 * is loaded and assembled by call a given component triggered by a generated event.
 */
public class PrepareQuickticketMenuShow extends DataBaseAccessAction implements CompleteAction {

    /**
     * Set as the command name on every instance by the private constructor.
     */
    protected static final String QUERY_COMMAND = "QuickTicket";

    private HelpDeskClient instance;
    private Component        toLock;
    private DelayedPopup     invokerButton;

    private ScrollPopup      buttonPopup;
    private JMenu            quickiApplyOnSelection;
    private ActionListener   acl;

    private boolean          newTickets;

    /**
     * intended for asynchron list query for the quickticket list on a simple pop up menu
     * 
     * @param instance
     *            the parent main
     * @param invokerButton
     *            the acitivator for start execution
     * @param buttonPopup
     *            the prepared popup component to be built
     * @param newTickets
     *            whether the popup offers the creation of new tickets
     * @param acl
     */
    public PrepareQuickticketMenuShow(HelpDeskClient instance, DelayedPopup invokerButton,
                                      ScrollPopup buttonPopup, boolean newTickets, ActionListener acl) {
        // The cast picks the private constructor, so the button also serves as the component that
        // gets locked.
        this(instance, (Component)invokerButton, acl);
        this.invokerButton = invokerButton;
        this.buttonPopup = buttonPopup;
        this.newTickets = newTickets;
        // This constructor does not start execution. It runs when the button is about to show its
        // menu.
        invokerButton.setBeforeShowMenuAction(this);
    }

    /**
     * 
     * @param instance
     *            the parent main
     * @param quickiApplyOnSelection
     *            the activator for start execution
     * @param acl
     * @param toLock
     *            the component to be locked
     */
    public PrepareQuickticketMenuShow(HelpDeskClient instance, JMenu quickiApplyOnSelection, ActionListener acl,
                                      Component toLock) {
        this(instance, toLock, acl);
        this.quickiApplyOnSelection = quickiApplyOnSelection;
        // The JMenu variant starts right away, either querying or filling the menu.
        startExecution();
    }

    /**
     * 
     * @param instance
     *            the parent main
     * @param toLock
     *            the component to be locked
     * @param acl
     */
    private PrepareQuickticketMenuShow(HelpDeskClient instance, Component toLock, ActionListener acl) {
        this.instance = instance;
        this.toLock = toLock;
        this.acl = acl;
        this.setCommandName(QUERY_COMMAND);
    }

    /**
     * starts execution by {@link #configComponents()} if the quickticket query has already be done.
     * Otherwise an sql-choreographie with {@link StatementProvider} will run
     */
    public void startExecution() {
        // A count of -1 means quick tickets have not been loaded yet. The query result then
        // reaches configComponents through finishExecution. Any other count reuses the loaded
        // list.
        if (instance.getQuickTicketCount() == -1) {
            StatementProvider executer = new StatementProvider(instance, this, "HDS");
            executer.setWindowReferenz(toLock);
            executer.initExecution();
        } else {
            configComponents();
        }
    }

    /**
     * build the menu for the button popup and shows it
     */
    private void triggerPopupMenuShow() {
        // With a count of 0, no quick ticket entries are added. If newTickets is set, the popup
        // holds only the "new" item.
        buttonPopup.removeAll();
        if (instance.getQuickTicketCount() > 0) {
            instance.configQuickticketMenue(buttonPopup, (newTickets ? "QUICKTICKET_NEW" : "QUICKTICKET_ANWENDEN"), acl);
        }
        if (newTickets) {
            // The "new" item goes at index 0, followed by a separator at index 1, but only when
            // quick tickets come after it.
            buttonPopup.insert(HelpDeskClient.getMenuItem("new_16.gif", "NeuAuftrag", acl),
                               0);
            if (instance.getQuickTicketCount() > 0) {
                buttonPopup.insert(new JSeparator(), 1);
            }
        }
        // The popup is shown later on the event dispatch thread, after its items have been
        // inserted.
        SwingUtilities.invokeLater(new Runnable() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                try {
                    invokerButton.executeShowMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * sets up the menu for {@link #quickiApplyOnSelection}
     */
    private void completeMenu() {
        // With no quick tickets, the menu is neither filled nor enabled.
        if (instance.getQuickTicketCount() > 0) {
            SwingUtilities.invokeLater(new Runnable() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    try {
                        instance.configQuickticketMenue(quickiApplyOnSelection,
                                                        "QUICKTICKET_ANWENDEN", acl);
                        quickiApplyOnSelection.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void finishExecution() {
        try {
            // Auswahlfelder erzeugen
            // The results are handed to the client before the SQL objects are closed. An exception
            // here is only printed, and no menu is built.
            try {
                instance.loadQuickTickets(getResult());
            } finally {
                closeSqlObjects();
            }
            configComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fill the prepared containers which have fired the event
     */
    private void configComponents() {
        // Which constructor was used decides the target: a set JMenu is filled, otherwise the
        // button popup is built and shown.
        if (quickiApplyOnSelection != null) {
            completeMenu();
        } else {
            triggerPopupMenuShow();
        }
    }
}

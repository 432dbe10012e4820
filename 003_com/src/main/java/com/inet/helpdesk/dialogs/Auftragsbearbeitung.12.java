package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.sql.Timestamp;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * Dialog zum bearbeiten und anzeigen eines Auftrages
 */
public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog,

    /* Listens for UserData changes */
    UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{

    /**
     * Zahlen der Spalten, die als Tooltips angezeigt werden können.
     */
    private static final int[] DISPLAYABLES_TOOLTIPS =
    {
        3, 4, 5, 12, 13, 14, 15, 8, 11
    };

    /**
     * Hauptbuttonpanel (Verteiler)
     */
    private ControllerButtonPanel navigationAndMainButtonPanel;

    /**
     * Userdaten
     */
    private DataEditHandler userData;

    /**
     * ITIL Button
     */
    private AbstractButton itilShowBtn;

    /**
     * ITIL-Main-Panel
     */
    private MenuButton itilMain;

    /**
     * Button für Workflow starten
     */
    private AbstractButton workflowExecute;

    /**
     * ITIL-Feld
     */
    private DbFieldValues itilField;

    /**
     * Verlinkte Aufträge
     */
    private LinkedItemsPanel linkedTickets;

    /**
     * Slave-Panel
     */
    private LinkedItemsPanel bundleSlaves;

    /**
     * Historie
     */
    private Historie historie;

    /**
     * Haupttab
     */
    private JTabbedPane tab;

    /**
     * Usertab
     */
    private UserDataTab userTab;

    /**
     * Tickets User
     */
    private TicketUserDataTab ticketUserDataTab;

    /**
     * Bearbeitentab
     */
    private NeueBearbeitungTab bearbeitenTab;

    /**
     * String ITIL-PROB
     */
    private String itilProb;

    /**
     * String ITIL-REL
     */
    private String itilRelation;

    /**
     * Button für das Splitten eines Tickets.
     */
    private AbstractButton splitTicketBtn;

    /**
     * Button zum Senden einer E-Mail
     */
    private AbstractButton emailBtn;

    /**
     * Button zum Senden einer E-Mail an alle
     */
    private AbstractButton emailAlleBtn;

    /**
     *  Button for re-opening a ticket.
     */
    private AbstractButton reactivationBtn;

    /**
     * Button für Auftragshistorie eines Nutzers
     */
    private AbstractButton historyUserButton;

    /**
     * Button für Auftragshistorie einer Kennung
     */
    private AbstractButton historyKennungButton;

    /**
     * Erlaubte Historie Ansichtstypen
     */
    private int historieExpandState;

    private CachedDataDisposer cache;

    /** zur Zeit bearbeitete Ticketdaten*/
    private TicketValues activeData;
    /** Controller für dieses Ticket*/
    private AbstractTicketController controller;


    private ContextToolbarPanel toolPanel;

    /**
     * Component responsible for Data notifications.
     */
    private ProcessingDataNotification notifier;

    /**
     * A set of properties, necessary for Tabs
     */
    private Properties initialSettings;

    /**
     * Provides the Plugin-View with certain ticket attributes.
     */
    private TicketProcessingAdapter ticketViewModel;

    /**
     * Marks, if the current ticket can be edited at all or only viewed by user-rights.
     */
    private boolean isEditableAtAll;

    /**
     * Methode, welche anhand der Erlaubten Aktionen bestimmte Felder im Ticket deaktiviert,
     * da die entsprechenden Aktionen nicht erlaubt sind.
     * @param allAllowedActions Alle aktuell erlaubten Aktionen
     */
    private void blockOutVetoedFields(ActionModel[] allAllowedActions)
    {
        boolean isDeadlineAllowed = false;
        boolean isPrioAllowed = false;
        boolean isEmailAllowed = false;
        boolean isItilAllowed = false;
        boolean isFinishAllowed = false;
        boolean isEscalatable = false;
        boolean isSubject = false;
        boolean isCategory = false;
        boolean isKennung = false;
        boolean isKlassifizierung = false;
        boolean isSollZeit = false;
        boolean isFreifeld = false;

        DbFieldValues field;

        for (ActionModel allAllowedAction : allAllowedActions) {
            // Flags are only ever set, never cleared, so any one allowed action with a matching id
            // unlocks its field. Ids not listed here are ignored, and an empty array leaves every
            // flag false, which locks all fields below.
            if (allAllowedAction.getActionId() == -17) {
                isDeadlineAllowed = true;
            } else if (allAllowedAction.getActionId() == 3) {
                isPrioAllowed = true;
            } else if (allAllowedAction.getActionId() == -7) {
                isEmailAllowed = true;
            } else if (allAllowedAction.getActionId() == -15) {
                isItilAllowed = true;
            } else if (allAllowedAction.getActionId() == 2 && !(allAllowedAction instanceof NextTaskCommand)) {
                isFinishAllowed = true;
            } else if (allAllowedAction.getActionId() == 8) {
                isEscalatable = true;
            } else if (allAllowedAction.getActionId() == -31) {
                isSubject = true;
            } else if (allAllowedAction.getActionId() == -26) {
                isCategory = true;
            } else if (allAllowedAction.getActionId() == -27) {
                isKennung = true;
            } else if (allAllowedAction.getActionId() == -28) {
                isKlassifizierung = true;
            } else if (allAllowedAction.getActionId() == -30) {
                isSollZeit = true;
            } else if (allAllowedAction.getActionId() == -29) {
                isFreifeld = true;
            }
        }

        // Each block below only turns editability off when its action is missing; none of them
        // turns a field back on, so fields left locked by an earlier call stay locked.
        field = getField(TBLAUF_RES);
        if (field != null) {
            if (!isEscalatable) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_DEADL);
        if (field != null) {
            if (!isDeadlineAllowed) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_PRIO);
        if (field != null) {
            if (!isPrioAllowed) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_SUBJ);
        if (field != null) {
            if (!isSubject) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_KATEG);
        if (field != null) {
            if (!isCategory) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_SPEZ);
        if (field != null) {
            if (!isKennung) {
                field.setEditable(false);
            }
        }
        field = getField(TBLAUF_KLA);
        if (field != null) {
            if (!isKlassifizierung) {
                field.setEditable(false);
            }
        }
        field = getField(TBLBUN_ZEIT);
        if (field != null) {
            if (!isSollZeit) {
                field.setEditable(false);
            }
        }
        // All seven free fields share the single id -29 flag; they are locked or left alone
        // together.
        if (!isFreifeld) {
            String[][] freifelder =
            {
                TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_BUN5, TBLBUN_BUN6, TBLBUN_BUN7
            };
            for (String[] ff : freifelder) {
                field = getField(ff);
                if (field != null) {
                    field.setEditable(false);
                }
            }
        }
        if (emailAlleBtn != null) {
            if (!isEmailAllowed) {
                emailAlleBtn.setEnabled(isEmailAllowed);
            }
        }
        if (emailBtn != null) {
            if (!isEmailAllowed) {
                emailBtn.setEnabled(isEmailAllowed);
            }
        }
        if (itilMain != null) {
            if (!isItilAllowed) {
                itilMain.setEnabled(isItilAllowed);
            }
        }

        // The button state must be read before changing the field, because the following lines
        // restore it afterwards.
        boolean itilLinksAvailable = itilShowBtn.isEnabled();
        itilField.setEditable(isItilAllowed);
        // Restore the previous state of the button after changing the field
        itilShowBtn.setEnabled(itilLinksAvailable);

        // Unlike the fields above, finishability is written in both directions, so it always
        // reflects the current action list.
        activeData.getTicketStateData().setFinishable(isFinishAllowed);

    }

    /**
     * Reset some states in the view, determined by the loaded data
     */
    private void resetState()
    {
        TicketStateData ticketState = activeData.getTicketStateData();
        ResourceModel resource = (ResourceModel)cache.getResource(activeData.getCurrentResourceId());
        UserModelWithPermission sessionUser = getStartClass().getSessionOwner();

        // Determines, if the ticket values are editable
        boolean fullEditable = ticketState.isFullEditable();
        // Determines, if there is at least one action to handle
        boolean limitedEditable = ticketState.isLimitedEditable() && bearbeitenTab.getNumOfSelectableActions() > 0;
        // Get write permissions
        boolean hasWriteAccess = ticketState.hasWriteAccess();
        // Is it possible to send emails?
        boolean smtpPossible = getStartClass().isSmtpAvailable() && limitedEditable;
        // Determines if this is reactivatable
        boolean reactivatable = ticketState.isReactivatable();
        // Determines, if the ticket has no owner
        boolean isNullOwner = getInternDataHandler().getField(TBLAUF_USER).getValue() == null;

        // Activate or deactivate reactivationBtn
        if (reactivationBtn != null) {
            reactivationBtn.setEnabled(reactivatable);
        }
        // Activate or deactivate split button
        if (splitTicketBtn != null) {
            // Splitting is also offered for a reactivatable ticket, not only for a fully editable
            // one.
            splitTicketBtn.setEnabled(fullEditable || reactivatable);
        }
        // set smtp button
        emailBtn.setEnabled(smtpPossible);

        if (emailAlleBtn != null) {
            emailAlleBtn.setEnabled(smtpPossible);
        }
        // History for the user dis/enabled
        historyUserButton.setEnabled(!isNullOwner);
        // History for the kennung dis/enabled
        historyKennungButton.setEnabled(!isNullOwner);

        // A workflow can only be started, if none is assigned yet, the ticket is fully editable
        // and workflows are possible.
        workflowExecute.setEnabled(activeData.getWorkflowId() <= 0 && fullEditable && controller.getStateCoordinator().workflowsPossible());
        // Only if write access is possible, linked tickets can be added
        linkedTickets.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
        if (itilMain != null) {
            itilMain.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
        }
        setSaveButtonConfig();

        if (activeData.getTicketStateData().isLiveSupport()) {
            navigationAndMainButtonPanel.setInfoText((String)activeData.getPluginData("Description"), this);
        }

        // Editing needs both the ticket state from isEditableByAuthorizedUser and write access to
        // the ticket's current resource for the session user.
        boolean isEditableByAuthorizedUser = isEditableByAuthorizedUser(ticketState); // Is this ticket editable for authorized users?

        // Now set to true, if the user can work on this ticket (e.g. not only view)
        // That merges the ticket state 'editable' with user rights
        isEditableAtAll = isEditableByAuthorizedUser
            && sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId());

        // Enable or disable the fields according to the rights of the user
        getInternDataHandler().setComponentState(false, isEditableAtAll);

        // ITIL is not editable, if the type is protected and the user doesn't have enough rights
        itilField.setEditable(isEditableAtAll && (!activeData.getItilType().isProtectedType() || getStartClass().hasPrivilege(4096)) && fullEditable);
        // Navigation to ITIL relations only with write access and accessible relations
        itilShowBtn.setEnabled(
            isEditableAtAll
            && hasWriteAccess
            && activeData.getNumberOfAccessibleItilRelations() > 0
            && !ticketState.isItilBasicTypeChanged());

        // Set tool-tip for the ITIL-Link-Button, if not possible
        // to navigate
        if (!itilShowBtn.isEnabled()) {
            itilShowBtn.setToolTipText(HelpDeskClient.getTranslation("ItilNoLink"));
        } else {
            if (activeData.getItilType().isMasterType()) {
                // Set a special Text, when Problem
                itilShowBtn.setToolTipText(itilRelation);
            } else {
                // Otherwise normal text
                itilShowBtn.setToolTipText(itilProb);
            }
        }
        // limitedEditable determines if the 'editTab' should be enabled
        int index = tab.indexOfComponent(bearbeitenTab);

        // Only change the tab, if state really changed
        if (tab.isEnabledAt(index) != limitedEditable) {
            // When the edit tab is disabled while it is selected, selection moves to the first tab
            // before the tab is disabled.
            if (!limitedEditable) {
                // Tab no longer available, so go to the first tab
                if (tab.getSelectedIndex() == index) {
                    tab.setSelectedIndex(0);
                }
            }
            tab.setEnabledAt(index, limitedEditable);
        }

        // Determines, if the UI for the ticketOwner should be enabled.
        userData.setComponentState(
            true,
            ticketState.isTicketOwned()
            && ticketState.isMasterTicket()
            && activeData.getTicketOwner() != null);
        // The owner tab's editability is only updated when loading the user data succeeded;
        // otherwise it keeps its previous state.
        if (userData.getSuccess()) {
            UserModel ticketOwner = activeData.getTicketOwner();
            // The TicketOwner is only editable, if an owner id is set or the user has the privilege,
            // and the owner exists and is not deleted
            userTab.setEditable(
                ((activeData.getOwnerID() != 0 || getStartClass().hasPrivilege(8)) && ticketOwner != null && !ticketOwner.isDeleted()));
        }

        // Determines, if it is possible to change the ticket user
        boolean canChangeUser = isEditableAtAll
            && getStartClass().checkAktionAccess(-10)
            && fullEditable
            && (resource.isDeleted() || (resource.getRights() & 2) > 0);

        // A deleted resource skips the rights bit check; a live resource needs bit 2 in its
        // rights.
        getInternDataHandler().getField(TBLAUF_USER).setEditable(canChangeUser);

        // Update the edit button state of each history step
        for (int i = 0; i < historie.getReaStepCount(); i++) {
            ReaStep step = historie.getReaStep(i);
            boolean newEditableState = aktionIsEditable(step.getAktion().getActionId(), ticketState.isTextChangeable());
            if (newEditableState != step.isEditableButton()) {
                // Switch state only, if it is necessary
                step.setEditableButton(newEditableState);
            }
        }
        // The change event and addonLoad come last, after every button, field and tab state above
        // has been applied.
        notifier.fireDataChangeEvent(activeData);
        addonLoad(true);
    }

    /**
     * Is called by <code>resetState()</code>, to check, if this ticket can be
     * edited, depending on certain conditions the ticket should be:<br> <p/> <ul> <li>valid
     * (isValid)</li> <li>the master ticket (isMasterTicket)</li> <li>in an editable status
     * (isEditableStatus)</li> <li>owned (ticketOwned)</li> </ul>
     *
     * @param ticketState A twin-object, information is gathered from.
     * @return True, if the ticket can be edited.
     */
    protected boolean isEditableByAuthorizedUser(TicketAccessState ticketState)
    {
        // All four conditions must hold; a ticket that is not the master ticket is never editable
        // here, whatever its status.
        boolean isTicketTheoreticallyEditable = ticketState.isMasterTicket()
            && ticketState.isValid()
            && ticketState.isEditableStatus()
            && ticketState.isTicketOwned();
        return isTicketTheoreticallyEditable;
    }

    /**
     * Überprüft, ob Meldungen vorhanden sind. Ist dies der Fall, werden diese angezeigt
     *
     */
    private void checkMessages()
    {
        if (activeData != null) {
            if (activeData.getTicketStateData().messageAvailable()) {
                // Ensure, that message is displayed in Swing-Event-Queue
                if (!EventQueue.isDispatchThread()) {
                    // The dialog is modal and Swing components must be used on the event dispatch
                    // thread, so off-thread callers queue showMessage instead of calling it
                    // directly.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            showMessage();
                        }
                    });
                } else {
                    showMessage();
                }
            }
        }
    }

    private void showMessage()
    {
        // An internal update suppresses the dialog exactly once and clears its own flag, so the
        // next message is shown again.
        if (!activeData.isInternalUpdate()) {
            JOptionPane.showMessageDialog(
                this,
                activeData.getTicketStateData().getMessage(),
                activeData.getTicketStateData().getMessageTitle(),
                JOptionPane.INFORMATION_MESSAGE);
        } else {
            activeData.setInternalUpdate(false);
        }

        // Marked as displayed in both branches, so a suppressed message is not shown later either.
        activeData.getTicketStateData().messageDisplayed();

    }

    /**
     * Completes the inquiry step with the ticket text and sets the expand state of the history steps
     */
    private void completeSteps()
    {

        int textCount = 0;
        int userActionCount = 0;
        boolean htmlMailFlagGesetzt = false;

        int stepCount = activeData.getStepCount();

        // How much steps were expanded
        int expandedSteps = 0;

        for (int i = 0; i < stepCount; i++) {

            ReaStep step = activeData.getStepAt(i).getStep();
            ActionModel aktion = step.getAktion();
            // Auftragstext
            if (activeData.getInquiryId() == step.getReaId()) {

                step.setWas(activeData.getInquiryText());
                step.setHtml(activeData.isInquiryHtmlText());
                // set necessary ticket id as reference
                step.setDbReferenz(activeData.getTicketId());

                // Set the Command-String, for save
                step.setSaveCommand("Change_AufText");
                // The new-step HTML flag comes from whichever comes first in step order: the
                // inquiry step or a step with action id -7, -9, -12 or -23. Later steps never
                // change it.
                if (!htmlMailFlagGesetzt) {
                    activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
                    htmlMailFlagGesetzt = true;
                }
            } else {
                // Take the html flag from the first mail step, if not set yet
                if (!htmlMailFlagGesetzt) {
                    if (aktion.getActionId() == -7 || aktion.getActionId() == -9
                        || aktion.getActionId() == -12 || aktion.getActionId() == -23) {
                        activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
                        htmlMailFlagGesetzt = true;
                    }
                }
            }
            boolean aktUser = aktionIsUserAction(aktion.getActionId());
            boolean aktHasText = step.getWas() != null && step.getWas().length() > 0;

            // The counters only count expandable steps, so "first text step" in the cases below
            // means the first expandable step with text.
            if (step.isExpandable()) {
                if (aktHasText) {
                    textCount++;
                }
                if (aktUser) {
                    userActionCount++;
                }
                // Values other than 1, 4 and 8 leave each step's expand state unchanged. Case 1
                // only ever sets expansion to true, never false.
                switch (historieExpandState) {
                    case 1:
                        // Up to 25 steps all expand. Above that, only the first five expandable
                        // steps and the last step expand; with 40 steps, indexes 0 to 4 and 39 are
                        // expanded.
                        if (stepCount <= 25 || i == stepCount - 1 || expandedSteps < 5) {
                            expandedSteps++;
                            step.setExpand(true);
                        }
                        break;
                    case 4:
                        // Only the first expandable step carrying text is expanded; all others are
                        // collapsed.
                        step.setExpand(aktHasText && textCount == 1);
                        break;
                    case 8:
                        // Expands the first expandable text step and the first expandable
                        // user-action step, which may be the same step; all others are collapsed.
                        step.setExpand((aktHasText && textCount == 1) || (aktUser && userActionCount == 1));
                        break;
                }
            }
        }
    }

    /**
     * Invokes the default method for user creation with the data of this dialog.
     */
    public UserListEntry2 createNewUser()
    {
        // The default user creation is fed with the user field plus the values of TBLUSER_GEB and
        // TBLUSER_BGR from this dialog.
        return UserDataUtilities.createNewUser(
            getStartClass(),
            ticketUserDataTab,
            getField(TBLAUF_USER),
            getField(TBLUSER_GEB).getValue(),
            getField(TBLUSER_BGR).getValue());
    }

    /**
     * Bis-Datum aus dem Bearbeitungstab
     */
    public Timestamp getBisDatum()
    {
        return bearbeitenTab.getBisDatum();
    }

    /**
     * Listener on Mouse-Movement over the History-Table Supports the display of Tool-Tips.
     */
    private class MouseMotionHandler extends MouseMotionAdapter
    {

        /**
         * The current column, where Tool-Tip was displayed previously
         */
        private int currentShowColumn = -1;

        /**
         * Row, where Tool-Tip was displayed previously
         */
        private int currentShowRow = -1;

        /**
         * String currently displayed, but without any format-String, so just for comparing
         */
        private String displayedString;

        /**
         * Updates the tool-tip for the cell under the mouse.
         */
        public void mouseMoved(MouseEvent evt)
        {

            int x = evt.getX();

            TableSortModel tsm = (TableSortModel)historie.getTable().getModel();
            // Get the column at this point
            int theColumn = tsm.getModelIndexFor(x);
            int row = historie.getRowIndexAtY(evt);
            // A row of -1 means the mouse is not over a row; model columns from 18 up never get a
            // tool-tip.
            if (row > -1 && theColumn < 18) {
                // The tool-tip is only recomputed when the mouse enters a different cell, not on
                // every pixel of movement.
                if (currentShowRow != row || currentShowColumn != theColumn) {
                    currentShowRow = row;
                    currentShowColumn = theColumn;
                    // isOnPosition returns -1 when the column is not listed in
                    // DISPLAYABLES_TOOLTIPS.
                    if (UtilFunctions.isOnPosition(currentShowColumn, DISPLAYABLES_TOOLTIPS)!=-1) {
                        Object obj = tsm.getValueAt(currentShowRow, currentShowColumn);

                        setToolTip(obj, tsm, x);
                    } else {
                        // Passing null clears the tool-tip: the text becomes empty and the width
                        // stays 0.
                        setToolTip(null, null, 0);
                    }
                }
            } else {
                setToolTip(null, null, 0);
            }
        }

        /**
         * Sets the given Object as Tool-Tip, respecting some special cases.<br>
         * The tool-tip is only shown, if the text doesn't fit into the visible part of the column.
         */
        private void setToolTip(Object obj, TableSortModel tsm, int xpos)
        {

            ExtendedTableColumn col = tsm != null ? (ExtendedTableColumn)tsm.getColumn(xpos) : null;

            // Used as base of informations
            String str = "";
            // The calculated width, 0 if no tool-tip is needed
            int width = 0;
            if (obj instanceof DataObject) {
                str = ((DataObject)obj).getDisplayString();
            } else if (obj instanceof Timestamp) {
                // Timestamps are formatted with the column's own renderer so the tool-tip matches
                // the cell text; this requires a FormatTableCellRenderer on such columns.
                FormatTableCellRenderer ftcr = (FormatTableCellRenderer)col.getCellRenderer();
                str = ftcr.getFormatedValue(obj);
            } else if (obj != null) {
                str = obj.toString();
            }

            // Compared against the unformatted previous text, so moving between cells with the
            // same content leaves the tool-tip untouched.
            if (!str.equals(displayedString)) {
                // Another string to display
                JTable table = historie.getTable();
                // Without a column, displayedString is not updated and the tool-tip is cleared.
                if (col != null) {
                    displayedString = str;
                    if (displayedString.length() > 0) {
                        FontMetrics fm = table.getFontMetrics(historie.getTable().getFont());

                        // 4 Pixel space left and right
                        int len = fm.stringWidth(displayedString) + 4;

                        // Compute left columns width
                        int colIndex = tsm.getViewIndexFor(xpos);
                        DefaultTableColumnModel dtcm = (DefaultTableColumnModel)tsm.getTableHeader().getColumnModel();

                        int leftColumnsWidth = 0;

                        // Sums the view widths of all columns left of this one to get its left
                        // edge; left columns of 80 and 120 pixels put it at 200.
                        for (int i = 0; i < colIndex; i++) {
                            leftColumnsWidth += dtcm.getColumn(i).getWidth();
                        }

                        JScrollPane scrollPane = (JScrollPane)historie.getComponent(0);
                        // Visible width of the table area, reduced below by a visible vertical
                        // scroll bar.
                        int tableWith = scrollPane.getSize().width;

                        JScrollBar sb = scrollPane.getVerticalScrollBar();

                        if (sb.isVisible()) {
                            tableWith -= sb.getWidth();
                        }

                        sb = scrollPane.getHorizontalScrollBar();

                        if (sb.isVisible() && sb.getValue() > 0) {
                            // When scrolled horizontally and the column's left edge is scrolled
                            // off, or its right edge lies beyond the visible area, the needed
                            // length becomes the full visible width. The tool-tip then appears
                            // whenever the column is narrower than that area.
                            if (sb.getValue() > leftColumnsWidth || tableWith + sb.getValue() < leftColumnsWidth + col.getWidth()) {
                                len = tableWith;
                            }
                        } else {
                            // Without horizontal scrolling, the part of the column cut off at the
                            // right is added to the needed length. With a 300 pixel view, 250
                            // pixels of left columns and a 100 pixel column, 50 pixels are added.
                            if (tableWith < leftColumnsWidth + col.getWidth()) {
                                len += leftColumnsWidth + col.getWidth() - tableWith;
                            }
                        }

                        // The tool-tip only appears when the needed length exceeds the column
                        // width. Text 120 pixels wide needs 124 with the margin, so in a fully
                        // visible 100 pixel column it gets a tool-tip.
                        if (len > col.getWidth()) {
                            width = len;
                        }
                    }
                }

                if (width > 0) {
                    table.setToolTipText(displayedString);
                } else {
                    table.setToolTipText(null);
                }
            }
        }
    }

    public HelpDeskDialog getHdDialog() {
        return this;
    }

    /**
     * Callback to provide the Plugin-Views with View- and Model-Data.
     * <p>
     * {@inheritDoc}
     */
    public TicketViewModel getCurrentTicketViewModel()
    {
        return ticketViewModel;
    }

    /**
     * To provide information for the UI about actions to be performed
     *
     * @return All allowed actions.
     *
     */
    protected ActionModel[] getCurrentAvailableActions()
    {
        return controller.getStateCoordinator().getAvailableActions();
    }

    /**
     * Saves the ticket without user confirmation and closes the dialog, if saving was done.
     *
     * @param fireEvent Determines, if events should be fired for this
     */
    public boolean commit(boolean fireEvent)
    {
        // A positive save result closes the dialog, a negative one returns false, and 0 keeps the
        // dialog open but still returns true.
        if (activeData.getTicketStateData().isFullEditable()) {
            int result = saveIntern(true, true, fireEvent);
            if (result > 0) {
                // Saved, so close the dialog
                handleDialogClose(true, true);
            } else if (result < 0) {
                // Saving failed
                return false;
            }
        } else if (activeData.getTicketStateData().isLimitedEditable()) {
            // A ticket that is only limited editable is not saved here; only a pending slave step
            // is checked. A ticket that is neither returns true without doing anything.
            checkForNewSlaveStep(true);
        }
        return true;
    }

    public ContextToolbarPanel getToolbarPanel()
    {
        return toolPanel;
    }

    /**
     * Restores the initial settings of the edit tab and resets its action box.
     */
    public void resetActionBox()
    {
        bearbeitenTab.restoreSettings(initialSettings);
        bearbeitenTab.resetActionBox();
    }

    public void closeTicket(int delayTime)
    {
        // This should only happen, when the ticket object is usable, in other case
        // the call is omitted
        if (activeData.isUseable()) {
            // Delay restrictions are set on the ticket's reference in the main tab panel before
            // the dialog closes.
            TicketReferences ref = getStartClass().getMainTabPanel().getTicketReferences(activeData.getTicketId());

            ref.setDelayRestrictions(delayTime);
            handleDialogClose(true, true);
        }
    }

    public Component getDisplayComponent()
    {
        return this;
    }

    public ConvertablePanel getInformationsPanel()
    {
        return navigationAndMainButtonPanel.getInfoPanel();
    }

    /**
     * userData listener to enable/update fields, which contains user data
     */
    public void userDataChanged(UserModel user)
    {
        // Only, if changed user is the current owner
        if (activeData != null && activeData.isUseable()) {
            // The user data value must hold a Number owner id; only a change to that user updates
            // this ticket.
            int loadedId = ((Number)userData.getValue()).intValue();
            if (loadedId == user.getKey()) {
                UserDataUtilities.updateUserData(TBLUSER_NAME, userData, user);
                activeData.setOwnerPhoneNumber(user.getTelefon());
                activeData.setTicketOwner(user);
                activeData.setOwnerDisplayName(user.getUsername(), user.getSurname(), user.getFirstname());
                // Don't handle this as a real change
                activeData.getTicketStateData().setIgnorableChange(true);
                resetUserInfos();
            }
        }
    }

    public void setActiveData(TicketValues values)
    {
        this.activeData = values;
    }

    public void setHistorie(Historie hist)
    {
        historie = hist;
    }

    public void setUserData(DataEditHandler data)
    {
        userData = data;
    }

    public void setBundleSlaves(LinkedItemsPanel panel)
    {
        bundleSlaves = panel;
    }
}

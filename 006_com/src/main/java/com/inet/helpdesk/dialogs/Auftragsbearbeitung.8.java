package com.inet.helpdesk.dialogs;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.HelpFileSupplier;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.sql.Timestamp;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog zur Bearbeitung eines Auftrages.
 */
public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
                                                                  TicketViewModelProvider, TicketProcessingDialog,
                                                                  UserDataChangeListener,
                                                                  DbFieldValuesUserSearchPanelController.NewUserCreator {

    /* Kontrollleiste */
    private ControllerButtonPanel navigationAndMainButtonPanel;

    /** Auftragsliste, in der navigiert wird */
    private AuftragsListe listDlg;
    /** muss Parent bei elternlosem Konstruktor auf null abgefragt werden! */
    private Bearbeitung parent;

    // Klasse zur Bearbeitung der Kundendaten
    private DataEditHandler userData;

    private MenuButton textBsteinBtn;

    private Historie historie;
    private SimpleEditor previewEditor;

    private JPanel auftragsPanel;
    private JTabbedPane tab;
    private TicketUserDataTab ticketUserDataTab;
    private NeueBearbeitungTab bearbeitenTab;

    /** für Kontrollzwecke */
    private long ticketIn;

    /** cached data to reduce duplicated calls */
    private CachedDataDisposer cache;

    private TicketValues activeData;

    private List<PluginStepEditing> stepChangesHandler;

    /**
     * navigates in the open list to another ticket
     *
     * @param up true to move up
     * @param extrem true to move to the first or last entry
     */
    private void handleMoves(boolean up, boolean extrem) {
        // If the change query is declined, the ticket stays open and no move happens.
        if (!handleDialogChange(true))
            return;
        getStartClass().getMainTabPanel().removeFromOpenTickets(
                activeData.getTicketId(), this);
        FinalOperation after = new FinalOperation() {

            @Override
            public void everythingDone() {
                finishMove();
            }
        };
        // The list moves asynchronously; finishMove runs only once the new selection is in place.
        listDlg.move(activeData.getTicketId(), up, extrem, after);
    }

    /**
     * The history expand type is stored and the old data closed before the next ticket is loaded.
     * validatePosition must come last because it reads the id of the newly loaded ticket.
     */
    public void finishMove() {
        activeData.close();
        checkHistorieExpandType();
        loadTicket(listDlg.getCurrentSelection(), true);
        validatePosition();
    }

    private void validatePosition() {
        int aufID = activeData.getTicketId();
        int[] currentPositions = listDlg.getXofN(aufID);
        // The two values add up, so a ticket with neighbours in both directions gives 1920, and
        // one with neither leaves the state at 0. The position array goes to the panel only when
        // its first entry is not -1; otherwise null is passed.
        int state = 0;
        // move flags of the button panel: downwards moves, then upwards moves
        if (currentPositions[2] > -1)
            state = 384;
        if (currentPositions[3] > -1)
            state += 1536;
        navigationAndMainButtonPanel.setMoveOptions(state,
                currentPositions[0] > -1 ? currentPositions : null);
    }

    /**
     * um in Auftragsliste zu navigieren, wenn man Bearbeiten wechseln will
     */
    public void setListDlg(AuftragsListe liste) {
        listDlg = liste;
    }

    @Override
    public void save() {
        // The dialog closes only on a positive save result; 0 or negative keeps it open.
        if (saveIntern(true, true, true) > 0) {
            handleDialogClose(true, true);
        }
    }

    @Override
    public void saveKeyComboPressed() {
        // Pending history changes take precedence, so the regular save is skipped on the same key
        // press.
        if (historie.isChanged()) {
            historie.saveAll();
        } else
            super.saveKeyComboPressed();
    }

    @Override
    public void finish(boolean supressEndBox) {
        // Unsaved changes or a pending new step require confirmation; any answer other than YES
        // (0) cancels the finish.
        if ((isChanged() || bearbeitenTab.newStepProduced(false) != -1)
                && 0 != JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getTranslation("msgFinishWithoutSave"),
                HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION))
            return;

        if (!checkMandatoryFields(false))
            return;

        final int aufid = activeData.getTicketId();

        ActionModel beendenAktion = cache.getAction(2);
        SimpleEditor edi = null;
        int minutes = 0;
        String text = "";
        boolean html = false;

        // A ticket whose workflow id equals its own id needs a second confirmation before it is
        // finished.
        if (activeData.getWorkflowId() == aufid && 0 != JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getTranslation("msgWfFinish"),
                HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION))
            return;

        boolean mailingDefaultChange = false;
        // When the box is suppressed and the cached action needs no text, the step is built from
        // that action with empty plain text, 0 minutes and no mailing change.
        if (!supressEndBox || beendenAktion.isTextInputNeeded()) {
            FinishOrders bb = new FinishOrders(getStartClass(), this, false,
                    String.valueOf(aufid), getStartClass().getFinishActions(), null, "101", "AuftragEnde");

            ComponentFocusator.assureFocusation(bb, bb.getEditor());
            bb.setVisible(true);
            if (!bb.okOption())
                return;

            beendenAktion = bb.getFinishAction();
            minutes = bb.getMinutes();
            edi = bb.getEditor();
            text = edi.getText();
            html = edi.isHtml();
            mailingDefaultChange = bb.mailOptionChanged();
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // A failure to mark the ticket references as finished is only printed; the finish
        // continues.
        try {
            getStartClass().getMainTabPanel().getTicketReferences(aufid)
                    .noticeFinished();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final ActionModel finishAction = beendenAktion;
        final boolean mailingChange = mailingDefaultChange;
        final Timestamp bis = new Timestamp(System.currentTimeMillis());
        final Timestamp von;
        if (minutes > 0)
            von = new Timestamp(System.currentTimeMillis() - minutes * 60000L);
        else
            von = bis;

        // The resource field is read only when minutes were entered; otherwise the billing id is 0
        // and the step gets no resource.
        final int billingid = minutes > 0 ? ((DataObject) getInternDataHandler()
                .getField(TBLAUF_RES).getValue()).key : 0;

        final ReaStep step1 = new ReaStep(getStartClass(), null, -1, null, text,
                html, false, false, finishAction,
                minutes > 0 ? (DataObject) getInternDataHandler().getField(
                        TBLAUF_RES).getValue() : null, von, bis, null, null, null,
                null, null, billingid);
        step1.setFilterFlag(2);

        // The edit tab is disabled before the asynchronous save so no further step can be entered
        // while the ticket is being finished.
        tab.setEnabledAt(tab.indexOfComponent(bearbeitenTab), false);

        final SimpleEditor editor = edi;

        final AsyncWorker<Void, Void> run = new DefaultAsyncWorker<Void, Void>(
                HelpDeskClient.getTranslation("Exit") + " ...", false, this) {

            @Override
            public Void call() throws Exception {
                saveIntern(false, false, true);
                Object[] pausch = getStartClass().getAktionsPauschale(
                        step1.getAktion(), -1, userData.getResultSet());

                // The plugin handlers only see step creation when the finish box supplied an
                // editor.
                if (editor != null)
                    for (PluginStepEditing handler : stepChangesHandler) {
                        handler.stepCreation(editor, false);
                    }
                // With a list the change runs through the list, which also reloads the ticket;
                // without one, the step and status are applied directly.
                if (listDlg != null) {
                    // Änderungen über Liste ausführen
                    listDlg.doChange(step1, null, aufid, finishAction
                                    .getResultingStatus().getStatusId(), 0,
                            mailingChange ? 16 : 4, pausch, this,
                            stepChangesHandler);
                    listDlg.reloadOrderIfNecessary(aufid,
                            finishAction.getResultingStatus().getStatusId());
                } else {
                    getStartClass().getMainTabPanel()
                            .addRealisierung(Auftragsbearbeitung.this, aufid,
                                    pausch[0] != null,
                                    step1.getWas() != null, pausch[1], step1);
                    for (PluginStepEditing handler : stepChangesHandler) {
                        handler.stepFinished(aufid, step1.getReaId(), this);
                    }
                    getStartClass().setBuendelStatus(aufid,
                            finishAction.getResultingStatus().getStatusId(), 0,
                            mailingChange ? 16 : 4);
                }
                return null;
            }

            @Override
            public void onSuccess(Void nothing) {
                // On success the wait cursor set earlier is reset before the dialog closes.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                handleDialogClose(true, true);
            }
        };

        LockPane.callInPool(this, run);
    }

    @Override
    public void neu() {
        // not needed here
    }

    @Override
    public void delete() {
        // The deletion runs only on an explicit YES; the ticket number is shown in the question.
        if (JOptionPane.showConfirmDialog(
                this,
                HelpDeskClient.getCombinedTranslation("msgLoeschenAuftrag",
                        getInternDataHandler().getField(TBLAUF_AUFNR)
                                .getStringValue()),
                HelpDeskClient.getTranslation("Löschen"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try {
                getStartClass().getMainTabPanel()
                        .getTicketReferences(activeData.getTicketId())
                        .noticeFinished();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final AsyncWorker<Void, Void> run = new DefaultAsyncWorker<Void, Void>(
                    HelpDeskClient.getTranslation("undo") + " ...", false, this) {

                @Override
                public Void call() throws Exception {
                    ReaStep step;
                    step = new ReaStep(getStartClass(), null, -1, null, null,
                            false, false, false,
                            cache.getAction(7),
                            null, null, null, null, null, null, null, 0);
                    if (listDlg != null)
                    // Änderungen über Liste ausführen
                    {
                        // The delete step uses cached action 7 and status 400, either through the
                        // list or applied directly when no list is attached.
                        listDlg.doChange(step, null, activeData.getTicketId(),
                                400, 0, 0, KEINE_PAUSCHALE,
                                this, stepChangesHandler);
                    } else {
                        getStartClass()
                                .getMainTabPanel()
                                .addRealisierung(Auftragsbearbeitung.this,
                                        activeData.getTicketId(), false,
                                        step.getWas() != null, null, step);
                        getStartClass().setBuendelStatus(
                                activeData.getTicketId(),
                                400, 0, 0);
                    }
                    return null;
                }

                @Override
                public void onSuccess(Void nix) {
                    handleDialogClose(true, true);
                }

                // Errors are shown to the user and logged; the dialog stays open.
                @Override
                public void onFailure(Throwable caught) {
                    JOptionPane.showMessageDialog(Auftragsbearbeitung.this,
                            UtilFunctions.getMessageFromError(caught),
                            HelpDeskClient.getTranslation("Fehler"),
                            JOptionPane.ERROR_MESSAGE);
                    HelpDeskClient.stacktraceOut(caught,
                            "Auftragsbearbeitung", getStartClass());
                }

            };
            LockPane.callInPool(this, run);
        }
    }

    @Override
    public void print() {
        new ReportWindow(getStartClass().getReportPrefix()
                + "Auftrag_detail.rpt&prompt0=" + activeData.getTicketId(), this);
    }

    @Override
    public void help() {
        Component displayComponent = tab.getSelectedComponent();
        String helpFile = null;
        if (displayComponent == auftragsPanel) {
            helpFile = "ordermaindialog";
        } else if (displayComponent == ticketUserDataTab) {
            helpFile = "orderuserdatatab";
        } else if (displayComponent == bearbeitenTab) {
            helpFile = "orderedittab";
        } else if (displayComponent instanceof HelpFileSupplier) {
            helpFile = ((HelpFileSupplier) displayComponent).getHelpFile();
        }
        // Tabs that are neither known panels nor supply their own help file fall back to the
        // overview page.
        if (helpFile == null)
            helpFile = "ordermainoverview";
        getStartClass().showHelp(helpFile, this);
    }

    /**
     * fragt falls geändert nach save und schließt den Dialog.
     *
     * @param deleteAction
     *            true bei löschen
     */
    protected void closeSubWindow(boolean deleteAction, TicketReferences tr) {
        // Abfrage bei Save Verweigerung nur wenn der Dialog länger
        // als halbe Sekunde geöffnet ist
        if (System.currentTimeMillis() - ticketIn > 500
                && (getInternDataHandler().isChanged()
                || activeData.getTicketStateData().isFullEditable()
                && (historie.isChanged()
                || bearbeitenTab.newStepProduced(false) != -1))) {

            getWindowReferenz().showWindow();
            handleDialogChange(true);
        } else if (tr != null && tr.isShowingNeeded()) {
            getWindowReferenz().showWindow();
        }
        handleDialogClose(true, true);
    }

    /**
     * Abfrage für Schliessen des Auftrages.
     *
     * @param cancel
     *            true when close with cancel, false on regular save
     * @param internAction true when the action was generated internal (false if BundelWindow close action)
     */
    @Override
    public boolean handleDialogClose(boolean cancel, boolean internAction) {

        checkHistorieExpandType();
        saveDividerLocation();

        final int id = activeData.getTicketId();

        // A negative save result aborts the close and returns false; nothing has been closed at
        // that point.
        if (!cancel) {
            int saveValue = saveIntern(false, false, true);
            if (saveValue < 0)
                return false;

            // A ticket that is only limited editable gets its additional step checked after
            // saving.
            if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
                // additional editing
                checkForNewSlaveStep(false);
            }
        }

        final boolean interner = internAction;
        AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {
            @Override
            public Void call() throws Exception {

                activeData.close();

                getStartClass().getMainTabPanel().removeFromOpenTickets(id,
                        Auftragsbearbeitung.this);

                // A dialog embedded in a parent only releases its result set and shows the list
                // again; a standalone one also closes its window (only for internal actions), its
                // data handler and its text module button.
                if (parent != null) {
                    parent.showList();
                    getInternDataHandler().closeResultSet();
                } else {
                    getStartClass().getMainTabPanel().removeFromTimeProcess(
                            Auftragsbearbeitung.this);
                    if (interner)
                        getWindowReferenz().closeWindow();

                    getInternDataHandler().close();
                    if (textBsteinBtn != null)
                        getStartClass().getTextBaustein().removeButton(Auftragsbearbeitung.this.getName(),
                                textBsteinBtn);
                }

                // A slave ticket passes its update version to an open master dialog so the master
                // knows it must refresh.
                if (!activeData.getTicketStateData().isMasterTicket()) {
                    Auftragsbearbeitung masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog(activeData.getMasterId());
                    if (masterBearbeitungDialog != null) {
                        masterBearbeitungDialog.checkForInternalUpdate(activeData.getServerUpdateVersion());
                    }
                }

                getStartClass().forceRefreshCycle();
                return null;
            }

            @Override
            public void onFailure(Throwable caught) {
                // nothing to do
            }

            @Override
            public void onSuccess(Void result) {
                // nothing to do
            }
        };
        worker.setAtomic(true);
        try {
            // On the event dispatch thread the worker runs under a lock and is waited for; on any
            // other thread it runs synchronously right here. Exceptions are only logged, so this
            // still returns true.
            if (EventQueue.isDispatchThread()) {
                LockPane.callAndWait(this, worker);
            } else {
                worker.call();
            }
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung",
                    getStartClass());
        }
        return true;
    }

    /**
     * Only a strictly newer server version marks the data for an internal update; an equal or
     * older one leaves the flag unchanged.
     */
    private void checkForInternalUpdate(int version) {
        if (version > activeData.getServerUpdateVersion()) {
            activeData.setInternalUpdate(true);
        }
    }

    @Override
    public void showMainTab() {
        tab.setSelectedComponent(auftragsPanel);
    }

    /**
     * store old historie types when changed and not the default
     */
    private void checkHistorieExpandType() {
        String expand = "none";
        // While the preview is visible nothing is stored.
        if (previewEditor.isVisible()) {
            expand = "none";
        } else {
            int defaultType = getHistorieExpandTypeSettings();
            int currentType = historie.getHistorieExpandType();
            // Type 0 or a type equal to the saved default leaves the option unchanged.
            if (currentType == 0 || defaultType == currentType)
                return;
            switch (currentType) {
            case 1:
                expand = "all";
                break;
            case 2:
                expand = "none";
                break;
            case 4:
                expand = "text";
                break;
            case 8:
                expand = "user";
                break;
            case 12:
                // Type 12 is stored as text, but not when the default is already 4 or 8.
                if (defaultType == 4 || defaultType == 8)
                    return;
                else
                    expand = "text";
                break;
            // Unknown types store nothing.
            default:
                return;
            }
            getStartClass().setUserOption("HistorieExpand", expand);
        }
    }

    /**
     * expand types: 1 = all, 2 = none, 4 = text, 8 = user
     */
    private int getHistorieExpandTypeSettings() {
        String expand = getStartClass().getUserOption("HistorieExpand");
        // A missing or unknown option value yields 4; "none" or a visible preview yields 2.
        if (!previewEditor.isVisible() && !"none".equals(expand)) {
            if ("all".equals(expand))
                return 1;
            else if ("text".equals(expand))
                return 4;
            else if ("user".equals(expand))
                return 8;
            else
                return 4;
        } else {
            return 2;
        }
    }

    @Override
    public void expand() {
        historie.expandAll(true);
    }

    @Override
    public void collapse() {
        historie.expandAll(false);
    }

    @Override
    public void handleReConnect() {
    }
}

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
 * Dialog for editing a ticket.
 */
public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
                                                                  TicketViewModelProvider, TicketProcessingDialog,
                                                                  UserDataChangeListener,
                                                                  DbFieldValuesUserSearchPanelController.NewUserCreator {

    private Bearbeitung parent;

    private AuftragsListe listDlg;

    private ControllerButtonPanel navigationAndMainButtonPanel;

    private DataEditHandler userData;

    private MenuButton textBsteinBtn;

    private Historie historie;

    private SimpleEditor previewEditor;

    private JPanel auftragsPanel;

    private JTabbedPane tab;

    private TicketUserDataTab ticketUserDataTab;

    private NeueBearbeitungTab bearbeitenTab;

    private long ticketIn;

    private CachedDataDisposer cache;

    private TicketValues activeData;

    private List<PluginStepEditing> stepChangesHandler;

    /**
     * Sets object reference to underlying ticket list dialog
     *
     * @param liste
     *            ticket list dialog
     */
    public void setListDlg(AuftragsListe liste) {
        this.listDlg = liste;
    }

    /**
     * Builds the move-option mask from the ticket's place in the list. Index 2 adds 384 and index
     * 3 adds 1536, so the mask is 0, 384, 1536, or 1920 when both are present. The positions array
     * is passed on only when index 0 is not -1; otherwise null is passed.
     */
    private void validatePosition() {

        int aufID = activeData.getTicketId();

        // gets ticket position in list
        int[] currentPositions = this.listDlg.getXofN(aufID);

        int state = 0;

        // determines valid movements
        if (currentPositions[2] > -1) {
            state = 384;
        }

        if (currentPositions[3] > -1) {
            state += 1536;
        }

        navigationAndMainButtonPanel.setMoveOptions(state, currentPositions[0] > -1 ? currentPositions : null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save() {
        // The dialog closes only when saving reports a positive result.
        if (saveIntern(true, true, true) > 0) {
            handleDialogClose(true, true);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveKeyComboPressed() {
        // Unsaved history changes take precedence. The regular save runs only when the history is
        // unchanged.
        if (historie.isChanged()) {
            historie.saveAll();
        } else {
            super.saveKeyComboPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish(final boolean supressEndBox) {
        // Each return before the background task leaves the ticket untouched. Unsaved changes or a
        // pending new step must be confirmed first, then the mandatory fields checked, then a
        // workflow's main ticket confirmed. Only after that is the finish box shown.
        if (isChanged() || bearbeitenTab.newStepProduced(false) != -1) {
            if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgFinishWithoutSave"),
                    HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION) != 0) {
                return;
            }
        }
        if (!checkMandatoryFields(false)) {
            return;
        }
        final int aufid = activeData.getTicketId();
        ActionModel beendenAktion = cache.getAction(2);
        final SimpleEditor edi;
        int minutes = 0;
        String text = "";
        boolean html = false;

        // confirm finishing the main ticket of a workflow
        if (activeData.getWorkflowId() == aufid && JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getTranslation("msgWfFinish"), HelpDeskClient.getTranslation("AuftragEnde"),
                JOptionPane.YES_NO_OPTION) != 0) {
            return;
        }

        boolean mailingDefaultChange = false;
        // The finish box is skipped only when suppression was requested and the finish action
        // needs no text. In that case there is no editor, no text, and no booked time.
        if (!supressEndBox || beendenAktion.isTextInputNeeded()) {
            FinishOrders bb = new FinishOrders(getStartClass(), this, false, String.valueOf(aufid),
                    getStartClass().getFinishActions(), null, "101", "AuftragEnde");
            ComponentFocusator.assureFocusation(bb, bb.getEditor());
            bb.setVisible(true);
            if (!bb.okOption()) {
                return;
            }

            beendenAktion = bb.getFinishAction();
            minutes = bb.getMinutes();
            edi = bb.getEditor();
            text = edi.getText();

            html = edi.isHtml();

            mailingDefaultChange = bb.mailOptionChanged();
        } else {
            edi = null;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // A failure here is printed and does not stop the finish.
        try {
            TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences(aufid);
            tr.noticeFinished();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Timestamp bis = new Timestamp(System.currentTimeMillis());
        Timestamp von;
        if (minutes > 0) {
            // The minutes are widened to long before multiplying, so a large booking cannot
            // overflow int arithmetic. For example, 90 minutes sets the start 5,400,000 ms before
            // the end.
            von = new Timestamp(System.currentTimeMillis() - (long) minutes * 60000L);
        } else {
            // With no booked minutes, start and end are the same instant.
            von = bis;
        }

        // billing id of the ticket's resource, only if time was booked
        int billingid = minutes > 0 ? ((DataObject) getInternDataHandler().getField(TBLAUF_RES).getValue()).key : 0;
        final ReaStep step = new ReaStep(getStartClass(), null, -1, null, text, html, false, false, beendenAktion,
                minutes > 0 ? (DataObject) getInternDataHandler().getField(TBLAUF_RES).getValue() : null, von, bis,
                null, null, null, null, null, billingid, null);
        step.setFilterFlag(2);

        // The edit tab is disabled before the background task starts, so no new step can be
        // entered while finishing.
        tab.setEnabledAt(tab.indexOfComponent(bearbeitenTab), false);

        // These final copies let the background task read values that were reassigned above.
        final ActionModel finishAction = beendenAktion;
        final boolean mailingChange = mailingDefaultChange;

        // run task
        LockPane.callInPool(this, new DefaultAsyncWorker<Void, Void>(
                HelpDeskClient.getTranslation("Exit") + " ...", false, this) {

            @Override
            public Void call() throws Exception {
                // save the ticket before the finish step is created
                saveIntern(false, false, true);

                Object[] pausch =
                    getStartClass().getAktionsPauschale(step.getAktion(), -1, userData.getResultSet());
                step.setLumpSum(pausch[1]);

                // Plugin step handlers run only when a finish box supplied an editor.
                if (edi != null) {
                    for (PluginStepEditing handler : stepChangesHandler) {
                        handler.stepCreation(edi, false);
                    }
                }

                // The mail flag is 16 when the user changed the mail option in the finish box and
                // 4 otherwise. It is forced to 0 for any ticket in a workflow that is not the
                // workflow's main ticket.
                int mailFlag = mailingChange ? 16 : 4;
                if (activeData.getWorkflowId() != 0
                        && !activeData.getTicketId().equals(activeData.getWorkflowId())) {
                    // no mail for workflow tickets other than the workflow's main ticket
                    mailFlag = 0;
                }
                if (listDlg != null) {
                    listDlg.doChange(step, null, aufid, finishAction.getResultingStatus().getStatusId(), 0, mailFlag,
                            this, stepChangesHandler);
                    listDlg.reloadOrderIfNecessary(aufid, finishAction.getResultingStatus().getStatusId());
                } else {
                    step.setFinishedHandler(stepChangesHandler, null);// handled in doChange if listdlg != null
                    getStartClass().getMainTabPanel().addRealisierung(Auftragsbearbeitung.this, aufid, pausch[0] != null,
                            step.getWas() != null, step);

                    getStartClass().setBuendelStatus(aufid, finishAction.getResultingStatus().getStatusId(), 0,
                            mailFlag);
                }
                return null;
            }

            @Override
            public void onSuccess(Void nothing) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                handleDialogClose(true, true);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void neu() {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() {
        // Nothing happens unless the user answers YES. The dialog closes only after the background
        // change succeeds; a failure is shown to the user and logged.
        if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation("msgLoeschenAuftrag",
                getInternDataHandler().getField(TBLAUF_AUFNR).getStringValue()), HelpDeskClient.getTranslation(
                        "Löschen"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences(activeData.getTicketId());
                tr.noticeFinished();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LockPane.callInPool(this, new DefaultAsyncWorker<Void, Void>(
                    HelpDeskClient.getTranslation("undo") + " ...", false, this) {
                @Override
                public Void call() throws Exception {
                    final ReaStep step = new ReaStep(getStartClass(), null, -1, null, null, false, false, false,
                            cache.getAction(7), null, null, null, null, null, null,
                            null, null, 0, null);

                    if (listDlg != null) {
                        listDlg.doChange(step, null, activeData.getTicketId(),
                                400, 0, 0, this,
                                stepChangesHandler);
                    } else {
                        getStartClass().getMainTabPanel().addRealisierung(Auftragsbearbeitung.this,
                                activeData.getTicketId(), false, step.getWas() != null, step);

                        getStartClass().setBuendelStatus(activeData.getTicketId(),
                                400, 0, 0);
                    }
                    return null;
                }

                @Override
                public void onSuccess(Void nix) {
                    handleDialogClose(true, true);
                }

                @Override
                public void onFailure(Throwable caught) {
                    JOptionPane.showMessageDialog(Auftragsbearbeitung.this, UtilFunctions.getMessageFromError(caught),
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    HelpDeskClient.stacktraceOut(caught, "Auftragsbearbeitung", getStartClass());
                }
            });
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void print() {
        new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + activeData.getTicketId(),
                this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void help() {
        // Help is chosen from the known tabs first, then from any tab that supplies its own help
        // file. The general overview is the fallback.
        Component c = tab.getSelectedComponent();
        String helpFile = null;
        if (c == auftragsPanel) {
            helpFile = "ordermaindialog";
        } else if (c == ticketUserDataTab) {
            helpFile = "orderuserdatatab";
        } else if (c == bearbeitenTab) {
            helpFile = "orderedittab";
        } else if (c instanceof HelpFileSupplier) {
            helpFile = ((HelpFileSupplier) c).getHelpFile();
        }
        if (helpFile == null) {
            helpFile = "ordermainoverview";
        }
        getStartClass().showHelp(helpFile, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void closeSubWindow(boolean deleteAction, TicketReferences tr) {
        // The dialog is re-shown only if it has been open for more than 500 ms since ticketIn and
        // holds changes. History or new-step changes count only while the ticket is fully
        // editable. Either way the dialog is closed at the end.
        if (System.currentTimeMillis() - ticketIn > 500 && (getInternDataHandler().isChanged()
                || (activeData.getTicketStateData().isFullEditable()
                        && (historie.isChanged() || bearbeitenTab.newStepProduced(false) != -1)))) { // changed
            getWindowReferenz().showWindow();
            handleDialogChange(true);
        } else if (tr != null && tr.isShowingNeeded()) {
            getWindowReferenz().showWindow();
        }
        handleDialogClose(true, true);

    }

    @Override
    public boolean handleDialogClose(boolean cancel, boolean internAction) {
        checkHistorieExpandType();
        saveDividerLocation();

        final int id = activeData.getTicketId();
        // The reload flag is cleared first. A close that goes through therefore leaves it false,
        // and only a failed save sets it again.
        activeData.setReloadNecessary(false);
        if (!cancel) {
            final int saveValue = saveIntern(false, false, true);
            // A negative result from saving stops the close and keeps the dialog open. The caller
            // sees false in that case.
            if (saveValue < 0) {
                activeData.setReloadNecessary(true);
                return false;
            } else if (!activeData.getTicketStateData().isFullEditable()
                    && activeData.getTicketStateData().isLimitedEditable()) {
                // After saving a ticket that is only limited-editable, a pending slave step is
                // checked separately.
                checkForNewSlaveStep(false);
            }
        }

        AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {
            @Override
            public Void call() throws Exception {
                activeData.close();

                getStartClass().getMainTabPanel().removeFromOpenTickets(id, Auftragsbearbeitung.this);
                // With a parent, the dialog is embedded in a list view, so only the result set is
                // closed and the list is shown again. Otherwise the window and data handler are
                // closed and the text-block button is unregistered.
                if (parent != null) {
                    parent.showList();
                    getInternDataHandler().closeResultSet();
                } else {
                    getStartClass().getMainTabPanel().removeFromTimeProcess(Auftragsbearbeitung.this);
                    if (internAction) {
                        getWindowReferenz().closeWindow();
                    }
                    getInternDataHandler().close();
                    if (textBsteinBtn != null) {
                        getStartClass().getTextBaustein().removeButton(getName(), textBsteinBtn);
                    }
                }

                // A non-master ticket passes its server version to an open master dialog. That
                // dialog then flags itself for an internal update if the version is newer.
                if (!activeData.getTicketStateData().isMasterTicket()) {
                    final Auftragsbearbeitung masterBearbeitungDialog =
                        getStartClass().getMainTabPanel().getOrderDialog((activeData.getMasterId()));
                    if (masterBearbeitungDialog != null) {
                        masterBearbeitungDialog.checkForInternalUpdate(activeData.getServerUpdateVersion());
                    }
                }
                getStartClass().forceRefreshCycle();
                return null;
            }

            @Override
            public void onSuccess(Void data) {
            }

            @Override
            public void onFailure(Throwable ex) {
            }
        };
        // The worker runs on the calling thread unless this is the event dispatch thread. On that
        // thread it is routed through LockPane and awaited. Exceptions are only logged, and the
        // method still returns true.
        worker.setAtomic(true);
        try {
            if (EventQueue.isDispatchThread()) {
                LockPane.callAndWait(this, worker);
            } else {
                worker.call();
            }
        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
        }
        return true;
    }

    /**
     * The internal-update flag is only raised, never cleared, and only when the reported version
     * is newer than this ticket's own.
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
     * Stores the history expand mode as a user option only when the preview editor is hidden, the
     * mode is set, and it differs from the stored default. Mode 12 is saved as "text" unless the
     * default is already 4 or 8. Unknown modes leave the option unchanged.
     */
    private void checkHistorieExpandType() {
        String expand = "none";
        if (!previewEditor.isVisible()) {
            int defaultType = getHistorieExpandTypeSettings();
            int currentType = historie.getHistorieExpandType();
            if (currentType != 0 && defaultType != currentType) {
                switch (currentType) {
                case 2:
                    expand = "none";
                    break;
                case 1:
                    expand = "all";
                    break;
                case 4:
                    expand = "text";
                    break;
                case 8:
                    expand = "user";
                    break;
                case 12:
                    if (defaultType == 4 || defaultType == 8) {
                        return;
                    } else {
                        expand = "text";
                    }
                    break;
                default:
                    return;
                }
                getStartClass().setUserOption("HistorieExpand", expand);
            }
        }
    }

    /**
     * A missing or unknown option falls back to 4, like "text". While the preview editor is
     * visible, 2 is always returned.
     */
    private int getHistorieExpandTypeSettings() {
        String expand = getStartClass().getUserOption("HistorieExpand");
        if (!previewEditor.isVisible()) {
            if ("none".equals(expand)) {
                return 2;
            } else if ("all".equals(expand)) {
                return 1;
            } else if ("text".equals(expand)) {
                return 4;
            } else if ("user".equals(expand)) {
                return 8;
            } else {
                return 4;
            }
        }
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public void expand() {
        historie.expandAll(true);
    }

    /** {@inheritDoc} */
    @Override
    public void collapse() {
        historie.expandAll(false);
    }

    @Override
    public void handleReConnect() {
    }

}

package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import inet.HelpDeskClient;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

    private DataEditHandler userData;
    private JSplitPane verticalSplit;
    private Historie historie;
    private SimpleEditor previewEditor;
    private JPanel auftragsPanel;
    private JTabbedPane tab;
    private NeueBearbeitungTab bearbeitenTab;
    private CachedDataDisposer cache;

    private TicketValues activeData;

    /**
     * Speichert die aktuelle Position des vertikalen Dividers in den UserOptions.
     */
    private void saveDividerLocation() {
        // Only saved while the preview is shown, since only then does the split hold a meaningful
        // divider.
        if (previewEditor.isVisible()) {
            int height = verticalSplit.getHeight();
            // Stores the divider as a percentage of the split height, with 5 pixels added first.
            // Example: divider 295 and height 600 give (300 * 100) / 600 = 50.
            int zwischen = (verticalSplit.getDividerLocation() + 5) * 100;
            // Heights under 10 are skipped so a collapsed or unlaid-out split never stores a value
            // and never divides by zero.
            if (height < 10) {
                return;
            }
            int vp = zwischen / height;
            getStartClass().setUserOption("BeSplit", String.valueOf(vp));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Waits until the selection settles so the preview is not rebuilt on every intermediate
        // change.
        if (previewEditor.isVisible() && !e.getValueIsAdjusting()) {
            setPreviewText();
        }
    }


    /**
     * SetzeTextAnzeige
     */
    private void setPreviewText() {
        int index = historie.getTable().getSelectedRow();
        if (index > -1) {
            ReaStep step = historie.getReaStepAt(index);
            previewEditor.setText(step.getWas(), step.isHtml());
        }
    }

    // slave teil für den erzeugten ReaStep erzeugen

    private void checkForNewSlaveStep(boolean prepareShow) {
        final int resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced(prepareShow);
        // -1 means no new step was produced, and nothing further happens.
        if (resultierenderBearbeitungsStatus != -1) {
            LockPane.callInPool(this, new AsyncWorker<Object[], Object[]>() {
                @Override
                public Object[] call() throws Exception {
                    final int bid = getInternDataHandler().getResultSet().getInt("BunID");
                    // aktResource der Dialoge
                    final DataObject aktRes = cache.getData(1, false).getDao(activeData.getCurrentResourceId());
                    final ReaStep step = bearbeitenTab.getRealisierung(aktRes, bid, activeData.getTicketId(), userData.getResultSet(), prepareShow, activeData);
                    final ArrayList<ReaStep> steps = new ArrayList<ReaStep>();
                    steps.add(step);
                    getStartClass().getMainTabPanel().addRealisierungen(Auftragsbearbeitung.this, bid, activeData.getTicketId(), true, steps, -100);
                    Auftragsbearbeitung masterBearbeitungDialog = null;
                    if (step != null) {
                        final int folgeStatus = step.getAktion().getResultingStatus().getStatusId();
                        getStartClass().setSlaveStatus(activeData.getTicketId(), folgeStatus);
                        activeData.setCurrentStatus(folgeStatus);
                        // passt der Status des Bündels noch?
                        masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog(bid);
                        int masterStatus;
                        if (masterBearbeitungDialog != null) {
                            masterStatus = masterBearbeitungDialog.getCurrentStatus();
                        } else {
                            final int[] status_res = getStartClass().getBundleStatus(bid);
                            masterStatus = status_res[0];
                        }
                        // Keeps the version returned by the server so the steps added in onSuccess
                        // use it.
                        activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(bid, masterStatus, -1, 0));
                    }

                    // Index 0 is the step or null, index 1 the open bundle dialog or null;
                    // onSuccess relies on this order.
                    return new Object[]{step, masterBearbeitungDialog};
                }

                @Override
                public void onFailure(Throwable ex) {
                    HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
                }

                @Override
                public void onSuccess(Object[] data) {
                    // Steps are only shown when prepareShow is set.
                    if (data[0] != null && prepareShow) {
                        ReaStep step = (ReaStep) data[0];
                        if (data[1] != null) {
                            ((Auftragsbearbeitung) data[1]).addStep(step, activeData.getServerUpdateVersion(), false);
                        }
                        // The bundle dialog gets the original step; this dialog gets a clone with
                        // its edit button disabled, so the two never share one instance.
                        final ReaStep insertStep = step.clone();
                        insertStep.setEditableButton(false);
                        addStep(insertStep, activeData.getServerUpdateVersion(), true);
                        final DbFieldValues statusFeld = getField(TBLBUN_STATUS);
                        // Shows the status that the new step produced.
                        statusFeld.setValue(cache.getData(0, false).getDao(activeData.getCurrentStatus()));
                        tab.setSelectedComponent(auftragsPanel);
                    }
                }
            });

        }
    }
}

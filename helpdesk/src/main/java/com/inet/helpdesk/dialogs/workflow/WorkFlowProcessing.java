/*
 * Shows the workflow sub-tickets of one main ticket in a scrollable table and keeps a snapshot of
 * the selected rows that other methods read. It also offers a context menu to edit or add workflow
 * steps. loadData fills the shared table model from the "WfInfo" query and restores the previous
 * selection afterwards. fetchSelectedWFOrders copies the table selection into the snapshot.
 * getSelectedTicketId, getFieldValue, getSelectedTickets and the popup all read that snapshot
 * rather than the live table, so they see only what the last fetch stored. Adding a step opens an
 * editor, creates the ticket and its workflow entry in a pool worker, and on success appends a row
 * built locally from the edited step.
 */
package com.inet.helpdesk.dialogs.workflow;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.EditorText;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.model.ActiveWorkflowData;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilTicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.WorkflowOrdersTableModel;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

public class WorkFlowProcessing extends JScrollPane {

    /**
     * Snapshot of the selected tickets, filled only by fetchSelectedWFOrders; loadData also uses
     * it to reselect the same tickets after the table is reloaded.
     */
    private ArrayList<TicketProcessingModelImpl> wfSelection = new ArrayList<TicketProcessingModelImpl>();
    /**
     * Single model behind the table; every row lookup, the reload and the add action all go
     * through it.
     */
    private WorkflowOrdersTableModel workflowDataModel = new WorkflowOrdersTableModel();
    private JTableImplementierung workflowTabelle;
    private HelpDeskClient instance;
    private CachedDataDisposer cache;
    private AuftragsListe liste;

    public WorkFlowProcessing(HelpDeskClient instance, AuftragsListe liste, CachedDataDisposer cache,
            GeneralFormattingInformation formattingInfos) {
        // The view starts as null and is set once the table exists; both scrollbars appear only
        // when the table outgrows the viewport.
        super(null, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.instance = instance;
        this.cache = cache;
        this.liste = liste;
        DefaultTableColumnModel wfdtcm = OrderDataTableColumnModel.getWorklowTableColumnModel(instance, this,
                formattingInfos);
        // AUTO_RESIZE_OFF keeps the column widths from the column model, so a wide table scrolls
        // horizontally instead of squeezing its columns.
        workflowTabelle = new JTableImplementierung(workflowDataModel, wfdtcm, JTable.AUTO_RESIZE_OFF);
        workflowTabelle.showColumnToolTips();
        setViewportView(workflowTabelle);
        workflowTabelle.setName("workflowTabelle"); //$NON-NLS-1$
        // The popup check runs on both press and release because Swing sets isPopupTrigger on
        // different events depending on the platform.
        workflowTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                showPopup(me);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                showPopup(me);
            }
        });
    }

    /**
     * Hands the owner's listeners to the table for row activation and to its selection model for
     * selection changes.
     */
    public void addTableListeners(ActionListener actionListener, ListSelectionListener selectionListener) {
        workflowTabelle.addActionListener(actionListener);
        workflowTabelle.getSelectionModel().addListSelectionListener(selectionListener);
    }

    /**
     * Reloads all rows for the main ticket given by key, then reselects the previously selected
     * tickets; with a null key the table is simply left empty and nothing is reselected.
     */
    public void loadData(Object key, OrderOverviewDialogCoordinator settings) {
        // The selection is copied before clear() because clearing the model would lose which
        // tickets were selected.
        TicketProcessingModelImpl[] selected = wfSelection.toArray(new TicketProcessingModelImpl[wfSelection.size()]);
        workflowDataModel.clear();
        TicketProcessingModelImpl ticket;

        if (key != null) {
            CommandHandler.PreparedStatementWrapper pstWf = null;
            ResultSet rsWf = null;
            try {
                // The prepared "WfInfo" statement takes one parameter, the main ticket key.
                pstWf = instance.getCommandHandler().getPreparedStatement("HDS", "WfInfo", 1, false); //$NON-NLS-1$ //$NON-NLS-2$
                pstWf.setObject(1, key);
                rsWf = pstWf.executeQuery();
                while (rsWf.next()) {
                    // key.toString() must parse as an integer; if it does not, the exception ends
                    // the loop and is logged, and rows already added stay in the table.
                    ticket = TicketBuilder.getWorkflowTicket(rsWf, new Integer(key.toString()), cache,
                            instance.getPluginManager());
                    // Tickets in a finished status, or whose status object key is -217, are
                    // dropped from the formatting infos in settings before the row is added.
                    if (ticket.getStatus().isFinishedStatus() || ticket.getStatus().getObjectKey() == -217)
                        settings.removeFromFormatingInfos(ticket);
                    workflowDataModel.addRow(ticket);
                }
            } catch (Exception e) {
                HelpDeskClient.stacktraceOut(e, "AuftragsListe load workflow", instance); //$NON-NLS-1$
            } finally {
                // If obtaining the statement failed, rsWf and pstWf are still null; the resulting
                // exceptions from close() are swallowed so cleanup continues.
                try {
                    rsWf.close();
                } catch (Throwable e) {
                }
                try {
                    pstWf.close();
                } catch (Throwable e) {
                }
                // The default cursor is restored on success and on failure alike.
                instance.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // Previous selections are re-added even when the query failed; which rows match them
            // is decided by addRowToSelection.
            for (TicketProcessingModelImpl element : selected)
                workflowDataModel.addRowToSelection(element);
        }
    }

    public JComponent getDefaultFocusableComponent() {
        return workflowTabelle;
    }

    /**
     * Linear search by ticket id; only the first matching row is changed, and nothing happens when
     * no row has that id.
     */
    public void setAttachmentFlag(int aufid, boolean b) {
        TicketProcessingModelImpl auf;
        for (int i = 0; i < workflowDataModel.getRowCount(); i++) {
            auf = workflowDataModel.getTicketAtRow(i);
            if (auf.getTicketId().intValue() == aufid) {
                auf.getData().setAttachments(b);
                break;
            }
        }
    }

    /**
     * Liest aus, welche Aufträge in der Workflow-Tabelle ausgewählt wurden und legt diese in wfSelection ab.
     */
    public void fetchSelectedWFOrders() {
        // Non-contiguous selections are handled by walking from the lowest to the highest selected
        // index and testing each one, e.g. rows 1 and 4 selected checks 1..4 and stores only 1 and
        // 4.
        wfSelection.clear();
        // The cast requires the table's selection model to be a DefaultListSelectionModel,
        // otherwise a ClassCastException is thrown.
        DefaultListSelectionModel dlsm = (DefaultListSelectionModel) workflowTabelle.getSelectionModel();
        if (!dlsm.isSelectionEmpty()) {
            int min = dlsm.getMinSelectionIndex();
            int max = dlsm.getMaxSelectionIndex();
            for (int i = min; i <= max; i++)
                if (dlsm.isSelectedIndex(i))
                    wfSelection.add(workflowDataModel.getTicketAtRow(i));
        }
    }

    public TicketProcessingModelImpl getTicketAtRow(int row) {
        return workflowDataModel.getTicketAtRow(row);
    }

    /**
     * Returns -1 both when nothing and when more than one ticket is in the snapshot.
     */
    public int getSelectedTicketId() {
        return wfSelection.size() == 1 ? wfSelection.get(0).getTicketId().intValue() : -1;
    }

    /**
     * name is a {table, column} pair; a value is only returned when exactly one ticket is in the
     * snapshot, otherwise the result is null.
     */
    public Object getFieldValue(String[] name) {
        if (wfSelection.size() == 1 && name != null && name.length == 2) {
            if ("tblAuftraege".equals(name[0])) { //$NON-NLS-1$
                if (HelpDeskDialog.TBLAUF_RES[1].equals(name[1]))
                    return wfSelection.get(0).getResource();
                else if (HelpDeskDialog.TBLAUF_AUFTRAG[1].equals(name[1]))
                    return new EditorText(wfSelection.get(0).getData().getInquiryText(), wfSelection.get(0).getData()
                            .isInquiryHtmlText());
                else if (HelpDeskDialog.TBLAUF_AUFNR[1].equals(name[1]))
                    return wfSelection.get(0).getTicketId();
                else if (HelpDeskDialog.TBLAUF_WORKFLOW[1].equals(name[1]))
                    return wfSelection.get(0).getData().getWorkFlowId();
                else if (HelpDeskDialog.TBLAUF_KATEG[1].equals(name[1]))
                    return wfSelection.get(0).getCategory();
                else if (HelpDeskDialog.TBLAUF_SUBJ[1].equals(name[1]))
                    return wfSelection.get(0).getData().getSubject();
                else if (HelpDeskDialog.TBLAUF_ITI[1].equals(name[1]))
                    return wfSelection.get(0).getItilData().getItilType();
                else if (HelpDeskDialog.TBLAUF_KLA[1].equals(name[1]))
                    return wfSelection.get(0).getClassification();
                else if (HelpDeskDialog.TBLAUF_PRIO[1].equals(name[1]))
                    return wfSelection.get(0).getPriority();
                else if (HelpDeskDialog.TBLAUF_SPEZ[1].equals(name[1]))
                    return wfSelection.get(0).getData().getIdentifier();

            } else if ("tblBuendel".equals(name[0])) { //$NON-NLS-1$
                if (HelpDeskDialog.TBLBUN_STATUS[1].equals(name[1])) {
                    // For the status column the cached status data object is returned, looked up
                    // by the ticket's status id, rather than the StatusModel itself.
                    StatusModel status = wfSelection.get(0).getStatus();
                    return cache.getData(CachedDataDisposer.STATUS, false).getDao(status.getStatusId());
                }
            } else if (EditPane.TBLWF_SPAETESTENS[0].equals(name[0])
                    && EditPane.TBLWF_SPAETESTENS[1].equals(name[1])) {
                return wfSelection.get(0).getActiveWorkflowData().getLatestStart();
            }
            // Reached for every unmatched pair, including a known table name with an unknown
            // column, and the method then returns null.
            HelpDeskClient.debugOut(this, "Value not found: " + name[0] + " " + name[1], true);
        }

        return null;
    }

    public ArrayList<TicketProcessingModelImpl> getSelectedTickets() {
        return wfSelection;
    }

    /**
     * Popup-Menu
     *
     * @param evt
     */
    private void showPopup(MouseEvent evt) {
        // A new menu is built on each trigger from the selection snapshot, which reflects the last
        // fetch and not necessarily the row under the mouse.
        if (evt.isPopupTrigger()) {
            JPopupMenu spm = new JPopupMenu();
            if (wfSelection.size() == 1) {
                TicketProcessingModelImpl ticket = wfSelection.get(0);
                // The change entry is only offered when exactly one ticket is selected and its
                // status id is -217.
                if (ticket.getStatus().getStatusId() == -217) {
                    JMenuItem menItem = new JMenuItem(new WorkflowDataChangeAction(ticket));
                    menItem.setName("WorkFlowDataChange"); //$NON-NLS-1$
                    spm.add(menItem);
                }
            }
            // The add and open-in-new-window entries are added whatever the selection.
            JMenuItem menItem = new JMenuItem(new WorkflowDataAddAction());
            menItem.setName("WorkflowAddNew"); //$NON-NLS-1$
            spm.add(menItem);
            menItem = new JMenuItem(new OpenTicketsInNewWindow(liste, instance));
            spm.add(menItem);
            spm.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Erstellt einen Work-Flow-Schritt aus dem übergebenen Auftrag
     *
     * @param ticket
     *            der Auftrag
     * @return der Work-Flow-Schritt
     */
    private WorkflowStep createStepFromTicket(TicketViewModel ticket) {
        // Only the number and subject are copied; every other field of the step keeps the value
        // createNewStep gave it.
        WorkflowStep wfStep = WorkflowStep.createNewStep(instance, null, 1);
        // Nummer
        wfStep.myNumber = ticket.getTicketId();
        // Betreff
        wfStep.betreff = ticket.getData().getSubject();
        return wfStep;
    }

    /**
     * Erstellt ein TicketProcessingModelImpl aus dem übergebenen Step - mit Einschränkungen
     *
     * @param step
     *            der Step
     * @param owner
     *            der Besitzer
     * @param status
     *            der Status
     * @param mainTicketId
     *            Hauptauftrag
     * @return das erzeugte Ticket
     */
    private TicketProcessingModelImpl createTicketFromStep(WorkflowStep step, UserModel owner, int status,
            Integer mainTicketId) {
        // Builds the new table row locally instead of reloading from the database; step.resource,
        // step.itil, step.prioritaet and step.klassifizierung must be non-null because each is
        // dereferenced.
        TicketProcessingModelImpl ticket = new TicketProcessingModelImpl(new Integer(step.myNumber));
        ticket.setTicketOwner(owner);
        ticket.setResource((ResourceModel) cache.getResource(step.resource.getKeyValue()));
        ticket.setStatus(cache.getStatus(status));
        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType(cache.getItilTyp(step.itil.getKeyValue()));
        // A freshly created ticket is given a link count of 0.
        itilData.setLinkCount(0);
        ticket.setItilData(itilData);
        ticket.setPriority((PriorityModel) cache.getPriority(step.prioritaet.getKeyValue()));
        ticket.setClassification((ClassificationModel) cache.getClassification(step.klassifizierung.getKeyValue()));

        ActiveWorkflowData workflowData = new ActiveWorkflowData();
        ticket.setActiveWorkflowData(workflowData);
        // Each dependency is stored as the ticket number of the step it points to, or null when
        // the step has none.
        ticket.getActiveWorkflowData().setAfterExecutionOfOne(
                (step.dependencyA != null ? new Integer(step.dependencyA.myNumber) : null));
        ticket.getActiveWorkflowData().setAfterExecutionOfTwo(
                (step.dependencyB != null ? new Integer(step.dependencyB.myNumber) : null));
        ticket.getActiveWorkflowData().setLatestStart(step.spaetestens);

        // The category is only overwritten when the step has one, so otherwise the default from
        // the new ticket data remains.
        if (step.kategorie != null)
            ticket.getData().setCategory(step.kategorie);

        TicketDataModel data = ticket.getData();
        data.setAttachments(Boolean.FALSE);
        data.setSubject(step.betreff);
        data.setWorkFlowId(mainTicketId);
        data.setAnnotation(null);
        data.setLastProcessor(instance.getUserDisplayName());
        // One timestamp is reused so that creation time and last processing time are identical.
        Timestamp date = new Timestamp(System.currentTimeMillis());
        data.setLastProcessingTime(date);
        data.setIdentifier(step.kennung);
        data.setCustomizationField1(step.bunFeld1);
        data.setCustomizationField2(step.bunFeld2);
        data.setCustomizationField3(step.bunFeld3);
        data.setCustomizationField4(step.bunFeld4);
        data.setCreationTime(date);
        data.setReminderTime(null);
        data.setSumOfTime(0);
        data.setTargetTime(0);
        data.setSubOrders(Boolean.FALSE);
        // Attachments, sub-orders, times and reminder are reset to empty values, since the ticket
        // has just been created.
        data.setDeadline(step.deadline);

        return ticket;
    }

    /**
     * Action, die die Ressource und den spätesten Start eines Arbeitsflusschrittes ändert
     */
    private class WorkflowDataChangeAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        /**
         * The ticket whose resource and latest start this action edits, fixed when the popup is
         * built.
         */
        private TicketProcessingModelImpl auf;

        private WorkflowDataChangeAction(TicketProcessingModelImpl auf) {
            super(HelpDeskClient.getTranslation("WorkFlowDataChange")); //$NON-NLS-1$
            this.auf = auf;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The list order is relied on below: index 0 holds the resource field and index 1
            // holds the latest-start field.
            ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
            DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues(0, HelpDeskDialog.TBLAUF_RES, instance, null,
                    liste);
            int resID = auf.getResource().getResourceId();
            // Both fields are prefilled with the ticket's current values so that unchanged entries
            // can be detected afterwards.
            feld.setValue(cache.getData(CachedDataDisposer.RESOURCE, false).getDao(resID));
            problems.add(feld);
            feld = DbFieldValuesFactory.createDbFieldValues(0, EditPane.TBLWF_SPAETESTENS, instance, null, liste);
            feld.setValue(auf.getCurrentValue("spaetestens")); //$NON-NLS-1$
            problems.add(feld);
            // Changes are applied only when the panel built from both fields reports that all
            // values are set.
            if (new MandatoryFieldPanel(instance.getFrame(), liste, problems).allValuesSet()) {
                try {
                    DataObject currentRes = (DataObject) problems.get(0).getInternValue();
                    // Resource keys are compared so that the resource is written only when it
                    // actually changed.
                    if (resID != currentRes.key) {
                        instance.setNewRessource(auf.getTicketId(), currentRes.key);
                        auf.setResource((ResourceModel) cache.getResource(currentRes.key));
                    }
                    Object spatestens = problems.get(1).getInternValue();
                    // The latest start is written through "ChangeSpaetestens" only when it differs
                    // from the stored value; the two parameters are the new value and the ticket
                    // id.
                    if (!UtilFunctions.objectsEqual(auf.getCurrentValue("spaetestens"), spatestens)) { //$NON-NLS-1$
                        CommandHandler.PreparedStatementWrapper pstBun = instance.getCommandHandler().getPreparedStatement("HDS", //$NON-NLS-1$
                                "ChangeSpaetestens", 2, false); //$NON-NLS-1$
                        try {
                            pstBun.setObject(1, spatestens);
                            pstBun.setInt(2, auf.getTicketId());
                            pstBun.execute();
                        } finally {
                            try {
                                pstBun.close();
                            } catch (Exception e1) {
                                // ignore
                            }
                        }
                        // Both the plugin data and the workflow data are updated, so
                        // getCurrentValue("spaetestens") and getLatestStart agree; the cast needs
                        // the value to be a Date or null.
                        auf.setPluginData("spaetestens", spatestens); //$NON-NLS-1$
                        auf.getActiveWorkflowData().setLatestStart((Date) spatestens);
                    }

                } catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "Workflow Data edit", instance); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Action, die einen neuen Arbeitsflusschritt hinzufügt.
     */
    private class WorkflowDataAddAction extends AbstractAction {
        private WorkflowDataAddAction() {
            super(HelpDeskClient.getTranslation("WorkFlowDataNew")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ArrayList<WorkflowStep> listOfSteps = new ArrayList<WorkflowStep>();
            // Only tickets with a status id below 300 are offered to the editor as steps the new
            // step may depend on.
            for (int i = 0; i < workflowDataModel.getRowCount(); i++) {
                TicketProcessingModelImpl tpm = workflowDataModel.getTicketAtModelRow(i);
                if (tpm.getStatus().getStatusId() < 300) {
                    WorkflowStep step = createStepFromTicket(tpm);
                    listOfSteps.add(step);
                }
            }
            WorkflowStep newStep = WorkflowStep.createNewStep(instance, null, 1);
            // commited is read as soon as the EditPane constructor returns, and nothing is created
            // unless it is set.
            new EditPane(instance, instance.getFrame(), newStep, listOfSteps);
            if (newStep.commited) {
                // Main ticket id and owner both come from model row 0, so the table must hold at
                // least one ticket.
                final Integer mainTicketId = workflowDataModel.getTicketAtModelRow(0).getTicketId();
                // Any dependency or latest start gives status -217, otherwise 100; e.g. only
                // dependencyA set gives -217, while no dependencies and a null spaetestens give
                // 100.
                final int status = (newStep.dependencyA != null || newStep.dependencyB != null || newStep.spaetestens != null) ? -217
                        : 100;
                final UserModel owner = workflowDataModel.getTicketAtModelRow(0).getTicketOwner();
                // The database work runs in a pool worker tied to liste; onSuccess or onFailure
                // then finishes the action.
                LockPane.callInPool(liste, new AsyncWorker<Void, Void>() {

                    @Override
                    public Void call() throws Exception {
                        int[] keys = instance.getMainTabPanel().neuerAuftrag(
                                owner.getUsrId(), // Auftraggeber
                                newStep.resource.getKeyValue(), // Ressource
                                status, // Status
                                -8,
                                newStep.betreff, // Betreff
                                newStep.auftrag, // Auftrag
                                newStep.html, // Flag
                                newStep.kategorie, // Kategorie
                                newStep.prioritaet, // Priorität
                                newStep.kennung, // Kennung
                                newStep.klassifizierung.getKeyValue(), // Klassifizierung
                                newStep.itil.getKeyValue(), // ITIL-Typ
                                newStep.bunFeld1, // Bundelparameter 1
                                newStep.bunFeld2, // Bundelparameter 2
                                newStep.bunFeld3, // Bundelparameter 3
                                newStep.bunFeld4, // Bundelparameter 4
                                null, // Bundelaktion
                                "Disp_Ticket", // Participant //$NON-NLS-1$
                                newStep.deadline, // Deadline
                                mainTicketId.intValue(), // Workflow
                                null, // UpdateJava
                                false, // neuer Kunde
                                newStep.sollZeit != null ? newStep.sollZeit.intValue() : 0 // Sollzeit
                        );
                        // The first returned key is taken as the new ticket number; the workflow
                        // entry, the link and the local row built later all use it.
                        newStep.myNumber = keys[0];
                        // Only a step created with status 100 immediately gets a ReaStep using
                        // cached action 5.
                        if (status == 100) {
                            ReaStep step = new ReaStep(instance, null, -1, null, null, false, false, false,
                                    cache.getAction(5), null, null, null, null, null,
                                    null, null, null, 0, null);
                            instance.getMainTabPanel().addRealisierung(liste, newStep.myNumber, false, true, step);
                        }
                        // "WorkflowAdd" uses named parameters to record the sub-ticket under the
                        // main ticket, together with both dependency numbers (or null) and the
                        // latest start.
                        CommandHandler.PreparedStatementWrapper pstWf = instance.getCommandHandler().getPreparedStatement("HDS", //$NON-NLS-1$
                                "WorkflowAdd", 5, false); //$NON-NLS-1$
                        try {
                        pstWf.setObject("HauptAuftrag", mainTicketId); //$NON-NLS-1$
                        pstWf.setObject("TeilAuftrag", new Integer(newStep.myNumber)); //$NON-NLS-1$
                        pstWf.setObject("Ende1", //$NON-NLS-1$
                                newStep.dependencyA != null ? new Integer(newStep.dependencyA.myNumber) : null);
                        pstWf.setObject("Ende2", //$NON-NLS-1$
                                newStep.dependencyB != null ? new Integer(newStep.dependencyB.myNumber) : null);
                        pstWf.setObject("Spaetestens", newStep.spaetestens); //$NON-NLS-1$
                        pstWf.execute();
                        } finally {
                            try {
                                pstWf.close();
                            } catch (Throwable t) {
                            }
                        }
                        // Adds a link of type 3 between the main ticket and the new sub-ticket.
                        LinkedItemsPanel.createNewLink(instance, WorkFlowProcessing.this, 3,
                                mainTicketId, newStep.myNumber);
                        return null;
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        // On failure the error is only logged and no row is added to the table.
                        HelpDeskClient.stacktraceOut(ex, "Workflow Data new", instance); //$NON-NLS-1$
                    }

                    @Override
                    public void onSuccess(Void nothing) {
                        // The row is built from the edited step, so the new ticket appears in the
                        // table without reloading it from the database.
                        TicketProcessingModelImpl ticket = createTicketFromStep(newStep, owner, status, mainTicketId);
                        workflowDataModel.addRow(ticket);
                        // The default cursor is restored once the row has been added.
                        instance.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                });
            }
        }
    }
}

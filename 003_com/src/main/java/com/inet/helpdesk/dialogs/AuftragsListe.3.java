package com.inet.helpdesk.dialogs;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelSearchExecution;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ContinueListFill;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolPopUpExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;
import com.inet.lib.json.Json;

import inet.HelpDeskClient;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Auswahl der Auftragsliste, welche bearbeitet werden soll.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener,
        DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

    private final OrderOverviewDialogCoordinator settings;

    private JPanel dataPanel;

    private CardLayout dataPanCardlayout;

    private OrderTreeNode nodeToSelect;

    private ImageIcon checked;

    private Bearbeitung parent;

    private JTableImplementierung tabelle;

    private OrderDataTableModel ticketDataModel;

    private WorkFlowProcessing workFlowPanel;

    private JToggleButton[] viewButtons;

    private DataHandler orteDH;

    private AuftragsPreView previewPane;

    private ArrayList<TicketProcessingModelImpl> selectedOrders;

    private CachedDataDisposer cache;

    private ClientComponentFactory factory;

    private ContextToolbarPanel toolPanel;

    private SqlUtilities sqlUtils;

    @Override
    public void configToolPopup(MenuButtonPopup mbp) {
        // The popup is rebuilt on every call so that the check marks reflect the current preview
        // and action state.
        mbp.removeAll();
        JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar")); //$NON-NLS-1$
        toolPanel.initPopup(toolbarMenu);

        toolbarMenu.getPopupMenu().setBorder(
                BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                        UtilFunctions.DIALOG_CENTER_BORDER));
        mbp.add(toolbarMenu);

        JMenu ansichtMenu = new JMenu(HelpDeskClient.getTranslation("AnsichtNach")); //$NON-NLS-1$
        addViewMenu(ansichtMenu.getPopupMenu());
        mbp.add(ansichtMenu);

        JMenu preVieMenu = new JMenu(HelpDeskClient.getTranslation("Vorschau")); //$NON-NLS-1$
        JMenuItem aufFenster = HelpDeskClient.getMenuItem("VorschauAuf", this);
        preVieMenu.add(aufFenster);
        JMenuItem bearbFenster = HelpDeskClient.getMenuItem("VorschauRea", this);
        preVieMenu.add(bearbFenster);
        JMenuItem anoFenster = HelpDeskClient.getMenuItem("VorschauAno", this);
        preVieMenu.add(anoFenster);
        // The anonymous-preview mark is only set while the preview is visible. When the preview is
        // hidden, only Ausblenden is marked.
        if (previewPane.isVisible() && previewPane.isButtonSelected("n")) {
            anoFenster.setIcon(checked);
        }
        JMenuItem nixFenster = HelpDeskClient.getMenuItem("Ausblenden", this);
        preVieMenu.add(nixFenster);
        if (previewPane.isVisible()) {
            if (previewPane.isButtonSelected("t")) {
                aufFenster.setIcon(checked);
            }
            if (previewPane.isButtonSelected("r")) {
                bearbFenster.setIcon(checked);
            }
        } else {
            nixFenster.setIcon(checked);
        }
        mbp.add(preVieMenu);

        List<Action> lazyActions = factory.createLazyActions(TicketListToolPopUpExtension.class);
        for (Action action : lazyActions) {
            JMenuItem menuItem = new JMenuItem(action);
            // Flags are compared as strings, so an unset value ("null") counts as false. A null
            // icon removes a check mark left over from an earlier state.
            if (Boolean.valueOf(String.valueOf(action.getValue("selectableAction")))) {
                if (Boolean.valueOf(String.valueOf(action.getValue("SwingSelectedKey")))) {
                    menuItem.setIcon(checked);
                } else {
                    menuItem.setIcon(null);
                }
            }
            mbp.add(menuItem);
        }
    }

    private void prepareLoadList() {
        String commandName;
        String[] paramNames;
        Object[] params;

        // Structure 0 sends the table SQL as JSON to AdminEdit_IO. Every other structure sends a
        // WHERE fragment plus the session ID to AdminEdit_IS.
        if (settings.getTreeStructure() == 0) {
            commandName = "AdminEdit_IO";
            paramNames = new String[] { "ResID" };
            params = new Object[] { RPCUtils.toJson(settings.getTableSql()) };
        } else {
            commandName = "AdminEdit_IS";
            paramNames = new String[] { "where", "SearchID" };

            String where = QueryParameter.convertToWherePart(sqlUtils, settings.getTableSql());
            // Structure 1 limits the rows to bundle status above 299, all others to status 0 or
            // higher. The condition starts with AND because it is appended to an existing WHERE.
            if (settings.getTreeStructure() == 1) {
                where = "AND tblBuendel.Status > 299 " + where;
            } else {
                where = "AND tblBuendel.Status >= 0 " + where;
            }
            params = new Object[] { where, getStartClass().getSessionID().toString() };
        }
        ContinueListFill filler = new ContinueListFill(this, this);
        filler.setPreparedStatementParameters(paramNames, params);
        StatementProvider fillerThread = filler.setCommandName(getStartClass(), commandName);
        // The fill operation is registered even when the dialog is hidden. Only its execution
        // waits until the list is showing.
        settings.setCurrentFillOperation(fillerThread);

        if (isShowing()) { // Damit nur, wenn die Liste geöffnet ist, die Daten geladen werden.
            StatementProvider loadExecuter = new StatementProvider(getStartClass(), new CompleteAction() {

                @Override
                public void startExecution() {
                    orteDH.getDao(0);
                }

            });
            // The data handler load is submitted to the pool before the list fill. The cancel
            // handler uses key 0, which leads to cancelCalled clearing the tree selection.
            LockPane.callInPool(parent, loadExecuter);
            WorkerPool workerPool = LockPane.callInPool(parent, fillerThread);
            new CancelHandler(workerPool, this, 0);
        }
    }

    @Override
    public void cancelCalled(int key) {
        getStartClass().startThread(
                new CancelSearchExecution(getStartClass().getSessionID(), getStartClass().getCommandHandler()));
        ticketDataModel.clear();
        if (key == 0) {
            getTree().getSelectionModel().clearSelection();
        } else if (key == 1) {
            DefaultTreeModel model = new DefaultTreeModel(
                    new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(3)), false);
            getTree().setModel(model);
            viewButtons[3].setSelected(true);
            settings.setTreeStructure(3);
            getTree().requestFocus();
        }
    }

    public void showGlobalError(Throwable error) {
        settings.setSilentTicketReplace(false);
        // The table model can be null here, while the tree and view buttons are reset
        // unconditionally.
        if (ticketDataModel != null) {
            ticketDataModel.clear();
        }
        DefaultTreeModel model = new DefaultTreeModel(
                new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(4)), false);
        getTree().setModel(model);
        viewButtons[3].setSelected(true);
        settings.setTreeStructure(3);
        // A missing connection still resets the list and the tree, but shows no error dialog.
        if (error instanceof IllegalStateException && "No valid Connection".equals(error.getMessage())) {
            return;
        }
        JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(error),
                HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void loadListDaten(CommandHandler.PreparedStatementWrapper pstList, JJResultSet rsList, Throwable exception) {
        // The switch to the ticket card is queued on the event thread. settings.isTableShowing()
        // stays false until that task runs, which the single-selection check below relies on.
        if (!settings.isTableShowing()) { // Tabelle der Tickets anzeigen
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dataPanCardlayout.show(dataPanel, "Auftraege");
                    setDefaultFocusableComponent(tabelle);
                    settings.setTableShowing(true);
                    previewPane.setCall(null, false);
                }
            });
        }

        try {
            if (exception != null) {
                // Rethrows a failure that comes with the result, so it takes the same error path
                // as a read failure and the finally block still closes both handles.
                throw exception;
            }
            // The silent flag is reset after a successful merge and also in showGlobalError.
            // Either way, the next load does a full replace.
            if (settings.isSilentTicketReplace()) {
                TicketProcessingModelImpl anzeigeWert; // Aktuell in der Vorschau angezeigter Auftrag
                ArrayList<TicketProcessingModelImpl> allShownTickets = new ArrayList<TicketProcessingModelImpl>();

                anzeigeWert = previewPane.getCurrentCall();

                // Every shown ticket starts with its unchecked flag set to false. The flag decides
                // at the end which rows the result set no longer contains.
                for (int i = 0; i < ticketDataModel.getRowCount(); i++) {
                    TicketProcessingModelImpl ticket = ticketDataModel.getTicketAtRow(i);
                    if (ticket == null) {
                        continue;
                    }
                    allShownTickets.add(ticket);
                    ticket.setUnchecked(false);
                }
                TicketProcessingModelImpl auf;
                boolean modelChanged = false;
                int[] sortOrder = ticketDataModel.getSortingDirective(true);
                // A direction of 0 means the table is unsorted, so the column is stored as -1. The
                // secondary directive is only read and stored when a primary column is sorted.
                int sortColumn = sortOrder[1] != 0 ? sortOrder[0] : -1;
                settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
                if (sortColumn > -1) {
                    sortOrder = ticketDataModel.getSortingDirective(false);
                    settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
                }
                // A silent replace updates existing rows in place, matched by AufID, so the
                // selection and the scroll position survive. Only IDs not yet in the table add a
                // new row.
                while (rsList.next()) {
                    int aufID = rsList.getInt("AufID");
                    auf = findAuftrag(aufID);
                    if (auf == null) {
                        modelChanged = true;
                        auf = TicketBuilder.getTicket(rsList, null, cache, settings,
                                getStartClass().getPluginManager());
                        ticketDataModel.addRow(auf);
                    } else {
                        TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());
                    }
                }
                ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
                settings.setSilentTicketReplace(false);
                // Tickets whose unchecked flag is still false after the result loop are removed
                // from the table. Removing the ticket shown in the preview clears anzeigeWert, so
                // it is not reselected. Any other removal counts as a model change.
                for (int i = 0; i < allShownTickets.size(); i++) {
                    if (!allShownTickets.get(i).isUnchecked()) {
                        if (anzeigeWert == allShownTickets.get(i)) {
                            anzeigeWert = null;
                        } else {
                            modelChanged = true;
                        }
                        ticketDataModel.removeTicket(allShownTickets.get(i));
                    }
                }
                // Selects the preview ticket again only when rows were added or removed and that
                // ticket is still in the table.
                if (modelChanged && anzeigeWert != null) {
                    ticketDataModel.selectRow(anzeigeWert);
                }
                tabelle.repaint();
            } else {
                ticketDataModel.clear();
                while (rsList.next()) {
                    TicketProcessingModelImpl auf = TicketBuilder.getTicket(rsList, null, cache, settings,
                            getStartClass().getPluginManager());
                    ticketDataModel.addRow(auf);
                }
                // Only a full reload jumps back to the top. A silent replace keeps the scroll
                // position.
                JScrollBar sb = tabelle.getScrollPane().getVerticalScrollBar();
                if (sb.isVisible() && sb.getValue() > 0) { // Scroll ganz nach oben
                    sb.setValue(0);
                }
            }
            // The previous selection is restored row by row. selectionCount counts only tickets
            // that are still present.
            if (selectedOrders != null) {
                int selectionCount = 0;
                for (int i = 0; i < selectedOrders.size(); i++) {
                    if (ticketDataModel.selectRow(selectedOrders.get(i))) {
                        selectionCount++;
                    }
                }
                tabelle.ensureSelectionIsVisible();
                if (!settings.isTableShowing() && selectionCount == 1) {
                    // listSelection is read when the queued task runs, not now. The preview is
                    // only filled if something is selected by then.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (listSelection.size() > 0) {
                                previewPane.setCall(listSelection.get(0), false);
                            }
                        }
                    });
                }
            }
            // Process data is only fetched when at least one processing field extension is
            // registered. It uses one RPC call for all row IDs instead of one call per ticket.
            if (parent.getStartClass().getPluginManager()
                    .getExtensionsByPoint(TicketProcessingFieldExtension.class).size() > 0) {
                DBAccessor dbA = getStartClass().getJsonRpcClient().createRPCProxy(DBAccessor.class);
                LockPane.callInPool(this, new AsyncWorker<Void, Void>() {
                    @Override
                    public Void call() throws Exception {
                        int rowCount = ticketDataModel.getRowCount();
                        List<Integer> allIds = new ArrayList<>();
                        for (int i = 0; i < rowCount; i++) {
                            TicketProcessingModelImpl t = ticketDataModel.getTicketAtRow(i);
                            int aufid = t.getTicketId();
                            allIds.add(aufid);
                        }
                        Map<Integer, String[]> processAndTaskForAllTickets = dbA
                                .getProcessAndTaskForAllTickets(allIds.stream().mapToInt(Integer::intValue).toArray());
                        for (int i = 0; i < rowCount; i++) {
                            TicketProcessingModelImpl t = ticketDataModel.getTicketAtRow(i);
                            String[] processAndTask = processAndTaskForAllTickets.get(t.getTicketId());
                            // Tickets missing from the map keep their previous plugin data.
                            if (processAndTask != null) {
                                String processJSON = processAndTask[0];
                                ProcessDataVO processDataVO = new Json().fromJson(processJSON, ProcessDataVO.class);
                                t.setPluginData("process.processjson", processJSON);
                                t.setPluginData("process.processfield", processDataVO.getId());
                                t.setPluginData("process.taskfield", processAndTask[1]);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        HelpDeskClient.stacktraceOut(ex, "AuftragsListe process", getStartClass());
                    }

                    @Override
                    public void onSuccess(Void arg0) {
                        tabelle.repaint();
                    }
                });

            }
        } catch (Throwable e) {
            showGlobalError(e);
            HelpDeskClient.stacktraceOut(e, "AuftragsListe mode: " + settings.getTreeStructure() + " "
                    + settings.isSilentTicketReplace(), getStartClass());
        } finally {
            // Each close has its own guard, so a failure closing the result set still lets the
            // statement close. Any Throwable is ignored, including one from a null handle.
            try {
                rsList.close();
            } catch (Throwable e1) {
            }
            try {
                pstList.close();
            } catch (Throwable e1) {
            }
        }
    }

    private void loadWorkflowDaten(Object key) {
        if (settings.isTableShowing()) { // Wenn Tickets gezeigt.
            dataPanCardlayout.show(dataPanel, "Workflows");
            setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
            settings.setTableShowing(false);
        }
        // The preview is always cleared, because it shows tickets and not workflows.
        previewPane.setCall(null, false);
        workFlowPanel.loadData(key, settings);
    }

    /**
     * Setzt den Status der selektierten, ungelesenen Tickets auf gelesen.
     */
    private void setUnreadStatus() {
        ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();
        if (auftraege == null) {
            return;
        }
        for (int i = 0; i < auftraege.size(); i++) {
            final TicketProcessingModelImpl auf = auftraege.get(i);
            StatusModel status = auf.getStatus();
            // Only tickets with status 103 that are not already open in a main tab under
            // "101_<id>" are switched, and only when status 103 is editable for their resource.
            if (status.getStatusId() == 103
                    && !getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId())) {
                ResourceModel resource = auf.getResource();
                // Prüfen ob Berechtigung vorhanden
                if (getStartClass().isEditable(103, resource.getResourceId())) {
                    LockPane.callInPool(this, new AsyncWorker<Void, Void>() {
                        @Override
                        public Void call() throws Exception {
                            String serverAnswer = getStartClass().checkTicketOpen(auf.getTicketId());
                            // A null answer means the ticket may be taken. The server status is
                            // set to 100 and the cached status is copied locally, so the row
                            // repaints correctly. Any other answer is raised and shown as an
                            // information message.
                            if (serverAnswer == null) {
                                getStartClass().setBuendelStatus(auf.getTicketId(), 100, 0, 0);
                                getStartClass().forceRefreshCycle();
                                auf.setStatus(cache.getStatus(100));
                            } else {
                                throw new IllegalStateException(HelpDeskClient.getCombinedTranslation(
                                        "BearbeitenImposible", auf.getTicketId().toString(), serverAnswer));
                            }
                            return null;
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            JOptionPane.showMessageDialog(AuftragsListe.this, ex.getMessage(),
                                    "Information", JOptionPane.INFORMATION_MESSAGE);
                        }

                        @Override
                        public void onSuccess(Void arg0) {
                            tabelle.repaint();
                        }
                    });
                }
            }
        }
    }

    protected void quickTicketExecuted(int id) {
        // Reloads the executed ticket when the table is visible. Otherwise it reloads the
        // workflows of the node that is to be selected.
        if (settings.isTableShowing()) { // gerade Tickets angezeigt?
            loadAuftrag(id);
        } else {
            loadWorkflowDaten(nodeToSelect.getKeyValue());
        }
    }
}

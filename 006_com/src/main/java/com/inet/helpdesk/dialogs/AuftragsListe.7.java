package com.inet.helpdesk.dialogs;

import com.inet.gui.annotations.EdtForbidden;
import com.inet.gui.annotations.EdtRequired;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.TicketReadStatusManager;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.threadactions.WriteBuendelStatus;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.BundleTickets;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

/**
 * Das Panel für die Auftragsliste.
 */
public class AuftragsListe extends HelpDeskDialog
    implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

    /** Die ausgewählten Aufträge, die bearbeitet werden sollen */
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

    /** Einstellungen für die aktuelle Ansicht */
    private final OrderOverviewDialogCoordinator settings;

    /** Tabelle für die Auftragsansicht */
    private JTableImplementierung tabelle;

    /** Model für die Auftragstabelle */
    private OrderDataTableModel ticketDataModel;

    /** Selektionsmodel für die Tabelle */
    private DefaultListSelectionModel tabelleSelMod;

    /** Buttons für das Umschalten der Ansichten */
    private JToggleButton[] viewButtons;

    // a reference to the workflow execution button
    private AbstractButton workflowBtn;

    // Store positions for: actual row, total rows, previous order, next order
    private int positions[] = new int[4];

    /** Cache für Ressourcen, Aktionen usw. */
    private CachedDataDisposer cache;

    // Um zu wissen, welche Tabelle angezeigt wird. Die Daten für die Tabelle
    // werden nicht immer neu geladen
    private int showType = 1;

    /**
     * Makes a blocking RPC call, so it must not run on the EDT. An IOException is logged and null
     * is returned, the same value as when the server returns no holder.
     */
    @EdtForbidden
    protected String getTicketLockHolder(TicketProcessingModelImpl chosenTicket) {
        JsonRpcClient rpc = getStartClass().getJsonRpcClient();
        ServerDataAccess serverData = rpc.createRPCProxy(ServerDataAccess.class);
        String holder = null;
        try {
            holder = serverData.getTicketLockHolder(chosenTicket.getTicketId());
        } catch (IOException ex) {
            HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
        return holder;
    }

    @EdtRequired
    protected void showTicketAlreadyHeldMessage(String holder) {
        String msg = HelpDeskClient.getCombinedTranslation("TicketOpen", holder);
        JOptionPane.showMessageDialog(this, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    private void setTermin(final Date date, final TicketProcessingModelImpl auf)
    {
        // The local reminder time is changed only when the server call reports success, so the
        // model never shows an unsaved date.
        if (getStartClass().setTermin(date, auf.getTicketId()))
        {
            auf.getData().setReminderTime(date);
        }
    }

    /**
     * Zeigt die Aufträge der angegebenen Benutzer an. Ist der Dialog noch nicht
     * initialisiert, wird die Suche in einem eigenen Thread nachgeholt.
     * 
     * @param usrids The usr ids.
     */
    @SuppressWarnings ("hiding")
    public void showOrdersOfUser(final int[] usrids)
    {
        if (!isInitialized())
        {
            getStartClass().startThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Runs off the EDT: polls every 100 ms until showType becomes 0, then runs
                        // the search on the EDT, since it updates Swing components.
                        while (showType != 0)
                        {
                            Thread.sleep(100);
                        }
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                executeSearch("tblUser.UsrID " + UtilFunctions.getKommaSeperatedSQLString(usrids, true));
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        else
        {
            executeSearch("tblUser.UsrID " + UtilFunctions.getKommaSeperatedSQLString(usrids, true));
        }
    }

    public boolean isInListScope(TicketValues ticketValues){
        return ScopeChecker.isInListScope(ticketValues, settings);
    }

    /**
     * Get the x of n information of an order as an array.
     * positions[0] -> position
     * positions[1] -> total
     * positions[2] -> previous
     * positions[3] -> next
     * 
     * @param aufid The aufid.
     * 
     * @return the positions of the order
     */
    protected int[] getXofN(int aufid)
    {
        // The same positions array is refilled and returned on every call, so callers that keep it
        // see later overwrites. Example: 10 rows, ticket at row 3, row 4 open in a tab: result is
        // {3, 10, 2, 5}.
        positions[0] = findPosition(aufid);
        positions[1] = ticketDataModel.getRowCount();
        // Previous and next stay -1 when the ticket is not in the list or no unopened neighbour
        // exists.
        positions[3] = positions[2] = -1;
        if (positions[0] != -1)
        {
            positions[2] = getNextPosition(-1, positions[0], false, true);
            positions[3] = getNextPosition(-1, positions[0], true, true);
        }
        return positions;
    }

    /**
     * Linear scan; returns the first matching row, or -1 when the id is not listed.
     */
    private int findPosition(int aufid)
    {
        for (int i = 0; i < ticketDataModel.getRowCount(); i++)
        {
            if (ticketDataModel.getTicketAtRow(i).getTicketId().intValue() == aufid)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the next position of the ticket or the next ticket id depending on the param <code>postionSearch</code>.
     * 
     * @param aufid the id
     * @param pos he position
     * @param directionUp the direction
     * @param postionSearch true, to get the next position, false for the ticket id
     * 
     * @return the ticket id or an position
     */
    private int getNextPosition(int aufid, int pos, boolean directionUp, boolean postionSearch)
    {
        // A pos of -1 means the start row is looked up from aufid instead.
        int i = pos != -1 ? pos : findPosition(aufid);
        TicketProcessingModelImpl auf;
        do
        {
            if (directionUp)
            {
                i++;
            }
            else
            {
                i--;
            }
            if (i < 0 || i >= ticketDataModel.getRowCount())
            {
                return -1;
            }
            auf = ticketDataModel.getTicketAtRow(i);
        }
        while (getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId().intValue()));
        if (postionSearch)
        {
            return i;
        }
        return auf.getTicketId();
    }

    /**
     * Move to the previous/next order and hand it with the {@link FinalOperation} to the read status handling.
     * 
     * @param aufid the id
     * @param directionUp the direction
     * @param extremPosition true, to go to the very first or last position
     * @param todoAfter the {@link FinalOperation} to execute at the end
     */
    public void move(int aufid, boolean directionUp, boolean extremPosition, FinalOperation todoAfter)
    {
        TicketProcessingModelImpl auf = null;
        int position = -1;
        // With extremPosition, the search starts at row 0 (directionUp) or at the last row. It
        // then walks in the same direction past tickets that are open in tabs.
        if (extremPosition)
        {
            if (directionUp)
            {
                position = 0;
            }
            else
            {
                position = ticketDataModel.getRowCount() - 1;
            }
        }
        else
        {
            position = findPosition(aufid);
            if (directionUp)
            {
                position++;
            }
            else
            {
                position--;
            }
        }
        while (position >= 0 && position < ticketDataModel.getRowCount())
        {
            auf = ticketDataModel.getTicketAtRow(position);
            if (!getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId().intValue()))
            {
                tabelleSelMod.setSelectionInterval(position, position);
                // The selection is replaced by this single ticket before its read status is
                // handled.
                listSelection.clear();
                listSelection.add(auf);
                TicketProcessingModelImpl ticket = auf;
                new TicketReadStatusManager(this, getStartClass(), ticket, todoAfter);
                return;
            }
            if (directionUp)
            {
                position++;
            }
            else
            {
                position--;
            }
        }
    }

    public void tryToSelectOrder(int id)
    {
        int position = findPosition(id);
        // An id that is not in the list leaves the selection unchanged.
        if (position > -1)
        {
            tabelleSelMod.setSelectionInterval(position, position);
        }
    }

    private void executeSearch(String sql)
    {
        // Every search is limited to tblBuendel.Status above 99. It switches the view to button 2
        // and tree structure 2 before showing the list.
        settings.setSearchWhereCondition("AND tblBuendel.Status > 99 AND " + sql + " ");
        settings.setTextSearchParameter(getStartClass().getSessionID().toString());
        viewButtons[2].setSelected(true);
        settings.setTreeStructure(2);
        settings.setExecutionType(0);
        showView(false);
    }

    private void reaktivieren()
    { // Vorgang zurücksetzen
        ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
        ArrayList<TicketProcessingModelImpl> auftlose = null;
        if (aufs == null)
        {
            return;
        }
        int count = aufs.size();

        // Runs backwards so that remove(i) never shifts an index still to be visited. Only status
        // 300 and above, except 360 to 364, is kept. Kept tickets with resource id 0 are moved to
        // auftlose and must get a resource first.
        for (int i = count - 1; i >= 0; i--)
        {
            int status = aufs.get(i).getStatus().getStatusId();
            if (!(status < 300 || (status > 359 && status < 365)))
            {
                if (aufs.get(i).getResource().getResourceId() == 0)
                {
                    if (auftlose == null)
                    {
                        auftlose = new ArrayList<TicketProcessingModelImpl>();
                    }
                    auftlose.add(aufs.remove(i));
                }
            }
            else
            {
                aufs.remove(i);
            }
        }
        // Counted before the tickets that get a resource in the dialog below are appended, so it
        // marks where those appended tickets start in aufs.
        int ordersWithValidResource = aufs.size(); // number of orders which do not need to get a resource assigned
        if (auftlose != null)
        {
            String noResourceBaseString = ' ' + HelpDeskClient.getTranslation("EskaTitNoRes");
            BasicValueDialog bvd = new BasicValueDialog(getStartClass().getFrame(), null, null, noResourceBaseString,
                                                        36);
            for (int n = auftlose.size() - 1; n >= 0; n--)
            { // Aufträge, die keine Ressource zugeordnet haben, bekommen jetzt
                // eine zugeordnet
                try
                {
                    bvd.resetDialogTitle("#" + auftlose.get(n).getTicketId() + noResourceBaseString);
                    // The selection panel is added only for the first ticket. Later tickets reopen
                    // the same dialog with showDialog, so the chosen tree is reused.
                    if (bvd.getSelectionPanel() == null)
                    {
                        bvd.addCenterPanel(new SelectionPanel(getStartClass().getResourceRootNode(), false, null, 0), null, this, null);
                    }
                    else
                    {
                        bvd.showDialog();
                    }
                    // A ticket stays out of aufs, and is not reactivated, when the dialog is
                    // cancelled or nothing is selected. An exception for one ticket is logged and
                    // the loop goes on with the next.
                    if (bvd.okOption())
                    {
                        DataObject selection = (DataObject) bvd.getSelectionPanel().getSelection();
                        if (selection != null)
                        {
                            getStartClass().setNewRessource(auftlose.get(n).getTicketId(), selection.key);

                            auftlose.get(n).setResource((ResourceModel) cache.getResource(selection.key));
                            aufs.add(auftlose.get(n));
                        }
                    }
                }
                catch (Exception er)
                {
                    HelpDeskClient.stacktraceOut(er, "AuftragsListe", getStartClass());
                }
            }
            bvd.destroy();
        }

        if (aufs.size() > 0)
        {
            String ids = getOrdersString(aufs, true);
            // Above 4 tickets the message shows only the count; otherwise it lists the ids.
            String message = aufs.size() > 4 ? HelpDeskClient.getCombinedTranslation("msgReaktivierenAuftraeg", String.valueOf(aufs.size()))
                            : HelpDeskClient.getCombinedTranslation("msgReaktivierenAuftrag", ids);

            if (JOptionPane.showConfirmDialog(this, message, HelpDeskClient.getTranslation("undo"), JOptionPane.YES_NO_OPTION) == 0)
            {
                JsonRpcClient rpc = getStartClass().getJsonRpcClient();
                final Processing dataWriter = rpc.createRPCProxy(Processing.class);
                final ArrayList<TicketProcessingModelImpl> toReactivate = aufs;
                LockPane.callInPool(this, new DefaultAsyncWorker<ArrayList<TicketProcessingModelImpl>, ArrayList<TicketProcessingModelImpl>>(HelpDeskClient.getTranslation("undo") + " ...", false,
                                                                                                                     this)
                {
                    public ArrayList<TicketProcessingModelImpl> call() throws Exception
                    {
                        for (int i = toReactivate.size() - 1; i >= 0; i--)
                        {
                            TicketProcessingModelImpl ticket = toReactivate.get(i);
                            ReaStep step = new ReaStep(AuftragsListe.this.getStartClass(), null, -1, HelpDeskClient.getCombinedTranslation("UndoRequest", ticket.getStatus().getName()),
                                                       null, false, false, false, AuftragsListe.this.cache.getAction(-2), null, null, null, null, null, null, null,
                                                       null, 0);
                            int bunId = ticket.getTicketId();
                            ReaStepData stepData = UtilFunctions.convert(bunId, bunId, null, null, step, AuftragsListe.this.getStartClass().getSessionOwner());
                            // Index-based split: entries below ordersWithValidResource kept their
                            // resource and get -1; entries appended after the resource dialog get
                            // the newly chosen resource id. This still holds while removing,
                            // because the loop runs backwards and removal never shifts lower
                            // indices.
                            int resid = i < ordersWithValidResource ? -1 : ticket.getResource().getResourceId();
                            boolean deadlineSet = ticket.getData().getDeadline() != null;
                            int[] result = dataWriter.reactivateTicket(stepData, resid, 100, deadlineSet, AuftragsListe.this.getStartClass().getSessionID());
                            // Entries whose first result value is 0 are dropped here, so only the
                            // remaining tickets reach finishreactivation.
                            if (result[0] == 0)
                            {
                                toReactivate.remove(i);
                            }
                        }
                        return toReactivate;
                    }

                    @Override
                    public void onSuccess(ArrayList<TicketProcessingModelImpl> steps)
                    {
                        AuftragsListe.this.finishreactivation(steps.toArray(new TicketProcessingModelImpl[0]));
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                        HelpDeskClient.stacktraceOut(caught, "AuftragsListe", AuftragsListe.this.getStartClass());
                    }

                });
            }
        }
    }

    @Override
    public void finishreactivation(TicketProcessingModelImpl[] ticketsToReactivate )
    {
        // With tree structure 1 the finished tickets are only removed from the table model; other
        // structures reload the list or the workflow data.
        if ( settings.getTreeStructure() == 1 )
        {
            for ( TicketProcessingModelImpl element : ticketsToReactivate ) {
                ticketDataModel.removeTicket( element );
            }
        }
        else
        {
            if ( settings.isTableShowing() )
            {
                prepareLoadList();
            }
            else
            {
                // Uses only the first element's workflow, so this branch needs a non-empty array.
                loadWorkflowDaten( ticketsToReactivate[0].getData().getWorkFlowId() );
            }
        }
        refreshTree();
    }

    private void buendeln()
    { // Aufträge bündeln
        int masterRow = tabelle.getFirstSelectedRow();
        if (masterRow > -1)
        {
            // The master row is marked before the repaint so it is highlighted while the dialogs
            // are open. Every exit below sets it back to -1.
            settings.getTableFormattingInfos().setBundleMasterRow(masterRow);
            TicketProcessingModelImpl master = ticketDataModel.getTicketAtRow(masterRow);
            ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
            int posMaster = aufs.indexOf(master);
            if (posMaster > -1 && aufs.size() > 1)
            {
                boolean priorityConflict = false;
                tabelle.repaint();
                NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
                for (int i = 0; i < aufs.size(); i++)
                {
                    TicketProcessingModelImpl auftrag = aufs.get(i);
                    // A higher priority id on any selected ticket than on the master only adds a
                    // warning; bundling is still offered.
                    if (auftrag.getPriority().getPriorityId() > master.getPriority().getPriorityId())
                    {
                        priorityConflict = true;
                    }
                    // Every selected ticket, master included, must be closed both in a local tab
                    // and on the server. One open ticket cancels the whole bundle.
                    String orderKey = "101_" + auftrag.getTicketId();
                    if (getStartClass().getMainTabPanel().existsKey(orderKey))
                    {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("BuendelnOpenClose", formatter.format(auftrag.getTicketId())), "Information",
                                                      JOptionPane.INFORMATION_MESSAGE);
                        settings.getTableFormattingInfos().setBundleMasterRow(-1);
                        return;
                    }
                    String serverAnswer = getStartClass().checkTicketOpen(auftrag.getTicketId());
                    if (serverAnswer != null)
                    {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("BearbeitenImposible", formatter.format(auftrag.getTicketId()), serverAnswer),
                                                      "Information", JOptionPane.INFORMATION_MESSAGE);
                        settings.getTableFormattingInfos().setBundleMasterRow(-1);
                        return;
                    }
                }
                // Removed only after the checks, so from here on aufs holds just the sub tickets.
                aufs.remove(posMaster);
                String orderStr; // <-something like the id of single ticket or a list as string
                String str; // <-the string to get the translation of the message to show in the dialog
                if (aufs.size() == 1)
                {
                    orderStr = formatter.format((aufs.get(0)).getTicketId());
                    str = "BuendelnMsg";
                }
                else
                {
                    orderStr = getOrdersString(aufs, true);
                    str = "BuendelnMsgM";
                }
                String theMessage = splitString(HelpDeskClient.getCombinedTranslation(str, orderStr, formatter.format(master.getTicketId())), "\n");
                if (priorityConflict)
                {
                    theMessage += HelpDeskClient.getCombinedTranslation("BuendelnMsgPrio", formatter.format(master.getTicketId()));
                }
                if (JOptionPane.showConfirmDialog(this, theMessage, HelpDeskClient.getTranslation("Buendeln"), JOptionPane.YES_NO_OPTION,
                                                  priorityConflict ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE) == 0)
                {
                    final String subTickets = getOrdersString(aufs, false);
                    boolean needsAttachmentsFlag = false;
                    for (TicketProcessingModelImpl auf : aufs)
                    {
                        if (auf.getData().getAttachments())
                        {
                            needsAttachmentsFlag = true;
                        }
                    }
                    // The bundle is flagged as having attachments if the master or any sub ticket
                    // has them.
                    final boolean attFlag = master.getData().getAttachments() || needsAttachmentsFlag;

                    LockPane.callInPool(this, new AsyncWorker<Void, Void>()
                    {

                        public Void call() throws Exception
                        {
                            BundleTickets bundler = AuftragsListe.this.getStartClass().getJsonRpcClient().createRPCProxy(BundleTickets.class);
                            bundler.executeBundlingTickets(master.getTicketId(), subTickets, attFlag, AuftragsListe.this.getStartClass().getSessionID());
                            return null;
                        }

                        public void onFailure(Throwable ex)
                        {
                            HelpDeskClient.stacktraceOut(ex, "Bündeln", AuftragsListe.this.getStartClass());
                            JOptionPane.showMessageDialog(AuftragsListe.this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                        }

                        public void onSuccess(Void arg0)
                        {
                            // On success the sub tickets leave the table and their tabs are
                            // force-closed; the master is marked as having sub orders and
                            // selected.
                            for (int i = 0; i < aufs.size(); i++)
                            {
                                AuftragsListe.this.ticketDataModel.removeTicket(aufs.get(i));
                                AuftragsListe.this.getStartClass().getMainTabPanel().forceClose("101_" + aufs.get(i).getTicketId());
                            }
                            master.getData().setSubOrders(Boolean.TRUE);
                            AuftragsListe.this.ticketDataModel.selectRow(master);

                        }

                    });
                }
            }
            settings.getTableFormattingInfos().setBundleMasterRow(-1);
            tabelle.repaint();
        }
    }

    @Override
    public void executeWorkflow(final int id, Anwenden wfAnwendenDialog)
    {
        try
        {
            // The workflow button is disabled here and is not re-enabled in this method.
            workflowBtn.setEnabled(false);
            int usr = ((Integer)wfAnwendenDialog.getUsrID()).intValue();
            ActionModel actWf = cache.getAction(-20);
            writeWorkflowSteps(wfAnwendenDialog, actWf, new Integer(usr), id, "Res_Ticket");
            // A ticket not in the current list is sent as a new model holding only its id, and
            // afterwards only the text changes are triggered, without reloading it.
            TicketProcessingModelImpl ticket = findAuftrag(id);
            if (ticket != null)
            {
                FinalOperation todoAfter = new FinalOperation(){

                    public void everythingDone()
                    {
                        loadAuftrag(id);
                        getStartClass().triggerTextChanges(id);
                    }
                    
                };
                WriteBuendelStatus statusWriter = new WriteBuendelStatus(getStartClass(), ticket, actWf.getResultingStatus(), this, todoAfter);
                statusWriter.setServerExecutionFlag(2);
                statusWriter.sendData();
            }
            else
            {
                FinalOperation todoAfter = new FinalOperation(){

                    public void everythingDone()
                    {
                        getStartClass().triggerTextChanges(id);
                    }
                    
                };
                WriteBuendelStatus statusWriter = new WriteBuendelStatus(getStartClass(), new TicketProcessingModelImpl(id), actWf.getResultingStatus(), this, todoAfter);
                statusWriter.setServerExecutionFlag(2);
                statusWriter.sendData();
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());

        }
    }

}

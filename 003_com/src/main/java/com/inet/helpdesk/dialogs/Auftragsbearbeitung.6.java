package com.inet.helpdesk.dialogs;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

public class Auftragsbearbeitung extends HelpDeskDialog
                                 implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener,
                                            DbFieldValuesUserSearchPanelController.NewUserCreator
{
    private Bearbeitung                  parent; // null wenn master
    
    private AuftragsListe listDlg;
    
    private DataEditHandler              userData;
    private Historie                     historie;
    private CachedDataDisposer           cache;
    private TicketValues                 activeData;

    private AbstractTicketController controller;

    private ArrayList<DbFieldValues> pluginFields;
    
    private ProcessingDataNotification notifier;

    private void executeStatusTriggerIfActionDidNotChangeStatus(int ticketID, int ticketStatusBeforeChange)
    {
        try
        {
            JsonRpcClient rpc = getStartClass().getJsonRpcClient();
            Processing dataWriter = rpc.createRPCProxy(Processing.class);
            dataWriter.executeStatusTriggerIfActionDidNotChangeStatus(ticketID, ticketStatusBeforeChange);
        } catch (Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, Auftragsbearbeitung.class.getSimpleName(), getStartClass());
        }
    }
    
    public static String emptyIfNull(String identifier)
    {
        return identifier == null ? "" : identifier;
    }
    
    private ReaStep addStepForFreiFeldChangesIfChanged(String loadFrei, String aktFrei, String[] column, int thisAufID, boolean showChanges) throws Exception
    {
        ReaStep step = null;
        // Returns null when the value did not change or no text was produced. A step is created
        // only for a real change and uses action -29.
        if (!Objects.equals(aktFrei, loadFrei))
        {
            StringBuilder sb = new StringBuilder();
            appendFreiFeldLineIfChanged(sb, loadFrei, aktFrei, column);
            if (sb.length() > 0)
                step = new ReaStep(getStartClass(), this, -1, sb.toString(), null, false, false, true, cache.getAction(-29), null, null, null, null, null, null, null, null, 0, null);
        }
        return step;
    }
    private void appendFreiFeldLineIfChanged(StringBuilder sb, String loadFrei, String aktFrei, String[] column)
    {
        appendFreiFeldLineIfChanged(sb, loadFrei, aktFrei, column, getInternDataHandler().getField(column));
    }
    public static void appendFreiFeldLineIfChanged(StringBuilder sb, String loadFrei, String aktFrei, String[] column, DbFieldValues dbField)
    {
        // Null values are written as empty text, giving "Label: old -> new". Nothing is appended
        // when the values are equal.
        if (!Objects.equals(loadFrei, aktFrei))
        {
            sb.append(dbField.getLabelText());
            sb.append(": ");
            sb.append((loadFrei != null ? loadFrei : ""));
            sb.append(" -> ");
            sb.append((aktFrei != null ? aktFrei : ""));
        }
    }

    public static String targetTimeStringFrom(Number aktTargetTime)
    {
        if (aktTargetTime == null)
            return "";

        StringBuilder result = new StringBuilder();
        // The input is a count of minutes, shown as zero-padded hours and minutes. For example,
        // 125 gives "02:05 h" and 600 gives "10:00 h". Hours of 100 or more simply print more
        // digits.
        int hours = aktTargetTime.intValue() / 60;
        int minutes = aktTargetTime.intValue() - (hours * 60);

        if (hours < 10)
            result.append("0");

        result.append(hours).append(":");

        if (minutes < 10)
            result.append("0");

        result.append(minutes);
        result.append(" h");
        return result.toString();
    }

    /**
     * creates the plugin steps for the changes made and adds them as realization steps
     * @param showChanges whether the created steps are shown in the history
     * @throws Exception
     */
    protected void saveAllCurrentChangesAsReaSteps(boolean showChanges) throws Exception
    {
        // addonSave runs before any plugin steps are generated.
        addonSave();
        int ticketID = activeData.getTicketId();

        ArrayList<ReaStep> pluginSteps = new ArrayList<>();
        // Plugin steps are built in a worker while the dialog is locked. callAndWait blocks until
        // the worker is done, so pluginSteps is complete before it is used below.
        LockPane.callAndWait(this, new DefaultAsyncWorker<Void,Void>("", false, this)
        {
            @Override
            public Void call() throws Exception
            {
                pluginSteps.addAll(generatePluginReaSteps(ticketID, pluginFields, showChanges));
                return null;
            }
        });
        getStartClass().getMainTabPanel().addRealisierungen(this, ticketID, ticketID, false, pluginSteps, -100);
        if(showChanges)
            for(ReaStep step : pluginSteps)
                initStepForHistory(step, true);
    }
    @Override
    protected ReaStep generateReaStepFromDefinition(ReaStepDefinition reaStep)
    {
        return new ReaStep(getStartClass(), this, -1, reaStep.getDescription(), null, false, true, true, cache.getAction(reaStep.getActionID()), null, null, null, null, null, null, null, null, 0, null);
    }

    public static String getDeadlineChange(Date deadlineLoaded, Date deadlineNow, Format dateFormatter)
    {

        long oldValue = 0, newValue = 0;
        if (deadlineLoaded != null)
            oldValue = deadlineLoaded.getTime();
        if (deadlineNow != null)
            newValue = deadlineNow.getTime();
        // Both sides default to 0 when null, so null against null yields no change. Shifts of one
        // minute or less are ignored: 10:00:30 against 10:01:00 differs by 30,000 ms and returns
        // null.
        if (Math.abs(oldValue - newValue) > 60000)
            return getString(deadlineLoaded, dateFormatter) + " -> " + getString(deadlineNow, dateFormatter);

        return null;
    }
    private static String getString(Date dt, Format dateFormatter)
    {
        // A missing date is shown as the translated "noVal" text, not passed to the formatter.
        if (dt==null)
            return HelpDeskClient.getTranslation("noVal");
        return dateFormatter.format(dt);
    }
    private ReaStep createEskalationStep(DataObject oldRes, DataObject newRes, DbFieldValues resField, boolean mitFinish) throws Exception
    {
        String txt = "";
        // Without access to action 8 no escalation step is created and the caller gets null.
        // resField must be a DbFieldDropDownBox whose special panel is a ManualEscalationPanel,
        // otherwise the casts throw.
        if (getStartClass().checkAktionAccess(8))
        {
            JPanel manualEscalationPanel = ((DbFieldDropDownBox) resField).getSpecialContentPanel();
            txt = ((ManualEscalationPanel)manualEscalationPanel).getCommentText();
            ((ManualEscalationPanel)manualEscalationPanel).setCommentText("");
            // The step is marked as not finishing when mitFinish is set.
            ReaStep step = new ReaStep(getStartClass(), this, -1, oldRes.toString() + " -> " + newRes.toString(), txt, false, true, !mitFinish, cache.getAction(8), null, null, null, null, null, null, null, null, 0, null);
            step.setFilterFlag(2);
            activeData.setCurrentResource(newRes.key);
            return step;
        } else
            return null;
    }
    @Override
    public void executeWorkflow(int id, Anwenden wfAnwendenDialog)
    {
        try
        {
            ReaStep step = writeWorkflowSteps(wfAnwendenDialog, cache.getAction(-20),
                                              userData.getCurrentKey(), id, "Res_Ticket");
            this.initStepForHistory(step, true);
            // The bundle status is only updated when the workflow ran on the ticket shown in this
            // dialog. The status call returns the new server version.
            if (activeData.getTicketId().intValue() == id)
            {
                activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(activeData.getTicketId(), 200, 2, 0));
                activeData.setWorkflowId(activeData.getTicketId());
            }
        } catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
        }
    }
    private ArrayList<CommandHandler.PreparedStatementWrapper> saveChanges(boolean all, boolean execute) throws SQLException
    {
        ArrayList<CommandHandler.PreparedStatementWrapper> statementBuffer = new ArrayList<CommandHandler.PreparedStatementWrapper>();
        // Only a full save writes the order table and stamps the editor name, editor ID and edit
        // time on the bundle. With execute set, each statement runs at once. Otherwise the
        // statements are returned in order, order table first, for the caller to run.
        if (all)
        {
            CommandHandler.PreparedStatementWrapper pst = getStartClass().producePst("tblAuftraege", getInternDataHandler(), null, null, " WHERE AufID = " + getInternDataHandler().getCurrentKey(), alsInt(getInternDataHandler().getCurrentKey()), false);
            if (pst != null)
            {
                if (execute)
                    executePreparedStatement(pst);
                else
                    statementBuffer.add(pst);
            }
            // Fields are reset even when no statement was produced.
            getInternDataHandler().resetFields("tblAuftraege");
        }
        String addionalSQL = null;
        Object[] additionalValues = null;
        if (all)
        {
            addionalSQL = " Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = ?";
            additionalValues = new Object[] { getStartClass().getUserDisplayName(), getStartClass().getSessionOwner().getUsrId(), new Timestamp(System.currentTimeMillis()) };
        }
        CommandHandler.PreparedStatementWrapper pst = getStartClass().producePst("tblBuendel", getInternDataHandler(), addionalSQL, additionalValues, " WHERE BunID = " + getInternDataHandler().getCurrentKey(), alsInt(getInternDataHandler().getCurrentKey()), false);
        if (pst != null)
        {
            if (execute)
                executePreparedStatement(pst);
            else
                statementBuffer.add(pst);
        }
        getInternDataHandler().resetFields("tblBuendel");
        
        DbFieldValues processField = getInternDataHandler().getFieldByCustomId("process.processfield");
        if (processField != null && processField.isValueChanged())
        {
            // Making the saved value the initial one stops the field from counting as changed. A
            // non-empty process is locked against further edits.
            processField.setInitialValue(processField.getValue());
            if (processField.getValue() != null && !processField.getValue().toString().isEmpty())
                processField.setEditable(false);
        }

        if (all)
        {
            // History entries are only written on a full save.
            if (historie.isChanged())
                historie.saveAll();
        }
        return statementBuffer;
    }

    private int alsInt(Object currentKey)
    {
        if (currentKey instanceof Number)
            return ((Number)currentKey).intValue();
        // Any non-numeric key throws NumberFormatException, and a null key throws
        // NullPointerException.
        return Integer.parseInt(currentKey.toString());
    }
    private void reaktivieren()
    {
        ResourceModel res = (ResourceModel)cache.getResource(getCurrentResource());
        int id = -1; // wenn > 0 muss es zugewiesen werden
        // A deleted resource cannot take the ticket back, so the user must pick another one.
        // Cancelling aborts the reactivation. Otherwise id stays -1 and the server gets no new
        // assignee.
        if (res.isDeleted())
        {
            BasicValueDialog bvd = new BasicValueDialog(getWindowReferenz() != null ? getWindowReferenz() : getStartClass().getFrame(), null, null, HelpDeskClient.getTranslation("EskaTitNoRes"), 36);
            bvd.addCenterPanel(new SelectionPanel(getStartClass().getResourceRootNode(), false, null, 0), null, this, null);
            if (!bvd.okOption())
                return;
            DataObject resDao = (DataObject) bvd.getSelectionPanel().getSelection();
            getField(HelpDeskDialog.TBLAUF_RES).setValue(resDao);
            id = resDao.getKeyValue();
            res = (ResourceModel)cache.getResource(id);
        }
        final ResourceModel resource = res;
        final int idOfNewResouce = id;
        final ActionModel reactAction = cache.getAction(-2);
        Vector<ActionModel> actions = new Vector<ActionModel>();
        actions.add(reactAction);
        FinishOrders fo = new FinishOrders(getStartClass(), this, false, getInternDataHandler().getField(HelpDeskDialog.TBLAUF_AUFNR).getStringValue(), actions, null, "101", HelpDeskClient.getTranslation("undo"));
        fo.setVisible(true);
        if (fo.okOption())
        {
            final SimpleEditor editor = fo.getEditor();
            final int minutes = fo.getMinutes();
            try
            {
                controller.fireTicketActionEvent(null, activeData, VetoableTicketActionEvent.ActionType.Reactivate);
                saveAllCurrentChangesAsReaSteps(true);
                saveChanges(true, true);
            } catch (TicketVetoException e)
            {
                return;
            } catch (Exception e)
            {
                HelpDeskClient.stacktraceOut(e, Auftragsbearbeitung.class.getSimpleName(), getStartClass());
            }

            final DbFieldValues statusFeld = getField(HelpDeskDialog.TBLBUN_STATUS);
            LockPane.callInPool(this, new DefaultAsyncWorker<ReaStep, ReaStep>(HelpDeskClient.getTranslation("undo") + " ...", false, this)
            {
                @Override
                public ReaStep call() throws Exception
                {
                    JsonRpcClient rpc = getStartClass().getJsonRpcClient();
                    Processing dataWriter = rpc.createRPCProxy(Processing.class);
                    Timestamp bis = new Timestamp(System.currentTimeMillis());
                    Timestamp von;
                    if (minutes > 0)
                        von = new Timestamp(System.currentTimeMillis() - minutes * 60000L);
                    else
                        von = bis;

                    // Time is billed to the current resource only when minutes were booked,
                    // otherwise to 0.
                    int billingid = minutes > 0 ? ((DataObject)getInternDataHandler().getField(TBLAUF_RES).getValue()).key : 0;
                    ReaStep step = new ReaStep(getStartClass(), null, -1, HelpDeskClient.getCombinedTranslation("UndoRequest", statusFeld.getStringValue()), editor.getText(), editor.isHtml(), true, false, reactAction, null, von, bis, null,
                                    null, null, null, null, billingid, null);
                    ReaStepData stepData = UtilFunctions.convert(activeData.getTicketId(), activeData.getTicketId(), null, step, getStartClass().getSessionOwner());

                    boolean deadlineSet = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL).getValue() != null;

                    int[] ids = dataWriter.reactivateTicket(stepData, idOfNewResouce, 103, deadlineSet, getStartClass().getSessionID());
                    // The server returns the new step ID in ids[0] and the new update version in
                    // ids[1]. A non-positive ID means the reactivation was not stored, so the null
                    // step makes onSuccess skip every local state change.
                    if (ids[0] > 0)
                    {
                        step.setReaID(ids[0]);
                        activeData.setServerUpdateVersion(ids[1]);
                    } else
                        step = null;
                    if(listDlg != null)
                        listDlg.reloadOrderIfNecessary(activeData.getTicketId(), 103);
                    return step;
                }

                @Override
                public void onSuccess(ReaStep step)
                {
                    if (step == null)
                        return;
                    initStepForHistory(step, true);
                    activeData.getTicketStateData().setTextChangeable(getStartClass().isTextEditable(103, resource.getResourceId()));
                    // Deletion needs bit 1 of the resource rights and is never allowed for
                    // live-support tickets.
                    activeData.getTicketStateData().setDeletable((resource.getRights() & 1) > 0 && !activeData.getTicketStateData().isLiveSupport());

                    activeData.setCurrentResource(resource.getResourceId());
                    activeData.setCurrentStatus(103);
                    statusFeld.setValue(cache.getData(0, false).getDao(103));
                    // The deadline is recalculated only when option 128 is set and a deadline
                    // already exists. The existing value is never created from nothing.
                    if (getStartClass().isOptionSet(128))
                    {
                        DbFieldValues deadline = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL);
                        if (deadline.getValue() != null)
                        {
                            deadline.setInternValue(getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), getInternDataHandler().getField(HelpDeskDialog.TBLAUF_RES),
                                            getInternDataHandler().getField(HelpDeskDialog.TBLAUF_PRIO), null), false);
                        }
                    }
                    activeData.notifyExternalUpdate();
                    activeData.getTicketStateData().setTicketOwned(true);
                    controller.fireTicketSelectionChangedEvent(activeData);
                }

                @Override
                public void onFailure(Throwable caught)
                {
                    HelpDeskClient.stacktraceOut(caught, Auftragsbearbeitung.class.getSimpleName(), getStartClass());
                }
            });
        }
    }
    private void addStep(ReaStep step, int version, boolean inSlaveDlg)
    {
        initStepForHistory(step, true);
        // Attachments change data shown elsewhere, so listeners are notified.
        if(step.getAttachments() != null && step.getAttachments().size() > 0)
        {
            notifier.fireDataChangeEvent(activeData);
        }
        // A version of -1 or less keeps the current server version.
        if (version > -1)
            activeData.setServerUpdateVersion(version);
    }
    public void preMailingDataSave()
    {
        // Full editing saves all pending data before mailing. Limited editing only checks for a
        // new slave step. Any other state saves nothing.
        if(activeData.getTicketStateData().isFullEditable())
        {
            saveIntern(false, false, true);
        } else if(activeData.getTicketStateData().isLimitedEditable())
        {
            checkForNewSlaveStep(false);
        }
    }
    public void insertEmailStep(ReaStep step, int version, int status, boolean masterStep)
    {
        setChangeVersion(version);
        if(listDlg != null)
            listDlg.reloadOrderIfNecessary(activeData.getTicketId(), status);
        // At status 300 or above the dialog is closed instead of showing the step.
        if(status >= 300)
            handleDialogClose(true, true);
        else
        {
            step.setExpand(true);
            initStepForHistory(step, true);
            if(masterStep)
            {
                activeData.setCurrentStatus(status);
                DbFieldValues statusFeld = getField(HelpDeskDialog.TBLBUN_STATUS);
                statusFeld.setValue(cache.getData(0, false).getDao(status));
            }
            // The global refresh only starts from the master dialog (parent null) of a master
            // ticket. It runs on its own thread.
            if(parent == null && activeData.getTicketStateData().isMasterTicket())
                getStartClass().startThread(new Runnable() {

                                      @Override
                                      public void run()
                                      {
                                          getStartClass().forceRefreshCycle();
                                      }
                                  });
        }

    }
    public boolean notOwnerReadMode()
    {
        return activeData.getTicketStateData().isSecondPersonAccess();
    }
    public boolean isEditable()
    {
        return activeData.getTicketStateData().isFullEditable();
    }

    public DataObject getCurrentResourceData()
    {
        return cache.getData(1, false).getDao(getCurrentResource());
    }
    public int getCurrentResource()
    {
        return activeData.getCurrentResourceId();
    }
    public int getCurrentStatus()
    {
        return activeData.getCurrentStatus();
    }
    public int getCurrentOrderID()
    {
        // Returns -1 when no ticket is loaded or the loaded data is not usable.
        return (activeData == null || !activeData.isUseable()) ? -1 : activeData.getTicketId().intValue();
    }

}

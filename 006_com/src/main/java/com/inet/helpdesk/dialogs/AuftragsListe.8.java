package com.inet.helpdesk.dialogs;

import com.inet.gui.annotations.EdtRequired;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.FinishProcessHandler;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter,
   							              ListDialog, CancelListener, TicketViewModelProvider {

  private OrderDataTableModel ticketDataModel;

  private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

  private List<PluginStepEditing> stepChangesHandler;

  private final OrderOverviewDialogCoordinator settings;

  private JTableImplementierung tabelle;

  private WorkFlowProcessing workFlowPanel;

  private JToggleButton[] viewButtons;

  private DataHandler resourcenDH;

  private ArrayList<TicketProcessingModelImpl> selectedOrders;

  private CachedDataDisposer cache;

  @EdtRequired
  private void executeDeleteWithTicketOwnerCheck(final ArrayList<TicketProcessingModelImpl> ordersToDelete,final boolean normalOrders) {

    // Runs in two phases. A worker first collects ticket id to lock holder for every ticket in
    // use, then the confirmation runs on the EDT, and then a second worker deletes.
    LockPane.callInPool(getStartClass().getFrame(),new DefaultAsyncWorker<HashMap<Integer,String>,Void>(HelpDeskClient.getTranslation("Löschen") + " ...",false,"Auftragsliste",this){

      @Override
      public HashMap<Integer,String> call() throws Exception {
        HashMap<Integer,String> beingEdited = new HashMap<Integer,String>();

        for (int i = 0; i < ordersToDelete.size() && ! isCancelled(); ++i) {

          TicketProcessingModelImpl auftrag = ordersToDelete.get(i);

          String ticketHolder = getTicketLockHolder(auftrag);
          if (ticketHolder != null) {
            beingEdited.put(auftrag.getTicketId(),ticketHolder);
          }
        }

        return beingEdited;
      }

      @Override
      public void onSuccess(HashMap<Integer,String> beingEdited) {

        // Nothing is left to delete when every ticket is held by someone else. An empty list also
        // ends here, since both sizes are zero.
        if (beingEdited.size() == ordersToDelete.size()) {
          JOptionPane.showMessageDialog(AuftragsListe.this,HelpDeskClient.getTranslation(ordersToDelete.size() == 1 ? "msgLoeschen" : "msgLoeschenMore"),"Information",JOptionPane.INFORMATION_MESSAGE);
          return;
        }

        // When only some tickets are held, one yes/no question covers the rest, and the per-ticket
        // confirmation below is skipped.
        if (beingEdited.size() > 0) {
          if (JOptionPane.showConfirmDialog(AuftragsListe.this,HelpDeskClient.getTranslation("msgLoeschenNotAll"),
              "Information",JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
          }

          ArrayList<TicketProcessingModelImpl> toDelete = new ArrayList<TicketProcessingModelImpl>();

          Set<Integer> auftragIds = beingEdited.keySet();
          for(TicketProcessingModelImpl auf:ordersToDelete) {
            if(!auftragIds.contains(auf.getTicketId())) {
              toDelete.add(auf);
            }
          }

          // The list is refilled in place rather than replaced, because the delete worker below
          // reads the same ordersToDelete reference.
          ordersToDelete.clear();
          ordersToDelete.addAll(toDelete);
        }
        else {
          String str = splitString(HelpDeskClient.getCombinedTranslation(ordersToDelete.size() > 1 ? "msgLoeschenAuftragM" : "msgLoeschenAuftrag",getOrdersString(ordersToDelete,true)),"\n");

          if (JOptionPane.showConfirmDialog(AuftragsListe.this,str,HelpDeskClient.getTranslation("Löschen"),JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
          }
        }

        LockPane.callInPool(AuftragsListe.this.getStartClass().getFrame(),new DefaultAsyncWorker<Void,Void>(HelpDeskClient.getTranslation("Löschen") + " ...",false,"Auftragsliste",AuftragsListe.this){

          private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

          @Override
          public Void call() throws Exception {

            // An SQLException skips only that ticket, which then stays out of removed. Other
            // exceptions end the loop and reach onFailure.
            for (int i = 0; i < ordersToDelete.size() && ! isCancelled(); ++i) {
              try {
                TicketProcessingModelImpl auftrag = ordersToDelete.get(i);

                executeDeleteWithoutTicketOwnerCheck(normalOrders, auftrag,this);

                removed.add(auftrag);

              }
              catch (SQLException ex) {
                HelpDeskClient.stacktraceOut(ex,"AuftragsListe",AuftragsListe.this.getStartClass());
              }
            }

            return null;
          }

          @Override
          public void onSuccess(Void t) {
            int bottomRow = tabelle.calcVisibleRows()[1];
            int[] selectedRows = tabelle.getSelectedRows();

            // The target starts at the row after the last selected one. It is -1 when every row is
            // selected, leaving nothing to select afterwards.
            int selectionTargetPosition = tabelle.getRowCount() > selectedRows.length ? selectedRows[selectedRows.length - 1] + 1 : - 1;

            // Counts the selected rows at or above the bottom visible row. For example, bottom row
            // 20 with selected rows 5, 6 and 21 gives change 2, so row 18 is scrolled into view
            // once they are gone.
            int change = 0;
            for (int selectedRow : selectedRows) {
              if (selectedRow <= bottomRow) {
                ++change;
              }
            }

            if (selectionTargetPosition != - 1) {
              // den ersten Marker nach dem letzten finden
              boolean selectionPossible = false;
              // Searches forward for the first row that is not selected, then falls back to
              // searching backward from the last row. A result above -1 from isOnPosition counts
              // as selected.
              while (! selectionPossible && tabelle.getRowCount() > selectionTargetPosition) {
                if (UtilFunctions.isOnPosition(selectionTargetPosition,selectedRows) > - 1) {
                  selectionTargetPosition++;
                }
                else {
                  selectionPossible = true;
                }
              }
              // nicht gefunden? Dann den ersten vor dem ersten Marker suchen
              if (tabelle.getRowCount() <= selectionTargetPosition) {
                selectionTargetPosition = tabelle.getRowCount() - 1;
              }

              while (! selectionPossible && selectionTargetPosition > - 1) {
                if (UtilFunctions.isOnPosition(selectionTargetPosition,selectedRows) > - 1) {
                  selectionTargetPosition--;
                }
                else {
                  selectionPossible = true;
                }
              }
            }

            // Read before any row is removed, because removal shifts the row indexes.
            TicketProcessingModelImpl selectionTarget = ticketDataModel.getTicketAtRow(selectionTargetPosition);

            bottomRow = bottomRow - change;

            for (int i = 0; i < removed.size() && ! isCancelled(); ++i) {

              TicketProcessingModelImpl auftrag = removed.get(i);

              removeTicketFromList(auftrag,auftrag.getTicketId(),400);
            }

            if (settings.isTableShowing()) {
              if (listSelection.size() == 0) {
                if (selectionTarget != null) {
                  listSelection.add(selectionTarget);
                  selectedOrders = getSelectedTickets();
                }

                refreshTree();

                final int showIndex = bottomRow;
                // Deferred so that the scroll and focus happen after the table has processed the
                // removals.
                SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run() {
                    tabelle.ensureRowIsVisible(showIndex);
                    tabelle.requestFocus();
                  }
                });
              }
              else {
                TicketProcessingModelImpl[] newSelection = listSelection.toArray(new TicketProcessingModelImpl[listSelection.size()]);

                tabelle.repaint();

                settings.setCurrentTicket(newSelection);
              }
            }
            else {
              TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray(new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()]);

              workFlowPanel.repaint();

              settings.setCurrentTicket(newSelection);
            }
          }

          @Override
          public void onFailure(Throwable caught) {
            HelpDeskClient.stacktraceOut(caught,"Auftragsbearbeitung",AuftragsListe.this.getStartClass());
          }

          @Override
          public void onCancel() {

            // Tickets deleted before the cancel still leave the list, so the view matches what was
            // done.
            for (int i = 0; i < removed.size(); ++i) {
              TicketProcessingModelImpl ticket = removed.get(i);

              removeTicketFromList(ticket,ticket.getTicketId(),400);

            }

            refreshTree();

          }
        });
      }
    });

  }

  private void refreshTree() {
    // The refresh cycle runs on a separate thread, off the caller's thread.
    getStartClass().startThread(new Runnable(){
      @Override
      public void run() {
        getStartClass().forceRefreshCycle();
      }
    });
  }

  protected void executeDeleteWithoutTicketOwnerCheck(final boolean normalOrders,final TicketProcessingModelImpl auftrag,final AsyncWorker<?,?> worker) throws Exception {

    ReaStep step = new ReaStep(getStartClass(),
      null,-1,null,
      null,false,
      false,false,
      cache.getAction(7),null,
      null,null,
      null, null,
      null,null,null,0);

    if (normalOrders) {
      doChange(step,auftrag,auftrag.getTicketId(),400,0, 0,KEINE_PAUSCHALE,worker,stepChangesHandler);
    }
    else {
      doWfChange(step,auftrag, worker);
    }
  }

  /**
   * Wenn ein String sehr lang ist wird er anhand von Komma zeilenweise getrennt.
   *
   * @param inString
   *            String
   * @param split
   *            Separator
   * @return String mit Separator an den Stellen an denen Komma standen.
   */
  public static String splitString(String inString,String split) {
    // Only strings over 150 characters are split. The separator replaces the space of the first ",
    // " found from each multiple of 130. For example, length 300 gives count 2, with searches
    // starting at 130 and 260. The comma itself is kept.
    if (inString.length() > 150) {
      int count = inString.length() / 130;

      for (int i = 1; i <= count; ++i) {
        int splitPos = inString.indexOf(", ",i * 130);
        if (splitPos > - 1) {
          inString = inString.substring(0,splitPos + 1) + split + inString.substring(splitPos + 2);
        }
      }
    }

    return inString;
  }

  protected void doWfChange(ReaStep step,TicketProcessingModelImpl auf,AsyncWorker<?,?> executingWorker) throws Exception {
    int aufID = auf.getTicketId();

    getStartClass().getMainTabPanel().addRealisierung(this,aufID,false,false,null,step);
    for(PluginStepEditing handler: stepChangesHandler) {
    	handler.stepFinished(aufID, step.getReaId(),executingWorker);
    }
    ActionModel aktion = step.getAktion();
    StatusModel status = aktion.getResultingStatus();

    auf.setStatus(status);

    // Flag 4 is used only for a resulting status above 299 other than 400, on a ticket whose id
    // equals its own workflow id. Every other case uses 0.
    int flag = status.getStatusId() > 299 && status.getStatusId() != 400 && auf.getTicketId().equals(auf.getData().getWorkFlowId()) ? 4 : 0;

    getStartClass().setBuendelStatus(auf.getTicketId(),status.getStatusId(),0,flag);
  }

  protected int doChange(ReaStep step,TicketProcessingModelImpl auf,final int aufID,final int status,int flag,final int autoMailTyp,final Object[] pausch,AsyncWorker<?,?> executingWorker,List<PluginStepEditing> handlers) throws Exception {

    // pausch must hold at least two elements: [0] non-null marks a flat rate, and [1] is passed
    // on.
    getStartClass().getMainTabPanel().addRealisierung(this,aufID,pausch[0] != null,step.getWas() != null,pausch[1],step);
    for(PluginStepEditing handler: handlers) {
    	handler.stepFinished(aufID,step.getReaId(),executingWorker);
    }
    // Text changes are triggered only when the step carries text.
    if (step.getWas() != null) {
      getStartClass().triggerTextChanges(aufID); 
    }

    int version = getStartClass().setBuendelStatus(aufID,status,flag,autoMailTyp);

    return version;
  }

  private void removeTicketFromList(TicketProcessingModelImpl auf,int aufID,int status) {

    // && binds tighter than ||, so the row is dropped directly when tree structure 1 meets a
    // status below 300, or tree structure 0 meets a status above 299. Any other non-zero structure
    // reloads the ticket, and structure 0 with a lower status rebuilds the whole view.
    if (settings.getTreeStructure() == 1
      && status < 300 || settings.getTreeStructure() == 0 && status > 299) {

      if (auf == null) {
        auf = findAuftrag(aufID);
      }

      if (auf != null) {
        ticketDataModel.removeTicket(auf);
      }
    }
    else if (settings.getTreeStructure() != 0) {
      loadAuftrag(aufID);

      int possibleActions = getPossibleActions();

      // The bit test guarantees 0x200 is set, so subtracting 512 clears only that bit.
      if (status > 299 && (possibleActions & 0x200) != 0) {
        setPossibleActions(possibleActions - 512);

        getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
      }
    }
    else {
      showView(true);
    }
  }

  /**
   * Returns true when this list handled the ticket, either by removing its row or by reloading it.
   */
  public boolean reloadOrderIfNecessary(int aufid,int status) {
    if (settings.getTreeStructure() == 1 && status < 300) {
      TicketProcessingModelImpl auf = findAuftrag(aufid);

      if (auf != null) {
        ticketDataModel.removeTicket(auf);
      }

      return true;
    }
    if (settings.getTreeStructure() != 0 && findAuftrag(aufid) != null) {

      // If the ticket cannot be loaded, the execution type switches to 1 and the view is rebuilt.
      if (! loadAuftrag(aufid)) {
        settings.setExecutionType(1);
        showView(true);
      }

      return true;
    }

    return false;
  }

  private TicketProcessingModelImpl findAuftrag(int aufid) {

    // Linear scan over all rows. Rows without a ticket are skipped.
    for (int i = 0; i < ticketDataModel.getRowCount(); ++i) {
      TicketProcessingModelImpl auf = ticketDataModel.getTicketAtRow(i);

      if (auf != null && auf.getTicketId() == aufid) {
        return auf;
      }
    }

    return null;
  }

  protected void setAttachmentFlag(int aufid,boolean b) {

    // The flag goes to whichever view is showing: the workflow panel or the table model.
    if (workFlowPanel.isShowing()) {
      workFlowPanel.setAttachmentFlag(aufid,b);
    }
    else {
      TicketProcessingModelImpl auf = findAuftrag(aufid);
      if (auf != null) {
        auf.getData().setAttachments(b);
      }
    }
  }

  private void executeFinish(ArrayList<TicketProcessingModelImpl> aufs,boolean supressEndBox) {

    ActionModel beendenAktion = cache.getAction(2);
    // The end box shows unless it is suppressed, and it always shows when the finish action needs
    // text input.
    new FinishProcessHandler(getStartClass(),this,aufs,beendenAktion,settings.getStateController().getAvailableActions(),! supressEndBox || beendenAktion.isTextInputNeeded());

    handleFocusation();
  }

  public void finish(final TicketProcessingModelImpl[] tickets,final ActionModel finishAction,final BaseEditor editor,final int minutes,boolean changedMailOption) {

    try {
      LockPane.callInPool(this,new DefaultAsyncWorker<Void,Void>(HelpDeskClient.getTranslation("AuftragEnde") + "...",false,this){

        private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

        @Override
        public Void call() throws Exception {
          // Table view means normal tickets; otherwise the workflow path is used.
          boolean normalOrder = tabelle.isShowing();

          final Timestamp von;

          final Timestamp bis;

          // The window ends now and starts the given minutes earlier. 60000L keeps the product in
          // long arithmetic, so 90 minutes is 5,400,000 ms. With zero or fewer minutes there is no
          // window and no resource.
          if (minutes > 0) {
            von = new Timestamp(System.currentTimeMillis() - minutes * 60000L);

            bis = new Timestamp(System.currentTimeMillis());
          }
          else {
            von = null;
            bis = null;
          }

          // Handlers see the editor once, before any ticket is processed.
          if (editor != null) {
            for (PluginStepEditing handler : stepChangesHandler) {
              handler.stepCreation(editor,false);
            }
          }

          for (int i = 0; i < tickets.length && ! isCancelled(); ++i) {

            TicketProcessingModelImpl ticket = tickets[i];
            if (ticket != null) {
              // Any open dialog of the ticket is closed before the ticket is finished.
              Auftragsbearbeitung auftragsDlg = AuftragsListe.this.getStartClass().getMainTabPanel().getOrderDialog(ticket.getTicketId());
              if (auftragsDlg != null) {
                auftragsDlg.closeSubWindow(false,AuftragsListe.this.getStartClass().getMainTabPanel().getTicketReferences(ticket.getTicketId()));
              }

              // Confirmation is asked only in the table view, and only for a ticket that is its
              // own workflow root. Other tickets always proceed; 0 is YES_OPTION.
              if (! normalOrder || ! ticket.getTicketId().equals(ticket.getData().getWorkFlowId()) || 0 == (JOptionPane.showConfirmDialog(AuftragsListe.this,
                HelpDeskClient.getTranslation("msgWfFinish"),"#" + ticket.getTicketId() + "  " + HelpDeskClient.getTranslation("AuftragEnde"),JOptionPane.YES_NO_OPTION))) {

                // Step creation is serialised with any other code that locks the same handler
                // list.
                synchronized (stepChangesHandler) {
                  String text = editor == null ? "" : editor.getText();
                  boolean html = editor == null ? false : editor.isHtml();

                  DataObject res = minutes > 0 ? resourcenDH.getDao(ticket.getResource().getResourceId()) : null;

                  final ReaStep step = new ReaStep(AuftragsListe.this.getStartClass(),null,-1,null,text,html,false,false,finishAction,res,von,bis,null,null,null,null,null,res != null ? res.key : 0);

                  // A ticket without an owner gets a fixed flat-rate pair. Otherwise the pair is
                  // derived from the action and the owner.
                  Object[] pausch = ticket.getTicketOwner() == null ? new Object[]{UtilFunctions.WAHR,null} : AuftragsListe.this.getStartClass().getAktionsPauschale(step.getAktion(),ticket.getTicketOwner().getUsrId(),null);

                  if (normalOrder) {
                    // The mail type is 16 when the mail option was changed, and 4 otherwise.
                    doChange(step,ticket,ticket.getTicketId(),finishAction.getResultingStatus().getStatusId(),0,changedMailOption ? 16 : 4,pausch,this,stepChangesHandler);
                  }
                  else {
                    doWfChange(step,ticket,this);
                  }

                  removed.add(ticket);
                }
              }
            }
          }

          return null;
        }

        @Override
        public void onSuccess(Void t) {

          for (int i = 0; i < removed.size(); ++i) {
            TicketProcessingModelImpl ticket = removed.get(i);

            removeTicketFromList(ticket,ticket.getTicketId(),finishAction.getResultingStatus().getStatusId());
          }

          refreshTree();
        }

        @Override
        public void onFailure(Throwable caught) {
          HelpDeskClient.stacktraceOut(caught,"Auftragsbearbeitung",AuftragsListe.this.getStartClass());
        }

        @Override
        public void onCancel() {

          // Tickets finished before the cancel are still removed from the list.
          for (int i = 0; i < removed.size(); ++i) {
            TicketProcessingModelImpl ticket = removed.get(i);

            removeTicketFromList(ticket,ticket.getTicketId(),finishAction.getResultingStatus().getStatusId());
          }

          refreshTree();
        }
      });

    }
    catch (Exception ex) {
      HelpDeskClient.stacktraceOut(ex,"Loading Ticket infos",getStartClass());
    }
  }

  private void finishOrders(boolean supressEndBox) {
    ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();

    // A result of -1 from the mandatory field check stops the finish.
    if (aufs != null && ensureMandatoryFieldsSet(aufs) != - 1) {

      executeFinish(aufs,	supressEndBox);
    }
  }

  private void deleteOrders(boolean normalOrders) {
	  
    ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
    if (aufs == null) {
      return;
    }

    executeDeleteWithTicketOwnerCheck(aufs,normalOrders);
  }

  protected void showItilOrders(int masterID) {

    if (settings.getTreeStructure() != 2) {
      viewButtons[2].setSelected(true);
    }

    // Carries whether privilege 4096 or read access to everything applies.
    settings.setSearchWhereCondition("YYY" + (getStartClass().hasPrivilege(4096) || settings.readAccessForEverything()) + " ");

    // Session id and master id, separated by a semicolon.
    settings.setTextSearchParameter(getStartClass().getSessionID() + ";" + masterID);

    settings.setTreeStructure(2);

    showView(false);
  }

  private void showItil() {
    // Uses only the first selected ticket and expects at least one.
    TicketProcessingModelImpl auf = (TicketProcessingModelImpl)getSelectedTickets().get(0);

    ItilModel itil = auf.getItilData().getItilType();

    if (itil.isMasterType()) {
      showItilOrders(auf.getTicketId());
    }
    else {
      int id = getStartClass().checkMasterAccess(auf.getTicketId(),settings.readAccessForEverything());

      if (id != - 1) {
        showItilOrders(id);
      }
      else {
        JOptionPane.showMessageDialog(this,HelpDeskClient.getTranslation("msgNoData"),"Access - Problem",JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  private void addSelectedTicketsToMaster() {
    ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();

    // A current master is looked up only for a single ticket. Otherwise -1 is passed.
    int itilMasterID = - 1;

    if (auftraege.size() == 1) {
      itilMasterID = getStartClass().checkMasterAccess(auftraege.get(0).getTicketId(),true);
    }

    ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem(getStartClass(),this,itilMasterID);

    if (ilitp.okOption()) {
      int newValue = ilitp.selectionValue();

      // Links are made only when the chosen master differs from the current one. The list then
      // reloads with silent replace.
      if (itilMasterID != newValue) {

        for (int i = 0; i < auftraege.size(); ++i) {
          try {
            getStartClass().linkIncidentToProblem(newValue,auftraege.get(i).getTicketId());
          }
          catch (Exception er) {
            HelpDeskClient.stacktraceOut(er,"AuftragsListe",getStartClass());
          }
        }

        settings.setSilentTicketReplace(true);

        prepareLoadList();
      }
    }
  }

}

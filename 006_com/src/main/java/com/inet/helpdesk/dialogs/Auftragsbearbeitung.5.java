package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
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
import inet.MainToolbarListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
                    TicketViewModelProvider, TicketProcessingDialog,
                    UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {
   
   /**
    * Aktionen, die nicht editierbar sind
    */
   private final static int[] NON_EDITABLE = new int[]{-10, 5, -6, -2, 7, -20};
   
   public final static int[] NON_EXPANDABLES = new int[]{-11, -6, -16, -14, -13, -10, -2, -1, 5, -20};
   
   private Bearbeitung parent;
   
   private MainToolbarListener mtl;
   private AuftragsListe listDlg;
   private ControllerButtonPanel navigationAndMainButtonPanel;
   private DataEditHandler userData;
   private MenuButton textBsteinBtn;
   
   private Historie historie;
   private JPanel auftragsPanel;
   private JTabbedPane tab;
   private NeueBearbeitungTab bearbeitenTab;
   
   private Format dateFormatter;
   
   
   private AbstractButton zoomBtn;
   
   private boolean auftragsTabTextbausteinEnabled = false;
   
   private CachedDataDisposer cache;
   
   private TicketValues activeData;   
   
   private AbstractTicketController controller;
   

   private ArrayList<DbFieldValues> pluginFields;
   
   private ProcessingDataNotification notifier;

   /**
    * Plugin steps are built first, before saveChanges(true) resets the field state of both tables.
    * The steps are written to the ticket only after the save, and only shown in the history when
    * showChanges is set.
    */
   protected void saveAllCurrentChangesAsReaSteps(boolean showChanges) throws Exception
   {
      //Daten holen und in Realisierungen umwandeln
      List<ReaStep> pluginSteps = generatePluginReaSteps(pluginFields,showChanges);
      
      //danach zusätzliche speichern ausführen
      addonSave();
      
      //speichern
      saveChanges(true);

      //Realisierungen speichern und ggf. in der Ansicht darstellen 
      for(ReaStep step: pluginSteps)
      {
         getStartClass().getMainTabPanel().addRealisierung(this,activeData.getTicketId(), false, false, null,step);
         if( showChanges )
            initStepForHistory(step,true);
      }
   }
   
   
   @Override
   protected ReaStep generateReaStepFromDefinition(ReaStepDefinition reaStep)
   {
      ReaStep rstep = new ReaStep(getStartClass(), this, -1, reaStep.getDescription(), null, false, true, true,cache.getAction(reaStep.getActionID()),null, null, null, null, null, null, null, null, 0);
      return rstep;
   }
   
   /**
    * Returns null when the deadline counts as unchanged. A null date counts as time 0 here, so a
    * change between set and unset is nearly always reported, and the null side prints as the
    * "noVal" translation.
    */
   private String getDeadlineChange(Date deadlineLoaded, Date deadlineNow) {
      String deadlineChange = null;
      long timeLoaded=0;
      long timeNow=0;
      if (deadlineLoaded!=null){
         timeLoaded = deadlineLoaded.getTime();
      } 
      if (deadlineNow!=null){
         timeNow = deadlineNow.getTime();
      }
      // Differences of 60 seconds or less are ignored. For example, 10:00:00 loaded and 10:00:45
      // now gives 45000 ms and returns null, while 10:00:00 against 10:01:30 gives 90000 ms and
      // returns a change text.
      if (Math.abs(timeLoaded-timeNow)>60000){   //Abweichungen kleiner 60 Sekunden nicht betrachten 
         deadlineChange = getString(deadlineLoaded) + " -> " + getString(deadlineNow); 
      } 
      return deadlineChange;
   }

   private String getString(Date dt)
   {
      if (dt==null) {
         return HelpDeskClient.getTranslation("noVal");
      }
      return dateFormatter.format(dt);
   }
   
   private void indizieren() throws SQLException
   {
      // The statement is closed in finally, and errors from close are swallowed so they cannot
      // replace an exception from execute. triggerTextChanges runs only when execute succeeded.
      CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement(
            "HDS", "IndexFlag", 1, false);
      int ticketId = activeData.getTicketId();
      try
      {
         pst.setInt(1, ticketId);
         pst.execute();
      }
      finally
      {
         try
         {
            pst.close();
         }
         catch (Throwable t)
         {//ignore, not much to do here
         }
      }
      getStartClass().triggerTextChanges(ticketId);
   }
   
   private void eskalieren(DataObject oldRes,DataObject newRes,DbFieldValues resField,boolean mitFinish,boolean show) throws Exception
   {
      String txt = "";
      // The manual escalation comment is read only with access to action 8; otherwise the step
      // carries an empty comment. The panel text is cleared after reading so the next escalation
      // starts empty.
      if( getStartClass().checkAktionAccess(8) )
      {
         JPanel manualEscalationPanel = ((DbFieldDropDownBox)(Object)resField).getSpecialContentPanel();
         txt = ((ManualEscalationPanel)(Object)manualEscalationPanel).getCommentText();
         ((ManualEscalationPanel)(Object)manualEscalationPanel).setCommentText("");
      }
      // The finish flag is passed inverted (!mitFinish).
      ReaStep step = new ReaStep(getStartClass(),this,-1,oldRes.toString()+" -> "+newRes.toString(),txt,false,true,!mitFinish,cache.getAction(8), null, null, null, null, null, null, null, null, 0);
      step.setFilterFlag(2);
      // The comment flag is true only when a non-empty comment was taken from the panel.
      getStartClass().getMainTabPanel().addRealisierung(this,activeData.getTicketId(), false, txt.length()>0,null,step);
      activeData.setCurrentResource(newRes.key);
      if( show ) initStepForHistory(step,true);
   }

   @Override
   public void executeWorkflow(final int id, Anwenden wfAnwendenDialog)
   {
      try
      {
         ReaStep step = writeWorkflowSteps(wfAnwendenDialog, cache.getAction(-20), userData.getCurrentKey(), id, "Res_Ticket");
         initStepForHistory(step, true);
         
         // Bundle status and workflow id are updated only when the workflow was applied to the
         // ticket this dialog shows; the step itself is recorded for any id.
         if (activeData.getTicketId()==id){
            activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(activeData.getTicketId(), 200, 2, 0));
            
            activeData.setWorkflowId(activeData.getTicketId());
         }
      }
      catch (Exception ex)
      {
         JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
         HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
      }
   }

   /**
    * tblAuftraege is written only when all is true, but tblBuendel is always written. Each table's
    * fields are reset right after its own statement.
    */
   private void saveChanges(boolean all) throws SQLException  {
      //save all changes
      
      if( all )
      {
         executePreparedStatement(getStartClass()
         		.producePst("tblAuftraege", getInternDataHandler(), null, null," WHERE AufID = "+getInternDataHandler().getCurrentKey()));
         getInternDataHandler().resetFields("tblAuftraege");
      }
      
      String addionalSQL=null;
      Object[] additionalValues = null;
      // With option 4 set, a full save also stamps the current user's display name and the current
      // time into the bundle row.
      if( all && getStartClass().isOptionSet(4) )
      {
         addionalSQL = " Bearbeiter = ?, BearbeitungsDatum = ?";
         additionalValues = new Object[] { getStartClass().getUserDisplayName(),new Timestamp(System.currentTimeMillis())};
      }
      
      executePreparedStatement(getStartClass().producePst("tblBuendel", getInternDataHandler(), addionalSQL, additionalValues," WHERE BunID = " + getInternDataHandler().getCurrentKey()));
         getInternDataHandler().resetFields("tblBuendel");
      
      if( all && historie.isChanged() ) historie.saveAll();
   }
   
   private void reaktivieren()
   {
      // If the current resource is deleted, the user must pick a new one first; cancelling aborts
      // the whole reactivation. Otherwise id stays -1 and is passed to the server as is.
      ResourceModel res = (ResourceModel)cache.getResource(this.getCurrentResource());
      int id = -1;
      if( res.isDeleted() ){
         BasicValueDialog bvd = new BasicValueDialog(this.getWindowReferenz()!=null?this.getWindowReferenz():getStartClass().getFrame(),null,null,
                 HelpDeskClient.getTranslation("EskaTitNoRes"),
                 36);
         bvd.addCenterPanel(new SelectionPanel(getStartClass().getResourceRootNode(),false,null,0), null, this, null);
         if( !bvd.okOption() ) return;
         DataObject resDao = (DataObject)bvd.getSelectionPanel().getSelection();
         getField(TBLAUF_RES).setValue(resDao);
         id = resDao.getKeyValue();
         res = (ResourceModel)cache.getResource(id);
      }
      final ResourceModel resource = res;
      final int idOfNewResouce = id;
      if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation("msgReaktivierenAuftrag", getInternDataHandler().getField(TBLAUF_AUFNR).getStringValue()), HelpDeskClient.getTranslation("undo"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
         try
         {
            controller.fireTicketActionEvent(null,activeData, VetoableTicketActionEvent.ActionType.Reactivate);
         
            
            saveAllCurrentChangesAsReaSteps(true);
         }
         catch( TicketVetoException e)
         {
            return;
         }
         catch( Exception e)
         {
            HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung", getStartClass());
         }
         
         
         final DbFieldValues statusFeld = getField(TBLBUN_STATUS);
         // The server call runs in a pool under a lock pane. UI state is updated only in
         // onSuccess.
         LockPane.callInPool(this, new DefaultAsyncWorker<ReaStep,ReaStep>(HelpDeskClient.getTranslation("undo") + " ...", false,this) {

            @Override
            public ReaStep call() throws Exception {

               JsonRpcClient rpc = getStartClass().getJsonRpcClient();
               Processing dataWriter = rpc.createRPCProxy(Processing.class);
               
               ReaStep step = new ReaStep(getStartClass(), null, -1, HelpDeskClient.getCombinedTranslation("UndoRequest", statusFeld.getStringValue()), null, false, false, false, cache.getAction(-2), null, null, null, null, null, null, null, null, 0);
               
               ReaStepData stepData = UtilFunctions.convert(activeData.getTicketId(), activeData.getTicketId(), null, null, step,
                                                            getStartClass().getSessionOwner());
               
               boolean deadlineSet = getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_DEADL).getValue()!=null;
               
               // ids[0] is the new step id and ids[1] the new update version. A value of ids[0] of
               // 0 or less means nothing was written, so null is returned and onSuccess leaves the
               // dialog untouched.
               int[] ids = dataWriter.reactivateTicket(stepData, idOfNewResouce, 103,deadlineSet, getStartClass().getSessionID());
               
               if( ids[0] > 0)
               {
               	  step.setReaID(ids[0]);
               	  activeData.setServerUpdateVersion(ids[1]);
               }
               else
               {
               		step = null;
               }
               
               // This reload is called from the worker, not from onSuccess, so it also runs when
               // the server wrote no step.
               if( listDlg != null )
               {
                  listDlg.reloadOrderIfNecessary(activeData.getTicketId(), 103);
               }
               
               return step;
            }
            
            @Override
            public void onSuccess(ReaStep step)
            {
               if( step == null )
               {
                  return;
               }
             
               initStepForHistory(step, true);

                activeData.getTicketStateData().setTextChangeable(getStartClass().isTextEditable(103, resource.getResourceId()));
               
               // The ticket is deletable only when bit 1 is set in the resource rights.
               activeData.getTicketStateData().setDeletable((resource.getRights() & 1) > 0);
               activeData.setCurrentResource(resource.getResourceId());               
               activeData.setCurrentStatus(103);
               
               statusFeld.setValue(cache.getData(0, false).getDao(103));                  


               // With option 128 set, the deadline is recalculated for the new resource and
               // priority, but only if the ticket already had one.
               if (getStartClass().isOptionSet(128)){
                  DbFieldValues deadline = getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_DEADL);
                  if (deadline.getValue()!=null){ //Deadline nur neu anbieten, wenn vorhanden
                     deadline.setInternValue(getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_RES), getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_PRIO), null),false);
                  }
               }

               
               activeData.notifyUpdate();
               activeData.getTicketStateData().setTicketOwned(true);               
               
               controller.fireTicketSelectionChangedEvent(activeData);  
            }
            
            @Override
            public void onFailure(Throwable caught)
            {
               HelpDeskClient.stacktraceOut(caught, "Auftragsbearbeitung", getStartClass());
            }
         });
      }
   }
   
   /**
    * A version of -1 or less leaves the stored server version unchanged. A data change is fired
    * only when the step carries attachments.
    */
   private void addStep(ReaStep step, int version, boolean inSlaveDlg) {
      initStepForHistory(step,true);
      if (step.getAttachments()!=null && step.getAttachments().size()>0){
         notifier.fireDataChangeEvent(activeData);
      }
      if( version > -1  ) {
         activeData.setServerUpdateVersion(version);
      }
   }

   /**
    * A fully editable ticket is saved in full; a limited one only gets its pending slave step
    * checked.
    */
   public void preMailingDataSave()     {
      //Es/Der Bearbeiter kann ohne Direkt-ausfüllung der Realisierung Kommentare verfassen, daher speichern
             if (activeData.getTicketStateData().isFullEditable()) {    
                  saveIntern(false,false,true); 
              } else if (activeData.getTicketStateData().isLimitedEditable()) {
                  checkForNewSlaveStep(false);
              }        
   }
   
   public void insertEmailStep(ReaStep step,int version,int status,boolean masterStep)
   {
      setChangeVersion(version);
      
      if( listDlg != null )
      {
         listDlg.reloadOrderIfNecessary(activeData.getTicketId(), status);
      }
      
      // A status of 300 or more closes the dialog instead of adding the step. Below that, the step
      // is shown expanded and the status field is updated only for a master step.
      if( status >= 300 )
      {
         handleDialogClose(true, true);
      }
      else
      {
         step.setExpand(true);
         initStepForHistory(step,true);
         
         if( masterStep)
         {
            activeData.setCurrentStatus(status);
            
            final DbFieldValues statusFeld = getField(TBLBUN_STATUS);
            statusFeld.setValue(cache.getData(0, false).getDao(status));                  

         }
         
         // Only a top-level dialog showing a master ticket forces a refresh, and it does so on a
         // separate thread.
         if( parent == null && activeData.getTicketStateData().isMasterTicket() )
         {
            getStartClass().startThread(new Runnable() {
               
               @Override
               public void run()
               {
                  getStartClass().forceRefreshCycle();
                  
               }
            });
            
         }
      }
   }

   public boolean notOwnerReadMode(){
      return activeData.getTicketStateData().isSecondPersonAccess();
   }
   
   public boolean isEditable(){
      return activeData.getTicketStateData().isFullEditable();
   }
   
   public DataObject getCurrentResourceData(){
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
   
   public int getCurrentOrderID(){
      // Returns -1 when there is no usable ticket data.
      return (activeData!=null && activeData.isUseable())?activeData.getTicketId():-1;
   }
   
   
   
   private void setSaveButtonConfig()
   {
      // Base flags are 1144. Further bits are added below: 2 for save, 4 for delete, 1 inside a
      // parent dialog, and 0x200 when the ticket is finishable.
      int buttonFlags = 1144;
      
      // toolbar save button
      if (activeData.getTicketStateData().isFullEditable()){
         buttonFlags |= 2;
      }
      
      // toolbar delete button
      boolean debugFlag = false;
      try
      {
         // Setting the system property debug.debugdeletebuttonstate to "yes" appends a stack trace
         // with the delete decision to deletelog.txt. Errors reading the property are ignored.
         debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate"));
      }
      catch (Exception ex)
      {
         // ignore
      }
      if (activeData.getTicketStateData().isDeletable()){
         buttonFlags|=4;         
         if (debugFlag )
         {
            try
            {
               new Throwable("DELETE = TRUE").printStackTrace(new PrintStream(new FileOutputStream("deletelog.txt", true)));
            } catch (FileNotFoundException e)
            {
               e.printStackTrace();
            }
         }
      }          
      else if( debugFlag)
      {
         try
         {
            TicketStateData data = activeData.getTicketStateData();
            StringBuilder debugString = new StringBuilder();
            debugString.append("FullEditable()").append(data.isFullEditable()); 
            debugString.append("EditableStatus()").append(data.isEditableStatus()); 
            debugString.append("LimitedEditable()").append(data.isLimitedEditable()); 
            debugString.append("MasterTicket()").append(data.isMasterTicket()); 
            debugString.append("OwnerChangeable()").append(data.isOwnerChangeable()); 
            debugString.append("Reactivatable()").append(data.isReactivatable()); 
            debugString.append("Deletable()").append(data.isDeletable()); 
            debugString.append("Valid()").append(data.isValid()); 
            debugString.append("TextChangeable()").append(data.isTextChangeable()); 
            debugString.append("TicketOwned()").append(data.isTicketOwned());            
            debugString.append("BasicDataChanged()").append(data.isBasicDataChanged());
            
            new Throwable("DELETE = FALSE because "+debugString.toString()).printStackTrace(new PrintStream(new FileOutputStream("deletelog.txt", true)));
         } catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }         
      }
      if( this.parent != null )
      {
         buttonFlags |= 1;
      }
      
      if( activeData.getTicketStateData().isFinishable() )
      {
         buttonFlags |= 0x200;
      }
      
      // Button state is pushed only when the flags changed. A nested dialog updates the main tab
      // panel only while it is the displayed dialog; a top-level one uses the toolbar listener.
      if( getPossibleActions() != buttonFlags ) 
      {
         setPossibleActions(buttonFlags);
         if( parent != null )
         {
            if( getStartClass().getMainTabPanel().getDisplayedDialog() == this )
            {
               getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            }
         }
         else
         {
            mtl.setButtonState(getPossibleActions());
         }
      }
      
      // Limited editing uses save button state 20; everything else uses 0.
      navigationAndMainButtonPanel.setSaveButtonState(activeData.getTicketStateData().isLimitedEditable() ? 20 : 0);
      
   }

   @Override
   public void setDisplayables(int refId, ArrayList<DisplayableItem> displayables) {
      // Attachments for another ticket are dropped. This keeps a late answer from filling the
      // wrong history.
      if (refId!=activeData.getTicketId()){
         HelpDeskClient.debugOut(this,"Fehler bei Anlagen setzen!",true);
         return;
      }        
      //clean up
      for (int n = 0; n < historie.getReaStepCount(); n++)
      {
         ReaStep rstep = historie.getReaStep(n);
            rstep.setAttachments(new ArrayList<DisplayableItem>());
      }                   
      //fill all existing Steps
      for (DisplayableItem item : displayables)
      {
         if (item.getType() == DisplayableItem.TYPE.ATTACHMENT) {            
            int id = (int)item.getKeyValue();
            for (int n = 0; n < historie.getReaStepCount(); n++)
            {
               ReaStep rstep = historie.getReaStep(n);
               if (rstep.getReaId()==id)
               {
                  rstep.addAttachment(item);
                  break;
               }
            }
         } 
      }           
   }
   
   /**
    * Ob eine Aktion eine Benutzer-Aktion ist
    */
   public static boolean aktionIsUserAction(int aktid)
   {
      // Only actions -9 and 4 count as user actions.
      return aktid == -9 || aktid == 4;
   }
   
   /**
    * Ob eine Aktion ohne weiteres expandbar ist
    */
   public static boolean aktionIsExpandable(int aktid)
   {
      // Any action not listed in NON_EXPANDABLES is expandable.
      return UtilFunctions.isOnPosition(aktid, NON_EXPANDABLES) == -1;
   }
   
   /**
    * Ob eine Aktion editierbar ist
    */
   private boolean aktionIsEditable(int aktid, boolean editable)
   {
      // A non-editable ticket makes every action non-editable, whatever NON_EDITABLE holds.
      if( !editable ) return false;
      
      return UtilFunctions.isOnPosition(aktid, NON_EDITABLE) == -1;
   }

   /**
    * The tip is shown as HTML on the order tab, below the translated "DerBetreff" heading.
    */
   private void setToolTip(String tip) {
      String html = "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation("DerBetreff") + "</p>" + "<p style=\"text-align:left; margin-top:5px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + tip + "</p></html>";
      int index = tab.indexOfComponent(auftragsPanel);                
      tab.setToolTipTextAt(index, html);
   }
   
   @Override
   public void stateChanged(ChangeEvent e)
   {
      // The zoom button works only on the order tab. The text block button works on the order tab
      // when enabled for it, and always on the edit tab.
      final boolean isAuftrag = auftragsPanel == tab.getSelectedComponent();
      
      zoomBtn.setEnabled( isAuftrag );
      if( textBsteinBtn != null )
      {
         textBsteinBtn.setEnabled( ( isAuftrag && auftragsTabTextbausteinEnabled ) || bearbeitenTab == tab.getSelectedComponent() );
      }      
     
      // For a ticket that is only limited-editable, save button state 20 applies only while the
      // edit tab is selected. In every case the edit tab is notified when it becomes selected.
      if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
         if (bearbeitenTab == tab.getSelectedComponent()) {
            bearbeitenTab.selectionNotify();
            navigationAndMainButtonPanel.setSaveButtonState(20);
         } else {
            navigationAndMainButtonPanel.setSaveButtonState(0);
         }
      } else if (bearbeitenTab == tab.getSelectedComponent()) {
         bearbeitenTab.selectionNotify();
      }
   }   
   
   @Override
   public void toggleToolbar()
   {
      getToolbarPanel().toggleVisibility();
   }
   
}

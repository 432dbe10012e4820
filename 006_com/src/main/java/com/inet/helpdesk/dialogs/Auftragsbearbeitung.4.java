package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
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
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Ticket editing dialog: shows the history with a preview editor and saves ticket changes as
 * history steps. It also forwards new steps of a slave ticket to its master ticket.
 */
public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
                                                              TicketViewModelProvider, TicketProcessingDialog,
                                                              UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

  private AuftragsListe listDlg;

  private DataEditHandler userData;

  private DbFieldValues itilField;

  private JSplitPane verticalSplit;

  private Historie historie;

  private SimpleEditor previewEditor;
  
  private JPanel auftragsPanel;
  
  private JTabbedPane tab;
  
  private TicketUserDataTab ticketUserDataTab;

  private NeueBearbeitungTab bearbeitenTab;

  private CachedDataDisposer cache;

  private TicketValues activeData;

  private AbstractTicketController controller;

  private Properties initialSettings;

  /**
   * Stores the divider position of the vertical split pane as percentage in the user options.
   */
  private void saveDividerLocation() {
    // The position is stored only while the preview is visible, as a percentage of the split
    // height. For example, a divider at 295 in a 600 high split gives (295 + 5) * 100 / 600 = 50.
    if (previewEditor.isVisible()) {
      int height = verticalSplit.getHeight();
      int zwischen = (verticalSplit.getDividerLocation() + 5) * 100; // wieso ist immer 5ab?
      // Heights below 10 are skipped, which also avoids dividing by zero before the split has been
      // laid out.
      if (height < 10) {
        return; // Keine Höhe definiert
      }
      int vp = zwischen / height;
      getStartClass().setUserOption("BeSplit", String.valueOf(vp));
    }
  }

  /**
   * Chanegs the preview of this dialiog subsequently.
   *
   * @param e a ListSelectionEvent object
   */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Events sent while the selection is still adjusting are ignored, so the preview is set once
    // for the final row.
    if (previewEditor.isVisible() && !e.getValueIsAdjusting()) {
      setPreviewText();
    }
  }
  
  /**
   * Ändert den angezeigten Text des Editors.
   */
  private void setPreviewText() {
    int index = historie.getTable().getSelectedRow();
    // With no selected row (-1) the preview keeps its previous text.
    if (index > -1) {
      ReaStep step = historie.getReaStepAt(index);
      previewEditor.setText(step.getWas(), step.isHtml());
    }
  }
  
  /**
   * Checks if during the edit of the ticket a new resource or status is set
   * which produces a step in master ticket slaves an should cause a slave
   * Bearbeitung dialog open.
   *
   * @param prepareShow If the auftrag shall be force visible.
   */
  private void checkForNewSlaveStep(final boolean prepareShow) {
    // Falls ein neuer RES aktiv wird, oder status am sclave verändert wird, ist das an den
    // master weiterzugeben. Dafür muss ein ganzer Step-Datansatz vorbereitet werden, der danach
    // mit an den master geht. Dieser wird normal wie bei den anderen tickets behandelt, aber an den Server gesendet.
    final int resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced(prepareShow);
    // -1 means no step was produced, so there is nothing to pass to the master.
    if (resultierenderBearbeitungsStatus != -1) {
      // The server calls run in the pool through LockPane. Only onSuccess touches the UI.
      LockPane.callInPool(this, new AsyncWorker<Object[], Object[]>() {

        @Override
        public Object[] call() throws Exception {
          int bid = getInternDataHandler().getResultSet().getInt("BunID");
          DataObject aktRes = cache.getData(1, false).getDao(activeData.getCurrentResourceId());
          ReaStep step = bearbeitenTab.getRealisierung(aktRes, bid, activeData.getTicketId(), userData.getResultSet(), prepareShow, activeData, this);
          // und jetzt den Step am Master auslösen. Vorher den master step anlegen, und den slavestep referenzieren
          Auftragsbearbeitung masterBearbeitungDialog = null;
          // A null step leaves the slave status and the master untouched, but the result is still
          // returned with a null master dialog.
          if ( step != null ) {
            int folgeStatus = step.getAktion().getResultingStatus().getStatusId();
            // Den Slave Status setzen, falls neuer Step am Master veranlasst worden ist.
            getStartClass().setSlaveStatus(activeData.getTicketId(), folgeStatus);
            activeData.setCurrentStatus(folgeStatus);
            masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog(bid);
            int masterStatus;
            // An open master dialog supplies the master status. Otherwise the first element of the
            // server's bundle status is used.
            if ( masterBearbeitungDialog != null ) {
              masterStatus = masterBearbeitungDialog.getCurrentStatus();
            } else {
              int[] status_res = getStartClass().getBundleStatus(bid);
              masterStatus = status_res[0];
            }
            // Die neue Version muss jetzt an den Master gemerkt werden.
            activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(bid, masterStatus, -1, 0));
          }
          return new Object[]{step, masterBearbeitungDialog};
        }

        @Override
        public void onFailure(Throwable ex) {
          HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
        }

        @Override
        public void onSuccess(Object[] data) {
          // The UI is updated only when prepareShow is set. The master dialog gets the step
          // itself, and this dialog gets a clone whose edit button is disabled, so the two dialogs
          // never share one step instance.
          if ( data[0] != null && prepareShow ) {
            ReaStep step = (ReaStep)data[0];
            if ( data[1] != null ) {
              ((Auftragsbearbeitung)data[1]).addStep(step, activeData.getServerUpdateVersion(), false);
            }
            // Den aktuellen Step klonen, und in diesem Dialog als view step anhängen.
            ReaStep insertStep = step.clone();
            insertStep.setEditableButton(false);
            addStep(insertStep, activeData.getServerUpdateVersion(), true);
            // und den Status aktualisieren
            DbFieldValues statusFeld = getField(HelpDeskDialog.TBLBUN_STATUS);
            // The status field is refreshed here because call() has already changed the current
            // status in activeData.
            statusFeld.setValue(cache.getData(0, false).getDao(activeData.getCurrentStatus()));
            // Und die history anzeigen.
            tab.setSelectedComponent(auftragsPanel);
          }
        }
      });
    }
  }

  /**
   * Saves the ticket values.
   *
   * @param showChanges if the changes shall be shown in first place
   * @param forceVisible if the ticket should be shown after a successfull save operation.
   * @param fireEvent if an event should be fired
   * @return 0 or 1 if saved or nothing to save, -1 if the save failed or was cancelled
   */
  private int saveIntern(boolean showChanges, boolean forceVisible, boolean fireEvent) {
    if (fireEvent) {
      try {
        controller.fireTicketActionEvent(null, activeData, VetoableTicketActionEvent.ActionType.Save);
      } catch (TicketVetoException e) {
        return -1;
      }
    }
    boolean subjectChanged = getInternDataHandler().getField(TBLAUF_SUBJ).isDataChanged();
    int resultierenderBearbeitungsStatus = -1;
    // The step tab is asked only while it is enabled. Otherwise the status stays -1 and no step is
    // saved.
    if (tab.isEnabledAt(tab.indexOfComponent(bearbeitenTab))) {
      // returns -1 if no step was produced
      resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced(forceVisible);
      // A status from 100 to 399 marks the basic data as changed, which later decides the flag
      // sent with setBuendelStatus.
      if (resultierenderBearbeitungsStatus >= 100 && resultierenderBearbeitungsStatus < 400) {
        activeData.getTicketStateData().setBasicDataChanged(true);
      }
    }
    if (resultierenderBearbeitungsStatus >= 300) { // dann ist eine Nachfrage nach eines gemeinsamen Endes sinnvoll
      // The question comes only when the ticket is its own workflow (workflow id equals ticket
      // id). Any answer other than Yes, including closing the dialog, cancels the save.
      if (activeData.getWorkflowId() == activeData.getTicketId().intValue()) {
        if (0 != JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgWfFinish"),
                HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION)) {
          return -1;
        }
      }
    }
    if (resultierenderBearbeitungsStatus == 150) { // Wiedervorlage
      if (bearbeitenTab.isWiedervorlageDeadlineConflict(getFieldValue(HelpDeskDialog.TBLAUF_DEADL))) {
        return -1;
      }
    }
    // addonSave runs before the no-change test, so it is called even when the method then returns
    // 0.
    addonSave();
    if (!getInternDataHandler().isChanged() && !historie.isChanged() && resultierenderBearbeitungsStatus == -1) {
      return 0;
    }
    // A ticket that is not fully editable only gets saveChanges. Steps, resource, priority and
    // owner handling are skipped, and the method returns 0 even if saving throws.
    if (!activeData.getTicketStateData().isFullEditable()) {
      try {
        saveChanges(false);
      } catch (Exception er) {
        HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", getStartClass());
      }
      if (showChanges) {
        setSaveButtonConfig(); // You have to reset the buttons
      }
      return 0;
    }

    int success = 0;
    if (!checkMandatoryFields(false)) {
      return -1;
    }

    if (resultierenderBearbeitungsStatus != -1) { // only changes from the step panels, so this method is sufficient here for the events
      try {
        bearbeitenTab.fireHelpdeskActionEvent(activeData);
      } catch (TicketVetoException e) {
        // now make all changes undone - and notify UI
        Properties origProps = new Properties();
        bearbeitenTab.setPropertiesForRestore(origProps);
        activeData.notifyUpdate();
        controller.fireTicketSelectionChangedEvent(activeData);
        // do the settings in a later point of time, as otherwise there might be some events fired resetting the field values erroneously
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            bearbeitenTab.restoreSettings(origProps);
          }
        });
        return -1;
      }
    }

    boolean eskalation = false;
    boolean showFirstTab = false;
    int mailTyp = 0;
    // resource: reuse the current object if unchanged, otherwise load the previous one
    DbFieldValues resField = getInternDataHandler().getField(TBLAUF_RES);
    final DataObject aktRes = (DataObject)resField.getValue();
    Object aktDeadlineValue = getInternDataHandler().getField(TBLAUF_DEADL).getValue();
    DataObject loadRes;
    // Keys are compared, and the current object itself is kept when unchanged. The identity checks
    // further down rely on this. A different resource counts as an escalation.
    if (aktRes.key == activeData.getCurrentResourceId()) {
      loadRes = aktRes;
    } else {
      eskalation = true;
      // If the user loses edit rights on the new resource, success becomes 1 when the user is not
      // a member of that resource at all. Otherwise only write access is removed. success 1 later
      // suppresses resetState.
      if (showChanges) { // Zugriffsrecht verlieren
        showChanges = getStartClass().isEditable(200, aktRes.key);
        if (!showChanges) {
          if (getStartClass().isRessourceMember(aktRes.key) == -1) {
            success = 1; // wenn das ticket in eine gar nicht angemeldete nutzerressource geht, dann zugriffsrecht verlieren.
          } else {
            activeData.getTicketStateData().setWriteAccess(false);
          }
        }
      }
      loadRes = cache.getData(1, false).getDao(activeData.getCurrentResourceId());
    }
    // ITIL type
    final DataObject aktItil = (DataObject)itilField.getValue();
    DataObject loadItil;
    if (aktItil.key == activeData.getItilType().getItilId()) {
      loadItil = aktItil;
    } else {
      loadItil = cache.getData(7, false).getDao(activeData.getItilType().getItilId());
    }

    // priority
    final DataObject aktPrio = (DataObject)getInternDataHandler().getField(TBLAUF_PRIO).getValue();
    DataObject loadPrio;
    if (aktPrio.key == activeData.getCurrentPriority()) {
      loadPrio = aktPrio;
    } else {
      loadPrio = cache.getData(2, false).getDao(activeData.getCurrentPriority());
    }

    try {
      final int thisAufID = activeData.getTicketId();
      if (resultierenderBearbeitungsStatus != -1) {
        if (resultierenderBearbeitungsStatus >= 300) { // the ticket is finished
          ReaStep zeiten = null;
          try {
            zeiten = getStartClass().getMainTabPanel().getTicketReferences(thisAufID).noticeFinished();
            if (showChanges && zeiten != null) {
              initStepForHistory(zeiten, true);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          activeData.getTicketStateData().setTicketOwned(false);
        }

        ReaStep step = null;
        // On the event thread the step is built through LockPane.callAndWait. Off it, it is built
        // directly with a null worker. fLoadRes exists because loadRes is reassigned later and the
        // anonymous class needs an effectively final value.
        if (SwingUtilities.isEventDispatchThread()) {
          DataObject fLoadRes = loadRes;
          step = LockPane.callAndWait(this, new AsyncWorker<ReaStep, Void>() {

            @Override
            public ReaStep call() throws Exception {
              return bearbeitenTab.getRealisierung(fLoadRes, thisAufID, thisAufID, userData.getResultSet(), forceVisible, activeData, this);
            }

            @Override
            public void onFailure(Throwable caught) {
              HelpDeskClient.stacktraceOut(caught, "Auftragsbearbeitung", getStartClass());
            }

            @Override
            public void onSuccess(ReaStep t) {
            }
          });
        } else {
          step = bearbeitenTab.getRealisierung(loadRes, thisAufID, thisAufID, userData.getResultSet(), forceVisible, activeData, null);
        }
        if (step == null) { // ReaktionsTypDialog wurde abgebrochen.
          if (tab.getSelectedComponent() != bearbeitenTab) {//tab kann auch von außerhalb noch geändert worden sein
               tab.setSelectedComponent(bearbeitenTab);
          }
          return -1;
        }

        if (resultierenderBearbeitungsStatus >= 300) {
          mailTyp = 4;
          // A step can both finish the ticket and change the resource. The escalation is then
          // saved first with the finish flag and cleared, so the escalation block below does not
          // run a second time.
          if (eskalation) { // wenigstens erst mal den alten Step speichern
            // Es kann sein, dass ein Schritt sowohl Status- als auch Ressourcenänderungen macht.
            if (getStartClass().isEditable(200, aktRes.key)) {
              eskalieren(loadRes, aktRes, resField, true, showChanges);
              loadRes = aktRes;
            }
            eskalation = false;
          }
        } else
          if (!showChanges) {
            getStartClass().getMainTabPanel().removeFromOpenTickets(thisAufID, this);
          }
        if (showChanges) {
          step.setExpand(step.isExpandable());
          initStepForHistory(step, true);
          int status = step.getAktion().getResultingStatus().getStatusId();
          DataObject folgeStatus = cache.getData(0, false).getDao(status);
          // A status key of -100 is excluded from the text-editable check.
          if (folgeStatus.key != -100 && folgeStatus.key >= 300) {
            activeData.getTicketStateData().setTextChangeable(getStartClass().isTextEditable(folgeStatus.key, aktRes.key));
          }
          showFirstTab = tab.getSelectedComponent() == bearbeitenTab;
        }
      }
      saveAllCurrentChangesAsReaSteps(showChanges);
      if (aktItil != loadItil) { // loaded and current object are the same instance if unchanged
        ItilModel itil = cache.getItilTyp(aktItil.key);
        activeData.setItilType(itil);
        if (activeData.getTicketStateData().isItilBasicTypeChanged()) {
          if (activeData.getNumberOfItilRelations() > 0 || activeData.isPublishedItilMasterTicket()) {
            // The second object of the previous ITIL type decides the action. 0 removes the link
            // to the master, anything else turns the problem into an incident.
            if (UtilFunctions.getSimpleInt(loadItil.getObjects()[1]) == 0) {
              getStartClass().removeItilLinkToMaster(thisAufID);
            } else {
              getStartClass().makeProblemToIncident(thisAufID);
              activeData.setPublishedItilMasterTicket(false);
            }
          }
          activeData.getTicketStateData().setItilBasicTypeChanged(false);
        }
        // Each changed value becomes its own history step with the text "old -> new". The boolean
        // before the action is true only while the status is below 300.
        ReaStep step = new ReaStep(getStartClass(), this, -1, loadItil.toString() + " -> " + aktItil.toString(), null,
                                   false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(-15), null,
                                   null, null, null, null, null, null, null, 0);

        getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
        if (showChanges) {
          initStepForHistory(step, true);
        }
      }
      if (aktPrio != loadPrio) {
        activeData.setCurrentPriority(aktPrio.key);
        ReaStep step = new ReaStep(getStartClass(), this, -1, loadPrio.toString() + " -> " + aktPrio.toString(), null,
                                   false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(3), null,
                                   null, null, null, null, null, null, null, 0);

        getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
        if (showChanges) {
          initStepForHistory(step, true);
        }
      }
      String deadlineChanges = getDeadlineChange(activeData.getDeadlineDate(), (Date)aktDeadlineValue);
      if (deadlineChanges != null) {
        // A null deadline clears the stored date. Otherwise the value is copied into a new
        // Timestamp.
        activeData.setDeadlineDate(aktDeadlineValue == null ? null : new Timestamp(((Date)aktDeadlineValue).getTime()));
        ReaStep step = new ReaStep(getStartClass(), this, -1, deadlineChanges, null,
                                   false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(-17), null,
                                   null, null, null, null, null, null, null, 0);

        getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
        if (showChanges) {
          initStepForHistory(step, true);
        }
      }

      // owner
      if (activeData.getOwnerID() != getInternDataHandler().getField(TBLAUF_USER).getIntValue()) {
        DbFieldValues fieldUser = getInternDataHandler().getField(TBLAUF_USER);
        String usern = fieldUser.getStringValue();
        if (usern != null) {
          DbFieldValues userField = getInternDataHandler().getField(TBLAUF_USER);
          if (userField.getValue() != null) {
            activeData.setOwnerID(userField.getIntValue());
            // The field's string value holds the user id. A value that is not a number throws,
            // reaches the outer catch and makes the method return -1.
            int userID = Integer.valueOf(usern);
            UserModel newOwner = cache.getUser(userID);
            usern = newOwner.getUsername();
            String newUserDisplayName = UtilityFunctions.getDisplayNameFor(usern, userData.getField(TBLUSER_NACH).getStringValue(),
                                                                           userData.getField(TBLUSER_VOR).getStringValue());
            ReaStep step = new ReaStep(getStartClass(), this, -1, activeData.getOwnerDisplayName() + " -> " + newUserDisplayName, null,
                                       false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(-10), null,
                                       null, null, null, null, null, null, null, 0);

            getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
            if (showChanges) {
              initStepForHistory(step, true);
              activeData.readUserData(userData.getResultSet());
              resetUserInfos(); // update name and email for owner in this dialog
            }
            getStartClass().setNewTicketOwner(userID, thisAufID);
            activeData.setTicketOwner(newOwner);
          } else {
            activeData.setOwnerID(-1);
          }
        } else {
          activeData.setOwnerID(-1);
        }
        // The changed flag is cleared on every branch, including when the owner is set to -1.
        fieldUser.setDataChanged(false);
      }

      if (eskalation) {
        // Escalation only adjusts the status with action access 8. Keep-status keeps a status
        // above 99 and otherwise falls back to -1. Without keep-status it uses 103 when changes
        // are shown and 101 otherwise.
        if (getStartClass().checkAktionAccess(8)) {
          JPanel manualEscalationPanel = ((DbFieldDropDownBox)(Object)resField).getSpecialContentPanel();
          if (((ManualEscalationPanel)(Object)manualEscalationPanel).isKeepStatus()) {
            resultierenderBearbeitungsStatus = resultierenderBearbeitungsStatus > 99 ? resultierenderBearbeitungsStatus
                    : -1;
            ((ManualEscalationPanel)(Object)manualEscalationPanel).setKeepStatus(false); // reset it in case it is reused.
          } else {
            if (showChanges) {
              resultierenderBearbeitungsStatus = 103;
            } else {
              resultierenderBearbeitungsStatus = 101;
            }
          }
        }
        try {
          TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences(thisAufID);
          if (tr != null && showChanges) {
            // The second argument is true only for status 101.
            tr.setResource(aktRes, resultierenderBearbeitungsStatus == 101);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        eskalieren(loadRes, aktRes, resField, false, showChanges);
        mailTyp = 3;
      }
      int flag = 0;
      // Any status below 100, including -1, is replaced by the status field's value. A status
      // coming from a step gets flag 4.
      if (resultierenderBearbeitungsStatus < 100) {
        resultierenderBearbeitungsStatus = getInternDataHandler().getField(TBLBUN_STATUS).getIntValue();
      } else {
        flag = 4;
      }
      // When basic data changed and the status is unchanged, the flag becomes -2 without a step or
      // -4 with one. A changed status gives 2. For example, flag 4 with the same status gives -4.
      if (activeData.getTicketStateData().isBasicDataChanged()) {
        if (activeData.getCurrentStatus() == resultierenderBearbeitungsStatus) {
          flag = flag == 0 ? -2 : -4;
        } else {
          flag = 2;
        }
      }
      activeData.setCurrentStatus(resultierenderBearbeitungsStatus);

      int version = getStartClass().setBuendelStatus(thisAufID, resultierenderBearbeitungsStatus, flag, mailTyp);
      // Finished tickets always store version 0, whatever the server returned.
      if (resultierenderBearbeitungsStatus >= 300) {
        version = 0;
      }
      activeData.setServerUpdateVersion(version);

      // flag > 0 here means 2 or 4, so the status really changed and the field must follow.
      if (activeData.getTicketStateData().isBasicDataChanged() && flag > 0) { // a new status was set, so we need to change this in the field also
        getInternDataHandler().getField(TBLBUN_STATUS).setValue(cache.getData(0, false).getDao(resultierenderBearbeitungsStatus));
      }
      if (activeData.getTicketStateData().isBasicDataChanged() && subjectChanged) { // Indizieren
        indizieren();
      }
      // success below 1 means the ticket is still visible to the user. The refresh runs on its own
      // thread.
      if (showChanges && success < 1) {// auftrag wurde nicht verschoben
        resetState();
        getStartClass().startThread(new Runnable() {

          @Override
          public void run() {
            getStartClass().forceRefreshCycle();
          }
        });
      }
      activeData.getTicketStateData().setBasicDataChanged(false);
      activeData.clearChanges();
      if (showFirstTab) {
        tab.setSelectedComponent(auftragsPanel);
      }
      if (forceVisible) {
        activeData.notifyUpdate();
        controller.fireTicketSelectionChangedEvent(activeData);
      }
    } catch (Exception er) {
      success = -1;
      HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", getStartClass());
    }
    // The list is reloaded only for 0 or 1, not after an exception.
    if (success > -1) {
      if (listDlg != null) {
        listDlg.reloadOrderIfNecessary(activeData.getTicketId(), resultierenderBearbeitungsStatus);
      }
    }
    // This runs on every path that reaches it, including the -1 from the catch.
    initialSettings = getCurrentSettings();
    ticketUserDataTab.setUserDisplayName(activeData.getTicketOwner());
    return success;
  }
}

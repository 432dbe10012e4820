package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;

import inet.ClosingMsgObserver;
import inet.HelpDeskClient;
import inet.MainToolbarListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

/**
 * GUI Panel fuer Auftrag bearbeiten
 */
public class Auftragsbearbeitung extends HelpDeskDialog
                                 implements ChangeListener,
                                            ListSelectionListener,
                                            TicketDialog,
                                            TicketViewModelProvider,
                                            TicketProcessingDialog,
										    UserDataChangeListener, 
                                            DbFieldValuesUserSearchPanelController.NewUserCreator {

	
 // Transitionlists
  private static final int[] NON_EDITABLE = {-10, 5, -21, -6, -2, 7, -20, -33, -18};
  public static final int[] NON_EXPANDABLES = {-32, -31, -15, 3, -30, -29, -28, -27, -26, -24, -22, -21, -11, -5, -16, -14, -13, -10, -1, 5, -20, -22, -33, -18};

  private Bearbeitung parent;

  private MainToolbarListener mtl;
  private ControllerButtonPanel navigationAndMainButtonPanel;

  private MenuButton textBsteinBtn;
  private Historie historie;
  private JPanel auftragsPanel;

  private JTabbedPane tab;
  private NeueBearbeitungTab bearbeitenTab;
  private AbstractButton zoomBtn;

  private long ticketIn;


  private boolean auftragsTabTextbausteinEnabled = false;
  private TicketValues activeData;

 
  private List<PluginStepEditing> stepChangesHandler;

  /**
   * Buttonleiste (unten) setzen
   * 
   */
  private void setSaveButtonConfig() {
    // The flags are summed, and each addend only behaves like a bit flag because 1144 (binary
    // 10001111000) has bits 1, 2, 4 and 0x200 clear. A fully editable, finishable ticket gives
    // 1144 + 2 + 0x200 = 1658.
    int buttonFlags = 1144;

    if (activeData.getTicketStateData().isFullEditable()) {
      buttonFlags += 2;
    }

    boolean debugFlag = false;
    // Setting the system property debug.debugdeletebuttonstate to "yes" appends a stack trace
    // explaining the delete decision to deletelog.txt in the working directory.
    try { debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate")); } catch (Exception e) {}
    if (activeData.getTicketStateData().isDeletable() && !activeData.getTicketStateData().isLiveSupport()) {
      buttonFlags += 4;
      if (debugFlag) {
        try { new Throwable("DELETE = TRUE").printStackTrace(new PrintStream(new FileOutputStream("deletelog.txt", true))); } catch (FileNotFoundException e) { e.printStackTrace(); }
      }
    }
    else {
      if (debugFlag) {
        try {
          TicketStateData data = activeData.getTicketStateData();
          StringBuilder debugString = new StringBuilder();
          debugString.append ("FullEditable()")     .append(data.isFullEditable())
                     .append ("EditableStatus()")   .append(data.isEditableStatus())
                     .append ("LimitedEditable()")  .append(data.isLimitedEditable())
                     .append ("MasterTicket()")     .append(data.isMasterTicket())
                     .append ("OwnerChangeable()")  .append(data.isOwnerChangeable())
                     .append ("Reactivatable()")    .append(data.isReactivatable())
                     .append ("Deletable()")        .append(data.isDeletable())
                     .append ("Valid()")            .append(data.isValid())
                     .append ("TextChangeable()")   .append(data.isTextChangeable())
                     .append ("TicketOwned()")      .append(data.isTicketOwned())
                     .append ("BasicDataChanged()") .append(data.isBasicDataChanged());
          new Throwable("DELETE = FALSE because " + debugString.toString()).printStackTrace(new PrintStream(new FileOutputStream("deletelog.txt", true)));
        } catch (FileNotFoundException e) { e.printStackTrace(); }
      }
    }

    // The close flag needs both an enclosing Bearbeitung and access right 4. Without a parent,
    // close is never offered.
    if((parent != null) && (getStartClass().checkAktionAccess(4)) ) {
      // Schliessen
      buttonFlags += 1;
    }

    if (activeData.getTicketStateData().isFinishable()) {
      buttonFlags += 0x200;
    }

    // The toolbar is only updated when the flags actually change. With a parent it is only updated
    // while this dialog is the one displayed in the main tab panel. Without a parent, mtl receives
    // the state.
    if (getPossibleActions() != buttonFlags) {
      setPossibleActions(buttonFlags);

      if( parent != null ) {
        if(getStartClass().getMainTabPanel().getDisplayedDialog() == this)
          getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
      }
      else {
        mtl.setButtonState(getPossibleActions());
      }

    }

    // Eingabefelder 
    navigationAndMainButtonPanel.setSaveButtonState(activeData.getTicketStateData().isLimitedEditable() ? 20 : 0);
  }


 
 @Override
  public void setDisplayables(int refId, ArrayList<DisplayableItem> displayables) {
    // Displayables for any other ticket are ignored, so a late answer for a previously shown
    // ticket cannot attach files here.
    if (refId != activeData.getTicketId().intValue()) {
      HelpDeskClient.debugOut(this, "Fehler bei Anlagen setzen!", true);
      return;
    }
    int n;
    // Enfernen der alten Anlagen...
    for (n = 0; n < historie.getReaStepCount(); ++n) {
      ReaStep rstep = historie.getReaStep(n);
      rstep.setAttachments( new ArrayList<DisplayableItem>());
    }
    // Only ATTACHMENT items are used. Each one goes to the first step whose reaId equals its key
    // value. Items without a matching step are dropped.
    for (DisplayableItem item : displayables) {
      if (item.getType() == DisplayableItem.TYPE.ATTACHMENT) {
        int id = item.getKeyValue();
        for (n = 0; n < historie.getReaStepCount(); ++n) {
          ReaStep rstep = historie.getReaStep(n);
          if (rstep.getReaId() == id) {
            rstep.addAttachment(item);
            break;
          }
        }
      }
    }
  }

  /**
   * Feststellen ob ein Benutzer fuer eine Aktion zustaendig ist
   * 
   * @param aktid
   *          Id der Aktion
   * @return true wenn es sich um eine Benutzeraktion handelt
   */
  static public boolean aktionIsUserAction(int aktid) {
    return (aktid == -9 || aktid == 4 || aktid == -23);
  }

  /**
   * @param aktid
   * @return <tt>false</tt> if the given <tt>aktid</tt> is in {@link Auftragsbearbeitung#NON_EXPANDABLES}.
   */
  static public boolean aktionIsExpandable(int aktid){
	  return UtilFunctions.isOnPosition(aktid, NON_EXPANDABLES) == -1;
  }

  /**
   * Feststellen ob eine Aktion editierbar sein darf
   */
  private boolean aktionIsEditable(int aktid, boolean editable) {
	  // A false editable flag wins before the NON_EDITABLE lookup.
	  if (editable == false) {
		  return false;
	  }
	  return UtilFunctions.isOnPosition(aktid, NON_EDITABLE) == -1;
  }
 
  private void setToolTip(String tip) {
    String html = "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("DerBetreff")+"</p>"+
                  "<p style=\"text-align:left; margin-top:5px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+tip+"</p>"+
                  "</html>";
    // The tooltip always belongs to the tab holding auftragsPanel, whichever tab is selected.
    int index = tab.indexOfComponent(auftragsPanel);
    tab.setToolTipTextAt(index, html);
  }
  
  /**
   * Wechsel der Hauptausgewaehlten Tabs
   * 
   * {@inheritDoc}
   */
  @Override
  public void stateChanged(ChangeEvent e) {
	  boolean isAuftrag = (auftragsPanel == tab.getSelectedComponent());
	  zoomBtn.setEnabled(isAuftrag);
	  // textBsteinBtn may be null. Besides the Auftrag tab, where it also needs
	  // auftragsTabTextbausteinEnabled, it is always enabled on the edit tab.
	  if (textBsteinBtn != null) {
		  textBsteinBtn.setEnabled((isAuftrag && auftragsTabTextbausteinEnabled) || (bearbeitenTab == tab.getSelectedComponent()));
	  }
	  // In limited-only edit mode the save button state 20 applies only while the edit tab is
	  // selected. Other tabs get 0.
	  if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
	    if (bearbeitenTab == tab.getSelectedComponent()) {
          bearbeitenTab.selectionNotify();
	      navigationAndMainButtonPanel.setSaveButtonState(20);
	    } 
	    else {
	      navigationAndMainButtonPanel.setSaveButtonState(0);
	    }
	  } 
	  else {
		  if (bearbeitenTab == tab.getSelectedComponent()) {
			  bearbeitenTab.selectionNotify();
		  }
	  }
  }

  /**
   * Anzeigen/Verstecken der toolbar am oberen Rand
   * 
   * {@inheritDoc}
   */
  @Override
  public void toggleToolbar() {
    getToolbarPanel().toggleVisibility();
  }

  /**
   * Bei Aenderungen des Dialogs, wenn dieser nicht sichtbar wird muessen jetzt
   * die Aenderungen gespeichert oder verworfen werden
   * 
   * @return <tt>false</tt>, wenn keine gueltigen Daten vorliegen; sonst
   *         <tt>true</tt>
   */
  @Override
  public boolean handleDialogChange(boolean closeAction) {
    // Within 500 ms of ticketIn this returns true without prompting, so a dialog change that
    // immediately follows loading the ticket never asks to save.
    if (System.currentTimeMillis() - ticketIn <= 500) {
      return true;
    }
    if (isChanged()) {
      int result = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"), HelpDeskClient.getTranslation("Speichern"), closeAction ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
      // Flag setzen, dass ein Dialog angezeigt wurde (damit beim Beenden nicht noch mal gefragt wird)
      ClosingMsgObserver.getInstance().noticeMsgBoxShown();
      if (result == JOptionPane.YES_OPTION) {
        activeData.setReloadNecessary(false);
        // A negative result means the save failed: the reload flag is restored and false is
        // returned so the dialog change is refused. This method leaves the flag false only when
        // saved is 1 and the dialog is not closing.
        int saved = saveIntern (!closeAction, false, true);
        if (saved < 0) {
          activeData.setReloadNecessary(true);
          return false;
        }
        else if (!closeAction && saved == 1) {
          handleDialogClose (true, true);
        }
        else {
          activeData.setReloadNecessary(true);
        }
      }
      else if (result == JOptionPane.NO_OPTION) {
        resetToSaved();
      }
      else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
        // Abbruch
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isUserChangeable() {
      return false;
  }

  public void saveStep(final ReaStep step, final BaseEditor editor) {
    try {
      LockPane.callAndWait(this, new DefaultAsyncWorker<Void, Void>(HelpDeskClient.getTranslation("Speichern")+" ...", false, this) {

        @Override
        public Void call () throws Exception {
          Document doc = editor.getEditor().getDocument();
          // Plugin handlers run before the text is read, so edits they make to this document are
          // part of the saved text.
          for (PluginStepEditing handler: stepChangesHandler) {
            handler.stepUpdate(editor, activeData.getTicketId(), step.getReaId(), "Change_AufText".equals(step.getSaveCommand()), this);
          }
          String text = null;
          boolean ishtml = editor.isHtml();
          if (doc instanceof InetHtmlDocument) {
            Writer out = new StringWriter();
            InetHtmlWriter writer = new InetHtmlWriter(out, doc.getDefaultRootElement());
            // The HTML is written with style spans disabled.
            writer.setAllowStyleSpan(false);
            writer.write();
            text = out.toString();
          }
          else {
            text = doc.getText(0, doc.getLength());
          }
          JsonRpcClient rpc = Auftragsbearbeitung.this.getStartClass().getJsonRpcClient();
          Processing dataWriter = rpc.createRPCProxy(Processing.class);
          // The step's local text and HTML flag change only when the server confirms the update.
          if (dataWriter.updateReastepText(step.getReaId(), text, ishtml)) {
            step.setWas(text);
            step.setHtml(ishtml);
          }
          return null;
        }

        @Override
        public void onSuccess(Void pst) {
          // This refreshes the step display even when the server rejected the update.
          step.setText();
        }

      });
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("Fehler") +" "+ ex.getMessage(), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
      HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
    }
  }

}

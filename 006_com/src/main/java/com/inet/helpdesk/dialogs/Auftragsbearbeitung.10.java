package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.sql.Timestamp;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener,
                                                                   TicketDialog, TicketViewModelProvider,
                                                                   TicketProcessingDialog, UserDataChangeListener,
                                                                   DbFieldValuesUserSearchPanelController.NewUserCreator {

  // model columns of the history table for which a tooltip may be shown
  private static final int[] DISPLAYABLES_TOOLTIPS = new int[]{ 3, 4, 5, 12, 13, 14, 15, 8, 11 };

  private ControllerButtonPanel navigationAndMainButtonPanel;

  private DataEditHandler userData;

  private AbstractButton itilShowBtn;

  private MenuButton itilMain;

  private AbstractButton workflowExecute;

  private DbFieldValues itilField;

  private LinkedItemsPanel linkedTickets, bundleSlaves;

  private Historie historie;

  private JTabbedPane tab;

  private UserDataTab userTab;
  private TicketUserDataTab ticketUserDataTab;
  private NeueBearbeitungTab bearbeitenTab;

  private String itilProb, itilRelation;

  private AbstractButton splitTicketBtn, emailBtn, emailAlleBtn, reactivationBtn, historyUserButton,
          historyKennungButton;

  // how the steps of the history are expanded
  private int historieExpandState;

  private CachedDataDisposer cache;
  private TicketValues activeData;
  private AbstractTicketController controller;
  private ContextToolbarPanel toolPanel;
  private ProcessingDataNotification notifier;
  private Properties initialSettings;
  private TicketProcessingAdapter ticketViewModel;

  private void resetState() {
    TicketStateData ticketState = activeData.getTicketStateData();
    ResourceModel resource = (ResourceModel)cache.getResource(activeData.getCurrentResourceId());
    UserModelWithPermission sessionUser = getStartClass().getSessionOwner();
    boolean fullEditable = ticketState.isFullEditable();
    boolean limitedEditable = ticketState.isLimitedEditable();
    boolean hasWriteAccess = ticketState.hasWriteAccess();
    boolean smtpPossible = getStartClass().isSmtpAvailable() && limitedEditable;
    boolean reactivatable = ticketState.isReactivatable();
    // The owner check uses the value of the ticket's user field, not activeData.
    boolean isNullOwner = getInternDataHandler().getField(TBLAUF_USER).getValue() == null;
    
    //buttons deactivate if readonly or protected requirements
    if (reactivationBtn != null) {
      reactivationBtn.setEnabled(reactivatable);
    }
    if (splitTicketBtn != null) {
      // Splitting is also allowed for a ticket that can only be reactivated.
      splitTicketBtn.setEnabled(fullEditable || reactivatable);
    }
    emailBtn.setEnabled(smtpPossible);
    if (emailAlleBtn != null) {
      emailAlleBtn.setEnabled(smtpPossible);
    }

    //the history buttons are only enabled if the ticket has an owner
    historyUserButton.setEnabled(!isNullOwner);
    historyKennungButton.setEnabled(!isNullOwner);

    // Starting a workflow needs all three: no workflow set yet (id <= 0), a fully editable ticket,
    // and the state coordinator allowing workflows.
    workflowExecute.setEnabled(activeData.getWorkflowId() <= 0 && fullEditable && controller.getStateCoordinator().workflowsPossible());
    linkedTickets.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
    if (itilMain != null) {
      itilMain.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
    }
    setSaveButtonConfig();
    //the ticket fields are only editable if the ticket is editable at all
    //and the session user has write access to tickets of the current resource
    boolean isEditableByAuthorizedUser = isEditableByAuthorizedUser(ticketState);
    // Fields are editable only if the ticket can be edited at all and the session user has write
    // access to tickets of the current resource.
    getInternDataHandler().setComponentState(false, isEditableByAuthorizedUser && sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId()));
    // Protected ITIL types also need privilege 4096. In every case the ticket must be fully
    // editable.
    itilField.setEditable((!activeData.getItilType().isProtectedType() || getStartClass().hasPrivilege(4096)) && fullEditable);
    itilShowBtn.setEnabled(hasWriteAccess && activeData.getNumberOfAccessibleItilRelations() > 0 && !ticketState.isItilBasicTypeChanged());
    // tooltip of the ITIL relation button
    if (!itilShowBtn.isEnabled()) {
      itilShowBtn.setToolTipText(HelpDeskClient.getTranslation("ItilNoLink"));
    }
    else if (activeData.getItilType().isMasterType()) {
      itilShowBtn.setToolTipText(itilRelation);
    }
    else {
      itilShowBtn.setToolTipText(itilProb);
    }
    //the edit tab is deactivated if it shouldn't be editable
    int index = tab.indexOfComponent(bearbeitenTab);
    // The tab is only touched when its state changes. The selection is moved to the first tab
    // before disabling, so a disabled tab never stays selected.
    if (tab.isEnabledAt(index) != limitedEditable) {
      //if this tab was selected, and it can't be edited afterwards then jump back to first tab
      if (!limitedEditable && tab.getSelectedIndex() == index) {
        tab.setSelectedIndex(0);
      }
      tab.setEnabledAt(index, limitedEditable);
    }
    userData.setComponentState(true, ticketState.isTicketOwned() && ticketState.isMasterTicket() && activeData.getTicketOwner() != null);
    // The user tab editability is only updated when the owner data handler reports success.
    if (userData.getSuccess()) {
      UserModel ticketOwner = activeData.getTicketOwner();
      //if the ticket has an owner id or the user has the privilege 8
      userTab.setEditable((activeData.getOwnerID() != 0 || getStartClass().hasPrivilege(8)) &&
                          //and the ticket owner exists
                          ticketOwner != null && !ticketOwner.isDeleted());
    }
    //the user field is deactivated if the ticket shouldn't be editable
    boolean canChangeUser = getStartClass().checkAktionAccess(-10) && fullEditable && // this worker is allowed to change?
                            (resource.isDeleted() || (resource.getRights() & 2) > 0); //AND the curr resource is deleted or has the rights flag 2
    getInternDataHandler().getField(TBLAUF_USER).setEditable(canChangeUser);
    for (int i = 0; i < historie.getReaStepCount(); i++) {
      ReaStep step = historie.getReaStep(i);
      boolean newEditableState = aktionIsEditable(step.getAktion().getActionId(), ticketState.isTextChangeable());
      // The setter is called only when the editable state of the step actually differs.
      if (newEditableState != step.isEditableButton()) {
        step.setEditableButton(newEditableState);
      }
    }
    // Listeners are notified only after every component state above has been set.
    notifier.fireDataChangeEvent(activeData);
    addonLoad(true);
  }

  /** checks if the tab fields are editable by authorized user **/
  protected boolean isEditableByAuthorizedUser(TicketAccessState ticketState) {
    boolean isTicketTheoreticallyEditable = ticketState.isMasterTicket() && ticketState.isValid() && ticketState.isEditableStatus() && ticketState.isTicketOwned();
    return isTicketTheoreticallyEditable;
  }

  private void checkMessages() {
    if (activeData != null && activeData.getTicketStateData().messageAvailable()) {
      //the message dialog must be shown in the GUI thread
      if (!EventQueue.isDispatchThread()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            showMessage();
          }
        });
      }
      else {
        showMessage();
      }
    }
  }

  private void showMessage() {
    //only if not internal update
    if (!activeData.isInternalUpdate()) {
      JOptionPane.showMessageDialog(this, activeData.getTicketStateData().getMessage(), activeData.getTicketStateData().getMessageTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
    else {
      activeData.setInternalUpdate(false);
    }
    activeData.getTicketStateData().messageDisplayed();
  }

  /**
   * Completes the loaded steps: fills the inquiry step, sets the html flag for new steps
   * and sets the expand state of the history steps.
   */
  private void completeSteps() {
    int textCount = 0, userActionCount = 0, expandedSteps = 0;
    // the html flag for new steps is only taken from the first matching step
    boolean htmlMailFlagGesetzt = false;
    int stepCount = activeData.getStepCount();
    for (int i = 0; i < stepCount; i++) {
      ReaStep step = activeData.getStepAt(i).getStep();
      ActionModel aktion = step.getAktion();
      if (activeData.getInquiryId() == step.getReaId()) { //is the inquiry step
        //then we fill the inquiry and the ticket id, as well as the save command
        step.setWas(activeData.getInquiryText());
        step.setHtml(activeData.isInquiryHtmlText());
        step.setDbReferenz(activeData.getTicketId());
        // The inquiry step is saved against the ticket id with its own save command, not as an
        // ordinary step.
        step.setSaveCommand("Change_AufText");
        if (!htmlMailFlagGesetzt) {
          activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
          htmlMailFlagGesetzt = true;
        }
      }
      else if (!htmlMailFlagGesetzt && (aktion.getActionId() == -7 || aktion.getActionId() == -9 || aktion.getActionId() == -12)) {
        activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
        htmlMailFlagGesetzt = true;
      }
      boolean aktUser = aktionIsUserAction(aktion.getActionId());
      boolean aktHasText = step.getWas() != null && step.getWas().length() > 0;
      if (step.isExpandable()) {
        if (aktHasText) {
          textCount++;
        }
        if (aktUser) {
          userActionCount++;
        }
        switch (historieExpandState) {
          //expands all steps; with more than 25 steps only the first 5 and the last one
          case 1 :
            // With up to 25 steps every expandable step is expanded. Beyond that only the first 5
            // expandable steps and the very last step are, so 30 expandable steps expand steps 0
            // to 4 and step 29, six in all. The last step is only expanded if it is itself
            // expandable.
            if (stepCount <= 25 || i == stepCount - 1 || expandedSteps < 5) {
              expandedSteps++;
              step.setExpand(true);
            }
            break;
          //only the first step with text is expanded
          case 4 :
            // textCount is incremented before this check and only for expandable steps, so the
            // test is true for exactly one step: the first expandable step that has text.
            step.setExpand(aktHasText && textCount == 1);
            break;
          //the first step with text and the first user action are expanded
          case 8 :
            // Both counters equal 1 only on their first matching expandable step, so at most two
            // steps end up expanded.
            step.setExpand(((aktHasText && textCount == 1) || (aktUser && userActionCount == 1)));
            break;
          default :
            break;
        }
      }
    }
  }
  
  public UserListEntry2 createNewUser() {
    return UserDataUtilities.createNewUser(getStartClass(), ticketUserDataTab, getField(TBLAUF_USER), getField(TBLUSER_GEB).getValue(), getField(TBLUSER_BGR).getValue());
  }

  /**
   * Shows the ToolTip in the table of the history once for each row/column.
   */
  private class MouseMotionHandler extends MouseMotionAdapter {

    // currently shown column
    private int currentShowColumn = - 1;

    // currently shown row
    private int currentShowRow = - 1;

    // displayed text
    private String displayedString;

    public void mouseMoved(MouseEvent evt) {
      int x = evt.getX();
      TableSortModel tsm = (TableSortModel) historie.getTable().getModel();
      int theColumn = tsm.getModelIndexFor(x);
      int row = historie.getRowIndexAtY(evt);
      // Only rows that exist and model columns below 18 can get a tooltip. Anything else clears
      // it.
      if (row > - 1 && theColumn < 18) {
        // Recomputes only when the mouse enters a different cell.
        if (currentShowRow != row || currentShowColumn != theColumn) {
          currentShowRow = row;
          currentShowColumn = theColumn;
          // -1 means the column is not in DISPLAYABLES_TOOLTIPS.
          if (UtilFunctions.isOnPosition(currentShowColumn, DISPLAYABLES_TOOLTIPS) != - 1) {
            Object obj = tsm.getValueAt(currentShowRow, currentShowColumn);
            setToolTip(obj, tsm, x);
          }
          else {
            setToolTip(null, null, 0);
          }
        }
      }
      else {
        setToolTip(null, null, 0);
      }
    }

    /**
     * This method sets the tooltip of the history table. Shows only a tooltip if width of text
     * is higher than the visible column
     * @param obj the Object for tooltip display
     * @param tsm the table sortmodel to calculate the column width
     * @param xpos x-position of the mouse
     */
    private void setToolTip(Object obj, TableSortModel tsm, int xpos) {
      ExtendedTableColumn col = (tsm != null ? (ExtendedTableColumn) tsm.getColumn(xpos) : null);
      String str = "";
      int width = 0;
      if (obj instanceof DataObject) {
        str = ((DataObject) obj).getDisplayString();
      }
      else if (obj instanceof Timestamp) {
        // a timestamp is displayed formatted by the cell renderer
        FormatTableCellRenderer ftcr = (FormatTableCellRenderer) col.getCellRenderer();
        str = ftcr.getFormatedValue(obj);
      }
      else if (obj != null) {
        str = obj.toString();
      }
      // Nothing is changed while the text stays the same, so moving inside one cell keeps the
      // current tooltip.
      if (!str.equals(displayedString)) {
        JTable table = historie.getTable();
        if (col != null) {
          displayedString = str;
          if (displayedString.length() > 0) {
            FontMetrics fm = table.getFontMetrics(historie.getTable().getFont());
            // The 4 pixels are padding added to the measured text width.
            int len = fm.stringWidth(displayedString) + 4;
            //need the view-index to know, what columns lay left
            int colIndex = tsm.getViewIndexFor(xpos);
            DefaultTableColumnModel dtcm = (DefaultTableColumnModel) tsm.getTableHeader().getColumnModel();
            int leftColumnsWidth = 0;
            // Adds up the view widths of all columns left of the hovered one. Example: widths 80
            // and 120 before view index 2 give 200.
            for (int i = 0; i < colIndex; i++) {
              leftColumnsWidth += dtcm.getColumn(i).getWidth();
            }
            JScrollPane scrollPane = (JScrollPane) historie.getComponent(0);
            int tableWith = scrollPane.getSize().width;
            JScrollBar sb = scrollPane.getVerticalScrollBar();
            //if the scrollbar is visible decrease table width by scrollbar width
            if (sb.isVisible()) {
              tableWith -= sb.getWidth();
            }
            sb = scrollPane.getHorizontalScrollBar();
            //if the table is scrolled we have to take this into account
            if (sb.isVisible() && sb.getValue() > 0) {
              //if the offset of the horizontal scroll is greater then the width of the columns
              //to the left or the visible table width + the scroll offset is too small
              //to show the whole column
              if (sb.getValue() > leftColumnsWidth || tableWith + sb.getValue() < leftColumnsWidth + col.getWidth()) {
                len = tableWith;
              }
            }
            //otherwise add the part of the column that lies outside the visible table
            else if (tableWith < leftColumnsWidth + col.getWidth()) {
              // Unscrolled example: table width 300, left columns 250, column width 100. The
              // column pokes out by 50, so len grows by 50 and a tooltip appears more readily.
              len += (leftColumnsWidth + col.getWidth() - tableWith);
            }
            //if the text is to long, show tooltip
            if (len > col.getWidth()) {
              width = len;
            }
          }
        }
        if (width > 0) {
          table.setToolTipText(displayedString);
        }
        else {
          table.setToolTipText(null);
        }
      }
    }
  }
  
  /**
   * Returns this dialog.
   */
  @Override
  public HelpDeskDialog getHdDialog() {
    return this;
  }

  /**
   * Returns the view model of the current ticket.
   *
   * @return the current ticket view model
   */
  public TicketViewModel getCurrentTicketViewModel() {
    return ticketViewModel;
  }

  /**
   * Returns the actions that are currently available for the ticket.
   * @return the Array of currently possible Aktions.
   */
  protected ActionModel[] getCurrentAvailableActions() {
    return controller.getStateCoordinator().getAvailableActions();
  }
  
  public boolean commit(boolean fireEvent) {
    if(activeData.getTicketStateData().isFullEditable()) {
      int result = saveIntern(true, true, fireEvent);
      // A positive result closes the dialog and a negative one reports failure. 0 keeps the dialog
      // open but still returns true.
      if(result > 0) {
        handleDialogClose(true, true);
      } else if(result < 0) {
        return false;
      }
    } else if(activeData.getTicketStateData().isLimitedEditable()) {
      // A ticket that is only limited editable is not saved here. The only step is checking for a
      // new slave step.
      checkForNewSlaveStep(true);
    }
    return true;
  }

  public ContextToolbarPanel getToolbarPanel() {
    return toolPanel;
  }

  /**
   * Restores the initial settings of the edit tab and resets its action box.
   */
  public void resetActionBox() {
    bearbeitenTab.restoreSettings(initialSettings);
    bearbeitenTab.resetActionBox();
  }
  
  public void closeTicket(int delayTime) {
    // Does nothing for unusable data. The delay restrictions are set on the ticket references
    // before the dialog closes.
    if(activeData.isUseable()) {
      TicketReferences ref = getStartClass().getMainTabPanel().getTicketReferences(activeData.getTicketId());
      ref.setDelayRestrictions(delayTime);
      handleDialogClose(true, true);
    }
  }

  //
  // <<<----------------------- implement the TicketDialog ------------------------------
  //
  
  public Component getDisplayComponent() {
    return this;
  }

  public ConvertablePanel getInformationsPanel() {
    return navigationAndMainButtonPanel.getInfoPanel();
  }
  
  //
  // <<<-------------------- implement the UserDataChangeListener ---------------------------
  //

  public void userDataChanged(UserModel user) {
    if(activeData != null && activeData.isUseable()) {
      // userData must hold a Number here. A null value would throw.
      int loadedId = ((Number)userData.getValue()).intValue();
      //if User-ID equal then change the owner data
      if(loadedId == user.getKey()) {
        UserDataUtilities.updateUserData(TBLUSER_NAME, userData, user);
        //set the owner phone number
        activeData.setOwnerPhoneNumber(user.getTelefon());
        activeData.setTicketOwner(user);
        activeData.setOwnerDisplayName(user.getUsername(), user.getSurname(), user.getFirstname());
        //we do not need to save after change this field -> set ignorable
        activeData.getTicketStateData().setIgnorableChange(true);
        resetUserInfos();
      }
    }
  }

  public void setActiveData(TicketValues values) {
    this.activeData = values;
  }

  public void setHistorie(Historie hist) {
    this.historie = hist;
  }

  public void setUserData(DataEditHandler data) {
    this.userData = data;
  }

  public void setBundleSlaves(LinkedItemsPanel panel) {
    this.bundleSlaves = panel;
  }
}

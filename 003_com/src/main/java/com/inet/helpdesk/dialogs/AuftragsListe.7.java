package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.Kalender;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.TicketReadStatusManager;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.threadactions.WriteBuendelStatus;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderTreeUpdater;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.subdlgs.AuftragsSuchmaske;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.util.DefaultAsyncWorker;

import inet.HelpDeskClient;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * Order list dialog. Every menu, toolbar and table command arrives in actionPerformed, and most
 * commands work on the first ticket in listSelection.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener,
                                                         DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

  private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();

  /** Save all settings, preferences of this list to keep for new opening.. */
  private final OrderOverviewDialogCoordinator settings;

  private OrderTreeUpdater treeupdater;

  /** Reference to the menu item for 'just own values' or 'values of all users'. */
  private JMenuItem onlyResourceValues;
  private ImageIcon checked;

  /** Reference for getting some methods. */
  private Bearbeitung parent;

  private JTableImplementierung tabelle;

  private OrderDataTableModel ticketDataModel;

  private WorkFlowProcessing workFlowPanel;

  /** All view buttons, to determine them enabled, disabled. */
  private JToggleButton[] viewButtons;

  /** Data handler for the resources (keys are the resource ids). */
  private DataHandler resourcenDH;

  /** To search in orders, ticket search mask. */
  private AuftragsSuchmaske suchmaske;

  /** Panel to show one selected order. */
  private AuftragsPreView previewPane;

  /** List of highlight words (search words) for found rows. */
  private String[] highlightList;

  /** Executes and shows the open orders
   *
   * @param initial <code>true</code> if standard selection is to make otherwise <code>false</code>. */
  private void executeOffene(boolean initial)
  {
    if (initial)
    {
      // Index 0 is the open view's button, matching tree structure 0.
      viewButtons[0].setSelected(true);
    }
    highlightList = null;
    // The open view is reloaded only on the first call or when another structure is shown, so
    // repeating the command doesn't reload. The highlight words are cleared either way.
    if (settings.testFirstCall() || settings.getTreeStructure() != 0)
    {
      settings.setTreeStructure(0);
      settings.setExecutionType(0);
      showView(false);
    }
  }

  @Override
  public void actionPerformed(final ActionEvent evt)
  {
    String actionCommand = evt.getActionCommand();
    final Object source = evt.getSource();
    if ("NeuAuftrag".equals(actionCommand))
    {
      parent.neu();
    }
    else if (source instanceof JMenuItem)
    {
      // Menu commands are checked before the non-menu commands below. "Buendeln" appears in both
      // branches, so it works from either source.
      if (actionCommand.startsWith("TreeSelectionValue_"))
      {
        changeView((JRadioButtonMenuItem)source);
      }
      else if ("OnlyOwn".equals(actionCommand))
      {
        settings.setDispatcherMode(!settings.isDispatcherMode());
        // The check icon marks own-values mode, i.e. dispatcher mode is off. The user option
        // "Eown" is stored as "t" in that case and "f" otherwise.
        onlyResourceValues.setIcon(settings.isDispatcherMode() ? null : checked);
        getStartClass().setUserOption("Eown", settings.isDispatcherMode() ? "f" : "t");
        // The own-values toggle uses execution type 1, while the view changes here use 0.
        settings.setExecutionType(1);
        showView(false);
      }
      else if ("ungelesen".equals(actionCommand))
      {
        setUnreadStatus();
      }
      else if ("Buendeln".equals(actionCommand))
      {
        buendeln();
      }
      else if ("MenMsgRes".equals(actionCommand))
      {
        // Only a positive id, meaning a resource is current in the tree, opens the message box.
        int id = ScopeChecker.getCurrentResource(getTree());
        if (id > 0)
        {
          new ResMsgInputBox(getStartClass(), resourcenDH.getDao(id)).init();
        }
      }
      else if ("ItilAdd".equals(actionCommand))
      {
        addSelectedTicketsToMaster();
      }
      else if ("ItilShowTicketLink".equals(actionCommand))
      {
        showItil();
      }
      else if ("CopyList".equals(actionCommand) || "CopyListSel".equals(actionCommand))
      {
        try
        {
          // getVisibleColumns fills the buffer first, then each ticket adds one row. "CopyList"
          // copies every row of the table model, "CopyListSel" only the selected tickets.
          StringBuffer buf = new StringBuffer();
          ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(buf,
                                              (DefaultTableColumnModel)tabelle.getColumnModel());
          if ("CopyList".equals(actionCommand))
          {
            for (int i = 0; i < ticketDataModel.getRowCount(); i++)
            {
              TicketProcessingModelImpl auf = ticketDataModel.getTicketAtRow(i);
              TableColumnDefinitionData.writeInBuffer(
                                              ticketDataModel.ticketDataToArray(auf), columns, buf);
            }
          }
          else
          {
            for (int i = 0; i < listSelection.size(); i++)
            {
              TicketProcessingModelImpl auf = listSelection.get(i);
              TableColumnDefinitionData.writeInBuffer(
                                              ticketDataModel.ticketDataToArray(auf), columns, buf);
            }
          }
          DataObjectSelection.setClipBoardText(buf.toString(), getStartClass());
        }
        catch (Exception ex)
        {
          HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
      }
      else if ("NeuAuftragLeer".equals(actionCommand))
      {
        try
        {
          // An empty selection throws here and ends in the catch below.
          TicketProcessingModelImpl auf = listSelection.get(0);
          UserModel ticketOwner = auf.getTicketOwner();
          // -1 stands for a ticket without owner.
          int usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
          // Only owner, resource and priority are taken over. The trailing -1, -1 are the
          // positions where the duplicate passes the source ticket id and reaction id.
          getStartClass().getMainTabPanel().neuerAuftrag(getName(), TicketBuilder.getTicketFromData(getStartClass(),
                                  usr, auf.getResource().getResourceId(), "", "", false, null, null,
                                  auf.getPriority().getPriorityId(), 0, 0), -1, -1);
        }
        catch (Exception ex)
        {
          HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
      }
      else if ("NeuAuftragDupli".equals(actionCommand))
      {
        try
        {
          TicketProcessingModelImpl auf = listSelection.get(0);
          UserModel ticketOwner = auf.getTicketOwner();
          int usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
          // Text and HTML flag come from the editor the preview currently displays, so the
          // duplicate copies what the preview shows.
          SimpleEditor edi = previewPane.getDisplayingEditor();
          int reaId = previewPane.getReaId();
          getStartClass().getMainTabPanel()
                              .neuerAuftrag(getName(),
                                             TicketBuilder.getTicketFromData(getStartClass(), usr, auf.getResource().getResourceId(),
                                                                             auf.getData().getSubject(), edi.getText(),
                                                                             edi.isHtml(), auf.getData().getIdentifier(),
                                                                             auf.getCategory() == null ? null :
                                                                                               auf.getCategory().getCategoryId(),
                                                                             auf.getPriority().getPriorityId(),
                                                                             auf.getClassification().getClassificationId(),
                                                                             auf.getItilData().getItilType().getItilId()),
                                            auf.getTicketId(), reaId);
        }
        catch (Exception ex)
        {
          HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
      }
      else if ("TerminNeu".equals(actionCommand))
      {
        TicketProcessingModelImpl auf = listSelection.get(0);
        BasicValueDialog bvd = new BasicValueDialog(getStartClass().getFrame(),
                                                                null,
                                                                null,
                                                                "",
                                                                36);

        // The calendar starts at the ticket's current reminder time.
        bvd.addCenterPanel(new SelectionPanel(new Kalender(auf.getData().getReminderTime(), 3, false), null),
                 null, this, evt.getSource());

        if (bvd.okOption())
        {
          // Only a confirmed dialog changes the appointment.
          setTerminVereinbarung((Date)bvd.getSelectionPanel().getSelection(), auf);
        }
      }
      else if ("TerminRaus".equals(actionCommand))
      {
        TicketProcessingModelImpl auf = listSelection.get(0);
        // Passing null clears the appointment.
        setTerminVereinbarung(null, auf);
      }
      else if ("SHOW_WORKFLOW".equals(actionCommand))
      {
        TicketProcessingModelImpl auf = listSelection.get(0);
        Integer id = auf.getData().getWorkFlowId();
        // First tries to select the tree node for the workflow id. If none is selected, it falls
        // back to a search on WFID.
        if (!treeupdater.selectNode(new QueryParameter[] { new QueryParameter("WFID", new Integer[] { id }) }))
        {
          executeSearch("tblAuftraege.WFID = " + id);
        }
      }
      else if ("AuftraegeDesB".equals(actionCommand))
      {
        UserModel ticketOwner = listSelection.get(0).getTicketOwner();
        showOrdersOfUser(new int[] { ticketOwner == null ? -1 : ticketOwner.getUsrId() });
      }
      else if ("AnfragenZuKennung".equals(actionCommand))
      {
        // The identifier is passed through getSqlString before it goes into the literal. No
        // wildcard is added around it.
        executeSearch("tblAuftraege.spezFeld LIKE '"
            + getStartClass().getUtilInstance().getSqlString(listSelection.get(0).getData().getIdentifier(), false) + '\'');
      }
      else if ("AnfragenZuOrt".equals(actionCommand))
      {
        UserModel ticketOwner = listSelection.get(0).getTicketOwner();
        // Without an owner the condition uses -1 as GebID.
        executeSearch("tblUser.GebID = "
            + (ticketOwner == null ? -1 : ticketOwner.getCustomer().getCustomerId()));
      }
      else if (actionCommand.startsWith("QUICKTICKET_NEW"))
      {
        // The text after the prefix is the quick ticket id. It must parse as a decimal int.
        final String idStr = actionCommand.substring("QUICKTICKET_NEW".length());
        UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(getStartClass(),
                                                                              SwingUtilities.getWindowAncestor(this),
                                                                              getStartClass().getJsonRpcClient());
        userauswahl.showUsersDialog("SelectUser", "", getStartClass().canCreateNewUsers());
        UserModel user = userauswahl.getSelectedUser();
        // No user selected means no quick ticket is shown.
        if (user != null)
        {
          getStartClass().showQuickTicket(Integer.parseInt(idStr), user, null);
        }
      }
      else if (actionCommand.startsWith("QUICKTICKET_ANWENDEN"))
      {
        final String idStr = actionCommand.substring("QUICKTICKET_ANWENDEN".length());

        ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
        // Needs at least one selected ticket.
        final TicketProcessingModelImpl chosenTicket = selection.get(0);
        // First, ensure that the ticket is not blocked

        DefaultAsyncWorker<String, Void> worker = new DefaultAsyncWorker<String, Void>(HelpDeskClient.getTranslation("QuickiAw"), false, "Auftragsliste", this)
        {

          @Override
          public String call() throws Exception
          {
              // Returns the name of whoever holds the ticket, or null. A non-null holder blocks
              // the quick ticket and only shows a message.
              return getTicketLockHolder(chosenTicket);
          }

          @Override
          public void onSuccess(String t)
          {
              try
              {
                final String holder = get();
                // Continue on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (holder != null)
                        {
                          showTicketAlreadyHeldMessage(holder);
                        }
                        else
                        {
                          // Applying a quick ticket passes this list as the last argument.
                          // Creating a new one passes null.
                          getStartClass().showQuickTicket(Integer.parseInt(idStr), chosenTicket.getTicketOwner(),
                                                        AuftragsListe.this);
                        }
                    }
                });
              }
              catch (Exception e)
              {
                HelpDeskClient.stacktraceOut(e, "Auftragsliste", getStartClass());
              }
          }
        };

        LockPane.call(getStartClass().getFrame(), worker);
      }
      else if ("Ausblenden".equals(actionCommand))
      {
        if (previewPane.isVisible())
        {
          configPreviewPanel(false);
        }
      }
      else if ("VorschauAuf".equals(actionCommand))
      {
        if (!previewPane.isVisible())
        {
          configPreviewPanel(true);
        }
        previewPane.showPanel("t");
      }
      else if ("VorschauRea".equals(actionCommand))
      {
        if (!previewPane.isVisible())
        {
          configPreviewPanel(true);
        }
        previewPane.showPanel("r");
      }
      else if ("VorschauAno".equals(actionCommand))
      {
        if (!previewPane.isVisible())
        {
          configPreviewPanel(true);
        }
        previewPane.showPanel("n");
      }
      else if ("jtapi".equals(actionCommand))
      {
        Bearbeitung.handleJtapiShowTicketRequest(getStartClass(), this, this);
      }
      else
      {
        HelpDeskClient.debugOut(this, "Unknown Menu Command: " + actionCommand, true);
      }
    }
    else if ("TABLE_ROW_ACTION".equals(actionCommand))
    {
      // Open the ticket of the row given as event id, after updating its read status
      final TicketProcessingModelImpl auf;
      // The event id is a row index. It is resolved in the table when that is showing, otherwise
      // in the workflow panel.
      if (tabelle.isShowing())
      {
        auf = ticketDataModel.getTicketAtRow(evt.getID());
      }
      else
      {
        auf = workFlowPanel.getTicketAtRow(evt.getID());
      }
      // If a window with key "101_" plus the bundle id already exists, only that window is shown
      // and the read status is left alone.
      if (!getStartClass().getMainTabPanel().showWindow("101_" + auf.getBundleId()))
      {
        FinalOperation todoAfter = new FinalOperation()
        {
          @Override
          public void everythingDone()
          {
            parent.showOrder(auf.getBundleId());
          }
        };
        // showOrder runs in everythingDone, so the order opens only after the read status manager
        // has finished.
        new TicketReadStatusManager(this, getStartClass(), auf, todoAfter);
      }
    }
    else if ("TABLE_ROW_DELETE".equals(actionCommand))
    {
      //Delete Auftrag
      delete();
    }
    else if ("TABLE_ROW_COPY".equals(actionCommand)
          || "TABLE_ROW_PASTE".equals(actionCommand)
          || "TABLE_ROW_CUT".equals(actionCommand))
    {
      // nothing to do for these row commands
    }
    else if ("OffAnfr".equals(actionCommand))
    {
      executeOffene(false);
    }
    else if ("AnfSuchen".equals(actionCommand))
    {
      startSearch(false);
    }
    else if ("EXECUTE_SEARCH".equals(actionCommand))
    {
      settings.setSearchWhereCondition(suchmaske.getWhere());
      // The search mask returns the literal "error" for invalid input. The condition is then
      // replaced by AufID = -1, and the search view button is clicked programmatically.
      if ("error".equals(settings.getSearchWhereCondition()))
      {
        JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoDataInvalidSign"), HelpDeskClient
                .getTranslation("Selektion"), JOptionPane.ERROR_MESSAGE);
        getStartClass().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        settings.setSearchWhereCondition("AND tblAuftraege.AufID = -1");
        // Dropping the mask makes the next search build a fresh one.
        suchmaske = null;
        viewButtons[2].doClick();
      }
      else
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        settings.setTextSearchParameter(suchmaske.getSuchText());
        if (settings.getTextSearchParameter().length() > 0)
        {
          // The session id always comes first in the text search parameter. Example: session 42
          // and text printer give "42;printer", and an empty text gives just "42".
          settings.setTextSearchParameter(getStartClass().getSessionID().toString() + ';' + settings.getTextSearchParameter());
        }
        else
        {
          settings.setTextSearchParameter(getStartClass().getSessionID().toString());
        }
        // Tree structure 2 is the search view. viewButtons is indexed by tree structure, which is
        // why the buttons are addressed by index 2 and by getTreeStructure().
        settings.setTreeStructure(2);
        settings.setExecutionType(0);
        showView(true);
        String searchStr = suchmaske.getSuchInputText();
        // Split after white space, but not if inside ""
        final Pattern pattern = Pattern.compile("\\w(?<=\"\\w)[^\"]+|[^\\s\"]+");

        Matcher matcher = pattern.matcher(searchStr);
        final ArrayList<String> list = new ArrayList<>();
        while (matcher.find())
        {
          String match = searchStr.substring(matcher.start(), matcher.end());
          // Only the upper-case operators AND and OR are dropped. Lower-case "and" or "or" stays
          // as a highlight word.
          if (!"AND".equals(match) && !"OR".equals(match))
          {
            list.add(match);
          }
        }
        // In the case of x highlighted Words, and now nothing to highlight, the
        // content of the preview must also be refreshed, this is possible
        // with noticeHighligthing()
        boolean undoHighligthing = highlightList != null && highlightList.length > 0;
        highlightList = list.toArray(new String[list.size()]);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if (highlightList.length > 0 || undoHighligthing)
        {
          previewPane.noticeHighLigthing();
        }
        suchmaske = null;
      }
    }
    else if ("CANCEL_SEARCH".equals(actionCommand))
    {
      // The search view has no button to restore. For any other structure, the button of the view
      // that was shown before gets focus and selection back.
      if (settings.getTreeStructure() != 2)
      {
        viewButtons[settings.getTreeStructure()].requestFocus();
        viewButtons[settings.getTreeStructure()].setSelected(true);
      }
      // release the search mask
      suchmaske = null;
    }
    else if ("ErlAnfr".equals(actionCommand))
    {
      startErledigte(false);
    }
    else if ("Buendeln".equals(actionCommand))
    {
      buendeln();
    }
    else if ("undo".equals(actionCommand))
    {
      reaktivieren();
    }
    else if ("VorschauAus".equals(actionCommand))
    {
      configPreviewPanel(false);
    }
    else if ("154".equals(actionCommand))
    {
      // A workflow is started only when exactly one ticket is selected.
      if (listSelection.size() == 1)
      {  // Workflow starten

        ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
        final TicketProcessingModelImpl chosenTicket = selection.get(0);
        // First, ensure that the ticket is not blocked

        DefaultAsyncWorker<String, Void> worker = new DefaultAsyncWorker<String, Void>(HelpDeskClient.getTranslation("WorkFlowAw") + " ...", false, "Auftragsliste", this)
        {

          @Override
          public String call() throws Exception
          {
              return getTicketLockHolder(chosenTicket);
          }

          @Override
          public void onSuccess(String t)
          {
              try
              {
                final String holder = get();
                // Continue on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (holder != null)
                        {
                          showTicketAlreadyHeldMessage(holder);
                        }
                        else
                        {
                          int changeFlag;
                          // A result of -1 stops here. Any other result creates the Anwenden for
                          // the first ticket and sets its owner id when an owner exists.
                          if ((changeFlag = ensureMandatoryFieldsSet(listSelection)) != -1)
                          {
                              Anwenden aw = new Anwenden(getStartClass(), AuftragsListe.this, listSelection.get(0)
                                                                                                                         .getTicketId());
                              UserModel ticketOwner = listSelection.get(0).getTicketOwner();
                              if (ticketOwner != null)
                              {
                                aw.setUsrID(ticketOwner.getUsrId());
                              }
                          }

                          // Only a result of 1 also sends the bundle status, with server execution
                          // flag -2, after the Anwenden was created.
                          if (changeFlag == 1)
                          {
                            WriteBuendelStatus statusWriter = new WriteBuendelStatus(getStartClass(), listSelection.get(0), null, AuftragsListe.this, null);
                            statusWriter.setServerExecutionFlag(-2);
                            statusWriter.sendData();
                          }
                        }
                    }
                });
              }
              catch (Exception e)
              {
                HelpDeskClient.stacktraceOut(e, "Auftragsliste", getStartClass());
              }
          }
        };

        LockPane.call(getStartClass().getFrame(), worker);
      }
    }
    else if ("JTAPI".equals(actionCommand))
    {
      Bearbeitung.handleJtapiNewTicketRequest(getStartClass(), this);
    }
    else
    {
      HelpDeskClient.debugOut(this, "Unknown Command: " + actionCommand + " " + evt.getSource(), true);
    }
  }

}

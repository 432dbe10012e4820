package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.Kalender;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.TwoDatesSelection;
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
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.util.DefaultAsyncWorker;

import inet.HelpDeskClient;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
 * Ticket list dialog. It routes button, menu and table-row commands, and switches between the
 * open, completed and search views held in settings.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

    /**
     * Current table selection. Handlers that read element 0 need at least one selected ticket, and
     * an empty list throws IndexOutOfBoundsException there.
     */
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

    
    /**
     * This object shall hold all settings and states that one must know to show a ticket list.
     */
    private final OrderOverviewDialogCoordinator settings;
    
    /**
     * This object shall update one dialogs tree, when the other changes it.
     */
    private OrderTreeUpdater treeupdater;

    private JMenuItem onlyResourceValues;

    private ImageIcon checked;

    
    private Bearbeitung parent;
    private JTableImplementierung tabelle;

    private OrderDataTableModel ticketDataModel;
    private WorkFlowProcessing workFlowPanel;


    /**
     * Indexed by tree structure: 0 is open tickets, 1 is completed tickets and 2 is the search
     * view. Code such as viewButtons[settings.getTreeStructure()] depends on that mapping, so the
     * two must stay in step.
     */
    private JToggleButton[] viewButtons;

     
    private DataHandler resourcenDH;

    private AuftragsSuchmaske suchmaske;
    private HashMap<String, Object> suchmaskenWerte;

    private AuftragsPreView previewPane;
    /**
     * Search terms to highlight in the preview. Null or empty means no highlighting.
     */
    private String[] highlightList;
    private SqlUtilities sqlUtils;

    /**
     * Opens the search mask. Its extra SQL is derived from the table's SQL in the current
     * settings. With initial set, the search view button is selected first.
     */
    private void startSearch(boolean initial) {
        if (initial)
            viewButtons[2].setSelected(true);
        String theSQL = QueryParameter.convertToWherePart(sqlUtils,
            settings.getTableSql());
        // The same value map is passed to every new search mask, so entries made in an earlier
        // search are offered again.
        if (suchmaskenWerte == null)
            suchmaskenWerte = new HashMap<String, Object>();
        suchmaske = new AuftragsSuchmaske(this, getStartClass(),
            suchmaskenWerte);
        suchmaske.setAdditionalSQL(theSQL);
        suchmaske.setVisible(true);
        handleFocusation();
    }

    /**
     * Asks for a date range for completed tickets, repeating until the range is valid or the
     * dialog is cancelled, then shows tickets with status above 299 in that range.
     */
    private void startErledigte(boolean initial) {
        try {
            if (initial)
                viewButtons[1].setSelected(true);
            Date vonDate = null;
            Date bisDate = null;
            while (true) {
                TwoDatesSelection tds = new TwoDatesSelection(this,
                    "ZeitraumTit", HelpDeskClient
                        .getTranslation("ZeitraumInfo"), vonDate, bisDate, true);
                tds.showSelection();
                if (tds.okOption()) {
                    vonDate = tds.getVon();
                    bisDate = tds.getBis();
                    if (vonDate != null && bisDate != null
                            && bisDate.after(vonDate) == false) {
                        JOptionPane.showMessageDialog(this, HelpDeskClient
                                .getTranslation("errZeitBis_Vor"), HelpDeskClient
                                .getTranslation("Fehler"),
                            JOptionPane.ERROR_MESSAGE);
                        // On an end date that is not after the start, the loop reopens the
                        // selection with the end moved back by 1000*60*60*24 = 86,400,000 ms. This
                        // is one day, and the product fits in an int.
                        bisDate = new Date((bisDate.getTime() - (1000 * 60 * 60 * 24)));
                    } else {
                        // Both dates empty is rejected and the loop repeats. Exactly one date is
                        // allowed and gives an open-ended range below.
                        if (vonDate == null && bisDate == null)
                            JOptionPane.showMessageDialog(this, HelpDeskClient
                                    .getTranslation("errDatum"),
                                HelpDeskClient.getTranslation("Fehler"),
                                JOptionPane.ERROR_MESSAGE);
                        else {
                            break;
                        }
                    }
                }
                else {
                    // Cancel restores the button of the view that was showing. If that view is
                    // already the completed list (1), nothing needs restoring.
                    if (settings.getTreeStructure() != 1) {
                        viewButtons[settings.getTreeStructure()].setSelected(true);
                        handleFocusation();
                    }
                    return;
                }
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // A completed-ticket list carries only the session ID as text parameter, with no
            // search text.
            settings.setTextSearchParameter(
                    getStartClass().getSessionID().toString());
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // The dates go into JDBC {d '...'} escapes, which is why the format is yyyy-MM-dd.
            // BETWEEN includes both ends. With only a start date the match is strictly after it,
            // and with only an end date strictly before it.
            if (vonDate != null && bisDate != null)
                settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND (tblBuendel.BearbeitungsDatum Between {d '"
                        + df.format(vonDate)
                        + "'} AND {d '"
                        + df.format(bisDate) + "'}) ");
            else {
                if (vonDate != null)
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND tblBuendel.BearbeitungsDatum > {d '"
                            + df.format(vonDate) + "'} ");
                else
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND tblBuendel.BearbeitungsDatum < {d '"
                            + df.format(bisDate) + "'} ");
            }

            // Clears search highlighting, because this list does not come from a text search.
            highlightList = null;
            settings.setTreeStructure(1);
            settings.setExecutionType(0);

            showView(false);

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            handleFocusation();
        }
        catch (Throwable er) {
            er.printStackTrace();
        }
    }

    /**
     * Shows open tickets, with view 0 and no highlighting.
     */
    private void executeOffene(boolean initial) {
        if (initial)
            viewButtons[0].setSelected(true);
        highlightList = null;
        // Reloads only on the first call or when another view is showing. Pressing it again while
        // open tickets are listed does nothing.
        if (settings.testFirstCall() || settings.getTreeStructure() != 0) {
            settings.setTreeStructure(0);
            settings.setExecutionType(0);

            showView(false);
            
        }
    }

    /**
     * Handles the commands of the buttons, menus and table rows of this dialog.
     * 
     * @param evt
     *            ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        String actionCommand;
        Object source;
        actionCommand = evt.getActionCommand();
        source = evt.getSource();

        /* Buttonleiste */
        if ("NeuAuftrag".equals(actionCommand)) {
            parent.neu();
        }
        else if (source instanceof JMenuItem) {

            if (actionCommand.startsWith("TreeSelectionValue_")) {
                // Commands with this prefix must come from a JRadioButtonMenuItem; any other menu
                // item type fails the cast.
                changeView((JRadioButtonMenuItem) source);
            }

            else if ("OnlyOwn".equals(actionCommand)) {
                settings.setDispatcherMode(!settings.isDispatcherMode());
                // The check icon marks "only own" mode, which is the opposite of dispatcher mode.
                // The user option Eown is stored as "t" when checked and "f" otherwise.
                onlyResourceValues.setIcon(settings.isDispatcherMode() ? null
                        : checked);
                getStartClass().setUserOption("Eown",
                    settings.isDispatcherMode() ? "f" : "t");
                settings.setExecutionType(1);
                showView(false);
            }


            else if ("ungelesen".equals(actionCommand)) {
                setUnreadStatus();
            }

            else if ("Buendeln".equals(actionCommand)) {
                buendeln();
            }
           
            else if ("MenMsgRes".equals(actionCommand)) {
                int id = ScopeChecker.getCurrentResource(getTree());
                // Only a positive resource ID from the current tree scope opens the message box;
                // otherwise the command does nothing.
                if (id > 0) {
                    new ResMsgInputBox(getStartClass(), resourcenDH
                            .getDao(id)).init();
                }
            }

            else if ("ItilAdd".equals(actionCommand)) {
                addSelectedTicketsToMaster();
            }

            else if ("ItilShowTicketLink".equals(actionCommand)) {
                showItil();
            }

            else if ("CopyList".equals(actionCommand)
                    || "CopyListSel".equals(actionCommand)) {
                try {
                    // The buffer is handed to getVisibleColumns before any rows are appended, so
                    // whatever it writes comes first. CopyList writes every table row, and
                    // CopyListSel writes only the selected tickets.
                    StringBuffer buf = new StringBuffer();
                    ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(
                        buf,
                        (DefaultTableColumnModel) tabelle.getColumnModel());
                    TicketProcessingModelImpl auf;
                    if ("CopyList".equals(actionCommand)) {
                        for (int i = 0; i < ticketDataModel.getRowCount(); i++) {
                            auf = ticketDataModel.getTicketAtRow(i);
                            TableColumnDefinitionData.writeInBuffer(ticketDataModel.ticketDataToArray(auf),
                                columns, buf);
                        }
                    }
                    else {
                        for (int i = 0; i < listSelection.size(); i++) {
                            auf = listSelection.get(i);
                            TableColumnDefinitionData.writeInBuffer(ticketDataModel.ticketDataToArray(auf),
                                columns, buf);
                        }
                    }
                    DataObjectSelection.setClipBoardText(buf.toString(),
                        getStartClass());
                }
                catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe",
                        getStartClass());
                }
            }

            else if ("NeuAuftragLeer".equals(actionCommand)) {
                try {
                    TicketProcessingModelImpl auf = listSelection.get(0);
                    UserModel ticketOwner = auf.getTicketOwner();
                    int usr;
                    // A ticket without owner passes -1 as user ID.
                    usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
                    getStartClass()
                            .getMainTabPanel()
                            .neuerAuftrag(
                                getName(),
                                TicketBuilder.getTicketFromData(
                                    getStartClass(),
                                    usr,
                                    auf.getResource().getResourceId(),
                                    "",
                                    "",
                                    false,
                                    null,
                                    "",
                                    auf.getPriority().getPriorityId(),0,0), -1,
                                -1);
                }
                catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe",
                        getStartClass());
                }
            }
            else if ("NeuAuftragDupli".equals(actionCommand)) {
                try {
                    TicketProcessingModelImpl auf = listSelection.get(0);
                    UserModel ticketOwner = auf.getTicketOwner();
                    int usr;
                    usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
                    // Subject and metadata come from the ticket, but the body text and its HTML
                    // flag come from the preview editor as currently displayed, together with the
                    // preview's reaId.
                    SimpleEditor edi = previewPane.getDisplayingEditor();
                    int reaId = previewPane.getReaId();
                    getStartClass()
                            .getMainTabPanel()
                            .neuerAuftrag(
                                getName(),
                                TicketBuilder.getTicketFromData(
                                    getStartClass(),
                                    usr,
                                    auf.getResource().getResourceId(),
                                    auf.getData().getSubject(),
                                    edi.getText(),
                                    edi.isHtml(),
                                    auf.getData().getIdentifier(),
                                    auf.getData().getCategory(),
                                    auf.getPriority().getPriorityId(),
                                    auf.getClassification().getClassificationId(),
                                    auf.getItilData().getItilType().getItilId()), auf
                                    .getTicketId().intValue(), reaId);
                }
                catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe",
                        getStartClass());
                }
            }

            else if ("TerminNeu".equals(actionCommand)) {
                TicketProcessingModelImpl auf = listSelection.get(0);
                BasicValueDialog bvd = new BasicValueDialog(getStartClass()
                        .getFrame(), null, null, "", 36);
                bvd.addCenterPanel(new SelectionPanel(new Kalender(auf
                        .getData().getReminderTime(), 3, false), null), null,
                    this, evt.getSource());
                if (bvd.okOption()) {
                    setTermin((Date) bvd.getSelectionPanel().getSelection(),
                        auf);
                }

            }
            else if ("TerminRaus".equals(actionCommand)) {
                setTermin(null, listSelection.get(0));
            }
            else if ("SHOW_WORKFLOW".equals(actionCommand)) {
                // select the workflow node, otherwise search for the tickets of this workflow
                TicketProcessingModelImpl auf = listSelection.get(0);
                Integer id = auf.getData().getWorkFlowId();
                if (treeupdater.selectNode(new QueryParameter[] { new QueryParameter(
                    "WFID", new Integer[] { id }) }) == false) {
                    // Fallback when selectNode finds no tree node for the workflow ID: a search is
                    // run on that ID.
                    executeSearch("tblAuftraege.WFID = " + id);
                }

            }
            else if ("AuftraegeDesB".equals(actionCommand)) {
                UserModel ticketOwner = listSelection.get(0)
                        .getTicketOwner();
                showOrdersOfUser(new int[] { ticketOwner == null ? -1
                        : ticketOwner.getUsrId() });
            }

            else if ("AnfragenZuKennung".equals(actionCommand)) {
                // The identifier goes through getSqlString before it is placed inside the quoted
                // LIKE pattern.
                executeSearch("tblAuftraege.spezFeld LIKE '"
                        + getStartClass()
                                .getUtilInstance()
                                .getSqlString(
                                    listSelection.get(0).getData()
                                            .getIdentifier(), false) + '\'');

            }
            else if ("AnfragenZuOrt".equals(actionCommand)) {
                UserModel ticketOwner = listSelection.get(0)
                        .getTicketOwner();
                executeSearch("tblUser.GebID = "
                        + (ticketOwner == null ? -1 : ticketOwner.getCustomer().getCustomerId()));
            }
            else if (actionCommand.startsWith("QUICKTICKET_NEW")) {
                // The text after the prefix must be an integer, or parseInt throws
                // NumberFormatException.
                String idStr = actionCommand.substring("QUICKTICKET_NEW"
                        .length());
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(
                        getStartClass(), SwingUtilities
                                .getWindowAncestor(AuftragsListe.this),
                        getStartClass().getJsonRpcClient());
                userauswahl.showUsersDialog("SelectUser", "", getStartClass()
                        .canCreateNewUsers());
                UserModel user = userauswahl
                        .getSelectedUser();
                // Closing the user dialog without a choice leaves user null, and no quick ticket
                // is opened.
                if (user != null)
                    getStartClass().showQuickTicket(Integer.parseInt(idStr),
                        user, null);
            }
            else if (actionCommand.startsWith("QUICKTICKET_ANWENDEN")) {
                final String idStr = actionCommand.substring("QUICKTICKET_ANWENDEN"
                        .length());
                final ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
                // The ticket is captured before the worker starts, so the lock check and the quick
                // ticket both use this ticket.
                final TicketProcessingModelImpl chosenTicket = selection.get(0);
                LockPane.call(getStartClass().getFrame(),
                  new DefaultAsyncWorker<String, Void>(
                      HelpDeskClient.getTranslation("QuickiAw"), false, "Auftragsliste", this) {
      
                      @Override
                      public String call() throws Exception {
                          // Runs inside the LockPane worker. A non-null result names the holder of
                          // the ticket.
                          String holder = AuftragsListe.this.getTicketLockHolder(chosenTicket);
                          return holder;
                      }
      
                      @Override
                      public void onSuccess(String t) {
                          try {
                              final String holder = get();
                              // The result is acted on through invokeLater, so dialogs are shown
                              // on the Swing event thread.
                              SwingUtilities.invokeLater(new Runnable() {
                                  public void run()
                                  {
                                      // A held ticket only shows the holder message; the quick
                                      // ticket opens only when there is no holder.
                                      if (holder != null)
                                      {
                                          AuftragsListe.this.showTicketAlreadyHeldMessage(holder);
                                      }
                                      else
                                      {
                                          AuftragsListe.this.getStartClass().showQuickTicket(Integer.parseInt(idStr), chosenTicket.getTicketOwner(), AuftragsListe.this);
                                      }
                                  }
                              });
                          }
                          catch (Exception e)
                          {
                              HelpDeskClient.stacktraceOut(e, "Auftragsliste", AuftragsListe.this.getStartClass());
                          }
                      }
                  });
            }
            else if ("Ausblenden".equals(actionCommand)) {
                if (previewPane.isVisible())
                    configPreviewPanel(false);
            }
            else if ("VorschauAuf".equals(actionCommand)) {
                if (previewPane.isVisible() == false)
                    configPreviewPanel(true);
                previewPane.showPanel("t");
            }
            else if ("VorschauRea".equals(actionCommand)) {
                if (previewPane.isVisible() == false)
                    configPreviewPanel(true);
                previewPane.showPanel("r");
            }
            else if ("VorschauAno".equals(actionCommand)) {
                if (previewPane.isVisible() == false)
                    configPreviewPanel(true);
                previewPane.showPanel("n");
            }
            else if ("jtapi".equals(actionCommand))
                Bearbeitung.handleJtapiShowTicketRequest(getStartClass(), this, this);
            else {
                // Menu commands not handled above are logged only.
                HelpDeskClient.debugOut(this,
                    "Unknown Menu Command: " + actionCommand, true);
            }
        }

        /* Tabellenzeile */

        else if ("TABLE_ROW_ACTION".equals(actionCommand)) {
            final TicketProcessingModelImpl auf;
            // The row index comes from the event ID and is resolved against whichever list is
            // visible, the table or the workflow panel.
            if (tabelle.isShowing())
                auf = ticketDataModel.getTicketAtRow(evt.getID());
            else
                auf = workFlowPanel.getTicketAtRow(evt.getID());
            // Only if no window for this bundle is open yet. Its read status is then handled
            // first, and the bundle is opened in everythingDone afterwards, so the order is status
            // then display.
            if (getStartClass().getMainTabPanel().showWindow("101_" + auf.getBundleId()) == false) {
                FinalOperation todoAfter = new FinalOperation() {
                    
                    @Override
                    public void everythingDone() {
                        parent.showOrder(auf.getBundleId());
                    }
                }; 
                new TicketReadStatusManager(this, getStartClass(), auf, todoAfter);
            }
            
        }

        else if ("TABLE_ROW_DELETE".equals(actionCommand)) {
            delete();
        }
        else if ("TABLE_ROW_COPY".equals(actionCommand)) {
            // ignored
        }
        else if ("TABLE_ROW_PASTE".equals(actionCommand)) {
            // ignored
        }
        else if ("TABLE_ROW_CUT".equals(actionCommand)) {
            // ignored
        }

        /* allgemein */

        else if ("OffAnfr".equals(actionCommand)) {
            executeOffene(false);
        }
        else if ("AnfSuchen".equals(actionCommand)) {
            startSearch(false);
        }
        else if ("EXECUTE_SEARCH".equals(actionCommand)) {
            settings.setSearchWhereCondition(suchmaske.getWhere());
            // The literal "error" returned by getWhere is the failure marker. The condition is
            // replaced with AufID = -1 and the search mask is dropped before doClick fires the
            // search button again, so a fresh mask is built.
            if ("error".equals(settings.getSearchWhereCondition())) {
                JOptionPane.showMessageDialog(this, HelpDeskClient
                        .getTranslation("msgNoDataInvalidSign"), HelpDeskClient
                        .getTranslation("Selektion"),
                    JOptionPane.ERROR_MESSAGE);
                getStartClass().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                settings.setSearchWhereCondition("AND tblAuftraege.AufID = -1");
                suchmaske = null;
                viewButtons[2].doClick();
            }
            else {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                settings.setTextSearchParameter(suchmaske.getSuchText());
                // The text search parameter always starts with the session ID, and any search text
                // follows after a semicolon. For example, session 42 and text printer give
                // "42;printer", while empty text gives just "42".
                if (settings.getTextSearchParameter().length() > 0)
                    settings.setTextSearchParameter(getStartClass()
                            .getSessionID().toString()
                            + ";"
                            + settings.getTextSearchParameter());
                else {
                    settings.setTextSearchParameter(getStartClass()
                            .getSessionID().toString());
                }
                settings.setTreeStructure(2);
                settings.setExecutionType(0);
                showView(true);
                String searchStr = suchmaske.getSuchInputText();
                // Splits the search input into highlight terms. A quoted phrase is one term
                // without its quotes, and any other run of characters without spaces or quotes is
                // a term. For example, printer "paper jam" AND tray gives printer, paper jam and
                // tray. Only the exact uppercase words AND and OR are dropped.
                Pattern pattern = Pattern.compile("\\w(?<=\"\\w)[^\"]+|[^\\s\"]+");
                Matcher matcher = pattern.matcher(searchStr);
                ArrayList<String> list = new ArrayList<String>();
                while (matcher.find()) {
                    String match = searchStr.substring(matcher.start(),
                        matcher.end());
                    if ("AND".equals(match)==false && "OR".equals(match)==false)
                        list.add(match);
                }
                // Computed before highlightList is replaced. If the previous search had terms, the
                // preview is told even when the new search has none, so the old highlighting can
                // be removed.
                boolean undoHighligthing = highlightList == null ? false
                        : highlightList.length > 0;
                highlightList = (String[]) list
                        .toArray(new String[list.size()]);
                setCursor(Cursor.getPredefinedCursor(
                        Cursor.DEFAULT_CURSOR));
                if (highlightList.length > 0 || undoHighligthing)
                    previewPane.noticeHighLigthing();
                suchmaske = null;
            }
        }
        else if ("CANCEL_SEARCH".equals(actionCommand)) {
            // Cancelling gives focus and selection back to the current view's button. The search
            // view (2) has no prior state to restore.
            if (settings.getTreeStructure() != 2) {
                viewButtons[settings.getTreeStructure()].requestFocus();
                viewButtons[settings.getTreeStructure()].setSelected(true);
            }
            suchmaske = null;
        }
        else if ("ErlAnfr".equals(actionCommand)) {
            startErledigte(false);
        }
        
        else if ("Buendeln".equals(actionCommand)) {
            // Reached only when the source is not a JMenuItem. The menu version of this command is
            // handled in the menu branch above.
            buendeln();
        }
        
        else if ("undo".equals(actionCommand)) {
            reaktivieren();
        }

        else if ("VorschauAus".equals(actionCommand)) {
            configPreviewPanel(false);
        }
        else if ("154".equals(actionCommand)) {
            // The workflow command (154) acts only when exactly one ticket is selected.
            if (listSelection.size() == 1) {
                final ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
                final TicketProcessingModelImpl chosenTicket = selection.get(0);
                LockPane.call(getStartClass().getFrame(),
                  new DefaultAsyncWorker<String, Void>(
                      HelpDeskClient.getTranslation("WorkFlowAw")+" ...", false, "Auftragsliste", this) {
      
                      @Override
                      public String call() throws Exception {
                          String holder = AuftragsListe.this.getTicketLockHolder(chosenTicket);
                          return holder;
                      }
      
                      @Override
                      public void onSuccess(String t) {
                          try {
                              final String holder = get();
                              SwingUtilities.invokeLater(new Runnable() {
                                  public void run()
                                  {
                                      if (holder != null)
                                      {
                                          AuftragsListe.this.showTicketAlreadyHeldMessage(holder);
                                      }
                                      else
                                      {
                                          int changeFlag;
                                          // A result of -1 means the workflow dialog is not
                                          // opened. A result of 1 also writes the bundle status
                                          // through WriteBuendelStatus with server execution flag
                                          // -2.
                                          if ((changeFlag=AuftragsListe.this.ensureMandatoryFieldsSet(AuftragsListe.this.listSelection))!=-1) {
                                              Anwenden aw = new Anwenden(
                                                  AuftragsListe.this.getStartClass(),AuftragsListe.this,
                                                  AuftragsListe.this.listSelection.get(0).getTicketId());
                                              UserModel ticketOwner = AuftragsListe.this.listSelection.get(0)
                                                      .getTicketOwner();
                                              if (ticketOwner != null) {
                                                  aw.setUsrID(ticketOwner.getUsrId());
                                              }
                                          }
                                          if (changeFlag==1) {
                                              WriteBuendelStatus statusWriter = 
                                                  new WriteBuendelStatus(AuftragsListe.this.getStartClass(), AuftragsListe.this.listSelection.get(0), null, AuftragsListe.this, null);
                                              statusWriter.setServerExecutionFlag(-2);
                                              statusWriter.sendData();
                                          }
                                      }
                                  }
                              });
                          }
                          catch (Exception e)
                          {
                              HelpDeskClient.stacktraceOut(e, "Auftragsliste", AuftragsListe.this.getStartClass());
                          }
                      }
                  });
            }
        }
        else if ("JTAPI".equals(actionCommand)) {
            Bearbeitung.handleJtapiNewTicketRequest(getStartClass(), this);
        }
        else {
            // Any other command is only logged.
            HelpDeskClient.debugOut(this, "Unknown Command: " + actionCommand
                    + " " + evt.getSource(), true);
        }

    }

}

package com.inet.helpdesk.dialogs;

import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.TableUtlities;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineDataLoader;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.EntBuendelAction;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.TreeSelectionListener;

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();
    /** below are settings that are synced and persisted for the Tickets overview */
    private final OrderOverviewDialogCoordinator settings;	
    /** Splitpane to separate ticket table and workflow*/
    private JSplitPane verticalSplit;
    /** Splitpane to separate tree and rest */
    private JSplitPane horizontalSplit;
    /** divider location for the horizontal splitpane as a fraction (used for initialization)*/
    private double horizontalSplitFaktor;		
    /** divider location for the vertical splitpane in percent*/
    private int currentVertical;
	/** current divider location for the horizontal splitpane in percent, -1 until initialized*/
    private int currentHorizontal = -1;
    /** popup menu for unbundle button**/
    private MenuButtonPopup entbuendelnPopup;
    /** popup menu for tree */
    private JPopupMenu treePopup;
    private JMenuItem resMessages;
    private Bearbeitung parent;
    /** Table for displaying tickets*/
    private JTableImplementierung tabelle;
    /** data model for the table*/
    private OrderDataTableModel ticketDataModel;
    /** panel for displaying worfkflow information */
    private WorkFlowProcessing workFlowPanel;
    /**
     * Buttons for toggling between table and workflow display
     */
    private JToggleButton[] viewButtons;
    /** preview for a single ticket*/
    private AuftragsPreView previewPane;
    /** buttons for bundling and unbundling the selected tickets */
    private AbstractButton buendelnBtn, entbuendelnBtn;
    private Object[] requestData = { "DIALOG103", null };
    private CachedDataDisposer cache;
    private ContextToolbarPanel toolPanel;
    private int showType = 1;
    private boolean newTicketsForOthers = false;
    @Override
    public void timeProcessPut(Properties list)
    {
        try {
            Object changesValue = list.get("ALG_EINSTELLUNGEN");
            if (changesValue != null) {
                // A value that is not a number throws here. The catch below takes it, and the
                // steps after the try still run.
                int val = Integer.parseInt(changesValue.toString());
                // determine if the changes affect the names shown in the current levels
                boolean significantChanges = ((val & 64) != 0 && ((settings.getPrimaryLevelTyp() == 1) ||
                        (settings.getSecondaryLevelTyp() == 1)));
                significantChanges = significantChanges || ((val & 32) != 0 && ((settings.getPrimaryLevelTyp() == 2) ||
                        (settings.getSecondaryLevelTyp() == 2)));
                significantChanges = significantChanges || ((val & 16) != 0 && ((settings.getPrimaryLevelTyp() == 3) ||
                        (settings.getSecondaryLevelTyp() == 3)));
                significantChanges = significantChanges || ((val & 2) != 0 && ((settings.getPrimaryLevelTyp() == 5) ||
                        (settings.getSecondaryLevelTyp() == 5)));
                 significantChanges = significantChanges || ((val & 4096) != 0 && ((settings.getPrimaryLevelTyp() == 6) ||
                        (settings.getSecondaryLevelTyp() == 6)));
                if (significantChanges)
                    checkNameChanges();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        settings.getTableFormattingInfos().setCurrentFormattingTime();
        if (viewButtons[0].isSelected()) {
            String resMemberString = settings.getResourceMemberString(false);
            Object listData = list.get("DIALOG103");
            // The resource member string is written only when it is missing or differs from the
            // current value.
            if (listData == null || !listData.equals(resMemberString))
                list.put("DIALOG103", resMemberString);
        }
	// Index 0 is the sort column and index 1 the direction. Direction 1 is stored as "t" and
	// anything else as "f".
	int[] sortOrder = ticketDataModel.getSortingDirective(true);
	if ((sortOrder[0] != settings.getPrimaryTableSortColumn()) || (sortOrder[1] != settings.getPrimaryTableSortDirection()))
	{
	    // save modified sorting
	    getStartClass().setUserOption("Esort", String.valueOf(sortOrder[0]));
	    getStartClass().setUserOption("ESO", sortOrder[1] == 1?"t":"f");
	    settings.setPrimaryTableSortDirective(sortOrder[0],sortOrder[1]);
	}
        // only when the horizontal split pane has been laid out
        if (horizontalSplit.getWidth() > 0)
        {
            // Stores the right edge of the divider as a whole percent of the pane width, truncated
            // by integer division. For example, location 195, size 5 and width 1000 give 20. This
            // is the value correct() reads back from "EMainSplit".
            int compare = ( horizontalSplit.getDividerLocation() + horizontalSplit.getDividerSize() ) *100 / horizontalSplit.getWidth();
		// save the current divider location for the horizontal split pane only if its not the initial value
            if ((currentHorizontal != -1) && (compare != currentHorizontal)) {
                currentHorizontal = compare;
                getStartClass().setUserOption("EMainSplit", String.valueOf(currentHorizontal));
            }
		// save the current divider location for the vertical split pane (this split pane lays on the right side)
            if ((verticalSplit.getDividerLocation() != verticalSplit.getHeight()) && (verticalSplit.getHeight() > 100)) {
                // Percent from the top, truncated. For example, location 295 and height 600 give
                // (300*100)/600 = 50.
                compare = (5+verticalSplit.getDividerLocation())*100/verticalSplit.getHeight();
                if (compare != currentVertical) {
                    currentVertical = compare;
                    getStartClass().setUserOption("ERechtsSplit", String.valueOf(compare));
                }
            }
            if (ticketDataModel.getCurrentChanges())
            {
                getStartClass().setUserOption("EListS", ExtendedTableColumn.saveUserTableDefinition(tabelle.getColumnModel(), true));
            }
        }
    }

    @Override
    public void timeProcessGet(Properties answers)
    {
        if (viewButtons[0].isSelected()) {
            GeneralFormattingInformation.readEscalateableStatusValues(answers);
            // requestData[0] is "DIALOG103", the same key that timeProcessPut sends. The answer is
            // a version number compared with the stored change index.
            String versionText = answers.getProperty(requestData[0].toString());
            if (versionText != null) {
                int maxCurrentVersion = Integer.parseInt(versionText);
                // A new version reloads the whole view silently. With an unchanged version, only
                // the cached level names are checked.
                if (maxCurrentVersion != settings.getChangeIndex()) {
                    settings.setChangeIndex(maxCurrentVersion);
                    settings.setExecutionType(1);
                    settings.setSilentTicketReplace(true);
                    showView(true);
                } else {
                    // test if the cached data of the current levels has changed
                    boolean significantChanges = (cache.dataChanged(1) && ((settings.getPrimaryLevelTyp() == 1) ||
                            (settings.getSecondaryLevelTyp() == 1)));
                    significantChanges = significantChanges || (cache.dataChanged(2) && ((settings.getPrimaryLevelTyp() == 2) ||
                            (settings.getSecondaryLevelTyp() == 2)));
                    significantChanges = significantChanges || (cache.dataChanged(3) && ((settings.getPrimaryLevelTyp() == 3) ||
                            (settings.getSecondaryLevelTyp() == 3)));
                    significantChanges = significantChanges || (cache.dataChanged(5) && ((settings.getPrimaryLevelTyp() == 5) ||
                            (settings.getSecondaryLevelTyp() == 5)));
                    significantChanges = significantChanges || (cache.dataChanged(6) && ((settings.getPrimaryLevelTyp() == 6) ||
                            (settings.getSecondaryLevelTyp() == 6)));
                    if (significantChanges)
                        checkNameChanges();
                }
            }
        }
        // The timeline data is only loaded while the workflow view is not selected and the table
        // is showing.
        if (!viewButtons[1].isSelected() && settings.isTableShowing())
        {
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(false);
        }
        settings.getTableFormattingInfos().setTimelineMetaDataChanges(answers.getProperty("timeline"));
    }

    @Override
    public void toggleToolbar()
    {
        toolPanel.toggleVisibility();
    }

    /**
     * Setzt den Dialog nun wieder auf den Auftragslistendialog.
     *
     * @param typ Art des neuen Dialogs.
     */
    @Override
    public void dialogActionImpl(int typ)
    {
        // Type 0 activates this dialog. Any other type only marks it as not showing.
        if (typ == 0)
        {
            // A pending fill operation is started once, in a worker pool that locks the parent. A
            // started operation is not run again.
            if ((settings.getCurrentFillOperation() != null) && !settings.getCurrentFillOperation().wasStarted())
            {
                WorkerPool workerPool = LockPane.callInPool(parent, settings.getCurrentFillOperation());
                new CancelHandler(workerPool, this, 0);
            }
            if (tabelle.isVisible())
                setDefaultFocusableComponent(tabelle);
            else
                setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
            getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            // On the first activation the split pane has not been set up yet, so correct() applies
            // the stored layout.
            if (currentHorizontal == -1)
                correct();
            settings.getTableFormattingInfos().setOrderDialogShowing(true);
        } else {
            settings.getTableFormattingInfos().setOrderDialogShowing(false);
        }
        showType = typ;
    }

    /**
     * Verbessert die Darstellung des Ticketdialogs.
     */
    @Override
    public void correct()
    {
        horizontalSplit.setDividerSize(5);

        // Defaults to 20 percent and is raised to at least 10 percent.
        currentHorizontal = getStartClass().getUserProfilInt("EMainSplit", 20);
        if (currentHorizontal < 10)
            currentHorizontal = 10;
        horizontalSplitFaktor = currentHorizontal / (double)100;
        // The divider is set later on the event thread because JSplitPane ignores a proportional
        // location until the pane has been sized.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                horizontalSplit.setDividerLocation(horizontalSplitFaktor);
                configPreviewPanel(settings.isPreviewVisible());
            }
        });
    }

    /**
     * Wird in diesem Dialog nicht unterstuetzt.
     */
    @Override
    public void neu()
    {
    }

    /**
     * Wird in diesem Dialog nicht unterstuetzt.
     */
    @Override
    public void save()
    {
    	
    }

    /**
     * Schliesst alle ausgewählten Aufträge ab.
     *
     * @param supressEndBox Unterdrückt das Nachfragefenster. Ist die Bestätigung
     *   zum Abschliessen konfiguriert, wird in diesem Fall nichts abgeschlossen.
     */
    @Override
    public void finish(boolean supressEndBox)
    {
        // When confirmation is configured, a request that suppresses the box finishes nothing.
        if ( supressEndBox && getStartClass().isOptionSet( 8388608 ) )
        {
            return; // no closing without question...
        }
        finishOrders(supressEndBox);
    }

    /**
     * Löscht die ausgewählten Aufträge, sofern das Löschen aktuell erlaubt ist.
     */
    @Override
    public void delete()
    {
        // Deleting is only possible while bit 4 is set in the current button state.
        if ((getStartClass().getButtonState() & 4) == 0)
            return;
        deleteOrders(tabelle.isShowing());
    }

    /**
     * Druckt die ausgewählten Aufträge, sortiert nach Ticketnummer.
     */
    @Override
    public void print()
    {
        ArrayList<TicketProcessingModelImpl> ordersToPrint = getSelectedTickets();
        // Sorts by ticket id so that the report lists tickets in ascending order.
        Collections.sort(ordersToPrint, new Comparator<TicketViewModel>() {
            @Override
            public int compare(TicketViewModel o1, TicketViewModel o2) {
                return o1.getTicketId().compareTo(o2.getTicketId());
            }
        });
        // An empty selection opens no report. One ticket uses the single-ticket report.
        if (ordersToPrint.size() == 1) {
            new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + ordersToPrint.get(0).getTicketId(), this);
        }
        else
        if (ordersToPrint.size() > 1) {
            // Builds a bracketed id list. For example, ids 7 and 12 give "[7,12]".
            StringBuffer buf = new StringBuffer("[").append(ordersToPrint.get(0).getTicketId());
            for (int i = 1; i < ordersToPrint.size(); i++)
                buf.append(',').append(ordersToPrint.get(i).getTicketId());
            buf.append(']');
            new ReportWindow(getStartClass().getReportPrefix() + "Auftraege_detail.rpt&prompt0=" + buf.toString(), this );
        }
    }

    /**
     * Zeigt die Hilfedatei für den Auftragsdialog an.
     */
    @Override
    public void help()
    {
        if (!workFlowPanel.isShowing())
            getStartClass().showHelp("orderbuttonsopenorderrecentorder", this);
        else            
            getStartClass().showHelp("orderworkflowbasedorders", this);
    }

    @Override
    public void handleReConnect() {
        settings.resetChangeIndex();
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        if (evt.getSource() == entbuendelnPopup)
        {
            // The popup is rebuilt every time it opens, so it matches the current bundle.
            entbuendelnPopup.removeAll();
            CommandHandler.PreparedStatementWrapper pstGebuendelt = null;
            ResultSet rsGebuendelt = null;
            // one menu entry per bundled ticket of the selected master ticket
            try
            {
                // The first selected ticket is the master. With an empty selection this throws and
                // the catch reports it.
                final TicketProcessingModelImpl masterTicket = listSelection.get(0);
                // Only the last created menu action receives this callback. It clears the
                // sub-order flag, repaints the table and disables the unbundle button.
                AbstractAction emptyingAction = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        masterTicket.getData().setSubOrders(Boolean.FALSE);
                        tabelle.repaint();
                        entbuendelnBtn.setEnabled(false);
                    }
                };
                pstGebuendelt = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_Daten1", 1, false);
                int id;
                String betreff;
                pstGebuendelt.setObject(1, masterTicket.getTicketId());
                rsGebuendelt = pstGebuendelt.executeQuery();
                StringBuffer buf = new StringBuffer();
                int counter = 0;
                EntBuendelAction act = null;
                while (rsGebuendelt.next())
                {
                    id = rsGebuendelt.getInt("AufID");
                    // Collects all bundled ids separated by commas, for example "4,9,11", for the
                    // unbundle-all entry.
                    if (counter == 0)
                        buf.append(id);
                    else
                        buf.append(',').append(id);
                    counter++;
                    betreff = rsGebuendelt.getString("DerBetreff");
                    if (betreff == null)
                        betreff = "";
                    else
                        if (betreff.length() > 40)
                        betreff = betreff.substring(0, 40) + "...";
                    String displayName = UtilityFunctions.getDisplayNameFor(rsGebuendelt.getString("Username"), rsGebuendelt.getString("Nachname"), rsGebuendelt.getString("Vorname"));
                    Format dateFormatter = HelpDeskClient.getFormatInstance(10);
                    String tip = "#" + id + " " + displayName + "  " + (rsGebuendelt.getTimestamp("AnfrageDatum") != null?dateFormatter.format(rsGebuendelt.getTimestamp("AnfrageDatum")):"") + " \"" + betreff + '"';
                    act = new EntBuendelAction(tip, masterTicket, String.valueOf(id), getStartClass());
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                // The unbundle-all entry is only added when there is more than one bundled ticket.
                if (counter > 1)
                {
                    act = new EntBuendelAction(HelpDeskClient.getTranslation("AlleEntbuendeln"), masterTicket, buf.toString(), getStartClass());
                    entbuendelnPopup.addSeparator();
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                // act is the unbundle-all entry when it exists, otherwise the last single entry.
                // It stays null when the query returns no rows.
                if (act != null)
                    act.setEmptyingAction(emptyingAction);
            } catch (Exception e)
            {
                HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung", getStartClass());
            } finally
            {
                // If the statement or result set was never obtained, close on null throws. That
                // exception is swallowed here.
                try { rsGebuendelt.close(); } catch (Throwable t) {}
                try { pstGebuendelt.close(); } catch (Throwable t) {}
            }
        }
    }

    @Override
    public void handlePopupEvent(MouseEvent e) {
        // handle events for tree and table
        if (e.getComponent() == getTree()) {
            super.handlePopupEvent(e);
            int selectedResource = ScopeChecker.getCurrentResource(getTree());
            UserModel sessionUser = getStartClass().getSessionOwner();  
            // Tenders are enabled only for a selected resource (index above -1). The user also
            // needs write access to everything or membership access type 2 for that resource.
            if (selectedResource > -1 && 
                (settings.writeAccessForEverything() || cache.getResourceMemberships().
                        getAccessTypeForMembership(selectedResource, sessionUser.getUsrId()) == 2))
                resMessages.setEnabled(true);
            else
                resMessages.setEnabled(false);
            // remove the entries added after the last separator
            for (int i = treePopup.getComponentCount()-1; i > 1 && !(treePopup.getComponent(i) instanceof JPopupMenu.Separator); i--) {
                treePopup.remove(i);
            }

            // add views
            addViewMenu(treePopup);
            treePopup.show(e.getComponent(), e.getX(), e.getY());
        } else if (e.getComponent() == tabelle)
        {
            // With at most one selected row, a right click on another row selects it first. The
            // popup is then raised again later so that listSelection already holds the new row.
            if (listSelection.size() < 2) {
                // Bei Einfachselektion Neuselektion bei rechter Maustaste
                int clickRow = e.getY() / tabelle.getRowHeight();
                int selectionRow = tabelle.getSelectedRow();
                if (clickRow != selectionRow) {
                    tabelle.getSelectionModel().setSelectionInterval(clickRow, clickRow);
                    // schedule this operation for later
                    SwingUtilities.invokeLater(new PopupTriggerAgain(e));
                    return;
                }
            }
            JPopupMenu spm = new JPopupMenu();
            JMenuItem menItem;
            menItem = HelpDeskClient.getMenuItem(null, "ungelesen", this);
            // disable when from unmodifyable selection
            ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();
            // The menu starts disabled for an empty selection or when no actions are available.
            boolean menuState = listSelection.size() > 0 && allAllowedActions.length > 0;
            // do some further checks
            if (menuState) {
                for (int i = 0; i < listSelection.size(); i++) {
                    // nur Tickets im Status Neu 103
                    if (listSelection.get(i).getStatus().getStatusId() != 103 ||
                        getStartClass().getMainTabPanel().existsKey("101_" + listSelection.get(i).getTicketId())) {
                        menuState = false;
                        break;
                    }
                    String orderKey = "105_" + listSelection.get(i).getTicketId() + '_';
                    // Keys with the suffixes 0 to 4 are checked. The break leaves only this inner
                    // loop, but menuState stays false.
                    for (int n = 0; n < 5; n++) {
                       if (getStartClass().getMainTabPanel().existsKey(orderKey + n)) {
                            menuState = false;
                            break;
                        }
                    }
                }
            }
            menItem.setEnabled(menuState);
            spm.add(menItem);
            menItem = new JMenuItem(new com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow(this, getStartClass()));
            spm.add(menItem);
            spm.addSeparator();
            spm.add(HelpDeskClient.getMenuItem("CopyList", this));
            menItem = HelpDeskClient.getMenuItem("CopyListSel", this);
            String text = "";
            if (listSelection.size() == 1)
                text = HelpDeskClient.getTranslation("CopyListSelSing");
            else
                if (listSelection.size() > 1)
                    text = HelpDeskClient.getCombinedTranslation("CopyListSelNum", "" + listSelection.size());
            menItem.setText(text);
            menItem.setEnabled(listSelection.size() > 0);
            spm.add(menItem);
            spm.addSeparator();
            JMenu men = new JMenu(HelpDeskClient.getTranslation("NeuAuftragUser"));
            // The submenu is only shown when new tickets for others are allowed. Removing it
            // further down has no effect if it was never added.
            if (newTicketsForOthers)
                spm.add(men);
            if (listSelection.size() == 1) {
                men.add(HelpDeskClient.getMenuItem("NeuAuftragLeer", this));
                // disable this option when the preview doesn't contain anything
                menItem = HelpDeskClient.getMenuItem("NeuAuftragDupli", this);
                men.add(menItem);
                menItem.setEnabled(previewPane.displaysText());
            }
            else
                men.setEnabled(false);
            menItem = HelpDeskClient.getMenuItem("Buendeln", this);
            menItem.setEnabled(buendelnBtn.isEnabled());
            spm.add(menItem);

            // The column with model index 11 decides whether the reminder entries appear.
            ExtendedTableColumn reminderDateColumn = (ExtendedTableColumn)TableUtlities.getColumnWithModelIndex(tabelle.getColumnModel(), 11);
            if (reminderDateColumn.getVisible() && listSelection.size() > 0) {
                spm.addSeparator();
                int status = listSelection.get(0).getStatus().getStatusId();
                // The entries need exactly one selected ticket. The status is taken from the first
                // selected ticket.
                menuState = listSelection.size() == 1 &&
                        (status == 150 || status == 260);
                menItem = HelpDeskClient.getMenuItem("TerminNeu", this);
                menItem.setEnabled(menuState);
                spm.add(menItem);
                menItem = HelpDeskClient.getMenuItem("TerminRaus", this);
                menItem.setEnabled(menuState);
                spm.add(menItem);
            }
            JMenu menWerte = new JMenu(HelpDeskClient.getTranslation("Werte"));
            spm.add(menWerte);
            if (listSelection.size() == 1) {
                // Anfragen Benutzer:
                // darf nur angezeigt werden wenn ein Benutzer zum Ticket vorhanden ist.
                TicketProcessingModelImpl ticket = listSelection.get(0);
                UserModel ouser = ticket.getTicketOwner();
                if (ouser != null) {
                    menWerte.add(HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AuftraegeDesB", UtilityFunctions.getDisplayNameFor(ouser.getUsername(), ouser.getSurname(), ouser.getFirstname())), "AuftraegeDesB", this));
                }
                else {
                    spm.remove(men);
                }

            // Anfragen zu gleichem Objekt:
                String kennung =  ticket.getData().getIdentifier() != null?ticket.getData().getIdentifier():"";
                menItem = HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AnfragenZu", getStartClass().getInstanceProperty("xSetx13"), kennung), "AnfragenZuKennung", this);
                if (kennung.length() == 0)
                    menItem.setEnabled(false);
                menWerte.add(menItem);
                if (ouser != null)
                    menWerte.add(HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AnfragenZu", getStartClass().getInstanceProperty("xSetx1"), ouser.getCustomer().getName()), "AnfragenZuOrt", this));

                menWerte.addSeparator();
                menItem = HelpDeskClient.getMenuItem(null, "Workflow", "SHOW_WORKFLOW", this);
                // A workflow id of 0 disables the workflow entry.
                if (ticket.getData().getWorkFlowId() == 0)
                    menItem.setEnabled(false);
                menWerte.add(menItem);
            }
            else
                menWerte.setEnabled(false);
            spm.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}

package com.inet.helpdesk.dialogs;

import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.TwoDatesSelection;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.EntBuendelAction;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.AuftragsSuchmaske;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * The order list dialog: action handling, popup menus, the search and closed-ticket views,
 * and the print and help actions.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener,
        DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

    private JPopupMenu treePopup;

    private AuftragsPreView previewPane;

    private JTableImplementierung tabelle;

    private AbstractButton buendelnBtn;

    private AbstractButton entbuendelnBtn;

    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

    private AuftragsSuchmaske suchmaske;

    private HashMap<String, Object> suchmaskenWerte;

    private JSplitPane horizontalSplit;

    private boolean newTicketsForOthers = false;

    private double horizontalSplitFaktor;

    private int currentHorizontal = -1;

    private MenuButtonPopup entbuendelnPopup;

    private JToggleButton[] viewButtons;

    private JMenuItem resMessages;

    private CachedDataDisposer cache;

    private int showType = 1;

    private final OrderOverviewDialogCoordinator settings;

    private WorkFlowProcessing workFlowPanel;

    private Bearbeitung parent;

    private String[] highlightList;

    private SqlUtilities sqlUtils;

    @Override
    public void dialogActionImpl(int typ) {
        if (typ == 0) {
            // A pending fill operation is started once, in the worker pool, with a cancel handler.
            // It is skipped when it has already started.
            if ((settings.getCurrentFillOperation() != null) && !settings.getCurrentFillOperation().wasStarted()) {
                final WorkerPool workerPool = LockPane.callInPool(parent, settings.getCurrentFillOperation());
                new CancelHandler(workerPool, this, 0);
            }
            if (tabelle.isVisible()) {
                setDefaultFocusableComponent(tabelle);
            } else {
                setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
            }
            getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            // -1 means the split has not been set up yet. correct() overwrites it, so this runs
            // only on the first showing.
            if (currentHorizontal == -1) {
                correct();
            }
            settings.getTableFormattingInfos().setOrderDialogShowing(true);
        } else {
            settings.getTableFormattingInfos().setOrderDialogShowing(false);
        }

        showType = typ;
    }

    public void correct() {
        horizontalSplit.setDividerSize(5);
        currentHorizontal = getStartClass().getUserProfilInt("EMainSplit", 20);
        if (currentHorizontal < 10) {
            currentHorizontal = 10;
        }

        // The profile value "EMainSplit" is a percentage, defaulting to 20 and raised to at least
        // 10; for example, 35 gives a factor of 0.35.
        horizontalSplitFaktor = currentHorizontal / 100.0;

        // Damit wundersamerweise auch die Einteilung stimmt

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // setDividerLocation(double) depends on the pane's current size, so it runs later,
                // after pending layout events.
                horizontalSplit.setDividerLocation(horizontalSplitFaktor);
                configPreviewPanel(settings.isPreviewVisible());
            }
        });
    }

    public void neu() {
    }

    public void save() {
    }

    @Override
    public void finish(boolean supressEndBox) {
        // Nothing is finished when the end box is suppressed and option flag 8388608 is set.
        if (supressEndBox && getStartClass().isOptionSet(8388608)) {
            return;
        }
        finishOrders(supressEndBox);
    }

    @Override
    public void delete() {
        // Deleting requires bit value 4 in the current button state.
        if ((getStartClass().getButtonState() & 4) == 0) {
            return;
        }

        deleteOrders(tabelle.isShowing());
    }

    @Override
    public void print() {
        ArrayList<TicketProcessingModelImpl> ordersToPrint = getSelectedTickets();
        // Sorted by ticket id, so the report receives the ids in ascending order.
        Collections.sort(ordersToPrint, new Comparator<TicketProcessingModelImpl>() {
            @Override
            public int compare(TicketProcessingModelImpl o1, TicketProcessingModelImpl o2) {
                return o1.getTicketId().compareTo(o2.getTicketId());
            }
        });

        // One ticket uses the single-detail report with its id as prompt0. Several tickets use the
        // list report with prompt0 such as "[3,7,9]". An empty selection prints nothing.
        if (ordersToPrint.size() == 1) {
            // nur einen Auftrag, es geht auch was Besseres
            new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + ordersToPrint.get(0)
                                                                                                             .getTicketId(),
                             this);
        } else if (ordersToPrint.size() > 1) {
            StringBuffer buf = new StringBuffer("[").append(ordersToPrint.get(0).getTicketId());
            for (int i = 1; i < ordersToPrint.size(); i++) {
                buf.append(',').append(ordersToPrint.get(i).getTicketId());
            }
            buf.append(']');
            new ReportWindow(getStartClass().getReportPrefix() + "Auftraege_detail.rpt&prompt0=" + buf.toString(),
                             this);
        }
    }

    @Override
    public void help() {
        if (!workFlowPanel.isShowing()) {
            getStartClass().showHelp("orderbuttonsopenorderrecentorder", this);
        } else {
            getStartClass().showHelp("orderworkflowbasedorders", this);
        }
    }

    @Override
    public void handleReConnect() {
        settings.resetChangeIndex();
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        // The unbundle menu is rebuilt each time it opens, from the current sub-tickets of the
        // first selected ticket.
        if (evt.getSource() == entbuendelnPopup) {
            // Popup zum Entbuendeln eines geoeffneten Buendels
            entbuendelnPopup.removeAll();
            CommandHandler.PreparedStatementWrapper pstGebuendelt = null;
            ResultSet rsGebuendelt = null;
            try {
                // The first selected ticket is treated as the bundle master.
                final TicketProcessingModelImpl masterTicket = listSelection.get(0);

                final AbstractAction emptyingAction = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        masterTicket.getData().setSubOrders(Boolean.FALSE);
                        tabelle.repaint();
                        entbuendelnBtn.setEnabled(false);
                    }
                };

                pstGebuendelt = getStartClass().getCommandHandler().getPreparedStatement("HDS",
                                                                                         "AdminEdit_Daten1", 1, false);
                pstGebuendelt.setObject(1, masterTicket.getTicketId());

                rsGebuendelt = pstGebuendelt.executeQuery();
                int id;
                String displayName;
                String betreff;
                StringBuffer buf = new StringBuffer();
                int counter = 0;
                EntBuendelAction act = null;
                while (rsGebuendelt.next()) {
                    // Menueeintrag bauen
                    id = rsGebuendelt.getInt("AufID");
                    // Collects all sub-ticket ids as a comma-separated list, for example
                    // "12,15,20", for the "unbundle all" entry.
                    if (counter == 0) {
                        buf.append(id);
                    } else {
                        buf.append(',').append(id);
                    }
                    counter++;

                    betreff = rsGebuendelt.getString("DerBetreff");
                    if (betreff == null) {
                        betreff = "";
                    } else if (betreff.length() > 40) {
                        betreff = betreff.substring(0, 40) + "...";
                    }

                    displayName
                               = UtilityFunctions.getDisplayNameFor(rsGebuendelt.getString("Username"),
                                                                    rsGebuendelt.getString("Nachname"),
                                                                    rsGebuendelt.getString("Vorname"));
                    Format dateFormatter = HelpDeskClient.getFormatInstance(10);
                    // The entry text is "#<id> <name>  <date> \"<subject>\"", with the date left
                    // out when it is null.
                    String tip = "#" + id + " " + displayName + "  "
                                       + ((rsGebuendelt.getTimestamp("AnfrageDatum") != null) ? dateFormatter.format(rsGebuendelt.getTimestamp(
                            "AnfrageDatum")) : "") + " \"" + betreff + '\"';
                    act = new EntBuendelAction(tip, masterTicket, String.valueOf(id), getStartClass());
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                // Alle entbuendeln, aber nur wenn mehr als ein Auftrag drin ist
                if (counter > 1) {
                    act = new EntBuendelAction(HelpDeskClient.getTranslation("AlleEntbuendeln"), masterTicket,
                                               buf.toString(), getStartClass());
                    entbuendelnPopup.addSeparator();
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                // The emptying action goes only on the last action created. That is the "unbundle
                // all" entry when it exists, or otherwise the single sub-ticket entry. When the
                // query returns no rows, act stays null and nothing is attached.
                if (act != null) {
                    act.setEmptyingAction(emptyingAction);
                }

            } catch (Exception e) {
                HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung", getStartClass());
            } finally {
                try {
                    // Any error while closing is swallowed, so a close failure never replaces the
                    // original exception.
                    rsGebuendelt.close();
                } catch (Throwable e2) {
                }
                try {
                    pstGebuendelt.close();
                } catch (Throwable e2) {
                }
            }
        }
    }

    private void reConfigTreePopup() {
        // Removes items from the end back to the last separator, but never index 0 or 1. The view
        // menu is then added again, so it is rebuilt on every popup instead of piling up.
        for (int i = treePopup.getComponentCount() - 1; i > 1
                                                           && !(treePopup.getComponent(i) instanceof JPopupMenu.Separator); i--) {
            treePopup.remove(i);
        }
        addViewMenu(treePopup);
    }

    /**
     * Handle mouse events (clicks) for popup-menus and links.
     *
     * Hier wird die Maus erkannt und desessen Kommandos ausgeloest
     *
     * @param  e  MouseEvent The mouse click event.
     */
    @Override
    public void handlePopupEvent(final MouseEvent e) {
        if (e.getComponent() == getTree()) {
            super.handlePopupEvent(e);
            int selectedResource = ScopeChecker.getCurrentResource(getTree());
            UserModel sessionUser = getStartClass().getSessionOwner();
            // The resource messages item is enabled only when a resource is selected (id > -1) and
            // the session user has write access to everything, or access type 2 in that resource's
            // membership.
            if ((selectedResource > -1)
                    && (settings.writeAccessForEverything()
                        || (cache.getResourceMemberships()
                                 .getAccessTypeForMembership(selectedResource, sessionUser.getUsrId())
                            == 2))) {
                resMessages.setEnabled(true);
            } else {
                resMessages.setEnabled(false);
            }
            reConfigTreePopup();
            treePopup.show(e.getComponent(), e.getX(), e.getY());
        } else if (e.getComponent() == tabelle) {
            if (listSelection.size() < 2) {
                // nix Selektiert -> Auswahl wie es sein sollte
                int clickRow = e.getY() / tabelle.getRowHeight();
                int selectionRow = tabelle.getSelectedRow();
                if (clickRow != selectionRow) {
                    // Selects the clicked row and fires the popup again on a later event, so the
                    // menu is built after the selection change has been handled, not from the old
                    // selection.
                    tabelle.getSelectionModel().setSelectionInterval(clickRow, clickRow);
                    SwingUtilities.invokeLater(new PopupTriggerAgain(e));
                    return;
                }
            }
            JPopupMenu spm = new JPopupMenu();
            JMenuItem menItem = HelpDeskClient.getMenuItem(null, "ungelesen", this);
            // The "ungelesen" item can only be enabled when some available action leads to status
            // 100 and at least one ticket is selected.
            ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();
            boolean menuState = false;
            for (int z = 0; z < allAllowedActions.length; z++) {
                if (allAllowedActions[z].getResultingStatus().getStatusId() == 100) {
                    menuState = true;
                }
            }
            menuState = menuState && (listSelection.size() > 0);
            if (menuState) {
                // Wenn einer der Auftraege nicht in Status 103 ist oder bereits im Bearbeiten IB oder verpennt
                for (int i = 0; i < listSelection.size(); i++) {
                    if (listSelection.get(i).getStatus().getStatusId() != 103) {
                        menuState = false;
                        break;
                    } else {
                        String orderKey = "101_" + listSelection.get(i).getTicketId();
                        if (getStartClass().getMainTabPanel().existsKey(orderKey)) {
                            menuState = false;
                            break;
                        }
                        orderKey = "105_" + listSelection.get(i).getTicketId() + '_';
                        for (int n = 0; n < 5; n++) {
                            if (getStartClass().getMainTabPanel().existsKey(orderKey + n)) {
                                menuState = false;
                                break;
                            }
                        }
                    }
                }
            }
            menItem.setEnabled(menuState);
            spm.add(menItem);
            menItem = new JMenuItem(new OpenTicketsInNewWindow(this, getStartClass()));
            spm.add(menItem);
            spm.addSeparator();

            spm.add(HelpDeskClient.getMenuItem("CopyList", this));
            menItem = HelpDeskClient.getMenuItem("CopyListSel", this);
            String text = "";
            if (listSelection.size() == 1) {
                text = HelpDeskClient.getTranslation("CopyListSelSing");
            } else if (listSelection.size() > 1) {
                text = HelpDeskClient.getCombinedTranslation("CopyListSelNum", "" + listSelection.size());
            }
            menItem.setText(text);
            menItem.setEnabled(listSelection.size() > 0);
            spm.add(menItem);
            spm.addSeparator();
            JMenu men = new JMenu(HelpDeskClient.getTranslation("NeuAuftragUser"));
            // The submenu is always built and filled but only added when new tickets for others
            // are allowed. It is disabled unless exactly one ticket is selected.
            if (newTicketsForOthers) {
                spm.add(men);
            }
            if (listSelection.size() == 1) {
                // fuer einen
                men.add(HelpDeskClient.getMenuItem("NeuAuftragLeer", this));

                menItem = HelpDeskClient.getMenuItem("NeuAuftragDupli", this);
                men.add(menItem);
                // Duplicating is offered only while the preview shows text.
                menItem.setEnabled(previewPane.displaysText());
            } else {
                men.setEnabled(false);
            }
            menItem = HelpDeskClient.getMenuItem("Buendeln", this);
            menItem.setEnabled(buendelnBtn.isEnabled());
            spm.add(menItem);

            if (listSelection.size() > 0) {
                spm.addSeparator();
                // The appointment items require exactly one selected ticket with an appointment
                // time, plus the matching action access.
                menuState = listSelection.size() == 1 && listSelection.get(0).getData().getTerminTime() != null;

                menItem = HelpDeskClient.getMenuItem("TerminNeu", this);
                menItem.setEnabled(menuState && getStartClass().checkAktionAccess(10));
                spm.add(menItem);
                menItem = HelpDeskClient.getMenuItem("TerminRaus", this);
                menItem.setEnabled(menuState && getStartClass().checkAktionAccess(-25));
                spm.add(menItem);
            }

            JMenu menWerte = new JMenu(HelpDeskClient.getTranslation("Werte"));

            spm.add(menWerte);
            if (listSelection.size() == 1) {
                TicketProcessingModelImpl ticket = listSelection.get(0);
                UserModel ticketOwnerMaybeNull = ticket.getTicketOwner();
                if (ticketOwnerMaybeNull != null) {
                    UserModel ticketOwner = ticketOwnerMaybeNull;
                    menWerte.add(
                            HelpDeskClient.getMenuItem(null,
                                                       HelpDeskClient.getCombinedTranslation(
                                                               "AuftraegeDesB",
                                                               UtilityFunctions.getDisplayNameFor(
                                                                       ticketOwner.getUsername(),
                                                                       ticketOwner.getSurname(),
                                                                       ticketOwner.getFirstname())),
                                                       "AuftraegeDesB", this));
                } else {
                    // Without an owner, the new-ticket submenu is removed, and the owner-based
                    // entries below are skipped.
                    spm.remove(men); // Unbekannter Besitzer --> nicht neu anlegbar
                }
                String kennung
                                = (ticket.getData().getIdentifier() != null) ? ticket.getData().getIdentifier() : "";
                menItem = HelpDeskClient.getMenuItem(null,
                                                     HelpDeskClient.getCombinedTranslation("AnfragenZu",
                                                                                           getStartClass()
                                                                                                   .getInstanceProperty(
                                                                                                           "xSetx13"),
                                                                                           kennung),
                                                     "AnfragenZuKennung", this);
                // A missing identifier becomes an empty string, and the item is then disabled.
                if (kennung.length() == 0) {
                    menItem.setEnabled(false);
                }
                menWerte.add(menItem);

                if (ticketOwnerMaybeNull != null) {
                    UserModel ticketOwner = ticketOwnerMaybeNull;
                    menWerte.add(HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AnfragenZu",
                                                                                                        getStartClass()
                                                                                                                .getInstanceProperty(
                                                                                                                        "xSetx1"),
                                                                                                        ticketOwner.getCustomer()
                                                                                                                .getName()),
                                                            "AnfragenZuOrt", this));
                }
                menWerte.addSeparator();
                menItem = HelpDeskClient.getMenuItem(null, "Workflow", "SHOW_WORKFLOW", this);
                // A workflow id of 0 disables the workflow item.
                if (ticket.getData().getWorkFlowId().intValue() == 0) {
                    menItem.setEnabled(false);
                }
                menWerte.add(menItem);
            } else {
                menWerte.setEnabled(false);
            }

            spm.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    private void startSearch(boolean initial) {
        if (initial) {
            // On an initial start, the search view button is selected here, since no button click
            // did it.
            viewButtons[2].setSelected(true);
        }
        String theSQL = QueryParameter.convertToWherePart(sqlUtils, settings.getTableSql());
        // The map is created once and reused, so values from the previous search fill the next
        // mask.
        if (suchmaskenWerte == null) {
            suchmaskenWerte = new HashMap<String, Object>();
        }
        suchmaske = new AuftragsSuchmaske(this, getStartClass(), suchmaskenWerte);
        suchmaske.setAdditionalSQL(theSQL);
        suchmaske.setVisible(true);
        handleFocusation();
    }

    private void startErledigte(boolean initial) {
        TwoDatesSelection tds;
        try {
            if (initial) {
                viewButtons[1].setSelected(true);
            }
            Date vonDate = null;
            Date bisDate = null;
            // This loop reopens the date dialog until the user cancels or enters a usable range.
            // An invalid range, or two empty dates, shows an error and asks again with the last
            // values.
            while (true) {
                tds
                          = new TwoDatesSelection(this, "ZeitraumTit",
                                                  HelpDeskClient.getTranslation("ZeitraumInfo"), vonDate,
                                                  bisDate, true);
                tds.showSelection();
                if (!tds.okOption()) {
                    // Abbruch: vorherige Ansicht wieder auswaehlen
                    if (settings.getTreeStructure() != 1) {
                        viewButtons[settings.getTreeStructure()].setSelected(true);
                        handleFocusation();
                    }
                    return;
                }
                vonDate = tds.getVon();
                bisDate = tds.getBis();

                // The end date must be strictly after the start date, so equal dates are rejected
                // too.
                if (vonDate != null && bisDate != null && !bisDate.after(vonDate)) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errZeitBis_Vor"),
                                                  HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    // An end date that is not after the start date is moved back one day (1000 *
                    // 60 * 60 * 24 = 86,400,000 ms). The dialog then reopens with that value
                    // filled in, rather than the same rejected pair.
                    bisDate = new Date(bisDate.getTime() - 1000 * 60 * 60 * 24);
                    continue;
                }
                // At least one date is required. A single date gives a one-sided condition below.
                if (vonDate == null && bisDate == null) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errDatum"),
                                                  HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                settings.setTextSearchParameter(getStartClass().getSessionID().toString());
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                // Dates are written as yyyy-MM-dd JDBC escape literals {d '...'}. All three
                // branches keep Status > 299; only the date part of the condition differs.
                if (vonDate != null && bisDate != null) {
                    // Beide Angaben
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND "
                                                         + "(tblBuendel.BearbeitungsDatum Between {d '"
                                                         + df.format(vonDate) + "'} AND {d '" + df.format(bisDate)
                                                         + "'}) ");
                } else if (vonDate != null) {
                    // Von-Datum
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND "
                                                         + "tblBuendel.BearbeitungsDatum > {d '" + df.format(vonDate)
                                                         + "'} ");
                } else {
                    // Bis-Datum
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND "
                                                         + "tblBuendel.BearbeitungsDatum < {d '" + df.format(bisDate)
                                                         + "'} ");
                }

                highlightList = null;
                // Tree structure 1 matches the view button at index 1 selected above. It must be
                // set before showView reads it.
                settings.setTreeStructure(1);
                settings.setExecutionType(0);
                showView(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                handleFocusation();
                return;
            }
        } catch (Throwable er) {
            er.printStackTrace();
        }
    }

}

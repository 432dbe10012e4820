/*
 * Builds and runs the main tabbed window of the help desk client. initMainDlg picks the dialogs
 * the user may see, orders them by the saved panel configuration and adds them as tabs of a
 * ButtonTabbedPane. It also binds the keyboard shortcuts and merges add-ons into the tabs, the
 * main menu and the toolbar. Every tab switch goes through vetoableChange, where the dialog being
 * left may refuse; this keeps currentPanel on the shown dialog, which toolbar buttons and
 * shortcuts act on, gated by its action bits. Separate ticket windows are tracked under string
 * keys, the window is locked on a lost connection and unlocked on the next server answer, and new
 * tickets and steps are written through the JSON-RPC Processing proxy. The pane must exist
 * (initMainDlg) before most methods work, and initFirstDialog must set currentPanel before
 * windowActivated runs.
 */
package com.inet.helpdesk.loader;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.LockingGlassPane;
import com.inet.helpdesk.components.ButtonTabbedPane;
import com.inet.helpdesk.components.DialogImpl;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.locking.PartialLockHandler;
import com.inet.helpdesk.components.locking.PartialLockPane;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.dialogs.AddonWrapper;
import com.inet.helpdesk.dialogs.Anfrage;
import com.inet.helpdesk.dialogs.AnfragenErstellen;
import com.inet.helpdesk.dialogs.AnfragenListe;
import com.inet.helpdesk.dialogs.AnfragenListeBenutzergruppe;
import com.inet.helpdesk.dialogs.AnfragenListeSuche;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Bearbeitung;
import com.inet.helpdesk.dialogs.DefinitionAktionen;
import com.inet.helpdesk.dialogs.DefinitionAllgemein;
import com.inet.helpdesk.dialogs.DefinitionQuickticket;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.Geraetebestand;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.Userdaten;
import com.inet.helpdesk.dialogs.notification.NotificationLoader;
import com.inet.helpdesk.dialogs.subdlgs.UserSelection;
import com.inet.helpdesk.plugin.ExtensionComponentFactory;
import com.inet.helpdesk.plugin.TicketDialogHandler;
import com.inet.helpdesk.plugin.extensionpoint.MainDialogExtension;
import com.inet.helpdesk.plugin.extensionpoint.MainMenuExtension;
import com.inet.helpdesk.plugin.extensionpoint.filter.MenuExtensionGroupFilter;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.util.AddonLoader;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.I18N;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;
import inet.MainToolbarListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Registered in initalPaneActions as the vetoable listener of the main tab pane, so one instance
 * holds the state of one main window: the pane, the shown dialog, the dialog to bring to front,
 * the start ticket and the glass pane saved while the connection is lost.
 */
public class MajorTabPanelConstructor implements VetoableChangeListener
{

    public static final String MENU_ITIL_SHOW_M_OR_S = "ItilShowMorS";

    /**
     * Same string as the key that getJtapiButton gives its toolbar button, so a command can be
     * compared against this constant.
     */
    public static final String JTAPI_NEW_ORDER_COMMAND = "JTAPI";

    /**
     * Same string as the key of the single menu item in the popup of the JTAPI drop-down button
     * built by getJtapiButton.
     */
    public static final String JTAPI_SHOW_ORDER_COMMAND = "jtapi";

    /**
     * Sub-window key used by neuenAuftragErstellen. Because openWindow only shows the existing
     * window when its key is already registered, no second new-ticket window is opened under this
     * key.
     */
    public static final String NEW_TICKET_SINGLE_KEY = "NEW_TICKET_SINGLE_KEY";

    /**
     * Liste aller Aktionen die in der Auftragsliste nicht angeboten werden sollen
     */
    private int[] suppressedActions = new int[] {
        -17, -15, -14, -13, -6, -5, -2, -1, 3, 4, 5, 6};


    /**
     * Registry of separate windows by key, for example "101_" plus a ticket id, and of open
     * tickets by id; the window and ticket methods of this class delegate to it.
     */
    private TicketDialogHandler ticketReferences;

    /**
     * Null until initMainDlg runs; isInitalized reports exactly this, and most methods here use
     * the pane without a null check, so they must not run earlier.
     */
    private ButtonTabbedPane pane;

    /**
     * Semicolon-separated dialog names giving the tab order, such as "104;100;209", read from the
     * user option PanelConfig or built by getPanelConfigString when that option is missing.
     */
    private String panelConfiguration;

    /**
     * Bit mask of requested toolbar buttons: the OR of the default buttons of all main dialogs,
     * plus 256 in the telephone case. configToolBar reads the same bits when it creates the
     * buttons.
     */
    private int buttonConfig;

    private HelpDeskClient instanz;

    /**
     * The dialog whose tab is shown. initFirstDialog sets it first, afterwards only vetoableChange
     * changes it. For a Bearbeitung tab the dialog inside it is what getDisplayedDialog returns.
     */
    private HelpDeskDialog currentPanel = null;

    /**
     * Data object of the last new-ticket request; in neuerAuftrag it may be assigned from a
     * background thread.
     */
    private DataObject currentDao = null;
    
    /**
     * Main menu button at the start of the toolbar; created in getTabPanel and used afterwards by
     * initMainDlg to insert menu add-ons.
     */
    private MenuButton mainButton;

    /**
     * Source of the user selection that windowActivated requests once the first dialog is ready.
     */
    private UserDataAccess userData;

    /**
     * Free option field resolved once in the constructor from the name passed in.
     */
    private String[] optionalField;

    /**
     * Dialog to select once the window is ready. The request list is stored when a start ticket
     * exists, but the user-data dialog replaces it when the user's last name is empty, because
     * that check runs later.
     */
    private HelpDeskDialog moveToFront = null;

    /**
     * Ticket id parsed from the start parameter; the initial -1, or any value up to 0, means there
     * is no ticket to show.
     */
    private int startTicketID = -1;

    /**
     * Dialogs registered for the periodic server cycle, visited in insertion order by
     * cycleMessagesToServer and cycleMessagesFromServer.
     */
    private ArrayList<HelpDeskDialog> queue = new ArrayList<>();

    /**
     * Glass pane replaced when the connection was lost. Non-null marks the lost-connection state,
     * which cycleMessagesFromServer checks to call postReconnect.
     */
    private Component previousGlassPane = null;

    /**
     * Konstruktor des Objekts
     * 
     * @param instanz
     *            Das HauptProgrammAuffall
     */
    public MajorTabPanelConstructor(HelpDeskClient instanz, String freiFeldName)
    {
        this.instanz = instanz;
        // Because the handler is created here and not in initMainDlg, the sub-window methods below
        // do not depend on the pane.
        ticketReferences = new TicketDialogHandler(instanz);
        setFreeField(freiFeldName);
        userData = new UserDataAccess(instanz);
    }

    /**
     * Getter für die angeforderten Buttons
     * 
     * @return die die angeforderten Buttons
     */
    public int getButtonConfig()
    {
        return buttonConfig;
    }

    /**
     * Abfrage ob der aufbau der Hauptoberfläche abgeschlossen ist
     * 
     * @return
     */
    public boolean isInitalized()
    {
        // True once initMainDlg has created the pane; tabs, shortcuts and add-ons are added later
        // in that same call.
        return pane != null;
    }

    /**
     * Liefert die Toolbar der Hauptoberfläche
     * 
     * @return die Toolbar
     */
    public JToolBar getMainToolBar()
    {
        // Uses the pane directly, so it is valid only after initMainDlg.
        return pane.getToolBar();
    }
    
    public void initalPaneActions()
    {
        // Index 0 is selected before this instance is added as listener, so this first selection
        // does not pass through vetoableChange; currentPanel is set separately by initFirstDialog.
        pane.setSelectedIndex(0);

        pane.addVetoableChangeListener(this);
    }

    /**
     * Öffnet und visualisiert das Gerät
     * 
     * @param gerid
     */
    public void showDeviceDialog(int gerid)
    {
        // Key 209 names the device tab, which initMainDlg adds only when the privilege checks
        // pass; without that tab the call does nothing.
        HelpDeskDialog geraetebestand = getHDDialog("209");
        if (geraetebestand != null)
        {
            // The tab is selected before the device is shown; the cast holds because the tab under
            // key 209 is created as a Geraetebestand.
            showHDDialog("209");
            ((Geraetebestand)geraetebestand).showDevice(gerid);
        }
    }

    /**
     * Liefert das Auftragsbearbeitungsdialog des angegebenden Auftrags wenn dieses offen ist.
     * 
     * @param aufid
     * @return
     */
    public Auftragsbearbeitung getOrderDialog(int aufid)
    {
        // A ticket opened in its own window is registered under "101_" plus its id, for example
        // "101_42"; such a window is found before the embedded dialog is looked at.
        String dlgKey = "101_" + aufid;
        if (existsKey(dlgKey))
        {
            SubWindow sw = ticketReferences.getDialog(dlgKey);
            return (Auftragsbearbeitung)sw.getHelpDeskDialog();
        }
        // Otherwise the Bearbeitung tab (key 104) is asked for its order dialog, which counts only
        // while it is showing and holds the same order id; in all other cases the result is null.
        Bearbeitung bearbeitung = (Bearbeitung)getHDDialog("104");
        Auftragsbearbeitung order = (Auftragsbearbeitung)bearbeitung.getDialog(false);
        if (order.isShowing() && order.getCurrentOrderID() == aufid)
        {
            return order;
        }
        return null;
    }

    /**
     * Versucht das Auftragsbearbeitungsdialog des angegebenden Auftrags wenn dieses offen ist zu öffnen.
     * 
     * @param aufid
     * @return
     */
    public boolean tryToShowOrderDialog(int aufid)
    {
        // Brings the dialog's own window forward, or the main frame when the dialog has no window
        // reference; returns false without any effect when the order is not open.
        Auftragsbearbeitung orderDlg = getOrderDialog(aufid);
        if (orderDlg != null)
        {
            if (orderDlg.getWindowReferenz() != null)
            {
                orderDlg.getWindowReferenz().showWindow();
            }
            else
            {
                SizesAndPositionFunctions.showWindow(instanz.getFrame());
            }
            return true;
        }
        return false;
    }

    /**
     * test if a key already exists
     * 
     * @param key
     * @return
     */
    public boolean existsKey(String key)
    {
        return ticketReferences.existsKey(key);
    }

    /**
     * show the Window with the given key
     * 
     * @param key
     * @return
     */
    public boolean showWindow(String key)
    {
        return ticketReferences.showWindow(key);
    }

    /**
     * Create a independent frame with the given Panel
     * 
     * @param callerFrame
     * @param key
     * @param title frame title
     * @param hdDlg
     * @param finalOperation optional. Is called after caller and all internal Threads are finished
     *            and before open the window
     */
    public void openWindow(Frame callerFrame, String key, String title, HelpDeskDialog hdDlg, FinalOperation finalOperation)
    {
        // When the key is known and its window could be shown, the call is logged as a duplicate
        // and no new window is built, so the hdDlg passed in stays unused.
        if (key != null && showWindow(key))
        {
            HelpDeskClient.debugOut(this, "ERROR: " + key + " Dialog ist bereits Vorhanden", true);
        }
        else
        {
            // The window is registered only after showHelpDeskDialog has been called; a null key
            // opens a window that is not registered at all.
            SubWindow sw = new SubWindow(instanz, key, title);
            sw.showHelpDeskDialog(callerFrame, hdDlg, finalOperation);
            if (key != null)
            {
                ticketReferences.addDialog(key, sw);
            }
        }
    }

    /**
     * notice closing sub window
     * 
     * @param key
     */
    public void subWindowClosed(String key)
    {
        ticketReferences.subWindowClosed(key);
    }

    /**
     * Close a sub window. Also remove it from Ticket references.
     * 
     * @param key
     */
    public void forceClose(String key)
    {
        ticketReferences.forceClose(key);
    }

    /**
     * get all opened sub windows
     * 
     * @return
     */
    public HashMap<String, SubWindow> getSubWindows()
    {
        return ticketReferences.getSubWindows();
    }

    /**
     * get the count of all opened sub windows
     * 
     * @return the number of opened sub windows
     */
    public int getSubWindowCount()
    {
        // Counts the entries in the handler's map of sub windows.
        return ticketReferences.getSubWindows().size();
    }

    /**
     * add notice for which Order is It open
     * 
     * @param aufid ticket id
     * @param ticketAdditions Die zum Auftrag gehörenden Informationen
     */
    public void noticeOpen(int aufid, Auftragsbearbeitung ticketAdditions)
    {
        ticketReferences.noticeOpen(aufid, ticketAdditions);
    }

    /**
     * get additional information of a ticket which is open
     * 
     * @param aufid ticket id
     * @return
     */
    public TicketReferences getTicketReferences(int aufid)
    {
        return ticketReferences.getTicketReferences(aufid);
    }

    /**
     * remove order from openref ticket list
     * 
     * @param aufid ticket id
     * @param ticketdlg
     */
    public void removeFromOpenTickets(int aufid, HelpDeskDialog ticketdlg)
    {
        ticketReferences.removeFromOpenTickets(aufid, ticketdlg);
    }

    /**
     * get the aufID / dlg Hashtable
     * 
     * @return the reference handler
     */
    public TicketDialogHandler getTicketReferenceHandler()
    {
        return ticketReferences;
    }

    /**
     * Searchs for the name of a Optionfield
     * 
     * @param name
     * @return
     */
    public DbFieldValues getField(String[] name)
    {
        // Searches the tabs in display order and returns the first non-null field; add-on tabs are
        // skipped, and null comes back when no tab knows the name.
        for (int i = 0; i < pane.getTabCount(); i++)
        {
            HelpDeskDialog hdd = (HelpDeskDialog)pane.getComponentAt(i);
            if (!(hdd instanceof AddonWrapper))
            {
                DbFieldValues val = hdd.getField(name);
                if (val != null)
                {
                    return val;
                }
            }
        }
        return null;
    }

    /**
     * Liefert das derzeit angezeigte Dialog
     * 
     * @return
     */
    public HelpDeskDialog getDisplayedDialog()
    {
        // A Bearbeitung tab is a container, so the dialog inside it is returned instead of the tab
        // itself.
        if (currentPanel instanceof Bearbeitung)
        {
            return ((Bearbeitung)currentPanel).getDialog();
        }
        return currentPanel;
    }

    /**
     * Lässt das angezeigte Dialog offene Änderungen behandeln
     * 
     * @return
     */
    public boolean askForFinalChanges()
    {
        // Asks the shown dialog with true, unlike a tab switch which passes false; without a shown
        // dialog there is nothing to settle and the answer is true.
        HelpDeskDialog dlg = getDisplayedDialog();
        if (dlg != null)
        {
            return dlg.handleDialogChange(true);
        }
        return true;
    }

    /**
     * Erzeugt das Hauptdialog, welches anschließend vom Client visualisiert wird.
     */
    public ButtonTabbedPane initMainDlg()
    {
        // Reset first, so that a second call does not keep bits from the first one.
        buttonConfig = 0;

        // Requests the phonebook button, bit 256 in configToolBar, when the user check passes with
        // filter 0 or when the system property opt_Telefon is non-zero.
        if (instanz.isUserOfTyp(12) && instanz.getFilter() == 0
            || instanz.getSystemPropertyInt("opt_Telefon", 0) != 0)
            buttonConfig += 256;

        Vector<HelpDeskDialog> dlgs = new Vector<>();

        // Must run before the request list is built, because startTicketID decides whether that
        // list preselects a ticket and comes to the front.
        readTicketID();

        if (instanz.isUserOfTyp(8))
            dlgs.add(new Dispatch(instanz, "100"));

        // When the user check for type 8 and option 16 both pass, the Bearbeitung tab is put at
        // the head of the list; otherwise it follows the dispatch tab, if there is one.
        if (instanz.isUserOfTyp(4) || instanz.hasPrivilege(1572864))
        {
            Bearbeitung bearbeitung = new Bearbeitung(instanz, "104");
            if (instanz.isUserOfTyp(8) && instanz.isOptionSet(16))
            {
                dlgs.insertElementAt(bearbeitung, 0);
            }
            else
            {
                dlgs.add(bearbeitung);
            }
        }

        // Request dialogs: the new-request form, the request list (moved to the head when option 1
        // is set) and the user-data dialog, which is given the same Anfrage instance.
        if (instanz.getUserTyp() < 4 && !instanz.hasPrivilege(1048576))
        {
            Anfrage anfrage = new Anfrage(instanz, "1");
            anfrage.setInTab(true);
            dlgs.add(anfrage);
            AnfragenListe hdd = new AnfragenListe(instanz, "2", true);
            hdd.setInTab(true);
            if (instanz.isOptionSet(1))
            {
                dlgs.insertElementAt(hdd, 0);
            }
            else
            {
                dlgs.add(hdd);
            }
            // A start ticket makes the request list preselect it and become the dialog to bring to
            // front.
            if (startTicketID > 0)
            {
                hdd.setToSelect(startTicketID);
                moveToFront = hdd;
            }
            // An empty or blank last name makes the user-data dialog the one to bring to front,
            // replacing the request list chosen just above; otherwise it is added as a plain tab.
            if (instanz.getInstanceProperty("Nachname", "").trim().length() == 0)
            {
                moveToFront = new Userdaten(instanz, "171", anfrage);
                dlgs.add(moveToFront);
            }
            else
            {
                dlgs.add(new Userdaten(instanz, "171", anfrage));
            }
        }
        if (instanz.isUserOfTyp(2) && !instanz.hasPrivilege(1572864))
        {
            AnfragenListe hdd = new AnfragenListeBenutzergruppe(instanz, "10");
            hdd.setInTab(true);
            dlgs.add(hdd);
        }

        // The device tab needs hasPrivilege(4), and when hasPrivilege(256) is also true, a
        // DeviceCount above 0 from the server.
        if (instanz.hasPrivilege(4)
            && (!instanz.hasPrivilege(256) || instanz.getIntFromStatement("DeviceCount") > 0))
        {
            dlgs.add(new Geraetebestand(instanz, "209"));
        }
        // Dialogs that plugins register for MainDialogExtension are appended after the built-in
        // ones.
        if (instanz.hasPrivilege(16))
        {
            List<HelpDeskDialog> reportDialogInstances = instanz.createLazyComponentFactory().<HelpDeskDialog> createInstances(
                                                                                                                                MainDialogExtension.class,
                                                                                                                                HelpDeskDialog.class);
            dlgs.addAll(reportDialogInstances);
        }

        // Taken before the ordering loop removes entries, so every tab title is shortened using
        // the full number of dialogs.
        int anzahl = dlgs.size();
        panelConfiguration = instanz.getUserOption("PanelConfig");
        // ORs in the default buttons of every dialog; for example dialogs asking for 1 and 2, with
        // 256 already set, give 259.
        for (int i = 0; i < dlgs.size(); i++)
        {
            buttonConfig = dlgs.elementAt(i).getDefaultButtons() | buttonConfig;
        }

        // Erzeugt das Haupt Button Tab
        pane = getTabPanel(buttonConfig);
        // alle Buttons zunächst deaktivieren
        setButtonState(0);

        // Without a saved order the configuration string is built from the pane at this point, and
        // the loop further down adds all dialogs in construction order.
        if (panelConfiguration == null)
        {
            panelConfiguration = getPanelConfigString();
        }
        else
        {
            // Saved names are placed first, in their saved order: "104;100" with dialogs 100, 104
            // and 209 gives the tabs 104, 100, 209. Names that match no dialog, or repeat one
            // already placed, are skipped, and dialogs missing from the string follow later.
            for (StringTokenizer st = new StringTokenizer(panelConfiguration, ";"); st.hasMoreTokens();)
            {
                String token = st.nextToken();
                for (int i = 0; i < dlgs.size(); i++)
                {
                    if (token.equals(dlgs.elementAt(i).getName()))
                    {
                        // Removing the match keeps the loop below from adding it a second time;
                        // the break ends the scan since the list has just shifted under the index.
                        addHdDialog(pane, dlgs.remove(i), anzahl);
                        break;
                    }
                }
            }
        }

        // Adds every dialog the saved order did not name, in the order they were built.
        for (int i = 0; i < dlgs.size(); i++)
        {
            addHdDialog(pane, dlgs.get(i), anzahl);
        }

        //PERSONALITY Drag&Drop
          pane.setTabMoveImage(ResourceCache.getResourceImage("movefolder_16.gif").getImage());

        ActionMap paneActionMap = pane.getActionMap();
        // F1 shows help for the tab under the mouse pointer when the pointer is over a tab, and
        // for the shown dialog otherwise.
        paneActionMap.put("hilfe", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                Point mousePosition = null;
                if (pane != null)
                    mousePosition = pane.getMousePosition();
                Component selectedComponent = null;
                if (mousePosition != null)
                {
                    int tabindex = pane.indexAtLocation(mousePosition.x, mousePosition.y);
                    if (tabindex >= 0)
                        selectedComponent = pane.getComponentAt(tabindex);
                }
                if (selectedComponent != null && selectedComponent instanceof HelpDeskDialog)
                {
                    HelpDeskDialog selectedHD = (HelpDeskDialog)selectedComponent;
                    selectedHD.help();
                }
                else if (currentPanel != null)
                {
                    currentPanel.help();
                }
            }
        });
        paneActionMap.put("expand", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each of these actions checks the same possible-action bit of the shown dialog as
                // its toolbar button: expand 0x10, collapse 0x20, print 8, new 1, save 2 and
                // finish 0x200.
                if ((currentPanel.getPossibleActions() & 0x10) > 0)
                    currentPanel.expand();
            }
        });

        paneActionMap.put("collapse", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if ((currentPanel.getPossibleActions() & 0x20) > 0)
                    currentPanel.collapse();
            }
        });

        paneActionMap.put("print", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if ((currentPanel.getPossibleActions() & 8) > 0)
                    currentPanel.print();
            }
        });

        paneActionMap.put("new", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (((currentPanel.getPossibleActions() & 1) > 0))
                    currentPanel.neu();
            }
        });

        paneActionMap.put("save", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // An event whose modifiers are exactly the menu shortcut mask, as the Ctrl/Cmd+S
                // binding below delivers, goes to saveKeyComboPressed without the bit check; any
                // other event saves only when bit 2 is set.
                if (e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
                {
                    currentPanel.saveKeyComboPressed();
                }
                else if ((currentPanel.getPossibleActions() & 2) > 0)
                {
                    currentPanel.save();
                }
            }
        });

        paneActionMap.put("finish", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if ((currentPanel.getPossibleActions() & 0x200) > 0)
                {
                    // With Shift added to the shortcut the finish call gets true, with the plain
                    // shortcut it gets false.
                    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + ActionEvent.SHIFT_MASK;
                    currentPanel.finish((e.getModifiers() == mask ? true : false));
                }
            }
        });
        
        paneActionMap.put("toggletoolbar", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Unlike the actions above, no possible-action bit is checked before toggling the
                // toolbar.
                currentPanel.toggleToolbar();
            }
        });

        paneActionMap.put("nexttab", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Wraps around: with 5 tabs, index 4 goes to (4 + 1) % 5 = 0.
                pane.setSelectedIndex(((pane.getSelectedIndex() + 1) % pane.getTabCount()));
            }
        });

        paneActionMap.put("prevtab", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Adding the tab count before subtracting keeps the value non-negative: with 5
                // tabs, index 0 gives (0 + 5 - 1) % 5 = 4.
                pane.setSelectedIndex(((pane.getSelectedIndex() + pane.getTabCount() - 1) % pane.getTabCount()));
            }
        });
        
        paneActionMap.put("selfdebug", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                selfDebug();
            }
        });
        // Bound for the whole focused window, so the shortcuts work whichever child component
        // holds the focus.
        InputMap paneInputMap = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "hilfe");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "selfdebug");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "expand");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "collapse");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "print");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "new");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "save");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "finish");
        // The Shift variant of the finish shortcut is bound only when option 8388608 is not set;
        // the finish action itself still decides by the modifiers it receives.
        if (!instanz.isOptionSet(8388608)) paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                         Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + ActionEvent.SHIFT_MASK),
                         "finish");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "toggletoolbar");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                                                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "nexttab");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                         "prevtab");

        // Add-ons are routed by type: 4 becomes a tab wrapped in an AddonWrapper, 1 goes into the
        // main menu, 2 and 3 go to the toolbar, and any other type is not added anywhere.
        Vector<AddonLoader> addons = AddonLoader.getAddonsForDlg(null, instanz);
        if (addons != null)
        {
            for (int i = 0; i < addons.size(); i++)
            {
                // Each add-on has its own try, so a failing one is logged and the rest are still
                // added.
                try
                {
                    AddonLoader addon = addons.elementAt(i);
                    if (addon.getAddonTyp() == 4)
                    {
                        AddonWrapper wrap = new AddonWrapper(instanz, addon.getDisplayComponent(), this);
                        addon.setAddon(wrap);
                        addon.addToTabbedPane(pane);
                    }
                    else if (addon.getAddonTyp() != 2
                             && addon.getAddonTyp() != 3)
                    {
                        if (addon.getAddonTyp() == 1)
                        {
                            // A position at or beyond the menu's size is placed before the last
                            // two entries, which getMainPopup fills with the info and exit items.
                            if (addon.getPosition() >= mainButton.getMenuSize())
                            {// wenn die Postion außerhalb des menuierseich
                            // liegt
                                MenuButtonPopup mainpopup = mainButton.getPopup();
                                boolean wasSuccessful = false;
                                if (mainpopup != null)
                                {
                                    Component component = mainpopup.getComponent();
                                    if (component instanceof JComponent)
                                    {
                                        JComponent jcmp = (JComponent)component;
                                        // -2 damit wir vor den letzten beiden
                                        // MenuItems (Info und Beenden) sind
                                        int newPosition = jcmp.getComponentCount() - 2;
                                        // A negative index means the popup holds fewer than two
                                        // components, so this path does not insert and the add-on
                                        // is appended further down.
                                        if (newPosition >= 0)
                                        {
                                            mainButton.insertAbstractButton((AbstractButton)addon.getDisplayComponent(),
                                                                            newPosition);
                                            wasSuccessful = true;
                                        }
                                    }
                                }
                                // Reached when there is no popup, its component is no JComponent
                                // or the index was negative.
                                if (!wasSuccessful) // wenn jetzt immer noch
                            // nicht
                                {// hinzugefügt, dann am
                                    // Ende
                                    mainButton.addAbstractButton((AbstractButton)addon.getDisplayComponent());
                                }
                            }
                            else
                            {
                                // Positions inside the menu are used as given.
                                mainButton.insertAbstractButton((AbstractButton)addon.getDisplayComponent(),
                                                                addon.getPosition());
                            }
                        }
                    }
                    else
                    {
                        addon.addToToolBar(pane.getToolBar());
                    }
                }
				catch(Exception ex)
				{
                    HelpDeskClient.stacktraceOut(ex, "Addons", instanz);
                }
            }
        }
        // Closing gap after all buttons and toolbar add-ons.
        pane.getToolBar().addSeparator(new Dimension(30, 1));
        return pane;
    }

    /**
     * Die ButtonTabbedPane
     * 
     * @return
     */
    public ButtonTabbedPane getTabPanel(int requestedButtons)
    {
        // The pane shows the client logo; its toolbar gets the main menu button between two
        // separators ahead of the action buttons.
        ButtonTabbedPane btp = new ButtonTabbedPane(instanz.getLogo());

        btp.setName("ButtonTabbedPane");
        // One MainToolbarListener serves the main menu and the toolbar buttons, and configToolBar
        // also hands it the config popup.
        MainToolbarListener mtl = new MainToolbarListener(null, instanz, null);
        mainButton = getMainPopup(mtl, true);
        // For these user types F1 opens the help topic of the main button while that button has
        // the focus; this WHEN_FOCUSED binding is separate from the window-wide F1 of initMainDlg.
        if (instanz.isUserOfTyp(4) || instanz.isUserOfTyp(8))
        {
        	// for easy help functions
            ActionMap paneActionMap = mainButton.getActionMap();
            paneActionMap.put("knubbelhilfe", new AbstractAction()
            {
                private static final long serialVersionUID = 1L;
    
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    instanz.showHelp("optionsbutton", mainButton);
                }
            });
            InputMap paneInputMap = mainButton.getInputMap(JComponent.WHEN_FOCUSED);
            paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "knubbelhilfe");
        }

        JToolBar tb = btp.getToolBar();
        tb.setRollover(true);
         tb.addSeparator(new Dimension(8, 1));
        tb.add(mainButton);
         tb.addSeparator(new Dimension(25, 1));

        configToolBar(requestedButtons, tb, mtl, mtl);
        return btp;
    }

    /**
     * Diese Methode erzeugt das Popup für den Optionsbutton.
     * 
     * @param ac ActionListener um die Buttons mit Funktion zu belegen.
     * @param mainDlg Ist er für die Hauptdiaglog oder den dazugehörigen Tray
     * @return Ein Popup EventListener Object für den Optionsbutton
     */
    public MenuButton getMainPopup(ActionListener ac, boolean mainDlg)
    {
        // The menu is built in sections split by separators: settings, users, templates, requests
        // and logs, then the rest; plugin items of a group follow the built-in items of its
        // section.
        int userTyp = instanz.getUserTyp();
        MenuButton mb = HelpDeskClient.getRollOverMenuButton("options_main_menu.png", null, 0);
        mb.setName("KnubbelMenuButton");
        // User types above 3 get the MainTooltip text in the tooltip, all others MainTtUser.
        if (userTyp > 3)
            mb.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation("Button") + " &quot;i-net HelpDesk&quot;</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation("MainTooltip")+ "</p></html>");
        else
            mb.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation("Button") + " &quot;i-net HelpDesk&quot;</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation("MainTtUser") + "</p></html>");
        if (instanz.hasPrivilege(1))
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem("options_16.gif", "OptionenCommand", ac));
        }

        // PERSONALITY - Menüs
        if (userTyp > 3)
            mb.addMenuItem(HelpDeskClient.getMenuItem("textbaustein_16.png", "150", ac));
        if (instanz.hasPrivilege(2048))
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("itil_16.gif"), instanz.getInstanceProperty("xSetx30"), "ITIL_Def_MASTER", ac));
            mb.addMenuItem(HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("itil_16.gif"), instanz.getInstanceProperty("xSetx31"), "ITIL_Def_SLAVE",  ac));
        }
        addPluginMenuItems(mb, "GROUP_SETTINGS");
        mb.addSeparator();

        if (instanz.hasPrivilege(8))
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem("user_options_16.gif", "UserAndGroupManager", ac));
            mb.addMenuItem(HelpDeskClient.getMenuItem("benutzergr_16.png", "151", ac));
            mb.addMenuItem(HelpDeskClient.getMenuItem("benutzerconf_16.png", "152", ac));
            mb.addMenuItem(HelpDeskClient.getMenuItem("resources_16.gif", "207", ac));
        }
        addPluginMenuItems(mb, "GROUP_USER");
        mb.addSeparator();
        if (instanz.hasPrivilege(262144))
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem("workflow_16.png", "153", ac));

            mb.addMenuItem(HelpDeskClient.getMenuItem("quickticket_16.png", "155", ac));
			mb.addMenuItem(HelpDeskClient.getMenuItem("serienaufgabe_16.png", "157", ac));
        }
        addPluginMenuItems(mb, "GROUP_TEMPLATE");
        mb.addSeparator();

        if (userTyp > 3)
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("neu_16.png"), HelpDeskClient.getTranslation("Anfrage_Menu"), "1", ac));
            mb.addMenuItem(HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("liste_16.png"), HelpDeskClient.getTranslation("AnfragenlisteMenu"), "2", ac));
        }
        if (instanz.isUserOfTyp(2) && instanz.hasPrivilege(1572864))
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("liste_16.png"), instanz.getInstanceProperty("xSetx102"), "10", ac));
        }
        if (instanz.hasPrivilege(1))
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem("protokoll_16.png", "ProtoC", ac));
        }
        addPluginMenuItems(mb, "GROUP_INQUIRY_AND_LOGS");
        mb.addSeparator();

        // Plugin items for a null group come before the closing entries.
        addPluginMenuItems(mb, null);
        if (userTyp > 3)
        {
            mb.addMenuItem(HelpDeskClient.getMenuItem("tray.gif", "Configuration", ac));
        }

        if (instanz.hasPrivilege(2)) {
            mb.addMenuItem(HelpDeskClient.getMenuItem("knowledgebase_16.png", "KnowledgeBase", ac));
        }

        // Info and exit are the last two entries; initMainDlg counts two back from the end to
        // insert menu add-ons before them.
        mb.addMenuItem(HelpDeskClient.getMenuItem("info_16.png", "170", ac));
        mb.addMenuItem(HelpDeskClient.getMenuItem("close.png", "Exit", ac));

        return mb;
    }

    protected void addPluginMenuItems(MenuButton mb, String group)
    {
        // Creates lazy menu items for MainMenuExtension filtered by the group and appends them in
        // the order the factory returns them.
        ExtensionComponentFactory factory = instanz.createLazyComponentFactory();
        List<JMenuItem> menuItems = factory.<JMenuItem> createLazyMenuItems(MainMenuExtension.class, new MenuExtensionGroupFilter(group));
        for (JMenuItem menuItem : menuItems)
        {
            mb.addMenuItem(menuItem);
        }
    }

    /**
     * Schaltet das Anzuzeigende Dialog ein
     * 
     * @param key
     * @return
     */
    public HelpDeskDialog showHDDialog(String key)
    {
        // Finds the tab by dialog name, such as "100" or "104", selects it unless it is already
        // selected and returns its dialog; returns null when no tab has the name. The selection
        // passes through vetoableChange.
        for (int i = 0; i < pane.getTabCount(); i++)
        {
            HelpDeskDialog hdd = (HelpDeskDialog)pane.getComponentAt(i);
            if (key.equals(hdd.getName()))
            {
                if (pane.getSelectedIndex() != i)
                {
                    pane.setSelectedIndex(i);
                }
                return hdd;
            }
        }
        return null;
    }

    /**
     * Gibt die Klasse zum name zurück
     * 
     * @param name
     * @return
     */
    public HelpDeskDialog getHDDialog(String name)
    {
        // Linear search over the tabs by name, without changing the selection.
        for (int i = 0; i < pane.getTabCount(); i++)
        {
            HelpDeskDialog hdd = (HelpDeskDialog)pane.getComponentAt(i);
            if (name.equals(hdd.getName()))
                return hdd;
        }
        return null;
    }

    public void showItilOrders(int masterID)
    {
        // Expects the Bearbeitung tab to exist; it is selected before the ITIL orders of the
        // master id are shown.
        Bearbeitung bearb = (Bearbeitung)showHDDialog("104");
        bearb.showItilOrders(masterID);
    }

    /**
     * New Order Requested
     * 
     * @param resource a resoucte id if > 0 size&submit dialog
     */
    public void newOrderRequested(int resource)
    {
        // currentPanel is checked instead of the returned dialog because vetoableChange sets it
        // only when the switch is accepted. A resource of 0 or below is passed on as 0.
        showHDDialog("100");
        if (currentPanel instanceof Dispatch)
        {
            ((Dispatch)currentPanel).neu(resource > 0 ? resource : 0);
        }
    }

    /**
     * Fügt ein Hilfs Dialog zur JTabbedPane
     * 
     * @param tp JTabbedPane, wo das dialog hineingehört.
     * @param pan HelpDeskDialog, welches hineingefügt weden soll.
     * @param dlgCount Anzahl der Dialogs in der tp
     */
    private void addHdDialog(JTabbedPane tp, HelpDeskDialog pan, int dlgCount)
    {
        // Tab titles share a budget of 120 characters: with 6 dialogs each title may be 20 long,
        // and a longer one is cut to its first 17 characters plus "...".
        int average = 120 / dlgCount;
        // The readable name serves both as instance-property key and as fallback title.
        String tabTitle = instanz.getInstanceProperty(pan.getReadableName(), pan.getReadableName());
        String name = pan.getName();
        String tooltip = null;
        String tooltipText = null;
        // Names shorter than 4 characters, like "104", take their tooltip from the translation key
        // name plus "Toolt"; longer names use the dialog's own tooltip when it is not empty.
        // Without a tooltip text the tab gets none.
        if (name.length() < 4)
        {
            tooltipText = HelpDeskClient.getTranslation(name + "Toolt");
        }
        else if (pan.getToolTipText() != null && !pan.getToolTipText().isEmpty())
        {
            tooltipText = pan.getToolTipText();
        }
        if (tooltipText != null)
        {
            tooltip = "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + tabTitle + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + tooltipText + "</p></html>";
        }
        if (tabTitle.length() > average)
            tabTitle = tabTitle.substring(0, average - 3) + "...";
        tp.addTab(tabTitle, pan.getIcon(), pan, tooltip);
    }

    /**
     * Die Panekonfiguration als String
     * 
     * @return
     */
    public String getPanelConfigString()
    {
        // Produces the format initMainDlg parses, for example "104;100;209", with no trailing
        // semicolon.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < pane.getTabCount(); i++)
        {
            buf.append(pane.getComponentAt(i).getName());
            if (i < pane.getTabCount() - 1)
                buf.append(';');
        }
        return buf.toString();
    }

    /**
     * ConfigToolBar
     * 
     * @param requestedButtons
     * @param tb
     * @param ac
     */
    public static void configToolBar(int requestedButtons, JToolBar tb, ActionListener ac, MainToolbarListener mtl)
    {
        AbstractButton toolBarImageButton = null;
        // Each set bit adds one button, in this fixed order and not in bit order: new 1, save 2,
        // finish 0x200, delete 4, print 8, expand 0x10, collapse 0x20, search 0x80, phonebook
        // 0x100, help 0x40. For example 0x203 yields new, save and finish.
        if ((requestedButtons & 1) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("new_16.gif", "Neu", 3, ac);
            // The tooltip names the platform's shortcut key, matching the bindings set in
            // initMainDlg.
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (" + I18N.getShortcutLabel() + "+N)");
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 2) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("save_16.gif", "Speichern", 3, ac);
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (" + I18N.getShortcutLabel() + "+S)");
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 0x200) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("ticket_close_16.gif", "AuftragEnde", 3, ac);
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (" + I18N.getShortcutLabel() + "+E)");
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 4) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("delete_16.gif", "Löschen", 3, ac);
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 8) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("print_preview_16.gif", "Drucken", 3, ac);
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (" + I18N.getShortcutLabel() + "+P)");
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 0x10) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("expand_16.gif", "Expand", 3, ac);
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (" + I18N.getShortcutLabel() + "+1)");
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 0x20) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("collapse_16.gif", "Collapse", 3, ac);
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (" + I18N.getShortcutLabel() + "+2)");
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 0x80) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("search_16.gif", "Suchen", 3, ac);
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 0x100) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("phonebook_16.gif", "5", 3, ac);
            addToToolbar(tb, toolBarImageButton);
        }
        if ((requestedButtons & 0x40) != 0)
        {
            toolBarImageButton = HelpDeskClient.getToolBarImageButton("help_16.gif", "Hilfe", 3, ac);
            toolBarImageButton.setToolTipText(toolBarImageButton.getToolTipText() + " (F1)");
            addToToolbar(tb, toolBarImageButton);
        }

        // Bit 0x400 adds a separator, a separator image label and the config menu button.
        if ((requestedButtons & 0x400) != 0)
        {
            tb.addSeparator();
            JLabel lab = new JLabel(ResourceCache.getResourceImage("separator.gif"));
            lab.setFocusable(false);
            tb.add(lab);
            tb.addSeparator();
            MenuButton menuConfigButton = new MenuButton(ResourceCache.getResourceImage("toolbar_dropper_16.gif"), null, false);
            menuConfigButton.setToolTipText(HelpDeskClient.getTranslation("ConfigBtn"));
            // Modifier 1024 is the bit setButtonState tests when it enables or disables this menu
            // button.
            menuConfigButton.setModifier(1024);
            menuConfigButton.setName("ConfigMenuButton");
            MenuButtonPopup configMenuPopup = menuConfigButton.getPopup();
            // The listener receives the config popup here, which is why this method takes the
            // MainToolbarListener besides the ActionListener.
            mtl.setPopup(configMenuPopup);
            menuConfigButton.setEnabled(true);
            addToToolbar(tb, menuConfigButton);
        }
    }

    public static void addToToolbar(JToolBar tb, AbstractButton but)
    {
        // JButtons are marked default-capable, so they may become the root pane's default button.
        tb.add(but);
        if (but instanceof JButton)
        {
            ((JButton)but).setDefaultCapable(true);
        }
    }

    /**
     * Eine Aktion soll von einem Button aus durchgeführt werden
     */
    public void executeButtonAction(int command, String actionCommand, int modifiers)
    {
        // Forwards a toolbar action to the shown dialog; currentPanel must already be set.
        currentPanel.buttonAction(command, actionCommand, modifiers);
    }

    /** Action in dem Dispatch changed */
    public void actionsChanged()
    {
        // Resets the client's stored available actions to null when any are stored.
        if (instanz.availableActions() != null)
            instanz.setAvailableActions(null);
    }

    public String getPanelConfiguration()
    {
        return panelConfiguration;
    }

    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
    {
        boolean changes = true;
        HelpDeskDialog newdlg = (HelpDeskDialog)evt.getNewValue();
        // Selecting the dialog that is already current changes nothing and sends no dialog
        // actions.
        if (currentPanel == newdlg)
            return;

        if (currentPanel != null)
        {
            // The leaving dialog decides with handleDialogChange(false); a false answer throws the
            // veto before any state changes, so currentPanel stays the old dialog.
            changes = currentPanel.handleDialogChange(false);
            if (!changes)
            {
                throw new PropertyVetoException("Nein", evt);
            }
            // dialogAction 1 goes to the old dialog before dialogAction 0 goes to the new one, the
            // same pair that windowIconified and windowDeiconified send.
            currentPanel.dialogAction(1, null);
        }

        currentPanel = newdlg;
        currentPanel.dialogAction(0, null);
    }

    /** Die Buttonfür das Tab einstellen */
    public void setButtonState(int enabled)
    {
        // Starts at toolbar index 3, past the leading separators and main menu button of
        // getTabPanel; setButtonState(0) thus turns off the action buttons and the config button.
        setButtonState(3, enabled, pane.getToolBar());
    }

    /**
     * Schaltet die Buttons auf enabled/disabled
     * 
     * @param start
     * @param enabled
     */
    public static void setButtonState(int start, int enabled, JToolBar tb)
    {
        // MenuButtons follow their modifier, where -1 leaves them untouched; other buttons follow
        // the bit getCommandTyp gives their action command. With enabled 3, new and save turn on
        // and print, delete and the rest turn off; the phonebook button (256) and buttons with
        // unknown commands (0) keep their state.
        for (int i = start; i < tb.getComponentCount(); i++)
        {
            Component comp = tb.getComponentAtIndex(i);
            if (comp instanceof MenuButton)
            {
                int typ = ((MenuButton)comp).getModifier();
                if (typ != -1)
                    comp.setEnabled((enabled & typ) > 0);
            }
            else if (comp instanceof AbstractButton)
            {
                AbstractButton but = (AbstractButton)comp;
                String str = but.getActionCommand();
                int typ = getCommandTyp(str);
                // setEnabled is called only when the state actually differs.
                if (typ != 256 && typ > 0
                    && but.isEnabled() != (enabled & typ) > 0)
                {
                    but.setEnabled((enabled & typ) > 0);
                }
            }
        }
    }

    /** Liefert den Command Typ vom Key */
    public static int getCommandTyp(String command)
    {
        // The bits equal the requestedButtons bits that configToolBar uses for the same keys; any
        // other command gives 0.
        if ("Neu".equals(command))
            return 1;
        if ("Speichern".equals(command))
            return 2;
        if ("Löschen".equals(command))
            return 4;
        if ("Drucken".equals(command))
            return 8;
        if ("Expand".equals(command))
            return 16;
        if ("Collapse".equals(command))
            return 32;
        if ("Hilfe".equals(command))
            return 64;
        if ("Suchen".equals(command))
            return 128;
        if ("5".equals(command))
            return 256;
        if ("AuftragEnde".equals(command))
            return 512;
        return 0;
    }

    /**
     * Schaltet das Icom um.
     * 
     * @param key
     * @param icon
     */
    public void changeIcon(String key, Icon icon)
    {
        // Every tab with that name gets the icon, not just the first.
        for (int i = 0; i < pane.getTabCount(); i++)
        {
            if (key.equals(pane.getComponentAt(i).getName()))
            {
                pane.setIconAt(i, icon);
            }
        }
    }

    private void postChanges(String key, final int[] ids)
    {
        // Without a tab for the key there is nothing to update.
        HelpDeskDialog hdDlg = getHDDialog(key);
        if (hdDlg != null)
        {
            hdDlg.realiseChanges(ids);
        }
    }

    /** Aktualisiert Änderungen des Bestand */
    public void realiseOrderChange(final int[] ids)
    {
        // ids[1] picks the target: below 100 the dispatch tab updates itself, for type 8 users
        // only; 100 and above start a refresh cycle on another thread while the Bearbeitung tab is
        // showing. For example 50 updates the dispatch and 103 refreshes.
        if (ids[1] < 100 && instanz.isUserOfTyp(8))
        {
            postChanges("100", ids); // Beauftragte
        }
        else if (ids[1] > 99)
        {
            HelpDeskDialog hdDlg = getHDDialog("104"); // Bearbeiter Dialog
            if (hdDlg != null && ((Bearbeitung)hdDlg).isShowing())
            {
                instanz.startThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        instanz.forceRefreshCycle();
                    }
                });
            }
        }
    }

    /** Liest die TicketID aus dem Aufrufparameter */
    private void readTicketID()
    {
        // Keeps only the digits 0 to 9 (char codes 48 to 57), so "#4711" becomes 4711. With no
        // digits, or more than an int holds, the parse fails, the exception is printed and
        // startTicketID stays -1.
        String idString = instanz.getParameter(4);
        if (idString != null && idString.length() > 0)
        {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < idString.length(); i++)
            {
                char ch = idString.charAt(i);
                if (ch >= 48 && ch <= 57)
                    buf.append(ch);
            }
            try
            {
                startTicketID = Integer.parseInt(buf.toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /** Wird vom Window aufgerufen, wenn das Fenster angezeigt wird. */
    public void windowActivated()
    {
        // to show the main dialog when server communication finished
        if (!currentPanel.isInitialized())
        {
            // Runs only while the current dialog is not initialised, so later activations do
            // nothing; the work itself is deferred to the event queue.
            HelpDeskClient.debugOut(this, "request init of first Dialog", true);
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // Once the first dialog and its threads are done, the time process starts, the
                    // main panel is shown and currentPanel.correct() runs.
                    FinalOperation after = new FinalOperation()
                    {
                        @Override
                        public void everythingDone()
                        {
                            instanz.initTimeProces();
                            instanz.showMainPanel();
                            currentPanel.correct();
                        }
                    };
                    // The steps after this call come next in the same event: notifications, the
                    // start ticket, the licence notice for the checked user types, the dialog to
                    // bring to front and the user selection.
                    currentPanel.dialogAction(0, after);
                    HelpDeskClient.debugOut(this, "first Dialog is ready", true);

                    // show the notifications once the first dialog is ready
                    new NotificationLoader(instanz);
                    // zeigt Auftrag, wenn es in den Parametern gesetzt wurde
                    try
                    {
                        // Failures opening the start ticket are logged, so the steps after it
                        // still run.
                        if (startTicketID > 0)
                        {
                            showTicket(startTicketID);
                        }
                    }
                    catch(Exception ex)
                    {
                        HelpDeskClient.stacktraceOut(ex, "Parameter  ticketid", instanz);
                    }
                    if (LicenceInfo.getInstance().gotLicenceProblem() && instanz.isUserOfTyp(12))
                    {
                        // Show Licence information
                        UserDataUtilities.showLicenceError(instanz, LicenceInfo.getInstance());
                    }
                    // Selecting the front dialog passes through vetoableChange like any other tab
                    // switch.
                    if (moveToFront != null)
                    {
                        pane.setSelectedComponent(moveToFront);
                    }
                    getUserSelection();
                }
            });
        }
    }

    /**
     * Opens the ticket by ID. Checks the priviligiouse and redirect. If the Dispatch not initialized
     * my be the method open the Dispatch
     * 
     * @param ticketId
     * @throws SQLException
     */
    public void showTicket(final int ticketId) throws SQLException
    {
    	new Throwable("SHOW: "+ticketId).printStackTrace();
        // Group ids of the user, from the comma-separated instance property UsrBgrIDs, used for
        // tickets owned by a group member.
        int[] bgrIds = UtilFunctions.konvertKommaSeperatedStringToIntArray(instanz.getInstanceProperty("UsrBgrIDs"));

        // Index 0 is compared as the status, index 1 is checked for resource membership and index
        // 2 against the session user's id.
        int[] status_resource_owner = instanz.getBundleStatus(ticketId);
        boolean ticketAccess = instanz.hasPrivilege(524288);
        // Users with privilege 524288 or a matching user type take the processing paths; without
        // the privilege, membership in the ticket's resource decides access.
        if (ticketAccess || instanz.isUserOfTyp(524300))
        { // processe tickets
            if (!ticketAccess)
                ticketAccess = instanz.isRessourceMember(status_resource_owner[1]) != -1;
            if (status_resource_owner[0] >= 100 && ticketAccess)
            { // normal ticket
                // Status 100 or 101 is set to 103 before the ticket window opens.
                if (status_resource_owner[0] == 100 || status_resource_owner[0] == 101)
                    instanz.setBuendelStatus(ticketId, 103, 0, 0);

                final String orderKey = "101_" + ticketId;
                // An open window under "101_" plus the id is just brought forward.
                if (!showWindow(orderKey))
                {
                    final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung(null, instanz, "101");
                    // When the window is ready, the order list of a current Bearbeitung tab is
                    // linked to the panel and asked to select the ticket, and then the ticket is
                    // loaded.
                    FinalOperation internalAfter = new FinalOperation()
                    {
                        @Override
                        public void everythingDone()
                        {
                            if (currentPanel instanceof Bearbeitung)
                            {
                                AuftragsListe list = (AuftragsListe)((Bearbeitung)currentPanel).getDialog(true);
                                auftragsPanel.setListDlg(list);
                                list.tryToSelectOrder(ticketId);
                            }
                            auftragsPanel.loadTicket(ticketId, true);
                        }
                    };
                    openWindow(null, orderKey, "#" + ticketId, auftragsPanel, internalAfter);
                }
            }
            else if (status_resource_owner[0] < 100 && instanz.isUserOfTyp(8))
            { // ticket not other else
                // The dispatch tab is selected and the ticket chosen on the next TREE_LOADED
                // event; the listener removes itself first, so it acts once.
                final Dispatch disp = (Dispatch)showHDDialog("100");
                PropertyChangeListener list = new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if ("TREE_LOADED".equals(evt.getPropertyName()))
                        {
                            disp.removePropertyChangeListener(this);
                            disp.selectTicket(ticketId);
                        }
                    }
                };
                disp.addPropertyChangeListener(list);
            }
            else if (status_resource_owner[2] == instanz.getSessionOwner().getUsrId())
            {
                // The user's own ticket opens in a separate dialog with a request list that
                // preselects it.
                AnfragenListe anfList = new AnfragenListe(instanz, "2", true);
                anfList.setToSelect(ticketId);
                new DialogImpl(instanz.getFrame(), HelpDeskClient.getCombinedTranslation("AnfragenDesB", instanz.getUserDisplayName()), anfList);
            }
            else if (instanz.isUserOfTyp(2) && UtilFunctions.isOnPosition(status_resource_owner[2], bgrIds) > -1)
            {
                //PERSONALITY
                new DialogImpl(instanz.getFrame(), instanz.getInstanceProperty("xSetx102"), new AnfragenListeBenutzergruppe(instanz, "10"));
            }
            else
            {
                // Reached when no branch above applies.
                JOptionPane.showMessageDialog(instanz, HelpDeskClient.getCombinedTranslation("msgZugriff", String.valueOf(ticketId)), "Information", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else if (status_resource_owner[2] != instanz.getSessionOwner().getUsrId()
            && (!instanz.isUserOfTyp(2) || UtilFunctions.isOnPosition(status_resource_owner[2], bgrIds) <= -1))
        { // no access to a foreign ticket
            // Other users get the no-access message only for foreign tickets outside their groups;
            // their own or group tickets lead to no action in this branch.
            JOptionPane.showMessageDialog(instanz, HelpDeskClient.getCombinedTranslation("msgZugriff", String.valueOf(ticketId)), "Information", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Wird vom Window aufgerufen, wenn das Fenster wieder hergestellt wird. */
    public void windowDeiconified()
    {
        ((HelpDeskDialog)pane.getSelectedComponent()).dialogAction(0, null);
    }

    /** Wird vom Window aufgerufen, wenn das Fenster ausgeblendet wird. */
    public void windowIconified()
    {
        ((HelpDeskDialog)pane.getSelectedComponent()).dialogAction(1, null);
    }

    /**
     * Must run before windowActivated, which reads currentPanel; when a dialog to bring to front
     * is set, it becomes current instead of the first tab.
     */
    public void initFirstDialog()
    {
        // initialise first dialog
        currentPanel = moveToFront != null ? moveToFront : (HelpDeskDialog)pane.getComponentAt(0);
    }

    /**
     * Reinitiate the Dialogs when the connection reopend
     */
    public synchronized void postReconnect()
    {
        // Both connection methods hold the instance lock while they run, though postConnectionLost
        // may defer its work to the event queue.
        try
        {// close the connection to server lost glass pane
            if (previousGlassPane != null)
            {
                JRootPane rootPane = LockPane.getRootPane(pane);
                Component currentPane = rootPane.getGlassPane();
                // The saved pane comes back only when the current glass pane is the partial lock
                // pane; previousGlassPane is cleared either way, which ends the lost-connection
                // state.
                if (currentPane instanceof PartialLockPane)
                {
                    currentPane.setVisible(false);
                    rootPane.setGlassPane(previousGlassPane);
                }
                previousGlassPane = null;
            }
            for (int i = 0; i < pane.getTabCount(); i++)
            {
                HelpDeskDialog hdd = (HelpDeskDialog)pane.getComponentAt(i);
                // Only dialogs that are already initialised get handleReConnect.
                if (hdd.isInitialized())
                {
                    hdd.handleReConnect();
                }
            }
            ticketReferences.postReConnect();
        }
        catch(Exception ex)
        {
            // A failure is printed and the remaining steps are skipped.
            ex.printStackTrace();
        }
    }

    /**
     * Put a glasspane over the this frame wich tell that the connection losed
     */
    public synchronized void postConnectionLost()
    {
        // Sub windows are told first, on the calling thread.
        for (SubWindow subw : getSubWindows().values())
        {
            subw.connectionLost(); // informing connection lost
        }
        // Off the event thread the lock is deferred and applied only if the HDS connection is
        // still down when it runs, so a quick reconnect leaves the window unlocked.
        if (EventQueue.isDispatchThread())
        {
            postConnectionLostInternal();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!instanz.getCommandHandler().isConnected("HDS"))
                    {
                        postConnectionLostInternal();
                    }
                }
            });
        }
    }

    private void postConnectionLostInternal()
    {
        try
        {
            JRootPane rootPane = LockPane.getRootPane(pane);
            Component oldPane = rootPane.getGlassPane();
            // An existing locking glass pane is left in place; otherwise the current one is made
            // visible, a partial lock pane is installed and the old pane is kept for
            // postReconnect.
            if (!(oldPane instanceof LockingGlassPane))
            {
                oldPane.setVisible(true);
                PartialLockHandler.setPartialLockPane(rootPane, true);
                if (!(oldPane instanceof LockingGlassPane))
                {
                    previousGlassPane = oldPane;
                }
            }
            // Visible JDialogs without a locking glass pane are closed unless named
            // ExitDialogName, and so are visible windows named ReportWindowFrame.
            for (Window window : Window.getWindows())
            {
                if (window.isVisible())
                {
                    // glasspane replacement for locked panes on Windows, specially JDialogs
                    if (window instanceof JDialog)
                    {
                        Component testPane = ((JDialog)window).getRootPane().getGlassPane();
                        if (!(testPane instanceof LockingGlassPane))
                        {
                            // check if it is a exit dialog
                            if (!"ExitDialogName".equals(window.getName()))
                            {
                                // close dialogs that are not locked
                                window.setVisible(false);
                                window.dispose();
                            }
                        }
                    }
                    else if ("ReportWindowFrame".equals(window.getName()))
                    {
                        window.setVisible(false);
                        window.dispose();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Open the main window with an order dialog
     * 
     * @param command the order id
     */
    public void showMainWindow(final String command)
    {
        try
        {
            // The command is the ticket id as text; a non-numeric command throws in parseInt and
            // is logged.
            String orderKey = "101_" + command;
            if (!showWindow(orderKey))
            {
                final int id = Integer.parseInt(command);
                final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung(null, instanz, "101");
                int[] vals = instanz.getBundleStatus(id);
                // Only status 100 is set to 103 here, while showTicket also does so for 101.
                if (vals[0] == 100)
                {
                    instanz.setBuendelStatus(id, 103, 0, 0);
                }
                FinalOperation after = new FinalOperation()
                {
                    @Override
                    public void everythingDone()
                    {
                        auftragsPanel.loadTicket(id, true);
                    }
                };
                openWindow(null, orderKey, "#" + command, auftragsPanel, after);
            }
        }
        catch(Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, "SysTrayMsgs", instanz);
        }
    }

    /**
     * Searchs all accessible Actions for the given orderdialog
     * 
     * @param hddlg
     * @return
     */
    public ArrayList<ActionModel> getDisplayableActions(HelpDeskDialog hddlg)
    {
        List<ActionModel> allActions = instanz.getDataCache().getAllActions();
        ArrayList<ActionModel> actions = new ArrayList<>();
        for (int i = 0; i < allActions.size(); i++)
        {
            ActionModel aktion = allActions.get(i);
            // Invalid actions are dropped; the order list offers all others except the ids in
            // suppressedActions, and other dialogs get only those visible for simple users.
            if (aktion.isValid())
            // for die Bearbeiterebene Actions werden direkt ausgeschlossen
            {
                if (hddlg instanceof AuftragsListe)
                {
                    // A result of -1 from isOnPosition is taken as not in the array.
                    if (UtilFunctions.isOnPosition(aktion.getActionId(), suppressedActions) == -1)
                    {
                        actions.add(aktion);
                    }
                }
                else if (aktion.isVisibleForSimpleUsers())
                {
                    actions.add(aktion);
                }
            }
        }
        return actions;
    }

    /**
     * Opens a DialogImpl with a AnfragenListeSuche dialog
     * 
     * @param frm
     * @param title
     * @param retriktion
     * @param displayTyp
     */
    public void showSomeOrders(Frame frm, String title, String retriktion, int displayTyp, Object param)
    {
        // A null frame falls back to the main frame.
        if (frm == null)
            frm = instanz.getFrame();
        new DialogImpl(frm, title, new AnfragenListeSuche(instanz, "666", retriktion, displayTyp, param));
    }

    /**
     * Erzeugt ein JTapi Button oder eine ComboBox mit den verfügbaren Nebenstellen
     * 
     * @param acl
     * @return
     */
    public DropDownButton getJtapiButton(ActionListener acl)
    {
        // Returns null unless the JTAPI instance property is exactly "true" and an observed
        // terminal exists.
        if ("true".equals(instanz.getInstanceProperty("JTAPI")))
        {
            if (instanz.getTelephoneAnswer(true).gotObservedTerminal())
            {
                AbstractButton but = HelpDeskClient.getToolBarImageButton("jtapi_24.png", "JTAPI", 2, acl);
                JPopupMenu pop = new JPopupMenu();
                pop.add(HelpDeskClient.getMenuItem("jtapi", acl));
                DropDownButton jdrop = new DropDownButton(but, pop);
                jdrop.setName("JTAPI_DropDownButton");
                return jdrop;
            }
        }
        return null;
    }

    /**
     * Prüft, ob es sich um ein Auftragsbearbeitungsdialog handelt
     * 
     * @param hdDlg
     * @return
     */
    public static boolean isAuftragsbearbeitung(HelpDeskDialog hdDlg)
    {
        return hdDlg instanceof Auftragsbearbeitung;
    }

    /**
     * Prüft, ob es sich um eine Definition Aktion handelt
     * 
     * @param hdDlg
     * @return
     */
    public static boolean isDefinitionAktionen(HelpDeskDialog hdDlg)
    {
        return hdDlg instanceof DefinitionAktionen;
    }

    /**
     * Prüft, ob es sich um eine Definition Allgemein handelt
     * 
     * @param hdDlg
     * @return
     */
    public static boolean isDefinitionAllgemein(HelpDeskDialog hdDlg)
    {
        return hdDlg instanceof DefinitionAllgemein;
    }

    /**
     * Prüft, ob es sich um eine Definition Quickticket handelt
     * 
     * @param hdDlg
     * @return
     */
    public static boolean isDefinitionQuickticket(HelpDeskDialog hdDlg)
    {
        return hdDlg instanceof DefinitionQuickticket;
    }

    /**
     * Prüft, ob es sich um eine Definition Dispatch handelt
     * 
     * @param hdDlg
     * @return
     */
    public static boolean isDispatch(HelpDeskDialog hdDlg)
    {
        return hdDlg instanceof Dispatch;
    }

    /**
     * Prüft, ob es sich um eine Definition Geräte Bestand handelt
     * 
     * @param hdDlg
     * @return
     */
    public static boolean isGeraetebestand(HelpDeskDialog hdDlg)
    {
        return hdDlg instanceof Geraetebestand;
    }

    /**
     * get the access to the user data
     * 
     * @return the user data access
     */
    public UserDataAccess getUserDataAccess()
    {
        return userData;
    }

    /**
     * open a window to select the user. Currently the formular is called UserSelection
     * 
     * @return the UserSelection formular or null if no such formular should be displayed
     */
    public UserSelection getUserSelection()
    {
        return userData.getUsers();
    }

    /**
     * Gibt ein passendes DbFieldValues instanz zurück
     * 
     * @param name
     * @param format
     * @param preferedDefaultTyp
     * @param deh
     * @return
     */
    public DbFieldValues getDataField(String[] name, int format, int preferedDefaultTyp, DataEditHandler deh)
    {
        // The first two entries of name select the value provider, which may be null.
        FieldValueProvider fvp = DbFieldValuesFactory.getDataProvider(instanz, name[0], name[1]);
        if (fvp != null)
        {
            // With a preferred type of -1 the first flag is true; any other value is passed as the
            // default type.
            fvp.setNewValues(preferedDefaultTyp == -1, false, preferedDefaultTyp, 0);
        }
        DbFieldValues dfv = DbFieldValuesFactory.createDbFieldValues(0, name, instanz, deh, format, fvp);
        // The edit handler serves both as data handler and as change listener of the field.
        dfv.setChangeListener(deh);
        return dfv;
    }

    /**
     * Set the key of the optional field to which the data shuld be stored
     * 
     * @param name
     */
    private void setFreeField(String name)
    {
        optionalField = HelpDeskDialog.getFreeOptionField(name);
    }

    /**
     * get a valid optional field to which data could be stored
     * 
     * @return the array with a valid optional field or null if no valid data exists
     */
    public String[] getFreeField()
    {
        return optionalField;
    }

    /**
     * The given dialog will be added to a time process queue
     * 
     * @param hdDlg
     */
    public void addToTimeProcess(HelpDeskDialog hdDlg)
    {
        // A dialog added twice is visited twice per cycle.
        queue.add(hdDlg);
    }

    /**
     * The given dialog will be removed from the time process queue
     * 
     * @param hdDlg
     */
    public void removeFromTimeProcess(HelpDeskDialog hdDlg)
    {
        // Removes one occurrence of the dialog.
        queue.remove(hdDlg);
    }

    /**
     * The given Properties cotain some Questions. The optional dialogs should try to set some
     * values by server. The methode will be called in each thread cycle.
     * 
     * @param questions information about wthat to set.
     */
    public void cycleMessagesToServer(Properties questions)
    {
        // Each registered dialog writes its questions into the shared Properties in turn.
        for (int i = 0; i < queue.size(); i++)
            queue.get(i).timeProcessPut(questions);
    }

    /**
     * The given Properties cotain additional information. The optional dialogs could read receaved
     * information from the parameter.<br>
     * If the Time Thread has encounterd an interruption, the methode will be called once after
     * return to normal
     * 
     * @param answers information reveided from server
     */
    public void cycleMessagesFromServer(Properties answers)
    {
        // The first answer after a lost connection unlocks the window and reconnects the dialogs
        // before they read it.
        if (previousGlassPane != null)
        {
            postReconnect();
        }
        for (int i = 0; i < queue.size(); i++)
        {
            queue.get(i).timeProcessGet(answers);
        }
    }

    /**
     * Erzeugt einen neuen Auftrag aus dem angegebenen Ticket
     */
    public void neuerAuftrag(String sourceDialogKey, TicketViewModel ticket, int linkedOrder, int stepId) throws SQLException
    {
        // Ticket, linked order and step id travel in one DataObject with key -111 and the source
        // dialog key.
        final DataObject dao = new DataObject(-111, sourceDialogKey, 0, null);
        dao.setObjects(new Object[] {
            ticket, Integer.valueOf(linkedOrder), Integer.valueOf(stepId)
        });
        // Users of type 8 create the order in the dispatch tab, which initMainDlg adds for them;
        // all others get a separate creation window.
        if (instanz.isUserOfTyp(8))
        {
            final Dispatch disp = (Dispatch)getHDDialog("100");
            // With an initialised dispatch the data is set on a background thread under a wait
            // cursor; otherwise it is set on the first TREE_LOADED event after the tab is
            // selected.
            if (disp.isInitialized())
            {
                showHDDialog("100").setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        disp.setDataObject(dao);
                        // currentDao is assigned only after setDataObject returns.
                        currentDao = dao;
                    }
                }).start();
            }
            else
            {
                PropertyChangeListener list = new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if ("TREE_LOADED".equals(evt.getPropertyName()))
                        {
                            disp.removePropertyChangeListener(this);
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    disp.setDataObject(dao);
                                    currentDao = dao;
                                }
                            }).start();
                        }
                    }
                };
                disp.addPropertyChangeListener(list);
                showHDDialog("100");
            }
        }
        else
        {
            currentDao = dao;
            neuenAuftragErstellen(currentDao);
        }
    }

    /**
     * Startet eine CreateDialog der den angegebenen DataObject benutzt
     * 
     * @param dao
     */
    public void neuenAuftragErstellen(DataObject dao)
    {
        // The dialog is filled from dao before opening; if a window under NEW_TICKET_SINGLE_KEY is
        // already open, that one is shown and this dialog is not used.
        final AnfragenErstellen anf = new AnfragenErstellen(instanz, "NeuAuftrag");
        anf.selectValue(dao);
        FinalOperation after = new FinalOperation()
        {
            @Override
            public void everythingDone()
            {
                // Initialised with dialogAction 0 once the window and its threads are done.
                anf.dialogAction(0, null);
            }
        };
        openWindow(instanz.getFrame(), NEW_TICKET_SINGLE_KEY, anf.getReadableName(), anf, after);
    }

    /**
     * Erzeugt einen neuen Auftrag ohne fünftes Freifeld
     * 
     * @return ticket id and processing step id
     */
    public int[] neuerAuftrag(int auftragUsrID, int resid, int status, int aktID, String betreff,
                                 String aufText, boolean html, String kategorie, Object prio, String spezText, int klaID,
                                 int itiID, String frei1, String frei2, String frei3, String frei4, String inTyp,
                                 Date deadl, int wfMainID, String was, boolean ishtml, int sollZeit) throws IOException
    {
        // Same as the full version, with the fifth customization field null.
        return neuerAuftrag(auftragUsrID, resid, status, aktID, betreff, aufText, html, kategorie, prio, spezText, klaID, itiID, frei1, frei2, frei3, frei4, null, inTyp, deadl, wfMainID, was, ishtml, sollZeit);
    }

    /**
     * Erzeugt einen neuen Auftrag über den Server
     * 
     * @return ticket id and processing step id
     */
    public int[] neuerAuftrag(int auftragUsrID, int resid, int status, int aktID, String betreff,
                                 String aufText, boolean html, String kategorie, Object prio, String spezText, int klaID,
                                 int itiID, String frei1, String frei2, String frei3, String frei4, String frei5, String inTyp,
                                 Date deadl, int wfMainID, String was, boolean ishtml, int sollZeit) throws IOException
    {
        int[] id = new int[2];
        NewTicketData ntData = new NewTicketData();

        // The dispatcher is the current user for type 8 users, or for type 4 users with a status
        // above 99; otherwise 0.
        ntData.setDisId(instanz.isUserOfTyp(8)
            || (instanz.isUserOfTyp(4) && status > 99) ? instanz.getSessionOwner().getUsrId() : 0);
        ntData.setStatus(status);
        // A non-zero status records the user's display name as processor, except for tickets of
        // type "User_Ticket".
        if(status != 0 && !"User_Ticket".equals(inTyp))
        {
            ntData.setProcessor(instanz.getUserDisplayName());
        }
        ntData.setCustomizationField1(frei1);
        ntData.setCustomizationField2(frei2);
        ntData.setCustomizationField3(frei3);
        ntData.setCustomizationField4(frei4);
        ntData.setCustomizationField5(frei5);
        ntData.setTargetTime(sollZeit);
        ntData.setUserId(auftragUsrID);
        // prio may be null (the user's default priority), a DataObject (its key) or a Number; any
        // other type fails the cast.
        if(prio == null)
        {
            ntData.setPriorityId(instanz.getPrio(auftragUsrID));
        }
        else if(prio instanceof DataObject)
        {
            ntData.setPriorityId(((DataObject)prio).key);
        }
        else
        {
            ntData.setPriorityId(((Number)prio).intValue());
        }
        ntData.setClassificationId(klaID);
        ntData.setItilId(itiID);
        ntData.setResourceId(resid);
        // A missing deadline is sent as 0.
        ntData.setDeadline(deadl != null ? deadl.getTime() : 0);
        ntData.setTicketText(aufText);
        ntData.setHtml(html);
        // A blank subject is derived from the text, limited by opt_BetreffZeichen; a subject over
        // 250 characters is cut to 250. betreff and aufText must not be null.
        if (betreff.trim().length() < 1 && aufText.length() > 0)
        {
            betreff = HelpDeskDialog.getDefaultBetreff(aufText, html, instanz.getSystemPropertyInt("opt_BetreffZeichen", 0));
        }
        else if (betreff.length() > 250)
        {
            betreff = betreff.substring(0, 250);
        }
        ntData.setSubject(betreff);
        if(spezText != null)
        {
            // The identifier is also cut to 250 characters; null leaves it unset.
            if (spezText.length() > 250)
            {
                spezText = spezText.substring(0, 250);
            }
            ntData.setIdentifier(spezText);
        }
        ntData.setCategory(kategorie);
        ntData.setTicketType(inTyp);
        ntData.setWorkflowId(wfMainID);
        ReaStepData stepData = new ReaStepData();
        stepData.setActionId(aktID);
        // The first step belongs to no ticket yet (-1), and its start and end carry the same
        // timestamp.
        stepData.setBunId(-1);
        stepData.setWas(was);
        stepData.setHtml(ishtml);
        long now = System.currentTimeMillis();
        stepData.setVon(now);
        stepData.setBis(now);
        stepData.setUserID(instanz.getSessionOwner().getUsrId());
        stepData.setDisplayName(instanz.getUserDisplayName());
        JsonRpcClient rpc = instanz.getJsonRpcClient();
        Processing dataWriter = rpc.createRPCProxy(Processing.class);
        // One RPC call creates ticket and step; the result yields the ticket id in id[0] and the
        // step id in id[1].
        ReaStepData result = dataWriter.createTicket(ntData, stepData);
        id[0] = result.getBunId();
        id[1] = result.getReaId();
        return id;
    }

    /**
     * Fügt dem Auftrag die dies bearbeitunsstepInfo dazu
     * 
     * @param comp the component which is locked while the step is written
     * @param dieBunID ticket-ID
     * @param pausch
     * @throws Exception
     */
    public void addRealisierung(Component comp, int dieBunID, boolean stundensatz, boolean neuIndizieren, Object pausch,
            ReaStep step) throws Exception
    {
    	// On the event thread the write runs in an atomic AsyncWorker while comp is locked, and
    	// LockPane.callAndWait waits for it; off the event thread it is written directly.
    	if(SwingUtilities.isEventDispatchThread())
    	{
    		AsyncWorker<Void,Void> worker = new AsyncWorker<Void, Void>()
    		{
                @Override
                public Void call () throws Exception
                {
                    MajorTabPanelConstructor.this.addRealisierung(dieBunID, dieBunID, stundensatz, neuIndizieren, pausch, step);
                    return null;
                }
                
                @Override
                public void onSuccess( Void t )
                {
                }

                @Override
                public void onFailure( Throwable caught ) 
                {
                }
    		};
    		worker.setAtomic(true);
    		LockPane.callAndWait(comp, worker);
    	}
    	else
    	{
    		addRealisierung(dieBunID, dieBunID, stundensatz, neuIndizieren, pausch, step);
    	}
    }

    /**
     * Adds a step to the ticket with the lump sum that the step carries.
     *
     * @param comp the component which is locked while the step is written
     * @param dieBunID ticket-ID
     * @param stundensatz whether the hourly rate of the step's resource is written
     * @param neuIndizieren whether the ticket is indexed anew
     * @param step the step
     * @throws Exception if the step can't be written
     */
    public void addRealisierung(Component comp, int dieBunID, boolean stundensatz, boolean neuIndizieren, ReaStep step) throws Exception
    {
        // Takes the lump sum from the step itself.
        addRealisierung(comp, dieBunID, stundensatz, neuIndizieren, step.getLumpSum(), step);
    }

    /**
     * Adds steps to a ticket in their order, each with the lump sum that it carries; steps that are null are left
     * out. The caller sets the ticket's status.
     *
     * @param comp the component which is locked while the steps are written
     * @param masterBunID the id of the bundle
     * @param aufID the id of the ticket
     * @param stundensatz whether the hourly rate of the steps' resource is written
     * @param steps the steps
     * @param resultingStatus the status that the ticket gets with the steps, -100 for none
     * @throws Exception if a step can't be written
     */
    public void addRealisierungen(Component comp, int masterBunID, int aufID, boolean stundensatz, ArrayList<ReaStep> steps, int resultingStatus) throws Exception
    {
        // Steps are written one after another, each in its own worker; the reindex flag is true
        // when the step has text (getWas not null).
        for (ReaStep step : steps)
        {
            if (step == null)
            {
                continue;
            }
            if (SwingUtilities.isEventDispatchThread())
            {
                AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        addRealisierung(masterBunID, aufID, stundensatz, step.getWas() != null, step.getLumpSum(), step);
                        // stepFinished needs the step id that addRealisierung stores on the step,
                        // so it must follow the write.
                        stepFinished(aufID, step, this);
                        return null;
                    }

                    @Override
                    public void onSuccess(Void t)
                    {
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                    }
                };
                worker.setAtomic(true);
                LockPane.callAndWait(comp, worker);
                // The step's text is written: its editor starts anew, so that a later save does not write the text again.
                if (step.getTextEditor() != null)
                {
                    // The step's text is written, so its editor is reset here, after the worker
                    // has finished.
                    UtilSpellAndEditor.setEditorDefaults(instanz, step.getTextEditor());
                }
            }
            else
            {
                addRealisierung(masterBunID, aufID, stundensatz, step.getWas() != null, step.getLumpSum(), step);
                stepFinished(aufID, step, null);
                if (step.getTextEditor() != null)
                {
                    // Off the event thread the editor reset is queued to the event thread.
                    SwingUtilities.invokeLater(() -> UtilSpellAndEditor.setEditorDefaults(instanz, step.getTextEditor()));
                }
            }
        }
    }

    /**
     * Tells the finished handlers of the written step (the plugins of its editor) its id, as the other step writers do.
     */
    private static void stepFinished(int aufID, ReaStep step, AsyncWorker<?, ?> worker) throws PluginOperationFailedException
    {
        // A null handler list means there is nothing to tell; the worker is null when the write
        // ran without an AsyncWorker.
        if (step.getFinishedHandler() != null)
        {
            for (PluginStepEditing handler : step.getFinishedHandler())
            {
                handler.stepFinished(aufID, step.getReaId(), worker);
            }
        }
    }

    /**
     * Fügt dem Auftrag die dies bearbeitunsstepInfo dazu
     * 
     * @param masterBunID ObjektID Bündel-ID
     * @param aufID ticket-ID
     * @param pausch
     * @throws IOException
     */
    public void addRealisierung(int masterBunID, int aufID, boolean stundensatz, boolean neuIndizieren, Object pausch, ReaStep step) throws IOException
    {
        // The reindex flag picks the server command: "letzterBearbeiterIndex" or
        // "letzterBearbeiter".
        String lastProcessorCommand = neuIndizieren ? "letzterBearbeiterIndex" : "letzterBearbeiter";
        // The hourly rate is the second object of the step's resource, used only when requested
        // and a resource is set.
        Object hourlyRate = stundensatz && step.getResource() != null ? step.getResource().getObjects()[1] : null;

        ReaStepData stepData = UtilFunctions.convert(masterBunID, aufID, hourlyRate, pausch, step, instanz.getSessionOwner());
        JsonRpcClient rpc = instanz.getJsonRpcClient();
        Processing dataWriter = rpc.createRPCProxy(Processing.class);
        int reaId = dataWriter.insertProcessingStep(lastProcessorCommand, stepData);
        // The returned id is stored on the step, where stepFinished reads it.
        step.setReaID(reaId);

        // A resulting status of 150 or 260 also calls setTermin with the step's start for the
        // ticket.
        if(step.getAktion().getResultingStatus().getStatusId() == 150 || step.getAktion().getResultingStatus().getStatusId() == 260)
        {
            instanz.setTermin(step.getVon(), aufID);
        }
    }

    /**
     * Calculate the deadline for the dialog data
     * 
     * @param resField
     * @return
     */
    public Object calculatDeadline(DataEditHandler deh, DbFieldValues resField, DbFieldValues priField, Timestamp ts)
    {
        // Missing fields are taken from the edit handler.
        if (resField == null)
            resField = deh.getField(HelpDeskDialog.TBLAUF_RES);
        DataObject resource = (DataObject)resField.getValue();
        // A resource with key 0 gives no deadline, returned as null.
        if (resource.key == 0)
        {// no deadline
            return null;
        }
        if (priField == null)
        {
            priField = deh.getField(HelpDeskDialog.TBLAUF_PRIO);
        }
        DataObject prioritaet = (DataObject)priField.getValue();

        return instanz.calculatDeadline(resource, prioritaet, ts);
    }

    /**
     * Entbündeln des Bündel
     * 
     * @param bID
     * @param aufString
     * @return
     */
    public boolean entBuendeln(int bID, String aufString, boolean insideout)
    {
        boolean success = false;
        // Unless insideout is set, the server is asked whether the ticket is open; any answer is
        // shown and ends the call with false.
        if (!insideout)
        {
            String serverAnswer = instanz.checkTicketOpen(bID);
            if (serverAnswer != null)
            {
                JOptionPane.showMessageDialog(instanz,
                                              HelpDeskClient.getCombinedTranslation("BearbeitenImposible",
                                                                                    String.valueOf(bID), serverAnswer),
                                              "Information", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            // Parameters are set by name on the HDS statement; success is what execute returns,
            // and false after an exception.
            pst = instanz.getCommandHandler().getPreparedStatement("HDS", "entbuendeln", 5, false);
            pst.setObject("bunID", String.valueOf(bID));
            pst.setObject("aufIDs", aufString);
            pst.setObject("wer", instanz.getInstanceProperty(HelpDeskClient.RELEVANT_USER_COLS[10]));
            pst.setObject("display", instanz.getUserDisplayName());
            pst.setObject("locale", HelpDeskClient.getTranslation("Locale"));
            success = pst.execute();
        }
        catch(Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "Entbuendeln", instanz);
        }
        finally
        {
            // Failures while closing are ignored.
            try
            {
                if (pst != null)
                {
                    pst.close();
                }
            }
            catch(SQLException e)
            {
            }
        }
        // The process time is recalculated whether or not the split succeeded.
        instanz.recalculateProcessTime(bID);
        return success;
    }
    
    /**
     * Prints all visible components.
     */
    private void selfDebug() 
    {
        // Bound to F12; prints the state of the frame, the client, the root pane, its glass and
        // content panes and the tab pane to standard output.
        JRootPane rootPane = LockPane.getRootPane(pane);
        writeCondition(instanz.getFrame(), "Frame");
        writeCondition(instanz, "HelpDeskClient");
        writeCondition(rootPane, "RootPane");
        writeCondition(rootPane.getGlassPane(), "GlassPane");
        writeCondition(rootPane.getContentPane(), "ContentPane");
        writeCondition(pane, "ButtonTabbedPane");
    }

    /**
     * Prints specified data from component.
     * 
     * @param component the component to print
     * @param displayName the display name of the component
     */
    private void writeCondition(Component component, String displayName) 
    {
        System.out.println( "___________________________________" +  displayName + "_____________________________________");
        System.out.println( "Name: "  + component.getClass().getName() );
        System.out.println( "Valid: "  + component.isValid() );
        System.out.println( "Peer: "  + component.isDisplayable() );
        System.out.println( "Visible: "   + component.isVisible() );
        System.out.println( "Showing: "  + component.isShowing() );
        System.out.println( "Size: " + component.getSize() );
        System.out.println( "Parent: " + component.getParent() );
        System.out.println( "Opaque: " + component.isOpaque() );
        System.out.println( "Bounds: " + component.getBounds() );
        // The "LocationOnScreen" label prints getLocation, the position within the parent.
        System.out.println( "LocationOnScreen: " + component.getLocation() );
        System.out.println( "Enabled: " + component.isEnabled() );
        System.out.println( component );
        System.out.println( "________________________________________________________________________");
    }

}

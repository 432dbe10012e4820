/*
 * Shows the device inventory as a tree on the left and, on the right, tabs with the selected
 * device's attributes, its user, license, vendor, SLA and plugin data, each tab bound to a
 * DataEditHandler. initDialog builds the layout and menus and starts loadTreeData on a background
 * thread; only at the end does it set componentsReady, which that thread waits for before it
 * touches the tree. The ITreeStructure in treeStructur decides where nodes go, and
 * mapOfDevicesNodes, which maps device ids to nodes, is passed to every insert and remove.
 * Selection changes, saves, drops, pastes and deletes first resolve pending edits through
 * checkForChanges and then write through named prepared statements. A time process exchanges
 * changed device ids, so changes from elsewhere are reloaded or signalled by a blinking refresh
 * button.
 */
package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.inventory.InventoryNodeRenderer;
import com.inet.helpdesk.dialogs.inventory.InventorySearch;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.LicenseDataTab;
import com.inet.helpdesk.dialogs.subdlgs.SLADataTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.VendorDataTab;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.DeviceTabExtension;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.I18N;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import com.inet.helpdesk.components.MenuButtonPopup;
import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import com.inet.helpdesk.components.tree.NodeSelection;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.jj.cli.JJResultSet;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.dialogs.inventory.DeviceDataNotification;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import com.inet.helpdesk.dialogs.inventory.TreeStructurProvider;
import java.awt.Cursor;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import inet.ClosingMsgObserver;
import java.util.Properties;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.dialogs.inventory.ViewStructure;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Enumeration;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.dialogs.inventory.OrgObject;
import com.inet.helpdesk.dialogs.inventory.UserViewStructure;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

/**
 * Das Inventarverwaltungsdialog entspricht einem TicketanzeigeDialog (MDI), aber mit anderen
 * Tabs und moeglicherweise anderen Buttons zur Navigation.
 * @see HelpDeskDialog
 * @see TicketAnzeigeDialog
 *
 *
 * This dialog shows the tree to current available devices stored in the inventory.
 * Dialog für den Gerätebestand, die Geräte werden in einem Baum angezeigt
 */
@SuppressWarnings("serial")
public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener,
                                                              DbFieldValuesUserSearchPanelController.NewUserCreator
{
                               
    private static final long  serialVersionUID    = 1L;

    /**
     * Values of the view menu action commands and of currentTreeStructur. configViewMenu,
     * actionPerformed and getReportDescriptionString spell the same strings out literally. The
     * user view key is the fallback whenever the fifth view, which needs an additional column,
     * cannot be offered.
     */
    private static final String USER_VIEW_STUKTUR = "MenBestand1";
    private static final String DEVICE_VIEW_STUKTUR = "MenBestand2";
    private static final String ASSET_NR_VIEW_STUKTUR = "MenBestand3";
    private static final String FREE_ONE_VIEW_STUKTUR = "MenBestand4";
    
    /**
     * Property key written by timeProcessPut and read by timeProcessGet. Those methods use the
     * same literal string, so the constant and the literals must stay equal.
     */
    public static final String TP_DEVICESCHANGED = "deviceschanged";

    /**
     * Marker value sent instead of an id list when more than ten devices changed. timeProcessGet
     * reacts to it by starting the blink timer and dropping the queued ids.
     */
    public static final String TP_MULTIPLEIDS    = "multipleidschanged";

    /**
     * Action commands handled in actionPerformed. Each must match the literal that method compares
     * against. For example, COMMAND_RELOAD is the "GerBestakt" sent both by the refresh button and
     * by the F5 shortcut, and COMMAND_FILTER is the "Filter_button" sent by the search button and
     * by the Ctrl/Cmd+F shortcut.
     */
    public static final String COMMAND_EINSTELLUNGEN = "Einstellungen";
    
    public static final String COMMAND_FILTER = "Filter_button";

    public static final String COMMAND_RELOAD = "GerBestakt";

    /**
     * Field descriptors on the device attribute tab, in display order. Element 1 of each entry is
     * matched case-insensitively against additionalColumn in configViewMenu and
     * getReportDescriptionString. The array length sizes the option states in getTabPanel, and the
     * whole array is passed to getFieldContent to build the text of a ticket created from a
     * device.
     */
    private static final   String[][]  DB_COLUMNNAMES = {     TBLGER_BEZE               ,
                                                               TBLGER_TYP                 ,
                                                               TBLGER_ANLNR              ,
                                                               TBLGER_KST                 ,
                                                               TBLGER_GEB,
                                                               TBLGER_GER1,
                                                               TBLGER_ZIMMER,
                                                               TBLGER_COMPI,
                                                               TBLGER_SERIE,
                                                               TBLGER_PREIS,
                                                               TBLGER_RECH,
                                                               TBLGER_KAUF,
                                                               TBLGER_GEWAEHR,
                                                               TBLGER_GER2,
                                                               TBLGER_GER3,
                                                               TBLGER_GER4,
                                                               TBLGER_GER5,
                                                               TBLGER_GER6,
                                                               TBLGER_GER7,
                                                               TBLGER_GER8,
                                                               TBLGER_GER9};
    
    /**
     * Fields offered in the submenu for a new ticket from a device. Each menu item gets the
     * field's column name as its action command, and the ticket action reads that command back to
     * look up the field whose value goes into the ticket.
     */
    private static final   String[][]  DB_NEWREQUESTFIELDS = {TBLGER_ANLNR,
                                                              TBLGER_GEWAEHR,
                                                              TBLGER_GER1,
                                                              TBLGER_GER2,
                                                              TBLGER_COMPI};
    //------------------------------Konstanten----------------------------------------------------
    
    /**
     * Diese Felder duerfen nicht als zusaetzliche Spalte fuer eine eigene Ansicht im Inventar verwendet werden
     * Datenbankspalten, die nicht als zusätzliche Spalte im Gerätebaum angezeigt werden dürfen
     * Namen der Felder, die nicht als zusätzliche Spalte verwendet werden dürfen
     */
    private static final String[] DB_DISALLOWEDFIELDS = { "Username","ParentID","GerID","GerBezeichnung","GTyID","Anlagennummer","GerFeld1","Beschreibung"};
    
    /**
     * Holds the tree panel on the left and the tab panel on the right. setResizeWeight(0.25) in
     * initDialog gives the left side a quarter of any extra width when the dialog grows.
     */
    private JSplitPane horizontalSplit;

    //------------------------------Variablen-----------------------------------------------------
   /**
    * Die Knopfleiste unterhalb der Reiter
    */
    private ControllerButtonPanel   buttonPanel;
    
    
    
    /** Alle Geraetebestand spezifischen Buttons die entsprechend reagieren sollen */
    
    private InventorySearch inventorySearch;
    
    /** the zoom button. used for activating the key short cut */
    private AbstractButton buttonZoom;
    /**
     * der Knopf, über den der Filterdialog aufgerufen wird
     */
    
    /** the search button. used for activating the key short cut */
    private AbstractButton buttonSearch;
    /**
     * der Knopf, über den der Baum neu geladen wird
     */
    
    /** the refresh button. used for activating the key short cut */
    private AbstractButton buttonRefresh;
    
    /**
     * Toolbar button for the inventory settings. It is created only for users without privilege
     * 256 and stays null otherwise, so setWaitCursor and resetWaitCursor check for null before
     * they change it.
     */
    private AbstractButton buttonDeviceMan;
    
    /**
     * Wraps buttonSearch together with the search history popup. setWaitCursor and resetWaitCursor
     * enable and disable it along with the other toolbar controls, so no search can start while
     * another operation runs.
     */
    private DropDownButton searchDDB;
    
    /**
     * Submenu for creating a ticket from the selected device. updateActionButtons enables it only
     * when it has items and the current node holds a device whose user is not flagged as deleted.
     * initDialog disables it for users without the required access.
     */
    private JMenu menuNewRequest;
    
    /**
     * Rename entry. Its enabled state follows treeStructur.editAllowed for currentNode, and it is
     * disabled for privilege 256. Its action resolves pending edits and then calls the tree's F2
     * action.
     */
    private JMenuItem menuEditDevice;
    /** the delete entry */
    private JMenuItem menuDelDevice;
    private JMenuItem menuNewDevice;
    /**
     * updateActionButtons sets the enabled state of the cut, copy and paste items. copy, cut and
     * paste check that state first, so the keyboard shortcuts follow the same rules as the popup
     * menu.
     */
    private JMenuItem menuCopyDevice;
    private JMenuItem menuCutDevice;
    private JMenuItem menuPasteDevice;
    /**
     * der Menüpunkt, über den die Geräte-Suche gelöscht wird
     */
    /** delete the current search */
    private JMenuItem menuClearSearch;
    /**
     * Context menu shown when the popup trigger fires over the tree. It holds the new, rename,
     * delete, clipboard and ticket entries and the view structure submenu.
     */
    private JPopupMenu popupmenu;
    /**
     * Drop-down of the search button. Its component at index 0 is always the clear-search item.
     * buildSearchHistory removes every component after it and adds a separator and one radio item
     * for each stored where clause.
     */
    private JPopupMenu searchHistoryPopup;
    
   /**
    * Die Reiter, in denen die einzelnen Datenkomponenten eingebracht werden
    */
    private JTabbedPane tab;
    /**
     * Panel of the first tab. The zoom button is enabled only while this panel is the selected
     * tab, and configToolPopup enables the field customisation menu only then.
     */
    private JPanel gerTab;
    
    /**
     * Tab with the data of the user
     */
    private UserDataTab userTab ;
    /**
     * Wraps userTab for display. It shows the name of the user loaded for the selection. Its
     * action opens the user options dialog for the user in the UsrID field, and nothing happens
     * when that user is not in the cache.
     */
    private TicketUserDataTab ticketUserDataTab;
    /**
     * The license, vendor and SLA tabs each get their own DataEditHandler. getTabPanel registers
     * these handlers as slaves of the device handler.
     */
    private LicenseDataTab licenseTab;

    private VendorDataTab vendorTab;

    private SLADataTab slaTab;

    /**
     * Field container for DB_COLUMNNAMES, bound to the device handler. The zoom button hides it,
     * and configToolPopup builds the field customisation menu from it.
     */
    private FieldContainer gerAttribute;
    
    /**
     * Handler for the user record. It is keyed by user id, not by device id, and it is not a slave
     * of the device handler. That is why every place that loads a device also calls execute on
     * this handler with the node's user id.
     */
    private DataEditHandler userDataHandler;

    /**
     * The license, vendor and SLA handlers each give their first value field to the device handler
     * and are registered as its slaves, so they are tied to the device record rather than loaded
     * on their own.
     */
    private DataEditHandler licenseDataHandler;

    private DataEditHandler vendorDataHandler;

    private DataEditHandler slaDataHandler;
    
    /**
     * Index of device nodes that is handed to the tree structure whenever a node is removed and
     * reinserted, so it stays in step with the tree.
     * Für gefundene Geräte den entsprechenden Knoten speichern
     * Map der Geräte-IDs auf ihre jeweiligen
     * Baumknoten
     * Hashtabelle zum speichern der Geraeteobjekt/Node Paare
     */
    private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();

   /**
    * aktuelle Filter
     * Filter-IDs für die Baumstruktur
    */
    private Vector<Integer> filterIds = new Vector<Integer>();
    
    /**
     * Where clauses of past searches, newest first, capped at five by addSearchHistoryEntry. The
     * action command of a history radio item is its index into this list, so the list and the
     * popup must be rebuilt together.
     */
    private Vector<String> searchhistory = new Vector<String>();

    /**
     * This default is replaced in initDialog by the user option "inventoryTreeStructur".
     * Key of the active tree structure. refreshStructureMenu marks the menu item whose action
     * command equals this string, so the two must match exactly.
     * Name der aktuellen Baumstruktur
     */
    private String currentTreeStructur = USER_VIEW_STUKTUR;
    /** The known users, by user id. */
    
   /**
    * die aktuell gültigen Benutzer, nach Benutzer-ID
    */
    private HashMap<Integer,UserModel> existingUsers = new HashMap<Integer, UserModel>();
    
    /**
     * Device ids announced by timeProcessGet that still have to be reloaded.
     * checkForUpdateableDevices works on a copy of this list and clears it afterwards, even when
     * the ids were not loaded one by one.
     */
    private Vector<Integer> reloadableDevices = new Vector<Integer>();
    
   /**
    * Speichert die aktuelle Where-Clause der Gerätesuche
    */
    private String currentWhereClause=null;
    /** The currently selected node, which is the node being dragged. */
    
    /**
     * Node that the shortcuts, drag gesture and F2 editing act on. Most of them return early while
     * it is null.
     * Aktuell bearbeiteter Knoten
     */
    private SorterTreeNode currentNode=null;
    /** The tree structure, which provides operations on the tree component. */
    
   /**
    * Implementierte Baumstruktur
    */
    private ITreeStructure treeStructur;
 
    /**
     * An empty string means no additional column. Otherwise it holds the resolved, allowed column
     * name.
     * optionale zusätzliche Spalte, deren Wert an den Geräten
     * angezeigt wird
     */
    private String additionalColumn="";
    
    /**
     * Ist true wenn der Inventardialog wieder in den Vordergrund gerueckt ist
     * und noch keine Aenderungen an den Daten durch diesen Maximierten Dialog
     * gemacht wurden.
     * Es wurden Datenänderungen vorgenommen, die noch gespeichert werden müßen.
     */
    private  boolean dataSaveable=true;
    
    /**
     * Indiziert, ob der Anzeigebereich des Inventardialogs sichtbar ist oder nicht
     */
    private boolean viewIsVisible=false;
    
    /**
     * Device count as last read by controllDataSet, or -1 before the first read. handleReConnect
     * reloads the whole tree only when this value or currentDeviceMaxID differs from the value
     * before its own read.
     */
    private int currentDeviceCount=-1;

    /**
     * Highest device id as last read by controllDataSet, or -1 before the first read. A new device
     * raises it even when another device was deleted at the same time and the count stayed the
     * same.
     */
    private int currentDeviceMaxID=-1;
    
   /**
    * der Timer, der den Knopf blinken lässt
    */
    private Timer blinkTimer;

    /**
     * In diesem Thread werden die Daten aus der Datenbank geladen, wenn der Dialog das erste
     * Mal initialisiert wird.
     * While this thread is alive, the F5 refresh and the clear-search shortcut are ignored, so a
     * second load never starts over a running one.
     * der Thread, der die Daten lädt
     */
    private Thread loadingthread;
    
    /**
     * Submenu for choosing the tree view. setWaitCursor disables it, so the view cannot be
     * switched while a load or save is running. refreshStructureMenu keeps its radio marks in step
     * with currentTreeStructur.
     */
    private JMenu viewStructureMenu;

    /**
     * Registers the tree listeners, drag and drop, the cell editor and the keyboard shortcuts.
     */
    private void registerListeners() {

        // Expanding or collapsing shows the wait cursor. The expansion listener below resets the
        // cursor once the branch has changed.
        getTree().addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                setWaitCursor();
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                setWaitCursor();

                // check if changes are made in the currently active tree or the edited tree is an ancestor node of the
                // current edited
                if (currentNode != null
                        && currentNode.isNodeAncestor((TreeNode)event
                        .getPath().getLastPathComponent())) {
                    // there is some thing edited
                    DbFieldValues usernamefield = userDataHandler.getField("UsrID");
                    // hasNoDataloaded is true when the device handler's key is -1, or when the
                    // user field exists but holds no value. Either way there is nothing to save,
                    // and the collapse goes ahead without a prompt.
                    boolean hasNoDataloaded = new Integer(-1).equals(getInternDataHandler().getCurrentKey())
                            || usernamefield != null && usernamefield.getValue() == null;
                    if (!hasNoDataloaded) {
                        boolean checkForChanges = checkForChanges((SorterTreeNode) event.getPath()
                                .getLastPathComponent());
                        if (!checkForChanges) {
                            // When the user cancels the save prompt, the veto keeps the branch
                            // open. The cursor is reset here because a vetoed collapse never
                            // reaches treeCollapsed.
                            resetWaitCursor();
                            // the changes shall not be made, so veto the collapsing function
                            throw new ExpandVetoException(event);
                        }
                    }
                }
            }
        });

        getTree().addTreeExpansionListener(new TreeExpansionListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                resetWaitCursor();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                resetWaitCursor();
            }
        });

        // Every selection change, including those made through setTreeSelection, goes to
        // refreshAccordingToSelection. That method decides whether to prompt for pending edits and
        // then loads the device and user records of the new lead path.
        getTree().addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {

                TreePath newLeadSelectionPath = e.getNewLeadSelectionPath();

                refreshAccordingToSelection(newLeadSelectionPath);
            }
        });

        // drag and drop
        getTree().setDragEnabled(false);// done by hand in the dragGestureRecognized
        getTree().setAutoscrolls(true);

        // Drags start only from this gesture recognizer, not from Swing's built-in tree drag
        // support. The gesture is ignored when no node is current, or when the mouse press that
        // started it lies outside the row of currentNode.
        final DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(getTree(),
                DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureListener() {
                             public void dragGestureRecognized(DragGestureEvent dge)
                             {
                                 // The field is read once, so the null check, the row lookup and
                                 // the path all refer to the same node even if currentNode changes
                                 // meanwhile.
                                 SorterTreeNode localNode = currentNode;
                                 if(localNode == null)
                                     return;
                                 InputEvent triggerEvent = dge.getTriggerEvent();
                                 if(triggerEvent instanceof MouseEvent)
                                 {
                                     MouseEvent me = (MouseEvent)triggerEvent;
                                     Point point = me.getPoint();
                                     JTree tree = getTree();
                                     // For a node hidden inside a collapsed branch, getRowForPath
                                     // returns -1, getRowBounds then returns null, and the gesture
                                     // is dropped.
                                     Rectangle rowBounds = tree.getRowBounds(tree.getRowForPath(new TreePath(localNode.getPath())));
                                     if(rowBounds == null)
                                         return;
                                     if(!rowBounds.contains(point))
                                         return;
                                 }
                                 // The transferable is built with null. The drop handler does not
                                 // read transfer data; it works on currentNode, which is still the
                                 // node the drag started from.
                                 dragSource.startDrag(dge, null, new NodeSelection(null), null);
                             }
                         });

        // The drop target carries the whole drop logic: highlighting the hovered node, checking
        // whether the drop is allowed, asking for confirmation, and the database work for moves
        // and copies.
        getTree().setDropTarget(
                new DropTarget(getTree(), DnDConstants.ACTION_COPY_OR_MOVE, new InventoryDropTargetAdapter()));

        // Editing is allowed only through isCellEditable below. A double click on an editable node
        // starts editing once pending edits are resolved. The F2 action calls startEditingAtPath,
        // which asks the editor with a null event, and that case is decided by editAllowed for
        // currentNode.
        getTree().setEditable(true);
        getTree().setCellEditor(new DefaultTreeCellEditor(getTree(),
                (TreeNodeRenderer) getTree().getCellRenderer()) {

            @Override
            public boolean isCellEditable(java.util.EventObject event) {
                // read-only privilege
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return false;
                }
                if (event != null) {
                    if (event.getSource() != null && event.getSource() instanceof JTree && event instanceof MouseEvent) {
                        // Only mouse events on the tree with two or more clicks can start editing.
                        // A single click or any other non-null event falls through to the final
                        // false.
                        if (((MouseEvent) event).getClickCount() >= 2) {
                            if (getTree().getSelectionCount() == 0) {
                                return false;
                            }
                            boolean editAllowed = treeStructur.editAllowed((SorterTreeNode) getTree()
                                    .getSelectionPath().getLastPathComponent());
                            if (editAllowed) {
                                // Pending edits of the current record are resolved first. If the
                                // user cancels the save prompt, editing does not start.
                                if (!checkForChanges(null)) {
                                    return false;
                                }
                            }
                            return editAllowed;
                        }
                    }
                } else if (currentNode != null) {
                    // editing requested by accel acces
                    return treeStructur.editAllowed(currentNode);
                }
                return false;
            }

            @Override
            public Object getCellEditorValue() {
                return super.getCellEditorValue();
            }
        });

        // When an edit finishes, the trimmed text is written to every device that treeStructur
        // reports as edited, and the nodes are moved when the field affects the tree layout.
        // Canceling does nothing because nothing has been written yet.
        getTree().getCellEditor().addCellEditorListener(new CellEditorListener() {

            @Override
            public void editingCanceled(javax.swing.event.ChangeEvent e) {
            }

            @Override
            public void editingStopped(ChangeEvent e) {
                if (e.getSource() instanceof TreeCellEditor) {
                    TreeCellEditor editor = (TreeCellEditor) e.getSource();
                    String newValue = editor.getCellEditorValue().toString().trim();
                    // Text of one character or less after trimming is discarded: "  x " becomes
                    // "x", whose length is 1, so the editor is closed and nothing is stored.
                    if (getTree().getSelectionCount() > 0 && newValue.length() > 1) {
                        setWaitCursor();
                        String fieldName = treeStructur.getEditedFieldName(currentNode);
                        ArrayList<SorterTreeNode> editedNodes = treeStructur.getEditedNodes(currentNode);
                        ArrayList<SorterTreeNode> expanded = null;
                        // For a field that changes the structure, the expanded nodes are saved
                        // from the root, because edited nodes may be moved anywhere. For any other
                        // field the subtree under the parent is enough.
                        if (treeStructur.isStructureChangeField(fieldName)) {
                            expanded = saveExpandedStates((SorterTreeNode) currentNode.getRoot());
                        } else {
                            expanded = saveExpandedStates((SorterTreeNode) currentNode.getParent());
                        }

                        if (editedNodes != null) {
                            // we have several nodes we have to update
                            getInternDataHandler().setCascadingExecution(false);
                            for (SorterTreeNode editNode : editedNodes) {
                                DeviceObject deviceObject = treeStructur.getDeviceObject(editNode);
                                if (deviceObject != null) {
                                    try {
                                        // Each device is loaded into the device handler, and the
                                        // new value is written through the handler's result set
                                        // with updateRow. A failure is logged and that device is
                                        // skipped, so its node and object keep the old value.
                                        getInternDataHandler().execute(
                                                new Integer(deviceObject.getGerID()), false);
                                        JJResultSet resultSet = getInternDataHandler().getResultSet();
                                        resultSet.updateString(fieldName, newValue);
                                        resultSet.updateRow();
                                    } catch (SQLException exp) {
                                        HelpDeskClient.stacktraceOut(exp, "Geraetebestand", getStartClass());
                                        continue;
                                    }
                                    TreeNode oldParent = editNode.getParent();
                                    deviceObject.setField(fieldName, newValue);
                                    // The id is recorded with insertChangeId, the same call
                                    // buildTreeModel uses to carry getChangedIDs over to a new
                                    // structure. timeProcessPut reports those ids to the time
                                    // process.
                                    treeStructur.insertChangeId(deviceObject.getGerID());

                                    if (treeStructur.isStructureChangeField(fieldName)) {
                                        // if it's also a structure change, we must also update the node
                                        // we remove the old node
                                        treeStructur.removeNode(editNode, mapOfDevicesNodes, true, false);
                                        // and insert a new one
                                        SorterTreeNode insertNode = treeStructur.insertNode(editNode,
                                                mapOfDevicesNodes, true, false);
                                        if (insertNode != null) {
                                            currentNode = insertNode;
                                        }
                                    }
                                    // If the old parent was expanded, the node's new parent is
                                    // added to the nodes to reopen, so a moved node stays visible.
                                    if (expanded.contains(oldParent)) {
                                        expanded.add((SorterTreeNode) editNode.getParent());
                                    }
                                }
                            }
                            getInternDataHandler().setCascadingExecution(true);
                            DefaultTreeModel model = (DefaultTreeModel) getTree().getModel();
                            // The parent of currentNode is re-sorted and reported as restructured.
                            // If currentNode has no parent, its own children are re-sorted
                            // instead.
                            if (currentNode.getParent() != null) {
                                ((SorterTreeNode)currentNode.getParent()).sortChildren(true);
                                model.nodeStructureChanged(currentNode.getParent());
                            } else {
                                if (currentNode != null) {
                                    currentNode.sortChildren(true);
                                    model.nodeStructureChanged(currentNode);
                                }
                            }
                            restoreExpandedState(expanded);
                            expanded.clear();
                            expanded = null;
                        }

                        // The value is already stored in the database and in the device objects,
                        // so the editor is only closed here. The selection is then set back to
                        // currentNode.
                        editor.cancelCellEditing();
                        setTreeSelection(new TreePath(currentNode.getPath()));
                        resetWaitCursor();
                        { // update standard combo box

                            // When the description field has a data provider, findStringObject is
                            // called on it with the new name.
                            DbFieldValues gerbezfield = getInternDataHandler().getField(TBLGER_BEZE);

                            if (gerbezfield.getDataProvider() != null) {
                                gerbezfield.getDataProvider().findStringObject(newValue);
                            }

                        }
                    } else {
                        editor.cancelCellEditing();
                    }

                }
            }
        });

        // acceleratoren tastaturkombinationen
        InputMap ipm = getTree().getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = getTree().getActionMap();
        // F2 starts in-place editing of currentNode when the structure allows it. isCellEditable
        // receives a null event on this path and falls back to editAllowed for currentNode.
        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "editTreeAction");
        am.put("editTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }

                if (treeStructur.editAllowed(currentNode)) {
                    getTree().startEditingAtPath(new TreePath(currentNode.getPath()));
                }
            }
        });
        // The platform menu key with X, C or V calls cut, copy or paste. Each action returns early
        // for read-only users or when no node is current, and each method also returns early while
        // its menu item is disabled.
        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "cutTreeAction");
        am.put("cutTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }
                cut();
            }
        });

        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "copyTreeAction");
        am.put("copyTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }
                copy();
            }
        });

        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "pasteTreeAction");
        am.put("pasteTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }
                paste();
            }
        });

        // DELETE follows the enabled state of menuDelDevice, which updateActionButtons computes,
        // so the key obeys the same rules as the popup entry.
        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delTreeAction");
        am.put("delTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if (menuDelDevice.isEnabled()) {
                    delete();
                }
            }
        });

        // listener for tree handling by right mouse press
        getTree().addMouseListener(new MouseAdapter() {

            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events reports it.
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                } else {
                    super.mouseReleased(e);
                }
            }

            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                } else {
                    super.mousePressed(e);
                }
            }

            private void showPopup(MouseEvent e) {
                handlePopupEvent(e);
                // handlePopupEvent does nothing here. The menu items already have their enabled
                // state from the last updateActionButtons call.
                popupmenu.show((Component) e.getSource(), e.getX(), e.getY());
            }

        });

        {
            // registering this on the rootpanel 
            InputMap mainInputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap mainActionMap = getActionMap();

            // These keys are bound in the window-wide input map, so they work wherever the focus
            // is inside the dialog. F10 clicks the zoom button and so toggles the attribute
            // container.
            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "f10");
            mainActionMap.put("f10", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    buttonZoom.doClick();
                }
            });

            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()), "strgf");
            mainActionMap.put("strgf", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    // The search button's listeners are called directly with a synthetic
                    // "Filter_button" event, so the shortcut reaches actionPerformed without
                    // clicking the button.
                    ActionEvent e = new ActionEvent(buttonSearch, 1, "Filter_button");
                    for (ActionListener listener : buttonSearch.getActionListeners()) {
                        listener.actionPerformed(e);
                    }
                }
            });

            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()
                    | InputEvent.SHIFT_MASK), "strgshiftf");
            mainActionMap.put("strgshiftf", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    // Clearing the search from the keyboard works only while the menu item is
                    // enabled and no load thread is alive, so a clear never starts over a running
                    // load.
                    if (menuClearSearch.isEnabled() && (loadingthread == null || !loadingthread.isAlive())) {
                        ActionEvent e = new ActionEvent(menuClearSearch, 1, "Filter_button");
                        for (ActionListener listener : menuClearSearch.getActionListeners()) {
                            listener.actionPerformed(e);
                        }
                    }
                }
            });

            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "f5");
            mainActionMap.put("f5", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    ActionEvent e = new ActionEvent(buttonRefresh, 1, "GerBestakt");
                    // F5 reloads only while the refresh button is enabled and no load thread is
                    // alive. The synthetic event carries "GerBestakt", which actionPerformed
                    // treats as a reload.
                    if (buttonRefresh.isEnabled() && (loadingthread == null || !loadingthread.isAlive())) {
                        for (ActionListener listener : buttonRefresh.getActionListeners()) {
                            listener.actionPerformed(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the view menu item whose action command equals currentTreeStructur and unmarks all
     * others. It is also called after a view switch is refused, because the clicked radio item
     * would otherwise stay marked.
     */
    private void refreshStructureMenu() {
        for (Component comp : viewStructureMenu.getMenuComponents()) {
            if (comp instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) comp;
                item.setSelected(item.getActionCommand().equals(currentTreeStructur));
            }
        }
    }

    /**
     * Setting the path fires the selection listener and so refreshAccordingToSelection.
     * scrollPathToVisible opens the branches above the node and scrolls to it. A null path clears
     * the selection, as neu does when the new node has no parent.
     */
    private void setTreeSelection(TreePath treepath) {
        getTree().setSelectionPath(treepath);
        getTree().scrollPathToVisible(treepath);
    }

    public Icon getIcon() {
        return (ResourceCache.getResourceImage("geraete_32.gif"));
    }
    
   /**
    * hält ggf. die zu selektierende GerID
     * -1 means no device is waiting to be shown.
    */
    private int rememberedgerid = -1;

    /** The node, which is currently under the drag. */
    private SorterTreeNode lastHoveredNode = null;

    // Drag-and-drop handling for the device tree: a drop target adapter that highlights hovered nodes,
    // validates drags and moves or copies devices, plus a callback that refreshes user data when a user changes.
    private class InventoryDropTargetAdapter extends DropTargetAdapter {

        /**
         * A change between copy and move can change the outcome of dropAllowed. The highlight is
         * therefore cleared and the drag judged again as on enter.
         */
        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
            //unmark node if it was marked before
            if (lastHoveredNode != null) {
            	// The field is cleared before nodeChanged, so getLastHoveredNode already returns
            	// null when the old node is repainted.
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            dragEnter(dtde);
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            //unmark node if it was marked before
            if (lastHoveredNode != null) {
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            //If User has only the right to read the data, reject drop.
            if ((getStartClass().getPrivileges() & 0x100) != 0) {
                dtde.rejectDrop();
                return;
            }
            // A dragged node whose device id or user id is -1 cannot be dropped.
            if ((treeStructur == null) || (currentNode == null) ||
                    (treeStructur.getGeraeteID(currentNode) == -1) || (treeStructur.getUserID(currentNode) == -1)) {
                dtde.rejectDrop();
                return;
            }
            //If there was an active change of an object, wait for a decision to drop or reject.
            if(!checkForChanges(null)){
                return;
            }
            Point location = dtde.getLocation();
            TreePath path = getTree().getPathForLocation(location.x, location.y);
            if (path == null) {
                return;
            }
            Object obj = path.getLastPathComponent();
            if ((obj != null) && (obj instanceof SorterTreeNode)) {
                String langkey;
                String title, msg;
                // The title and message keys depend on the action: ACTION_COPY uses the copy
                // texts, any other action uses the move texts. The message gets the dragged and
                // the target node's texts.
                langkey = dtde.getDropAction() == DnDConstants.ACTION_COPY ? "GerCopy" : "GerMove";
                title = HelpDeskClient.getTranslation(langkey);
                langkey = dtde.getDropAction() == DnDConstants.ACTION_COPY ? "GerCopyMsg" : "GerMoveMsg";
                msg = HelpDeskClient.getTranslation(langkey, new String[]{currentNode.toString(), obj.toString()}, null);
                int result = JOptionPane.showConfirmDialog(Geraetebestand.this, msg, title, JOptionPane.YES_NO_OPTION);
                // The drop is accepted before the answer is checked. A No or a closed dialog then
                // ends it with dropComplete(false) and nothing else happens.
                dtde.acceptDrop(dtde.getDropAction());
                if (result != 0) {
                    //result might be Yes(0), No(1) or Canceled(2). If decide, not to drop, give up.
                    dtde.dropComplete(false);
                    return;
                }
                setWaitCursor();
                SorterTreeNode targetNode = (SorterTreeNode) obj;
                SorterTreeNode oldParent = (SorterTreeNode) currentNode.getParent();
                //remember expanded rows
                ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates((SorterTreeNode) targetNode.getParent());
                if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
                    // cloneChildNodes stores a copy of the dragged device and each of its
                    // descendants. The top copy gets parent id 0 and each child copy gets the new
                    // id of its copied parent. If the top copy cannot be stored, the drop fails.
                    SorterTreeNode clonedNode = cloneChildNodes(currentNode, 0);
                    if (clonedNode == null) {
                        dtde.dropComplete(false);
                        resetWaitCursor();
                        return;
                    }
                    currentNode = clonedNode;
                    oldParent = (SorterTreeNode) currentNode.getParent(); //remember the new parent
                    //dont like this here, but:
                    //right now the data in the database needs to be updated for following queries
                    try{
                    // After a copy, the handlers are loaded with the clone's device and user, so
                    // that performDrop works on the new record.
                    getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(currentNode).getGerID()),false);                    
                    userDataHandler.execute(new Integer(treeStructur.getDeviceObject(currentNode).getUserID()),false);
                    }catch(SQLException sqle){
                        HelpDeskClient.stacktraceOut(sqle, "Geraetebestand", getStartClass());
                    }
                }
                // For a copy, dropAllowed is asked again about the clone. performDrop receives
                // this dialog and returns whether the drop succeeded.
                if (treeStructur.dropAllowed(currentNode, targetNode, dtde.getDropAction())) {
                    boolean accepted = treeStructur.performDrop(currentNode, targetNode, Geraetebestand.this);
                    dtde.dropComplete(accepted);
                    // The old parent is re-sorted, and the node for the moved device id is looked
                    // up in mapOfDevicesNodes and selected.
                    if (oldParent != null) {
                        int id = treeStructur.getDeviceObject(currentNode).getGerID();
                        updateNodeStructure(oldParent);
                        SorterTreeNode findNode = findNodeForGerID(id);
                        setTreeSelection(new TreePath(findNode.getPath()));
                    }
                    //set deviceId for the local db-handlers from the treenode
                    try{
                    getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(currentNode).getGerID()),false);
                    userDataHandler.execute(new Integer(treeStructur.getDeviceObject(currentNode).getUserID()),false);
                    }catch(SQLException sqle){
                        HelpDeskClient.stacktraceOut(sqle, "Geraetebestand", getStartClass());
                    }                    
                } else {
                    dtde.dropComplete(false);
                }
                restoreExpandedState(expandedNodes);
                expandedNodes.clear();
                expandedNodes = null;
                // Expansion is restored from the list saved before the drop, and currentNode,
                // which is the clone after a copy, is selected.
                setTreeSelection(new TreePath(currentNode.getPath()));
                resetWaitCursor();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            //unmark node if it was marked before
            if (lastHoveredNode != null) {
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            super.dragExit(dte);
        }

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            //If User has only the right to read the data, reject drag.
            if ((getStartClass().getPrivileges() & 0x100) != 0){
                dtde.rejectDrag();
                //unmark node if it was marked before
                if (lastHoveredNode != null) {
                	SorterTreeNode lastcopy = lastHoveredNode;
                    lastHoveredNode = null;
                    ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                    lastcopy=null;
                }
                return;
            }
            if ((treeStructur == null) || (currentNode == null) || (treeStructur.getGeraeteID(currentNode) == -1) || (treeStructur.getUserID(currentNode) == -1)) {
                dtde.rejectDrag();
                //unmark node if it was marked before
                if (lastHoveredNode != null) {
                	SorterTreeNode lastcopy = lastHoveredNode;
                    lastHoveredNode = null;
                    ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                    lastcopy=null;
                }
            }
            Point location = dtde.getLocation();
            TreePath path = getTree().getPathForLocation(location.x, location.y);
            if (path != null) {
                Object obj = path.getLastPathComponent();
                //remove marked parent node
                if (lastHoveredNode != null && !lastHoveredNode.equals(obj)) {
                	SorterTreeNode lastcopy = lastHoveredNode;
                    lastHoveredNode = null;
                    ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                    lastcopy=null;
                }
                if ((obj != null) && (obj instanceof SorterTreeNode)) {
                    //If the UserID of the target node is a key in existingUsers, the node stands for an user and so a
                    // drop is allowed.
                    Integer newUserId = treeStructur.getUserID((SorterTreeNode) obj);
                    if (existingUsers.containsKey(newUserId)) {
                        if (treeStructur.dropAllowed(currentNode, (SorterTreeNode) obj, dtde.getDropAction())) {
                            dtde.acceptDrag(dtde.getDropAction());
                            //mark new parent node
                            if (lastHoveredNode == null || !lastHoveredNode.equals(obj)) {
                                lastHoveredNode = (SorterTreeNode) obj;
                                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastHoveredNode);
                            }
                            return;
                        }
                    }
                }
            }
            else if (lastHoveredNode != null){
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            dtde.rejectDrag();
        }

        /**
         * Each mouse move repeats the full dragEnter check, so the highlight and the accept or
         * reject decision follow the pointer.
         */
        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            dragEnter(dtde);
        }
    }

    /**
     * Applies a changed user record only when it is the user now loaded into userDataHandler. A
     * null key becomes -1. On a match, the handler's data is updated, the user field's controller
     * is notified, and the field shows the new user name.
     */
    @Override
    public void userDataChanged(UserModel user) {
        Object obj = userDataHandler.getCurrentKey();
        int id = obj==null ? -1 : ((Number)obj).intValue();
        if(id == user.getUsrId()){            
            UserDataUtilities.updateUserData(null, userDataHandler, user);
            DbFieldPanelAdapter usernamefield = (DbFieldPanelAdapter)(Object)userDataHandler.getField("UsrID");
            DbFieldReplacementPanelController drpc = usernamefield.getInternalController();
            drpc.notifyDataChanges();
            drpc.updateTextForObject(user.getUsername()); 
        }
    }

   /**
    * Sind alle Komponenten vollständig angemeldet? Erst dann darf der Ladethread auf sie zugreifen.
    */
    private volatile boolean componentsReady = false;

    /**
     * User id of the selected node as set by refreshAccordingToSelection, or the id of a user just
     * made by createNewUser. It is -1 when the node has no user.
     */
    private int currentUserID = -1;

    /**
     * Serialises the background loads started by refreshAccordingToSelection, so at most one of
     * them calls execute on the handlers at a time.
     */
    private final Object selectionLoadLock = new Object();

    /**
     * Incremented on the event thread for each selection. A load thread that finds the counter
     * changed when it gets the lock returns without loading. Example: three quick selections get
     * numbers 1, 2 and 3; while thread 1 loads, 2 and 3 wait; 2 then sees 3 and returns, so only 3
     * loads.
     */
    private volatile int selectionLoadCount = 0;

    /**
     * Source of a pending move. copy clears it and cut sets it, so at most one of the two sources
     * is set. paste clears it after pasting, and delete clears it when the deleted node is among
     * its ancestors.
     */
    private SorterTreeNode cuttedNode = null;

    /**
     * Source of a pending copy. It stays set after a paste, so the same node can be pasted again,
     * and each paste stores new records. delete clears it only when exactly this node is deleted.
     */
    private SorterTreeNode copiedNode = null;
    
   /**
    * Cache für Benutzer- und Gerätedaten
    */
    private CachedDataDisposer cache;

    //------------------------------Methoden und Funktionen-----------------------------------------------------


    /**
     * lädt die in der Datenbank geänderten Geräte nach und startet
     * bei Änderungen an der Baumstruktur den Blink-Timer
     */
    private void checkForUpdateableDevices()
    {
        // The method works on a copy of the pending ids.
        Vector<Integer> allKeys = new Vector<Integer>();
        allKeys.addAll(reloadableDevices);
        if (allKeys.size() == 0)
        	return;
        boolean needInformation = false;

        if (allKeys.size() <= 10) /// nur bis zu 10 geänderte Datensätze einzeln laden, bei mehr wird nur benachrichtigt
        {
            for (Integer changeid : allKeys)
            {
                // updateDevice is called before the ||, so every device is updated even after an
                // earlier one has returned true.
                needInformation = updateDevice(changeid) || needInformation;
                /**
                 * den aktuellen Knoten wieder selektieren
                 */
                if (currentNode != null)getTree().setSelectionPath(new TreePath(currentNode.getPath()));
            }
        }
        else
        {
            // With more than ten changes no device is loaded one by one. Example: eleven pending
            // ids set needInformation, nothing is reloaded, the list is cleared, and only the
            // blinking refresh button shows that the tree is out of date.
            needInformation = true;
        }

        // The count and highest id are read again after these updates, so handleReConnect compares
        // against a state that already includes them.
        controllDataSet();

        reloadableDevices.clear();

        if (needInformation)
        {
            // The timer is started only if it is not running. loadTreeData stops it and sets the
            // normal icon again.
            if (!blinkTimer.isRunning())blinkTimer.start();
        }
    }


    /**
     * aktualisiert ein Gerät nach Änderung in der Datenbank
     *
     * @param changedevid die ID des geänderten Geräts, -1 wird ignoriert
     * @return true, wenn sich die Baumstruktur geändert hat und darauf hingewiesen werden muss
     */
    private boolean updateDevice(int changedevid)
    {
        if (changedevid == -1)return false;
        boolean needInformation = false;
        /**
         * hat man am aktuellen Gerät Daten verändert und diese nicht übernommen, wird
         * nachgefragt und bei Ablehnung abgebrochen
         */
        boolean currentDevicechanged = getInternDataHandler().isChanged();
        boolean currentDeviceSelected = getInternDataHandler().getCurrentKey().equals(
                new Integer(changedevid));
        // If the changed device is the selected one and has unsaved edits, the user decides. Yes
        // goes on with the reload. Any other answer marks the data as not saveable, updates the
        // buttons and returns false without touching the tree.
        if (currentDevicechanged && currentDeviceSelected)
        {
            int result = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgDeviceChanged"),
                    HelpDeskClient.getTranslation("msgDeviceChangedTit"), JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION)
            {
            	// With dataSaveable false, checkForChanges stops prompting and updateActionButtons
            	// takes away the save option. The next data change event that has a key sets it
            	// back to true.
            	dataSaveable = false;
            	updateActionButtons();
                return false;
            }
        }

        com.inet.jj.cli.JJResultSet rs = null;
        com.inet.helpdesk.util.CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            DataHandler gerData = cache.getData(CachedDataDisposer.GERAETETYPEN, true);
            /// die zusätzliche Spalte zurücksetzen, wenn sie in der Liste der verbotenen Felder enthalten ist
            for (String forbiddenfield : DB_DISALLOWEDFIELDS)
            {
                if (forbiddenfield.equalsIgnoreCase(additionalColumn))
                {
                    additionalColumn = "";
                }
            }

            if (additionalColumn.length() > 0)
            {
                DbFieldValues field = getInternDataHandler().getField(
                        additionalColumn);
                /// die zusätzliche Spalte zurücksetzen, wenn es das Feld nicht gibt
                if (field == null)additionalColumn = "";
            }
            // The "GeraeteBestand" statement gets the device id as its only parameter. A row means
            // the device still exists. No row takes the deleted branch below.
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GeraeteBestand",
                    1, false);
            pst.setObject(1, new Integer(changedevid));
            rs = pst.executeQuery();
            try
            {
                if (rs.next())
                {/// das Gerät ist noch vorhanden
                    int gerID = rs.getInt("GerID");
                    DeviceObject deviceobj = null;
                    DefaultTreeModel defaultTreeModel = (DefaultTreeModel)
                            getTree().getModel();
                    SorterTreeNode existingNode = mapOfDevicesNodes.get(gerID);
                    if (existingNode != null)
                    {
                        /// vorhandenes Geräteobjekt mit den neuen Daten aktualisieren
                        deviceobj = treeStructur.getDeviceObject(existingNode);
                        ArrayList<String> changedFieldNames = new ArrayList<String>();
                        // The names collected in changedFieldNames are checked. Only a change in a
                        // field that isStructureChangeField reports makes the node a candidate for
                        // moving.
                        DeviceObject.updateDeviceData(deviceobj, rs, gerData, changedFieldNames);
                        for (String fieldname : changedFieldNames)
                        {
                            if (treeStructur.isStructureChangeField(fieldname))
                            {
                                needInformation = true;
                            }
                        }

                        // The node is moved only when a structure field changed and the open
                        // record has no unsaved edits. Otherwise needInformation stays true and
                        // the caller starts the blink timer.
                        if (needInformation && !currentDevicechanged)
                        {
                            /**
                             * ein für die Baumstruktur relevantes Feld wurde geändert,
                             * der Knoten wird entfernt und neu eingesetzt
                             */
                        	treeStructur.removeNode(existingNode, mapOfDevicesNodes, true, false);

                            existingNode.setUserObject(deviceobj);
                            /// danach wieder einsetzen
                            SorterTreeNode highestNode = existingNode;

                            // insertNode may return a node, which is used as the top of the
                            // changed branch. When it returns null, the moved node itself is used.
                            SorterTreeNode insertNode = treeStructur.insertNode(existingNode, mapOfDevicesNodes, true, true);
                            if (insertNode != null)
                            {
                            	highestNode = insertNode;
                            }

                            ArrayList<SorterTreeNode> saveExpandedStates = this.saveExpandedStates(highestNode);

                            // If insertNode returned a node that has a parent, that node's
                            // children are re-sorted. If it returned null, the moved node's parent
                            // is re-sorted. A moved node without a parent makes the whole root
                            // re-sort.
                            if (highestNode != null && highestNode.getParent() != null && insertNode != null)
                            {
                                highestNode.sortChildren(true);
                                defaultTreeModel.nodeStructureChanged(highestNode);
                            }
                            else if (highestNode != null && highestNode.getParent() != null)
                            {
                                SorterTreeNode itemParentNode = (SorterTreeNode) highestNode.getParent();
                                itemParentNode.sortChildren(true);
                                defaultTreeModel.nodeStructureChanged(highestNode.getParent());
                            }
                            else
                            {
                            	SorterTreeNode root = (SorterTreeNode) existingNode.getRoot();
                                root.sortChildren(true);
                                defaultTreeModel.nodeStructureChanged(existingNode.getRoot());
                            }

                            restoreExpandedState(saveExpandedStates);

                            // The move has been shown in the tree, so this device needs no blink.
                            needInformation = false;
                        }
                        else
                        {
                            // No structure change, or unsaved edits are open: the node keeps its
                            // place and is only repainted with the updated object.
                            existingNode.setUserObject(deviceobj);

                            defaultTreeModel.nodeChanged(existingNode);
                        }
                    }
                    else
                    {
                        /// neues Gerät, neuen Knoten einsetzen
                        deviceobj = DeviceObject.createDeviceObject(gerID, rs, gerData);
                        existingNode = new SorterTreeNode(deviceobj);
                        mapOfDevicesNodes.put(deviceobj.getGerID(), existingNode);
                        if (treeStructur != null)
                        {
                        	this.treeStructur.insertNode(existingNode, this.mapOfDevicesNodes, true, true);
                            defaultTreeModel.nodeChanged(existingNode);
                        }
                    }
                    // The additional column is stored as a pair: the raw value and a display
                    // string. An Integer is resolved through the field's data provider; for
                    // example 7 becomes the display string of the data object with key 7. Any
                    // other value uses toString. Without a column both entries are null.
                    String displayString = null;
                    Object additionalColumnfeld = null;
                    if (additionalColumn.length() > 0)
                    {
                        /// Wert der zusätzlichen Spalte auslesen
                        additionalColumnfeld = rs.getObject(additionalColumn);
                    }
                    if (additionalColumnfeld != null)
                    {
                        /// als nächstes ein String, der diesen Wert als Anzeigetext enthält
                        if (additionalColumnfeld instanceof Integer)
                        {
                            displayString = getInternDataHandler()
                                    .getField(additionalColumn).getDataProvider()
                                    .getDataObject(((Number) additionalColumnfeld).intValue())
                                    .getDisplayString();
                        }
                        else
                        {
                            displayString = additionalColumnfeld.toString();
                        }
                    }
                    deviceobj.setSpecialField(new Object[]
                            {additionalColumnfeld, displayString
                    });

                    // If the changed device was the selected one, currentNode now points to its
                    // node, which may be a new node after a move.
                    if (currentDeviceSelected)currentNode = existingNode;
                    /**
                     * bei knappem Speicher abbrechen
                     */
                    Runtime runtime = Runtime.getRuntime();
                    if (runtime.freeMemory() < 4242880L && runtime.maxMemory()
                            == runtime.totalMemory())
                    {
                        throw new OutOfMemoryError(
                                "Not enough memory to continue loading inventory. Cleaning data.");
                    }
                }
                else
                {
                    /// das Gerät wurde gelöscht
                    if (currentDeviceSelected)currentNode = null;
                    SorterTreeNode node = mapOfDevicesNodes.get(changedevid);
                    DefaultTreeModel defaultTreeModel;
                    SorterTreeNode rootNode;
                    boolean isNodeAnc = false;
                    if (currentNode != null)
                    {
                        // isNodeAnc is true only when the deleted node lies on the path of
                        // currentNode and the open record has unsaved edits. In that case
                        // removeNode gets false as its third argument, and only the old parent is
                        // repainted.
                        isNodeAnc = currentNode.isNodeAncestor(node) && currentDevicechanged;
                    }
                    if (node == null)return false;
                    defaultTreeModel = treeStructur.getTreeModel();
                    TreeNode prevParent = node.getParent();
                    TreeNode[] oldpath = node.getPath();

                    if (treeStructur != null)
                    {
                    	treeStructur.removeNode(node, mapOfDevicesNodes,
                        		(!currentDevicechanged || !isNodeAnc), true);

                        defaultTreeModel.nodeChanged(node);
                    }

                    mapOfDevicesNodes.remove(changedevid);
                    if (prevParent != null)
                    {
                        if ((!currentDevicechanged && !isNodeAnc))
                        {
                            rootNode = (SorterTreeNode) defaultTreeModel.getRoot();
                            // The walk goes up the old path from the deleted node and takes the
                            // deepest node that still has a parent, because a detached node has
                            // none. That node is re-sorted. If none qualifies, the root is kept,
                            // and since the root has no parent no update follows.
                            for (int i = oldpath.length - 1; i >= 0; i--)
                            {
                                if (oldpath[i] != null && oldpath[i].getParent() !=
                                        null)
                                {
                                    rootNode = (SorterTreeNode) oldpath[i];
                                    break;
                                }
                            }
                            if (rootNode.getParent() != null)
                            {
                                updateNodeStructure(rootNode);
                            }
                        }
                        else
                        {
                            ((DefaultTreeModel) getTree().getModel()).
                                    nodeChanged(prevParent);
                            needInformation = isNodeAnc;
                        }
                    }
                }
                // If the selected device was updated or deleted, both handlers load their current
                // keys again, so the form shows the database state.
                if (currentDeviceSelected)
                {
                    /**
                     * den aktuellen Datensatz neu laden, für die GUI-Ausgabe
                     * und den richtigen Zustand
                     */
                    getInternDataHandler().execute(getInternDataHandler().getCurrentKey());
                    userDataHandler.execute(
                            userDataHandler.getCurrentKey());
                }
            }
            catch (OutOfMemoryError oome)
            {
                /// wenig Speicher mehr verfügbar, die Knotenmap wird geleert
                HelpDeskClient.stacktraceOut(
                        new Exception(oome.getCause()), "Geraetebestand",
                        getStartClass());
                JOptionPane.showMessageDialog(this,
                        UtilFunctions.getMessageFromError(oome),
                        "Out Of Memory", JOptionPane.ERROR_MESSAGE);
                // With too little memory, the node map is emptied so its nodes can be freed. The
                // tree stays as it is until the next full load.
                mapOfDevicesNodes.clear();
            }
        }
        catch (Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
        finally
        {
            // Close failures are ignored, including the case where the statement or the result was
            // never created.
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }

        return needInformation;
    }

    /**
     * Enables or disables the tree, the tabs and both form handlers together. Before
     * componentsReady only the user tab is touched, because the other parts may not exist yet.
     * Disabling also sets every move button off. The user tab ends up non-editable in every case.
     */
    private void setNavigation(boolean enabled)
    {
    	if (componentsReady)
    	{
	        // setComponentEnabled is called only when the handler's state actually differs from
	        // the requested one.
	        if (getInternDataHandler().areComponentsEnabled() != enabled)
	        {
	            getInternDataHandler().setComponentEnabled(enabled);
	            userDataHandler.setComponentEnabled(enabled);
	        }
	        getTree().setEnabled(enabled);
	        tab.setEnabled(enabled);
	        if (!getStartClass().hasPrivilege(256))
	        {
	        }
	        if(!enabled)
	        buttonPanel.setMoveOptions(0, null);
    	}
        if (userTab != null)
        {
	        userTab.setEditable(false);
        }
    }

    /**
     * liest die Anzahl der Geräte und die aktuelle höchste ID aus der Datenbank
     */
    private void controllDataSet()
    {
        com.inet.jj.cli.JJResultSet rs = null;
        com.inet.helpdesk.util.CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            // "GerBestKontrolle" takes no parameters. Its columns Anzahl and aktuell are read as
            // the count and the highest id. If there is no row or the query fails, the previous
            // values stay.
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GerBestKontrolle",
                    0, false);
            rs = pst.executeQuery();
            if (rs.next())
            {
                currentDeviceCount = rs.getInt("Anzahl");
                currentDeviceMaxID = rs.getInt("aktuell");
            }
        }
        catch (Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * ändert den MausCursor in den WartenCursor um
     */
    private void setWaitCursor()
    {
        // Besides the cursor, every toolbar control that would start another load, search or view
        // change is disabled. Each call must be paired with resetWaitCursor, which enables them
        // again.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        buttonRefresh.setEnabled(false);
        viewStructureMenu.setEnabled(false);
        buttonSearch.setEnabled(false);
        buttonZoom.setEnabled(false);
        if (buttonDeviceMan != null)
        {
            buttonDeviceMan.setEnabled(false);
        }
            searchDDB.setEnabled(false);
    }

    /**
     * setzt den MausCursor wieder auf seinen Standardzustand zurück
     */
    private void resetWaitCursor()
    {
        setCursor(Cursor.getDefaultCursor());
        buttonRefresh.setEnabled(true);
        viewStructureMenu.setEnabled(true);
        buttonSearch.setEnabled(true);
        // Zoom is enabled again only while the attribute tab is selected, the same rule
        // updateActionButtons applies.
        buttonZoom.setEnabled(tab.getSelectedComponent().equals(
                gerTab));
        if (buttonDeviceMan != null)
        {
            buttonDeviceMan.setEnabled(true);
        }
        searchDDB.setEnabled(true);
    }

    /**
     * erzeugt einen neuen DefaultTreeModel abhängig von der aktuellen
     * Baumstruktur und ihren Bedingungen
     *
     * @return DefaultTreeModel
     */
    private DefaultTreeModel buildTreeModel(boolean withSetup)
    {
        // The changed ids of the old structure are copied into the structure that replaces it.
        int changedIDs[];
        changedIDs = null;
        if (treeStructur != null)
        {
            changedIDs = treeStructur.getChangedIDs();
        }
        else
        {
            // Without an existing structure, setUp is forced no matter what the caller passed.
            withSetup = true;
        }


        // The provider gets the current view key and the old structure and returns the structure
        // to use from now on.
        treeStructur = TreeStructurProvider
                .getTreeStructur(currentTreeStructur, treeStructur);

	    // Valid user ids are the keys of existingUsers, which loadTreeData rebuilds from the
	    // cache's valid users.
	    treeStructur.setValidUserIds(existingUsers.keySet());

        if (changedIDs != null)
        {
            for (int u = 0; u < changedIDs.length; u++)
            	treeStructur.insertChangeId(changedIDs[u]);
        }


        treeStructur.setStartClass(getStartClass());
        treeStructur.setDeviceTypeData(cache.getData(CachedDataDisposer.GERAETETYPEN, true));
        treeStructur.setFilterVector(filterIds);
        if (withSetup)
        {
            treeStructur.setUp(mapOfDevicesNodes);
        }

        // Every known device node is inserted into the structure. A failure on one node is printed
        // and the others are still inserted.
        for (int key: mapOfDevicesNodes.getAllKeys())
        {
            SorterTreeNode deviceobjnode = mapOfDevicesNodes.get(key);

            try
            {
            	treeStructur.insertNode(deviceobjnode, mapOfDevicesNodes, true, true);
            }
            catch (Throwable t)
            {
            	t.printStackTrace();
            }
        }

        return treeStructur.getTreeModel();
    }

  /**
   * Moves the cut node, or a freshly stored copy of the copied node and its descendants, under
   * currentNode, in the same way as a drop: dropAllowed decides, the handlers are loaded for the
   * node being moved, performDrop places it, and the old parent is re-sorted. Pending edits are
   * resolved first.
   */
  protected void paste()
  {
    if (!menuPasteDevice.isEnabled())
    {
      return;
    }
    if ((getStartClass().getPrivileges() & 0x100) != 0)
    {
      return;
    }
    // when no tree is loaded or currentNode or pastedNode is missing -> nothing to do
    if (treeStructur == null || currentNode == null || copiedNode == null && cuttedNode == null)
    {
      return;
    }
    if (copiedNode != null)
    {
      // only nodes with a device id and a user id can be pasted
      if (treeStructur.getGeraeteID(copiedNode) == -1 ||
              treeStructur.getUserID(copiedNode) == -1)
      {
        return;
      }
    }
    if (cuttedNode != null)
    {
      // only nodes with a device id and a user id can be pasted
      if (treeStructur.getGeraeteID(cuttedNode) == -1 ||
              treeStructur.getUserID(cuttedNode) == -1)
      {
        return;
      }
    }
    if (!checkForChanges(null))
    {
      return;
    }
    if (currentNode != null && currentNode instanceof SorterTreeNode)
    {
      setWaitCursor();
      SorterTreeNode targetNode = currentNode;
      SorterTreeNode oldParent = null;
      SorterTreeNode actionNode = null;
      if (copiedNode != null)
      {
        actionNode = copiedNode;
        oldParent = (SorterTreeNode) copiedNode.getParent();
      }
      else
      {
        actionNode = cuttedNode;
        oldParent = (SorterTreeNode) cuttedNode.getParent();
      }
      // The expanded nodes below the target's parent are saved before anything moves.
      ArrayList<SorterTreeNode> saveExpandedStates = saveExpandedStates((SorterTreeNode) targetNode.getParent());
      if (copiedNode != null)
      {
        // a copy works on cloned nodes
        SorterTreeNode clonedNode = cloneChildNodes(actionNode, 0);
        if (clonedNode == null)
        {
          resetWaitCursor();
          return;
        }
        actionNode = clonedNode;
        oldParent = (SorterTreeNode) actionNode.getParent();
        try
        {
          getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(actionNode).getGerID()), false);
          userDataHandler.execute(new Integer(treeStructur.getDeviceObject(actionNode).getUserID()), false);
        } catch (SQLException e)
        {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
      }
      // A copied source is checked as a copy action, a cut source as a move action.
      if (treeStructur.dropAllowed(actionNode, targetNode, copiedNode != null ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE))
      {
        // reload actionnodes internfields by geraeteids
        try
        {
          // The handlers load the device and user of the node being moved both before and after
          // performDrop, so the form afterwards shows the record at its new place.
          getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(actionNode).getGerID()), false);
          userDataHandler.execute(new Integer(treeStructur.getDeviceObject(actionNode).getUserID()), false);
        } catch (SQLException e)
        {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
        treeStructur.performDrop(actionNode, targetNode, this);
        if (oldParent != null)
        {
          updateNodeStructure(oldParent);
        }
        try
        {
          getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(actionNode).getGerID()), false);
          userDataHandler.execute(new Integer(treeStructur.getDeviceObject(actionNode).getUserID()), false);
        } catch (SQLException e)
        {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
      }
      // expand tree
      restoreExpandedState(saveExpandedStates);
      saveExpandedStates.clear();
      saveExpandedStates = null;
      setTreeSelection(new TreePath(actionNode.getPath()));
      resetWaitCursor();
    }
    // Only the cut source is forgotten after pasting. The copy source stays, so each further paste
    // stores another set of records.
    if (cuttedNode != null)
    {
      cuttedNode = null;
    }
    updateActionButtons();
    getTree().repaint();
  }

  /**
   * Only remembers currentNode as the copy source and clears any cut source; nothing is written
   * until paste. It does nothing while the copy menu item is disabled.
   */
  protected void copy()
  {
    if (!menuCopyDevice.isEnabled())
    {
      return;
    }
    copiedNode = currentNode;
    cuttedNode = null;
    updateActionButtons();
    getTree().repaint();
  }

  /**
   * Remembers currentNode as the node to move on the next paste and clears any copy source.
   * getCuttedNode gives other classes access to it.
   */
  protected void cut()
  {
    if (!menuCutDevice.isEnabled())
    {
      return;
    }
    copiedNode = null;
    cuttedNode = currentNode;
    updateActionButtons();
    getTree().repaint();
  }

  public SorterTreeNode getCuttedNode()
  {
    return cuttedNode;
  }

  /**
   * Drops the search: empties filterIds, forgets the where clause, rebuilds the tree model with
   * setUp from every device in mapOfDevicesNodes, and then restores the expanded nodes and the
   * previous selection. If the user cancels the save prompt, the filter stays.
   */
  public void clearFilter()
  {
    if (!checkForChanges(null))
    {
      return;
    }
    setWaitCursor();
    filterIds.clear();
    menuClearSearch.setEnabled(filterIds.size() > 0);
    buttonSearch.setSelected(filterIds.size() > 0);
    SorterTreeNode rememberedNode = currentNode;
    currentWhereClause = null;
    // The history popup is rebuilt without a radio mark, because no stored clause equals null.
    buildSearchHistory();
    final SorterTreeNode root = (SorterTreeNode) getTree().getModel().getRoot();
    final ArrayList<SorterTreeNode> saveExpandedStates = saveExpandedStates(root);
    final DefaultTreeModel model = buildTreeModel(true);
    try
    {
      getTree().setModel(model);
      updateNodeStructure(root);
    } catch (OutOfMemoryError oome)
    {
      // If memory runs out while the tree is being rebuilt, the model gets a null root and the
      // tree shows nothing.
      model.setRoot(null);
    }
    restoreExpandedState(saveExpandedStates);
    if (rememberedNode != null)
    {
      setTreeSelection(new TreePath(rememberedNode.getPath()));
    }
    updateMoveButtonState();
    updateActionButtons();
    resetWaitCursor();
  }

  @Override
  public void configToolPopup(MenuButtonPopup mbp)
  {
    // The tool popup is rebuilt every time. The field customisation menu is filled only on the
    // attribute tab and is disabled on the others, and a fresh view menu follows it.
    mbp.removeAll();
    JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
    if (tab.getSelectedComponent().equals(gerTab))
    {
      gerAttribute.configPopUp(felderMenu);
      // The first two entries that configPopUp adds are removed from the field menu.
      felderMenu.remove(0);
      felderMenu.remove(0);
      // border
      felderMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder(
              new LineBorder(Color.black, 1, false), UtilFunctions.DIALOG_CENTER_BORDER));
    }
    else
    {
      felderMenu.setEnabled(false);
    }
    mbp.add(felderMenu);
    // ansicht
    JMenu ansichtMenu = new JMenu(HelpDeskClient.getTranslation("AnsichtNach"));
    configViewMenu(ansichtMenu);
    mbp.add(ansichtMenu);
  }

  /**
   * Adds one radio item per view to a new button group, with this dialog as the listener.
   * actionPerformed treats any menu item event whose command differs from currentTreeStructur as a
   * view switch. The third and fourth labels combine "MenBestand" with a field label; a fifth view
   * is added only when additionalColumn matches an entry of DB_COLUMNNAMES.
   */
  private void configViewMenu(JMenu viewMenu)
  {
    ButtonGroup menugroup = new ButtonGroup();
    JRadioButtonMenuItem radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, "MenBestand1", currentTreeStructur.equals("MenBestand1"), this);
    viewMenu.add(radioMenuItem);
    radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, "MenBestand2", currentTreeStructur.equals("MenBestand2"), this);
    viewMenu.add(radioMenuItem);
    radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, HelpDeskClient.getCombinedTranslation("MenBestand", getInternDataHandler().getField(TBLGER_ANLNR).getLabelText()), "MenBestand3", currentTreeStructur.equals("MenBestand3"), this);
    viewMenu.add(radioMenuItem);
    radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, HelpDeskClient.getCombinedTranslation("MenBestand", getInternDataHandler().getField(TBLGER_GER1).getLabelText()), "MenBestand4", currentTreeStructur.equals("MenBestand4"), this);
    viewMenu.add(radioMenuItem);
    // check if an additional column is defined
    if (additionalColumn.length() > 0)
    {
      for (String[] dbfield : DB_COLUMNNAMES)
      {
        if (dbfield[1].equalsIgnoreCase(additionalColumn))
        {
          radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, HelpDeskClient.getCombinedTranslation("MenBestand", getInternDataHandler().getField(dbfield).getLabelText()), "MenBestand5", currentTreeStructur.equals("MenBestand5"), this);
          viewMenu.add(radioMenuItem);
        }
      }
    }
  }

  /**
   * Puts a where clause at the front unless it is null, empty or already the newest entry, then
   * cuts the list to five. A clause found further down is added again, so it can appear twice.
   * Example: [A,B,C,D,E] plus F gives [F,A,B,C,D].
   */
  private void addSearchHistoryEntry(String whereClause)
  {
    if (whereClause == null || whereClause.length() == 0)
    {
      return;
    }
    if (searchhistory.indexOf(whereClause) == 0)
    {
      return;
    }
    else
    {
      searchhistory.add(0, whereClause);
    }
    if (searchhistory.size() > 5)
    {
      searchhistory.setSize(5);
    }
    buildSearchHistory();
  }

  /**
   * Rebuilds the history part of the search popup. Labels count from the oldest entry: with three
   * clauses, index 0 is shown as 3 and index 2 as 1. Only the first entry equal to
   * currentWhereClause gets the radio mark, even if the clause appears twice.
   */
  private void buildSearchHistory()
  {
    // Everything after index 0 is removed; index 0 holds the clear-search item.
    for (int i = searchHistoryPopup.getComponentCount() - 1; i >= 1; i--)
    {
      searchHistoryPopup.remove(i);
    }
    AbstractAction switchSearch = new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e)
      {
        // If the user cancels the save prompt, the popup is rebuilt, so the radio mark goes back
        // to the active search.
        if (!checkForChanges(null))
        {
          buildSearchHistory();
          return;
        }
        // The action command is the history index. The clause becomes current and the search runs
        // again without being added to the history, because newSearch is false.
        currentWhereClause = searchhistory.get(Integer.parseInt(e.getActionCommand()));
        treeStructur.setUp(mapOfDevicesNodes);
        loadSearchResult(false, null, currentNode, false);
        menuClearSearch.setEnabled(filterIds.size() > 0);
        buttonSearch.setSelected(filterIds.size() > 0);
      }
    };
    searchHistoryPopup.add(new JSeparator());
    ButtonGroup bg = new ButtonGroup();
    boolean markisfree = true;
    for (int i = 0; i < searchhistory.size(); i++)
    {
      boolean toSelect = searchhistory.get(i).equals(currentWhereClause) &&
              markisfree;
      if (toSelect)
      {
        markisfree = false;
      }
      searchHistoryPopup.add(HelpDeskClient.getRadioMenuItem(bg, HelpDeskClient.getTranslation("Suchvorgang") + " " + (searchhistory.size() - i), String.valueOf(i), toSelect, switchSearch));
    }
  }

  /**
   * Node highlighted as the drop target, or null when no drag is over a node that may take the
   * drop.
   */
  public SorterTreeNode getLastHoveredNode()
  {
    return lastHoveredNode;
  }

  /**
   * Loads the records of the newly selected node after resolving pending edits. The handler loads
   * run on a new thread, one at a time under selectionLoadLock, and a load that a newer selection
   * has overtaken is skipped. Widget updates go back to the event thread through invokeLater. A
   * null path clears currentNode.
   */
  private void refreshAccordingToSelection(TreePath newLeadSelectionPath)
  {
    int gerid = -1;
    DbFieldValues usernamefield = userDataHandler.getField("UsrID");
    if (newLeadSelectionPath != null)
    {
      Object lastPathComponent = newLeadSelectionPath.getLastPathComponent();
      if (lastPathComponent != null && lastPathComponent instanceof SorterTreeNode)
      {
        SorterTreeNode selectedNode = (SorterTreeNode) lastPathComponent;
        // Here hasNoDataloaded means the device key is -1 and the user field holds a value. In
        // that state neither branch prompts about pending changes.
        boolean hasNoDataloaded = new Integer(-1).equals(getInternDataHandler().getCurrentKey()) && usernamefield != null && usernamefield.getValue() != null;
        if (currentNode == selectedNode)
        {
          // Selecting the node that is already current loads nothing. For a node without a device
          // id, the device handler only gets postChange(false).
          if (!hasNoDataloaded)
          {
            if (treeStructur.getGeraeteID(currentNode) == -1)
            {
              try
              {
                getInternDataHandler().postChange(false);
              } catch (SQLException e1)
              {
                HelpDeskClient.stacktraceOut(e1, "Geraetebestand", getStartClass());
              }
            }
            return;
          }
        }
        else
        {
          if (!hasNoDataloaded)
          {
            // On cancel the selection jumps back to currentNode. That fires this method again with
            // the current node, which then returns early.
            boolean checkForChanges = checkForChanges(selectedNode);
            if (!checkForChanges)
            {
              setTreeSelection(new TreePath(currentNode.getPath()));
              return;
            }
          }
        }
        currentNode = selectedNode;
        gerid = treeStructur.getGeraeteID(currentNode);
        currentUserID = treeStructur.getUserID(currentNode);
        // For a node without a user, setUserID is called with -1.
        if (currentUserID == -1)
        {
          treeStructur.setUserID(currentNode, -1, true);
        }
      }
    }
    else
    { // no node selected
      // Clearing the selection also prompts. On cancel the old node is selected again.
      if (!checkForChanges(null))
      {
        setTreeSelection(new TreePath(currentNode.getPath()));
        return;
      }
      currentNode = null;
    }
    // The wait cursor is shown only when there is a device or user to load. It is reset at the end
    // of this method, right after the thread starts, not when the load has finished.
    if (gerid != -1 || currentUserID >= 0)
    {
      setWaitCursor();
    }
    final int deviceId = gerid;
    final int userId = currentUserID;
    // The pre-increment gives this load its own number. Because the counter is volatile, the
    // thread sees any later increments.
    final int loadSeq = ++selectionLoadCount;
    // Database loads run on a new thread. Every Swing update is posted back with invokeLater.
    // The loads run one at a time, and a load superseded by a newer selection is skipped.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        synchronized (selectionLoadLock)
        {
        if (loadSeq != selectionLoadCount)
        {
          return;
        }
        try
        {
          // With a user id, the user record is loaded and the id becomes the user field's initial
          // value. The user field is then made editable only for a device node and only without
          // privilege 256.
          if (userId >= 0)
          {
            userDataHandler.execute(new Integer(userId), false);
            userDataHandler.getField("UsrID").setInitialValue(Integer.valueOf(userId));
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  userTab.setEditable(false);
                  usernamefield.setEditable(deviceId > -1 && !getStartClass().hasPrivilege(256));
                } catch (Exception e)
                {
                  // ignored
                }
              }
            });
          }
          else
          {
            // Without a user, the user handler gets postChange(false). For a device node the user
            // field is enabled, so a user can be assigned.
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  userTab.setEditable(false);
                  userDataHandler.postChange(false);
                  if (deviceId > -1)
                  {
                    DbFieldValues usernamefield = userDataHandler.getField("UsrID");
                    usernamefield.setEnabled(true);
                  }
                } catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            });
          }
          if (deviceId > -1)
          {
            // The device record is loaded on this thread after the user part, still holding the
            // lock.
            getInternDataHandler().execute(new Integer(deviceId), false);
          }
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              // update userdataheader
              ticketUserDataTab.setUserDisplayName(cache.getUser(userId));
              if (usernamefield.getButton() != null)
              {
                usernamefield.getButton().setEnabled(deviceId > -1);
              }
              addonLoad(userId >= 0);
            }
          });
        } catch (SQLException e1)
        {
          HelpDeskClient.stacktraceOut(e1, "Geraetebestand", getStartClass());
        }
        }
      }
    }).start();
    try
    {
      // For a node without a device, postChange(false) is called on the device handler right away
      // on the event thread, without waiting for the load thread.
      if (gerid < 0)
      {
        getInternDataHandler().postChange(false);
      }
    } catch (SQLException e2)
    {
      // ignored
    }
    updateMoveButtonState();
    updateActionButtons();
    if (gerid != -1 || currentUserID >= 0)
    {
      resetWaitCursor();
    }
    userTab.setEditable(false);
  }

    /**
     * Set after internalSave or changeDeviceUsers writes a device. The search command reads it so
     * that repeating the same where clause still runs the search again after a save, and it clears
     * the flag.
     */
    private boolean dataChanged=false;
    
    
    /**
     * Dispatches menu, toolbar and button panel commands. Every JMenuItem event is taken as a
     * choice of view: a command equal to currentTreeStructur is ignored, and any other command
     * becomes the new view key.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() instanceof javax.swing.JMenuItem)
        {
            // Wenn die Baumstruktur gewechselt wurde
            if (!currentTreeStructur.equals(evt.getActionCommand()))
            {
                // If the user cancels the save prompt, the view stays, and the menu marks are set
                // back to it.
                if (!checkForChanges(currentNode))
                {
                    refreshStructureMenu();
                    return;
                }
                setWaitCursor();
                currentTreeStructur = evt.getActionCommand();
                refreshStructureMenu();
                // The chosen view is stored as the user option that initDialog reads at the next
                // start.
                getStartClass().setUserOption(
                        "inventoryTreeStructur",
                        currentTreeStructur);
                SorterTreeNode rememberedNode = currentNode;
                SorterTreeNode rootNode = (SorterTreeNode)getTree().getModel().getRoot();
                // Without a root no tree exists yet, so only the key changes, and the next load
                // builds the chosen view.
                if (rootNode!=null)
                {
                    DefaultTreeModel model = buildTreeModel(true);
                    try
                    {
                        getTree().setModel(model);
                        rootNode = (SorterTreeNode)getTree().getModel().getRoot();
                        // filterIds holds a -1 marker plus the ids found, so more than one entry
                        // means a search is active. The root then shows the hit count; for example
                        // [-1, 12, 40] gives 2.
                        if (filterIds.size() > 1)
                        {
                            rootNode.setUserObject(new DataObject(
                                    -1,
                                    HelpDeskClient.getCombinedTranslation("GerBenSuchen",
                                                                          String
                                            .valueOf(filterIds.size() - 1)),
                                    0, ResourceCache
                                            .getResourceImage("geraete_16.gif")));
                            model.nodeChanged(rootNode);
                        }
                        updateNodeStructure(rootNode);

                    } catch (OutOfMemoryError oome)
                    {
                        model.setRoot(null);
                    }
                }
                
                if (rememberedNode!=null)
                {
                    setTreeSelection(new TreePath(rememberedNode.getPath()));
                }
                int remGeraeteID=treeStructur.getGeraeteID(rememberedNode);
                // The previous node stays selected only if it is a device and, during a search,
                // one of the hits. Otherwise the first leaf under the root is selected and becomes
                // currentNode.
                if (rememberedNode==null || remGeraeteID==-1|| (filterIds.size()>1 && !filterIds.contains(new Integer(remGeraeteID))))
                {
                    rememberedNode = (SorterTreeNode)rootNode.getFirstLeaf();
                    setTreeSelection(new TreePath(rememberedNode.getPath()));
                    currentNode = rememberedNode;
                    
                }
                try
                {
                    getInternDataHandler().execute(new Integer(treeStructur.getGeraeteID(rememberedNode)));
                    Integer userID=new Integer(treeStructur.getUserID(rememberedNode));
                    userDataHandler.execute(userID);
                } catch (SQLException e)
                {
                    HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
                }
                
                
                
                resetWaitCursor();
                updateActionButtons();
            }
        } else if (evt.getActionCommand().startsWith("BUTTON_MOVE_"))
        { // Ein Move Button wurde gedr??ckt
            // Next and previous walk the whole tree in preorder through getNextNode and
            // getPreviousNode, so they also step into collapsed branches. setTreeSelection then
            // opens and scrolls to the target. Without a current node both start at the root's
            // first child.
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)((DefaultTreeModel) getTree()
                    .getModel()).getRoot();
            DefaultMutableTreeNode nextSelection=null;
            if (root==null)
            { // Kein Root Element genau wie der Baum, also kommt hier nichts!
                return;
            }
            if (evt.getActionCommand().equals("BUTTON_MOVE_NEXT")) {
                if (currentNode==null)
                {
                    nextSelection = (DefaultMutableTreeNode)root
                    .getFirstChild();
                } else {
                    nextSelection = currentNode.getNextNode();
                }
            } else if (evt.getActionCommand().equals( "BUTTON_MOVE_PREVIOUS"))
            {
                if (currentNode==null)
                {
                    nextSelection = (DefaultMutableTreeNode)root
                    .getFirstChild();
                } else {
                    nextSelection = currentNode.getPreviousNode();
                }
            } else if (evt.getActionCommand().equals("BUTTON_MOVE_FIRST"))
            {
                nextSelection =  (DefaultMutableTreeNode)root
                .getFirstChild();
            } else if (evt.getActionCommand().equals("BUTTON_MOVE_LAST"))
            {
                nextSelection = root.getLastLeaf();
            }
            
            if (nextSelection!=null)
            {
                TreePath selTreePath=new TreePath(nextSelection.getPath());
                setTreeSelection(selTreePath);
            }
        } else if ("GerBestakt".equals(evt.getActionCommand()) && (loadingthread==null || !loadingthread.isAlive()))
        { // Ger?tebestand dargestellt und Aktualisieren button g?klickt
            if (!checkForChanges(currentNode))
            {
                return;
            }
            if (!buttonSearch.isSelected())
            {
                loadTreeData();
            } else
            {
                treeStructur.setUp(mapOfDevicesNodes);
                loadSearchResult(true,null,currentNode,false);
            }
            SwingUtilities.invokeLater(new Runnable() { public void run(){
                userTab.setEditable(false);
            }});
        } else if ("BUTTON_COMMIT".equals(evt.getActionCommand()))
        { //Speichern Button gedr??ckt
            save();
        } else if ("BUTTON_HELP".equals(evt.getActionCommand()))
        {
            help(); //??ffne und Lade das Hilfedokument
        } else if ("Zoom".equals(evt.getActionCommand()))
        {
           // The attribute field container is hidden while the zoom button is selected, leaving
           // more room for the description.
           gerAttribute.setVisible(!buttonZoom.isSelected());
        } else if ("Filter_button".equals(evt.getActionCommand()))
        {
            // The search dialog is created once and reused. The clause read after setVisible
            // decides what happens: a non-empty clause runs a search, an empty one clears the
            // filter.
            if (inventorySearch==null)
            {
                inventorySearch=new InventorySearch(this);   
            }
                
            inventorySearch.setVisible(true);
            String whereClause=inventorySearch.getWhereClause();
            if (whereClause.length()>0)
            { // eine where Klausel wurde erstellt, also ladne wir die Daten neu
                // The same clause runs again only when dataChanged shows that a save happened in
                // between. Otherwise only the button states are refreshed.
                if (whereClause.equals(currentWhereClause) && !dataChanged)
                {
                    buttonSearch.setSelected(filterIds.size()>0);
                    menuClearSearch.setEnabled(filterIds.size()>0);
                    return;
                }
                dataChanged = false;
                if(!checkForChanges(null))
                {
                    buttonSearch.setSelected(filterIds.size()>0);
                    menuClearSearch.setEnabled(filterIds.size()>0);
                    return;
                }
                currentWhereClause=whereClause;
                treeStructur.setUp(mapOfDevicesNodes);
                loadSearchResult(true,null,currentNode,false);
                buttonSearch.setSelected(true);
                menuClearSearch.setEnabled(true);
            } else
            {
                clearFilter();
                dataChanged = false;
            }
        } else if ("Einstellungen".equals(evt.getActionCommand()))
        { // Falls der User geraetebestand einstellungen ??ffnet und kein privileg dazu hat
            // The settings dialog opens only for users without privilege 256.
            if (!getStartClass().hasPrivilege(256))
            {
                getStartClass().showOptionDialogTitle("OPTIONS_INVENTORY",
                 HelpDeskClient.getTranslation("Einstellungen") +' '+HelpDeskClient.getTranslation("BestMan"),
                 SizesAndPositionFunctions.getFrame(this),
                 new String[] {"259", "261", 
                  "258", "260"}
                 , null);
            }
        } 
    }
    
    /**
     * @see com.inet.helpdesk.dialogs.HelpDeskDialog#dialogActionImpl(int)
     */
    public void dialogActionImpl(int typ)
    {
        // typ 0 marks the view as visible, applies the device ids queued while it was hidden, and
        // publishes the button state. typ 1 marks it as hidden, after which timeProcessGet only
        // queues ids.
        if(typ == 0)
        {
            viewIsVisible = true;
            checkForUpdateableDevices();
            getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
        }else if(typ == 1)
        {
            viewIsVisible = false;
        }
    }
    
    
    @Override
    public boolean handleDialogChange(boolean closeAction)
    {
        // Switching away or closing goes ahead only when pending edits were saved or discarded.
        return checkForChanges(null);
    }
    
    
    /**
     * 
     * @see com.inet.helpdesk.dialogs.HelpDeskDialog#firstVisibleCall()
     */
    public void firstVisibleCall()
    {
        // Registers this dialog as the creator of new users for the user search field, then calls
        // postChange(false) on both handlers.
        super.firstVisibleCall();
        try
        {
            DbFieldPanelAdapter panelAdapter=(DbFieldPanelAdapter)(Object) getField(TBLAUF_USER);
            DbFieldValuesUserSearchPanelController controller=(DbFieldValuesUserSearchPanelController)panelAdapter.getInternalController();
            controller.setNewUserCreator(this);
            getInternDataHandler().postChange(false);
            userDataHandler.postChange(false);
        } catch (SQLException e)
        {
            HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
        }
    }

    /**
     * Reports the ids this client changed: up to ten ids as a comma-separated list, more than ten
     * as the multiple-ids marker, none as an empty string. Example: eleven changed ids send the
     * marker. Nothing is set before a tree structure exists.
     */
    @Override
    public void timeProcessPut(Properties list)
    {
        if (treeStructur!=null)
        {
            int[] changedIDs=treeStructur.getChangedIDs();
            if (changedIDs.length>0)
            {
                if (changedIDs.length>10)
                {
                    list.setProperty("deviceschanged","multipleidschanged");
                } else
                {
                    list.setProperty("deviceschanged",UtilFunctions.getKommaSeperatedSQLString(changedIDs,false));
                }
            } else
            {
                list.setProperty("deviceschanged","");    
            }
        }
    }
    
    /**
     * The marker starts the blink timer and drops the queued ids. A list is split at commas, and
     * each trimmed part that parses as an integer is queued; " 5, x,7" queues 5 and 7. The devices
     * are reloaded at once only while the view is visible.
     */
    @Override
    public void timeProcessGet(Properties answers)
    {
        String deviceChangedProperty=answers.getProperty("deviceschanged");
        if (deviceChangedProperty!=null && deviceChangedProperty.trim().length()>0)
        {
            if (deviceChangedProperty.equals("multipleidschanged"))
            {
                if (!blinkTimer.isRunning())
                {
                    blinkTimer.start();   
                }
                reloadableDevices.clear();
            } else
            {
                String[] changedids=deviceChangedProperty.split(",");
                for (String changeid : changedids) {
                    try
					{
						reloadableDevices.add( Integer.valueOf( changeid.trim() ) );
					} catch( NumberFormatException e )
					{
					}
				}
                if (viewIsVisible)
                {
                    checkForUpdateableDevices();
                }
            }
        }
    }
    
    /**
     * Runs currentWhereClause on a new loadingthread. It updates known devices from the rows,
     * fills filterIds with -1 plus each hit, rebuilds the model without setUp, labels the root
     * with the hit count, restores expansion and selection, and loads the selected node's records.
     * With join the caller waits for the thread, as loadTreeData does.
     */
    private void loadSearchResult(final boolean newSearch, final ArrayList<SorterTreeNode> saveExpandedStates, final SorterTreeNode rememberedNode, boolean join)
    {
        if (!checkForChanges(null))
        {
            buildSearchHistory();
            return;
        }
        loadingthread = new Thread(new Runnable(){
        	public void run() {
        		setWaitCursor();
        		SorterTreeNode selectedNode=currentNode;
        		SorterTreeNode findNodeForGerID=null;
        		// A device id requested through showDevice during a load takes priority over the
        		// node passed in.
        		if (rememberedgerid>=0)
        		{
        		    findNodeForGerID=findNodeForGerID(rememberedgerid);
        		    rememberedgerid=-1;
        		}
        		if (findNodeForGerID!=null)
        		{
        		    selectedNode=findNodeForGerID;
        		} else
        		if (rememberedNode!=null)
        		{
        		    selectedNode=rememberedNode;
        		}
        		// currentNode is cleared while the search runs, so updateActionButtons turns off
        		// the actions that need a node.
        		currentNode=null;
        		updateMoveButtonState();
        		updateActionButtons();
                JJResultSet rs=null;
                CommandHandler.PreparedStatementWrapper pst=null;
                try 
                {
                    // A clause that mentions tblAttachments.fileName uses the attachment variant
                    // of the search statement.
                    String commandName=(currentWhereClause.indexOf("tblAttachments.fileName")==-1)?"GeraeteBestandSuchen":"GeraeteBestandSuchenAttachment";
                    pst=getStartClass().getCommandHandler()
                        .getPreparedStatement("HDS", commandName, 1, false);
                    pst.setObject("Where",currentWhereClause);
                    rs=pst.executeQuery();
                    filterIds.clear();
                    filterIds.add(new Integer(-1)); // damit dieser layer den rootnode stellt
                    // Start Systemobject ?ber die gefilterten Ger?te anfragen
                    try
                    {
                        DataHandler gerData=cache.getData(CachedDataDisposer.GERAETETYPEN,true);    
                        while (rs.next())
                        {
                            int gerID=rs.getInt("GerID");
                            SorterTreeNode existingNode=mapOfDevicesNodes.get(gerID);
                            if (existingNode!=null)
                            {
                                DeviceObject deviceobj=treeStructur.getDeviceObject(existingNode);
                             	// Only devices already in mapOfDevicesNodes are updated here. A
                             	// hit without a node still counts in filterIds.
                             	DeviceObject.updateDeviceData(deviceobj,rs,gerData,null);
                            }
                            filterIds.add(new Integer(gerID));
                        }
                    } catch (OutOfMemoryError oome)
                    {
                        HelpDeskClient.stacktraceOut(new Exception(oome.getMessage()),"Geraetebestand",getStartClass());
                        JOptionPane.showMessageDialog(Geraetebestand.this,UtilFunctions.getMessageFromError(oome),"Out Of Memory",JOptionPane.ERROR_MESSAGE);
                        // If memory runs out, filterIds is emptied, so the model is built without
                        // a filter.
                        filterIds.clear();
                    }
                } catch (Exception e)
                {
                    HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
                } finally
                {
                    try
                    {
                        rs.close();
                    } catch (Throwable t){}
                    try
                    {
                        pst.close();
                    } catch (Throwable t){}
                }
                ArrayList<SorterTreeNode> innersaveExpandedStates=null;
                // Expanded nodes are saved from the current root only when the caller passed none.
                if (saveExpandedStates==null)
                {
                    innersaveExpandedStates = saveExpandedStates((SorterTreeNode)getTree().getModel().getRoot());
                }
                DefaultTreeModel model=buildTreeModel(false);
                SorterTreeNode rootNode=(SorterTreeNode)model.getRoot();
                // The root shows the hit count, which is the size minus the -1 marker; [-1, 3, 8]
                // gives 2.
                rootNode.setUserObject(new DataObject(-1,HelpDeskClient.getCombinedTranslation("GerBenSuchen",String.valueOf(filterIds.size() - 1)),0,ResourceCache.getResourceImage("geraete_16.gif")));
                model.nodeChanged(rootNode);
                if (newSearch)
                {
                    addSearchHistoryEntry(currentWhereClause);
                }
                if (saveExpandedStates!=null)
                {
                    restoreExpandedState(saveExpandedStates);
                } else
                if (innersaveExpandedStates!=null)
                {
                    restoreExpandedState(innersaveExpandedStates);
                }
                // Neu selektion an der Treeview setzen
                if (selectedNode!=null)
                {
                    DeviceObject deviceObject=treeStructur.getDeviceObject(selectedNode);
                    if (deviceObject!=null)
					{
						// The previous node stays selected if its device is one of the hits.
						// Otherwise, and for nodes without a device, the first leaf under the root
						// is selected.
						if (filterIds.contains(new Integer(deviceObject.getGerID())))
						{
							setTreeSelection(new TreePath(selectedNode.getPath()));
						} else
						{
							selectedNode = (SorterTreeNode)rootNode.getFirstLeaf();
							setTreeSelection(new TreePath(selectedNode.getPath()));
						}
					} else
					{
						selectedNode = (SorterTreeNode)rootNode.getFirstLeaf();
						setTreeSelection(new TreePath(selectedNode.getPath()));
					}
                } else
				{
					selectedNode = (SorterTreeNode)rootNode.getFirstLeaf();
					setTreeSelection(new TreePath(selectedNode.getPath()));
				}
                
                currentNode = selectedNode;
                try
				{
                	// The selected node's device and user are loaded on this thread, before the
                	// final button update.
                	getInternDataHandler().execute(new Integer(treeStructur.getGeraeteID(selectedNode)));
                	userDataHandler.execute(new Integer(treeStructur.getUserID(selectedNode)));
				} catch (SQLException e)
				{
				    HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
				}
				
				// Runs on the event thread and posts itself again while loadingthread is alive. It
				// is still alive at this point, so the button and cursor update runs only after
				// the thread has ended.
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						if ( loadingthread!=null && loadingthread.isAlive() )
						{
							SwingUtilities.invokeLater(this);
						} else
						{
							updateMoveButtonState();
			        		updateActionButtons();
			        		buttonSearch.setSelected( filterIds.size() > 0 );
			        		menuClearSearch.setEnabled( filterIds.size() > 0 );
			        		resetWaitCursor();
						}
					}
				});
        	}
        });
        loadingthread.start();
        if (join)
        {
            try
			{
				loadingthread.join();
			} catch( InterruptedException e )
			{
			}   
        }
    }
    
    /**
     * Counts a node's device ancestors by following ParentID through mapOfDevicesNodes until an id
     * is negative. Example: device 30 with parent 20, whose parent 10 has ParentID -1, gives 2.
     * neu and updateActionButtons refuse a new device at a count of ten.
     */
    private int getParentCount(SorterTreeNode selectedNode)
    {
        int parentcount=0;
        if (selectedNode!=null && treeStructur!=null)
        {
            DeviceObject curDevObj=treeStructur.getDeviceObject(selectedNode);
            while (curDevObj!=null)
            {
                if (curDevObj.getParentID()>=0)
                {
                    parentcount++;
                    curDevObj=treeStructur.getDeviceObject(mapOfDevicesNodes.get(curDevObj.getParentID()));    
                } else
                {
                    curDevObj=null;   
                }
            }
        }
        return parentcount;
    }
    
    /**
     * Prompts only when the user may write, the data is saveable, a node is current, and either
     * the device record has changes (for a device node) or the user record has changes. Yes
     * returns the result of internalSave, No resets and returns true, Cancel returns false. With
     * nothing to save it returns true.
     */
    private boolean checkForChanges(SorterTreeNode selectNode)
    {
        if (!getStartClass().hasPrivilege(256) && dataSaveable && currentNode!=null && (treeStructur.getDeviceObject(currentNode)!=null && getInternDataHandler().isChanged() || userDataHandler.isChanged()))
        { // wenn sich die Daten ge?dert haben sollen d??rfen ist er nun zum speichern aufgefordert. 
            int choice = JOptionPane.showConfirmDialog(this,HelpDeskClient.getTranslation("msgSave"),HelpDeskClient.getTranslation("Speichern"),JOptionPane.YES_NO_CANCEL_OPTION);
            ClosingMsgObserver.getInstance().noticeMsgBoxShown();
            if (choice == JOptionPane.YES_OPTION)
            { // Ja gedr?ckt. zum Speichern. momentanen Baumpfad abspeichern.
                // After saving, the requested node is selected, or currentNode when none was
                // requested.
                return internalSave(selectNode==null?currentNode:selectNode); // Speichern
            }
            else if (choice == JOptionPane.NO_OPTION)
            { // Nein gedr?ckt
                getInternDataHandler().reset();
                userDataHandler.reset();
                getField(TBLAUF_USER).resetChanges();
                // After the reset, the user field shows again the name of the user its value
                // refers to, parsed from the field's string value.
                UserModel user=cache.getUser(Integer.valueOf(getField(TBLAUF_USER).getStringValue()));
                if (user!=null)
                {
                    getField(TBLAUF_USER).updateTextForObject(user.getUsername());   
                }
                
                return true;
            }
            // wenn man cancel (dies segt wenn ich true zur?ckgebe, dass die Daten nutzbar ind) -> nun kann das Men? aber nicht angepasst werden)
            return false;
        }
        return true;
    }

    //Plugin extension
    private List<DataPanelController> additionalPluginTabs;

   /**
    * Builds the right-hand tabs. The device handler owns the attribute fields and the description.
    * The user handler is separate. The license, vendor and SLA handlers each give their first
    * field to the device handler and become its slaves. Plugin tabs are inserted at their own
    * positions and get data change events if they listen for them, so additionalPluginTabs must
    * already be set.
    */
   public JPanel getTabPanel(){
      GridBagLayout gbl = new GridBagLayout();
      JPanel pan = new JPanel( gbl );
      tab = new JTabbedPane();
      tab.setName("geraetebestandTabbedPane");
      tab.addChangeListener( new ChangeListener(){

         @Override
         public void stateChanged( ChangeEvent e ){
            // Switching tabs recomputes the actions, for example zoom, which works only on the
            // attribute tab.
            updateActionButtons();
         }
      } );
      UtilFunctions.insertComponent( tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, 1, 1.0, 1.0, 10 );

      /*
       * Buttons
       */
      buttonPanel = new ControllerButtonPanel( 83, this );
      UtilFunctions.insertComponent( buttonPanel, pan, gbl, 0, 1, 1, 1, UtilFunctions.WITHOUT_TOP,
                                     GridBagConstraints.HORIZONTAL, 1.0, 0.0, 10 );

      // -----------------------------------------------------
      // 1. Reiter: Geräteattribute
      boolean updateable = (getStartClass().getPrivileges() & 0x100) == 0;
      DeviceDataNotification notifier = new DeviceDataNotification( updateable );
      // This dialog listens to the notifier, so dataChanged can set dataSaveable back to true.
      notifier.addDataChangeListener( this );

      gerAttribute = new FieldContainer( this );
      gerAttribute.setFillColumnsInLastRow( true );
      gerAttribute.setStates( getOptions(DB_COLUMNNAMES.length, updateable), "DeviceViewOption",
                              1 );
      gerAttribute.initDataFields( getStartClass(), DB_COLUMNNAMES, 0 );

      /*
       * Beschreibung
       */
      DbFieldValues descriptionField = DbFieldValuesFactory.createDbFieldValues( updateable
            ? 0 : 16, TBLGER_DESC, getStartClass(),
                                                                               null, this );

      gerTab = UtilFunctions.getWrappingPanel( new JComponent[]{gerAttribute, descriptionField.getRightComponent()},
                                               new double[]{0f, 1f} );
      tab.addTab( HelpDeskClient.getTranslation( "GerDaten" ), null, gerTab, null );
      // The device handler is keyed by TBLGER_MAIN_KEY. It is created after the attribute fields
      // exist and is then set as their handler.
      setInternDataHandler( new DataEditHandler(getStartClass(), TBLGER_MAIN_KEY, this, notifier));
      gerAttribute.setFieldHandler( getInternDataHandler() );
      // zur Übergabe an den DIalog Manager hinzufügen
      getInternDataHandler().addValueField( descriptionField );
      // Ausführung der Slaves soll in einem seperaten Thread gestartet werden
      getInternDataHandler().setThreadExecutionForSubData( true );

      // -----------------------------------------------------
      // 2. Reiter: Benutzerdaten
      userTab = new UserDataTab( getStartClass(), this );
      userTab.initDataFields( getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0 );

      // The user tab is set to state 32 for read-only users, and also when option 32768 is set and
      // privilege 8 is missing. The same option and privilege decide below whether the master data
      // can be edited.
      if( !updateable || (getStartClass().isOptionSet( 32768 ) && !getStartClass().hasPrivilege( 8 ))){
         userTab.setComponentsState( 32 );
      }

      ticketUserDataTab = new TicketUserDataTab(userTab, new AbstractAction(){
         @Override
         public void actionPerformed(ActionEvent actionEvent){
            Object uservalue = userDataHandler.getField( "UsrID" ).getValue();
            int userID = uservalue != null ? ((Number)uservalue).intValue() : -1;
            UserModel user = cache.getUser( userID );
            if(user != null)
               getStartClass().showOptionDialog( "OPTIONS_USERMANAGER_LITE", SizesAndPositionFunctions.getFrame(Geraetebestand.this),
                                                 new String[] { "201.5" }, user );
         }});
      boolean stammdatenEnabled = true;
      if(getStartClass().isOptionSet(32768)) {// - Option:"Stammdaten der Benutzer" aktiv
        stammdatenEnabled = getStartClass().hasPrivilege( 8 );// - Recht zum Ändern der Stammdaten prüfen
      }
      ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);

      tab.addTab( HelpDeskClient.getTranslation( "Benutzerdaten" ), null, ticketUserDataTab, null );

      // -----------------------------------------------------
      // 3. Reiter: Lizenzen
      licenseTab = new LicenseDataTab( getStartClass(), this, updateable );
      tab.addTab( HelpDeskClient.getTranslation( "LizID" ), null, licenseTab, null );
      vendorTab = new VendorDataTab( getStartClass(), this, updateable );
      tab.addTab( HelpDeskClient.getTranslation( "Verk" ), null, vendorTab, null );
      slaTab = new SLADataTab( getStartClass(), this, updateable );
      tab.addTab( HelpDeskClient.getTranslation( "SLA" ), null, slaTab, null );

      // -----------------------------------------------------
      for (int i = 0; i < additionalPluginTabs.size(); i++) {
         tab.insertTab(
               additionalPluginTabs.get(i).getPanelDescription(),
               null,
               additionalPluginTabs.get(i).getPanel(),
               null,
               additionalPluginTabs.get(i).getPanelPosition());
         if(additionalPluginTabs.get(i) instanceof DataChangeListener){
            notifier.addDataChangeListener( (DataChangeListener)additionalPluginTabs.get(i) );
         }
      }

      // -----------------------------------------------------
      // Sub-Handler für die weiteren Reiter:
      userDataHandler = new DataEditHandler( getStartClass(), "User_ID", this, notifier );
      userTab.setFieldHandler( userDataHandler );

      licenseDataHandler = new DataEditHandler( getStartClass(), TBLLIZENZEN_MAIN_KEY, this, null );
      licenseTab.setFieldHandler( licenseDataHandler );
      // removeValueField(0) takes the license handler's first field. It becomes a field of the
      // device handler with default 0 and this handler as dependent, and addSlave then registers
      // the license handler with the device handler. The vendor and SLA handlers below follow the
      // same steps.
      DbFieldValues dbf = licenseDataHandler.removeValueField( 0 );
      getInternDataHandler().addValueField(dbf); // add field to dialog manager
      dbf.setDefault( 0 );
      dbf.setDependentHandler( licenseDataHandler );
      getInternDataHandler().addSlave( licenseDataHandler );

      vendorDataHandler = new DataEditHandler( getStartClass(), TBLVERKAEUFER_MAIN_KEY, this, null );
      vendorTab.setFieldHandler( vendorDataHandler );
      dbf = vendorDataHandler.removeValueField( 0 );
      getInternDataHandler().addValueField( dbf );
      dbf.setDefault( 0 );
      dbf.setDependentHandler( vendorDataHandler );
      getInternDataHandler().addSlave( vendorDataHandler );

      slaDataHandler = new DataEditHandler( getStartClass(), TBLSLA_MAIN_KEY, this, null );
      slaTab.setFieldHandler( slaDataHandler );
      dbf = slaDataHandler.removeValueField( 0 );
      getInternDataHandler().addValueField( dbf );
      dbf.setDefault( 0 );
      dbf.setDependentHandler( slaDataHandler );
      getInternDataHandler().addSlave( slaDataHandler );

      // The current-date key is registered on the description text area, the purchase and warranty
      // date fields, and the user's FREI6 text area, when each of these exists.
      JComponent descComponent = descriptionField.getRightComponent();
      if( descComponent != null && descComponent instanceof TextAreaImplementierung ){
         ComponentAdjustment.registerCurrentDateKey( ((TextAreaImplementierung)descComponent).getComponent() );
      }
      DbFieldValues feld = getInternDataHandler().getField( TBLGER_KAUF );
      if( feld != null ){
         ComponentAdjustment.registerCurrentDateKey( feld.getTextField() );
      }
      feld = getInternDataHandler().getField( TBLGER_GEWAEHR );
      if( feld != null ){
         ComponentAdjustment.registerCurrentDateKey( feld.getTextField() );
      }
      feld = userDataHandler.getField( HelpDeskDialog.TBLUSER_FREI6 );
      if( feld != null ){
         descComponent = feld.getRightComponent();
         if( descComponent != null && descComponent instanceof TextAreaImplementierung ){
            ComponentAdjustment.registerCurrentDateKey( ((TextAreaImplementierung)descComponent).getComponent() );
         }
      }
      return pan;
   }

   /**
    * A change event that has a key allows saving again after updateDevice set dataSaveable to
    * false.
    */
   @Override
   public void dataChanged( DataChangeEvent evt ){
      if( evt.getKey() != null ){
         // ansonsten ist das Feld nicht veränderbar und es findet keine
         // Änderung statt
         dataSaveable = true;
      }
   }

   @Override
   public boolean isUserChangeable(){
      return true;
   }

   /**
    * Läd den Baum neu
    */
   private void loadTreeData(){
      // If the user cancels the save prompt, no reload starts.
      if( !checkForChanges( null ) ){
         return;
      }
      // The navigation stays off until the runnable at the end of the load turns it back on.
      setNavigation( false );
      // Daten im Hintergrund laden
      loadingthread = new Thread( new Runnable(){
         @Override
         public void run(){
            // This thread may start before initDialog has finished. componentsReady tells whether
            // the toolbar and the timer exist yet; if not, the first row read after they appear
            // does these updates.
            boolean everyThingReady = componentsReady;
            if( everyThingReady ){
               setWaitCursor();
               blinkTimer.stop();
               buttonRefresh.setIcon( ResourceCache.getResourceImage( "refresh_24.gif" ) );
               updateActionButtons();
            }
            // Before the load, garbage collection is requested and the thread sleeps 750 ms to
            // give it time to run.
            System.runFinalization();
            System.gc();
            // Dem Garbage Collector etwas Zeit geben
            try{
               Thread.sleep( 750 );
            }
            catch( InterruptedException _ie ){}
            // Expanded nodes are saved only when the components are ready; otherwise the value is
            // null and is skipped at the end.
            final ArrayList<SorterTreeNode> saveExpandedStates = everyThingReady ? saveExpandedStates( (SorterTreeNode)getTree().getModel().getRoot()) : null;
            SorterTreeNode rememberedNode = currentNode;
            currentNode = null;

            // Each row removes its id from this copy, so the entries left over afterwards are
            // devices that no longer exist. Example: known ids 1, 2 and 3 with rows for 1 and 3
            // leave 2, which is then removed from the tree.
            final TypespecificIntMap<SorterTreeNode> copymapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();
            int[] ckeys = mapOfDevicesNodes.getAllKeys();
            for( int k : ckeys ){
               copymapOfDevicesNodes.put( k, mapOfDevicesNodes.get( k ) );
            }
            DefaultTreeModel model = null;
            JJResultSet rs = null;
            CommandHandler.PreparedStatementWrapper pst = null;
            try {
               // Benutzerdaten abrufen
               List<UserModel> usersList = cache.getValidUsersList();// nur gültige Benutzer nutzbar
               /*
                * Gerätedaten aus dem Cache holen
                */
               DataHandler gerData = cache.getData(CachedDataDisposer.GERAETETYPEN, true );
               /*
                * Zusätzliche Spalte prüfen
                */
               for(String forbiddenfield : DB_DISALLOWEDFIELDS) {
                  // An additional column that is forbidden, or that the device handler does not
                  // know, is cleared before the query.
                  if( forbiddenfield.equalsIgnoreCase( additionalColumn ) ){
                     additionalColumn = "";
                  }
               }
               if( additionalColumn.length() > 0 ){
                  DbFieldValues field = getInternDataHandler().getField( additionalColumn );
                  if( field == null ){
                     additionalColumn = "";
                  }
               }
               /*
                * Gerätedaten inklusive der zusätzlichen Spalte abfragen
                */
               pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "GeraeteBestandTest",
                                                                               1, false );
               // The "Column" parameter is ", " plus the column name, for example ", Zimmer", or
               // an empty string when there is no additional column.
               pst.setObject( "Column", (additionalColumn.length() > 0 ? ", " + additionalColumn : additionalColumn ) );
               rs = pst.executeQuery();
               // The node map is emptied and rebuilt row by row. existingUsers is refilled from
               // the cache's valid users.
               mapOfDevicesNodes.clear();
               existingUsers.clear(); // Aktualisierung nötig
               for( UserModel user : usersList ){
                  existingUsers.put( user.getUsrId(), user );
               }
               /*
                * Lese das Suchergebnis der DB
                */
               try {
                  while( rs.next() ){
                     // Components that become ready during the loop get the wait cursor and the
                     // button reset at the next row.
                     if( !everyThingReady && componentsReady ){
                        setWaitCursor();
                        blinkTimer.stop();
                        buttonRefresh.setIcon( ResourceCache.getResourceImage( "refresh_24.gif" ) );
                        updateActionButtons();
                        everyThingReady = true;
                     }
                     // Prüfe: Ist das Gerät bereits als Treeobject vorhanden?
                     int gerID = rs.getInt( "GerID" );
                     DeviceObject deviceobj = null;
                     DefaultTreeModel defaultTreeModel = (DefaultTreeModel)getTree().getModel();
                     // For a node that already exists, only its data is updated, and it is
                     // repainted only when its caption text has changed.
                     SorterTreeNode streenode = copymapOfDevicesNodes.remove( gerID );
                     if( streenode != null ){
                        // Vorhanden, nur die Daten aktualisieren
                        deviceobj = treeStructur.getDeviceObject( streenode );
                        String caption = deviceobj.toString();
                        DeviceObject.updateDeviceData( deviceobj, rs, gerData, null );
                        if( !UtilFunctions.objectsEqual(caption, deviceobj.toString()) ){
                           defaultTreeModel.nodeChanged( streenode );
                        }
                     } else {
                        // Gerät generieren, noch nicht vorhanden
                        deviceobj = DeviceObject.createDeviceObject( gerID, rs, gerData );
                        // mache daraus einen knoten
                        streenode = new SorterTreeNode( deviceobj );
                        // A new node is inserted, and the parent of the highest node that
                        // insertNode created is re-sorted and reported as restructured.
                        if( treeStructur != null ){
                           SorterTreeNode highestNewNode = treeStructur.insertNode( streenode, mapOfDevicesNodes, true, true );
                           // wurden neue Knoten erzeugt, so führe entsprechende Meldung durch!
                           SorterTreeNode parent = (SorterTreeNode)highestNewNode.getParent();
                           parent.sortChildren( true );
                           defaultTreeModel.nodeStructureChanged( parent );
                        }
                        UserModel user = existingUsers.get( deviceobj.getUserID() );
                        // A device whose user is missing from the valid users, or is marked
                        // deleted, is flagged. updateActionButtons then disables the new-ticket
                        // submenu for it.
                        deviceobj.setDeviceOfDeletedUser( user == null || user.isDeleted() );
                     }
                     {
                        // Zusätzliche Gerätedetails ermitteln:
                        String displayString = null;
                        Object additionalColumnfeld = null;
                        if( additionalColumn.length() > 0 ){
                           additionalColumnfeld = rs.getObject( additionalColumn );
                        }
                        if( additionalColumnfeld != null ){
                           if( additionalColumnfeld instanceof Integer ){
                              displayString = getInternDataHandler().getField( additionalColumn ).getDataProvider().getDataObject( ((Number)additionalColumnfeld).intValue() ).getDisplayString();
                           } else {
                              displayString = additionalColumnfeld.toString();
                           }
                        }
                        // 2 Werte in dieser Kombination, 1.zum selbstständigen Anzeigen, 2. zum Formatierten Anzeigen
                        deviceobj.setSpecialField( new Object[]{ additionalColumnfeld, displayString } );
                     }
                     // erfasse alle Geräte
                     mapOfDevicesNodes.put( deviceobj.getGerID(), streenode );

                     /*
                      * Versuche Ressourcen frei zu machen damit Programm nicht in Endlosschleife läuft, sondern event.
                      * kontrolliert beendet werden kann...
                      */
                     Runtime runtime = Runtime.getRuntime();
                     // Below the memory threshold, with the heap already at its maximum, garbage
                     // collection is requested and the thread waits 1.5 s. If memory is still
                     // short, the translated error is thrown; the handler shows it and clears the
                     // node map.
                     if( (runtime.freeMemory() < 4242880L)
                         && runtime.maxMemory() == runtime.totalMemory() ){
                        System.runFinalization();
                        System.gc();
                        // Dem Garbage Collector etwas Zeit geben
                        try{
                           Thread.sleep( 1500 );
                        }
                        catch( InterruptedException _ie ){}
                        if( (runtime.freeMemory() < 4242880L)
                            && runtime.maxMemory() == runtime.totalMemory() ){
                           throw new OutOfMemoryError( HelpDeskClient.getTranslation( "msgOutOfMemoryGer" ) );
                        }
                     }
                  }
               }
               catch( OutOfMemoryError oome ){
                  HelpDeskClient.stacktraceOut( new Exception( oome.getMessage() ), "Geraetebestand",
                                                getStartClass() );
                  JOptionPane.showMessageDialog( Geraetebestand.this, UtilFunctions.getMessageFromError( oome ),
                                                HelpDeskClient.getTranslation( "msgOutOfMemoryGerTit") , JOptionPane.ERROR_MESSAGE );
                  mapOfDevicesNodes.clear();
               }
               // The count and highest id are read after a complete read of the rows.
               controllDataSet();
            }
            catch( Exception e ){
               HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );

            }
            finally{
               try{
                  rs.close();
               }
               catch( Throwable t ){}
               try{
                  pst.close();
               }
               catch( Throwable t ){}
            }
            /*
             * Warten, bis alle Komponenten bereit sind
             */
            while( !componentsReady ){
               // Polls every 100 ms until initDialog has finished, because the steps below use the
               // toolbar, the menus and the buttons.
               try{
                  Thread.sleep( 100 );
               }
               catch( InterruptedException ignore ){}
            }

            // During a search, and when no device was requested through showDevice, the search
            // runs again and this thread waits for it, so the removal of stale nodes below happens
            // after it.
            if( currentWhereClause != null && currentWhereClause.length() > 0 && rememberedgerid < 0 ){
               // Bei einer Where-Clause den Baum strukturieren
               loadSearchResult( false, saveExpandedStates, rememberedNode, true );
               // The list is emptied because the search has already restored it, so the final
               // runnable does not reopen the nodes a second time.
               saveExpandedStates.clear();
            } else {
               /*
                * Baummodell aus den geladenen Geräten neu aufbauen
                */
               model = buildTreeModel(false);
               try{
                  boolean updateNeeded = false;
                  TreeModel tempmodel = getTree().getModel();
                  if( tempmodel != null ){
                     DefaultMutableTreeNode temproot = (DefaultMutableTreeNode)tempmodel.getRoot();
                     if( temproot != null ){
                        // If the old root had no children, the new root gets a full structure
                        // update after the model is set.
                        updateNeeded = temproot.getChildCount() == 0;
                     }
                  }
                  tempmodel = null;
                  getTree().setModel( model );
                  if( updateNeeded ){
                     updateNodeStructure( (SorterTreeNode)model.getRoot() );
                  }
               }
               catch( OutOfMemoryError oome ){
                  model.setRoot( null );
               }
               // A device requested through showDevice during the load is selected instead of the
               // previous node.
               if( rememberedgerid >= 0 ){
                  // Soll Gerät übergeben werden, so ermittle den Knoten
                  SorterTreeNode findNodeForGerID = findNodeForGerID( rememberedgerid );
                  rememberedgerid = -1;
                  if( findNodeForGerID != null ){
                     rememberedNode = findNodeForGerID;
                  }
               }
               if( rememberedNode != null ){
                  setTreeSelection( new TreePath( rememberedNode.getPath() ) );
               }
               updateMoveButtonState();
               updateActionButtons();
               buttonSearch.setSelected( filterIds.size() > 0 );
               menuClearSearch.setEnabled( filterIds.size() > 0 );
               resetWaitCursor();
            }

            // nicht mehr vorhandene Geräte aus dem Baum entfernen
            for( int ckey : copymapOfDevicesNodes.getAllKeys() ){
               // Devices that no longer appeared in the rows are removed from the tree and from
               // the copy.
               treeStructur.removeNode( copymapOfDevicesNodes.get( ckey ), copymapOfDevicesNodes, true, false );
            }
            copymapOfDevicesNodes.clear();

            // Baum und Auswahl im Event-Thread aktualisieren
            SwingUtilities.invokeLater( new Runnable(){
               @Override
               public void run(){
                  // On the event thread, the navigation is turned back on, expansion restored, and
                  // the records of the current selection loaded through
                  // refreshAccordingToSelection. When the root is selected, the user handler first
                  // gets postChange(false).
                  getTree().validate();
                  setNavigation( true );
                  if( saveExpandedStates != null ){
                     restoreExpandedState( saveExpandedStates );
                  }
                  TreePath path = getTree().getLeadSelectionPath();
                  if( path != null && getTree().getModel().getRoot() == path.getLastPathComponent() ){
                     // Ist die Wurzel selektiert, den Benutzerdaten-Handler benachrichtigen
                     try{
                        userDataHandler.postChange( false );
                     }
                     catch( Exception e2 ){}
                  }
                  // Alle Felder diese Knotens auch tatsächlich aktualisieren
                  refreshAccordingToSelection( path );
                  updateActionButtons();
               }
            } );
         }
      } );
      loadingthread.start();
   }

    /**
     * RPC proxy created in the constructor. Its afterCopyDevice and afterDeleteDevice are called
     * on AsyncWorker threads after a copy or delete, and failures are only logged.
     */
    private CopyDeleteDevices afterCopyDeleteHandler;

  /**
   * Chooses a report for the current node: the device report for a device, the user's device
   * report for a user, and otherwise a report chosen by the view. Example: device 42 gives the
   * report prefix followed by "Geraet.rpt&prompt0=42". The report opens in a new ReportWindow.
   */
  public void print()
  {
    Integer userId = -1;
    String sql = null;
    int gerid = -1;
    if (this.currentNode != null) {
      gerid = this.treeStructur.getGeraeteID(this.currentNode);
      userId = this.treeStructur.getUserID(this.currentNode);
      sql = this.treeStructur.getNodeSQL(this.currentNode);
    }
    String search = this.currentWhereClause == null ? "" : this.currentWhereClause;
    String callString = "";
    if (gerid != -1) {
      callString = getStartClass().getReportPrefix() + "Geraet.rpt&prompt0=" + gerid;

      search = "";
      sql = "";
    } else if ((userId != null) && (userId.intValue() > -1)) {
      callString = getStartClass().getReportPrefix() + "GeraeteUsers.rpt&prompt0=[" + userId + "]";
    }
    else {
      callString = getStartClass().getReportPrefix() + getReportDescriptionString();
    }

    if (sql != null)
    {
      if (search.length() == 0)
        search = sql;
      else if (search.indexOf(sql) == -1) {
        search = search + " AND " + sql;
      }
    }
    System.out.println(callString);
    new ReportWindow(callString, this);
  }

  /**
   * Builds the report part for a node that is not a device. The user view gives all user devices.
   * The device view gives the type report with the OrgObject's key (type 1) or its device name
   * (type 2). The other views give the attribute report with the view's column, its display column
   * and the type key; a type node with key 5 gives prompt2=[5].
   */
  private String getReportDescriptionString()
  {
    if ("MenBestand1".equals(this.currentTreeStructur))
      return "GeraeteUsers.rpt&prompt0=[]";
    if ("MenBestand2".equals(this.currentTreeStructur))
    {
      String value = "";
      String deviceName = "";
      if ((this.currentNode != null) && ((this.currentNode.getUserObject() instanceof OrgObject)))
      {
        OrgObject obj = (OrgObject)this.currentNode.getUserObject();
        Object data = obj.getValue();
        if ((obj.getType() == 1) && ((data instanceof DataObject)))
          value = String.valueOf(((DataObject)data).getKeyValue());
        else if ((obj.getType() == 2) && ((data instanceof String))) {
          deviceName = data.toString();
        }
      }
      return "GeraeteTypsShown.rpt&prompt0=[" + value + "]&prompt1=" + deviceName;
    }

    Object userObj = this.currentNode != null ? this.currentNode.getUserObject() : null;
    String[] shownField = null;
    if ("MenBestand3".equals(this.currentTreeStructur))
      shownField = TBLGER_ANLNR;
    else if ("MenBestand4".equals(this.currentTreeStructur))
      shownField = TBLGER_GER1;
    else if ("MenBestand5".equals(this.currentTreeStructur))
    {
      for (String[] dbfield : DB_COLUMNNAMES) {
        if (dbfield[1].equalsIgnoreCase(this.additionalColumn)) {
          shownField = dbfield;
          break;
        }
      }
    }
    String type = "";
    if ((userObj instanceof OrgObject))
    {
      OrgObject obj = (OrgObject)this.currentNode.getUserObject();
      Object data = obj.getValue();
      if ((obj.getType() == 1) && ((data instanceof DataObject))) {
        type = String.valueOf(((DataObject)data).getKeyValue());
      }
    }

    DbFieldValues dfv = getInternDataHandler().getField(shownField);
    return "GeraeteAttributShown.rpt&prompt0=" + dfv.getColumnName() + 
      "&prompt1=" + dfv.getDisplayColumnName() + "&prompt2=[" + type + "]";
  }

  public void help()
  {
    getStartClass().showHelp("inventorymainoverview", this);
  }

  public void handlePopupEvent(MouseEvent e)
  {
  }

  /**
   * After a reconnect, both handlers get postChange(false) and then, on a new thread, load their
   * previous keys again. The tree is reloaded only when controllDataSet finds a changed count or
   * highest id; for example, 120 and 500 before and 121 and 501 after lead to loadTreeData. The
   * user key is kept only when there is a device key.
   */
  public void handleReConnect()
  {
    Object theKey = getInternDataHandler().getCurrentKey();
    Object userKey = theKey != null ? this.userDataHandler.getCurrentKey() : null;
    if (theKey != null) {
      try {
        getInternDataHandler().postChange(false);
        this.userDataHandler.postChange(false);
      }
      catch (Exception e) {
      }
    }
    new Thread(new Runnable()
    {
      public void run() {
        try {
          if (theKey != null) {
            Geraetebestand.this.getInternDataHandler().execute(theKey);
            Geraetebestand.this.userDataHandler.execute(userKey);
          }
        } catch (SQLException e) {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", Geraetebestand.this.getStartClass());
        }
        int oldmaxid = Geraetebestand.this.currentDeviceMaxID;
        int oldcount = Geraetebestand.this.currentDeviceCount;
        Geraetebestand.this.controllDataSet();
        if ((oldmaxid != Geraetebestand.this.currentDeviceMaxID) || (oldcount != Geraetebestand.this.currentDeviceCount))
          Geraetebestand.this.loadTreeData();
      }
    }).start();
  }

  /**
   * Looks in the device handler first and then in the user handler; returns null when neither has
   * the field.
   */
  public DbFieldValues getField(String[] name)
  {
    DbFieldValues field = getInternDataHandler().getField(name);
    if (field != null) {
      return field;
    }

    return this.userDataHandler.getField(name);
  }

  /**
   * For the user name field, the name comes from existingUsers using the current node's user id.
   * When that user is unknown, the value of the field found through getField is returned.
   */
  public Object getFieldValue(String[] name)
  {
    if ((TBLUSER_NAME[0].equals(name[0])) && 
      (TBLUSER_NAME[1].equals(name[1]))) {
      int userId = this.treeStructur.getUserID(this.currentNode);
      UserModel user = this.existingUsers.get(userId);
      if (user != null) {
        return user.getUsername();
      }
    }
    DbFieldValues field = getField(name);
    return field != null ? field.getValue() : null;
  }

  /**
   * A change of the ticket user field updates the user name shown by ticketUserDataTab.
   */
  public void fieldValueChanged(Changeable field)
  {
    if (field.isDbField(TBLAUF_USER)) {
      UserModel user = this.cache.getUser(((Number)field.getValue()).intValue());
      this.ticketUserDataTab.setUserDisplayName(user);
    }
  }

  /**
   * Builds the move button flags. 128 and 256 are added unless the current node is the root or its
   * first child, 1024 and 512 unless it is the last leaf, and 1152 when no node is current. An
   * empty tree gives 0. For example, a first child that is not the last leaf gets 1536.
   */
  private void updateMoveButtonState()
  {
    int moveButtons = 0;
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)getTree().getModel().getRoot();
    if ((root != null) && (root.getChildCount() > 0)) {
      if (this.currentNode != null) {
        if ((!this.currentNode.equals(root.getFirstChild())) && (!this.currentNode.equals(root))) {
          moveButtons += 128;
          moveButtons += 256;
        }
        if (!this.currentNode.equals(root.getLastLeaf())) {
          moveButtons += 1024;
          moveButtons += 512;
        }
      }
      else {
        moveButtons += 1152;
      }
    }
    this.buttonPanel.setMoveOptions(moveButtons, null);
  }

  /**
   * Starts from the default flags and subtracts one flag for each action that is not possible: 16
   * and 32 for very large trees or no root, 1 for new, 4 for delete, 2 for save. The result goes
   * to the main tab panel and to the possible actions, and the menu items follow it. Example:
   * defaults 1151 with privilege 256, and no large tree, give 1144.
   */
  private void updateActionButtons()
  {
    int currentButtonConfig = getDefaultButtons();
    // A tree counts as very large with more than 10000 devices and no filter, or with more than
    // 10000 filter entries.
    if (((this.mapOfDevicesNodes.size() > 10000) && ((this.filterIds == null) || (this.filterIds.size() == 0))) || (
      (this.filterIds != null) && (this.filterIds.size() > 10000)) || (getTree().getModel().getRoot() == null))
    {
      currentButtonConfig -= 16;
      currentButtonConfig -= 32;
    }
    Integer newUserId = -1;
    if (this.treeStructur != null) {
      newUserId = this.treeStructur.getUserID(this.currentNode);
    }
    // New is impossible during a load, for privilege 256, without a node, root or structure, for a
    // user id that is neither -1 nor a valid user, or at a depth of ten.
    if (((this.loadingthread != null) && (this.loadingthread.isAlive())) || (getStartClass().hasPrivilege(256)) || (this.currentNode == null) || (getTree().getModel().getRoot() == null) || (this.treeStructur == null) || ((!this.existingUsers.containsKey(newUserId)) && (newUserId.intValue() != -1)) || (getParentCount(this.currentNode) >= 10))
    {
      currentButtonConfig--;
    }

    if (((this.loadingthread != null) && (this.loadingthread.isAlive())) || (getStartClass().hasPrivilege(256)) || (this.treeStructur == null) || (this.currentNode == null) || (!this.treeStructur.deleteAllowed(this.currentNode)))
    {
      currentButtonConfig -= 4;
    }
    // Save needs dataSaveable and a node that has a device id or a user id.
    if (((this.loadingthread != null) && (this.loadingthread.isAlive())) || (!this.dataSaveable) || (getStartClass().hasPrivilege(256)) || (this.treeStructur == null) || (this.currentNode == null) || ((this.treeStructur.getGeraeteID(this.currentNode) == -1) && (this.treeStructur.getUserID(this.currentNode) == -1)))
    {
      currentButtonConfig -= 2;
    }
    // The save button gets state 16 while flag 2 remains, and 0 otherwise.
    this.buttonPanel.setSaveButtonState((currentButtonConfig & 0x2) > 0 ? 16 : 0);

    getStartClass().getMainTabPanel().setButtonState(currentButtonConfig);

    setPossibleActions(currentButtonConfig);

    if (this.menuNewDevice != null) {
      this.menuNewDevice.setEnabled((currentButtonConfig & 0x1) > 0);
    }
    if (this.menuEditDevice != null)
      this.menuEditDevice.setEnabled(
        (this.currentNode != null) && (this.treeStructur != null) && (this.treeStructur.editAllowed(this.currentNode)) && 
        (!getStartClass().hasPrivilege(256)));

    if (this.menuDelDevice != null)
      this.menuDelDevice.setEnabled((currentButtonConfig & 0x4) > 0);
    if ((this.menuNewRequest != null) && (this.menuNewRequest.getItemCount() > 0))
    {
      DeviceObject devObj = null;
      if ((this.treeStructur != null) && (this.currentNode != null))
      {
        devObj = this.treeStructur.getDeviceObject(this.currentNode);
      }

      this.menuNewRequest.setEnabled((devObj != null) && (!devObj.isDeviceOfDeletedUser()));
    }
    if (this.menuCutDevice != null) {
      // Cut, copy and paste are offered only in the user view structure. Cut and copy need a
      // device node; paste needs a node with a user and a pending source.
      this.menuCutDevice.setEnabled(
        ((currentButtonConfig & 0x4) > 0) && ((this.treeStructur instanceof UserViewStructure)) && 
        (this.currentNode != null) && (this.treeStructur.getGeraeteID(this.currentNode) != -1));
    }

    if (this.menuCopyDevice != null) {
      this.menuCopyDevice.setEnabled(
        ((currentButtonConfig & 0x1) > 0) && ((this.treeStructur instanceof UserViewStructure)) && 
        (this.treeStructur != null) && (this.currentNode != null) && (this.treeStructur.getGeraeteID(this.currentNode) != -1));
    }

    if (this.menuPasteDevice != null) {
      this.menuPasteDevice.setEnabled(((currentButtonConfig & 0x1) > 0) && 
        ((this.treeStructur instanceof UserViewStructure)) && (this.currentNode != null) && 
        (this.treeStructur.getUserID(this.currentNode) != -1) && 
        ((this.copiedNode != null) || (this.cuttedNode != null)));
    }

    // Cursor type 3 is Cursor.WAIT_CURSOR. While it shows, zoom stays as setWaitCursor left it.
    if ((getCursor().getType() != 3) && (this.buttonZoom != null)) {
      this.buttonZoom.setEnabled(this.tab.getSelectedComponent().equals(this.gerTab));
    }
  }

  /**
   * Copies the device row of the given node in the database under the given parent and
   * returns a new tree node for the copy, or null when no copy was stored.
   */
  private SorterTreeNode cloneTreeNode(SorterTreeNode originalNode, int parentID)
  {
    DeviceObject origDevObj = this.treeStructur.getDeviceObject(originalNode);
    // The clone gets the new parent id. Its GerID is replaced below by the id of the stored row.
    DeviceObject devObj = origDevObj.clone();

    devObj.setParentID(parentID);

    SorterTreeNode newTreeNode = new SorterTreeNode(devObj);
    CommandHandler.PreparedStatementWrapper readpst = null;
    CommandHandler.PreparedStatementWrapper writepst = null;
    ResultSet readrs = null;
    ResultSet writers = null;
    boolean copied = false;
    try {
      readpst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GeraeteBestand", 1, false);

      readpst.setObject(1, new Integer(origDevObj.getGerID()));
      readrs = readpst.executeQuery();

      writepst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GeraeteBestandUpdate", 1, true);

      // The update statement is run for key -1, and its result set is used only to insert the new
      // row through moveToInsertRow.
      writepst.setObject(1, new Integer(-1));
      writers = writepst.executeQuery();

      // These columns are copied one to one. GerID is not among them and is read back after the
      // insert, and ParentID is set from the argument.
      String[] colnames = { 
        "GerBezeichnung", 
        "GTyID", 
        "Computername", 
        "UserID", 
        "KaufDatum", 
        "Preis", 
        "Seriennummer", 
        "Anlagennummer", 
        "GebID", 
        "Zimmer", 
        "SlaID", 
        "Gewaehrleistung", 
        "Beschreibung", 
        "VerkID", 
        "Kostenstelle", 
        "Rechnungsnummer", 
        "LizID", 
        "GerFeld1", 
        "GerFeld2", 
        "GerFeld3", 
        "GerFeld4", 
        "GerFeld5", 
        "GerFeld6", 
        "GerFeld7", 
        "GerFeld8", 
        "GerFeld9" };

      while (readrs.next()) {
        writers.moveToInsertRow();
        for (String colname : colnames) {
          writers.updateObject(colname, readrs.getObject(colname));
        }
        writers.updateObject("ParentID", new Integer(parentID));
        writers.insertRow();
        // After insertRow the cursor moves to the last row, and the GerID read there becomes the
        // clone's id. The copy callback runs even when no row was read.
        writers.last();
        devObj.setGerID(writers.getInt("GerID"));
        copied = true;
      }
      callAfterCopyCallback(origDevObj.getGerID(), devObj.getGerID());
    }
    catch (Exception er)
    {
      HelpDeskClient.stacktraceOut(er, "Geraetebestand", getStartClass());
    }
    finally {
      try {
        readrs.close(); } catch (Throwable e) {
      }try {
        writers.close(); } catch (Throwable e) {
      }try {
        readpst.close(); } catch (Throwable e) {
      }try {
        writepst.close(); } catch (Throwable e) {
      }
    }
    // Without a stored row the method returns null. Only a successful copy is added to
    // mapOfDevicesNodes under its new id.
    if (!copied) {
      return null;
    }
    this.mapOfDevicesNodes.put(devObj.getGerID(), newTreeNode);
    return newTreeNode;
  }

  /**
   * Runs the RPC call on an AsyncWorker, so the tree does not wait for it. Success needs no action
   * and failures are logged.
   */
  private void callAfterCopyCallback(final int originalDeviceID, final int newDeviceID)
  {
    AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>()
    {
      public Void call() throws Exception
      {
        Geraetebestand.this.afterCopyDeleteHandler.afterCopyDevice(originalDeviceID, newDeviceID);
        return null;
      }

      public void onSuccess(Void t)
      {
      }

      public void onFailure(Throwable caught)
      {
        HelpDeskClient.stacktraceOut(caught, "Geraetebestand", Geraetebestand.this.getStartClass());
      }
    };
    worker.execute();
  }

  /**
   * Copies a node and then, depth first, its children. Each child's copy gets the new id of its
   * parent's copy as its parent id. Example: device 10 with child 11 gives copy 50 under parentID
   * and copy 51 under 50. A failed child copy is skipped; a failed top copy returns null.
   */
  private SorterTreeNode cloneChildNodes(SorterTreeNode pNode, int parentID)
  {
    SorterTreeNode cloneTreeNode = cloneTreeNode(pNode, parentID);
    if (cloneTreeNode == null) {
      return null;
    }
    this.treeStructur.insertNode(cloneTreeNode, this.mapOfDevicesNodes, true, false);
    DeviceObject deviceObject = this.treeStructur.getDeviceObject(cloneTreeNode);
    if (deviceObject != null) {
      parentID = deviceObject.getGerID();
    }
    Enumeration<TreeNode> children = pNode.children();
    while (children.hasMoreElements()) {
      SorterTreeNode nextElement = (SorterTreeNode)children.nextElement();
      cloneChildNodes(nextElement, parentID);
    }
    return cloneTreeNode;
  }

  /**
   * Re-sorts a node's children and reports the structure change. nodeStructureChanged collapses
   * the branch in the JTree, so the expanded descendants are saved before and opened again after.
   */
  private void updateNodeStructure(SorterTreeNode rootNode)
  {
    DefaultTreeModel defaultTreeModel = this.treeStructur.getTreeModel();
    ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates(rootNode);
    rootNode.sortChildren(true);
    defaultTreeModel.nodeStructureChanged(rootNode);
    restoreExpandedState(expandedNodes);
    expandedNodes.clear();
    expandedNodes = null;
  }

  private void restoreExpandedState(ArrayList<SorterTreeNode> expandedNodes)
  {
    for (SorterTreeNode child : expandedNodes)
      getTree().expandPath(new TreePath(child.getPath()));
  }

  /**
   * Collects the expanded nodes of the subtree, the given node included. A null root gives an
   * empty list.
   */
  private ArrayList<SorterTreeNode> saveExpandedStates(SorterTreeNode rootNode) {
    ArrayList<SorterTreeNode> expandedNodes = new ArrayList<>();
    ArrayList<SorterTreeNode> childsRecursive = getChildsRecursive(rootNode);
    for (SorterTreeNode child : childsRecursive) {
      if (getTree().isExpanded(new TreePath(child.getPath()))) {
        expandedNodes.add(child);
      }
    }
    return expandedNodes;
  }

  /**
   * Selects a device by id. During a load, or before any device is known, the id is kept in
   * rememberedgerid and used when the load ends. If a search is active and the device is not a
   * hit, currentNode is set to its node and the clear-search listeners run with a null event, and
   * clearFilter then selects that node.
   */
  public void showDevice(int gerid)
  {
    if (((this.loadingthread == null) || (!this.loadingthread.isAlive())) && (this.mapOfDevicesNodes != null) && (this.mapOfDevicesNodes.size() > 0))
    {
      if ((this.filterIds.size() > 1) && (!this.filterIds.contains(Integer.valueOf(gerid))) && (this.menuClearSearch.isEnabled()))
      {
        this.currentNode = findNodeForGerID(gerid);
        for (ActionListener al : this.menuClearSearch.getActionListeners()) {
          al.actionPerformed(null);
        }
        return;
      }
      SorterTreeNode selectNode = findNodeForGerID(gerid);
      if (selectNode != null) {
        setTreeSelection(new TreePath(selectNode.getPath()));
      }
    }
    else this.rememberedgerid = gerid;
  }

  /**
   * Map lookup that returns null when there is no structure or no node for the id.
   */
  private SorterTreeNode findNodeForGerID(int gerid)
  {
    if ((this.treeStructur == null) || (this.mapOfDevicesNodes == null)) {
      return null;
    }
    SorterTreeNode foundnode = null;
    Object foundobject = this.mapOfDevicesNodes.get(gerid);
    if ((foundobject != null) && ((foundobject instanceof SorterTreeNode))) {
      foundnode = (SorterTreeNode)foundobject;
    }
    return foundnode;
  }

  public ITreeStructure getTreeStructur() {
    return this.treeStructur;
  }

  /**
   * Creates a user from the user field and the building and group values. On success, the new user
   * becomes currentUserID, is added to existingUsers, and becomes a valid user id of the
   * structure.
   */
  public UserListEntry2 createNewUser()
  {
    UserListEntry2 entry = UserDataUtilities.createNewUser(getStartClass(), this.ticketUserDataTab, getField(TBLAUF_USER), 
      getField(TBLUSER_GEB).getValue(), getField(TBLUSER_BGR).getValue());
    if (entry != null) {
      this.currentUserID = Integer.parseInt(entry.getIdName());
      UserModel user = this.cache.getUser(this.currentUserID);
      this.existingUsers.put(user.getUsrId(), user);
      this.treeStructur.setValidUserIds(this.existingUsers.keySet());
    }
    return entry;
  }

    /**
     * Creates a device under the current node. It needs resolved edits, a depth below ten, and at
     * least one device type; without a type it opens the inventory settings. The node is stored
     * under KEY_UNDEFINED, filled with the structure's defaults, today's date and the user's
     * computer, building, room and cost center, and then saved on the event thread.
     */
    @Override
    public void neu()
    {
        if ( !checkForChanges( null ) )
            return;
        // check for too deep levels
        if ( getParentCount( currentNode ) >= 10 )
            return;

        // there is no device type so return
        DataHandler gerData = cache.getData( CachedDataDisposer.GERAETETYPEN, true );
        if ( gerData.getDataVector().size() == 0 )
        {
            JOptionPane.showMessageDialog( this, HelpDeskClient
                .getTranslation( "GerTypAnlegenFehler" ), "Information", JOptionPane.INFORMATION_MESSAGE );
            getStartClass().showOptionDialogTitle( "OPTIONS_INVENTORY", HelpDeskClient
                .getTranslation( "Einstellungen" )
                + ' ' + HelpDeskClient.getTranslation( "BestMan" ), SizesAndPositionFunctions.getFrame( this ),
                                                   new String[] { "261", "259", "258", "260" }, null );
            return;
        }

        // create new node which is placed under the current one
        SorterTreeNode newTreeNode = treeStructur.createNewNode( currentNode, getInternDataHandler(), existingUsers );
        if ( newTreeNode == null )
            return;

        setWaitCursor();
        // insert node and set selection to new given node
        mapOfDevicesNodes.put( KEY_UNDEFINED, newTreeNode );
        SorterTreeNode insertNode = treeStructur.insertNode( newTreeNode, mapOfDevicesNodes, true, false );
        if ( insertNode == null || insertNode.getParent() == null )
            setTreeSelection( null );
        else
            updateNodeStructure( (SorterTreeNode)insertNode.getParent() );
        // set new selection
        setTreeSelection( new TreePath( newTreeNode.getPath() ) );
        currentNode = newTreeNode;

        // Daten setzen
        DeviceObject deviceObject = treeStructur.getDeviceObject( newTreeNode );
        try
        {
            getInternDataHandler().execute( new Integer( KEY_UNDEFINED ), true );
        }
        catch ( SQLException e )
        {
            HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );
        }

        // SLA and vendor start at 0. Type, description, asset number and GerFeld1 come from the
        // device object that createNewNode prepared.
        getInternDataHandler().getField( "SlaID" ).setInternValue( new Integer( 0 ), true );
        getInternDataHandler().getField( "VerkID" ).setInternValue( new Integer( 0 ), true );
        getInternDataHandler().getField( "GTyID" ).setValue( deviceObject.getGerTyp() );
        getInternDataHandler().getField( "GerBezeichnung" ).setValue(
                                                                      deviceObject.getGerBezeichnung() );
        getInternDataHandler().getField( "Anlagennummer" ).setInternValue(
                                                                           deviceObject.getAnlagennummer(),
                                                                           true );
        getInternDataHandler().getField( "GerFeld1" ).setInternValue(
                                                                      deviceObject.getGerFeld1(),
                                                                      true );
        Date today = new Date( System.currentTimeMillis() );
        getInternDataHandler().getField( "KaufDatum" ).setInternValue( today,
                                                                        true );
        //set entry for Warranty
        getInternDataHandler().getField( "Gewaehrleistung" ).setInternValue( today,
                                                                              true );
        Object[] userDefaultValues = getUserDefaultValues( deviceObject.getUserID() );
        if ( userDefaultValues != null )
        {
            getInternDataHandler().getField( "Computername" )
                .setInternValue( userDefaultValues[0], true );
            DbFieldValues gebField = getInternDataHandler().getField( "GebID" );
            // The building number is turned into its data object through the field's data provider
            // before it is set.
            gebField.setInternValue( gebField.getDataProvider().getDataObject( ( (Number)userDefaultValues[1] )
                .intValue() ), true );
            getInternDataHandler().getField( "Zimmer" ).setInternValue( userDefaultValues[2], true );
            getInternDataHandler().getField( "Kostenstelle" ).setInternValue( userDefaultValues[3],
                                                                               true );
        }

        // spezialfeld setzen
        if ( deviceObject.getSpecialField() != null && !deviceObject.getSpecialField()[1].equals( "" ) )
        {
            if ( additionalColumn.length() > 0 )
                getInternDataHandler().getField( additionalColumn ).setInternValue( deviceObject.getSpecialField()[0],
                                                                                    true );
        }
        // save is posted to the event queue and runs after this method returns. Focus then goes to
        // the description field with its text selected.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                save();
                DbFieldValues gerBezField = getInternDataHandler().getField( "GerBezeichnung" );
                gerBezField.requestFocus();
                gerBezField.getTextField().selectAll();
                resetWaitCursor();
            }
        } );
    }

    /**
     * Saves the current node and then lets the add-ons save. The result of internalSave is not
     * passed on.
     */
    @Override
    public void save()
    {
        // Werte speichern
        internalSave( currentNode );

        addonSave();
    }

    /**
     * Returns false when a changed device has an empty or blank description, or when an
     * exception was logged during the save. Otherwise it returns true.
     */
    private boolean internalSave( SorterTreeNode selectNode )
    {
        DbFieldValues gerbezfield = getInternDataHandler().getField( TBLGER_BEZE );
        if ( gerbezfield != null )
        {
            Object gerbezvalue = gerbezfield.getValue();
            // A description held as a DataObject is reduced to its trimmed value string; "  PC "
            // becomes "PC".
            if ( gerbezvalue != null && gerbezvalue instanceof DataObject )
            {
                gerbezvalue = ( (DataObject)gerbezvalue ).getValueString();
                if ( gerbezvalue != null )
                    gerbezvalue = gerbezvalue.toString().trim();
            }
            DeviceObject devObj = treeStructur.getDeviceObject( currentNode );
            // An empty description blocks the save only when the device record itself has changes.
            if ( devObj != null && getInternDataHandler().isChanged() )
            {
                if ( gerbezvalue == null || gerbezvalue.toString().length() == 0 )
                {
                    JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "NeuWert",
                                                                                                HelpDeskClient
                                                                                                    .getTranslation( "Geraet" ) ),
                                                   HelpDeskClient.getTranslation( "GerBezeichnung" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            }
        }

        boolean saved = true;
        setWaitCursor();
        try
        {
            // user speichern
            Object uservalue = userDataHandler.getField( "UsrID" ).getValue();
            if ( uservalue == null )
                uservalue = userDataHandler.getCurrentKey();
            int userID = uservalue != null ? ( (Number)uservalue ).intValue() : -1;
            boolean changedUser = treeStructur.getUserID( currentNode ) != userID;
            // Changes to a user are reported through noticeChange when userTab reports change
            // flags.
            if ( userDataHandler.isChanged() && uservalue != null && !uservalue.toString().equals( "" ) )
            {
                int changesFlag = userTab.getChanges();
                if ( changesFlag > 0 )
                    getStartClass().getMainTabPanel().getUserSelection().noticeChange( userID, changesFlag, userTab );
            }

            // Without a current node only the user part above applies.
            if ( currentNode == null )
            {
                resetWaitCursor();
                return true;
            }
            // check change in device
            DeviceObject devObj = treeStructur.getDeviceObject( currentNode );
            if ( devObj != null
                 && ( getInternDataHandler().isChanged() || userDataHandler.isChanged() || changedUser ) )
            {
                CachedDataDisposer dataCache = getStartClass().getDataCache();
                String username;
                // A deleted user's stored name is kept unless the user changed. The stored name is
                // also kept when there is no user id. Otherwise the name comes from the cache.
                if ( devObj.isDeviceOfDeletedUser() && !changedUser || userID < 0 )
                    username = devObj.getUsername();
                else
                    username = dataCache.getUser( userID ).getUsername();

                // may a user change which result in a different structure -> then
                // there is a different movment to be done
                boolean structureRebuildNeeded = treeStructur.isStructureChange( new DataEditHandler[] {
                                                                                                        getInternDataHandler(),
                                                                                                        userDataHandler } )
                                                 || changedUser;

                // A change of user moves the device to the top level: ParentID becomes 0 in the
                // record and in the object.
                getInternDataHandler().updateObject( "ParentID",
                                                     new Integer( changedUser ? 0 : devObj.getParentID() ) );
                getInternDataHandler().updateObject( "UserID", userID );
                // updateChanges writes the record, and dataChanged lets a repeated search run
                // again.
                getInternDataHandler().updateChanges();
                dataChanged = true;
                // update changes
                devObj.setAnlagennummer( getInternDataHandler()
                    .getResultSetObject( "Anlagennummer", "" ).toString() );
                devObj.setGerBezeichnung( getInternDataHandler().getResultSetObject( "GerBezeichnung", "" )
                    .toString() );
                devObj.setGerFeld1( getInternDataHandler().getResultSetObject( "GerFeld1", "" )
                    .toString() );
                devObj
                    .setGerTyp( cache.getData( CachedDataDisposer.GERAETETYPEN, true ).getDao( getInternDataHandler()
                        .getResultSetInt( "GTyID", 0 ) ) );
                int parentID = changedUser ? 0 : getInternDataHandler().getResultSetInt( "ParentID",
                                                                                         0 );
                devObj.setParentID( parentID );
                devObj.setUsername( username );
                devObj.setUserID( userID );

                if ( additionalColumn.length() > 0 )
                {
                    DbFieldValues field = getInternDataHandler().getField( additionalColumn );
                    if ( field != null )
                    {
                        Object fielvalue = field.getValue();
                        if ( fielvalue instanceof DataObject )
                        {
                            fielvalue = new Integer( ( (DataObject)fielvalue ).key );
                        }
                        devObj.setSpecialField( new Object[] { fielvalue, field.getStringValue() } );
                    }
                }

                // A new device's temporary key is swapped for the GerID of the stored row, and the
                // node is mapped under that id.
                if ( devObj.getGerID() == KEY_UNDEFINED )
                {
                    // the temporary ID is replaced with the GerID
                    mapOfDevicesNodes.remove( KEY_UNDEFINED );
                    int currentKey = getInternDataHandler().getResultSetInt( "GerID",
                                                                             KEY_UNDEFINED );
                    getInternDataHandler().execute( new Integer( currentKey ) );
                    devObj.setGerID( currentKey );
                    mapOfDevicesNodes.put( currentKey, currentNode );
                }

                // change in Tree
                treeStructur.insertChangeId( devObj.getGerID() );
                SorterTreeNode highestnewuser = currentNode;
                DefaultTreeModel defaultTreeModel = treeStructur.getTreeModel();
                ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates( (SorterTreeNode)currentNode.getParent() );

                getInternDataHandler().resetFields();
                userDataHandler.resetFields();

                // When the tree layout is affected, changeDeviceUsers moves the node and its
                // descendants and updates their user in the database.
                if ( structureRebuildNeeded )
                {
                    SorterTreeNode nodeToChange = currentNode;
                    changeDeviceUsers( nodeToChange, userID, parentID );
                }

                // no change in structure of tree, so just refresh the node
                else
                {
                    // sort childs in order to sort new user if changed
                    if ( highestnewuser != null && highestnewuser.getParent() != null )
                    {
                        ( (SorterTreeNode)highestnewuser.getParent() ).sortChildren( true );
                        defaultTreeModel.nodeStructureChanged( highestnewuser.getParent() );
                    }
                    else
                    {
                        ( (SorterTreeNode)currentNode.getRoot() ).sortChildren( true );
                        defaultTreeModel.nodeStructureChanged( currentNode.getRoot() );
                    }
                }
                restoreExpandedState( expandedNodes );
                expandedNodes.clear();
                expandedNodes = null;
                // currentNode is cleared, so the selection event that follows treats selectNode as
                // a new node and loads it. The explicit call covers the case where the path was
                // already selected and no event fires.
                currentNode = null;
                if ( selectNode != null )
                {
                    setTreeSelection( new TreePath( selectNode.getPath() ) );
                    refreshAccordingToSelection( new TreePath( selectNode.getPath() ) );
                }
            }
        }
        catch ( Exception e )
        {
            HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );
            saved = false;
        }
        // The count and highest id are read again, so handleReConnect does not take this save for
        // an outside change.
        controllDataSet();
        resetWaitCursor();
        return saved;
    }

    /**
     * Post-order: children come before their parent and the given node is last. Example: A with
     * children B and C, where C has child D, gives [B, D, C, A]. A null node gives an empty list.
     */
    public static ArrayList<SorterTreeNode> getChildsRecursive( SorterTreeNode parentNode )
    {
        ArrayList<SorterTreeNode> childs = new ArrayList<SorterTreeNode>();
        if ( parentNode != null )
        {
            Enumeration<TreeNode> children = parentNode.children();
            while ( children.hasMoreElements() )
            {
                SorterTreeNode nextElement = (SorterTreeNode)children.nextElement();
                childs.addAll( getChildsRecursive( nextElement ) );
            }
            childs.add( parentNode );
        }
        return childs;
    }

    /**
     * Writes the new user to every device of the list in one statement, with the ids joined into
     * GerIDs. With inherit values, the "ChangeUser" statement also sets the computer name,
     * building, room and cost center. Each id is recorded as changed first.
     */
    private void changeDeviceUsers( ArrayList<SorterTreeNode> childsRecursive, int newUserID, Object[] inheritValues )
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            int[] ids = new int[childsRecursive.size()];
            for ( int i = 0; i < childsRecursive.size(); i++ )
            {
                int gerID = treeStructur.getDeviceObject( childsRecursive.get( i ) ).getGerID();
                treeStructur.insertChangeId( gerID );
                ids[i] = gerID;
            }

            if ( inheritValues == null )
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                "GeraeteUserChange",
                                                                                2, true );
                pst.setObject( "UserID", Integer.valueOf( newUserID ) );
                pst.setObject( "GerIDs", UtilFunctions.getKommaSeperatedSQLString( ids, false ) );
            }
            else
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                "ChangeUser",
                                                                                6, true );
                pst.setObject( "UserID", Integer.valueOf( newUserID ) );
                pst.setObject( "Computername", inheritValues[0] );
                pst.setObject( "GebID", inheritValues[1] );
                pst.setObject( "Zimmer", inheritValues[2] );
                pst.setObject( "Kostenstelle", inheritValues[3] );
                pst.setObject( "GerIDs", UtilFunctions.getKommaSeperatedSQLString( ids, false ) );
            }

            pst.executeUpdate();
        }
        catch ( Exception er )
        {
            HelpDeskClient.stacktraceOut( er, "Geraetebestand", getStartClass() );
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch ( Throwable e )
            {
            }
        }
    }

    /**
     * Moves a device and its descendants to another user. When the instance property "Bestand" is
     * "true", the user's default location values are copied as well. The current record gets the
     * new parent id; then every device in the subtree is updated in the database and in its
     * object, and the node is removed and inserted again, with expansion restored from the root.
     */
    public void changeDeviceUsers( SorterTreeNode current, int newUserID, int newParentID )
    {
        setWaitCursor();
        Object[] inheritValues = null;
        // user information should also be changed if present
        if ( getStartClass().getInstanceProperty( "Bestand" ).equalsIgnoreCase( "true" ) )
        {
            inheritValues = getUserDefaultValues( Integer.valueOf( newUserID ) );
        }
        try
        {
            getInternDataHandler().updateObject( "ParentID", new Integer( newParentID ) );
            if ( inheritValues != null )
            {
                getInternDataHandler().updateObject( "Computername", inheritValues[0] );
                getInternDataHandler().updateObject( "GebID", inheritValues[1] );
                getInternDataHandler().updateObject( "Zimmer", inheritValues[2] );
                getInternDataHandler().updateObject( "Kostenstelle", inheritValues[3] );
            }
            dataChanged = true;
            getInternDataHandler().updateChanges();
        }
        catch ( SQLException e )
        {
            HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );
        }

        ArrayList<SorterTreeNode> childsRecursive = getChildsRecursive( current );
        changeDeviceUsers( childsRecursive, newUserID, inheritValues );

        for ( SorterTreeNode node : childsRecursive )
        {
            DeviceObject deviceObject = treeStructur.getDeviceObject( node );
            deviceObject.setUserID( newUserID );
        }

        DeviceObject devObj = treeStructur.getDeviceObject( current );
        // change in Tree
        treeStructur.insertChangeId( devObj.getGerID() );
        devObj.setParentID( newParentID );
        devObj.setUserID( newUserID );
        SorterTreeNode highestnewuser = current;
        DefaultTreeModel defaultTreeModel = treeStructur.getTreeModel();
        // need to refresh the whole tree the user nodes must be reselected
        ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates( (SorterTreeNode)highestnewuser.getRoot() );
        // The node is taken out and inserted again, so the structure puts it under the new user.
        // The node that insertNode returns becomes currentNode when it has a parent.
        treeStructur.removeNode( current, mapOfDevicesNodes, true, false );
        SorterTreeNode insertNode = treeStructur.insertNode( current, mapOfDevicesNodes, true, false );
        if ( insertNode != null )
            highestnewuser = insertNode;
        // correct current node to current insert
        if ( highestnewuser != null && highestnewuser.getParent() != null )
            currentNode = highestnewuser;
        // sort childs in order to sort new users
        if ( highestnewuser != null && highestnewuser.getParent() != null )
        {
            ( (SorterTreeNode)highestnewuser.getParent() ).sortChildren( true );
            defaultTreeModel.nodeStructureChanged( highestnewuser.getParent() );
        }
        else if ( highestnewuser != null )
        {
            highestnewuser.sortChildren( true );
            defaultTreeModel.nodeStructureChanged( highestnewuser );
        }
        else
        {
            ( (SorterTreeNode)current.getParent() ).sortChildren( true );
            defaultTreeModel.nodeStructureChanged( current.getParent() );
        }

        restoreExpandedState( expandedNodes );
        expandedNodes.clear();
        expandedNodes = null;
        setTreeSelection( new TreePath( current.getPath() ) );
        resetWaitCursor();
    }

    /**
     * Returns the default values of a given user for a device: computer name, building, room and cost center.
     * 
     * @param newUserID number
     * @return the computer name, building ID, room and cost center of the user, or null on error
     */
    private Object[] getUserDefaultValues( Integer newUserID )
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        Object[] inheritValues = null;
        try
        {
            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "User_ID",
                                                                            1, false );
            pst.setInt( 1, newUserID.intValue() );
            rs = pst.executeQuery();
            // Only the single row for the key is read. Any exception leaves the result null, and
            // the callers then skip the location values.
            rs.next();
            // there can only be one result of course since the id is the key
            if ( rs != null )
            {
                inheritValues = new Object[4];
                // Computer name, room and cost center are read as non-null strings; the building
                // is read as the raw value.
                inheritValues[0] = DeviceObject.getNotNullString( rs, "Computername" );
                inheritValues[1] = rs.getObject( "GebID" );
                inheritValues[2] = DeviceObject.getNotNullString( rs, "Zimmer" );
                inheritValues[3] = DeviceObject.getNotNullString( rs, "Kostenstelle" );
            }
        }
        catch ( Exception er )
        {
            inheritValues = null;
            // unknown; just leave it blank
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch ( Throwable e )
            {
            }
            try
            {
                pst.close();
            }
            catch ( Throwable e )
            {
            }
        }
        return inheritValues;
    }

    /**
     * Deletes the current device and every device the structure removes with it. It asks for
     * confirmation, with a different text when there are children, removes the nodes, deletes the
     * returned ids in one statement, notifies the RPC handler, and selects a nearby node.
     */
    @Override
    public void delete()
    {
        // check if there is a current selection
        if ( currentNode == null )
            return;
        // check if it is a device
        DeviceObject deviceObject = treeStructur.getDeviceObject( currentNode );
        if ( deviceObject == null )
            return;
        // ask for changes
        if ( !checkForChanges( null ) )
            return;
        final boolean hasChildren = ViewStructure.getDeviceChildren( deviceObject.getGerID(), treeStructur,
                                                                     mapOfDevicesNodes ).size() > 0;
        int choice = JOptionPane.showConfirmDialog( this, hasChildren ? HelpDeskClient
            .getTranslation( "msgLoeschGerAlle" ) : HelpDeskClient
            .getCombinedTranslation( "msgLoeschGer", deviceObject.getGerBezeichnung() ), HelpDeskClient
            .getCombinedTranslation( "msgLoeschenTit", HelpDeskClient
                .getTranslation( hasChildren ? "Geraete" : "Geraet" ) ), JOptionPane.YES_NO_OPTION );
        // no then exit directly
        if ( choice != JOptionPane.YES_OPTION )
            return;

        setWaitCursor();

        // The copy or cut source is dropped so that a later paste cannot refer to a removed node.
        if ( currentNode == copiedNode )
            copiedNode = null;
        if ( cuttedNode != null && cuttedNode.isNodeAncestor( currentNode ) )
            cuttedNode = null;
        TreeNode[] oldpath = currentNode.getPath();
        // removeNode returns the ids of the removed devices. Only those ids are deleted in the
        // database.
        ArrayList<Integer> removedNodes = treeStructur.removeNode( currentNode, mapOfDevicesNodes, true, true );
        // select next selectable node
        if ( removedNodes != null && removedNodes.size() > 0 )
        {
            // it is now crucial to delete all the devices outside the
            // tree
            CommandHandler.PreparedStatementWrapper pst = null;
            try
            {
                int[] ids = new int[removedNodes.size()];
                for ( int i = 0; i < removedNodes.size(); i++ )
                {
                    int gerid = removedNodes.get( i ).intValue();
                    treeStructur.insertChangeId( gerid );
                    ids[i] = gerid;
                }

                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                "GeraeteDelete",
                                                                                1, true );
                pst.setObject( "GerIDs", UtilFunctions.getKommaSeperatedSQLString( ids, false ) );
                pst.executeUpdate();
                callAfterDeleteCallback( removedNodes );
            }
            catch ( Exception er )
            {
                HelpDeskClient.stacktraceOut( er, "Geraetebestand", getStartClass() );
            }
            finally
            {
                try
                {
                    pst.close();
                }
                catch ( Throwable e )
                {
                }
            }

            currentNode = null;
            // With several removed devices, the deepest node of the old path that still has a
            // parent is re-sorted and selected. With one device, the node one step up the old path
            // is selected.
            if ( removedNodes.size() > 1 )
            {
                DefaultTreeModel defaultTreeModel = treeStructur.getTreeModel();
                SorterTreeNode updateableParent = (SorterTreeNode)defaultTreeModel.getRoot();
                for ( int i = oldpath.length - 1; i >= 0; i-- )
                {
                    if ( oldpath[i] != null && oldpath[i].getParent() != null )
                    {
                        updateableParent = (SorterTreeNode)oldpath[i];
                        break;
                    }
                }

                updateNodeStructure( updateableParent );
                setTreeSelection( new TreePath( updateableParent.getPath() ) );
            }
            else if ( oldpath.length >= 2 )
            {
                SorterTreeNode treeNode = (SorterTreeNode)oldpath[oldpath.length - 2];

                setTreeSelection( new TreePath( treeNode.getPath() ) );
            }
            updateMoveButtonState();
            updateActionButtons();
        }
        resetWaitCursor();
        getTree().requestFocus();

    }

    /**
     * Runs the delete notification on an AsyncWorker. Failures are logged and success needs no
     * action.
     */
    private void callAfterDeleteCallback( final ArrayList<Integer> removedNodes )
    {
        AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                afterCopyDeleteHandler.afterDeleteDevice( removedNodes );
                return null;
            }

            @Override
            public void onSuccess( Void t )
            {
                // nothing to do here
            }

            @Override
            public void onFailure( Throwable caught )
            {
                HelpDeskClient.stacktraceOut( caught, "Geraetebestand", getStartClass() );
            }
        };
        worker.execute();
    }

    /**
     * Der Konstruktor. Dieser wird aus der Mainklasse heraus aufgerufen, wenn
     * der Benutzer diesen Dialog anzeigen will. Zum Dialog zaehlt dann natuerlich
     * noch ein Internalframe als MDI-Faehige Huelle nach aussen hin.
     * @param s Referenz zur Mainklasse
     * @param name Name des Dialogs, unter dem dieser im Hilfe-Dokument nachzuschlagen ist.
     */
    
    public Geraetebestand(HelpDeskClient s, String name)
    {
        // These default flags are the base that updateActionButtons reduces. The cache is assigned
        // before init is called.
        setDefaultButtons(1151);
        setPossibleActions(getDefaultButtons());
        cache = s.getDataCache();
        init(s, name,true);
        
        // The RPC proxy is created after init, so it is available for later copies and deletes.
        afterCopyDeleteHandler = getStartClass().getJsonRpcClient().createRPCProxy(CopyDeleteDevices.class);
    }

    /**
     * Creates the plugins that implement DeviceTabExtension, with this dialog injected.
     * getTabPanel later inserts their panels as tabs.
     */
    @Override
    public void preLoadingOperations()
    {
        //Callback for plugins to create an instance of the additional views to handle the devices
        additionalPluginTabs = getStartClass().createLazyComponentFactory(new InjectableInstance[]{ new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this) })
                .createInstances(DeviceTabExtension.class, DataPanelController.class);
    }
    
    /**
     * Starts two warm-up threads, loads users and the license, vendor and SLA data into the cache,
     * and then starts loadTreeData. That thread waits for componentsReady only once it needs the
     * components.
     */
    private void initialDataLoading()
    {
        new Thread(new Runnable(){

            public void run()
            {
                cache.getData( CachedDataDisposer.GERAETETYPEN, true );
                
            }
        }).start();   
        
        //Add Daten zur erweiterten Gerätedatensuche
        new Thread(new Runnable(){

            public void run()
            {    
                // Loads the name values for the device name field. For users with privilege 256
                // the special config option is set to 0.
                FieldValueProvider fvp = DbFieldValuesFactory.getValuesForField(getStartClass(), "GerBezeichnung", "GeraeteNamen", true, false);
                //no config option for users with this privilege
                if(getStartClass().hasPrivilege(256))
                    fvp.setSpecialConfigOption(0);
            }
        }).start();
        
        cache.loadUsersData();
        
        cache.getData(CachedDataDisposer.GERAETE_LIZENZEN, false);
        cache.getData(CachedDataDisposer.GERAETE_VERKAEFER, false);
        
        cache.getData(CachedDataDisposer.GERAETE_SLA,false);
        
        
        loadTreeData();                
        
    }
    
    /**
     * Hier wird das Gesamtlayout dem Containerobjekt aufgebaut.
     */
    @Override
    public void initDialog()
    {
        
       // The data load starts first, so it runs while the components are built. componentsReady,
       // set at the end of this method, releases it.
       initialDataLoading();

        /*
         * Einbinden des Baumes
         */
        JPanel tp=new JPanel(new BorderLayout());
        tp.add("Center",initTree(null,true));
        tp.setBorder(UtilFunctions.DIALOG_LEFT_BOTTOM_BORDER);
        // The renderer gets this dialog, so it can reach its state, such as getLastHoveredNode.
        getTree().setCellRenderer(new InventoryNodeRenderer(this));
        getTree().setName("inventarTree");
        /*
         * Hinzufuegen des Hauptausfenster
         */
        horizontalSplit=new JSplitPane();
        horizontalSplit.add(tp,"left");
        horizontalSplit.add(getTabPanel(),"right");
        
        horizontalSplit.setResizeWeight(0.25);
        
        add("Center",horizontalSplit);
        
               
        JToolBar toolbar=new JToolBar("GeraetebestandToolBar");
        
        ContextToolbarPanel toolPanel= new ContextToolbarPanel( toolbar );

        buttonRefresh = HelpDeskClient.getToolBarImageButton("refresh_24.gif", COMMAND_RELOAD, 10, this);
        buttonRefresh.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"
                    +buttonRefresh.getText()+" (F5)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                    +HelpDeskClient.getTranslation("GerBestaktTT")+"</p></html>");
        toolPanel.addComponent(buttonRefresh);

        // The last chosen view is restored from the user options. The user view is the default and
        // the fallback below.
        currentTreeStructur=getStartClass().getUserOption("inventoryTreeStructur",USER_VIEW_STUKTUR);
        
        
        /*
         * Einbinden eines Menues zum Editieren/Anlegen der Geraete
         */
        popupmenu = new JPopupMenu();            

        AbstractAction editEntryAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
        
            public void actionPerformed(ActionEvent e)
            {
                if (!checkForChanges(null))
                    return;
                // The rename entry resolves pending edits and then runs the tree's F2 action,
                // which checks the rights and editAllowed itself.
                getTree().getActionMap().get("editTreeAction").actionPerformed(null);
            }
            
        };       
        
        AbstractAction delEntryAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
        
            public void actionPerformed(ActionEvent e)
            {
                delete();
            }
            
        };        
        
        AbstractAction newEntryAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
        
            public void actionPerformed(ActionEvent e)
            {
                neu();
            }
            
        };
        
        AbstractAction cutEntryAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
        
            public void actionPerformed(ActionEvent e)
            {
                cut();
            }
            
        };
        
        AbstractAction copyEntryAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
        
            public void actionPerformed(ActionEvent e)
            {
                copy();
            }
            
        };        
        
        AbstractAction pasteEntryAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
        
            public void actionPerformed(ActionEvent e)
            {
                paste();
            }
            
        };        
        menuNewDevice = HelpDeskClient.getMenuItem("NeuGer", newEntryAction);
        menuNewDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuNewDevice.setIcon(ResourceCache.getResourceImage("new_16.gif"));
        
        popupmenu.add(menuNewDevice);
        
        menuEditDevice = HelpDeskClient.getMenuItem("Umbenennen",editEntryAction);        
        menuEditDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,0));
        menuEditDevice.setIcon(ResourceCache.getResourceImage("ticket_edit_16.gif"));
        
        popupmenu.add(menuEditDevice);
        
        menuDelDevice = HelpDeskClient.getMenuItem("GerLoesch",delEntryAction);
        menuDelDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));        
        menuDelDevice.setIcon(ResourceCache.getResourceImage("delete_16.gif"));
        
        popupmenu.add(menuDelDevice);
        
        popupmenu.add(new JSeparator());
        
        menuCutDevice = HelpDeskClient.getMenuItem("Cut", cutEntryAction);
        menuCutDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuCutDevice.setIcon(ResourceCache.getResourceImage("cut.gif"));
        
        popupmenu.add(menuCutDevice);
        
        menuCopyDevice = HelpDeskClient.getMenuItem("Copy", copyEntryAction);
        menuCopyDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuCopyDevice.setIcon(ResourceCache.getResourceImage("copy_clipboard_16.gif"));
        
        popupmenu.add(menuCopyDevice);
        
        menuPasteDevice = HelpDeskClient.getMenuItem("Paste", pasteEntryAction);
        menuPasteDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuPasteDevice.setIcon(ResourceCache.getResourceImage("paste_content_16.gif"));
        
        popupmenu.add(menuPasteDevice);
        
        popupmenu.add(new JSeparator());
        
        
        
        menuNewRequest = new JMenu(HelpDeskClient.getTranslation("NeuAuftrag"));
        menuNewRequest.setName("MenDeviceOrder");
        popupmenu.add(menuNewRequest);
        
        // The ticket entries are built only with action access 4 and a user of type 8 or 4.
        // Otherwise the submenu stays disabled.
        if(getStartClass().checkAktionAccess(4)&&(getStartClass().isUserOfTyp(8)||getStartClass().isUserOfTyp(4)))
        {
            
            /*
             * Action zum erstellen eines neuen Tickets, um ein Geraet nachzubestellen
             */        
            AbstractAction newRequestAction = new AbstractAction()
            {
                private static final long serialVersionUID = 1L;
            
                public void actionPerformed(ActionEvent e)
                {
                    if (!checkForChanges(null))
                        return;
                    // The ticket goes to the node's user. Its resource is the SLA's ResID, or the
                    // user group's default resource when that is 0. Its text is built from the
                    // attribute fields, and the chosen menu entry's field value is added.
                    Integer userID = treeStructur.getUserID(currentNode);
                    UserModel currentuser = existingUsers.get(userID );
                    Object resource = slaDataHandler.getField("ResID").getValue();
                    int resId = 0;
                    if(resource instanceof DataObject)
                    {
                        resId = ((DataObject)resource).key;
                    }
                    if(resId == 0 && currentuser != null &&  currentuser.getUsergroup() != null)
                    {
                        resId = currentuser.getUsergroup().getDefaultAuthorisationResource();
                    }
                    String aufText = UtilFunctions.getFieldContent(DB_COLUMNNAMES, getInternDataHandler());

                    try
                    {
                        TicketProcessingModelImpl ticket = TicketBuilder.getTicketFromData( getStartClass(), 
                                                                                            currentuser != null ? currentuser.getUsrId() : 0, 
                                                                                            resId, 
                                                                                            getInternDataHandler().getField("GerBezeichnung").getStringValue(), 
                                                                                            aufText,
                                                                                            true, 
                                                                                            getInternDataHandler().getField( e.getActionCommand() ).getStringValue(), 
                                                                                            null, 
                                                                                            -1, 
                                                                                            0, 
                                                                                            0);
     
                        // The ticket is marked as a duplicate and opened as a new ticket in the
                        // main tab panel.
                        ticket.setDuplicate( true );    
                        getStartClass().getMainTabPanel().neuerAuftrag( "209", ticket, -1, -1 ); 
                    }
                    catch ( SQLException e1 )
                    {
                        HelpDeskClient.stacktraceOut( e1, "Geraetebestand", getStartClass() );
                    }        

                }
                
            };
            
            JMenu menuNewRequestSub = new JMenu(HelpDeskClient.getCombinedTranslation("MenBestandNewTicket", getStartClass().getInstanceProperty("xSetx13")));
            
            menuNewRequest.add(menuNewRequestSub);
            
            for ( String[] dbfield : DB_NEWREQUESTFIELDS)
            {
                DbFieldValues field = getInternDataHandler().getField(dbfield[1]);
                JMenuItem menItem = new JMenuItem(field.getLabelText(), null);
                menItem.setActionCommand(field.getColumnName());
                menItem.addActionListener(newRequestAction);
                menuNewRequestSub.add(menItem);
            }
        }
        else
        {
            menuNewRequest.setEnabled(false);            
        }
        
        // The additional column comes from an instance property and is resolved to a real column
        // name. An unknown or forbidden name is cleared, and the fifth view then falls back to the
        // user view.
        additionalColumn=getStartClass().getInstanceProperty("AdditionalDeviceColumn","");
        if(additionalColumn.length() >0)
        {
            DbFieldValues field = getInternDataHandler().getField(getRealName(additionalColumn));
            if(field == null)
            {                
                HelpDeskClient.debugOut(this, "ERROR: Could not find a field with the name \""+additionalColumn+"\" for a custom view in inventory.",true);
                additionalColumn="";
                if(currentTreeStructur.equals("MenBestand5"))
                    currentTreeStructur = USER_VIEW_STUKTUR;
            }  
            else
            {
                additionalColumn=field.getColumnName();
            }
            
            for(String forbiddenfield : DB_DISALLOWEDFIELDS)
            {
                if(forbiddenfield.equalsIgnoreCase(additionalColumn))
                {
                    HelpDeskClient.debugOut(this, "ERROR: The field \""+additionalColumn+"\" is not allowed to be used for a custom view in inventory", true);
                    additionalColumn="";
                    if(currentTreeStructur.equals("MenBestand5"))
                        currentTreeStructur = USER_VIEW_STUKTUR;
                }
            }
        } 
        else if(currentTreeStructur.equals("MenBestand5"))
        {
            currentTreeStructur = USER_VIEW_STUKTUR;
        }

        popupmenu.add(new JSeparator());
        
        viewStructureMenu = new JMenu(HelpDeskClient.getTranslation("AnsichtNach"));
        configViewMenu(viewStructureMenu);
        popupmenu.add(viewStructureMenu);
        
        refreshStructureMenu();
        
        searchHistoryPopup = new JPopupMenu();
        
        
        // The clear-search item stays at index 0 of the history popup. Its accelerator is only
        // shown in the menu; the key itself is handled by the window input map.
        menuClearSearch = HelpDeskClient.getMenuItem("ShowAll", new AbstractAction(){

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                clearFilter();
                
            }
            
        });
        menuClearSearch.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK ));
        
        searchHistoryPopup.add(menuClearSearch);
        
        menuClearSearch.setEnabled(false);
        
        buttonSearch=HelpDeskClient.getToolBarImageButton("hopper_24.png",COMMAND_FILTER, 6, this);
        buttonSearch.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"
                +buttonSearch.getText()+" ("+I18N.getShortcutLabel()+"+F)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                +HelpDeskClient.getTranslation("GerBestSearchTT")+"</p></html>");
        searchDDB=new DropDownButton(buttonSearch,searchHistoryPopup);
        toolPanel.addComponent(searchDDB);
        buttonZoom=HelpDeskClient.getToolBarImageButton("zoom_24.gif","Zoom",4,this);
        buttonZoom.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"
                +buttonZoom.getText()+" (F10)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                +HelpDeskClient.getTranslation("GerBestZoomTT")+"</p></html>");
        toolPanel.addComponent(buttonZoom);

        if(!getStartClass().hasPrivilege(256)) //no config button for users with this privilege
        {
            buttonDeviceMan = HelpDeskClient.getToolBarImageButton("geraete_config_24.gif", COMMAND_EINSTELLUNGEN, 10, this);
            toolPanel.addComponent(buttonDeviceMan);
        }
        
        configAddonsForDialog( null , toolPanel, tab);
        
        add("North",toolPanel);
        
        // Every 500 ms the refresh icon switches between the normal and the highlighted image.
        // loadTreeData stops the timer and sets the normal icon again.
        blinkTimer = new Timer(500, new AbstractAction("BlinkTimer"){
            
                private boolean isRedIcon = false;
                
                private static final long serialVersionUID = 1L;
                
                private ImageIcon blue = ResourceCache.getResourceImage("refresh_24.gif");
                private ImageIcon red = ResourceCache.getResourceImage("refresh_on_24.png");
                
                public void actionPerformed( ActionEvent e )
                {
                    buttonRefresh.setIcon(isRedIcon ? blue : red);
                    isRedIcon = !isRedIcon;
                }
        });
        
        // Registers this dialog with the time process that calls timeProcessPut and
        // timeProcessGet.
        getStartClass().getMainTabPanel().addToTimeProcess(this);
        
        registerListeners();
        
        updateMoveButtonState();

        updateActionButtons();
        
        // Set last, after all components and listeners exist, because the load thread polls it
        // before it builds the tree model.
        componentsReady = true;
        
        // Changes to user records from elsewhere arrive in userDataChanged.
        UserUpdateHandler.getInstance( getStartClass() ).addUserDataChangeListener( this );
        
    }
    
}

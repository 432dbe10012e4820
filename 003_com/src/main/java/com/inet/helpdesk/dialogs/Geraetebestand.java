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

/**
 * Das Inventarverwaltungsdialog entspricht einem TicketanzeigeDialog (MDI), aber mit anderen
 * Tabs und moeglicherweise anderen Buttons zur Navigation.
 * @see HelpDeskDialog
 * @see TicketAnzeigeDialog
 *
 */
public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener,
                                                              DbFieldValuesUserSearchPanelController.NewUserCreator
{
                               
    private static final long  serialVersionUID    = 1L;

    private static final String USER_VIEW_STUKTUR = "MenBestand1";
    private static final String DEVICE_VIEW_STUKTUR = "MenBestand2";
    private static final String ASSET_NR_VIEW_STUKTUR = "MenBestand3";
    /**
     * "MenBestand5" is used as a literal in initDialog for the view that needs a valid additional
     * column. It is reset to USER_VIEW_STUKTUR when that column is missing or disallowed.
     */
    private static final String FREE_ONE_VIEW_STUKTUR = "MenBestand4";
    
    public static final String TP_DEVICESCHANGED = "deviceschanged";

    public static final String TP_MULTIPLEIDS    = "multipleidschanged";

    public static final String COMMAND_EINSTELLUNGEN = "Einstellungen";
    
    public static final String COMMAND_FILTER = "Filter_button";

    public static final String COMMAND_RELOAD = "GerBestakt";

    /**
     * These fields supply the ticket text that is built when a new request is created from a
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
     * Each entry yields one item in the new-request submenu, and index 1 of the entry is used as
     * the field name.
     */
    private static final   String[][]  DB_NEWREQUESTFIELDS = {TBLGER_ANLNR,
                                                              TBLGER_GEWAEHR,
                                                              TBLGER_GER1,
                                                              TBLGER_GER2,
                                                              TBLGER_COMPI};
    
    /**
     * Diese Felder duerfen nicht als zusaetzliche Spalte fuer eine eigene Ansicht im Inventar verwendet werden
     */
    private static final String[] DB_DISALLOWEDFIELDS = { "Username","ParentID","GerID","GerBezeichnung","GTyID","Anlagennummer","GerFeld1","Beschreibung"};
    
    private JSplitPane horizontalSplit;

    private ControllerButtonPanel   buttonPanel;
    
    private InventorySearch inventorySearch;
    
    private AbstractButton buttonZoom;
    
    private AbstractButton buttonSearch;
    
    private AbstractButton buttonRefresh;
    
    private AbstractButton buttonDeviceMan;
    
    private DropDownButton searchDDB;
    
    private JMenu menuNewRequest;
    
    private JMenuItem menuEditDevice;
    private JMenuItem menuDelDevice;
    private JMenuItem menuNewDevice;
    private JMenuItem menuCopyDevice;
    private JMenuItem menuCutDevice;
    private JMenuItem menuPasteDevice;
    private JMenuItem menuClearSearch;
    private JPopupMenu popupmenu;
    private JPopupMenu searchHistoryPopup;
    
    private JTabbedPane tab;
    private JPanel gerTab;
    
    private UserDataTab userTab ;
    private TicketUserDataTab ticketUserDataTab;
    private LicenseDataTab licenseTab;

    private VendorDataTab vendorTab;

    private SLADataTab slaTab;

    private FieldContainer gerAttribute;
    
    private DataEditHandler userDataHandler;

    private DataEditHandler licenseDataHandler;

    private DataEditHandler vendorDataHandler;

    private DataEditHandler slaDataHandler;
    
    private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();

    private Vector<Integer> filterIds = new Vector<Integer>();
    
    private Vector<String> searchhistory = new Vector<String>();

    /**
     * This default is replaced in initDialog by the user option "inventoryTreeStructur".
     */
    private String currentTreeStructur = USER_VIEW_STUKTUR;
    
    private HashMap<Integer,UserModel> existingUsers = new HashMap<Integer, UserModel>();
    
    private Vector<Integer> reloadableDevices = new Vector<Integer>();
    
    private String currentWhereClause=null;
    
    private SorterTreeNode currentNode=null;
    
    private ITreeStructure treeStructur;
 
    /**
     * An empty string means no additional column. Otherwise it holds the resolved, allowed column
     * name.
     */
    private String additionalColumn="";
    
    /**
     * Ist true wenn der Inventardialog wieder in den Vordergrund gerueckt ist
     * und noch keine Aenderungen an den Daten durch diesen Maximierten Dialog
     * gemacht wurden.
     */
    private  boolean dataSaveable=true;
    
    /**
     * Indiziert, ob der Anzeigebereich des Inventardialogs sichtbar ist oder nicht
     */
    private boolean viewIsVisible=false;
    
    private int currentDeviceCount=-1;

    private int currentDeviceMaxID=-1;
    
    private Timer blinkTimer;

    /**
     * In diesem Thread werden die Daten aus der Datenbank geladen, wenn der Dialog das erste
     * Mal initialisiert wird.
     */
    private Thread loadingthread;
    
    private JMenu viewStructureMenu;
    
    private int rememberedgerid = -1;

    private SorterTreeNode lastHoveredNode = null;

    private boolean componentsReady = false;

    private int currentUserID = -1;

    private SorterTreeNode cuttedNode = null;

    private SorterTreeNode copiedNode = null;
    
    private CachedDataDisposer cache;

    private boolean dataChanged=false;

    //Plugin extension
    private List<DataPanelController> additionalPluginTabs;

    private CopyDeleteDevices afterCopyDeleteHandler;

    /**
     * Der Konstruktor. Dieser wird aus der Mainklasse heraus aufgerufen, wenn
     * der Benutzer diesen Dialog anzeigen will. Zum Dialog zaehlt dann natuerlich
     * noch ein Internalframe als MDI-Faehige Huelle nach aussen hin.
     * @param s Referenz zur Mainklasse
     * @param name Name des Dialogs, unter dem dieser im Hilfe-Dokument nachzuschlagen ist.
     */
    
    public Geraetebestand(HelpDeskClient s, String name)
    {
        // setPossibleActions reads the value back through getDefaultButtons, so the default
        // buttons must be set first, and both are set before init.
        setDefaultButtons(1151);
        setPossibleActions(getDefaultButtons());
        // The cache must be assigned before anything reaches initDialog, because
        // initialDataLoading dereferences it at once.
        cache = s.getDataCache();
        init(s, name,true);
        
        afterCopyDeleteHandler = getStartClass().getJsonRpcClient().createRPCProxy(CopyDeleteDevices.class);
    }

    @Override
    public void preLoadingOperations()
    {
        //Callback for plugins to create an instance of the additional views to handle the devices
        additionalPluginTabs = getStartClass().createLazyComponentFactory(new InjectableInstance[]{ new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this) })
                .createInstances(DeviceTabExtension.class, DataPanelController.class);
    }
    
    /**
     * Two loads run on background threads that are never joined, so nothing later in this method
     * or in initDialog can rely on them having finished. The remaining loads run synchronously on
     * the calling thread, and loadTreeData runs only after they return.
     */
    private void initialDataLoading()
    {
        new Thread(new Runnable(){

            public void run()
            {
                cache.getData( 9, true );
                
            }
        }).start();   
        
        //Add Daten zur erweiterten Gerätedatensuche
        new Thread(new Runnable(){

            public void run()
            {    
                // The provider is fetched only to adjust its configuration option; its value is
                // not kept.
                FieldValueProvider fvp = DbFieldValuesFactory.getValuesForField(getStartClass(), "GerBezeichnung", "GeraeteNamen", true, false);
                //no config option for users with this privilege
                if(getStartClass().hasPrivilege(256))
                    fvp.setSpecialConfigOption(0);
            }
        }).start();
        
        cache.loadUsersData();
        
        cache.getData(10, false);
        cache.getData(14, false);
        
        cache.getData(15,false);
        
        
        loadTreeData();                
        
    }
    
    /**
     * Hier wird das Gesamtlayout dem Containerobjekt aufgebaut.
     */
    @Override
    public void initDialog()
    {
        
       // This runs first and blocks until the synchronous loads and loadTreeData have returned, so
       // the tree below is built from loaded data.
       initialDataLoading();

        /*
         * Einbinden des Baumes
         */
        JPanel tp=new JPanel(new BorderLayout());
        // initTree must run before the getTree calls that follow, which configure the tree it
        // creates.
        tp.add("Center",initTree(null,true));
        tp.setBorder(UtilFunctions.DIALOG_LEFT_BOTTOM_BORDER);
        getTree().setCellRenderer(new InventoryNodeRenderer(this));
        getTree().setName("inventarTree");
        /*
         * Hinzufuegen des Hauptausfenster
         */
        horizontalSplit=new JSplitPane();
        horizontalSplit.add(tp,"left");
        horizontalSplit.add(getTabPanel(),"right");
        
        // The tree side gets 25% and the tab panel 75% of any extra width when the split pane is
        // resized.
        horizontalSplit.setResizeWeight(0.25);
        
        add("Center",horizontalSplit);
        
               
        JToolBar toolbar=new JToolBar("GeraetebestandToolBar");
        
        ContextToolbarPanel toolPanel= new ContextToolbarPanel( toolbar );

        buttonRefresh = HelpDeskClient.getToolBarImageButton("refresh_24.gif", COMMAND_RELOAD, 10, this);
        buttonRefresh.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"
                    +buttonRefresh.getText()+" (F5)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                    +HelpDeskClient.getTranslation("GerBestaktTT")+"</p></html>");
        toolPanel.addComponent(buttonRefresh);

        // This may be reset to the user view below if the stored structure is "MenBestand5" but no
        // usable additional column is configured.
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
                // If checkForChanges returns false, the edit is abandoned before the tree's edit
                // action runs.
                if (!checkForChanges(null))
                    return;
                // This delegates to the tree's own "editTreeAction" with a null event, so that
                // action must not depend on the event.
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
        // The menu shortcut mask is the platform's, so this is Ctrl+N on most systems and Cmd+N on
        // macOS. The same applies to cut, copy and paste below.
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
        
        // The new-request submenu is filled only with action access 4 and user type 8 or 4.
        // Otherwise the menu stays in the popup but is disabled.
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
                    // currentuser may be null. The ticket then gets user id 0, and the user-group
                    // fallback for the resource is skipped.
                    Integer userID = treeStructur.getUserID(currentNode);
                    UserModel currentuser = existingUsers.get(userID );
                    Object resource = slaDataHandler.getField("ResID").getValue();
                    // The resource id comes from the SLA handler's ResID field only when that
                    // field holds a DataObject. If it is still 0, the user group's default
                    // authorisation resource is used.
                    int resId = 0;
                    if(resource instanceof DataObject)
                    {
                        resId = ((DataObject)resource).key;
                    }
                    if(resId == 0 && currentuser != null &&  currentuser.getUsergroup() != null)
                    {
                        resId = currentuser.getUsergroup().getDefaultAuthorisationResource();
                    }
                    // The ticket text is built from every field in DB_COLUMNNAMES of the currently
                    // shown device.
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
     
                        // The ticket is marked as a duplicate before it is handed to the main tab
                        // panel.
                        ticket.setDuplicate( true );    
                        getStartClass().getMainTabPanel().neuerAuftrag( "209", ticket, -1, -1 ); 
                    }
                    catch ( SQLException e1 )
                    {
                        HelpDeskClient.stacktraceOut( e1, "Geraetebestand", getStartClass() );
                    }        

                }
                
            };
            
            // The submenu label combines the translation with the instance property xSetx13.
            JMenu menuNewRequestSub = new JMenu(HelpDeskClient.getCombinedTranslation("MenBestandNewTicket", getStartClass().getInstanceProperty("xSetx13")));
            
            menuNewRequest.add(menuNewRequestSub);
            
            // Each entry is a String array, and index 1 is used as the field name. One menu item
            // is added per entry, in array order.
            for ( String[] dbfield : DB_NEWREQUESTFIELDS)
            {
                DbFieldValues field = getInternDataHandler().getField(dbfield[1]);
                JMenuItem menItem = new JMenuItem(field.getLabelText(), null);
                // The column name is stored as the action command, and newRequestAction uses it to
                // look up which field's value goes into the ticket.
                menItem.setActionCommand(field.getColumnName());
                menItem.addActionListener(newRequestAction);
                menuNewRequestSub.add(menItem);
            }
        }
        else
        {
            menuNewRequest.setEnabled(false);            
        }
        
        // An empty string means there is no additional column. After this block,
        // currentTreeStructur is "MenBestand5" only when additionalColumn holds an existing,
        // allowed column name.
        additionalColumn=getStartClass().getInstanceProperty("AdditionalDeviceColumn","");
        if(additionalColumn.length() >0)
        {
            // The configured name is resolved through getRealName. A name that resolves to no
            // field is logged and cleared.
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
                // The canonical column name replaces the configured one, so the disallowed-field
                // check below compares real column names.
                additionalColumn=field.getColumnName();
            }
            
            // The comparison ignores case. After a name is cleared, the remaining iterations
            // cannot match, because no disallowed entry is empty.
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
        
        // This runs after currentTreeStructur has received its final value, including any fallback
        // above.
        refreshStructureMenu();
        
        searchHistoryPopup = new JPopupMenu();
        
        
        menuClearSearch = HelpDeskClient.getMenuItem("ShowAll", new AbstractAction(){

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                clearFilter();
                
            }
            
        });
        // Ctrl/Cmd+Shift+F clears the filter. The item starts disabled because no filter is active
        // yet.
        menuClearSearch.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK ));
        
        searchHistoryPopup.add(menuClearSearch);
        
        menuClearSearch.setEnabled(false);
        
        buttonSearch=HelpDeskClient.getToolBarImageButton("hopper_24.png",COMMAND_FILTER, 6, this);
        buttonSearch.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"
                +buttonSearch.getText()+" ("+I18N.getShortcutLabel()+"+F)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                +HelpDeskClient.getTranslation("GerBestSearchTT")+"</p></html>");
        // The search button and the search-history popup share one drop-down control, and
        // "ShowAll" is always the popup's first entry.
        searchDDB=new DropDownButton(buttonSearch,searchHistoryPopup);
        toolPanel.addComponent(searchDDB);
        buttonZoom=HelpDeskClient.getToolBarImageButton("zoom_24.gif","Zoom",4,this);
        buttonZoom.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"
                +buttonZoom.getText()+" (F10)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                +HelpDeskClient.getTranslation("GerBestZoomTT")+"</p></html>");
        toolPanel.addComponent(buttonZoom);

        // Users with privilege 256 get no configuration button, so buttonDeviceMan stays null for
        // them and every use must check for null.
        if(!getStartClass().hasPrivilege(256)) //no config button for users with this privilege
        {
            buttonDeviceMan = HelpDeskClient.getToolBarImageButton("geraete_config_24.gif", COMMAND_EINSTELLUNGEN, 10, this);
            toolPanel.addComponent(buttonDeviceMan);
        }
        
        configAddonsForDialog( null , toolPanel, tab);
        
        add("North",toolPanel);
        
        // This is a Swing timer, so ticks run on the event dispatch thread. Each tick swaps the
        // refresh icon, so one blue/red cycle takes 1000 ms. It is created here but not started.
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
        
        // This registers the dialog for the main tab panel's time processing.
        getStartClass().getMainTabPanel().addToTimeProcess(this);
        
        registerListeners();
        
        updateMoveButtonState();

        updateActionButtons();
        
        // This is set only after the toolbar, menus, listeners and button states are all in place.
        componentsReady = true;
        
        // The user-data listener is registered last, so its callbacks find componentsReady already
        // true.
        UserUpdateHandler.getInstance( getStartClass() ).addUserDataChangeListener( this );
        
    }
    
}

package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderTreeUpdater;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.PluginTicketListColumns;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;
import com.inet.helpdesk.dialogs.subdlgs.AuftragsSuchmaske;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepEditingExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketOverviewColumnExtension;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.CardLayout;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

/**
 * Ticket overview dialog that shows the ticket tree, the ticket list or the workflows, and a
 * preview area. It reacts to tree and list selection and is the dialog that plugin components are
 * injected into.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

    /**
     * Lets plugins put a component below the default right-hand content without removing it. The
     * right side of horizontalSplit is either verticalSplit itself or a vertical wrapper split
     * whose top is verticalSplit.
     */
    private class CustomPanelAdder implements CustomizableTab
    {

        @Override
        public Component getCurrentComponent()
        {
            // Both possible right-hand components are JSplitPanes, so the cast holds. While no
            // custom component is shown, this returns the bottom of verticalSplit itself.
            return ((JSplitPane)horizontalSplit.getRightComponent()).getBottomComponent();
        }

        @Override
        public void displayDefaultComponent()
        {
            // Drops the wrapper split and its custom component. A later custom display builds a
            // new wrapper.
            horizontalSplit.setRightComponent(verticalSplit);
        }

        @Override
        public void displayCustomComponent(Component component, boolean fill)
        {
            Component right = horizontalSplit.getRightComponent();
            // The wrapper is only created the first time. Later calls only swap the bottom
            // component, so wrappers never nest. The fill flag is not used here.
            if (right == verticalSplit)
            {
                JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                split.setTopComponent(verticalSplit);
                right = split;
                horizontalSplit.setRightComponent(right);
            }
            ((JSplitPane)right).setBottomComponent(component);
        }
    }

    private static final int LIST_FILL_OPERATION = 0;

    /** Operation ID mit der angezeigt wird, dass das Laden abgeschlossen ist. */
    public static final int TREE_LOADING_OPERATION = 1;

    /** Schlüssel der Spaltenkonfiguration der Liste */
    public static final String LIST_COLUMN_CONFIG = "EListS";

    /**
     * Menu Key: Neuer Auftrag
     */
    private static final String MENU_NEW_ORDER_USER = "NeuAuftragLeer";

    /**
     * Menu Key: Duplizieren des Auftrags
     */
    private static final String MENU_DUPLI_ORDER = "NeuAuftragDupli";

    /**
     * Menu Key: Neuer Termin
     */
    private static final String MENU_NEW_DATE = "TerminNeu";

    /**
     * Menu Key: Termin entfernen
     */
    private static final String MENU_DELETE_DATE = "TerminRaus";

    /**
     * Menu Key: Show workflow
     */
    private static final String MENU_SHOW_WORKFLOW = "SHOW_WORKFLOW";

    /**
     * Name des leeren Fensters
     */
    public static final String KEIN_FENSTER = "Ausblenden";

    /**
     * Name des Auftragsktrolfensters
     */
    public static final String AUFTRAGS_FENSTER = "VorschauAuf";

    /**
     * Name des REA-Vorschaufensters
     */
    public static final String BEARBEITUNG_FENSTER = "VorschauRea";

    /**
     * Name des Annotationsfensters
     */
    public static final String ANNOTAION_FENSTER = "VorschauAno";

    public static final String EXECUTE_SEARCH = "EXECUTE_SEARCH";

    public static final String CANCEL_SEARCH = "CANCEL_SEARCH";

    /**
     * Option to show only ticket where resource why the current user are available e.g. those for him to solve.
     */
    private static final String SHOW_RESOURCE_ONLY = "OnlyOwn";

    private static final String VIEW_MENU_KEY = "TreeSelectionValue_";

    private static final String BUTTON_OFFENE = "OffAnfr";

    private static final String BUTTON_SUCHEN = "AnfSuchen";

    private static final String BUTTON_ERLEDIGTE = "ErlAnfr";

    private static final String BUTTON_BUENDEL = "Buendeln";

    private static final String BUTTON_ENTBUENDEL = "BuendelnEnt";

    private static final String MENU_COPY_ALL = "CopyList";

    private static final String MENU_COPY_SELECTION = "CopyListSel";

    private static final String MENU_COPY_SELECTION_SINGLE = "CopyListSelSing";

    private static final String MENU_COPY_SELECTION_MULTI = "CopyListSelNum";

    private static final String MENU_RES_MESSAGE = "MenMsgRes";

    private static final String MENU_SET_STATUS_UNGELESEN = "ungelesen";

    private static final String MENU_ANFRAGEN_USER = "AuftraegeDesB";

    private static final String MENU_ANFRAGEN_ORT = "AnfragenZuOrt";

    private static final String MENU_ANFRAGEN_KENNUNG = "AnfragenZuKennung";

    /**
     * The card name of the panel that display the ticket list
     */
    private static final String AUFTRAGS_PANEL = "Auftraege";

    /**
     * The card name of the panel that display the workflows
     */
    private static final String WORKFLOW_PANEL = "Workflows";

    /**
     * The list holding the selected orders
     */
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();

    private final OrderOverviewDialogCoordinator settings;

    /**
     * class for updating the ticket tree
     */
    private OrderTreeUpdater treeupdater;

    /**
     * Status des beendeten Dialoges <br>
     * (keine Operation)
     */
    private static final int NO_CHANGES = 0;

    /**
     * Status des beendeten Dialoges <br>
     * (Speichern der Operation)
     */
    private static final int SAVED_CHANGES = 1;

    /**
     * Status des beendeten Dialoges <br>
     * (Nicht alle Daten vollstaendig)
     */
    private static final int MISSING_VALUES = -1;

    /**
     * split pane shown on the right side of the main split pane
     */
    private JSplitPane verticalSplit;

    /**
     * the main split pane of the dialog
     * - its right side holds the vertical split or a custom component
     */
    private JSplitPane horizontalSplit;

    private double horizontalSplitFaktor;

    private int currentVertical;

    private int currentHorizontal = -1;

    /**
     * panel showing either the ticket list or the workflows
     */
    private JPanel dataPanel;

    /**
     * CardLayout of the data panel
     */
    private CardLayout dataPanCardlayout;

    /**
     * the buendel option popup
     */
    private MenuButtonPopup entbuendelnPopup;

    /**
     * the popup menu displayed on the tree
     */
    private JPopupMenu treePopup;

    /**
     * menu item for displaying the resource message dialog
     */
    private JMenuItem resMessages;

    /**
     * a menu item displayed for switching between showing all problems or only specific once
     */
    private JMenuItem onlyResourceValues;

    /**
     * hold a node that to select after loading the tree
     */
    private OrderTreeNode nodeToSelect;

    /**
     * icon for the 'only own' menu option
     */
    private ImageIcon checked;

    private ImageIcon wfIco;

    /**
     * reference to the parent problem table
     */
    private Bearbeitung parent;

    /**
     * Die Tabelle, welche die Auftraege enthaelt
     */
    private JTableImplementierung tabelle;

    private OrderDataTableModel ticketDataModel;

    /**
     * The selectionModel of the table, containing the orders
     */
    private DefaultListSelectionModel tabelleSelMod;

    /** Panel for workflow processing */
    private WorkFlowProcessing workFlowPanel;

    private JToggleButton[] viewButtons;

    private DataHandler prioritaetenDH;

    private DataHandler statusDH;

    private DataHandler orteDH;

    private DataHandler resourcenDH;

    private DataHandler itilDH;

    private DataHandler benutzergrDH;

    private DataHandler klassifizierungDH;

    private AuftragsSuchmaske suchmaske;

    private HashMap<String, Object> suchmaskenWerte;

    private AuftragsPreView previewPane;

    private String[] highlightList;

    private AbstractButton itilBtn = null;

    private AbstractButton buendelnBtn;

    private AbstractButton entbuendelnBtn;

    private AbstractButton reaktivierenBtn;

    private AbstractButton workflowBtn;

    private MenuButton quickTicketBtn;

    private JMenuItem itilAdd;

    private JMenuItem itilShow;

    private JMenuItem copyListSelection;

    private JRadioButtonMenuItem currentRBMI;

    private ButtonGroup group;

    /** The name of the free added field */
    private String displayableFreiName;

    private ArrayList<TicketProcessingModelImpl> selectedOrders;

    private Object[] requestData = new Object[]{"DIALOG103", null};

    private int positions[] = new int[4];

    /**
     * Holds the IDs of the resources whose tickets the current user may see.
     */
    private int[] validIDs;

    private CachedDataDisposer cache;

    private ClientComponentFactory factory;

    private ContextToolbarPanel toolPanel;

    /**
     * This variable describes how the orders should be displayed.
     */
    private int showType = 1;

    private ArrayList<AdditionalTicketTableColumn> pluginColumns;

    private List<PluginStepEditing> stepChangesHandler;

    /**
     * SQL methods to use for the right database type
     */
    private SqlUtilities sqlUtils;

    private boolean newTicketsForOthers = false;

    public AuftragsListe(Bearbeitung par, HelpDeskClient instance, String dlgName)
    {
        parent = par;
        cache = instance.getDataCache();
        // createCoordinator is an overridable hook called during construction. An override runs
        // before the subclass's own field initializers, so it must not rely on them.
        settings = createCoordinator(instance);
        treeupdater = new OrderTreeUpdater(settings, instance);

        // The values are combined with plain addition, so each added value must not already be
        // set. 1137 is 1024 + 64 + 32 + 16 + 1, and the later additions 8, 4, 512 and 2 are not
        // among these.
        setDefaultButtons(1137);
        // The possible actions are taken before 8 is added, so 8 becomes a default button but is
        // not in the possible actions.
        setPossibleActions(getDefaultButtons());
        setDefaultButtons(getDefaultButtons() + 8);
        init(instance, dlgName, true);
        // These permission checks follow init, so the extra buttons depend on the current user's
        // access.
        if (getStartClass().checkAktionAccess(7))
        {
            setDefaultButtons(getDefaultButtons() + 4);
        }
        if (getStartClass().checkAktionAccess(2) && instance.gotResourceEditPermission())
        {
            setDefaultButtons(getDefaultButtons() + 512);
        }
        // The parent gets this dialog's default buttons plus 2, including any buttons added by the
        // access checks above.
        parent.setDefaultButtons(getDefaultButtons() + 2);
        // The CustomPanelAdder is injected so that lazily created plugin components can place
        // themselves on the right-hand side of this dialog.
        factory = instance.createLazyComponentFactory(
                new InjectableInstance[]{new InjectableInstance(new CustomPanelAdder())});
    }

    @Override
    public void preLoadingOperations()
    {
        // Any failure is logged and shown to the user. pluginColumns then falls back to an empty
        // list. stepChangesHandler is not assigned in that case.
        try
        {
            pluginColumns = PluginTicketListColumns.getAdditionalColumns(getStartClass(),
                                                                         TicketOverviewColumnExtension.class);
            stepChangesHandler = getStartClass()
                    .createLazyComponentFactory(new InjectableInstance[0])
                    .createInstances(ReaStepEditingExtension.class, PluginStepEditing.class);
        }
        catch (Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, "Dialog Initialisierung", getStartClass());
            JOptionPane.showMessageDialog(this, ex.getMessage(), HelpDeskClient.getTranslation("Fehler"),
                                          JOptionPane.ERROR_MESSAGE);
            pluginColumns = new ArrayList<>();
        }
    }

    protected OrderOverviewDialogCoordinator createCoordinator(HelpDeskClient instance)
    {
        return new OrderOverviewDialogCoordinator(instance, this);
    }

    /**
     * treePopup must already exist, because menu items are added to it here. The popup ends with
     * the optional "only own" item, then the resource message item, then a separator.
     */
    private void setInitialValues()
    {
        settings.setDisplayType(getViewOption(getStartClass().getUserOption("ETreeSel")));

        // The workflow icon must be loaded before it is assigned to the status entry with key -217
        // below.
        wfIco = ResourceCache.getResourceImage("workflow_16.gif");

        itilDH = cache.getData(7, false);
        klassifizierungDH = cache.getData(3, false);
        prioritaetenDH = cache.getData(2, false);
        orteDH = cache.getData(5, false);
        statusDH = cache.getData(0, false);
        statusDH.getDao(-217).setIcon(wfIco);
        benutzergrDH = cache.getData(6, false);
        resourcenDH = cache.getData(1, false);

        // Uses "tblBuendel.BunFeld1" when the instance property is not set. The menu display name
        // is looked up from the lower-cased field name.
        settings.setConfigurableFieldName(getStartClass().getInstanceProperty("clienttreeconfig", "tblBuendel.BunFeld1"));
        displayableFreiName = getMenueDisplayName(settings.getConfigurableFieldName().toLowerCase());
        checked = ResourceCache.getResourceImage("ticket_close_16.gif");
        settings.getTableFormattingInfos().setNumberFormatter((NumberFormat) HelpDeskClient.getFormatInstance(12));

        // where the user can change other peoples problem at all
        settings.setWriteAccessForEverything(getStartClass()
                                           .hasPrivilege(1048576));
        settings.setReadAccessForEverything(getStartClass()
                                          .hasPrivilege(524288));
        if (settings.readAccessForEverything())
        {
            // The "only own" toggle is offered only when the user has resource IDs configured. The
            // user option "Eown" equal to "t" turns dispatcher mode off. In that case the menu
            // item shows the checked icon.
            if (getStartClass().getInstanceProperty("UsrResIDs").length() > 0)
            {
                settings.setDispatcherMode(!"t".equals(getStartClass().getUserOption("Eown")));
                onlyResourceValues = HelpDeskClient.getMenuItem(settings.isDispatcherMode() ? null : checked,
                                                                HelpDeskClient.getTranslation(SHOW_RESOURCE_ONLY),
                                                                SHOW_RESOURCE_ONLY, this);
                treePopup.add(onlyResourceValues);
            }
            else
            {
                // Without own resource IDs there is nothing to narrow the view to, so dispatcher
                // mode is forced.
                settings.setDispatcherMode(true);
            }
            //use all resources
            Vector<DataObject> validResources = resourcenDH.getDataVector();
            // With read access to everything, every resource key counts as visible, in the order
            // of the resource data vector.
            validIDs = new int[validResources.size()];
            for (int i = 0; i < validResources.size(); i++)
            {
                validIDs[i] = validResources.get(i).key;
            }
        }
        else // use only data only valid to this area
        {
            // Otherwise only the resources listed in the instance property "UsrResIDs" are
            // visible.
            validIDs = UtilFunctions.konvertKommaSeperatedStringToIntArray(getStartClass()
                                                                   .getInstanceProperty("UsrResIDs"));
        }
        // Runs on a separate thread. The rest of this setup does not wait for it, so it may finish
        // after the method returns.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                prepareEskalationAndDeadlineDisplay();
            }
        }).start();
        resMessages = HelpDeskClient.getMenuItem(MENU_RES_MESSAGE, this);
        treePopup.add(resMessages);
        treePopup.addSeparator();

        group = new ButtonGroup();

        sqlUtils = new SqlUtilities(settings.getDatabaseSpecificSqlProvider().getDatabaseTyp());
        // New tickets for other users are allowed for user type 8 or with action access 5.
        newTicketsForOthers = getStartClass().isUserOfTyp(8) || getStartClass().checkAktionAccess(5);
    }

}

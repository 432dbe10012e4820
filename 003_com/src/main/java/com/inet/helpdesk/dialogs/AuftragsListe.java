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
 * Ticket overview dialog. It listens to both the tree and the table selection and acts as the
 * dialog state, list, cancel and ticket view model callback for the helpers it creates.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener,
        DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {
    /**
     * Swaps a plugin component in below the ticket list and preview area, and restores the default
     * layout again.
     */
    private class CustomPanelAdder implements CustomizableTab {

        /**
         * When the default layout is shown, the right component is verticalSplit itself, so this
         * returns its bottom component rather than a plugin component.
         */
        @Override
        public Component getCurrentComponent() {
            return ((JSplitPane)horizontalSplit.getRightComponent()).getBottomComponent();
        }

        @Override
        public void displayCustomComponent(Component comp, boolean hideSearch) {
            Component right = horizontalSplit.getRightComponent();
            if (right == verticalSplit) {
                JSplitPane rightComp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                rightComp.setTopComponent(verticalSplit);
                right = rightComp;
                horizontalSplit.setRightComponent(right);
            }
            ((JSplitPane)right).setBottomComponent(comp);
        }

        @Override
        public void displayDefaultComponent() {
            horizontalSplit.setRightComponent(verticalSplit);
        }
    }

    private static final int LIST_FILL_OPERATION = 0;
    public static final int TREE_LOADING_OPERATION = 1;

    public static final String LIST_COLUMN_CONFIG = "EListS";
    private static final String MENU_NEW_ORDER_USER = "NeuAuftragLeer";
    private static final String MENU_DUPLI_ORDER = "NeuAuftragDupli";
    private static final String MENU_NEW_DATE = "TerminNeu";
    private static final String MENU_DELETE_DATE = "TerminRaus";
    private static final String MENU_SHOW_WORKFLOW = "SHOW_WORKFLOW";
    public static final String KEIN_FENSTER = "Ausblenden";
    public static final String AUFTRAGS_FENSTER = "VorschauAuf";
    public static final String BEARBEITUNG_FENSTER = "VorschauRea";
    public static final String ANNOTAION_FENSTER = "VorschauAno";
    public static final String EXECUTE_SEARCH = "EXECUTE_SEARCH";
    public static final String CANCEL_SEARCH = "CANCEL_SEARCH";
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
    private static final String AUFTRAGS_PANEL = "Auftraege";
    private static final String WORKFLOW_PANEL = "Workflows";

    private static final int NO_CHANGES = 0;
    private static final int SAVED_CHANGES = 1;
    private static final int MISSING_VALUES = -1;
    private JSplitPane verticalSplit;
    private JSplitPane horizontalSplit;
    private double horizontalSplitFaktor;
    private int currentVertical;
    private int currentHorizontal = -1;
    private JPanel dataPanel;
    private CardLayout dataPanCardlayout;
    private MenuButtonPopup entbuendelnPopup;
    private JPopupMenu treePopup;
    private JMenuItem resMessages, onlyResourceValues;
    private OrderTreeNode nodeToSelect;
    private ImageIcon checked;
    private ImageIcon wfIco;

    private Bearbeitung parent;
    private JTableImplementierung tabelle;
    private OrderDataTableModel ticketDataModel;
    private DefaultListSelectionModel tabelleSelMod;
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();
    private WorkFlowProcessing workFlowPanel;

    private JToggleButton viewButtons[];

    private final OrderOverviewDialogCoordinator settings;

    private DataHandler prioritaetenDH;
    private DataHandler statusDH;
    private DataHandler orteDH;
    private DataHandler resourcenDH;
    private DataHandler itilDH;
    private DataHandler benutzergrDH;
    private DataHandler klassifizierungDH;
    private DataHandler kategorienDH;
    private AuftragsSuchmaske suchmaske;
    private HashMap<String, Object> suchmaskenWerte;
    private AuftragsPreView previewPane;
    private OrderTreeUpdater treeupdater;
    private String highlightList[];
    private AbstractButton itilBtn = null;
    private AbstractButton buendelnBtn, entbuendelnBtn;
    private AbstractButton reaktivierenBtn, workflowBtn;
    private MenuButton quickTicketBtn;

    private JMenuItem itilAdd, itilShow, copyListSelection;

    private JRadioButtonMenuItem currentRBMI;
    private ButtonGroup group;
    private String displayableFreiName;

    private ArrayList<TicketProcessingModelImpl> selectedOrders;

    private Object requestData[] = { "DIALOG103", null };

    private int[] positions = new int[4];
    private int[] validIDs;

    private CachedDataDisposer cache;

    private ClientComponentFactory factory;

    private ContextToolbarPanel toolPanel;

    private int showType = 1;

    private ArrayList<AdditionalTicketTableColumn> pluginColumns;

    private List<PluginStepEditing> stepChangesHandler;

    private SqlUtilities sqlUtils;
    private boolean newTicketsForOthers = false;

    public AuftragsListe( Bearbeitung par, HelpDeskClient instance, String dlgName ) {
        super();

        parent = par;
        cache = instance.getDataCache();
        this.settings = createCoordinator( instance );
        this.treeupdater = new OrderTreeUpdater( this.settings, instance );
        // The default buttons are built by addition. This only works as a bit set while each added
        // value is still clear. 1136 has none of 1, 2, 4, 8 or 512 set, so with every permission
        // granted this gives 1136 + 1 + 8 + 4 + 512 = 1661.
        setDefaultButtons( 1136 );

        if( instance.checkAktionAccess( 4 ) ) {
            setDefaultButtons( getDefaultButtons() + 1 );
        }

        // The possible actions are captured here, before 8 and the later permission values are
        // added, so those never count as possible actions.
        setPossibleActions( getDefaultButtons() );
        setDefaultButtons( getDefaultButtons() + 8 );
        init( instance, dlgName, true );

        if( getStartClass().checkAktionAccess( 7 ) ) {
            setDefaultButtons( getDefaultButtons() + 4 );
        }

        if( getStartClass().checkAktionAccess( 2 ) && instance.gotResourceEditPermission() ) {
            setDefaultButtons( getDefaultButtons() + 512 );
        }

        // The parent receives this dialog's buttons plus 2, without storing 2 in this dialog's own
        // value.
        parent.setDefaultButtons( getDefaultButtons() + 2 );
        // Created after init, with the panel swapper injected, so plugin components can replace
        // the lower right area.
        factory = instance.createLazyComponentFactory(
                new InjectableInstance[] { new InjectableInstance( new CustomPanelAdder() ) } );
    }

    @Override
    public void preLoadingOperations() {
        try {
            this.pluginColumns = PluginTicketListColumns.getAdditionalColumns( getStartClass(),
                    TicketOverviewColumnExtension.class );
            stepChangesHandler = getStartClass().createLazyComponentFactory( new InjectableInstance[0] )
                    .createInstances( ReaStepEditingExtension.class, PluginStepEditing.class );
        } catch( Exception ex ) {
            HelpDeskClient.stacktraceOut( ex, "Dialog Initialisierung", getStartClass() );
            JOptionPane.showMessageDialog( this, ex.getMessage(), HelpDeskClient.getTranslation( "Fehler" ),
                    JOptionPane.ERROR_MESSAGE );
            // Falls back to an empty column list so later code can iterate without a null check.
            // stepChangesHandler keeps whatever value it had before the failure.
            pluginColumns = new ArrayList<>();
        }
    }

    protected OrderOverviewDialogCoordinator createCoordinator( HelpDeskClient instance ) {
        return new OrderOverviewDialogCoordinator( instance, this );
    }

    /**
     * treePopup must already exist, because menu items are added to it here. The only-own item, if
     * present, comes first, then the resource message item and a separator.
     */
    private void setInitialValues() {
        settings.setDisplayType( AuftragsListe.getViewOption( getStartClass().getUserOption( "ETreeSel" ) ) );

        wfIco = ResourceCache.getResourceImage( "workflow_16.gif" );
        itilDH = cache.getData( 7, false );
        klassifizierungDH = cache.getData( 3, false );
        prioritaetenDH = cache.getData( 2, false );
        orteDH = cache.getData( 5, false );
        statusDH = cache.getData( 0, false );
        // The status entry with key -217 is shown with the workflow icon.
        statusDH.getDao( -217 ).setIcon( wfIco );
        benutzergrDH = cache.getData( 6, false );
        resourcenDH = cache.getData( 1, false );
        kategorienDH = cache.getData( 4, false );

        getStartClass().getKategorieRootNode();
        settings.setConfigurableFieldName( getStartClass().getInstanceProperty( "clienttreeconfig",
                "tblBuendel.BunFeld1" ) );
        // The configurable field name is lower-cased before looking up its menu display name.
        displayableFreiName = getMenueDisplayName( settings.getConfigurableFieldName().toLowerCase() );
        checked = ResourceCache.getResourceImage( "ticket_close_16.gif" );

        settings.getTableFormattingInfos()
                .setNumberFormatter( (NumberFormat)HelpDeskClient.getFormatInstance( 12 ) );

        settings.setWriteAccessForEverything( getStartClass().hasPrivilege( 1048576 ) );
        settings.setReadAccessForEverything( getStartClass().hasPrivilege( 524288 ) );

        // With read access to everything, a user who has resource IDs can choose between all
        // tickets and only their own. Dispatcher mode is on unless user option Eown is "t". A user
        // without resource IDs is always in dispatcher mode and gets no menu item.
        if( settings.readAccessForEverything() ) {
            if( getStartClass().getInstanceProperty( "UsrResIDs" ).length() > 0 ) {
                settings.setDispatcherMode( !"t".equals( getStartClass().getUserOption( "Eown" ) ) );
                // The checked icon marks the only-own item when dispatcher mode is off.
                onlyResourceValues = HelpDeskClient.getMenuItem( settings.isDispatcherMode() ? null : checked,
                        HelpDeskClient.getTranslation( SHOW_RESOURCE_ONLY ), SHOW_RESOURCE_ONLY, this );
                treePopup.add( onlyResourceValues );
            } else {
                settings.setDispatcherMode( true );
            }
            // With read access to everything, every resource key counts as valid. Otherwise only
            // the IDs in the comma-separated UsrResIDs property count.
            Vector<DataObject> validResources = resourcenDH.getDataVector();
            validIDs = new int[validResources.size()];
            for( int i = 0; i < validResources.size(); i++ ) {
                validIDs[i] = validResources.get( i ).key;
            }
        } else {
            validIDs = UtilFunctions
                    .konvertKommaSeperatedStringToIntArray( getStartClass().getInstanceProperty( "UsrResIDs" ) );
        }
        // Escalation and deadline preparation runs on a separate thread, so setup does not wait
        // for it. It therefore runs off the Swing event thread.
        new Thread( new Runnable() {
            @Override
            public void run() {
                prepareEskalationAndDeadlineDisplay();
            }
        } ).start();

        resMessages = HelpDeskClient.getMenuItem( MENU_RES_MESSAGE, this );
        treePopup.add( resMessages );
        treePopup.addSeparator();

        group = new ButtonGroup();

        sqlUtils = new SqlUtilities( settings.getDatabaseSpecificSqlProvider().getDatabaseTyp() );
        // Action access 5 decides whether new tickets may be created for other users.
        newTicketsForOthers = getStartClass().checkAktionAccess( 5 );
    }

}

package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.TicketButtonFactory;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ContinueListFill;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.threadactions.PrepareQuickticketMenuShow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNodeRenderer;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolPopUpExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolbarExtension;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import inet.HelpDeskClient;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Ticket list dialog: a tree on the left, a card panel with the ticket table or the workflow panel
 * on the upper right, and a preview pane below it. It listens to its own tree and table
 * selections.
 */
@SuppressWarnings("serial")
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

    /** Settings which are transported between all noncolapsible components (trees, tables, actionhandler) */
    private final OrderOverviewDialogCoordinator settings;

    private JSplitPane verticalSplit;

    private JSplitPane horizontalSplit;

    private JPanel dataPanel;

    private CardLayout dataPanCardlayout;

    private MenuButtonPopup entbuendelnPopup;

    private JPopupMenu treePopup;

    private ImageIcon checked;

    private Bearbeitung parent;

    /** Tabelle und Selectionmodell für die anzuzeigenden Auftragdaten */
    private JTableImplementierung tabelle;

    private OrderDataTableModel ticketDataModel;

    private DefaultListSelectionModel tabelleSelMod;

    /** Panel für anzuzeigende Workflows */
    private WorkFlowProcessing workFlowPanel;

    /** Buttons zum Wechseln der Tabellenansicht */
    private JToggleButton[] viewButtons;

    /** Data handler for orte table */
    private DataHandler orteDH;

    /** Preview Pane */
    private AuftragsPreView previewPane;

    /** Button for ITIL-Reference */
    private AbstractButton itilBtn = null;

    private AbstractButton buendelnBtn;

    private AbstractButton entbuendelnBtn;

    private AbstractButton reaktivierenBtn;

    private AbstractButton workflowBtn;

    private MenuButton quickTicketBtn;

    private JMenuItem itilAdd, itilShow, copyListSelection;

    private CachedDataDisposer cache;

    private ClientComponentFactory factory;

    private ContextToolbarPanel toolPanel;

    private ArrayList<AdditionalTicketTableColumn> pluginColumns;

    private SqlUtilities sqlUtils;

    private boolean newTicketsForOthers = false;

    @Override
    public void initDialog()
    {
        // Only the flag is guarded; everything below runs on every call to this method.
        if( !isInitialized() )
        {
            setInitialized( true );
        }
        setDefaults(false);
        GeneralFormattingInformation.readEscalateableStatusValues(getStartClass().getSystemProperties());
        treePopup = new JPopupMenu();
        setInitialValues();
        toolPanel = new ContextToolbarPanel( true );
        ButtonGroup viewGroup = new ButtonGroup();
        // Slot 3 joins the button group but never goes on the toolbar and gets no listener.
        // Selecting it clears the three visible view buttons without starting a view.
        viewButtons = new JToggleButton[4];
        viewButtons[0] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_open_24.gif", "OffAnfr", 14, this);
        viewButtons[0].setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("OffAnfr")+" (F8)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("OffAnfrTT")+"</p></html>");
        viewGroup.add( viewButtons[0] );
        toolPanel.addComponent( viewButtons[0] );
        viewButtons[1] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_finished_24.gif", "ErlAnfr", 14, this);
        viewButtons[1].setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("ErlAnfr")+" (F9)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("ErlAnfrTT")+"</p></html>");
        viewGroup.add( viewButtons[1] );
        toolPanel.addComponent( viewButtons[1] );
        // The slots are filled in the order 0, 1, 3, 2, so slot 2 becomes the last toolbar entry
        // of the group.
        viewButtons[3] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_finished_24.gif", "Abbrechen", 14, null);
        viewGroup.add( viewButtons[3] );
        viewButtons[2] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_search_24.gif", "AnfSuchen", 14, this);
        viewButtons[2].setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("AnfSuchen")+" (F11)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("AnfSuchenTT")+"</p></html>");
        viewGroup.add( viewButtons[2] );
        toolPanel.addComponent( viewButtons[2] );
        // Bindings in the focused-window map work wherever focus sits inside the dialog window.
        InputMap paneInputMap = getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ), "OffAnfr" );
        getActionMap().put( "OffAnfr", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                executeOffene(true);
            }
        } );
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F9, 0 ), "ErlAnfr" );
        getActionMap().put( "ErlAnfr", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                startErledigte(true);
            }
        } );
        // The menu shortcut mask is Ctrl on Windows and Linux and Cmd on macOS; this key and F11
        // start the same search.
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "AnfSuchen" );
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F11, 0 ), "AnfSuchen" );
        getActionMap().put( "AnfSuchen", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                startSearch(true);
            }
        } );
        getActionMap().put( "downinlist", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                tabelle.requestFocusInWindow();
            }
        } );
        getActionMap().put( "upinlist", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                tabelle.requestFocusInWindow();
            }
        } );
        // These only move focus to the table. Once the table has focus, its own Up/Down bindings
        // take precedence and change the selection.
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "downinlist" );
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "upinlist" );
        toolPanel.addSeparator();
        if(newTicketsForOthers) {
            toolPanel.addComponent( TicketButtonFactory.getNewTicketButton( getStartClass(), this ), 'q' );
        }
        String previewConfig = getStartClass().getUserOption( "EPView" );
        // Only a one-character value counts: "f" hides the preview and any other character shows
        // it. A missing or longer value leaves visibility as it is and passes "t" to the preview
        // pane.
        if( previewConfig != null && previewConfig.length() == 1 )
        {
            settings.setPreviewVisiblity(!previewConfig.equals("f")); // Wenn nicht "false"
        }
        else
        {
            previewConfig = "t";
        }
        reaktivierenBtn = HelpDeskClient.getToolBarImageButton("ticket_activate_24.gif","undo", 10, this);
        // The reactivate button is created either way, so other code can use it without a null
        // check; it only goes on the toolbar with full write access or the option bit.
        if( settings.writeAccessForEverything() || getStartClass().isOptionSet( 67108864)) // Alles duerfen
        {
            toolPanel.addComponent( reaktivierenBtn, 'd' );
        }
        toolPanel.addComponent( buendelnBtn = HelpDeskClient.getToolBarImageButton("ticket_bunch_24.gif","Buendeln", 10, this), 'e' );
        MenuButton mb;
        entbuendelnBtn = mb = HelpDeskClient.getRollOverMenuButton( "ticket_debunch_24.gif", "BuendelnEnt", 10 );
        // Without this access the unbundle button is not placed and entbuendelnPopup stays null.
        if( getStartClass().checkAktionAccess( -13 ) )
        {

            entbuendelnPopup = mb.getPopup();
            entbuendelnPopup.addPopupMenuListener( this );
            toolPanel.addComponent( entbuendelnBtn, 'g' );
            entbuendelnBtn.setEnabled( false );
        }
        // The menu content is built just before the popup opens; the button starts disabled.
        quickTicketBtn = HelpDeskClient.getRollOverMenuButton( "quickticket_24x24.png", "QuickiDefTit", 10 );
        quickTicketBtn.setBeforeShowMenuAction( new PrepareQuickticketMenuShow( getStartClass(), quickTicketBtn, quickTicketBtn.getPopup(), false, this ) );
        quickTicketBtn.setEnabled( false );

        workflowBtn = HelpDeskClient.getToolBarImageButton("workflow_24.gif","154", 2, this);
        workflowBtn .setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+workflowBtn.getText()+"</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("wfaufTT")+"</p></html>");
        // Both buttons are created either way but only placed on the toolbar when
        // newTicketsForOthers is set.
        if(newTicketsForOthers) {
            toolPanel.addComponent( quickTicketBtn, 'h' );
            if( getStartClass().checkAktionAccess( -8 ) )
            {
                toolPanel.addComponent(workflowBtn , 'i');
            }
        }

        // Without the privilege itilBtn, itilAdd and itilShow stay null.
        if ( getStartClass().hasPrivilege( 16384 ) )
        {
          mb = HelpDeskClient.getRollOverMenuButton( "itil_24.gif", getStartClass().getInstanceProperty( "xSetx29" ), 0 );
          mb.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+mb.getText()+"</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("itilTT")+"</p></html>");
          mb.addMenuItem( itilAdd = HelpDeskClient.getMenuItem( null, HelpDeskClient.getCombinedTranslation( "ItilAdd", getStartClass().getInstanceProperty( "xSetx30" ) ), "ItilAdd", this ) );
          mb.addMenuItem( itilShow = HelpDeskClient.getMenuItem( null,"ItilShowTicketLink", this ) );
          toolPanel.addComponent( mb, 'k' );
          itilBtn = mb;
        }
        mb = HelpDeskClient.getRollOverMenuButton( "copy_clipboard_24.gif", "Copy", 10 );
        mb.addMenuItem( HelpDeskClient.getMenuItem( "CopyList", this ) );
        mb.addMenuItem( copyListSelection = HelpDeskClient.getMenuItem( "CopyListSel", this ) );
        toolPanel.addComponent( mb, 'l' );

        // The telephony button may be null; it is added only when present.
        final DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton( this );
        if( jtapiDropi != null )
        {
            toolPanel.addComponent( jtapiDropi, 'm' );
        }

        /* Jetzt Bereiche in Panel aufbauen und saemtliche Panels initialisieren */
        add( "North", toolPanel );
        // ENode holds the saved start filter as a JSON array of QueryParameter. An unparsable
        // value leaves the table filter as it was.
        String startFilterJSON = getStartClass().getUserOption("ENode");
        if(startFilterJSON != null) {
            try {
                settings.setTableSql(new Json().fromJson(startFilterJSON, QueryParameter[].class));
            } catch (JsonException e) {
            }
        }

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( OrderTreeBuilder.createRootNode( settings.getTreeStructure() ) );
        JScrollPane treePane = initTree( rootNode, true );
        OrderTreeNodeRenderer orderTreeNodeRenderer = new OrderTreeNodeRenderer();
        orderTreeNodeRenderer.setImageProvider(getStartClass());
        getTree().setCellRenderer(orderTreeNodeRenderer);
        getTree().setShowsRootHandles( false );
        getTree().addTreeSelectionListener( this );
        getTree().add( treePopup );

        horizontalSplit = new JSplitPane();
        horizontalSplit.add( treePane, "left" );

        verticalSplit = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
        // The table gets 75 % of extra height: 400 px more window height gives 300 px to the table
        // and 100 px to the preview.
        verticalSplit.setResizeWeight( .75 );
        horizontalSplit.add( verticalSplit, "right" );

        // The tree gets 25 % of extra width: 400 px more gives 100 px to the tree and 300 px to
        // the right side.
        horizontalSplit.setResizeWeight( .25 );

        /* Panel mit Auftragstabelle */
        dataPanCardlayout = new CardLayout();
        dataPanel = new JPanel( dataPanCardlayout );

        if( getStartClass().getInstanceProperty( "BunFeld5" ) != null )
        {
            OrderDataTableModel.markOptinalColumn( "BunFeld5" );
        }

        DefaultTableColumnModel dtcm = OrderDataTableColumnModel.getOrderTableColumnModel( getStartClass(), this, settings.getTableFormattingInfos(), pluginColumns );
        List<TableColumnValueProvider> customValueProviders = factory.createInstances(TableColumnValueProviderExtension.class, TableColumnValueProvider.class);
        ticketDataModel = new OrderDataTableModel(pluginColumns, customValueProviders);
        String[] subMenNames = { HelpDeskClient.getTranslation( "AufData" ), HelpDeskClient.getTranslation( "Benutzerdaten" ) };
        ticketDataModel.setPopupOptions( false, true, subMenNames, new AbstractAction(HelpDeskClient.getTranslation( "SpaltenReset" ))
        {
            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                setDefaults(true);
            }
        } );
        // Each column's comparator is copied to the model by model index, so sorting compares
        // values by column. This must happen before the sort directive below is applied.
        for( int i = 0; i < dtcm.getColumnCount(); i++ )
        {
            ExtendedTableColumn etc = (ExtendedTableColumn)dtcm.getColumn( i );
            ticketDataModel.setClassComparator( etc.getModelIndex(), etc.getComparator() );
        }

        tabelle = new JTableImplementierung( ticketDataModel, dtcm, 2 );
        tabelleSelMod = (DefaultListSelectionModel)tabelle.getSelectionModel();
        tabelle.setFirstSelectionDetection(true);
        ticketDataModel.initToolTips();
        // ESO "t" gives direction 1, any other value gives -1; Esort falls back to -1 when unset.
        settings.setPrimaryTableSortDirective( getStartClass().getUserProfilInt( "Esort", -1 ), "t".equals( getStartClass().getUserOption( "ESO" ) ) ? 1 : -1 );
        ticketDataModel.setSortingDirective( settings.getPrimaryTableSortColumn(), settings.getPrimaryTableSortDirection() );
        tabelle.setScrollPane( new JScrollPane( tabelle, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED ) );
        dataPanel.add( "Auftraege", tabelle.getScrollPane() );

        setDefaultFocusableComponent(tabelle);

        workFlowPanel = new WorkFlowProcessing( getStartClass(), this, cache, settings.getTableFormattingInfos() );
        workFlowPanel.addTableListeners( this, this );
        dataPanel.add( "Workflows", workFlowPanel );

        verticalSplit.add( dataPanel, "top" );

        previewPane = new AuftragsPreView( getStartClass(), this, null, "EPView" );
        previewPane.setPreViewOption(previewConfig, true);
        verticalSplit.add( previewPane, "bottom" );

        horizontalSplit.setBorder(UtilFunctions.DIALOG_BOTTOM_BORDER);

        add( "Center", horizontalSplit );

        /* Listener fuer verschiedene Dialogkomponenten initialisieren */
        getTree().addMouseListener( getPopupListener() );
        tabelle.addMouseListener( getPopupListener() );
        tabelle.addActionListener( this );
        tabelleSelMod.addListSelectionListener( this );
        // Lets the table model follow changes to the column model.
        dtcm.addColumnModelListener( ticketDataModel );

        getStartClass().getMainTabPanel().addToTimeProcess( this );

        // Aktivieren der Werte.
        viewButtons[0].doClick();
        // An empty array, not null, so no ticket counts as selected.
        settings.setCurrentTicket(new TicketProcessingModelImpl[0]);
        configAddonsForDialog( null, toolPanel, null );
        toolPanel.initConfig( 'e', getStartClass() );
        // Throwable is caught so a failing toolbar plugin only logs a stack trace and the dialog
        // still opens.
        try {
            factory.createToolbarItems(TicketListToolbarExtension.class, toolPanel);
        } catch (Throwable er) {
            HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
        }

    }

    /**
     * Methode, um das Ansicht-Popup zu konfigurieren
     */
    @Override
    public void configToolPopup( MenuButtonPopup mbp )
    {
        // The popup is rebuilt from scratch on every call, so the check marks show the current
        // state.
        mbp.removeAll();

        JMenu toolbarMenu = new JMenu( HelpDeskClient.getTranslation( "Toolbar" ) );
        toolPanel.initPopup( toolbarMenu );
        toolbarMenu.getPopupMenu().setBorder( BorderFactory.createCompoundBorder( new LineBorder( Color.black, 1, false ), UtilFunctions.DIALOG_CENTER_BORDER ) );
        mbp.add( toolbarMenu );

        JMenu ansichtMenu = new JMenu( HelpDeskClient.getTranslation( "AnsichtNach" ) );
        addViewMenu(ansichtMenu.getPopupMenu() );
        mbp.add( ansichtMenu );

        /* Zeige Vorschau-Sache hier */
        JMenu preVieMenu = new JMenu( HelpDeskClient.getTranslation( "Vorschau" ) );

        JMenuItem aufFenster = HelpDeskClient.getMenuItem( "VorschauAuf", this );
        preVieMenu.add( aufFenster );

        JMenuItem bearbFenster = HelpDeskClient.getMenuItem( "VorschauRea", this );
        preVieMenu.add( bearbFenster );

        JMenuItem anoFenster = HelpDeskClient.getMenuItem( "VorschauAno", this );
        preVieMenu.add( anoFenster );
        // The "VorschauAno" entry is only checked while the preview is visible.
        if(previewPane.isVisible() && previewPane.isButtonSelected("n")){
            anoFenster.setIcon( checked );
        }

        JMenuItem nixFenster = HelpDeskClient.getMenuItem( "Ausblenden", this );
        preVieMenu.add( nixFenster );

        // With the preview hidden, only the hide entry is checked; otherwise each selected mode
        // gets the mark.
        if( previewPane.isVisible() )
        {
            if( previewPane.isButtonSelected( "t" ) )
                aufFenster.setIcon( checked );
            if( previewPane.isButtonSelected( "r" ) )
                bearbFenster.setIcon( checked );
        }
        else
            nixFenster.setIcon( checked );

        mbp.add( preVieMenu );
        List<Action> lazyActions = factory.createLazyActions(TicketListToolPopUpExtension.class);
        for (Action action : lazyActions) {
            JMenuItem menuItem = new JMenuItem(action);
            // String.valueOf turns a missing value into "null", which Boolean.valueOf reads as
            // false. So only actions flagged "selectableAction" get a mark, and their icon is
            // cleared when not selected.
            if (Boolean.valueOf(String.valueOf(action.getValue("selectableAction")))) {
                if (Boolean.valueOf(String.valueOf(action.getValue(Action.SELECTED_KEY)))) {
                    menuItem.setIcon(checked);
                } else {
                    menuItem.setIcon(null);
                }
            }
            mbp.add(menuItem);
        }

    }

    /**
     * Builds the load command for the current tree structure and starts it in the worker pool.
     * Structure 0 sends the filter as JSON; every other structure sends an SQL where part.
     */
    private void prepareLoadList()
    {
        String commandName;
        String[] paramNames;
        Object[] params;
        if( settings.getTreeStructure() == 0 )
        {
            commandName = "AdminEdit_IO";
            paramNames = new String[] { "ResID" };
            params = new Object[] { RPCUtils.toJson(settings.getTableSql()) };
        }
        else
        {
            commandName = "AdminEdit_IS";
            paramNames = new String[] { "where", "SearchID" };
            String where = QueryParameter.convertToWherePart(sqlUtils, settings.getTableSql());

            // The status condition goes before the converted filter. Structure 1 requires Status
            // above 299, every other non-zero structure above 99.
            if(settings.getTreeStructure() == 1)
            {
                where = "AND tblBuendel.Status > 299 " + where;
            }
            else
            {
                where = "AND tblBuendel.Status > 99 " + where;
            }

            // The where part and the session id are passed in the order given by paramNames.
            params = new Object[] { where, getStartClass().getSessionID().toString() };
        }

        ContinueListFill filler = new ContinueListFill( this, this );
        filler.setPreparedStatementParameters( paramNames, params );
        StatementProvider fillerThread = filler.setCommandName( getStartClass(), commandName );
        // The fill operation is stored even when the dialog is not showing, though nothing is
        // started then.
        settings.setCurrentFillOperation( fillerThread );
        if( isShowing() )
        {
            // This loader for the location data is queued before the list fill.
            StatementProvider loadExecuter = new StatementProvider( getStartClass(), new CompleteAction()
            {

                @Override
                public void startExecution()
                {
                    orteDH.getDao( 0 );
                }
            } );
            LockPane.callInPool( parent, loadExecuter );
            WorkerPool workerPool = LockPane.callInPool( parent, fillerThread );
            // The cancel handler is bound to the pool running the list fill.
            new CancelHandler( workerPool, this, 0 );
        }
    }

}

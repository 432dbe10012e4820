package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.TicketButtonFactory;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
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
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolbarExtension;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import inet.HelpDeskClient;

import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;

public class AuftragsListe extends HelpDeskDialog 
implements 
    TreeSelectionListener, ListSelectionListener, DialogStateExecuter, 
    ListDialog, CancelListener, TicketViewModelProvider
    {
    
    private final OrderOverviewDialogCoordinator settings;
    
	private JSplitPane verticalSplit, horizontalSplit;
	private JPanel dataPanel;
	private CardLayout dataPanCardlayout;
	private MenuButtonPopup entbuendelnPopup;
	private JPopupMenu treePopup;
	
	private JTableImplementierung tabelle;
	private OrderDataTableModel ticketDataModel;
	private DefaultListSelectionModel tabelleSelMod;
	private WorkFlowProcessing workFlowPanel;
	private JToggleButton[] viewButtons;
	private AuftragsPreView previewPane;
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

	private boolean newTicketsForOthers = false;

	public void initDialog()
	{
	    if( !isInitialized() )
	    {
	        setInitialized( true );
	    }

        setDefaults( false );
	    GeneralFormattingInformation.readEscalateableStatusValues( getStartClass().getSystemProperties() );

		treePopup = new JPopupMenu();

		setInitialValues();

		AbstractButton btn;

		toolPanel = new ContextToolbarPanel( true );

		ButtonGroup viewGroup = new ButtonGroup();

		// Four slots: 0 open, 1 finished and 2 search are shown on the toolbar, while slot 3 is
		// filled further down and only joins the button group.
		viewButtons = new JToggleButton[4];
		viewButtons[0] = ( JToggleButton ) HelpDeskClient.getToolBarImageButton( "ticket_open_24.gif", "OffAnfr", 14, this);
		// The F8, F9 and F11 hints in these tooltips are plain text. Keep them in step with the
		// key bindings set up below.
		viewButtons[0].setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + 
		                               HelpDeskClient.getTranslation( "OffAnfr" ) + " (F8)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + 
		                               HelpDeskClient.getTranslation( "OffAnfrTT" ) + "</p></html>"); 
		viewGroup.add( viewButtons[0] );
		toolPanel.addComponent( viewButtons[0] );

		viewButtons[1] = ( JToggleButton ) HelpDeskClient.getToolBarImageButton( "ticket_finished_24.gif", "ErlAnfr", 14, this);
		viewButtons[1].setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + 
                                       HelpDeskClient.getTranslation( "ErlAnfr" ) + " (F9)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + 
                                       HelpDeskClient.getTranslation( "ErlAnfrTT" ) + "</p></html>"); 
		viewGroup.add( viewButtons[1] );
		toolPanel.addComponent( viewButtons[1] );
		// hidden toggle button, only part of the group and not added to the toolbar
		viewButtons[3] = ( JToggleButton ) HelpDeskClient.getToolBarImageButton( "ticket_finished_24.gif",
																				 "Abbrechen", 14, null );
		viewGroup.add( viewButtons[3] );

		viewButtons[2] = ( JToggleButton ) HelpDeskClient.getToolBarImageButton( "ticket_search_24.gif", "AnfSuchen", 14, this);
		viewButtons[2].setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" +
                                       HelpDeskClient.getTranslation( "AnfSuchen" ) + " (F11)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" +
                                       HelpDeskClient.getTranslation( "AnfSuchenTT" ) + "</p></html>");
		viewGroup.add( viewButtons[2] );
		toolPanel.addComponent( viewButtons[2] );
		
		//key bindings
		InputMap paneInputMap = getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "OffAnfr");
		getActionMap().put("OffAnfr", new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				executeOffene( true );
			}
		});
		paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ErlAnfr");
		getActionMap().put("ErlAnfr", new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				startErledigte( true );
			}
		});
		// Search has two bindings: the platform menu shortcut plus F (Ctrl+F, or Cmd+F on macOS),
		// and F11.
		paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "AnfSuchen");
		paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "AnfSuchen");
		getActionMap().put("AnfSuchen", new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				startSearch( true );
			}
		});
        // The up and down arrows only move focus into the table. The table then handles the arrow
        // keys itself.
        getActionMap().put("downinlist", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                tabelle.requestFocusInWindow();
            }
        });
        getActionMap().put("upinlist", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                tabelle.requestFocusInWindow();
            }
        });
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downinlist");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upinlist");
		
		toolPanel.addSeparator();
		if ( newTicketsForOthers )
		{
			//neu-button
			toolPanel.addComponent( TicketButtonFactory.getNewTicketButton( getStartClass(), this ), 'q' );
		}
		// Only a one-character "EPView" value counts. "f" hides the preview and any other single
		// character shows it. A missing value or one of any other length leaves the visibility
		// setting as it is, and temp falls back to "t". temp is passed to the preview pane further
		// down.
		String temp = getStartClass().getUserOption( "EPView" );
		if ( ( temp != null ) && ( temp.length() == 1 ) )
		{
		    settings.setPreviewVisiblity( !temp.equals( "f" ) );
		} else
		{
			temp = "t";
		}

		// The field is set even when access check -2 fails and the button is not put on the
		// toolbar.
		reaktivierenBtn = HelpDeskClient.getToolBarImageButton("ticket_activate_24.gif", "undo", 10, this);
		if ( getStartClass().checkAktionAccess( -2 ) )
		{
			toolPanel.addComponent( reaktivierenBtn, 'd' );
		}

		//bund-button
		toolPanel.addComponent(btn = HelpDeskClient.getToolBarImageButton("ticket_bunch_24.gif", "Buendeln", 10, this), 'e');
		buendelnBtn = btn;
		
		// entbuend
		btn = HelpDeskClient.getRollOverMenuButton("ticket_debunch_24.gif", "BuendelnEnt", 10);
		// Without access -13, the button is neither shown nor given a popup listener, and
		// entbuendelnPopup stays null. When it is shown, it starts disabled.
		entbuendelnBtn = btn;
		if ( getStartClass().checkAktionAccess( -13 ) )
		{
			entbuendelnPopup = ( ( MenuButton ) btn ).getPopup();
			entbuendelnPopup.addPopupMenuListener(this);		
			toolPanel.addComponent( btn, 'g' );
			btn.setEnabled(false);
		}

		// QuickTicket 
		quickTicketBtn = HelpDeskClient.getRollOverMenuButton("quickticket_24x24.png", "QuickiDefTit", 10);
		quickTicketBtn.setBeforeShowMenuAction( new PrepareQuickticketMenuShow( 
		                                             getStartClass(), quickTicketBtn, quickTicketBtn.getPopup(), false, this )  );
		// The quick ticket button starts disabled whether or not it is added to the toolbar.
		quickTicketBtn.setEnabled( false );		

		//workflows
		workflowBtn = HelpDeskClient.getToolBarImageButton( "workflow_24.gif", "154", 2, this );
		workflowBtn.setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + 
                                    workflowBtn.getText() + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + 
                                    HelpDeskClient.getTranslation( "wfaufTT" ) + "</p></html>");
		
		// newTicketsForOthers is read here and above, after setInitialValues has run. The quick
		// ticket and workflow buttons appear only when it is true.
		if ( newTicketsForOthers )
		{
			if ( getStartClass().isQuickTicketPluginAvailable() )
			{
				toolPanel.addComponent( quickTicketBtn, 'h' );
			}

			if ( getStartClass().checkAktionAccess( -20 ) )
			{
				toolPanel.addComponent( workflowBtn, 'i' );
			}
		}
		
		// Without privilege 16384, itilBtn, itilAdd and itilShow stay null.
		if ( getStartClass().hasPrivilege( 16384 ) )
		{
			btn = HelpDeskClient.getRollOverMenuButton( "itil_24.gif", getStartClass().getInstanceProperty( "xSetx29" ), 0 );
    		btn.setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + 
    		                    btn.getText() + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + 
    		                    HelpDeskClient.getTranslation( "itilTT" ) + "</p></html>");
    		( ( MenuButton ) btn ).addMenuItem( itilAdd = 
    		        HelpDeskClient.getMenuItem( null, 
    		                                    HelpDeskClient.getCombinedTranslation( "ItilAdd", getStartClass().getInstanceProperty( "xSetx30" ) ), 
    		                                    "ItilAdd", this ) );
            ( ( MenuButton ) btn ).addMenuItem( itilShow = 
                    HelpDeskClient.getMenuItem( null, "ItilShowTicketLink", this ) );
    		toolPanel.addComponent( btn, 'k' );
    		itilBtn = btn;
		}
		
		btn = HelpDeskClient.getRollOverMenuButton( "copy_clipboard_24.gif", "Copy", 10 );
		( ( MenuButton ) btn ).addMenuItem( HelpDeskClient.getMenuItem( "CopyList", this ) );
		( ( MenuButton ) btn ).addMenuItem( copyListSelection = HelpDeskClient.getMenuItem( "CopyListSel", this ) );
		toolPanel.addComponent( btn, 'l' );
		
		DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton( this );
		if ( jtapiDropi != null )
		{
		    toolPanel.addComponent( jtapiDropi, 'm' );
		}
		
		add( "North", toolPanel );
		// "ENode" holds a JSON array of QueryParameter. If it is missing or cannot be parsed, the
		// table filter is left unchanged.
		String startFilterJSON = getStartClass().getUserOption( "ENode" );
		if( startFilterJSON != null )
		{
    	    try
    	    {
                settings.setTableSql( new Json().fromJson( startFilterJSON, QueryParameter[].class ) );
            }
    		catch (JsonException ex)
    		{
    		    // ignore an unreadable stored filter
            }
		}
		
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( OrderTreeBuilder.createRootNode( settings.getTreeStructure() ) );
		JScrollPane treePane = initTree( rootNode, true ); 
		OrderTreeNodeRenderer orderTreeNodeRenderer = new OrderTreeNodeRenderer();
		orderTreeNodeRenderer.setImageProvider( getStartClass() );
		getTree().setCellRenderer( orderTreeNodeRenderer );
		getTree().setShowsRootHandles( false );
		getTree().addTreeSelectionListener( this );
		getTree().add( treePopup );

		horizontalSplit  = new JSplitPane();
		horizontalSplit.add( treePane, "left" );
		verticalSplit    = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
		// 0.75 gives the table area three quarters of any extra height. For example, if the split
		// grows by 100 px, the top gains 75 px and the preview gains 25 px.
		verticalSplit.setResizeWeight(0.75);
		horizontalSplit.add( verticalSplit, "right" );
		
		// The tree on the left gets a quarter of any extra width and the right side gets the rest.
		horizontalSplit.setResizeWeight( 0.25 );
	
		dataPanCardlayout = new CardLayout();
		dataPanel = new JPanel( dataPanCardlayout );
		
		// The optional column is marked before the column model and table model below are built.
		if( getStartClass().getInstanceProperty( "BunFeld5" ) != null )
		{
			OrderDataTableModel.markOptinalColumn( "BunFeld5" );
		}
		DefaultTableColumnModel columnModel = OrderDataTableColumnModel.getOrderTableColumnModel(getStartClass(), this, 
		                                                              settings.getTableFormattingInfos(), pluginColumns);
		List<TableColumnValueProvider> customValueProviders = 
		        factory.createInstances( TableColumnValueProviderExtension.class, TableColumnValueProvider.class );
		ticketDataModel = new OrderDataTableModel( pluginColumns, customValueProviders );
		String[] subMenNames = new String[] { HelpDeskClient.getTranslation( "AufData" ), HelpDeskClient.getTranslation( "Benutzerdaten" ) }; 
		ticketDataModel.setPopupOptions( false, true, subMenNames, 
		        new AbstractAction( HelpDeskClient.getTranslation( "SpaltenReset" ) )
		{
            public void actionPerformed( ActionEvent e )
            {
                setDefaults( true );
            }
		} );
		// Each column's comparator is copied into the data model under the column's model index.
		// The cast means every column in this model must be an ExtendedTableColumn.
		for( int i = 0; i < columnModel.getColumnCount(); i++ )
		{
		    ExtendedTableColumn column =(ExtendedTableColumn) columnModel.getColumn( i );
		    ticketDataModel.setClassComparator( column.getModelIndex(), column.getComparator() );
		}
		
		tabelle = new JTableImplementierung( ticketDataModel, columnModel, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);		
		// The cast requires the table's selection model to be a DefaultListSelectionModel.
		tabelleSelMod = ( DefaultListSelectionModel ) tabelle.getSelectionModel();
	    tabelle.setFirstSelectionDetection( true );
		ticketDataModel.initToolTips();

		// The sort column comes from profile value "Esort" and defaults to -1. The direction is 1
		// only when "ESO" is "t". Any other value, including a missing one, gives -1.
		settings.setPrimaryTableSortDirective( getStartClass().getUserProfilInt( "Esort", -1 ),
		                                       "t".equals( getStartClass().getUserOption( "ESO" ) ) ? 1 : -1 );
        ticketDataModel.setSortingDirective( settings.getPrimaryTableSortColumn(), settings.getPrimaryTableSortDirection() );
		tabelle.setScrollPane( new JScrollPane( tabelle, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED ) );
		// "Auftraege" and "Workflows" are the card names of dataPanel's CardLayout. A card can
		// only be shown by its exact name.
		dataPanel.add( "Auftraege", tabelle.getScrollPane() );
		
		setDefaultFocusableComponent( tabelle );
		
		workFlowPanel = new WorkFlowProcessing( getStartClass(), this, cache, settings.getTableFormattingInfos() );
		workFlowPanel.addTableListeners( this, this );
		dataPanel.add( "Workflows", workFlowPanel );
		
		verticalSplit.add( dataPanel, "top" );
		previewPane       = new AuftragsPreView( getStartClass(), this, null, "EPView" );
		previewPane.setPreViewOption( temp, true );
		verticalSplit.add( previewPane, "bottom" );

		horizontalSplit.setBorder(UtilFunctions.DIALOG_BOTTOM_BORDER);
		add( "Center", horizontalSplit );
		getTree().addMouseListener( getPopupListener() );
		tabelle.addMouseListener( getPopupListener() );
		tabelle.addActionListener( this );
		tabelleSelMod.addListSelectionListener( this );
		
		// This is registered only after both the column model and the table model exist.
		columnModel.addColumnModelListener( ticketDataModel );
		getStartClass().getMainTabPanel().addToTimeProcess( this );
		// Clicking the open-tickets view runs its action through this dialog's listener. This
		// selects the initial view once all components are in place.
		viewButtons[0].doClick();
		// The dialog starts with an empty array of current tickets, not null.
		settings.setCurrentTicket( new TicketProcessingModelImpl[0] );
		
		configAddonsForDialog( null, toolPanel, null );
		// Toolbar configuration runs after the built-in buttons and add-ons have been added.
		// Plugin items are added after this call.
		toolPanel.initConfig( 'e', getStartClass() );

		// Throwable is caught so that a failing toolbar extension is logged and does not stop the
		// dialog from finishing its setup.
		try
		{
		    factory.createToolbarItems( TicketListToolbarExtension.class, toolPanel );
        } catch( Throwable ex )
        {
            HelpDeskClient.stacktraceOut( ex, "PluginManager", getStartClass() );
        }
	}

}

package com.inet.helpdesk.dialogs;

import addons.WeitereFelder;

import com.inet.gui.annotations.EdtRequired;
import com.inet.helpdesk.components.AuftragsToolbarBackground;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.control.DataChangeListenerContext;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.processing.RegisterKeyActions;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingGUIDataUpdateExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingToolbarExtension;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.I18N;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import inet.MainToolbarListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.Format;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

/** 
 * Die Klasse welche die eigentliche Bearbeitungsmaske darstellt
 */
public class Auftragsbearbeitung extends HelpDeskDialog 
				implements ChangeListener, 
							ListSelectionListener, 
							TicketDialog, 
							TicketViewModelProvider, 
							TicketProcessingDialog, 
							UserDataChangeListener,
							DbFieldValuesUserSearchPanelController.NewUserCreator
{
	private Bearbeitung parent;
	private MainToolbarListener mtl;
	
	/** Ein Panel auf welchem die IcontToolbar und die Navigationsleiste liegert */
	private ControllerButtonPanel navigationAndMainButtonPanel;
	
	/** Handllungsmethoden für die Benutzer */
	private DataEditHandler userData;

	/*
	 * Verschiedene Buttons mit PopUp Menüs
	 */
	private MenuButtonPopup textbPopup;
	private MenuButtonPopup itilPopup;
	private MenuButton itilMain;
	private AbstractButton workflowExecute; 
	private MenuButton textBsteinBtn;
	private JMenu itilMasterItems; 
	private JMenuItem itilAdd, itilRemove, itilClear, itilShowRelated, itilShowMaster; 
	private JMenuItem itilPublish; 
	private JMenuItem itilRemovePublish;
	private JMenuItem aktionsFilter; 
	
	/** Alle Datenfelder des Auftrages */
	private FieldContainer auftragsDaten;
	
	/** Die Aktionstabelle */
	private Historie historie;
	
	/** Vorschau des Auftragstextes, welcher in der Aktionstabelle ausgewählt ist*/
	private SimpleEditor previewEditor;


	/** Die Grafik für ausgewählte Menüeinträge. Ein Häkchen. */
	private ImageIcon checked;  
	
	/** Das Panel, in welchem alle dauerhaft angezeigten Eingabefelder angezeigt werden, also auch die Aktionstabelle */
	private JPanel auftragsPanel;
	
	/** Der Reiter, welche die verschiedenen Bearbeitungsoptionen Enthällt. E-Mail Antwort, neue Aktion, ... */
	private JTabbedPane tab;

	
	/** Das eigentliche Panel mit den Eingabefeldern für Aktionen */
	private NeueBearbeitungTab bearbeitenTab;
	
	private Format dateFormatter;


	private AbstractButton zoomBtn;
	private AbstractButton textSuchenBtn;
	private AbstractButton convertToArticle;
	
	private WeitereFelder additionalFields;

	/**
	 * Set in initDialog. It decides whether the workflow and split buttons are added.
	 */
	private boolean newTicketsForOthers = false;

	private String itilProb, itilRelation;
	private AbstractButton splitTicketBtn;
	private AbstractButton emailBtn;
	private AbstractButton emailAlleBtn;
	private AbstractButton reactivationBtn;
	private AbstractButton historyUserButton;
	private AbstractButton historyKennungButton;

 	/**
 	 * Read when the text module button is created, to set its initial enabled state.
 	 */
 	private boolean auftragsTabTextbausteinEnabled = false;
	private boolean filterAktiv = false;
	private ClientComponentFactory factory;
	private TicketValues activeData;
	private AbstractTicketController controller;
	private ContextToolbarPanel toolPanel;
	private TicketProcessingAdapter ticketViewModel;
	private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

	/**
	 * Folgende Methode baut die gesamte Maske auf, setzt die Tooltips etc.
	 * Bau der Bearbeitungsmaskte
	 */
	@Override
	@EdtRequired
	public void initDialog()
	{
		// Set the variable newTicketsForOthers to true if the user is an agent or has the corresponding privilege
		newTicketsForOthers = getStartClass().isUserOfTyp(8) || (getStartClass().checkAktionAccess(5));

		// These labels use the same instance properties as the ITIL menu items built further down.
		itilProb = HelpDeskClient.getCombinedTranslation("ItilShowMaster", getStartClass().getInstanceProperty("xSetx30"));
		itilRelation = HelpDeskClient.getCombinedTranslation("ItilShow", getStartClass().getInstanceProperty("xSetx30") + " - " + getStartClass().getInstanceProperty("xSetx31"));

		// dateFormatter
		this.dateFormatter = HelpDeskClient.getFormatInstance(10);

		// Aktionsfilter
		filterAktiv = "t".equals(getStartClass().getUserOption("AktFilter"));

        toolPanel = new ContextToolbarPanel(true);
        // The back-to-list button is only meaningful when the dialog is embedded in a parent.
        if( this.parent != null)
        {
	        getToolbarPanel().addComponent(HelpDeskClient.getToolBarImageButton("BackToDialog_24.gif","Auftragsliste",10,this),'a');
        }
        
        if ( getStartClass().isUserOfTyp(8) || getStartClass().isOptionSet(67108864) )
		{			
        	//Reaktivieren-Button anlegen
    		this.reactivationBtn = HelpDeskClient.getToolBarImageButton("ticket_activate_24.gif","undo",10,this);
        	getToolbarPanel().addComponent(this.reactivationBtn, 'g');
		}

        // The telephony drop-down is added only when the main tab panel supplies one.
        final DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton(this);
        if( jtapiDropi != null)
        {
			getToolbarPanel().addComponent(jtapiDropi, 'r');
        }
        
        //Erzeugt den Button zum Versenden einer Email
		this.emailBtn = HelpDeskClient.getToolBarImageButton("email_24.gif","EmailUser",2,this);
		this.emailBtn.setToolTipText(
									 "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
									 + HelpDeskClient.getTranslation("EmailUser") 
									 + " (" 
									 + I18N.getShortcutLabel() 
									 + "+R)" 
									 + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
									 + HelpDeskClient.getTranslation("EMAIL_AN_UserTT") 
									 + "</p></html>"
									 );
		
		
		getToolbarPanel().addComponent(this.emailBtn,'h');
		
		//Erzeugt den Button zum Versenden einer Email an alle
		if (!getStartClass().isOptionSet(524288))
			{
				this.emailAlleBtn = HelpDeskClient.getToolBarImageButton("email_all_24.gif","EmailSendAll",10,this);
				this.emailAlleBtn.setToolTipText(
												 "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
												 + HelpDeskClient.getTranslation("EmailSendAll") 
												 + " (" 
												 + I18N.getShortcutLabel(1) 
												 + "+R)" 
												 + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
												 + HelpDeskClient.getTranslation("EmailSendAllTT") 
												 + "</p></html>"
												 );
				getToolbarPanel().addComponent(this.emailAlleBtn, 'i');
			}
		
		this.textSuchenBtn = HelpDeskClient.getToolBarImageButton("search_24.gif",HelpDeskClient.getTranslation("Suchen"),8,"Suchen", this);
		getToolbarPanel().addComponent(this.textSuchenBtn,'n');
		
		// Textbausteine
		if (getStartClass().getTextBaustein().textbausteineAvailable(getName())>0)
		{
			this.textBsteinBtn = HelpDeskClient.getRollOverMenuButton("autotext_24.gif", "150", 10);
			this.textbPopup = this.textBsteinBtn.getPopup();
			this.textbPopup.addPopupMenuListener(this);
			getToolbarPanel().addComponent(this.textBsteinBtn, 'k');
			// The button starts in the state held by auftragsTabTextbausteinEnabled, which is
			// false unless it was set before this point.
			this.textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
			getStartClass().getTextBaustein().addButton(getName(), this.textBsteinBtn);
		}
		
		//Button für Workflow-Ausführung
		this.workflowExecute = HelpDeskClient.getToolBarImageButton("workflow_24.gif", "154", 10, this);
		
		if (this.newTicketsForOthers && getStartClass().checkAktionAccess(-8))
			getToolbarPanel().addComponent(this.workflowExecute, 'm');
		
		if (getStartClass().hasPrivilege(16384))
		{
			this.itilMain = HelpDeskClient.getRollOverMenuButton("itil_24.gif", this.getStartClass().getInstanceProperty("xSetx29"), 0);
			this.itilMain.setToolTipText(
										 "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
										 + this.itilMain.getText() 
										 + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" 
										 + HelpDeskClient.getTranslation("itilTT") 
										 + "</p></html>"
										 );
			this.itilMain.addMenuItem( this.itilAdd = HelpDeskClient.getMenuItem(null,HelpDeskClient.getCombinedTranslation("ItilAdd", getStartClass().getInstanceProperty("xSetx30")),"ItilAdd", this));
			this.itilMain.addMenuItem( this.itilRemove = HelpDeskClient.getMenuItem(null,"ItilRemove",this));
			this.itilMain.addMenuItem( this.itilShowMaster = HelpDeskClient.getMenuItem(null,HelpDeskClient.getCombinedTranslation("ItilShowMaster", getStartClass().getInstanceProperty("xSetx30")),"ItilShowMaster", this) );
			this.itilMain.addMenuItem( this.itilShowRelated = HelpDeskClient.getMenuItem(null,HelpDeskClient.getCombinedTranslation("ItilShow", getStartClass().getInstanceProperty("xSetx30")+" - "+getStartClass().getInstanceProperty("xSetx31")),"ItilShow", this));
			this.itilMain.addMenuItem(this.itilMasterItems = new JMenu(getStartClass().getInstanceProperty("xSetx30")) );
			this.itilMain.addMenuItem(this.itilClear =HelpDeskClient.getMenuItem(null,"ItilClear",this));
			this.itilMasterItems.add( this.itilPublish = HelpDeskClient.getMenuItem(null,"ItilPublish", this) );
			this.itilMasterItems.add( this.itilRemovePublish = HelpDeskClient.getMenuItem(null,"ItilRemovePublish",this) );
			this.itilPopup = this.itilMain.getPopup();
			this.itilPopup.addPopupMenuListener(this);
			getToolbarPanel().addComponent(this.itilMain, 'b');
		}
		
		if (getStartClass().hasPrivilege(64))
		{
			this.convertToArticle = HelpDeskClient.getToolBarImageButton("ticket_article_24.png",HelpDeskClient.getTranslation("ConvertTicketToArticle"),8,"ConvertTicketToArticle", this);
			getToolbarPanel().addComponent(this.convertToArticle);
		}
		
		if (this.newTicketsForOthers)
		{
			//Erzeugt den Button für die Ticket-Duplizierung
			this.splitTicketBtn = HelpDeskClient.getToolBarImageButton("ticked_duplizieren_24.gif","SplitAuf",10,this);
			getToolbarPanel().addComponent(this.splitTicketBtn, 'o');
		}
		
		// Button für Historie-Anzeige für den hinterlegten User und für die Ticket-Kennung anlegen und dem Buttonpanel hinzufügen
		this.historyUserButton = HelpDeskClient.getToolBarImageButton("history_user_24.gif","HistorieBenutzer",10,this);
		getToolbarPanel().addComponent(this.historyUserButton, 'p');
		this.historyKennungButton = HelpDeskClient.getToolBarImageButton
			("history_comment_24.gif",HelpDeskClient.getTranslation("etwas")+getStartClass().getInstanceProperty("xSetx13"),8,"etwas", this);
		getToolbarPanel().addComponent(this.historyKennungButton, 'q');

		// Zoom button
		getToolbarPanel().addComponent(this.zoomBtn = HelpDeskClient.getToolBarImageButton("zoom_24.gif","Zoom",4,this),'c');
		this.zoomBtn.setToolTipText(
									"<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
									+ "Zoom" 
									+ " (F10)" 
									+ "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" 
									+ HelpDeskClient.getTranslation("ZoomTT") + "</p></html>"
									);

		// Like the back button, this is added only when a parent exists.
		if( this.parent != null)
		{
			getToolbarPanel().addComponent(HelpDeskClient.getToolBarImageButton("new_window_24.gif","neuFenster",10,this),'d');
		}
        
        // A failing toolbar plugin is logged and the dialog is built without its items.
        try {
	        factory.createToolbarItems(TicketProcessingToolbarExtension.class, getToolbarPanel());
        } catch (Throwable er) {
            // fail gracefully
            HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
        }
        
		// The loop runs inside the try, so a failure in one plugin skips every plugin after it;
		// the dialog itself is still built.
		try {
            List<PluginDataChangeListener> updater_list = factory.createInstances( TicketProcessingGUIDataUpdateExtension.class, PluginDataChangeListener.class);
            for (final PluginDataChangeListener updater : updater_list) {
            	// Append the plugin to the list of all listeners.
                this.dataChangeListenerContext.addSubListener(new PluginDataChangeListener(){
                    @Override
					public void notifyDataChange() {
                        // The view model is reset from the current ticket values before the plugin
                        // is notified, so the plugin, the toolbar and the dialog all work on the
                        // same refreshed model.
                        Auftragsbearbeitung.this.ticketViewModel.reset(Auftragsbearbeitung.this.activeData);
                        updater.notifyDataChange();
                        Auftragsbearbeitung.this.controller.updateToolbar(new TicketViewModel[]{Auftragsbearbeitung.this.ticketViewModel});
                        Auftragsbearbeitung.this.updateWithTicketProcessingModel(Auftragsbearbeitung.this.ticketViewModel);
                    }

                    @Override
					public PluginDataChangeProvider[] getTargetProvider() {
                        // The wrapper reports the same providers as the plugin, so the context
                        // treats both as bound to the same targets.
                        return updater.getTargetProvider();
                    }
                });

            	// Register the plugin with its data provider.
            	PluginDataChangeProvider[] targets = updater.getTargetProvider();
            	// A plugin that reports no target providers is still added to the context but is
            	// never registered with a provider.
            	if (targets != null) {
            		for (PluginDataChangeProvider target : targets) {
						// The plugin is detached from its provider so that it is reached only
						// through the wrapper added above; otherwise each data change could reach
						// it twice, once directly and once through the context.
						target.removePluginDataChangeListener(updater);
            			// Hooks the listener context onto this provider so that its changes are
            			// forwarded to the wrapped plugins.
            			this.dataChangeListenerContext.initListeners(target);
            		}
            	}
            }
        } catch (Throwable er) {
            // fail gracefully
            HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
        }
		
		// Without a parent the dialog stands alone, so it builds its own top bar with the logo,
		// the main menu and the configured buttons above the context toolbar.
		if( this.parent == null)
		{
			AuftragsToolbarBackground topBarPanel = new AuftragsToolbarBackground(getStartClass().getLogo());
			JToolBar tb = topBarPanel.getToolBar();
			
			this.mtl = new MainToolbarListener(this, getStartClass(), tb);
			
			tb.setOpaque(false);
			tb.addSeparator(new Dimension(8,1));
			
			// add the main-button
			MenuButton mainButton = getStartClass().getMainTabPanel().getMainPopup(this.mtl, false);
			/**Bindet die Hilfe-Funktion auf die F1-Taste.*/
			ActionMap paneActionMap = mainButton.getActionMap();
			paneActionMap.put("knubbelhilfe", new AbstractAction() 
											  {
												private static final long serialVersionUID = 1L;
												
												@Override
												public void actionPerformed(ActionEvent e) 
												{
													getStartClass().showHelp("optionsbutton", Auftragsbearbeitung.this);
												}
	  										  });
			
			// F1 is bound with WHEN_FOCUSED, so help opens only while the main button itself has
			// focus.
			InputMap paneInputMap  = mainButton.getInputMap(JComponent.WHEN_FOCUSED);
			paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "knubbelhilfe");
			tb.add( mainButton );
			
			// add the configured toolbar-buttons
			tb.addSeparator(new Dimension(25,1));
			MajorTabPanelConstructor.configToolBar(getStartClass().getMainTabPanel().getButtonConfig(), tb, this.mtl, this.mtl);
			// set the insets on all buttons
			for( int i=0; i<tb.getComponentCount(); i++)
			{
				Component comp = tb.getComponent(i);
				if( comp instanceof JButton)
					((JButton)comp).setMargin(new Insets(2,2,2,2));
			}
			
			JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.add(topBarPanel,    BorderLayout.NORTH);
			topPanel.add(getToolbarPanel(), BorderLayout.CENTER);
			add(topPanel, BorderLayout.NORTH);
		}else
		{
			add(getToolbarPanel(), BorderLayout.NORTH);
		}

		// WHEN_IN_FOCUSED_WINDOW makes these shortcuts work whichever child component has focus.
		InputMap input = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_F10, 0, "Zoom", this.zoomBtn);
		// The menu shortcut mask is Ctrl on most platforms and Cmd on macOS, which matches the
		// label shown in the tooltip.
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), "EmailUser", this.emailBtn);
		// The masks are separate bits, so adding them gives shortcut+Shift+R. emailAlleBtn is null
		// here when option 524288 is set.
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_R, (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+InputEvent.SHIFT_MASK), "EmailSendAll", this.emailAlleBtn);
		// The shortcut plus Enter triggers button 4 of the navigation panel.
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), "OKButton", this.navigationAndMainButtonPanel.getButton(4));
		
		
		getToolbarPanel().initConfig('b', getStartClass());
		
		// Add "this" as listener to the UserUpdateHandler
		UserUpdateHandler.getInstance(getStartClass()).addUserDataChangeListener(this);
		
		// Called last, after all toolbar components and key bindings are in place.
		finishDialogCreation();
	}
	
	@Override
	public void removeNotify() 
	{
		super.removeNotify();
		
		// Listener and controller cleanup runs only while a window reference exists. The context
		// is set to null afterwards, so a second call skips closing the controller.
		if( getWindowReferenz() != null) {
            if (this.dataChangeListenerContext != null) {
                this.dataChangeListenerContext.removeListeners();
                this.dataChangeListenerContext = null;
            	this.controller.close();
            	this.controller = null;
            }
            
			this.bearbeitenTab = null;
			this.factory = null;
		}
		
		// Remove this from the UserUpdateHandler
		UserUpdateHandler.getInstance(getStartClass()).removeUserDataChangeListener(this);
	}
	
	@Override
	public void configToolPopup(MenuButtonPopup mbp)
	{
		// The popup is rebuilt from scratch each time it is configured.
		mbp.removeAll();
		
		JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar"));
		getToolbarPanel().initPopup(toolbarMenu);
		toolbarMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder( new LineBorder(Color.black,1,false), UtilFunctions.DIALOG_CENTER_BORDER));
		mbp.add(toolbarMenu);
	
		JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
		
		// Feldkonfiguration nur, wenn der Auftragsreiter ausgewählt ist
		if (this.auftragsPanel == this.tab.getSelectedComponent())
		{
			this.auftragsDaten.configPopUp(felderMenu);
			felderMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder( new LineBorder(Color.black,1,false), UtilFunctions.DIALOG_CENTER_BORDER));
		} else
			felderMenu.setEnabled(false);
		
		mbp.add(felderMenu);
		
		JMenuItem aufFenster = HelpDeskClient.getMenuItem("Vorschau", this);
		// The check mark shows whether the preview was visible when the popup was built.
		if (this.previewEditor.isVisible())
			aufFenster.setIcon(this.checked);
		
		mbp.add(aufFenster);
	
		// The filter item is created once and reused across popup rebuilds, so its check mark
		// reflects filterAktiv only as it was at creation.
		if ( this.aktionsFilter == null)
		{
			this.aktionsFilter = HelpDeskClient.getMenuItem("AktFilter",this);
			if (this.filterAktiv)
				this.aktionsFilter.setIcon(this.checked);
		}
		mbp.add(this.aktionsFilter);			
	}
	
	/** Liefert die Handllungsmethoden für die Benutzer */
	@Override
	public DataEditHandler getUserDataHandler()
	{
		return this.userData;
	}
	
	/** Liefert die Aktionstabelle */
	public Historie getReaTable()
	{
		return this.historie;
	}
	
	/**
	 * Fügt eine Addon-Referenz hinzu 
	 * @param addon
	 */
	public void configWeitereFelderAddonn(WeitereFelder addon)
	{
		this.additionalFields = addon;
	}

}

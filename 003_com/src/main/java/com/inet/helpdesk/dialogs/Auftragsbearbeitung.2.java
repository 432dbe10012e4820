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

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener,
                                                                   TicketDialog, TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {
  private Bearbeitung parent;
  private MainToolbarListener mtl;
  private ControllerButtonPanel navigationAndMainButtonPanel; // Buttonpanel mit OK-Button
  private DataEditHandler userData;
  // Toolbar
  private MenuButtonPopup textbPopup, itilPopup;
  private MenuButton itilMain, textBsteinBtn;
  private AbstractButton workflowExecute;
  private JMenu itilMasterItems;
  private JMenuItem itilAdd, itilRemove, itilClear, itilShowRelated, itilShowMaster, itilPublish, itilRemovePublish;
  private JMenuItem aktionsFilter;
  private FieldContainer auftragsDaten;    // Auftragsdaten
  private Historie historie;          // Komponente für Historie
  private SimpleEditor previewEditor;
  private ImageIcon checked;
  private JPanel auftragsPanel;
  private JTabbedPane tab;
  private NeueBearbeitungTab bearbeitenTab; // Panel für Auftragsbearbeitung
  private Format dateFormatter;
  private AbstractButton zoomBtn, textSuchenBtn, convertToArticle;
  private WeitereFelder additionalFields;
  private boolean newTicketsForOthers = false; // wird auf true gesetzt wenn Benutzer die Erlaubnis dazu hat
  private String itilProb;
  private String itilRelation;
  // Toolbar
  private AbstractButton splitTicketBtn, emailBtn, emailAlleBtn,
      reactivationBtn, historyUserButton, historyKennungButton;

  private boolean auftragsTabTextbausteinEnabled = false;
  private boolean filterAktiv = false;
  private ClientComponentFactory factory;

  private TicketValues activeData;
  private AbstractTicketController controller;

  private ContextToolbarPanel toolPanel;

  private TicketProcessingAdapter ticketViewModel;

  private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

  @EdtRequired
  @Override
  public void initDialog() {
    // Users of type 8 or with action 5 count as staff. This flag gates the workflow button
    // (together with action -20) and the split button.
    newTicketsForOthers = getStartClass().isUserOfTyp(8) ||
        getStartClass().checkAktionAccess(5);
    // These are built from the same instance properties as the ITIL menu labels below, so the
    // texts match.
    itilProb = HelpDeskClient.getCombinedTranslation("ItilShowMaster",
                                                     getStartClass().getInstanceProperty("xSetx30"));
    itilRelation = HelpDeskClient.getCombinedTranslation("ItilShow",
                                                         getStartClass().getInstanceProperty("xSetx30") + " - " + getStartClass().getInstanceProperty(
                                                             "xSetx31"));
    dateFormatter = HelpDeskClient.getFormatInstance(10);
    // Only the exact value "t" turns the filter on. A missing option or any other value leaves it
    // off.
    filterAktiv = "t".equals(getStartClass().getUserOption("AktFilter"));

    toolPanel = new ContextToolbarPanel(true);

    // A non-null parent means the dialog is embedded in the list view. A null parent means it is
    // standalone and gets its own top toolbar further down.
    if (parent != null) {
      // Button um zurück zur Listendarstellung zu wechseln. Nur relevant falls davor Bearbeitung
      getToolbarPanel().addComponent(
          HelpDeskClient.getToolBarImageButton("BackToDialog_24.gif", "Auftragsliste", 10, this),
          'a');
    }

    if ( getStartClass().checkAktionAccess(-2) ) {
      // Aktivieren
      reactivationBtn = HelpDeskClient.getToolBarImageButton( "ticket_activate_24.gif", "undo", 10, this );
      getToolbarPanel().addComponent(reactivationBtn,'g');
    }

    // JTAPI Button mit Dropdown Menu
    DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton(this);
    if (jtapiDropi != null) {
      getToolbarPanel().addComponent(jtapiDropi, 'r');
    }

    // Email-Button wird immer angezeigt
    emailBtn = HelpDeskClient.getToolBarImageButton("email_24.gif", "EmailUser", 2, this);
    // The shortcut shown in the tooltip matches the menu shortcut plus R binding registered
    // further down.
    emailBtn.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation(
                                "EmailUser") + " (" + I18N.getShortcutLabel() + "+R)</b></p>" +
                            "<p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation(
                                "EMAIL_AN_UserTT") + "</p></html>");
    getToolbarPanel().addComponent(emailBtn,'h');

    // EMail an Kunden und Benutzer
    if ( !getStartClass().isOptionSet(524288) ) {
      emailAlleBtn = HelpDeskClient.getToolBarImageButton( "email_all_24.gif", "EmailSendAll", 10, this );
      emailAlleBtn.setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation("EmailSendAll") + " (" + I18N.getShortcutLabel(KeyEvent.SHIFT_MASK) + "+R)</b></p>" +
          "<p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation("EmailSendAllTT") + "</p></html>" );
      getToolbarPanel().addComponent(emailAlleBtn,'i');
    }

    // Suchen-Button
    textSuchenBtn = HelpDeskClient.getToolBarImageButton("search_24.gif", HelpDeskClient.getTranslation("Suchen"),
                                                         8, "Suchen", this);
    getToolbarPanel().addComponent(textSuchenBtn,'n');

    // Button für Textbausteine
    if ( getStartClass().getTextBaustein().textbausteineAvailable(getName()) > 0 ) {
      textBsteinBtn = HelpDeskClient.getRollOverMenuButton( "autotext_24.gif", "150", 10 );
      textbPopup = textBsteinBtn.getPopup();
      textbPopup.addPopupMenuListener(this);
      getToolbarPanel().addComponent( textBsteinBtn ,'k');
      // Starts in the state of auftragsTabTextbausteinEnabled, which is false at this point.
      textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
      // Button bei Textbaustein-Manger registrieren
      getStartClass().getTextBaustein().addButton(getName(),textBsteinBtn);
    }
    // Workflowbutton
    workflowExecute = HelpDeskClient.getToolBarImageButton( "workflow_24.gif", "154", 10, this );
    if ( newTicketsForOthers && getStartClass().checkAktionAccess(-20)){ // MA Recht?
      getToolbarPanel().addComponent(workflowExecute,'m');
    }

    // ITIL Menu Button
    if ( getStartClass().hasPrivilege(16384) ) { // ITIL Features erlaubt
      itilMain = HelpDeskClient.getRollOverMenuButton( "itil_24.gif", getStartClass().getInstanceProperty("xSetx29"), 0 );
      itilMain.setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + itilMain.getText() + "</b></p>" +
          "<p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation("itilTT") + "</p></html>" );
      itilMain.addMenuItem( itilAdd = HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation( "ItilAdd",getStartClass().getInstanceProperty("xSetx30") ), "ItilAdd", this ));
      itilMain.addMenuItem( itilRemove = HelpDeskClient.getMenuItem(null, "ItilRemove", this ));
      itilMain.addMenuItem( itilShowMaster = HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation( "ItilShowMaster", getStartClass().getInstanceProperty("xSetx30") ), "ItilShowMaster", this ));
      itilMain.addMenuItem( itilShowRelated = HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation( "ItilShow", getStartClass().getInstanceProperty("xSetx30") + " - " + getStartClass().getInstanceProperty("xSetx31") ), "ItilShow", this ));
      itilMain.addMenuItem( itilMasterItems = new JMenu( getStartClass().getInstanceProperty("xSetx30") ) );
      itilMain.addMenuItem( itilClear = HelpDeskClient.getMenuItem(null, "ItilClear", this ));
      // Untermenu items für Masterticket
      itilMasterItems.add( itilPublish = HelpDeskClient.getMenuItem(null, "ItilPublish", this) );
      itilMasterItems.add( itilRemovePublish = HelpDeskClient.getMenuItem(null, "ItilRemovePublish", this) );
      itilPopup = itilMain.getPopup();
      itilPopup.addPopupMenuListener(this);
      getToolbarPanel().addComponent( itilMain,'b' );
    }

    // Convert to Article
    if(getStartClass().hasPrivilege(64)){
      convertToArticle = HelpDeskClient.getToolBarImageButton("ticket_article_24.png",
                                                              HelpDeskClient.getTranslation("ConvertTicketToArticle"), 8,
                                                              "ConvertTicketToArticle", this);
      getToolbarPanel().addComponent(convertToArticle);
    }

    // Toolleiste für Mitarbeiter
    if ( newTicketsForOthers ) {
      //Toolbarbutton um eine Aufgabe in mehrere zu splitten
      splitTicketBtn = HelpDeskClient.getToolBarImageButton("ticked_duplizieren_24.gif","SplitAuf",10,this);
      getToolbarPanel().addComponent(splitTicketBtn,'o');
    }

    // Historien Button
    historyUserButton = HelpDeskClient.getToolBarImageButton("history_user_24.gif","HistorieBenutzer",10,this);
    getToolbarPanel().addComponent(historyUserButton,'p');

    historyKennungButton = HelpDeskClient.getToolBarImageButton("history_comment_24.gif", HelpDeskClient.getTranslation("etwas") + getStartClass().getInstanceProperty("xSetx13"), 8, "etwas", this);
    getToolbarPanel().addComponent(historyKennungButton,'q');

    // Zoombutton
    getToolbarPanel().addComponent(  zoomBtn = HelpDeskClient.getToolBarImageButton("zoom_24.gif","Zoom",4,this),'c');
    zoomBtn.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>Zoom (F10)</b></p>" +
                               "<p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation("ZoomTT") + "</p></html>");

    // Button für neues Fenster
    if ( parent != null ) {
      getToolbarPanel().addComponent(HelpDeskClient.getToolBarImageButton("new_window_24.gif", "neuFenster", 10, this),'d');
    }

    // A failing toolbar extension is logged and the rest of the dialog is still built.
    try {
      // create toolbar extensions
      factory.createToolbarItems(TicketProcessingToolbarExtension.class, getToolbarPanel());
    } catch (Throwable er) {
      HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
    }

    // Any Throwable from a plugin is only logged so the dialog still opens. If one updater fails
    // partway through, the updaters after it in the list are not wrapped.
    try {
      List<PluginDataChangeListener> updaters = factory.createInstances(TicketProcessingGUIDataUpdateExtension.class, PluginDataChangeListener.class);

      // Each plugin updater is wrapped rather than registered directly, so every notification
      // first resets the view model to activeData, then lets the plugin change it, then refreshes
      // the toolbar and page from the result. The order matters: without the reset, a plugin would
      // start from whatever the previous plugin left in the model.
      for (final PluginDataChangeListener updater : updaters) {
        dataChangeListenerContext.addSubListener(new PluginDataChangeListener() {

          @Override
          public void notifyDataChange() {
            // reset the view model to the active data before the update
            ticketViewModel.reset(activeData);
            // setup listener data
            updater.notifyDataChange();
            // update toolbar with the changed data
            controller.updateToolbar(ticketViewModel);
            // push the changed model into the page data too
            updateWithTicketProcessingModel(ticketViewModel);
          }

          @Override
          public PluginDataChangeProvider[] getTargetProvider()
          {
            return updater.getTargetProvider();
          }

        });
        // rebind the targets to the listener context
        PluginDataChangeProvider[] targets = updater.getTargetProvider();
        if (targets != null) {
          for (PluginDataChangeProvider target : targets) {
            target.removePluginDataChangeListener(updater);
            dataChangeListenerContext.initListeners(target);
          }
        }
      }
    } catch (Throwable er) {
      HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
    }

    // Standalone dialog: the main toolbar with logo sits above the context toolbar.
    if (parent == null) {
      // own toolbar with background when used as a standalone dialog
      AuftragsToolbarBackground topBarPanel = new AuftragsToolbarBackground(getStartClass().getLogo());

      JToolBar tb = topBarPanel.getToolBar();

      mtl = new MainToolbarListener(this, getStartClass(), tb);
      // make toolbar transparent
      tb.setOpaque(false);
      tb.addSeparator(new Dimension(8, 1));

      // main menu button with F1 help
      MenuButton mainButton = getStartClass().getMainTabPanel().getMainPopup(mtl, false);
      ActionMap paneActionMap = mainButton.getActionMap();
      paneActionMap.put("knubbelhilfe", new AbstractAction() {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          getStartClass().showHelp("optionsbutton", Auftragsbearbeitung.this);
        }

      });
      // WHEN_FOCUSED means F1 opens this help only while the main menu button itself has focus.
      InputMap paneInputMap = mainButton.getInputMap(JComponent.WHEN_FOCUSED);
      paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "knubbelhilfe");
      tb.add(mainButton);
      tb.addSeparator(new Dimension(25, 1));

      MajorTabPanelConstructor.configToolBar(getStartClass().getMainTabPanel().getButtonConfig(), tb, mtl, mtl);

      // Sets a 2 px margin on the JButtons that are in the toolbar at this point. Components added
      // later keep their own margins.
      for (int i = 0; i < tb.getComponentCount(); ++i) {
        Component comp = tb.getComponent(i);
        if (comp instanceof JButton) {
          ((JButton)comp).setMargin(new Insets(2,2,2,2));
        }
      }
      // create representative panel
      JPanel topPanel = new JPanel(new BorderLayout());
      topPanel.add(topBarPanel, BorderLayout.NORTH);
      topPanel.add(getToolbarPanel(), BorderLayout.CENTER);

      add(topPanel, BorderLayout.NORTH);
    } else {
      add(getToolbarPanel(), BorderLayout.NORTH);
    }

    // ==== Keyevents ====
    // Nötige Maps erzeugen
    final InputMap input = getInputMap ( JComponent.WHEN_IN_FOCUSED_WINDOW );
    final ActionMap actionMap = getActionMap();
    // Buttons bei Tastendruck auslösen
    // F10
    RegisterKeyActions.registerButtonClicks(actionMap, input, KeyEvent.VK_F10, 0, "Zoom", zoomBtn);
    // E-Mail Button an Benutzer (Menü-Shortcut + R)
    RegisterKeyActions.registerButtonClicks(actionMap, input, KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), "EmailUser", emailBtn);
    // E-Mail Button an alle (Menü-Shortcut + Shift + R)
    RegisterKeyActions.registerButtonClicks(actionMap, input, KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.SHIFT_MASK, "EmailSendAll", emailAlleBtn);
    // Enter-Key löst den Save- bzw. OK-Button aus
    RegisterKeyActions.registerButtonClicks(actionMap, input, KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), "OKButton", navigationAndMainButtonPanel.getButton(
        4));

    // Toolbarconfig laden
    getToolbarPanel().initConfig( 'b', getStartClass() );
    UserUpdateHandler.getInstance(getStartClass()).addUserDataChangeListener( this );
    // Called last, after the toolbar, key bindings and listeners are in place.
    finishDialogCreation();
  }

  /**
   * Cleanup of the listener context and controller runs only while a window reference exists. The
   * null check on the context makes it run at most once, even if removeNotify is called again. The
   * user data listener added in initDialog is removed on every call.
   */
  @Override
  public void removeNotify() {
    super.removeNotify();
    if ( getWindowReferenz() != null ) {
      if ( dataChangeListenerContext != null ) {
        dataChangeListenerContext.removeListeners();
        dataChangeListenerContext = null;
        controller.close();
        controller = null;
      }
      bearbeitenTab = null;
      factory = null;
    }
    UserUpdateHandler.getInstance(getStartClass()).removeUserDataChangeListener(this);
  }

  /**
   * Befüllt das Popup mit den Menüs für Toolbar und Dialogmodifikation sowie den Menüpunkten
   * für Vorschau und Aktionsfilter.
   */
  @Override
  public void configToolPopup( MenuButtonPopup mbp ) {
    // The popup is rebuilt from scratch on every call, so items from earlier calls never pile up.
    mbp.removeAll();
    JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar"));
    getToolbarPanel().initPopup(toolbarMenu);
    toolbarMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                                                                            UtilFunctions.DIALOG_CENTER_BORDER));
    mbp.add(toolbarMenu);
    JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
    // Field configuration applies only to the order data tab. On any other tab the menu is still
    // shown, but disabled.
    if (auftragsPanel == tab.getSelectedComponent()) {
      auftragsDaten.configPopUp(felderMenu);
      felderMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                                                                             UtilFunctions.DIALOG_CENTER_BORDER));
    } else {
      felderMenu.setEnabled(false);
    }
    mbp.add(felderMenu);

    JMenuItem aufFenster = HelpDeskClient.getMenuItem("Vorschau", this);
    if (previewEditor.isVisible()) {
      aufFenster.setIcon(checked);
    }
    mbp.add(aufFenster);

    // The filter item is created once and reused each time the popup is rebuilt. Its check icon is
    // set only at creation, from filterAktiv.
    if (aktionsFilter == null) {
      aktionsFilter = HelpDeskClient.getMenuItem("AktFilter", this);
      if (filterAktiv) {
        aktionsFilter.setIcon(checked);
      }
    }
    mbp.add(aktionsFilter);
  }

  @Override
  public DataEditHandler getUserDataHandler() {
    return this.userData;
  }

  public Historie getReaTable() {
    return historie;
  }

  public void configWeitereFelderAddonn(WeitereFelder additionalFields) {
    this.additionalFields = additionalFields;
  }

}

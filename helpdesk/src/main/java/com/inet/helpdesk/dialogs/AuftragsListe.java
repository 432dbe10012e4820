/*
 * Swing dialog that lists helpdesk tickets: a tree of filter nodes on the left, and on the right a
 * card panel holding either the ticket table or a workflow panel, above a preview pane. Tree
 * selections go through valueChanged(TreeSelectionEvent) to prepareLoadList, whose fill operation
 * calls back into loadListDaten to fill the OrderDataTableModel; table selections go through
 * valueChanged(ListSelectionEvent) into listSelection and the coordinator. View, search, filter
 * and sort state is shared through the settings coordinator, whose tree structure value (0 open, 1
 * done, 2 search, 3 after cancel or error) picks the SQL commands and decides how edited tickets
 * leave the list. Menu, toolbar and row commands arrive in actionPerformed, while the periodic
 * timeProcessPut and timeProcessGet store layout and trigger silent reloads. Server work such as
 * bundling, finishing, deleting and reactivating runs in LockPane workers, and their onSuccess
 * handlers then edit the list.
 */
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
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketButtonFactory;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.threadactions.PrepareQuickticketMenuShow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNodeRenderer;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolbarExtension;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelSearchExecution;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ContinueListFill;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolPopUpExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.jj.cli.JJResultSet;
import java.awt.Color;
import java.util.Map;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineDataLoader;
import java.util.Properties;
import javax.swing.event.TreeSelectionEvent;
import com.inet.helpdesk.components.TwoDatesSelection;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.EntBuendelAction;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import javax.swing.event.PopupMenuEvent;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.Kalender;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.dialogs.orderdata.TicketReadStatusManager;
import com.inet.helpdesk.dialogs.orderdata.threadactions.WriteBuendelStatus;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.inet.gui.annotations.EdtForbidden;
import com.inet.gui.annotations.EdtRequired;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.BundleTickets;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import java.io.IOException;
import java.sql.Timestamp;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.FinishProcessHandler;
import com.inet.helpdesk.shared.model.Status;
import java.sql.SQLException;
import java.util.Set;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import java.util.Objects;
import javax.swing.event.ListSelectionEvent;

/**
 * Ticket overview dialog. It listens to both the tree and the table selection and acts as the
 * dialog state, list, cancel and ticket view model callback for the helpers it creates.
 *
 * Auswahl der Auftragsliste, welche bearbeitet werden soll.
 * Ticket list dialog that shows tickets as a table or in a workflow panel, and writes missing
 * mandatory values back to the database.
 *  Klasse um alle Ticket in der grafischen Oberflaeche anzeigen zu koennen.
 * The order list dialog: action handling, popup menus, the search and closed-ticket views,
 * and the print and help actions.
 * Order list dialog. Every menu, toolbar and table command arrives in actionPerformed, and most
 * commands work on the first ticket in listSelection.
 * Ticket list dialog. It keeps the chosen tickets in listSelection and offers navigation to
 * tickets not open in a tab, reactivation, bundling and appointments.
 * Tabellarische Auftragsübersicht
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener,
        DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {
    /**
     * Injected into the plugin component factory by the constructor, so plugins can show their own
     * component below the ticket area. It works by nesting: the first custom component wraps
     * verticalSplit into a new vertical JSplitPane, which becomes the right side of
     * horizontalSplit, and the plugin component goes into the bottom of that wrapper.
     */
    private class CustomPanelAdder implements CustomizableTab {

        @Override
        public Component getCurrentComponent() {
            // Casts the right side to JSplitPane and returns its bottom. With no custom component
            // shown, the right side is verticalSplit itself, so the result is the preview pane;
            // otherwise it is the plugin component inside the wrapper.
            return ((JSplitPane)horizontalSplit.getRightComponent()).getBottomComponent();
        }

        @Override
        public void displayCustomComponent(Component comp, boolean hideSearch) {
            Component right = horizontalSplit.getRightComponent();
            // Wraps only while verticalSplit is still attached directly. Later calls reuse the
            // existing wrapper and just replace its bottom component, so repeated calls never nest
            // wrappers.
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
            // Reattaches verticalSplit directly, which drops the wrapper together with the plugin
            // component; the next displayCustomComponent call builds a fresh wrapper.
            horizontalSplit.setRightComponent(verticalSplit);
        }
    }


	@Override
	public TicketViewModel getCurrentTicketViewModel() {
		// Supplies a view model only when exactly one ticket is selected; none or several return
		// null. Before returning, the preview pane's editor content for that ticket is copied into
		// the ticket's inquiry HTML and plain text, so the consumer sees the text the preview
		// holds rather than the text last loaded.
		ArrayList<TicketProcessingModelImpl> tickets = getSelectedTickets();
		if (tickets!=null && tickets.size()==1) {
			TicketProcessingModelImpl ticket = tickets.get( 0 );
			EditorText text = previewPane.getEditorContentForCall( ticket, new EditorText("", false) );
			ticket.getData().setInquiryHtmlText( text.getHtml() );
			ticket.getData().setInquiryText( text.getText() );
			return ticket;
		}

		return null;
	}


	@Override
	public boolean commit(boolean fireEvent) {
		// The list keeps no edits of its own: commit always reports false, isChanged always false,
		// and resetToSaved does nothing.
		return false;
	}


	@Override
	public boolean isChanged() {
		return false;
	}


	@Override
	public void resetToSaved() {
	}

    /**
     * Keys for cancel handling. prepareLoadList and dialogActionImpl register a CancelHandler with
     * key 0, and cancelCalled clears the tree selection for 0 and replaces the tree with an empty
     * root for 1.
     */
    private static final int LIST_FILL_OPERATION = 0;
    public static final int TREE_LOADING_OPERATION = 1;

    /**
     * User option key of the column layout. setDefaults writes a default string under it, and
     * timeProcessPut stores the current layout whenever the table model reports column changes.
     */
    public static final String LIST_COLUMN_CONFIG = "EListS";
    /**
     * Action command strings of menus and buttons. actionPerformed and the popup builders compare
     * against or create the same texts as literals, so changing a value here alone does not
     * reroute a command.
     */
    private static final String MENU_NEW_ORDER_USER = "NeuAuftragLeer";
    private static final String MENU_DUPLI_ORDER = "NeuAuftragDupli";
    private static final String MENU_NEW_DATE = "TerminNeu";
    private static final String MENU_DELETE_DATE = "TerminRaus";
    private static final String MENU_SHOW_WORKFLOW = "SHOW_WORKFLOW";
    /**
     * Preview commands: the first hides the preview pane; the other three show it and select the
     * panel keyed t, r or n in actionPerformed.
     */
    public static final String KEIN_FENSTER = "Ausblenden";
    public static final String AUFTRAGS_FENSTER = "VorschauAuf";
    public static final String BEARBEITUNG_FENSTER = "VorschauRea";
    public static final String ANNOTAION_FENSTER = "VorschauAno";
    public static final String EXECUTE_SEARCH = "EXECUTE_SEARCH";
    public static final String CANCEL_SEARCH = "CANCEL_SEARCH";
    private static final String SHOW_RESOURCE_ONLY = "OnlyOwn";
    /**
     * Prefix of the tree view radio items. addMenItem appends the two-digit view code, and
     * changeView parses it back from the command.
     */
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
     * Card names of dataPanel, the ticket table card and the workflow card; loadListDaten and
     * loadWorkflowDaten switch between them using the literal names.
     */
    private static final String AUFTRAGS_PANEL = "Auftraege";
    private static final String WORKFLOW_PANEL = "Workflows";

    /**
     * Mirror the results of ensureMandatoryFieldsSet: 0 when nothing was missing or nothing was
     * checked, 1 when missing values were entered and written, and -1 when the user cancelled,
     * several tickets were incomplete or writing failed.
     */
    private static final int NO_CHANGES = 0;
    private static final int SAVED_CHANGES = 1;
    private static final int MISSING_VALUES = -1;
    /**
     * Splits the right side vertically: dataPanel with the table or workflow card on top and
     * previewPane below. Its divider size is 0 while the preview is hidden.
     */
    private JSplitPane verticalSplit;
    /**
     * Splits the dialog horizontally: the tree scroll pane on the left and, on the right,
     * verticalSplit or the CustomPanelAdder wrapper around it.
     */
    private JSplitPane horizontalSplit;
    /**
     * Fraction for the main divider, computed in correct from the saved percentage; for example 20
     * becomes 0.2.
     */
    private double horizontalSplitFaktor;
    /**
     * Last preview split, in percent of the verticalSplit height, as read from or written to the
     * ERechtsSplit user option.
     */
    private int currentVertical;
    /**
     * Main split in percent of the width. It stays -1 until correct has run; while it is -1,
     * dialogActionImpl calls correct, and timeProcessPut does not store a width.
     */
    private int currentHorizontal = -1;
    private JPanel dataPanel;
    private CardLayout dataPanCardlayout;
    /**
     * Popup of the unbundle button. It is assigned only when the user has access to action -13,
     * and popupMenuWillBecomeVisible refills it from the database each time it opens.
     */
    private MenuButtonPopup entbuendelnPopup;
    /**
     * Tree context menu. setInitialValues adds an optional own-values item, the resource message
     * item and a separator; the view submenus follow them and are replaced by reConfigTreePopup.
     */
    private JPopupMenu treePopup;
  /** Reference to the menu item for 'just own values' or 'values of all users'. */
    private JMenuItem resMessages, onlyResourceValues;
    /**
     * Tree node of the last tree selection event, set even when the event does not load anything;
     * quickTicketExecuted reloads the workflow of its key.
     */
    private OrderTreeNode nodeToSelect;
    /**
     * Icon used as the check mark on menu items and submenus.
     */
    private ImageIcon checked;
    private ImageIcon wfIco;

  /** Reference for getting some methods. */
    private Bearbeitung parent;
    /** List with orders */
  /** Tabellenkomponente */
    private JTableImplementierung tabelle;
  /* Table-Model */
    /** Used table model */
    private OrderDataTableModel ticketDataModel;
  /* Selektions-Modell der Tabelle */
	/** my table selection model */
    private DefaultListSelectionModel tabelleSelMod;
    /** my current list selection */
    /** Stores the selcted orders in the table */
  /** Die gewählten Aufträge */
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();
    /** Shows workflows */
    private WorkFlowProcessing workFlowPanel;

    /** List of all view buttons */
  /** All view buttons, to determine them enabled, disabled. */
    private JToggleButton viewButtons[];

    /** Model with all needed data */
    /**
     * collects all view states and settings
     **/
  /** Save all settings, preferences of this list to keep for new opening.. */
    private final OrderOverviewDialogCoordinator settings;

    /**
     * Cached data handlers filled in setInitialValues; getFieldValue, the resource message box and
     * the finish path turn ids into DataObjects through them.
     */
    private DataHandler prioritaetenDH;
    private DataHandler statusDH;
    private DataHandler orteDH;
    /** Own resource data handler */
  /** Data handler for the resources (keys are the resource ids). */
    private DataHandler resourcenDH;
    private DataHandler itilDH;
    private DataHandler benutzergrDH;
    private DataHandler klassifizierungDH;
    private DataHandler kategorienDH;
  /** To search in orders, ticket search mask. */
    private AuftragsSuchmaske suchmaske;
    /**
     * Search mask field values. The map is created once and handed to every new AuftragsSuchmaske,
     * so a reopened mask starts with the previous input.
     */
    private HashMap<String, Object> suchmaskenWerte;
  /** Panel to show one selected order. */
    private AuftragsPreView previewPane;
    /**
     * Loads the tree for the current settings in showView, and selects workflow nodes for the
     * SHOW_WORKFLOW command.
     */
    private OrderTreeUpdater treeupdater;
  /** List of highlight words (search words) for found rows. */
    private String highlightList[];

  /** Executes and shows the open orders
   *
   * @param initial <code>true</code> if standard selection is to make otherwise <code>false</code>. */
  private void executeOffene(boolean initial)
  {
    // Only the keyboard path (F8) passes true; a mouse click has already selected the toggle
    // button itself.
    if (initial)
    {
      viewButtons[0].setSelected(true);
    }
    highlightList = null;
    // Loads only on the very first call or when another view is shown, so clicking the
    // open-tickets button while the open view is loaded does nothing. Execution type 0 is set
    // here, whereas timeProcessGet and the own-values toggle use 1.
    if (settings.testFirstCall() || settings.getTreeStructure() != 0)
    {
      settings.setTreeStructure(0);
      settings.setExecutionType(0);
      showView(false);
    }
  }

  @Override
  public void actionPerformed(final ActionEvent evt)
  {
    // Dispatch order matters. NeuAuftrag is handled for any source, then every JMenuItem source by
    // its command, then the remaining sources such as toolbar buttons and the table. Buendeln
    // therefore appears in both branches, once for the popup item and once for the toolbar button.
    String actionCommand = evt.getActionCommand();
    final Object source = evt.getSource();
    if ("NeuAuftrag".equals(actionCommand))
    {
      parent.neu();
    }
    else if (source instanceof JMenuItem)
    {
      // Radio items of the view submenus carry the prefix plus the two-digit view code.
      if (actionCommand.startsWith("TreeSelectionValue_"))
      {
        changeView((JRadioButtonMenuItem)source);
      }
      else if ("OnlyOwn".equals(actionCommand))
      {
        // Toggles dispatcher mode. The Eown option stores the opposite (f while in dispatcher
        // mode), matching how setInitialValues reads it back, and the check icon is shown only
        // while values are restricted to the user's own.
        settings.setDispatcherMode(!settings.isDispatcherMode());
        onlyResourceValues.setIcon(settings.isDispatcherMode() ? null : checked);
        getStartClass().setUserOption("Eown", settings.isDispatcherMode() ? "f" : "t");
        // Reloads with execution type 1, the same type timeProcessGet uses for its refresh.
        settings.setExecutionType(1);
        showView(false);
      }
      else if ("ungelesen".equals(actionCommand))
      {
        setUnreadStatus();
      }
      else if ("Buendeln".equals(actionCommand))
      {
        buendeln();
      }
      else if ("MenMsgRes".equals(actionCommand))
      {
        // Resource messages need a resource node selected in the tree; an id of 0 or below sends
        // nothing.
        int id = ScopeChecker.getCurrentResource(getTree());
        if (id > 0)
        {
          new ResMsgInputBox(getStartClass(), resourcenDH.getDao(id)).init();
        }
      }
      else if ("ItilAdd".equals(actionCommand))
      {
        addSelectedTicketsToMaster();
      }
      else if ("ItilShowTicketLink".equals(actionCommand))
      {
        showItil();
      }
      else if ("CopyList".equals(actionCommand) || "CopyListSel".equals(actionCommand))
      {
        try
        {
          // The same buffer first receives the part written by getVisibleColumns and then one
          // entry per ticket, using only the visible columns in their current order.
          StringBuffer buf = new StringBuffer();
          ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(buf,
                                              (DefaultTableColumnModel)tabelle.getColumnModel());
          // CopyList takes every row in table order; CopyListSel takes listSelection, which
          // fetchSelectedOrders fills in ascending row order.
          if ("CopyList".equals(actionCommand))
          {
            for (int i = 0; i < ticketDataModel.getRowCount(); i++)
            {
              TicketProcessingModelImpl auf = ticketDataModel.getTicketAtRow(i);
              TableColumnDefinitionData.writeInBuffer(
                                              ticketDataModel.ticketDataToArray(auf), columns, buf);
            }
          }
          else
          {
            for (int i = 0; i < listSelection.size(); i++)
            {
              TicketProcessingModelImpl auf = listSelection.get(i);
              TableColumnDefinitionData.writeInBuffer(
                                              ticketDataModel.ticketDataToArray(auf), columns, buf);
            }
          }
          DataObjectSelection.setClipBoardText(buf.toString(), getStartClass());
        }
        catch (Exception ex)
        {
          HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
      }
      else if ("NeuAuftragLeer".equals(actionCommand))
      {
        try
        {
          // The popup offers this only with exactly one selected ticket. The new ticket gets the
          // owner, resource and priority of the selected one but an empty subject and text; an
          // unknown owner is passed as -1.
          TicketProcessingModelImpl auf = listSelection.get(0);
          UserModel ticketOwner = auf.getTicketOwner();
          int usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
          getStartClass().getMainTabPanel().neuerAuftrag(getName(), TicketBuilder.getTicketFromData(getStartClass(),
                                  usr, auf.getResource().getResourceId(), "", "", false, null, null,
                                  auf.getPriority().getPriorityId(), 0, 0), -1, -1);
        }
        catch (Exception ex)
        {
          HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
      }
      else if ("NeuAuftragDupli".equals(actionCommand))
      {
        try
        {
          // Duplicates the selected ticket. Subject, identifier, category path, priority,
          // classification and ITIL type are taken over, and the text and its HTML flag come from
          // the editor the preview currently shows. The source ticket id and the preview's reaId
          // are passed along; the popup enables this only when the preview displays text.
          TicketProcessingModelImpl auf = listSelection.get(0);
          UserModel ticketOwner = auf.getTicketOwner();
          int usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
          SimpleEditor edi = previewPane.getDisplayingEditor();
          int reaId = previewPane.getReaId();
          getStartClass().getMainTabPanel()
                              .neuerAuftrag(getName(),
                                             TicketBuilder.getTicketFromData(getStartClass(), usr, auf.getResource().getResourceId(),
                                                                             auf.getData().getSubject(), edi.getText(),
                                                                             edi.isHtml(), auf.getData().getIdentifier(),
                                                                             auf.getCategory() == null ? null :
                                                                                               auf.getCategory().getFullPath(),
                                                                             auf.getPriority().getPriorityId(),
                                                                             auf.getClassification().getClassificationId(),
                                                                             auf.getItilData().getItilType().getItilId()),
                                            auf.getTicketId(), reaId);
        }
        catch (Exception ex)
        {
          HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
      }
      else if ("TerminNeu".equals(actionCommand))
      {
        TicketProcessingModelImpl auf = listSelection.get(0);
        // Date dialog preset with the ticket's reminder time; OK passes the chosen Date to
        // setTerminVereinbarung.
        BasicValueDialog bvd = new BasicValueDialog(getStartClass().getFrame(),
                                                                null,
                                                                null,
                                                                "",
                                                                36);

        bvd.addCenterPanel(new SelectionPanel(new Kalender(auf.getData().getReminderTime(), 3, false), null),
                 null, this, evt.getSource());

        if (bvd.okOption())
        {
          setTerminVereinbarung((Date)bvd.getSelectionPanel().getSelection(), auf);
        }
      }
      else if ("TerminRaus".equals(actionCommand))
      {
        TicketProcessingModelImpl auf = listSelection.get(0);
        // A null date makes setTerminVereinbarung use the cancel action and clear the appointment
        // time.
        setTerminVereinbarung(null, auf);
      }
      else if ("SHOW_WORKFLOW".equals(actionCommand))
      {
        TicketProcessingModelImpl auf = listSelection.get(0);
        // First tries to select a tree node filtered by this workflow id. Only when no such node
        // exists does it run a search; for id 17, for example, the condition is tblAuftraege.WFID
        // = 17.
        Integer id = auf.getData().getWorkFlowId();
        if (!treeupdater.selectNode(new QueryParameter[] { new QueryParameter("WFID", new Integer[] { id }) }))
        {
          executeSearch("tblAuftraege.WFID = " + id);
        }
      }
      else if ("AuftraegeDesB".equals(actionCommand))
      {
        // Shows all tickets of the selected ticket's owner through a search; a ticket without
        // owner searches for user id -1.
        UserModel ticketOwner = listSelection.get(0).getTicketOwner();
        showOrdersOfUser(new int[] { ticketOwner == null ? -1 : ticketOwner.getUsrId() });
      }
      else if ("AnfragenZuKennung".equals(actionCommand))
      {
        // getSqlString escapes the identifier before it is placed between single quotes in the
        // LIKE condition.
        executeSearch("tblAuftraege.spezFeld LIKE '"
            + getStartClass().getUtilInstance().getSqlString(listSelection.get(0).getData().getIdentifier(), false) + '\'');
      }
      else if ("AnfragenZuOrt".equals(actionCommand))
      {
        UserModel ticketOwner = listSelection.get(0).getTicketOwner();
        // Searches tickets of users at the owner's customer location; without an owner the id -1
        // is used.
        executeSearch("tblUser.GebID = "
            + (ticketOwner == null ? -1 : ticketOwner.getCustomer().getCustomerId()));
      }
      else if (actionCommand.startsWith("QUICKTICKET_NEW"))
      {
        // The command suffix is the quick ticket id; QUICKTICKET_NEW12, for example, gives 12. The
        // user is picked first, and closing the picker without a choice does nothing.
        final String idStr = actionCommand.substring("QUICKTICKET_NEW".length());
        UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(getStartClass(),
                                                                              SwingUtilities.getWindowAncestor(this),
                                                                              getStartClass().getJsonRpcClient());
        userauswahl.showUsersDialog("SelectUser", "", getStartClass().canCreateNewUsers());
        UserModel user = userauswahl.getSelectedUser();
        if (user != null)
        {
          getStartClass().showQuickTicket(Integer.parseInt(idStr), user, null);
        }
      }
      else if (actionCommand.startsWith("QUICKTICKET_ANWENDEN"))
      {
        final String idStr = actionCommand.substring("QUICKTICKET_ANWENDEN".length());

        // Applies the quick ticket to the first selected ticket, but only after a background lock
        // check, because getTicketLockHolder must not run on the event dispatch thread.
        ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
        final TicketProcessingModelImpl chosenTicket = selection.get(0);
        // First, ensure that the ticket is not blocked

        DefaultAsyncWorker<String, Void> worker = new DefaultAsyncWorker<String, Void>(HelpDeskClient.getTranslation("QuickiAw"), false, "Auftragsliste", this)
        {

          @Override
          public String call() throws Exception
          {
              return getTicketLockHolder(chosenTicket);
          }

          @Override
          public void onSuccess(String t)
          {
              try
              {
                // A null holder means the server reported no lock, or the lookup failed and was
                // logged.
                final String holder = get();
                // Continue on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (holder != null)
                        {
                          showTicketAlreadyHeldMessage(holder);
                        }
                        else
                        {
                          getStartClass().showQuickTicket(Integer.parseInt(idStr), chosenTicket.getTicketOwner(),
                                                        AuftragsListe.this);
                        }
                    }
                });
              }
              catch (Exception e)
              {
                HelpDeskClient.stacktraceOut(e, "Auftragsliste", getStartClass());
              }
          }
        };

        // The worker runs through LockPane on the main frame; its result is handled in onSuccess.
        LockPane.call(getStartClass().getFrame(), worker);
      }
      else if ("Ausblenden".equals(actionCommand))
      {
        // configPreviewPanel runs only on an actual visibility change, so the saved divider
        // position is read when the preview appears and written when it hides, not on every
        // command.
        if (previewPane.isVisible())
        {
          configPreviewPanel(false);
        }
      }
      else if ("VorschauAuf".equals(actionCommand))
      {
        if (!previewPane.isVisible())
        {
          configPreviewPanel(true);
        }
        previewPane.showPanel("t");
      }
      else if ("VorschauRea".equals(actionCommand))
      {
        if (!previewPane.isVisible())
        {
          configPreviewPanel(true);
        }
        previewPane.showPanel("r");
      }
      else if ("VorschauAno".equals(actionCommand))
      {
        if (!previewPane.isVisible())
        {
          configPreviewPanel(true);
        }
        previewPane.showPanel("n");
      }
      else if ("jtapi".equals(actionCommand))
      {
        Bearbeitung.handleJtapiShowTicketRequest(getStartClass(), this, this);
      }
      else
      {
        // Unknown menu commands are only logged.
        HelpDeskClient.debugOut(this, "Unknown Menu Command: " + actionCommand, true);
      }
    }
    else if ("TABLE_ROW_ACTION".equals(actionCommand))
    {
      // Open the ticket of the row given as event id, after updating its read status
      final TicketProcessingModelImpl auf;
      // The event id carries the row index. The row is looked up in the table model when the table
      // is showing, otherwise in the workflow panel.
      if (tabelle.isShowing())
      {
        auf = ticketDataModel.getTicketAtRow(evt.getID());
      }
      else
      {
        auf = workFlowPanel.getTicketAtRow(evt.getID());
      }
      // Only when showWindow for the tab key 101_ plus bundle id returns false is the read status
      // updated, with showOrder run afterwards.
      if (!getStartClass().getMainTabPanel().showWindow("101_" + auf.getBundleId()))
      {
        FinalOperation todoAfter = new FinalOperation()
        {
          @Override
          public void everythingDone()
          {
            parent.showOrder(auf.getBundleId());
          }
        };
        new TicketReadStatusManager(this, getStartClass(), auf, todoAfter);
      }
    }
    else if ("TABLE_ROW_DELETE".equals(actionCommand))
    {
      //Delete Auftrag
      delete();
    }
    else if ("TABLE_ROW_COPY".equals(actionCommand)
          || "TABLE_ROW_PASTE".equals(actionCommand)
          || "TABLE_ROW_CUT".equals(actionCommand))
    {
      // nothing to do for these row commands
    }
    else if ("OffAnfr".equals(actionCommand))
    {
      executeOffene(false);
    }
    else if ("AnfSuchen".equals(actionCommand))
    {
      startSearch(false);
    }
    else if ("EXECUTE_SEARCH".equals(actionCommand))
    {
      // getWhere returns the text error for input it cannot translate. In that case the condition
      // becomes AufID = -1, the mask is dropped, and viewButtons[2] is clicked, which fires
      // AnfSuchen and opens a fresh search mask.
      settings.setSearchWhereCondition(suchmaske.getWhere());
      if ("error".equals(settings.getSearchWhereCondition()))
      {
        JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoDataInvalidSign"), HelpDeskClient
                .getTranslation("Selektion"), JOptionPane.ERROR_MESSAGE);
        getStartClass().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        settings.setSearchWhereCondition("AND tblAuftraege.AufID = -1");
        suchmaske = null;
        viewButtons[2].doClick();
      }
      else
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        settings.setTextSearchParameter(suchmaske.getSuchText());
        if (settings.getTextSearchParameter().length() > 0)
        {
          // The text search parameter is the session id, followed by a semicolon and the search
          // text when there is one; session 42 and text printer, for example, give 42;printer.
          settings.setTextSearchParameter(getStartClass().getSessionID().toString() + ';' + settings.getTextSearchParameter());
        }
        else
        {
          settings.setTextSearchParameter(getStartClass().getSessionID().toString());
        }
        // Tree structure 2 is the search view; showView loads it with the new condition.
        settings.setTreeStructure(2);
        settings.setExecutionType(0);
        showView(false);
        String searchStr = suchmaske.getSuchInputText();
        // Split after white space, but not if inside ""
        final Pattern pattern = Pattern.compile("\\w(?<=\"\\w)[^\"]+|[^\\s\"]+");

        Matcher matcher = pattern.matcher(searchStr);
        final ArrayList<String> list = new ArrayList<>();
        while (matcher.find())
        {
          String match = searchStr.substring(matcher.start(), matcher.end());
          if (!"AND".equals(match) && !"OR".equals(match))
          {
            list.add(match);
          }
        }
        // In the case of x highlighted Words, and now nothing to highlight, the
        // content of the preview must also be refreshed, this is possible
        // with noticeHighligthing()
        boolean undoHighligthing = highlightList != null && highlightList.length > 0;
        // highlightList holds the words for the preview and for getHighlightList. The preview is
        // told to redraw only when there are words now or there were words before.
        highlightList = list.toArray(new String[list.size()]);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if (highlightList.length > 0 || undoHighligthing)
        {
          previewPane.noticeHighLigthing();
        }
        // The mask is released; the next search creates a new one from the stored values.
        suchmaske = null;
      }
    }
    else if ("CANCEL_SEARCH".equals(actionCommand))
    {
      // Cancelling from another view reselects that view's toggle button. setSelected fires no
      // action, so nothing is reloaded; in the search view no button changes.
      if (settings.getTreeStructure() != 2)
      {
        viewButtons[settings.getTreeStructure()].requestFocus();
        viewButtons[settings.getTreeStructure()].setSelected(true);
      }
      // release the search mask
      suchmaske = null;
    }
    else if ("ErlAnfr".equals(actionCommand))
    {
      startErledigte(false);
    }
    else if ("Buendeln".equals(actionCommand))
    {
      buendeln();
    }
    else if ("undo".equals(actionCommand))
    {
      reaktivieren();
    }
    else if ("VorschauAus".equals(actionCommand))
    {
      configPreviewPanel(false);
    }
    else if ("154".equals(actionCommand))
    {
      // Workflows start only for exactly one selected ticket. The lock check runs in the worker;
      // back on the event dispatch thread the mandatory fields are checked next, and only a result
      // other than -1 opens the Anwenden dialog, preset with the owner's user id when there is an
      // owner.
      if (listSelection.size() == 1)
      {  // Workflow starten

        ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
        final TicketProcessingModelImpl chosenTicket = selection.get(0);
        // First, ensure that the ticket is not blocked

        DefaultAsyncWorker<String, Void> worker = new DefaultAsyncWorker<String, Void>(HelpDeskClient.getTranslation("WorkFlowAw") + " ...", false, "Auftragsliste", this)
        {

          @Override
          public String call() throws Exception
          {
              return getTicketLockHolder(chosenTicket);
          }

          @Override
          public void onSuccess(String t)
          {
              try
              {
                final String holder = get();
                // Continue on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (holder != null)
                        {
                          showTicketAlreadyHeldMessage(holder);
                        }
                        else
                        {
                          int changeFlag;
                          if ((changeFlag = ensureMandatoryFieldsSet(listSelection)) != -1)
                          {
                              Anwenden aw = new Anwenden(getStartClass(), AuftragsListe.this, listSelection.get(0)
                                                                                                                         .getTicketId());
                              UserModel ticketOwner = listSelection.get(0).getTicketOwner();
                              if (ticketOwner != null)
                              {
                                aw.setUsrID(ticketOwner.getUsrId());
                              }
                          }

                          // A result of 1 means missing mandatory values were just written, so a
                          // status writer with server execution flag -2 is sent for the ticket.
                          if (changeFlag == 1)
                          {
                            WriteBuendelStatus statusWriter = new WriteBuendelStatus(getStartClass(), listSelection.get(0), null, AuftragsListe.this, null);
                            statusWriter.setServerExecutionFlag(-2);
                            statusWriter.sendData();
                          }
                        }
                    }
                });
              }
              catch (Exception e)
              {
                HelpDeskClient.stacktraceOut(e, "Auftragsliste", getStartClass());
              }
          }
        };

        LockPane.call(getStartClass().getFrame(), worker);
      }
    }
    else if ("JTAPI".equals(actionCommand))
    {
      Bearbeitung.handleJtapiNewTicketRequest(getStartClass(), this);
    }
    else
    {
      // Commands from other sources that match no branch are only logged, together with their
      // source.
      HelpDeskClient.debugOut(this, "Unknown Command: " + actionCommand + " " + evt.getSource(), true);
    }
  }
    /**
     * Stays null unless the user has privilege 16384; resetDialog checks for null before touching
     * the ITIL controls.
     */
    private AbstractButton itilBtn = null;
    private AbstractButton buendelnBtn, entbuendelnBtn;
    private AbstractButton reaktivierenBtn, workflowBtn;
    private MenuButton quickTicketBtn;

    /**
     * itilAdd and itilShow exist only together with itilBtn. resetDialog enables copyListSelection
     * when tickets are selected.
     */
    private JMenuItem itilAdd, itilShow, copyListSelection;

    /**
     * Radio item of the current view; changeView uses its parent submenu to move the check icon.
     */
    private JRadioButtonMenuItem currentRBMI;
    /**
     * A single group for all view radio items. It is created in setInitialValues, and every
     * rebuilt view menu adds its items to it.
     */
    private ButtonGroup group;
    /**
     * Menu label of the configurable field view (type 8). getMenueDisplayName derives it, and
     * timeProcessGet refreshes it.
     */
    private String displayableFreiName;

    /** Selected orders */
    private ArrayList<TicketProcessingModelImpl> selectedOrders;

    /**
     * Request key used by the periodic exchange: timeProcessPut puts the resource member string
     * under DIALOG103, and timeProcessGet reads the version answer through requestData[0].
     */
    private Object requestData[] = { "DIALOG103", null };

  /* Positionsmarkierungen */
    private int[] positions = new int[4];
    /**
     * Resource ids: every cached resource when the user has read access for everything, otherwise
     * the list parsed from the UsrResIDs instance property.
     */
    private int[] validIDs;

    /** Caching of elements (navigation) */
    private CachedDataDisposer cache;

    /**
     * Plugin factory with CustomPanelAdder injected; it supplies tool popup actions, toolbar items
     * and column value providers.
     */
    private ClientComponentFactory factory;

    private ContextToolbarPanel toolPanel;

    /**
     * Holds the last typ passed to dialogActionImpl, which stores it as its final step. The thread
     * in showOrdersOfUser polls it every 100 ms, hence volatile.
     */
    private volatile int showType = 1;

  /**
   * Fragt beim Server nach, wer den Auftrag gerade bearbeitet
   * 
   * @param chosenTicket der Auftrag
   * @return der Bearbeiter oder null
   */
  @EdtForbidden
  protected String getTicketLockHolder( TicketProcessingModelImpl chosenTicket )
  {
    // Makes a remote call, so it is marked as forbidden on the event dispatch thread; the callers
    // run it inside workers.
    JsonRpcClient rpc = getStartClass().getJsonRpcClient();
    ServerDataAccess serverData = rpc.createRPCProxy( ServerDataAccess.class );
    String holder = null;
    try
    {
      holder = serverData.getTicketLockHolder( chosenTicket.getTicketId() );
    }
    catch( IOException ex )
    {
      // An IOException is logged and null is returned, which callers handle like a ticket nobody
      // holds.
      HelpDeskClient.stacktraceOut( ex, "AuftragsListe", getStartClass() );
    }
    return holder;
  }

  /**
   * Zeigt die Meldung, dass der Auftrag im Moment von einem anderen Benutzer bearbeitet wird
   * 
   * @param holder der Benutzer, der den Auftrag bearbeitet
   */
  @EdtRequired
  protected void showTicketAlreadyHeldMessage( String holder )
  {
    String thema = HelpDeskClient.getCombinedTranslation( "TicketOpen", holder );
    JOptionPane.showMessageDialog( this, thema, "Information", JOptionPane.INFORMATION_MESSAGE );
  }

  /**
   * Vereinbart einen Termin für den Auftrag oder storniert ihn, wenn kein Datum übergeben wird
   */
  private void setTerminVereinbarung( Date date,
                                      TicketProcessingModelImpl auf )
  {
    // Action 10 books an appointment and action -25 cancels one; the table popup enables its two
    // menu items with access checks on the same ids.
    ActionModel act = cache.getAction( date != null ? 10 : -25 );
    // Only the action and, for a booking, the appointment Timestamp are set; every other step
    // field is empty or default.
    ReaStep step = new ReaStep( getStartClass(),
                                this,
                                -1,
                                null,
                                null,
                                false,
                                false,
                                false,
                                act,
                                null,
                                date != null ? new Timestamp( date.getTime() ) : null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                0,
                                null );
    try
    {
      // Local model fields change only after addRealisierung returned. An exception leaves date
      // and status untouched and is reported to the user.
      getStartClass().getMainTabPanel()
                     .addRealisierung(this, auf.getBundleId().intValue(), false, false, step);
      auf.getData().setTerminTime( date );
      // A resulting status whose object key is -100 leaves the ticket's current status in place;
      // any other status is stored on the ticket. Either way, the server bundle status is set to
      // the status that is now in effect.
      StatusModel status = act.getResultingStatus();
      if (status.getObjectKey() == -100)
        status = auf.getStatus();
      else
        auf.setStatus( status );
      getStartClass().setBuendelStatus( auf.getTicketId(), status.getStatusId(), 0, 0 );
      // The repaint is queued so the table then shows the new date and status.
      SwingUtilities.invokeLater( this :: repaint );
    }
    catch( Exception e )
    {
      HelpDeskClient.stacktraceOut( e, "AuftragsListe", getStartClass() );
      JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( e ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
    }
  }

  // *************************** PUBLIC ****************************************+

  /**
   * Zeigt die Aufträge der Benutzer an
   * 
   * @param usrids ids der Benutzer
   */
  public void showOrdersOfUser( final int[] usrids )
  {
    // Before the dialog is initialised the search cannot run, so a background thread waits in 100
    // ms steps until showType becomes 0 and then runs the search on the event dispatch thread with
    // invokeAndWait.
    if( !isInitialized() )
    {
      getStartClass().startThread( new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            while( showType != 0 )
            {
              Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(new Runnable()
            {
              @Override
              public void run()
              {
                executeSearch("tblUser.UsrID " +
                              UtilFunctions.getKommaSeperatedSQLString( usrids, true ) );
              }
            });
          }
          catch( Exception ex )
          {
            ex.printStackTrace();
          }
        }
      } );
    }
    else
      executeSearch( "tblUser.UsrID " +
                     UtilFunctions.getKommaSeperatedSQLString( usrids, true ) );
  }

  /**
   * Checks if a ticket is part of the ticket selection/grouping shown in the table
   * in the current OrderOverviewDialogCoordinator state.
   * 
   * @param ticketValues the ticket to check
   * @return if the ticket should be visible in the overview table, according to the current
   *         view filters and scope(s)
   */
  public boolean isInListScope(TicketValues ticketValues) {
    return ScopeChecker.isInListScope(ticketValues, settings);
  }

  /**
   * Liefert die Listenposition des Auftrags, die Anzahl der Aufträge in der Liste sowie die
   * Positionen der benachbarten Aufträge, die nicht in einem Tab geöffnet sind
   * 
   * @param aufid ID des Auftrages
   * @return Position, Anzahl, vorherige und nächste Position (jeweils -1, wenn nicht vorhanden)
   */
  protected int[] getXofN( int aufid )
  {
    // Reuses the positions array, so each call overwrites the result an earlier caller got.
    // Example: rows with ids 10, 11 and 12, where 11 is open in a tab, and aufid 12 give position
    // 2, count 3, previous 0 (row 1 is skipped) and next -1.
    positions[0] = findPosition( aufid );

    // Anzahl Aufträge in der Liste
    positions[1] = ticketDataModel.getRowCount();

    positions[3]=positions[2]=-1;
    // Auftrag in der Liste vorhanden
    if( positions[0] != -1 )
    {
      // Richtung Anfang der Liste nach dem vorherigen Element suchen, das nicht in einem Tab
      // geöffnet ist
      positions[2] = getNextPosition( -1, positions[0], false, true );
      // Richtung Ende der Liste nach dem nächsten Element suchen, das nicht in einem Tab
      // geöffnet ist
      positions[3] = getNextPosition( -1, positions[0], true, true );
    }
    return positions;
  }

  /**
   * Sucht die Position des Auftrags in der Tabelle
   * 
   * @param aufid id des Auftrages
   * @return Position in der Tabelle oder -1, wenn der Auftrag nicht enthalten ist
   */
  private int findPosition( int aufid )
  {
    // Linear scan over the model rows in display order; the first match wins.
    for( int i = 0; i < ticketDataModel.getRowCount(); i++ )
    {
      if( ticketDataModel.getTicketAtRow( i ).getTicketId().intValue() == aufid )
        return i;
    }
    return -1;
  }

  /**
   * Liefert den nächsten Auftrag, der nicht bereits in einem Tab geöffnet ist.
   * Dabei kann entweder die aktuelle Position (pos != -1) oder die Auftragsnummer (pos == -1)
   * vorgegeben werden.
   * 
   * @param aufid id des Auftrag
   * @param pos Position in der Tabelle
   * @param directionUp Richtung, die durchsucht wird
   * @param postionSearch Soll die Position oder Auftragsnummer geliefert werden?
   * @return -1, wenn bis zum Ende der Liste kein nicht geöffneter Auftrag gefunden wird
   */
  private int getNextPosition( int aufid,
                               int pos,
                               boolean directionUp,
                               boolean postionSearch )
  {
    // Starts at pos, or at the row of aufid when pos is -1, and steps one row at a time, skipping
    // tickets open in a 101_ tab. Stepping past either end returns -1. With postionSearch the row
    // index is returned, otherwise the ticket id.
    int i = pos != -1 ? pos : findPosition( aufid );
    TicketProcessingModelImpl auf;
    do
    {
      if( directionUp )
        i++;
      else
        i--;
      // Anfang oder Ende der Liste erreicht
      if( i < 0 || i >= ticketDataModel.getRowCount() )
        return -1;
      auf = ticketDataModel.getTicketAtRow( i );
    } while( getStartClass().getMainTabPanel().existsKey( "101_" + auf.getTicketId().intValue() ) );
    if( postionSearch )
      return i;
    else
      return auf.getTicketId().intValue();
  }

  /**
   * Selektiert den nächsten Auftrag in der gewünschten Richtung, der nicht in einem Tab
   * geöffnet ist, und öffnet ihn
   * 
   * @param aufid id des Auftrages, von dem aus gesucht wird
   * @param directionUp Richtung
   * @param extremPosition Suche am Anfang bzw. Ende der Liste beginnen
   * @param todoAfter Operation, die anschließend ausgeführt werden soll
   */
  public void move( int aufid,
                    boolean directionUp,
                    boolean extremPosition,
                    FinalOperation todoAfter )
  {
    TicketProcessingModelImpl auf = null;
    int position = -1;
    // With extremPosition the search starts on the first or last row itself; otherwise it starts
    // next to the row of aufid. When aufid is not in the list, findPosition gives -1, so moving up
    // then starts at row 0.
    if( extremPosition )
    {
      if( directionUp )
        position = 0;
      else
        position = ticketDataModel.getRowCount() - 1;
    }
    else
    {
      position = findPosition( aufid );
      if( directionUp )
        position++;
      else
        position--;
    }
    // Anfang oder Ende der Liste erreicht
    while( position >= 0 && position < ticketDataModel.getRowCount() )
    {
      auf = ticketDataModel.getTicketAtRow( position );
      if( !getStartClass().getMainTabPanel().existsKey( "101_" + auf.getTicketId().intValue() ) )
      {
        tabelleSelMod.setSelectionInterval( position, position );
        listSelection.clear();
        listSelection.add( auf );
        // starte Aktion
        TicketProcessingModelImpl ticket = auf;
        new TicketReadStatusManager( this, getStartClass(), ticket, todoAfter );
        return;
      }
      if( directionUp )
        position++;
      else
        position--;
    }
  }

  /**
   * Selektiert einen Auftrag, wenn möglich
   * 
   * @param id Auftragsnummer
   */
  public void tryToSelectOrder( int id )
  {
    int position = findPosition( id );
    if( position > -1 )
      tabelleSelMod.setSelectionInterval( position, position );
  }

  // ********************************** PRIVATE **********************************************
  private void executeSearch( String sql )
  {
    // Every search along this path is restricted to status above 99. For example, sql
    // tblAuftraege.WFID = 17 gives AND tblBuendel.Status > 99 AND tblAuftraege.WFID = 17 followed
    // by a space. The text search parameter is just the session id.
    settings.setSearchWhereCondition( "AND tblBuendel.Status > 99 AND " + sql + " " );
    settings.setTextSearchParameter( getStartClass().getSessionID().toString() );
    // setSelected marks the search button without firing it, so the search mask does not open.
    viewButtons[2].setSelected( true );
    settings.setTreeStructure( 2 );
    settings.setExecutionType( 0 );
    showView( false );
  }

  /**
   * Ruft die Aktion um die gewählten Aufträge zu reaktivieren
   */
  private void reaktivieren()
  {
    // Works on a copy from getSelectedTickets, so the removals below do not touch the current
    // selection.
    ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
    ArrayList<TicketProcessingModelImpl> cancelList = null;
    if( aufs == null )
      return;
    int count = aufs.size();
    // Walks backwards so that remove(i) does not shift entries still to be checked. Only status
    // 300 to 359 and 365 or above stays eligible, so 362, for example, is dropped. Eligible
    // tickets without a resource (id 0) move to cancelList.
    for( int i = count - 1; i >= 0; i-- )
    {
      int status = aufs.get( i ).getStatus().getStatusId();
      if( status >= 300 && ( status <= 359 || status >= 365 ) )
      {
        // Prüfe ob Aufträge keine Ressource haben
        if( aufs.get( i ).getResource().getResourceId() == 0 )
        {
          if( cancelList == null )
            cancelList = new ArrayList<>();
          cancelList.add( aufs.remove( i ) );
        }
      }
      else
        aufs.remove( i );
    }
    // Number of tickets that keep their resource. Tickets given a resource below are appended
    // after them, which the worker uses to tell the two groups apart.
    int ressourceZahl = aufs.size();
    if( cancelList != null )
    {
      String thema = ' ' + HelpDeskClient.getTranslation( "EskaTitNoRes" );

      BasicValueDialog bvd = new BasicValueDialog( getStartClass().getFrame(),
                                                   null,
                                                   null,
                                                   thema,
                                                   36 );
      // Asks for a resource once per ticket, reusing one dialog: the first pass adds the selection
      // panel, and later passes show the dialog again. On OK with a selection, the new resource is
      // stored on the server and in the local model and the ticket joins the list; tickets the
      // user cancels are left out.
      for( int n = cancelList.size() - 1; n >= 0; n-- )
      {
        try
        {
          bvd.resetDialogTitle( "#" + cancelList.get( n ).getTicketId() + thema );
          if( bvd.getSelectionPanel() == null )
          {
            bvd.addCenterPanel( new SelectionPanel( getStartClass().getResourceRootNode(), false, null, 0 ),
                                null,
                                this,
                                null );
          }
          else
            bvd.showDialog();
          if( bvd.okOption() )
          {
            DataObject selection = (DataObject)bvd.getSelectionPanel().getSelection();
            if( selection != null )
            {
              getStartClass().setNewRessource( cancelList.get( n ).getTicketId(),
                                               selection.key );

              cancelList.get( n ).setResource( (ResourceModel)cache.getResource( selection.key ) );
              // Liste einfügen
              aufs.add( cancelList.get( n ) );
            }
          }
        }
        catch( Exception er )
        {
          HelpDeskClient.stacktraceOut( er, "AuftragsListe", getStartClass() );
        }
      }
      bvd.destroy();
    }
    if( aufs.size() > 0 )
    {
      String ids = getOrdersString( aufs, true );
      // More than four tickets use the message with their count, fewer list the formatted ids;
      // five tickets, for example, show 5.
      String message = aufs.size() > 4 ? HelpDeskClient.getCombinedTranslation( "msgReaktivierenAuftraeg",
                                                                                String.valueOf( aufs.size() ) )
                                       : HelpDeskClient.getCombinedTranslation( "msgReaktivierenAuftrag",
                                                                                ids );

      // Action -2 is the same one resetDialog checks to enable the reactivate button.
      final ActionModel reactAction = cache.getAction( -2 );
      Vector<ActionModel> actions = new Vector<>();
      actions.add(reactAction);
      FinishOrders fo = new FinishOrders( getStartClass(),
                                          this,
                                          false,
                                          "Reativieren",
                                          actions,
                                          null,
                                          "101",
                                          message );
      // The user confirms in FinishOrders, which supplies the text, HTML flag and minutes for the
      // steps.
      fo.setVisible( true );
      if( fo.okOption() )
      {
        final SimpleEditor editor = fo.getEditor();
        final int minutes = fo.getMinutes();
        final JsonRpcClient rpc = getStartClass().getJsonRpcClient();
        final Processing dataWriter = rpc.createRPCProxy( Processing.class );
        final ArrayList<TicketProcessingModelImpl> toReactivate = aufs;

        LockPane.callInPool( this, new DefaultAsyncWorker<ArrayList<TicketProcessingModelImpl>, ArrayList<TicketProcessingModelImpl>>(
            HelpDeskClient.getTranslation( "undo" ) + " ...",
            false,
            this )
        {
          @Override
          public ArrayList<TicketProcessingModelImpl> call() throws Exception
          {
            Timestamp bis = new Timestamp( System.currentTimeMillis() );
            Timestamp von;
            // With minutes set, the step spans that time back from now; 15 minutes, for example,
            // start 900000 ms earlier. Without minutes, von and bis are the same instant. The
            // resource key serves as billing id only when minutes were booked.
            if(minutes > 0)
              von = new Timestamp(System.currentTimeMillis()-minutes*60000L);
            else
              von = bis;
            for(int i = toReactivate.size()-1; i>=0; i-- )
            {
              TicketProcessingModelImpl ticket = toReactivate.get( i );
              int billingid = minutes > 0? ticket.getResource().getKey():0;
              ReaStep step = new ReaStep( getStartClass(),
                                          null,
                                          -1,
                                          HelpDeskClient.getCombinedTranslation("UndoRequest",
                                                                                ticket.getStatus()
                                                                                      .getName()),
                                          editor.getText(),
                                          editor.isHtml(),
                                          false,
                                          false,
                                          reactAction,
                                          null,
                                          von,
                                          bis,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          billingid,
                                          null);
              int bunId = ticket.getTicketId();
              ReaStepData stepData = UtilFunctions.convert( bunId,
                                                            bunId,
                                                            null,
                                                            step,
                                                            getStartClass().getSessionOwner() );
              // Aufträge mit neu zugewiesener Ressource stehen am Ende der Liste
              int resid = i < ressourceZahl ? -1 : ticket.getResource().getResourceId();
              boolean deadlineSet = ticket.getData().getDeadline() != null;
              // resid -1 keeps the server's resource; tickets at positions from ressourceZahl on
              // send the resource just chosen. The deadline flag tells the call whether the ticket
              // has a deadline. Entries whose result[0] is 0 are dropped from the returned list,
              // so finishreactivation leaves them in the view.
              int[] result = dataWriter.reactivateTicket( stepData,
                                                          resid,
                                                          100,
                                                          deadlineSet,
                                                          getStartClass().getSessionID() );
              if( result[0] == 0 )
                toReactivate.remove(i);
            }
            return toReactivate;
          }

          @Override
          public void onSuccess( ArrayList<TicketProcessingModelImpl> steps )
          {
            finishreactivation( steps.toArray( new TicketProcessingModelImpl[0] ) );
          }

          @Override
          public void onFailure( Throwable caught )
          {
            HelpDeskClient.stacktraceOut( caught, "AuftragsListe", getStartClass() );
          }
        } );
      }
    }
  }

  /**
   * Wird aufgerufen, wenn reaktivierte Aufträge aus der Liste entfernt werden können
   * 
   * @param ticketsToReactivate Aufträge, die aus der Liste entfernt werden
   */
  @Override
  public void finishreactivation(final TicketProcessingModelImpl[] ticketsToReactivate)
  {
    // In the done view (structure 1) reactivated tickets leave the list at once; other views
    // reload instead.
    if( settings.getTreeStructure() == 1 )
    {
      for(TicketProcessingModelImpl element : ticketsToReactivate)
      {
        ticketDataModel.removeTicket( element );
      }
    }
    else
    {
      // Outside tree structure 1 the list is reloaded instead of edited in place. Without a
      // visible table, the workflow of the first ticket is loaded, if there is one.
      if(settings.isTableShowing())
        prepareLoadList();
      else if( ticketsToReactivate.length > 0 )
        loadWorkflowDaten( ticketsToReactivate[ 0 ].getData().getWorkFlowId() );
    }
    refreshTree();
  }

  /**
   * Löst die Bündelaktion aus. <br>
   * Der zuerst selektierte Auftrag wird zum Master.
   */
  private void buendeln()
  {
    // The master is the row getFirstSelectedRow reports. Its index is stored in the table
    // formatting information for the highlight and reset to -1 on every way out of this method.
    int masterRow = tabelle.getFirstSelectedRow();
    if( masterRow > -1 )
    {
      settings.getTableFormattingInfos().setBundleMasterRow( masterRow );
      TicketProcessingModelImpl master = ticketDataModel.getTicketAtRow( masterRow );
      ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
      int posMaster = aufs.indexOf( master );
      String theMessage, buendelMsg;

      // Bundling needs the master inside the selection and at least one other ticket.
      if( posMaster > -1 && aufs.size() > 1 )
      {
        boolean priorityConflict = false;
        tabelle.repaint(); // Markierung erneuern wg. AlertDialogs
        
        NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
        for( int i = 0; i < aufs.size(); i++ )
        {
          // Every ticket, the master included, is checked. A priority id above the master's only
          // adds a warning to the confirmation; a ticket open in a tab of this client, open in
          // another client, or a second ITIL master type aborts with a message.
          TicketProcessingModelImpl auftrag = aufs.get( i );
          // bündeln mit höhere Prio?
          if( auftrag.getPriority().getPriorityId() > master.getPriority().getPriorityId() )
          {
            priorityConflict = true;
          }
          
          // check if the ticket is held by the current user
          String orderKey = "101_" + auftrag.getTicketId();
          if(getStartClass().getMainTabPanel().existsKey( orderKey ))
          {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation( "BuendelnOpenClose",
                                               formatter.format(auftrag.getTicketId() )), "Information",
                                               JOptionPane.INFORMATION_MESSAGE);
            settings.getTableFormattingInfos().setBundleMasterRow( -1 );
            return;
          }
          
          // check if the ticket is currently held by another client
          String serverAnswer = getStartClass().checkTicketOpen( auftrag.getTicketId() );
          // checkTicketOpen returns null when no other client has the ticket open; otherwise its
          // answer is shown in the message.
          if( serverAnswer != null )
          {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getCombinedTranslation( "BearbeitenImposible",
                                                                                  formatter.format( auftrag.getTicketId() ),
                                                                                  serverAnswer ),
                                           "Information",
                                           JOptionPane.INFORMATION_MESSAGE );
            settings.getTableFormattingInfos().setBundleMasterRow( -1 );
            return;
          }
          ItilModel itilType = auftrag.getItilData().getItilType();
          System.out.println(itilType.getName() + " "+ itilType.isMasterType());
          // Only the master may have an ITIL master type.
          if(i != posMaster && itilType.isMasterType())
          {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("BuendelnMsgITIL",formatter.format(auftrag.getTicketId())), "Information", JOptionPane.INFORMATION_MESSAGE);
            settings.getTableFormattingInfos().setBundleMasterRow( -1 );
            return;
          }
        }
        // From here on, aufs holds only the tickets that get bundled into the master.
        aufs.remove( posMaster );
        String orderStr;
        if( aufs.size() == 1 )
        {
          Integer ticketID = aufs.get( 0 ).getTicketId();
          orderStr = formatter.format( ticketID );
          buendelMsg = "BuendelnMsg";
        }
        else
        {
          orderStr = getOrdersString( aufs, true );
          buendelMsg = "BuendelnMsgM";
        }
        // splitString breaks long id lists after a comma roughly every 130 characters.
        theMessage = splitString( HelpDeskClient.getCombinedTranslation( buendelMsg,
                                                                         orderStr,
                                                                         formatter.format( master.getTicketId() ) ),
                                  "\n" );
        if( priorityConflict )
        {
          theMessage += HelpDeskClient.getCombinedTranslation( "BuendelnMsgPrio", formatter.format( master.getTicketId() ) );
        }
        if( JOptionPane.showConfirmDialog( this,
                                           theMessage,
                                           HelpDeskClient.getTranslation( "Buendeln" ),
                                           JOptionPane.YES_NO_OPTION,
                                           priorityConflict ? JOptionPane.WARNING_MESSAGE
                                                            : JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION )
        {
          // Unformatted ids for the server call, such as 1005, 1010. The attachments flag is true
          // when the master or any sub ticket has attachments.
          String subTickets = getOrdersString( aufs, false );
          boolean needsAttachmentsFlag = false;
          for( TicketProcessingModelImpl auf:aufs )
          {
            if(auf.getData().getAttachments())
              needsAttachmentsFlag = true;
          }
          final boolean attFlag = master.getData().getAttachments() || needsAttachmentsFlag;
          
          // Bündelt die Aufträge im Hintergrund
          LockPane.callInPool( this, new AsyncWorker<Void, Void>()
          {
            @Override
            public Void call() throws Exception
            {
              BundleTickets bundler = getStartClass().getJsonRpcClient().createRPCProxy( BundleTickets.class );
              bundler.executeBundlingTickets( master.getTicketId(), subTickets, attFlag, getStartClass().getSessionID() );
              return null;
            }

            @Override
            public void onFailure( Throwable ex )
            {
              HelpDeskClient.stacktraceOut( ex, "Bündeln", getStartClass() );
              JOptionPane.showMessageDialog( AuftragsListe.this,
                                             UtilFunctions.getMessageFromError( ex ),
                                             HelpDeskClient.getTranslation( "Fehler" ),
                                             JOptionPane.ERROR_MESSAGE );
            }
            
            @Override
            public void onSuccess( Void result )
            {
              // On success the sub tickets leave the table and any tabs showing them are
              // force-closed; the master is marked as having sub orders and is selected.
              for( int i = 0; i < aufs.size(); i++ )
              {
                // Liste sofort updaten
                ticketDataModel.removeTicket(aufs.get(i)); 
                getStartClass().getMainTabPanel().forceClose( "101_" + aufs.get( i ).getTicketId().intValue() );
              }
              master.getData().setSubOrders( Boolean.TRUE );
              // Selektiere Master
              ticketDataModel.selectRow( master );
            }
          } );
        }
      }
      // Clears the master highlight and repaints, whether or not the user confirmed the bundling.
      settings.getTableFormattingInfos().setBundleMasterRow( -1 );
      tabelle.repaint();
    }
  }

    /**
     * Extra table columns from plugins, loaded in preLoadingOperations and used to build the
     * column model and the table model.
     */
    private ArrayList<AdditionalTicketTableColumn> pluginColumns;



    /**
     * dbColumn is a table and column pair, and the pair decides which rule applies. Resource,
     * classification and target time must be non-zero; category must be non-null; identifier and
     * bundle fields must be non-empty; ITIL type and priority must differ from the system defaults
     * opt_ItiID and opt_PriID. A pair with no rule returns false and so always counts as missing.
     */
    private boolean hasValidValue(TicketProcessingModelImpl auf, String[] dbColumn){
        if("tblAuftraege".equals(dbColumn[0])){
            if(TBLAUF_RES[1].equals(dbColumn[1])){
                return auf.getResource().getResourceId() != 0;

            } else if(TBLAUF_KATEG[1].equals(dbColumn[1])){
                return auf.getCategory() != null ;

            } else if(TBLAUF_ITI[1].equals(dbColumn[1])){
                return auf.getItilData().getItilType().getItilId() != getStartClass().getSystemPropertyInt("opt_ItiID",0);

            } else if(TBLAUF_KLA[1].equals(dbColumn[1])){
                return auf.getClassification().getClassificationId() != 0;

            }else if (TBLAUF_SPEZ[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getIdentifier());

            }else if (TBLAUF_PRIO[1].equals(dbColumn[1])){
                return auf.getPriority().getPriorityId() != getStartClass().getSystemPropertyInt("opt_PriID",0);
            }

        } else if ("tblBuendel".equals(dbColumn[0])){
            if(TBLBUN_BUN1[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField1());

            } else if(TBLBUN_BUN2[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField2());

            } else if(TBLBUN_BUN3[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField3());

            } else if(TBLBUN_BUN4[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField4());

            } else if(TBLBUN_ZEIT[1].equals(dbColumn[1])){
                Number num = auf.getData().getTargetTime();
                return num != null && num.intValue() != 0;
            }
        }
        return false;

    }


    private void setDefaults(boolean forced) {
        // The toolbar option gets a default string only when none is stored.
        if(getStartClass().getUserOption("etool") == null){
            getStartClass().setUserOption("etool", "btdtetgfitktlf");
        }

        // The default column layout is written when none is stored or when the column reset action
        // forces it; forcing also rebuilds the column model and shows the preview.
        if(forced || getStartClass().getUserOption("EListS") == null){
            getStartClass().setUserOption("EListS","0;t;22;1;t;22;3;t;22;2;f;22;13;t;48;5;t;265;4;t;118;6;t;93;12;t;91;8;t;89;7;t;100;36;t;22;37;t;65;38;t;30;9;f;50;10;f;50;11;f;89;14;f;50;15;f;50;16;f;50;17;f;50;18;f;50;19;f;50;20;f;50;21;f;50;22;f;50;23;f;50;24;f;50;25;f;50;26;f;50;27;f;50;28;f;50;29;f;50;30;f;50;31;f;50;32;f;50;33;f;22;34;f;22;35;f;50;39;f;50;40;f;40;41;f;40;42;f;50;43;f;22;44;f;50");
            if(forced){
                tabelle.setColumnModel(OrderDataTableColumnModel.getOrderTableColumnModel(getStartClass(), this, settings.getTableFormattingInfos(), pluginColumns));
                configPreviewPanel(true);
            }
        }

    }


    // DEADLINE/ESKALATION anzeige-Loader
    //	##########################################################################

    private void prepareEskalationAndDeadlineDisplay(){
        // Timeline data is loaded only while the ticket table is the visible card.
        if(settings.isTableShowing()){
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
        }
    }




    /**
     * Eight submenus for the primary level types 1, 2, 5, 4, 3, 6, 7 and 8, in that order; through
     * addMenue and addSubMenus each one gets the other seven as second level.
     */
    private void addViewMenu(JPopupMenu pm){
        addMenue(HelpDeskClient.getTranslation("207"),1,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx14"),2,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx1"),5,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx15"),4,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx25"),3,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx16"),6,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx29"),7,pm);
        addMenue(displayableFreiName,8,pm);
    }

    private void addMenue(String caption, int selectionComperator,JPopupMenu pm){
        // The submenu that matches the current primary level type gets the check icon.
        int val = settings.getPrimaryLevelTyp();
        JMenu men = new JMenu(caption);

        if(val ==selectionComperator) {
            men.setIcon(checked);
        }
        addSubMenus(selectionComperator,men);
        pm.add(men);


    }

    private void addMenItem(int primtTyp, int viewTyp, String text, JMenu subMen){

        // The view code combines both levels; primary 2 with second level 5, for example, gives 25
        // and the command TreeSelectionValue_25. The item is preselected when its code equals the
        // display type, and is then remembered as currentRBMI.
        int value = primtTyp *10+viewTyp;
        JRadioButtonMenuItem rbmi = HelpDeskClient.getRadioMenuItem(
                group , text,
                "TreeSelectionValue_" +
                        String.valueOf(value),
                value == settings.getDisplayType(), this);
        if(rbmi.isSelected()){
            currentRBMI =rbmi;
        }
        subMen.add(rbmi);

    }

    private void addSubMenus(int selectionComperator, JMenu subMen){
        // A type never appears as its own second level.
        if(selectionComperator !=1){
            addMenItem(selectionComperator,1,HelpDeskClient.getTranslation("207"),subMen);
        }
        if(selectionComperator !=2){
            addMenItem(selectionComperator,2,getStartClass().getInstanceProperty("xSetx14"),subMen);
        }
        if(selectionComperator !=5){
            addMenItem(selectionComperator,5,getStartClass().getInstanceProperty("xSetx1"),subMen);
        }
        if(selectionComperator !=4){
            addMenItem(selectionComperator,4,getStartClass().getInstanceProperty("xSetx15"),subMen);
        }
        if(selectionComperator !=3){
            addMenItem(selectionComperator,3,getStartClass().getInstanceProperty("xSetx25"),subMen);
        }
        if(selectionComperator !=6){
            addMenItem(selectionComperator,6,getStartClass().getInstanceProperty("xSetx16"),subMen);
        }
        if(selectionComperator !=7){
            addMenItem(selectionComperator,7,getStartClass().getInstanceProperty("xSetx29"),subMen);
        }
        if(selectionComperator !=8){
            addMenItem(selectionComperator,8,displayableFreiName,subMen);

        }

    }

    /**
     * Callers pass the field name in lower case, so the suffixes match regardless of the stored
     * case; tblBuendel.BunFeld1, for example, becomes tblbuendel.bunfeld1 and gets the label from
     * instance property xSetx17. Unknown fields get the Auswahl translation.
     */
    private String getMenueDisplayName(String dbfeld){

        if (dbfeld.endsWith("bunfeld1")){
            return getStartClass().getInstanceProperty("xSetx17");
        }
        if (dbfeld.endsWith("bunfeld2")){
            return getStartClass().getInstanceProperty("xSetx18");
        }
        if (dbfeld.endsWith("bunfeld3")){
            return getStartClass().getInstanceProperty("xSetx19");
        }
        if (dbfeld.endsWith("bunfeld4")){
            return getStartClass().getInstanceProperty("xSetx20");
        }
        if (dbfeld.endsWith(".frei1")){
            return getStartClass().getInstanceProperty("xSetx2");
        }
        if (dbfeld.endsWith(".frei2")){
            return getStartClass().getInstanceProperty("xSetx3");
        }
        if (dbfeld.endsWith(".frei3")){
            return getStartClass().getInstanceProperty("xSetx4");
        }
        if (dbfeld.endsWith(".frei4")){
            return getStartClass().getInstanceProperty("xSetx5");
        }
        if (dbfeld.endsWith(".frei5")){
            return getStartClass().getInstanceProperty("xSetx6");
        }
        if (dbfeld.endsWith(".spezfeld")){
            return getStartClass().getInstanceProperty("xSetx13");
        }
        if (dbfeld.endsWith(".kostenstelle")){
            return getStartClass().getInstanceProperty("xSetx46");
        }
        if (dbfeld.endsWith(".abteilung")){
            return getStartClass().getInstanceProperty("xSetx45");
        }
        if (dbfeld.endsWith(".bearbeiter")){
            return HelpDeskClient.getTranslation("Men7");
        }
        return HelpDeskClient.getTranslation("Auswahl");

    }
    
    /**
     * Converts the stored option into the two-digit view code that addMenItem uses. null gives 15;
     * values from 10 up are kept; the single digits 0 to 4 map to 15, 51, 14, 12 and 21; 5 to 9
     * pass unchanged. For example, 3 gives 12 and 25 stays 25. Text that is not a number throws
     * NumberFormatException.
     */
    public static int getViewOption(String prop){
        int sv = 15;
        if (prop != null) {
            sv = Integer.parseInt(prop);
            if (sv < 10) {
                switch (sv) {
                case 0:
                    sv = 15;
                    break;
                case 1:
                    sv = 51;
                    break;
                case 2:
                    sv = 14;
                    break;
                case 3:
                    sv = 12;
                    break;
                case 4:
                    sv = 21;
                    break;
                }
            }
        }
        return sv;
          
    }

    public void changeView(JRadioButtonMenuItem newSelection){

        // Each radio item sits in the popup of a submenu, and the invoker of that popup is the
        // submenu that carries the check icon.
        JMenu newMen = (JMenu) ((JPopupMenu) newSelection.getParent()).getInvoker();
        JMenu oldMen  = (JMenu) ((JPopupMenu) currentRBMI.getParent()).getInvoker();
        if (newMen != oldMen){
            newMen.setIcon(checked);
            oldMen.setIcon(null);
        }

        // Parses the code after the prefix. If it equals the current code, the method returns
        // without a reload; otherwise the code is stored in settings and in the ETreeSel option,
        // and the view is reloaded.
        int newOption = Integer.parseInt(newSelection.getActionCommand().substring("TreeSelectionValue_".length()));
        if(newOption == settings.getDisplayType()){
            return;
        }
        settings.setDisplayType(newOption);

        getStartClass().setUserOption ("ETreeSel", String.valueOf(newOption));
        showView(false);

        currentRBMI=newSelection;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
        nodeToSelect = (OrderTreeNode) node.getUserObject();
        // A deselection (no new lead path) does nothing, and the coordinator can consume the event
        // for this node, which also suppresses the load. Workflow nodes load the workflow panel
        // and disable bundling; other nodes reload the table and start the timeline loader.
        if(e.getNewLeadSelectionPath()!=null && !settings.consumeEvent(nodeToSelect)){

            if(nodeToSelect.isWorkflowNode()){
                loadWorkflowDaten(nodeToSelect.getKeyValue());
                buendelnBtn.setEnabled(false);
            } else {
                prepareLoadList();
                new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
            }
            return;
        }
    }






    private void configPreviewPanel(boolean visible) {

        // Showing restores the divider from the ERechtsSplit percentage, default 60, which places
        // it at 0.6 of the height.
        if (visible) {
            verticalSplit.setDividerSize(5);
            currentVertical = getStartClass().getUserProfilInt("ERechtsSplit", 60);
            double doubl = currentVertical/100.0;
            verticalSplit.setDividerLocation(doubl);
        } else {
            int vp;
            // Hiding first saves the divider as a percentage when the pane is taller than 100
            // pixels; a divider at 395 with height 500, for example, gives (400*100)/500 = 80, and
            // EPView is stored as f. Divider size 0 then hides the bar.
            if(verticalSplit.getDividerLocation()>0){
                int height = verticalSplit.getHeight();
                if(height>100){
                    int zwischen = ((verticalSplit.getDividerLocation() + 5)*100);
                    vp = zwischen/height;
                    getStartClass().setUserOption("ERechtsSplit", String.valueOf(vp));
                    getStartClass().setUserOption("EPView","f");
                }
            }
            verticalSplit.setDividerSize(0);
        }
        previewPane.setVisible(visible);
        // The preview shows the single selected ticket, or nothing when zero or several are
        // selected.
        previewPane.setCall(listSelection.size()==1?listSelection.get(0):null, false);

    }






    private void checkNameChanges(){
        // Renames nodes in the existing tree model instead of reloading it; used when cached names
        // changed.
        DefaultTreeModel model = (DefaultTreeModel)getTree().getModel();
        OrderTreeBuilder.renameNodes(model, (DefaultMutableTreeNode)model.getRoot());
    }







    //  Implementation DialogStateExecuter
    //  #################################################################################
    // Ausführen beim Senden







    @Override
    public void timeProcessPut(Properties list) {
        try {
            // ALG_EINSTELLUNGEN is read as a bit mask. Each bit matters only when the primary or
            // secondary tree level uses the matching type: 64 for 1, 32 for 2, 16 for 3, 2 for 5
            // and 4096 for 6. For example, 96 with primary type 2 renames the nodes. Errors here
            // are printed and ignored.
            Object changesValue = list.get("ALG_EINSTELLUNGEN");
            if (changesValue!= null){
                int val = Integer.parseInt(changesValue.toString());
                boolean significantChanges = (val & 64) != 0 && (settings.getPrimaryLevelTyp()==1 || settings.getSecondaryLevelTyp()==1);
                significantChanges = significantChanges || (val & 32) != 0 && (settings.getPrimaryLevelTyp()==2 || settings.getSecondaryLevelTyp()==2);
                significantChanges = significantChanges ||(val & 16) != 0 && (settings.getPrimaryLevelTyp()==3 || settings.getSecondaryLevelTyp()==3);
                significantChanges = significantChanges ||(val & 2) != 0 && (settings.getPrimaryLevelTyp()==5 || settings.getSecondaryLevelTyp()==5);
                significantChanges = significantChanges ||(val & 4096) != 0 && (settings.getPrimaryLevelTyp()==6 || settings.getSecondaryLevelTyp()==6);

                if(significantChanges){
                    checkNameChanges();
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

        settings.getTableFormattingInfos().setCurrentFormattingTime();
        // In the open view, the resource member string is put under DIALOG103 when it differs from
        // the value already there; timeProcessGet reads the answer under the same key.
        if(viewButtons[0].isSelected()) {
            String resMemberString = settings.getResourceMemberString(false);
            Object listData = list.get("DIALOG103");
            if(listData==null || ! listData.equals(resMemberString)){
                list.put("DIALOG103", resMemberString);
            }
        }


        // A changed sort column or direction is stored in the Esort and ESO options (t for
        // direction 1) and in settings.
        int[] sortOrder = ticketDataModel.getSortingDirective(true);
        if ( sortOrder[0] != settings.getPrimaryTableSortColumn() || sortOrder[1] != settings.getPrimaryTableSortDirection()){

            getStartClass().setUserOption("Esort", String.valueOf(sortOrder[0]));
            getStartClass().setUserOption("ESO", sortOrder[1]==1?"t":"f");

            settings.setPrimaryTableSortDirective(sortOrder[0], sortOrder[1]);

        }

        // Layout is saved only while the split has a width. The main split is (divider + divider
        // size) * 100 / width, e.g. (195 + 5) * 100 / 1000 = 20, and it is stored only after
        // correct has set currentHorizontal and only when the value changed.
        if (horizontalSplit.getWidth()>0){

            int compare =  ((horizontalSplit.getDividerLocation()+ horizontalSplit.getDividerSize())*100)/horizontalSplit.getWidth();
            if (currentHorizontal == -1 || compare == currentHorizontal){
            } else {
                currentHorizontal = compare;
                getStartClass().setUserOption("EMainSplit", String.valueOf(currentHorizontal));

            }


            // The preview split is stored only while its divider is not at the very bottom and the
            // pane is taller than 100 pixels, using the same +5 as configPreviewPanel.
            if(verticalSplit.getDividerLocation() != verticalSplit.getHeight() && verticalSplit.getHeight() > 100){

                compare =  ((5 + verticalSplit.getDividerLocation())*100)/verticalSplit.getHeight();
                if(compare == currentVertical ){

                } else {
                    currentVertical =compare;

                    getStartClass().setUserOption("ERechtsSplit", String.valueOf(compare));
                }
            }
            // The column layout is saved only when the table model reports changes.
            if(ticketDataModel.getCurrentChanges()){
                getStartClass().setUserOption("EListS", ExtendedTableColumn.saveUserTableDefinition(tabelle.getColumnModel(), true));
            }

        }
    }


    @Override
    public void timeProcessGet(Properties answers) {
        // A configurable field name from the server that differs from the current one updates the
        // menu label and rebuilds the tree popup. It then counts as a view change only when a tree
        // level uses type 8.
        boolean viewConfigurationChanged =
            answers.getProperty("clienttreeconfig") !=null &&
            ! settings.getConfigurableFieldName().equals(answers.getProperty("clienttreeconfig"));

        if (viewConfigurationChanged){

            settings.setConfigurableFieldName(answers.getProperty("clienttreeconfig"));
            displayableFreiName =getMenueDisplayName(settings.getConfigurableFieldName().toLowerCase());
            reConfigTreePopup();

            viewConfigurationChanged=settings.getPrimaryLevelTyp()==8 || settings.getSecondaryLevelTyp()==8;
        }

        if(viewButtons[0].isSelected()) {

            GeneralFormattingInformation.readEscalateableStatusValues(answers);

            String str =  answers.getProperty(requestData[0].toString());
            if (str != null) {
                // The answer is a version number. With an unchanged version and no view change,
                // nodes are only renamed when cached data changed for a type in use (1 resource, 2
                // priority, 3 classification, 4 category, 5 location, 6 user group). A new version
                // is stored, and the open view is reloaded silently with execution type 1.
                int maxCurrentVersion = (Integer.parseInt(str));


                if (maxCurrentVersion == settings.getChangeIndex() && !viewConfigurationChanged){

                    boolean significantChanges = cache.dataChanged(CachedDataDisposer.RESOURCE) && (settings.getPrimaryLevelTyp()==1 || settings.getSecondaryLevelTyp()==1);
                    significantChanges =significantChanges||  ( cache.dataChanged(CachedDataDisposer.PRIORITAET) && (settings.getPrimaryLevelTyp()==2 || settings.getSecondaryLevelTyp()==2));
                    significantChanges =significantChanges||  ( cache.dataChanged(CachedDataDisposer.KLASSIFIZIERUNG) && (settings.getPrimaryLevelTyp()==3 || settings.getSecondaryLevelTyp()==3));
                    significantChanges =significantChanges||  ( cache.dataChanged(CachedDataDisposer.ORT) && (settings.getPrimaryLevelTyp()==5 || settings.getSecondaryLevelTyp()==5));
                    significantChanges =significantChanges||  ( cache.dataChanged(CachedDataDisposer.BENUTZERGRUPPE) && (settings.getPrimaryLevelTyp()==6 || settings.getSecondaryLevelTyp()==6));
                    significantChanges =significantChanges||  ( cache.dataChanged(CachedDataDisposer.KATEGORIE) && (settings.getPrimaryLevelTyp()==4 || settings.getSecondaryLevelTyp()==4));
                    if(significantChanges){
                        checkNameChanges();
                    }

                }  else {

                    settings.setChangeIndex(maxCurrentVersion);
                    settings.setExecutionType(1);
                    settings.setSilentTicketReplace(true);
                    showView(true);

                }

            }
        }
        // Outside the done view, the timeline loader restarts for the table with false, whereas a
        // tree selection passes true.
        if(!viewButtons[1].isSelected() && settings.isTableShowing()) {
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(false);
        }

        settings.getTableFormattingInfos().setTimelineMetaDataChanges(answers.getProperty("timeline"));

    }



    // ACTION-FUNKTIONEN
    //	##########################################################################

    @Override
    public void toggleToolbar() {
        toolPanel.toggleVisibility();
    }

    /** Handlers for step editing */
    private List<PluginStepEditing> stepChangesHandler;

	/**
	 * Finishes a ticket
	 * @param tickets tickets to finish
	 * @param finishAction finish action
	 * @param editor editor
	 * @param minutes minutes
	 * @param changedMailOption changed mail option
	 */
	public void finish( final TicketProcessingModelImpl[] tickets,
						final ActionModel finishAction,
						final BaseEditor editor,
						final int minutes,
						final boolean changedMailOption) {
		// Finishing runs in a pool worker that checks for cancellation before each ticket. Written
		// tickets are collected in removed, and both onSuccess and onCancel take exactly those out
		// of the list, so a cancelled run still shows what was already finished.
		try {
			LockPane.callInPool(this, new DefaultAsyncWorker<Void, Void>( HelpDeskClient.getTranslation("AuftragEnde")+"...", false, this) {

				private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

				@Override
				public Void call() throws Exception {
					// The table's visibility decides between normal and workflow handling for the
					// whole run.
					boolean normalOrder = tabelle.isShowing();

					Timestamp von, bis;
					// With minutes, von is that many minutes before now and bis is now; 30
					// minutes, for example, give a span of 1800000 ms. Without minutes, both are
					// null.
					if (minutes>0) {
						von = new Timestamp( System.currentTimeMillis()-minutes*60000l );
						bis = new Timestamp( System.currentTimeMillis() );
					} else
						bis = von = null;

					if (editor!=null) {
						// notify the plugins about the current editor
						for (PluginStepEditing handler:stepChangesHandler) {
							handler.stepCreation(editor, false);
						}
					}
					
					for (int i=0;i<tickets.length && !isCancelled();i++) {
						TicketProcessingModelImpl ticket = tickets[i];
						if (ticket==null)
							continue;

						// If the ticket is open in an editing dialog, that dialog's sub windows
						// are closed first.
						Auftragsbearbeitung auftragsDlg = getStartClass().getMainTabPanel().getOrderDialog( ticket.getTicketId() );
						if (auftragsDlg!=null)
							auftragsDlg.closeSubWindow(false, getStartClass().getMainTabPanel().getTicketReferences( ticket.getTicketId() ) );

						// A ticket that is its own workflow (ticket id equals workflow id) needs a
						// confirmation, and any answer except YES skips it.
						if (normalOrder && ticket.getTicketId().equals( ticket.getData().getWorkFlowId() )) {
							if (0!=JOptionPane.showConfirmDialog( AuftragsListe.this, HelpDeskClient.getTranslation("msgWfFinish"), "#"+ticket.getTicketId()+"  "+HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION))
								continue;
						}

						// Step creation and writing happen while holding the lock on the handler
						// list.
						synchronized( stepChangesHandler ) {
							String text = editor==null ? "" : editor.getText();
							boolean html = editor==null ? false : editor.isHtml();

							// A resource DataObject, and with it a billing key, is used only when
							// minutes were booked.
							DataObject resourceDao = minutes>0 ? resourcenDH.getDao( ticket.getResource().getResourceId() ) : null;

							ReaStep step = new ReaStep( getStartClass(), null, -1, null, text, html, false, false, finishAction, resourceDao, von, bis, null, null, null, null, null, resourceDao!=null ? resourceDao.key : 0, null );

							// Without an owner the lump sum is left null; otherwise it is looked
							// up for the action and the owner, and element 1 is put on the step.
							Object[] pausch = ticket.getTicketOwner()==null ?
									new Object[] { UtilFunctions.WAHR, null } :
									getStartClass().getAktionsPauschale( step.getAktion(), ticket.getTicketOwner().getUsrId(), null );

							step.setLumpSum( pausch[1] );
							
							if (normalOrder) {
								// Mail type is 16 with a changed mail option and 4 otherwise; it
								// becomes 0 for tickets inside another ticket's workflow, as
								// checked below.
								int autoMailTyp = changedMailOption ? 16 : 4;

								// no mail for tickets that are part of another ticket's workflow
								if (ticket.getData().getWorkFlowId().intValue()!=0) {
									if (!Objects.equals( ticket.getTicketId(), ticket.getData().getWorkFlowId() ))
										autoMailTyp = 0;
								}

								// Normal tickets get the action's resulting status; workflow
								// tickets go through doWfChange.
								doChange( step, ticket, ticket.getTicketId(), finishAction.getResultingStatus().getStatusId(), 0, autoMailTyp, this, stepChangesHandler );
							}
							else
								doWfChange( step, ticket, this );

							removed.add(ticket);
						}
					}

					return null;
				}

				@Override
				public void onSuccess(Void t) {
					for (int i=0;i<removed.size();i++) {
						TicketProcessingModelImpl ticket = removed.get( i );
						removeTicketFromList( ticket, ticket.getTicketId(), finishAction.getResultingStatus().getStatusId() );
					}
					refreshTree();
				}

				@Override
				public void onFailure(Throwable caught) {
					HelpDeskClient.stacktraceOut( caught, "Auftragsbearbeitung", getStartClass() );
				}

				@Override
				public void onCancel() {
					for (int i=0;i<removed.size();i++) {
						TicketProcessingModelImpl ticket = removed.get( i );
						removeTicketFromList( ticket, ticket.getTicketId(), finishAction.getResultingStatus().getStatusId() );
					}
					refreshTree();
				}

			} );
		} catch( Exception ex ) {
			HelpDeskClient.stacktraceOut(ex, "Loading Ticket infos", getStartClass());
		}
	}


	/**
	 * Finishes the selected tickets
	 * @param supressEndBox if true, no end box is opened
	 */
	private void finishOrders(boolean supressEndBox) {
		ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
		// The finish stops when the mandatory field check returns -1.
		if (aufs != null && ensureMandatoryFieldsSet(aufs)!=-1)
			executeFinish(aufs, supressEndBox);
	}


	/**
	 * Deletes the selected tickets
	 * @param normalOrders true, if normal tickets should be deleted
	 */
	private void deleteOrders(boolean normalOrders) {
		ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
		if (aufs==null)
			return;

		executeDeleteWithTicketOwnerCheck( aufs, normalOrders );
	}


	/**
	 * Shows ITIL tickets for given master
	 * @param masterID the master ID
	 */
	protected void showItilOrders(int masterID) {
		// view 2 is the ITIL view
		if (settings.getTreeStructure()!=2)
			viewButtons[2].setSelected(true);
		// The where condition for this view is the marker YYY followed by true or false, taken
		// from privilege 4096 or read access to everything, plus a space. The master id travels in
		// the text parameter after the session id, e.g. 42;1005.
		settings.setSearchWhereCondition("YYY"+(getStartClass().hasPrivilege(4096)||settings.readAccessForEverything())+' ');
		settings.setTextSearchParameter(getStartClass().getSessionID()+";"+masterID);
		settings.setTreeStructure(2);
		showView(false);
	}


	/**
	 * Opens ITIL tickets list for selected tickets
	 */
	private void showItil() {
		TicketProcessingModelImpl auf = getSelectedTickets().get( 0 );
		ItilModel itil = auf.getItilData().getItilType();
		// Masters show their own group. Other tickets look up their master, and -1 means none is
		// accessible.
		if (itil.isMasterType()) {
			showItilOrders( auf.getTicketId() );
		} else
		{
			int id = getStartClass().checkMasterAccess( auf.getTicketId(), settings.readAccessForEverything() );

			if (id!=-1)
				showItilOrders( id );
			else
				JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoData"), "Access - Problem", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Adds selected tickets to a master (which might be existing)
	 */
	private void addSelectedTicketsToMaster() {
		ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();

		int itilMasterID = -1;
		// Only a single ticket starts with its current master preselected; several tickets start
		// with -1.
		if (auftraege.size()==1)
			itilMasterID = getStartClass().checkMasterAccess( auftraege.get( 0 ).getTicketId(), true );

		ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem( getStartClass(), this, itilMasterID );
		if (ilitp.okOption()) {
			int newValue = ilitp.selectionValue();
			// Nothing is written when the chosen master equals the preselected one. A failing link
			// is logged and the remaining tickets are still linked; the list then reloads
			// silently.
			if (itilMasterID!=newValue) {
				for (int i=0;i<auftraege.size();i++) {
					try {
						getStartClass().linkIncidentToProblem( newValue, auftraege.get( i ).getTicketId() );
					} catch( Exception er ) {
						HelpDeskClient.stacktraceOut( er, "AuftragsListe", getStartClass() );
					}
				}
				settings.setSilentTicketReplace( true ); // braucht nur zu updaten
				prepareLoadList();
			}
		}
	}
	
	
	/**
	 * Returns a string containing all ticket IDs of the given list
	 * @param aufs the list of tickets
	 * @param formatiert if true, format with the number formatter of this class
	 * @return all ticket IDs, separated by comma
	 */
	public String getOrdersString( ArrayList<TicketProcessingModelImpl> aufs, boolean formatiert ) {
		// Null gives null and an empty list gives an empty string; otherwise ids are joined with
		// comma and space, e.g. 1005, 1010 unformatted, or formatted with the table's number
		// formatter.
		if (aufs==null)
			return null;

		if (aufs.size()==0)
			return "";

		NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
		Integer ticketID = aufs.get( 0 ).getTicketId();
		StringBuffer buf = new StringBuffer( formatiert ? formatter.format( ticketID ) : ticketID.toString() );
		for (int i=1;i<aufs.size();i++) {
			ticketID = aufs.get( i ).getTicketId();
			buf.append( ", ").append( formatiert ? formatter.format( ticketID ) : ticketID.toString() );
		}

		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Only the final event of a selection change is handled. The source is either the table's
		// selection model or the workflow panel's, since both report to this listener.
		if (e.getValueIsAdjusting()) return;
		
		TicketProcessingModelImpl selectedCall = null;
		DefaultListSelectionModel selmod = (DefaultListSelectionModel)e.getSource();
		if(!selmod.isSelectionEmpty()) {
			
			if(settings.isTableShowing()) {
				// In the table, listSelection is rebuilt from the selection model, selectedOrders
				// keeps a copy for reselection after the next list load, and the coordinator
				// receives the new selection.
				fetchSelectedOrders();
			
				//Nur bei einer selektierte Aufgabe, sonst leer lassen
				if(listSelection.size()==1) selectedCall = listSelection.get(0);
				selectedOrders = getSelectedTickets();
				TicketProcessingModelImpl[] newSelection = listSelection.toArray(new TicketProcessingModelImpl[listSelection.size()]);
				settings.setCurrentTicket(newSelection);
				
			} else {
				workFlowPanel.fetchSelectedWFOrders();
				if(workFlowPanel.getSelectedTickets().size()==1)
					selectedCall = workFlowPanel.getSelectedTickets().get(0);
				TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray(new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()]);
				settings.setCurrentTicket(newSelection);
			}
		
			// addonLoad is told whether anything is selected.
			addonLoad(true);
		} else {
			settings.setCurrentTicket(new TicketProcessingModelImpl[0]);
			
			//Selection aufraeumen
			if(settings.isTableShowing()) {
				listSelection.clear();
			} else {
				workFlowPanel.getSelectedTickets().clear();
			}
			
			addonLoad(false);
		}
			
		
		// The preview shows a ticket only when exactly one is selected.
		previewPane.setCall(selectedCall, false);
	}


	/**
	 * Finds all selected orders
	 */
	private void fetchSelectedOrders() {
		// Scans from the lowest to the highest selected index, so listSelection is in ascending
		// row order no matter in which order the rows were picked.
		listSelection.clear();

		if(!tabelleSelMod.isSelectionEmpty()) {
			final int min = tabelleSelMod.getMinSelectionIndex();
			final int max = tabelleSelMod.getMaxSelectionIndex();

			for(int i=min;i<=max;i++) {
				if(tabelleSelMod.isSelectedIndex(i)) {
					listSelection.add(ticketDataModel.getTicketAtRow(i));
				}
			}
		}
	}

	
	/**
	 * @return the list of selected tickets.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<TicketProcessingModelImpl> getSelectedTickets() {
		// Returns a shallow copy, so callers may remove entries without changing listSelection or
		// the panel's list; the ticket objects themselves are shared.
		if (settings.isTableShowing())
			return (ArrayList)listSelection.clone();
		
		return (ArrayList)workFlowPanel.getSelectedTickets().clone();
	}

	
	/**
	 * Shows the ticket view with the current parameters
	 * @param update if true, only an update
	 */
	private synchronized void showView(boolean update) {
		// Structure 4 is mapped back to the open view before loading. Errors are printed, and a
		// message appears only for loads that are not updates.
		try
		{
			// switch from view 4 back to view 0
			if (settings.getTreeStructure()==4) {
				settings.setTreeStructure( 0 );
				settings.setExecutionType(0);
				viewButtons[0].setSelected( true );
			}
			
			treeupdater.loadTree();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!update)
				JOptionPane.showMessageDialog(this, UtilFunctions.asHtmlForMessageBox( HelpDeskClient.getTranslation("msgNoDataSearchError")+ex.getMessage()), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	
	/**
	 * shows an error on unsuccessful search
	 */
	public void unsuccessfulSearch() {
		// Clicking the current view's button again restarts that view; in the search view, for
		// example, it reopens the mask.
		JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoDataSearch"), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		viewButtons[settings.getTreeStructure()].doClick();
	}

	
	@Override
	public String[] getHighlightList() {
		return highlightList;
	}
	
	
	/**
	 * @param searchedActionId searched action it
	 * @param allowedActions array of allowed actions
	 * @return true falls die Aktion unter den zulaessigen in actions enthalten ist
	 */
	private static boolean isActionAvailable(int searchedActionId, ActionModel[] allowedActions) {
		for (ActionModel allowedAction:allowedActions) {
			if (allowedAction.getActionId()==searchedActionId)
				return true;
		}

		return false;
	}


	/**
	 * Resets the dialog with the selected tickets
	 * @param tickets the selected tickets
	 */
	@Override
	public void resetDialog(TicketViewModel[] tickets) {
		// Recomputes the action flags from the coordinator's available actions, starting from 1136
		// like the constructor. Bit 4 is set by any action leading to a deleted status, and 0x200
		// by one leading to status 300 or above that is not a NextTaskCommand; only actions in
		// neither group can switch ITIL on, through id -15. Bit 1 needs access to action 4, and
		// bit 8 needs a selection.
		ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();

		int buttonFlags = 1136;

		boolean itilAllowed = false;

		for (ActionModel action:allAllowedActions) {
			int status = action.getResultingStatus().getStatusId();

			if (Status.isDeletedStatus(status))
				buttonFlags |= 4;
			else
				if (status>=300 && !(action instanceof NextTaskCommand))
					buttonFlags |= 0x200;
				else
					if (action.getActionId()==-15)
						itilAllowed = true;
		}

		if (getStartClass().checkAktionAccess( 4 ))
			buttonFlags |= 1;
		
		if(settings.getSelectedOrderCount() > 0) {
			buttonFlags |= 8;
		}

		setPossibleActions( buttonFlags );

		// The main tab buttons follow these flags only while this dialog is the displayed one.
		if (getStartClass().getMainTabPanel().getDisplayedDialog()==this)
			getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );

		copyListSelection.setEnabled( settings.getSelectedOrderCount()>0 );
		
		// ITIL controls change only when they exist and no silent reload is running.
		if (itilBtn!=null && !settings.isSilentTicketReplace()) {
			itilBtn.setEnabled( itilAllowed && (settings.getStateController().getItilLinkCount()>0|| settings.getStateController().slavesSelected()) );
			itilAdd.setEnabled( itilAllowed && settings.getStateController().slavesSelected() );
			itilShow.setEnabled( itilAllowed && settings.getStateController().getItilLinkCount()>0 );
		}

		workflowBtn.setEnabled( settings.getStateController().workflowsPossible() );
		quickTicketBtn.setEnabled( settings.getStateController().quickticketsPossible() && settings.isTableShowing() );

		// Bundling needs the table, action -1, a first selected row and no selected slave inside a
		// workflow. The row check is evaluated first, so selectedTicketsAsSlaveAreNotInWF always
		// gets a row.
		buendelnBtn.setEnabled( settings.isTableShowing() && isActionAvailable( -1, allAllowedActions ) && tabelle.getFirstSelectedRow()>-1 && selectedTicketsAsSlaveAreNotInWF() );
		entbuendelnBtn.setEnabled( settings.isTableShowing() && isActionAvailable( -13, allAllowedActions ) );

		reaktivierenBtn.setEnabled( isActionAvailable( -2, allAllowedActions ) );
	}
	
	private boolean selectedTicketsAsSlaveAreNotInWF() {
		// The master is the first selected row; every other selected ticket must have no workflow
		// id, or one of 0 or below.
		TicketProcessingModelImpl master = ticketDataModel.getTicketAtRow( tabelle.getFirstSelectedRow() );
		ArrayList<TicketProcessingModelImpl> slaves = getSelectedTickets();
		slaves.remove( master );
		
		for (TicketProcessingModelImpl slave:slaves)
			if (slave.getData().getWorkFlowId()!=null && slave.getData().getWorkFlowId().intValue()>0)
				return false;
		
		return true;
	}


	/**
	 * Updates the dialog
	 * @param tickets all selected tickets
	 */
	@Override
	public void finalDialogUpdate(TicketViewModel[] tickets) {

	}


    @Override
    public void executeWorkflow( int id, Anwenden wfAnwendenDialog )
    {
        try
        {
            // The workflow button is disabled here and enabled again by resetDialog. After the
            // steps are written with action -20, the status is sent with flag 2. For a ticket in
            // the list, its row is reloaded afterwards; otherwise a model holding only the id is
            // sent and nothing is reloaded.
            this.workflowBtn.setEnabled( false );
            Integer usr = wfAnwendenDialog.getUsrID();
            final ActionModel actWf = cache.getAction( -20 );
            // write the step
            writeWorkflowSteps( wfAnwendenDialog, actWf, usr, id, "Res_Ticket" );
            // And finally set status of Ticket
            final TicketProcessingModelImpl ticket = findAuftrag( id );
            if ( ticket != null )
            {
                FinalOperation todoAfter = new FinalOperation() // NOSONAR anonymous class is fine here
                {

                    @Override
                    public void everythingDone()
                    {
                        loadAuftrag( id ); // result is ignored

                    }

                };
                WriteBuendelStatus statusWriter = new WriteBuendelStatus( getStartClass(), ticket, actWf.getResultingStatus(), this, todoAfter );
                statusWriter.setServerExecutionFlag( 2 );
                statusWriter.sendData();
            }
            else
            {
                WriteBuendelStatus statusWriter = new WriteBuendelStatus( getStartClass(), new TicketProcessingModelImpl( id ), actWf.getResultingStatus(), this, null );
                statusWriter.setServerExecutionFlag( 2 );
                statusWriter.sendData();
            }
        }
        catch ( Exception ex )
        {
            JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( ex ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
            HelpDeskClient.stacktraceOut( ex, "AuftragsListe", getStartClass() );
        }

    }

    /**
     * Deletes the given elements if not opened in another client.
     *
     * @param ordersToDelete tickets to be deleted
     * @param normalOrders if normal tickets are selected (false = WF-tickets)
     */
    @EdtRequired
    private void executeDeleteWithTicketOwnerCheck( final ArrayList<TicketProcessingModelImpl> ordersToDelete, final boolean normalOrders )
    {
        // Works in two stages. This worker asks the server for each ticket's lock holder; its
        // onSuccess settles with the user what to delete, and a second worker then deletes.
        // ordersToDelete comes from getSelectedTickets, so trimming it here leaves the selection
        // untouched.
        LockPane.callInPool( getStartClass().getFrame(), new DefaultAsyncWorker<HashMap<Integer, String>, Void>( HelpDeskClient.getTranslation( "Löschen" ) + " ...", false, "Auftragsliste", this ) {

            @Override
            public HashMap<Integer, String> call() throws Exception
            {
                HashMap<Integer, String> beingEdited = new HashMap<Integer, String>();
                for ( int i = 0; i < ordersToDelete.size() && !isCancelled(); i++ )
                {
                    TicketProcessingModelImpl auftrag = ordersToDelete.get( i );
                    String ticketHolder = getTicketLockHolder( auftrag );
                    if ( ticketHolder != null )
                    {
                        beingEdited.put( auftrag.getTicketId(), ticketHolder );
                    }
                }
                return beingEdited;
            }

            @Override
            public void onSuccess( HashMap<Integer, String> beingEdited )
            {
                // If every ticket is held elsewhere, only a message is shown. If some are held,
                // the user may delete the rest and the list is cut down to them; if none are held,
                // the user confirms the id list.
                if ( beingEdited.size() == ordersToDelete.size() )
                {
                    JOptionPane.showMessageDialog( AuftragsListe.this, HelpDeskClient.getTranslation( ordersToDelete.size() == 1 ? "msgLoeschen" : "msgLoeschenMore" ), "Information", JOptionPane.INFORMATION_MESSAGE ); // NOI18N
                    return;
                }
                if ( beingEdited.size() > 0 )
                {

                    if ( JOptionPane.showConfirmDialog( AuftragsListe.this, HelpDeskClient.getTranslation( "msgLoeschenNotAll" ), "Information", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                    {
                        return;
                    }
                    ArrayList<TicketProcessingModelImpl> toDelete = new ArrayList<TicketProcessingModelImpl>(); // keep only the tickets not edited by others
                    Set<Integer> auftragIds = beingEdited.keySet();
                    for ( TicketProcessingModelImpl auf : ordersToDelete )
                    {
                        if ( !auftragIds.contains( auf.getTicketId() ) )
                        {
                            toDelete.add( auf );
                        }
                    }
                    ordersToDelete.clear();
                    ordersToDelete.addAll( toDelete );
                }
                else
                {

                    String str = splitString( HelpDeskClient.getCombinedTranslation( ordersToDelete.size() > 1 ? "msgLoeschenAuftragM" : "msgLoeschenAuftrag", getOrdersString( ordersToDelete, true ) ), "\n" ); // NOI18N
                    if ( JOptionPane.showConfirmDialog( AuftragsListe.this, str, HelpDeskClient.getTranslation( "Löschen" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                    {
                        return; // nothing needs to be done;
                    }
                }

                LockPane.callInPool( getStartClass().getFrame(), new DefaultAsyncWorker<Void, Void>( HelpDeskClient.getTranslation( "Löschen" ) + " ...", false, "Auftragsliste", AuftragsListe.this ) {

                    private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

                    @Override
                    public Void call() throws Exception
                    {
                        // A SQLException for one ticket is logged and the loop continues; only
                        // tickets that were actually deleted go into removed.
                        for ( int i = 0; i < ordersToDelete.size() && !isCancelled(); i++ )
                        {
                            try
                            {
                                TicketProcessingModelImpl auftrag = ordersToDelete.get( i );
                                executeDeleteWithoutTicketOwnerCheck( normalOrders, auftrag, this );
                                removed.add( auftrag );
                            }
                            catch ( SQLException e )
                            {
                                HelpDeskClient.stacktraceOut( e, "AuftragsListe", getStartClass() );
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess( Void t )
                    {
                        // bottomRow is element 1 of calcVisibleRows. Example: 10 rows with rows 3
                        // and 4 selected put the target at 5. Selected rows on the way are skipped
                        // forward; past the end, the target is clamped to the last row and then
                        // walked back over selected rows.
                        int bottomRow = tabelle.calcVisibleRows()[1];
                        int[] selectedRows = tabelle.getSelectedRows();
                        // The target starts on the row just after the last selected row. It is -1
                        // when no row or every row is selected, so nothing would be left to select.
                        int selectionTargetPosition = selectedRows.length > 0 && tabelle.getRowCount() > selectedRows.length ?
                            selectedRows[selectedRows.length - 1] + 1 :
                                -1;
                        // change counts the selected rows at or above bottomRow, so after their
                        // removal bottomRow still points at the same visible ticket.
                        int change = 0;
                        for ( int selectedRow : selectedRows )
                        {
                            if ( selectedRow <= bottomRow )
                            {
                                change++;
                            }
                        }
                        if ( selectionTargetPosition != -1 )
                        {
                            boolean selectionPossible = false;
                            while ( !selectionPossible && tabelle.getRowCount() > selectionTargetPosition )
                            {
                                if ( UtilFunctions.isOnPosition( selectionTargetPosition, selectedRows ) > -1 )
                                {
                                    selectionTargetPosition++;
                                }
                                else
                                {
                                    selectionPossible = true;
                                }
                            }
                            if ( tabelle.getRowCount() <= selectionTargetPosition )
                            {
                                selectionTargetPosition = tabelle.getRowCount() - 1;
                            }
                            while ( !selectionPossible && selectionTargetPosition > -1 )
                            {
                                if ( UtilFunctions.isOnPosition( selectionTargetPosition, selectedRows ) > -1 )
                                {
                                    selectionTargetPosition--;

                                }
                                else
                                {
                                    selectionPossible = true;
                                }
                            }
                        }
                        // The target ticket is fetched before any row is removed, so it stays the
                        // same ticket despite the index shifts.
                        final TicketProcessingModelImpl selectionTarget = ticketDataModel.getTicketAtRow( selectionTargetPosition );
                        bottomRow -= change;
                        for ( int i = 0; i < removed.size() && !isCancelled(); i++ )
                        {
                            TicketProcessingModelImpl auftrag = removed.get( i );
                            // Status 400 is the status executeDeleteWithoutTicketOwnerCheck writes
                            // for normal tickets.
                            removeTicketFromList( auftrag, auftrag.getTicketId(), 400 );
                        }
                        if ( settings.isTableShowing() )
                        {
                            // When the removal left no selection, the target becomes the
                            // selection, the tree is refreshed, and the former bottom row is
                            // scrolled into view later.
                            if ( listSelection.size() == 0 )
                            {
                                if ( selectionTarget != null )
                                {
                                    listSelection.add( selectionTarget );
                                    selectedOrders = getSelectedTickets();
                                }
                                refreshTree();
                                final int showIndex = bottomRow;
                                SwingUtilities.invokeLater( new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        tabelle.ensureRowIsVisible( showIndex );
                                        tabelle.requestFocus(); // this has to be requested after the remove of the deleted lines on the table
                                    }

                                } );
                            }
                            else
                            {
                                // With a selection left, the coordinator receives it again and the
                                // table repaints.
                                TicketProcessingModelImpl[] newSelection = listSelection.toArray( new TicketProcessingModelImpl[listSelection.size()] );
                                tabelle.repaint();
                                settings.setCurrentTicket( newSelection );
                            }
                        }
                        else
                        {
                            TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray( new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()] );
                            workFlowPanel.repaint();
                            settings.setCurrentTicket( newSelection );
                        }
                    }

                    @Override
                    public void onFailure( Throwable caught )
                    {
                        HelpDeskClient.stacktraceOut( caught, "Auftragsbearbeitung", getStartClass() );
                    }

                    @Override
                    public void onCancel()
                    {
                        // A cancelled run still removes the tickets that were deleted before the
                        // cancel.
                        for ( int i = 0; i < removed.size(); i++ )
                        {
                            TicketProcessingModelImpl ticket = removed.get( i );
                            removeTicketFromList( ticket, ticket.getTicketId(), 400 );
                        }
                        refreshTree();
                    }

                } );

            }
        } );
    }

    private void refreshTree()
    {
        // The refresh cycle runs on its own thread, so the caller does not wait for it.
        getStartClass().startThread( new Runnable() {
            @Override
            public void run()
            {
                getStartClass().forceRefreshCycle();
            }
        } );
    }

    /**
     * Executes the deletion without the check for another ticket owner.
     *
     * @param normalOrders if normal tickets are selected (false = WF-tickets)
     * @param auftrag to be deleted
     * @param worker executing worker
     * @throws Exception if the deletion has failed
     */
    protected void executeDeleteWithoutTicketOwnerCheck( boolean normalOrders, TicketProcessingModelImpl auftrag, AsyncWorker<?, ?> worker ) throws Exception
    {
        // create a step for the operation
        ReaStep step = new ReaStep( getStartClass(), null, -1, null, null, false, false, false, cache.getAction( 7 ), null, null, null, null, null, null, null, null, 0, null );
        // write the step
        if ( normalOrders )
        {
            // Action 7 is the action whose access the constructor checks for the delete flag.
            // Normal tickets get status 400 with no flag and no mail; workflow tickets get the
            // action's resulting status.
            doChange( step, auftrag, auftrag.getTicketId(), 400, 0, 0, worker, stepChangesHandler );
        }
        else
        {
            doWfChange( step, auftrag, worker );
        }
    }

    /**
     * Fügt bei Strings mit mehr als 150 Zeichen etwa alle 130 Zeichen nach dem nächsten Komma den Trenner ein.
     *
     * @param inString
     * @param split
     * @return String mit gesetzten Trennern
     */
    public static String splitString( String inString, String split )
    {
        // Strings of up to 150 characters are returned unchanged. Otherwise count = length / 130
        // positions are tried: at or after 130, 260 and so on, the next comma-space has its space
        // replaced by split. A 300-character list gets up to two breaks, and with a one-character
        // split the length stays the same, so the later search positions still line up.
        if ( inString.length() > 150 )
        {
            int count = inString.length() / 130;
            for ( int i = 1; i <= count; i++ )
            {
                int splitPos = inString.indexOf( ", ", i * 130 );
                if ( splitPos > -1 )
                {
                    inString = inString.substring( 0, splitPos + 1 ) + split + inString.substring( splitPos + 2 );
                }
            }
        }
        return inString;
    }

    /**
     * Executes a workflow step.
     *
     * @param step to be executed
     * @param auf ticket
     * @param executingWorker worker performing this action
     * @throws Exception if the bundlestatus/step could not be set
     */
    protected void doWfChange( ReaStep step, TicketProcessingModelImpl auf, AsyncWorker<?, ?> executingWorker ) throws Exception
    {
        // Writes the step, lets every plugin handler finish it with the new step id, then stores
        // the action's resulting status locally and on the server. The last argument is 4 when the
        // status is closed and the ticket is its own workflow (ticket id equals workflow id),
        // otherwise 0.
        int aufID = auf.getTicketId();
        getStartClass().getMainTabPanel().addRealisierung( this, aufID, false, false, step );
        for ( PluginStepEditing handler : stepChangesHandler )
        {
            handler.stepFinished( aufID, step.getReaId(), executingWorker );
        }
        // now handle the status
        ActionModel aktion = step.getAktion();
        StatusModel status = aktion.getResultingStatus();
        auf.setStatus( status );
        int flag = ( Status.isClosedStatus( status.getStatusId() ) && auf.getTicketId().equals( auf.getData().getWorkFlowId() ) ) ?
            4 :
                0;
        getStartClass().setBuendelStatus( auf.getTicketId(), status.getStatusId(), 0, flag );
    }

    /**
     * Speichert den Reaschritt in die DB und setzt anschließend den Status des Auftrags.
     */
    protected int doChange( ReaStep step, TicketProcessingModelImpl auf, int aufID, int status, int flag, int autoMailTyp, AsyncWorker<?, ?> executingWorker, List<PluginStepEditing> handlers ) throws Exception
    {
        // The two booleans tell addRealisierung whether the step carries a lump sum and a getWas
        // value. Handlers are notified before the status is set, and the result of
        // setBuendelStatus is returned.
        getStartClass().getMainTabPanel().addRealisierung( this, aufID, step.getLumpSum() != null, step.getWas() != null, step );
        for ( PluginStepEditing handler : handlers )
        {
            handler.stepFinished( aufID, step.getReaId(), executingWorker );
        }
        return getStartClass().setBuendelStatus( aufID, status, flag, autoMailTyp );
    }

    /**
     * Revises the view, to show that the order was edited.
     *
     * @param auf order which was edited, may be null
     * @param aufID order which was edited
     * @param status new status of the order
     */
    private void removeTicketFromList( TicketProcessingModelImpl auf, int aufID, int status )
    {
        // && binds tighter than ||, so the ticket leaves the list when the done view gets a status
        // below 300 (reopened) or the open view gets 300 or above. In the open view, status 400
        // removes the row, for example, and any status of 300 or above also drops its formatting
        // information.
        if ( settings.getTreeStructure() == 1 && status < 300 || settings.getTreeStructure() == 0 && status > 299 ) // edit workflows
            // view and done or normal ticket view
            // an open order was processed or a finished order was reopened
        {
            if ( auf == null )
            {
                auf = findAuftrag( aufID );
            }
            if ( auf != null )
            {
                ticketDataModel.removeTicket( auf );
                // 300 is first status value which means "done", so only if the ticket is not part of the "open" ticket list, remove the formatifnos
                if ( status >= 300 )
                {
                    settings.removeFromFormatingInfos( auf );
                }
            }
        }
        // muss the order be included
        // in the selected view now?
        else if ( settings.getTreeStructure() != 0 )
        {
            // Non-open views reload the single row. For status 300 and up, flag 0x200 (512) is
            // cleared from the possible actions and the change is pushed to the main tab.
            loadAuftrag( aufID ); // result is not handled here
            // remove the action flag from the possible actions
            int possibleActions = this.getPossibleActions();
            if ( status > 299 && ( possibleActions & 0x200 ) != 0 )
            {
                setPossibleActions( possibleActions - 512 );
                getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
            }
        }
        else
        {
            // In the open view with a status below 300, the whole view is updated.
            showView( true );
        }
    }

    /**
     * Reloads the order to check if it needs to be shown in the list.
     *
     * @param aufid number of the order
     * @param status new status of the order
     * @return if the order was reloaded.
     */
    public boolean reloadOrderIfNecessary( int aufid, int status )
    {
        // Returns true when the change was handled here: the done view drops a reopened ticket,
        // and other non-open views reload a ticket they show, falling back to a silent full reload
        // when loadAuftrag reports that the ticket no longer matches. In the open view, or when
        // the ticket is not listed, false is returned.
        if ( settings.getTreeStructure() == 1 && status < 300 )
        {
            TicketProcessingModelImpl auf = findAuftrag( aufid );
            if ( auf != null )
            {
                ticketDataModel.removeTicket( auf );
            }
            return true; // nothing else to do
        }
        else if ( settings.getTreeStructure() != 0 && findAuftrag( aufid ) != null )
        {
            if ( !loadAuftrag( aufid ) )
            { // reload the whole view if the single order could not be loaded
                settings.setExecutionType( 1 );
                showView( true );
            }
            return true;
        }
        return false;
    }

    /**
     * Looks for the required order in the model.
     *
     * @param aufid order number
     * @return the required order (or null if it does not exist).
     */
    private TicketProcessingModelImpl findAuftrag( int aufid )
    {
        // Linear search; null rows are skipped.
        for ( int i = 0; i < ticketDataModel.getRowCount(); i++ ) // search the element if it is in die list
        {
            TicketProcessingModelImpl auf = ticketDataModel.getTicketAtRow( i );
            if ( auf != null && auf.getTicketId().intValue() == aufid )
            {
                return auf;
            }
        }
        return null;
    }

    /**
     * Sets the new attachment flag for a ticket in the view.
     */
    protected void setAttachmentFlag( int aufid, boolean b )
    {
        // The visible component decides where the flag is set; on the table side only a ticket
        // currently in the model changes.
        if ( workFlowPanel.isShowing() )
        {
            workFlowPanel.setAttachmentFlag( aufid, b );
        }
        else
        {
            TicketProcessingModelImpl auf = findAuftrag( aufid );
            if ( auf != null )
            {
                auf.getData().setAttachments( b );
            }
        }
    }

    /**
     * Ends the editing of an order or order bundle.
     */
    private void executeFinish( ArrayList<TicketProcessingModelImpl> aufs, boolean supressEndBox )
    {
        // Action 2 is the finish action. The finish box is shown unless suppressed, and always
        // when the action needs text input.
        ActionModel beendenAktion = cache.getAction( 2 );
        new FinishProcessHandler( getStartClass(), this, aufs, beendenAktion, settings.getStateController().getAvailableActions(), !supressEndBox || beendenAktion.isTextInputNeeded() );
        handleFocusation();
    }

    /**
     * Turns tree filters into where text for the database type; created in setInitialValues.
     */
    private SqlUtilities sqlUtils;

    @Override
    public void dialogActionImpl(int typ) {
        // typ 0 is the branch that marks the dialog as showing. A list fill that prepareLoadList
        // left unstarted while the dialog was hidden starts now, focus goes to the visible card,
        // the main tab buttons follow this dialog, and the split is positioned once. showType is
        // stored last, so the thread in showOrdersOfUser waits for all of this.
        if (typ == 0) {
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
        // Reads the divider from EMainSplit in percent, default 20 and at least 10; a stored 5,
        // for example, becomes 10 and then 0.1.
        horizontalSplit.setDividerSize(5);
        currentHorizontal = getStartClass().getUserProfilInt("EMainSplit", 20);
        if (currentHorizontal < 10) {
            currentHorizontal = 10;
        }

        horizontalSplitFaktor = currentHorizontal / 100.0;

        // Damit wundersamerweise auch die Einteilung stimmt

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // A fractional divider location takes effect only once the split pane has a size,
                // so it and the preview setup run later on the event dispatch thread.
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
        // Suppressed finishes are ignored completely while option 8388608 is set.
        if (supressEndBox && getStartClass().isOptionSet(8388608)) {
            return;
        }
        finishOrders(supressEndBox);
    }

    @Override
    public void delete() {
        // Deletion needs bit 4 in the main button state; whether the table is showing decides
        // between normal and workflow tickets.
        if ((getStartClass().getButtonState() & 4) == 0) {
            return;
        }

        deleteOrders(tabelle.isShowing());
    }

    @Override
    public void print() {
        ArrayList<TicketProcessingModelImpl> ordersToPrint = getSelectedTickets();
        // Sorts by ticket id. One ticket prints the detail report with its id as prompt0; several
        // pass a bracket list, so ids 12 and 5, for example, give [5,12]. With no selection
        // nothing is printed.
        Collections.sort(ordersToPrint, new Comparator<TicketProcessingModelImpl>() {
            @Override
            public int compare(TicketProcessingModelImpl o1, TicketProcessingModelImpl o2) {
                return o1.getTicketId().compareTo(o2.getTicketId());
            }
        });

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
        // Resets the change index that timeProcessGet compares with the server's version.
        settings.resetChangeIndex();
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        // The unbundle popup is rebuilt on every opening, from the sub tickets the database
        // returns for the first selected ticket.
        if (evt.getSource() == entbuendelnPopup) {
            // Popup zum Entbuendeln eines geoeffneten Buendels
            entbuendelnPopup.removeAll();
            CommandHandler.PreparedStatementWrapper pstGebuendelt = null;
            ResultSet rsGebuendelt = null;
            try {
                final TicketProcessingModelImpl masterTicket = listSelection.get(0);

                // Clears the master's sub-order flag and disables the button. It is attached to
                // the last action built below, which is the all entry when there is one.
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
                    if (counter == 0) {
                        buf.append(id);
                    } else {
                        buf.append(',').append(id);
                    }
                    counter++;

                    // Subjects longer than 40 characters are cut to 40 plus three dots. The item
                    // text is #id, display name, request date and the quoted subject.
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
                    String tip = "#" + id + " " + displayName + "  "
                                       + ((rsGebuendelt.getTimestamp("AnfrageDatum") != null) ? dateFormatter.format(rsGebuendelt.getTimestamp(
                            "AnfrageDatum")) : "") + " \"" + betreff + '\"';
                    act = new EntBuendelAction(tip, masterTicket, String.valueOf(id), getStartClass());
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                // Alle entbuendeln, aber nur wenn mehr als ein Auftrag drin ist
                if (counter > 1) {
                    // The all entry unbundles the comma-separated id list collected above and
                    // appears only when there is more than one sub ticket.
                    act = new EntBuendelAction(HelpDeskClient.getTranslation("AlleEntbuendeln"), masterTicket,
                                               buf.toString(), getStartClass());
                    entbuendelnPopup.addSeparator();
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                if (act != null) {
                    act.setEmptyingAction(emptyingAction);
                }

            } catch (Exception e) {
                HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung", getStartClass());
            } finally {
                // Closing is attempted even when creating the statement failed; any error there is
                // swallowed.
                try {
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
        // Removes components from the end until index 2 or a separator is reached, so the items
        // from setInitialValues before the separator stay and only the view submenus are replaced.
        // Example: with an own-values item, resource messages, a separator and eight submenus, the
        // eight submenus are removed and the loop stops at the separator.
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
        // For the tree, resource messages are enabled for a selected resource when the user writes
        // everything or has membership access type 2 on it, and the view menus are rebuilt before
        // the popup shows.
        if (e.getComponent() == getTree()) {
            super.handlePopupEvent(e);
            int selectedResource = ScopeChecker.getCurrentResource(getTree());
            UserModel sessionUser = getStartClass().getSessionOwner();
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
            // With fewer than two tickets selected, a right click on another row first selects
            // that row (row = y / row height, which relies on equal row heights) and triggers the
            // popup again later, so the menu is built on the new selection.
            if (listSelection.size() < 2) {
                // nix Selektiert -> Auswahl wie es sein sollte
                int clickRow = e.getY() / tabelle.getRowHeight();
                int selectionRow = tabelle.getSelectedRow();
                if (clickRow != selectionRow) {
                    tabelle.getSelectionModel().setSelectionInterval(clickRow, clickRow);
                    SwingUtilities.invokeLater(new PopupTriggerAgain(e));
                    return;
                }
            }
            JPopupMenu spm = new JPopupMenu();
            JMenuItem menItem = HelpDeskClient.getMenuItem(null, "ungelesen", this);
            ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();
            boolean menuState = false;
            // The mark-unread item needs an action leading to status 100 and a selection in which
            // every ticket has status 103 and is open neither in a 101_ tab nor in any of the tabs
            // 105_id_0 to 105_id_4.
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
            // The selection copy item is labelled for one or for several tickets and is disabled
            // without a selection.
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
            // The new-ticket submenu is added only when the user may create tickets for others; it
            // is removed again below when the single ticket has no owner.
            JMenu men = new JMenu(HelpDeskClient.getTranslation("NeuAuftragUser"));
            if (newTicketsForOthers) {
                spm.add(men);
            }
            if (listSelection.size() == 1) {
                // fuer einen
                men.add(HelpDeskClient.getMenuItem("NeuAuftragLeer", this));

                menItem = HelpDeskClient.getMenuItem("NeuAuftragDupli", this);
                men.add(menItem);
                menItem.setEnabled(previewPane.displaysText());
            } else {
                men.setEnabled(false);
            }
            menItem = HelpDeskClient.getMenuItem("Buendeln", this);
            menItem.setEnabled(buendelnBtn.isEnabled());
            spm.add(menItem);

            if (listSelection.size() > 0) {
                spm.addSeparator();
                // Appointment items appear only with a selection, and are enabled only for a
                // single ticket that has an appointment time and with access to action 10 or -25.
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
            // The value searches need exactly one ticket. Owner-based entries exist only when the
            // ticket has an owner; the identifier search is disabled for an empty identifier, and
            // the workflow entry for workflow id 0.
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
            viewButtons[2].setSelected(true);
        }
        // The current tree filter becomes the additional SQL of the mask, so a search stays within
        // that filter.
        String theSQL = QueryParameter.convertToWherePart(sqlUtils, settings.getTableSql());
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
            // Loops until the dates are valid or the dialog is cancelled; cancelling reselects the
            // previous view's button without loading.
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

                // An end date not after the start shows an error and moves the end one day
                // (86400000 ms) earlier before asking again. Leaving both dates empty also asks
                // again.
                if (vonDate != null && bisDate != null && !bisDate.after(vonDate)) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errZeitBis_Vor"),
                                                  HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    bisDate = new Date(bisDate.getTime() - 1000 * 60 * 60 * 24);
                    continue;
                }
                if (vonDate == null && bisDate == null) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errDatum"),
                                                  HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                settings.setTextSearchParameter(getStartClass().getSessionID().toString());
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                // Searches only tickets with status above 299; dates use the JDBC escape {d
                // 'yyyy-MM-dd'}. Both dates give BETWEEN, a start date alone gives >, and an end
                // date alone gives <.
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

	/**
	 * Reloads a single ticket with the same commands as the list. Returns false only when the
	 * query finds nothing and the ticket was in the list, which removes it; in every other case,
	 * including after a logged exception, it returns true.
	 */
	private boolean loadAuftrag(int aufid) {
		CommandHandler.PreparedStatementWrapper pstList = null;
		JJResultSet rsList = null;
		try {
			final TicketProcessingModelImpl auf = findAuftrag(aufid);
			QueryParameter[] tableSql = settings.getTableSql();
			final boolean triggerNewSort;
			QueryParameter param;
			// Open view: AdminEdit_IO with the tree filter parameters plus an AufID parameter, all
			// as JSON under ResID.
			if (settings.getTreeStructure() == 0) {
				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IO", 1, false);
				param = new QueryParameter("AufID", new Integer[] {aufid});

				final QueryParameter[] newParams =
						new QueryParameter[tableSql != null ? tableSql.length + 1 : 1];
				if (tableSql != null && tableSql.length > 0) {
					System.arraycopy(tableSql, 0, newParams, 0, tableSql.length);
				}
				newParams[newParams.length - 1] = param;
				pstList.setObject("ResID", RPCUtils.toJson(newParams));
			} else {
				// Other views: AdminEdit_IS with the where text (status above 299 in the done
				// view, above 99 otherwise) ending in the AufID condition, and the session id as
				// SearchID.
				final String additional = " AND tblAuftraege.AufID = " + aufid;

				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IS", 2, false);
				String wherePart = QueryParameter.convertToWherePart(sqlUtils, tableSql);
				if (settings.getTreeStructure() == 1) {
					wherePart = "AND tblBuendel.Status > 299 " + wherePart + additional;
				} else {
					wherePart = "AND tblBuendel.Status > 99 " + wherePart + additional;
				}
				pstList.setObject("where", wherePart);
				pstList.setObject("SearchID", getStartClass().getSessionID().toString());
			}
			rsList = pstList.executeQuery();

			triggerNewSort = false;
			// The table's sort order is put into settings before building, because the builder
			// receives settings; the secondary sort is stored only when the primary has a
			// direction.
			int[] sortOrder = ticketDataModel.getSortingDirective(true);
			int sortColumn;
			if (sortOrder[1] != 0) {
				sortColumn = sortOrder[0];
			} else {
				sortColumn = -1;
			}

			settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
			if (sortColumn > -1) {
				sortOrder = ticketDataModel.getSortingDirective(false);
				settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
			}

			// A found row updates the existing model, or is added as a new row.
			if (rsList.next()) {
				if (auf != null) {
					TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());
				} else {
					final TicketProcessingModelImpl ticket =
							TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
					ticketDataModel.addRow(ticket);
				}
			} else {
				if (auf != null) {
					ticketDataModel.removeTicket(auf);
					return false;
				}
			}

			if (triggerNewSort) {
				ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
			}
		} catch (Exception e) {
			HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
		} finally {
			try {
				rsList.close();
			} catch (Throwable e1) {
			}
			try {
				pstList.close();
			} catch (Throwable e1) {
			}
		}
		return true;
	}

	@Override
	public int getCurrentSelection() {
		// In the table, returns the id of the only selected ticket, or -1 with none or several; in
		// the workflow view the panel answers.
		if (settings.isTableShowing()) {
			return listSelection.size() == 1 ? listSelection.get(0).getTicketId() : -1;
		}
		return workFlowPanel.getSelectedTicketId();
	}

	@Override
	public Object getFieldValue(String[] name) {
		// In the table view, values exist only for exactly one selected ticket and a table and
		// column pair. Lookup fields return DataObjects from the matching data handler, and plain
		// fields the stored value. An unknown pair is logged and gives null; the workflow view
		// answers for itself.
		if (settings.isTableShowing()) {
			if (listSelection.size() != 1 || name == null || name.length != 2) {
				return null;
			}
			if ("tblAuftraege".equals(name[0])) {
				if (TBLAUF_RES[1].equals(name[1])) {
					final ResourceModel resource = listSelection.get(0).getResource();
					return resourcenDH.getDao(resource.getResourceId());
				} else if (TBLAUF_KATEG[1].equals(name[1])) {
					final CategoryModel category = listSelection.get(0).getCategory();
					if (category != null) {
						return kategorienDH.getDao(category.getCategoryId());
					}
					return null;
				} else if (TBLAUF_DEADL[1].equals(name[1])) {
					return listSelection.get(0).getData().getDeadline();
				} else if (TBLAUF_ITI[1].equals(name[1])) {
					final ItilModel itil = listSelection.get(0).getItilData().getItilType();
					return itilDH.getDao(itil.getItilId());
				} else if (TBLAUF_KLA[1].equals(name[1])) {
					final ClassificationModel classification = listSelection.get(0).getClassification();
					return klassifizierungDH.getDao(classification.getClassificationId());
				} else if (TBLAUF_SPEZ[1].equals(name[1])) {
					return listSelection.get(0).getData().getIdentifier();
				} else if (TBLAUF_SUBJ[1].equals(name[1])) {
					return listSelection.get(0).getData().getSubject();
				} else if (TBLAUF_PRIO[1].equals(name[1])) {
					final PriorityModel priority = listSelection.get(0).getPriority();
					return prioritaetenDH.getDao(priority.getPriorityId());
				} else if (TBLAUF_AUFNR[1].equals(name[1])) {
					return listSelection.get(0).getTicketId();
				} else if (TBLAUF_WORKFLOW[1].equals(name[1])) {
					return listSelection.get(0).getData().getWorkFlowId();
				} else if (TBLAUF_AUFTRAG[1].equals(name[1])) {
					return previewPane.getEditorContentForCall(listSelection.get(0), new EditorText("Hallo Welt", false));
				}
			} else if ("tblBuendel".equals(name[0])) {
				if (TBLBUN_STATUS[1].equals(name[1])) {
					final StatusModel status = listSelection.get(0).getStatus();
					return statusDH.getDao(status.getStatusId());
				} else if (TBLBUN_BUN1[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField1();
				} else if (TBLBUN_BUN2[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField2();
				} else if (TBLBUN_BUN3[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField3();
				} else if (TBLBUN_BUN4[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField4();
				} else if (TBLBUN_ZEIT[1].equals(name[1])) {
					return listSelection.get(0).getData().getTargetTime();
				}
			} else if ("tblUser".equals(name[0])) {
				// Owner fields are null for a ticket without an owner.
				final UserModel ticketOwner = listSelection.get(0).getTicketOwner();
				if (ticketOwner == null) {
					return null;
				}
				if (TBLUSER_NAME[1].equals(name[1])) {
					return ticketOwner.getUsername();
				} else if (TBLUSER_GEB[1].equals(name[1])) {
					final CustomerModel customer = ticketOwner.getCustomer();
					return orteDH.getDao(customer.getCustomerId());
				} else if (TBLUSER_BGR[1].equals(name[1])) {
					final UsergroupModel usergroup = ticketOwner.getUsergroup();
					return benutzergrDH.getDao(usergroup.getGroupId());
				} else if (TBLUSER_TELE[1].equals(name[1])) {
					return ticketOwner.getTelefon();
				} else if (TBLUSER_ABT[1].equals(name[1])) {
					return ticketOwner.getDepartment();
				} else if (TBLUSER_KST[1].equals(name[1])) {
					return ticketOwner.getCostcenter();
				} else if (TBLUSER_FREI1[1].equals(name[1])) {
					return ticketOwner.getCustomizationField1();
				} else if (TBLUSER_FREI2[1].equals(name[1])) {
					return ticketOwner.getCustomizationField2();
				} else if (TBLUSER_FREI3[1].equals(name[1])) {
					return ticketOwner.getCustomizationField3();
				} else if (TBLUSER_FREI4[1].equals(name[1])) {
					return ticketOwner.getCustomizationField4();
				} else if (TBLUSER_FREI5[1].equals(name[1])) {
					return ticketOwner.getCustomizationField5();
				} else if (TBLUSER_COMPI[1].equals(name[1])) {
					return ticketOwner.getComputername();
				}
			}
			HelpDeskClient.debugOut(this, "Value not found: " + name[0] + " " + name[1], false);
			return null;
		}
		return workFlowPanel.getFieldValue(name);
	}

	protected void setBearbeiter(int aufCounter, String txBearbeiter) {
		// Only the table view keeps this value; the workflow view is not updated.
		if (settings.isTableShowing()) {
			final TicketProcessingModelImpl auf = findAuftrag(aufCounter);
			if (auf != null) {
				auf.getData().setLastProcessor(txBearbeiter);
			}
		}
	}

	private int ensureMandatoryFieldsSet(ArrayList<TicketProcessingModelImpl> auf) {
		// Checks only in the table view and only when mandatory fields are configured for context
		// 2. Index 0 always checks the resource, and index i checks mandatory field i-1 when it is
		// configured, hence the bound <= length.
		if (settings.isTableShowing() && hasMandatoryFields(2)) {
			final ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
			for (int i = 0; i <= DB_MANDATORY_FIELD.length; i++) {
				if (i == 0 || isMandatoryField(i - 1, 2)) {
					final String[] checkColumn;
					if (i == 0) {
						checkColumn = TBLAUF_RES;
					} else {
						checkColumn = DB_MANDATORY_FIELD[i - 1];
					}
					for (int n = 0; n < auf.size(); n++) {
						if (!hasValidValue(auf.get(n), checkColumn)) {
							// With several tickets, the first missing value ends the check with a
							// warning and -1; no input dialog is shown.
							if (auf.size() > 1) {
								JOptionPane.showMessageDialog(this,
										HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf",
												String.valueOf(auf.get(n).getTicketId())),
										HelpDeskClient.getTranslation("msgUnvollstaendig"),
										JOptionPane.WARNING_MESSAGE);
								return -1;
							}
							// For a single ticket, each missing field becomes an input entry
							// preset with its current value.
							final DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues(
									0,
									checkColumn, getStartClass(), null, this);
							feld.setValue(getFieldValue(checkColumn));
							problems.add(feld);
						}
					}
				}
			}
			if (problems.size() > 0) {
				final MandatoryFieldPanel eingabeAuforderung =
						new MandatoryFieldPanel(getStartClass().getFrame(), this, problems, true);
				// Cancelling the input returns -1. Otherwise bundle table fields are split off;
				// ticket table fields are written by AufID first, then bundle fields by BunID, and
				// either failure ends with -1.
				if (eingabeAuforderung.allValuesSet()) {
					final ArrayList<DbFieldValues> problemsBun = new ArrayList<DbFieldValues>();
					final TicketProcessingModelImpl auf0 = auf.get(0);
					for (int i = problems.size() - 1; i >= 0; i--) {
						if ("tblBuendel".equals(problems.get(i).getTableName())) {
							problemsBun.add(problems.remove(i));
						}
					}
					if (problems.size() > 0) {
						if (!updateData(problems, " WHERE AufID = " + auf0.getTicketId(), auf0.getTicketId())) {
							return -1;
						}
						for (int i = 0; i < problems.size(); i++) {
							final String colName = problems.get(i).getColumnName();
							final Object value = problems.get(i).getValue();

							try {
								// ITIL type and priority changes also get a history step old ->
								// new, with action -15 or 3; a failing step is logged, and the
								// local update still happens.
								if (TBLAUF_ITI[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1,
											auf0.getItilData().getItilType().getName() + " -> " + value
													, null, false, false, false,
											cache.getAction(-15),
											null, null, null, null, null, null, null, null, 0, null);
									getStartClass().getMainTabPanel()
											.addRealisierung(this, auf0.getTicketId(), false, false, step);

								} else if (TBLAUF_PRIO[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1,
											auf0.getPriority().getName() + " -> " + value
											, null, false, false, false,
											cache.getAction(3),
											null, null, null, null, null, null, null, null, 0, null);
									getStartClass().getMainTabPanel()
											.addRealisierung(this, auf0.getTicketId(), false, false, step);

								}
							} catch (Exception e) {
								HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
							}

							showMandatoryValues(auf0, "tblAuftraege", colName, value);
						}
					}
					if (problemsBun.size() > 0) {
						if (!updateData(problemsBun, " WHERE BunID = " + auf0.getTicketId(), auf0.getTicketId())) {
							return -1;
						}
						for (int i = 0; i < problemsBun.size(); i++) {
							showMandatoryValues(auf0, "tblBuendel", problemsBun.get(i).getColumnName(),
									problemsBun.get(i).getValue());
						}
					}
					return 1;
				}
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Writes every entry into one UPDATE of the table named by the first entry. The list must be
	 * non-empty, and all entries must share that table.
	 * @return whether the values were written
	 */
	private boolean updateData(ArrayList<DbFieldValues> missingMandatoryData, String where, int relatedTicketId) {
		CommandHandler.PreparedStatementWrapper pst = null;
		final StringBuffer valueBuffer = new StringBuffer();
		// Statement text is table SET col = ?, col = ? followed by the where part; two columns A
		// and B, for example, give tblAuftraege SET A = ?, B = ? WHERE AufID = 7.
		valueBuffer.append(missingMandatoryData.get(0).getTableName())
				.append(" SET ").append(missingMandatoryData.get(0).getColumnName())
				.append(" = ?");
		for (int i = 1; i < missingMandatoryData.size(); i++) {
			valueBuffer.append(", ").append(missingMandatoryData.get(i).getColumnName())
					.append(" = ?");
		}
		valueBuffer.append(where);
		try {
			// MetaUpdateCommand gets the statement text as parameter 1, the fixed value 2, the
			// session user id and false as parameters 2 to 4, and the values from 5 on, so size +
			// 4 parameters in total.
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "MetaUpdateCommand",
					missingMandatoryData.size() + 4, true);

			pst.setObject(1, valueBuffer.toString());
			pst.setInt(2, 2);
			pst.setInt(3, getStartClass().getSessionOwner().getUsrId());
			pst.setBoolean(4, false);
			int i;
			final int offset = 5;
			for (i = 0; i < missingMandatoryData.size(); i++) {
				final Object obj = missingMandatoryData.get(i).getValue();
				// DataObject values are bound by their key, except key -333, which binds the
				// object's value string.
				if (obj instanceof DataObject) {
					if (((DataObject) obj).key != -333) {
						pst.setInt(i + offset, ((DataObject) obj).key);
					} else {
						pst.setObject(i + offset, ((DataObject) obj).getValueString());
					}
				} else {
					pst.setObject(i + offset, obj);
				}
			}
			pst.execute();
			return true;
		} catch (Exception er) {
			// Failures are reported to the user and not rethrown; the caller then stops.
			HelpDeskClient.stacktraceOut(er, "AuftragsListe", getStartClass());
			JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(er),
					HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			try {
				pst.close();
			} catch (Throwable e) {
			}
		}
	}

	private void showMandatoryValues(TicketProcessingModelImpl auf, String dbTable, String dbColumn,
			Object value) {
		// Copies the written values into the model through the cache, so the row shows them
		// without a reload.
		if ("tblAuftraege".equals(dbTable)) {
			if (TBLAUF_RES[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.setResource((ResourceModel) cache.getResource(dao.key));
			} else if (TBLAUF_KATEG[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				if (dao != null) {
					auf.setCategory(cache.getCategory(dao.key));
				}
			} else if (TBLAUF_ITI[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.getItilData().setItilType(cache.getItilTyp(dao.key));
			} else if (TBLAUF_KLA[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.setClassification((ClassificationModel) cache.getClassification(dao.key));
			} else if (TBLAUF_SPEZ[1].equals(dbColumn)) {
				auf.getData().setIdentifier(value.toString());
			} else if (TBLAUF_PRIO[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.setPriority((PriorityModel) cache.getPriority(dao.key));
			}
		} else if ("tblBuendel".equals(dbTable)) {
			if (TBLBUN_BUN1[1].equals(dbColumn)) {
				auf.getData().setCustomizationField1(value.toString());
			} else if (TBLBUN_BUN2[1].equals(dbColumn)) {
				auf.getData().setCustomizationField2(value.toString());
			} else if (TBLBUN_BUN3[1].equals(dbColumn)) {
				auf.getData().setCustomizationField3(value.toString());
			} else if (TBLBUN_BUN4[1].equals(dbColumn)) {
				auf.getData().setCustomizationField4(value.toString());
			} else if (TBLBUN_ZEIT[1].equals(dbColumn)) {
				auf.getData().setTargetTime((Number) value);
			}
		}
	}

    @Override
    public void configToolPopup(MenuButtonPopup mbp) {
        // Rebuilt on each opening: toolbar submenu, view submenus (their radio items join the
        // shared group), preview submenu with a check on the active panel or on hide, then the
        // plugin actions.
        mbp.removeAll();
        JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar")); //$NON-NLS-1$
        toolPanel.initPopup(toolbarMenu);

        toolbarMenu.getPopupMenu().setBorder(
                BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                        UtilFunctions.DIALOG_CENTER_BORDER));
        mbp.add(toolbarMenu);

        JMenu ansichtMenu = new JMenu(HelpDeskClient.getTranslation("AnsichtNach")); //$NON-NLS-1$
        addViewMenu(ansichtMenu.getPopupMenu());
        mbp.add(ansichtMenu);

        JMenu preVieMenu = new JMenu(HelpDeskClient.getTranslation("Vorschau")); //$NON-NLS-1$
        JMenuItem aufFenster = HelpDeskClient.getMenuItem("VorschauAuf", this);
        preVieMenu.add(aufFenster);
        JMenuItem bearbFenster = HelpDeskClient.getMenuItem("VorschauRea", this);
        preVieMenu.add(bearbFenster);
        JMenuItem anoFenster = HelpDeskClient.getMenuItem("VorschauAno", this);
        preVieMenu.add(anoFenster);
        if (previewPane.isVisible() && previewPane.isButtonSelected("n")) {
            anoFenster.setIcon(checked);
        }
        JMenuItem nixFenster = HelpDeskClient.getMenuItem("Ausblenden", this);
        preVieMenu.add(nixFenster);
        if (previewPane.isVisible()) {
            if (previewPane.isButtonSelected("t")) {
                aufFenster.setIcon(checked);
            }
            if (previewPane.isButtonSelected("r")) {
                bearbFenster.setIcon(checked);
            }
        } else {
            nixFenster.setIcon(checked);
        }
        mbp.add(preVieMenu);

        List<Action> lazyActions = factory.createLazyActions(TicketListToolPopUpExtension.class);
        for (Action action : lazyActions) {
            JMenuItem menuItem = new JMenuItem(action);
            // Selectable plugin actions show the check icon when Action.SELECTED_KEY is true; a
            // missing value reads as the text null and counts as false.
            if (Boolean.valueOf(String.valueOf(action.getValue("selectableAction")))) {
                if (Boolean.valueOf(String.valueOf(action.getValue("SwingSelectedKey")))) {
                    menuItem.setIcon(checked);
                } else {
                    menuItem.setIcon(null);
                }
            }
            mbp.add(menuItem);
        }
    }

    private void prepareLoadList() {
        String commandName;
        String[] paramNames;
        Object[] params;

        // Open view: AdminEdit_IO with the tree filter as JSON in ResID. Other views: AdminEdit_IS
        // with status above 299 in the done view or 0 and up otherwise, and the session id as
        // SearchID.
        if (settings.getTreeStructure() == 0) {
            commandName = "AdminEdit_IO";
            paramNames = new String[] { "ResID" };
            params = new Object[] { RPCUtils.toJson(settings.getTableSql()) };
        } else {
            commandName = "AdminEdit_IS";
            paramNames = new String[] { "where", "SearchID" };

            String where = QueryParameter.convertToWherePart(sqlUtils, settings.getTableSql());
            if (settings.getTreeStructure() == 1) {
                where = "AND tblBuendel.Status > 299 " + where;
            } else {
                where = "AND tblBuendel.Status >= 0 " + where;
            }
            params = new Object[] { where, getStartClass().getSessionID().toString() };
        }
        ContinueListFill filler = new ContinueListFill(this, this);
        filler.setPreparedStatementParameters(paramNames, params);
        StatementProvider fillerThread = filler.setCommandName(getStartClass(), commandName);
        // The fill operation is stored in settings. It starts now only while the dialog is
        // showing; otherwise dialogActionImpl starts it once the dialog is shown.
        settings.setCurrentFillOperation(fillerThread);

        if (isShowing()) { // Damit nur, wenn die Liste geöffnet ist, die Daten geladen werden.
            // A second StatementProvider in the same pool only queries the location handler for
            // key 0.
            StatementProvider loadExecuter = new StatementProvider(getStartClass(), new CompleteAction() {

                @Override
                public void startExecution() {
                    orteDH.getDao(0);
                }

            });
            LockPane.callInPool(parent, loadExecuter);
            // The fill's pool gets a CancelHandler with key 0, which leads to cancelCalled.
            WorkerPool workerPool = LockPane.callInPool(parent, fillerThread);
            new CancelHandler(workerPool, this, 0);
        }
    }

    @Override
    public void cancelCalled(int key) {
        // The server-side search is cancelled on its own thread, and the rows are cleared. Key 0
        // clears the tree selection; key 1 shows an empty root of type 3 and selects the hidden
        // button 3, so no visible view button stays selected.
        getStartClass().startThread(
                new CancelSearchExecution(getStartClass().getSessionID(), getStartClass().getCommandHandler()));
        ticketDataModel.clear();
        if (key == 0) {
            getTree().getSelectionModel().clearSelection();
        } else if (key == 1) {
            DefaultTreeModel model = new DefaultTreeModel(
                    new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(3)), false);
            getTree().setModel(model);
            viewButtons[3].setSelected(true);
            settings.setTreeStructure(3);
            getTree().requestFocus();
        }
    }

    public void showGlobalError(Throwable error) {
        // Puts the dialog into an error state: silent reload is turned off, the rows are cleared,
        // the tree gets an empty root of type 4, and the hidden button is selected. A lost
        // connection (IllegalStateException with No valid Connection) shows no dialog.
        settings.setSilentTicketReplace(false);
        if (ticketDataModel != null) {
            ticketDataModel.clear();
        }
        DefaultTreeModel model = new DefaultTreeModel(
                new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(4)), false);
        getTree().setModel(model);
        viewButtons[3].setSelected(true);
        settings.setTreeStructure(3);
        if (error instanceof IllegalStateException && "No valid Connection".equals(error.getMessage())) {
            return;
        }
        JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(error),
                HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void loadListDaten(CommandHandler.PreparedStatementWrapper pstList, JJResultSet rsList, Throwable exception) {
        // Callback of the fill operation with the statement, the results and any error. If the
        // workflow card is showing, the switch to the table card is queued on the event dispatch
        // thread.
        if (!settings.isTableShowing()) { // Tabelle der Tickets anzeigen
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dataPanCardlayout.show(dataPanel, "Auftraege");
                    setDefaultFocusableComponent(tabelle);
                    settings.setTableShowing(true);
                    previewPane.setCall(null, false);
                }
            });
        }

        try {
            if (exception != null) {
                // A failure is rethrown into the catch below, which resets the view through
                // showGlobalError; the finally block closes results and statement in every case.
                throw exception;
            }
            // Silent replace keeps rows and selection. Every shown ticket's flag is reset with
            // setUnchecked(false), each result row updates its ticket or adds a new one, and
            // afterwards tickets whose flag is still false are removed.
            if (settings.isSilentTicketReplace()) {
                TicketProcessingModelImpl anzeigeWert; // Aktuell in der Vorschau angezeigter Auftrag
                ArrayList<TicketProcessingModelImpl> allShownTickets = new ArrayList<TicketProcessingModelImpl>();

                anzeigeWert = previewPane.getCurrentCall();

                for (int i = 0; i < ticketDataModel.getRowCount(); i++) {
                    TicketProcessingModelImpl ticket = ticketDataModel.getTicketAtRow(i);
                    if (ticket == null) {
                        continue;
                    }
                    allShownTickets.add(ticket);
                    ticket.setUnchecked(false);
                }
                TicketProcessingModelImpl auf;
                boolean modelChanged = false;
                int[] sortOrder = ticketDataModel.getSortingDirective(true);
                int sortColumn = sortOrder[1] != 0 ? sortOrder[0] : -1;
                settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
                if (sortColumn > -1) {
                    sortOrder = ticketDataModel.getSortingDirective(false);
                    settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
                }
                while (rsList.next()) {
                    int aufID = rsList.getInt("AufID");
                    auf = findAuftrag(aufID);
                    if (auf == null) {
                        modelChanged = true;
                        auf = TicketBuilder.getTicket(rsList, null, cache, settings,
                                getStartClass().getPluginManager());
                        ticketDataModel.addRow(auf);
                    } else {
                        TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());
                    }
                }
                ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
                settings.setSilentTicketReplace(false);
                for (int i = 0; i < allShownTickets.size(); i++) {
                    if (!allShownTickets.get(i).isUnchecked()) {
                        // When the removed ticket is the one in the preview, it is no longer
                        // reselected. Any other removal or any addition counts as a model change,
                        // after which the preview ticket is selected again.
                        if (anzeigeWert == allShownTickets.get(i)) {
                            anzeigeWert = null;
                        } else {
                            modelChanged = true;
                        }
                        ticketDataModel.removeTicket(allShownTickets.get(i));
                    }
                }
                if (modelChanged && anzeigeWert != null) {
                    ticketDataModel.selectRow(anzeigeWert);
                }
                tabelle.repaint();
            } else {
                // A normal load replaces all rows and scrolls to the top.
                ticketDataModel.clear();
                while (rsList.next()) {
                    TicketProcessingModelImpl auf = TicketBuilder.getTicket(rsList, null, cache, settings,
                            getStartClass().getPluginManager());
                    ticketDataModel.addRow(auf);
                }
                JScrollBar sb = tabelle.getScrollPane().getVerticalScrollBar();
                if (sb.isVisible() && sb.getValue() > 0) { // Scroll ganz nach oben
                    sb.setValue(0);
                }
            }
            // Tickets selected before the load are selected again where they are still present.
            if (selectedOrders != null) {
                int selectionCount = 0;
                for (int i = 0; i < selectedOrders.size(); i++) {
                    if (ticketDataModel.selectRow(selectedOrders.get(i))) {
                        selectionCount++;
                    }
                }
                tabelle.ensureSelectionIsVisible();
                if (!settings.isTableShowing() && selectionCount == 1) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (listSelection.size() > 0) {
                                previewPane.setCall(listSelection.get(0), false);
                            }
                        }
                    });
                }
            }
            // With process field plugins installed, process and task for all row ids are fetched
            // in one call in the background and stored as plugin data on each ticket, after which
            // the table repaints.
            if (parent.getStartClass().getPluginManager()
                    .getExtensionsByPoint(TicketProcessingFieldExtension.class).size() > 0) {
                DBAccessor dbA = getStartClass().getJsonRpcClient().createRPCProxy(DBAccessor.class);
                LockPane.callInPool(this, new AsyncWorker<Void, Void>() {
                    @Override
                    public Void call() throws Exception {
                        int rowCount = ticketDataModel.getRowCount();
                        List<Integer> allIds = new ArrayList<>();
                        for (int i = 0; i < rowCount; i++) {
                            TicketProcessingModelImpl t = ticketDataModel.getTicketAtRow(i);
                            int aufid = t.getTicketId();
                            allIds.add(aufid);
                        }
                        Map<Integer, String[]> processAndTaskForAllTickets = dbA
                                .getProcessAndTaskForAllTickets(allIds.stream().mapToInt(Integer::intValue).toArray());
                        for (int i = 0; i < rowCount; i++) {
                            TicketProcessingModelImpl t = ticketDataModel.getTicketAtRow(i);
                            String[] processAndTask = processAndTaskForAllTickets.get(t.getTicketId());
                            if (processAndTask != null) {
                                String processJSON = processAndTask[0];
                                ProcessDataVO processDataVO = new Json().fromJson(processJSON, ProcessDataVO.class);
                                t.setPluginData("process.processjson", processJSON);
                                t.setPluginData("process.processfield", processDataVO.getId());
                                t.setPluginData("process.taskfield", processAndTask[1]);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        HelpDeskClient.stacktraceOut(ex, "AuftragsListe process", getStartClass());
                    }

                    @Override
                    public void onSuccess(Void result) {
                        tabelle.repaint();
                    }
                });

            }
        } catch (Throwable e) {
            showGlobalError(e);
            HelpDeskClient.stacktraceOut(e, "AuftragsListe mode: " + settings.getTreeStructure() + " "
                    + settings.isSilentTicketReplace(), getStartClass());
        } finally {
            try {
                rsList.close();
            } catch (Throwable e1) {
            }
            try {
                pstList.close();
            } catch (Throwable e1) {
            }
        }
    }

    private void loadWorkflowDaten(Object key) {
        // Cards switch only when coming from the table; the preview is cleared before the workflow
        // loads.
        if (settings.isTableShowing()) { // Wenn Tickets gezeigt.
            dataPanCardlayout.show(dataPanel, "Workflows");
            setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
            settings.setTableShowing(false);
        }
        previewPane.setCall(null, false);
        workFlowPanel.loadData(key, settings);
    }

    /**
     * Setzt den Status der selektierten, ungelesenen Tickets auf gelesen.
     */
    private void setUnreadStatus() {
        ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();
        if (auftraege == null) {
            return;
        }
        // Each selected ticket with status 103 that is not open in a tab, and whose status 103 the
        // user may edit for its resource, gets its own worker. If no other client has it open,
        // status 100 is set, the refresh cycle is forced and the local status updated; otherwise
        // the exception message is shown.
        for (int i = 0; i < auftraege.size(); i++) {
            final TicketProcessingModelImpl auf = auftraege.get(i);
            StatusModel status = auf.getStatus();
            if (status.getStatusId() == 103
                    && !getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId())) {
                ResourceModel resource = auf.getResource();
                // Prüfen ob Berechtigung vorhanden
                if (getStartClass().isEditable(103, resource.getResourceId())) {
                    LockPane.callInPool(this, new AsyncWorker<Void, Void>() {
                        @Override
                        public Void call() throws Exception {
                            String serverAnswer = getStartClass().checkTicketOpen(auf.getTicketId());
                            if (serverAnswer == null) {
                                getStartClass().setBuendelStatus(auf.getTicketId(), 100, 0, 0);
                                getStartClass().forceRefreshCycle();
                                auf.setStatus(cache.getStatus(100));
                            } else {
                                throw new IllegalStateException(HelpDeskClient.getCombinedTranslation(
                                        "BearbeitenImposible", auf.getTicketId().toString(), serverAnswer));
                            }
                            return null;
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            JOptionPane.showMessageDialog(AuftragsListe.this, ex.getMessage(),
                                    "Information", JOptionPane.INFORMATION_MESSAGE);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            tabelle.repaint();
                        }
                    });
                }
            }
        }
    }

    protected void quickTicketExecuted(int id) {
        // The table reloads only this ticket; the workflow view reloads the workflow of the last
        // tree node.
        if (settings.isTableShowing()) { // gerade Tickets angezeigt?
            loadAuftrag(id);
        } else {
            loadWorkflowDaten(nodeToSelect.getKeyValue());
        }
    }
    /**
     * Set from access to action 5 in setInitialValues, which initDialog calls before deciding on
     * the new-ticket, quick ticket and workflow buttons.
     */
    private boolean newTicketsForOthers = false;

	/**
	 * Builds the UI in this order: defaults, tree popup and cached values, toolbar with view
	 * buttons and key bindings, tree, splits, table and workflow cards, listeners, and finally a
	 * click on the open view that loads the first list. It uses the pluginColumns loaded by
	 * preLoadingOperations.
	 */
	public void initDialog()
	{
	    if( !isInitialized() )
	    {
	        setInitialized( true );
	    }

        setDefaults( false );
	    GeneralFormattingInformation.readEscalateableStatusValues( getStartClass().getSystemProperties() );

		// The popup must exist before setInitialValues, which adds the first items to it.
		treePopup = new JPopupMenu();

		setInitialValues();

		AbstractButton btn;

		toolPanel = new ContextToolbarPanel( true );

		ButtonGroup viewGroup = new ButtonGroup();

		// Index order follows the tree structure numbers used in
		// viewButtons[settings.getTreeStructure()]: 0 open, 1 done, 2 search, and 3 a hidden
		// button without listener that is selected after a cancel or an error.
		viewButtons = new JToggleButton[4];
		viewButtons[0] = ( JToggleButton ) HelpDeskClient.getToolBarImageButton( "ticket_open_24.gif", "OffAnfr", 14, this);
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
		// The key bindings work anywhere in the window and pass true, so the toggle button gets
		// selected as well.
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
		paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "AnfSuchen");
		paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "AnfSuchen");
		getActionMap().put("AnfSuchen", new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				startSearch( true );
			}
		});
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
        // Up and Down only move the focus into the table.
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downinlist");
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upinlist");
		
		toolPanel.addSeparator();
		if ( newTicketsForOthers )
		{
			//neu-button
			toolPanel.addComponent( TicketButtonFactory.getNewTicketButton( getStartClass(), this ), 'q' );
		}
		String temp = getStartClass().getUserOption( "EPView" );
		// EPView holds one character: f hides the preview, and any other stored value shows it.
		// Without a valid value, the preview option is t.
		if ( ( temp != null ) && ( temp.length() == 1 ) )
		{
		    settings.setPreviewVisiblity( !temp.equals( "f" ) );
		} else
		{
			temp = "t";
		}

		// Most toolbar buttons are added only with the matching action access. The bundle button
		// is always present, and the unbundle button gets its popup listener only with access to
		// action -13.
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
		quickTicketBtn.setEnabled( false );		

		//workflows
		workflowBtn = HelpDeskClient.getToolBarImageButton( "workflow_24.gif", "154", 2, this );
		workflowBtn.setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + 
                                    workflowBtn.getText() + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + 
                                    HelpDeskClient.getTranslation( "wfaufTT" ) + "</p></html>");
		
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
		// ENode holds the last tree filter as JSON; an unreadable value is ignored and the default
		// filter stays.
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
		// Extra height goes 75 percent to the table card, and extra width 25 percent to the tree.
		verticalSplit.setResizeWeight(0.75);
		horizontalSplit.add( verticalSplit, "right" );
		
		horizontalSplit.setResizeWeight( 0.25 );
	
		dataPanCardlayout = new CardLayout();
		dataPanel = new JPanel( dataPanCardlayout );
		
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
		// Each column's comparator is registered in the model under its model index, for sorting.
		for( int i = 0; i < columnModel.getColumnCount(); i++ )
		{
		    ExtendedTableColumn column =(ExtendedTableColumn) columnModel.getColumn( i );
		    ticketDataModel.setClassComparator( column.getModelIndex(), column.getComparator() );
		}
		
		tabelle = new JTableImplementierung( ticketDataModel, columnModel, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);		
		tabelleSelMod = ( DefaultListSelectionModel ) tabelle.getSelectionModel();
	    tabelle.setFirstSelectionDetection( true );
		ticketDataModel.initToolTips();

		// The sort comes from Esort (default -1) and ESO, where t means direction 1 and anything
		// else -1.
		settings.setPrimaryTableSortDirective( getStartClass().getUserProfilInt( "Esort", -1 ),
		                                       "t".equals( getStartClass().getUserOption( "ESO" ) ) ? 1 : -1 );
        ticketDataModel.setSortingDirective( settings.getPrimaryTableSortColumn(), settings.getPrimaryTableSortDirection() );
		tabelle.setScrollPane( new JScrollPane( tabelle, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED ) );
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
		
		columnModel.addColumnModelListener( ticketDataModel );
		// Registers this dialog for timeProcessPut and timeProcessGet.
		getStartClass().getMainTabPanel().addToTimeProcess( this );
		// Fires OffAnfr, whose first call loads the open view.
		viewButtons[0].doClick();
		settings.setCurrentTicket( new TicketProcessingModelImpl[0] );
		
		configAddonsForDialog( null, toolPanel, null );
		toolPanel.initConfig( 'e', getStartClass() );

		try
		{
		    // Plugin toolbar errors are logged, so the dialog still opens.
		    factory.createToolbarItems( TicketListToolbarExtension.class, toolPanel );
        } catch( Throwable ex )
        {
            HelpDeskClient.stacktraceOut( ex, "PluginManager", getStartClass() );
        }
	}

    public AuftragsListe( Bearbeitung par, HelpDeskClient instance, String dlgName ) {
        super();

        parent = par;
        cache = instance.getDataCache();
        this.settings = createCoordinator( instance );
        this.treeupdater = new OrderTreeUpdater( this.settings, instance );
        // Default flags start at 1136, and access to action 4 adds 1. possibleActions is taken
        // before 8 is added, so bit 8 appears only once resetDialog sees a selection. With all
        // rights the defaults become 1136 + 1 + 8 + 4 + 512 = 1661, and the parent gets 1663.
        setDefaultButtons( 1136 );

        if( instance.checkAktionAccess( 4 ) ) {
            setDefaultButtons( getDefaultButtons() + 1 );
        }

        setPossibleActions( getDefaultButtons() );
        setDefaultButtons( getDefaultButtons() + 8 );
        init( instance, dlgName, true );

        if( getStartClass().checkAktionAccess( 7 ) ) {
            setDefaultButtons( getDefaultButtons() + 4 );
        }

        if( getStartClass().checkAktionAccess( 2 ) && instance.gotResourceEditPermission() ) {
            setDefaultButtons( getDefaultButtons() + 512 );
        }

        parent.setDefaultButtons( getDefaultButtons() + 2 );
        // CustomPanelAdder is injected so that plugins can place their components in this dialog.
        factory = instance.createLazyComponentFactory(
                new InjectableInstance[] { new InjectableInstance( new CustomPanelAdder() ) } );
    }

    @Override
    public void preLoadingOperations() {
        try {
            // Loads the plugin columns and step handlers that initDialog, finish and the delete
            // and workflow step paths iterate over.
            this.pluginColumns = PluginTicketListColumns.getAdditionalColumns( getStartClass(),
                    TicketOverviewColumnExtension.class );
            stepChangesHandler = getStartClass().createLazyComponentFactory( new InjectableInstance[0] )
                    .createInstances( ReaStepEditingExtension.class, PluginStepEditing.class );
        } catch( Exception ex ) {
            HelpDeskClient.stacktraceOut( ex, "Dialog Initialisierung", getStartClass() );
            JOptionPane.showMessageDialog( this, ex.getMessage(), HelpDeskClient.getTranslation( "Fehler" ),
                    JOptionPane.ERROR_MESSAGE );
            // Falls back to empty lists so later code can iterate without a null check.
            pluginColumns = new ArrayList<>();
            stepChangesHandler = new ArrayList<>();
        }
    }

    /**
     * Called once, from the constructor; a subclass may supply a different coordinator.
     */
    protected OrderOverviewDialogCoordinator createCoordinator( HelpDeskClient instance ) {
        return new OrderOverviewDialogCoordinator( instance, this );
    }

    private void setInitialValues() {
        // The view code comes from the ETreeSel option through getViewOption.
        settings.setDisplayType( AuftragsListe.getViewOption( getStartClass().getUserOption( "ETreeSel" ) ) );

        wfIco = ResourceCache.getResourceImage( "workflow_16.gif" );
        itilDH = cache.getData( CachedDataDisposer.ITIL, false );
        klassifizierungDH = cache.getData( CachedDataDisposer.KLASSIFIZIERUNG, false );
        prioritaetenDH = cache.getData( CachedDataDisposer.PRIORITAET, false );
        orteDH = cache.getData( CachedDataDisposer.ORT, false );
        statusDH = cache.getData( CachedDataDisposer.STATUS, false );
        // Status -217 shows the workflow icon.
        statusDH.getDao( -217 ).setIcon( wfIco );
        benutzergrDH = cache.getData( CachedDataDisposer.BENUTZERGRUPPE, false );
        resourcenDH = cache.getData( CachedDataDisposer.RESOURCE, false );
        kategorienDH = cache.getData( CachedDataDisposer.KATEGORIE, false );

        getStartClass().getKategorieRootNode();
        // Configurable tree field, default tblBuendel.BunFeld1; getMenueDisplayName supplies its
        // label.
        settings.setConfigurableFieldName( getStartClass().getInstanceProperty( "clienttreeconfig",
                "tblBuendel.BunFeld1" ) );
        displayableFreiName = getMenueDisplayName( settings.getConfigurableFieldName().toLowerCase() );
        checked = ResourceCache.getResourceImage( "ticket_close_16.gif" );

        settings.getTableFormattingInfos()
                .setNumberFormatter( (NumberFormat)HelpDeskClient.getFormatInstance( 12 ) );

        // Privilege 1048576 sets write access for everything, and 524288 sets read access for
        // everything.
        settings.setWriteAccessForEverything( getStartClass().hasPrivilege( 1048576 ) );
        settings.setReadAccessForEverything( getStartClass().hasPrivilege( 524288 ) );

        // With read access for everything and UsrResIDs set, the own-values toggle is offered and
        // dispatcher mode follows Eown (anything but t); without UsrResIDs, dispatcher mode is
        // always on. validIDs then holds every cached resource; otherwise it holds the UsrResIDs
        // list.
        if( settings.readAccessForEverything() ) {
            if( getStartClass().getInstanceProperty( "UsrResIDs" ).length() > 0 ) {
                settings.setDispatcherMode( !"t".equals( getStartClass().getUserOption( "Eown" ) ) );
                onlyResourceValues = HelpDeskClient.getMenuItem( settings.isDispatcherMode() ? null : checked,
                        HelpDeskClient.getTranslation( SHOW_RESOURCE_ONLY ), SHOW_RESOURCE_ONLY, this );
                treePopup.add( onlyResourceValues );
            } else {
                settings.setDispatcherMode( true );
            }
            Vector<DataObject> validResources = resourcenDH.getDataVector();
            validIDs = new int[validResources.size()];
            for( int i = 0; i < validResources.size(); i++ ) {
                validIDs[i] = validResources.get( i ).key;
            }
        } else {
            validIDs = UtilFunctions
                    .konvertKommaSeperatedStringToIntArray( getStartClass().getInstanceProperty( "UsrResIDs" ) );
        }
        // Timeline loading starts on a separate thread, so building the dialog does not wait for
        // it.
        new Thread( new Runnable() {
            @Override
            public void run() {
                prepareEskalationAndDeadlineDisplay();
            }
        } ).start();

        // The separator added after the resource message item marks where reConfigTreePopup stops
        // removing.
        resMessages = HelpDeskClient.getMenuItem( MENU_RES_MESSAGE, this );
        treePopup.add( resMessages );
        treePopup.addSeparator();

        group = new ButtonGroup();

        // sqlUtils is needed by startSearch, loadAuftrag and prepareLoadList.
        sqlUtils = new SqlUtilities( settings.getDatabaseSpecificSqlProvider().getDatabaseTyp() );
        newTicketsForOthers = getStartClass().checkAktionAccess( 5 );
    }

}

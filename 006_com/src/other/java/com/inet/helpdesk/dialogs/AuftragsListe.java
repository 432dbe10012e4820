/*
 * Swing panel that lists tickets in a table or a workflow panel beside a filter tree and a preview
 * pane, and runs list-wide actions on the selection: delete, finish, bundle, reactivate, mark
 * unread, quick tickets and workflows. The shared settings coordinator holds the tree structure (0
 * from executeOffene, 1 from startErledigte, 2 from searches, 3 after a cancel or an error), which
 * view shows, the sort directives and the SQL filter parts, and most methods branch on it. A tree
 * selection calls prepareLoadList, whose pooled ContinueListFill worker calls loadListDaten back
 * with the result set. The periodic timeProcessPut and timeProcessGet calls persist the layout and
 * trigger silent reloads. initDialog builds every component the other methods use.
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
import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketButtonFactory;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ContinueListFill;
import com.inet.helpdesk.dialogs.orderdata.threadactions.PrepareQuickticketMenuShow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNodeRenderer;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolPopUpExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketListToolbarExtension;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelSearchExecution;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.jj.cli.JJResultSet;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineDataLoader;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import javax.swing.event.TreeSelectionEvent;
import com.inet.helpdesk.components.table.TableUtlities;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.EntBuendelAction;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.text.Format;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import javax.swing.event.PopupMenuEvent;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.Kalender;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.TwoDatesSelection;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.dialogs.orderdata.TicketReadStatusManager;
import com.inet.helpdesk.dialogs.orderdata.threadactions.WriteBuendelStatus;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import java.awt.Cursor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.inet.gui.annotations.EdtForbidden;
import com.inet.gui.annotations.EdtRequired;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.BundleTickets;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import java.io.IOException;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.FinishProcessHandler;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;
import javax.swing.event.ListSelectionEvent;

/**
 * Ticket overview dialog that shows the ticket tree, the ticket list or the workflows, and a
 * preview area. It reacts to tree and list selection and is the dialog that plugin components are
 * injected into.
 *
 * Ticket list dialog: a tree on the left, a card panel with the ticket table or the workflow panel
 * on the upper right, and a preview pane below it. It listens to its own tree and table
 * selections.
 * Ticket list dialog. It routes button, menu and table-row commands, and switches between the
 * open, completed and search views held in settings.
 * Das Panel für die Auftragsliste.
 */
@SuppressWarnings("serial")
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

    /**
     * Lets plugin components take over the area right of the tree; the constructor injects one
     * instance into the component factory. The right side of horizontalSplit is either
     * verticalSplit itself or a wrapping vertical split with verticalSplit on top and the custom
     * component below it.
     */
    private class CustomPanelAdder implements CustomizableTab
    {

        /**
         * Assumes the right side is a JSplitPane. With the default layout that is verticalSplit,
         * so the result is its bottom component, the preview pane; while a custom component is
         * shown, the result is that component.
         */
        @Override
        public Component getCurrentComponent()
        {
            return ((JSplitPane)horizontalSplit.getRightComponent()).getBottomComponent();
        }

        /**
         * Drops the wrapping split and the custom component by putting verticalSplit back as the
         * right component.
         */
        @Override
        public void displayDefaultComponent()
        {
            horizontalSplit.setRightComponent(verticalSplit);
        }

        @Override
        public void displayCustomComponent(Component component, boolean fill)
        {
            Component right = horizontalSplit.getRightComponent();
            // Only the first custom component creates the wrapping split; while that split is in
            // place, later calls keep it and only swap its bottom component.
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

	/**
	 * Returns a ticket only when exactly one is selected in the active view; with none or several
	 * it returns null. The preview editor's current HTML and plain text are first written into the
	 * ticket's inquiry fields, so the returned model carries what the preview shows rather than
	 * the values loaded with the row.
	 */
	@Override
	public TicketViewModel getCurrentTicketViewModel() {
		ArrayList<TicketProcessingModelImpl> tickets = getSelectedTickets();
		if (tickets != null && tickets.size() == 1) {
			TicketProcessingModelImpl ticket = tickets.get(0);
			EditorText text = previewPane.getEditorContentForCall(ticket, new EditorText("", false));
			ticket.getData().setInquiryHtmlText(text.getHtml());
			ticket.getData().setInquiryText(text.getText());
			return ticket;
		}
		return null;
	}

	/**
	 * The list keeps no edits of its own, so commit and isChanged always report false and
	 * resetToSaved does nothing.
	 */
	@Override
	public boolean commit(boolean fireEvent) {
		return false;
	}

	@Override
	public boolean isChanged() {
		return false;
	}

	@Override
	public void resetToSaved() {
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

    /**
     * Action commands of the search mask. actionPerformed compares against the same text as
     * literals, so a change here has to be made there as well.
     */
    public static final String EXECUTE_SEARCH = "EXECUTE_SEARCH";

    public static final String CANCEL_SEARCH = "CANCEL_SEARCH";

    /**
     * Option to show only ticket where resource why the current user are available e.g. those for him to solve.
     */
    private static final String SHOW_RESOURCE_ONLY = "OnlyOwn";

    /**
     * Prefix of the commands of the view radio items. addMenItem appends the primary level times
     * ten plus the view type, and changeView strips the prefix to parse the number back: primary 5
     * with view 3 gives TreeSelectionValue_53 and then 53.
     */
    private static final String VIEW_MENU_KEY = "TreeSelectionValue_";

    /**
     * Button and menu commands. actionPerformed matches them as string literals, not through these
     * constants.
     */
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

    /** Die ausgewählten Aufträge, die bearbeitet werden sollen */
    /**
     * The list holding the selected orders
     * Current table selection. Handlers that read element 0 need at least one selected ticket, and
     * an empty list throws IndexOutOfBoundsException there.
     */
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();

    /** Einstellungen für die aktuelle Ansicht */
    /**
     * This object shall hold all settings and states that one must know to show a ticket list.
     */
    /** below are settings that are synced and persisted for the Tickets overview */
    /**
     * Defines and controls how the display looks. this object just contains data and no ui elements.
     */
    /** Settings which are transported between all noncolapsible components (trees, tables, actionhandler) */
    private final OrderOverviewDialogCoordinator settings;

    /**
     * class for updating the ticket tree
     * This object shall update one dialogs tree, when the other changes it.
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

    /** Splitpane to separate ticket table and workflow*/
    /**
     * split pane shown on the right side of the main split pane
     */
    private JSplitPane verticalSplit;

    /** Splitpane to separate tree and rest */
    /**
     * the main split pane of the dialog
     * - its right side holds the vertical split or a custom component
     */
    private JSplitPane horizontalSplit;

    /** divider location for the horizontal splitpane as a fraction (used for initialization)*/
    private double horizontalSplitFaktor;

    /** divider location for the vertical splitpane in percent*/
    private int currentVertical;

	/** current divider location for the horizontal splitpane in percent, -1 until initialized*/
    private int currentHorizontal = -1;

    /** the pane to switch the views */
    /**
     * panel showing either the ticket list or the workflows
     */
    private JPanel dataPanel;

    /**
     * CardLayout of the data panel
     */
    private CardLayout dataPanCardlayout;

    /** popup menu for unbundle button**/
    /**
     * the buendel option popup
     */
    private MenuButtonPopup entbuendelnPopup;

    /** popup menu for tree */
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

    /**
     * Workflow icon loaded in setInitialValues, which sets it on one status entry of statusDH.
     */
    private ImageIcon wfIco;

    /**
     * reference to the parent problem table
     */
    private Bearbeitung parent;

    /** Tabelle für die Auftragsansicht */
    /** Table for displaying tickets*/
    /** Tabelle und Selectionmodell für die anzuzeigenden Auftragdaten */
    /**
     * Die Tabelle, welche die Auftraege enthaelt
     */
    private JTableImplementierung tabelle;

    /** Model für die Auftragstabelle */
    /** data model for the table*/
    private OrderDataTableModel ticketDataModel;

    /** Selektionsmodel für die Tabelle */
    /**
     * The selectionModel of the table, containing the orders
     */
    private DefaultListSelectionModel tabelleSelMod;

	/**
	 * Rebuilds listSelection from the table's selection model in row order. Scanning from the
	 * lowest to the highest selected index covers non-contiguous selections: with rows 2 and 5
	 * selected, the loop checks rows 2 to 5 and adds only the tickets at rows 2 and 5. An empty
	 * selection leaves the list empty.
	 */
	private void fetchSelectedOrders() {
		listSelection.clear();
		if (!tabelleSelMod.isSelectionEmpty()) {
			int min = tabelleSelMod.getMinSelectionIndex();
			int max = tabelleSelMod.getMaxSelectionIndex();
			for (int i = min; i <= max; i++) {
				if (tabelleSelMod.isSelectedIndex(i)) {
					listSelection.add(ticketDataModel.getTicketAtRow(i));
				}
			}
		}
	}

	/**
	 * Returns a shallow copy of the selection of whichever view is showing. Callers such as
	 * reaktivieren and buendeln can therefore remove entries without changing listSelection or the
	 * workflow panel's own list.
	 */
	public ArrayList<TicketProcessingModelImpl> getSelectedTickets() {
		return settings.isTableShowing() ? (ArrayList) listSelection.clone() : (ArrayList) workFlowPanel.getSelectedTickets().clone();
	}

	/**
	 * Synchronized, so concurrent callers load the tree one after another. A tree structure of 4
	 * is first mapped back to 0 with execution type 0 and the first view toggle selected. Failures
	 * are printed; the message box appears only when update is false, so background reloads that
	 * pass true stay silent.
	 */
	private synchronized void showView(boolean update) {
		try {
			if (settings.getTreeStructure() == 4) {
				settings.setTreeStructure(0);
				settings.setExecutionType(0);
				viewButtons[0].setSelected(true);
			}
			treeupdater.loadTree();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			if (!update) JOptionPane.showMessageDialog(AuftragsListe.this, UtilFunctions.asHtmlForMessageBox(HelpDeskClient.getTranslation("msgNoDataSearchError") + ex.getMessage()), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Tells the user that the search found nothing and clicks the toggle of the current tree
	 * structure, which runs its handler again. With structure 2, that click reaches startSearch
	 * and reopens the search mask.
	 */
	public void unsuccessfulSearch() {
		JOptionPane.showMessageDialog(AuftragsListe.this, HelpDeskClient.getTranslation("msgNoDataSearch"), HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
		viewButtons[settings.getTreeStructure()].doClick();
	}

	/**
	 * Terms of the last search. executeOffene and startErledigte reset them to null. The array
	 * itself is returned, not a copy.
	 */
	@Override
	public String[] getHighlightList() {
		return highlightList;
	}

	/**
	 * Linear scan for an action id; an empty array yields false.
	 */
	private static boolean isActionAvailable(int searchedActionId, ActionModel[] allowedActions) {
		boolean actionAvailable = false;
		for (ActionModel allowedAction: allowedActions) {
			if (allowedAction.getActionId() == searchedActionId) {
				actionAvailable = true;
				break;
			}
		}
		return actionAvailable;
	}

	/**
	 * Derives the toolbar flags from the actions that the state controller allows for the current
	 * selection. Starting from 1137, an action whose resulting status is 400 adds 4, any other
	 * resulting status of 300 or more adds 0x200, and only an action with a lower status can flag
	 * ITIL with id -15. A non-empty selection adds 8, so all three together give 1137 | 4 | 512 |
	 * 8 = 1661.
	 */
	@Override
	public void resetDialog(TicketViewModel[] selectedTickets) {
		ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();
		int buttonFlags = 1137;
		boolean itilAllowed = false;
		for (ActionModel action: allAllowedActions) {
			int status = action.getResultingStatus().getStatusId();
			if (status == 400) {
				buttonFlags |= 4;
			} else if (status >= 300) {
				buttonFlags |= 0x200;
			} else if (action.getActionId() == -15) {
				itilAllowed = true;
			}
		}
		if (settings.getSelectedOrderCount() > 0) {
			buttonFlags |= 8;
		}
		setPossibleActions(buttonFlags);
		// Only the displayed dialog pushes its flags to the main tab panel, so a hidden list does
		// not overwrite another dialog's button state.
		if (getStartClass().getMainTabPanel().getDisplayedDialog() == this) {
			getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
		}
		
		copyListSelection.setEnabled(settings.getSelectedOrderCount() > 0);
		//if itil object could be found
		if(itilBtn != null) {
			if (!settings.isSilentTicketReplace()) {
				itilBtn.setEnabled(itilAllowed && (settings.getStateController().getItilLinkCount() > 0 || settings.getStateController().slavesSelected()));
				itilAdd.setEnabled(itilAllowed && settings.getStateController().slavesSelected());
				itilShow.setEnabled(itilAllowed && settings.getStateController().getItilLinkCount() > 0);
			}
		}
		workflowBtn.setEnabled(settings.getStateController().workflowsPossible());
		quickTicketBtn.setEnabled(settings.getStateController().quickticketsPossible());
		// Bundling needs the table view, action -1 and a selected row. Unbundling needs the table
		// view and action -13. Reactivating needs action -2 in either view.
		buendelnBtn.setEnabled(settings.isTableShowing() && isActionAvailable(-1, allAllowedActions) && tabelle.getFirstSelectedRow() > -1);
		entbuendelnBtn.setEnabled(settings.isTableShowing() && isActionAvailable(-13, allAllowedActions));
		reaktivierenBtn.setEnabled(isActionAvailable(-2, allAllowedActions));
	}

	@Override
	public void finalDialogUpdate(TicketViewModel[] selectedTickets) {
	}

    /** panel for displaying worfkflow information */
    /** Panel für anzuzeigende Workflows */
    /** Panel for workflow processing */
    private WorkFlowProcessing workFlowPanel;

    /** Buttons für das Umschalten der Ansichten */
    /**
     * Buttons for toggling between table and workflow display
     */
    /** Buttons zum Wechseln der Tabellenansicht */
    private JToggleButton[] viewButtons;

    /**
     * Data handlers loaded from the cache in setInitialValues. getFieldValue uses them to turn ids
     * into their entries.
     */
    private DataHandler prioritaetenDH;

    private DataHandler statusDH;

    /** Data handler for orte table */
    private DataHandler orteDH;

    private DataHandler resourcenDH;

    private DataHandler itilDH;

    private DataHandler benutzergrDH;

    private DataHandler klassifizierungDH;

    /**
     * The open search mask. startSearch sets it, and actionPerformed clears it once it has handled
     * the mask's result.
     */
    private AuftragsSuchmaske suchmaske;

    /**
     * Map created once and handed to every new search mask.
     */
    private HashMap<String, Object> suchmaskenWerte;

    /** preview for a single ticket*/
    /** Preview Pane */
    private AuftragsPreView previewPane;

    /**
     * Terms parsed from the last search input in actionPerformed, passed to the preview for
     * highlighting.
     */
    private String[] highlightList;

    /** Button for ITIL-Reference */
    private AbstractButton itilBtn = null;

    /** buttons for bundling and unbundling the selected tickets */
    private AbstractButton buendelnBtn;

    private AbstractButton entbuendelnBtn;

    private AbstractButton reaktivierenBtn;

    // a reference to the workflow execution button
    private AbstractButton workflowBtn;

    /**
     * Enabled by resetDialog when the state controller allows quick tickets; shown on the toolbar
     * only when newTicketsForOthers is set.
     */
    private MenuButton quickTicketBtn;

    private JMenuItem itilAdd;

    private JMenuItem itilShow;

    private JMenuItem copyListSelection;

    /**
     * The view item selected last. changeView reads its parent popup to move the check mark away
     * from the old submenu.
     */
    private JRadioButtonMenuItem currentRBMI;

    /**
     * Every rebuilt view menu adds its items to this same group.
     */
    private ButtonGroup group;

    /** The name of the free added field */
    private String displayableFreiName;

	/** orders that are selected again after the list was loaded */
    private ArrayList<TicketProcessingModelImpl> selectedOrders;

	/**
	 * Joins ticket ids with a comma and a space: null gives null, an empty list gives an empty
	 * string, and ids 12 and 1500 unformatted give 12, 1500. With formatiert set, each id goes
	 * through the table's number formatter instead of toString.
	 */
	public String getOrdersString(ArrayList<TicketProcessingModelImpl> aufs, boolean formatiert) {
		if (aufs == null) {
			return null;
		}
		if (aufs.size() == 0) {
			return "";
		}
		NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
		Integer ticketID = aufs.get(0).getTicketId();
		StringBuffer buf = new StringBuffer(formatiert ? formatter.format(ticketID) : ticketID.toString());
		for (int i = 1; i < aufs.size(); i++) {
			ticketID = aufs.get(i).getTicketId();
			buf.append(", ").append(formatiert ? formatter.format(ticketID) : ticketID.toString());
		}
		return buf.toString();
	}

	/**
	 * Handles selection changes of the table and, in its else branches, of the workflow panel.
	 * Adjusting events are skipped, so a drag is handled once. The coordinator's current tickets
	 * always follow the active view's selection, and the preview gets a ticket only when exactly
	 * one is selected, otherwise null.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		TicketProcessingModelImpl selectedCall = null;
		DefaultListSelectionModel selmod = (DefaultListSelectionModel) e.getSource();
		// On an empty selection, only the active view's list is cleared and the addons are told
		// that nothing is selected.
		if (selmod.isSelectionEmpty()) {
			settings.setCurrentTicket(new TicketProcessingModelImpl[0]);
			if (settings.isTableShowing()) {
				listSelection.clear();
			}
			else {
				workFlowPanel.getSelectedTickets().clear();
			}
			addonLoad(false);
		}
		else {
			if (settings.isTableShowing()) {
				fetchSelectedOrders();
				if (listSelection.size() == 1) {
					selectedCall = listSelection.get(0);
				}
				// selectedOrders keeps this snapshot, so loadListDaten can select the same tickets
				// again after a reload.
				selectedOrders = getSelectedTickets();
				TicketProcessingModelImpl[] newSelection = listSelection.toArray(new TicketProcessingModelImpl[listSelection.size()]);
				settings.setCurrentTicket(newSelection);
			}
			else {
				workFlowPanel.fetchSelectedWFOrders();
				if (workFlowPanel.getSelectedTickets().size() == 1) {
					selectedCall = (TicketProcessingModelImpl) workFlowPanel.getSelectedTickets().get(0);
				}
				TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray(new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()]);
				settings.setCurrentTicket(newSelection);
			}
			addonLoad(true);
		}
		previewPane.setCall(selectedCall, false);
	}

    /**
     * Element 0 is the key that timeProcessGet reads the server change index from; timeProcessPut
     * writes the resource member string under the same literal key.
     */
    private Object[] requestData = new Object[]{"DIALOG103", null};

    // Store positions for: actual row, total rows, previous order, next order
    private int positions[] = new int[4];

    /**
     * Holds the IDs of the resources whose tickets the current user may see.
     */
    private int[] validIDs;

    /** Cache für Ressourcen, Aktionen usw. */
	/** cached data used to build the tickets */
    private CachedDataDisposer cache;

  /**
   * Deletes in two pooled workers. The first asks the server, off the event thread, who holds a
   * lock on each ticket. Its onSuccess stops when every ticket is locked, asks to delete the rest
   * when some are, and asks once for the whole id list when none are; ordersToDelete is then
   * filtered in place, which only touches the copy from getSelectedTickets. The second worker
   * deletes ticket by ticket and then updates the table, the selection and the tree. With three
   * tickets and one of them locked, the user confirms and two are deleted.
   */
  @EdtRequired
  private void executeDeleteWithTicketOwnerCheck(final ArrayList<TicketProcessingModelImpl> ordersToDelete,final boolean normalOrders) {

    LockPane.callInPool(getStartClass().getFrame(),new DefaultAsyncWorker<HashMap<Integer,String>,Void>(HelpDeskClient.getTranslation("Löschen") + " ...",false,"Auftragsliste",this){

      @Override
      public HashMap<Integer,String> call() throws Exception {
        HashMap<Integer,String> beingEdited = new HashMap<Integer,String>();

        // Stops early when the worker is cancelled. A null holder means that no lock was reported
        // for that ticket.
        for (int i = 0; i < ordersToDelete.size() && ! isCancelled(); ++i) {

          TicketProcessingModelImpl auftrag = ordersToDelete.get(i);

          String ticketHolder = getTicketLockHolder(auftrag);
          if (ticketHolder != null) {
            beingEdited.put(auftrag.getTicketId(),ticketHolder);
          }
        }

        return beingEdited;
      }

      @Override
      public void onSuccess(HashMap<Integer,String> beingEdited) {

        // Counts are compared because beingEdited holds one entry per locked ticket id.
        if (beingEdited.size() == ordersToDelete.size()) {
          JOptionPane.showMessageDialog(AuftragsListe.this,HelpDeskClient.getTranslation(ordersToDelete.size() == 1 ? "msgLoeschen" : "msgLoeschenMore"),"Information",JOptionPane.INFORMATION_MESSAGE);
          return;
        }

        if (beingEdited.size() > 0) {
          if (JOptionPane.showConfirmDialog(AuftragsListe.this,HelpDeskClient.getTranslation("msgLoeschenNotAll"),
              "Information",JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
          }

          ArrayList<TicketProcessingModelImpl> toDelete = new ArrayList<TicketProcessingModelImpl>();

          Set<Integer> auftragIds = beingEdited.keySet();
          for(TicketProcessingModelImpl auf:ordersToDelete) {
            if(!auftragIds.contains(auf.getTicketId())) {
              toDelete.add(auf);
            }
          }

          ordersToDelete.clear();
          ordersToDelete.addAll(toDelete);
        }
        else {
          // splitString breaks a long id list into lines after commas before it goes into the
          // dialog.
          String str = splitString(HelpDeskClient.getCombinedTranslation(ordersToDelete.size() > 1 ? "msgLoeschenAuftragM" : "msgLoeschenAuftrag",getOrdersString(ordersToDelete,true)),"\n");

          if (JOptionPane.showConfirmDialog(AuftragsListe.this,str,HelpDeskClient.getTranslation("Löschen"),JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
          }
        }

        LockPane.callInPool(AuftragsListe.this.getStartClass().getFrame(),new DefaultAsyncWorker<Void,Void>(HelpDeskClient.getTranslation("Löschen") + " ...",false,"Auftragsliste",AuftragsListe.this){

          // Tickets whose delete call did not throw SQLException. Both onSuccess and onCancel
          // remove exactly these rows.
          private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

          @Override
          public Void call() throws Exception {

            for (int i = 0; i < ordersToDelete.size() && ! isCancelled(); ++i) {
              try {
                // An SQLException for one ticket is logged and the loop goes on, leaving that
                // ticket out of removed.
                TicketProcessingModelImpl auftrag = ordersToDelete.get(i);

                executeDeleteWithoutTicketOwnerCheck(normalOrders, auftrag,this);

                removed.add(auftrag);

              }
              catch (SQLException ex) {
                HelpDeskClient.stacktraceOut(ex,"AuftragsListe",AuftragsListe.this.getStartClass());
              }
            }

            return null;
          }

          @Override
          public void onSuccess(Void t) {
            // Read before any rows are removed. change counts the selected rows at or above the
            // bottom visible row, so bottomRow - change is where that row ends up afterwards.
            // Example: bottom row 20 with rows 3, 5 and 25 selected gives change 2 and a scroll
            // target of 18.
            int bottomRow = tabelle.calcVisibleRows()[1];
            int[] selectedRows = tabelle.getSelectedRows();

            // The target starts at the row after the last selected one. It is -1 when no row or
            // every row is selected, leaving nothing to select afterwards.
            int selectionTargetPosition = selectedRows.length > 0 && tabelle.getRowCount() > selectedRows.length ? selectedRows[selectedRows.length - 1] + 1 : - 1;

            int change = 0;
            for (int selectedRow : selectedRows) {
              if (selectedRow <= bottomRow) {
                ++change;
              }
            }

            // Example with 10 rows and rows 7 and 9 selected: the target starts at 10, which is
            // past the end, so it is clamped to 9. Row 9 is selected, so the backward loop moves
            // to 8 and stops there.
            if (selectionTargetPosition != - 1) {
              // den ersten Marker nach dem letzten finden
              boolean selectionPossible = false;
              while (! selectionPossible && tabelle.getRowCount() > selectionTargetPosition) {
                if (UtilFunctions.isOnPosition(selectionTargetPosition,selectedRows) > - 1) {
                  selectionTargetPosition++;
                }
                else {
                  selectionPossible = true;
                }
              }
              // nicht gefunden? Dann den ersten vor dem ersten Marker suchen
              if (tabelle.getRowCount() <= selectionTargetPosition) {
                selectionTargetPosition = tabelle.getRowCount() - 1;
              }

              while (! selectionPossible && selectionTargetPosition > - 1) {
                if (UtilFunctions.isOnPosition(selectionTargetPosition,selectedRows) > - 1) {
                  selectionTargetPosition--;
                }
                else {
                  selectionPossible = true;
                }
              }
            }

            // Resolved to a ticket here because the removals below shift the row indices.
            TicketProcessingModelImpl selectionTarget = ticketDataModel.getTicketAtRow(selectionTargetPosition);

            bottomRow = bottomRow - change;

            // Each removed ticket goes through removeTicketFromList with status 400, the status
            // that doChange is given for deletions. The tree structure then decides between
            // dropping the row and reloading it.
            for (int i = 0; i < removed.size() && ! isCancelled(); ++i) {

              TicketProcessingModelImpl auftrag = removed.get(i);

              removeTicketFromList(auftrag,auftrag.getTicketId(),400);
            }

            // When listSelection is empty after the removals, the computed neighbour is stored as
            // selectedOrders, which loadListDaten selects after the next reload; a refresh cycle
            // is then started.
            if (settings.isTableShowing()) {
              if (listSelection.size() == 0) {
                if (selectionTarget != null) {
                  listSelection.add(selectionTarget);
                  selectedOrders = getSelectedTickets();
                }

                refreshTree();

                final int showIndex = bottomRow;
                // Scrolling and focus are posted to the event queue, so they run after the current
                // event has been processed.
                SwingUtilities.invokeLater(new Runnable(){
                  @Override
                  public void run() {
                    tabelle.ensureRowIsVisible(showIndex);
                    tabelle.requestFocus();
                  }
                });
              }
              else {
                // Rows are still selected, so only the coordinator's current tickets and the
                // painting are updated.
                TicketProcessingModelImpl[] newSelection = listSelection.toArray(new TicketProcessingModelImpl[listSelection.size()]);

                tabelle.repaint();

                settings.setCurrentTicket(newSelection);
              }
            }
            else {
              TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray(new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()]);

              workFlowPanel.repaint();

              settings.setCurrentTicket(newSelection);
            }
          }

          @Override
          public void onFailure(Throwable caught) {
            HelpDeskClient.stacktraceOut(caught,"Auftragsbearbeitung",AuftragsListe.this.getStartClass());
          }

          // On cancel no neighbour is selected; the rows already deleted are removed and the tree
          // is refreshed.
          @Override
          public void onCancel() {

            for (int i = 0; i < removed.size(); ++i) {
              TicketProcessingModelImpl ticket = removed.get(i);

              removeTicketFromList(ticket,ticket.getTicketId(),400);

            }

            refreshTree();

          }
        });
      }
    });

  }

  /**
   * Runs the client's refresh cycle on a thread from getStartClass().startThread instead of on the
   * caller's thread.
   */
  private void refreshTree() {
    getStartClass().startThread(new Runnable(){
      @Override
      public void run() {
        getStartClass().forceRefreshCycle();
      }
    });
  }

  /**
   * Deletes one ticket by writing a step with cache action 7. Table tickets go through doChange
   * with status 400, flag 0, mail type 0, KEINE_PAUSCHALE and the plugin step handlers. Workflow
   * tickets go through doWfChange, which takes the status from the action instead.
   */
  protected void executeDeleteWithoutTicketOwnerCheck(final boolean normalOrders,final TicketProcessingModelImpl auftrag,final AsyncWorker<?,?> worker) throws Exception {

    ReaStep step = new ReaStep(getStartClass(),
      null,-1,null,
      null,false,
      false,false,
      cache.getAction(7),null,
      null,null,
      null, null,
      null,null,null,0);

    if (normalOrders) {
      doChange(step,auftrag,auftrag.getTicketId(),400,0, 0,KEINE_PAUSCHALE,worker,stepChangesHandler);
    }
    else {
      doWfChange(step,auftrag, worker);
    }
  }

  /**
   * Wenn ein String sehr lang ist wird er anhand von Komma zeilenweise getrennt.
   *
   * @param inString
   *            String
   * @param split
   *            Separator
   * @return String mit Separator an den Stellen an denen Komma standen.
   */
  public static String splitString(String inString,String split) {
    // Only strings longer than 150 characters change. count = length / 130, and for each i the
    // first comma-space at or after i * 130 keeps its comma while the following space is replaced
    // by split. A 300-character list therefore breaks after the commas at or after positions 130
    // and 260. With a one-character split such as a newline the length stays the same, so the
    // later offsets still line up. inString must not be null.
    if (inString.length() > 150) {
      int count = inString.length() / 130;

      for (int i = 1; i <= count; ++i) {
        int splitPos = inString.indexOf(", ",i * 130);
        if (splitPos > - 1) {
          inString = inString.substring(0,splitPos + 1) + split + inString.substring(splitPos + 2);
        }
      }
    }

    return inString;
  }

  /**
   * Records a workflow ticket's step with addRealisierung and notifies every plugin step handler.
   * It then sets the ticket's status from the resulting status of the step's action. The last
   * argument to setBuendelStatus is 4 only when that status is 300 or more but not 400 and the
   * ticket is its workflow's own ticket: status 310 with ticket id and workflow id both 55 gives
   * 4, while status 400 gives 0.
   */
  protected void doWfChange(ReaStep step,TicketProcessingModelImpl auf,AsyncWorker<?,?> executingWorker) throws Exception {
    int aufID = auf.getTicketId();

    getStartClass().getMainTabPanel().addRealisierung(this,aufID,false,false,null,step);
    for(PluginStepEditing handler: stepChangesHandler) {
    	handler.stepFinished(aufID, step.getReaId(),executingWorker);
    }
    ActionModel aktion = step.getAktion();
    StatusModel status = aktion.getResultingStatus();

    auf.setStatus(status);

    int flag = status.getStatusId() > 299 && status.getStatusId() != 400 && auf.getTicketId().equals(auf.getData().getWorkFlowId()) ? 4 : 0;

    getStartClass().setBuendelStatus(auf.getTicketId(),status.getStatusId(),0,flag);
  }

  /**
   * Records the step with addRealisierung, telling it whether pausch[0] is set and whether the
   * step has text. It then notifies the given handlers, triggers text changes for steps with text,
   * and writes status, flag and mail type. pausch needs at least two elements; the return value is
   * whatever setBuendelStatus returns.
   */
  protected int doChange(ReaStep step,TicketProcessingModelImpl auf,final int aufID,final int status,int flag,final int autoMailTyp,final Object[] pausch,AsyncWorker<?,?> executingWorker,List<PluginStepEditing> handlers) throws Exception {

    getStartClass().getMainTabPanel().addRealisierung(this,aufID,pausch[0] != null,step.getWas() != null,pausch[1],step);
    for(PluginStepEditing handler: handlers) {
    	handler.stepFinished(aufID,step.getReaId(),executingWorker);
    }
    if (step.getWas() != null) {
      getStartClass().triggerTextChanges(aufID); 
    }

    int version = getStartClass().setBuendelStatus(aufID,status,flag,autoMailTyp);

    return version;
  }

  /**
   * && binds tighter than ||, so the row is dropped for structure 1 with a status below 300, or
   * for structure 0 with a status of 300 or more. Any other structure except 0 reloads the single
   * row and, for a status of 300 or more, clears 0x200 from the button flags; subtracting 512
   * clears it because the bit has just been tested as set. Structure 0 with a status below 300
   * reloads the whole view silently. Example: structure 0 with status 400 removes the row.
   */
  private void removeTicketFromList(TicketProcessingModelImpl auf,int aufID,int status) {

    if (settings.getTreeStructure() == 1
      && status < 300 || settings.getTreeStructure() == 0 && status > 299) {

      // A null ticket is looked up by id. If it is not shown either, nothing is removed.
      if (auf == null) {
        auf = findAuftrag(aufID);
      }

      if (auf != null) {
        ticketDataModel.removeTicket(auf);
      }
    }
    else if (settings.getTreeStructure() != 0) {
      loadAuftrag(aufID);

      int possibleActions = getPossibleActions();

      if (status > 299 && (possibleActions & 0x200) != 0) {
        setPossibleActions(possibleActions - 512);

        getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
      }
    }
    else {
      showView(true);
    }
  }

  /**
   * Returns whether the list handled the change. Structure 1 with a status below 300 drops the row
   * and returns true even if the ticket was not shown. In the other non-zero structures, a shown
   * ticket is reloaded on its own; if the query no longer returns it, the view reloads silently
   * with execution type 1. Structure 0, or a ticket that is not in the table, returns false and
   * leaves the rest to the caller.
   */
  public boolean reloadOrderIfNecessary(int aufid,int status) {
    if (settings.getTreeStructure() == 1 && status < 300) {
      TicketProcessingModelImpl auf = findAuftrag(aufid);

      if (auf != null) {
        ticketDataModel.removeTicket(auf);
      }

      return true;
    }
    if (settings.getTreeStructure() != 0 && findAuftrag(aufid) != null) {

      if (! loadAuftrag(aufid)) {
        settings.setExecutionType(1);
        showView(true);
      }

      return true;
    }

    return false;
  }

  /**
   * Linear search over the table rows by ticket id, skipping null rows; returns null when the
   * ticket is absent.
   */
  private TicketProcessingModelImpl findAuftrag(int aufid) {

    for (int i = 0; i < ticketDataModel.getRowCount(); ++i) {
      TicketProcessingModelImpl auf = ticketDataModel.getTicketAtRow(i);

      if (auf != null && auf.getTicketId() == aufid) {
        return auf;
      }
    }

    return null;
  }

  /**
   * Goes to the workflow panel while that panel is on screen, otherwise to the matching table
   * ticket. An absent ticket is ignored.
   */
  protected void setAttachmentFlag(int aufid,boolean b) {

    if (workFlowPanel.isShowing()) {
      workFlowPanel.setAttachmentFlag(aufid,b);
    }
    else {
      TicketProcessingModelImpl auf = findAuftrag(aufid);
      if (auf != null) {
        auf.getData().setAttachments(b);
      }
    }
  }

  /**
   * Uses cache action 2 as the finishing action. The handler is told to ask the user unless
   * supressEndBox is set, and to ask always when that action needs text input.
   */
  private void executeFinish(ArrayList<TicketProcessingModelImpl> aufs,boolean supressEndBox) {

    ActionModel beendenAktion = cache.getAction(2);
    new FinishProcessHandler(getStartClass(),this,aufs,beendenAktion,settings.getStateController().getAvailableActions(),! supressEndBox || beendenAktion.isTextInputNeeded());

    handleFocusation();
  }

  /**
   * Finishes tickets in a pooled worker. Each ticket's open sub window is closed first, and a
   * table ticket that is its own workflow's ticket needs a confirmation. A step with the editor's
   * text, an optional time span and a resource is written with doChange for the table or
   * doWfChange for workflows, and the ticket then goes into removed. onSuccess and onCancel both
   * take those rows out of the list and refresh the tree, so a cancel keeps the tickets that were
   * already finished.
   */
  public void finish(final TicketProcessingModelImpl[] tickets,final ActionModel finishAction,final BaseEditor editor,final int minutes,boolean changedMailOption) {

    try {
      LockPane.callInPool(this,new DefaultAsyncWorker<Void,Void>(HelpDeskClient.getTranslation("AuftragEnde") + "...",false,this){

        private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

        @Override
        public Void call() throws Exception {
          boolean normalOrder = tabelle.isShowing();

          final Timestamp von;

          final Timestamp bis;

          // minutes becomes a span that ends now. The 60000L literal makes the product a long, so
          // 15 minutes gives a start 900000 ms back and large values do not overflow int
          // arithmetic.
          if (minutes > 0) {
            von = new Timestamp(System.currentTimeMillis() - minutes * 60000L);

            bis = new Timestamp(System.currentTimeMillis());
          }
          else {
            von = null;
            bis = null;
          }

          // Plugin handlers see the editor once, before any ticket is processed.
          if (editor != null) {
            for (PluginStepEditing handler : stepChangesHandler) {
              handler.stepCreation(editor,false);
            }
          }

          for (int i = 0; i < tickets.length && ! isCancelled(); ++i) {

            TicketProcessingModelImpl ticket = tickets[i];
            if (ticket != null) {
              Auftragsbearbeitung auftragsDlg = AuftragsListe.this.getStartClass().getMainTabPanel().getOrderDialog(ticket.getTicketId());
              if (auftragsDlg != null) {
                auftragsDlg.closeSubWindow(false,AuftragsListe.this.getStartClass().getMainTabPanel().getTicketReferences(ticket.getTicketId()));
              }

              // YES_OPTION is 0, so the ticket is processed when the workflow view is active, when
              // its id differs from its workflow id, or when the user confirms.
              if (! normalOrder || ! ticket.getTicketId().equals(ticket.getData().getWorkFlowId()) || 0 == (JOptionPane.showConfirmDialog(AuftragsListe.this,
                HelpDeskClient.getTranslation("msgWfFinish"),"#" + ticket.getTicketId() + "  " + HelpDeskClient.getTranslation("AuftragEnde"),JOptionPane.YES_NO_OPTION))) {

                // The handler list also serves as the lock, so building and writing a step never
                // overlaps with other code that synchronizes on the same list.
                synchronized (stepChangesHandler) {
                  String text = editor == null ? "" : editor.getText();
                  boolean html = editor == null ? false : editor.isHtml();

                  // A resource is attached only when minutes is positive. Its key then becomes the
                  // last step argument; otherwise that argument is 0.
                  DataObject res = minutes > 0 ? resourcenDH.getDao(ticket.getResource().getResourceId()) : null;

                  final ReaStep step = new ReaStep(AuftragsListe.this.getStartClass(),null,-1,null,text,html,false,false,finishAction,res,von,bis,null,null,null,null,null,res != null ? res.key : 0);

                  // Without a ticket owner, the fixed pair of WAHR and null is used; otherwise the
                  // pair comes from getAktionsPauschale for the owner's user id and the step's
                  // action. doChange reads elements 0 and 1.
                  Object[] pausch = ticket.getTicketOwner() == null ? new Object[]{UtilFunctions.WAHR,null} : AuftragsListe.this.getStartClass().getAktionsPauschale(step.getAktion(),ticket.getTicketOwner().getUsrId(),null);

                  if (normalOrder) {
                    // The mail type is 16 when the mail option was changed, otherwise 4. The
                    // status is the finishing action's resulting status.
                    doChange(step,ticket,ticket.getTicketId(),finishAction.getResultingStatus().getStatusId(),0,changedMailOption ? 16 : 4,pausch,this,stepChangesHandler);
                  }
                  else {
                    doWfChange(step,ticket,this);
                  }

                  // Added only after the write has returned, so the list updates in onSuccess and
                  // onCancel touch only processed tickets.
                  removed.add(ticket);
                }
              }
            }
          }

          return null;
        }

        @Override
        public void onSuccess(Void t) {

          for (int i = 0; i < removed.size(); ++i) {
            TicketProcessingModelImpl ticket = removed.get(i);

            removeTicketFromList(ticket,ticket.getTicketId(),finishAction.getResultingStatus().getStatusId());
          }

          refreshTree();
        }

        @Override
        public void onFailure(Throwable caught) {
          HelpDeskClient.stacktraceOut(caught,"Auftragsbearbeitung",AuftragsListe.this.getStartClass());
        }

        @Override
        public void onCancel() {

          for (int i = 0; i < removed.size(); ++i) {
            TicketProcessingModelImpl ticket = removed.get(i);

            removeTicketFromList(ticket,ticket.getTicketId(),finishAction.getResultingStatus().getStatusId());
          }

          refreshTree();
        }
      });

    }
    catch (Exception ex) {
      HelpDeskClient.stacktraceOut(ex,"Loading Ticket infos",getStartClass());
    }
  }

  /**
   * ensureMandatoryFieldsSet returns -1 to abort. Both 0 (nothing required) and 1 (values entered
   * and written) continue to executeFinish.
   */
  private void finishOrders(boolean supressEndBox) {
    ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();

    if (aufs != null && ensureMandatoryFieldsSet(aufs) != - 1) {

      executeFinish(aufs,	supressEndBox);
    }
  }

  /**
   * normalOrders comes from whether the table is showing; it later selects doChange or doWfChange
   * for each ticket.
   */
  private void deleteOrders(boolean normalOrders) {
	  
    ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
    if (aufs == null) {
      return;
    }

    executeDeleteWithTicketOwnerCheck(aufs,normalOrders);
  }

  /**
   * Shows the tickets linked to an ITIL master as search results. The where condition is YYY
   * followed by the read-all check and a space, for example YYYtrue, and the text parameter is the
   * session id and the master id, for example 77;1234. The search toggle is selected without
   * firing its action.
   */
  protected void showItilOrders(int masterID) {

    if (settings.getTreeStructure() != 2) {
      viewButtons[2].setSelected(true);
    }

    settings.setSearchWhereCondition("YYY" + (getStartClass().hasPrivilege(4096) || settings.readAccessForEverything()) + " ");

    settings.setTextSearchParameter(getStartClass().getSessionID() + ";" + masterID);

    settings.setTreeStructure(2);

    showView(false);
  }

  /**
   * Needs at least one selected ticket. A master-type ticket shows its own links. For other
   * tickets, checkMasterAccess returns the master id, or -1 when none is accessible, in which case
   * a message is shown.
   */
  private void showItil() {
    TicketProcessingModelImpl auf = (TicketProcessingModelImpl)getSelectedTickets().get(0);

    ItilModel itil = auf.getItilData().getItilType();

    if (itil.isMasterType()) {
      showItilOrders(auf.getTicketId());
    }
    else {
      int id = getStartClass().checkMasterAccess(auf.getTicketId(),settings.readAccessForEverything());

      if (id != - 1) {
        showItilOrders(id);
      }
      else {
        JOptionPane.showMessageDialog(this,HelpDeskClient.getTranslation("msgNoData"),"Access - Problem",JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * With a single selection, the ticket's current master is passed to the dialog, otherwise -1.
   * Nothing happens unless the user confirms a different master. Each ticket is then linked on its
   * own; failures are logged and the rest continue, and the list reloads in silent-replace mode.
   */
  private void addSelectedTicketsToMaster() {
    ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();

    int itilMasterID = - 1;

    if (auftraege.size() == 1) {
      itilMasterID = getStartClass().checkMasterAccess(auftraege.get(0).getTicketId(),true);
    }

    ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem(getStartClass(),this,itilMasterID);

    if (ilitp.okOption()) {
      int newValue = ilitp.selectionValue();

      if (itilMasterID != newValue) {

        for (int i = 0; i < auftraege.size(); ++i) {
          try {
            getStartClass().linkIncidentToProblem(newValue,auftraege.get(i).getTicketId());
          }
          catch (Exception er) {
            HelpDeskClient.stacktraceOut(er,"AuftragsListe",getStartClass());
          }
        }

        settings.setSilentTicketReplace(true);

        prepareLoadList();
      }
    }
  }

    /**
     * Component factory built in the constructor with a CustomPanelAdder injected. initDialog and
     * configToolPopup take toolbar items, value providers and popup actions from it.
     */
    private ClientComponentFactory factory;

    private ContextToolbarPanel toolPanel;

    // Um zu wissen, welche Tabelle angezeigt wird. Die Daten für die Tabelle
    // werden nicht immer neu geladen
    /**
     * This variable describes how the orders should be displayed.
     */
    private volatile int showType = 1;

    /**
     * Must run off the event thread because it makes a remote call. Returns the server-reported
     * holder of the ticket's lock, or null when none is reported or when the call throws
     * IOException, which is logged.
     */
    @EdtForbidden
    protected String getTicketLockHolder(TicketProcessingModelImpl chosenTicket) {
        JsonRpcClient rpc = getStartClass().getJsonRpcClient();
        ServerDataAccess serverData = rpc.createRPCProxy(ServerDataAccess.class);
        String holder = null;
        try {
            holder = serverData.getTicketLockHolder(chosenTicket.getTicketId());
        } catch (IOException ex) {
            HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
        }
        return holder;
    }

    /**
     * Must run on the event thread because it opens a message dialog; holder is inserted into the
     * translated text.
     */
    @EdtRequired
    protected void showTicketAlreadyHeldMessage(String holder) {
        String msg = HelpDeskClient.getCombinedTranslation("TicketOpen", holder);
        JOptionPane.showMessageDialog(this, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The model's reminder time changes only when the server call reports success. A null date
     * clears it, which is what the TerminRaus command passes.
     */
    private void setTermin(final Date date, final TicketProcessingModelImpl auf)
    {
        if (getStartClass().setTermin(date, auf.getTicketId()))
        {
            auf.getData().setReminderTime(date);
        }
    }

    /**
     * Zeigt die Aufträge der angegebenen Benutzer an. Ist der Dialog noch nicht
     * initialisiert, wird die Suche in einem eigenen Thread nachgeholt.
     * 
     * @param usrids The usr ids.
     */
    @SuppressWarnings ("hiding")
    public void showOrdersOfUser(final int[] usrids)
    {
        if (!isInitialized())
        {
            getStartClass().startThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Polls every 100 ms until dialogActionImpl stores 0 in showType; the
                        // field is volatile, so this thread sees the change. The search then runs
                        // on the event thread while this thread waits for it.
                        while (showType != 0)
                        {
                            Thread.sleep(100);
                        }
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                executeSearch("tblUser.UsrID " + UtilFunctions.getKommaSeperatedSQLString(usrids, true));
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        else
        {
            executeSearch("tblUser.UsrID " + UtilFunctions.getKommaSeperatedSQLString(usrids, true));
        }
    }

    /**
     * Delegates to ScopeChecker with the shared settings.
     */
    public boolean isInListScope(TicketValues ticketValues){
        return ScopeChecker.isInListScope(ticketValues, settings);
    }

    /**
     * Get the x of n information of an order as an array.
     * positions[0] -> position
     * positions[1] -> total
     * positions[2] -> previous
     * positions[3] -> next
     * 
     * @param aufid The aufid.
     * 
     * @return the positions of the order
     */
    protected int[] getXofN(int aufid)
    {
        positions[0] = findPosition(aufid);
        positions[1] = ticketDataModel.getRowCount();
        // Previous and next stay -1 when the ticket is not in the table. The same positions array
        // is returned on every call, so a later call overwrites what an earlier caller holds.
        positions[3] = positions[2] = -1;
        if (positions[0] != -1)
        {
            positions[2] = getNextPosition(-1, positions[0], false, true);
            positions[3] = getNextPosition(-1, positions[0], true, true);
        }
        return positions;
    }

    /**
     * Row index of the ticket, or -1. Unlike findAuftrag, it does not skip null rows.
     */
    private int findPosition(int aufid)
    {
        for (int i = 0; i < ticketDataModel.getRowCount(); i++)
        {
            if (ticketDataModel.getTicketAtRow(i).getTicketId().intValue() == aufid)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the next position of the ticket or the next ticket id depending on the param <code>postionSearch</code>.
     * 
     * @param aufid the id
     * @param pos he position
     * @param directionUp the direction
     * @param postionSearch true, to get the next position, false for the ticket id
     * 
     * @return the ticket id or an position
     */
    private int getNextPosition(int aufid, int pos, boolean directionUp, boolean postionSearch)
    {
        int i = pos != -1 ? pos : findPosition(aufid);
        TicketProcessingModelImpl auf;
        do
        {
            if (directionUp)
            {
                i++;
            }
            else
            {
                i--;
            }
            if (i < 0 || i >= ticketDataModel.getRowCount())
            {
                return -1;
            }
            auf = ticketDataModel.getTicketAtRow(i);
        }
        while (getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId().intValue()));
        if (postionSearch)
        {
            return i;
        }
        return auf.getTicketId();
    }

    /**
     * Move to the previous/next order and hand it with the {@link FinalOperation} to the read status handling.
     * 
     * @param aufid the id
     * @param directionUp the direction
     * @param extremPosition true, to go to the very first or last position
     * @param todoAfter the {@link FinalOperation} to execute at the end
     */
    public void move(int aufid, boolean directionUp, boolean extremPosition, FinalOperation todoAfter)
    {
        TicketProcessingModelImpl auf = null;
        int position = -1;
        if (extremPosition)
        {
            if (directionUp)
            {
                position = 0;
            }
            else
            {
                position = ticketDataModel.getRowCount() - 1;
            }
        }
        else
        {
            position = findPosition(aufid);
            if (directionUp)
            {
                position++;
            }
            else
            {
                position--;
            }
        }
        while (position >= 0 && position < ticketDataModel.getRowCount())
        {
            auf = ticketDataModel.getTicketAtRow(position);
            if (!getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId().intValue()))
            {
                tabelleSelMod.setSelectionInterval(position, position);
                listSelection.clear();
                listSelection.add(auf);
                TicketProcessingModelImpl ticket = auf;
                new TicketReadStatusManager(this, getStartClass(), ticket, todoAfter);
                return;
            }
            if (directionUp)
            {
                position++;
            }
            else
            {
                position--;
            }
        }
    }

    /**
     * Selects the ticket's row when it is shown; otherwise nothing changes.
     */
    public void tryToSelectOrder(int id)
    {
        int position = findPosition(id);
        if (position > -1)
        {
            tabelleSelMod.setSelectionInterval(position, position);
        }
    }

    /**
     * Runs a search in structure 2 limited to statuses above 99: sql tblAuftraege.WFID = 7 gives
     * AND tblBuendel.Status > 99 AND tblAuftraege.WFID = 7 with a trailing space. setSelected
     * marks the search toggle without firing its action, so the mask does not open.
     */
    private void executeSearch(String sql)
    {
        settings.setSearchWhereCondition("AND tblBuendel.Status > 99 AND " + sql + " ");
        settings.setTextSearchParameter(getStartClass().getSessionID().toString());
        viewButtons[2].setSelected(true);
        settings.setTreeStructure(2);
        settings.setExecutionType(0);
        showView(false);
    }

    /**
     * Keeps only tickets with a status of 300 or more that lies outside 360 to 364. The loop runs
     * backwards, so aufs.remove(i) does not shift entries still to be visited. Kept tickets with
     * resource id 0 move to auftlose. Example: statuses 250 and 362 are dropped, 310 with resource
     * 0 moves to auftlose, and 310 with resource 4 stays.
     */
    private void reaktivieren()
    { // Vorgang zurücksetzen
        ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
        ArrayList<TicketProcessingModelImpl> auftlose = null;
        if (aufs == null)
        {
            return;
        }
        int count = aufs.size();

        for (int i = count - 1; i >= 0; i--)
        {
            int status = aufs.get(i).getStatus().getStatusId();
            if (!(status < 300 || (status > 359 && status < 365)))
            {
                if (aufs.get(i).getResource().getResourceId() == 0)
                {
                    if (auftlose == null)
                    {
                        auftlose = new ArrayList<TicketProcessingModelImpl>();
                    }
                    auftlose.add(aufs.remove(i));
                }
            }
            else
            {
                aufs.remove(i);
            }
        }
        // Tickets that get a resource below are appended after this index. The worker therefore
        // sends -1 as the resource for indices below it and the newly chosen resource for the
        // rest.
        int ordersWithValidResource = aufs.size(); // number of orders which do not need to get a resource assigned
        if (auftlose != null)
        {
            String noResourceBaseString = ' ' + HelpDeskClient.getTranslation("EskaTitNoRes");
            BasicValueDialog bvd = new BasicValueDialog(getStartClass().getFrame(), null, null, noResourceBaseString,
                                                        36);
            // One dialog is reused for all tickets without a resource: the first pass adds the
            // selection panel, later passes call showDialog. A ticket is added back only when the
            // user confirms a selection; the server is told about the new resource first, and the
            // model then takes it from the cache.
            for (int n = auftlose.size() - 1; n >= 0; n--)
            { // Aufträge, die keine Ressource zugeordnet haben, bekommen jetzt
                // eine zugeordnet
                try
                {
                    bvd.resetDialogTitle("#" + auftlose.get(n).getTicketId() + noResourceBaseString);
                    if (bvd.getSelectionPanel() == null)
                    {
                        bvd.addCenterPanel(new SelectionPanel(getStartClass().getResourceRootNode(), false, null, 0), null, this, null);
                    }
                    else
                    {
                        bvd.showDialog();
                    }
                    if (bvd.okOption())
                    {
                        DataObject selection = (DataObject) bvd.getSelectionPanel().getSelection();
                        if (selection != null)
                        {
                            getStartClass().setNewRessource(auftlose.get(n).getTicketId(), selection.key);

                            auftlose.get(n).setResource((ResourceModel) cache.getResource(selection.key));
                            aufs.add(auftlose.get(n));
                        }
                    }
                }
                catch (Exception er)
                {
                    HelpDeskClient.stacktraceOut(er, "AuftragsListe", getStartClass());
                }
            }
            bvd.destroy();
        }

        if (aufs.size() > 0)
        {
            String ids = getOrdersString(aufs, true);
            // More than four tickets show a count; up to four show the formatted id list.
            String message = aufs.size() > 4 ? HelpDeskClient.getCombinedTranslation("msgReaktivierenAuftraeg", String.valueOf(aufs.size()))
                            : HelpDeskClient.getCombinedTranslation("msgReaktivierenAuftrag", ids);

            if (JOptionPane.showConfirmDialog(this, message, HelpDeskClient.getTranslation("undo"), JOptionPane.YES_NO_OPTION) == 0)
            {
                JsonRpcClient rpc = getStartClass().getJsonRpcClient();
                final Processing dataWriter = rpc.createRPCProxy(Processing.class);
                final ArrayList<TicketProcessingModelImpl> toReactivate = aufs;
                LockPane.callInPool(this, new DefaultAsyncWorker<ArrayList<TicketProcessingModelImpl>, ArrayList<TicketProcessingModelImpl>>(HelpDeskClient.getTranslation("undo") + " ...", false,
                                                                                                                     this)
                {
                    public ArrayList<TicketProcessingModelImpl> call() throws Exception
                    {
                        // Runs backwards, so removing index i leaves the lower indices, and with
                        // them the ordersWithValidResource split, unchanged. Tickets whose
                        // result[0] is 0 are removed, so finishreactivation receives only the
                        // others.
                        for (int i = toReactivate.size() - 1; i >= 0; i--)
                        {
                            TicketProcessingModelImpl ticket = toReactivate.get(i);
                            ReaStep step = new ReaStep(AuftragsListe.this.getStartClass(), null, -1, HelpDeskClient.getCombinedTranslation("UndoRequest", ticket.getStatus().getName()),
                                                       null, false, false, false, AuftragsListe.this.cache.getAction(-2), null, null, null, null, null, null, null,
                                                       null, 0);
                            int bunId = ticket.getTicketId();
                            ReaStepData stepData = UtilFunctions.convert(bunId, bunId, null, null, step, AuftragsListe.this.getStartClass().getSessionOwner());
                            int resid = i < ordersWithValidResource ? -1 : ticket.getResource().getResourceId();
                            boolean deadlineSet = ticket.getData().getDeadline() != null;
                            int[] result = dataWriter.reactivateTicket(stepData, resid, 100, deadlineSet, AuftragsListe.this.getStartClass().getSessionID());
                            if (result[0] == 0)
                            {
                                toReactivate.remove(i);
                            }
                        }
                        return toReactivate;
                    }

                    @Override
                    public void onSuccess(ArrayList<TicketProcessingModelImpl> steps)
                    {
                        AuftragsListe.this.finishreactivation(steps.toArray(new TicketProcessingModelImpl[0]));
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                        HelpDeskClient.stacktraceOut(caught, "AuftragsListe", AuftragsListe.this.getStartClass());
                    }

                });
            }
        }
    }

    /**
     * Structure 1 drops the rows. Otherwise the table reloads, or the workflow panel reloads the
     * first ticket's workflow. The tree is refreshed in every case, including for an empty array.
     */
    @Override
    public void finishreactivation(TicketProcessingModelImpl[] ticketsToReactivate )
    {
        if ( settings.getTreeStructure() == 1 )
        {
            for ( TicketProcessingModelImpl element : ticketsToReactivate ) {
                ticketDataModel.removeTicket( element );
            }
        }
        else
        {
            if ( settings.isTableShowing() )
            {
                prepareLoadList();
            }
            else if ( ticketsToReactivate.length > 0 )
            {
                loadWorkflowDaten( ticketsToReactivate[0].getData().getWorkFlowId() );
            }
        }
        refreshTree();
    }

    /**
     * Bundles the selected tickets into the ticket in getFirstSelectedRow. The master row is
     * marked in the formatting info while the dialog is open and reset to -1 on every way out. Any
     * ticket that is open in a tab here, or that the server reports as open, aborts the bundling
     * with a message. A ticket with a larger priority id than the master adds a warning to the
     * confirmation. The server call runs in a pooled worker; on success the sub tickets leave the
     * table and their tabs close.
     */
    private void buendeln()
    { // Aufträge bündeln
        int masterRow = tabelle.getFirstSelectedRow();
        if (masterRow > -1)
        {
            settings.getTableFormattingInfos().setBundleMasterRow(masterRow);
            TicketProcessingModelImpl master = ticketDataModel.getTicketAtRow(masterRow);
            ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
            int posMaster = aufs.indexOf(master);
            // The master has to be part of the selection, and at least one other ticket has to be
            // selected.
            if (posMaster > -1 && aufs.size() > 1)
            {
                boolean priorityConflict = false;
                tabelle.repaint();
                NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
                for (int i = 0; i < aufs.size(); i++)
                {
                    TicketProcessingModelImpl auftrag = aufs.get(i);
                    if (auftrag.getPriority().getPriorityId() > master.getPriority().getPriorityId())
                    {
                        priorityConflict = true;
                    }
                    String orderKey = "101_" + auftrag.getTicketId();
                    if (getStartClass().getMainTabPanel().existsKey(orderKey))
                    {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("BuendelnOpenClose", formatter.format(auftrag.getTicketId())), "Information",
                                                      JOptionPane.INFORMATION_MESSAGE);
                        settings.getTableFormattingInfos().setBundleMasterRow(-1);
                        return;
                    }
                    String serverAnswer = getStartClass().checkTicketOpen(auftrag.getTicketId());
                    if (serverAnswer != null)
                    {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("BearbeitenImposible", formatter.format(auftrag.getTicketId()), serverAnswer),
                                                      "Information", JOptionPane.INFORMATION_MESSAGE);
                        settings.getTableFormattingInfos().setBundleMasterRow(-1);
                        return;
                    }
                }
                // From here on, aufs holds only the tickets being merged into the master.
                aufs.remove(posMaster);
                String orderStr; // <-something like the id of single ticket or a list as string
                String str; // <-the string to get the translation of the message to show in the dialog
                if (aufs.size() == 1)
                {
                    orderStr = formatter.format((aufs.get(0)).getTicketId());
                    str = "BuendelnMsg";
                }
                else
                {
                    orderStr = getOrdersString(aufs, true);
                    str = "BuendelnMsgM";
                }
                String theMessage = splitString(HelpDeskClient.getCombinedTranslation(str, orderStr, formatter.format(master.getTicketId())), "\n");
                if (priorityConflict)
                {
                    theMessage += HelpDeskClient.getCombinedTranslation("BuendelnMsgPrio", formatter.format(master.getTicketId()));
                }
                if (JOptionPane.showConfirmDialog(this, theMessage, HelpDeskClient.getTranslation("Buendeln"), JOptionPane.YES_NO_OPTION,
                                                  priorityConflict ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE) == 0)
                {
                    // The server receives the unformatted list, such as 12, 15. The attachment
                    // flag is true when the master or any sub ticket has attachments.
                    final String subTickets = getOrdersString(aufs, false);
                    boolean needsAttachmentsFlag = false;
                    for (TicketProcessingModelImpl auf : aufs)
                    {
                        if (auf.getData().getAttachments())
                        {
                            needsAttachmentsFlag = true;
                        }
                    }
                    final boolean attFlag = master.getData().getAttachments() || needsAttachmentsFlag;

                    LockPane.callInPool(this, new AsyncWorker<Void, Void>()
                    {

                        public Void call() throws Exception
                        {
                            BundleTickets bundler = AuftragsListe.this.getStartClass().getJsonRpcClient().createRPCProxy(BundleTickets.class);
                            bundler.executeBundlingTickets(master.getTicketId(), subTickets, attFlag, AuftragsListe.this.getStartClass().getSessionID());
                            return null;
                        }

                        public void onFailure(Throwable ex)
                        {
                            HelpDeskClient.stacktraceOut(ex, "Bündeln", AuftragsListe.this.getStartClass());
                            JOptionPane.showMessageDialog(AuftragsListe.this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                        }

                        public void onSuccess(Void result)
                        {
                            for (int i = 0; i < aufs.size(); i++)
                            {
                                AuftragsListe.this.ticketDataModel.removeTicket(aufs.get(i));
                                AuftragsListe.this.getStartClass().getMainTabPanel().forceClose("101_" + aufs.get(i).getTicketId());
                            }
                            // The master is marked as having sub orders and is selected again.
                            master.getData().setSubOrders(Boolean.TRUE);
                            AuftragsListe.this.ticketDataModel.selectRow(master);

                        }

                    });
                }
            }
            settings.getTableFormattingInfos().setBundleMasterRow(-1);
            tabelle.repaint();
        }
    }

    /**
     * Writes the workflow steps with cache action -20 for the user chosen in the dialog, then
     * sends the action's resulting status with server flag 2. A shown ticket is reloaded and its
     * text changes are triggered afterwards. For a ticket not in the table, a bare model with just
     * the id is used and only the text change runs. workflowBtn stays disabled here; resetDialog
     * is where it is enabled.
     */
    @Override
    public void executeWorkflow(final int id, Anwenden wfAnwendenDialog)
    {
        try
        {
            workflowBtn.setEnabled(false);
            int usr = ((Integer)wfAnwendenDialog.getUsrID()).intValue();
            ActionModel actWf = cache.getAction(-20);
            writeWorkflowSteps(wfAnwendenDialog, actWf, new Integer(usr), id, "Res_Ticket");
            TicketProcessingModelImpl ticket = findAuftrag(id);
            if (ticket != null)
            {
                FinalOperation todoAfter = new FinalOperation(){

                    public void everythingDone()
                    {
                        loadAuftrag(id);
                        getStartClass().triggerTextChanges(id);
                    }
                    
                };
                WriteBuendelStatus statusWriter = new WriteBuendelStatus(getStartClass(), ticket, actWf.getResultingStatus(), this, todoAfter);
                statusWriter.setServerExecutionFlag(2);
                statusWriter.sendData();
            }
            else
            {
                FinalOperation todoAfter = new FinalOperation(){

                    public void everythingDone()
                    {
                        getStartClass().triggerTextChanges(id);
                    }
                    
                };
                WriteBuendelStatus statusWriter = new WriteBuendelStatus(getStartClass(), new TicketProcessingModelImpl(id), actWf.getResultingStatus(), this, todoAfter);
                statusWriter.setServerExecutionFlag(2);
                statusWriter.sendData();
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());

        }
    }

    /**
     * Plugin columns from preLoadingOperations, which leaves the list empty on failure. initDialog
     * and setDefaults(true) pass them to the column and table models.
     */
    private ArrayList<AdditionalTicketTableColumn> pluginColumns;
    

    
	/**
	 * Returns 0 when no check applies (not the table view, or no mandatory fields for context 2),
	 * 1 when missing values were entered and written, and -1 when the user or a write aborted.
	 * Index 0 always checks the resource column and index i checks DB_MANDATORY_FIELD[i - 1], so
	 * with three configured fields the loop makes four checks per ticket. Several tickets allow no
	 * input: the first gap shows a message and aborts.
	 */
	private int ensureMandatoryFieldsSet(ArrayList<TicketProcessingModelImpl> toCheck) {
		if (settings.isTableShowing() && hasMandatoryFields(2)) {
			ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
			for (int i = 0; i <= DB_MANDATORY_FIELD.length; i++) {
				if (i == 0 || isMandatoryField(i - 1, 2)) {
					String[] checkColumn = (i == 0) ? TBLAUF_RES : DB_MANDATORY_FIELD[i - 1];
					for (int n = 0; n < toCheck.size(); n++) {
						if (!hasValidValue(toCheck.get(n), checkColumn)) {
							if (toCheck.size() > 1) {
								//keine individuellen eingabefelder erlaubt bei mehreren datensaetzen:
								JOptionPane.showMessageDialog(
										this,
										HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf", String
												.valueOf(toCheck.get(n).getTicketId())),
										HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.WARNING_MESSAGE);

								return -1;
							}
							// The field starts with the selected ticket's current value from
							// getFieldValue.
							DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues(0, checkColumn,
									getStartClass(), null, this);
							feld.setValue(getFieldValue(checkColumn));
							problems.add(feld);
						}
					}
				}
			}
			if (problems.size() > 0) {
				// Input dialog; the result is -1 unless every value was set.
				MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getStartClass().getFrame(), this,
								problems, true);
				if (eingabeAuforderung.allValuesSet()) {
					ArrayList<DbFieldValues> problemsBun = new ArrayList<DbFieldValues>();
					//only one item here...

					TicketProcessingModelImpl auf = toCheck.get(0);
					// Runs backwards so that removing tblBuendel entries keeps the earlier
					// indices. Those entries go to problemsBun and are written by BunID; the rest
					// are written to the ticket table by AufID, both with the same ticket id.
					for (int i = problems.size() - 1; i >= 0; i--) {
						if ("tblBuendel".equals(problems.get(i).getTableName())) {
							problemsBun.add(problems.remove(i));

						}
					}
					if (problems.size() > 0) {
						if (!updateData(problems, " WHERE AufID = " + auf.getTicketId())) {
							return -1;
						}
						for (int i = 0; i < problems.size(); i++) {
							String colName = problems.get(i).getColumnName();
							Object value = problems.get(i).getValue();
							try {
								// ITIL type and priority changes are also recorded as steps with
								// the text old -> new; the other columns are only written.
								if (TBLAUF_ITI[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1, auf.getItilData().getItilType().getName() + " -> " + value, null, false, false, false,
											cache.getAction(-15), null, null, null,null, null, null,
											null, null, 0);
									getStartClass().getMainTabPanel().addRealisierung(this, auf.getTicketId().intValue(), false,
											false, null, step);
								} else if (TBLAUF_PRIO[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1, auf.getPriority().getName()+" -> "+ value, null, false, false, false,
											cache.getAction(3), null, null, null,null, null, null,
											null, null, 0);
									getStartClass().getMainTabPanel().addRealisierung(this, auf.getTicketId().intValue(), false,
											false, null, step);
								}
							} catch (Exception e) {
								HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
							}
							// Mirrors the written value into the ticket model, so the row shows it
							// without a reload.
							showMandatoryValues(auf,"tblAuftraege",colName,value);
						}
					}
					if (problemsBun.size() > 0) {
						if (!updateData(problemsBun, " WHERE BunID = " + auf.getTicketId())) {
							return -1;
						}
						for (int i = 0; i < problemsBun.size(); i++) {
							showMandatoryValues(auf,"tblBuendel",problemsBun.get(i).getColumnName(),problemsBun.get(i).getValue());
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
	 * Builds "<table> SET c1 = ?, c2 = ? <where>". The table and first column come from entry 0,
	 * so the list must be non-empty and all entries must belong to that one table.
	 * @return whether the values were written
	 */
	private boolean updateData(ArrayList<DbFieldValues> missingMandatoryData, String where) {
		// Parameter 1 is the statement text and the values start at parameter 2, hence a size of
		// entries + 1: two columns give tbl SET a = ?, b = ? followed by the where part, with
		// three parameters. A DataObject with key -333 is written as its value string, any other
		// DataObject as its key. Failures are logged and shown, and false is returned.
		StringBuffer valueBuffer = new StringBuffer();
		valueBuffer.append(missingMandatoryData.get(0).getTableName()).append(" SET ")
				.append(missingMandatoryData.get(0).getColumnName()).append(" = ?");
		for (int i = 1; i < missingMandatoryData.size(); i++) {
			valueBuffer.append(", ").append(missingMandatoryData.get(i).getColumnName()).append(" = ?");
		}
		valueBuffer.append(where);
		CommandHandler.PreparedStatementWrapper pst = null;
		try {
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS",
					"MetaUpdateCommand", missingMandatoryData.size() + 1, true);
			pst.setObject(1, valueBuffer.toString());
			for (int i = 0; i < missingMandatoryData.size(); i++) {
				Object obj = missingMandatoryData.get(i).getValue();
				if (obj instanceof DataObject) {
					if (((DataObject) obj).key != -333) {
						pst.setInt(i + 2, ((DataObject) obj).key);
					} else {
						pst.setObject(i + 2, ((DataObject) obj).getValueString());
					}
				} else {
					pst.setObject(i + 2, obj);
				}
			}
			pst.execute();
			return true;
		} catch (Exception er) {
			HelpDeskClient.stacktraceOut(er, "AuftragsListe", getStartClass());
			JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(er), HelpDeskClient.getTranslation("Fehler"),
							JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			try {
				pst.close();
			} catch (Throwable e1) {
				//nicht zu loggen
			}
		}
	}

	/**
	 * Copies a written mandatory value into the ticket model. DataObject values are resolved by
	 * key through the cache, text values go in through toString, and the target time goes in as a
	 * Number. Unknown tables or columns are ignored.
	 */
	private void showMandatoryValues(TicketProcessingModelImpl auf, String dbTable,String dbColumn, Object value) {
		if ("tblAuftraege".equals(dbTable)) {
			if (TBLAUF_RES[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.setResource((ResourceModel)cache.getResource(dao.key));
			} else if (TBLAUF_KATEG[1].equals(dbColumn)) {
				auf.getData().setCategory(value.toString());
			} else if (TBLAUF_ITI[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.getItilData().setItilType(cache.getItilTyp(dao.key));
			} else if (TBLAUF_KLA[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.setClassification((ClassificationModel)cache.getClassification(dao.key));
			} else if (TBLAUF_SPEZ[1].equals(dbColumn)) {
				auf.getData().setIdentifier(value.toString());
			} else if (TBLAUF_PRIO[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.setPriority((PriorityModel)cache.getPriority(dao.key));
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
				auf.getData().setTargetTime((Number)value);
			}
		}
	}

	/**
	 * Resource, classification and target time must be non-zero, and the text fields non-empty.
	 * ITIL type and priority must differ from the system defaults opt_ItiID and opt_PriID (0 when
	 * unset). A column that is not listed here returns false and so counts as missing.
	 */
	private boolean hasValidValue(TicketProcessingModelImpl auf, String[] dbColumn) {
		if ("tblAuftraege".equals(dbColumn[0])) {
			if (TBLAUF_RES[1].equals(dbColumn[1])) {
				return auf.getResource().getResourceId()!=0;
			} else if (TBLAUF_KATEG[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCategory());
			} else if (TBLAUF_ITI[1].equals(dbColumn[1])) {
				return auf.getItilData().getItilType().getItilId() != getStartClass().getSystemPropertyInt(
						"opt_ItiID", 0);
			} else if (TBLAUF_KLA[1].equals(dbColumn[1])) {
				return auf.getClassification().getClassificationId() != 0;
			} else if (TBLAUF_SPEZ[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getIdentifier());
			} else if (TBLAUF_PRIO[1].equals(dbColumn[1])) {
				return auf.getPriority().getPriorityId() != getStartClass().getSystemPropertyInt(
						"opt_PriID", 0);
			}
		} else if ("tblBuendel".equals(dbColumn[0])) {
			if (TBLBUN_BUN1[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField1());
				
			} else if (TBLBUN_BUN2[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField2());
				
			} else if (TBLBUN_BUN3[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField3());
				
			} else if (TBLBUN_BUN4[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField4());
				
			} else if (TBLBUN_ZEIT[1].equals(dbColumn[1])) {
				Number num = auf.getData().getTargetTime();
				return (num != null) && num.intValue()!=0;
			}
		}
		return false;
	}

    /**
     * Stores a default toolbar option when none exists, and the default column configuration when
     * forced or when none exists. A forced reset, as the table popup's reset action does, also
     * rebuilds the column model with the plugin columns and shows the preview again.
     */
    private void setDefaults(boolean forced){
        if (getStartClass().getUserOption("etool") == null) {
            getStartClass().setUserOption("etool", "btdtetgfitktlf");
        }

        if (forced || getStartClass().getUserOption("EListS") == null) {
            
            getStartClass().setUserOption("EListS",
                            "0;t;22;1;t;22;3;t;22;2;f;22;13;t;48;5;t;265;4;t;118;6;t;93;12;t;91;8;t;89;7;t;100;36;t;22;37;t;65;38;t;30;9;f;50;10;f;50;11;f;89;14;f;50;15;f;50;16;f;50;17;f;50;18;f;50;19;f;50;20;f;50;21;f;50;22;f;50;23;f;50;24;f;50;25;f;50;26;f;50;27;f;50;28;f;50;29;f;50;30;f;50;31;f;50;32;f;50;33;f;22;34;f;22;35;f;50;39;f;50;40;f;40;41;f;40;42;f;50;43;f;22;44;f;50");

			  //neues modell mit defaultwerten 
            if (forced) {
                tabelle.setColumnModel(OrderDataTableColumnModel.getOrderTableColumnModel(getStartClass(), this, settings.getTableFormattingInfos(), pluginColumns));
				configPreviewPanel(true);
    	        
            }
        }
    }
    

	/**
	 * Loads timeline data only while the table view is active; setInitialValues starts this on its
	 * own thread.
	 */
	private void prepareEskalationAndDeadlineDisplay() {
		if (settings.isTableShowing()) {
			new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
		}
	}

	/**
	 * One submenu per primary level type, in the order 1, 2, 5, 4, 3, 6, 7 and 8, labelled from
	 * translations, instance properties or the configurable field's name.
	 */
	private void addViewMenu(JPopupMenu pm) {
		addMenue(HelpDeskClient.getTranslation("207"), 1, pm);
		addMenue(getStartClass().getInstanceProperty("xSetx14"), 2, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx1"), 5, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx15"), 4, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx25"), 3, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx16"), 6, pm);
		addMenue(getStartClass().getInstanceProperty("xSetx29"), 7, pm);

		addMenue(displayableFreiName, 8, pm);

	}


	/**
	 * The submenu of the current primary level type gets the checked icon.
	 */
	private void addMenue(String caption, int selectionComperator, JPopupMenu pm) {
            int val = settings.getPrimaryLevelTyp();
		JMenu men = new JMenu(caption);
		if (val == selectionComperator) {
			men.setIcon(checked);
		}
		addSubMenus(selectionComperator, men);
		pm.add(men);
	}

	/**
	 * The item's value is the primary type times ten plus the view type, so primary 5 with view 3
	 * gives 53. The item starts selected when that value equals the display type, and is then
	 * remembered in currentRBMI for changeView.
	 */
	private void addMenItem(int primtTyp, int viewTyp, String text, JMenu subMen) {
		int value = primtTyp * 10 + viewTyp;
		JRadioButtonMenuItem rbmi = HelpDeskClient
						.getRadioMenuItem(group, text, "TreeSelectionValue_" + String.valueOf(value),
										value == settings.getDisplayType(), this);
		if (rbmi.isSelected()) {
			currentRBMI = rbmi;
		}
		subMen.add(rbmi);
	}

	/**
	 * Each submenu lists the seven other level types as second levels, never its own type.
	 */
	private void addSubMenus(int selectionComperator, JMenu subMen) {
		if (selectionComperator != 1)
			addMenItem(selectionComperator, 1, HelpDeskClient.getTranslation("207"), subMen);
		if (selectionComperator != 2)
			addMenItem(selectionComperator, 2, getStartClass().getInstanceProperty("xSetx14"),
							subMen);
		if (selectionComperator != 5)
			addMenItem(selectionComperator, 5, getStartClass().getInstanceProperty("xSetx1"),
							subMen);
		if (selectionComperator != 4)
			addMenItem(selectionComperator, 4, getStartClass().getInstanceProperty("xSetx15"),
							subMen);
		if (selectionComperator != 3)
			addMenItem(selectionComperator, 3, getStartClass().getInstanceProperty("xSetx25"),
							subMen);
		if (selectionComperator != 6)
			addMenItem(selectionComperator, 6, getStartClass().getInstanceProperty("xSetx16"),
							subMen);
		if (selectionComperator != 7)
			addMenItem(selectionComperator, 7, getStartClass().getInstanceProperty("xSetx29"),
							subMen);
		if (selectionComperator != 8)
			addMenItem(selectionComperator, 8, displayableFreiName, subMen);
	}


	/**
	 * Picks a label by the suffix of the field name. setInitialValues passes the configurable
	 * field in lower case, so the default tblBuendel.BunFeld1 ends in bunfeld1. Unknown suffixes
	 * get the translation Auswahl.
	 */
	private String getMenueDisplayName(String dbfeld) {
		if (dbfeld.endsWith("bunfeld1")) {
			return getStartClass().getInstanceProperty("xSetx17");
		} else if (dbfeld.endsWith("bunfeld2")) {
			return getStartClass().getInstanceProperty("xSetx18");
		} else if (dbfeld.endsWith("bunfeld3")) {
			return getStartClass().getInstanceProperty("xSetx19");
		} else if (dbfeld.endsWith("bunfeld4")) {
			return getStartClass().getInstanceProperty("xSetx20");
		} else if (dbfeld.endsWith(".frei1")) {
			return getStartClass().getInstanceProperty("xSetx2");
		} else if (dbfeld.endsWith(".frei2")) {
			return getStartClass().getInstanceProperty("xSetx3");
		} else if (dbfeld.endsWith(".frei3")) {
			return getStartClass().getInstanceProperty("xSetx4");
		} else if (dbfeld.endsWith(".frei4")) {
			return getStartClass().getInstanceProperty("xSetx5");
		} else if (dbfeld.endsWith(".frei5")) {
			return getStartClass().getInstanceProperty("xSetx6");
		} else if (dbfeld.endsWith(".spezfeld")) {
			return getStartClass().getInstanceProperty("xSetx13");
		} else if (dbfeld.endsWith(".kostenstelle")) {
			return getStartClass().getInstanceProperty("xSetx46");
		} else if (dbfeld.endsWith(".abteilung")) {
			return getStartClass().getInstanceProperty("xSetx45");
		} else if (dbfeld.endsWith(".bearbeiter")) {
			return HelpDeskClient.getTranslation("Men7");
		} else {
			return HelpDeskClient.getTranslation("Auswahl");
		}

	}

    /**
     * Converts the stored ETreeSel option to a display type. Values of 10 and above pass through,
     * so 32 stays 32; 0 to 4 map to 15, 51, 14, 12 and 21; other values below 10 stay as they are;
     * null gives 15. A non-numeric string throws NumberFormatException.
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


    /**
     * Moves the checked icon to the submenu of the new item through each popup's invoker.
     * currentRBMI must already be set, which addMenItem does for the item matching the display
     * type. An unchanged value returns early; otherwise the type is stored, persisted as ETreeSel
     * and the view is reloaded.
     */
    public void changeView(JRadioButtonMenuItem newSelection) {
        JMenu newMen = (JMenu) ((JPopupMenu)newSelection.getParent()).getInvoker();
        JMenu oldMen = (JMenu) ((JPopupMenu)currentRBMI.getParent()).getInvoker();
        if (newMen != oldMen) {
            newMen.setIcon(checked);
            oldMen.setIcon(null);
        }
        int newOption = Integer.parseInt(newSelection.getActionCommand().substring("TreeSelectionValue_".length()));
        if (newOption == settings.getDisplayType()) {
            return;
        }
        settings.setDisplayType(newOption);
        getStartClass().setUserOption("ETreeSel", String.valueOf(newOption));
        showView(false);
        
        currentRBMI = newSelection;
    }




    /**
     * nodeToSelect is updated before the early return, so quickTicketExecuted later uses this node
     * even after a deselection. Nothing loads when the new lead path is null or when the
     * coordinator consumes the event. Workflow nodes load the workflow panel and disable bundling;
     * other nodes load the list and its timeline data.
     */
    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
        nodeToSelect = (OrderTreeNode) node.getUserObject();
        if (evt.getNewLeadSelectionPath() == null || settings.consumeEvent(nodeToSelect)) {
            return;
        }
        if (nodeToSelect.isWorkflowNode()) {
            loadWorkflowDaten(nodeToSelect.getKeyValue());
            buendelnBtn.setEnabled(false);
        } else {
            prepareLoadList();
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
        }
    }
	  
  
  /**
   * Showing restores divider size 5 and the stored ERechtsSplit percent, which defaults to 60 and
   * gives a location of 0.6. Hiding first saves the position when the pane is laid out and taller
   * than 100 pixels: location 295 with height 500 stores (295 + 5) * 100 / 500 = 60, and EPView
   * becomes f. A divider size of 0 hides the divider. In both cases the preview then shows the
   * single selected ticket or null.
   */
  private void configPreviewPanel(boolean visible) {
    if (visible) {
      verticalSplit.setDividerSize(5);
      currentVertical = getStartClass().getUserProfilInt("ERechtsSplit", 60);
      double doubl = currentVertical / 100d;
      verticalSplit.setDividerLocation(doubl);
    }
    else {
    	if (verticalSplit.getDividerLocation() > 0) {
    		int height = verticalSplit.getHeight();
    		if (height > 100) {
    			int zwischen = (verticalSplit.getDividerLocation() + 5) * 100;
    			int vp = zwischen / height;
      		
			  getStartClass().setUserOption("ERechtsSplit", String.valueOf(vp));
			  getStartClass().setUserOption("EPView", "f");
    		}
    	}
      verticalSplit.setDividerSize(0);
    
    }
    previewPane.setVisible(visible);
    previewPane.setCall((listSelection.size() == 1?listSelection.get(0):null), false);
    
  }

  /**
   * Renames the nodes of the current tree model from the cached names without reloading any
   * tickets.
   */
  private void checkNameChanges() {
      DefaultTreeModel model = (DefaultTreeModel)getTree().getModel();
      OrderTreeBuilder.renameNodes(model, (DefaultMutableTreeNode)model.getRoot());
  }

    /**
     * Plugin step handlers from preLoadingOperations; finish also uses this list as a lock.
     */
    private List<PluginStepEditing> stepChangesHandler;

    /** used to build the where part of the queries */
    /**
     * SQL methods to use for the right database type
     */
    private SqlUtilities sqlUtils;

    /**
     * initial marks the search toggle when the search is started from the keyboard. The current
     * tree filter becomes an extra SQL where part for the mask, and suchmaskenWerte is handed to
     * every new mask. actionPerformed handles the mask's EXECUTE_SEARCH and CANCEL_SEARCH commands
     * and then drops the mask reference.
     */
    private void startSearch(boolean initial) {
        if (initial)
            viewButtons[2].setSelected(true);
        String theSQL = QueryParameter.convertToWherePart(sqlUtils,
            settings.getTableSql());
        if (suchmaskenWerte == null)
            suchmaskenWerte = new HashMap<String, Object>();
        suchmaske = new AuftragsSuchmaske(this, getStartClass(),
            suchmaskenWerte);
        suchmaske.setAdditionalSQL(theSQL);
        suchmaske.setVisible(true);
        handleFocusation();
    }

    private void startErledigte(boolean initial) {
        try {
            if (initial)
                viewButtons[1].setSelected(true);
            Date vonDate = null;
            Date bisDate = null;
            // Repeats until the user gives a usable range or cancels. An end that is not after the
            // start shows an error, and the dialog reopens with the end moved one day (86400000
            // ms) earlier; two empty dates also reopen it. Cancelling restores the toggle of the
            // current structure unless that structure is 1.
            while (true) {
                TwoDatesSelection tds = new TwoDatesSelection(this,
                    "ZeitraumTit", HelpDeskClient
                        .getTranslation("ZeitraumInfo"), vonDate, bisDate, true);
                tds.showSelection();
                if (tds.okOption()) {
                    vonDate = tds.getVon();
                    bisDate = tds.getBis();
                    if (vonDate != null && bisDate != null
                            && bisDate.after(vonDate) == false) {
                        JOptionPane.showMessageDialog(this, HelpDeskClient
                                .getTranslation("errZeitBis_Vor"), HelpDeskClient
                                .getTranslation("Fehler"),
                            JOptionPane.ERROR_MESSAGE);
                        bisDate = new Date((bisDate.getTime() - (1000 * 60 * 60 * 24)));
                    } else {
                        if (vonDate == null && bisDate == null)
                            JOptionPane.showMessageDialog(this, HelpDeskClient
                                    .getTranslation("errDatum"),
                                HelpDeskClient.getTranslation("Fehler"),
                                JOptionPane.ERROR_MESSAGE);
                        else {
                            break;
                        }
                    }
                }
                else {
                    if (settings.getTreeStructure() != 1) {
                        viewButtons[settings.getTreeStructure()].setSelected(true);
                        handleFocusation();
                    }
                    return;
                }
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            settings.setTextSearchParameter(
                    getStartClass().getSessionID().toString());
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // Dates are formatted as yyyy-MM-dd inside JDBC date escapes. Both dates give a
            // Between test, only a start gives a greater-than test, and only an end gives a
            // less-than test.
            if (vonDate != null && bisDate != null)
                settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND (tblBuendel.BearbeitungsDatum Between {d '"
                        + df.format(vonDate)
                        + "'} AND {d '"
                        + df.format(bisDate) + "'}) ");
            else {
                if (vonDate != null)
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND tblBuendel.BearbeitungsDatum > {d '"
                            + df.format(vonDate) + "'} ");
                else
                    settings.setSearchWhereCondition("AND tblBuendel.Status > 299 AND tblBuendel.BearbeitungsDatum < {d '"
                            + df.format(bisDate) + "'} ");
            }

            // Highlights are cleared, and the list switches to structure 1 with execution type 0.
            highlightList = null;
            settings.setTreeStructure(1);
            settings.setExecutionType(0);

            showView(false);

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            handleFocusation();
        }
        catch (Throwable er) {
            er.printStackTrace();
        }
    }

    /**
     * Reloads only on the first call or when switching from another structure, so repeating the
     * command in structure 0 only clears the search highlights.
     */
    private void executeOffene(boolean initial) {
        if (initial)
            viewButtons[0].setSelected(true);
        highlightList = null;
        if (settings.testFirstCall() || settings.getTreeStructure() != 0) {
            settings.setTreeStructure(0);
            settings.setExecutionType(0);

            showView(false);
            
        }
    }

    /**
     * Handles the commands of the buttons, menus and table rows of this dialog.
     * 
     * @param evt
     *            ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        String actionCommand;
        Object source;
        actionCommand = evt.getActionCommand();
        source = evt.getSource();

        /* Buttonleiste */
        if ("NeuAuftrag".equals(actionCommand)) {
            // Checked before the source test, so this command is handled whichever component sends
            // it.
            parent.neu();
        }
        else if (source instanceof JMenuItem) {

            // The commands in this branch are recognized only from menu items; any command not
            // matched here is logged as an unknown menu command.
            if (actionCommand.startsWith("TreeSelectionValue_")) {
                changeView((JRadioButtonMenuItem) source);
            }

            else if ("OnlyOwn".equals(actionCommand)) {
                // Toggles dispatcher mode. The check mark and the stored Eown value t both mean
                // that dispatcher mode is off, which is how setInitialValues reads the value back.
                // Execution type 1 is set before the reload.
                settings.setDispatcherMode(!settings.isDispatcherMode());
                onlyResourceValues.setIcon(settings.isDispatcherMode() ? null
                        : checked);
                getStartClass().setUserOption("Eown",
                    settings.isDispatcherMode() ? "f" : "t");
                settings.setExecutionType(1);
                showView(false);
            }


            else if ("ungelesen".equals(actionCommand)) {
                setUnreadStatus();
            }

            else if ("Buendeln".equals(actionCommand)) {
                buendeln();
            }
           
            else if ("MenMsgRes".equals(actionCommand)) {
                // Only a resource id above 0 from the tree opens the message box.
                int id = ScopeChecker.getCurrentResource(getTree());
                if (id > 0) {
                    new ResMsgInputBox(getStartClass(), resourcenDH
                            .getDao(id)).init();
                }
            }

            else if ("ItilAdd".equals(actionCommand)) {
                addSelectedTicketsToMaster();
            }

            else if ("ItilShowTicketLink".equals(actionCommand)) {
                showItil();
            }

            else if ("CopyList".equals(actionCommand)
                    || "CopyListSel".equals(actionCommand)) {
                // getVisibleColumns receives the buffer first. Then one line per ticket is
                // appended: for every table row with CopyList, or for the selected tickets with
                // CopyListSel. The text goes to the clipboard, and errors are logged.
                try {
                    StringBuffer buf = new StringBuffer();
                    ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(
                        buf,
                        (DefaultTableColumnModel) tabelle.getColumnModel());
                    TicketProcessingModelImpl auf;
                    if ("CopyList".equals(actionCommand)) {
                        for (int i = 0; i < ticketDataModel.getRowCount(); i++) {
                            auf = ticketDataModel.getTicketAtRow(i);
                            TableColumnDefinitionData.writeInBuffer(ticketDataModel.ticketDataToArray(auf),
                                columns, buf);
                        }
                    }
                    else {
                        for (int i = 0; i < listSelection.size(); i++) {
                            auf = listSelection.get(i);
                            TableColumnDefinitionData.writeInBuffer(ticketDataModel.ticketDataToArray(auf),
                                columns, buf);
                        }
                    }
                    DataObjectSelection.setClipBoardText(buf.toString(),
                        getStartClass());
                }
                catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe",
                        getStartClass());
                }
            }

            else if ("NeuAuftragLeer".equals(actionCommand)) {
                try {
                    // Needs a selection, since get(0) throws on an empty list; the popup offers
                    // this item only for a single selected ticket. The new ticket copies the owner
                    // (-1 without one), the resource and the priority, with empty texts. Errors
                    // are logged.
                    TicketProcessingModelImpl auf = listSelection.get(0);
                    UserModel ticketOwner = auf.getTicketOwner();
                    int usr;
                    usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
                    getStartClass()
                            .getMainTabPanel()
                            .neuerAuftrag(
                                getName(),
                                TicketBuilder.getTicketFromData(
                                    getStartClass(),
                                    usr,
                                    auf.getResource().getResourceId(),
                                    "",
                                    "",
                                    false,
                                    null,
                                    "",
                                    auf.getPriority().getPriorityId(),0,0), -1,
                                -1);
                }
                catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe",
                        getStartClass());
                }
            }
            else if ("NeuAuftragDupli".equals(actionCommand)) {
                try {
                    // Copies subject, the preview editor's text and format, identifier, category,
                    // priority, classification and ITIL type, and passes on the source ticket id
                    // and the preview's step id.
                    TicketProcessingModelImpl auf = listSelection.get(0);
                    UserModel ticketOwner = auf.getTicketOwner();
                    int usr;
                    usr = ticketOwner == null ? -1 : ticketOwner.getUsrId();
                    SimpleEditor edi = previewPane.getDisplayingEditor();
                    int reaId = previewPane.getReaId();
                    getStartClass()
                            .getMainTabPanel()
                            .neuerAuftrag(
                                getName(),
                                TicketBuilder.getTicketFromData(
                                    getStartClass(),
                                    usr,
                                    auf.getResource().getResourceId(),
                                    auf.getData().getSubject(),
                                    edi.getText(),
                                    edi.isHtml(),
                                    auf.getData().getIdentifier(),
                                    auf.getData().getCategory(),
                                    auf.getPriority().getPriorityId(),
                                    auf.getClassification().getClassificationId(),
                                    auf.getItilData().getItilType().getItilId()), auf
                                    .getTicketId().intValue(), reaId);
                }
                catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe",
                        getStartClass());
                }
            }

            else if ("TerminNeu".equals(actionCommand)) {
                // The calendar starts at the current reminder time; the date is set only on OK.
                TicketProcessingModelImpl auf = listSelection.get(0);
                BasicValueDialog bvd = new BasicValueDialog(getStartClass()
                        .getFrame(), null, null, "", 36);
                bvd.addCenterPanel(new SelectionPanel(new Kalender(auf
                        .getData().getReminderTime(), 3, false), null), null,
                    this, evt.getSource());
                if (bvd.okOption()) {
                    setTermin((Date) bvd.getSelectionPanel().getSelection(),
                        auf);
                }

            }
            else if ("TerminRaus".equals(actionCommand)) {
                setTermin(null, listSelection.get(0));
            }
            else if ("SHOW_WORKFLOW".equals(actionCommand)) {
                // select the workflow node, otherwise search for the tickets of this workflow
                TicketProcessingModelImpl auf = listSelection.get(0);
                Integer id = auf.getData().getWorkFlowId();
                // selectNode returns false when no tree node shows this workflow; a search by
                // workflow id then runs instead.
                if (treeupdater.selectNode(new QueryParameter[] { new QueryParameter(
                    "WFID", new Integer[] { id }) }) == false) {
                    executeSearch("tblAuftraege.WFID = " + id);
                }

            }
            else if ("AuftraegeDesB".equals(actionCommand)) {
                UserModel ticketOwner = listSelection.get(0)
                        .getTicketOwner();
                // A ticket without an owner searches for user id -1.
                showOrdersOfUser(new int[] { ticketOwner == null ? -1
                        : ticketOwner.getUsrId() });
            }

            else if ("AnfragenZuKennung".equals(actionCommand)) {
                // The identifier goes through getSqlString before it is placed inside the quoted
                // LIKE pattern.
                executeSearch("tblAuftraege.spezFeld LIKE '"
                        + getStartClass()
                                .getUtilInstance()
                                .getSqlString(
                                    listSelection.get(0).getData()
                                            .getIdentifier(), false) + '\'');

            }
            else if ("AnfragenZuOrt".equals(actionCommand)) {
                UserModel ticketOwner = listSelection.get(0)
                        .getTicketOwner();
                executeSearch("tblUser.GebID = "
                        + (ticketOwner == null ? -1 : ticketOwner.getCustomer().getCustomerId()));
            }
            else if (actionCommand.startsWith("QUICKTICKET_NEW")) {
                // The suffix after QUICKTICKET_NEW is the quick ticket id, so QUICKTICKET_NEW12
                // gives 12. A cancelled user selection does nothing.
                String idStr = actionCommand.substring("QUICKTICKET_NEW"
                        .length());
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(
                        getStartClass(), SwingUtilities
                                .getWindowAncestor(AuftragsListe.this),
                        getStartClass().getJsonRpcClient());
                userauswahl.showUsersDialog("SelectUser", "", getStartClass()
                        .canCreateNewUsers());
                UserModel user = userauswahl
                        .getSelectedUser();
                if (user != null)
                    getStartClass().showQuickTicket(Integer.parseInt(idStr),
                        user, null);
            }
            else if (actionCommand.startsWith("QUICKTICKET_ANWENDEN")) {
                // Applies the quick ticket to the first selected ticket. The lock check runs in
                // call(), off the event thread. onSuccess reads the result back with get() and
                // posts it to the event queue, where a held ticket shows a message and a free one
                // opens the quick ticket with the ticket's owner.
                final String idStr = actionCommand.substring("QUICKTICKET_ANWENDEN"
                        .length());
                final ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
                final TicketProcessingModelImpl chosenTicket = selection.get(0);
                LockPane.call(getStartClass().getFrame(),
                  new DefaultAsyncWorker<String, Void>(
                      HelpDeskClient.getTranslation("QuickiAw"), false, "Auftragsliste", this) {
      
                      @Override
                      public String call() throws Exception {
                          String holder = AuftragsListe.this.getTicketLockHolder(chosenTicket);
                          return holder;
                      }
      
                      @Override
                      public void onSuccess(String t) {
                          try {
                              final String holder = get();
                              SwingUtilities.invokeLater(new Runnable() {
                                  public void run()
                                  {
                                      if (holder != null)
                                      {
                                          AuftragsListe.this.showTicketAlreadyHeldMessage(holder);
                                      }
                                      else
                                      {
                                          AuftragsListe.this.getStartClass().showQuickTicket(Integer.parseInt(idStr), chosenTicket.getTicketOwner(), AuftragsListe.this);
                                      }
                                  }
                              });
                          }
                          catch (Exception e)
                          {
                              HelpDeskClient.stacktraceOut(e, "Auftragsliste", AuftragsListe.this.getStartClass());
                          }
                      }
                  });
            }
            else if ("Ausblenden".equals(actionCommand)) {
                // Each preview command shows the pane if it is hidden, then switches to its panel
                // t, r or n; Ausblenden only hides the pane.
                if (previewPane.isVisible())
                    configPreviewPanel(false);
            }
            else if ("VorschauAuf".equals(actionCommand)) {
                if (previewPane.isVisible() == false)
                    configPreviewPanel(true);
                previewPane.showPanel("t");
            }
            else if ("VorschauRea".equals(actionCommand)) {
                if (previewPane.isVisible() == false)
                    configPreviewPanel(true);
                previewPane.showPanel("r");
            }
            else if ("VorschauAno".equals(actionCommand)) {
                if (previewPane.isVisible() == false)
                    configPreviewPanel(true);
                previewPane.showPanel("n");
            }
            else if ("jtapi".equals(actionCommand))
                Bearbeitung.handleJtapiShowTicketRequest(getStartClass(), this, this);
            else {
                HelpDeskClient.debugOut(this,
                    "Unknown Menu Command: " + actionCommand, true);
            }
        }

        /* Tabellenzeile */

        else if ("TABLE_ROW_ACTION".equals(actionCommand)) {
            // The event id carries the row index, which is read from the table or from the
            // workflow panel, whichever shows. showWindow returns true when the ticket's tab
            // already exists; otherwise the read status is handled first and the ticket opens
            // afterwards.
            final TicketProcessingModelImpl auf;
            if (tabelle.isShowing())
                auf = ticketDataModel.getTicketAtRow(evt.getID());
            else
                auf = workFlowPanel.getTicketAtRow(evt.getID());
            if (getStartClass().getMainTabPanel().showWindow("101_" + auf.getBundleId()) == false) {
                FinalOperation todoAfter = new FinalOperation() {
                    
                    @Override
                    public void everythingDone() {
                        parent.showOrder(auf.getBundleId());
                    }
                }; 
                new TicketReadStatusManager(this, getStartClass(), auf, todoAfter);
            }
            
        }

        else if ("TABLE_ROW_DELETE".equals(actionCommand)) {
            // delete checks the delete button flag before acting.
            delete();
        }
        else if ("TABLE_ROW_COPY".equals(actionCommand)) {
            // ignored
        }
        else if ("TABLE_ROW_PASTE".equals(actionCommand)) {
            // ignored
        }
        else if ("TABLE_ROW_CUT".equals(actionCommand)) {
            // ignored
        }

        /* allgemein */

        else if ("OffAnfr".equals(actionCommand)) {
            executeOffene(false);
        }
        else if ("AnfSuchen".equals(actionCommand)) {
            startSearch(false);
        }
        else if ("EXECUTE_SEARCH".equals(actionCommand)) {
            // A where part of error shows a message, sets a condition for ticket id -1, drops the
            // mask and clicks the search toggle, which opens a new mask. Otherwise the text
            // parameter is the session id, followed by a semicolon and the search text when there
            // is one.
            settings.setSearchWhereCondition(suchmaske.getWhere());
            if ("error".equals(settings.getSearchWhereCondition())) {
                JOptionPane.showMessageDialog(this, HelpDeskClient
                        .getTranslation("msgNoDataInvalidSign"), HelpDeskClient
                        .getTranslation("Selektion"),
                    JOptionPane.ERROR_MESSAGE);
                getStartClass().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                settings.setSearchWhereCondition("AND tblAuftraege.AufID = -1");
                suchmaske = null;
                viewButtons[2].doClick();
            }
            else {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                settings.setTextSearchParameter(suchmaske.getSuchText());
                if (settings.getTextSearchParameter().length() > 0)
                    settings.setTextSearchParameter(getStartClass()
                            .getSessionID().toString()
                            + ";"
                            + settings.getTextSearchParameter());
                else {
                    settings.setTextSearchParameter(getStartClass()
                            .getSessionID().toString());
                }
                settings.setTreeStructure(2);
                settings.setExecutionType(0);
                showView(false);
                String searchStr = suchmaske.getSuchInputText();
                // Collects the terms to highlight: a quoted phrase without its quotes, or an
                // unquoted run without spaces, skipping AND and OR. The input printer "paper jam"
                // AND tray gives printer, paper jam and tray.
                Pattern pattern = Pattern.compile("\\w(?<=\"\\w)[^\"]+|[^\\s\"]+");
                Matcher matcher = pattern.matcher(searchStr);
                ArrayList<String> list = new ArrayList<String>();
                while (matcher.find()) {
                    String match = searchStr.substring(matcher.start(),
                        matcher.end());
                    if ("AND".equals(match)==false && "OR".equals(match)==false)
                        list.add(match);
                }
                // The preview is notified when there are new terms or when old ones have to be
                // cleared.
                boolean undoHighligthing = highlightList == null ? false
                        : highlightList.length > 0;
                highlightList = (String[]) list
                        .toArray(new String[list.size()]);
                setCursor(Cursor.getPredefinedCursor(
                        Cursor.DEFAULT_CURSOR));
                if (highlightList.length > 0 || undoHighligthing)
                    previewPane.noticeHighLigthing();
                suchmaske = null;
            }
        }
        else if ("CANCEL_SEARCH".equals(actionCommand)) {
            // Restores the toggle of the current structure when the search was cancelled outside
            // structure 2.
            if (settings.getTreeStructure() != 2) {
                viewButtons[settings.getTreeStructure()].requestFocus();
                viewButtons[settings.getTreeStructure()].setSelected(true);
            }
            suchmaske = null;
        }
        else if ("ErlAnfr".equals(actionCommand)) {
            startErledigte(false);
        }
        
        else if ("Buendeln".equals(actionCommand)) {
            buendeln();
        }
        
        else if ("undo".equals(actionCommand)) {
            reaktivieren();
        }

        else if ("VorschauAus".equals(actionCommand)) {
            configPreviewPanel(false);
        }
        else if ("154".equals(actionCommand)) {
            // Starts a workflow on a single selected ticket. After the lock check,
            // ensureMandatoryFieldsSet must not return -1 for the Anwenden dialog to open with the
            // owner preset. When it returned 1, values were just written, and the status is sent
            // again with server flag -2.
            if (listSelection.size() == 1) {
                final ArrayList<TicketProcessingModelImpl> selection = getSelectedTickets();
                final TicketProcessingModelImpl chosenTicket = selection.get(0);
                LockPane.call(getStartClass().getFrame(),
                  new DefaultAsyncWorker<String, Void>(
                      HelpDeskClient.getTranslation("WorkFlowAw")+" ...", false, "Auftragsliste", this) {
      
                      @Override
                      public String call() throws Exception {
                          String holder = AuftragsListe.this.getTicketLockHolder(chosenTicket);
                          return holder;
                      }
      
                      @Override
                      public void onSuccess(String t) {
                          try {
                              final String holder = get();
                              SwingUtilities.invokeLater(new Runnable() {
                                  public void run()
                                  {
                                      if (holder != null)
                                      {
                                          AuftragsListe.this.showTicketAlreadyHeldMessage(holder);
                                      }
                                      else
                                      {
                                          int changeFlag;
                                          // changeFlag is assigned inside the condition, so the
                                          // check after this block sees the same result.
                                          if ((changeFlag=AuftragsListe.this.ensureMandatoryFieldsSet(AuftragsListe.this.listSelection))!=-1) {
                                              Anwenden aw = new Anwenden(
                                                  AuftragsListe.this.getStartClass(),AuftragsListe.this,
                                                  AuftragsListe.this.listSelection.get(0).getTicketId());
                                              UserModel ticketOwner = AuftragsListe.this.listSelection.get(0)
                                                      .getTicketOwner();
                                              if (ticketOwner != null) {
                                                  aw.setUsrID(ticketOwner.getUsrId());
                                              }
                                          }
                                          if (changeFlag==1) {
                                              WriteBuendelStatus statusWriter = 
                                                  new WriteBuendelStatus(AuftragsListe.this.getStartClass(), AuftragsListe.this.listSelection.get(0), null, AuftragsListe.this, null);
                                              statusWriter.setServerExecutionFlag(-2);
                                              statusWriter.sendData();
                                          }
                                      }
                                  }
                              });
                          }
                          catch (Exception e)
                          {
                              HelpDeskClient.stacktraceOut(e, "Auftragsliste", AuftragsListe.this.getStartClass());
                          }
                      }
                  });
            }
        }
        else if ("JTAPI".equals(actionCommand)) {
            Bearbeitung.handleJtapiNewTicketRequest(getStartClass(), this);
        }
        else {
            HelpDeskClient.debugOut(this, "Unknown Command: " + actionCommand
                    + " " + evt.getSource(), true);
        }

    }

	/**
	 * Cancels the server search on another thread and empties the table. Key 0, which
	 * CancelHandler receives from prepareLoadList and dialogActionImpl, clears the tree selection.
	 * Key 1 replaces the tree with an empty root of type 3 and selects the fourth toggle, which is
	 * not on the toolbar; selecting it deselects the visible toggles in the group.
	 */
	@Override
	public void cancelCalled(int key)
	{
		getStartClass().startThread(new CancelSearchExecution(getStartClass().getSessionID(), getStartClass().getCommandHandler()));
		ticketDataModel.clear();
		if (key == 0)
		{
			getTree().getSelectionModel().clearSelection();
		}
		else if (key == 1)
		{
			DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(3)), false);
			getTree().setModel(model);

			viewButtons[3].setSelected(true);
			settings.setTreeStructure(3);
			getTree().requestFocus();

		}
	}

	/**
	 * resets the list and the tree and shows the error to the user
	 * 
	 * @param error
	 *            exception to show
	 */
	public void showGlobalError(Throwable error)
	{
		// Silent replace is switched off, so the next load rebuilds the table. The tree gets an
		// empty root of type 4 while the structure becomes 3, and the fourth toggle is selected. A
		// lost connection, reported as IllegalStateException with exactly that message, shows no
		// dialog.
		settings.setSilentTicketReplace(false);
		if (ticketDataModel != null)
			ticketDataModel.clear();
		DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(4)), false);
		getTree().setModel(model);

		viewButtons[3].setSelected(true);
		settings.setTreeStructure(3);

		if (!(error instanceof IllegalStateException && "No valid Connection".equals(error.getMessage())))
		{
			JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(error), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Called by ContinueListFill with the query result or the error that stopped it. A switch away
	 * from the workflow view is posted to the event queue, so the settings still report the
	 * workflow view for the rest of this call. A given exception is rethrown to reach
	 * showGlobalError. Result set and statement are both closed in every case, ignoring close
	 * errors.
	 */
	@Override
	public void loadListDaten(CommandHandler.PreparedStatementWrapper pstList, JJResultSet rsList, Throwable exception)
	{
		if (!settings.isTableShowing())
		{
			// switch to the table view later on the event thread
			SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					dataPanCardlayout.show(dataPanel, "Auftraege");
					setDefaultFocusableComponent(tabelle);
					settings.setTableShowing(true);
					previewPane.setCall(null, false);
				}
			});
		}
		try
		{
			if (exception != null)
				throw exception;
			// Silent replace updates rows in place. Shown tickets are marked with
			// setUnchecked(false), rows found again are refreshed through TicketBuilder, and new
			// ids are added; tickets still reporting isUnchecked() false afterwards are removed.
			// The flag is reset before that removal.
			if (settings.isSilentTicketReplace())
			{
				// update the shown tickets in place and remove those that were not delivered again
				TicketProcessingModelImpl anzeigeWert = previewPane.getCurrentCall();
				ArrayList<TicketProcessingModelImpl> allShownTickets = new ArrayList<TicketProcessingModelImpl>();
				for (int i = 0; i < ticketDataModel.getRowCount(); i++)
				{
					TicketProcessingModelImpl ticket = ticketDataModel.getTicketAtRow(i);
					if (ticket != null)
					{
						allShownTickets.add(ticket);
						ticket.setUnchecked(false);
					}
				}
				boolean modelChanged = false;
				// sort directives have to be obtained before inserting rows
				int[] sortOrder = ticketDataModel.getSortingDirective(true);
				// Sorting counts as active when the direction is non-zero: {3, 1} gives sort
				// column 3, while {3, 0} gives -1 and skips the secondary directive.
				// setSortingStatus later receives the last directive read.
				int sortColumn = sortOrder[1] != 0 ? sortOrder[0] : -1;
				settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
				if (sortColumn > -1)
				{
					sortOrder = ticketDataModel.getSortingDirective(false);
					settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
				}
				while (rsList.next())
				{
					int aufID = rsList.getInt("AufID");
					TicketProcessingModelImpl auf = findAuftrag(aufID);
					if (auf == null)
					{
						modelChanged = true;
						auf = TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
						ticketDataModel.addRow(auf);
					}
					else
					{
						TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());
					}
				}
				ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
				// now search removed ones
				settings.setSilentTicketReplace(false);
				for (int i = 0; i < allShownTickets.size(); i++)
				{
					if (!allShownTickets.get(i).isUnchecked())
					{
						// When the preview's own ticket disappears, it is not reselected; after
						// any other change the preview ticket is reselected if it is still shown.
						if (anzeigeWert == allShownTickets.get(i))
							anzeigeWert = null;
						else
							modelChanged = true;
						ticketDataModel.removeTicket(allShownTickets.get(i));
					}
				}
				if (modelChanged && anzeigeWert != null)
					ticketDataModel.selectRow(anzeigeWert);
				tabelle.repaint();
			}
			else
			{
				// A full load replaces every row and scrolls back to the top.
				ticketDataModel.clear();
				while (rsList.next())
				{
					TicketProcessingModelImpl auf = TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
					ticketDataModel.addRow(auf);
				}
				// scroll back to the top
				JScrollBar sb = tabelle.getScrollPane().getVerticalScrollBar();
				if (sb.isVisible() && sb.getValue() > 0)
					sb.setValue(0);
			}
			// Selects the remembered tickets again and counts the rows found. While the table
			// switch is still pending, the preview is set on the event queue after the switch
			// runnable, which cleared it.
			if (selectedOrders != null)
			{
				int selectionCount = 0;
				for (int i = 0; i < selectedOrders.size(); i++)
					if (ticketDataModel.selectRow(selectedOrders.get(i)))
						selectionCount++;
				tabelle.ensureSelectionIsVisible();
				if (!settings.isTableShowing() && selectionCount == 1)
				{
					SwingUtilities.invokeLater(new Runnable()
					{

						public void run()
						{
							previewPane.setCall(listSelection.get(0), false);
						}
					});
				}
			}

		}
		catch (Throwable e)
		{
			showGlobalError(e);
			HelpDeskClient.stacktraceOut(e, "AuftragsListe mode: " + settings.getTreeStructure() + " " + settings.isSilentTicketReplace(), getStartClass());
		}
		finally
		{
			try
			{
				rsList.close();
			}
			catch (Throwable e)
			{
			}
			try
			{
				pstList.close();
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * shows the workflow view and loads its data
	 * 
	 * @param key
	 *            node key
	 */
	private void loadWorkflowDaten(Object key)
	{
		// The card switch happens only once; the preview is cleared on every call before the panel
		// loads the key.
		if (settings.isTableShowing())
		{
			dataPanCardlayout.show(dataPanel, "Workflows");
			setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
			settings.setTableShowing(false);
		}
		previewPane.setCall(null, false);
		workFlowPanel.loadData(key);

	}

	/**
	 * Only tickets with status 103 that are not open in a tab and are editable for their resource
	 * are handled, each in its own pooled worker. The worker fails with a translated message when
	 * the server reports the ticket as open. Otherwise it writes status 100, forces a refresh
	 * cycle and sets the cached status 100 on the model.
	 */
	private void setUnreadStatus()
	{
		ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();
		if (auftraege == null)
			return;
		for (int i = 0; i < auftraege.size(); i++)
		{
			final TicketProcessingModelImpl auf = auftraege.get(i);
			StatusModel status = auf.getStatus();
			if (status.getStatusId() == 103 && !getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId()))
			{
				ResourceModel resource = auf.getResource();
				if (getStartClass().isEditable(103, resource.getResourceId()))
				{
					LockPane.callInPool(this, new AsyncWorker<Void, Void>()
					{

						@Override
						public Void call() throws Exception
						{
							String serverAnswer = getStartClass().checkTicketOpen(auf.getTicketId());
							if (serverAnswer != null)
								throw new IllegalStateException(HelpDeskClient.getCombinedTranslation("BearbeitenImposible", auf.getTicketId().toString(), serverAnswer));
							getStartClass().setBuendelStatus(auf.getTicketId(), 100, 0, 0);
							getStartClass().forceRefreshCycle();
							auf.setStatus(cache.getStatus(100));
							return null;
						}

						@Override
						public void onFailure(Throwable ex)
						{
							JOptionPane.showMessageDialog(AuftragsListe.this, ex.getMessage(), "Information", JOptionPane.INFORMATION_MESSAGE);
						}

						@Override
						public void onSuccess(Void result)
						{
							tabelle.repaint();
						}
					});
				}
			}
		}
	}

	/** reloads the ticket with the given id in the table, otherwise the workflow view */
	protected void quickTicketExecuted(int id)
	{
		// nodeToSelect comes from the last tree selection, so a workflow reload needs one to have
		// happened.
		if (settings.isTableShowing())
		{
			loadAuftrag(id);
		}
		else
		{
			loadWorkflowDaten(nodeToSelect.getKeyValue());
		}
	}

	/**
	 * load data of a single ID
	 * 
	 * @param id
	 * @return <code>false</code> if a shown ticket was not found again and removed
	 */
	private boolean loadAuftrag(int id)
	{
		CommandHandler.PreparedStatementWrapper pstList = null;
		JJResultSet rsList = null;
		boolean found = true;
		try
		{
			// Structure 0 sends the tree filter as JSON with an AufID parameter appended: two
			// filter entries give an array of three, and a null filter gives an array of one.
			// Other structures use the where part with a status limit, above 299 for structure 1
			// and above 99 otherwise, plus an AufID condition and the session id.
			TicketProcessingModelImpl auf = findAuftrag(id);
			QueryParameter[] tableSql = settings.getTableSql();
			if (settings.getTreeStructure() == 0)
			{
				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IO", 1, false);
				QueryParameter param = new QueryParameter("AufID", new Integer[] { id });
				QueryParameter[] newParams = new QueryParameter[tableSql != null ? tableSql.length + 1 : 1];
				if (tableSql != null && tableSql.length > 0)
				{
					System.arraycopy(tableSql, 0, newParams, 0, tableSql.length);
				}
				newParams[newParams.length - 1] = param;
				pstList.setObject("ResID", RPCUtils.toJson(newParams));
			}
			else
			{
				// restrict the query to this ticket
				String additional = " AND tblAuftraege.AufID = " + id;

				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IS", 2, false);
				String where = QueryParameter.convertToWherePart(sqlUtils, tableSql);
				if (settings.getTreeStructure() == 1)
					where = "AND tblBuendel.Status > 299 " + where + additional;
				else
					where = "AND tblBuendel.Status > 99 " + where + additional;
				pstList.setObject("where", where);
				pstList.setObject("SearchID", getStartClass().getSessionID().toString());
			}
			rsList = pstList.executeQuery();
			boolean triggerNewSort = false;
			// sort directives have to be obtained before inserting rows
			int[] sortOrder = ticketDataModel.getSortingDirective(true);
			int sortColumn = sortOrder[1] != 0 ? sortOrder[0] : -1;
			settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
			if (sortColumn > -1)
			{
				sortOrder = ticketDataModel.getSortingDirective(false);
				settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
			}
			// A returned row adds the ticket or refreshes it in place. No row removes a shown
			// ticket and returns false. Errors are logged and leave found true, as does a ticket
			// that was neither shown nor returned.
			if (rsList.next())
			{
				if (auf == null)
				{
					auf = TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
					ticketDataModel.addRow(auf);
				}
				else
					TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());

			}
			else
			{
				if (auf != null)
				{
					ticketDataModel.removeTicket(auf);
					found = false;
				}
			}
			if (triggerNewSort)
				ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
		}
		catch (Exception e)
		{
			HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
		}
		finally
		{
			try
			{
				rsList.close();
			}
			catch (Throwable e)
			{
			}
			try
			{
				pstList.close();
			}
			catch (Throwable e)
			{
			}
		}
		return found;
	}

	/**
	 * In the table view the id is returned only for exactly one selected ticket, otherwise -1; in
	 * the workflow view the panel answers.
	 */
	public int getCurrentSelection()
	{
		if (settings.isTableShowing())
		{
			return listSelection.size() == 1 ? listSelection.get(0).getTicketId() : -1;
		}
		return workFlowPanel.getSelectedTicketId();
	}

	/**
	 * In the table view, a value exists only for exactly one selected ticket and a two-element
	 * table and column name. Key columns answer with the DataHandler entry for the id and text
	 * columns with the raw value; tblUser columns give null when the ticket has no owner.
	 * Unmatched names are logged and give null.
	 */
	public Object getFieldValue(String[] fieldname)
	{
		if (settings.isTableShowing())
		{// table view
			if (listSelection.size() == 1 && fieldname != null && fieldname.length == 2)
			{
				if ("tblAuftraege".equals(fieldname[0]))
				{
					if (TBLAUF_RES[1].equals(fieldname[1]))
					{
						ResourceModel resource = listSelection.get(0).getResource();
						return resourcenDH.getDao(resource.getResourceId());
					}
					if (TBLAUF_KATEG[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCategory();
					if (TBLAUF_DEADL[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getDeadline();
					if (TBLAUF_ITI[1].equals(fieldname[1]))
					{
						ItilModel itil = listSelection.get(0).getItilData().getItilType();
						return itilDH.getDao(itil.getItilId());
					}
					if (TBLAUF_KLA[1].equals(fieldname[1]))
					{
						ClassificationModel classification = listSelection.get(0).getClassification();
						return klassifizierungDH.getDao(classification.getClassificationId());
					}
					if (TBLAUF_SPEZ[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getIdentifier();
					if (TBLAUF_SUBJ[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getSubject();
					if (TBLAUF_PRIO[1].equals(fieldname[1]))
					{
						PriorityModel priority = listSelection.get(0).getPriority();
						return prioritaetenDH.getDao(priority.getPriorityId());
					}
					if (TBLAUF_AUFNR[1].equals(fieldname[1]))
						return listSelection.get(0).getTicketId();
					if (TBLAUF_WORKFLOW[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getWorkFlowId();
					if (TBLAUF_AUFTRAG[1].equals(fieldname[1]))
						return previewPane.getEditorContentForCall(listSelection.get(0), new EditorText("Hallo Welt", false));
				}
				else if ("tblBuendel".equals(fieldname[0]))
				{
					if (TBLBUN_STATUS[1].equals(fieldname[1]))
					{
						StatusModel status = listSelection.get(0).getStatus();
						return statusDH.getDao(status.getStatusId());
					}
					if (TBLBUN_BUN1[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField1();
					if (TBLBUN_BUN2[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField2();
					if (TBLBUN_BUN3[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField3();
					if (TBLBUN_BUN4[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField4();
					if (TBLBUN_ZEIT[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getTargetTime();
				}
				else if ("tblUser".equals(fieldname[0]))
				{
					UserModel ticketOwner = listSelection.get(0).getTicketOwner();
					if (ticketOwner == null)
						return null;
					if (TBLUSER_NAME[1].equals(fieldname[1]))
						return ticketOwner.getUsername();
					if (TBLUSER_GEB[1].equals(fieldname[1]))
					{
						CustomerModel customer = ticketOwner.getCustomer();
						return orteDH.getDao(customer.getCustomerId());
					}
					if (TBLUSER_BGR[1].equals(fieldname[1]))
					{
						UsergroupModel usergroup = ticketOwner.getUsergroup();
						return benutzergrDH.getDao(usergroup.getGroupId());
					}
					if (TBLUSER_TELE[1].equals(fieldname[1]))
						return ticketOwner.getTelefon();
					if (TBLUSER_ABT[1].equals(fieldname[1]))
						return ticketOwner.getDepartment();
					if (TBLUSER_KST[1].equals(fieldname[1]))
						return ticketOwner.getCostcenter();
					if (TBLUSER_FREI1[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField1();
					if (TBLUSER_FREI2[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField2();
					if (TBLUSER_FREI3[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField3();
					if (TBLUSER_FREI4[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField4();
					if (TBLUSER_FREI5[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField5();
					if (TBLUSER_COMPI[1].equals(fieldname[1]))
						return ticketOwner.getComputername();
				}
				HelpDeskClient.debugOut(this, "Value not found: " + fieldname[0] + " " + fieldname[1], false);
			}
			return null;
		}
		else
		{
			return workFlowPanel.getFieldValue(fieldname);
		}
	}

	/**
	 * Ignored when the ticket is not in the table.
	 */
	protected void setBearbeiter(int id, String bearbeiter)
	{
		// only the table view holds the tickets
		if (settings.isTableShowing())
		{
			TicketProcessingModelImpl auf = findAuftrag(id);
			if (auf != null)
				auf.getData().setLastProcessor(bearbeiter);
		}

	}

    /**
     * Set in setInitialValues, which initDialog calls before reading it for the new ticket, quick
     * ticket and workflow buttons; handlePopupEvent reads it for the new ticket submenu.
     */
    private boolean newTicketsForOthers = false;
    /**
     * Runs on the main tab panel's timer, registered in initDialog. Bits of ALG_EINSTELLUNGEN
     * select level types: 64 for type 1, 32 for 2, 16 for 3, 2 for 5 and 4096 for 6. A value of 96
     * with primary level 2 therefore renames the tree nodes. While the first toggle is selected,
     * the request carries the resource member string under DIALOG103.
     */
    @Override
    public void timeProcessPut(Properties list)
    {
        try {
            Object changesValue = list.get("ALG_EINSTELLUNGEN");
            if (changesValue != null) {
                int val = Integer.parseInt(changesValue.toString());
                // determine if the changes affect the names shown in the current levels
                boolean significantChanges = ((val & 64) != 0 && ((settings.getPrimaryLevelTyp() == 1) ||
                        (settings.getSecondaryLevelTyp() == 1)));
                significantChanges = significantChanges || ((val & 32) != 0 && ((settings.getPrimaryLevelTyp() == 2) ||
                        (settings.getSecondaryLevelTyp() == 2)));
                significantChanges = significantChanges || ((val & 16) != 0 && ((settings.getPrimaryLevelTyp() == 3) ||
                        (settings.getSecondaryLevelTyp() == 3)));
                significantChanges = significantChanges || ((val & 2) != 0 && ((settings.getPrimaryLevelTyp() == 5) ||
                        (settings.getSecondaryLevelTyp() == 5)));
                 significantChanges = significantChanges || ((val & 4096) != 0 && ((settings.getPrimaryLevelTyp() == 6) ||
                        (settings.getSecondaryLevelTyp() == 6)));
                if (significantChanges)
                    checkNameChanges();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        settings.getTableFormattingInfos().setCurrentFormattingTime();
        if (viewButtons[0].isSelected()) {
            String resMemberString = settings.getResourceMemberString(false);
            Object listData = list.get("DIALOG103");
            if (listData == null || !listData.equals(resMemberString))
                list.put("DIALOG103", resMemberString);
        }
	// The table's primary directive is compared with the stored one, so only a change is saved:
	// the column as Esort, and the direction as ESO, with t for direction 1.
	int[] sortOrder = ticketDataModel.getSortingDirective(true);
	if ((sortOrder[0] != settings.getPrimaryTableSortColumn()) || (sortOrder[1] != settings.getPrimaryTableSortDirection()))
	{
	    // save modified sorting
	    getStartClass().setUserOption("Esort", String.valueOf(sortOrder[0]));
	    getStartClass().setUserOption("ESO", sortOrder[1] == 1?"t":"f");
	    settings.setPrimaryTableSortDirective(sortOrder[0],sortOrder[1]);
	}
        // only when the horizontal split pane has been laid out
        if (horizontalSplit.getWidth() > 0)
        {
            // The percent includes the divider width: location 195, size 5 and width 1000 give 20.
            // It is saved only after correct() has set currentHorizontal.
            int compare = ( horizontalSplit.getDividerLocation() + horizontalSplit.getDividerSize() ) *100 / horizontalSplit.getWidth();
		// save the current divider location for the horizontal split pane only if its not the initial value
            if ((currentHorizontal != -1) && (compare != currentHorizontal)) {
                currentHorizontal = compare;
                getStartClass().setUserOption("EMainSplit", String.valueOf(currentHorizontal));
            }
		// save the current divider location for the vertical split pane (this split pane lays on the right side)
            if ((verticalSplit.getDividerLocation() != verticalSplit.getHeight()) && (verticalSplit.getHeight() > 100)) {
                // Skipped while the divider sits at the bottom or the pane is 100 pixels high or
                // less; location 295 with height 500 gives 60.
                compare = (5+verticalSplit.getDividerLocation())*100/verticalSplit.getHeight();
                if (compare != currentVertical) {
                    currentVertical = compare;
                    getStartClass().setUserOption("ERechtsSplit", String.valueOf(compare));
                }
            }
            // The column layout is saved only when the table model reports changes.
            if (ticketDataModel.getCurrentChanges())
            {
                getStartClass().setUserOption("EListS", ExtendedTableColumn.saveUserTableDefinition(tabelle.getColumnModel(), true));
            }
        }
    }

    /**
     * Reads the timer answers. While the first toggle is selected, a change index that differs
     * from the stored one, for example 42 against 41, starts a silent reload that keeps the rows
     * in place; an equal index only renames nodes when cached data of a shown level type changed.
     * A non-numeric index throws NumberFormatException. Timeline data reloads unless the second
     * toggle is selected or the workflow view shows.
     */
    @Override
    public void timeProcessGet(Properties answers)
    {
        if (viewButtons[0].isSelected()) {
            GeneralFormattingInformation.readEscalateableStatusValues(answers);
            String versionText = answers.getProperty(requestData[0].toString());
            if (versionText != null) {
                int maxCurrentVersion = Integer.parseInt(versionText);
                if (maxCurrentVersion != settings.getChangeIndex()) {
                    settings.setChangeIndex(maxCurrentVersion);
                    settings.setExecutionType(1);
                    settings.setSilentTicketReplace(true);
                    showView(true);
                } else {
                    // test if the cached data of the current levels has changed
                    boolean significantChanges = (cache.dataChanged(1) && ((settings.getPrimaryLevelTyp() == 1) ||
                            (settings.getSecondaryLevelTyp() == 1)));
                    significantChanges = significantChanges || (cache.dataChanged(2) && ((settings.getPrimaryLevelTyp() == 2) ||
                            (settings.getSecondaryLevelTyp() == 2)));
                    significantChanges = significantChanges || (cache.dataChanged(3) && ((settings.getPrimaryLevelTyp() == 3) ||
                            (settings.getSecondaryLevelTyp() == 3)));
                    significantChanges = significantChanges || (cache.dataChanged(5) && ((settings.getPrimaryLevelTyp() == 5) ||
                            (settings.getSecondaryLevelTyp() == 5)));
                    significantChanges = significantChanges || (cache.dataChanged(6) && ((settings.getPrimaryLevelTyp() == 6) ||
                            (settings.getSecondaryLevelTyp() == 6)));
                    if (significantChanges)
                        checkNameChanges();
                }
            }
        }
        if (!viewButtons[1].isSelected() && settings.isTableShowing())
        {
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(false);
        }
        settings.getTableFormattingInfos().setTimelineMetaDataChanges(answers.getProperty("timeline"));
    }

    @Override
    public void toggleToolbar()
    {
        toolPanel.toggleVisibility();
    }

    /**
     * Setzt den Dialog nun wieder auf den Auftragslistendialog.
     *
     * @param typ Art des neuen Dialogs.
     */
    @Override
    public void dialogActionImpl(int typ)
    {
        // Type 0 means that the list is shown again. A fill operation that prepareLoadList stored
        // while the panel was hidden starts now, with a cancel handler. correct() runs on the
        // first display, while currentHorizontal is still -1. showType is the value that
        // showOrdersOfUser waits for.
        if (typ == 0)
        {
            if ((settings.getCurrentFillOperation() != null) && !settings.getCurrentFillOperation().wasStarted())
            {
                WorkerPool workerPool = LockPane.callInPool(parent, settings.getCurrentFillOperation());
                new CancelHandler(workerPool, this, 0);
            }
            if (tabelle.isVisible())
                setDefaultFocusableComponent(tabelle);
            else
                setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
            getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            if (currentHorizontal == -1)
                correct();
            settings.getTableFormattingInfos().setOrderDialogShowing(true);
        } else {
            settings.getTableFormattingInfos().setOrderDialogShowing(false);
        }
        showType = typ;
    }

    /**
     * Verbessert die Darstellung des Ticketdialogs.
     */
    @Override
    public void correct()
    {
        // The stored EMainSplit percent defaults to 20 and has a floor of 10, so a stored 5
        // becomes a location of 0.1. The divider and the preview are set later, on the event
        // queue.
        horizontalSplit.setDividerSize(5);

        currentHorizontal = getStartClass().getUserProfilInt("EMainSplit", 20);
        if (currentHorizontal < 10)
            currentHorizontal = 10;
        horizontalSplitFaktor = currentHorizontal / (double)100;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                horizontalSplit.setDividerLocation(horizontalSplitFaktor);
                configPreviewPanel(settings.isPreviewVisible());
            }
        });
    }

    /**
     * Wird in diesem Dialog nicht unterstuetzt.
     */
    @Override
    public void neu()
    {
    }

    /**
     * Wird in diesem Dialog nicht unterstuetzt.
     */
    @Override
    public void save()
    {
    	
    }

    /**
     * Schliesst alle ausgewählten Aufträge ab.
     *
     * @param supressEndBox Unterdrückt das Nachfragefenster. Ist die Bestätigung
     *   zum Abschliessen konfiguriert, wird in diesem Fall nichts abgeschlossen.
     */
    @Override
    public void finish(boolean supressEndBox)
    {
        if ( supressEndBox && getStartClass().isOptionSet( 8388608 ) )
        {
            return; // no closing without question...
        }
        // finishOrders checks the mandatory fields before handing the selection to executeFinish.
        finishOrders(supressEndBox);
    }

    /**
     * Löscht die ausgewählten Aufträge, sofern das Löschen aktuell erlaubt ist.
     */
    @Override
    public void delete()
    {
        // Bit 4 of the client's button state must be set; resetDialog adds 4 to its flags when an
        // allowed action results in status 400. tabelle.isShowing selects the table or the
        // workflow way of deleting.
        if ((getStartClass().getButtonState() & 4) == 0)
            return;
        deleteOrders(tabelle.isShowing());
    }

    /**
     * Druckt die ausgewählten Aufträge, sortiert nach Ticketnummer.
     */
    @Override
    public void print()
    {
        // Sorts the copy by ticket id. One ticket opens the detail report with prompt0 set to its
        // id; several send a bracketed list such as [3,7,12]; an empty selection opens nothing.
        ArrayList<TicketProcessingModelImpl> ordersToPrint = getSelectedTickets();
        Collections.sort(ordersToPrint, new Comparator<TicketViewModel>() {
            @Override
            public int compare(TicketViewModel o1, TicketViewModel o2) {
                return o1.getTicketId().compareTo(o2.getTicketId());
            }
        });
        if (ordersToPrint.size() == 1) {
            new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + ordersToPrint.get(0).getTicketId(), this);
        }
        else
        if (ordersToPrint.size() > 1) {
            StringBuffer buf = new StringBuffer("[").append(ordersToPrint.get(0).getTicketId());
            for (int i = 1; i < ordersToPrint.size(); i++)
                buf.append(',').append(ordersToPrint.get(i).getTicketId());
            buf.append(']');
            new ReportWindow(getStartClass().getReportPrefix() + "Auftraege_detail.rpt&prompt0=" + buf.toString(), this );
        }
    }

    /**
     * Zeigt die Hilfedatei für den Auftragsdialog an.
     */
    @Override
    public void help()
    {
        // Picks the help topic by whether the workflow panel is on screen.
        if (!workFlowPanel.isShowing())
            getStartClass().showHelp("orderbuttonsopenorderrecentorder", this);
        else            
            getStartClass().showHelp("orderworkflowbasedorders", this);
    }

    @Override
    public void handleReConnect() {
        // Resets the stored change index, so the next timer answer is compared against the reset
        // value.
        settings.resetChangeIndex();
    }

    /**
     * Rebuilds the unbundle popup each time it opens, with one item per ticket bundled into the
     * first selected ticket. Each item reads #id, name, date and the quoted subject, with subjects
     * over 40 characters cut to 40 plus three dots. With more than one sub ticket, a separator and
     * an item for all ids, for example 12,15, follow. The emptying action is attached to the last
     * created action only. Without a selection, get(0) throws and the error is logged.
     */
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        if (evt.getSource() == entbuendelnPopup)
        {
            entbuendelnPopup.removeAll();
            CommandHandler.PreparedStatementWrapper pstGebuendelt = null;
            ResultSet rsGebuendelt = null;
            // one menu entry per bundled ticket of the selected master ticket
            try
            {
                final TicketProcessingModelImpl masterTicket = listSelection.get(0);
                AbstractAction emptyingAction = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        masterTicket.getData().setSubOrders(Boolean.FALSE);
                        tabelle.repaint();
                        entbuendelnBtn.setEnabled(false);
                    }
                };
                pstGebuendelt = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_Daten1", 1, false);
                int id;
                String betreff;
                pstGebuendelt.setObject(1, masterTicket.getTicketId());
                rsGebuendelt = pstGebuendelt.executeQuery();
                StringBuffer buf = new StringBuffer();
                int counter = 0;
                EntBuendelAction act = null;
                while (rsGebuendelt.next())
                {
                    id = rsGebuendelt.getInt("AufID");
                    if (counter == 0)
                        buf.append(id);
                    else
                        buf.append(',').append(id);
                    counter++;
                    betreff = rsGebuendelt.getString("DerBetreff");
                    if (betreff == null)
                        betreff = "";
                    else
                        if (betreff.length() > 40)
                        betreff = betreff.substring(0, 40) + "...";
                    String displayName = UtilityFunctions.getDisplayNameFor(rsGebuendelt.getString("Username"), rsGebuendelt.getString("Nachname"), rsGebuendelt.getString("Vorname"));
                    Format dateFormatter = HelpDeskClient.getFormatInstance(10);
                    String tip = "#" + id + " " + displayName + "  " + (rsGebuendelt.getTimestamp("AnfrageDatum") != null?dateFormatter.format(rsGebuendelt.getTimestamp("AnfrageDatum")):"") + " \"" + betreff + '"';
                    act = new EntBuendelAction(tip, masterTicket, String.valueOf(id), getStartClass());
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                if (counter > 1)
                {
                    act = new EntBuendelAction(HelpDeskClient.getTranslation("AlleEntbuendeln"), masterTicket, buf.toString(), getStartClass());
                    entbuendelnPopup.addSeparator();
                    entbuendelnPopup.add(new JMenuItem(act));
                }
                if (act != null)
                    act.setEmptyingAction(emptyingAction);
            } catch (Exception e)
            {
                HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung", getStartClass());
            } finally
            {
                try { rsGebuendelt.close(); } catch (Throwable t) {}
                try { pstGebuendelt.close(); } catch (Throwable t) {}
            }
        }
    }

    @Override
    public void handlePopupEvent(MouseEvent e) {
        // handle events for tree and table
        if (e.getComponent() == getTree()) {
            super.handlePopupEvent(e);
            // For the tree, resMessages is enabled for a selected resource when the user may write
            // everything or has membership access type 2. The view submenus are rebuilt each time.
            int selectedResource = ScopeChecker.getCurrentResource(getTree());
            UserModel sessionUser = getStartClass().getSessionOwner();  
            if (selectedResource > -1 && 
                (settings.writeAccessForEverything() || cache.getResourceMemberships().
                        getAccessTypeForMembership(selectedResource, sessionUser.getUsrId()) == 2))
                resMessages.setEnabled(true);
            else
                resMessages.setEnabled(false);
            // remove the entries added after the last separator
            for (int i = treePopup.getComponentCount()-1; i > 1 && !(treePopup.getComponent(i) instanceof JPopupMenu.Separator); i--) {
                // Removes entries from the end back to the last separator, but never index 0 or 1.
                // The fixed head is the optional OnlyOwn item, resMessages and a separator, so
                // with OnlyOwn the loop stops at the separator at index 2, and without it at index
                // 2, just after the separator at index 1.
                treePopup.remove(i);
            }

            // add views
            addViewMenu(treePopup);
            treePopup.show(e.getComponent(), e.getX(), e.getY());
        } else if (e.getComponent() == tabelle)
        {
            // With fewer than two selected, a right click on another row selects that row first
            // and re-posts the event, so the menu is built for the new selection. The row is the y
            // position divided by the row height: y 95 with rows 20 pixels high gives row 4.
            if (listSelection.size() < 2) {
                // Bei Einfachselektion Neuselektion bei rechter Maustaste
                int clickRow = e.getY() / tabelle.getRowHeight();
                int selectionRow = tabelle.getSelectedRow();
                if (clickRow != selectionRow) {
                    tabelle.getSelectionModel().setSelectionInterval(clickRow, clickRow);
                    // schedule this operation for later
                    SwingUtilities.invokeLater(new PopupTriggerAgain(e));
                    return;
                }
            }
            JPopupMenu spm = new JPopupMenu();
            JMenuItem menItem;
            menItem = HelpDeskClient.getMenuItem(null, "ungelesen", this);
            // disable when from unmodifyable selection
            ActionModel[] allAllowedActions = settings.getStateController().getAvailableActions();
            // Mark unread needs allowed actions and, for every selected ticket, status 103, no
            // ticket tab (key 101_) and none of the keys 105_id_0 to 105_id_4.
            boolean menuState = listSelection.size() > 0 && allAllowedActions.length > 0;
            // do some further checks
            if (menuState) {
                for (int i = 0; i < listSelection.size(); i++) {
                    // nur Tickets im Status Neu 103
                    if (listSelection.get(i).getStatus().getStatusId() != 103 ||
                        getStartClass().getMainTabPanel().existsKey("101_" + listSelection.get(i).getTicketId())) {
                        menuState = false;
                        break;
                    }
                    String orderKey = "105_" + listSelection.get(i).getTicketId() + '_';
                    for (int n = 0; n < 5; n++) {
                       if (getStartClass().getMainTabPanel().existsKey(orderKey + n)) {
                            menuState = false;
                            break;
                        }
                    }
                }
            }
            menItem.setEnabled(menuState);
            spm.add(menItem);
            menItem = new JMenuItem(new com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow(this, getStartClass()));
            spm.add(menItem);
            spm.addSeparator();
            spm.add(HelpDeskClient.getMenuItem("CopyList", this));
            menItem = HelpDeskClient.getMenuItem("CopyListSel", this);
            String text = "";
            if (listSelection.size() == 1)
                text = HelpDeskClient.getTranslation("CopyListSelSing");
            else
                if (listSelection.size() > 1)
                    text = HelpDeskClient.getCombinedTranslation("CopyListSelNum", "" + listSelection.size());
            menItem.setText(text);
            menItem.setEnabled(listSelection.size() > 0);
            spm.add(menItem);
            spm.addSeparator();
            // The new ticket submenu appears only when newTicketsForOthers is set, and it has
            // items only for a single selection; duplicating also needs text in the preview.
            JMenu men = new JMenu(HelpDeskClient.getTranslation("NeuAuftragUser"));
            if (newTicketsForOthers)
                spm.add(men);
            if (listSelection.size() == 1) {
                men.add(HelpDeskClient.getMenuItem("NeuAuftragLeer", this));
                // disable this option when the preview doesn't contain anything
                menItem = HelpDeskClient.getMenuItem("NeuAuftragDupli", this);
                men.add(menItem);
                menItem.setEnabled(previewPane.displaysText());
            }
            else
                men.setEnabled(false);
            menItem = HelpDeskClient.getMenuItem("Buendeln", this);
            menItem.setEnabled(buendelnBtn.isEnabled());
            spm.add(menItem);

            // Reminder items appear when the column with model index 11 is visible, and they are
            // enabled only for a single ticket with status 150 or 260.
            ExtendedTableColumn reminderDateColumn = (ExtendedTableColumn)TableUtlities.getColumnWithModelIndex(tabelle.getColumnModel(), 11);
            if (reminderDateColumn.getVisible() && listSelection.size() > 0) {
                spm.addSeparator();
                int status = listSelection.get(0).getStatus().getStatusId();
                menuState = listSelection.size() == 1 &&
                        (status == 150 || status == 260);
                menItem = HelpDeskClient.getMenuItem("TerminNeu", this);
                menItem.setEnabled(menuState);
                spm.add(menItem);
                menItem = HelpDeskClient.getMenuItem("TerminRaus", this);
                menItem.setEnabled(menuState);
                spm.add(menItem);
            }
            JMenu menWerte = new JMenu(HelpDeskClient.getTranslation("Werte"));
            spm.add(menWerte);
            // The values submenu needs a single selection. Without an owner, the user's tickets
            // and the location entries are left out and the new ticket submenu is removed again.
            // An empty identifier, or workflow id 0, disables its entry.
            if (listSelection.size() == 1) {
                // Anfragen Benutzer:
                // darf nur angezeigt werden wenn ein Benutzer zum Ticket vorhanden ist.
                TicketProcessingModelImpl ticket = listSelection.get(0);
                UserModel ouser = ticket.getTicketOwner();
                if (ouser != null) {
                    menWerte.add(HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AuftraegeDesB", UtilityFunctions.getDisplayNameFor(ouser.getUsername(), ouser.getSurname(), ouser.getFirstname())), "AuftraegeDesB", this));
                }
                else {
                    spm.remove(men);
                }

            // Anfragen zu gleichem Objekt:
                String kennung =  ticket.getData().getIdentifier() != null?ticket.getData().getIdentifier():"";
                menItem = HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AnfragenZu", getStartClass().getInstanceProperty("xSetx13"), kennung), "AnfragenZuKennung", this);
                if (kennung.length() == 0)
                    menItem.setEnabled(false);
                menWerte.add(menItem);
                if (ouser != null)
                    menWerte.add(HelpDeskClient.getMenuItem(null, HelpDeskClient.getCombinedTranslation("AnfragenZu", getStartClass().getInstanceProperty("xSetx1"), ouser.getCustomer().getName()), "AnfragenZuOrt", this));

                menWerte.addSeparator();
                menItem = HelpDeskClient.getMenuItem(null, "Workflow", "SHOW_WORKFLOW", this);
                if (ticket.getData().getWorkFlowId() == 0)
                    menItem.setEnabled(false);
                menWerte.add(menItem);
            }
            else
                menWerte.setEnabled(false);
            spm.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Builds the whole dialog; most other methods use what it creates. setInitialValues runs
     * before newTicketsForOthers and the data handlers are read. Toggle 3 joins the button group
     * but not the toolbar; cancelCalled and showGlobalError select it to deselect the visible
     * toggles. F8, F9, and F11 or the menu shortcut with F run the three views, and the arrow keys
     * move focus into the table. The final doClick on the first toggle runs executeOffene and the
     * first load.
     */
    @Override
    public void initDialog()
    {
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
        viewButtons = new JToggleButton[4];
        viewButtons[0] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_open_24.gif", "OffAnfr", 14, this);
        viewButtons[0].setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("OffAnfr")+" (F8)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("OffAnfrTT")+"</p></html>");
        viewGroup.add( viewButtons[0] );
        toolPanel.addComponent( viewButtons[0] );
        viewButtons[1] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_finished_24.gif", "ErlAnfr", 14, this);
        viewButtons[1].setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("ErlAnfr")+" (F9)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("ErlAnfrTT")+"</p></html>");
        viewGroup.add( viewButtons[1] );
        toolPanel.addComponent( viewButtons[1] );
        viewButtons[3] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_finished_24.gif", "Abbrechen", 14, null);
        viewGroup.add( viewButtons[3] );
        viewButtons[2] = (JToggleButton)HelpDeskClient.getToolBarImageButton("ticket_search_24.gif", "AnfSuchen", 14, this);
        viewButtons[2].setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("AnfSuchen")+" (F11)</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("AnfSuchenTT")+"</p></html>");
        viewGroup.add( viewButtons[2] );
        toolPanel.addComponent( viewButtons[2] );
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
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "downinlist" );
        paneInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "upinlist" );
        toolPanel.addSeparator();
        if(newTicketsForOthers) {
            toolPanel.addComponent( TicketButtonFactory.getNewTicketButton( getStartClass(), this ), 'q' );
        }
        // Only a one-character EPView value is read, and anything but f means visible. A missing
        // or longer value leaves the settings unchanged and sets the preview option to t.
        String previewConfig = getStartClass().getUserOption( "EPView" );
        if( previewConfig != null && previewConfig.length() == 1 )
        {
            settings.setPreviewVisiblity(!previewConfig.equals("f")); // Wenn nicht "false"
        }
        else
        {
            previewConfig = "t";
        }
        reaktivierenBtn = HelpDeskClient.getToolBarImageButton("ticket_activate_24.gif","undo", 10, this);
        // The reactivate button always exists, since resetDialog enables and disables it, but it
        // is placed on the toolbar only for write-all users or when that option is set.
        if( settings.writeAccessForEverything() || getStartClass().isOptionSet( 67108864)) // Alles duerfen
        {
            toolPanel.addComponent( reaktivierenBtn, 'd' );
        }
        toolPanel.addComponent( buendelnBtn = HelpDeskClient.getToolBarImageButton("ticket_bunch_24.gif","Buendeln", 10, this), 'e' );
        MenuButton mb;
        entbuendelnBtn = mb = HelpDeskClient.getRollOverMenuButton( "ticket_debunch_24.gif", "BuendelnEnt", 10 );
        // The unbundle button and its popup listener are added only with access to action -13;
        // popupMenuWillBecomeVisible fills the popup.
        if( getStartClass().checkAktionAccess( -13 ) )
        {

            entbuendelnPopup = mb.getPopup();
            entbuendelnPopup.addPopupMenuListener( this );
            toolPanel.addComponent( entbuendelnBtn, 'g' );
            entbuendelnBtn.setEnabled( false );
        }
        quickTicketBtn = HelpDeskClient.getRollOverMenuButton( "quickticket_24x24.png", "QuickiDefTit", 10 );
        quickTicketBtn.setBeforeShowMenuAction( new PrepareQuickticketMenuShow( getStartClass(), quickTicketBtn, quickTicketBtn.getPopup(), false, this ) );
        quickTicketBtn.setEnabled( false );

        workflowBtn = HelpDeskClient.getToolBarImageButton("workflow_24.gif","154", 2, this);
        workflowBtn .setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+workflowBtn.getText()+"</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+HelpDeskClient.getTranslation("wfaufTT")+"</p></html>");
        if(newTicketsForOthers) {
            toolPanel.addComponent( quickTicketBtn, 'h' );
            if( getStartClass().checkAktionAccess( -8 ) )
            {
                toolPanel.addComponent(workflowBtn , 'i');
            }
        }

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

        final DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton( this );
        if( jtapiDropi != null )
        {
            toolPanel.addComponent( jtapiDropi, 'm' );
        }

        /* Jetzt Bereiche in Panel aufbauen und saemtliche Panels initialisieren */
        add( "North", toolPanel );
        // A stored tree filter is restored from JSON; a parse failure leaves the filter unchanged.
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
        verticalSplit.setResizeWeight( .75 );
        horizontalSplit.add( verticalSplit, "right" );

        horizontalSplit.setResizeWeight( .25 );

        /* Panel mit Auftragstabelle */
        dataPanCardlayout = new CardLayout();
        dataPanel = new JPanel( dataPanCardlayout );

        if( getStartClass().getInstanceProperty( "BunFeld5" ) != null )
        {
            OrderDataTableModel.markOptinalColumn( "BunFeld5" );
        }

        // Each column's comparator goes to the table model by model index. The initial sort comes
        // from Esort (default -1) and ESO, where t means direction 1 and anything else -1.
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
        for( int i = 0; i < dtcm.getColumnCount(); i++ )
        {
            ExtendedTableColumn etc = (ExtendedTableColumn)dtcm.getColumn( i );
            ticketDataModel.setClassComparator( etc.getModelIndex(), etc.getComparator() );
        }

        tabelle = new JTableImplementierung( ticketDataModel, dtcm, 2 );
        tabelleSelMod = (DefaultListSelectionModel)tabelle.getSelectionModel();
        tabelle.setFirstSelectionDetection(true);
        ticketDataModel.initToolTips();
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
        dtcm.addColumnModelListener( ticketDataModel );

        // Registers for the timer calls timeProcessPut and timeProcessGet.
        getStartClass().getMainTabPanel().addToTimeProcess( this );

        // Aktivieren der Werte.
        viewButtons[0].doClick();
        settings.setCurrentTicket(new TicketProcessingModelImpl[0]);
        configAddonsForDialog( null, toolPanel, null );
        toolPanel.initConfig( 'e', getStartClass() );
        // Failures while adding plugin toolbar items are logged, and the dialog still finishes
        // initializing.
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
        // Rebuilt on every call. The preview items carry the checked icon for the shown panel, or
        // Ausblenden carries it when the pane is hidden. A plugin action marked selectableAction
        // shows the icon when SELECTED_KEY is true; a missing value becomes the text null and so
        // reads as false.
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
        if(previewPane.isVisible() && previewPane.isButtonSelected("n")){
            anoFenster.setIcon( checked );
        }

        JMenuItem nixFenster = HelpDeskClient.getMenuItem( "Ausblenden", this );
        preVieMenu.add( nixFenster );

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
     * Builds the list query for the current structure and stores the fill operation in settings.
     * Structure 0 uses AdminEdit_IO with the tree filter as JSON; the others use AdminEdit_IS with
     * a status limit (above 299 for structure 1, above 99 otherwise) and the session id. The
     * operation starts only while the panel is showing, after a provider that touches orteDH;
     * otherwise dialogActionImpl(0) starts it later. The results arrive in loadListDaten.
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

            if(settings.getTreeStructure() == 1)
            {
                where = "AND tblBuendel.Status > 299 " + where;
            }
            else
            {
                where = "AND tblBuendel.Status > 99 " + where;
            }

            params = new Object[] { where, getStartClass().getSessionID().toString() };
        }

        ContinueListFill filler = new ContinueListFill( this, this );
        filler.setPreparedStatementParameters( paramNames, params );
        StatementProvider fillerThread = filler.setCommandName( getStartClass(), commandName );
        settings.setCurrentFillOperation( fillerThread );
        if( isShowing() )
        {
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
            new CancelHandler( workerPool, this, 0 );
        }
    }

    /**
     * The default buttons start at 1137, which is also the initial possible set. 8 is then added
     * (1145), 4 with access to action 7, and 512 with action 2 plus resource edit permission, so
     * all three give 1661. The parent gets these flags plus 2. createCoordinator is overridable
     * and runs before any subclass fields are initialized.
     */
    public AuftragsListe(Bearbeitung par, HelpDeskClient instance, String dlgName)
    {
        parent = par;
        cache = instance.getDataCache();
        settings = createCoordinator(instance);
        treeupdater = new OrderTreeUpdater(settings, instance);

        setDefaultButtons(1137);
        setPossibleActions(getDefaultButtons());
        setDefaultButtons(getDefaultButtons() + 8);
        init(instance, dlgName, true);
        if (getStartClass().checkAktionAccess(7))
        {
            setDefaultButtons(getDefaultButtons() + 4);
        }
        if (getStartClass().checkAktionAccess(2) && instance.gotResourceEditPermission())
        {
            setDefaultButtons(getDefaultButtons() + 512);
        }
        parent.setDefaultButtons(getDefaultButtons() + 2);
        factory = instance.createLazyComponentFactory(
                new InjectableInstance[]{new InjectableInstance(new CustomPanelAdder())});
    }

    @Override
    public void preLoadingOperations()
    {
        // Any failure is logged and shown to the user. pluginColumns and stepChangesHandler then
        // fall back to empty lists.
        try
        {
            pluginColumns = PluginTicketListColumns.getAdditionalColumns(getStartClass(),
                                                                         TicketOverviewColumnExtension.class);
            // Step handlers come from a separate factory with no injected instances, unlike the
            // factory stored in the field.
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
            stepChangesHandler = new ArrayList<>();
        }
    }

    /**
     * Subclasses can supply another coordinator; the constructor calls this.
     */
    protected OrderOverviewDialogCoordinator createCoordinator(HelpDeskClient instance)
    {
        return new OrderOverviewDialogCoordinator(instance, this);
    }

    /**
     * Loads the display type, the data handlers, the formatter and the access rights. With read
     * access for everything, validIDs lists every resource, and dispatcher mode comes from Eown
     * only when UsrResIDs is non-empty, which also adds the OnlyOwn item; otherwise validIDs is
     * parsed from UsrResIDs. resMessages and a separator are added after that item, forming the
     * fixed head that handlePopupEvent keeps. Timeline data loads on a new thread.
     */
    private void setInitialValues()
    {
        settings.setDisplayType(getViewOption(getStartClass().getUserOption("ETreeSel")));

        wfIco = ResourceCache.getResourceImage("workflow_16.gif");

        itilDH = cache.getData(7, false);
        klassifizierungDH = cache.getData(3, false);
        prioritaetenDH = cache.getData(2, false);
        orteDH = cache.getData(5, false);
        statusDH = cache.getData(0, false);
        statusDH.getDao(-217).setIcon(wfIco);
        benutzergrDH = cache.getData(6, false);
        resourcenDH = cache.getData(1, false);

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
                settings.setDispatcherMode(true);
            }
            //use all resources
            Vector<DataObject> validResources = resourcenDH.getDataVector();
            validIDs = new int[validResources.size()];
            for (int i = 0; i < validResources.size(); i++)
            {
                validIDs[i] = validResources.get(i).key;
            }
        }
        else // use only data only valid to this area
        {
            validIDs = UtilFunctions.konvertKommaSeperatedStringToIntArray(getStartClass()
                                                                   .getInstanceProperty("UsrResIDs"));
        }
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

        // sqlUtils follows the database type and is used wherever the tree filter becomes a where
        // part.
        sqlUtils = new SqlUtilities(settings.getDatabaseSpecificSqlProvider().getDatabaseTyp());
        // newTicketsForOthers has to be set here, before initDialog reads it.
        newTicketsForOthers = getStartClass().isUserOfTyp(8) || getStartClass().checkAktionAccess(5);
    }

}

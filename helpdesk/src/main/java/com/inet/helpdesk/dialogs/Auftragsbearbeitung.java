/*
 * Shows and edits one helpdesk ticket in a Swing panel, with a field mask, linked and bundled
 * tickets, a history table with an optional text preview, an edit tab for new steps, a user data
 * tab and plugin tabs. The constructor sets up button masks, the controller, the Ticketloader and
 * the plugin factory; preLoadingOperations creates the plugin fields, tabs and handlers;
 * initDialog builds the toolbar and key bindings, and finishDialogCreation builds the tabs and
 * data handlers. loadTicket creates a fresh TicketValues (activeData) and passes it to the loader,
 * which calls back configurationLoaded, finishSteps or loadingFailed. saveIntern compares the mask
 * with the values loaded into activeData, turns each difference into a history step, buffers the
 * SQL updates and sets the bundle status in a worker. timeProcessPut and timeProcessGet take part
 * in the periodic server poll, which reports occupancy and version changes and triggers reloads
 * that externalUpdateDone merges into the view.
 */
package com.inet.helpdesk.dialogs;

import addons.WeitereFelder;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.DataChangeListenerContext;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.PluginDbFieldValueFactory;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingController;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.OrderDataTabExtension;
import com.inet.helpdesk.plugin.extensionpoint.ProcessingPanelExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepEditingExtension;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import inet.HelpDeskClient;
import inet.MainToolbarListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import com.inet.gui.annotations.EdtRequired;
import com.inet.helpdesk.components.AuftragsToolbarBackground;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.processing.RegisterKeyActions;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingGUIDataUpdateExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingToolbarExtension;
import com.inet.helpdesk.util.I18N;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketDialogFields;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import java.awt.GridBagLayout;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.ReaStep;
import javax.swing.event.ListSelectionEvent;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.plugin.extensionpoint.DbFieldValueReplacementExtension;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.util.CommandHandler;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;
import javax.swing.SwingUtilities;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import java.sql.SQLException;
import java.util.Vector;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import inet.ClosingMsgObserver;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import javax.swing.event.ChangeEvent;
import javax.swing.text.Document;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.auftrag.HistorieEditor;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.dialogs.orderdata.processing.HistoryDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.processing.SendAction;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JToggleButton;
import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.core.OpenEmailDialogListener;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketAccessInfo;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.plugin.TicketDialogHandler;
import com.inet.helpdesk.plugin.extensionpoint.OpenEmailDialogListenerExtension;
import com.inet.helpdesk.util.EmailAddressHandler;
import java.util.HashSet;
import java.util.logging.Level;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.core.HelpFileSupplier;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import java.awt.Cursor;
import java.awt.EventQueue;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.CopyAction;
import com.inet.helpdesk.dialogs.orderdata.processing.EditStepAction;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadLinkedTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadSlaveTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.PrintStepAction;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.DefaultTableColumnModel;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.util.UserDataUtilities;
import java.awt.FontMetrics;
import java.awt.event.MouseMotionAdapter;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * GUI Panel fuer Auftrag bearbeiten
 * Dieser Dialog dient zum Bearbeiten eines Auftrages.
 * Dialog for editing a helpdesk ticket.
 * Dialog for editing a ticket.
 * Dialog zum bearbeiten und anzeigen eines Auftrages
 */
@SuppressWarnings("serial")
public class Auftragsbearbeitung extends HelpDeskDialog
        implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog,
        UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

    private static final long serialVersionUID = 1;

    /**
     * Same numeric value as the step filter bit that canShow tests for the sub order filter.
     */
    public static final int BIT_SLAVE_STEP = 1;

    /**
     * Same numeric value as the step filter bit that canShow tests for the action filter.
     */
    public static final int BIT_WORKING_STEP = 2;

    public static final int DATA_CHANGING = -2;

    /**
     * Text stored in the settings Properties for each expanded history step and for the zoom
     * state; restoreSettings compares against the same literal.
     */
    static final String TRUE = "true";

    /**
     * Same text as the save command that completeSteps gives the inquiry step, which saveStep
     * checks to tell plugin handlers that the ticket text itself changed.
     */
    static final String TICKET_TEXT_UPDATE_COMMAND = "Change_AufText";

    /**
     * Used for INFO entries when the history is refreshed and when a reload brought no reportable
     * change.
     */
    private static Logger logger = Logger.getLogger(Auftragsbearbeitung.class.getName());

    // Transitionlists
    // Nummern der Auftragsfelder, die nicht editierbar sind.
    private static final int[] NON_EDITABLE = new int[] { -10, 5, -21, -6, -2, 7, -20, -33, -18 };

    // Nummern der Auftragsfelder, die nicht erweiterbar sind.
    public static final int[] NON_EXPANDABLES = new int[] { -32, -31, -15, 3, -30, -29, -28, -27, -26, -24, -22, -21,
            -11, -5, -16, -14, -13, -10, -1, 5, -20, -22, -33, -18 };

    // Liste der Nummern der Auftragsfelder, die keinen Text beinhalten
    public static final int[] KEIN_TEXT = new int[] { -32, -16, -15, -14, -13, -10, -5, -1, -17, 3, -31, -26, -28,
            -29, -30, -27, 5, 6, -6, -22 };

    /**
     * Zahlen der Spalten, die als Tooltips angezeigt werden können.
     */
    private static final int[] DISPLAYABLES_TOOLTIPS = new int[] { 3, 4, 5, 12, 13, 14, 15, 8, 11 };

    /** This action produces an e mail for the current user. */
    protected static final String EMAIL_AN_USER = "EmailUser";

    /** This action produces an e mail to all. */
    protected static final String EMAIL_AN_ALLE = "EmailSendAll";

    /**
     * actionPerformed handles this command by asking to save and then closing the ticket; the back
     * button that initDialog adds only for an embedded dialog sends it.
     */
    protected static final String SHOW_ORDERLIST = "Auftragsliste";

    /** This action will force a split of the current ticket. */
    protected static final String COMMAND_AUFTRAG_TEILEN = "SplitAuf";

    /**
     * Command of the zoom toggle button: actionPerformed hides the field panel while the toggle is
     * selected, and getCurrentSettings stores its state under the same key.
     */
    public static final String COMMAND_ZOOM = "Zoom";

    /**
     * Command of the action filter menu item; each call flips filterAktiv, stores it as user
     * option "AktFilter" ("t" or "f") and rebuilds the history.
     */
    public static final String COMMAND_AKTIONS_FILTER = "AktFilter";

    /**
     * Decides between the embedded and the standalone layout: with a parent, the dialog gets a
     * back button and a disabled tab that shows the ticket number, and closing returns to the
     * parent's list; without one, it owns a window and a MainToolbarListener.
     */
    private Bearbeitung parent; // null wenn master

    /**
     * Created in initDialog only when parent is null; setSaveButtonConfig pushes the button mask
     * here in that case.
     */
    private MainToolbarListener mtl;

    /**
     * Ticket list that this dialog was opened from. It is used to move between tickets, to run
     * status changes through doChange and to reload rows after saving; several paths test it for
     * null before using it.
     */
    private AuftragsListe listDlg;

    /**
     * Hauptbuttonpanel (Verteiler)
     */
    private ControllerButtonPanel navigationAndMainButtonPanel; // Buttonpanel mit OK-Button

    /**
     * Userdaten
     */
    private DataEditHandler userData;

  // Toolbar
    private MenuButtonPopup textbPopup; // Popup für die Textbausteine

    /**
     * Popup of the ITIL menu button; popupMenuWillBecomeVisible recognises it by identity to set
     * the item states just before the popup shows.
     */
    private MenuButtonPopup itilPopup;

    /**
     * ITIL Button
     */
    private AbstractButton itilShowBtn;

    /**
     * ITIL-Main-Panel
     */
    private MenuButton itilMain; // Der MenuButton für die ITIL-Popup

    /**
     * Button für Workflow starten
     */
    private AbstractButton workflowExecute;

    /**
     * Created in initDialog only when text modules exist for this dialog name, so every use is
     * guarded by a null check.
     */
    private MenuButton textBsteinBtn; // Hauptmenubutton für die Textbausteine

    /**
     * ITIL-Feld
     */
    private DbFieldValues itilField;

    /**
     * Sub menu that holds the publish items; it is enabled only while the ticket's ITIL type is a
     * master type.
     */
    private JMenu itilMasterItems;

    private JMenuItem itilAdd;

    private JMenuItem itilRemove;

    private JMenuItem itilClear;

    private JMenuItem itilShowRelated;

    private JMenuItem itilShowMaster;

    /**
     * Publish and remove-publish are kept mutually exclusive by actionPerformed and
     * popupMenuWillBecomeVisible, following activeData.isPublishedItilMasterTicket().
     */
    private JMenuItem itilPublish;

    private JMenuItem itilRemovePublish;

    /**
     * Created lazily by configToolPopup and then reused, so actionPerformed can switch its check
     * icon when the filter is toggled.
     */
    private JMenuItem aktionsFilter;

    /**
     * Field mask of the main tab; finishDialogCreation connects it to the internal data handler,
     * and getCurrentSettings reads its changed fields.
     */
    private FieldContainer auftragsDaten; // Auftragsdaten

    /**
     * Verlinkte Aufträge
     */
    private LinkedItemsPanel linkedTickets;

    /**
     * Slave-Panel
     */
    private LinkedItemsPanel bundleSlaves;

    /**
     * Vertical split with the history on top and the preview editor below; its divider position is
     * stored as a percentage under the user option "BeSplit".
     */
    private JSplitPane verticalSplit;

    /**
     * Historie
     */
    private Historie historie; // Komponente für Historie

    /**
     * Its visibility doubles as the preview-on flag: selection changes, the stored history expand
     * type and the popup check mark all read previewEditor.isVisible().
     */
    private SimpleEditor previewEditor;

    /**
     * Icon used as the check mark of the preview and action filter menu items.
     */
    private ImageIcon checked;

    /**
     * Wrapping panel of the main tab; several methods compare the selected tab with it by
     * identity.
     */
    private JPanel auftragsPanel;

    /**
     * Haupttab
     */
    private JTabbedPane tab;

    /**
     * Usertab
     */
    private UserDataTab userTab;

    /**
     * Tickets User
     */
    private TicketUserDataTab ticketUserDataTab;

    /**
     * Bearbeitentab
     */
    private NeueBearbeitungTab bearbeitenTab; // Panel für Auftragsbearbeitung

    /**
     * Formats the old and new deadline in the history text of a deadline change.
     */
    private Format dateFormatter;

    /**
     * Formats the ticket number shown in the label tab or the window title.
     */
    private Format numberFormatter;

    /**
     * Toggle button; restoreSettings clicks it when the saved settings carry Zoom=true.
     */
    private AbstractButton zoomBtn;

    private AbstractButton textSuchenBtn;

    /**
     * Present only when the user has privilege 64; its command opens a new knowledge base article
     * for this ticket.
     */
    private AbstractButton convertToArticle;

    /**
     * Index of the disabled tab that shows the ticket number: -1 until finishDialogCreation runs,
     * -2 for a standalone dialog, whose title then goes to the window.
     */
    private int labelTabIndex = -1;

    /**
     * Title built by resetUserInfos from ticket number, owner name, the TBLUSER_GEB field and
     * phone number.
     */
    private String currentLabelText;

    /**
     * Panel of an add-on; when it is set before finishDialogCreation, the four bundle fields are
     * moved into it.
     */
    private WeitereFelder additionalFields;

    /**
     * Also gates the workflow and split buttons in initDialog.
     */
    private boolean newTicketsForOthers = false; // wird auf true gesetzt wenn Benutzer die Erlaubnis dazu hat

    /**
     * Compared with the current time: within 500 ms of this value, handleDialogChange and
     * closeSubWindow skip the save prompt.
     */
    private long ticketIn;

    /**
     * String ITIL-PROB
     */
    private String itilProb;

    /**
     * String ITIL-REL
     */
    private String itilRelation;

  // Toolbar
    /**
     * Button für das Splitten eines Tickets.
     */
    private AbstractButton splitTicketBtn;

    /**
     * Button zum Senden einer E-Mail
     */
    private AbstractButton emailBtn;

    /**
     * Button zum Senden einer E-Mail an alle
     */
    private AbstractButton emailAlleBtn;

    /**
     *  Button for re-opening a ticket.
     */
    private AbstractButton reactivationBtn;

    /**
     * Button für Auftragshistorie eines Nutzers
     */
    private AbstractButton historyUserButton;

    /**
     * Button für Auftragshistorie einer Kennung
     */
    private AbstractButton historyKennungButton;

    private String lastDialogName;

    /**
     * Erlaubte Historie Ansichtstypen
     */
    private int historieExpandState;

    /**
     * Whether the text module button may be enabled while the main tab is selected; START_EDITING
     * sets it and STOP_EDITING clears it unless another history editor is still editable.
     */
    private boolean auftragsTabTextbausteinEnabled = false;

    /**
     * Action filter state, restored from user option "AktFilter" in initDialog; canShow then hides
     * steps without filter bit 2.
     */
    private boolean filterAktiv = false;

    /**
     * Set by filterReas; canShow then hides steps with filter bit 1. loadTicket resets it.
     */
    private boolean subOrdersFilter = false;

    /**
     * Settings handed over by openOrder; finishSteps applies them once, when the ticket is fully
     * editable, and then clears the field.
     */
    private Properties restoreProperties;

    /**
     * Client data cache for actions, resources, statuses, users and the like; set in the
     * constructor from the HelpDeskClient instance.
     */
    private CachedDataDisposer cache;

    /**
     * Plugin factory created in the constructor with this dialog, the state coordinator and the
     * info panel injectable; removeNotify sets it to null.
     */
    private ClientComponentFactory factory;

    /**
     * Loads ticket data into a TicketValues and also applies external updates to it.
     */
    private Ticketloader loader;

    /** zur Zeit bearbeitete Ticketdaten*/
    private TicketValues activeData;

    /**
     * Speichert die aktuelle Position des vertikalen Dividers in den UserOptions.
     */
    private void saveDividerLocation() {
        // Stores the divider as a percentage of the split height, offset by 5 pixels. Example:
        // divider 295 and height 500 give (300 * 100) / 500 = 60. Nothing is stored while the
        // preview is hidden.
        if (previewEditor.isVisible()) {
            int height = verticalSplit.getHeight();
            int zwischen = (verticalSplit.getDividerLocation() + 5) * 100;
            // A split that is almost not laid out would give a meaningless percentage, so heights
            // under 10 pixels are skipped.
            if (height < 10) {
                return;
            }
            int vp = zwischen / height;
            getStartClass().setUserOption("BeSplit", String.valueOf(vp));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Updates the preview only once the selection has settled, not on each intermediate event
        // of a drag.
        if (previewEditor.isVisible() && !e.getValueIsAdjusting()) {
            setPreviewText();
        }
    }


    /**
     * SetzeTextAnzeige
     */
    private void setPreviewText() {
        // Uses the selected row of the history table; with no selection (index -1) the preview
        // keeps its text.
        int index = historie.getTable().getSelectedRow();
        if (index > -1) {
            ReaStep step = historie.getReaStepAt(index);
            previewEditor.setText(step.getWas(), step.isHtml());
        }
    }

    // slave teil für den erzeugten ReaStep erzeugen

    private void checkForNewSlaveStep(boolean prepareShow) {
        // newStepProduced returns -1 when the edit tab holds no pending step; otherwise it returns
        // the resulting processing status and nothing is saved for the ticket itself. This path is
        // used when the ticket is only limited editable, as a slave of a bundle.
        final int resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced(prepareShow);
        if (resultierenderBearbeitungsStatus != -1) {
            // The step is written off the event thread while the dialog is locked; onSuccess then
            // updates the views on the event thread.
            LockPane.callInPool(this, new AsyncWorker<Object[], Object[]>() {
                @Override
                public Object[] call() throws Exception {
                    // The bundle id is read from the loaded result set, so the step is registered
                    // under the bundle and not under this ticket.
                    final int bid = getInternDataHandler().getResultSet().getInt("BunID");
                    // aktResource der Dialoge
                    final DataObject aktRes = cache.getData(CachedDataDisposer.RESOURCE, false).getDao(activeData.getCurrentResourceId());
                    // Builds the step from the edit tab, using the resource that was loaded for
                    // this ticket.
                    final ReaStep step = bearbeitenTab.getRealisierung(aktRes, bid, activeData.getTicketId(), userData.getResultSet(), prepareShow, activeData);
                    final ArrayList<ReaStep> steps = new ArrayList<ReaStep>();
                    steps.add(step);
                    // Registers the step with the main tab panel under the bundle id and the
                    // ticket id; -100 is passed as status, unlike saveIntern, which passes the
                    // resulting status.
                    getStartClass().getMainTabPanel().addRealisierungen(Auftragsbearbeitung.this, bid, activeData.getTicketId(), true, steps, -100);
                    Auftragsbearbeitung masterBearbeitungDialog = null;
                    if (step != null) {
                        // The status that follows from the step's action becomes the slave's new
                        // status, both on the server and in activeData.
                        final int folgeStatus = step.getAktion().getResultingStatus().getStatusId();
                        getStartClass().setSlaveStatus(activeData.getTicketId(), folgeStatus);
                        activeData.setCurrentStatus(folgeStatus);
                        // passt der Status des Bündels noch?
                        masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog(bid);
                        int masterStatus;
                        if (masterBearbeitungDialog != null) {
                            masterStatus = masterBearbeitungDialog.getCurrentStatus();
                        } else {
                            final int[] status_res = getStartClass().getBundleStatus(bid);
                            masterStatus = status_res[0];
                        }
                        // Writing the bundle status again gives the new server version, which is
                        // stored so the next poll does not treat this change as external.
                        activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(bid, masterStatus, -1, 0));
                    }

                    // Element 0 is the created step, element 1 the open master dialog or null;
                    // onSuccess reads them at these positions.
                    return new Object[]{step, masterBearbeitungDialog};
                }

                @Override
                public void onFailure(Throwable ex) {
                    HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
                }

                @Override
                public void onSuccess(Object[] data) {
                    // With prepareShow false the step is only saved and nothing is shown.
                    if (data[0] != null && prepareShow) {
                        ReaStep step = (ReaStep) data[0];
                        if (data[1] != null) {
                            ((Auftragsbearbeitung) data[1]).addStep(step, activeData.getServerUpdateVersion(), false);
                        }
                        // The master dialog gets the original step and this dialog a clone, so
                        // each history holds its own instance; the slave's copy has no edit
                        // button.
                        final ReaStep insertStep = step.clone();
                        insertStep.setEditableButton(false);
                        addStep(insertStep, activeData.getServerUpdateVersion(), true);
                        // Shows the new status in the status field and switches back to the main
                        // tab.
                        final DbFieldValues statusFeld = getField(TBLBUN_STATUS);
                        statusFeld.setValue(cache.getData(CachedDataDisposer.STATUS, false).getDao(activeData.getCurrentStatus()));
                        tab.setSelectedComponent(auftragsPanel);
                    }
                }
            });

        }
    }

    /** Controller für dieses Ticket*/
    private AbstractTicketController controller;

    private ContextToolbarPanel toolPanel;

    private ArrayList<DbFieldValues> pluginFields;

    private List<DataPanelController> additionalPluginTabs;

    private List<AdditionalComponentHandler> additionalEditingPlugin;

    private List<PluginStepEditing> stepChangesHandler;

    /**
     * Sets object reference to underlying ticket list dialog
     *
     * @param liste
     *            ticket list dialog
     */
    public void setListDlg(AuftragsListe liste) {
        // Must be set before navigation, validatePosition or the list-based save paths run, since
        // those use the list directly.
        this.listDlg = liste;
    }

    private void validatePosition() {

        // Asks the list where this ticket sits and turns the answer into movement flags for the
        // navigation buttons.
        int aufID = activeData.getTicketId();

        // gets ticket position in list
        int[] currentPositions = this.listDlg.getXofN(aufID);

        // Element 2 above -1 adds 384 and element 3 above -1 adds 1536; with both, the mask is
        // 1920. Element 0 above -1 makes the position array itself go to the panel, otherwise null
        // is passed.
        int state = 0;

        // determines valid movements
        if (currentPositions[2] > -1) {
            state = 384;
        }

        if (currentPositions[3] > -1) {
            state += 1536;
        }

        navigationAndMainButtonPanel.setMoveOptions(state, currentPositions[0] > -1 ? currentPositions : null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save() {
        // saveIntern returns 1 only when the resource was changed to one the user can neither edit
        // nor belongs to; only then is the dialog closed, since the ticket leaves the user's
        // reach.
        if (saveIntern(true, true, true) > 0) {
            handleDialogClose(true, true);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveKeyComboPressed() {
        // Pending edits in history steps take priority; only without them does the save key go to
        // the base class.
        if (historie.isChanged()) {
            historie.saveAll();
        } else {
            super.saveKeyComboPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish(final boolean supressEndBox) {
        // Unsaved mask changes or a pending step would be lost by finishing, so the user has to
        // confirm first.
        if (isChanged() || bearbeitenTab.newStepProduced(false) != -1) {
            if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgFinishWithoutSave"),
                    HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION) != 0) {
                return;
            }
        }
        // Finishing needs every mandatory field filled; checkMandatoryFields lets the user
        // complete them.
        if (!checkMandatoryFields(false)) {
            return;
        }
        final int aufid = activeData.getTicketId();
        // Action 2 is the default finish action; the finish dialog can replace it with one of
        // getFinishActions.
        ActionModel beendenAktion = cache.getAction(2);
        final SimpleEditor edi;
        int minutes = 0;
        String text = "";
        boolean html = false;

        // confirm finishing the main ticket of a workflow
        if (activeData.getWorkflowId() == aufid && JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getTranslation("msgWfFinish"), HelpDeskClient.getTranslation("AuftragEnde"),
                JOptionPane.YES_NO_OPTION) != 0) {
            return;
        }

        // Tracks whether the user changed the mailing option in the finish dialog; later it turns
        // mail flag 4 into 16.
        boolean mailingDefaultChange = false;
        // The finish dialog is skipped only when supressEndBox is set and the finish action needs
        // no text; then there is no editor, no text and no booked time.
        if (!supressEndBox || beendenAktion.isTextInputNeeded()) {
            FinishOrders bb = new FinishOrders(getStartClass(), this, false, String.valueOf(aufid),
                    getStartClass().getFinishActions(), null, "101", "AuftragEnde");
            ComponentFocusator.assureFocusation(bb, bb.getEditor());
            bb.setVisible(true);
            if (!bb.okOption()) {
                return;
            }

            beendenAktion = bb.getFinishAction();
            minutes = bb.getMinutes();
            edi = bb.getEditor();
            text = edi.getText();

            html = edi.isHtml();

            mailingDefaultChange = bb.mailOptionChanged();
        } else {
            edi = null;
        }

        // The wait cursor stays on until the worker's onSuccess resets it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Tells the ticket references that the ticket is finished; failures are only printed
            // so finishing still goes on.
            TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences(aufid);
            tr.noticeFinished();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The step covers the booked minutes up to now. Example: 15 minutes give von = now -
        // 900000 ms; with 0 minutes von equals bis.
        Timestamp bis = new Timestamp(System.currentTimeMillis());
        Timestamp von;
        if (minutes > 0) {
            von = new Timestamp(System.currentTimeMillis() - (long) minutes * 60000L);
        } else {
            von = bis;
        }

        // billing id of the ticket's resource, only if time was booked
        int billingid = minutes > 0 ? ((DataObject) getInternDataHandler().getField(TBLAUF_RES).getValue()).key : 0;
        // The resource is attached and its key used as billing id only when time was booked.
        final ReaStep step = new ReaStep(getStartClass(), null, -1, null, text, html, false, false, beendenAktion,
                minutes > 0 ? (DataObject) getInternDataHandler().getField(TBLAUF_RES).getValue() : null, von, bis,
                null, null, null, null, null, billingid, null);
        // Filter bit 2 keeps the finish step visible while the action filter is on (see canShow).
        step.setFilterFlag(2);

        // The edit tab is disabled so that no new step can be entered while the finish runs.
        tab.setEnabledAt(tab.indexOfComponent(bearbeitenTab), false);

        final ActionModel finishAction = beendenAktion;
        final boolean mailingChange = mailingDefaultChange;

        // run task
        LockPane.callInPool(this, new DefaultAsyncWorker<Void, Void>(
                HelpDeskClient.getTranslation("Exit") + " ...", false, this) {

            @Override
            public Void call() throws Exception {
                // save the ticket before the finish step is created
                saveIntern(false, false, true);

                // Element 1 of the result is the action's lump sum; in the direct branch a
                // non-null element 0 is passed to addRealisierung.
                Object[] pausch =
                    getStartClass().getAktionsPauschale(step.getAktion(), -1, userData.getResultSet());
                step.setLumpSum(pausch[1]);

                // Plugin step handlers only see the creation when the finish dialog supplied an
                // editor.
                if (edi != null) {
                    for (PluginStepEditing handler : stepChangesHandler) {
                        handler.stepCreation(edi, false);
                    }
                }

                // Mail flag 16 when the user changed the mailing option, 4 otherwise, and 0 for
                // workflow tickets other than the workflow's main ticket.
                int mailFlag = mailingChange ? 16 : 4;
                if (activeData.getWorkflowId() != 0
                        && !activeData.getTicketId().equals(activeData.getWorkflowId())) {
                    // no mail for workflow tickets other than the workflow's main ticket
                    mailFlag = 0;
                }
                // With a list, doChange writes the step and the status and the list reloads the
                // row; without one, the step and the bundle status are written directly.
                if (listDlg != null) {
                    listDlg.doChange(step, null, aufid, finishAction.getResultingStatus().getStatusId(), 0, mailFlag,
                            this, stepChangesHandler);
                    listDlg.reloadOrderIfNecessary(aufid, finishAction.getResultingStatus().getStatusId());
                } else {
                    step.setFinishedHandler(stepChangesHandler, null);// handled in doChange if listdlg != null
                    getStartClass().getMainTabPanel().addRealisierung(Auftragsbearbeitung.this, aufid, pausch[0] != null,
                            step.getWas() != null, step);

                    getStartClass().setBuendelStatus(aufid, finishAction.getResultingStatus().getStatusId(), 0,
                            mailFlag);
                }
                return null;
            }

            @Override
            public void onSuccess(Void nothing) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                // Closes as a cancel, so handleDialogClose does not save again.
                handleDialogClose(true, true);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void neu() {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() {
        // The confirmation text includes the ticket number from the TBLAUF_AUFNR field.
        if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation("msgLoeschenAuftrag",
                getInternDataHandler().getField(TBLAUF_AUFNR).getStringValue()), HelpDeskClient.getTranslation(
                        "Löschen"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                // References are told the ticket is finished before it is removed; a failure here
                // is only printed.
                TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences(activeData.getTicketId());
                tr.noticeFinished();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LockPane.callInPool(this, new DefaultAsyncWorker<Void, Void>(
                    HelpDeskClient.getTranslation("undo") + " ...", false, this) {
                @Override
                public Void call() throws Exception {
                    // Action 7 with no text marks the deletion; 400 is the resulting status passed
                    // on.
                    final ReaStep step = new ReaStep(getStartClass(), null, -1, null, null, false, false, false,
                            cache.getAction(7), null, null, null, null, null, null,
                            null, null, 0, null);

                    // Same split as in finish: through the list's doChange when there is a list,
                    // otherwise direct calls to the main tab panel and the server.
                    if (listDlg != null) {
                        listDlg.doChange(step, null, activeData.getTicketId(),
                                400, 0, 0, this,
                                stepChangesHandler);
                    } else {
                        getStartClass().getMainTabPanel().addRealisierung(Auftragsbearbeitung.this,
                                activeData.getTicketId(), false, step.getWas() != null, step);

                        getStartClass().setBuendelStatus(activeData.getTicketId(),
                                400, 0, 0);
                    }
                    return null;
                }

                @Override
                public void onSuccess(Void nix) {
                    handleDialogClose(true, true);
                }

                @Override
                public void onFailure(Throwable caught) {
                    // On failure the dialog stays open and the error is shown to the user.
                    JOptionPane.showMessageDialog(Auftragsbearbeitung.this, UtilFunctions.getMessageFromError(caught),
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    HelpDeskClient.stacktraceOut(caught, "Auftragsbearbeitung", getStartClass());
                }
            });
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void print() {
        // Opens the ticket detail report with the ticket id as its first prompt value.
        new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + activeData.getTicketId(),
                this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void help() {
        // Picks the help page from the selected tab; plugin tabs that implement HelpFileSupplier
        // name their own, and anything else falls back to the overview page.
        Component c = tab.getSelectedComponent();
        String helpFile = null;
        if (c == auftragsPanel) {
            helpFile = "ordermaindialog";
        } else if (c == ticketUserDataTab) {
            helpFile = "orderuserdatatab";
        } else if (c == bearbeitenTab) {
            helpFile = "orderedittab";
        } else if (c instanceof HelpFileSupplier) {
            helpFile = ((HelpFileSupplier) c).getHelpFile();
        }
        if (helpFile == null) {
            helpFile = "ordermainoverview";
        }
        getStartClass().showHelp(helpFile, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void closeSubWindow(boolean deleteAction, TicketReferences tr) {
        // More than 500 ms after ticketIn, unsaved data brings the window up and asks whether to
        // save; otherwise the window is shown only when the references ask for it. The dialog is
        // closed in every case.
        if (System.currentTimeMillis() - ticketIn > 500 && (getInternDataHandler().isChanged()
                || (activeData.getTicketStateData().isFullEditable()
                        && (historie.isChanged() || bearbeitenTab.newStepProduced(false) != -1)))) { // changed
            getWindowReferenz().showWindow();
            handleDialogChange(true);
        } else if (tr != null && tr.isShowingNeeded()) {
            getWindowReferenz().showWindow();
        }
        handleDialogClose(true, true);

    }

    @Override
    public boolean handleDialogClose(boolean cancel, boolean internAction) {
        // The history expand type and the divider position are stored before anything else, so
        // they survive even if saving fails.
        checkHistorieExpandType();
        saveDividerLocation();

        final int id = activeData.getTicketId();
        activeData.setReloadNecessary(false);
        // Only a close without cancel saves; a negative result keeps the dialog open, flags a
        // reload and returns false.
        if (!cancel) {
            final int saveValue = saveIntern(false, false, true);
            if (saveValue < 0) {
                activeData.setReloadNecessary(true);
                return false;
            } else if (!activeData.getTicketStateData().isFullEditable()
                    && activeData.getTicketStateData().isLimitedEditable()) {
                // When the save succeeded on a ticket that is only limited editable, the pending
                // slave step is written as well.
                checkForNewSlaveStep(false);
            }
        }

        // The clean-up runs atomically under the lock pane, or directly when already off the event
        // thread.
        AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {
            @Override
            public Void call() throws Exception {
                // Closes the ticket data before the dialog is removed from the open tickets.
                activeData.close();

                getStartClass().getMainTabPanel().removeFromOpenTickets(id, Auftragsbearbeitung.this);
                // Embedded: the parent returns to its list and only the result set is closed.
                // Standalone: the dialog leaves the time process, closes its window on internal
                // actions, closes the data handler and unregisters its text module button.
                if (parent != null) {
                    parent.showList();
                    getInternDataHandler().closeResultSet();
                } else {
                    getStartClass().getMainTabPanel().removeFromTimeProcess(Auftragsbearbeitung.this);
                    if (internAction) {
                        getWindowReferenz().closeWindow();
                    }
                    getInternDataHandler().close();
                    if (textBsteinBtn != null) {
                        getStartClass().getTextBaustein().removeButton(getName(), textBsteinBtn);
                    }
                }

                // A slave tells an open master dialog about its new server version so the master
                // can mark its next update as internal.
                if (!activeData.getTicketStateData().isMasterTicket()) {
                    final Auftragsbearbeitung masterBearbeitungDialog =
                        getStartClass().getMainTabPanel().getOrderDialog((activeData.getMasterId()));
                    if (masterBearbeitungDialog != null) {
                        masterBearbeitungDialog.checkForInternalUpdate(activeData.getServerUpdateVersion());
                    }
                }
                getStartClass().forceRefreshCycle();
                return null;
            }

            @Override
            public void onSuccess(Void data) {
            }

            @Override
            public void onFailure(Throwable ex) {
            }
        };
        worker.setAtomic(true);
        try {
            // Off the event thread, call runs directly and the empty onSuccess and onFailure are
            // not needed.
            if (EventQueue.isDispatchThread()) {
                LockPane.callAndWait(this, worker);
            } else {
                worker.call();
            }
        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
        }
        // Reached also when the clean-up threw, since that exception is only logged.
        return true;
    }

    private void checkForInternalUpdate(int version) {
        // A version newer than the one known here means a change made by this client, for example
        // by a slave; marking it internal lets showMessage skip the popup once.
        if (version > activeData.getServerUpdateVersion()) {
            activeData.setInternalUpdate(true);
        }
    }

    @Override
    public void showMainTab() {
        tab.setSelectedComponent(auftragsPanel);
    }

    /**
     * The expand type of the history is stored only when the preview is hidden, a type is set and
     * it differs from the stored default.
     */
    private void checkHistorieExpandType() {
        String expand = "none";
        if (!previewEditor.isVisible()) {
            int defaultType = getHistorieExpandTypeSettings();
            int currentType = historie.getHistorieExpandType();
            // Codes 2, 1, 4 and 8 map to "none", "all", "text" and "user", the inverse of
            // getHistorieExpandTypeSettings; other codes store nothing.
            if (currentType != 0 && defaultType != currentType) {
                switch (currentType) {
                case 2:
                    expand = "none";
                    break;
                case 1:
                    expand = "all";
                    break;
                case 4:
                    expand = "text";
                    break;
                case 8:
                    expand = "user";
                    break;
                // 12 is the sum of the codes 4 and 8; when the default is already one of those two
                // nothing is stored, otherwise "text" is.
                case 12:
                    if (defaultType == 4 || defaultType == 8) {
                        return;
                    } else {
                        expand = "text";
                    }
                    break;
                default:
                    return;
                }
                getStartClass().setUserOption("HistorieExpand", expand);
            }
        }
    }

    /**
     * Maps the stored option to an expand type; a missing or unknown value gives 4 ("text"), and
     * with the preview visible the type is always 2 ("none").
     */
    private int getHistorieExpandTypeSettings() {
        String expand = getStartClass().getUserOption("HistorieExpand");
        if (!previewEditor.isVisible()) {
            if ("none".equals(expand)) {
                return 2;
            } else if ("all".equals(expand)) {
                return 1;
            } else if ("text".equals(expand)) {
                return 4;
            } else if ("user".equals(expand)) {
                return 8;
            } else {
                return 4;
            }
        }
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public void expand() {
        // Expands or collapses every history step at once.
        historie.expandAll(true);
    }

    /** {@inheritDoc} */
    @Override
    public void collapse() {
        historie.expandAll(false);
    }

    @Override
    public void handleReConnect() {
    }

  /**
   * Buttonleiste (unten) setzen
   * 
   */
  private void setSaveButtonConfig() {
    // Starts from 1144, the same base mask the constructor uses, and adds the bits for the
    // ticket's current state.
    int buttonFlags = 1144;

    if (activeData.getTicketStateData().isFullEditable()) {
      buttonFlags += 2;
    }

    // When the system property debug.debugdeletebuttonstate is "yes", each decision about the
    // delete bit appends a stack trace with the reason to deletelog.txt.
    boolean debugFlag = false;
    try { debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate")); } catch (Exception e) {}
    // The delete bit (4) needs a deletable ticket that is not a live support ticket.
    if (activeData.getTicketStateData().isDeletable() && !activeData.getTicketStateData().isLiveSupport()) {
      buttonFlags += 4;
      if (debugFlag) {
        try (PrintStream ps = new PrintStream(new FileOutputStream("deletelog.txt", true))) { new Throwable("DELETE = TRUE").printStackTrace(ps); } catch (FileNotFoundException e) { e.printStackTrace(); }
      }
    }
    else {
      if (debugFlag) {
        try {
          TicketStateData data = activeData.getTicketStateData();
          StringBuilder debugString = new StringBuilder();
          debugString.append ("FullEditable()")     .append(data.isFullEditable())
                     .append ("EditableStatus()")   .append(data.isEditableStatus())
                     .append ("LimitedEditable()")  .append(data.isLimitedEditable())
                     .append ("MasterTicket()")     .append(data.isMasterTicket())
                     .append ("OwnerChangeable()")  .append(data.isOwnerChangeable())
                     .append ("Reactivatable()")    .append(data.isReactivatable())
                     .append ("Deletable()")        .append(data.isDeletable())
                     .append ("Valid()")            .append(data.isValid())
                     .append ("TextChangeable()")   .append(data.isTextChangeable())
                     .append ("TicketOwned()")      .append(data.isTicketOwned())
                     .append ("BasicDataChanged()") .append(data.isBasicDataChanged());
          try (PrintStream ps = new PrintStream(new FileOutputStream("deletelog.txt", true))) {
            new Throwable("DELETE = FALSE because " + debugString.toString()).printStackTrace(ps);
          }
        } catch (FileNotFoundException e) { e.printStackTrace(); }
      }
    }

    // Bit 1 only for an embedded dialog and when action 4 is allowed.
    if((parent != null) && (getStartClass().checkAktionAccess(4)) ) {
      // Schliessen
      buttonFlags += 1;
    }

    // 0x200 (512) when finishing is allowed. Example: a fully editable, finishable ticket gives
    // 1144 + 2 + 512 = 1658.
    if (activeData.getTicketStateData().isFinishable()) {
      buttonFlags += 0x200;
    }

    // The mask is pushed only when it changed: to the main tab panel when this is its displayed
    // dialog, otherwise to the standalone toolbar listener.
    if (getPossibleActions() != buttonFlags) {
      setPossibleActions(buttonFlags);

      if( parent != null ) {
        if(getStartClass().getMainTabPanel().getDisplayedDialog() == this)
          getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
      }
      else {
        mtl.setButtonState(getPossibleActions());
      }

    }

    // Eingabefelder 
    navigationAndMainButtonPanel.setSaveButtonState(activeData.getTicketStateData().isLimitedEditable() ? 20 : 0);
  }


 
 @Override
  public void setDisplayables(int refId, ArrayList<DisplayableItem> displayables) {
    // Attachment lists from another ticket are rejected, which matters when the ticket was
    // switched while they were loading.
    if (refId != activeData.getTicketId().intValue()) {
      HelpDeskClient.debugOut(this, "Fehler bei Anlagen setzen!", true);
      return;
    }
    // All old attachments are removed first, so steps without a matching item end with an empty
    // list.
    int n;
    // Enfernen der alten Anlagen...
    for (n = 0; n < historie.getReaStepCount(); ++n) {
      ReaStep rstep = historie.getReaStep(n);
      rstep.setAttachments( new ArrayList<DisplayableItem>());
    }
    // Each attachment item goes to the first step whose rea id equals its key value; items without
    // a matching step are dropped.
    for (DisplayableItem item : displayables) {
      if (item.getType() == DisplayableItem.TYPE.ATTACHMENT) {
        int id = item.getKeyValue();
        for (n = 0; n < historie.getReaStepCount(); ++n) {
          ReaStep rstep = historie.getReaStep(n);
          if (rstep.getReaId() == id) {
            rstep.addAttachment(item);
            break;
          }
        }
      }
    }
  }

  /**
   * Feststellen ob ein Benutzer fuer eine Aktion zustaendig ist
   * 
   * @param aktid
   *          Id der Aktion
   * @return true wenn es sich um eine Benutzeraktion handelt
   */
  static public boolean aktionIsUserAction(int aktid) {
    // The action ids -9, 4 and -23 count as user actions; completeSteps uses this for expand type
    // 8.
    return (aktid == -9 || aktid == 4 || aktid == -23);
  }

  /**
   * @param aktid
   * @return <tt>false</tt> if the given <tt>aktid</tt> is in {@link Auftragsbearbeitung#NON_EXPANDABLES}.
   */
  static public boolean aktionIsExpandable(int aktid){
	  // An action is expandable unless its id is listed in NON_EXPANDABLES.
	  return UtilFunctions.isOnPosition(aktid, NON_EXPANDABLES) == -1;
  }

  /**
   * Feststellen ob eine Aktion editierbar sein darf
   */
  private boolean aktionIsEditable(int aktid, boolean editable) {
	  // Editable needs both the caller's flag and an action id that is not in NON_EDITABLE.
	  if (editable == false) {
		  return false;
	  }
	  return UtilFunctions.isOnPosition(aktid, NON_EDITABLE) == -1;
  }
 
  private void setToolTip(String tip) {
    // The subject is shown as an HTML tooltip on the main tab; finishSteps passes the current
    // subject.
    String html = "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+HelpDeskClient.getTranslation("DerBetreff")+"</p>"+
                  "<p style=\"text-align:left; margin-top:5px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+tip+"</p>"+
                  "</html>";
    int index = tab.indexOfComponent(auftragsPanel);
    tab.setToolTipTextAt(index, html);
  }
  
  /**
   * Wechsel der Hauptausgewaehlten Tabs
   * 
   * {@inheritDoc}
   */
  @Override
  public void stateChanged(ChangeEvent e) {
	  // The zoom button works only on the main tab; the text module button works on the main tab
	  // while an editor is active, and always on the edit tab.
	  boolean isAuftrag = (auftragsPanel == tab.getSelectedComponent());
	  zoomBtn.setEnabled(isAuftrag);
	  if (textBsteinBtn != null) {
		  textBsteinBtn.setEnabled((isAuftrag && auftragsTabTextbausteinEnabled) || (bearbeitenTab == tab.getSelectedComponent()));
	  }
	  // For a limited editable ticket the save button is set up only while the edit tab is
	  // selected (state 20), and reset to 0 on every other tab.
	  if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
	    if (bearbeitenTab == tab.getSelectedComponent()) {
          bearbeitenTab.selectionNotify();
	      navigationAndMainButtonPanel.setSaveButtonState(20);
	    } 
	    else {
	      navigationAndMainButtonPanel.setSaveButtonState(0);
	    }
	  } 
	  else {
		  if (bearbeitenTab == tab.getSelectedComponent()) {
			  bearbeitenTab.selectionNotify();
		  }
	  }
  }

  /**
   * Anzeigen/Verstecken der toolbar am oberen Rand
   * 
   * {@inheritDoc}
   */
  @Override
  public void toggleToolbar() {
    // Shows or hides the context toolbar.
    getToolbarPanel().toggleVisibility();
  }

  /**
   * Bei Aenderungen des Dialogs, wenn dieser nicht sichtbar wird muessen jetzt
   * die Aenderungen gespeichert oder verworfen werden
   * 
   * @return <tt>false</tt>, wenn keine gueltigen Daten vorliegen; sonst
   *         <tt>true</tt>
   */
  @Override
  public boolean handleDialogChange(boolean closeAction) {
    // Within 500 ms of ticketIn, changes are not checked and the change is allowed.
    if (System.currentTimeMillis() - ticketIn <= 500) {
      return true;
    }
    if (isChanged()) {
      // A cancel option is offered only for close actions; otherwise the user can only save or
      // discard.
      int result = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"), HelpDeskClient.getTranslation("Speichern"), closeAction ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
      // Flag setzen, dass ein Dialog angezeigt wurde (damit beim Beenden nicht noch mal gefragt wird)
      ClosingMsgObserver.getInstance().noticeMsgBoxShown();
      if (result == JOptionPane.YES_OPTION) {
        activeData.setReloadNecessary(false);
        // A close saves without showing the changes, since the view is going away.
        int saved = saveIntern (!closeAction, false, true);
        if (saved < 0) {
          activeData.setReloadNecessary(true);
          return false;
        }
        else if (!closeAction && saved == 1) {
          handleDialogClose (true, true);
        }
        else {
          // After a save for a closing action the reload flag is set again, so a later poll can
          // reload the ticket.
          activeData.setReloadNecessary(true);
        }
      }
      else if (result == JOptionPane.NO_OPTION) {
        // Discarding restores the settings captured after the last load or save.
        resetToSaved();
      }
      else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
        // Abbruch
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isUserChangeable() {
      // The ticket's user is never changed through this dialog's own user switch.
      return false;
  }

  /**
   * Blocks the dialog while the edited step text is written to the server.
   */
  public void saveStep(final ReaStep step, final BaseEditor editor) {
    try {
      LockPane.callAndWait(this, new DefaultAsyncWorker<Void, Void>(HelpDeskClient.getTranslation("Speichern")+" ...", false, this) {

        @Override
        public Void call () throws Exception {
          Document doc = editor.getEditor().getDocument();
          // Plugin handlers run before the text is written; the flag tells them whether the step
          // is the ticket text itself.
          for (PluginStepEditing handler: stepChangesHandler) {
            handler.stepUpdate(editor, activeData.getTicketId(), step.getReaId(), "Change_AufText".equals(step.getSaveCommand()), this);
          }
          String text = null;
          boolean ishtml = editor.isHtml();
          // HTML documents are written through InetHtmlWriter with style spans turned off; other
          // documents give their plain text.
          if (doc instanceof InetHtmlDocument) {
            Writer out = new StringWriter();
            InetHtmlWriter writer = new InetHtmlWriter(out, doc.getDefaultRootElement());
            writer.setAllowStyleSpan(false);
            writer.write();
            text = out.toString();
          }
          else {
            text = doc.getText(0, doc.getLength());
          }
          JsonRpcClient rpc = Auftragsbearbeitung.this.getStartClass().getJsonRpcClient();
          Processing dataWriter = rpc.createRPCProxy(Processing.class);
          // The local step takes the new text only when the server confirms the update, so the
          // view does not show text the server refused.
          if (dataWriter.updateReastepText(step.getReaId(), text, ishtml)) {
            step.setWas(text);
            step.setHtml(ishtml);
          }
          return null;
        }

        @Override
        public void onSuccess(Void result) {
          // Redraws the step from its updated text.
          step.setText();
        }

      });
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("Fehler") +" "+ ex.getMessage(), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
      HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
    }
  }

    private List<TableColumnValueProvider> customValueProviders;

    /**
     * Component responsible for Data notifications.
     */
    private ProcessingDataNotification notifier;

    private void executeStatusTriggerIfActionDidNotChangeStatus(int ticketID, int ticketStatusBeforeChange)
    {
        try
        {
            // Asks the server to run the status triggers even though the action kept the status;
            // failures are only logged.
            JsonRpcClient rpc = getStartClass().getJsonRpcClient();
            Processing dataWriter = rpc.createRPCProxy(Processing.class);
            dataWriter.executeStatusTriggerIfActionDidNotChangeStatus(ticketID, ticketStatusBeforeChange);
        } catch (Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, Auftragsbearbeitung.class.getSimpleName(), getStartClass());
        }
    }
    
    public static String emptyIfNull(String identifier)
    {
        // Turns null into "" so saveIntern treats null and an empty value as equal and creates no
        // history step for that change.
        return identifier == null ? "" : identifier;
    }
    
    private ReaStep addStepForFreiFeldChangesIfChanged(String loadFrei, String aktFrei, String[] column, int thisAufID, boolean showChanges) throws Exception
    {
        // Returns a history step with action -29 and the text "Label: old -> new" when the value
        // changed, and null otherwise.
        ReaStep step = null;
        if (!Objects.equals(aktFrei, loadFrei))
        {
            StringBuilder sb = new StringBuilder();
            appendFreiFeldLineIfChanged(sb, loadFrei, aktFrei, column);
            if (sb.length() > 0)
                step = new ReaStep(getStartClass(), this, -1, sb.toString(), null, false, false, true, cache.getAction(-29), null, null, null, null, null, null, null, null, 0, null);
        }
        return step;
    }
    private void appendFreiFeldLineIfChanged(StringBuilder sb, String loadFrei, String aktFrei, String[] column)
    {
        appendFreiFeldLineIfChanged(sb, loadFrei, aktFrei, column, getInternDataHandler().getField(column));
    }
    /**
     * Appends nothing when the values are equal. Example: label "Room", old null, new "B12" gives
     * "Room:  -> B12".
     */
    public static void appendFreiFeldLineIfChanged(StringBuilder sb, String loadFrei, String aktFrei, String[] column, DbFieldValues dbField)
    {
        if (!Objects.equals(loadFrei, aktFrei))
        {
            sb.append(dbField.getLabelText());
            sb.append(": ");
            sb.append((loadFrei != null ? loadFrei : ""));
            sb.append(" -> ");
            sb.append((aktFrei != null ? aktFrei : ""));
        }
    }

    /**
     * Converts minutes into "hh:mm h", with leading zeros below 10. Example: 135 gives "02:15 h",
     * 600 gives "10:00 h"; null gives "".
     */
    public static String targetTimeStringFrom(Number aktTargetTime)
    {
        if (aktTargetTime == null)
            return "";

        StringBuilder result = new StringBuilder();
        int hours = aktTargetTime.intValue() / 60;
        int minutes = aktTargetTime.intValue() - (hours * 60);

        if (hours < 10)
            result.append("0");

        result.append(hours).append(":");

        if (minutes < 10)
            result.append("0");

        result.append(minutes);
        result.append(" h");
        return result.toString();
    }

    /**
     * creates the plugin steps for the changes made and adds them as realization steps
     * @param showChanges whether the created steps are shown in the history
     * @throws Exception
     */
    protected void saveAllCurrentChangesAsReaSteps(boolean showChanges) throws Exception
    {
        // addonSave runs first, so add-on changes are part of the generated plugin steps.
        addonSave();
        int ticketID = activeData.getTicketId();

        ArrayList<ReaStep> pluginSteps = new ArrayList<>();
        // The plugin steps are generated while the dialog is locked; the list is filled from
        // inside the worker.
        LockPane.callAndWait(this, new DefaultAsyncWorker<Void,Void>("", false, this)
        {
            @Override
            public Void call() throws Exception
            {
                pluginSteps.addAll(generatePluginReaSteps(ticketID, pluginFields, showChanges));
                return null;
            }
        });
        // Registered with status -100; the caller adds the status steps separately.
        getStartClass().getMainTabPanel().addRealisierungen(this, ticketID, ticketID, false, pluginSteps, -100);
        if(showChanges)
            for(ReaStep step : pluginSteps)
                initStepForHistory(step, true);
    }
    @Override
    protected ReaStep generateReaStepFromDefinition(ReaStepDefinition reaStep)
    {
        // Builds a history step from a plugin's step definition, with the action taken from the
        // cache by the definition's action id.
        return new ReaStep(getStartClass(), this, -1, reaStep.getDescription(), null, false, true, true, cache.getAction(reaStep.getActionID()), null, null, null, null, null, null, null, null, 0, null);
    }

    public static String getDeadlineChange(Date deadlineLoaded, Date deadlineNow, Format dateFormatter)
    {

        // A missing date counts as 0 ms, so setting or clearing a deadline always differs by more
        // than a minute.
        long oldValue = 0, newValue = 0;
        if (deadlineLoaded != null)
            oldValue = deadlineLoaded.getTime();
        if (deadlineNow != null)
            newValue = deadlineNow.getTime();
        // Changes of one minute or less (60000 ms) return null and create no step. Example:
        // 10:00:00 to 10:00:30 returns null; 10:00 to 10:05 returns "old -> new".
        if (Math.abs(oldValue - newValue) > 60000)
            return getString(deadlineLoaded, dateFormatter) + " -> " + getString(deadlineNow, dateFormatter);

        return null;
    }
    private static String getString(Date dt, Format dateFormatter)
    {
        // A missing date is shown as the translated "noVal" text.
        if (dt==null)
            return HelpDeskClient.getTranslation("noVal");
        return dateFormatter.format(dt);
    }
    private ReaStep createEskalationStep(DataObject oldRes, DataObject newRes, DbFieldValues resField, boolean mitFinish) throws Exception
    {
        // Without access to action 8 no escalation step is made and null is returned.
        String txt = "";
        if (getStartClass().checkAktionAccess(8))
        {
            // The resource field's special panel holds the escalation comment; it is read and then
            // cleared so the next escalation starts empty.
            JPanel manualEscalationPanel = ((DbFieldDropDownBox) resField).getSpecialContentPanel();
            txt = ((ManualEscalationPanel)manualEscalationPanel).getCommentText();
            ((ManualEscalationPanel)manualEscalationPanel).setCommentText("");
            ReaStep step = new ReaStep(getStartClass(), this, -1, oldRes.toString() + " -> " + newRes.toString(), txt, false, true, !mitFinish, cache.getAction(8), null, null, null, null, null, null, null, null, 0, null);
            // Filter bit 2 keeps the step visible while the action filter is on.
            step.setFilterFlag(2);
            // The new resource becomes current, so later comparisons treat it as loaded.
            activeData.setCurrentResource(newRes.key);
            return step;
        } else
            return null;
    }
    @Override
    public void executeWorkflow(int id, Anwenden wfAnwendenDialog)
    {
        try
        {
            // Writes the workflow steps with action -20 and shows the returned step at the top of
            // the history.
            ReaStep step = writeWorkflowSteps(wfAnwendenDialog, cache.getAction(-20),
                                              userData.getCurrentKey(), id, "Res_Ticket");
            this.initStepForHistory(step, true);
            // When the workflow was started on this ticket, status 200 is set with flag 2 and the
            // ticket becomes the workflow's main ticket.
            if (activeData.getTicketId().intValue() == id)
            {
                activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(activeData.getTicketId(), 200, 2, 0));
                activeData.setWorkflowId(activeData.getTicketId());
            }
        } catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
        }
    }
    private ArrayList<CommandHandler.PreparedStatementWrapper> saveChanges(boolean all, boolean execute) throws SQLException
    {
        // all=true also writes tblAuftraege, stamps tblBuendel with editor name, editor id and
        // time, and saves history changes. execute=true runs each statement at once; otherwise
        // they are returned for the caller to run.
        ArrayList<CommandHandler.PreparedStatementWrapper> statementBuffer = new ArrayList<CommandHandler.PreparedStatementWrapper>();
        if (all)
        {
            CommandHandler.PreparedStatementWrapper pst = getStartClass().producePst("tblAuftraege", getInternDataHandler(), null, null, " WHERE AufID = " + getInternDataHandler().getCurrentKey(), alsInt(getInternDataHandler().getCurrentKey()), false);
            if (pst != null)
            {
                if (execute)
                    executePreparedStatement(pst);
                else
                    statementBuffer.add(pst);
            }
            // Field changes are reset right after the statement is built, so the fields no longer
            // count as changed.
            getInternDataHandler().resetFields("tblAuftraege");
        }
        String addionalSQL = null;
        Object[] additionalValues = null;
        if (all)
        {
            addionalSQL = " Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = ?";
            additionalValues = new Object[] { getStartClass().getUserDisplayName(), getStartClass().getSessionOwner().getUsrId(), new Timestamp(System.currentTimeMillis()) };
        }
        CommandHandler.PreparedStatementWrapper pst = getStartClass().producePst("tblBuendel", getInternDataHandler(), addionalSQL, additionalValues, " WHERE BunID = " + getInternDataHandler().getCurrentKey(), alsInt(getInternDataHandler().getCurrentKey()), false);
        if (pst != null)
        {
            if (execute)
                executePreparedStatement(pst);
            else
                statementBuffer.add(pst);
        }
        getInternDataHandler().resetFields("tblBuendel");
        
        // The process and task plugin fields exist only when that plugin is loaded.
        DbFieldValues processField = getInternDataHandler().getFieldByCustomId("process.processfield");
        if (processField != null)
        {
            // The process and task fields keep their loaded values: the server's answer to a chosen
            // process (started or refused) reaches them with the ticket's reload after the save.
            processField.resetChanges();
            getInternDataHandler().getFieldByCustomId("process.taskfield").resetChanges();
        }

        if (all)
        {
            if (historie.isChanged())
                historie.saveAll();
        }
        return statementBuffer;
    }

    private int alsInt(Object currentKey)
    {
        // The key may be a Number or text; text goes through Integer.parseInt and throws on
        // non-numeric values.
        if (currentKey instanceof Number)
            return ((Number)currentKey).intValue();
        return Integer.parseInt(currentKey.toString());
    }
    private void reaktivieren()
    {
        // A deleted resource cannot take a reactivated ticket, so the user has to choose another
        // one first.
        ResourceModel res = (ResourceModel)cache.getResource(getCurrentResource());
        // Stays -1 unless a new resource was chosen; that id is then sent to the server with the
        // reactivation.
        int id = -1; // wenn > 0 muss es zugewiesen werden
        if (res.isDeleted())
        {
            BasicValueDialog bvd = new BasicValueDialog(getWindowReferenz() != null ? getWindowReferenz() : getStartClass().getFrame(), null, null, HelpDeskClient.getTranslation("EskaTitNoRes"), 36);
            bvd.addCenterPanel(new SelectionPanel(getStartClass().getResourceRootNode(), false, null, 0), null, this, null);
            if (!bvd.okOption())
                return;
            DataObject resDao = (DataObject) bvd.getSelectionPanel().getSelection();
            getField(HelpDeskDialog.TBLAUF_RES).setValue(resDao);
            id = resDao.getKeyValue();
            res = (ResourceModel)cache.getResource(id);
        }
        final ResourceModel resource = res;
        final int idOfNewResouce = id;
        // Action -2 is the only action offered in the reactivation dialog.
        final ActionModel reactAction = cache.getAction(-2);
        Vector<ActionModel> actions = new Vector<ActionModel>();
        actions.add(reactAction);
        FinishOrders fo = new FinishOrders(getStartClass(), this, false, getInternDataHandler().getField(HelpDeskDialog.TBLAUF_AUFNR).getStringValue(), actions, null, "101", HelpDeskClient.getTranslation("undo"));
        fo.setVisible(true);
        if (fo.okOption())
        {
            final SimpleEditor editor = fo.getEditor();
            final int minutes = fo.getMinutes();
            try
            {
                // A listener can veto the reactivation, which then stops without a message; any
                // other exception is logged and the reactivation goes on.
                controller.fireTicketActionEvent(null, activeData, VetoableTicketActionEvent.ActionType.Reactivate, null);
                // Pending mask changes are turned into steps and written before the status
                // changes.
                saveAllCurrentChangesAsReaSteps(true);
                saveChanges(true, true);
            } catch (TicketVetoException e)
            {
                return;
            } catch (Exception e)
            {
                HelpDeskClient.stacktraceOut(e, Auftragsbearbeitung.class.getSimpleName(), getStartClass());
            }

            final DbFieldValues statusFeld = getField(HelpDeskDialog.TBLBUN_STATUS);
            LockPane.callInPool(this, new DefaultAsyncWorker<ReaStep, ReaStep>(HelpDeskClient.getTranslation("undo") + " ...", false, this)
            {
                @Override
                public ReaStep call() throws Exception
                {
                    JsonRpcClient rpc = getStartClass().getJsonRpcClient();
                    Processing dataWriter = rpc.createRPCProxy(Processing.class);
                    // Same time window as in finish: the booked minutes up to now, or a
                    // zero-length window.
                    Timestamp bis = new Timestamp(System.currentTimeMillis());
                    Timestamp von;
                    if (minutes > 0)
                        von = new Timestamp(System.currentTimeMillis() - minutes * 60000L);
                    else
                        von = bis;

                    int billingid = minutes > 0 ? ((DataObject)getInternDataHandler().getField(TBLAUF_RES).getValue()).key : 0;
                    ReaStep step = new ReaStep(getStartClass(), null, -1, HelpDeskClient.getCombinedTranslation("UndoRequest", statusFeld.getStringValue()), editor.getText(), editor.isHtml(), true, false, reactAction, null, von, bis, null,
                                    null, null, null, null, billingid, null);
                    ReaStepData stepData = UtilFunctions.convert(activeData.getTicketId(), activeData.getTicketId(), null, step, getStartClass().getSessionOwner());

                    boolean deadlineSet = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL).getValue() != null;

                    // Reactivates with status 103; element 0 of the result is the new step id and
                    // element 1 the new server version. An id of 0 or below gives no step.
                    int[] ids = dataWriter.reactivateTicket(stepData, idOfNewResouce, 103, deadlineSet, getStartClass().getSessionID());
                    if (ids[0] > 0)
                    {
                        step.setReaID(ids[0]);
                        activeData.setServerUpdateVersion(ids[1]);
                    } else
                        step = null;
                    if(listDlg != null)
                        listDlg.reloadOrderIfNecessary(activeData.getTicketId(), 103);
                    return step;
                }

                @Override
                public void onSuccess(ReaStep step)
                {
                    // Nothing is updated when the server created no step.
                    if (step == null)
                        return;
                    initStepForHistory(step, true);
                    activeData.getTicketStateData().setTextChangeable(getStartClass().isTextEditable(103, resource.getResourceId()));
                    // Deletable only when the resource grants bit 1 and the ticket is not a live
                    // support ticket.
                    activeData.getTicketStateData().setDeletable((resource.getRights() & 1) > 0 && !activeData.getTicketStateData().isLiveSupport());

                    activeData.setCurrentResource(resource.getResourceId());
                    activeData.setCurrentStatus(103);
                    statusFeld.setValue(cache.getData(CachedDataDisposer.STATUS, false).getDao(103));
                    // With option 128 an existing deadline is recalculated from resource and
                    // priority; a ticket without deadline keeps none.
                    if (getStartClass().isOptionSet(128))
                    {
                        DbFieldValues deadline = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL);
                        if (deadline.getValue() != null)
                        {
                            deadline.setInternValue(getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), getInternDataHandler().getField(HelpDeskDialog.TBLAUF_RES),
                                            getInternDataHandler().getField(HelpDeskDialog.TBLAUF_PRIO), null), false);
                        }
                    }
                    // The notifications come last so listeners see the updated status, resource
                    // and ownership.
                    activeData.notifyExternalUpdate();
                    activeData.getTicketStateData().setTicketOwned(true);
                    controller.fireTicketSelectionChangedEvent(activeData);
                }

                @Override
                public void onFailure(Throwable caught)
                {
                    HelpDeskClient.stacktraceOut(caught, Auftragsbearbeitung.class.getSimpleName(), getStartClass());
                }
            });
        }
    }
    private void addStep(ReaStep step, int version, boolean inSlaveDlg)
    {
        // Shows the step; steps with attachments also notify the plugin tabs. A version of -1
        // leaves the known server version unchanged.
        initStepForHistory(step, true);
        if(step.getAttachments() != null && step.getAttachments().size() > 0)
        {
            notifier.fireDataChangeEvent(activeData);
        }
        if (version > -1)
            activeData.setServerUpdateVersion(version);
    }
    public void preMailingDataSave()
    {
        // Before a mail is sent, a fully editable ticket is saved; a limited editable one only
        // writes its pending slave step.
        if(activeData.getTicketStateData().isFullEditable())
        {
            saveIntern(false, false, true);
        } else if(activeData.getTicketStateData().isLimitedEditable())
        {
            checkForNewSlaveStep(false);
        }
    }
    public void insertEmailStep(ReaStep step, int version, int status, boolean masterStep)
    {
        // The mail's server version is adopted first so the next poll does not report the change
        // as external.
        setChangeVersion(version);
        if(listDlg != null)
            listDlg.reloadOrderIfNecessary(activeData.getTicketId(), status);
        // A status of 300 or more closes the dialog instead of showing the step.
        if(status >= 300)
            handleDialogClose(true, true);
        else
        {
            step.setExpand(true);
            initStepForHistory(step, true);
            // Only a step on the master changes the shown status.
            if(masterStep)
            {
                activeData.setCurrentStatus(status);
                DbFieldValues statusFeld = getField(HelpDeskDialog.TBLBUN_STATUS);
                statusFeld.setValue(cache.getData(CachedDataDisposer.STATUS, false).getDao(status));
            }
            // Only a standalone master dialog starts a refresh cycle, in its own thread.
            if(parent == null && activeData.getTicketStateData().isMasterTicket())
                getStartClass().startThread(new Runnable() {

                                      @Override
                                      public void run()
                                      {
                                          getStartClass().forceRefreshCycle();
                                      }
                                  });
        }

    }
    public boolean notOwnerReadMode()
    {
        // Read-only access by someone other than the owner.
        return activeData.getTicketStateData().isSecondPersonAccess();
    }
    public boolean isEditable()
    {
        return activeData.getTicketStateData().isFullEditable();
    }

    public DataObject getCurrentResourceData()
    {
        return cache.getData(CachedDataDisposer.RESOURCE, false).getDao(getCurrentResource());
    }
    public int getCurrentResource()
    {
        return activeData.getCurrentResourceId();
    }
    public int getCurrentStatus()
    {
        return activeData.getCurrentStatus();
    }
    public int getCurrentOrderID()
    {
        // Returns -1 while no usable ticket is loaded.
        return (activeData == null || !activeData.isUseable()) ? -1 : activeData.getTicketId().intValue();
    }

    private void finishDialogCreation() {
        GridBagLayout gbl = new GridBagLayout();
        JPanel pan = new JPanel(gbl);
        pan.setOpaque(false);
        tab = new JTabbedPane();
        tab.setName("auftragsBearbeitungTabbedPane");
        // The tabs fill row 0 with full weight; the navigation panel sits below them in row 1.
        UtilFunctions.insertComponent(tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, 1, 1.0, 1.0, 10);
        getLabelOwnership();
        UtilFunctions.insertComponent(navigationAndMainButtonPanel, pan, gbl, 0, 1, 1, 1, UtilFunctions.WITHOUT_TOP, 2, 1.0, 0.0, 10);

        // Auftragsdaten, verknuepfte Tickets und Historie untereinander anordnen
        double[] yWeights = {0.0, 0.0, 1.0};
        // Three stacked parts weighted 0, 0 and 1, so only the history split grows when the tab is
        // resized.
        JComponent[] compos = new JComponent[3];
        compos[0] = auftragsDaten = TicketDialogFields.initFieldPanel(getStartClass(), this, pluginFields);
        auftragsDaten.setName("auftragsDaten");
        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new BorderLayout(10, 10));
        // Linked tickets sit on top and bundle slaves below them; the slave panel stays hidden
        // until finishSteps loads slaves.
        linkPanel.add("North", linkedTickets = new LinkedItemsPanel(getStartClass(), this, listDlg, true));
        linkPanel.add("Center", bundleSlaves = new LinkedItemsPanel(getStartClass(), this, listDlg, false));
        bundleSlaves.setVisible(false);
        compos[1] = linkPanel;
        verticalSplit = new JSplitPane(0);
        // Extra height goes three to one to the history over the preview.
        verticalSplit.setResizeWeight(0.75);
        verticalSplit.add(historie = new Historie(getStartClass()), "top");
        previewEditor = new SimpleEditor(getStartClass(), getName(), this);
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), previewEditor);
        previewEditor.setTextShowMode();
        // The preview starts hidden; dialogActionImpl(0) applies the stored "BeSplitVis" option.
        previewEditor.setVisible(false);
        verticalSplit.add(previewEditor, "bottom");
        compos[2] = verticalSplit;

        // The tooltip " dynamic set " is a placeholder that finishSteps replaces with the subject.
        tab.addTab(HelpDeskClient.getTranslation("Auftrag"), null, auftragsPanel = UtilFunctions.getWrappingPanel(compos, yWeights), " dynamic set ");
        tab.addTab(HelpDeskClient.getTranslation("Bearbeiten"), null, bearbeitenTab = new NeueBearbeitungTab(this, this.controller, getStartClass(), additionalEditingPlugin), null);
        userTab = new UserDataTab(getStartClass(), this);
        ticketUserDataTab = new TicketUserDataTab(userTab, stammdatenAction);
        boolean stammdatenEnabled = true;
        // With option 32768 the master data button of the user tab needs privilege 8.
        if (getStartClass().isOptionSet(32768)) {
            stammdatenEnabled = getStartClass().hasPrivilege(8);
        }
        ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);
        tab.addTab(HelpDeskClient.getTranslation("Benutzerdaten"), null, ticketUserDataTab, null);

        // Plugin-Tabs einfuegen und bei Bedarf ueber Datenaenderungen informieren
        notifier = new ProcessingDataNotification();
        // Plugin tabs go to their own positions; those that are DataChangeListeners are told about
        // data changes through the notifier.
        for (int i = 0; i < additionalPluginTabs.size(); i++) {
            tab.insertTab(additionalPluginTabs.get(i).getPanelDescription(), null, additionalPluginTabs.get(i).getPanel(), null, additionalPluginTabs.get(i).getPanelPosition());
            if (additionalPluginTabs.get(i) instanceof DataChangeListener) {
                notifier.addDataChangeListener((DataChangeListener) additionalPluginTabs.get(i));
            }
        }
        userTab.initDataFields(getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);
        configAddonsForDialog(null, getToolbarPanel(), tab);
        numberFormatter = HelpDeskClient.getFormatInstance(12);

        // Deaktivierter Tab als Anzeige der Ticketnummer
        if (parent != null) {
            // Embedded dialogs show the ticket number in a disabled tab; "# 1234567" is only the
            // initial title that resetUserInfos replaces.
            tab.addTab("# 1234567", null, new JPanel(), null);
            labelTabIndex = tab.getTabCount() - 1;
            tab.setEnabledAt(labelTabIndex, false);
        } else {
            labelTabIndex = -2;
        }
        // Registered only after all tabs exist, so adding them calls no stateChanged, which reads
        // activeData.
        tab.addChangeListener(this);

        JTable table = historie.getTable();
        table.addMouseListener(getPopupListener());
        table.addMouseMotionListener(new MouseMotionHandler());
        table.getSelectionModel().addListSelectionListener(this);

        // Suche in der Historie per Strg+F
        InputMap input = getInputMap(2);
        ActionMap actionMap = getActionMap();
        actionMap.put("search", new AbstractAction() {
            private static final long serialVersionUID = 0L;

            @Override
            public void actionPerformed(ActionEvent e) {
                EditorSearchAction.ACTION.actionPerformed(new ActionEvent(Auftragsbearbeitung.this.historie.getTable(), 0, ""));
            }
        });
        // F, combined with the platform menu shortcut modifier.
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "search");

        // The internal data handler must exist before the field panel and the getField calls below
        // use it; cascading execution is switched off for it.
        DataEditHandler aufDH = new DataEditHandler(getStartClass(), "BearbeitungData", null, false, this);
        aufDH.setCascadingExecution(false);
        setInternDataHandler(aufDH);
        auftragsDaten.setFieldHandler(getInternDataHandler());

        // Buendelfelder in die weiteren Felder verschieben
        if (additionalFields != null) {
            // The four bundle fields leave the field panel and are laid out in columns 0 and 2 of
            // rows 0, 2, 4 and 6 of the add-on panel.
            DbFieldValues[] moveFields = auftragsDaten.removeFields(new String[][]{TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4});
            for (DbFieldValues moveField : moveFields) {
                moveField.setVisible(true);
            }
            additionalFields.add(moveFields[0].getLeftComponent(), "0,0");
            additionalFields.add(moveFields[0].getRightComponent(), "2,0");
            additionalFields.add(moveFields[1].getLeftComponent(), "0,2");
            additionalFields.add(moveFields[1].getRightComponent(), "2,2");
            additionalFields.add(moveFields[2].getLeftComponent(), "0,4");
            additionalFields.add(moveFields[2].getRightComponent(), "2,4");
            additionalFields.add(moveFields[3].getLeftComponent(), "0,6");
            additionalFields.add(moveFields[3].getRightComponent(), "2,6");
            // Fields 0 to 2 of the add-on panel are registered as value fields of the internal
            // data handler.
            for (int i = 0; i < 3; i++) {
                getInternDataHandler().addValueField(additionalFields.getField(i));
            }
        }

        // The ITIL field's layout component carries the button that opens the ITIL relations.
        itilField = getInternDataHandler().getField(TBLAUF_ITI);
        itilShowBtn = ((LayoutComponent) itilField.getLeftComponent()).getButton();

        // The user data handler follows TBLAUF_USER and is a slave of the ticket data handler, so
        // loading the ticket also loads the owner's data.
        userData = new DataEditHandler(getStartClass(), "User_ID", TBLAUF_USER, false, this);
        userData.setUserDataFlag();
        userTab.setFieldHandler(userData);
        getInternDataHandler().addSlave(userData);
        DbFieldPanelAdapter panelAdapter = (DbFieldPanelAdapter) (Object) getField(TBLAUF_USER);
        panelAdapter.setDependentHandler(userData);
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController) panelAdapter.getInternalController();
        // With action -10 the user search can create new users through createNewUser.
        if (getStartClass().checkAktionAccess(-10)) {
            controller.setNewUserCreator(this);
        }
        // Registers the dialog for the periodic poll that calls timeProcessPut and timeProcessGet.
        getStartClass().getMainTabPanel().addToTimeProcess(this);
        // Stores a default toolbar configuration when the user has none yet.
        if (getStartClass().getUserOption("btool") == null) {
            getStartClass().setUserOption("btool", "atctdtgthtifntktltmtntofptqt");
        }
        checked = ResourceCache.getResourceImage("ticket_close_16.gif");
        add(pan, "Center");
    }

    @Override
    public String getCurrentUserDisplayName() {
        return UtilityFunctions.getDisplayNameFor( activeData.getOwnerDisplayName(), userData.getField(TBLUSER_NACH).getStringValue(), userData.getField(TBLUSER_VOR).getStringValue());
    }


    @Override
    public Object getFieldValue( String dbColumname[] )
    {
        // The workflow id, the inquiry text and the owner's user name are taken from activeData
        // and the cache; every other column comes from the field or, without one, from the
        // add-ons.
        Object retVal = null;
        if( TBLAUF_WORKFLOW[ 0 ].equalsIgnoreCase( dbColumname[ 0 ] ) && TBLAUF_WORKFLOW[ 1 ].equalsIgnoreCase( dbColumname[ 1 ] ) )
        {
            retVal = new Integer( activeData.getWorkflowId() );
        }
        else if( TBLAUF_AUFTRAG[ 0 ].equals( dbColumname[ 0 ] ) && TBLAUF_AUFTRAG[ 1 ].equalsIgnoreCase( dbColumname[ 1 ] ) )
        {
            retVal = new EditorText( activeData.getInquiryText(), activeData.isInquiryHtmlText() );
        }
        else if( TBLUSER_NAME[ 0 ].equals( dbColumname[ 0 ] ) && TBLUSER_NAME[ 1 ].equals( dbColumname[ 1 ] ) )
        {
            if( activeData != null )
            {
                // A ticket without owner returns null here.
                Number num = ( Number ) getField( TBLAUF_USER ).getValue(); // Das Userfeld kann null sein, dann zeige diesen Wert eben auch an
                if( num == null )
                {
                    return null;
                }
                com.inet.helpdesk.dialogs.orderdata.model.UserModel userModel = cache.getUser( num.intValue() );
                retVal = userModel.getName();
            }
        }
        else
        {
            DbFieldValues dbf = getField( dbColumname );
            if( dbf == null )
            {
                retVal = getAddonFieldValue( dbColumname );
            }
            else
            {
                retVal = dbf.getValue();
            }
        }
        return retVal;
    }

    /**
     * Diese Methode liefert das jeweilige DbFieldValues zu Tabellen- und Spaltenname zurück.
     * @param tableNames Das Array, in dem Tabellenname und Column Name enthalten sind.
     * @return Das gesuchte Feld oder null
     */
    @Override
    public DbFieldValues getField( String tableNames[] )
    {
        // Looks the field up in the internal data handler by table and column name.
        return getInternDataHandler().getField( tableNames );
    }

    @Override
    public Properties getAllFieldValues(){
       // Returns the values after they pass through the plugin value providers.
       return getAllFieldValues(true);
    }

    @Override
    protected Integer getCurrentTicketId(){
        return activeData.getTicketId();
    }

    /**
     * Keys are "table.column". With config=true every non-empty value of a known column passes
     * through each custom value provider in turn, each getting the previous one's output.
     */
    private Properties getAllFieldValues(boolean config){
        // Mapping ist getableName.Columname = Value
        Properties ticketFields = new Properties();
        // ResultSet ziehen
        getInternDataHandler().fetchFieldValues(ticketFields);
        // ===============================
        // SPECIAL SONDERBEHANDLUNG
        // ===============================
        for (Object key : ticketFields.keySet()) {
            int selCol = getColumnForName(key.toString());
            String val = ticketFields.getProperty(key.toString());
            if(config && selCol > -1 && val != null && val.length()>0){

                for (com.inet.helpdesk.core.model.TableColumnValueProvider listener : customValueProviders) {
                    val = listener.getValueAt(val, selCol).toString();
                    ticketFields.setProperty( key.toString(), val);
                }
            }
        }
        // Einzelnd hier Bunnum und TicketId hinzufügen
        try{
            // A slave reports its master's id as bundle id, a master the BunID of its own result
            // set.
            if( !activeData.getTicketStateData().isMasterTicket()){
                ticketFields.setProperty("tblBuendel.BunID", String.valueOf(activeData.getMasterId()));
            }else{
                ticketFields.setProperty("tblBuendel.BunID", getInternDataHandler().getResultSet().getString("BunID"));
            }

            // "aufidxxx" holds the bundle id formatted as a ticket id.
            ticketFields.setProperty("aufidxxx", TicketIdFormatter.getTicketID(ticketFields.getProperty("tblBuendel.BunID")));

            Object val = getFieldValue(TBLUSER_NAME);
            if(val != null){
                ticketFields.setProperty( "tblUser.Username", (String) val);
            }
        }catch (Exception ex){
            HelpDeskClient.stacktraceOut(ex,"Auftragsbearbeitung", getStartClass());
        }
        return ticketFields;
    }

    @Override
    public boolean canHideField(DbFieldValues field) {
        // Der Betreff darf nicht ausgeblendet werden
        if (field.isDbField( TBLAUF_SUBJ )) {
            return false;
        }
        return true;
    }

    private void markMandatoryFields() {
        // Type 2 selects the mandatory fields that apply to this dialog; the resource is always
        // mandatory on top of them.
        for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
            DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
            mandatoryField.setMandatoryFlag( isMandatoryField( i, 2 ) );
        }
        // Der Vorgang muss eine Ressource gesetzt haben!
        getInternDataHandler().getField(TBLAUF_RES).setMandatoryFlag( true );

    }

    /**
     * Pruefe ob der Vorgang alle Pflichtfelder besitzt, wenn nicht, fordere den User auf die Felder auszufuellen.
     */
    private boolean checkMandatoryFields( boolean saveChanges ) {
        // Runs only for a fully editable ticket that has not passed the check yet; afterwards the
        // flag stays set until a mandatory field becomes invalid again.
        boolean allFieldsFilled = true;
        // Die Metadaten müssen natürlich vollständig angeben sein, TicketStateData noch nicht geprueft
        if (activeData.getTicketStateData().isFullEditable()
                && !activeData.getTicketStateData().mandatoryFieldsChecked()) {
            if (hasMandatoryFields(2)) {
                // Es gibt Pflichtfelder.
                ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
                // Collects each mandatory field with an invalid value and lets the user fill them
                // in a panel.
                for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                    if (isMandatoryField(i, 2)) {
                        DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                        if (mandatoryField.hasInvalidValue()) {
                            problems.add(mandatoryField);
                        }
                    }
                }
                if (problems.size() > 0) {
                    MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getWindowReferenz() != null ? getWindowReferenz() : getStartClass().getFrame(),
                            this, problems, false);
                    allFieldsFilled = eingabeAuforderung.allValuesSet();
                    // When values are still missing, a warning is shown and false is returned, so
                    // the caller stops.
                    if (!allFieldsFilled) {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf", activeData.getTicketId().toString()),
                                                      HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.WARNING_MESSAGE);
                        return false;
                    } else if (saveChanges) {
                        // With saveChanges set, the filled values are saved at once without
                        // showing changes.
                        saveIntern(false, false, true);
                    }
                }
            }
            activeData.getTicketStateData().setMandatoryFieldsChecked(true);
        }
        return true;
    }

    private boolean checkForMandatoryFieldChanges(DbFieldValues field) {
        // Meta Info Daten sind vollstaendigt
        // Pflichtfelderanfoderung wurde bereits bei der Auftragsanzeige geprueft
        boolean canSave = true;
        // Watches only mandatory fields, and only after the first check passed; for other fields
        // the change is accepted.
        if (activeData.getTicketStateData().isFullEditable() &&
                activeData.getTicketStateData().mandatoryFieldsChecked() && hasMandatoryFields(2)) {
            // Pflichtfeld Aenderungen in der Maske ueberwachen
            for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                if (isMandatoryField(i, 2) && DB_MANDATORY_FIELD[i][1].equals(field.getColumnName()) && DB_MANDATORY_FIELD[i][0].equals(field.getTableName())) {
                    // An invalid mandatory value forces a new full check; the change goes on only
                    // when the field's data really changed.
                    activeData.getTicketStateData().setMandatoryFieldsChecked(!field.hasInvalidValue());
                    canSave = field.isDataChanged();
                    break;
                }
            }
        }
        return canSave;
    }

    @Override
    public void fieldValueChanged(Changeable source) {

        // The user tab's display name follows the owner field whatever the rest of the method
        // decides.
        if(source.isDbField( TBLAUF_USER ) ) {
            Number val = ( Number ) source.getValue();
            com.inet.helpdesk.dialogs.orderdata.model.UserModel user = val != null ? cache.getUser(val.intValue()) : null;
            ticketUserDataTab.setUserDisplayName(user);
        }

        // Changes of a mandatory field whose data did not really change stop here.
        if (!checkForMandatoryFieldChanges(source.getField())) {
            return;
        }

        if (source.isDbField( TBLAUF_SUBJ ) && activeData.getTicketStateData().isFullEditable()) {
            activeData.getTicketStateData().setBasicDataChanged(true);
        }
        String dbTable = source.getTableName();
        // A ticket that is not fully editable ignores changes to ticket and bundle fields.
        if (!activeData.getTicketStateData().isFullEditable()) {
            if ("tblAuftraege".equals(dbTable) || "tblBuendel".equals(dbTable)) {
                return;
            }
        }

        // The controller can refuse the change; then the buttons and the derived fields stay as
        // they are.
        if (controller.changeAccepted(activeData, source.getField())) {

            setSaveButtonConfig();

            // Changes to these fields mark basic data as changed, which later decides the status
            // flag in saveIntern.
            if (source.isDbField( TBLAUF_PRIO )
                    || source.isDbField( TBLAUF_RES )
                    || source.isDbField( TBLAUF_ITI )
                    || source.isDbField( TBLAUF_KLA )
                    || source.isDbField( TBLAUF_KATEG )
                    || source.isDbField( TBLAUF_USER )
                    || source.isDbField( TBLUSER_GEB )
                    || source.isDbField( TBLUSER_BGR )
                    || ((getStartClass().getMainTabPanel().getFreeField() != null) && source.isDbField(getStartClass().getMainTabPanel().getFreeField()))) {

                if (source.isDbField( TBLAUF_KATEG )) {
                    // A new category can imply a different resource.
                    FieldUtilFunctions.checkResourceForCategory(source.getField(), getField( TBLAUF_RES ));
                }

                if (source.isDbField( TBLAUF_RES ) )
                {
                    // Shows the message configured for the newly chosen resource, if there is one.
                    ResMsgInputBox.checkForRessourceMessage((DataObject) source.getValue(), this);
                }
                activeData.getTicketStateData().setBasicDataChanged(true);

                if (source.isDbField( TBLAUF_ITI )) {
                    DataObject aktItil = (DataObject) itilField.getValue();
                    DataObject loadItil = cache.getData(CachedDataDisposer.ITIL, false).getDao(activeData.getItilType().getItilId());
                    // The ITIL basic type is element 1 of the ITIL data; a change of it blocks
                    // ITIL actions until the save.
                    activeData.getTicketStateData().setItilBasicTypeChanged(UtilFunctions.getSimpleInt(aktItil.getObjects()[ 1 ]) != UtilFunctions.getSimpleInt(loadItil.getObjects()[ 1 ]));

                    // ITIL Aktionen nur aktivieren, wenn der ITIL Grundtyp unveraendert ist
                    if (itilMain != null) {
                        itilMain.setEnabled(activeData.getTicketStateData().hasWriteAccess() && !activeData.getTicketStateData().isItilBasicTypeChanged());
                    }
                    itilShowBtn.setEnabled(activeData.getTicketStateData().hasWriteAccess() && (activeData.getNumberOfAccessibleItilRelations() > 0) && !activeData.getTicketStateData().isItilBasicTypeChanged());
                }

                // With option 256 the deadline follows the priority: a priority change always
                // recalculates it, a resource change only when the priority was changed too.
                if (getStartClass().isOptionSet(256) && (source.isDbField( TBLAUF_PRIO ) || source.isDbField( TBLAUF_RES ))) {
                    if (source.isDbField( TBLAUF_PRIO )) {
                        getInternDataHandler().getField( TBLAUF_DEADL )
                                              .setInternValue(getStartClass().getMainTabPanel().calculatDeadline(
                                                getInternDataHandler(), getField( TBLAUF_RES ), source.getField(), activeData.getDeadlineReferenzDate()), false);
                    }
                    else {
                        DbFieldValues prioField = getInternDataHandler().getField( TBLAUF_PRIO );
                        if (prioField.isValueChanged()) {
                            getInternDataHandler().getField( TBLAUF_DEADL )
                                                  .setInternValue(getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), source.getField(),
                                                        prioField, activeData.getDeadlineReferenzDate()), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * On showing, the divider comes back from the stored percentage (default 60); values above 95
     * or below 5 fall back to 60, so 98 gives 0.60. On hiding, the position is stored first and
     * the divider is collapsed.
     */
    private void configPreviewPanel(boolean visible) {
        if (visible) {
            if (!previewEditor.isVisible()) {
                verticalSplit.setDividerSize(5);
                int currentVertical = getStartClass().getUserProfilInt("BeSplit", 60);
                double doubl = currentVertical / 100d;
                if (doubl > 0.95 || doubl < 0.05) {
                    doubl = 0.60;
                }
                verticalSplit.setDividerLocation(doubl);
                getStartClass().setUserOption("BeSplitVis", "true");
            }
        } else {
            if (verticalSplit.getDividerLocation() > 0) {
                saveDividerLocation();
            }
            getStartClass().setUserOption("BeSplitVis", "false");
            verticalSplit.setDividerSize(0);
        }
        previewEditor.setVisible(visible);
    }

    /**
     * A set of properties, necessary for Tabs
     */
    private Properties initialSettings;

    /**
     * Set while the helpdesk action event of a next-task command runs: the save that its listener commits before the
     * transition saves the mask's fields only, with no step or status of the selected command.
     */
    private boolean applyingNextTask;

  /**
   * Returns -1 when saving failed, was vetoed or cancelled, 0 when it worked or nothing had to be
   * saved, and 1 when the ticket moved to a resource the user can neither edit nor belongs to.
   */
  private int saveIntern( boolean showChanges, boolean forceVisible, boolean fireEvent ) {
    // A next-task command's helpdesk action event saves on its own; this flag keeps that inner
    // save from taking a step or status from the edit tab.
    boolean isNextTaskAction =
        bearbeitenTab.getSelectedAction() instanceof NextTaskCommand;

    // A Save veto from a listener stops the save before anything is written.
    if( fireEvent ) {
      try {
        controller.fireTicketActionEvent( null, activeData, VetoableTicketActionEvent.ActionType.Save, null );
      } catch( TicketVetoException e ) {
        return -1;
      }
    }

    getInternDataHandler().getField( TBLAUF_SUBJ ).isDataChanged();

    int resultierenderBearbeitungsStatus = -1;
    // A pending step is read only while the edit tab is enabled and no next-task event is running;
    // a resulting status from 100 to 399 marks basic data as changed.
    if( tab.isEnabledAt( tab.indexOfComponent( bearbeitenTab ) ) && !applyingNextTask ) {
      resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced( forceVisible );
      if( resultierenderBearbeitungsStatus >= 100 ) {
        if( resultierenderBearbeitungsStatus < 400 ) {
          activeData.getTicketStateData().setBasicDataChanged( true );
        }
      }
    }

    // Finishing the main ticket of a workflow needs a confirmation; declining returns -1.
    if( resultierenderBearbeitungsStatus >= 300
        && activeData.getWorkflowId() == activeData.getTicketId().intValue()
        && JOptionPane.OK_OPTION
            != JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgWfFinish" ),
                HelpDeskClient.getTranslation( "AuftragEnde" ), JOptionPane.YES_NO_OPTION ) ) {
      return -1;
    }
    // Status 150 fails when the edit tab reports a conflict with the current deadline.
    if( resultierenderBearbeitungsStatus == 150
        && bearbeitenTab.isWiedervorlageDeadlineConflict( getFieldValue( TBLAUF_DEADL ) ) ) {
      return -1;
    }

    // Add-on values are collected before the change test so they count as changes.
    addonSave();

    ArrayList<ReaStep> steps = new ArrayList<>();
    // Nothing changed and no step pending: nothing is written and 0 is returned.
    if( !getInternDataHandler().isChanged() && !historie.isChanged() && resultierenderBearbeitungsStatus == -1 ) {
      return 0;
    }

    // A ticket that is not fully editable writes its pending field statements at once and gets no
    // history steps.
    if( !activeData.getTicketStateData().isFullEditable() ) {
      try {
        saveChanges( false, true );
      } catch( Exception er ) {
        HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
      }
      if( showChanges ) {
        setSaveButtonConfig();
      }
      return 0;
    }
    else {

      if( !checkMandatoryFields( false ) ) {
        return -1;
      }

      // Marks the coming version change as this client's own, so the poll does not report it as an
      // external update.
      activeData.setInternalUpdate( true );

      if( resultierenderBearbeitungsStatus != -1 ) {
        try {
          applyingNextTask = isNextTaskAction;
          // Listeners of the helpdesk action event can veto the step. Then the edit tab's settings
          // are saved, the button states are refreshed and the settings are restored later on the
          // event thread, after those updates.
          bearbeitenTab.fireHelpdeskActionEvent( activeData );
        } catch( TicketVetoException e ) {
          Properties origProps = new Properties();
          bearbeitenTab.setPropertiesForRestore( origProps );

          // notify all, that current ticket button states are to be refreshed
          activeData.notifyExternalUpdate();
          controller.fireTicketSelectionChangedEvent( activeData );

          SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
              bearbeitenTab.restoreSettings( origProps );
            }
          } );
          return -1;
        } finally {
          // The flag is cleared even when the event throws, so later saves read the edit tab
          // again.
          applyingNextTask = false;
        }
      }
    }

    boolean eskalation = false;
    boolean showFirstTab = false;
    int success = 0;
    int mailTyp = 0;

    DbFieldValues resField = getInternDataHandler().getField( TBLAUF_RES );
    DataObject aktRes = (DataObject) resField.getValue();
    Object aktDeadlineValue = getInternDataHandler().getField( TBLAUF_DEADL ).getValue();
    DataObject loadRes;
    // An unchanged resource keeps the same object. A changed one is an escalation, and finishing
    // into a resource without edit right for status 200 is refused with -1.
    if( aktRes.key == activeData.getCurrentResourceId() ) {
      loadRes = aktRes;
    } else {
      eskalation = true;
      if( resultierenderBearbeitungsStatus >= 300
          && !getStartClass().isEditable( 200, aktRes.key ) ) {
        JOptionPane
            .showMessageDialog( this, HelpDeskClient.getTranslation( "msgBeendenPlausi" ),
                HelpDeskClient.getTranslation( "msgAuftragAutoTit" ), JOptionPane.WARNING_MESSAGE );
        return -1;
      }
      // Without access to the new resource nothing is shown and forceVisible is cleared; a
      // non-member gets result 1 so callers close the dialog, a member loses write access.
      if( showChanges ) {
        showChanges = getStartClass().isEditable( 200, aktRes.key );
        if( !showChanges ) {
          // Keine Updates wenn kein Zugriff auf neue Ressource
          forceVisible = false;
          if( getStartClass().isRessourceMember( aktRes.key ) == -1 ) {
            success = 1;
          } else {
            activeData.getTicketStateData().setWriteAccess( false );
          }
        }
      }
      loadRes = cache.getData( CachedDataDisposer.RESOURCE, false ).getDao( activeData.getCurrentResourceId() );
    }

    DataObject aktItil = (DataObject) itilField.getValue();
    DataObject loadItil;
    // The loaded ITIL entry is the same object when the key is unchanged, so the identity test
    // further down detects a change.
    if( aktItil.key == activeData.getItilType().getItilId() ) {
      loadItil = aktItil;
    } else {
      loadItil = cache.getData( CachedDataDisposer.ITIL, false ).getDao( activeData.getItilType().getItilId() );
    }

    DataObject aktPrio = (DataObject) getInternDataHandler().getField( TBLAUF_PRIO ).getValue();
    DataObject loadPrio;
    // Same identity rule for the priority.
    if( aktPrio.key == activeData.getCurrentPriority() ) {
      loadPrio = aktPrio;
    } else {
      loadPrio = cache.getData( CachedDataDisposer.PRIORITAET, false ).getDao( activeData.getCurrentPriority() );
    }

    // A missing category becomes 0 so it compares equal to an empty field.
    Integer loadCategory = activeData.getCurrentCategory();
    if( loadCategory == null ) {
      loadCategory = 0;
    }
    Integer aktCategory = getInternDataHandler().getField( TBLAUF_KATEG ).getIntValue();

    int loadClassification = activeData.getCurrentClassification();
    int aktClassification = getInternDataHandler().getField( TBLAUF_KLA ).getIntValue();

    // emptyIfNull makes null and "" equal, so clearing an already empty field creates no step.
    String loadKennung = emptyIfNull( activeData.getIdentifier() );
    String aktKennung = emptyIfNull( getInternDataHandler().getField( TBLAUF_SPEZ ).getStringValue() );
    String loadFrei1 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField1() );
    String aktFrei1 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN1 ).getStringValue() );
    String loadFrei2 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField2() );
    String aktFrei2 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN2 ).getStringValue() );
    String loadFrei3 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField3() );
    String aktFrei3 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN3 ).getStringValue() );
    String loadFrei4 = emptyIfNull( activeData.getTicketSpecificData().getCustomizationField4() );
    String aktFrei4 = emptyIfNull( getInternDataHandler().getField( TBLBUN_BUN4 ).getStringValue() );
    Number loadTargetTime = activeData.getTicketSpecificData().getTargetTime();
    // null und 0 vereinheitlichen:
    if( loadTargetTime != null && loadTargetTime.intValue() == 0 ) {
      loadTargetTime = null;
    }

    Integer aktTargetTime = (Integer) getInternDataHandler().getField( TBLBUN_ZEIT ).getValue();
    // null und 0 vereinheitlichen:
    if( aktTargetTime != null && aktTargetTime.intValue() == 0 ) {
      aktTargetTime = null;
    }

    // The loaded subject is trimmed; the mask value is compared as entered.
    String loadSubject = emptyIfNull( activeData.getSubject() ).trim();
    String aktSubject = emptyIfNull( getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue() );

    try {
      int thisAufID = activeData.getTicketId();
      if( resultierenderBearbeitungsStatus != -1 ) {
        // Finishing sends mail type 4, or 0 for workflow tickets other than the main one, and
        // takes the time step from the references when changes are shown.
        if( resultierenderBearbeitungsStatus >= 300 ) {
          // Ende
          mailTyp = ( activeData.getWorkflowId() != 0 )
              && !activeData.getTicketId().equals( activeData.getWorkflowId() ) ? 0 : 4;
          try {
            ReaStep zeiten = getStartClass().getMainTabPanel().getTicketReferences( thisAufID ).noticeFinished();
            if( showChanges && zeiten != null ) {
              steps.add( zeiten );
            }
          } catch( Exception ex ) {
            ex.printStackTrace();
          }
          // The finished ticket is no longer owned by this dialog.
          activeData.getTicketStateData().setTicketOwned( false );
        }
        // A next-task command already ran through its event, so no step is taken from the edit
        // tab.
        if( !isNextTaskAction ) {
          ReaStep step =
              bearbeitenTab.getRealisierung(
                  loadRes, thisAufID, thisAufID, userData.getResultSet(), forceVisible, activeData );
          // The edit tab could not build the step: it is brought to the front so the user sees the
          // problem, and -1 is returned.
          if( step == null ) {
            // Fehler
            if( tab.getSelectedComponent() != bearbeitenTab ) {
              tab.setSelectedComponent( bearbeitenTab );
            }
            return -1;
          } else {
            steps.add( step );
            // glatt gelaufen
            if( showChanges ) {
              step.setExpand( step.isExpandable() );
              int status = step.getAktion().getResultingStatus().getStatusId();
              DataObject folgeStatus = cache.getData( CachedDataDisposer.STATUS, false ).getDao( status );
              // For a resulting status of 300 or more (other than -100) text editing is decided
              // anew for that status and resource.
              if( folgeStatus.key != -100 && folgeStatus.key >= 300 ) {
                // statusabhaengig bestimmen, ob weiterer Anwender schreiben darf.
                activeData.getTicketStateData().setTextChangeable( getStartClass().isTextEditable( folgeStatus.key, aktRes.key ) );
              }
              showFirstTab = ( tab.getSelectedComponent() == bearbeitenTab );
            }
          }
        }

        // A step that does not finish and is saved without showing means the dialog is being left,
        // so it leaves the open tickets.
        if( resultierenderBearbeitungsStatus < 300 && !showChanges ) {
          getStartClass().getMainTabPanel().removeFromOpenTickets( thisAufID, this );
        }
      }


      // alle Steps werden als Liste gesammelt und mit einem einzigen Aufruf hinzugefuegt
      saveAllCurrentChangesAsReaSteps( showChanges );

      // The field statements are only built here; the worker below runs them.
      ArrayList<CommandHandler.PreparedStatementWrapper> bufferedStatements =
          saveChanges( true, false );
      // With a new ITIL type, relations and the published flag are cleaned up when the basic type
      // changed: element 1 equal to 0 removes the link to the master, otherwise the problem
      // becomes an incident.
      if( aktItil != loadItil ) {
        ItilModel itil = cache.getItilTyp( aktItil.key );
        activeData.setItilType( itil );
        if( activeData.getTicketStateData().isItilBasicTypeChanged() ) {
          if( activeData.getNumberOfItilRelations() > 0
              || activeData.isPublishedItilMasterTicket() ) {
            // Relation loeschen bzw. Problem zum Incident machen
            if( UtilFunctions.getSimpleInt( loadItil.getObjects()[1] ) == 0 ) {
              getStartClass().removeItilLinkToMaster( thisAufID );
            } else {
              getStartClass().makeProblemToIncident( thisAufID );
              activeData.setPublishedItilMasterTicket( false );
            }
          }
          activeData.getTicketStateData().setItilBasicTypeChanged( false );
        }
        // Each change step goes to index 0, so the last one added ends up first: free fields 1 to
        // 4, target time, classification, subject, identifier, category, owner, deadline, priority
        // and ITIL, followed by the time and edit steps added before.
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadItil.toString() + " -> " + aktItil.toString(), null, false, true, resultierenderBearbeitungsStatus
                < 300, cache.getAction( -15 ), null, null, null, null,
                null, null, null, null, 0, null ) );
      }
      // Priority entries differ only when the key changed (see above).
      if( aktPrio != loadPrio ) {
        activeData.setCurrentPriority( aktPrio.key );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadPrio.toString() + " -> " + aktPrio.toString(), null, false, true, resultierenderBearbeitungsStatus
                < 300, cache.getAction( 3 ), null, null, null, null,
                null, null, null, null, 0, null ) );
      }

      // Null when the deadline changed by no more than a minute.
      String deadlineChanges = getDeadlineChange( activeData.getDeadlineDate(),
          (Date) aktDeadlineValue, dateFormatter );
      if( deadlineChanges != null ) {
        activeData.setDeadlineDate( aktDeadlineValue == null ? null : new Timestamp( ( (Date) aktDeadlineValue ).getTime() ) );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, deadlineChanges, null, false, true,
                resultierenderBearbeitungsStatus < 300, cache.getAction( -17 ),
                null, null, null, null, null, null, null, null, 0, null ) );
      }


      // Compares the owner id with the field. The new owner is taken from the cache by the field's
      // text, read as a number; an empty field sets the owner id to -1. The field's changed flag
      // is cleared in both cases.
      if( activeData.getOwnerID() != getInternDataHandler().getField( TBLAUF_USER )
          .getIntValue() ) {
        DbFieldValues fieldUser = getInternDataHandler().getField( TBLAUF_USER );
        String usern = fieldUser.getStringValue();
        if( usern != null && getInternDataHandler().getField( TBLAUF_USER ).getValue() != null ) {

          activeData.setOwnerID( getInternDataHandler().getField( TBLAUF_USER ).getIntValue() );
          int userID = Integer.valueOf( usern ).intValue();

          UserModel newOwner = cache.getUser( userID );
          usern = newOwner.getUsername();
          String newUserDisplayName =
              UtilityFunctions
                  .getDisplayNameFor( usern, userData.getField( TBLUSER_NACH ).getStringValue(),
                      userData.getField( TBLUSER_VOR ).getStringValue() );
          steps.add( 0,
              new ReaStep( getStartClass(), this, -1, ( activeData.getOwnerDisplayName() != null
                  ? activeData.getOwnerDisplayName() : "" ) + " -> " + newUserDisplayName, null, false, true, resultierenderBearbeitungsStatus < 300,
                  cache.getAction( -10 ), null, null, null, null, null, null, null, null, 0, null ) );

          // Only a visible save reloads the owner's data and the label.
          if( showChanges ) {
            activeData.readUserData( userData.getResultSet() );
            resetUserInfos();
          }
          activeData.setTicketOwner( newOwner );
        } else {
          activeData.setOwnerID( -1 );
        }
        fieldUser.setDataChanged( false );
      }

      // The stored category id follows the field, but a step is written only when the two full
      // paths differ.
      if( !aktCategory.equals( loadCategory ) ) {
        activeData.setCurrentCategory( aktCategory );
        CategoryModel loadCategoryModel = cache.getCategory( loadCategory );
        String loadPath = loadCategoryModel != null ? loadCategoryModel.getFullPath() : "";
        CategoryModel aktCategoryModel = cache.getCategory( aktCategory );
        String aktPath = aktCategoryModel != null ? aktCategoryModel.getFullPath() : "";
        if( !aktPath.equals( loadPath ) ) {
          steps.add( 0, // vor ggf. Status-aenderung
              new ReaStep( getStartClass(), this, -1, loadPath + " -> " + aktPath, null, false, false, true, cache
                  .getAction( -26 ), null, null, null, null, null, null, null, null, 0, null )
              );
        }
      }

      // Identifier change, compared after emptyIfNull.
      if( !Objects.equals( aktKennung, loadKennung ) ) {
        activeData.setIdentifier( aktKennung );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, ( loadKennung != null ? loadKennung : "" )
                + " -> " + ( aktKennung != null ? aktKennung : "" ), null, false, false, true, cache
                .getAction( -27 ), null, null, null, null, null, null, null, null, 0, null )
            );
      }


      // Subject change; the trimmed loaded subject is compared with the mask value.
      if( !Objects.equals( aktSubject, loadSubject ) ) {
        activeData.setSubject( aktSubject );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, ( loadSubject != null ? loadSubject : "" )
                + " -> " + ( aktSubject != null ? aktSubject : "" ), null, false, false, true, cache
                .getAction( -31 ), null, null, null, null, null, null, null, null, 0, null )
            );
      }

      // Missing classifications are shown as empty names in the step text.
      if( aktClassification != loadClassification ) {
        activeData.setCurrentClassification( aktClassification );
        Classification loadClassificationModel = cache.getClassification( loadClassification );
        String loadClassificationString =
            loadClassificationModel != null ? loadClassificationModel.getName() : "";
        Classification aktClassificationModel = cache.getClassification( aktClassification );
        String aktClassificationString =
            aktClassificationModel != null ? aktClassificationModel.getName() : "";
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadClassificationString + " -> "
                + aktClassificationString, null, false, false, true, cache
                .getAction( -28 ), null, null, null, null, null, null, null,
                null, 0, null ) );
      }

      // Both sides are shown as "hh:mm h" through targetTimeStringFrom, for example "01:30 h ->
      // 02:00 h".
      if( !Objects.equals( aktTargetTime, loadTargetTime ) ) {
        String aktTargetTimeString = targetTimeStringFrom( aktTargetTime );
        String loadTargetTimeString = targetTimeStringFrom( loadTargetTime );
        steps.add( 0, // vor ggf. Status-aenderung
            new ReaStep( getStartClass(), this, -1, loadTargetTimeString + " -> "
                + aktTargetTimeString, null, false, false, true, cache
                .getAction( -30 ), null, null, null, null, null, null, null,
                null, 0, null ) );
      }

      // Freifeld 4 nur, wenn keine Ersetzungs-Erweiterung vorhanden ist
      List<DbFieldReplacementPanelController> replacementControllers =
          factory.createInstances(
              DbFieldValueReplacementExtension.class, DbFieldReplacementPanelController.class );
      // Free field 4 gets a step only when no field replacement extension exists; the check
      // creates the extension instances on each save.
      if( replacementControllers.size() == 0 ) {
        ReaStep changeStep =
            addStepForFreiFeldChangesIfChanged( loadFrei4, aktFrei4, TBLBUN_BUN4, thisAufID, showChanges );
        if( changeStep != null ) {
          steps.add( 0, changeStep );
          ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField4( aktFrei4 );
        }
      }

      // Free fields 3, 2 and 1 always get a step when their text changed, and the model takes the
      // new value.
      ReaStep changeStep =
          addStepForFreiFeldChangesIfChanged( loadFrei3, aktFrei3, TBLBUN_BUN3, thisAufID, showChanges );
      if( changeStep != null ) {
        steps.add( 0, changeStep );
        ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField3( aktFrei3 );
      }

      changeStep =
          addStepForFreiFeldChangesIfChanged( loadFrei2, aktFrei2, TBLBUN_BUN2, thisAufID, showChanges );
      if( changeStep != null ) {
        steps.add( 0, changeStep );
        ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField2( aktFrei2 );
      }

      changeStep =
          addStepForFreiFeldChangesIfChanged( loadFrei1, aktFrei1, TBLBUN_BUN1, thisAufID, showChanges );
      if( changeStep != null ) {
        steps.add( 0, changeStep );
        ( (TicketDataModel) activeData.getTicketSpecificData() ).setCustomizationField1( aktFrei1 );
      }

      // With escalation rights, the manual escalation panel decides the status: keep-status keeps
      // a status above 99 and otherwise uses -100; else 103 when changes are shown and 101 when
      // not, both only below 300.
      if( eskalation ) {
        if( getStartClass().checkAktionAccess( 8 ) ) {
          // Hier ggf. Status setzen
          JPanel manualEscalationPanel = ( (DbFieldDropDownBox) (Object) resField ).getSpecialContentPanel();
          if( ( (ManualEscalationPanel) manualEscalationPanel ).isKeepStatus() ) {
            resultierenderBearbeitungsStatus =
                resultierenderBearbeitungsStatus > 99 ? resultierenderBearbeitungsStatus : -100;
            ( (ManualEscalationPanel) manualEscalationPanel ).setKeepStatus( false );
          } else if( showChanges && resultierenderBearbeitungsStatus < 300 ) {
            resultierenderBearbeitungsStatus = 103;
          } else if( resultierenderBearbeitungsStatus < 300 ) {
            resultierenderBearbeitungsStatus = 101;
          }
        }
        // The ticket references get the new resource only on a visible save; the flag tells them
        // whether status 101 was chosen.
        try {
          TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences( thisAufID );
          if( tr != null && showChanges ) {
            tr.setResource( aktRes, resultierenderBearbeitungsStatus == 101 );
          }
        } catch( Exception ex ) {
          ex.printStackTrace();
        }

        ReaStep step = createEskalationStep( loadRes, aktRes, resField, false );
        // When the ticket is finishing, the escalation step goes before the last entry, otherwise
        // at the end.
        if( steps.size() > 0 && resultierenderBearbeitungsStatus >= 300 ) {
          // vor dem letzten Eintrag (Beendigung) einfuegen
          steps.add( steps.size() - 1, step );
        } else {
          steps.add( step );
        }
      }

      // All steps go to the server in one call, with the resulting status.
      if( steps.size() > 0 ) {
        getStartClass().getMainTabPanel().addRealisierungen( this, thisAufID, thisAufID, false,
            steps, resultierenderBearbeitungsStatus );
        if( showChanges ) {
          for( ReaStep step : steps ) {
            initStepForHistory( step, true );
          }
        }
      }

      final boolean executeStatusTriggerIfActionDidNotChangeStatus;
      int flag = 0;
      // Below 100 no step set a status, so the status field's value is used and the flag stays 0;
      // otherwise the flag is 4.
      if( resultierenderBearbeitungsStatus < 100 ) {
        resultierenderBearbeitungsStatus = getInternDataHandler().getField( TBLBUN_STATUS ).getIntValue();
      } else {
        flag = 4;
      }

      // Changed basic data with the same status gives -2 (from 0) or -4 (from 4); a different
      // status gives 2. Example: a step with status 200 on a ticket that is already at 200 and
      // whose subject changed gives -4.
      if( activeData.getTicketStateData().isBasicDataChanged() ) {
        // statusaenderung
        if( activeData.getCurrentStatus() == resultierenderBearbeitungsStatus ) {
          flag = ( flag == 0 ? -2 : -4 ); // status invariant
        } else {
          flag = 2;
        }
      }

      // Only -4 asks the server to run the status triggers although the status stayed.
      executeStatusTriggerIfActionDidNotChangeStatus = ( flag == -4 );
      final int ticketStatusBeforeChange = activeData.getCurrentStatus();

      final int currentStatus = resultierenderBearbeitungsStatus;
      final int mailType = mailTyp;
      final int theFlag = flag;
      final boolean escalation = eskalation;
      final boolean changesVisible = showChanges;

      AsyncWorker<Integer, Void> work = new AsyncWorker<Integer, Void>() {
        @Override
        public Integer call() throws Exception {
          int version;
          // Without escalation, the fields are written before the status and mail. With
          // escalation, the status is set without mail, then the fields are written and the
          // escalation mail is sent.
          if( !escalation ) {
            for( CommandHandler.PreparedStatementWrapper pst : bufferedStatements ) {
              executePreparedStatement( pst );
            }
            version = getStartClass().setBuendelStatus( thisAufID, currentStatus, theFlag, mailType );
          } else {
            // Eskalation setzen ohne Mail
            version = getStartClass().setBuendelStatus( thisAufID, currentStatus, theFlag, 0 );
            for( CommandHandler.PreparedStatementWrapper pst : bufferedStatements ) {
              executePreparedStatement( pst );
            }
            // Eskalations-Mail versenden
            getStartClass().sendAutoMail( thisAufID, 3 );
          }
          if( executeStatusTriggerIfActionDidNotChangeStatus ) {
            executeStatusTriggerIfActionDidNotChangeStatus( thisAufID, ticketStatusBeforeChange );
          }
          return version;
        }

        @Override
        public void onSuccess( Integer t ) {
          // A save that shows nothing closes the ticket data afterwards.
          if( !changesVisible ) {
            activeData.close();
          }
        }

        @Override
        public void onFailure( Throwable caught ) {
          // Ignore
        }
      };

      // The status is stored locally before the worker runs.
      activeData.setCurrentStatus( resultierenderBearbeitungsStatus );

      int version;
      // On the event thread the worker runs under the lock pane; elsewhere it runs directly and
      // onSuccess is called by hand.
      if( SwingUtilities.isEventDispatchThread() ) {
        version = LockPane.callAndWait( this, work );
      }
      else {
        version = work.call();
        work.onSuccess( 0 );
      }

      // A finished ticket keeps no update version.
      if(resultierenderBearbeitungsStatus >= 300) {
        // beendetes Ticket: Update-Version wird verworfen
        version = 0;
      }

      activeData.setServerUpdateVersion( version );

      // The status field is updated only when the flag is 2 or 4.
      if( activeData.getTicketStateData().isBasicDataChanged() && flag > 0 ) {
        // dbfield daten aktualisieren:
        getInternDataHandler().getField( TBLBUN_STATUS ).setValue(
            cache.getData( CachedDataDisposer.STATUS, false ).getDao( resultierenderBearbeitungsStatus ) );
      }


      // A visible save that did not lose access updates the view state, resets the field
      // comparison and starts a refresh cycle.
      if( showChanges && success < 1 ) {
        resetState();
        getInternDataHandler().compareData( new String[0] );

        getStartClass().startThread( new Runnable() {
          @Override
          public void run() {
            getStartClass().forceRefreshCycle();
          }
        } );
      }
      activeData.getTicketStateData().setBasicDataChanged( false );

      // nun erst clearen
      activeData.clearChanges();

      if( showFirstTab ) {
        tab.setSelectedComponent( auftragsPanel );
      }
      // With forceVisible the ticket is reloaded from the server on the event thread and the
      // history is refreshed.
      if( forceVisible ) {
        // data is updated using the loader below
        activeData.notifyExternalUpdate();
        controller.fireTicketSelectionChangedEvent( activeData );
        getStartClass().startThread(
            () -> SwingUtilities.invokeLater( () -> {
              loader.updateTicketFromExternal( activeData );
              updateTicketHistory();
            } ) );
      }
    } catch( Exception er ) {
      // Any exception in the steps above makes the result -1.
      success = -1;
      HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
    }


    // The list row is reloaded with the resulting status unless saving failed.
    if( success > -1 && listDlg != null ) {
      listDlg.reloadOrderIfNecessary( activeData.getTicketId(), resultierenderBearbeitungsStatus );
    }

    // The saved state becomes the state that resetToSaved returns to.
    initialSettings = getCurrentSettings(); //Als aktuelle Settings übernehmen!!
    ticketUserDataTab.setUserDisplayName( activeData.getTicketOwner() );
    return success;
  }

    /**
     * Provides the Plugin-View with certain ticket attributes.
     */
    private TicketProcessingAdapter ticketViewModel;

  /**
   * Reacts on which button was pressed.
   * @param evt the action event
   * @see java.awt.event.ActionListener#actionPerformed
   */
  @Override
  public void actionPerformed( ActionEvent evt )
  {
    String acc = evt.getActionCommand();
    // Commit saves with the Save event and closes only when the ticket moved out of reach.
    if( "BUTTON_COMMIT".equals( acc ) )
    {
      commit( true );
    }
    else if( "BUTTON_OK".equals( acc ) || "BUTTON_CANCEL".equals( acc ) )
    {
      // OK closes with a save, Cancel closes without one.
      handleDialogClose( "BUTTON_CANCEL".equals( acc ), true );
    }
    else if( "Auftragsliste".equals( acc ) )
    {
      if( handleDialogChange( true ) )
      {
        handleDialogClose( true, true );
      }
    }
    else
    {
      if( "undo".equals( acc ) )
      {
        reaktivieren();
      }
      else if( "Zoom".equals( acc ) )
      {
        // The field panel is hidden while the zoom toggle is selected.
        auftragsDaten.setVisible( !( ( JToggleButton )evt.getSource() ).isSelected() );
      }
      else if( "Suchen".equals( acc ) )
      {
        EditorSearchAction.ACTION.actionPerformed( new ActionEvent( historie.getTable(), ActionEvent.ACTION_PERFORMED, null ) );
      }
      else if( "ConvertTicketToArticle".equals( acc ) )
      {
        // An article is made only from saved data; with unsaved changes a message is shown
        // instead.
        if( isChanged() )
        {
          JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "ConvertTicketToArticleUnsaved" ) );
        }
        else
        {
          try
          {
            // Opens the article page for this ticket in a new browser window; a malformed URL is
            // only printed.
            getStartClass().getAppletContext().showDocument( new URL( getStartClass().getBaseUrl(), "knowledgebase/newarticlefromticket/" + activeData.getTicketId().intValue() ), "_blank" );
          }
          catch( MalformedURLException e )
          {
            e.printStackTrace();
          }
        }
      }
      else if( "START_EDITING".equals( acc ) )
      {
        // ein Editor hat den Focus erhalten, Textbausteine aktivieren
        if( textBsteinBtn != null && activeData.getTicketStateData().isTextChangeable() && !textBsteinBtn.isEnabled() )
        {
          auftragsTabTextbausteinEnabled = true;
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }
      }
      else if( "STOP_EDITING".equals( acc ) )
      {
        // Editing in Editorfenster hat aufgehoert;
        if( textBsteinBtn == null || auftragsPanel != tab.getSelectedComponent() )
        {
          // Without a button, or when the main tab is not selected, nothing changes.
          return;
        }

        // Wenn Button-Status veraendert wuerde...
        if( auftragsTabTextbausteinEnabled != textBsteinBtn.isEnabled() )
        {
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }

        // dann abarbeiten
        if( textBsteinBtn.isEnabled() )
        {
          auftragsTabTextbausteinEnabled = false;

          // Wenn keine Editoren mehr vorhanden, dann aus
          ReaStep rstep;
          // The button stays on if any other history step still has an editable editor; the step
          // that stopped editing is skipped.
          for( int n = 0; n < historie.getReaStepCount(); n++ )
          {
            rstep = historie.getReaStep( n );
            if( rstep != evt.getSource() )
            {
              HistorieEditor stepEditor = rstep.getEditor();
              if( stepEditor != null && stepEditor.isEditable() )
              {
                auftragsTabTextbausteinEnabled = true;
                break;
              }
            }
          }
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }
      }
      else if( "ReaStep_change".equals( acc ) )
      {
        // nothing to do here
      }
      else if( "ReaStep_save".equals( acc ) )
      {
        ReaStep step = ( ReaStep )evt.getSource();
        // Writes the edited text of the step that sent the event.
        saveStep( step, step.getEditor() );
      }
      // Get actual data of order and open new order with starterClass.
      else if( "neuFenster".equals( acc ) )
      {
        int aufid = activeData.getTicketId();
        // Opens the same ticket in a separate window with the current settings; openOrder asks
        // about unsaved history changes and closes this one.
        openOrder( aufid, " " + UtilityFunctions.getDisplayNameFor(
          userData.getField( TBLUSER_NAME ).getStringValue(),
          userData.getField( TBLUSER_NACH ).getStringValue(),
          userData.getField( TBLUSER_VOR ).getStringValue() ),
                   true, getCurrentSettings() );
      }
      // open Email-Dialog.
      else if( "EmailUser".equals( acc ) || "EmailSendAll".equals( acc ) )
      {
        // Mandatory fields are checked and saved before the mail dialog opens.
        if( checkMandatoryFields( true ) )
        {
          final Email email = new Email( getStartClass(), "105", this, activeData.getTicketId(), activeData.getTicketStateData().isNewStepsHtml() );
          final boolean messageForAll = "EmailSendAll".equals( acc );
          FinalOperation after = new FinalOperation()
          {
            @Override
            public void everythingDone()
            {
              setEmailValues( email, messageForAll, null, SendAction.TYPE.ANSWER );
            }
          };
          // Window keys must be unique: "105_<id>_" gets an "a" appended until it is free, so a
          // second mail for ticket 42 uses "105_42_a".
          String key = "105_" + activeData.getTicketId().intValue() + "_";
          while( getStartClass().getMainTabPanel().existsKey( key ) )
          {
            key += "a";
          }
          getStartClass().getMainTabPanel().openWindow( getWindowReferenz(),
                                                        key, "#" + activeData.getTicketId() + "  E-Mail", email, after );
        }
      }
      else if( "BUTTON_MOVE_FIRST".equals( acc ) )
      {
        handleMoves( true, true );
      }
      else if( "BUTTON_MOVE_PREVIOUS".equals( acc ) )
      {
        handleMoves( false, false );
      }
      else if( "BUTTON_MOVE_NEXT".equals( acc ) )
      {
        handleMoves( true, false );
      }
      else if( "BUTTON_MOVE_LAST".equals( acc ) )
      {
        handleMoves( false, true );
      }
      else if( "ItilAdd".equals( acc ) )
      {
        // When relations exist but the master id is unknown, the server is asked for it first.
        if( activeData.getNumberOfItilRelations() > 0 && activeData
          .getItilMasterTicketId() == -1 )
        {
          // Vorhanden, aber nicht gesetzt. Jetzt noch mal nachsehen.
          activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true ) );
        }
        ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem( getStartClass(), this, activeData
          .getItilMasterTicketId() );
        if( ilitp.okOption() )
        {
          int newValue = ilitp.selectionValue();
          if( activeData.getItilMasterTicketId() != newValue )
          {

            try
            {
              // Linking a ticket that had no master, or no accessible relations, changes the
              // button states, so the view state is reset as well.
              boolean significantChange = ( activeData.getItilMasterTicketId() == -1 || activeData
                .getNumberOfAccessibleItilRelations() == 0 );
              activeData.setItilMasterTicketId( newValue );
              activeData.setServerUpdateVersion( getStartClass().linkIncidentToProblem( newValue, activeData
                .getTicketId() ) );
              activeData.setNumberOfItilRelations( 1 );
              activeData.setNumberOfAccessibleItilRelations( 1 );
              if( significantChange )
              {
                resetState();
                controller.fireTicketSelectionChangedEvent( activeData );
              }
            }
            catch( Exception er )
            {
              HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
            }
          }
        }
      }
      else if( "ItilRemove".equals( acc ) )
      {
        try
        {
          // Removing or clearing relations returns the new server version, and the relation counts
          // drop to 0.
          activeData.setServerUpdateVersion( getStartClass().removeItilLinkToMaster( activeData.getTicketId() ) );
          activeData.setNumberOfItilRelations( 0 );
          activeData.setNumberOfAccessibleItilRelations( 0 );
          resetState();
          controller.fireTicketSelectionChangedEvent( activeData );
        }
        catch( Exception er )
        {
          HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
        }
      }
      else if( "ItilClear".equals( acc ) )
      {
        try
        {
          activeData.setServerUpdateVersion( getStartClass().clearAllLinksFromMaster( activeData.getTicketId() ) );
          activeData.setNumberOfItilRelations( 0 );
          activeData.setNumberOfAccessibleItilRelations( 0 );
          resetState();
          controller.fireTicketSelectionChangedEvent( activeData );
        }
        catch( Exception er )
        {
          HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
        }
      }
      else if( "ItilShowMaster".equals( acc ) )
      {
        showItilProblem();
      }
      else if( "ItilShow".equals( acc ) )
      {
        showItilAll();
      }
      else if( "ItilPublish".equals( acc ) )
      {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
          // Publishes the master ticket through the prepared statement "AddItilKnownProblems" with
          // the ticket id as its only parameter.
          pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "AddItilKnownProblems", 1, false );
          pst.setInt( 1, activeData.getTicketId() );
          pst.execute();
          activeData.setPublishedItilMasterTicket( true );
          itilPublish.setEnabled( false );
          itilRemovePublish.setEnabled( true );
        }
        catch( Exception e )
        {
          HelpDeskClient.stacktraceOut( e, "Auftragsbearbeitung", getStartClass() );
        }
        finally
        {
          try
          {
            pst.close();
          }
          catch( Throwable e )
          {
          }
        }
      }
      else if( "ItilRemovePublish".equals( acc ) )
      {
        getStartClass().removePublishedFlag( activeData.getTicketId() );
        activeData.setPublishedItilMasterTicket( false );
        itilPublish.setEnabled( true );
        itilRemovePublish.setEnabled( false );
      }
      else if( "ItilShowMorS".equals( acc ) )
      {
        // A master type shows all related tickets; other types open the master.
        if( activeData.getItilType().isMasterType() )
        {
          showItilAll();
        }
        else
        {
          showItilProblem();
        }
      }
      else if( "BUTTON_HELP".equals( acc ) )
      {
        help();
      }
      else if( "154".equals( acc ) )
      {
        // The workflow dialog opens only after the mandatory check passed.
        if( checkMandatoryFields( true ) )
        {
          new Anwenden( getStartClass(), this, activeData.getTicketId() );
        }
      }
      else if( "HistorieBenutzer".equals( acc ) )
      {
        // View requests of the given user.
        getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(),
                                                          HelpDeskClient.getCombinedTranslation( "AnfragenZu", HelpDeskClient.getTranslation( "Users" ), getCurrentUserDisplayName() ),
                                                          getStartClass().getResourceIdVisibilitySQL(), 0, userData.getCurrentKey() );
      }
      else if( "etwas".equals( acc ) )
      {
        // liefert alle Auftraege, bei denen das Freifeld mit dem im Text uebereinstimmt
        DbFieldValues kennung = getInternDataHandler().getField( TBLAUF_SPEZ );
        // Lists tickets whose identifier matches the text, with single quotes doubled for SQL; an
        // empty identifier lists tickets whose identifier is empty or missing.
        String etwasText = kennung.getStringValue().trim();
        if( etwasText.length() > 0 )
        {
          getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(),
                                                            HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                                                            getStartClass().getResourceIdVisibilitySQL(), 1,
                                                            "tblAuftraege.spezFeld Like '" + etwasText.replace( "'", "''" ) + "'" );
        }
        else
        {
          getStartClass().getMainTabPanel()
            .showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                             getStartClass()
                               .getResourceIdVisibilitySQL(), 1,
                             "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)" );
        }
      }
      // an dieser Stelle soll ein Splitauftrag erzeugt werden.
      else if( "SplitAuf".equals( acc ) )
      {
        neuerAuftragUser();
      }
      // Ein neuer Auftrag wird ueber JTAPI erzeugt.
      else if( "JTAPI".equals( acc ) )
      {
        Bearbeitung.handleJtapiNewTicketRequest( getStartClass(), this );
      }
      else if( "jtapi".equals( acc ) )
      {
        if( handleDialogChange( true ) )
        {
          Bearbeitung.handleJtapiShowTicketRequest( getStartClass(), this, null );
        }
      }
      else if( "Vorschau".equals( acc ) )
      {
        // Toggles the preview and fills it with the selected step when it becomes visible.
        boolean newState = !previewEditor.isVisible();
        configPreviewPanel( newState );
        if( newState )
        {
          setPreviewText();
        }
      }
      else if( "AktFilter".equals( acc ) )
      {
        filterAktiv = !filterAktiv;
        aktionsFilter.setIcon( filterAktiv ? checked : null );
        getStartClass().setUserOption( "AktFilter", filterAktiv ? "t" : "f" );
        showHistory();
      }
      else
      {
        // Unknown commands are only written to the debug output.
        HelpDeskClient.debugOut( this, "Unknown command: " + acc, true );
      }
    }
  }

  /**
   * If some slaves belonging to this master are known, add the steps.
   */
  public void addSlaveInquirySteps( ArrayList<StepWrapper> inquirySteps )
  {
    // Takes the steps from the end of the list, so the list is empty afterwards.
    while( inquirySteps.size() > 0 )
    {
      StepWrapper step = inquirySteps.remove( inquirySteps.size() - 1 );
      // A step whose rea id is already known is not inserted twice.
      if( HistoryDataFetcher.findStep( step.getStep().getReaId(), activeData ) == null )
      {
        // Step nicht doppelt einfuegen.
        int lastPos = activeData.getStepCount() - 1;
        if( lastPos < 0 )
        {
          activeData.addStep( step );
        }
        // The step goes before the first step with a smaller rea id, which keeps the list in
        // descending id order. Example: ids 50, 30, 10 and a new 20 give 50, 30, 20, 10; a new 5
        // is appended.
        for( int n = 0; n <= lastPos; n++ )
        {
          ReaStep historyStep = activeData.getStepAt( n ).getStep();
          if( historyStep.getReaId() < step.getStep().getReaId() )
          {
            activeData.addStep( n, step );
            break;
          }
          if( n == lastPos )
          {
            activeData.addStep( step );
          }
        }
      }
    }
    // The history is rebuilt once, after all steps were merged.
    showHistory();
  }

  public void filterReas( boolean mastersOnly )
  {
    // true hides the steps marked with filter bit 1.
    subOrdersFilter = mastersOnly;
    showHistory();
  }

  private void showHistory()
  {
    // Rebuilds the history from activeData in stored order and leaves out the filtered steps.
    historie.clear();
    for( int i = 0; i < activeData.getStepCount(); i++ )
    {
      ReaStep step = activeData.getStepAt( i ).getStep();
      if( canShow( step ) )
      {
        historie.addReaStep( step );
      }
    }
  }

  private boolean canShow( ReaStep theStep )
  {
    // filter flag bit 2: shown by the action filter, bit 1: hidden by the sub order filter
    if( subOrdersFilter || filterAktiv )
    {
      if( filterAktiv && ( theStep.getFilterFlag() & 2 ) == 0 )
      {
        return false;
      }
      if( subOrdersFilter && ( theStep.getFilterFlag() & 1 ) != 0 )
      {
        return false;
      }
    }
    return true;
  }

  private Properties getCurrentSettings()
  {
    // Captures zoom, the selected tab, expanded step ids, the edit tab's settings and the values
    // of changed fields; restoreSettings reads these keys back.
    Properties props = new Properties();
    props.setProperty( "Zoom", String.valueOf( zoomBtn.isSelected() ) );
    props.setProperty( "TAB_INDEX", String.valueOf( tab.getSelectedIndex() ) );

    // Expandierte Step IDs.
    ReaStep rstep;
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      rstep = historie.getReaStep( n );
      if( rstep.isExpand() )
      {
        props.setProperty( String.valueOf( rstep.getReaId() ), "true" );
      }
    }
    bearbeitenTab.setPropertiesForRestore( props );

    // Felder, die geaendert wurden.
    DbFieldValues[] fields = auftragsDaten.getFields();
    DbFieldValues field;
    Object val;
    String name;
    // Only changed fields with a value are stored: text fields as text, lookup fields as their
    // key, and the deadline in milliseconds.
    for( DbFieldValues field1 : fields )
    {
      field = field1;
      if( field.isValueChanged() )
      {
        val = field.getValue();
        if( val != null )
        {
          name = field.getTableName() + '.' + field.getColumnName();

          switch( name )
          {
            case "tblBuendel.BunFeld1":
            case "tblBuendel.BunFeld2":
            case "tblBuendel.BunFeld3":
            case "tblBuendel.BunFeld4":
            case "tblAuftraege.spezFeld":
            case "tblAuftraege.DerBetreff":

            case "tblBuendel.SollZeit":
            case "tblAuftraege.UsrID":
              props.setProperty( name, val.toString() );
              break;

            case "tblAuftraege.BetID":
            case "tblAuftraege.KlaID":
            case "tblAuftraege.ItiID":
            case "tblAuftraege.PriID":
            case "tblAuftraege.ResID":
              DataObject dao = ( DataObject )val;
              props.setProperty( name, dao != null ? String.valueOf( dao.getKeyValue() ) : "" );
              break;

            case "tblAuftraege.DeadlineZeit":
              Date date = ( Date )val;
              props.setProperty( name, date != null ? String.valueOf( ( date ).getTime() ) : "" );
              break;
          }
        }
      }
    }

    return props;
  }

  /**
   * Stores the properties for a later restore.
   *
   * @param props the settings to restore
   */
  private void setPropertiesForRestore( Properties props )
  {
    // finishSteps applies these once, after the next load of a fully editable ticket.
    this.restoreProperties = props;
  }

  /**
   * Resets this dialog to the last saved state.
   */
  @Override
  public void resetToSaved()
  {
    // Fields, tab and plugin view model return to the state captured by the last load or save.
    restoreSettings( initialSettings );
    getInternDataHandler().reset();
    tab.setSelectedIndex( 0 );
    ticketViewModel.reset( null );
  }

  @Override
  public boolean isChanged()
  {
    // History edits and pending steps count as changes only on a fully editable ticket.
    return getInternDataHandler().isChanged()
      || ( activeData.getTicketStateData().isFullEditable() && ( historie.isChanged() || bearbeitenTab
      .newStepProduced( false ) != -1 ) );
  }

  private void restoreSettings( Properties props )
  {
    // Zoom Button.
    if( "true".equals( props.getProperty( "Zoom" ) ) )
    {
      // A click toggles zoom, so it assumes zoom is off when the settings are restored.
      zoomBtn.doClick();
    }

    // Selektiertes Tab.
    int index = Integer.parseInt( props.getProperty( "TAB_INDEX" ) );
    if( index > 0 )
    {
      tab.setSelectedIndex( index );
    }

    String val;
    // Felder.
    for( Object key : props.keySet() )
    {
      val = props.getProperty( key.toString() );

      // Each key is mapped back to its field the way getCurrentSettings stored it: text as is,
      // keys and target time as Integer, owner through the cache, deadline from milliseconds.
      switch( key.toString() )
      {
        case "tblBuendel.BunFeld1":
        case "tblBuendel.BunFeld2":
        case "tblBuendel.BunFeld3":
        case "tblBuendel.BunFeld4":
        case "tblAuftraege.spezFeld":
        case "tblAuftraege.DerBetreff":
          String[] name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          getField( name ).setCurrentValue( val );
          break;

        case "tblBuendel.SollZeit":
        case "tblAuftraege.BetID":
        case "tblAuftraege.KlaID":
        case "tblAuftraege.ItiID":
        case "tblAuftraege.PriID":
        case "tblAuftraege.ResID":
          Integer value = null;
          if( val != null && val.length() > 0 )
          {
            // An empty value clears the field; each restored lookup field is marked as changed so
            // the next save writes it.
            value = new Integer( val );
          }
          name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          DbFieldValues field = getField( name );
          field.setValue( value );
          field.setDataChanged( true );
          break;

        case "tblAuftraege.UsrID":
          // The owner is looked up in the cache by id and shown under its display name.
          UserModel user = cache.getUser( new Integer( val ) );
          name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          DbFieldPanelAdapter userSelection = ( DbFieldPanelAdapter )( Object )getField( name );
          userSelection.setInitialValue( user.getUsrId() );
          String displayName = UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() );
          userSelection.updateTextForObject( displayName );
          userSelection.setDataChanged( true );
          break;

        case "tblAuftraege.DeadlineZeit":
          Date date = null;
          if( val != null && val.length() > 0 )
          {
            long time = Long.parseLong( val );
            date = new Date( time );
          }
          name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          getField( name ).setCurrentValue( date );
          break;
      }
    }

    // Bearbeiten-Tab
    bearbeitenTab.restoreSettings( props );

    // Expandierte Reas
    int counter = 0;
    ReaStep rstep;
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      rstep = historie.getReaStep( n );
      if( "true".equals( props.getProperty( String.valueOf( rstep.getReaId() ) ) ) )
      {
        rstep.setExpand( true );
        counter++;
      }
    }
    // The table is laid out again only when at least one step was expanded.
    if( counter > 0 )
    {
      historie.getTable().revalidate();
    }
  }

    /**
     * Forwards plugin data changes to the listeners that initDialog registers; removeNotify clears
     * it.
     */
    private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

  // *********************************
  // code which controls the detail panes

  /**
   * Ermittle den Workflow-Schritt der beim Anlegen eines Eintrages benutzt werden kann.
   * 
   * @return Workflow-Schritt mit Text
   */
  protected ReaStep getTextStep()
  {
    // Returns the first expandable step with text in display order, or the first row when there is
    // none.
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      ReaStep rstep = historie.getReaStep( n );
      String txt = rstep.getWas();

      if( rstep.isExpandable() && ( txt != null ) && ( txt.length() > 0 ) )
      {
        return rstep;
      }
    }

    return historie.getReaStep( 0 );
  }

  /**
   * Teilt den Auftrag nach Rückfrage auf, indem ein neuer Auftrag mit den Daten dieses Auftrags angelegt wird.
   */
  private void neuerAuftragUser()
  {
    // Splitting creates a new ticket that copies owner, resource, subject, the text step's text,
    // identifier, category path, priority, classification, ITIL type, deadline and the four free
    // fields.
    if( JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgAufTeilen", "" + activeData.getTicketId() ), HelpDeskClient.getTranslation( "AuftragSplit" ), JOptionPane.YES_NO_OPTION ) )
    {
      ReaStep auftragStep = getTextStep();
      // The new ticket takes the category as its path text (column Betreff), not its id.
      CategoryModel category = cache.getCategory( getInternDataHandler().getField( TBLAUF_KATEG ).getIntValue() );
      String categoryPath = category != null ? category.getFullPath() : null;

      TicketProcessingModelImpl ticket = TicketBuilder.getTicketFromData( getStartClass(), activeData.getOwnerID(), activeData.getCurrentResourceId(),
                                                                              getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue(), auftragStep.getWas(), auftragStep.isHtml(),
                                                                              getInternDataHandler().getField( TBLAUF_SPEZ ).getStringValue(), categoryPath,
                                                                              activeData.getCurrentPriority(), getInternDataHandler().getResultSetInt( "KlaID", 0 ),
                                                                              getInternDataHandler().getResultSetInt( "ItiID", 0 ) );

      TicketDataModel ticketData = ticket.getData();
      // The deadline comes from the loaded result set, so an unsaved deadline change is not
      // copied.
      ticketData.setDeadline( (Date)getInternDataHandler().getResultSetObject( TBLAUF_DEADL[ 1 ], null ) );

      ticketData.setCustomizationField1( getInternDataHandler().getField( TBLBUN_BUN1 ).getStringValue() );
      ticketData.setCustomizationField2( getInternDataHandler().getField( TBLBUN_BUN2 ).getStringValue() );
      ticketData.setCustomizationField3( getInternDataHandler().getField( TBLBUN_BUN3 ).getStringValue() );
      ticketData.setCustomizationField4( getInternDataHandler().getField( TBLBUN_BUN4 ).getStringValue() );

      // Marks the new ticket as a duplicate; the call below passes this ticket's id and the source
      // step's id.
      ticket.setDuplicate( true );

      try
      {
        getStartClass().getMainTabPanel().neuerAuftrag( getName(), ticket, activeData.getTicketId().intValue(), auftragStep.getReaId() );
      }
      catch( Throwable sqlex )
      {
        JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( sqlex ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
        HelpDeskClient.stacktraceOut( sqlex, "Auftragsbearbeitung", getStartClass() );
      }
    }
  }

  /**
   * Öffnet den Auftrag in einem neuen Dialog. Nach dem vollständigen Öffnen wird der Auftrag geladen und
   * wenn notwendig werden die Properties hinterher gesetzt
   * 
   * @param value der Eintrag wird geladen
   * @param appendMessage Text welcher an den Fenstertitel angefügt wird
   * @param saveQuestion es wird eine Abfrage bzgl Speichern angezeigt
   * @param props Properties welche an den Dialog gegeben werden sollen wenn er vollständig geöffnet ist
   */
  private void openOrder( int value, String appendMessage, boolean saveQuestion, final Properties props )
  {
    // A new standalone dialog, bound to the ticket's references when they exist.
    TicketReferences tickRef = getStartClass().getMainTabPanel().getTicketReferences( value );
    final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung( null, getStartClass(), "101" );
    if( tickRef != null )
    {
      tickRef.setTicketDlg( auftragsPanel );
    }

    // With saveQuestion, only history edits are offered for saving before this dialog closes.
    if( saveQuestion )
    {
      if( historie.isChanged() )
      {
        if( JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
          historie.saveAll();
      }
      handleDialogClose( true, true );
    }

    final String orderKey = "101_" + value;

    auftragsPanel.setListDlg( listDlg );

    // Runs once the window is open: the ticket is loaded as master, the dialog is activated and
    // the settings are handed over for restoring.
    FinalOperation after = new FinalOperation(){
      public void everythingDone()
      {
        auftragsPanel.loadTicket( value, true );
        auftragsPanel.dialogActionImpl( 0 );
        if( props != null )
        {
          auftragsPanel.setPropertiesForRestore( props );
        }
      }
    };

    getStartClass().getMainTabPanel().openWindow( getWindowReferenz(), orderKey, "#" + value + appendMessage, auftragsPanel, after );
  }

  /**
   * Öffne Master-Ticket der ITIL-Verlinkung.
   */
  private void showItilProblem()
  {
    // The master id is fetched from the server when it is not known yet.
    if( activeData.getItilMasterTicketId() == -1 )
    {
      activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true ) );
    }

    // An already open master dialog is brought to the front; otherwise a new one is opened.
    if( !getStartClass().getMainTabPanel().tryToShowOrderDialog( activeData.getItilMasterTicketId() ) )
    {
      openOrder( activeData.getItilMasterTicketId(), "", false, null );
    }

  }

  /**
   * Öffne ITIL-Verlinkung.
   */
  private void showItilAll()
  {
    // The relation list is shown for this ticket when it is a master type, else for the known
    // master, else for the master the server reports.
    int master = activeData.getItilType().isMasterType() ? activeData.getTicketId().intValue() : activeData.getItilMasterTicketId() != -1 ? activeData.getItilMasterTicketId()
        : getStartClass().checkMasterAccess( activeData.getTicketId().intValue(), true );
    if( parent != null )
      parent.showItilOrders( master );
    else
      getStartClass().getMainTabPanel().showItilOrders( master );
  }

  /**
   * setzt alle notwendigen Werte im Email Dialog
   * 
   * @param email Referenz des Emailframes
   * @param all und zwar mit allen?
   * @param referencedStep ReaStep, dessen Email als Relation verwendet wird
   * @param type TYPE action for referenced step
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setEmailValues( Email email, boolean all, ReaStep referencedStep, SendAction.TYPE type )
  {
    ArrayList<String> an = null;
    ArrayList<String> cc = null;
    ArrayList<String> bcc = null;

    Vector<ReaStep> reas = new Vector<ReaStep>();

    // Recipients start with the owner's address and the link addresses of the bundle slaves.
    String userEM = userData.getField( TBLUSER_EMAIL ).getStringValue().trim();
    String betreff = getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue();

    an = EmailAddressHandler.getAddresses( an, userEM );

    if( bundleSlaves.isVisible() )
    {
      for( int i = 0; i < bundleSlaves.getTicketLinkCount(); i++ )
      {
        an = EmailAddressHandler.getAddresses( an, bundleSlaves.getLinkAddress( i ) );
      }
    }

    // *** Beachte notizen keine TEXT-Felder haben
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      ReaStep rstep = historie.getReaStep( n );
      // Steps with action -14 add no addresses and no preview text.
      if( rstep.getAktion().getActionId() == -14 )
        continue;

      // Senders and recipients of each step go to "to", and its copy addresses go to cc and bcc.
      an = EmailAddressHandler.getAddresses( an, rstep.getEmailAbsender() );
      bcc = EmailAddressHandler.getAddresses( bcc, rstep.getEmailBCC() );
      an = EmailAddressHandler.getAddresses( an, rstep.getEmailAn() );
      cc = EmailAddressHandler.getAddresses( cc, rstep.getEmailCC() );

      // *** just save emails with TEXT
      if( isTextStep( rstep.getAktion().getActionId(), rstep.getWas() ) )
      {
        // *** the inquiry step with a recipient is shown with the ticket subject as description
        if( rstep.getReaId() == activeData.getInquiryId() && rstep.getEmailAn() != null && rstep.getEmailAn().length() > 5 )
        {
          rstep = rstep.clone();
          rstep.setDescription( betreff );
        }
        reas.add( rstep );
      }
    }

    // *** Lösche den Eigentümer aus der kopie
    if( bcc != null && userEM != null && userEM.length() > 9 )
    {
      int index = bcc.indexOf( userEM );
      if( index > -1 )
        bcc.remove( index );
    }

    if( an == null )
    {
      an = new ArrayList<String>();
    }

    // Duplicates are removed pairwise: bcc against to, bcc against cc, then to against cc.
    EmailAddressHandler.removeDoubles( bcc, an );
    EmailAddressHandler.removeDoubles( bcc, cc );
    EmailAddressHandler.removeDoubles( an, cc );

    final ArrayList<String> origAn = new ArrayList<String>();
    origAn.addAll( an );

    // Without a referenced step the mail starts as a new answer; with one, the step's own mail
    // provides the context.
    email.getPreview().setPreview( reas, referencedStep );
    if( referencedStep == null )
    {
      email.setBetreff( betreff, getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(), (String)getInternDataHandler().getResultSetObject( "EmailEingang", "" ) );
      email.setAddresses( userEM, an, cc, bcc, all );
    }
    else
    {
      email.setReferencedStep( referencedStep, betreff, getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(), type );
    }
    email.setList( listDlg );

    ClientComponentFactory factory = getStartClass().createLazyComponentFactory( new InjectableInstance[0] );
    List<OpenEmailDialogListener> listeners = factory.createInstances( OpenEmailDialogListenerExtension.class, OpenEmailDialogListener.class );
    ArrayList<String> additionalAn = new ArrayList<String>();
    ArrayList<String> additionalCC = new ArrayList<String>();
    ArrayList<String> additionalBCC = new ArrayList<String>();

    // Plugins can add addresses; they get the plain field values, not those changed by the value
    // providers.
    for( OpenEmailDialogListener l : listeners )
    {
      l.openingEmailDialog( additionalAn, additionalCC, additionalBCC, getAllFieldValues( false ) );
    }

    // Remove doubles against the original TO addresses
    EmailAddressHandler.removeDoubles( origAn, additionalAn );
    EmailAddressHandler.removeDoubles( origAn, additionalCC );
    EmailAddressHandler.removeDoubles( origAn, additionalBCC );

    // Remove doubles against the additional BCC addresses
    EmailAddressHandler.removeDoubles( additionalBCC, additionalAn );
    EmailAddressHandler.removeDoubles( additionalBCC, additionalCC );

    // Remove doubles between the additional TO and CC addresses
    EmailAddressHandler.removeDoubles( additionalAn, additionalCC );

    // Leave out duplcations
    additionalAn = new ArrayList<String>( new HashSet( additionalAn ) );
    additionalCC = new ArrayList<String>( new HashSet( additionalCC ) );
    additionalBCC = new ArrayList<String>( new HashSet( additionalBCC ) );

    if( additionalAn.size() > 0 )
    {
      email.addAdditionalAddressesToAn( additionalAn );
    }
    if( additionalCC.size() > 0 )
    {
      email.addAdditionalAddressesToCC( additionalCC );
    }
    if( additionalBCC.size() > 0 )
    {
      email.addAdditionalAddressesToBCC( additionalBCC );
    }

  }

  /**
   * prüft ob diese Zeile ein Text-Eintrag ist.<br>
   * Hinweis: Texte mit weniger als 5 Zeichen gelten nicht als Text-Eintrag
   * 
   * @param id Auftragsaktion Identifier
   * @param str ein Eintrag
   * @return Ist dies ein echter Text?
   */
  public static boolean isTextStep( int id, String str )
  {
    // Texts shorter than 5 characters never count, so "ok" fails; action ids in KEIN_TEXT are
    // excluded as well.
    if( str == null || str.length() < 5 )
      return false;
    else
      return UtilFunctions.isOnPosition( id, KEIN_TEXT ) == -1;
  }

  //
  // ************************************

  public void setWindowReferenz( final SubWindow subw )
  {
    // Frame-wide key actions are registered on the new window's root pane.
    super.setWindowReferenz( subw );
    RegisterKeyActions.registerFrameActions( subw.getRootPane().getActionMap(), subw.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ), this );
  }

  public void dialogActionImpl( int typ )
  {
    // Type 0 means the dialog was shown: the preview follows the stored option, pending messages
    // appear and the buttons are set. Any other type hides the search dialog.
    if( typ == 0 )
    {
      configPreviewPanel( "true".equals( getStartClass().getUserOption( "BeSplitVis" ) ) );
      checkMessages();

      getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
    }
    else
    {
      EditorSearchAction.ACTION.hideSearchDialog();
    }
  }

  protected static void addToKey( Properties list, String keyvalue )
  {
    // Keeps a comma-separated list of ticket ids under "DIALOG101". Example: "12,34" plus "34"
    // stays "12,34", plus "3" becomes "12,34,3", since only whole entries count.
    String valueString = list.getProperty( "DIALOG101" );
    if( ( valueString == null ) || ( valueString.length() == 0 ) )
    {
      list.put( "DIALOG101", keyvalue );
    }
    else
    {
      if( !( valueString.equals( keyvalue ) || valueString.startsWith( keyvalue + "," ) || valueString.endsWith( "," + keyvalue ) || ( valueString.indexOf( ',' + keyvalue + ',' ) > -1 ) ) )
      {
        list.put( "DIALOG101", valueString + "," + keyvalue );
      }
    }
  }

  protected int getVersion()
  {
    // -1 while no usable ticket is loaded.
    return activeData != null && activeData.isUseable() ? activeData.getServerUpdateVersion() : -1;
  }

  public void getLabelOwnership()
  {
    navigationAndMainButtonPanel.setCurrentLabelOwner( this );
  }

  /**
   * bringe in die Liste mit ein das sich ein Benutzer acuh für dieses Ticket interessiert, wenn es
   * ein Master-Ticket ist.
   * 
   * @param list second list
   */
  public void timeProcessPut( Properties list )
  {
    // Only master tickets are registered for the poll.
    if( activeData != null && activeData.isUseable() && activeData.getTicketStateData().isMasterTicket() )
    {
      addToKey( list, activeData.getTicketId().toString() );
    }
  }

  /**
   * Antwort aus der zeitlichen Verfolgung
   * 
   * @param answers Antwortliste
   */
  public void timeProcessGet( Properties answers )
  {
    // Processes the poll answer for this ticket: occupancy label, ownership, ignorable changes and
    // external updates.
    if( activeData != null && activeData.isUseable() )
    {
      if( activeData.getTicketStateData().isMasterTicket() )
      {
        String information = answers.getProperty( activeData.getTicketId().toString() );
        if( information == null )
        {
          HelpDeskClient.debugOut( this, "ERROR no Server-Information: " + activeData.getTicketId(), true );
        }
        else
        {
          TicketAccessInfo tai = new TicketAccessInfo( information );
          String labText = navigationAndMainButtonPanel.getInfoLabel().getText();
          // When more than one user has the open ticket and it is not finished, the label names
          // the other users; live support tickets keep their own text.
          if( tai.getOccupantCount() > 1 && activeData.getCurrentStatus() < 300 )
          {
            String str = HelpDeskClient.getCombinedTranslation( "TicketOpenLab", tai.getDisplayString() );

            if( !str.equals( labText ) && !activeData.getTicketStateData().isLiveSupport() )
            {
              navigationAndMainButtonPanel.setInfoText( str, this );
            }
          }
          else if( labText.length() > 0 && !activeData.getTicketStateData().isLiveSupport() )
          {
            getLabelOwnership();
            navigationAndMainButtonPanel.setInfoText( "" );
          }
          // nothing changed: no further processing necessary
          if( tai.gotWriteAccess() == activeData.getTicketStateData().isTicketOwned() && ( activeData.getServerUpdateVersion() == tai.getTicketVersion()
              || activeData.getServerUpdateVersion() == -2
              || ( tai.getTicketVersion() == 0 && activeData.getServerUpdateVersion() > tai.getTicketVersion() && activeData.getTicketStateData().isTicketOwned() ) )

          )
          {
            return;
          }

          // did the internal change result in a change of the current version?
          if( tai.getLastChangedById() == getStartClass().getSessionOwner().getUsrId() && activeData.isServerNotified() )
          {
            activeData.setInternalUpdate( true );
          }

          // ticket is open by other users without write access for this user
          if( !tai.gotWriteAccess() && activeData.getServerUpdateVersion() == -1 && activeData.getTicketStateData().isEditableStatus() )
          {
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "TicketOpen", tai.getOtherOccupants() ), "Information" );
          }

          // write access was granted but the ticket is not yet marked as owned
          else if( tai.gotWriteAccess() && !activeData.getTicketStateData().isTicketOwned() )
          {
            activeData.getTicketStateData().setTicketOwned( true );

            if( activeData.allDataAvailable() )
            {
              if( !activeData.getTicketStateData().isTextChangeable() )
              {
                activeData.getTicketStateData().setTextChangeable( getStartClass().isTextEditable( activeData.getCurrentStatus(), activeData.getCurrentResourceId() ) );
              }
              resetState();
              navigationAndMainButtonPanel.showDefaultInfo();
              controller.fireTicketSelectionChangedEvent( activeData );
            }
          }

          if( activeData.allDataAvailable() )
          {
            // mark the version change as ignorable if the server reports it for this ticket and version
            String internal = answers.getProperty( "IGNOREABLE_VERSION_CHANGE" );
            if( internal != null )
            {
              int[] identifiers = UtilFunctions.konvertKommaSeperatedStringToIntArray( internal );
              if( identifiers.length == 3 && identifiers[ 0 ] == activeData.getTicketId().intValue() && identifiers[ 1 ] == activeData.getServerUpdateVersion()
                  && identifiers[ 2 ] == tai.getTicketVersion() )
              {
                activeData.getTicketStateData().setIgnorableChange( true );
              }
            }

            // A newer server version is loaded only when a reload is flagged and the data is
            // usable.
            if( activeData.getServerUpdateVersion() > -1 && tai.getTicketVersion() > activeData.getServerUpdateVersion() )
            { // external modifications?
              if( activeData.reloadNecessary() && activeData.isUseable() )
              {
                loader.updateTicketFromExternal( activeData );
              }
            }
          }
          // The server version is adopted after every check above.
          activeData.setServerUpdateVersion( tai.getTicketVersion() );
        }

        if( parent != null )
        {
          // An embedded dialog updates its navigation buttons on every poll.
          validatePosition();
        }
      }
    }
  }

  /**
   * Wird aufgerufen, wenn externe Änderungen am Ticket geladen wurden.
   */
  public void externalUpdateDone()
  {
    // New steps are added first; open mail dialogs of this ticket then update their step lists.
    updateTicketHistory();
    // aktualisiere die offenen Email-Dialoge dieses Tickets
    TicketDialogHandler tdh = getStartClass().getMainTabPanel().getTicketReferenceHandler();
    ArrayList<DialogBase> mailDlgs = tdh.getEmailDialog( activeData.getTicketId() );
    if( mailDlgs != null )
    {
      for( int i = 0; i < mailDlgs.size(); i++ )
      {
        if( mailDlgs.get( i ) instanceof Email )
        {
          ( (Email)mailDlgs.get( i ) ).updateReaSteps( activeData );
        }
      }
    }

    // Unsaved local changes keep the mask as it is unless the user has no write access.
    if( !activeData.getTicketStateData().hasWriteAccess() || !isChanged() )
    {
      configurationLoaded( activeData );
    }

    // *** Meldungen
    String     title   = HelpDeskClient.getTranslation( "msgNotAktTit" ) + activeData.getTicketId();
    // Bit 1 means new steps, bit 2 user data, bit 4 ticket data; only the first set bit is
    // reported, so 6 gives the user data message.
    int        changes = activeData.flushExternalUpdateFlags();
    if( ( changes & 1 ) != 0 )
    {
      // The newest step, at index 0, names the action in the message.
      StepWrapper lastStep = activeData.getStepAt( 0 );
      ActionModel act = lastStep.getStep().getAktion();
      activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                                                                             HelpDeskClient.getTranslation( "msgNotAktAktion" ) + act.getName() )
                    , title );

    }
    else if( ( changes & 2 ) != 0 )
    {
      try
      {
        userData.postChange( userData.getSuccess() );
      }
      catch( Exception ex )
      {
        HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
      }
      activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt", HelpDeskClient.getTranslation( "msgNotAktBenutzer" ) ), title );
    }
    else if( ( changes & 4 ) != 0 )
    {
      try
      {
        getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
      }
      catch( Exception ex )
      {
        HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
      }
      activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt", HelpDeskClient.getTranslation( "msgNotAktAuftrag" ) ), title );
    }
    else
    {
      logger.log( Level.INFO, "unnecessary  reload " + activeData.getTicketId() );
    }

    checkMessages();
    // The ignorable flag only covers this one update.
    activeData.getTicketStateData().setIgnorableChange( false );
  }

  /**
   * daten geladen und instanziert und bereit für das anzeigen
   * 
   * @param loaded die geladenen Werte
   */
  public void configurationLoaded( TicketValues loaded )
  {
    // Only the ticket data currently shown is applied; results for a ticket that was switched away
    // from are ignored.
    if( loaded.isUseable() && activeData == loaded )
    {
      try
      {
        getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
        userData.postChange( userData.getSuccess() );
        // Shows the process and task values of the loaded data.
        showProcessAndTask( activeData );

        resetUserInfos();
        controller.fireTicketSelectionChangedEvent( activeData );

        // Plugin listeners get the change last, after the label and the selection event.
        dataChangeListenerContext.notifyDataChange();
      }
      catch( Exception ex )
      {
        HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
      }
      if( textBsteinBtn != null )
      {
        // After loading, the text module button is enabled only on the edit tab.
        textBsteinBtn.setEnabled( bearbeitenTab == tab.getSelectedComponent() );
      }
    }
  }

  public void setChangeVersion( int newVersion )
  {
    activeData.setServerUpdateVersion( newVersion );
  }

  /**
   * Wechselt zu einem anderen Ticket der Liste, nachdem Änderungen am aktuellen Ticket abgefragt wurden
   * 
   * @param up nach oben verschieben
   * @param extrem bis zum Anfang bzw. Ende der Liste
   */
  private void handleMoves( boolean up, boolean extrem )
  {
    // A cancelled save question keeps the current ticket.
    if( !handleDialogChange( true ) )
      return;

    getStartClass().getMainTabPanel().removeFromOpenTickets( activeData.getTicketId(), this );
    FinalOperation after = new FinalOperation(){
      /**
       * {@inheritDoc}
       */
      public void everythingDone()
      {
        finishMove();
      }
    };
    // The list moves its selection and calls finishMove when done.
    listDlg.move( activeData.getTicketId().intValue(), up, extrem, after );
  }

  public void finishMove()
  {
    // The old ticket is closed and its history expand type stored before the newly selected one
    // loads.
    activeData.close();
    checkHistorieExpandType();
    loadTicket( listDlg.getCurrentSelection(), true );
    validatePosition();
  }

  @EdtRequired
  @Override
  public void initDialog() {
    // Staff users (type 8) or users with action 5 may create tickets for others.
    newTicketsForOthers = getStartClass().isUserOfTyp(8) ||
        getStartClass().checkAktionAccess(5);
    itilProb = HelpDeskClient.getCombinedTranslation("ItilShowMaster",
                                                     getStartClass().getInstanceProperty("xSetx30"));
    itilRelation = HelpDeskClient.getCombinedTranslation("ItilShow",
                                                         getStartClass().getInstanceProperty("xSetx30") + " - " + getStartClass().getInstanceProperty(
                                                             "xSetx31"));
    dateFormatter = HelpDeskClient.getFormatInstance(10);
    // The action filter state is restored from the user option.
    filterAktiv = "t".equals(getStartClass().getUserOption("AktFilter"));

    // The toolbar panel must exist before the getToolbarPanel calls below; the letters passed to
    // addComponent are slot keys.
    toolPanel = new ContextToolbarPanel(true);

    if (parent != null) {
      // Button um zurück zur Listendarstellung zu wechseln. Nur relevant falls davor Bearbeitung
      getToolbarPanel().addComponent(
          HelpDeskClient.getToolBarImageButton("BackToDialog_24.gif", "Auftragsliste", 10, this),
          'a');
    }

    // The reactivation button needs action -2.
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

    // Plugin toolbar failures are logged and do not stop the dialog.
    try {
      // create toolbar extensions
      factory.createToolbarItems(TicketProcessingToolbarExtension.class, getToolbarPanel());
    } catch (Throwable er) {
      HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
    }

    try {
      List<PluginDataChangeListener> updaters = factory.createInstances(TicketProcessingGUIDataUpdateExtension.class, PluginDataChangeListener.class);

      for (final PluginDataChangeListener updater : updaters) {
        // Wraps each plugin updater: the view model is reset from activeData, the plugin runs,
        // then the toolbar and the field editability follow the model.
        dataChangeListenerContext.addSubListener(new PluginDataChangeListener() {

          @Override
          public void notifyDataChange() {
            // reset the view model to the active data before the update
            ticketViewModel.reset(activeData);
            // setup listener data
            updater.notifyDataChange();
            // update toolbar with the changed data
            controller.updateToolbar(new TicketViewModel[] {ticketViewModel});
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
        // Each target drops the plugin's direct listener and is bound to the shared context, so
        // notifications go through the wrapper.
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

    // A standalone dialog gets its own toolbar with the logo, the main menu button with F1 help
    // and the configured buttons, above the context toolbar.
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
      InputMap paneInputMap = mainButton.getInputMap(JComponent.WHEN_FOCUSED);
      paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "knubbelhilfe");
      tb.add(mainButton);
      tb.addSeparator(new Dimension(25, 1));

      MajorTabPanelConstructor.configToolBar(getStartClass().getMainTabPanel().getButtonConfig(), tb, mtl, mtl);

      // Toolbar buttons get 2-pixel margins.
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
    // Key bindings apply anywhere in the window: F10 zoom, menu key + R mail to the user, menu key
    // + Shift + R mail to all, menu key + Enter the OK button.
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
    // The user data listener is removed again in removeNotify.
    UserUpdateHandler.getInstance(getStartClass()).addUserDataChangeListener( this );
    // Runs last, since it uses the toolbar panel and the navigation panel.
    finishDialogCreation();
  }

  @Override
  public void removeNotify() {
    // With a window, the listeners, controller, edit tab and factory are released; methods that
    // use them must not run afterwards.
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
    // The user data listener is always removed.
    UserUpdateHandler.getInstance(getStartClass()).removeUserDataChangeListener(this);
  }

  /**
   * Befüllt das Popup mit den Menüs für Toolbar und Dialogmodifikation sowie den Menüpunkten
   * für Vorschau und Aktionsfilter.
   */
  @Override
  public void configToolPopup( MenuButtonPopup mbp ) {
    // The popup is rebuilt each time it opens.
    mbp.removeAll();
    JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar"));
    getToolbarPanel().initPopup(toolbarMenu);
    toolbarMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                                                                            UtilFunctions.DIALOG_CENTER_BORDER));
    mbp.add(toolbarMenu);
    JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
    // Field modification is possible only on the main tab.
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

    // Created once and reused, so actionPerformed can update its icon.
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

    private ActionListener stammdatenAction = new AbstractAction() {
        @Override public void actionPerformed(ActionEvent e) {
            // Opens the user manager for the ticket's owner; the user data's value is read as a
            // number.
            UserModel user = cache.getUser(((Number) userData.getValue()).intValue());
            getStartClass().showOptionDialog("OPTIONS_USERMANAGER_LITE", SizesAndPositionFunctions.getFrame(Auftragsbearbeitung.this), new String[] { "201.5" }, user);
        }
    };

    /**
     * Set separately from the per-field NON_EDITABLE list.
     * Marks, if the current ticket can be edited at all or only viewed by user-rights.
     */
    private boolean isEditableAtAll;

    /**
     * Methode, welche anhand der Erlaubten Aktionen bestimmte Felder im Ticket deaktiviert,
     * da die entsprechenden Aktionen nicht erlaubt sind.
     * @param allAllowedActions Alle aktuell erlaubten Aktionen
     */
    private void blockOutVetoedFields(ActionModel[] allAllowedActions)
    {
        // Each field can only be locked here, never unlocked: a field stays editable only when its
        // action is among the allowed ones.
        boolean isDeadlineAllowed = false;
        boolean isPrioAllowed = false;
        boolean isEmailAllowed = false;
        boolean isItilAllowed = false;
        boolean isFinishAllowed = false;
        boolean isEscalatable = false;
        boolean isSubject = false;
        boolean isCategory = false;
        boolean isKennung = false;
        boolean isKlassifizierung = false;
        boolean isSollZeit = false;
        boolean isFreifeld = false;

        DbFieldValues field;

        for (ActionModel allAllowedAction : allAllowedActions) {
            if (allAllowedAction.getActionId() == -17) {
                isDeadlineAllowed = true;
            } else if (allAllowedAction.getActionId() == 3) {
                isPrioAllowed = true;
            } else if (allAllowedAction.getActionId() == -7) {
                isEmailAllowed = true;
            } else if (allAllowedAction.getActionId() == -15) {
                isItilAllowed = true;
            } else if (allAllowedAction.getActionId() == 2 && !(allAllowedAction instanceof NextTaskCommand)) {
                isFinishAllowed = true;
            } else if (allAllowedAction.getActionId() == 8) {
                isEscalatable = true;
            } else if (allAllowedAction.getActionId() == -31) {
                isSubject = true;
            } else if (allAllowedAction.getActionId() == -26) {
                isCategory = true;
            } else if (allAllowedAction.getActionId() == -27) {
                isKennung = true;
            } else if (allAllowedAction.getActionId() == -28) {
                isKlassifizierung = true;
            } else if (allAllowedAction.getActionId() == -30) {
                isSollZeit = true;
            } else if (allAllowedAction.getActionId() == -29) {
                isFreifeld = true;
            }
        }

        field = getField(TBLAUF_RES);
        if (field != null) {
            if (!isEscalatable) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_DEADL);
        if (field != null) {
            if (!isDeadlineAllowed) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_PRIO);
        if (field != null) {
            if (!isPrioAllowed) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_SUBJ);
        if (field != null) {
            if (!isSubject) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_KATEG);
        if (field != null) {
            if (!isCategory) {
                field.setEditable(false);
            }
        }

        field = getField(TBLAUF_SPEZ);
        if (field != null) {
            if (!isKennung) {
                field.setEditable(false);
            }
        }
        field = getField(TBLAUF_KLA);
        if (field != null) {
            if (!isKlassifizierung) {
                field.setEditable(false);
            }
        }
        field = getField(TBLBUN_ZEIT);
        if (field != null) {
            if (!isSollZeit) {
                field.setEditable(false);
            }
        }
        // Without action -29 all seven free fields are locked.
        if (!isFreifeld) {
            String[][] freifelder =
            {
                TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_BUN5, TBLBUN_BUN6, TBLBUN_BUN7
            };
            for (String[] ff : freifelder) {
                field = getField(ff);
                if (field != null) {
                    field.setEditable(false);
                }
            }
        }
        // Mail buttons are only disabled here; without action -7 neither mail button can be used.
        if (emailAlleBtn != null) {
            if (!isEmailAllowed) {
                emailAlleBtn.setEnabled(isEmailAllowed);
            }
        }
        if (emailBtn != null) {
            if (!isEmailAllowed) {
                emailBtn.setEnabled(isEmailAllowed);
            }
        }
        if (itilMain != null) {
            if (!isItilAllowed) {
                itilMain.setEnabled(isItilAllowed);
            }
        }

        // Changing the ITIL field also changes the state of its button, so that state is saved
        // first and restored afterwards.
        boolean itilLinksAvailable = itilShowBtn.isEnabled();
        itilField.setEditable(isItilAllowed);
        // Restore the previous state of the button after changing the field
        itilShowBtn.setEnabled(itilLinksAvailable);

        // The stored finish permission feeds bit 0x200 in setSaveButtonConfig.
        activeData.getTicketStateData().setFinishable(isFinishAllowed);

    }

    /**
     * Reset some states in the view, determined by the loaded data
     */
    private void resetState()
    {
        // Recomputes the enabled states of buttons, fields and tabs from the ticket state, the
        // resource and the user's rights.
        TicketStateData ticketState = activeData.getTicketStateData();
        ResourceModel resource = (ResourceModel)cache.getResource(activeData.getCurrentResourceId());
        UserModelWithPermission sessionUser = getStartClass().getSessionOwner();

        // Determines, if the ticket values are editable
        boolean fullEditable = ticketState.isFullEditable();
        // Determines, if there is at least one action to handle
        boolean limitedEditable = ticketState.isLimitedEditable() && bearbeitenTab.getNumOfSelectableActions() > 0;
        // Get write permissions
        boolean hasWriteAccess = ticketState.hasWriteAccess();
        // Is it possible to send emails?
        boolean smtpPossible = getStartClass().isSmtpAvailable() && limitedEditable;
        // Determines if this is reactivatable
        boolean reactivatable = ticketState.isReactivatable();
        // Determines, if the ticket has no owner
        boolean isNullOwner = getInternDataHandler().getField(TBLAUF_USER).getValue() == null;

        // Activate or deactivate reactivationBtn
        if (reactivationBtn != null) {
            // The reactivation and split buttons follow whether the ticket can be reactivated or
            // is fully editable.
            reactivationBtn.setEnabled(reactivatable);
        }
        // Activate or deactivate split button
        if (splitTicketBtn != null) {
            splitTicketBtn.setEnabled(fullEditable || reactivatable);
        }
        // set smtp button
        emailBtn.setEnabled(smtpPossible);

        if (emailAlleBtn != null) {
            emailAlleBtn.setEnabled(smtpPossible);
        }
        // History for the user dis/enabled
        historyUserButton.setEnabled(!isNullOwner);
        // History for the kennung dis/enabled
        historyKennungButton.setEnabled(!isNullOwner);

        // A workflow can only be started, if none is assigned yet, the ticket is fully editable
        // and workflows are possible.
        workflowExecute.setEnabled(activeData.getWorkflowId() <= 0 && fullEditable && controller.getStateCoordinator().workflowsPossible());
        // Only if write access is possible, linked tickets can be added
        linkedTickets.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
        if (itilMain != null) {
            itilMain.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
        }
        setSaveButtonConfig();

        // Live support tickets show the plugin's "Description" in the info label.
        if (activeData.getTicketStateData().isLiveSupport()) {
            navigationAndMainButtonPanel.setInfoText((String)activeData.getPluginData("Description"), this);
        }

        // Fields are editable only when the ticket state allows it and the user has write access
        // to the resource.
        boolean isEditableByAuthorizedUser = isEditableByAuthorizedUser(ticketState); // Is this ticket editable for authorized users?

        // Now set to true, if the user can work on this ticket (e.g. not only view)
        // That merges the ticket state 'editable' with user rights
        isEditableAtAll = isEditableByAuthorizedUser
            && sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId());

        // Enable or disable the fields according to the rights of the user
        getInternDataHandler().setComponentState(false, isEditableAtAll);

        // ITIL is not editable, if the type is protected and the user doesn't have enough rights
        itilField.setEditable(isEditableAtAll && (!activeData.getItilType().isProtectedType() || getStartClass().hasPrivilege(4096)) && fullEditable);
        // Navigation to ITIL relations only with write access and accessible relations
        itilShowBtn.setEnabled(
            isEditableAtAll
            && hasWriteAccess
            && activeData.getNumberOfAccessibleItilRelations() > 0
            && !ticketState.isItilBasicTypeChanged());

        // Set tool-tip for the ITIL-Link-Button, if not possible
        // to navigate
        if (!itilShowBtn.isEnabled()) {
            itilShowBtn.setToolTipText(HelpDeskClient.getTranslation("ItilNoLink"));
        } else {
            if (activeData.getItilType().isMasterType()) {
                // Set a special Text, when Problem
                itilShowBtn.setToolTipText(itilRelation);
            } else {
                // Otherwise normal text
                itilShowBtn.setToolTipText(itilProb);
            }
        }
        // limitedEditable determines if the 'editTab' should be enabled
        int index = tab.indexOfComponent(bearbeitenTab);

        // Only change the tab, if state really changed
        if (tab.isEnabledAt(index) != limitedEditable) {
            // When the edit tab becomes unavailable while selected, the first tab is selected.
            if (!limitedEditable) {
                // Tab no longer available, so go to the first tab
                if (tab.getSelectedIndex() == index) {
                    tab.setSelectedIndex(0);
                }
            }
            tab.setEnabledAt(index, limitedEditable);
        }

        // Determines, if the UI for the ticketOwner should be enabled.
        userData.setComponentState(
            true,
            ticketState.isTicketOwned()
            && ticketState.isMasterTicket()
            && activeData.getTicketOwner() != null);
        // The user tab is editable with an owner id or privilege 8, and only for an owner that
        // exists and is not deleted.
        if (userData.getSuccess()) {
            UserModel ticketOwner = activeData.getTicketOwner();
            // The TicketOwner is only editable, if an owner id is set or the user has the privilege,
            // and the owner exists and is not deleted
            userTab.setEditable(
                ((activeData.getOwnerID() != 0 || getStartClass().hasPrivilege(8)) && ticketOwner != null && !ticketOwner.isDeleted()));
        }

        // Determines, if it is possible to change the ticket user
        boolean canChangeUser = isEditableAtAll
            && getStartClass().checkAktionAccess(-10)
            && fullEditable
            && (resource.isDeleted() || (resource.getRights() & 2) > 0);

        getInternDataHandler().getField(TBLAUF_USER).setEditable(canChangeUser);

        // Update the edit button state of each history step
        for (int i = 0; i < historie.getReaStepCount(); i++) {
            ReaStep step = historie.getReaStep(i);
            boolean newEditableState = aktionIsEditable(step.getAktion().getActionId(), ticketState.isTextChangeable());
            if (newEditableState != step.isEditableButton()) {
                // Switch state only, if it is necessary
                step.setEditableButton(newEditableState);
            }
        }
        // Plugin tabs and add-ons get the new state at the end.
        notifier.fireDataChangeEvent(activeData);
        addonLoad(true);
    }

    /**
     * Is called by <code>resetState()</code>, to check, if this ticket can be
     * edited, depending on certain conditions the ticket should be:<br> <p/> <ul> <li>valid
     * (isValid)</li> <li>the master ticket (isMasterTicket)</li> <li>in an editable status
     * (isEditableStatus)</li> <li>owned (ticketOwned)</li> </ul>
     *
     * @param ticketState A twin-object, information is gathered from.
     * @return True, if the ticket can be edited.
     */
    protected boolean isEditableByAuthorizedUser(TicketAccessState ticketState)
    {
        // Editable only for a valid master ticket in an editable status owned by this session.
        boolean isTicketTheoreticallyEditable = ticketState.isMasterTicket()
            && ticketState.isValid()
            && ticketState.isEditableStatus()
            && ticketState.isTicketOwned();
        return isTicketTheoreticallyEditable;
    }

    /**
     * Überprüft, ob Meldungen vorhanden sind. Ist dies der Fall, werden diese angezeigt
     *
     */
    private void checkMessages()
    {
        if (activeData != null) {
            if (activeData.getTicketStateData().messageAvailable()) {
                // Ensure, that message is displayed in Swing-Event-Queue
                if (!EventQueue.isDispatchThread()) {
                    // The message is always shown on the event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            showMessage();
                        }
                    });
                } else {
                    showMessage();
                }
            }
        }
    }

    private void showMessage()
    {
        // A message from an internal update is suppressed once, and the flag is cleared; either
        // way the message counts as displayed.
        if (!activeData.isInternalUpdate()) {
            JOptionPane.showMessageDialog(
                this,
                activeData.getTicketStateData().getMessage(),
                activeData.getTicketStateData().getMessageTitle(),
                JOptionPane.INFORMATION_MESSAGE);
        } else {
            activeData.setInternalUpdate(false);
        }

        activeData.getTicketStateData().messageDisplayed();

    }

    /**
     * Completes the inquiry step with the ticket text and sets the expand state of the history steps
     */
    private void completeSteps()
    {

        // Walks the steps in stored order, index 0 first.
        int textCount = 0;
        int userActionCount = 0;
        boolean htmlMailFlagGesetzt = false;

        int stepCount = activeData.getStepCount();

        // How much steps were expanded
        int expandedSteps = 0;

        for (int i = 0; i < stepCount; i++) {

            ReaStep step = activeData.getStepAt(i).getStep();
            ActionModel aktion = step.getAktion();
            // Auftragstext
            if (activeData.getInquiryId() == step.getReaId()) {

                step.setWas(activeData.getInquiryText());
                step.setHtml(activeData.isInquiryHtmlText());
                // set necessary ticket id as reference
                step.setDbReferenz(activeData.getTicketId());

                // Set the Command-String, for save
                step.setSaveCommand("Change_AufText");
                // New steps use the HTML mode of the first inquiry or mail step (actions -7, -9,
                // -12, -23) met in this order.
                if (!htmlMailFlagGesetzt) {
                    activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
                    htmlMailFlagGesetzt = true;
                }
            } else {
                // Take the html flag from the first mail step, if not set yet
                if (!htmlMailFlagGesetzt) {
                    if (aktion.getActionId() == -7 || aktion.getActionId() == -9
                        || aktion.getActionId() == -12 || aktion.getActionId() == -23) {
                        activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
                        htmlMailFlagGesetzt = true;
                    }
                }
            }
            boolean aktUser = aktionIsUserAction(aktion.getActionId());
            boolean aktHasText = step.getWas() != null && step.getWas().length() > 0;

            if (step.isExpandable()) {
                if (aktHasText) {
                    textCount++;
                }
                if (aktUser) {
                    userActionCount++;
                }
                // Type 1 expands every expandable step for up to 25 steps, otherwise only the
                // first five and the step at the last index; type 4 expands the first text step;
                // type 8 also the first user action. Other types leave the expand state unchanged.
                switch (historieExpandState) {
                    case 1:
                        // Example: with 40 steps, the first five expandable steps and the one at
                        // index 39 are expanded.
                        if (stepCount <= 25 || i == stepCount - 1 || expandedSteps < 5) {
                            expandedSteps++;
                            step.setExpand(true);
                        }
                        break;
                    case 4:
                        step.setExpand(aktHasText && textCount == 1);
                        break;
                    case 8:
                        step.setExpand((aktHasText && textCount == 1) || (aktUser && userActionCount == 1));
                        break;
                }
            }
        }
    }

    /**
     * Invokes the default method for user creation with the data of this dialog.
     */
    public UserListEntry2 createNewUser()
    {
        // Creates a user from the user tab and the owner field, with the values of TBLUSER_GEB and
        // TBLUSER_BGR.
        return UserDataUtilities.createNewUser(
            getStartClass(),
            ticketUserDataTab,
            getField(TBLAUF_USER),
            getField(TBLUSER_GEB).getValue(),
            getField(TBLUSER_BGR).getValue());
    }

    /**
     * Bis-Datum aus dem Bearbeitungstab
     */
    public Timestamp getBisDatum()
    {
        // Takes the end date from the edit tab.
        return bearbeitenTab.getBisDatum();
    }

    /**
     * Listener on Mouse-Movement over the History-Table Supports the display of Tool-Tips.
     */
    private class MouseMotionHandler extends MouseMotionAdapter
    {

        /**
         * The current column, where Tool-Tip was displayed previously
         */
        private int currentShowColumn = -1;

        /**
         * Row, where Tool-Tip was displayed previously
         */
        private int currentShowRow = -1;

        /**
         * String currently displayed, but without any format-String, so just for comparing
         */
        private String displayedString;

        /**
         * Updates the tool-tip for the cell under the mouse.
         */
        public void mouseMoved(MouseEvent evt)
        {

            // The column comes from the model by x position; the row from y.
            int x = evt.getX();

            TableSortModel tsm = (TableSortModel)historie.getTable().getModel();
            // Get the column at this point
            int theColumn = tsm.getModelIndexFor(x);
            int row = historie.getRowIndexAtY(evt);
            // Only rows above -1 and model columns below 18 are considered, and the tooltip is
            // recalculated only when the cell changes.
            if (row > -1 && theColumn < 18) {
                if (currentShowRow != row || currentShowColumn != theColumn) {
                    currentShowRow = row;
                    currentShowColumn = theColumn;
                    // Only the columns listed in DISPLAYABLES_TOOLTIPS get a tooltip.
                    if (UtilFunctions.isOnPosition(currentShowColumn, DISPLAYABLES_TOOLTIPS)!=-1) {
                        Object obj = tsm.getValueAt(currentShowRow, currentShowColumn);

                        setToolTip(obj, tsm, x);
                    } else {
                        setToolTip(null, null, 0);
                    }
                }
            } else {
                setToolTip(null, null, 0);
            }
        }

        /**
         * Sets the given Object as Tool-Tip, respecting some special cases.<br>
         * The tool-tip is only shown, if the text doesn't fit into the visible part of the column.
         */
        private void setToolTip(Object obj, TableSortModel tsm, int xpos)
        {

            // A column is needed to format timestamps and to measure widths; without one the
            // tooltip is cleared.
            ExtendedTableColumn col = tsm != null ? (ExtendedTableColumn)tsm.getColumn(xpos) : null;

            // Used as base of informations
            String str = "";
            // The calculated width, 0 if no tool-tip is needed
            int width = 0;
            if (obj instanceof DataObject) {
                str = ((DataObject)obj).getDisplayString();
            } else if (obj instanceof Timestamp) {
                FormatTableCellRenderer ftcr = (FormatTableCellRenderer)col.getCellRenderer();
                str = ftcr.getFormatedValue(obj);
            } else if (obj != null) {
                str = obj.toString();
            }

            // Only a new text is measured again.
            if (!str.equals(displayedString)) {
                // Another string to display
                JTable table = historie.getTable();
                if (col != null) {
                    displayedString = str;
                    if (displayedString.length() > 0) {
                        FontMetrics fm = table.getFontMetrics(historie.getTable().getFont());

                        // 4 Pixel space left and right
                        int len = fm.stringWidth(displayedString) + 4;

                        // Compute left columns width
                        int colIndex = tsm.getViewIndexFor(xpos);
                        DefaultTableColumnModel dtcm = (DefaultTableColumnModel)tsm.getTableHeader().getColumnModel();

                        int leftColumnsWidth = 0;

                        for (int i = 0; i < colIndex; i++) {
                            leftColumnsWidth += dtcm.getColumn(i).getWidth();
                        }

                        // The visible width is the scroll pane's width minus the vertical scroll
                        // bar when it shows.
                        JScrollPane scrollPane = (JScrollPane)historie.getComponent(0);
                        int tableWith = scrollPane.getSize().width;

                        JScrollBar sb = scrollPane.getVerticalScrollBar();

                        if (sb.isVisible()) {
                            tableWith -= sb.getWidth();
                        }

                        sb = scrollPane.getHorizontalScrollBar();

                        // When scrolled horizontally and the column is cut on either side, the
                        // visible width is used as the text length.
                        if (sb.isVisible() && sb.getValue() > 0) {
                            if (sb.getValue() > leftColumnsWidth || tableWith + sb.getValue() < leftColumnsWidth + col.getWidth()) {
                                len = tableWith;
                            }
                        } else {
                            // Otherwise the part of the column hidden on the right is added.
                            // Example: left columns 300, column 100, visible 350 add 50 pixels.
                            if (tableWith < leftColumnsWidth + col.getWidth()) {
                                len += leftColumnsWidth + col.getWidth() - tableWith;
                            }
                        }

                        // The tooltip is shown only when the text does not fit. Example: 120
                        // pixels of text give 124, and a 100-pixel column shows the tooltip.
                        if (len > col.getWidth()) {
                            width = len;
                        }
                    }
                }

                if (width > 0) {
                    table.setToolTipText(displayedString);
                } else {
                    table.setToolTipText(null);
                }
            }
        }
    }

    public HelpDeskDialog getHdDialog() {
        // Returns this dialog as its HelpDeskDialog.
        return this;
    }

    /**
     * Callback to provide the Plugin-Views with View- and Model-Data.
     * <p>
     * {@inheritDoc}
     */
    public TicketViewModel getCurrentTicketViewModel()
    {
        // Model data for the plugin views.
        return ticketViewModel;
    }

    /**
     * To provide information for the UI about actions to be performed
     *
     * @return All allowed actions.
     *
     */
    protected ActionModel[] getCurrentAvailableActions()
    {
        // The actions the state coordinator currently allows.
        return controller.getStateCoordinator().getAvailableActions();
    }

    /**
     * Saves the ticket without user confirmation and closes the dialog, if saving was done.
     *
     * @param fireEvent Determines, if events should be fired for this
     */
    public boolean commit(boolean fireEvent)
    {
        // A fully editable ticket is saved and closed only on result 1; a limited editable one
        // writes its slave step and shows it.
        if (activeData.getTicketStateData().isFullEditable()) {
            int result = saveIntern(true, true, fireEvent);
            if (result > 0) {
                // Saved, so close the dialog
                handleDialogClose(true, true);
            } else if (result < 0) {
                // Saving failed
                return false;
            }
        } else if (activeData.getTicketStateData().isLimitedEditable()) {
            checkForNewSlaveStep(true);
        }
        return true;
    }

    public ContextToolbarPanel getToolbarPanel()
    {
        // Context toolbar created in initDialog.
        return toolPanel;
    }

    /**
     * Restores the initial settings of the edit tab, resets its action box and empties its editor,
     * so that no step is left pending and the reload after the save shows the ticket.
     */
    public void resetActionBox()
    {
        // The edit tab returns to the last saved state with an empty editor.
        bearbeitenTab.restoreSettings(initialSettings);
        bearbeitenTab.resetActionBox();
        bearbeitenTab.setInitialState(true);
    }

    public void closeTicket(int delayTime)
    {
        // This should only happen, when the ticket object is usable, in other case
        // the call is omitted
        if (activeData.isUseable()) {
            // Only a usable ticket is closed; the delay goes to its references first.
            TicketReferences ref = getStartClass().getMainTabPanel().getTicketReferences(activeData.getTicketId());

            ref.setDelayRestrictions(delayTime);
            handleDialogClose(true, true);
        }
    }

    public Component getDisplayComponent()
    {
        // Returns this panel as the component to display.
        return this;
    }

    public ConvertablePanel getInformationsPanel()
    {
        // Info panel of the navigation bar.
        return navigationAndMainButtonPanel.getInfoPanel();
    }

    /**
     * userData listener to enable/update fields, which contains user data
     */
    public void userDataChanged(UserModel user)
    {
        // Only, if changed user is the current owner
        if (activeData != null && activeData.isUseable()) {
            // Only a change of the current owner updates the dialog; the update is marked
            // ignorable so the next poll does not report it.
            int loadedId = ((Number)userData.getValue()).intValue();
            if (loadedId == user.getKey()) {
                UserDataUtilities.updateUserData(TBLUSER_NAME, userData, user);
                activeData.setOwnerPhoneNumber(user.getTelefon());
                activeData.setTicketOwner(user);
                activeData.setOwnerDisplayName(user.getUsername(), user.getSurname(), user.getFirstname());
                // Don't handle this as a real change
                activeData.getTicketStateData().setIgnorableChange(true);
                resetUserInfos();
            }
        }
    }

    public void setActiveData(TicketValues values)
    {
        // These setters replace the ticket data and the components created in
        // finishDialogCreation; later calls use the supplied instance.
        this.activeData = values;
    }

    public void setHistorie(Historie hist)
    {
        historie = hist;
    }

    public void setUserData(DataEditHandler data)
    {
        userData = data;
    }

    public void setBundleSlaves(LinkedItemsPanel panel)
    {
        bundleSlaves = panel;
    }


	@Override
	public void handlePopupEvent(MouseEvent e) {
		// The popup's cell is found from the mouse position.
		DefaultTableColumnModel dtcm = (DefaultTableColumnModel) historie.getTable().getColumnModel();
		int theColumn = dtcm.getColumnIndexAtX(e.getX());
		ExtendedTableColumn targetCol = (ExtendedTableColumn) dtcm.getColumn(theColumn);
		int row = historie.getRowIndexAtY(e);
		ListSelectionModel selmo = historie.getTable().getSelectionModel();
		// A right click on an unselected row selects only that row.
		if (!selmo.isSelectedIndex(row)) {
			selmo.setSelectionInterval(row, row);
		}
		// Model columns 0 to 2 give no cell value; formatted columns are copied as their formatted
		// text.
		Object targetObject = targetCol.getModelIndex() > 2 ? historie.getTable().getModel().getValueAt(row, targetCol.getModelIndex()) : null;
		if (targetObject != null && (targetCol.getCellRenderer() instanceof FormatTableCellRenderer)) {
			targetObject = ((FormatTableCellRenderer) targetCol.getCellRenderer()).getSimpleFormattedValue(targetObject);
		}
		ArrayList<ReaStep> selectedRows = historie.getSelectedRows();
		boolean singleSelection = selectedRows.size() == 1;
		CopyAction ca = new CopyAction(targetObject, this);
		// A cell can be copied only from a single selection.
		ca.setEnabled(ca.isEnabled() && singleSelection);
		ReaStep currentSelectedStep =  selectedRows.size() > 0 ? selectedRows.get(0) : null;
		StringBuffer buf = new StringBuffer();
		// All selected rows are copied with their visible columns.
		ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(buf, dtcm);
		for (int i=0;i<selectedRows.size();i++) {
			ReaStep step = selectedRows.get(i);
			TableColumnDefinitionData.writeInBuffer(historie.rowDataToArray(step),columns,buf);
		}
		CopyAction caRow = new CopyAction(buf.toString(), this);
		JPopupMenu popup = new JPopupMenu();
		Object headerValue = targetCol.getHeaderValue();
		if (headerValue != null) {
			JMenuItem menItem = new JMenuItem(HelpDeskClient.getCombinedTranslation("CopyCell", headerValue.toString()), ResourceCache.getResourceImage("copy_clipboard_16.gif"));
			menItem.setEnabled(ca.isEnabled());
			menItem.addActionListener(ca);
			popup.add(menItem);
		}
		popup.add(HelpDeskClient.getMenuItem("copy_clipboard_16.gif", "CopyListSel", caRow));
		if (currentSelectedStep != null) {
			ActionModel aktion =  currentSelectedStep.getAktion();
			boolean emailErlaubt = getStartClass().checkAktionAccess(-7);
			// Received mails (action -7) can be sent again or forwarded.
			if (aktion.getActionId() == -7) {
				// EMPFANG
				popup.addSeparator();
				JMenuItem jmi = HelpDeskClient.getMenuItem("mim.png", "EmailAgain", new SendAction(currentSelectedStep, this, SendAction.TYPE.SEND_AGAIN));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);
				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this, SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);
			} else if (aktion.getActionId() == -9 || (aktion.getActionId() == 4 && currentSelectedStep.getEmailAbsender() !=  null && currentSelectedStep.getEmailAbsender().length() >0) || aktion.getActionId() == -23 /*gesendete EMAIL*/) {
				popup.addSeparator();
				// For action 4 a clone is used: a sender on the blocked list becomes the owner's
				// address, and the subject becomes the description.
				if (aktion.getActionId() == 4) {
					currentSelectedStep = currentSelectedStep.clone();
					if (Email.isNotAllowed(currentSelectedStep.getEmailAbsender(), getStartClass().getInstanceProperty("sperrlist", "").toCharArray())) {
						currentSelectedStep.setEmailAbsender(userData.getField(TBLUSER_EMAIL).getStringValue().trim());
					}
					currentSelectedStep.setDescription(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());
				}
				JMenuItem jmi = HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("mim.png"), HelpDeskClient.getTranslation("EmailUser")+" ...", "EmailUser", new SendAction(currentSelectedStep, this, SendAction.TYPE.ANSWER));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);

				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this, SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable() && emailErlaubt);
				popup.add(jmi);
			}
			// Editing and printing need an expandable step whose action may be edited, and a
			// single selection.
			boolean editableAction = currentSelectedStep.isExpandable() && aktionIsEditable(aktion.getActionId(), true);
			if (activeData.getTicketStateData().isTextChangeable()) {
				JMenuItem menuItem = HelpDeskClient.getMenuItem("ticket_edit_16.gif", "EditRow", new EditStepAction(currentSelectedStep, this));
				menuItem.setEnabled(editableAction && singleSelection);
				popup.add(menuItem);
			}
			JMenuItem print = HelpDeskClient.getMenuItem("print_preview_16.gif", "PrintRow", new PrintStepAction(currentSelectedStep, this));
			print.setEnabled(editableAction && singleSelection);
			popup.add(print);
		}

		// The popup is shown later on the event thread.
		SwingUtilities.invokeLater(new PopupShow(e, popup));
	}

	/** Liefert den zur Zeit verwendeten Editor
	 * @return Editor
	 */
	private BaseEditor getEditor() {
		// The history's editor has priority; then the edit tab's; null when neither shows.
		if (historie.isShowing()) {
			return historie.getSelectedEditableEditor();
		}
		if (bearbeitenTab.isShowing()) {
			return bearbeitenTab.getEditor();
		}
		// Nur wenn keiner Aktiv ist null zurückliefern.
		return null;
	}

	/**
	 * Konfiguriert das Textbaustein- bzw. ITIL-Menü, bevor es angezeigt wird.
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// The text module popup is filled for the current editor before it shows.
		if (e.getSource() == textbPopup) {
			configTextBausteinPopup(textbPopup, getEditor(), getName());
		} else if (e.getSource()==itilPopup) {
			itilMasterItems.setEnabled(activeData.getItilType().isMasterType());
			itilAdd.setEnabled(!activeData.getItilType().isMasterType());
			if (activeData.getItilType().isMasterType()) {
				itilPublish.setEnabled(!activeData.isPublishedItilMasterTicket());
				itilRemovePublish.setEnabled(activeData.isPublishedItilMasterTicket());
			}
			// Permission bit 0x1000 is the same bit as privilege 4096 in resetState; it is needed
			// for removing relations of a protected type.
			int permissions = getStartClass().getSessionOwner().getPermissions();
			itilRemove.setEnabled(!activeData.getItilType().isMasterType() && activeData.getNumberOfItilRelations() > 0  && (!activeData.getItilType().isProtectedType() || ((permissions & 0x1000) > 0)));
			itilClear.setEnabled(activeData.getItilType().isMasterType() && activeData.getNumberOfItilRelations() > 0  && (!activeData.getItilType().isProtectedType() || ((permissions & 0x1000) > 0)));

			// Opening the master works for non-master types with accessible relations.
			itilShowMaster.setEnabled(!activeData.getItilType().isMasterType() && activeData.getNumberOfAccessibleItilRelations() > 0);
			itilShowRelated.setEnabled(activeData.getNumberOfAccessibleItilRelations() > 0);
		}
	}

	@Override
	public String[] getHighlightList() {
		// null without a list.
		return listDlg == null ? null : listDlg.getHighlightList();
	}

	/**
	 * Lädt ein Ticket und setzt die Bündel-ID.
	 *
	 * @param aufid
	 * @param bunid
	 *            Buendelid
	 */
	public void loadTicket(int aufid, int bunid) {
		// Loads the ticket as a slave and then sets its bundle id.
		loadTicket(aufid, false);
		activeData.setMasterId(bunid);
	}

	/**
	 * Lädt ein Ticket. Dabei wird die Historie zurückgesetzt und die Ticketdaten neu geladen.
	 *
	 * @param idx
	 * @param masterTicket
	 *
	 */
	public void loadTicket(int idx, boolean masterTicket) {
		// Mandatory marks and the history expand type are set before the data loads.
		markMandatoryFields();

		historieExpandState = getHistorieExpandTypeSettings();
		historie.clear();
		// A new ticket starts without the sub order filter.
		subOrdersFilter = false;
		// A fresh TicketValues replaces the old one, so callbacks for the old instance are
		// ignored.
		activeData = new TicketValues(new Integer(idx), masterTicket, this, getStartClass());
		loader.loadTicketData(activeData);

		ticketViewModel.reset(activeData);

		// The view's current state becomes the state to reset to.
		initialSettings = getCurrentSettings();
	}

	/**
	 * Anzeigefelder im Kopf resetten
	 */
	private void resetUserInfos() {
		// Ticket number, then owner name, the TBLUSER_GEB value in brackets and phone; unowned
		// tickets get the read-mode text.
		currentLabelText = "   #" + numberFormatter.format(activeData.getTicketId()); //$NON-NLS-1$
		if (activeData.getOwnerDisplayName() != null) {
			currentLabelText += " " + activeData.getOwnerDisplayName() //$NON-NLS-1$
			+ " (" + userData.getField(TBLUSER_GEB).getStringValue() + ')' + activeData.getOwnerPhoneNumber(); //$NON-NLS-1$
		}
		// Embedded dialogs use the label tab; for the other cases the title goes to the window.
		if (labelTabIndex > -1) {
			tab.setTitleAt(labelTabIndex, currentLabelText + (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient.getTranslation("TicketOpenReadMode"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			getWindowReferenz().setTitle(currentLabelText + (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient.getTranslation("TicketOpenReadMode"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		ticketUserDataTab.setUserDisplayName(activeData.getTicketOwner());
	}



	public void loadingFailed(final TicketValues errorConfig) {
		// Only failures of the current ticket count.
		if (activeData == errorConfig) {
			// An unusable ticket gets an error message and the dialog closes; otherwise listeners
			// are told to refresh.
			if (!errorConfig.isUseable()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run(){
						JOptionPane.showMessageDialog(Auftragsbearbeitung.this, HelpDeskClient.getCombinedTranslation("msgTicketLoadingFailed", String.valueOf(errorConfig.getTicketId())),HelpDeskClient.getTranslation("Fehler"),JOptionPane.ERROR_MESSAGE);
						// Ticket nicht ladbar, Dialog schließen
						handleDialogClose(true, true);
					} 
				});
			} else {
				controller.fireTicketSelectionChangedEvent(activeData);
			}
		}
	}

	/**
	 * Hinzufügen eines Historienschritts.
	 *
	 * @param step
	 * @param newStep
	 */
	public void initStepForHistory(ReaStep step, boolean newStep) {
		// Sets the edit button, shows the step when no filter hides it, and lets this dialog
		// handle the step's events.
		step.setEditableButton(aktionIsEditable(step.getAktion().getActionId(), activeData.getTicketStateData().isTextChangeable()));
		if (canShow(step)) {
			historie.addTopReaStep(step);
		}
		step.addActionListener(this);
		if (newStep) {
			// New steps are stored at index 0, the newest first.
			activeData.addStep(0, new StepWrapper(step, step.getAttachments() != null));
		}
	}

	private void updateTicketHistory() {
		logger.log(Level.INFO, "update ticket history");

		boolean attachments = false;
		// Walks from the oldest to the newest so each added step lands at the top; steps already
		// shown are skipped.
		for (int i = activeData.getStepCount() - 1; i >= 0; i--) {
			ReaStep step = activeData.getStepAt(i).getStep();

			// step already in history?
			boolean foundInList = false;
			for (int n = 0; n < historie.getReaStepCount(); n++) {
				ReaStep historyStep = historie.getReaStepAt( n );
				if (historyStep.getReaId() == step.getReaId()) {
					foundInList = true;
					break;
				}
			}

			if (!foundInList) {
				attachments |= activeData.getStepAt(i).hasAttachments();
				initStepForHistory( step, false );
			}
		}

		// When new steps have attachments, all attachment lists are cleared and the plugin tabs
		// are notified.
		if (attachments) {
			for (int i = 0; i < activeData.getStepCount(); i++) {
				ReaStep step = activeData.getStepAt(i).getStep();
				step.setAttachments(null);
			}
			notifier.fireDataChangeEvent(activeData);
		}
	}

   

	/**
	 * Setzt die erlaubten Aktionen im Bearbeitungstab je nach Bearbeitbarkeit des Tickets.
	 */
	private void configProcessingTab(ActionModel[] allAllowedActions) {
		// Fully editable tickets get all actions; on a fresh load the edit tab is reset and gets
		// the load-time settings.
		if (activeData.getTicketStateData().isFullEditable()) {
			bearbeitenTab.setActions(allAllowedActions);
			if (!activeData.isExternalUpdate()) {
				bearbeitenTab.setInitialState(true);
				bearbeitenTab.setPropertiesForRestore(initialSettings);
			}
		} else if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
			// Limited editable tickets keep only the actions for slaves.
			bearbeitenTab.reduceActionsForSlave(allAllowedActions);
		} else {
			bearbeitenTab.setActions(allAllowedActions);
		}
	}

	/**
	 * Generiert die History Liste und die anderen Verbindungen neu.
	 */
	public void finishSteps(ActionModel[] allAllowedActions) {
		// An external update keeps the history and adds steps elsewhere; a fresh load rebuilds it
		// from the oldest step up and selects the first row.
		if (!activeData.isExternalUpdate()) {
			historie.clear();

			completeSteps();

			// Vorhandene Einträge wieder anzeigen
			for (int i = activeData.getStepCount() - 1; i >= 0; i--) {
				initStepForHistory( activeData.getStepAt(i).getStep(), false );
			}
			JTable table = historie.getTable();
			table.requestFocus();
			table.getSelectionModel().setSelectionInterval(0, 0);
		}

		configProcessingTab(allAllowedActions);

		if (textBsteinBtn != null && textBsteinBtn.isEnabled()) {
			auftragsTabTextbausteinEnabled = false;
			textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
		}

		TicketStateData ticketState = activeData.getTicketStateData();
		int ticketId = activeData.getTicketId();
		if (ticketState.isFullEditable()) {
			// Opening a fully editable ticket with status 100 or 101 sets it to 103.
			if (activeData.getCurrentStatus() == 100 || activeData.getCurrentStatus() == 101) {
				// aendern des status
				try {
					activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(ticketId, 103, 0, 0));
				} catch (Exception ex) {
					HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass()); //$NON-NLS-1$
				}
			}
			// Settings handed over by openOrder are applied once.
			if (restoreProperties != null) {
				restoreSettings(restoreProperties);
				restoreProperties = null;
			}
		}

		// Tippanzeige des dialogs
		setToolTip(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());

		// Bündelanzeige
		if (ticketState.isMasterTicket() && activeData.getNumberOfSubTickets() >= 1) {
			if (!activeData.isInternalUpdate()) {
				new LoadSlaveTickets(getStartClass(), bundleSlaves, ticketId, ticketState);
			}
		} else {
			bundleSlaves.setVisible(false);
		}
		// Verknüpfte Tickets anzeigen
		if (!activeData.isExternalUpdate()) {
			new LoadLinkedTickets(getStartClass(), linkedTickets, ticketId, ticketState);
		}
		// resetState computes isEditableAtAll, which the check below reads, so the order matters.
		resetState();

		// Speichern ermöglichen
		UserModelWithPermission sessionUser = getStartClass().getSessionOwner();
		// Fields are locked by the allowed actions only for users who can edit the ticket.
		if (isEditableAtAll && isEditableByAuthorizedUser(ticketState) && sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId())) {
			blockOutVetoedFields(allAllowedActions);
			setSaveButtonConfig();
		}

		// Navigation is disabled in a separate window or when the ticket is outside the list.
		if (getWindowReferenz() != null || !listDlg.isInListScope(activeData)) {
			navigationAndMainButtonPanel.setMoveOptions(0, null);
		}
		navigationAndMainButtonPanel.showDefaultInfo();

		checkMessages();

		// Registers the ticket as open and loads the add-ons.
		getStartClass().getMainTabPanel().noticeOpen(ticketId,this);
		addonLoad(true);
	}

	@Override
	public void updateWithTicketProcessingModel(TicketViewModel source) {
		// Keys are custom field ids; editable fields are also enabled, while false only clears
		// editability.
		Map<String, Boolean> editableInfo = source.getFieldEditabilityInfo();
		Set<String> keys = editableInfo.keySet();
		for (String key : keys) {
			DbFieldValues field = getFieldByCustomId(key);
			if (field != null) {
				boolean editable = editableInfo.get(key).booleanValue();
				field.setEditable(editable);
				if (editable) {
					field.setEnabled(true);
				}
			}
		}
	}

    /**
     * Standard-Konstruktor
     *
     * @param par Der aufrufende Bearbeitung-Dialog (kann auch null sein)
     * @param instance Referenz auf HelpDeskClient
     * @param dlgName Name des Dialogs
     */

    public Auftragsbearbeitung(Bearbeitung par, HelpDeskClient instance, String dlgName) {

        // The parent decides the embedded layout and stays fixed for the dialog's life.
        parent = par;

        // Bitmaske der Standard-Buttons
        setDefaultButtons(1144);

        setPossibleActions(getDefaultButtons());

        init(instance, dlgName, true);

        cache = instance.getDataCache();

        ticketViewModel = new TicketProcessingAdapter(null, cache);

        // Bits are added by rights: 2 always, 1 with action 4, 512 with action 2 and resource edit
        // permission, 4 with action 7. Example: all rights give 1144 + 2 + 1 + 512 + 4 = 1663.
        setDefaultButtons(getDefaultButtons() + 2);

        if (getStartClass().checkAktionAccess(4))
            setDefaultButtons(getDefaultButtons() + 1);

        if (getStartClass().checkAktionAccess(2) && instance.gotResourceEditPermission())
            setDefaultButtons(getDefaultButtons() + 512);

        if (getStartClass().checkAktionAccess(7))
            setDefaultButtons(getDefaultButtons() + 4);

        loader = new Ticketloader(this);

        controller = new TicketProcessingController(instance, this);

        // Navigation panel option 116, plus 3 for an embedded dialog.
        int buttonOption = 116;

        if (parent != null)
            buttonOption += 3;

        navigationAndMainButtonPanel = new ControllerButtonPanel(buttonOption, this);

        try {
            // Plugins can inject this dialog, the state coordinator and the info panel; on failure
            // the factory stays null and the error is logged.
            this.factory = instance.createLazyComponentFactory(new InjectableInstance[] {
                    new InjectableInstance(this),
                    new InjectableInstance(controller.getStateCoordinator()),
                    new InjectableInstance(navigationAndMainButtonPanel.getInfoPanel()) });
        } catch (Throwable t) {
            HelpDeskClient.stacktraceOut(t, "plugins", instance);
        }
    }

    @Override
    public void preLoadingOperations() {

        // finishDialogCreation iterates these lists, so this has to run before initDialog.
        pluginFields = PluginDbFieldValueFactory.getFields(getStartClass(), TicketProcessingFieldExtension.class, this, dataChangeListenerContext);

        additionalPluginTabs = getStartClass().createLazyComponentFactory(new InjectableInstance[] { new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this) }).createInstances(OrderDataTabExtension.class, DataPanelController.class);

        additionalEditingPlugin = getStartClass().createLazyComponentFactory(new InjectableInstance[] { new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this) }).createInstances(ProcessingPanelExtension.class, AdditionalComponentHandler.class);

        stepChangesHandler = getStartClass().createLazyComponentFactory(new InjectableInstance[0]).createInstances(ReaStepEditingExtension.class, PluginStepEditing.class);

        // The value providers use the factory from the constructor; getAllFieldValues applies
        // them.
        customValueProviders = factory.createInstances(TableColumnValueProviderExtension.class, TableColumnValueProvider.class);
    }
}

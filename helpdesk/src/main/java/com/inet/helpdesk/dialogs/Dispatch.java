package com.inet.helpdesk.dialogs;

import addons.WeitereFelder;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.UserBlockBox;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.tree.BlockableTreeSelectionModel;
import com.inet.helpdesk.components.tree.ExecuteTreeModelAction;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.HelpFileSupplier;
import com.inet.helpdesk.core.OpenEmailDialogListener;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.DataChangeListenerContext;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.db.databuilder.UserDataBuilder;
import com.inet.helpdesk.dialogs.orderdata.PluginDbFieldValueFactory;
import com.inet.helpdesk.dialogs.orderdata.TicketButtonFactory;
import com.inet.helpdesk.dialogs.orderdata.TicketDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.dispatch.CallNode;
import com.inet.helpdesk.dialogs.orderdata.dispatch.CallsTreeCellRenderer;
import com.inet.helpdesk.dialogs.orderdata.dispatch.DispatchDataNotification;
import com.inet.helpdesk.dialogs.orderdata.dispatch.DispatchDialogFields;
import com.inet.helpdesk.dialogs.orderdata.dispatch.TicketDispatchingController;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.orderdata.threadactions.DispatcherTreeLoader;
import com.inet.helpdesk.dialogs.orderdata.threadactions.PrepareQuickticketMenuShow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.dialogs.telefon.JtapiInformation;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.loader.TextBausteinHandler;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.DispatchTabExtension;
import com.inet.helpdesk.plugin.extensionpoint.OpenEmailDialogListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepEditingExtension;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingFieldExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingGUIDataUpdateExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingToolbarExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.jj.cli.JJResultSet;

import inet.ClosingMsgObserver;
import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * Dialog zum schnellen Auftragsdispatch
 */
public class Dispatch extends HelpDeskDialog
        implements ChangeListener, TreeSelectionListener, ChangePermission, TicketDialog, TicketViewModelProvider,
        UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {
    private static final long serialVersionUID = 1L;
    /**
     * Change types for isAllowed; only LOCK_VIEW leads to the unsaved-changes prompt there, so any
     * other value is allowed at once. LOCK_VIEW guards tree collapse, navigation, new requests,
     * opening an order, template creation and closing the dialog.
     */
    private static final int NO_LOCK = 0;
    private static final int LOCK_VIEW = 1;
    private static final int EXCLUSIVE_LOCK = 2;
    private static final int AND_RELOAD = 8;

    /**
     * Result codes returned by plausibel. The e-mail action masks the code with 6, so among these
     * only TICKET_NO_PROBLEMS passes there: 2 & 6 = 2, 4 & 6 = 4 and 5 & 6 = 4. Workflow and
     * authorization compare the whole code with TICKET_NO_PROBLEMS.
     */
    private static final int TICKET_NO_PROBLEMS = 0;
    private static final int TICKET_MISSING_VALUES = 2;
    private static final int TICKET_VETO = 5;
    private static final int TICKET_NO_TEXT = 4;

    /** Kennzeichen ob der Text als HTML oder plain geladen werden soll */
    private boolean htmlText = true;
    /** true wenn sich etwas geändert hat und beim Aktivieren der Kontrolle übergeben werden muss */
    private boolean changeMarker = false;
    /** temporäre Kontrolle ob ein Event verarbeitet werden soll */
    private boolean consumeEvent = false;

    /**
     * Left side holds the request tree, right side the tab panel; firstVisibleCall sets a resize
     * weight of 0.25 and dialogActionImpl moves the divider to 20 percent once layout is done.
     */
    private JSplitPane horizontalSplit;
    /**
     * Handler for the ticket owner's user record, created in firstVisibleCall as a slave of the
     * intern data handler. Its result set feeds dataLoading, setOrderDefaultValues and buildNode,
     * and its current key is the owner id that speichern compares with the loaded owner.
     */
    private DataEditHandler userData;
    private MenuButtonPopup textbPopup;
    /**
     * Call whose data the form shows or is loading. loadCall sets it before the asynchronous load
     * finishes, which lets onSuccess drop results for a call that is no longer current; null means
     * no single call is selected.
     */
    private CallNode currentCall;
    /**
     * Buttons that only make sense for one selected call that is not live support;
     * resetButtonState enables or disables all of them together, and handlePopupEvent reads the
     * state of entry 0 as the sign that such a call is loaded.
     */
    private ArrayList<JComponent> ticketRelatedButtons;
    /**
     * Selection model that can block changes; buttonMove turns its detection mode off while it
     * moves the selection by code and on again afterwards.
     */
    private BlockableTreeSelectionModel treeSelectionModel;
    /**
     * True until dialogActionImpl has run once; that first run also schedules the divider
     * placement.
     */
    private boolean firstShow = true;
    private WeitereFelder additionalFields;
    /**
     * Null when no text blocks exist for this dialog, so stateChanged checks it before use.
     */
    private AbstractButton textBsteinBtn;
    private AbstractButton emailBtn;
    /**
     * Context menu of the tree, built in configTreePopup and shown by handlePopupEvent.
     */
    private JPopupMenu treePopup;
    private JMenu quickiAnwendenTree;
    /**
     * Delete entry of the tree menu; null unless the user has action access 7, which
     * handlePopupEvent checks.
     */
    private JMenuItem deleteOrder;
    private MenuButton quickiAnwendenButton;

    /**
     * Field container of the inquiry tab; firstVisibleCall attaches the intern data handler to it
     * and may move the customization fields out of it.
     */
    private FieldContainer auftragsDaten;
    private UserDataTab userTab;
    /**
     * Editor for the inquiry text; its changed flag counts toward changes() and decides whether
     * speichern writes the text column.
     */
    private SimpleEditor aufText;
    /**
     * Navigation and action buttons under the tabs; setButtonPanelState and setMoveState pass bit
     * masks to its setEnabled.
     */
    private ControllerButtonPanel buttonPanel;
    private JTabbedPane tab;
    /**
     * Panel of the first tab; stateChanged, configToolPopup, help and showMainTab compare the
     * selected tab with it.
     */
    private JPanel anfragenPanel;
    /** true solange die Deadline nicht manuell gesetzt wurde; dann wird sie aus Ressource bzw. Priorität berechnet */
    private boolean noDeadlineSet = true;
    /** Daten zum Identifizieren für die Vorgabewerte der Timeprocess-Klasse**/
    private Object[] requestData = {"DIALOG100", null};
    /**
     * Set once the message that another session holds the call was shown for the loaded call;
     * dataLoading clears it on every load.
     */
    private boolean messageShown = false;

    /**
     * When true speichern writes the text column even if the editor reports no change; speichern
     * clears it again.
     */
    private boolean textSet = false;
    /**
     * Refresh counter of the tree. Each refresh stamps the calls it sees with version + 1 and
     * clearTree drops calls with an older stamp; while it is 0 timeProcessGet ignores answers,
     * since the tree has not been loaded yet.
     */
    private int version = 0;
    /**
     * Ticket id of the call autorisieren last authorized; clearTree does not reselect that call
     * after a refresh.
     */
    private int authorizationTicketId = -1;

    /** Constant for the possible operation to open a order in an editor frame */
    private static final String OPEN_ORDER = "Bearbeiten";

    /** Kommando zum Duplizieren einer Anfrage */
    private static final String AUFTRAG_DUPLIZIEREN = "SplitAufDup";

    /**
     * Root of the tree. Its children are OrganisationalNode locations and their children hold
     * CallNode user objects, so a call sits at path depth 3; getSelectedOrders and the node
     * lookups rely on this shape.
     */
    private OrganisationalNode wurzel;
    /**
     * Date renderer passed to every CallNode for showing its inquiry date.
     */
    private FormatTableCellRenderer inquiryDateFormatter;
    /**
     * Client data cache, used here for users, actions, categories, resources and location data.
     */
    private CachedDataDisposer cache;
    /**
     * Loads the tree data; firstVisibleCall and handleChanges() call loadTreeData on it.
     */
    private DispatcherTreeLoader treeLoader;
    private ContextToolbarPanel toolPanel;
    private ClientComponentFactory factory;
    /**
     * Plugin-supplied fields, tabs, step editors and column value providers, filled by
     * preLoadingOperations; getTabPanel reads pluginFields and additionalPluginTabs, so that
     * method has to run first.
     */
    private ArrayList<DbFieldValues> pluginFields;
    private List<DataPanelController> additionalPluginTabs;
    private List<PluginStepEditing> stepChangesHandler;
    private List<TableColumnValueProvider> customValueProviders;

    /**
     * Forwards the loaded call, or null when nothing is loaded, to plugin tabs that implement
     * DataChangeListener.
     */
    private DispatchDataNotification notifier = new DispatchDataNotification();
    /**
     * Checks field changes, fires ticket events and supplies the state coordinator whose available
     * actions decide resource editability.
     */
    private TicketDispatchingController controller;
    /**
     * Ticket values of the loaded call, null while zero or several calls are selected;
     * fieldValueChanged ignores changes while it is null.
     */
    private TicketValues activeData;
    /**
     * View model built from the loaded ticket in onSuccess; the wrapped plugin updaters reset it
     * from activeData before refreshing the toolbar.
     */
    private TicketProcessingAdapter ticketViewModel;
    /**
     * Collects the wrapped plugin data-change listeners set up in initDialog and is handed to the
     * plugin field factory.
     */
    private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();
    private AbstractButton duplicateButton;
    private TicketUserDataTab ticketUserDataTab;
    private AbstractButton historyUserButton;
    private AbstractButton historyKennungButton;
    private DropDownButton newTicketButton;

    /**
     * Konstruktor
     * @param instance Zugriff auf die Clientdaten
     * @param dlgIdentifier der String für die Identifikation des Dialogs z.B. "100"
     */
    public Dispatch(HelpDeskClient instance, String dlgIdentifier) {
        cache = instance.getDataCache();
        init(instance, dlgIdentifier, true);
        setDefaultButtonsAllEnabled(instance);
        getStartClass().getMainTabPanel().addToTimeProcess(this);
        controller = new TicketDispatchingController(instance, this);

        try {
            // The factory gets the dialog and the controller's state coordinator as injectable
            // instances, so it has to be created after the controller; a failure is logged and
            // construction still completes.
            factory = instance.createLazyComponentFactory(new InjectableInstance(this),
                    new InjectableInstance(controller.getStateCoordinator()));
        } catch (Throwable er) {
            HelpDeskClient.stacktraceOut(er, "plugins", instance);
        }
    }

    /**
     * Builds the default button mask from rights. Starting at 1136, access 4 adds 1, access 2
     * together with resource edit permission adds 512 and access 7 adds 4; none of these bits is
     * part of 1136, so the sums act as setting bits. With every right granted the possible actions
     * become 1653.
     */
    private void setDefaultButtonsAllEnabled(HelpDeskClient instance) {
        setDefaultButtons(1136);
        if (instance.checkAktionAccess(4)) {
            setDefaultButtons(getDefaultButtons() + 1);
        }
        if (getStartClass().checkAktionAccess(2) && instance.gotResourceEditPermission()) {
            setDefaultButtons(getDefaultButtons() + 512);
        }
        if (getStartClass().checkAktionAccess(7)) {
            setDefaultButtons(getDefaultButtons() + 4);
        }

        setPossibleActions(getDefaultButtons());
        // 2 and 8 go only into the defaults, not into the possible actions, so
        // setTicketDependentActions, which starts from the defaults, offers them once a call is
        // selected; with every right the defaults are 1663.
        setDefaultButtons(getDefaultButtons() + 2 + 8);
    }

    @Override
    public void preLoadingOperations() {
        // Collects plugin contributions before the dialog is built: fields for the field panel,
        // extra tabs that get this dialog injected under the DialogBase name, step editors used
        // when saving and finishing, and value providers for getAllFieldValues.
        pluginFields = PluginDbFieldValueFactory.getFields(getStartClass(), TicketDispatchingFieldExtension.class,
                this, dataChangeListenerContext);
        additionalPluginTabs = getStartClass()
                .createLazyComponentFactory(new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this))
                .createInstances(DispatchTabExtension.class, DataPanelController.class);
        stepChangesHandler = getStartClass().createLazyComponentFactory().createInstances(ReaStepEditingExtension.class,
                PluginStepEditing.class);
        customValueProviders = factory.createInstances(TableColumnValueProviderExtension.class,
                TableColumnValueProvider.class);
    }

    @Override
    public void initDialog() {
        // Tree loader bound to the session owner and the session id; firstVisibleCall and
        // handleChanges() use it to fill the tree.
        treeLoader = new DispatcherTreeLoader(this, new Integer(getStartClass().getSessionOwner().getUsrId()),
                getStartClass().getSessionID());
        // HTML text is used unless bit 1 of opt_UsePlaintext is set: a value of 3 gives 3 & 1 = 1
        // and plain text, a value of 2 gives 0 and HTML.
        htmlText = (getStartClass().getSystemPropertyInt("opt_UsePlaintext", 0) & 1) == 0;

        // A change marker set before the dialog was built is cleared here and the normal icon put
        // back.
        if (changeMarker) {
            getStartClass().getMainTabPanel().changeIcon(getName(), getIcon());
            changeMarker = false;
        }

        inquiryDateFormatter = new FormatTableCellRenderer(HelpDeskClient.getFormatInstance(10),
                HelpDeskClient.getFormatInstance(11));
        // Must exist before the first addButton call below.
        ticketRelatedButtons = new ArrayList<>();

        /***************************************
         * Toolbar
         ***************************************/
        toolPanel = new ContextToolbarPanel(true);

        // The letters passed to addComponent name the toolbar entries for the configuration string
        // that initConfig applies at the end of this method.
        newTicketButton = TicketButtonFactory.getNewTicketButton(getStartClass(), this);
        toolPanel.addComponent(newTicketButton, 'q');

        TextBausteinHandler tbh = getStartClass().getTextBaustein();
        // The text block button exists only when the handler offers blocks for this dialog name;
        // registering this dialog as popup listener lets popupMenuWillBecomeVisible fill the menu
        // each time it opens.
        if ((tbh != null) && (tbh.textbausteineAvailable(getName()) > 0)) {
            MenuButton mb;
            textBsteinBtn = mb = HelpDeskClient.getRollOverMenuButton("autotext_24.gif", "150", 10);
            textbPopup = mb.getPopup();
            textbPopup.addPopupMenuListener(this);
            toolPanel.addComponent(addButton(mb), 'h');
            tbh.addButton(getName(), mb);
        }

        DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton(this);
        if (jtapiDropi != null) {
            toolPanel.addComponent(jtapiDropi, 'o');
        }

        // Opening a request in the order editor needs both action access 1 and 5.
        if (getStartClass().checkAktionAccess(1) && getStartClass().checkAktionAccess(5)) {
            toolPanel.addComponent(addButton(HelpDeskClient.getToolBarImageButton("ticket_edit_24.gif", OPEN_ORDER,
                    10, this)), 'c');
        }

        duplicateButton = addButton(HelpDeskClient.getToolBarImageButton("ticket_copy_24.gif", AUFTRAG_DUPLIZIEREN,
                10, this));
        toolPanel.addComponent(duplicateButton, 'd');

        // Not passed through addButton, so resetButtonState sets its state by its own rule: a
        // single call that is not live support, SMTP available and action access -7.
        emailBtn = HelpDeskClient.getToolBarImageButton("email_24.gif", "EmailUser", 2, this);
        emailBtn.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation("EmailUser") + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + HelpDeskClient.getTranslation("EMAIL_AN_UserTT") + "</p></html>");
        emailBtn.setEnabled((getStartClass().isSmtpAvailable()) && (getStartClass().checkAktionAccess(-7)));
        toolPanel.addComponent(emailBtn, 'g');

        // The quick ticket menu is prepared in any case, since resetButtonState always sets this
        // button's state, but it is put on the toolbar only with the plugin and action access 5.
        quickiAnwendenButton = HelpDeskClient.getRollOverMenuButton("quickticket_24x24.png", "QuickiDefTit", 10);

        new PrepareQuickticketMenuShow(getStartClass(), quickiAnwendenButton, quickiAnwendenButton.getPopup(), false, this);
        if (getStartClass().isQuickTicketPluginAvailable() && getStartClass().checkAktionAccess(5)) {
            toolPanel.addComponent(quickiAnwendenButton, 'k');
        }

        // The workflow button sends command "154", which actionPerformed runs only after a full
        // plausibility check.
        if (getStartClass().checkAktionAccess(-20) && getStartClass().checkAktionAccess(5)) {
            toolPanel.addComponent(addButton(HelpDeskClient.getToolBarImageButton("workflow_24.gif", "154",
                    10, this)), 'l');
        }

        // Both history buttons are enabled by resetButtonState only while the loaded ticket has an
        // owner.
        historyUserButton = HelpDeskClient.getToolBarImageButton("history_user_24.gif",
                "HistorieBenutzer",
                10, this);
        toolPanel.addComponent(addButton(historyUserButton), 'm');

        // The label joins a translation with an instance property; the action command is "etwas",
        // which lists requests with the same identifier value.
        historyKennungButton = HelpDeskClient.getToolBarImageButton("history_comment_24.gif",
                HelpDeskClient.getTranslation("etwas") + getStartClass().getInstanceProperty("xSetx13"),
                8, "etwas", this);
        toolPanel.addComponent(addButton(historyKennungButton), 'n');

        // Plugin toolbar items join ticketRelatedButtons so they follow the selection like the
        // built-in ticket buttons; plugin errors are logged and the toolbar is built without those
        // items.
        try {
            ticketRelatedButtons.addAll(factory.createToolbarItems(TicketDispatchingToolbarExtension.class, toolPanel));
        } catch (Throwable er) {
            HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
        }

        try {
            // Each plugin updater is wrapped: the wrapper does nothing while no ticket is loaded,
            // otherwise it resets the view model from activeData, lets the plugin react, then
            // refreshes the toolbar and the field editability from the reset model.
            List<PluginDataChangeListener> updaters = factory.createInstances(
                    TicketDispatchingGUIDataUpdateExtension.class, PluginDataChangeListener.class);
            for (PluginDataChangeListener updater : updaters) {
                dataChangeListenerContext.addSubListener(new PluginDataChangeListener() {

                    @Override
                    public void notifyDataChange() {
                        if (ticketViewModel == null) {
                            return;
                        }
                        ticketViewModel.reset(activeData);
                        updater.notifyDataChange();
                        controller.updateToolbar(new TicketViewModel[] {ticketViewModel});
                        updateWithTicketProcessingModel(ticketViewModel);
                    }

                    @Override
                    public PluginDataChangeProvider[] getTargetProvider() {
                        return updater.getTargetProvider();
                    }
                });

                // fork listener in provider with context listener
                PluginDataChangeProvider[] targets = updater.getTargetProvider();
                // Each provider drops the plugin's own listener and is connected to the context
                // instead, so the plugin hears of changes only through its wrapper, after the view
                // model has been reset.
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

        add(BorderLayout.NORTH, toolPanel);

        configTreePopup();

        // Root node with key -1; its label shows the total request count through
        // OrganisationalNode.toString.
        wurzel = new OrganisationalNode(new DataObject(-1, HelpDeskClient.getTranslation("Anfragen"), 0,
                ResourceCache.getResourceImage("autorisation_16.gif")));

        JPanel tp = new JPanel(new BorderLayout());
        tp.add(BorderLayout.CENTER, initTree(wurzel, false));

        tp.setBorder(UtilFunctions.DIALOG_LEFT_BOTTOM_BORDER);

        final JTree tree = getTree();

        // The blockable model is installed before this dialog registers as selection listener, so
        // every selection event passes through it.
        tree.setSelectionModel(treeSelectionModel = new BlockableTreeSelectionModel(this, false));
        tree.addTreeSelectionListener(this);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() { // blocks collapsing while the selected call has unsaved changes

                    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                    }

                    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                        // With no selection collapsing is always allowed; otherwise isAllowed may
                        // ask to save, and only a cancel there throws the veto and keeps the node
                        // open.
                        TreePath currentPath = tree.getSelectionPath();
                        if (currentPath != null && // allow deselection
                                !isAllowed(LOCK_VIEW)) // check current call
                        {
                            throw new ExpandVetoException(event);
                        }
                    }
                });

        tree.add(treePopup);

        tree.setCellRenderer(new CallsTreeCellRenderer());

        horizontalSplit = new JSplitPane();
        horizontalSplit.add(tp, JSplitPane.LEFT);
        // getTabPanel reads pluginFields and additionalPluginTabs, so preLoadingOperations must
        // have run before this point.
        horizontalSplit.add(getTabPanel(), JSplitPane.RIGHT);

        // Runs after the toolbar and the tab panel exist because it touches newTicketButton,
        // quickiAnwendenButton, aufText, emailBtn and duplicateButton; with 0 selected calls it
        // disables the ticket buttons.
        resetButtonState(0, false);

        tree.addMouseListener(getPopupListener());
        // The Delete key binding exists only with action access 7, and the action still checks bit
        // 4 of the possible actions when pressed, so it does nothing while deletion is not offered
        // for the selection.
        if (getStartClass().checkAktionAccess(7)) {
            ActionMap actionMap = tree.getActionMap();
            actionMap.put("delete", new AbstractAction() { // delete key removes the selected requests

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if ((getPossibleActions() & 4) > 0) {
                                delete();
                            }
                        }
                    });
            InputMap inputMap = tree.getInputMap(JComponent.WHEN_FOCUSED);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        }

        add(BorderLayout.CENTER, horizontalSplit);

        setDefaultFocusableComponent(tree);
        // A default toolbar layout is stored only when the user has none, so a saved layout is
        // kept.
        if (getStartClass().getUserOption("dtool") == null) {
            getStartClass().setUserOption("dtool", "htctdtgtitktltmtnt");
        }
        toolPanel.initConfig('d', getStartClass());

        // Registers for user updates, which arrive in userDataChanged.
        UserUpdateHandler.getInstance(getStartClass()).addUserDataChangeListener(this);
    }

    @Override
    public void configToolPopup(MenuButtonPopup mbp) {
        // Rebuilds the menu on every call. The field menu is enabled only while the inquiry tab is
        // showing, because only its field container offers field configuration.
        mbp.removeAll();

        JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar"));
        toolPanel.initPopup(toolbarMenu);
        toolbarMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                UtilFunctions.DIALOG_CENTER_BORDER));
        mbp.add(toolbarMenu);

        JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
        if (anfragenPanel == tab.getSelectedComponent()) {
            auftragsDaten.configPopUp(felderMenu);
            felderMenu.getPopupMenu().setBorder(
                    BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1, false),
                            UtilFunctions.DIALOG_CENTER_BORDER));
        } else {
            felderMenu.setEnabled(false);
        }
        mbp.add(felderMenu);
    }

    /** die menügesteuerte Erweiterung ist bekannt */
    public void configWeitereFelderAddonn(WeitereFelder additionalFields) {
        // Must be set before firstVisibleCall, which moves the four customization fields into this
        // add-on when it is present.
        this.additionalFields = additionalFields;
    }

    private void configTreePopup() {
        // The quick ticket submenu is filled in handlePopupEvent; the delete entry is created only
        // with action access 7.
        quickiAnwendenTree = new JMenu(HelpDeskClient.getTranslation("QuickiAw"));
        quickiAnwendenTree.setName("QuickiAw");

        treePopup = new JPopupMenu();
        treePopup.add(quickiAnwendenTree);
        if (getStartClass().checkAktionAccess(7)) {
            deleteOrder = new JMenuItem(new EditAction("Löschen"));
            treePopup.add(deleteOrder);
        }
    }

    @Override
    public Icon getIcon() {
        return ResourceCache.getResourceImage("autorisation_32.gif");
    }

    /**
     * Registers a button as ticket-related and returns it, so creation and registration fit in one
     * expression.
     */
    private AbstractButton addButton(AbstractButton btn) {
        ticketRelatedButtons.add(btn);
        return btn;
    }

    private JPanel getTabPanel() {
        // The tab pane fills the panel and the controller button panel sits below it at full
        // width.
        GridBagLayout gbl = new GridBagLayout();
        JPanel pan = new JPanel(gbl);

        tab = new JTabbedPane();
        tab.setName("dispatchTab");
        UtilFunctions.insertComponent(tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, GridBagConstraints.BOTH,
                1.0, 1.0, GridBagConstraints.CENTER);

        buttonPanel = new ControllerButtonPanel(32859, this);
        UtilFunctions.insertComponent(buttonPanel, pan, gbl, 0, 1, 1, 1, UtilFunctions.WITHOUT_TOP,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.CENTER);

        // Weights for the two stacked parts of the first tab: the field panel keeps its natural
        // height and the text editor takes all extra height.
        double[] yWeights = new double[] {0.0, 1.0};

        JComponent[] compos = new JComponent[2];
        compos[0] = auftragsDaten = DispatchDialogFields.initFieldPanel(getStartClass(), this, pluginFields);
        auftragsDaten.setName("auftragsDaten");

        compos[1] = aufText = new SimpleEditor(getStartClass(), getName(), this);
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufText);
        aufText.setName("Auftragstext");

        tab.addTab(HelpDeskClient.getTranslation("Anfrage"), null,
                anfragenPanel = UtilFunctions.getWrappingPanel(compos, yWeights), null);

        // The user data tab is wrapped in a ticket user tab whose action opens the user manager
        // for the owner id currently held by userData.
        userTab = new UserDataTab(getStartClass(), this);

        ticketUserDataTab = new TicketUserDataTab(userTab, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                UserModel user = cache.getUser(((Number)userData.getValue()).intValue());
                getStartClass().showOptionDialog("OPTIONS_USERMANAGER_LITE",
                        SizesAndPositionFunctions.getFrame(Dispatch.this), new String[] {"201.5"}, user);
            }
        });
        // Option 32768 makes the master data action depend on privilege 8; without the option it
        // is always enabled.
        boolean stammdatenEnabled = true;
        if (getStartClass().isOptionSet(32768)) {
            stammdatenEnabled = getStartClass().hasPrivilege(8);
        }
        ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);

        tab.addTab(HelpDeskClient.getTranslation("Benutzerdaten"), null, ticketUserDataTab, null);
        userTab.initDataFields(getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);

        // Plugin tabs are inserted at their own positions; those that implement DataChangeListener
        // are told about each loaded call through notifier.
        for (int i = 0; i < additionalPluginTabs.size(); i++) {
            tab.insertTab(additionalPluginTabs.get(i).getPanelDescription(), null,
                    additionalPluginTabs.get(i).getPanel(), null, additionalPluginTabs.get(i).getPanelPosition());

            if (additionalPluginTabs.get(i) instanceof DataChangeListener) {
                notifier.addDataChangeListener((DataChangeListener)additionalPluginTabs.get(i));
            }
        }

        // Add-ons are configured before the change listener is added, so tab changes made there do
        // not reach stateChanged.
        configAddonsForDialog(null, toolPanel, tab);
        tab.addChangeListener(this);
        return pan;
    }

    @Override
    public String getCurrentUserDisplayName() {
        // The display name combines the user name with surname and first name from the user
        // record.
        Object uN = getFieldValue(TBLUSER_NAME);
        String uName = uN != null ? uN.toString() : null;
        return UtilityFunctions.getDisplayNameFor(uName,
                userData.getField(TBLUSER_NACH).getStringValue(),
                userData.getField(TBLUSER_VOR).getStringValue());
    }

    @Override
    public int getCurrentSelection() {
        // -1 when no single call is loaded.
        return currentCall != null ? currentCall.getTicketId() : -1;
    }

    @Override
    public Object getFieldValue(String[] dbColumname) {
        // Looks the column up in the data handler first. Columns without a field there get
        // fallbacks: the editor text, a placeholder status, the owner's user name from the cache,
        // or an add-on value. Text and status are matched by identity, so only the constants
        // themselves hit those branches, while the user name column is matched by content.
        DbFieldValues dbf = getField(dbColumname);
        if (dbf == null) {
            if (TBLAUF_AUFTRAG == dbColumname) {
                return new EditorText(aufText.getText(), aufText.isHtml());
            }
            if (HelpDeskDialog.TBLBUN_STATUS == dbColumname) {
                return new DataObject(0, null, -1, null);
            }
            if (TBLUSER_NAME[0].equals(dbColumname[0]) && TBLUSER_NAME[1].equals(dbColumname[1])) {
                // Without a loaded ticket there is no owner, so the name is null.
                if (activeData != null) {
                    Number num = (Number)getField(HelpDeskDialog.TBLAUF_USER).getValue();
                    return cache.getUser(num.intValue()).getName();
                }
                return null;
            }
            return getAddonFieldValue(dbColumname);
        }

        return dbf.getValue();
    }

    @Override
    public DbFieldValues getField(String[] name) {
        return getInternDataHandler().getField(name);
    }

    @Override
    public Properties getAllFieldValues() {
        // Starts from the data handler's field values. For every key that maps to a table column
        // and has a non-empty value, the providers run in list order, each receiving the previous
        // result; with providers A and B and value "3", the key ends up with B(A("3")). The
        // formatted ticket id is added under aufidxxx.
        Properties props = new Properties();
        getInternDataHandler().fetchFieldValues(props);

        for (Object key : props.keySet()) {
            int column = getColumnForName(key.toString());
            String value = props.getProperty(key.toString());
            if (column > -1 && value != null && value.length() > 0) {
                for (TableColumnValueProvider provider : customValueProviders) {
                    value = provider.getValueAt(value, column).toString();
                    props.setProperty(key.toString(), value);
                }
            }
        }

        if (currentCall != null) {
            props.setProperty("aufidxxx", TicketIdFormatter.getTicketID(String.valueOf(currentCall.getTicketId())));
        }

        return props;
    }

    @Override
    protected Integer getCurrentTicketId() {
        // Prefers the loaded call over the inherited answer.
        if (currentCall != null) {
            return currentCall.getTicketId();
        }
        return super.getCurrentTicketId();
    }

    @Override
    public void updateWithTicketProcessingModel(TicketViewModel source) {
        // Applies the view model's per-field editability by custom id, then locks the resource
        // field unless the state coordinator offers action id 8; with actions 2 and 5 only, the
        // resource becomes read-only. That last step only ever turns editing off.
        Map<String, Boolean> editableInfo = source.getFieldEditabilityInfo();
        Set<String> keys = editableInfo.keySet();
        for (String key : keys) {
            DbFieldValues field = getFieldByCustomId(key);
            if (field != null) {
                field.setEditable(editableInfo.get(key));
            }
        }

        ActionModel[] allAllowedActions = controller.getStateCoordinator().getAvailableActions();
        boolean isEscalatable = false;
        for (ActionModel allAllowedAction : allAllowedActions) {
            if (allAllowedAction.getActionId() == 8) {
                isEscalatable = true;
            }
        }
        DbFieldValues resource = getField(HelpDeskDialog.TBLAUF_RES);
        if (resource != null && !isEscalatable) {
            resource.setEditable(false);
        }
    }

    /**
     * Takes a priority from the owner's SLA: opt_PrioSelection 1 uses the customer's, 2 the user
     * group's, any other value none. Only positive priorities that differ from the current one are
     * applied.
     */
    private void checkForUserSpecificPriority(UserModel user) {
        try {
            int newPriority = -1;
            if (getStartClass().getSystemPropertyInt("opt_PrioSelection", -1) == 1) {
                newPriority = user.getCustomer().getSlaPriority();
            } else if (getStartClass().getSystemPropertyInt("opt_PrioSelection", -1) == 2) {
                newPriority = user.getUsergroup().getSlaPriority();
            }
            if (newPriority > 0) {
                DbFieldValues prioField = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_PRIO);
                int current = prioField.getIntValue();
                if (newPriority != current) {
                    prioField.setValue(new Integer(newPriority));
                    DbFieldValues resourceField = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_RES);
                    // The change is passed on only when a resource is set; fieldValueChanged then
                    // recalculates the deadline from the priority while noDeadlineSet is true.
                    // Example: priority 3, SLA priority 1 and resource 12 set priority 1 and
                    // recalculate.
                    if (resourceField.getIntValue() > 0) {
                        fieldValueChanged(prioField);
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception is printed and swallowed.
            t.printStackTrace();
        }
    }

    @Override
    public void fieldValueChanged(Changeable field) {
        // Field events before a ticket is loaded only produce a debug message.
        if (activeData == null) {
            HelpDeskClient.debugOut(this, field.getTableName() + '.' + field.getColumnName(), true);
            return;
        }
        // The owner field updates the displayed user name and may set an SLA priority; this runs
        // before the controller can reject the change.
        if (field.isDbField(TBLAUF_USER)) {
            Number userIdObj = (Number)field.getValue();
            if (userIdObj != null) {
                UserModel user = cache.getUser(userIdObj.intValue());
                ticketUserDataTab.setUserDisplayName(user);
                checkForUserSpecificPriority(user);
            } else {
                ticketUserDataTab.setUserDisplayName(null);
            }
        }

        HelpDeskClient.debugOut(this, "DBfieldValueChanged(DbFieldValues): " + field.getColumnName(), false);

        // A change the controller rejects ends handling here, so no deadline, resource or event
        // processing follows.
        if (!controller.changeAccepted(activeData, field.getField())) {
            return;
        }

        try {
            // A resource change reruns the resource message, the ticket-dependent actions and the
            // main tab buttons, and then also reaches the deadline branch below, which is a
            // separate if.
            if (field.isDbField(HelpDeskDialog.TBLAUF_RES)) {
                ResMsgInputBox.checkForRessourceMessage((DataObject)field.getValue(), this);
                setTicketDependentActions();
                getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            }
            // A manually set deadline stops automatic calculation until loadCall resets
            // noDeadlineSet for the next call. While it is still true, a resource change
            // recalculates the deadline with the resource argument and a priority change with the
            // priority argument; a category change checks that the resource fits it.
            if ("DeadlineZeit".equals(field.getColumnName())) {
                noDeadlineSet = false;
            } else if (noDeadlineSet && (field.isDbField(HelpDeskDialog.TBLAUF_RES))) {
                getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL).setInternValue(
                        getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), field.getField(), null,
                                null),
                        false);
            } else if (noDeadlineSet && "PriID".equals(field.getColumnName())) {
                getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL).setInternValue(
                        getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), null, field.getField(),
                                null),
                        false);
            } else if (field.isDbField(HelpDeskDialog.TBLAUF_KATEG)) {
                FieldUtilFunctions.checkResourceForCategory(field.getField(), getField(HelpDeskDialog.TBLAUF_RES));
            }

            // Listeners are told of the new values of the same ticket.
            controller.fireTicketSelectionChangedEvent(activeData);
        } catch (Exception er) {
            HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
        }
    }

    /**
     * Loads without force, so selecting the call already loaded does nothing.
     */
    private void loadCall(final CallNode call, final int selectionCount) {
        loadCall(call, selectionCount, false);
    }

    private void loadCall(final CallNode call, final int selectionCount, boolean force) {
        // force lets OPEN_ORDER reload the call already shown.
        if ((currentCall == call) && !force) {
            return;
        }

        // Set at once so a later onSuccess can tell whether its result still belongs to the
        // selection.
        currentCall = call;

        // No call: reports the change, closes add-ons, notifies listeners with null and clears the
        // loaded data, view model, plugin tabs, buttons and user name.
        if (call == null) {
            handleChanges(-1, -1, 0);
            addonLoad(false);
            controller.fireTicketSelectionChangedEvent(null);
            activeData = null;
            ticketViewModel = null;
            notifier.fireDataChangeEvent(null);
            resetButtonState(selectionCount, false);
            ticketUserDataTab.setUserDisplayName(null);
        } else {
            // Loads the ticket asynchronously; call() runs dataLoading and onSuccess installs the
            // result into the form.
            LockPane.callInPool(this, new AsyncCallback<TicketValues, Object>(0) {

                @Override
                public TicketValues call() throws Exception {
                    return dataLoading(call);
                }

                @Override
                public int getMinimumTime() {
                    return 500;
                }

                @Override
                public void onFailure(Throwable ex) {
                    HelpDeskClient.stacktraceOut(ex, "Action", getStartClass());
                }

                @Override
                public void onSuccess(TicketValues loadedTicket) {
                    if ((loadedTicket == null) || (currentCall == null) || (currentCall.getTicketId() != loadedTicket.getTicketId())) {
                        return; // loading failed or a newer node was selected during data loading
                    }

                    // Synchronizes on the same data handler as dataLoading and speichern, so
                    // loading, installing and saving do not interleave.
                    synchronized (getInternDataHandler()) {
                        // The view model and the plugin tabs are updated before the handlers post
                        // their values.
                        ticketViewModel = new TicketProcessingAdapter(loadedTicket, cache);
                        notifier.fireDataChangeEvent(currentCall);
                        try {
                            getInternDataHandler().postChange(true);
                            getUserDataHandler().postChange(true);
                            showProcessAndTask(loadedTicket);
                            // The user tab is editable only for an existing owner that is not
                            // deleted, and for owner id 0 only with privilege 8.
                            userTab.setEditable(
                                loadedTicket.getTicketOwner() != null && (loadedTicket.getTicketOwner().getUsrId() != 0 || getStartClass().hasPrivilege(8)) && !loadedTicket.getTicketOwner().isDeleted());
                            ticketUserDataTab.setUserDisplayName(loadedTicket.getTicketOwner());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        activeData = loadedTicket;
                        // The info text is the description up to the first occurrence of the
                        // subject: description "Note: printer jam" and subject "printer jam" give
                        // "Note: ". Without a description the text is empty.
                        Object txt = activeData.getPluginData("Description");
                        String text = txt != null ? txt.toString() : "";
                        if (activeData.getSubject().length() > 0 && text.indexOf(activeData.getSubject()) > -1) {
                            text = text.substring(0, text.indexOf(activeData.getSubject()));
                        }
                        buttonPanel.setInfoText(text);
                        aufText.setText(activeData.getInquiryText(), activeData.isInquiryHtmlText());
                        showMessage();

                        // A freshly created call only loses its new flag; an existing one is
                        // reported with handleChanges(id, 0, 1).
                        if (call.isNewUnsavedCall()) {
                            call.setNewUnsavedCall(false);
                        } else {
                            handleChanges(call.getTicketId(), 0, 1);
                        }
                        // The ITIL field is locked for protected types unless the session has
                        // privilege 4096.
                        getInternDataHandler().getField(HelpDeskDialog.TBLAUF_ITI).setEditable(
                                !activeData.getItilType().isProtectedType() || getStartClass().hasPrivilege(4096));
                        addonLoad(true);
                        // Live-support tickets and tickets with process actions are treated alike:
                        // their ticket buttons are disabled and the data handler gets false as
                        // second argument of setComponentState.
                        resetButtonState(selectionCount,
                                activeData.getTicketStateData().isLiveSupport()
                                        || activeData.getProcessAllowedActions().size() > 0);
                        controller.fireTicketSelectionChangedEvent(activeData);
                        getInternDataHandler().setComponentState(false,
                                !(activeData.getTicketStateData().isLiveSupport()
                                        || activeData.getProcessAllowedActions().size() > 0));
                        // The process field is always read-only right after loading.
                        DbFieldValues fieldByCustomId = getInternDataHandler().getFieldByCustomId(
                                "process.processfield");
                        if (fieldByCustomId != null) {
                            fieldByCustomId.setEditable(false);
                        }

                    }
                }
            }).setType(AsyncWorker.Type.OFF);
        }
        // Runs for every loadCall, even before the asynchronous load is done, so each selected
        // call starts with automatic deadline calculation.
        noDeadlineSet = true;
    }

    /**
     * Builds the ticket values: fetches the ticket, reads owner data from userData's result set,
     * stores the owner in the call node and fills the Description plugin data that onSuccess shows
     * as info text.
     */
    private TicketValues dataLoading(CallNode curCall) {
        TicketValues tv = null;
        try {
            synchronized (getInternDataHandler()) {
                tv = new TicketValues(new Integer(curCall.getTicketId()), true, this, getStartClass());
                TicketDataFetcher.updateTicketData(tv);
                tv.readUserData(userData.getResultSet());
                tv.setTicketOwner(UserDataBuilder.getUserData(userData.getResultSet(), tv.getTicketOwner(),
                        tv.getClientInstance().getDataCache()));
                curCall.setUser(tv.getTicketOwner());

                String inAccount = ((TicketDataModel)tv.getTicketSpecificData()).getCreationType();
                // Requests created from an e-mail account (creation type starting with er_) read
                // the description of their inquiry from the database; otherwise a dispatcher other
                // than the session owner is shown as "Dispatcher: name".
                if (inAccount.startsWith("er_")) {
                    // eintragen des erzeugenden E-Mail-Konto in die Beschreibung
                    CommandHandler.PreparedStatementWrapper pst = null;
                    JJResultSet rs = null;
                    try {
                        pst = getStartClass().getCommandHandler().getPreparedStatement("HDS",
                                "SelectReaEmail", 1, false);
                        pst.setInt(1, tv.getInquiryId());
                        rs = pst.executeQuery();
                        if (rs.next()) {
                            tv.setPluginData("Description", rs.getString("Description"));
                        }
                    } catch (Exception ex) {
                        HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
                    } finally {
                        // Close errors are ignored so they cannot hide the outcome of the query.
                        try {
                            rs.close();
                        } catch (Throwable e) {
                            // ignore
                        }
                        try {
                            pst.close();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                } else if (tv.getDispatcherId() > 0 && tv.getDispatcherId() != getStartClass().getSessionOwner().getUsrId()) {
                    UserModel dispatcher = cache.getUser(tv.getDispatcherId());
                    if (dispatcher != null) {
                        String value = "Dispatcher: " + UtilityFunctions.getDisplayNameFor(dispatcher.getName(),
                                dispatcher.getSurname(), dispatcher.getFirstname());
                        tv.setPluginData("Description", value);
                    }
                }

                // Tickets with process actions disable all buttons and actions; others get the
                // normal defaults back.
                if (tv.getProcessAllowedActions().size() > 0) {
                    buttonPanel.setEnabled(0);
                    setPossibleActions(0);
                    setDefaultButtons(0);
                } else {
                    setDefaultButtonsAllEnabled(getStartClass());
                }

                // This description replaces any set above.
                if (tv.getProcessAllowedActions().size() > 0) {
                    tv.setPluginData("Description", HelpDeskClient.getTranslation("process.editInWeb"));
                }

                // Lets showMessage report the lock of the newly loaded call once.
                messageShown = false;
            }
        } catch (Exception ex) {
            // On error the partly filled values, or null, are returned; onSuccess ignores null.
            HelpDeskClient.stacktraceOut(ex, "Dispatch " + currentCall.getTicketId(), getStartClass());
        }
        return tv;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // enable/disable create text block action for current tab panel
        if (textBsteinBtn != null) {
            // The text block button needs a loaded call and the inquiry tab, since the blocks go
            // into that tab's editor.
            textBsteinBtn.setEnabled((currentCall != null) && (anfragenPanel == tab.getSelectedComponent()));
        }
    }

    @Override
    public void valueChanged(TreeSelectionEvent evt) // listener on the tree selection to load the selected order
    {
        // Ignored while the tree is changed by code, for example during loadTheTree, clearTree or
        // the call node move in speichern.
        if (consumeEvent) {
            return;
        }

        // Add-ons of the previous call are closed before anything else changes.
        addonClose();
        buttonPanel.setInfoText("");

        // read current order
        DefaultMutableTreeNode node = null;
        TreePath tp = treeSelectionModel.getSelectionPath();
        if (tp != null) {
            node = (DefaultMutableTreeNode)tp.getLastPathComponent();
        }

        // these buttons are only usable with a selected node
        buttonPanel.getButton(16).setEnabled(node != null);
        buttonPanel.getButton(8).setEnabled(node != null);

        if (node == null) {
            loadCall(null, 0);
            return;
        }

        // determine type of selection event
        int selectionCount = treeSelectionModel.getSelectionCount();
        if ((selectionCount == 0) && (node.getParent() != null) && (currentCall == node.getUserObject())) {
            selectionCount = 1;
        }

        // One node: a call is loaded, while a location node gives a null call and a count of 0,
        // which clears the form.
        if (selectionCount == 1) // normal selection or deselection
        {
            CallNode call = node instanceof OrganisationalNode ? null : (CallNode)node.getUserObject();
            selectionCount = call == null ? 0 : 1;
            loadCall(call, selectionCount);
            setButtonPanelState(node);
        } else // multiple orders selected or de-select first one
        {
            // adjust selection count for parameter passed to workflow controller
            if ((selectionCount == 1) && (node != wurzel)) {
                selectionCount = 2;
            } else if (node == wurzel) {
                selectionCount = 0;
            }
            loadCall(null, selectionCount);
            setButtonPanelState(null);
        }

        // Restores the normal cursor after the selection has been handled.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // navigates through the orders of the tree
    public void buttonMove(String buttonCommand) {
        // Moves the selection for the move buttons. Nothing happens without locations or when the
        // save prompt is cancelled; when no target is found the root is selected.
        DefaultMutableTreeNode tn = null;
        Vector<?> alleOrte = wurzel.getChildVector();
        if (alleOrte.size() > 0) {
            if (!isAllowed(LOCK_VIEW)) {
                return;
            }

            // Detection is off while the selection is set by code and on again at the end.
            treeSelectionModel.setDetectionMode(false);

            if (buttonCommand.equals("BUTTON_MOVE_FIRST")) {
                tn = getNode((OrganisationalNode)alleOrte.elementAt(0), true);
            } else if (buttonCommand.equals("BUTTON_MOVE_PREVIOUS") || buttonCommand.equals("BUTTON_MOVE_NEXT")) {
                boolean prev = buttonCommand.equals("BUTTON_MOVE_PREVIOUS");
                TreePath path = getTree().getSelectionPath();
                if (path != null) {
                    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();
                    // On a location node, previous goes to the last call of the location before it
                    // and next to the first call of this location.
                    if (selectedNode instanceof OrganisationalNode) {
                        if (prev) {
                            int index = alleOrte.indexOf(selectedNode);
                            if (index > 0) {
                                // last one of previous location
                                tn = getNode((OrganisationalNode)alleOrte.elementAt(index - 1), false);
                            }
                        } else {
                            tn = getNode((OrganisationalNode)selectedNode, true);
                        }
                    } else {
                        // On a call, the neighbour in the same location is used, or the last or
                        // first call of the neighbouring location. Example: locations A [1, 2] and
                        // B [3], call 2 selected, next: index 1 is last in A, so the first call of
                        // B, 3, is chosen.
                        OrganisationalNode geb = (OrganisationalNode)selectedNode.getParent();
                        int index = geb.getIndex(selectedNode);
                        if (prev) {
                            if (index > 0) {
                                tn = (DefaultMutableTreeNode)geb.getChildAt(index - 1);
                            } else {
                                index = alleOrte.indexOf(geb);
                                if (index > 0) {
                                    tn = getNode((OrganisationalNode)alleOrte.elementAt(index - 1), false);
                                }
                            }
                        } else {
                            if (index + 1 < geb.getChildCount()) {
                                tn = (DefaultMutableTreeNode)geb.getChildAt(index + 1);
                            } else {
                                index = alleOrte.indexOf(geb);
                                if (index + 1 < alleOrte.size()) {
                                    tn = getNode((OrganisationalNode)alleOrte.elementAt(index + 1), true);
                                }
                            }
                        }
                    }
                } else {
                    // Without a selection, previous goes to the very last call and next to the
                    // very first.
                    if (prev) {
                        tn = getNode((OrganisationalNode)alleOrte.elementAt(alleOrte.size() - 1), false);
                    } else {
                        tn = getNode((OrganisationalNode)alleOrte.elementAt(0), true);
                    }
                }
            } else {
                // Any other move command selects the last call of the last location.
                tn = getNode((OrganisationalNode)alleOrte.elementAt(alleOrte.size() - 1), false);
            }
        }

        if (tn == null) {
            tn = wurzel;
        }
        TreePath tp = new TreePath(tn.getPath());

        getTree().setSelectionPath(tp);
        getTree().scrollPathToVisible(tp);

        treeSelectionModel.setDetectionMode(true);
    }

    private DefaultMutableTreeNode getNode(OrganisationalNode node, boolean first) {
        // Locations in the tree hold calls, because clearTree, removeNode and moveCallNode remove
        // empty ones.
        Vector<?> auftraege = node.getChildVector();
        return (DefaultMutableTreeNode)(first ? auftraege.elementAt(0) : auftraege.elementAt(auftraege.size() - 1));
    }

    // determines the enabled status of the buttons in the button panel
    public void setButtonPanelState(DefaultMutableTreeNode node) {
        // Builds the button panel mask. A call that is not live support adds 16, plus 4 with
        // access 5. Then 256 is added when the node is not the first call, 128 when it is not
        // exactly the first call of the first location, 512 when another call or location follows
        // and 1024 when it is not exactly the last. Example: A [1, 2], B [3], call 2 without
        // access 5 gives 16 + 256 + 128 + 512 + 1024 = 1936.
        int state = 0;

        if (node != null) {
            if (node != wurzel) {
                OrganisationalNode orgNode;
                DefaultMutableTreeNode aufNode;
                if (node instanceof OrganisationalNode) {
                    orgNode = (OrganisationalNode)node;
                    aufNode = null;
                } else {
                    orgNode = (OrganisationalNode)node.getParent();
                    // A call without a location only prints a trace and leaves the panel
                    // unchanged.
                    if (orgNode == null) {
                        System.out.println(" ************** a Problem ************** " + node + " " +
                                (node.getUserObject()).getClass().getName());
                        new Throwable().printStackTrace();
                        return;
                    }
                    CallNode call = (CallNode)node.getUserObject();
                    if (!call.isLiveSupport()) {
                        state = 16;

                        if (getStartClass().checkAktionAccess(5)) {
                            state += 4;
                        }
                    }
                    aufNode = node;
                }

                int gebIndex = wurzel.getChildVector().indexOf(orgNode);
                // A location node has nodeIndex -1, which counts as neither the first nor the last
                // call, so 128, 512 and 1024 are set for it.
                int nodeIndex = aufNode != null && orgNode.getChildVector() != null ?
                        orgNode.getChildVector().indexOf(aufNode) :
                        -1;

                if (nodeIndex > 0 || gebIndex > 0) {
                    state += 256;
                }

                if (nodeIndex != 0 || gebIndex != 0) {
                    state += 128;
                }

                if (nodeIndex + 1 < orgNode.getChildVector().size() || gebIndex + 1 < wurzel.getChildVector().size()) {
                    state += 512;
                }

                if (nodeIndex + 1 != orgNode.getChildVector().size() || gebIndex + 1 != wurzel.getChildVector().size()) {
                    state += 1024;
                }
            } else if (wurzel.getChildCount() > 0) {
                // The root with locations gets 1664, which is 128 + 512 + 1024 from the branch
                // above, without 256.
                state = 1664;
            }
        }

        buttonPanel.setEnabled(state);
    }

    /**
     * Disabling the tree leaves only button 16 enabled; re-enabling with cancel recomputes the
     * panel from the selection, while re-enabling without cancel leaves the panel as it is.
     */
    public void setMoveState(boolean state, boolean cancel) {
        getTree().setEnabled(state);
        if (!state) {
            buttonPanel.setEnabled(16);
        } else if (cancel) {
            TreePath path = getTree().getSelectionPath();
            if (path != null) {
                setButtonPanelState((DefaultMutableTreeNode)path.getLastPathComponent());
            } else {
                setButtonPanelState(null);
            }
        }
    }

    @Override
    public void toggleToolbar() {
        toolPanel.toggleVisibility();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Dispatches toolbar and button commands. The move and help tests come before the general
        // BUTTON_ prefix, so only the other button commands run in a locked worker.
        final String command = evt.getActionCommand();

        if (command.startsWith("BUTTON_MOVE_")) {
            buttonMove(command);
        } else if (command.equals("BUTTON_HELP")) {
            help();
        } else if (command.startsWith("BUTTON_")) {
            LockPane.call(this, new DefaultAsyncWorker<Void, Void>(null, false, this) {
                @Override
                public Void call() throws Exception {
                    // OK authorizes with follow status 100; commit saves the loaded call.
                    if (command.equals("BUTTON_OK")) {
                        setMessage(HelpDeskClient.getTranslation("Senden") + " ...");
                        autorisieren(100, true, this, null, false);
                    } else if (command.equals("BUTTON_COMMIT")) {
                        setMessage(HelpDeskClient.getTranslation("Speichern") + " ...");
                        speichern(false, currentCall.getTicketId(), this);
                    } else {
                        HelpDeskClient.debugOut(this, "Button Command: " + command, true);
                    }
                    return null;
                }
            });
        } else if (command.equals("NeuAuftrag")) {
            neu();
        } else if (command.startsWith("QUICKTICKET_NEW")) {
            // The quick ticket id follows the prefix: QUICKTICKET_NEW17 gives 17, applied to a
            // user picked in the search dialog.
            String idStr = command.substring("QUICKTICKET_NEW".length());
            UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(
                getStartClass(), SwingUtilities.getWindowAncestor(this),
                getStartClass().getJsonRpcClient());
            userauswahl.showUsersDialog("SelectUser", "", getStartClass().canCreateNewUsers());
            UserModel user = userauswahl.getSelectedUser();

            if (user != null) {
                getStartClass().showQuickTicket(Integer.parseInt(idStr), user, null);
            }
        } else if (command.startsWith("QUICKTICKET_ANWENDEN")) {
            String idStr = command.substring("QUICKTICKET_ANWENDEN".length());
            // Applying a quick ticket uses the loaded owner; no owner, a deleted one or one that
            // cannot be built shows an error instead.
            Object userDataObj = userData.getCurrentKey();
            if (userDataObj == null) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("ValidUser"),
                        HelpDeskClient.getTranslation("UserChange"), JOptionPane.ERROR_MESSAGE);
            } else {
                int usrId = ((Number)userDataObj).intValue();
                try {
                    UserModel user = UserDataBuilder.getUserData(userData.getResultSet(), cache.getUser(usrId), cache);
                    if ((user != null) && !user.isDeleted()) {
                        getStartClass().showQuickTicket(Integer.parseInt(idStr), user, this);
                    } else {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("ValidUser"),
                                HelpDeskClient.getTranslation("UserChange"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
                }
            }
        } else if (OPEN_ORDER.equals(command)) {
            // Unsaved changes are handled first; the call is then reloaded by force and authorized
            // with status 103, and the order editor opens for the returned id unless a window with
            // key 101_id is already open, loading the ticket after the window is built.
            if (!isAllowed(LOCK_VIEW)) {
                return;
            }
            loadCall(currentCall, 1, true);
            final String dispString = currentCall.toString();

            LockPane.callInPool(this, new DefaultAsyncWorker<Integer, Void>(HelpDeskClient.getTranslation(OPEN_ORDER)
                + " ...", false, this) {

                @Override
                public Integer call() throws Exception {
                    return autorisieren(103, true, this, null, false);
                }

                @Override
                public void onSuccess(Integer t) {
                    final int idx = t.intValue();
                    // A negative id means authorization did not go through, which is only logged.
                    if (idx > -1) {
                        final String orderKey = "101_" + idx;

                        if (!getStartClass().getMainTabPanel().showWindow(orderKey)) {
                            final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung(null, getStartClass(),
                                    "101");
                            // ... after the instance is created and the dialog is build the order is loaded
                            FinalOperation after = new FinalOperation() {

                                @Override
                                public void everythingDone() {
                                    auftragsPanel.loadTicket(idx, true);
                                }
                            };

                            getStartClass().getMainTabPanel().openWindow(getWindowReferenz(), orderKey, "#" + idx + " "
                                    + dispString, auftragsPanel, after);
                        }
                    } else {
                        HelpDeskClient.debugOut(this, "autorisieren -> " + idx, true);
                    }
                }
            });
        } else if ("EmailUser".equals(command)) {
            // Mail is allowed when the code has neither bit 2 nor bit 4 set, see the TICKET_
            // constants.
            int plausicheck = plausibel(); // verhindert Mailbox bei unvollständiger Eingabe
            if ((plausicheck & 6) == TICKET_NO_PROBLEMS) {
                final Email email = new Email(getStartClass(), "105", this, currentCall.getTicketId(), aufText.isHtml());
                FinalOperation after = new FinalOperation() {

                    @Override
                    public void everythingDone() {
                        // Runs when the mail window is built: fills preview, subject and
                        // recipients.
                        String inAccount = ((TicketDataModel)activeData.getTicketSpecificData()).getCreationType(); // Überprüfen auf erzeugendes E-Mail-Konto, da Eintrag E-Mail-Konto statt Sachbearbeiternamen

                        email.getPreview().setPreview(
                                ((TicketDataModel)activeData.getTicketSpecificData()).getLastProcessor(),
                                aufText.getText(),
                                aufText.isHtml());
                        email.setBetreff(getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SUBJ).getStringValue(),
                                getInternDataHandler().getField(HelpDeskDialog.TBLAUF_KATEG).getStringValue(),
                                inAccount);

                        String addresse = null;
                        int usr = userData.getResultSetInt("UsrID", 0);
                        // The owner's address is used when the owner id is positive, no creation
                        // type is known or the request came from an e-mail account; otherwise the
                        // inbound address of the inquiry is read from the database.
                        if (usr > 0 || inAccount == null || inAccount.startsWith("er_")) {
                            addresse = userData.getField("tblUser.Email").getStringValue();
                        } else {
                            CommandHandler.PreparedStatementWrapper pst = null;
                            JJResultSet rs = null;
                            try {
                                pst = getStartClass().getCommandHandler().getPreparedStatement("HDS",
                                        "SelectReaEmail", 1, false);
                                pst.setInt(1, activeData.getInquiryId());
                                rs = pst.executeQuery();
                                rs.next();
                                addresse = rs.getString("EmailIn");
                            } catch (Exception ex) {
                                HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
                            } finally {
                                try {
                                    rs.close();
                                } catch (Throwable e) {
                                    // ignore
                                }
                                try {
                                    pst.close();
                                } catch (Throwable e) {
                                    // ignore
                                }
                            }
                        }
                        email.setAddresses(addresse, null, null, null, false);

                        // Plugins may add To, CC and BCC addresses; those equal to the main
                        // address, ignoring case, are dropped again.
                        ClientComponentFactory factory = getStartClass().createLazyComponentFactory();
                        List<OpenEmailDialogListener> listeners = factory.createInstances(
                                OpenEmailDialogListenerExtension.class, OpenEmailDialogListener.class);
                        ArrayList<String> additionalAn = new ArrayList<>();
                        ArrayList<String> additionalCC = new ArrayList<>();
                        ArrayList<String> additionalBCC = new ArrayList<>();
                        ArrayList<String> origAn = new ArrayList<>();
                        if (addresse != null) {
                            origAn.add(addresse);
                        }
                        // the fields' own values, as the processing hands them on; getAllFieldValues gives their display
                        // values (for ticket field 4 the names of the users to add in copy, "" for none, not their list)
                        Properties fieldValues = new Properties();
                        getInternDataHandler().fetchFieldValues(fieldValues);
                        for (OpenEmailDialogListener l : listeners) {
                            l.openingEmailDialog(additionalAn, additionalCC, additionalBCC, fieldValues);
                        }
                        removeDoubles(origAn, additionalAn);
                        removeDoubles(origAn, additionalCC);
                        removeDoubles(origAn, additionalBCC);
                        if (additionalAn.size() > 0) {
                            email.addAdditionalAddressesToAn(additionalAn);
                        }
                        if (additionalCC.size() > 0) {
                            email.addAdditionalAddressesToCC(additionalCC);
                        }
                        if (additionalBCC.size() > 0) {
                            email.addAdditionalAddressesToBCC(additionalBCC);
                        }

                        // The tree and navigation stay disabled while the mail window is open;
                        // setMoveState with true enables the tree again.
                        setMoveState(false, false);

                    }

                    // Removes from low every entry equal to one in high, ignoring case, walking
                    // low backwards so removals do not shift entries still to be visited. Example:
                    // high [a@x], low [b@y, A@X] leaves [b@y].
                    private void removeDoubles(ArrayList<String> high, ArrayList<String> low) {
                        if (high == null || low == null) {
                            return;
                        }
                        for (int i = low.size() - 1; i >= 0; i--) {
                            String l = low.get(i);
                            for (String h : high) {
                                if (h.equalsIgnoreCase(l)) {
                                    low.remove(i);
                                }
                            }
                        }
                    }
                };

                // oberstes übergeordnetes Fenster übergeben
                getStartClass().getMainTabPanel().openWindow(getWindowReferenz(), null, "#" + currentCall.getTicketId() +
                        "  E-Mail",
                        email, after);
            } else {
                showError(plausicheck);
            }
        } else if ("154".equals(command)) {
            // The workflow dialog needs a fully plausible ticket; other codes only report a
            // missing text.
            final int plausicheck = plausibel(); // verhindert Mailbox bei unvollständiger Eingabe
            if (plausicheck == TICKET_NO_PROBLEMS) {
                new Anwenden(getStartClass(), this, currentCall.getTicketId());
            } else {
                showError(plausicheck);
            }
        } else if ("HistorieBenutzer".equals(command)) {
            // Uses the processing dialog's list when it can be shown, otherwise opens a request
            // list filtered by the owner id.
            final Bearbeitung bearb = (Bearbeitung)getStartClass().getMainTabPanel().showHDDialog("104");

            if (bearb != null) {
                final AuftragsListe listenAnsicht = bearb.showList();
                listenAnsicht.showOrdersOfUser(new int[] {activeData.getOwnerID()});
            } else {
                getStartClass()
                        .getMainTabPanel()
                        .showSomeOrders(
                                null,
                                HelpDeskClient.getCombinedTranslation("AuftraegeDesB", getCurrentUserDisplayName()),
                                getStartClass().getResourceIdVisibilitySQL(), 1,
                                "tblAuftraege.UsrID = " + activeData.getOwnerID());
            }
        } else if ("etwas".equals(command)) {
            // The search uses the trimmed identifier value; an empty value lists requests whose
            // identifier is empty or null.
            DbFieldValues kennung = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SPEZ);
            String etwasText = kennung.getStringValue().trim();

            if (etwasText.length() > 0) {
                // quotes are doubled so the value stays a string literal in the SQL condition
                getStartClass().getMainTabPanel().showSomeOrders(
                        null,
                        HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(), etwasText),
                        getStartClass().getResourceIdVisibilitySQL(), 1,
                        "tblAuftraege.spezFeld Like '" + etwasText.replace("'", "''") + '\'');
            } else {
                getStartClass().getMainTabPanel().showSomeOrders(
                        null,
                        HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(), etwasText),
                        getStartClass().getResourceIdVisibilitySQL(), 1,
                        "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)");
            }
        } else if (AUFTRAG_DUPLIZIEREN.equals(command)) {
            duplizierterAuftrag();
        } else if ("I_NOTICED_COMMAND".equals(command)) {
            // Resumes selection handling and selects the root, which clears the form through
            // valueChanged.
            consumeEvent = false;
            treeSelectionModel.setSelectionPath(new TreePath(wurzel.getPath()));
        } else if ("JTAPI".equals(command)) {
            // No matching user for the calling number gives a message, several open a user search
            // prefilled with the number, and one starts a new request for that user at once with
            // resource 0.
            JtapiInformation result = getStartClass().getTelephoneAnswer(false);
            if (result.getCountOfPossiblyConnectedUsers() == 0) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoDataSearch"),
                        HelpDeskClient.getTranslation("msgNoDataSearchTit"), JOptionPane.INFORMATION_MESSAGE);
            } else if (result.getCountOfPossiblyConnectedUsers() > 1) {
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(getStartClass(),
                        SwingUtilities.getWindowAncestor(this), getStartClass().getJsonRpcClient());
                String searchString = HelpDeskClient.getTranslation("Telefon") + ": " +
                        result.getConnectedPoneNumber();
                userauswahl.showUsersDialog("SelectUser", searchString, getStartClass().canCreateNewUsers());
                UserModel user = userauswahl.getSelectedUser();

                if (user != null) {
                    int resid = 0;
                    if (user.getUsergroup() != null) {
                        UsergroupModel userGroup = user.getUsergroup();
                        resid = userGroup.getDefaultAuthorisationResource();
                    }

                    // The resource comes from the user group's default here, because this path
                    // calls neu(int, Integer) directly.
                    neu(resid, new Integer(user.getUsrId()));
                }
            } else {
                neu(0, Integer.valueOf(result.getPossiblyConnectedUsrIDs()[0]));
            }
        } else if ("jtapi".equals(command)) {
            Bearbeitung.handleJtapiShowTicketRequest(getStartClass(), this, null);
        } else {
            HelpDeskClient.debugOut(this, "Unknown command: " + command, false);
        }
    }

    @Override
    public void executeWorkflow(final int id, final Anwenden wfAnwendenDialog) {
        // Runs the workflow only for the loaded call. For another id it only checks that the call
        // is still in the tree and returns, so nothing is saved for an outdated selection.
        LockPane.call(this, new DefaultAsyncWorker<Void, Void>(HelpDeskClient.getTranslation("WorkFlowAw") + " ...",
                false, this) {

            @Override
            public Void call() throws Exception {
                try {
                    if ((currentCall == null) || (id != currentCall.getTicketId())) // verhindert Speicherung bei überholter Auswahl
                    {
                        DefaultMutableTreeNode auftragsNode = getAuftragsNode(currentCall, id);
                        if (auftragsNode == null) {
                            HelpDeskClient.debugOut(this, "Node for workflow not available " + id, true);
                            return null;
                        }
                    } else {
                        // With a plausible ticket: authorizes, writes the steps of workflow action
                        // -20 and sets the bundle status to that action's resulting status.
                        Object usrKey = userData.getCurrentKey();
                        if (plausibel() == TICKET_NO_PROBLEMS) {
                            autorisieren(100, false, this, null, false);
                            ActionModel actWf = cache.getAction(-20);
                            writeWorkflowSteps(wfAnwendenDialog, actWf, usrKey, id, "Disp_Ticket");
                            getStartClass().setBuendelStatus(id, actWf.getResultingStatus().getStatusId(),
                                    2, 0);
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Dispatch.this, UtilFunctions.getMessageFromError(ex),
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe", getStartClass());
                }
                return null;
            }
        });
    }

    @Override
    public boolean canHideField(DbFieldValues field) {
        // Resource and subject cannot be hidden; plausibel checks the resource, and textAvailable
        // and speichern read the subject.
        if (field.isDbField(TBLAUF_RES)) {
            return false;
        }
        if (field.isDbField(TBLAUF_SUBJ)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isUserChangeable() {
        return false;
    }

    @Override
    public void firstVisibleCall() {
        // Runs when the dialog is first shown: loads the tree and creates the data handlers, which
        // the form needs before any call can be loaded.
        horizontalSplit.setResizeWeight(0.25);
        treeLoader.loadTreeData();
        // 1152 is 1024 + 128, two of the flags setButtonPanelState sets for a node that is neither
        // first nor last.
        buttonPanel.setEnabled(wurzel.getChildCount() > 0 ? 1152 : 0);

        // The intern handler must exist before userData is added to it as slave below.
        setInternDataHandler(new DataEditHandler(getStartClass(), "DispatcherData", null, false, this));
        auftragsDaten.setFieldHandler(getInternDataHandler());

        // With the add-on, the four customization fields leave the field panel and are laid out in
        // the add-on at rows 0, 2, 4 and 6, label in column 0 and editor in column 2; three of the
        // add-on's fields are added as value fields.
        if (additionalFields != null) {
            DbFieldValues[] moveFields = auftragsDaten.removeFields(
                    new String[][] {TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4});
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

            for (int i = 0; i < 3; i++) {
                getInternDataHandler().addValueField(additionalFields.getField(i));
            }
        }

        // The user handler follows the owner field, shows its value there, and lets the owner
        // field's user search create new users through createNewUser.
        userData = new DataEditHandler(getStartClass(), "User_ID", TBLAUF_USER, false, this);
        userData.setUserDataFlag();
        userTab.setFieldHandler(userData);
        getInternDataHandler().addSlave(userData);
        userData.setDisplayField(getField(HelpDeskDialog.TBLAUF_USER));

        DbFieldPanelAdapter panelAdapter = (DbFieldPanelAdapter)(Object)getField(HelpDeskDialog.TBLAUF_USER);
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)panelAdapter.getInternalController();
        controller.setNewUserCreator(this);
        panelAdapter.setDependentHandler(userData); // Einbau für dependent-Handling für die Verzahnung des userData-Handlers
        try {
            // Posts the empty state once; errors are ignored.
            getInternDataHandler().postChange(false);
        } catch (Throwable e) {
        }
    }

    @Override
    public void dialogActionImpl(int typ) {
        // Type 0 means the dialog was activated: pending server changes reload the tree; a call
        // lost in an earlier refresh, with consumeEvent still set, is reported; otherwise the lock
        // message of the loaded call may be shown.
        if (typ == 0) // dialog activated
        {
            if (changeMarker) {
                handleChanges();
            } else if (!firstShow && consumeEvent) {
                new UserBlockBox(getStartClass().getFrame(), this, // inform user that order will now be removed
                        HelpDeskClient.getCombinedTranslation("msgAuftragAuto",
                                getInternDataHandler().getField(HelpDeskDialog.TBLAUF_AUFNR).getStringValue()),
                        HelpDeskClient.getTranslation("msgAuftragAutoTit"), JOptionPane.INFORMATION_MESSAGE, null, false);
            } else {
                showMessage();
            }
            getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            firePropertyChange("DIALOG_INITIALIZED", false, true);
        }

        // The divider is placed later on the event thread so the split pane already has its size.
        if (firstShow || typ == 0) {
            firstShow = false;
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    horizontalSplit.setDividerLocation(0.2);
                }
            });
        }
    }

    private void setTicketDependentActions() {
        // Starts from the defaults and removes 512 when the resource is not editable for action
        // 200 or the ticket is live support, and 4 for live support. Example: defaults 1663 with a
        // resource that is not editable give 1151. Each bit is tested before subtracting, so it is
        // never removed twice. Needs activeData to be set.
        int availableActions = getDefaultButtons();
        // removes actions that are not allowed for the selected resource or for live support tickets
        if ((availableActions & 0x200) > 0) {
            int resKey = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_RES).getIntValue();

            if (resKey > 0 && !getStartClass().isEditable(200, resKey)) {
                availableActions -= 512;
            } else if (activeData.getTicketStateData().isLiveSupport()) {
                availableActions -= 512;
            }
        }

        if (((availableActions & 4) > 0) && activeData.getTicketStateData().isLiveSupport()) {
            availableActions -= 4;
        }
        setPossibleActions(availableActions);
    }

    private void resetButtonState(int selectedCallCount, boolean liveSupport) {
        // Base mask 1136, plus 1 when new tickets may be created. For exactly one call the mask is
        // then replaced by setTicketDependentActions; for several, delete (4) is added with access
        // 7 unless live support.
        setPossibleActions(1136);
        boolean canNewTickets = getStartClass().checkAktionAccess(4);
        if (canNewTickets) {
            setPossibleActions(getPossibleActions() + 1);
        }
        newTicketButton.setEnabled(canNewTickets);

        boolean ticketSelection = false;
        if (selectedCallCount == 1) {
            ticketSelection = true;
            setTicketDependentActions();
        } else if (selectedCallCount > 0) {
            if (!liveSupport && getStartClass().checkAktionAccess(7)) {
                setPossibleActions(getPossibleActions() + 4);
            }
        }

        quickiAnwendenButton.setEnabled(ticketSelection && !liveSupport);
        getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
        aufText.setEnabled(ticketSelection && !liveSupport);
        //disable fields

        if (getInternDataHandler() != null && !ticketSelection) {
            // Without a single selection the fields are posted empty, the text is cleared, plugin
            // tabs are told there is no call and the first tab is selected.
            try {
                getInternDataHandler().postChange(false);
            } catch (Exception er) {
                HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
            }
        }
        if (!ticketSelection) {
            aufText.setText("", false);
            notifier.fireDataChangeEvent(null);
            if (tab.getSelectedIndex() != 0) {
                tab.setSelectedIndex(0);
            }
        }

        // Ticket buttons follow one rule: exactly one call that is not live support.
        for (int i = 0; i < ticketRelatedButtons.size(); i++) {
            ticketRelatedButtons.get(i).setEnabled(ticketSelection && !liveSupport);
        }

        // Runs after the loop, which just set the duplicate button's state, and adds the right to
        // create tickets as a further condition.
        duplicateButton.setEnabled(duplicateButton.isEnabled() && canNewTickets);
        emailBtn.setEnabled(ticketSelection && getStartClass().isSmtpAvailable() && !liveSupport &&
                getStartClass().checkAktionAccess(-7));
        // The history buttons keep their state while nothing is loaded.
        if (activeData != null) {
            boolean isNullOwner = activeData.getTicketOwner() == null;
            historyUserButton.setEnabled(!isNullOwner);
            historyKennungButton.setEnabled(!isNullOwner);
        }
    }

    /**
     * Shows a given order: sets its owner in userData, reports it with mark type 2, then adds and
     * selects its node.
     */
    public void showOrder(int usr, int order) {
        userData.valueChange(new Integer(usr), false);
        userTab.setEditable(usr != 0 || getStartClass().hasPrivilege(8));
        handleChanges(order, 0, 2);
        buildNode(order, usr);
    }

    /**
     * inserts a newly created request into the tree and selects it
     * @param key the ticket id of the request
     * @param usrId the id of the ticket owner
     */
    private void buildNode(int key, int usrId) {
        // The location comes from the owner's GebID, -1 when missing; a new location node is
        // created and sorted in when needed.
        OrganisationalNode ortNode = findGebNode(userData.getResultSetInt("GebID", -1), false);
        boolean existingNode = ortNode.getChildCount() > 0;

        // A new location has no calls yet; the expanded states are saved so they can be restored
        // after the root reload below.
        if (!existingNode) {
            fetchExpandedPaths();
        }

        UserModel user = cache.getUser(usrId);
        try {
            user = UserDataBuilder.getUserData(userData.getResultSet(), user, cache);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The node is marked new and gets version -1, so clearTree takes it into the next refresh
        // instead of removing it before the server lists it; its inquiry date is set to now until
        // the server sends the real one.
        CallNode call = new CallNode(key, user, true, inquiryDateFormatter);

        // Eingangsdatum vorläufig auf die aktuelle Zeit setzen
        call.setInquiryDate(new Timestamp(System.currentTimeMillis()));
        call.setVersion(-1);

        final DefaultMutableTreeNode callNode = new DefaultMutableTreeNode(call);

        ortNode.add(callNode);
        // The selection listener is removed during the model reload and added again later on the
        // event thread just before the new node is selected, so only that selection loads the
        // call.
        getTree().removeTreeSelectionListener(this);
        recalculateNodes();

        ((DefaultTreeModel)getTree().getModel()).reload(existingNode ? ortNode : wurzel);
        // A new location reloads the root and restores expansion; an existing one reloads only its
        // location.
        if (!existingNode) {
            resetExpandedPaths();
            TreePath path = new TreePath(ortNode.getPath());
            getTree().expandPath(path);
        } else {
            new ExecuteTreeModelAction((DefaultTreeModel)getTree().getModel(), wurzel, 5);
            new ExecuteTreeModelAction((DefaultTreeModel)getTree().getModel(), ortNode, 1);
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                getTree().addTreeSelectionListener(Dispatch.this);
                treeSelectionModel.setSelectionPath(new TreePath(callNode.getPath()));
            }
        });
    }

    /**
     * Selects a ticket later on the event thread; for a ticket not in the tree the lookup returns
     * null and the resulting exception is logged.
     */
    public void selectTicket(final int ticketId) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    DefaultMutableTreeNode ticketNode = getCallInAllNodes(ticketId);
                    TreePath tp = new TreePath(ticketNode.getPath());
                    getTree().expandPath(tp);
                    getTree().setSelectionPath(tp);
                    getTree().scrollPathToVisible(tp);
                } catch (Exception ex) {
                    Logging.getStatic().error(ex, "Ticket selection " + ticketId);
                }
            }
        });
    }

    @Override
    public void collapse() {
        // Collapse is refused when the user cancels the save prompt.
        if (!isAllowed(LOCK_VIEW)) {
            return;
        }
        super.collapse();
    }

    @Override
    public void neu() {
        // Resource 0 lets neu(int) take the user group's default.
        neu(0);
    }

    public void neu(int resid) {
        // Asks for a user; a cancelled search creates nothing. With resource 0 the group's default
        // authorization resource is proposed.
        if (!isAllowed(LOCK_VIEW)) {
            return;
        }

        UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(getStartClass(),
                SwingUtilities.getWindowAncestor(this), getStartClass().getJsonRpcClient());
        userauswahl.showUsersDialog("SelectUser", "", getStartClass().canCreateNewUsers());
        UserModel user = userauswahl.getSelectedUser();

        // Default Resource aus Benutzergruppe vorschlagen
        if (user != null) {
            if (resid == 0) {
                if (user.getUsergroup() != null) {
                    UsergroupModel userGroup = user.getUsergroup();
                    resid = userGroup.getDefaultAuthorisationResource();
                }
            }
            neu(resid, new Integer(user.getUsrId()));
        }
    }

    public void neu(final int resid, final Integer user) {
        // Inserts a new request for the user and resource asynchronously and adds its node; the
        // statement's result is used as the new ticket id, and a negative value is an error shown
        // to the user. On success focus goes to the subject field.
        LockPane.callInPool(this, new AsyncCallback<Void, Void>(0) {

            @Override
            public Void call() throws Exception {
                CommandHandler.PreparedStatementWrapper pst = null;
                try {
                    // The parameter count 8 matches the eight named values that
                    // setOrderDefaultValues sets.
                    pst = setOrderDefaultValues(user, Integer.valueOf(resid), null, htmlText, 8);
                    final int idNeu = pst.executeUpdate();
                    if (idNeu > -1) {
                        buildNode(idNeu, user);
                    } else {
                        throw new Exception("Error creating  new request!\nSee log files on HelpdDesk Server");
                    }
                } finally {
                    try {
                        pst.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(Void t) {
                DbFieldValues dbf = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SUBJ);
                dbf.getRightComponent().requestFocus();
            }

            @Override
            public void onFailure(Throwable ex) {
                JOptionPane.showMessageDialog(Dispatch.this, ex.getMessage(),
                        HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
            }
        });
    }

    /**
     * Setzen der Default-Werte für eine neue Anfrage
     * @param user der User
     * @param res die Ressource
     * @param spez Eintrag für das Spezialfeld
     * @param html Text im HTML Format
     * @param paramCount Anzahl der Parameter des Statements
     * @return das PreparedStatement
     * @throws SQLException
     */
    private CommandHandler.PreparedStatementWrapper setOrderDefaultValues(Integer user, Integer res, String spez,
            boolean html,
            int paramCount) throws SQLException {
        // Loads the user into userData first, since the identifier below is read from its result
        // set and the user tab's editability depends on the id.
        userData.valueChange(user, false);
        userTab.setEditable(user.intValue() != 0 || getStartClass().hasPrivilege(8));

        CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement("HDS",
                "New_Order", paramCount, false);

        String kennung;
        // Without an explicit value the identifier is the user's column named by the client's
        // identifier setting, or empty when there is none.
        if (spez == null) {
            kennung = (getStartClass().getKennung() != null ?
                    userData.getResultSet().getString(getStartClass().getKennung()) :
                    "");
        } else {
            kennung = spez;
        }

        // These eight named values match a count of 8 in neu; setDataObject adds further values
        // and passes a larger count.
        pst.setObject("UsrID", user);
        pst.setObject("ResID", res);
        pst.setObject("typString", "Disp_Ticket");
        Integer usrID = new Integer(getStartClass().getSessionOwner().getUsrId());
        pst.setObject("DispID", usrID);
        pst.setObject("producer", usrID);
        pst.setObject("hdsession", getStartClass().getSessionID());
        pst.setObject("spezFeld", kennung);
        pst.setObject("html", html ? 1 : 0);

        return pst;
    }

    public void setDataObject(DataObject data)
    // expected objects: (TicketViewModel template, Number siblingOrderId, [Number attachmentReaId]) - the last one is optional and only used for duplicates
    {
        // Creates a request from a template view model. The parameter count follows the values
        // set: 8 defaults plus priority give 9, plus inquiry text 10, and a duplicate adds 12 more
        // values for 21.
        if (data.getObjects() != null) {
            if (data.getObjects()[0] instanceof TicketViewModel) {
                TicketViewModel templateTicket = (TicketViewModel)data.getObjects()[0];
                TicketData ticketData = templateTicket.getData();
                // Cancelling the save prompt stops before anything is inserted.
                if (!isAllowed(LOCK_VIEW)) {
                    return;
                }

                CommandHandler.PreparedStatementWrapper pst = null;
                try {
                    User ticketOwner = templateTicket.getTicketOwner();
                    // A template without owner gives user id 0; the attachment reference is -1
                    // unless a third object is given.
                    Integer usrid = ticketOwner == null ? 0 : ticketOwner.getUsrId();
                    Integer res = templateTicket.getResource().getResourceId();
                    Integer prio = templateTicket.getPriority().getPriorityId();
                    Integer reaId = data.getObjects().length > 2 ? ((Number)data.getObjects()[2]).intValue() : Integer.valueOf(
                            -1).intValue();

                    int auftrag = 1;
                    String inquiryText = ticketData.getInquiryText();
                    pst = setOrderDefaultValues(usrid, res, ticketData.getIdentifier(),
                            templateTicket.isDuplicate() ? ticketData.isInquiryHtmlText() : htmlText,
                            templateTicket.isDuplicate() ? 21 :
                                    (inquiryText != null && !inquiryText.isEmpty()) ? 10 : 9);

                    pst.setObject("PriID", prio);

                    if (templateTicket.isDuplicate()) {
                        pst.setObject("KlaID",
                                Integer.valueOf(templateTicket.getClassification().getClassificationId()));
                        pst.setObject("ItiID", Integer.valueOf(templateTicket.getItilData().getItilType().getItilId()));
                        pst.setObject("Betreff", ticketData.getSubject());
                        pst.setObject("Auftrag", inquiryText);
                        pst.setObject("BetID",
                                (templateTicket.getCategory() != null ?
                                        Integer.valueOf(templateTicket.getCategory().getCategoryId()) :
                                        null));
                        pst.setObject("AttachmentRef", reaId);
                        pst.setObject("BunFeld1", ticketData.getCustomizationField1());
                        pst.setObject("BunFeld2", ticketData.getCustomizationField2());
                        pst.setObject("BunFeld3", ticketData.getCustomizationField3());
                        pst.setObject("BunFeld4", ticketData.getCustomizationField4());
                        pst.setObject("DeadlineZeit", ticketData.getDeadline());
                        pst.setObject("SollZeit", ticketData.getTargetTime());
                    } else if (ticketData.getInquiryText() != null && !ticketData.getInquiryText().isEmpty()) {
                        pst.setObject("Auftrag", inquiryText);
                    }

                    // The insert returns the new ticket id; the node is built and, with option
                    // 65536 and a sibling id of 0 or more, the two tickets are linked.
                    auftrag = pst.executeUpdate();
                    if (auftrag > -1) {
                        buildNode(auftrag, usrid);

                        // create link for previous order
                        Number siblingOrder = (Number)data.getObjects()[1];
                        if (getStartClass().isOptionSet(65536) &&
                                siblingOrder.intValue() > -1) {
                            LinkedItemsPanel.createNewLink(getStartClass(), 3, siblingOrder
                                    .intValue(), auftrag);
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNeuTicketFehler"),
                                HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception er) {
                    HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
                } finally {
                    if (pst != null) {
                        try {
                            pst.close();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    private void duplizierterAuftrag() {
        try {
            // The button is disabled at once; resetButtonState decides its state again on the next
            // selection.
            duplicateButton.setEnabled(false);
            DbFieldValues resFeld = getField(HelpDeskDialog.TBLAUF_RES);
            DataObject resObj = (DataObject)resFeld.getValue();
            Number userIdObj = (Number)userData.getValue();
            // The new ticket takes the category as its path text (column Betreff), not its id.
            CategoryModel category = cache.getCategory(getInternDataHandler().getField(HelpDeskDialog.TBLAUF_KATEG).getIntValue());
            // The duplicate copies owner (-1 if none), resource (0 if none), subject, text,
            // identifier, category path, priority, classification and ITIL type from the form,
            // then deadline, the four customization fields and target time.
            TicketProcessingModelImpl ticket = TicketBuilder.getTicketFromData(
                    getStartClass(),
                    userIdObj != null ? userIdObj.intValue() : -1,
                    resObj != null ? resObj.key : 0,
                    getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SUBJ).getStringValue(),
                    aufText.getText(),
                    aufText.isHtml(),
                    getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SPEZ).getStringValue(),
                    category != null ? category.getFullPath() : null,
                    getInternDataHandler().getField(HelpDeskDialog.TBLAUF_PRIO).getIntValue(),
                    getInternDataHandler().getField(HelpDeskDialog.TBLAUF_KLA).getIntValue(),
                    getInternDataHandler().getField(HelpDeskDialog.TBLAUF_ITI).getIntValue()
            );

            ticket.setDuplicate(true);
            TicketDataModel ticketData = ticket.getData();
            ticketData.setDeadline((Date)getInternDataHandler().getField(HelpDeskDialog.TBLAUF_DEADL).getValue());
            ticketData.setCustomizationField1(getInternDataHandler().getField(HelpDeskDialog.TBLBUN_BUN1).getStringValue());
            ticketData.setCustomizationField2(getInternDataHandler().getField(HelpDeskDialog.TBLBUN_BUN2).getStringValue());
            ticketData.setCustomizationField3(getInternDataHandler().getField(HelpDeskDialog.TBLBUN_BUN3).getStringValue());
            ticketData.setCustomizationField4(getInternDataHandler().getField(HelpDeskDialog.TBLBUN_BUN4).getStringValue());
            ticketData.setTargetTime((Number)getInternDataHandler().getField(HelpDeskDialog.TBLBUN_ZEIT).getValue());

            // Hands the new ticket to the main tab together with the current ticket and inquiry
            // ids.
            getStartClass().getMainTabPanel().neuerAuftrag(getName(), ticket,
                    activeData.getTicketId().intValue(), activeData.getInquiryId());
        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
        }
    }

    // ------------------------------------------------------------
    private void handleChanges(int auftrag, int currentStatus, int markTyp) {
        // Reports a ticket change to the client with the given status and mark type.
        getStartClass().meldeChangeInOffenen(auftrag, currentStatus, markTyp);
    }

    /** löscht die ausgewählten Anfragen nach Rückfrage */
    @Override
    public void delete()
    /*- Collects marked orders, deletes them on the server and logs the deletion */ {
        // Deletes the selected requests after confirmation; the question names the number of a
        // single request, or the count for several.
        final ArrayList<DefaultMutableTreeNode> nodes = getSelectedOrders();
        if ((nodes == null) || (nodes.size() == 0)) {
            HelpDeskClient.debugOut(this, "Delete no order nodes selected!", true);
            return;
        }

        String str;

        if (nodes.size() == 1) {
            // display information about currently edited order that will be deleted
            str = HelpDeskClient.getCombinedTranslation("msgLoeschenAnfrage",
                    getInternDataHandler().getField(HelpDeskDialog.TBLAUF_AUFNR).getStringValue());
        } else {
            // common message for multiple selection
            str = HelpDeskClient.getCombinedTranslation("msgLoeschenAnfrageM", nodes.size() + "");
        }

        if (JOptionPane.showConfirmDialog(this, str, HelpDeskClient.getTranslation("Löschen"), // and ask the user
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // -----------------------
            // local cleaning in mask
            // and in tree -----------
            resetButtonState(0, false);
            // Buttons are reset and expansion saved before nodes are removed; with several nodes
            // the selection is cleared too.
            fetchExpandedPaths();

            if (nodes.size() > 1) {
                treeSelectionModel.setSelectionPath(null);
            }
            String aufIdText = null;
            final int[] ids = new int[nodes.size()];
            // Ids are filled by index while the log text is built backwards: nodes 5, 7, 9 give "
            // 9, 7, 5".
            for (int i = nodes.size() - 1; i >= 0; i--) {
                try {
                    DefaultMutableTreeNode node = nodes.get(i);
                    CallNode call = (CallNode)node.getUserObject();

                    if (aufIdText == null) {
                        aufIdText = " " + call.getTicketId();
                    } else {
                        aufIdText += ", " + call.getTicketId();
                    }
                    ids[i] = call.getTicketId();
                } catch (Exception e) {
                    HelpDeskClient.stacktraceOut(e, "Dispatch", getStartClass());
                }
            }

            // Text für das Protokoll ----------------------------
            final String protokollIds = aufIdText;
            // The form is cleared before the server call, so no ticket being deleted stays loaded.
            loadCall(null, 0);

            LockPane.callInPool(this, new AsyncCallback<Void, Void>(0) {

                @Override
                public Void call() throws Exception {
                    // Deletes on the server by RPC; only on success are the nodes removed,
                    // expansion restored and the deletion logged, while a failure is logged and
                    // shown.
                    JsonRpcClient rpc = getStartClass().getJsonRpcClient();
                    DeleteTickets deleter = rpc.createRPCProxy(DeleteTickets.class);
                    deleter.executeDelete(ids, false, getStartClass().getSessionID(),
                            HelpDeskClient.getTranslation("AnfrageLoeschen"));
                    return null;
                }

                @Override
                public void onFailure(Throwable ex) {
                    Logging.getStatic().error(ex, "Delete Tickets");
                    JOptionPane.showMessageDialog(Dispatch.this, UtilFunctions.getMessageFromError(ex),
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                }

                // then update in GUI
                @Override
                public void onSuccess(Void result) {
                    for (int i = nodes.size() - 1; i >= 0; i--) {
                        removeNode(nodes.get(i));
                    }

                    resetExpandedPaths();
                    Logging.getStatic().info(
                            HelpDeskClient.getTranslation("Anfrage") + protokollIds + ' ' +
                                    HelpDeskClient.getTranslation("geloescht"),
                            "Löschen");
                }
            });

        }
    }

    protected void removeCurrentCall(int id) {
        // Removes the node only when the given id is the loaded call.
        if ((currentCall != null) && (currentCall.getTicketId() == id)) {
            removeNode(currentCall);
        }
    }

    private void removeNode(CallNode call) {
        // Finds the node by the call object, with -1 passed as id.
        removeNode(getAuftragsNode(call, -1));
    }

    private void removeNode(DefaultMutableTreeNode aufNode) {
        // A missing node clears the form instead.
        if (aufNode == null) {
            HelpDeskClient.debugOut(this, "Remove null node", true);
            loadCall(null, 0);
            return;
        }

        DefaultMutableTreeNode changeNode = (DefaultMutableTreeNode)aufNode.getParent();
        if (changeNode == null) {
            HelpDeskClient.debugOut(this, "Remove null node", true);
            return;
        }

        // When the call is the last in its location the location goes too and the root is reported
        // as changed; counts are recalculated before the model is told.
        if (changeNode.getChildCount() == 1) {
            // remove call and location node
            wurzel.remove(changeNode);
            changeNode = wurzel;
        } else {
            changeNode.remove(aufNode);
        }

        recalculateNodes();
        ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(changeNode);
    }

    /**
     * Returns the node holding the given call object or a call with the given id, searching
     * location by location; null when none matches.
     */
    private DefaultMutableTreeNode getAuftragsNode(CallNode auftrag, int id) {
        for (int i = 0; i < wurzel.getChildCount(); i++) {
            DefaultMutableTreeNode ortNode = (DefaultMutableTreeNode)wurzel.getChildAt(i);
            for (int n = 0; n < ortNode.getChildCount(); n++) {
                CallNode call = (CallNode)((DefaultMutableTreeNode)ortNode.getChildAt(n)).getUserObject();
                if (auftrag == call || call.getTicketId() == id) {
                    return (DefaultMutableTreeNode)ortNode.getChildAt(n);
                }
            }
        }
        return null;
    }

    /** prints the selected order, saving pending changes first */
    @Override
    public void print() {
        // Pending changes are saved first, then the detail report opens with the ticket id as
        // prompt.
        if (changes()) {
            save();
        }
        new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + currentCall.getTicketId(),
                this);
    }

    @Override
    public void help() {
        // Chooses the help page by the selected tab; plugin tabs that supply a help file use
        // theirs, anything else falls back to the inquiry page.
        Component displayComponent = null;
        if (tab != null) {
            displayComponent = tab.getSelectedComponent();
        }
        String helpFile = null;
        if (displayComponent != null) {
            if (displayComponent == anfragenPanel) {
                helpFile = "inquerymaindialog";
            } else if (displayComponent == ticketUserDataTab) {
                helpFile = "orderedituserdatatab";
            } else if (displayComponent instanceof HelpFileSupplier) {
                helpFile = ((HelpFileSupplier)displayComponent).getHelpFile();
            }
        }
        if (helpFile == null) {
            helpFile = "inquerymaindialog";
        }
        getStartClass().showHelp(helpFile, this);
    }

    @Override
    public void handleReConnect() {
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Only the text block menu is rebuilt before it opens.
        if (e.getSource() == textbPopup) {
            configTextBausteinPopup(textbPopup, aufText, getName());
        }
    }

    @Override
    public void handlePopupEvent(MouseEvent me) {
        // Only for the tree: the quick ticket submenu is disabled, then prepared when the first
        // ticket button is enabled, and the delete entry follows bit 4 of the possible actions.
        if (me.getComponent() == getTree()) // maus in der Aufträgestruktur
        {
            super.handlePopupEvent(me);
            boolean show = ticketRelatedButtons.get(0).isEnabled();

            quickiAnwendenTree.setEnabled(false);

            if (show) {
                new PrepareQuickticketMenuShow(getStartClass(), quickiAnwendenTree, this, this);
            }
            if (deleteOrder != null) {
                deleteOrder.setEnabled((getPossibleActions() & 4) != 0);
            }

            treePopup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    @Override
    public void showMainTab() {
        tab.setSelectedComponent(anfragenPanel);
    }

    @Override
    public void finish(boolean supressEndBox)
    // beendet die ausgewählte Anfrage
    {
        // Finishing needs bit 512 and a text or subject. resourceNeeded is true when the resource
        // key is 0. The finish dialog appears unless it is suppressed, no resource is needed and
        // action 2 needs no text.
        if ((getPossibleActions() & 0x200) == 0) {
            return;
        }

        try {
            CallNode call = currentCall;

            boolean finishOtionChange = false;
            final DbFieldValues resFeld = getField(HelpDeskDialog.TBLAUF_RES);

            final DataObject obj = (DataObject)resFeld.getValue();

            boolean resourceNeeded = obj.key == 0;
            boolean txtFlag = textAvailable();
            if (call != null && txtFlag) {
                boolean beenden = supressEndBox;
                int minutes = 0;
                String text = "";
                boolean html = false;
                ActionModel beendenAktion = cache.getAction(2);

                DataObject ressource = null;

                SimpleEditor edi = null;
                // Example: supressEndBox true, a resource set and action 2 needing no text skip
                // the dialog, finish at once and use the current resource.
                if (!supressEndBox || (supressEndBox && resourceNeeded) || beendenAktion.isTextInputNeeded()) {
                    // dialogbox for entering name and comment before closing the
                    // order and updating the registry
                    FinishOrders bb = new FinishOrders(getStartClass(), this, resourceNeeded, String.valueOf(call
                            .getTicketId()),
                            getStartClass().getFinishActions(), null, "100", "AuftragEnde");
                    bb.setVisible(true);

                    // On OK the chosen action, text, minutes and mail option are taken; step
                    // editors may extend the text.
                    if (beenden = bb.okOption()) {
                        beendenAktion = bb.getFinishAction();
                        edi = bb.getEditor();
                        html = edi.isHtml();
                        text = edi.getText();
                        minutes = bb.getMinutes();
                        // add additional comment
                        for (PluginStepEditing handler : stepChangesHandler) {
                            handler.stepCreation(edi, false);
                        }
                        // A resource chosen in the dialog is written to the field; after the
                        // dialog the step gets a resource only when minutes were entered, either
                        // the chosen or the current one.
                        if (resourceNeeded) {
                            ResourceModel res = bb.getResource();
                            DataObject resDao = cache.getData(CachedDataDisposer.RESOURCE, false).getDao(res.getKey());
                            resFeld.setInternValue(resDao, false);
                            if (minutes > 0) {
                                ressource = resDao;
                            }
                        } else if (minutes > 0) {
                            ressource = obj;
                        }
                        finishOtionChange = bb.mailOptionChanged();
                    }
                } else {
                    ressource = obj;
                }

                if (beenden) {
                    final int fMinutes = minutes;
                    final ActionModel fBeendenAktion = beendenAktion;
                    final String fText = text;
                    final boolean fHtml = html;
                    final boolean finishOtionChangeSend = finishOtionChange;
                    final DataObject fRessource = ressource;
                    LockPane.call(this, new DefaultAsyncWorker<Void, Void>(HelpDeskClient.getTranslation("Exit") +
                            " ...", false, this) {

                        @Override
                        public Void call() throws Exception {
                            Timestamp bis;
                            Timestamp von;
                            // The work span ends now and starts the given minutes earlier: 15
                            // minutes start 900000 ms before; without minutes both are null.
                            if (fMinutes > 0) {
                                bis = new Timestamp(System.currentTimeMillis());
                                von = new Timestamp(System.currentTimeMillis() - fMinutes * 60000L);
                            } else {
                                von = bis = null;
                            }
                            int folgeStatus = fBeendenAktion.getResultingStatus().getStatusId();
                            Object[] pausch = getStartClass().getAktionsPauschale(fBeendenAktion, -1,
                                    userData.getResultSet());
                            ReaStep step = new ReaStep(getStartClass(), null, -1, null, fText, fHtml, false, false,
                                    fBeendenAktion, fRessource,
                                    von, bis, null, null, null, null, null,
                                    (fRessource != null ? fRessource.key : 0),
                                    pausch[1]);

                            // Authorizes with the finish action's resulting status and passes the
                            // step as additional step.
                            autorisieren(folgeStatus, true, this, step, finishOtionChangeSend);
                            return null;
                        }

                        @Override
                        public void onSuccess(Void v) {

                        }

                        @Override
                        public void onFailure(Throwable caught) {
                            HelpDeskClient.stacktraceOut(caught, "Dispatch", getStartClass());
                            JOptionPane.showMessageDialog(Dispatch.this, HelpDeskClient.getTranslation("Fehler") + " " +
                                    caught.getMessage(),
                                    HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            } else if (call != null && !txtFlag) {
                // A call without text or subject cannot be finished.
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgLeerenAuftragAutoris"),
                        HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception er) {
            HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
        }
    }

    public boolean isAllowed(int changeTyp) {
        // Only LOCK_VIEW prompts. Yes saves and waits for the save, No goes on without saving,
        // Cancel refuses; without unsaved changes the change is allowed.
        if (changeTyp == LOCK_VIEW) {
            if (changes()) // ask whether pending changes should be saved
            {
                int result = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"),
                        HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_CANCEL_OPTION);
                ClosingMsgObserver.getInstance().noticeMsgBoxShown();

                if (result == JOptionPane.YES_OPTION) {
                    try {
                        final int ticketId = currentCall.getTicketId();
                        LockPane.callAndWait(this,
                                new DefaultAsyncWorker<Void, Void>(HelpDeskClient.getTranslation("Speichern") +
                                        " ...", false, this) {

                                    @Override
                                    public Void call() throws Exception {
                                        speichern(false, ticketId, this);
                                        return null;
                                    }
                                });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (result == JOptionPane.CANCEL_OPTION) {
                    return false;
                }
            }
        }
        return true;
    }

    public void notice(int changeType, Object source) {
    }

    /**
     * @return ArrayList of selected Orders nodes ,
     * the leaf and branch nodes are resolved and returned as order nodes
     */
    private ArrayList<DefaultMutableTreeNode> getSelectedOrders() {
        // Resolves the selection to call nodes by path depth: 3 is a call, 2 a location, and 1,
        // the root, only when it is the only selection, then standing for all locations. A
        // location is expanded to its calls only when none of its calls is selected itself:
        // selecting A [1, 2] and call 1 gives [1]. Null without any selection.
        ArrayList<DefaultMutableTreeNode> orders = null;
        ArrayList<DefaultMutableTreeNode> customers = null;

        TreePath[] selPaths = treeSelectionModel.getSelectionPaths();
        if (selPaths != null) {
            orders = new ArrayList<>();
            for (TreePath selPath : selPaths) {
                if (selPath.getPathCount() == 3) {
                    orders.add((DefaultMutableTreeNode)selPath.getLastPathComponent());
                } else if (selPath.getPathCount() == 2) {
                    if (customers == null) {
                        customers = new ArrayList<>();
                    }
                    customers.add((DefaultMutableTreeNode)selPath.getLastPathComponent());
                } else if (selPaths.length == 1) {
                    customers = new ArrayList<>();

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPath.getLastPathComponent();
                    for (int n = 0; n < node.getChildCount(); n++) {
                        customers.add((DefaultMutableTreeNode)node.getChildAt(n));
                    }
                }
            }

            if (customers != null) {
                int index;
                for (int i = 0; i < orders.size(); i++) {
                    if ((index = customers.indexOf(orders.get(i).getParent())) > -1) {
                        customers.remove(index);
                    }
                }
                for (int i = 0; i < customers.size(); i++) {
                    DefaultMutableTreeNode node = customers.get(i);
                    for (int n = 0; n < node.getChildCount(); n++) {
                        orders.add((DefaultMutableTreeNode)node.getChildAt(n));
                    }
                }
            }
        }
        return orders;
    }

    /** true if the selected order has unsaved changes */
    public boolean changes() {
        // Unsaved changes exist only for a loaded call, in its fields or in its text.
        if (currentCall == null) {
            return false;
        }
        return getInternDataHandler().isChanged() || aufText.isChanged();
    }

    /*- responsibly for saving the order
     * */
    @Override
    public void save() {
        // Saves asynchronously and, unlike isAllowed, does not wait for the result.
        final int ticketId = currentCall.getTicketId();
        LockPane.callInPool(this,
                new DefaultAsyncWorker<Void, Void>(HelpDeskClient.getTranslation("Speichern") + " ...", false,
                        this) {

                    @Override
                    public Void call() throws Exception {
                        speichern(false, ticketId, this);
                        return null;
                    }
                });
    }

    /**
     * Saves the call while its bundle status is below 100. A higher status means it was already
     * authorized: the node is removed later on the event thread, a message is shown and false
     * returned.
     */
    private boolean speichern(boolean authrisationFollows, int ticketId, AsyncWorker<?, ?> executingWorker)
    /*- Method for saving the order */
    {
        synchronized (getInternDataHandler()) {
            final int[] status_res = getStartClass().getBundleStatus(ticketId);
            if (status_res[0] < 100) { // not yet authorized
                CommandHandler.PreparedStatementWrapper pst = null;
                boolean success = true;
                try {
                    Object[] additionalValues = null;
                    String addionalSQL = null;
                    boolean updateText = false;

                    if (aufText.isChanged() || textSet) {
                        // Update directly by parameter setting if text may have changed
                        textSet = false;
                        // The text goes in only when changed or forced, as an extra SQL part with
                        // two values; step editors hear of the update first, and the editor is
                        // then marked unchanged.
                        updateText = true;
                        additionalValues = new Object[2];
                        addionalSQL = " Auftrag = ?, ishtml = ?";

                        // notify plugins about the text update
                        for (PluginStepEditing handler : stepChangesHandler) {
                            handler.stepUpdate(aufText, ticketId, -1, true, executingWorker);
                        }

                        boolean isHtml = aufText.isHtml();
                        String text = aufText.getText();
                        additionalValues[0] = text;
                        additionalValues[1] = isHtml ? Boolean.TRUE : Boolean.FALSE;
                        aufText.setUnChanged();
                    }

                    // An empty subject is filled from the text, limited by opt_BetreffZeichen.
                    String betreff = getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SUBJ).getStringValue();
                    if (betreff.length() == 0) {
                        getInternDataHandler().getField(HelpDeskDialog.TBLAUF_SUBJ).setCurrentValue(
                                getDefaultBetreff(aufText.getText(), aufText.isHtml(), getStartClass()
                                        .getSystemPropertyInt(
                                                "opt_BetreffZeichen", 0)));
                    }

                    // The order table and the bundle table are written separately and each table's
                    // fields are reset after its write, so the later isChanged test sees only
                    // fields of other tables.
                    boolean orderChangesAuf = executePreparedStatement(
                            pst = getStartClass().producePst("tblAuftraege", getInternDataHandler(), addionalSQL,
                                    additionalValues,
                                    " WHERE AufID = " + ticketId, ticketId, updateText));
                    getInternDataHandler().resetFields("tblAuftraege");

                    boolean orderChangesBun = executePreparedStatement(
                            pst = getStartClass().producePst("tblBuendel", getInternDataHandler(), null, null,
                                    " WHERE BunID = " + ticketId, ticketId, updateText));

                    boolean orderChanges = orderChangesAuf || orderChangesBun;

                    // Plugin steps are written when the bundle table changed or fields are still
                    // changed.
                    if (orderChangesBun || getInternDataHandler().isChanged()) {
                        int ticketID = activeData.getTicketId();

                        List<ReaStep> pluginSteps = generatePluginReaSteps(ticketID, pluginFields, true);
                        for (ReaStep s : pluginSteps) {
                            getStartClass().getMainTabPanel().addRealisierung(this, ticketID, false, false, s);
                        }
                    }
                    getInternDataHandler().resetFields("tblBuendel");

                    // handling for writing back process data
                    DbFieldValues processField = getInternDataHandler().getFieldByCustomId("process.processfield");
                    // A changed process value becomes the new initial value and, once filled, the
                    // field is locked.
                    if (processField != null && processField.isValueChanged()) {
                        processField.setInitialValue(processField.getValue());
                        if (processField.getValue() != null && !processField.getValue().toString().isEmpty()) {
                            processField.setEditable(false);
                        }
                    }

                    // 0x10 is added to the user tab's change flags when the owner id differs from
                    // the loaded owner; no owner clears it on activeData.
                    int changesFlag = userTab.getChanges();
                    int oldUser = activeData.getOwnerID();
                    Number userDataKey = (Number)userData.getCurrentKey();
                    int usr = -1;
                    if (userDataKey != null) {
                        usr = userDataKey.intValue();
                        if (oldUser != usr) {
                            activeData.setTicketOwner(cache.getUser(usr));
                            changesFlag |= 0x10;
                        }
                    } else {
                        activeData.setTicketOwner(null);
                    }

                    addonSave();

                    // Any user change is reported to the user selection and as mark type 8.
                    if (changesFlag > 0) {
                        getStartClass().getMainTabPanel().getUserSelection().noticeChange(usr, changesFlag, userTab);
                        handleChanges(ticketId, 0, 8);
                    }

                    if ((changesFlag & 0x10) != 0) {
                        getStartClass().forceRefreshCycle();
                        userData.postChange(true);
                        // An owner change forces a refresh and reloads the user data; without a
                        // following authorization the call moves, on the event thread, to the new
                        // owner's location together with every call of that owner in the old
                        // location, while consumeEvent keeps the selection from reloading.
                        if (!authrisationFollows) {
                            // move the call node to the new location of the user
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    consumeEvent = true;

                                    DefaultMutableTreeNode callNode = (DefaultMutableTreeNode)getTree()
                                            .getSelectionPath().getLastPathComponent();
                                    DataObject daoGeb = (DataObject)userTab.getField(4)
                                            .getValue();
                                    OrganisationalNode newGeb = findGebNode(daoGeb.key, true);
                                    OrganisationalNode oldGeb = (OrganisationalNode)callNode.getParent();
                                    if (newGeb != oldGeb) {
                                        moveCallNode(newGeb, oldGeb, callNode, true);

                                        for (int i = oldGeb.getChildCount() - 1; i > -1; i--) {
                                            DefaultMutableTreeNode aNode = (DefaultMutableTreeNode)oldGeb
                                                    .getChildAt(i);

                                            CallNode theCall = (CallNode)aNode.getUserObject();
                                            if (theCall.getUser() == currentCall.getUser()) {
                                                moveCallNode(newGeb, oldGeb, aNode, true);
                                            }
                                        }
                                    }
                                    consumeEvent = false;
                                    new ExecuteTreeModelAction(treeSelectionModel,
                                            new TreePath(callNode.getPath()));
                                }
                            });
                        }
                    }
                    // The change statement runs except when authorization follows and nothing was
                    // written.
                    if (!authrisationFollows || orderChanges) {
                        CommandHandler.PreparedStatementWrapper pstU = null;
                        try {
                            pstU = getStartClass().getCommandHandler().getPreparedStatement("HDS", "anfrageChanges", 1,
                                    false);
                            pstU.setInt(1, ticketId);
                            pstU.execute();
                        } catch (Exception e) {
                            HelpDeskClient.stacktraceOut(e, "Dispatch", getStartClass());
                        } finally {
                            try {
                                pstU.close();
                            } catch (Throwable t) {
                            }
                        }
                    }
                } catch (Exception er) {
                    // Any error is logged and shown, and false is returned.
                    HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("Fehler") + " " +
                            er.getMessage(),
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    success = false;
                } finally {
                    try {
                        pst.close();
                    } catch (Throwable t) {
                    }
                }
                return success;
            }
            final String aufnr = String.valueOf(ticketId);

            // remove the order from the registry and consistently refresh display ---

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    removeNode(currentCall);
                }
            });

            HelpDeskClient.debugOut(this, "Daten speichern Status derzeit: " + status_res[0], true);
            JOptionPane.showMessageDialog(this,
                    HelpDeskClient.getCombinedTranslation("msgAuftragAuto", aufnr),
                    HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public int autorisieren(int folgeStatus, boolean intern, AsyncWorker<?, ?> executingWorker, ReaStep additinalStep,
            boolean finishMailOptionChange) {
        // Checks, saves and authorizes the loaded call. Returns its ticket id on success and -1 on
        // failure, or, for intern false and a failed check, the negated code, for example -2 for
        // missing values.
        int aufnrReturn = -1;

        // The worker shows the authorizing message only during the check.
        String prevMessage = executingWorker.getMessage();
        executingWorker.setMessage(HelpDeskClient.getTranslation("Autorisieren") + " ...");
        int plausicheck = plausibel(); // verhindert Mailbox bei unvollständiger Eingabe
        executingWorker.setMessage(prevMessage);

        if (plausicheck == TICKET_NO_PROBLEMS) {
            if (speichern(true, currentCall.getTicketId(), executingWorker)) {
                final CallNode toRemove = currentCall;
                // Remembered so clearTree does not reselect the call after the refresh.
                authorizationTicketId = toRemove.getTicketId();

                DbFieldValues dbf = getField(AUTOMAIL);
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            fetchExpandedPaths(); // remember expanded paths for the following refresh
                        }
                    });
                    // A status below 300 only authorizes. The mail key is 2, or 14 when only
                    // authorizing with a visible automail field whose key is not 0, or for a
                    // higher status 16 when the finish mail option changed and 4 otherwise.
                    // Example: BUTTON_OK passes 100 and gives 2 or 14.
                    boolean nurAutorisieren = folgeStatus < 300;
                    int mailingKey = 2;

                    if (nurAutorisieren && dbf.isVisible() && ((DataObject)dbf.getValue()).key != 0) {
                        mailingKey = 14;
                    } else if (!nurAutorisieren) {
                        mailingKey = finishMailOptionChange ? 16 : 4;
                    }
                    getStartClass().setBuendelStatus(toRemove.getTicketId(), folgeStatus,
                            nurAutorisieren ? 2 : 0,
                            -1);
                    // A step with action 5 records the authorization; the optional extra step from
                    // finish follows it.
                    ReaStep step = new ReaStep(getStartClass(), null, -1, null, null, false, false, false,
                            cache.getAction(5),
                            null, null, null, null, null, null, null, null, 0, null);

                    getStartClass().getMainTabPanel().addRealisierung(this, toRemove.getTicketId(), false, true, step);
                    getStartClass().sendAutoMailAndNotifyResourceIfNeeded(toRemove.getTicketId(), mailingKey);

                    if (additinalStep != null) {
                        additinalStep.setFinishedHandler(stepChangesHandler, null);
                        getStartClass().getMainTabPanel().addRealisierung(this, activeData.getTicketId(),
                                additinalStep.getBillingResource() > 0, false, additinalStep);
                    }
                    aufnrReturn = toRemove.getTicketId();
                    // The node is removed and expansion restored on the event thread before the
                    // change is reported.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            removeNode(toRemove);
                            resetExpandedPaths();
                        }
                    });
                    handleChanges(aufnrReturn, folgeStatus, 0);
                } catch (Exception er) {
                    HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
                    JOptionPane.showMessageDialog(this,
                            HelpDeskClient.getTranslation("Speichern") + " " + UtilFunctions.getMessageFromError(
                                    er),
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            // intern true saves anyway and shows the text error; intern false returns the negated
            // code without saving.
            if (!intern) {
                return -1 * plausicheck;
            }
            speichern(false, currentCall.getTicketId(), executingWorker);
            showError(plausicheck);
        }

        return aufnrReturn;
    }

    /**
     * Generate reaStep from stepDefinitions
     * @param reaStep The step definition
     * @return The new reaStep
     */
    @Override
    protected ReaStep generateReaStepFromDefinition(ReaStepDefinition reaStep) {
        // Builds a step with the definition's description and action; the other values stay empty.
        return new ReaStep(getStartClass(), this, -1, reaStep.getDescription(),
                null, false, true, true, cache.getAction(reaStep.getActionID()),
                null, null, null, null, null, null, null, null, 0, null);
    }

    private void showError(int plausicheckValue) {
        // Only a missing text is shown; missing values were already asked for by the mandatory
        // field panel, and a veto shows nothing here.
        if (plausicheckValue == TICKET_NO_TEXT) {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgLeerenAuftragAutoris"),
                    HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * überprüft die Feldeinträge auf Vollständigkeit
     * @return TICKET_NO_PROBLEMS wenn alle Werte gesetzt sind, sonst ein Fehlercode
     */
    private int plausibel() {
        // Checks in order and returns the first failing code: a Save veto from listeners, no text
        // or subject, then an invalid resource, invalid mandatory fields of kind 1 or no owner.
        // Found problems open the mandatory field panel; when the user fills all values the ticket
        // passes.
        try {
            controller.fireTicketActionEvent(null, activeData, VetoableTicketActionEvent.ActionType.Save, null);
        } catch (TicketVetoException e) {
            return TICKET_VETO;
        }

        if (!textAvailable()) {
            return TICKET_NO_TEXT;
        }

        ArrayList<DbFieldValues> problems = new ArrayList<>();
        DbFieldValues resField = getField(HelpDeskDialog.TBLAUF_RES);
        if (resField.hasInvalidValue()) {
            problems.add(resField);
        }

        for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
            if (isMandatoryField(i, 1)) {
                DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                if (mandatoryField.hasInvalidValue()) {
                    problems.add(mandatoryField);
                }
            }
        }

        DbFieldValues userField = getField(TBLAUF_USER);
        if (userField.getValue() == null) {
            problems.add(userField);
        }

        if (problems.size() > 0) {
            MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getStartClass().getFrame(), this, problems,
                    false);
            if (!eingabeAuforderung.allValuesSet()) {
                return TICKET_MISSING_VALUES;
            }
        }
        return TICKET_NO_PROBLEMS;
    }

    private boolean textAvailable()
    /*- determines whether inquiry text or subject contain text */ {
        // Text or a non-blank subject is enough: empty text and subject "  " give false.
        if (!UtilSpellAndEditor.containsText(aufText) && getField(HelpDeskDialog.TBLAUF_SUBJ).getStringValue().trim().
                length() < 1) {
            return false;
        }
        return true;
    }

    @Override
    public void realiseChanges(int[] werte)
    //  behandelt Veränderungen, die vom Server an alle aktuellen Clients gemeldet werden
    {
        // A visible, not iconified dialog reloads now; otherwise the icon is changed once and
        // changeMarker makes the reload happen on the next activation.
        if (isShowing() && !getStartClass().getIconified()) {
            handleChanges();
        } else {
            if (!changeMarker) {
                getStartClass().getMainTabPanel().changeIcon(getName(),
                        ResourceCache.getResourceImage("autorisation_on_32.gif"));
                changeMarker = true;
            }
        }
    }

    private void handleChanges() {
        // Resets the icon and reloads the tree.
        if (changeMarker) {
            getStartClass().getMainTabPanel().changeIcon(getName(), getIcon());
            changeMarker = false;
        }
        treeLoader.loadTreeData();
    }

    @Override
    public boolean handleDialogChange(boolean closeAction) {
        // Closing is refused when the user cancels the save prompt.
        if (closeAction) {
            return isAllowed(LOCK_VIEW);
        }
        return true;
    }

    @Override
    public void timeProcessPut(Properties list) {
        // Reports the loaded ticket id, or an empty value, under the DIALOG100 key that
        // timeProcessGet reads back through requestData.
        if (isInitialized() && !consumeEvent) {
            list.setProperty("DIALOG100", currentCall != null ? String.valueOf(currentCall.getTicketId()) : "");
        }
    }

    // reads the next ';' separated int of the string starting at indexe[0]
    private int nextInt(String str, int[] indexe) {
        // Reads one ';'-terminated value from position indexe[0], stores the separator position in
        // indexe[1] and moves indexe[0] past it; "null" gives -1. For "12;5;null;" three calls
        // return 12, 5 and -1. A value without a following ';' makes substring throw.
        indexe[1] = str.indexOf(';', indexe[0]);
        String idString = str.substring(indexe[0], indexe[1]);

        if ("null".equalsIgnoreCase(idString)) {
            indexe[0] = indexe[1] + 1;
            return -1;
        }
        final int wert = Integer.parseInt(idString);
        indexe[0] = indexe[1] + 1;
        return wert;
    }

    @Override
    public void timeProcessGet(Properties answers) {
        // Answers are used only after the first tree load, outside code-driven tree changes and
        // once the data handler exists.
        if (isInitialized() && version != 0 && !consumeEvent && getInternDataHandler() != null) {
            try {
                String str = answers.getProperty(requestData[0].toString());
                // An empty answer is skipped only when the tree is empty too; with calls in the
                // tree it still runs and clearTree removes them.
                if (str != null && !(str.length() == 0 && wurzel.count == 0)) {
                    // Daten einlesen ------------------------------------------------------------------------------------------------------
                    StringTokenizer strTo = new StringTokenizer(str, "\n", false);

                    // Lines come in pairs: the locker's name, then the ids
                    // aufnr;usrid;gebid;lockID; with a last character of 1 when attachments exist.
                    ArrayList<CallDummy> daten = new ArrayList<>();
                    String name;
                    String ids;
                    while (strTo.hasMoreTokens()) {
                        name = strTo.nextToken();
                        ids = strTo.nextToken();
                        CallDummy cdmy = new CallDummy();
                        int[] positionen = {0, 0};

                        cdmy.aufnr = nextInt(ids, positionen);
                        cdmy.usrid = nextInt(ids, positionen);
                        cdmy.gebid = nextInt(ids, positionen);
                        cdmy.lockID = nextInt(ids, positionen);
                        cdmy.attachments = (ids.charAt(ids.length() - 1)) == '1';

                        // A lock of this session counts as none, so a call is locked only for
                        // other sessions and only then keeps the locker name.
                        if (cdmy.lockID != -1 && cdmy.lockID == getStartClass().getSessionID().intValue()) {
                            cdmy.lockID = -1;
                        }

                        cdmy.locked = cdmy.lockID != -1 && cdmy.lockID != getStartClass().getSessionID().intValue();

                        if (cdmy.locked) {
                            cdmy.lockersName = name;
                        } else {
                            cdmy.lockersName = null;
                        }
                        daten.add(cdmy);
                    }

                    // Daten vergleichen ------------------------------------------------------------------------------------------------------
                    boolean reloadNeeded = false;
                    // A call missing from the tree, or one whose location or owner changed, needs
                    // a full reload; otherwise lock and attachment changes are applied and
                    // repainted when visible, and each listed call gets the new version.
                    boolean repaintNeeded = false;
                    int tempVersion = version + 1;

                    for (int i = 0; i < daten.size(); i++) {
                        CallDummy cdmy = daten.get(i);
                        cdmy.theNode = getCallInAllNodes(cdmy.aufnr);
                        if (cdmy.theNode == null) {
                            // Anfrage wurde nicht gefunden
                            reloadNeeded = true;
                        } else {
                            OrganisationalNode gebNode = (OrganisationalNode)cdmy.theNode.getParent();
                            CallNode call = (CallNode)cdmy.theNode.getUserObject();
                            UserModel callUser = call.getUser();
                            int callUserId = callUser == null ? -1 : callUser.getUsrId();

                            // Überprüfen der Location und des Benutzers
                            if (gebNode.id != cdmy.gebid || cdmy.usrid != callUserId) {
                                reloadNeeded = true;
                            } else
                            {
                                // update lock of the call
                                if (cdmy.lockID != call.getLockerSession()) {
                                    call.setLocker(cdmy.lockID, cdmy.lockersName);
                                    if (getTree().isExpanded(new TreePath(gebNode.getPath()))
                                    // is visible in tree
                                    ) {
                                        repaintNeeded = true;
                                    }
                                }
                            }

                            // update attachment state
                            if (cdmy.attachments != call.hasAttachments()) {
                                call.setAttachments(cdmy.attachments);
                                repaintNeeded = true;
                            }
                            call.setVersion(tempVersion);
                        }
                    }

                    // A reload goes through realiseChanges, which reloads the tree now or on the
                    // next activation.
                    if (reloadNeeded) {
                        version = tempVersion;
                        realiseChanges(null);
                        return;
                    }
                    // consumeEvent blocks selection events during clearTree and then takes its
                    // result. Calls not in the answer keep their old version and are removed: with
                    // calls 1 and 2 in the tree and an answer listing only 1, call 2 goes.
                    consumeEvent = true;
                    consumeEvent = clearTree(currentCall, tempVersion, repaintNeeded);
                    version = tempVersion;

                    if (changeMarker) {
                        getStartClass().getMainTabPanel().changeIcon(getName(), getIcon());
                        changeMarker = false;
                    }
                }
            } catch (Exception er) {
                HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
            }
        }
    }

    /* shows once that the selected call is opened by another session */
    private void showMessage() {
        // Shows once per load that another session holds the loaded call; new unsaved calls are
        // skipped.
        if ((currentCall != null) && !currentCall.isNewUnsavedCall() && !messageShown && (currentCall
                .getLockerSession() != -1) &&
                (currentCall.getLockerSession() != getStartClass().getSessionID().intValue())) {
            JOptionPane.showMessageDialog(this,
                    HelpDeskClient.getCombinedTranslation("TicketOpen", currentCall.getLockerName()),
                    "Information", JOptionPane.INFORMATION_MESSAGE);
            messageShown = true;
        }
    }

    /** builds and updates the tree from the loaded result set */
    public void loadTheTree(ResultSet rs) {
        // Merges the loaded rows into the tree. Columns used: 1 user name, 2 ticket, 3 user, 4
        // location, 5 lock session, 6 locker name, 7 inquiry date, 8 attachments, 10 surname, 11
        // first name, 14 type. Missing user or location ids become -1.
        CallNode bufferCall = currentCall; // currently selected call, to restore the selection afterwards
        // Selection events are ignored during the merge, and the previously loaded call is
        // restored afterwards.
        consumeEvent = true;
        boolean forceRepaint = false;
        final int tempVersion = version + 1;

        try {
            int aufID;
            int usrID;
            int gebID;
            UserModel user;

            while (rs.next()) {
                aufID = rs.getInt(2);
                usrID = rs.getInt(3);
                if (rs.wasNull()) {
                    usrID = -1;
                }
                gebID = rs.getInt(4);
                if (rs.wasNull()) {
                    gebID = -1;
                }
                user = cache.getUser(usrID);
                if (user == null && usrID >= 0) {
                    // kein user gefunden, also aus sql result setzen
                    user = new UserModel(usrID);
                    // A user not in the cache is built from the row, marked deleted and cached.
                    user.setUsername(rs.getString(1));
                    user.setSurname(rs.getString(10));
                    user.setFirstname(rs.getString(11));
                    user.setDeleted(true);
                    cache.addUser(user);
                }

                // Look for destination locations
                OrganisationalNode gebNode = findGebNode(gebID, false);
                // A location about to get its first call changes the root.
                if (gebNode.getChildCount() == 0) {
                    wurzel.structureChanged = true; // if empty, remember what was done
                }

                // Nachsehen ob Auftrag für Ticket in den gefundenen Orten vorhanden ist
                DefaultMutableTreeNode callNode = getCallNodeInOrgNode(aufID, gebNode);

                // currently refreshed order node
                CallNode call;
                // A call missing from its location is either moved from another location or
                // created new; its location is marked changed.
                if (callNode == null) {
                    callNode = getCallInAllNodes(aufID);
                    if (callNode != null) {
                        // ticket location has changed
                        call = (CallNode)callNode.getUserObject();
                        moveCallNode(gebNode, (OrganisationalNode)callNode.getParent(), callNode, false);
                        call.setUser(user);
                    } else {
                        // create new call node
                        call = new CallNode(aufID, user, false, inquiryDateFormatter);
                        call.setInquiryDate(rs.getTimestamp(7));
                        callNode = new DefaultMutableTreeNode(call);
                        gebNode.add(callNode);
                        call.setLiveSupport("LiveSupport".equals(rs.getString(14)));
                    }
                    gebNode.structureChanged = true;
                } else {
                    // An existing call takes the row's user when the id differs or no user is
                    // known, repainting when its location is open.
                    call = (CallNode)callNode.getUserObject();
                    if (usrID < 0 || call.getUser() == null || call.getUser().getUsrId() != usrID) {
                        call.setUser(user);
                        if (getTree().isExpanded(new TreePath(gebNode.getPath()))) {
                            forceRepaint = true;
                        }
                    }
                }

                // Einpflegen des Locks des Eintrages
                int lockSession = rs.getInt(5);
                if (lockSession != -1 && lockSession != getStartClass().getSessionID().intValue()) {
                    call.setLocker(lockSession, rs.getString(6));
                } else {
                    call.setLocker(-1, null);
                }

                call.setAttachments(rs.getBoolean(8));
                // The stamp keeps the call through clearTree.
                call.setVersion(tempVersion);
            }
        } catch (Exception er) {
            HelpDeskClient.stacktraceOut(er, "Dispatch", getStartClass());
        }

        // Stale calls are removed, the selection restored, the panel set from the restored call's
        // node and TREE_LOADED fired.
        consumeEvent = clearTree(bufferCall, tempVersion, forceRepaint);
        setButtonPanelState(getAuftragsNode(bufferCall, -1));
        version = tempVersion;
        firePropertyChange("TREE_LOADED", false, true);
    }

    private void moveCallNode(OrganisationalNode newGeb, OrganisationalNode oldGeb, DefaultMutableTreeNode callNode,
            boolean triggerChanges) {
        // Moves a call node to another location and drops the old location when empty. With
        // triggerChanges the model is told and the tree repainted at once; without it the nodes
        // are only marked for clearTree.
        boolean rootStructureChanged = false;
        oldGeb.remove(callNode);

        // dump the empty orgNode
        if (oldGeb.getChildCount() == 0) {
            wurzel.remove(oldGeb);
            rootStructureChanged = true;
            if (!triggerChanges) {
                wurzel.structureChanged = true;
            }
        }
        newGeb.add(callNode);
        recalculateNodes();
        if (triggerChanges) {
            if (rootStructureChanged) {
                ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(wurzel);
            } else {
                ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(oldGeb);
                ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(newGeb);
            }

            getTree().repaint();
        } else {
            newGeb.structureChanged = oldGeb.structureChanged = true;
        }
    }

    public int getVersion() {
        return version;
    }

    // remember which nodes are visible, so they can be re-expanded
    private void fetchExpandedPaths() {
        // Stores each location's current expanded state in its node.
        Vector<?> alleOrte = wurzel.getChildVector();
        if (alleOrte != null) {
            for (int i = 0; i < alleOrte.size(); i++) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                orgNode.isExpanded = getTree().isExpanded(new TreePath(orgNode.getPath()));
            }
        }
    }

    /* re-opens only nodes visible previously
     * (since all new nodes are marked as visible)
     */
    private void resetExpandedPaths() {
        // Expands only locations that were expanded before or are new, since findGebNode marks new
        // ones as expanded; then selection handling resumes.
        Vector<?> alleOrte = wurzel.getChildVector();

        if (alleOrte != null) {
            TreePath path;
            for (int i = 0; i < alleOrte.size(); i++) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                path = new TreePath(orgNode.getPath());
                if (orgNode.isExpanded && !getTree().isExpanded(path)) {
                    getTree().expandPath(path);
                }
            }
        }
        consumeEvent = false;
    }

    /** removes outdated calls and empty locations from the tree and restores the selection */
    private boolean clearTree(CallNode bufferCall, int tempVersion, boolean forcerepaint)
    /*- returns the new value for consumeEvent */
    {
        // Removes calls with an older version and empty locations, updates counts and the model,
        // and restores the selection. Version -1 marks new unsaved calls, which take the new
        // version. Example: tempVersion 5 keeps calls at 5, removes those at 4 and stamps those at
        // -1 with 5.
        boolean specialChanges = false;
        int all = 0;

        // While a call is loaded the listener is removed so model updates do not reload it; it is
        // added back later on the event thread, or at once when the call was lost.
        if (bufferCall != null) {
            getTree().removeTreeSelectionListener(this);
        }

        fetchExpandedPaths();

        Vector<?> alleOrte = wurzel.getChildVector();
        if (alleOrte != null) {
            for (int i = alleOrte.size() - 1; i > -1; i--) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                Vector<?> calls = orgNode.getChildVector();

                for (int n = calls.size() - 1; n > -1; n--) {
                    DefaultMutableTreeNode aufNode = (DefaultMutableTreeNode)calls.elementAt(n);
                    if ((((CallNode)aufNode.getUserObject()).getVersion() == -1)) {
                        ((CallNode)aufNode.getUserObject()).setVersion(tempVersion);
                    } else if ((((CallNode)aufNode.getUserObject()).getVersion() < tempVersion)) {
                        orgNode.remove(aufNode);
                        orgNode.structureChanged = true;
                    }
                }
                if (calls.size() == 0) {
                    orgNode.removeFromParent();
                    wurzel.structureChanged = true;
                }
            }

            // update counts and changed location nodes
            for (int i = alleOrte.size() - 1; i > -1; i--) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                orgNode.count = orgNode.getChildVector().size();
                all += orgNode.count;
                // Single locations are reloaded only when the root is not reloaded anyway; such a
                // change with a loaded call still needs the reselect below.
                if (!wurzel.structureChanged && orgNode.structureChanged) {
                    new ExecuteTreeModelAction((DefaultTreeModel)getTree().getModel(), orgNode, 1);
                    if (bufferCall != null) {
                        specialChanges = true;
                    }
                }
                orgNode.structureChanged = false;
            }
        }
        wurzel.count = all;

        if (wurzel.structureChanged) {
            consumeEvent = bufferCall != null; // ignore selection events caused by the structure change
            new ExecuteTreeModelAction((DefaultTreeModel)getTree().getModel(), wurzel, 1);

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    resetExpandedPaths();
                }
            });
        } else if (forcerepaint) {
            if (isShowing() && !getStartClass().getIconified()) // just repaint when tree is visible
            {
                getTree().repaint();
            }
        }

        // Reselects the previous call after structural changes, except a just authorized one, and
        // only when consumeEvent is set or nothing is selected.
        if (bufferCall != null && (wurzel.structureChanged || specialChanges)) {
            if (bufferCall.getTicketId() != authorizationTicketId // the just authorized call is not reselected
            ) {
                int selectionCount = treeSelectionModel.getSelectionCount();
                // reselect only when the call is still selected or there is no selection
                if (consumeEvent || (selectionCount == 0)) {
                    DefaultMutableTreeNode node = getCallInAllNodes(bufferCall.getTicketId());
                    if (node == null) // lost order in tree
                    {
                        // When the call is gone, returning true keeps consumeEvent set, so
                        // dialogActionImpl reports the loss on the next activation.
                        if (isShowing() && !getStartClass().getIconified()) {
                            new UserBlockBox(getStartClass().getFrame(), this, // inform user that order will now be removed
                                    HelpDeskClient.getCombinedTranslation("msgAuftragAuto",
                                            getInternDataHandler().getField(HelpDeskDialog.TBLAUF_AUFNR).
                                                    getStringValue()),
                                    HelpDeskClient.getTranslation("msgAuftragAutoTit"), JOptionPane.INFORMATION_MESSAGE,
                                    null, false);
                        }
                        loadCall(null, 0);
                        getTree().addTreeSelectionListener(this);
                        return true; // consumeEvent bleibt true
                    }
                    new ExecuteTreeModelAction(treeSelectionModel, new TreePath(node.getPath()));
                }
            }
        }

        wurzel.structureChanged = false;
        if (bufferCall != null) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    getTree().addTreeSelectionListener(Dispatch.this);
                }
            });
        }
        return false;
    }


    private OrganisationalNode findGebNode(int gebID, boolean triggerNodeStructureChanged) {
        // look for an existing location node
        Vector<?> alleOrte = wurzel.getChildVector();
        // Returns the location node for the id, creating and sorting in a new one when none
        // exists.
        if (alleOrte != null) {
            for (int i = 0; i < alleOrte.size(); i++) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                if (orgNode.id == gebID) {
                    return orgNode;
                }
            }
        }

        // search location in cached data
        DataHandler dhOrt = cache.getData(CachedDataDisposer.ORT, false);
        DataObject dao = dhOrt.getDao(gebID);

        // An unknown id reloads the location cache once with a bumped version.
        if (dao == null) {
            int newVersion = dhOrt.getVersion() + 1;
            dhOrt.reloadNeeded(String.valueOf(newVersion));
            dhOrt.load();
            dao = dhOrt.getDao(gebID);
        }

        // Users without a location get a blank location with id -1.
        if (dao == null && gebID == -1) // Kunde in keinem Ort untergebracht
        {
            dao = new DataObject(-1, "", "", 0, null, true);
        }

        OrganisationalNode newGeb = new OrganisationalNode(dao);
        newGeb.isExpanded = true; // newly added locations are always expanded by default

        sortGebNodeIn(newGeb, triggerNodeStructureChanged);
        return newGeb;
    }

    private void recalculateNodes()
    {
        // Sets each location's count to its number of calls and the root's to the total.
        int allOrders = 0;
        for (int i = 0; i < wurzel.getChildCount(); i++) {
            OrganisationalNode orgNode = (OrganisationalNode)wurzel.getChildAt(i);
            orgNode.count = orgNode.getChildCount();
            allOrders += orgNode.count;
        }
        wurzel.count = allOrders;
    }

    private void sortGebNodeIn(OrganisationalNode newNode, boolean triggerNodeStructureChanged) {
        // inserts the location sorted by the collator
        Vector<?> alleOrte = wurzel.getChildVector();
        // Inserts before the first location whose label the collator ranks not lower; labels
        // include the count. Example: Alpha (2), Gamma (1) and new Beta (0) put Beta at index 1.
        if (alleOrte != null) {
            for (int i = 0; i < alleOrte.size(); i++) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                if ((HelpDeskClient.getCollator().compare(newNode.toString(), orgNode.toString())) <= 0) {
                    wurzel.insert(newNode, i);
                    if (triggerNodeStructureChanged) {
                        new ExecuteTreeModelAction((DefaultTreeModel)getTree().getModel(), wurzel, 1);
                    }
                    return;
                }
            }
        }


        wurzel.add(newNode);
        if (triggerNodeStructureChanged) {
            new ExecuteTreeModelAction((DefaultTreeModel)getTree().getModel(), wurzel, 1);
        }
    }

    private DefaultMutableTreeNode getCallInAllNodes(int aufID)
    // Anfrage wird in allen Orten gesucht ( bei Orteänderungen )
    {
        // Returns null when no location holds the ticket.
        Vector<?> alleOrte = wurzel.getChildVector();
        if (alleOrte != null) {
            for (int i = 0; i < alleOrte.size(); i++) {
                OrganisationalNode orgNode = (OrganisationalNode)alleOrte.elementAt(i);
                DefaultMutableTreeNode aufNode = getCallNodeInOrgNode(aufID, orgNode);
                if (aufNode != null) {
                    return aufNode;
                }
            }
        }
        return null;
    }

    private DefaultMutableTreeNode getCallNodeInOrgNode(int aufID, OrganisationalNode orgNode) {
        // Compares ticket ids; null when not found or the location has no children yet.
        Vector<?> calls = orgNode.getChildVector();
        if (calls != null) {
            for (int n = 0; n < calls.size(); n++) {
                DefaultMutableTreeNode acallNode = (DefaultMutableTreeNode)calls.elementAt(n);
                CallNode acall = (CallNode)acallNode.getUserObject();
                if (acall.getTicketId() == aufID) {
                    return acallNode;
                }
            }
        }
        return null;
    }

    @Override
    public DataEditHandler getUserDataHandler() {
        return userData;
    }

    @Override
    public HelpDeskDialog getHdDialog() {
        return this;
    }

    @Override
    public TicketViewModel getCurrentTicketViewModel() {
        // The editor's text is copied into activeData first, so consumers see unsaved text.
        if (activeData != null) {
            activeData.setInquiryText(aufText.getText());
            activeData.setInquiryHtmlText(aufText.isHtml());
        }
        return ticketViewModel;
    }

    @Override
    public boolean commit(boolean fireEvent) {
        // Posts the commit command later on the event thread and returns true without waiting for
        // the save.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Dispatch.this.actionPerformed(new ActionEvent(this, 0, "BUTTON_COMMIT"));
            }
        });
        return true;
    }

    /**
     * One entry of a time-process answer, with the matching tree node once found.
     */
    private class CallDummy {

        private int aufnr;
        private int usrid;
        private int gebid;
        private int lockID;
        private boolean locked;
        private boolean attachments;
        private String lockersName;
        private DefaultMutableTreeNode theNode;

    }

    /**
     * Tree node for a location or the root. It keeps the remembered expansion, a pending structure
     * change, its id and its call count.
     */
    private class OrganisationalNode extends DefaultMutableTreeNode {

        private static final long serialVersionUID = 1L;

        private boolean isExpanded = false;
        private boolean structureChanged = false;
        private String displ;
        private int id;
        private int count;
        /**
         * Count for which displ was built; -1 forces the first build.
         */
        private int noticedCount = -1;

        public OrganisationalNode(DataObject dao) {
            // The id comes from the data object's key.
            super(dao);
            id = dao.key;
            count = 0;
        }

        @Override
        public boolean isLeaf() {
            // Never a leaf, so empty locations and the root show as folders.
            return false;
        }

        private Vector<?> getChildVector() {
            // Returns the inherited children vector, which stays null until the first child is
            // added, so callers check for null.
            return children;
        }

        @Override
        public String toString() {
            // The label is rebuilt only when the count changed: Alpha with 3 calls shows "Alpha
            // (3)".
            if (count != noticedCount) {
                noticedCount = count;
                displ = getUserObject().toString() + " (" + count + ")";
            }
            return displ;
        }
    }

    @Override
    public void resetToSaved() // überflüssige Interface Implementation
    {
    }

    @Override
    public boolean isChanged() // überflüssige Interface Implementation
    {
        return false;
    }

    @Override
    public ContextToolbarPanel getToolbarPanel() {
        return toolPanel;
    }

    public void userDataChanged(UserModel user) // updates the displayed user data if the loaded user has changed
    {
        // Updates the shown user data only when the changed user is the owner held by userData.
        if (activeData != null && activeData.isUseable()) {
            Object userIdObj = userData.getValue();
            if (userIdObj != null) {
                int loadedId = ((Number)userIdObj).intValue();

                if (loadedId == user.getUsrId()) {
                    UserDataUtilities.updateUserData(Dispatch.TBLUSER_NAME, userData, user);
                    ticketUserDataTab.setUserDisplayName(user);
                }
            } else {
                ticketUserDataTab.setUserDisplayName(null);
            }
        }
    }

    @Override
    public UserListEntry2 createNewUser() {
        // Creates a user through the owner field, prefilled with the current TBLUSER_GEB and
        // TBLUSER_BGR values.
        return UserDataUtilities.createNewUser(getStartClass(), ticketUserDataTab, getField(HelpDeskDialog.TBLAUF_USER),
                getField(HelpDeskDialog.TBLUSER_GEB).getValue(), getField(HelpDeskDialog.TBLUSER_BGR).getValue());
    }


}

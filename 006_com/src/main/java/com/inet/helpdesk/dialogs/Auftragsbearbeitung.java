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

/**
 * Ticket processing dialog. It registers itself as change, list selection and user data listener,
 * and also acts as the ticket view model provider and the new user creator for the user search
 * panel.
 */
public class Auftragsbearbeitung extends HelpDeskDialog
        implements
            ChangeListener,
            ListSelectionListener,
            TicketDialog,
            TicketViewModelProvider,
            TicketProcessingDialog,
            UserDataChangeListener,
            DbFieldValuesUserSearchPanelController.NewUserCreator
{

    private static final long serialVersionUID = 1L;

    /**
     * Determines if a Masterprozess allows data editing
     */
    public final static int BIT_SLAVE_STEP = 0x01;

    /**
     * used to mark a working step
     */
    public final static int BIT_WORKING_STEP = 0x02;

    /**
     * Constant to set when some data is changing.
     */
    public static final int DATA_CHANGING = -2;

    /**
     * String which is used to determine, if a popup item was marked
     */
    final static String TRUE = "true";

    /**
     * The Eventmessage to receive update of the text of a ticketSubject
     */
    static final String TICKET_TEXT_UPDATE_COMMAND = "Change_AufText";

    /**
     * The logger for this class!
     */
    private static Logger logger = Logger.getLogger(Auftragsbearbeitung.class.getName());

    /**
     * An Array of all TicketViewModel-Values for which editing is prohibited
     */
    private final static int[] NON_EDITABLE = new int[]{ -10, 5, -6, -2, 7, -20 };

    /**
     * An Array of all TicketViewModel-Values which cannot be expanded
     */
    public final static int[] NON_EXPANDABLES = new int[]{ -11, -6, -16, -14, -13, -10, -2, -1, 5, -20 };

    /**
     * An Array of all TicketViewModel-Values that do not have fulltext
     */
    public final static int[] KEIN_TEXT = new int[]{ -16, -15, -14, -13, -10, -5, -1, -17, 3, 5, 6 };

    /**
     * An Array of all TicketViewModel-Values for which tooltips will be displayed
     */
    private final static int[] DISPLAYABLES_TOOLTIPS = new int[]{ 3, 4, 5, 12, 13, 14, 15, 8, 11 };

    protected final static String EMAIL_AN_USER = "EmailUser";

    protected final static String EMAIL_AN_ALLE = "EmailSendAll";

    protected final static String SHOW_ORDERLIST = "Auftragsliste";

    protected final static String COMMAND_AUFTRAG_TEILEN = "SplitAuf";

    public final static String COMMAND_ZOOM = "Zoom";

    public final static String COMMAND_AKTIONS_FILTER = "AktFilter";

    private Bearbeitung parent;

    private MainToolbarListener mtl;
    private AuftragsListe listDlg;

    /**
     * used to navigate between tickets (next and back button) in this dialog
     */
    private ControllerButtonPanel navigationAndMainButtonPanel;

    private DataEditHandler userData;

    private MenuButtonPopup textbPopup; // Textbaustein Popup

    private MenuButtonPopup itilPopup; // ITIL Popup
    private AbstractButton itilShowBtn; // ITIL Button
    private MenuButton itilMain;
    private AbstractButton workflowExecute;

    private MenuButton textBsteinBtn;

    private DbFieldValues itilField;

    private JMenu itilMasterItems;
    private JMenuItem itilAdd;
    private JMenuItem itilRemove; // Menupunkt um verknuepfte Items loszuloesen
    private JMenuItem itilClear; // Entfernt ein verknuepfte Oberprozess
    private JMenuItem itilShowRelated; // dieser Punkt ermoeglicht eine Anzeige
    private JMenuItem itilShowMaster; // eines verknuepften Eintrags
    private JMenuItem itilPublish; // publishes this ticket to master
    private JMenuItem itilRemovePublish;

    private JMenuItem aktionsFilter;

    private FieldContainer auftragsDaten;

    private LinkedItemsPanel linkedTickets;

    private LinkedItemsPanel bundleSlaves;

    private JSplitPane verticalSplit;

    private Historie historie;

    private SimpleEditor previewEditor; // Vorschau

    private ImageIcon checked;

    private JPanel auftragsPanel;

    private JTabbedPane tab;

    private UserDataTab userTab;
    private TicketUserDataTab ticketUserDataTab;
    private NeueBearbeitungTab bearbeitenTab;

    private Format dateFormatter;

    private Format numberFormatter;

    private AbstractButton zoomBtn;

    private AbstractButton textSuchenBtn;

    private AbstractButton convertToArticle;

    private int labelTabIndex = -1;

    /**
     * The current Label Text.
     */
    private String currentLabelText;

    private WeitereFelder additionalFields;

    private boolean newTicketsForOthers = false;

    private long ticketIn;

    private String itilProb;

    private String itilRelation;

    private AbstractButton splitTicketBtn;

    private AbstractButton emailBtn;
    private AbstractButton emailAlleBtn;
    private AbstractButton reactivationBtn;

    private AbstractButton historyUserButton;
    private AbstractButton historyKennungButton;

    private String lastDialogName;

    private int historieExpandState;

    private boolean auftragsTabTextbausteinEnabled = false;

    private boolean filterAktiv = false;

    private boolean subOrdersFilter = false;

    private Properties restoreProperties;

    private CachedDataDisposer cache;

    private ClientComponentFactory factory;

    private Ticketloader loader;

    private TicketValues activeData;

    private AbstractTicketController controller;

    private ContextToolbarPanel toolPanel;

    /**
     * Space for plugin related stuff. Will be initialized in {@link #preLoadingOperations()}
     */
    private ArrayList<DbFieldValues> pluginFields;
    private List<DataPanelController> additionalPluginTabs;
    private List<AdditionalComponentHandler> additionalEditingPlugin;
    private List<PluginStepEditing> stepChangesHandler;
    private List<TableColumnValueProvider> customValueProviders;

    private ProcessingDataNotification notifier;

    private Properties initialSettings;

    /**
     * The TicketViewModel for this dialog!
     */
    private TicketProcessingAdapter ticketViewModel;

    /**
     * Listener context for datachangeListeners
     */
    private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

    /**
     * Opens the lite user management dialog for the user of the current ticket
     */
    private ActionListener stammdatenAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // The user field value must be a Number holding the user id. A null or non-numeric
            // value fails here before the dialog opens.
            UserModel user = cache.getUser(((Number) userData.getValue()).intValue());
            getStartClass().showOptionDialog("OPTIONS_USERMANAGER_LITE",
                    SizesAndPositionFunctions.getFrame(Auftragsbearbeitung.this), new String[]{"201.5"}, user);
        }
    };

    /**
     * Init. und Arbeitsphase
     *
     * @param par
     *            Parent
     * @param instance
     *            Hauptprogramm
     * @param dialogName
     *            name of the dialog
     */
    public Auftragsbearbeitung(Bearbeitung par, HelpDeskClient instance, String dialogName) {

        parent = par;
        setDefaultButtons(1145);
        // The possible actions are taken from the value 1145 before any extra buttons are added
        // below. The additions therefore change only the default buttons, not the possible
        // actions.
        setPossibleActions(getDefaultButtons());
        init(instance, dialogName, true);

        // The cache is needed by the view model created on the next line, so this assignment must
        // come first.
        cache = instance.getDataCache();
        ticketViewModel = new TicketProcessingAdapter(null, cache);

        // Buttons are added with plain addition on top of the current value. With both access
        // checks below passing, the total is 1145 + 2 + 512 + 4 = 1663.
        setDefaultButtons(getDefaultButtons() + 2);

        // The extra 512 needs both action access 2 and resource edit permission.
        if ((getStartClass().checkAktionAccess(2))
                && instance.gotResourceEditPermission())
            setDefaultButtons(getDefaultButtons() + 512);

        if (getStartClass().checkAktionAccess(7))
            setDefaultButtons(getDefaultButtons() + 4);

        loader = new Ticketloader(this);

        controller = new TicketProcessingController(instance, this);

        // A dialog with a parent gets 3 more, so the panel is built with 119 instead of 116.
        int buttonOption = 116;

        if (parent != null) {
            buttonOption = buttonOption + 3;
        }
        navigationAndMainButtonPanel = new ControllerButtonPanel(buttonOption, this);

        try {
            // Both the controller and the navigation panel must exist before this call, because
            // their state coordinator and info panel are injected here.
            factory = instance.createLazyComponentFactory(new InjectableInstance(this),
                    new InjectableInstance(controller.getStateCoordinator()),
                    new InjectableInstance(navigationAndMainButtonPanel.getInfoPanel()));

        } catch (Throwable er) {
            HelpDeskClient.stacktraceOut(er, "plugins", instance);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preLoadingOperations() {
        // Plugin parts are created here instead of in the constructor. Each list holds whatever
        // the matching extension point yields, so every list may be empty.
        pluginFields = PluginDbFieldValueFactory.getFields(getStartClass(),
                TicketProcessingFieldExtension.class, this, dataChangeListenerContext);

        additionalPluginTabs = getStartClass().createLazyComponentFactory(
                new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this))
                .createInstances(OrderDataTabExtension.class, DataPanelController.class);

        additionalEditingPlugin = getStartClass().createLazyComponentFactory(
                new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this))
                .createInstances(ProcessingPanelExtension.class, AdditionalComponentHandler.class);

        stepChangesHandler = getStartClass().createLazyComponentFactory()
                .createInstances(ReaStepEditingExtension.class, PluginStepEditing.class);

        // Unlike the three lists above, which use fresh factories, this uses the factory from the
        // constructor, which injects this dialog, the state coordinator and the info panel. It
        // therefore depends on that factory having been created.
        customValueProviders = factory.createInstances(TableColumnValueProviderExtension.class,
                TableColumnValueProvider.class);
    }
}

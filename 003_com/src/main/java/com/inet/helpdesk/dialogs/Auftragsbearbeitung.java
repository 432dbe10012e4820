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

public class Auftragsbearbeitung extends HelpDeskDialog
        implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog,
        UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

    private static final long serialVersionUID = 1;

    /**
     * Step flags are single bits (1 and 2), so a step can carry both at once and each is tested
     * independently.
     */
    public static final int BIT_SLAVE_STEP = 1;

    public static final int BIT_WORKING_STEP = 2;

    public static final int DATA_CHANGING = -2;

    static final String TRUE = "true";

    static final String TICKET_TEXT_UPDATE_COMMAND = "Change_AufText";

    private static Logger logger = Logger.getLogger(Auftragsbearbeitung.class.getName());

    // Nummern der Auftragsfelder, die nicht editierbar sind.
    private static final int[] NON_EDITABLE = new int[] { -10, 5, -21, -6, -2, 7, -20, -33, -18 };

    // Nummern der Auftragsfelder, die nicht erweiterbar sind.
    public static final int[] NON_EXPANDABLES = new int[] { -32, -31, -15, 3, -30, -29, -28, -27, -26, -24, -22, -21,
            -11, -5, -16, -14, -13, -10, -1, 5, -20, -22, -33, -18 };

    // Liste der Nummern der Auftragsfelder, die keinen Text beinhalten
    public static final int[] KEIN_TEXT = new int[] { -32, -16, -15, -14, -13, -10, -5, -1, -17, 3, -31, -26, -28,
            -29, -30, -27, 5, 6, -6, -22 };

    private static final int[] DISPLAYABLES_TOOLTIPS = new int[] { 3, 4, 5, 12, 13, 14, 15, 8, 11 };

    /** This action produces an e mail for the current user. */
    protected static final String EMAIL_AN_USER = "EmailUser";

    /** This action produces an e mail to all. */
    protected static final String EMAIL_AN_ALLE = "EmailSendAll";

    protected static final String SHOW_ORDERLIST = "Auftragsliste";

    /** This action will force a split of the current ticket. */
    protected static final String COMMAND_AUFTRAG_TEILEN = "SplitAuf";

    public static final String COMMAND_ZOOM = "Zoom";

    public static final String COMMAND_AKTIONS_FILTER = "AktFilter";

    private Bearbeitung parent;

    private MainToolbarListener mtl;

    private AuftragsListe listDlg;

    private ControllerButtonPanel navigationAndMainButtonPanel;

    private DataEditHandler userData;

    private MenuButtonPopup textbPopup; // Popup für die Textbausteine

    private MenuButtonPopup itilPopup;

    private AbstractButton itilShowBtn;

    private MenuButton itilMain; // Der MenuButton für die ITIL-Popup

    private AbstractButton workflowExecute;

    private MenuButton textBsteinBtn; // Hauptmenubutton für die Textbausteine

    private DbFieldValues itilField;

    private JMenu itilMasterItems;

    private JMenuItem itilAdd;

    private JMenuItem itilRemove;

    private JMenuItem itilClear;

    private JMenuItem itilShowRelated;

    private JMenuItem itilShowMaster;

    private JMenuItem itilPublish;

    private JMenuItem itilRemovePublish;

    private JMenuItem aktionsFilter;

    private FieldContainer auftragsDaten;

    private LinkedItemsPanel linkedTickets;

    private LinkedItemsPanel bundleSlaves;

    private JSplitPane verticalSplit;

    private Historie historie;

    private SimpleEditor previewEditor;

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

    private ArrayList<DbFieldValues> pluginFields;

    private List<DataPanelController> additionalPluginTabs;

    private List<AdditionalComponentHandler> additionalEditingPlugin;

    private List<PluginStepEditing> stepChangesHandler;

    private List<TableColumnValueProvider> customValueProviders;

    private ProcessingDataNotification notifier;

    private Properties initialSettings;

    private TicketProcessingAdapter ticketViewModel;

    private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

    /**
     * Opens the lite user manager for the user currently held in userData. The value must be a
     * Number; it is narrowed with intValue before the cache lookup.
     */
    private ActionListener stammdatenAction = new AbstractAction() {
        @Override public void actionPerformed(ActionEvent e) {
            UserModel user = cache.getUser(((Number) userData.getValue()).intValue());
            getStartClass().showOptionDialog("OPTIONS_USERMANAGER_LITE", SizesAndPositionFunctions.getFrame(Auftragsbearbeitung.this), new String[] { "201.5" }, user);
        }
    };

    /**
     * Set separately from the per-field NON_EDITABLE list.
     */
    private boolean isEditableAtAll;

    /**
     * Standard-Konstruktor
     *
     * @param par Der aufrufende Bearbeitung-Dialog (kann auch null sein)
     * @param instance Referenz auf HelpDeskClient
     * @param dlgName Name des Dialogs
     */

    public Auftragsbearbeitung(Bearbeitung par, HelpDeskClient instance, String dlgName) {

        parent = par;

        // Bitmaske der Standard-Buttons
        setDefaultButtons(1144);

        // The possible actions are fixed from the base mask 1144 here, before init and before the
        // permission-dependent bits below are added, so those later bits never enter this set.
        setPossibleActions(getDefaultButtons());

        init(instance, dlgName, true);

        // The cache is only available after init, and the view model below is built from it.
        cache = instance.getDataCache();

        ticketViewModel = new TicketProcessingAdapter(null, cache);

        // The extra buttons are added arithmetically. This equals a bitwise OR only because 1144
        // (1024+64+32+16+8) has none of bits 2, 1, 512 or 4 set and each is added at most once.
        // With every permission the mask becomes 1144+2+1+512+4 = 1663.
        setDefaultButtons(getDefaultButtons() + 2);

        if (getStartClass().checkAktionAccess(4))
            setDefaultButtons(getDefaultButtons() + 1);

        // Bit 512 needs both action access 2 and resource edit permission. Either one alone is not
        // enough.
        if (getStartClass().checkAktionAccess(2) && instance.gotResourceEditPermission())
            setDefaultButtons(getDefaultButtons() + 512);

        if (getStartClass().checkAktionAccess(7))
            setDefaultButtons(getDefaultButtons() + 4);

        loader = new Ticketloader(this);

        // The controller must exist before the factory below, because its state coordinator is
        // injected.
        controller = new TicketProcessingController(instance, this);

        // Base option mask 116 (64+32+16+4). With a calling Bearbeitung dialog, 3 sets the two low
        // bits as well, giving 119.
        int buttonOption = 116;

        if (parent != null)
            buttonOption += 3;

        // The panel must exist before the factory below, because its info panel is one of the
        // injected instances.
        navigationAndMainButtonPanel = new ControllerButtonPanel(buttonOption, this);

        // A failure while creating the plugin factory is reported under "plugins" and does not
        // abort construction. In that case factory stays null.
        try {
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

        // Plugin fields share this dialog's dataChangeListenerContext, so their changes reach the
        // same listeners as the built-in fields.
        pluginFields = PluginDbFieldValueFactory.getFields(getStartClass(), TicketProcessingFieldExtension.class, this, dataChangeListenerContext);

        // Tab and processing-panel plugins each get a fresh factory that injects this dialog under
        // the DialogBase name.
        additionalPluginTabs = getStartClass().createLazyComponentFactory(new InjectableInstance[] { new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this) }).createInstances(OrderDataTabExtension.class, DataPanelController.class);

        additionalEditingPlugin = getStartClass().createLazyComponentFactory(new InjectableInstance[] { new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this) }).createInstances(ProcessingPanelExtension.class, AdditionalComponentHandler.class);

        // Step-editing plugins are created with nothing injected.
        stepChangesHandler = getStartClass().createLazyComponentFactory(new InjectableInstance[0]).createInstances(ReaStepEditingExtension.class, PluginStepEditing.class);

        // Unlike the plugins above, value providers come from the factory created in the
        // constructor. That factory injects this dialog, the controller's state coordinator and
        // the button panel's info panel.
        customValueProviders = factory.createInstances(TableColumnValueProviderExtension.class, TableColumnValueProvider.class);
    }
}

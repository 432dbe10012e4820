package inet;

import com.inet.helpdesk.HelpDeskClientSig;
import com.inet.helpdesk.atts.MessageOut;
import com.inet.helpdesk.auth.HdAuthenticator;
import com.inet.helpdesk.components.ComponentFactory;
import com.inet.helpdesk.components.DialogImpl;
import com.inet.helpdesk.components.HelpDeskAboutBox;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MinutenFormat;
import com.inet.helpdesk.components.Optionen;
import com.inet.helpdesk.components.PopupFocusBehaviourFix;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.ErrorHandling;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.DialogOpener;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpDeskKonnekterProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataCommandDescription;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.DynamicFieldValueProvider;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.db.HelpDeskKonnekterProviderImpl;
import com.inet.helpdesk.db.databuilder.UserDataBuilder;
import com.inet.helpdesk.dialogs.Anfrage;
import com.inet.helpdesk.dialogs.AnfragenListe;
import com.inet.helpdesk.dialogs.AnfragenListeBenutzergruppe;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.Userdaten;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.subdlgs.Protokoll;
import com.inet.helpdesk.dialogs.telefon.JtapiInformation;
import com.inet.helpdesk.dialogs.workflow.Definition;
import com.inet.helpdesk.help.HelpBrowser;
import com.inet.helpdesk.help.HelpFileMapping;
import com.inet.helpdesk.loader.JobHandler;
import com.inet.helpdesk.loader.LookAndFeelLoader;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.loader.TextBausteinHandler;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.DialogOpenerImpl;
import com.inet.helpdesk.plugin.DirectoryDataProviderImpl;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.LazyIcon;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.StartInfoResponse;
import com.inet.helpdesk.plugin.extensionpoint.OptionsDialogTabExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.rpc.ServerMessageException;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.CurrentUserResponse;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.rpc.ConnectionUtils;
import com.inet.helpdesk.shared.util.AddonPropertiesUtils;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.TimeProcess;
import com.inet.helpdesk.util.URLFactory;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;
import com.inet.lib.json.Json;
import com.inet.looks.LookUtils;
import com.inet.looks.MultiImageIcon;
import com.inet.viewer.client.InetCookieHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * <p>
 * Funktionen für einen HelpDesk-Client.
 * </p>
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class HelpDeskClient extends JApplet implements WindowListener, ActionListener, HelpDeskClientSig, HelpdeskConfigurationProvider, SessionDataProvider
{
    /** ID */
    private static final long serialVersionUID = 1L;

    private static final String CLIENT_PLUGINS_INTERNAL = "/clientplugins/";

    public static final int OPTION_USER_START = 0x1;

    public static final int OPTION_KEINE_TEXTBEARBEITUNG = 0x2;

    public static final int OPTION_TEXTBEARBEITUNG_LETZTERBEARBEITER = 0x4;

    public static final int OPTION_USER_NO_DELETE = 0x8;

    public static final int OPTION_DISPATCHER_START = 0x10;

    public static final int OPTION_TEXTBEARBEITUNG_IMMER = 0x20;

    public static final int OPTION_USERDATA_SAVE = 0x40;

    public static final int OPTION_REAKT_DEADLINE_RESET = 0x80;

    public static final int OPTION_PRIO_DEADLINE_RESET = 0x100;

    public static final int OPTION_USER_FINISH = 0x200;

    public static final int OPTION_DEADLINE_FIX = 0x400;

    public static final int OPTION_NO_COMPINAME = 0x4000;

    public static final int OPTION_RESTRICTED_USERDATA_CHANGE = 0x8000;

    public static final int OPTION_AUTOLINKING_BEIM_SPLITEN = 0x10000;

    public static final int OPTION_SUBJECT_AUTOTEXT = 0x20000;

    public static final int OPTION_CATEGORY_EXPAND = 0x40000;

    public static final int OPTION_OHNE_EMAILADRESSE = 0x80000;

    public static final int OPTION_BEARBEITUNGSZEITEN_IMMER = 0x800000;

    public static final int OPTION_BERICHTE_BERECHTIGUNG = 0x02000000;

    public static final int OPTION_REAKTIVIERUNGS_BERECHTIGUNG = 0x04000000;

    public static final int OPTION_SHOW_TICKETID = 0x08000000;

    public static final int OPTION_PROCESSOR_SENDER_ADDRESS = 0x10000000;

    public static final int OPTION_WIEDERVORLAGE_HIDE = 0x20000000;

    public static final String EVENT_NEW = "Neu";

    public static final String EVENT_SAVE = "Speichern";

    public static final String EVENT_DELETE = "Löschen";

    public static final String EVENT_FINISH = "AuftragEnde";

    public static final String EVENT_PRINT = "Drucken";

    public static final String EVENT_EXPAND = "Expand";

    public static final String EVENT_COLLAPSE = "Collapse";

    public static final String EVENT_SEARCH = "Suchen";

    public static final String EVENT_HILFE = "Hilfe";

    public static final String META_SELECT_COMMAND = "MetaSelectCommand";

    public static final String RESOURCE_MEMBER_IDS = "UsrResIDs";

    public static final int FULL_MEMBERSHIP = 0;

    public static final int NO_MEMBERSHIP = -1;

    public static final String USER_AND_GROUP_MANAGER = "UserAndGroupManager";

    public static final String KNOWLEDGEBASE = "KnowledgeBase";

    public static final String CONFIGURATION = "Configuration";

    private static int operatingSystem = HelpDeskClient.OS_WINDOWS;

    public static final int OS_WINDOWS = 1;

    public static final int OS_LINUX = 2;

    public static final int OS_MAC = 3;

    final static String[] KENNUNGS_FELDER = new String[] {"Computername", "Kostenstelle", "Abteilung", "Frei1"};

    private CachedDataDisposer dataCache;

    private MasterProvider mp;

    private TimeProcess timer;

    private URL codebase;

    private JFrame frame;

    private CommandHandler dbConnects;

    // ist die Session geschlossen?
    private boolean closed;

    private String hdHost;

    private URLFactory urlFactory;

    private final Properties systemProps = new Properties();

    // Konfiguration der Addons
    private Properties addonConfig;

    // Benutzerprofil, wird in loadUserData gesetzt
    private Properties userProfil;

    // Allgemeine Hilfsinstanz, u.a. mit dem Threadpool
    private UtilFunctions utilInstance;

    // alle Ressourcen in Baumstruktur
    private SorterTreeNode resourceRoot;

    // alle Kategorien in Baumstuktur
    private SorterTreeNode kategorieRoot;

    // Cache für alle Ressource Nodes um schnelle Zugriff zu gewährleisten
    private TypespecificIntMap<SorterTreeNode> resrourceNodes;

    public static final int PARAM_USERNAME = 0;

    public static final int PARAM_HOST = 1;

    public static final int PARAM_THEME = 3;

    public static final int PARAM_TICKETID = 4;

    public static final int PARAM_DEBUG = 6;

    public static final int PARAM_SCHRIFT = 7;

    public static final int PARAM_LOGIN = 10;

    public static final int PARAM_DB_AUTH = 11;

    public static final int PARAM_WINDOWSLOGIN = 13;

    public static final int PARAM_CLOSE_URL = 14;

    public static final int PARAM_REQUEST_URL = 15;

    public static final int SIMPLE_USER = 0x1;

    public static final int SUPERVISOR_USER = 2;

    public static final int RESSOURCE_USER = 4;

    public static final int DISPATCHER_USER = 8;

    public static final String MESSAGE_TO_DELIVER = "MESSAGE_TO_DELIVER";

    private static String lastError;

    private static long lastOccurence;

    private int clientStartOption;

    private Integer sessionID = new Integer(-1);

    private UserModelWithPermission sessionOwner;

    // hier stehen alle Mitgliedschaftsbeziehungen drin
    private TypespecificIntMap<ArrayList<int[]>> resourceMembershipData;

    // struktur der Besitzer Mitgliedschaft [0] = ResID; [1] = Stufe der Mitgliedschaft
    private ArrayList<int[]> ownResourceMembership;

    private static final String[] RELEVANT_OPTION_COLUMNS = new String[] {"GebID", "Telefon", "PriID", "Firma", "BetreffZeichen", "reaktZeit", "PrioSelection", "Copyright",
                                                                          "FontName", "FontSize", "ItiID", "UsePlaintext"};

    public static final String[] RELEVANT_USER_COLS = new String[] {"Username", "Nachname", "Vorname", "Computername", "SprID", "Email", "Telefon", "Zimmer", "Abteilung",
                                                                    "Kostenstelle", "UsrID", "GebID", "BgrID", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "DisplayName"};

    /**
     * counts the simultaneous <code>HelpDeskClient</code> instances
     */
    private static int instanceCounter;

    private static String compiName;

    private static HashMap<String, Object> instanzeData = new HashMap<String, Object>();

    // alle verfügbaren Aktionen
    private Vector<ActionModel> availableActions;

    // Status der Erkennung des Währungs-Locales
    private int currencyType = -1;

    // der Sprachkode für die Currency
    private Locale currencyLocale;

    public static final int NOTHING = 0;

    public static final int TOOLTIP = 1;

    public static final int TRANSLATION = 2;

    public static final int TOGGLEBUTTON = 4;

    public static final int TOOLTIPKEY = 8;

    public static final String OPTIONEN_DLG_COMMAND = "OptionenCommand";

    public static final String ITIL_DLG_COMMAND_M = "ITIL_Def_MASTER";

    public static final String ITIL_DLG_COMMAND_S = "ITIL_Def_SLAVE";

    public static final String PROTOKOL_CLIENT_COMMAND = "ProtoC";

    // Aktionen für executeItilChanges, hinzufügen einer neuen Verknüpfung
    public static final int ADD_ITIL_LINK = 1;

    // entfernen einer Verknüpfung
    static final int REMOVE_ITIL_LINK = 2;

    // entfernen aller Verknüpfungen
    static final int REMOVE_ALL_ITIL_LINKS = 3;

    /**
     * Das anzuzeigende Item. Entweder ein {@link Vector} oder ein {@link DefaultMutableTreeNode}.
     */
    private Object itilSelection;

    private Font defaultFont;

    // Vector für die Quickies
    private Vector<DataObject> quickies;

    // Mitgliedschaft gilt auch für untergeordnete Ressourcen
    private boolean downMembership = true;

    private Vector<String> addonkeys;

    static final Integer NO_USER = new Integer(-1);

    public static final int DATUM_KURZ = 1;

    public static final int DATUM_MITTEL = 2;

    public static final int DATUM_LANG = 3;

    public static final int DATUM_VOLL = 4;

    public static final int ZEIT_KURZ = 5;

    public static final int ZEIT_MITTEL = 6;

    public static final int ZEIT_VOLL = 7;

    public static final int DATUM_ZEIT_KURZ = 8;

    public static final int DATUM_ZEIT_MITTEL = 9;

    public static final int DATUM_VOLL_ZEIT_DISPLAYABLE = 10;

    public static final int DATUM_VOLL_ZEIT_DISPLAYABLE_YEAR = 11;

    public static final int ZAHL = 12;

    public static final int DEZIMAL_ZAHL = 13;

    public static final int WAEHRUNGS_FORMAT = 14;

    public static final int PROZENT = 15;

    public static final int STUNTEN_MINUTEN = 16;

    private static final int CURRENCY_LOCALE_NOT_DETECTED = -1;

    private static final int CURRENCY_LOCALE_INVALID = 0;

    private static final int CURRENCY_LOCALE_DETECTED = 1;

    private static long off = -1L;

    private static ResourceBundle languageResource;

    private static Locale hdInstanceLocale = Locale.getDefault();

    // fehlende Kodierungen für Felder
    private static String[] codedNames = {"Abteilung", "Adresse", "AktPauschale", "AufID", "Aufwand", "Automails", "BetreffZeichen", "Bemerkung", "Bezeichnung", "Computername",
                                          "ClientAnzahl", "DeadLine", "DeadlineZeit", "DerBetreff", "Email", "EskaZeit", "Fax", "Firma", "Info", "Kostenstelle", "Nachname",
                                          "PauschAdd", "PauschSelekt", "Preis", "PrioSelection", "Produkt", "protectedContent", "reaktZeit", "ResID", "RMA", "SLA", "ServerAnzahl",
                                          "spezial", "SprID", "Status", "Symbol", "Titel", "Telefon", "UserInVis", "UsePlaintext", "Username", "Vorname", "Werte", "Beschreibung",
                                          "Selektion", "Dispatcher", "F3Text", "Eskalation", "Stundensatz", "Msg", "TimeInterval", "AktionStart", "AktionNext", "AktionEnd",
                                          "Spaetestens", "fileName"};

    // fehlende Freitexte für DB-Felder
    private static String[] freeDbNames = {"GebID", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6", "GerFeld1", "GerFeld2", "GerFeld3", "GerFeld4", "GerFeld5",
                                           "GerFeld6", "GerFeld7", "spezFeld", "PriID", "Betreff", "BgrID", "BunFeld1", "BunFeld2", "BunFeld3", "BunFeld4", "BunFeld5",
                                           "Pauschale1", "Pauschale2", "Pauschale3", "KlaID", "BunFeld6", "BunFeld7", "Textbausteine", "ItiID", "SLA_PriID"};

    // Alias Namen
    private static String[] aliasNames = {"benutzer1", "benutzer2", "benutzer3", "benutzer4", "benutzer5", "auftrag1", "auftrag2", "auftrag3", "auftrag4", "auftrag5",
                                          "kennung", "geraet1", "geraet2", "geraet3", "geraet4", "geraet5", "geraet6", "geraet7", "geraet8", "geraet9", "id"};

    // Korrekte Feldbezeichnungen der Alias Namen
    private static String[] korrektNames = {"Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "BunFeld1", "BunFeld2", "BunFeld3", "BunFeld4", "BunFeld5", "spezFeld",
                                            "GerFeld1", "GerFeld2", "GerFeld3", "GerFeld4", "GerFeld5", "GerFeld6", "GerFeld7", "GerFeld8", "GerFeld9", "AufID"};

    private static String[] hacks =
                                  {"Absender", "Kommentar", "ItiImage", "PriImage", "KlaImage", "KlasseInfo", "StaImage", "DefAktID", "KurzText", "StartTag", "EndeTag"},
                           hacks_trans = {"Absender", "Info", "Symbol", "Symbol", "Symbol", "Info", "Symbol", "AktBezeichnung", "Textbstein", "von", "bis"};

    // Status der Einträge in msgList
    static final String INVALID = "INVALID";

    static final String VALID = "VALID";

    static final String NEW = "NEW";

    private static boolean debug;

    private HelpBrowser helpBrowserFrame;

    private HelpBrowser helpBrowserDialog;

    private String ownDispName;

    private Optionen currentOptionDlg;

    /**
     * do the window is iconified
     */
    private boolean iconified = false;

    private StringBuffer usersChanged = new StringBuffer();

    // Liste mit allen Nachrichten im TrayIcon
    private ArrayList<String> handledItems;

    private ArrayList<String[]> msgList;

    private MessageOut msgs;

    private ServerMessageHandler serverMessageHandler = new ServerMessageHandler();

    private TextBausteinHandler textBausteinReferenz;

    private MajorTabPanelConstructor majorTabPanel;

    private final Object lookMonitor = new Object();

    // ist das Aussehen und Fühlen schon drin?
    private boolean lookInitialisiert = false;

    private static Image logo;

    private static boolean initLogo = false;

    /**
     * The one and only plugin manager
     */
    private PluginManager pluginManager;

    private final Object pluginManagerMonitor = new Object();

    private JsonRpcClient jsonRpcClient;

    private String currentUserName;

    // Startzeit des Clients
    private long start;

    // die Async Jobs
    private final JobHandler jobs = new JobHandler(this);

    private static Collator collator;

    private Set<PropertyChangeListener> userPropertiesListeners = new HashSet<PropertyChangeListener>();

    // Comparator für locale sorting
    public static final Comparator<Object> LEXICAL_COMPARATOR = new Comparator<Object>()
    {

        public int compare(Object o1, Object o2)
        {
            if (o1 == null)
                o1 = "";
            if (o2 == null)
                o2 = "";

            return collator.compare(o1.toString(), o2.toString());

        }

    };

    public static final Comparator<String> LEXICAL_STRING_COMPARATOR = new Comparator<String>()
    {
        public int compare(String o1, String o2)
        {
            return LEXICAL_COMPARATOR.compare(o1, o2);
        }

    };

    public static final String EXIT_DIALOG_NAME = "ExitDialogName";

    public static final Comparator<Object> ACTION_COMPARATOR = new Comparator<Object>()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof DataObject && o2 instanceof DataObject)
            {
                int idA = UtilFunctions.getAbsolutInt(((DataObject)o1).getObjects()[0]);
                int idB = UtilFunctions.getAbsolutInt(((DataObject)o2).getObjects()[0]);

                if (idA != idB)
                    return idA - idB;
                else
                    return HelpDeskClient.LEXICAL_COMPARATOR.compare(o1, o2);
            }
            else
                throw new IllegalStateException("Can not Compare this Objects");
        }
    };

    public static RuleBasedCollator getRuleBasedCollator()
    {
        RuleBasedCollator tmp;
        tmp = (RuleBasedCollator)Collator.getInstance(HelpDeskClient.getInstanceLocale());
        // Leerzeichen und Bindestriche jeweils gleich gewichten
        String newRules = tmp.getRules();
        newRules += "&\u0301<' '" + ";'\u00A0'" + ";'\u2000'" + ";'\u2001'" + ";'\u2002'" + ";'\u2003'" + ";'\u2004'" + ";'\u2005'" + ";'\u2006'" + ";'\u2007'" + ";'\u2008'" + ";'\u2009'"
            + ";'\u200A'" + ";'\u3000'" + ";'\uFEFF'" + ";'\r' " + ";'\t' " + ";'\n'" + ";'\f'" + ";'\u000B'";
        newRules += "&'\u000B'<'-'" + ";\u00AD" + ";\u2010" + ";\u2011" + ";\u2012" + ";\u2013" + ";\u2014" + ";\u2015" + ";\u2212";

        try
        {

            tmp = new RuleBasedCollator(newRules);

        }
        catch (Exception ex)
        {

            ex.printStackTrace();
        }

        return tmp;
    }

    static
    {
        try
        {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("linux") > -1)
                operatingSystem = OS_LINUX;
            else if (os.indexOf("windows") == -1)
                operatingSystem = OS_MAC;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        collator = HelpDeskClient.getRuleBasedCollator();
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Initialisiert den ersten Dialog.
     */
    protected void initFirstDialog()
    {
        majorTabPanel.initFirstDialog();
    }

    public MajorTabPanelConstructor getMainTabPanel()
    {
        return majorTabPanel;
    }

    public HashMap<String, Object> getObjectHashmap()
    {
        return instanzeData;
    }

    public static ImageIcon getKnubbelIcon()
    {
        if ("InetBlueYellow".equals(LookAndFeelLoader.getThemeName()))
        {
            return ResourceCache.getResourceImage("main-options-bg.png");
        }

        if ("InetBeige".equals(LookAndFeelLoader.getThemeName()))
        {
            return null;
        }
        else
            return ResourceCache.getResourceImage("main-bg.png");
    }

    public static boolean isDebugSession()
    {
        return debug;
    }

    /**
     * Another objekt with the same code might be there. This code should be unique for the instance, will be used as Hashmap Key and will be needed during client close.
     * 
     * @return A String unique for the instance
     */
    protected String getDataKey()
    {
        return "data";
    }

    /**
     * fills the instance variables and initialize the DialogPanel
     */
    protected void startInit()
    { // fill the instances

        patchMacShortcuts();

        instanceCounter++;
        closed = false;
        this.hdHost = getParameter(HelpDeskClient.PARAM_HOST);
        debug = "true".equals(getParameter(PARAM_DEBUG));

        // Umgebungsvariablen ausgeben
        if (debug)
        {
            try
            {
                Map<String, String> m = System.getenv();
                Object[] keys = m.keySet().toArray();
                for (int i = 0; i < keys.length; i++)
                {
                    System.out.println(keys[i] + "<>" + m.get(keys[i]));
                }
            }
            catch (Exception ex2)
            {
                ex2.printStackTrace();
            }
        }// end of debug

        utilInstance = new UtilFunctions();

        String cacheKey = hdHost + getDataKey();

        dataCache = (CachedDataDisposer)instanzeData.get(cacheKey);
        if (dataCache == null)
        { // dann ist es nicht von einem vorheringen Client da
            dataCache = new CachedDataDisposer(this);
            instanzeData.put(cacheKey, dataCache);
        }
        else
        {
            dataCache.replaceInstance(this);
        }

        mp = new MasterProvider(getDataCache(), this, new ComponentFactory(this));

        start = System.currentTimeMillis();

        utilInstance.init(this);

        dbConnects = new CommandHandler(this, utilInstance.getThreadPool(), getBaseUrl());

        // asynchrone Initialisierung starten
        jobs.startJob(JobHandler.JOB.INIT);

        // set the dbAccess for logging (needed for Debugging)
        Logging.getStatic().setDbAccess(dbConnects);
        Logging.getStatic().setAdditionalInfo(new Logging.AdditionalInfo()
        {

            public String getUserName()
            {
                return getUserDisplayName();
            }

            public String getComputerName()
            {
                return compiName;
            }

            public String getAdditionalInfos(int level)
            {
                StringBuilder buf = new StringBuilder();
                if ( timer != null )
                {
                    buf.append( "Update cycles: ").append(timer.getLoopInformations() ).append( "  Session: ").append(getSessionID())
                            .append( "  running: ").append((System.currentTimeMillis() - start )/ 1000 ).append( "sec.\n");
                }
                if ( dbConnects != null )
                    buf.append( "Used Connections: ").append(dbConnects.getConnectionsCount()).append('\n');

                
                return buf.length() > 0 ? buf.toString() : null;
            }

            public Integer getSessionId()
            {
                return getSessionID();
            }

        });

    } // end of init

    private void patchMacShortcuts()
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("mac") >= 0)
        {
            InputMap im;

            im = (InputMap)UIManager.get("TextField.focusInputMap");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), DefaultEditorKit.copyAction);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), DefaultEditorKit.pasteAction);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), DefaultEditorKit.cutAction);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), DefaultEditorKit.selectAllAction);

            im = (InputMap)UIManager.get("TextArea.focusInputMap");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), DefaultEditorKit.copyAction);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), DefaultEditorKit.pasteAction);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), DefaultEditorKit.cutAction);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), DefaultEditorKit.selectAllAction);
        }

    }

    /**
     * damit die Threads wissen ob was neues initialisiert werden muss.
     * 
     * @return an int which represents the updates which are executed on the client
     */
    public final int getInstanceCounter()
    {
        return instanceCounter;
    }// end of getInstanceCounter

    /**
     * Gibt zurück ob das PlainText Flag gesetzt wurde. (Typabfrage mittels Bitmaske)
     */
    public boolean getFontAntiAlias()
    {
        return (getSystemPropertyInt("opt_UsePlaintext", 0) & 0x02) != 0;
    }

    public Font getDefaultFont()
    {
        if (defaultFont == null)
        { // Die Werte aus dem System
            String fontName = systemProps.getProperty("opt_FontName"), fontSize = systemProps.getProperty("opt_FontSize");
            if (fontName != null && fontName.length() > 0 && fontSize != null && fontSize.length() > 0) // Werte sind vorhanden
                defaultFont = new java.awt.Font(fontName, Font.PLAIN, Integer.parseInt(fontSize));

            // Aus java ermittelter Wert
            if (defaultFont == null || getFontMetrics(defaultFont).getHeight() == 0)
            {
                System.out.println("No Default Font set");
                JLabel l = new JLabel();
                Font labelFont = l.getFont();
                defaultFont = labelFont.deriveFont(11.0f);
                if (LookUtils.IS_OS_WINDOWS && defaultFont.getFontName().toLowerCase().startsWith("segoe"))
                {
                    Font calibriFont = new Font("Calibri", defaultFont.getStyle(), defaultFont.getSize());
                    if ("Calibri".equals(calibriFont.getFamily()))
                    {
                        defaultFont = calibriFont;
                    }
                }
            }
        }

        return defaultFont;
    }

    /**
     * Konfiguriert das Quickticketmenu neu
     */
    public void configQuickticketMenue(Container quickiMen, String comandPrefix, ActionListener acl)
    {
        quickiMen.removeAll();

        for (int i = 0; i < quickies.size(); i++)
        {
            DataObject dao = quickies.elementAt(i);
            if (dao.isValid())
            {
                JMenuItem menItem = getMenuItem(ResourceCache.getResourceImage("quickticket_16.png"), dao.getValueString(), comandPrefix + dao.key, acl);
                menItem.setName(comandPrefix + menItem.getName() );
                quickiMen.add(menItem);
            }
        }
    }// end of configQuickticketMenue

    /**
     * sucht nach einem bestimmten Quickticket
     * 
     * @param id
     *            ID des QuickTicket, wählt dessen Daten aus
     * @return Quickticket daten als DataObject
     */
    private DataObject getQuickTicketDao(int id)
    {
        for (int i = 0; i < quickies.size(); i++)
        {
            if (quickies.elementAt(i).key == id)
                return quickies.elementAt(i);
        }

        return null;
    }

    /**
     * Baut alle Datenknoten und Treestructure zusammen.
     */
    private SorterTreeNode buildNodesAndTreeStructure(SorterTreeNode rn, int stucturTyp, boolean inthread)
    {
        DefaultMutableTreeNode parNode, parentChild;
        SorterTreeNode rootNode;
        if (rn == null)
        {
            String nameString = "";
            if (stucturTyp == 4)
            {
                nameString = getDisplayNameForColumn("xSetx15");
            }
            DataObject dao = new DataObject(0, nameString, 0);
            dao.setValueString("");
            rootNode = new SorterTreeNode(dao, true);
        }
        else
        {
            rn.removeAllChildren();
            rootNode = rn;
        }

        // alle Einträge aus den geladenen Daten
        Vector<DataObject> vec = dataCache.getData(stucturTyp, inthread).getDataVector();
        TypespecificIntMap<SorterTreeNode> ihm = new TypespecificIntMap<SorterTreeNode>(vec.size() + 5, 1F);
        DataObject dao;
        for (int i = 0; i < vec.size(); i++)
        {
            dao = vec.elementAt(i);
            ihm.put(dao.key, new SorterTreeNode(dao, true));
        }

        int parKey;
        for (int i = 0; i < vec.size(); i++)
        {
            dao = vec.elementAt(i);
            parKey = UtilFunctions.getSimpleInt(dao.getObjects()[0]);
            if (parKey > 0)
            {
                parNode = (SorterTreeNode)ihm.get(parKey);
                if (parNode == null)
                    parNode = rootNode;
                else
                {
                    if (parNode.isNodeAncestor((TreeNode)ihm.get(dao.key)))
                        parNode = rootNode;
                }
            }
            else
                parNode = rootNode;

            parNode.add((MutableTreeNode)ihm.get(dao.key));
        }

        for (int i = 0; i < vec.size(); i++)
        {
            dao = vec.elementAt(i);
            parentChild = (SorterTreeNode)ihm.get(dao.key);
            if (parentChild.getParent() == null)
                rootNode.add(parentChild);
        }

        /*
         * für Kategorien muss zusätzlich der Value String gesetzt werden: Parent-ValueString + '\' + DisplayString
         */
        if (stucturTyp == 4)
        {
            buildValueString(rootNode, '\\');
        }

        if (stucturTyp == 1)
            resrourceNodes = ihm; // Cache auf die Resourcen setzen

        return rootNode;
    }// end of buildNodesAndTreeStructure

    private void buildValueString(DefaultMutableTreeNode root, char separator)
    {
        DefaultMutableTreeNode child;
        for (int i = 0; i < root.getChildCount(); i++)
        {
            child = (DefaultMutableTreeNode)root.getChildAt(i);
            if (child.getChildCount() > 0)
                setValueString(child, separator);
        }
    }

    // rekursive Funktion setzt den ValueString nach dem Schema <parent.valueString 'separator' child.displayString>
    private void setValueString(DefaultMutableTreeNode node, char separator)
    {
        DefaultMutableTreeNode child;
        DataObject dao, childDao;
        dao = (DataObject)node.getUserObject();
        for (int i = 0; i < node.getChildCount(); i++)
        {
            child = (DefaultMutableTreeNode)node.getChildAt(i);
            childDao = (DataObject)child.getUserObject();
            childDao.setValueString(dao.getValueString() + separator + childDao.getDisplayString());
            if (child.getChildCount() > 0)
                setValueString(child, separator);
        }
    }

    /**
     * aktualisiert die Kategoriennodes
     */
    public void refreshKategorieRootNode()
    {
        if (kategorieRoot != null)
            buildNodesAndTreeStructure(kategorieRoot, 4, true);
    }

    /**
     * aktualisiert die Ressourcennodes
     */
    public void refreshResourceRootNode()
    {
        if (resourceRoot != null)
            buildNodesAndTreeStructure(resourceRoot, 1, true);
    }

    // baut und liefert Kategorienbaum
    public SorterTreeNode getKategorieRootNode()
    {
        if (kategorieRoot == null)
        {// Kategorien noch zu erstellen
            kategorieRoot = buildNodesAndTreeStructure(null, 4, false);
            if ((this.getUserTyp() & (RESSOURCE_USER | DISPATCHER_USER)) == 0)
            { // Kategorien
                removeInvisibleChilds(kategorieRoot);
            }
        } // Kategorien erstellt und evtl. reduziert
        return kategorieRoot;
    }

    /**
     * Holt ein Kategorie anhand des Namensstrings
     * 
     * @param displayString
     *            Namenstring
     * @return DataObject welches zum String gehört
     */
    public DataObject getKategorie(String displayString)
    {
        if (displayString != null && displayString.length() > 0)
        {
            // sicherstellen, dass der Baum existiert
            getKategorieRootNode();
            Vector<DataObject> vec = dataCache.getData(4, false).getDataVector();
            for (int i = 0; i < vec.size(); i++)
            {
                if (displayString.equals(vec.elementAt(i).getValueString()))
                    return vec.elementAt(i);
            }
        }

        return null;
    }// end of getKategorie

    /*
     * untere Ebenen der Kategorien werden nicht angezeigt
     */
    private void removeInvisibleChilds(DefaultMutableTreeNode node)
    {
        if (node.getChildCount() == 0)
            return;
        DefaultMutableTreeNode childNode;
        DataObject dao;
        for (int i = node.getChildCount() - 1; i >= 0; i--)
        {
            childNode = (DefaultMutableTreeNode)node.getChildAt(i);
            dao = (DataObject)childNode.getUserObject();
            if (UtilFunctions.getSimpleInt(dao.getObjects()[1]) == 0)
            {
                removeInvisibleChilds(childNode);
            }
            else
            {
                node.remove(i);
            }
        }
    }// ende von removeInvisibleChilds

    /**
     * Liest die übegebenen Benutzergruppen (UsrBgrIDs)
     * 
     * @return Vector mit Benutzergruppen
     */
    public Vector<DataObject> getBenutzergruppen()
    {
        DataHandler dhBgs = dataCache.getData(6, false);
        Vector<DataObject> benutergs = new Vector<DataObject>();
        StringTokenizer strTok = new StringTokenizer(systemProps.getProperty("UsrBgrIDs", ""), ",");
        while (strTok.hasMoreTokens())
        {
            int bgid = Integer.parseInt(strTok.nextToken());
            benutergs.add(dhBgs.getDao(bgid));
        }

        return benutergs;
    }// end of getBenutzgergruppen

    /**
     * Sammelt die Aktionen, die ein Ticket abschließen
     * 
     * @return Aktionen die einen Status > 299 (außer 400) haben
     */
    public Vector<ActionModel> getFinishActions()
    {
        Vector<ActionModel> avActions = this.getAvailableActions();
        Vector<ActionModel> vecResult = new Vector<ActionModel>();

        for (int i = 0; i < avActions.size(); i++)
        {
            ActionModel action = avActions.elementAt(i);
            if (action.getResultingStatus().getStatusId() > 299 && action.getResultingStatus().getStatusId() != 400)
                vecResult.addElement(action);
        }

        return vecResult;
    }

    /**
     * Liefert "true" wenn der Benutzer mindestens eine Ressource bearbeiten darf.
     */
    public boolean gotResourceEditPermission()
    {
        boolean editPermission = hasPrivilege(0x100000); // Ressourcen / Kategorien editieren
        if (!editPermission)
        {// Es gibt keine globale Berechtigung auf eine Ressource
            List<Resource> ressis = getDataCache().getAllResources();
            Resource resouce;
            Iterator iterator = ressis.iterator();
            while (iterator.hasNext())
            {
                resouce = (Resource)iterator.next();
                if (!resouce.isDeleted() && this.isEditable(100, resouce.getResourceId()))
                {
                    editPermission = true;
                    break;
                }
            }
        }
        return editPermission;
    }

    /**
     * Gibt "true" zurück wenn der Aktuelle Benutzer Zugrif auf diese Aktion hat
     * 
     * @param aktionsID
     *            ID der Aktion
     * @return true wenn der Benutzer Zugriff hat
     */
    public boolean checkAktionAccess(int aktionsID)
    {
        if (aktionsID == 0) // Eigene Statusänderung
            aktionsID = 2;

        ActionModel aktion = dataCache.getAction(aktionsID);
        if (aktion == null)
        {
            stacktraceOut(new Throwable("fehlende Aktion " + aktionsID), "Base data", this);
            return false;
        }

        if (aktion.isValid() && ((getSessionOwner().getPermissions() & 0x00010000) != 0 || !aktion.isAccessRestricted()))
            return true;

        return false;
    }// end of checkAktionAccess

    /**
     * baut alle verfügbaren ActionModel zusammen
     * 
     * @return Alle Freigegebenen Actions für den Lesezugriff
     */
    public Vector<ActionModel> getAvailableActions()
    {
        if (availableActions == null)
        {
            boolean darfProtected = (getSessionOwner().getPermissions() & 0x00010000) != 0;
            List<ActionModel> allActions = dataCache.getAllActions();
            availableActions = new Vector<ActionModel>();
            ActionModel action;
            for (int i = 0; i < allActions.size(); i++)
            {
                action = allActions.get(i);
                if (action.isValid() && !action.isIntern() && (darfProtected || !action.isAccessRestricted()) && availableActions.indexOf(action) == -1)
                    availableActions.addElement(action);
            }
        }

        return availableActions;
    }

    public Vector<ActionModel> availableActions()
    {
        return availableActions;
    }

    public void setAvailableActions(Vector<ActionModel> acts)
    {
        availableActions = acts;
    }

    // baut die ITIL Struktur neu auf
    public void itilValuesChanged()
    {
        // hat der Benutzer Zugriff auf das Problem-Management
        boolean probs = hasPrivilege(0x4000);
        // "Exklusiv" Zugriff für ITIL 
        boolean protects = probs && hasPrivilege(0x1000);
        DataObject dao;
        Vector<DataObject> incidents = new Vector<DataObject>(), problems = probs ? new Vector<DataObject>() : null, itilValues = dataCache
                .getData(7, false).getDataVector();
        boolean incidentTyp, protectedTyp;
        for (int i = 0; i < itilValues.size(); i++)
        {
            dao = itilValues.elementAt(i);
            incidentTyp = UtilFunctions.getSimpleInt(dao.getObjects()[1]) == 0;
            protectedTyp = UtilFunctions.getSimpleInt(dao.getObjects()[2]) == 1;
            if (protects)
            {
                if (incidentTyp)
                    incidents.addElement(dao);
                else
                    problems.addElement(dao);
            }
            else if (!protectedTyp && (incidentTyp || probs))
            {
                if (incidentTyp)
                    incidents.addElement(dao);
                else
                    problems.addElement(dao);
            }
        }

        // rootnode für den Baum
        if (itilSelection instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode rootN = (DefaultMutableTreeNode)itilSelection;
            DefaultMutableTreeNode incidentNode = (DefaultMutableTreeNode)rootN.getChildAt(0);
            DefaultMutableTreeNode problemNode = (DefaultMutableTreeNode)rootN.getChildAt(1);
            problemNode.removeAllChildren();
            incidentNode.removeAllChildren();
            for (int i = 0; i < incidents.size(); i++)
                incidentNode.add(new DefaultMutableTreeNode(incidents.elementAt(i)));

            for (int i = 0; i < problems.size(); i++)
                problemNode.add(new DefaultMutableTreeNode(problems.elementAt(i)));

            this.itilSelection = rootN;
        }
        else if (itilSelection != null)
        {// es muss ein Vector sein
            ((Vector)itilSelection).removeAllElements();
            for (int i = 0; i < incidents.size(); i++)
                ((Vector)itilSelection).addElement(incidents.elementAt(i));
        } // ende TreeNode
    } // ende itilValuesChanged

    public Object getItilRoot()
    {
        if (this.itilSelection == null)
        {
            // hat der Benutzer Zugriff auf das Problem-Management
            boolean probs = hasPrivilege(0x4000);

            // "Exklusiv" Zugriff für ITIL 
            boolean protects = probs && hasPrivilege(0x1000);
            DataObject dao;
            Vector<DataObject> incidents = new Vector<DataObject>(), problems = probs ? new Vector<DataObject>() : null, itilValues = dataCache
                    .getData(7, false).getDataVector();
            boolean incidentTyp, protectedTyp;
            for (int i = 0; i < itilValues.size(); i++)
            {
                dao = itilValues.elementAt(i);
                incidentTyp = UtilFunctions.getSimpleInt(dao.getObjects()[1]) == 0;
                protectedTyp = UtilFunctions.getSimpleInt(dao.getObjects()[2]) == 1;
                if (protects)
                {
                    if (incidentTyp)
                        incidents.addElement(dao);
                    else
                        problems.addElement(dao);
                }
                else if (!protectedTyp && (incidentTyp || probs))
                {
                    if (incidentTyp)
                        incidents.addElement(dao);
                    else
                        problems.addElement(dao);
                }
            }

            // gibt es Probleme und ist das Problemmanagment zugelassen ?
            if (probs && problems.size() > 0)
            {
                // rootnode für den Baum
                DefaultMutableTreeNode rootN = new DefaultMutableTreeNode("ITIL ROOTNODE"), incidentNode = new DefaultMutableTreeNode(systemProps
                        .getProperty("xSetx31")), problemNode = new DefaultMutableTreeNode(systemProps.getProperty("xSetx30"));

                rootN.add(incidentNode);
                rootN.add(problemNode);
                for (int i = 0; i < incidents.size(); i++)
                    incidentNode.add(new DefaultMutableTreeNode(incidents.elementAt(i)));

                for (int i = 0; i < problems.size(); i++)
                    problemNode.add(new DefaultMutableTreeNode(problems.elementAt(i)));

                itilSelection = rootN;
            }
            else
            {
                if (incidents.size() == 1)
                {
                    // der erste Eintrag ist immer der Leereintrag für Incidents
                    incidents.remove(0);
                }
                itilSelection = incidents;
            }
        }// ende TreeNode

        return itilSelection;
    }

    // hier muss der Baum erst erstellt werden, wenn er nicht schon erstellt wurde
    public SorterTreeNode getResourceRootNode()
    {
        if (resourceRoot == null)
        {// Ressourcen noch zu erstellen
            readResourceStructure(null);
        }
        return resourceRoot;
    }// end of getResourceRootNode

    /*
     * baut den Ressourcenbaum neu auf, ergänzt die Mitgliedschaften um über- bzw. untergeordnete Ressourcen und liefert deren IDs kommasepariert
     */
    private String readResourceStructure(ArrayList<int[]> data)
    {
        resourceRoot = buildNodesAndTreeStructure(null, 1, true);
        if (data != null && data.size() > 0)
        {
            int[] ids = new int[data.size()];
            // data wächst innerhalb der Schleife
            int initialSize = data.size();
            DefaultMutableTreeNode node;
            int[] resData;
            for (int i = 0; i < initialSize; i++)
            {
                ids[i] = data.get(i)[0];
                if ((node = resrourceNodes.get(ids[i])) != null)
                { // ein Node wurde noch gefunden
                    if (downMembership && node.getChildCount() > 0)
                    {// Mitgliedschaft zu unterorndungen
                        for (int n = 0; n < node.getChildCount(); n++)
                        {
                            ids = fetchRessurces((DefaultMutableTreeNode)node.getChildAt(n), ids, downMembership, false);
                        }
                    }
                    else
                    {
                        // fetcht alle Ressen nach Oben
                        ids = fetchRessurces((DefaultMutableTreeNode)node.getParent(), ids, false, false);
                    }
                }

                if (ids.length > data.size())
                { // Status Daten bereitstellen um Status richtig zu belegen
                    for (int n = data.size(); n < ids.length; n++)
                    {
                        resData = new int[] {ids[n], data.get(i)[1]};
                        data.add(resData);
                    }
                }
            }
            setResourceIcons();
            return UtilFunctions.getKommaSeperatedSQLString(ids, false);
        }

        setResourceIcons();
        return "";
    }

    /**
     * fetcht die ID's aller Knoten, mit fetchDown == false bis zum Root, sonst alle untergeordneten Knoten
     * 
     * @param fetchDown
     */
    private int[] fetchRessurces(DefaultMutableTreeNode node, int[] ids, boolean fetchDown, boolean testMembership)
    {
        if (node == resourceRoot)
            return ids;
        int i;
        DataObject dao = (DataObject)node.getUserObject();
        if (!testMembership || this.isRessourceMember(dao.key) != -1)
        {
            if (ids == null)
            {
                ids = new int[] {dao.key};
            }
            else
            {
                for (i = 0; i < ids.length; i++)
                {
                    if (dao.key == ids[i])
                        break;
                }

                // prüfen ob er nicht schon drin ist
                if (i == ids.length)
                {
                    int[] newIds = new int[ids.length + 1];
                    System.arraycopy(ids, 0, newIds, 0, ids.length);
                    newIds[ids.length] = dao.key;
                    ids = newIds;
                }
            }

            if (fetchDown)
            {
                for (i = 0; i < node.getChildCount(); i++)
                {
                    ids = fetchRessurces((DefaultMutableTreeNode)node.getChildAt(i), ids, fetchDown, testMembership);
                }
            }
            else if (!fetchDown)
                ids = fetchRessurces((DefaultMutableTreeNode)node.getParent(), ids, false, testMembership);
        }

        return ids;
    }// end of fetchRessurces

    /**
     * Abhängig von den Benutzerrechten wird das SQL mit den Resourcen erstellt
     * 
     * @return
     */
    public String getResourceIdVisibilitySQL()
    {
        String ids = this.getInstanceProperty(RESOURCE_MEMBER_IDS);
        if (ids.length() == 0) // No Data available File all out
            ids = "-1";

        return hasPrivilege(0x180000) ? "" : " And tblAuftraege.ResID IN(" + ids + ")";
    }

    public int getParentResID(int idx)
    {
        DefaultMutableTreeNode node = resrourceNodes.get(idx);
        if (node != null && node.getParent() != null)
        {
            node = (DefaultMutableTreeNode)node.getParent();
            if (node != resourceRoot)
            {
                DataObject dao = (DataObject)node.getUserObject();
                return dao.key;
            }
        }

        return 0;
    }// end of getParentResID

    /**
     * Liefert die Filterangabe für den Benutzer
     * 
     * @return richtiger Filter für den Benutzer
     */
    public int getFilter()
    {
        if (!this.isUserOfTyp(DISPATCHER_USER) && !this.hasPrivilege(DISPATCHER_USER))
        {
            return this.getSystemPropertyInt("UserAccessFilter", 0);
        }

        return 0;
    }// end of getFilter

    // liefert den TextBausteinhandler zurück um Textbausteine zu ersetzen
    public TextBausteinHandler getTextBaustein()
    {
        return textBausteinReferenz;
    }

    /**
     * übergibt die Referenz auf den TextBausteinHandler
     */
    public void setTextBausteinHandler(TextBausteinHandler handler)
    {
        textBausteinReferenz = handler;
    }

    /**
     * Testet ob der Benutzer das Ticket aufgrund seiner Ressourcen-Mitgliedschaft bearbeiten darf
     * 
     * @param aufid Auftragsnr
     * @return ob der Benutzer das Ticket bearbeiten darf
     */
    public boolean isEditable(int aufid)
    {
        int[] status_res = getBundleStatus(aufid);
        return isEditable(status_res[0], status_res[1]);
    }

    /**
     * Testet ob der User der Eigentümer einer Gruppe ist könnte also aufgrund dieser Berechtigung Aufträge innerhalb der Gruppe bearbeiten
     * 
     * @param status
     *            Status des Tickets (über 99 und unter 300)
     * @param resorceID
     *            id der Ressource die bearbeitet werden soll
     * @return ob der Benutzer in dieser Ressource Owner ist oder global Ressourcen bearbeiten darf
     */
    public boolean isEditable(int status, int resorceID)
    {
        if (status > 99 && status < 300)
        {
            if (isRessourceMember(resorceID) == 0)
                return true;
            if (hasPrivilege(0x100000)) // Ressourcen/Kategorien editieren
                return true;
        }
        return false;
    }// end of isEditable

    /**
     * Liefert zurück ob der Benutzer das Recht hat den Text in diesem Status zu editieren
     */
    public boolean isTextEditable(int status, int resorceID)
    {
        if (isOptionSet(HelpDeskClient.OPTION_KEINE_TEXTBEARBEITUNG))
            return false;

        if (status == -217 && hasPrivilege(0x40000))
        {// Vorlage darf bearbeitet werden
            return true;
        }

        if ((status > 99 && status < 300) || isOptionSet(HelpDeskClient.OPTION_TEXTBEARBEITUNG_IMMER))
        {
            if (isRessourceMember(resorceID) == 0)
                return true;
            if (hasPrivilege(0x100000)) // Ressourcen/Kategorien editieren
                return true;
        }

        return false;
    }

    public CachedDataDisposer getDataCache()
    {
        return dataCache;
    }

    /**
     * setzt die Ressourcenmitgliedschaften für alle Benutzer Nur für Admins relevant
     * 
     * @param resourceMembershipData
     *            die Mitgliedschaften
     */
    public void setMemberShips(TypespecificIntMap<ArrayList<int[]>> resourceMembershipData)
    {
        this.resourceMembershipData = resourceMembershipData;
    }// end of setMemberShips

    /**
     * liefert alle Mitgliedschaften der Ressourcen
     * 
     * @return IntHashMap mit allen Mitgliedsschaften
     */
    public TypespecificIntMap<ArrayList<int[]>> getMemberShips()
    {
        return resourceMembershipData;
    }

    public void setResourceMemberData(ArrayList<int[]> data)
    {
        /*
         * Mitgliesdschaften in die SystemProperties schieben
         */
        ownResourceMembership = data;
        debugOut(null, "Membership count: " + (data == null ? 0 : data.size()), isDebugSession());

        boolean resourceFlag = this.isUserOfTyp(HelpDeskClient.RESSOURCE_USER);
        if (ownResourceMembership != null || hasPrivilege(0x180000))
        {
            setSystemProperty(HelpDeskClient.RESOURCE_MEMBER_IDS, readResourceStructure(ownResourceMembership));
            if (!resourceFlag)
            {
                this.setUserTyp(getUserTyp() + HelpDeskClient.RESSOURCE_USER);
                resourceFlag = true;
            }
        }
        else
        {
            if (ownResourceMembership == null && resourceFlag)
            { // Keine Mitgliedschaften wenn keine s gefunden wurden
                this.setUserTyp(getUserTyp() - HelpDeskClient.RESSOURCE_USER);
                resourceFlag = false;
            }
        }

        if (this.isUserOfTyp(HelpDeskClient.DISPATCHER_USER) && !resourceFlag)
        {
            setSystemProperty(HelpDeskClient.RESOURCE_MEMBER_IDS, readResourceStructure(null));
        }
        else if (!resourceFlag)
        {
            HelpDeskClient.this.setSystemProperty(HelpDeskClient.RESOURCE_MEMBER_IDS, "");
        }

    }// end of setResourceMemberData

    /**
     * Sind die Daten für die Mitgliedschaften bereits verfügbar ?
     * 
     * @return gibt an ob die Daten bereits da sind oder (noch) nicht
     */
    public boolean areResourceMemberDataAvailable()
    {
        return ownResourceMembership != null;
    }

    /**
     * liefert einen Integer code zurück ob der Benutzer Mitglied in der Ressource ist
     * 
     * @param someID
     *            Einheit die untersucht werden sollte
     * @return -1 nicht Mitglied, 0 Owner der Einheit, 1,... unterschiedliche Stufen der Mitgliedschaft
     */
    public int isRessourceMember(int someID)
    {
        if (ownResourceMembership != null)
        {
            for (int i = 0; i < ownResourceMembership.size(); i++)
            {
                if (ownResourceMembership.get(i)[0] == someID)
                    return ownResourceMembership.get(i)[1];
            }
        }

        return -1;
    }// end of isRessourceMember

    /**
     * liefert den Benutzertyp (Bitfeld)
     * 
     * @return Benutzertyp
     */
    public int getUserTyp()
    {
        return getSystemPropertyInt("userTyp", HelpDeskClient.SIMPLE_USER);
    }

    /**
     * ein System kann ein(e) Dispatcher, Supervisor, Resourcenbenutzer oder einfacher Anwender sein
     */
    public void setUserTyp(int userTyp)
    {
        this.systemProps.setProperty("userTyp", String.valueOf(userTyp));
    }

    /**
     * liefert "true" wenn der Benutzer vom angegebenen Typ ist.
     * 
     * @param compare
     *            Typ der abgefragt wird
     * @return ob der Benutzer diesen Typ hat
     */
    public boolean isUserOfTyp(int compare)
    {
        return (this.getUserTyp() & compare) > 0;
    }

    /**
     * liefert "true" wenn der Benutzer neue Benutzer anlegen kann
     * 
     * @return
     */
    public boolean canCreateNewUsers()
    {
        return this.hasPrivilege(8) || !this.isOptionSet(HelpDeskClient.OPTION_RESTRICTED_USERDATA_CHANGE);
    }

    /**
     * Hat der Benutzer eine bestimmte Berechtigung?
     * 
     * @param compare
     *            Berechtigungsprüfung
     * @return ob der Benutzer eine Berechtigung hat
     */
    public boolean hasPrivilege(int compare)
    {
        int b = getSessionOwner().getPermissions();
        return (b & compare) > 0;
    }

    /**
     * Liefert die Berechtigungen des Benutzers
     * 
     * @return ein Bitfeld was die berechtigungen enthält
     */
    public int getPrivileges()
    {
        return this.getSessionOwner().getPermissions();
    }

    /**
     * Existiert der Mail Server, oder fehlt etwas?
     * 
     * @return "true" wenn der Versand klappen sollte
     */
    public boolean isSmtpAvailable()
    {
        if (isOptionSet(HelpDeskClient.OPTION_PROCESSOR_SENDER_ADDRESS) && getInstanceProperty("Email", "").trim().length() < 8
                && getInstanceProperty("mail.sender", "").trim().length() < 8)
        {
            System.out.println("######################################### Keine persönliche Absenderadresse verfügbar #########################################");
            return false;
        }

        return systemProps.getProperty("SMTP").length() > 0;
    }

    /**
     * Liest die notwendigen Telefoniedaten aus der Datenbank
     * 
     * @param connectionCount
     *            true, wenn die Anzahl abgefragt werden soll
     */
    public JtapiInformation getTelephoneAnswer(boolean connectionCount)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", connectionCount ? "Jtapi_Termial_Count" : "Jtapi_Connnection", 1, false);
            pst.setObject("a", new Integer(getSystemPropertyInt("UsrID", -1)));
            rs = pst.executeQuery();
            rs.next();
            Object obj = rs.getObject(1);
            if (connectionCount)
            {
                return new JtapiInformation(((Number)obj).intValue());
            }

            String result = obj.toString();
            int semikolon = result.indexOf(';');
            if (semikolon > -1)
            {
                String theNumber = result.substring(semikolon + 1);
                String theCanidats = result.substring(0, semikolon);
                int[] ids = UtilFunctions.konvertKommaSeperatedStringToIntArray(theCanidats);
                return new JtapiInformation(theNumber, ids);
            }
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "Initialisieren", this);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        return new JtapiInformation("", new int[0]);
    }

    /**
     * Prüft ob eine bestimmte Option verfügbar ist.
     * 
     * @param compare
     *            eine der Optionen aus der Konstantenliste
     * @return ob die Optionsabfrage true liefert oder nicht
     */
    public boolean isOptionSet(int compare)
    {
        return (clientStartOption & compare) > 0;
    }

    // setzt die Optionen für das ganze Objekt
    public void setOptions(int clientStartOption)
    {
        this.clientStartOption = clientStartOption;
    }

    /**
     * übernimmt die QuickTickets aus dem Listenmodell
     * 
     * @param slm
     *            die Daten
     */
    public void resetQuickTickets(SharedListModel slm)
    {
        quickies = slm.getDataVector();
    }// ende von resetQuickTickets

    /**
     * lädt die QuickTickets, auf deren Aktion der Benutzer Zugriff hat
     * 
     * @param rs
     *            ResultSet mit den QuickTickets
     */
    public void loadQuickTickets(JJResultSet rs) throws SQLException
    {
        if (quickies == null)
            quickies = new Vector<DataObject>();
        else
            quickies.removeAllElements();

        while (rs.next())
        {
            if (checkAktionAccess(rs.getInt("DefAktID")))
                quickies.addElement(new DataObject(rs.getInt("QuiID"), rs.getString("Bezeichnung"), 2, null));
        }
    } // ende von loadQuickTickets

    /**
     * gibt an wie viele Menuepunkte eingerichtet werden müssen
     * 
     * @return Anzahl der Quickies
     */
    public int getQuickTicketCount()
    {
        if (quickies == null)
            return -1;
        else
            return quickies.size();
    }

    /**
     * löscht den Link vom Master
     * 
     * @throws SQLException
     */
    public int removeItilLinkToMaster(int slaveID) throws SQLException
    {
        return executeItilChanges(HelpDeskClient.REMOVE_ITIL_LINK, new int[] {slaveID});
    } // end of removeItilLinkToMaster

    /**
     * löscht alle Links von einem Master
     * 
     * @param masterID
     *            ID des markierten Auftrages
     */
    public int clearAllLinksFromMaster(int masterID) throws SQLException
    {
        return executeItilChanges(HelpDeskClient.REMOVE_ALL_ITIL_LINKS, new int[] {masterID});
    }// ende clearAllLinksFromMaster

    /**
     * verlinkt 2 Ticket miteinander
     * 
     * @param masterID
     *            ID des Master-Tickets
     * @param slaveID
     *            ID des Slave-Tickets
     */
    public int linkIncidentToProblem(int masterID, int slaveID) throws SQLException
    { // execute DB Event
        return executeItilChanges(HelpDeskClient.ADD_ITIL_LINK, new int[] {masterID, slaveID});
    } // end of linkIncidentToProblem

    public void makeProblemToIncident(int idX) throws SQLException
    {
        removePublishedFlag(idX);
        clearAllLinksFromMaster(idX);
    } // end of makeProblemToIncident

    /**
     * Änderungen bezgl. ITIL werden in die DB gesendet
     * 
     * @param actionTyp
     *            Art der Änderung
     * @param allIDs
     *            welche Ids
     */
    private int executeItilChanges(int actionTyp, int[] allIDs) throws SQLException
    {
        int count = allIDs.length + 4;
        CommandHandler.PreparedStatementWrapper pst = dbConnects.getPreparedStatement("HDS", "ITIL_EXEC", count, false);

        pst.setInt(1, actionTyp);
        pst.setInt(2, allIDs.length);
        for (int i = 0; i < allIDs.length; i++)
        {
            pst.setInt(i + 3, allIDs[i]);
        }
        pst.setString(count - 1, getInstanceProperty("Email"));
        pst.setString(count, getUserDisplayName());

        int retval = pst.executeUpdate();
        try
        {
            pst.close();
        }
        catch (Throwable e)
        {
        }
        return retval;
    } // end of executeItilChanges

    /**
     * Holt sich den AuftragenID von einem Master und Prüft ob der Zugriff gegeben ist
     * 
     * @param slaveID
     *            ID des Auftrages dessen Master gesucht wird
     * @param noCheck
     *            Soll nie geprüft werden ?
     * @return die AuftragsID des Masters
     */
    public int checkMasterAccess(int slaveID, boolean noCheck)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        int retval = -1;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "CheckItilMaster", 1, false);
            pst.setInt(1, slaveID);

            rs = pst.executeQuery();
            if (rs.next() && (noCheck || (UtilFunctions.getSimpleInt(dataCache.getData(7, false).getDao(rs.getInt("ItiID")).getObjects()[2]) & 1) == 0
                    || isRessourceMember(rs.getInt("ResID")) != -1))
            {
                retval = rs.getInt("AufID");
            }
        }
        catch (Throwable er)
        {
            er.printStackTrace();
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }

        return retval;
    } // checkMasterAccess

    /**
     * Holt sich alle Slaves von einem Master und Prüft ob der Zugriff gegeben ist
     * 
     * @param masterID
     *            ID des Auftrages dessen Slaves gesucht werden
     * @return die Anzahl der zugänglichen Slaves
     */
    public int checkSlaveAccess(int masterID)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        int retval = 0;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "CheckItilSlaves", 1, false);
            pst.setInt(1, masterID);
            rs = pst.executeQuery();

            while (rs.next())
            {
                DataObject itilObj = dataCache.getData(7, false).getDao(rs.getInt("ItiID"));
                if ((UtilFunctions.getSimpleInt(itilObj.getObjects()[2]) & 1) != 0)
                {
                    if (isRessourceMember(rs.getInt("ResID")) != -1)
                        retval++;
                }
                else
                    retval++;
            }

        }
        catch (Throwable er)
        {
            er.printStackTrace();
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        return retval;
    } // end of checkSlaveAccess

    /**
     * löscht die Einträge in der Wissensdatenbank
     */
    public void removePublishedFlag(int theId)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "DelItilKnownProblems", 1, false);
            pst.setInt(1, theId);
            pst.execute();
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "MainFunktion", this);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    } // end of removePublishedFlag

    /**
     * Prüft ob ein Auftrag gerade in Bearbeitung / im editiermodus ist
     */
    public String checkTicketOpen(int buendelID)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        String answer = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "CHECK_TICKET_ACCESS", 1, false);
            pst.setInt(1, buendelID);
            rs = pst.executeQuery();
            if (rs.next())
            {
                answer = rs.getString(1);
            }
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "MainFunktion", this);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        return answer != null ? answer.substring(answer.lastIndexOf(';') + 1) : answer;
    } // end of checkTicketOpen

    /**
     * Liefert den Status eines Bündels und dessen zugeordneten Ressource: status, resource, user, user group, occupied
     * and the owner (the user), which the callers that link or open a ticket read; -1 each if the ticket is not found
     */
    public int[] getBundleStatus(int buendelID)
    {
        int[] retVal = {-1, -1, -1, -1, -1, -1};
        if (buendelID != -1)
        {
            CommandHandler.PreparedStatementWrapper pst = null;
            JJResultSet rs = null;
            try
            {
                pst = dbConnects.getPreparedStatement("HDS", "StatusBuendel", 1, false);
                pst.setInt(1, buendelID);
                rs = pst.executeQuery();

                if (rs.next())
                {
                    retVal[0] = rs.getInt("Status");
                    retVal[1] = rs.getInt("ResID");
                    retVal[2] = rs.getInt("UsrID");
                    retVal[3] = rs.getInt("BgrID");
                    retVal[4] = rs.getInt("Occupied");
                    retVal[5] = retVal[2];
                }
            }
            catch (SQLException e)
            {
                stacktraceOut(e, "MainFunktion", this);
            }
            finally
            {
                try
                {
                    rs.close();
                }
                catch (Throwable e)
                {
                }
                try
                {
                    pst.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
        return retVal;
    } // end of getBundleStatus

    public int getIntFromStatement(String statementName)
    {
        int result = 0;
        CommandHandler.StatementWrapper st = null;
        JJResultSet rs = null;
        try
        {
            st = dbConnects.getStatement("HDS", false);
            rs = st.executeQueryCommand(statementName);
            rs.next();
            result = rs.getInt(1);
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "Initialisieren", this);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable e)
            {
            }
        }

        return result;
    }

    /**
     * die Optionen mit den Daten bestücken
     */
    public void loadOptionen()
    {
        JJResultSet rs = null;
        CommandHandler.StatementWrapper st = null;
        try
        {
            st = dbConnects.getStatement("HDS", false);
            rs = st.executeQueryCommand("OptionenUtil");
            rs.next();
            readResultSetData(rs, RELEVANT_OPTION_COLUMNS, "opt_");

            String str = rs.getString("Config");
            if (str == null)
                str = "";

            addonConfig = UtilityFunctions.loadConfigProperties(str.getBytes());
            addonkeys = AddonPropertiesUtils.fetchAddonKeys(getAddonConfig());

            DataHandler dhBgs = dataCache.getData(6, false);
            dhBgs.getDao(0);

            DataHandler dhOrte = dataCache.getData(5, false);
            dhOrte.getDao(rs.getInt("GebID"));
        }
        catch (Exception ex)
        {
            stacktraceOut(ex, "Initialisieren", this);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable e)
            {
            }
        }
    }// end of loadOptionen

    private void readDialogSettings(ResultSet rs, boolean nullValues) throws SQLException
    {
        String textKey;
        String fieldVal;
        int setID;
        while (rs.next())
        {
            textKey = rs.getString("TextKey");
            fieldVal = rs.getString("Text");
            try
            {
                setID = HDFieldLocator.getSetIDForTranslationKey(textKey);
            }
            catch (IllegalArgumentException ex)
            {
                continue;
            }

            if (fieldVal == null)
            {
                if (nullValues)
                    fieldVal = "";
                else
                    continue;
            }

            systemProps.setProperty("xSetx" + setID, fieldVal);
        }
    }

    /*
     * liest die Initialisierungstexte für die Dialogfelder
     */
    public void loadDialogSettings()
    {
        ResultSet rs = null;
        CommandHandler.PreparedStatementWrapper pst = null;
        CommandHandler.StatementWrapper st = null;
        String localeKey = getTranslation("Locale");
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "SprachLabels", 1, false);
            pst.setString(1, "de");
            rs = pst.executeQuery();

            readDialogSettings(rs, true);

            if (!localeKey.equals("de"))
            {
                try
                {
                    rs.close();
                }
                catch (Throwable e)
                {
                }

                pst.setString(1, localeKey);
                rs = pst.executeQuery();

                readDialogSettings(rs, false);
            }

            st = dbConnects.getStatement("HDS", false);
            rs = st.executeQueryCommand("DialogSettings");

            while (rs.next())
            {
                int setID = rs.getInt("SetID");
                systemProps.setProperty("ySety" + setID, rs.getString("Selektion"));
                HelpDeskDialog.setMandatoryFieldFlag(setID, rs.getInt(HelpDeskDialog.TBLSETT_MANDATORY[1]));

                if (setID == 17)
                {
                    String str = rs.getString("Beschreibung");
                    if (str != null)
                        setAmselDrosselFinkundStar("BunFeld1", str);
                }
                if (setID == 18)
                {
                    String str = rs.getString("Beschreibung");
                    if (str != null)
                        setAmselDrosselFinkundStar("BunFeld2", str);
                }
                if (setID == 19)
                {
                    String str = rs.getString("Beschreibung");
                    if (str != null)
                        setAmselDrosselFinkundStar("BunFeld3", str);
                }
            }
        }
        catch (Exception ex)
        {
            stacktraceOut(ex, "Initialisieren", this);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        TicketIdFormatter.setTicketIdString(systemProps.getProperty("TicketID") + " ");
    }// end of loadDialogSettings

    public void setAmselDrosselFinkundStar(String key, String value)
    {
        Vector<String> vec = new Vector<String>();
        boolean treeNeeded = UtilFunctions.getAmselDrosselFinkundStar(value, vec, isUserOfTyp(RESSOURCE_USER | DISPATCHER_USER), false);
        boolean dynamicPossible = "BunFeld3".equals(key) && !"0".equals(getInstanceProperty("ySety19")), dynamicNeeded = false;
        if (dynamicPossible)
        { // mögliche Auswahlen des Benutzers
            if (isUserOfTyp(RESSOURCE_USER | DISPATCHER_USER) && vec.size() > 0)
                dynamicNeeded = true;
            else
            { // dann schauen wir beim Standort des Benutzers nach einer Auswahl
                CustomerModel myCustomer = (CustomerModel)dataCache.getCustomer(getSystemPropertyInt("GebID", -1));
                UtilFunctions.getAmselDrosselFinkundStar(myCustomer.getCustomerSpecificValues(), vec, isUserOfTyp(RESSOURCE_USER | DISPATCHER_USER), false);
            }
        }

        // Initialisierungen und ggf. Defaultwerte
        FieldValueProvider fvp = null;
        if (treeNeeded)
        {
            DefaultMutableTreeNode firstLevelNode = null, rootNode = new DefaultMutableTreeNode(new DataObject("", ""));
            for (int i = 0; i < vec.size(); i++)
            {
                firstLevelNode = (DefaultMutableTreeNode)makeObject(rootNode, firstLevelNode, vec.elementAt(i));
            } // endfor

            fvp = new FieldValueProvider(rootNode, false);
            fvp.setNewValues(false, false, 32, 0);
        }
        else if (vec.size() > 0)
        {

            // es gab kein Treenode deswegen gehen wir so vor weil es eine Combobox ist!
            Vector<DataObject> daoVec = new Vector<DataObject>(vec.capacity());
            if (!vec.contains("#"))
            { // Leereintrag ein oder ausschalten ?
                daoVec.addElement(new DataObject("", ""));
            }

            for (int i = 0; i < vec.size(); i++)
            {
                daoVec.addElement((DataObject)makeObject(null, null, vec.elementAt(i)));
            }

            fvp = new FieldValueProvider(daoVec);
            DataCommandDescription description = DataCommandDescription.getDescription(getInstanceProperty(maskUserColumn(key)));
            boolean newValues = false, mulitSelection = false;
            if (description != null)
            {
                DbFieldValuesFactory.loadFieldData(this, description, daoVec);
                newValues = description.isWriteable();
                if (mulitSelection = description.isMultiValue())
                {
                    Collections.sort(daoVec, LEXICAL_COMPARATOR);
                    daoVec.remove(0); // remove Empty Value
                }
            }

            fvp.setNewValues(newValues, mulitSelection, 32, 0);
        }

        if (fvp != null)
        {
            if (dynamicNeeded)
                fvp = new DynamicFieldValueProvider(fvp, dataCache);
            getObjectHashmap().put(key, fvp);
        }
    } // end of setAmselDrosselFinkundStar

    /**
     * Liest den Computernamen aus
     */
    public void fetchComputerName()
    {
        try
        {
            if (compiName == null)
            {
                if ((clientStartOption & OPTION_NO_COMPINAME) == 0)
                {
                    getInstanceProperty("clientConfigFile");
                    String envProp = systemProps.getProperty("Client_Hostname");
                    if (envProp != null)
                    {
                        try
                        {
                            compiName = System.getenv(envProp);
                            if (compiName == null)
                            {
                                compiName = "";
                                System.out.println("Can't get a Computername for " + envProp);
                            }

                            return;
                        }
                        catch (Exception e)
                        {
                            stacktraceOut(e, "Speichern", this);
                        }
                    }

                    if (compiName == null)
                    {
                        try
                        {
                            System.setProperty("java.net.preferIPv4Stack", "true");
                            compiName = InetAddress.getLocalHost().getHostName();
                        }
                        catch (Throwable e)
                        {
                            compiName = "";
                        }
                    }
                }
                else
                    compiName = "";
            }
        }
        finally
        {
            compiName = ConnectionUtils.checkAndCorrectComputerName(compiName);
        }
    } // end of fetchComputerName

    private void readResultSetData(JJResultSet rs, String[] dbcols, String namePrefix) throws SQLException
    {
        String value;
        for (String dbcol : dbcols)
        {
            value = rs.getString(dbcol);
            if (value == null)
                value = "";
            if (namePrefix == null)
                systemProps.setProperty(dbcol, value);
            else
                systemProps.setProperty(namePrefix + dbcol, value);
        }
    }

    /**
     * übergibt die Userdaten mit dem Preparedstatement
     * 
     * @param pst
     *            Das betreffende Prepared Statement für den Auftrag
     */
    public void writeSetUserValues(CommandHandler.PreparedStatementWrapper pst) throws SQLException
    {
        HelpDeskDialog userdlg = getMainTabPanel().getHDDialog("171");
        if (userdlg instanceof Userdaten)
        {
            ResultSet rs = ((Userdaten)userdlg).getResultSet();
            for (int i = 0; i < RELEVANT_USER_COLS.length; i++)
            { // alle nummern die ermittelt wurden
                if (i == 10 || i == 18) // UsrID und DisplayName werden nicht gesetzt
                    continue;
                if (i == 11 || i == 12)
                { // hier mit dem Objekt keiner Integer to String Conv.
                    pst.setObject(HelpDeskClient.RELEVANT_USER_COLS[i], rs.getObject(HelpDeskClient.RELEVANT_USER_COLS[i]));
                }
                else
                { // String
                    String value = rs.getString(HelpDeskClient.RELEVANT_USER_COLS[i]);
                    if (value == null)
                        value = "";
                    pst.setObject(HelpDeskClient.RELEVANT_USER_COLS[i], value);
                }
            }
        }
        else
        { // Abspeichern der Daten aus den Systemproperties
            for (int i = 0; i < RELEVANT_USER_COLS.length; i++)
            { // alle nummern die ermittelt wurden
                if (i == 10 || i == 18) // UsrID und DisplayName werden nicht gesetzt
                    continue;
                if (i == 11 || i == 12)
                { // hier mit dem Objekt keiner Integer to String Conv.
                    pst.setObject(RELEVANT_USER_COLS[i], new Integer(systemProps.getProperty(RELEVANT_USER_COLS[i])));
                }
                else
                { // String
                    pst.setObject(HelpDeskClient.RELEVANT_USER_COLS[i], systemProps.getProperty(HelpDeskClient.RELEVANT_USER_COLS[i]));
                }
            }
        }
    }// end of writeSetUserValues

    /**
     * Bekommt die Keys für die Addoneinstellungen.
     *
     * @return all keys of the loaded addons
     */
    public Vector<String> getAddonKeys()
    {
        return addonkeys;
    }

    /**
     * Bekommt die ausgelesene Addonkonfiguration
     *
     * @return
     */
    public Properties getAddonConfig()
    {
        if (addonConfig != null)
            return addonConfig;

        System.err.println("no addon config found");
        return new Properties();
    }// end of getAddonconfig

    /**
     * Finds the key of a addon class.
     * 
     * @param name
     *            The name of a class to check
     * @return "true" if the chosen Addonclass is in use
     */
    public boolean isAddonInUse(String name)
    {
        if (addonkeys == null)
            return false;

        for (String addon : addonkeys)
        {
            if (name.equals(getAddonConfig().get(addon + ".class")))
                return true;
        }

        return false;
    }// end of isAddonInUse

    /**
     * liest die notwendigen Daten für den Anmeldebenutzer
     * 
     * @param userName
     *            Anmeldename des Benutzers
     */
    private String loadUserData(String userName)
    {
        if (!LicenceInfo.getInstance().isLicenceValid())
            return getTranslation("TestversionEnds");

        String errorCode = null;
        try
        {
            dataCache.initDataHandler(4, false);
            CurrentUserResponse userData = (CurrentUserResponse)jsonRpcClient.invoke("getCurrentUser", null, CurrentUserResponse.class);
            jobs.waitForFinished(JobHandler.JOB.OPTIONEN);
            if (userData == null)
                return getCombinedTranslation("NotAllowed", "HelpDesk-Administrator");

            sessionOwner = convertUserModelFromResponse(userData);
            setRelevantUserPropertiesToSystemProps(userData);

            userProfil = UtilityFunctions.loadConfigProperties(userData.getProperties());
            if (userPropertiesListeners.size() > 0)
            {
                for (Map.Entry<Object, Object> e : userProfil.entrySet())
                {
                    fireUserPropertyChange(e.getKey().toString(), null, e.getValue());
                }
            }
            checkProperties(userProfil);
            loadResourceBundle(sessionOwner.getLanguageKey());
            InjectingFactory factory = pluginManager.getSingletonInjectingFactory();
            factory.setupSingletonInstance(Locale.class.getName(), hdInstanceLocale);
            factory.setupSingletonInstance(UserModelWithPermission.class.getName(), sessionOwner);
            boolean dispatcherFlag = isUserOfTyp(HelpDeskClient.DISPATCHER_USER);
            if (this.sessionOwner.isDispatcher() && !dispatcherFlag)
            {
                this.setUserTyp(getUserTyp() + HelpDeskClient.DISPATCHER_USER);
            }
            else if (!this.sessionOwner.isDispatcher() && dispatcherFlag)
            {
                this.setUserTyp(getUserTyp() - HelpDeskClient.DISPATCHER_USER);
            }

            // eigene Ressourcen von dem Benutzer
            jobs.startJob(JobHandler.JOB.RES_MEMBER);

            // Collector für die änderbaren Dialoge
            jobs.startJob(JobHandler.JOB.DIALOG_MODIFICATION);

            // Alle Benutzer die eine Benutzergruppe besitzen
            jobs.startJob(JobHandler.JOB.BGR_SUPERVISOR);

            // Singleton anmelden
            jobs.startJob(JobHandler.JOB.PLUGIN_SINGLETONS);

            if (sessionOwner.isDispatcher())
            {
                // Alle ITIL Daten für den Disp vorsehen
                dataCache.initDataHandler(7, false);
            }

            // weitere Stammdaten initialisieren
            dataCache.initDataHandler(8, false);
            dataCache.initDataHandler(2, false);
            dataCache.initDataHandler(3, false);
            dataCache.initDataHandler(6, false);

            jobs.startJob(JobHandler.JOB.TEXTBAUSTEINE);

            jobs.waitForFinished(JobHandler.JOB.COMPUTERNAME);
            if (compiName.length() > 0 && !compiName.equalsIgnoreCase(sessionOwner.getComputername()))
            {
                sessionOwner.setComputername(compiName);
            }
            jobs.waitForFinished(JobHandler.JOB.RES_MEMBER);
            jobs.waitForFinished(JobHandler.JOB.BGR_SUPERVISOR);
            jobs.waitForFinished(JobHandler.JOB.DIALOG_MODIFICATION);
            jobs.waitForFinished(JobHandler.JOB.TEXTBAUSTEINE);
            jobs.waitForFinished(JobHandler.JOB.PLUGIN_SINGLETONS);

            sessionOwner.setMemberResources(dataCache.getResourceMemberships().getMembershipsOfUser(sessionOwner.getUsrId()));

            majorTabPanel = new MajorTabPanelConstructor(this, getInstanceProperty("clienttreeconfig", "tblBuendel.BunFeld1"));
            setMainPanel(majorTabPanel.initMainDlg());
            majorTabPanel.initalPaneActions();
            factory.setupSingletonInstance("com.inet.helpdesk.core.provider.HdDialogProvider", majorTabPanel.getTicketReferenceHandler());
        }
        catch (Exception ex)
        {
            stacktraceOut(ex, "Initialisieren", this);
            errorCode = getTranslation("msgNoDataError") + ex.getMessage();
        }

        return errorCode;
    }// end of loadUserData

    private void setRelevantUserPropertiesToSystemProps(CurrentUserResponse userData)
    {
        User user = userData.getUser();
        putTheValue(0, user, Field.USERDATA_USERNAME);
        putTheValue(1, user, Field.USERDATA_LASTNAME);
        putTheValue(2, user, Field.USERDATA_FIRSTNAME);
        putTheValue(3, user, Field.USERDATA_COMPUTERNAME);
        putTheValue(4, user, Field.USERDATA_LANGUAGE);
        putTheValue(5, user, Field.USERDATA_EMAIL);
        putTheValue(6, user, Field.USERDATA_TELEPHONE);
        putTheValue(7, user, Field.USERDATA_ROOM);
        putTheValue(8, user, Field.USERDATA_DEPARTMENT);
        putTheValue(9, user, Field.USERDATA_COSTCENTRE);
        putTheValue(10, user, Field.USERDATA_USERID);
        putTheValue(11, user, Field.USERDATA_LOCATION);
        putTheValue(12, user, Field.USERDATA_GROUP);
        putTheValue(13, user, Field.USERDATA_USERFIELD1);
        putTheValue(14, user, Field.USERDATA_USERFIELD2);
        putTheValue(15, user, Field.USERDATA_USERFIELD3);
        putTheValue(16, user, Field.USERDATA_USERFIELD4);
        putTheValue(17, user, Field.USERDATA_USERFIELD5);
        putTheValue(18, user, Field.USERDATA_DISPLAYNAME);
    }

    private void putTheValue(int index, User user, Field field)
    {
        String value = getFieldValueAsString(user.getValue(field, field.getClassType()));
        systemProps.put(RELEVANT_USER_COLS[index], value == null ? "" : value);
    }

    private UserModelWithPermission convertUserModelFromResponse(CurrentUserResponse userData)
    {
        User user = userData.getUser();
        UserModelWithPermission userModel = new UserModelWithPermission(user.getValue(Field.USERDATA_USERID, Integer.class));
        userModel.setComputername(user.getValue(Field.USERDATA_COMPUTERNAME, String.class));
        userModel.setCostcenter(user.getValue(Field.USERDATA_COSTCENTRE, String.class));
        Integer locationId = user.getValue(Field.USERDATA_LOCATION, Integer.class);
        if (locationId != null)
        {
            userModel.setCustomer((CustomerModel)dataCache.getCustomer(locationId));
        }
        userModel.setCustomizationField1(user.getValue(Field.USERDATA_USERFIELD1, String.class));
        userModel.setCustomizationField2(user.getValue(Field.USERDATA_USERFIELD2, String.class));
        userModel.setCustomizationField3(user.getValue(Field.USERDATA_USERFIELD3, String.class));
        userModel.setCustomizationField4(user.getValue(Field.USERDATA_USERFIELD4, String.class));
        userModel.setCustomizationField5(user.getValue(Field.USERDATA_USERFIELD5, String.class));
        userModel.setCustomizationField6(user.getValue(Field.USERDATA_USERFIELD6, String.class));
        userModel.setDeleted(false);
        userModel.setDepartment(user.getValue(Field.USERDATA_DEPARTMENT, String.class));
        userModel.setDispatcher(userData.isDispatcher());
        userModel.setEmail(getFieldValueAsString(user.getValue(Field.USERDATA_EMAIL, String[].class)));
        userModel.setFirstname(user.getValue(Field.USERDATA_FIRSTNAME, String.class));
        userModel.setLanguageKey(user.getValue(Field.USERDATA_LANGUAGE, String.class));
        userModel.setLastModified(userData.getLastModified());
        userModel.setPermissions(userData.getPermissions());
        userModel.setActions(userData.getAllowedActions());
        userModel.setRoom(user.getValue(Field.USERDATA_ROOM, String.class));
        userModel.setSurname(user.getValue(Field.USERDATA_LASTNAME, String.class));
        userModel.setTelefon(user.getValue(Field.USERDATA_TELEPHONE, String.class));
        userModel.setUsername(user.getValue(Field.USERDATA_USERNAME, String.class));
        userModel.setUsergroup(dataCache.getUsergroup(user.getValue(Field.USERDATA_GROUP, Integer.class)));
        return userModel;
    }

    public static String getFieldValueAsString(Object data)
    {
        if (data instanceof String)
        {
            return (String)data;
        }
        else if (data instanceof String[])
        {
            StringBuilder b = new StringBuilder();
            for (String part : (String[])data)
            {
                if (b.length() > 0)
                    b.append("; ");
                b.append(part);
            }
            return b.toString();
        }
        else if (data != null)
        {
            return data.toString();
        }
        return null;
    }

    /**
     * erzeugt und startet die Instanz des TimeProcess
     */
    public void initTimeProces()
    {
        if (timer == null)
        {
            timer = new TimeProcess(this, serverMessageHandler);
            timer.start();
        }// ende if (timer == null)
    }// end of initTimeProces

    /**
     * zeigt eine Hilfeseite an
     * 
     * @param page
     *            Ziel der Hilfeseite
     * @param callerhd
     *            Wer hat diese Hilfe gerufen
     */
    @Override
    public void showHelp(String page, Component callerhd)
    {
        URL url = this.getClass().getResource("/hilfe/de/" + HelpFileMapping.getHelpFileForTarget( page ) );
        showHelp( url, callerhd );
    }

    public void showHelp(URL url, Component callerhd)
    {
        try
        { // Fehlerbehandlung
            URL homeUrl = this.getClass().getResource("/hilfe/de/" + HelpFileMapping.getHelpFileForTarget( "index" ) );
            Window windowAncestor = null;
            if (callerhd != null)
            {
                if (callerhd instanceof JFrame || callerhd instanceof JDialog) // ist es an einem Menu aufgerufen worden
                    windowAncestor = (Window)callerhd;
                else
                    windowAncestor = SwingUtilities.getWindowAncestor(callerhd); // Button oder Komponente direkt auf dem Dialog
            } // ende if
            if (windowAncestor instanceof JDialog)
            {
                if (helpBrowserDialog == null)
                {
                    helpBrowserDialog = new HelpBrowser(windowAncestor, isUserOfTyp(DISPATCHER_USER), homeUrl);
                }
                else
                {
                    helpBrowserDialog.setGlobalparent(windowAncestor);
                }
                helpBrowserDialog.showHelpPage(this, url, (JDialog)windowAncestor);
            }
            else
            {
                if (helpBrowserFrame == null)
                {
                    helpBrowserFrame = new HelpBrowser(windowAncestor, isUserOfTyp(DISPATCHER_USER), homeUrl);
                }
                else
                {
                    helpBrowserFrame.setGlobalparent(windowAncestor);
                }
                helpBrowserFrame.showHelpPage(this, url, null);
            }
        }
        catch (Throwable e)
        {
            stacktraceOut(e, "Hilfe", this);
        } // Fehlerbehandlung
    }// end of showHelp( )

    /**
     * zeige die Hilfeseite des Plugins
     * 
     * @param pluginID
     *            ID unter der das Plugin geladen wurde
     * @param fileName
     *            Name der Hilfedatei
     * @param owner
     *            aufrufende Komponente
     */
    public void showPluginHelp(String pluginID, String fileName, Component owner)
    {
        System.out.println("/hilfe/plugins/" + pluginID + "/de/" + fileName);
        URL url = this.getClass().getResource("/hilfe/plugins/" + pluginID + "/de/" + fileName);
        System.out.println(url);
        showHelp(url, owner);
    }// end of showPluginHelp

    /**
     * liefert Benutzerspalten in Großbuchstaben
     * 
     * @param name
     *            Name der Spalte
     * @return Name der Spalte, bei Benutzerspalten in Großbuchstaben
     */
    public String maskUserColumn(String name)
    {
        for (String element : RELEVANT_USER_COLS)
        {
            if (element.equals(name))
                return name.toUpperCase();
        }
        return name;
    } // end of maskUserColumn

    /**
     * prüft die Zugriffberechtigung des Benutzers und erzeugt das Hauptfenster
     * 
     * @param theName
     *            Name des Benutzers
     * 
     */
    public void initClientSettings(String theName)
    {
        // Domain-Präfix entfernen
        int i = theName.lastIndexOf('\\');
        if (i >= 0)
            theName = theName.substring(i + 1);
        i = theName.lastIndexOf('/');
        if (i >= 0)
            theName = theName.substring(i + 1);

        debugOut(this, "Anmeldung: " + theName, false);
        String error = "No valid User";
        if (theName != null && theName.length() > 0)
            error = this.loadUserData(theName);
        if (error != null)
        {
            JOptionPane.showMessageDialog(getFrame(), error, getTranslation("Fehler"), JOptionPane.INFORMATION_MESSAGE);
            applicationClose(false);
        }
    } // end of initClientSettings

    /**
     * entfernt Einträge ohne Wert aus den Properties
     * 
     * @param props
     *            Überprüft die Properties
     */
    private static void checkProperties(Properties props)
    {
        Enumeration<?> enumera = props.keys();
        Object key;
        String value;
        while (enumera.hasMoreElements())
        {
            key = enumera.nextElement();
            value = props.getProperty(key.toString());
            if (value.length() == 0)
            {
                props.remove(key);
            }
        } // ende while

    } // ende checkProperties

    /**
     * gibt mal eben grob ein Properties aus
     * 
     * @param props
     *            ausgegebene Properties
     */
    public static void printProperties(Properties props)
    {
        System.out.println("________________________________________________________________________________________");
        Enumeration<?> enumera = props.keys();
        Object obj;
        while (enumera.hasMoreElements())
        {
            obj = enumera.nextElement();
            System.out.println(obj + " ## " + props.getProperty(obj.toString()));
        }
        System.out.println("________________________________________________________________________________________");
    } // printProperties

    /**
     * class system properties um Wert abzufragen
     * 
     * @param key
     *            Name des Elementes
     * @return Wert des Elementes
     */
    public String getInstanceProperty(String key)
    {
        return systemProps.getProperty(key);
    }// getInstanceProperty

    /**
     * class system properties um Wert abzufragen
     * 
     * @param key
     *            Name des Elementes
     * @param defaultWert
     *            Wert des Elementes wenn das Element nicht existiert
     * @return Wert des Elementes
     */
    public String getInstanceProperty(String key, String defaultWert)
    {
        String str = systemProps.getProperty(key);
        return str == null ? defaultWert : str;
    }// getInstanceProperty

    public Properties getSystemProperties()
    {
        return systemProps;
    }

    public void setSystemProperty(String key, String value)
    {
        systemProps.setProperty(key, value);
    }

    /**
     * wandelt eine System-Property in ein int um
     * 
     * @param propName
     *            Name der Property
     * @param defaultValue
     *            Wert falls die Property fehlt oder keine Zahl ist
     * @return int Wert der Property
     */

    public int getSystemPropertyInt(String propName, int defaultValue)
    {
        return getPropertyInt(systemProps, propName, defaultValue);
    }

    /**
     * wandelt eine Property des Benutzerprofils in ein int um
     * 
     * @param key
     *            Name der Property
     * @param defaultValue
     *            Wert falls die Property fehlt oder keine Zahl ist
     * @return int Wert der Property
     */
    public int getUserProfilInt(String key, int defaultValue)
    {
        return getPropertyInt(userProfil, key, defaultValue);
    }

    public void addUserProfileListener(PropertyChangeListener listener)
    {
        synchronized (userPropertiesListeners)
        {
            userPropertiesListeners.add(listener);
        }
    }

    public void removeUserProfileListener(PropertyChangeListener listener)
    {
        synchronized (userPropertiesListeners)
        {
            userPropertiesListeners.remove(listener);
        }
    }

    private void fireUserPropertyChange(String key, Object oldValue, Object newValue)
    {
        List<PropertyChangeListener> listeners;
        synchronized (userPropertiesListeners)
        {
            listeners = new ArrayList<PropertyChangeListener>(userPropertiesListeners);
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, key, oldValue, newValue);
        for (PropertyChangeListener listener : listeners)
        {
            try
            {
                listener.propertyChange(event);
            }
            catch (Throwable e)
            {
                stacktraceOut(e, null, null);
            }
        }
    }

    /**
     * gibt aus einem Properties ein Int abhängig von einem Schlüßel zurück
     * 
     * @param props
     *            Properties auf die zugegriffen wird
     * @param key
     *            Name des Elements
     * @param defaultWert
     *            Standartwert
     * @return int
     */
    private int getPropertyInt(Properties props, String key, int defaultWert)
    {
        String str = props.getProperty(key);
        return getInt(str, defaultWert);
    }// getPropertyInt

    /**
     * converts an String into an int value
     * 
     * @param value
     *            to convert to an int
     * @param defaultValue
     * @return
     */
    int getInt(String value, int defaultValue)
    {
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value);
            }
            catch (Exception e)
            {
            }
        }
        return defaultValue;
    }

    /**
     * fragt einen Wert aus dem Benutzerprofil ab
     * 
     * @param key
     *            Name des Elementes
     * @return Wert des Elementes
     */
    public String getUserOption(String key, String defaultValue)
    {
        return userProfil.getProperty(key, defaultValue);
    }// getUserOption

    /**
     * fragt einen Wert aus dem Benutzerprofil ab
     * 
     * @param key
     *            Name des Elementes
     * @return Wert des Elementes
     */
    public String getUserOption(String key)
    {
        return userProfil.getProperty(key);
    }// getUserOption

    /**
     * setzt UserProperties, schreibt nicht in die DB
     */
    public void setUserOption(String key, String value)
    {
        if (!isClosed())
        {
            Object oldValue = userProfil.setProperty(key, value);
            if (value != null ? !value.equals(oldValue) : oldValue != null)
            {
                fireUserPropertyChange(key, oldValue, value);
            }
        }
    } // end of setUserOption

    /**
     * lädt vorab einige Bilder
     */
    protected void setClientVariables()
    {
        debugOut(this, "starts", true);
        ResourceCache.getResourceImage("search.png");
        ResourceCache.getResourceImage("threepoints_16.gif");
    } // end of setClientVariables

    /**
     * Schließt alles was das Datenbankprogramm noch offen haelt.
     *
     */
    public void applicationClose(boolean askForChanges)
    {

        try
        {
            if (!askForChanges)
                ClosingMsgObserver.getInstance().deActivate();

            debugOut(this, "application close", true);

            if (instanceClose(askForChanges))
            {
                if (frame != null)
                {
                    frame.removeWindowListener(this);
                    frame.setVisible(false);
                    frame.dispose();
                    debugOut(this, "System.exit(0)", false);
                    System.exit(0);
                }
                else
                {
                    debugOut(this, "System.exit(0)", false);
                    System.exit(0);
                }
            }
        }
        catch (Exception e)
        {
            stacktraceOut(e, null, null);
        }
    } // end of applicationClose

    public byte[] getEncodedSettings() throws IOException
    {
        return UtilityFunctions.getEncodedBytesFromProperties(userProfil);
    }

    private void postClientClose()
    {
        if (sessionOwner == null)
            return; // Es wurde noch kein Login durchgeführt
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            if (majorTabPanel != null && majorTabPanel.isInitalized())
            {
                String test = majorTabPanel.getPanelConfigString();
                if (!majorTabPanel.getPanelConfiguration().equals(test))
                {
                    userProfil.setProperty("PanelConfig", test);
                }
                // Maximiert
                if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH)
                {
                    userProfil.setProperty("Fullscreen", "true");
                }
                else
                {
                    userProfil.setProperty("Fullscreen", "false");
                    userProfil.setProperty("wndH", String.valueOf(frame.getSize().height));
                    userProfil.setProperty("wndW", String.valueOf(frame.getSize().width));
                }
            }
            pst = dbConnects.getPreparedStatement("HDS", "InstanceClose", 3, false);

            pst.setObject("UsrID", new Integer(getSessionOwner().getUsrId()));
            pst.setObject("hdsession", getSessionID());
            pst.setObject("Props", getEncodedSettings());
            pst.execute();
        }
        catch (Exception e)
        {
            stacktraceOut(e, "Shut down", null);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    } // end of postClientClose

    /**
     * gibt zurück ob die Session geschlossen ist
     * 
     * @return Ist die Session geschlossen ?
     */
    @Override
    public boolean isClosed()
    {
        return closed;
    }// end of isClosed

    /**
     * Schließt alle DB-Connections
     *
     */
    protected boolean instanceClose(boolean askForChanges)
    {
        if (!isClosed())
        {

            // Rekursiv alle geladenen Module abfragen ob sie Änderungen enthalten
            if (frame != null && askForChanges && dbConnects.isStateConnected("HDS") && !majorTabPanel.askForFinalChanges())
                return false;

            JOptionPane pane = new JOptionPane(getTranslation("msgClose"), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
            JDialog dialog = pane.createDialog(getFrame(), getTranslation("Exit"));
            dialog.setName(EXIT_DIALOG_NAME);
            dialog.setVisible(true);
            int optionChoice = pane.getValue() == null ? JOptionPane.NO_OPTION : (Integer)pane.getValue();

            if (ClosingMsgObserver.getInstance().shouldAskForClosing() && JOptionPane.YES_OPTION != optionChoice)
                return false;

            debugOut(this, "instance close!", false);
            closed = true;
            if (timer != null)
            {
                timer.shutDown();
            }

            if (dbConnects.isConnected("HDS"))
            {
                // Abschluss in eigenem Thread, es wird höchstens 3 Sekunden gewartet
                try
                {
                    final Object myLock = new Object();
                    synchronized (myLock)
                    {
                        Thread postCloseThread = new Thread(new Runnable()
                        {

                            public void run()
                            {
                                synchronized (myLock)
                                {
                                    postClientClose();
                                    myLock.notify();
                                }

                            }
                        });
                        postCloseThread.start();
                        myLock.wait(3000);
                    }
                }
                catch (Exception e)
                {
                }
                instanceCounter--;
            }// ende db verbunden

            dbConnects.closeConnections();
            utilInstance.close();
            utilInstance = null;
            destroy();
        }
        return true;
    } // end of instanceClose

    /**
     * Bringt eine Fehlermeldung und schließt den Client
     */
    public void handleConnectionError()
    {
        showMajorError("HDS_notAvailable"); // ein Problem ist aufgetreten
    }

    /**
     * informiert über einen nicht mehr wiederherstellbaren Fehler
     * 
     * @param messageKey
     *            der message key der Fehlermeldung
     */
    public void showMajorError(String messageKey)
    {
        showMajorError(messageKey, null, null);
    }

    /**
     * shows an error with a parameter
     * 
     * @param messageKey
     *            the transkey
     * @param param1
     *            first parameter if not <code>null</code>
     * @param param2
     *            second parameter
     */
    public void showMajorError(String messageKey, String param1, String param2)
    {
        if (!lookInitialisiert)
            // LookAndFeelLoader erzeugen und Laden
            new LookAndFeelLoader(this);

        if (timer != null)
            timer.shutDown();

        if (serverMessageHandler.problemShowing())
            serverMessageHandler.removeProblemBox();

        final String msg = param1 != null ? HelpDeskClient.getCombinedTranslation(messageKey, param1, param2) : HelpDeskClient.getTranslation(messageKey);
        System.out.println(msg);
        SwingUtilities.invokeLater(new Runnable()
        {

            public void run()
            {
                JOptionPane.showMessageDialog(getMessageBoxParent(), msg, HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                applicationClose(false);
            }

        });
    }// end of showMajorError

    /**
     * liefert das Hauptfenster
     * 
     * @return das Hauptfenster
     */
    public JFrame getFrame()
    {
        return frame;
    }// end of getFrame

    /**
     * zeigt ein Gerät an
     */
    public void showDevice(int gerid)
    {
        if (this.hasPrivilege(260))
        {// Das Administrieren von Geräten ist erlaubt
            majorTabPanel.showDeviceDialog(gerid);
        }
    } // end of showDevice

    /**
     * Liefert den Startparameter mit dem angegebenen Index
     * 
     * @param index
     *            Index des Parameters
     * @return String Wert des Parameters
     */
    public abstract String getParameter(int index);

    /**
     * setzt den Titel des Hauptfensters
     * 
     * @param title
     *            der Titel
     */
    public abstract void setFrametitle(String title);

    /** erzeugt einen MenuButton abhängig von den Flags TOOLTIP, TRANSLATION und TOOLTIPKEY */
    public static MenuButton getRollOverMenuButton(String iconName, String text, int flag)
    {
        String display = (flag & HelpDeskClient.TRANSLATION) > 0 ? getTranslation(text) : text;
        MenuButton button = new MenuButton(ResourceCache.getResourceImage(iconName), (flag & HelpDeskClient.TOOLTIP) > 0 ? null : display);
        button.setName(text);
        if ((flag & HelpDeskClient.TOOLTIP) > 0)
            button.setToolTipText(display);
        else if ((flag & HelpDeskClient.TOOLTIPKEY) > 0)
        {
            button.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + display
                + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + getTranslation(text + "TT") + "</p></html>");
        }

        return button;
    }

    public static JButton getSimpleButton(String text, boolean translate, String acCommand, int mnemonic, ActionListener acl)
    {
        return getSimpleButton(text, null, translate, acCommand, mnemonic, acl);
    }

    public static JButton getSimpleButton(String text, String additional, boolean translate, String acCommand, int mnemonic, ActionListener acl)
    {
        String dispString = translate ? getTranslation(text) : text;
        if (additional != null)
            dispString += additional;
        JButton button = new JButton(dispString);
        button.addActionListener(acl);
        if (mnemonic != 0)
        {
            button.setMnemonic(mnemonic);
        }
        button.setActionCommand(acCommand);
        button.setName(acCommand);
        return button;
    }

    /**
     * liefert einen Button in der Symbolleiste
     * 
     * @param text
     *            Text bzw. Übersetzungsschlüssel und Kommando des Buttons
     */
    public static AbstractButton getToolBarImageButton(String iconName, String text, int flag, ActionListener acl)
    {
        String dispText = (flag & HelpDeskClient.TRANSLATION) > 0 ? getTranslation(text) : text;
        return getToolBarImageButton(iconName, dispText, flag, text, acl);
    }

    public static AbstractButton getToolBarImageButton(String iconName, String dispText, int flag, String acCommand, ActionListener acl)
    {
        String tooltipText = null;
        if ((flag & HelpDeskClient.TOOLTIPKEY) > 0)
        {
            tooltipText = getTranslation(acCommand + "TT");
        }

        return getToolBarImageButton(iconName, dispText, tooltipText, flag, acCommand, acl);
    }

    public static AbstractButton getToolBarImageButton(String iconName, String dispText, String tooltipText, int flag, String acCommand, ActionListener acl)
    {
        AbstractButton button;
        if ((flag & TOGGLEBUTTON) > 0)
            button = new JToggleButton(dispText != null && (flag & TOOLTIP) <= 0 ? dispText : null, ResourceCache.getResourceImage(iconName));
        else
            button = new JButton(dispText != null && (flag & TOOLTIP) <= 0 ? dispText : null, ResourceCache.getResourceImage(iconName));
        if ((flag & TOOLTIP) > 0)
            button.setToolTipText(dispText);
        else if ((flag & TOOLTIPKEY) > 0)
        {
            button.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + dispText
                + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + tooltipText + "</p></html>");
        }
        button.setName(acCommand);
        button.setActionCommand(acCommand);
        button.addActionListener(acl);

        return button;
    }

    public static JMenuItem getMenuItem(String text, ActionListener acl)
    {
        return getMenuItem(null, getTranslation(text), text, acl);
    }

    /**
     * erzeugt ein Menuitem mit Icon; Icon wird angezeigt wenn ein gültiger String vorliegt
     */
    public static JMenuItem getMenuItem(String iconName, String text, ActionListener acl)
    {
        if (iconName == null)
            return getMenuItem(null, getTranslation(text), text, acl);
        else
            return getMenuItem(ResourceCache.getResourceImage(iconName), getTranslation(text), text, acl);
    }

    public static JMenuItem getMenuItem(Icon icon, String text, String command, ActionListener acl)
    {
        JMenuItem menItem = new JMenuItem(text, icon);
        menItem.setActionCommand(command);
        if (acl != null)
            menItem.addActionListener(acl);
        menItem.setName("popupMenu" + text);
        return menItem;
    }

    public static JRadioButtonMenuItem getRadioMenuItem(ButtonGroup group, String text, boolean sel, ActionListener acl)
    {
        return getRadioMenuItem(group, getTranslation(text), text, sel, acl);
    }

    public static JRadioButtonMenuItem getRadioMenuItem(ButtonGroup group, String text, String command, boolean sel, ActionListener acl)
    {
        JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(text);
        rbmi.setActionCommand(command);
        rbmi.addActionListener(acl);
        group.add(rbmi);
        rbmi.setSelected(sel);
        return rbmi;
    }

    /**
     * liest aus der Menueleiste aus welche Kommandos freigeschaltet sind
     * 
     * @return Rechte mit mögliche Änderungen pro Bitmaske
     */
    public int getButtonState()
    {
        int result = 0;
        JToolBar tb = majorTabPanel.getMainToolBar();
        Component comp;
        for (int i = 3; i < tb.getComponentCount(); i++)
        {
            comp = tb.getComponentAtIndex(i);
            if (comp instanceof MenuButton)
            {
                if (((MenuButton)comp).getModifier() > -1 && comp.isEnabled())
                    result += ((MenuButton)comp).getModifier();
            }
            else if (comp instanceof AbstractButton)
            {
                AbstractButton but = (AbstractButton)comp;
                String str = but.getActionCommand();
                if (but.isEnabled())
                    result += MajorTabPanelConstructor.getCommandTyp(str);
            }
        }
        return result;
    } // end of getButtonState

    /**
     * meldet eine Änderung an einem offenen Ticket
     * 
     * @param auftrag
     *            Ticket für das Flag
     * @param status
     *            Status des Tickets
     * @param markTyp
     *            Art der Markierung
     * @return Anzahl der geänderten Zeilen, -1 bei Fehler
     */
    public int meldeChangeInOffenen(int auftrag, int status, int markTyp)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        int erfolg = -1;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "setOffene", 5, false);
            pst.setInt(1, auftrag);
            pst.setInt(2, status);
            pst.setInt(3, sessionOwner.getUsrId());
            pst.setInt(4, getSessionID());
            pst.setInt(5, markTyp);
            erfolg = pst.executeUpdate();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        return erfolg;
    }

    /**
     * liefert abhängig von der Konstanten ein passendes Formating (java.text)
     * 
     * @param f
     *            Formattyp Konstante, z.B. DATUM_KURZ
     * @return das Format für Items
     */
    public static Format getFormatInstance(int f)
    { // ein Format erzeugen
        Format format = null;
        switch (f)
        {
            case DATUM_KURZ:
            {
                format = DateFormat.getDateInstance(DateFormat.SHORT, HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_MITTEL:
            {
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_LANG:
            {
                format = DateFormat.getDateInstance(DateFormat.LONG, HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_VOLL:
            {
                format = DateFormat.getDateInstance(DateFormat.FULL, HelpDeskClient.getInstanceLocale());
                break;
            }
            case ZEIT_KURZ:
            {
                format = DateFormat.getTimeInstance(DateFormat.SHORT, HelpDeskClient.getInstanceLocale());
                break;
            }
            case ZEIT_MITTEL:
            {
                format = DateFormat.getTimeInstance(DateFormat.MEDIUM, HelpDeskClient.getInstanceLocale());
                break;
            }
            case ZEIT_VOLL:
            {
                format = DateFormat.getTimeInstance(DateFormat.FULL, HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_ZEIT_KURZ:
            {
                format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_ZEIT_MITTEL:
            {
                format = new SimpleDateFormat(HelpDeskClient.getTranslation("DatumZeitPatternKurz"), HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_VOLL_ZEIT_DISPLAYABLE:
            {
                // Spezial Datumsformat in Abhängigkeit Instanzlocale und Übersetzungen fuer Darstellung einer vollstaendigen Ereigniszeit.
                format = new SimpleDateFormat(HelpDeskClient.getTranslation("DatumZeitPattern"), HelpDeskClient.getInstanceLocale());
                break;
            }
            case DATUM_VOLL_ZEIT_DISPLAYABLE_YEAR:
            {
                // Spezial Datumsformat in Abhängigkeit Instanzlocale und Übersetzungen fuer Darstellung einer vollstaendigen Ereigniszeit mit Jahreszahl.
                format = new SimpleDateFormat(HelpDeskClient.getTranslation("DatumZeitPatternYear"), HelpDeskClient.getInstanceLocale());
                break;
            }
            case ZAHL:
            {
                format = NumberFormat.getIntegerInstance(HelpDeskClient.getInstanceLocale());
                break;
            }
            case DEZIMAL_ZAHL:
            {
                format = DecimalFormat.getInstance(HelpDeskClient.getInstanceLocale());
                break;
            }
            case WAEHRUNGS_FORMAT:
            {
                break;
            }
            case PROZENT:
            {
                format = NumberFormat.getPercentInstance(HelpDeskClient.getInstanceLocale());
                break;
            }
            case STUNTEN_MINUTEN:
            {
                format = new MinutenFormat();
                break;
            }
            default:
                format = null;
        }
        return format;
    } // end of getFormatInstance

    /**
     * findet heraus ob ein Landespezifischer Standard benutzt wird
     * 
     * @param testPattern
     *            Sprache (2 Zeichen), Land (2 Zeichen) und das formatierte Währungsmuster
     */
    private void detectCurrencyPattern(String testPattern)
    {
        try
        {
            if (testPattern.length() >= 4)
            {
                String serverCurrencyPattern = testPattern.substring(4), serverLanguage = testPattern.substring(0, 2), serverCountry = testPattern.substring(2, 4);

                double doub = 1223.33;
                // ist die Currency vielleicht Standard?
                if (serverCurrencyPattern.equals(NumberFormat.getCurrencyInstance().format(doub).toString()))
                    return;

                Locale someLocale = new Locale(Locale.getDefault().getLanguage(), serverCountry);
                if (!serverCurrencyPattern.equals(NumberFormat.getCurrencyInstance(someLocale).format(doub)))
                    someLocale = new Locale(serverLanguage, serverCountry);

                currencyLocale = someLocale;
                currencyType = CURRENCY_LOCALE_DETECTED;

                return;
            }
        }
        catch (Exception e)
        {
            stacktraceOut(e, "Initialisieren", null);
        }
        currencyType = CURRENCY_LOCALE_INVALID;
    }// end of detectCurrencyPattern

    /**
     * liefert das Währungsformat des Servers oder des Systems
     * 
     * @return das Zahlenformat
     */
    public Format getCurrencyFormat()
    {
        if (currencyType == CURRENCY_LOCALE_NOT_DETECTED)
            detectCurrencyPattern(systemProps.getProperty("curPattern"));

        if (currencyType == CURRENCY_LOCALE_DETECTED)
            return NumberFormat.getCurrencyInstance(currencyLocale);
        else
            return NumberFormat.getCurrencyInstance();
    }// end of getCurrencyFormat

    /**
     * setzt die Erkennung des Währungsformats zurück
     */
    void resetCurrencyTyp()
    {
        currencyType = CURRENCY_LOCALE_NOT_DETECTED;
    }

    /**
     * liefert das Systemspezifische Gebietsschema
     * 
     * @return
     */
    public static Locale getInstanceLocale()
    {
        return hdInstanceLocale;
    }// end of getInstanceLocale

    /**
     * Liefert den {@link Collator} des Programmes zurück.
     * 
     * @return der {@link Collator}
     */
    public static Collator getCollator()
    {
        return collator;
    }

    /**
     * liefert den Offset der Zeitzone in Millisekunden
     * 
     * @return
     */
    public static long getZoneOffset()
    {
        if (off == -1L)
            off = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        return off;
    }// end of getZoneOffset

    /**
     * setzt das Gebietsschema auf das Gebietsschema des Benutzerlogins und lädt die Sprachdatei
     */
    private static void loadResourceBundle(String localeStr)
    {
        try
        {
            if (localeStr != null && !"xx".equals(localeStr) && !hdInstanceLocale.getLanguage().equalsIgnoreCase(localeStr))
            {

                hdInstanceLocale = new Locale(localeStr, hdInstanceLocale.getCountry());

                // Die Instanzlocale wird Defaultlocale
                Locale.setDefault(hdInstanceLocale);
            } // ende wenn getLocale verfügbar ist

            languageResource = ResourceBundle.getBundle("all.Lang", hdInstanceLocale);
        }
        catch (Exception e)
        {
            stacktraceOut(e, "Initialisieren", null);
        }
    } // end of loadResourceBundle

    public static void resetResourceBundleFor(Locale locale)
    {

        hdInstanceLocale = locale;
        // Erzwinge einen neuen ResourceBundle
        languageResource = null;
    }// end of resetResourceBundleFor

    /**
     * sucht für eine Spalte die korrekte Schreibweise
     * 
     * @param name
     *            Name in beliebiger Groß-/Kleinschreibung oder Alias
     * @return der korrekt geschriebene Name
     */
    public static String getCaseSensitivFieldName(String name)
    {
        for (String codedName : codedNames)
        {
            if (codedName.equalsIgnoreCase(name))
                return codedName;
        }

        for (String freeDbName : freeDbNames)
        {
            if (freeDbName.equalsIgnoreCase(name))
                return freeDbName;
        }

        for (int i = 0; i < aliasNames.length; i++)
        {
            if (aliasNames[i].equalsIgnoreCase(name))
                return korrektNames[i];
        }
        // wahrscheinlich ein korrekter Name ...
        return name;
    } // ende getCaseSensitivFieldName

    /**
     * Liefert den Anzeigenamen für einen Spaltennamen
     * 
     * @param columnName
     *            interner Spaltenname
     * @return Text des Namens
     */
    public String getDisplayNameForColumn(String columnName)
    {
        if ("Empty".equals(columnName))
            return columnName;
        if (columnName.startsWith("xSetx"))
            return systemProps.getProperty(columnName);

        for (String codedName : codedNames)
        {
            if (codedName.equals(columnName))
                return getTranslation(codedName);
        }
        for (int i = 0; i < hacks.length; i++)
        {
            if (hacks[i].equals(columnName))
                return getTranslation(hacks_trans[i]);
        }
        return columnName;
    } // end of getDisplayNameForColumn

    /**
     * liefert die Übersetzung für ein aus der internen Kodierung genutztes Wort
     * 
     * @param msgID
     *            Schlüsselwort
     * @return die zugehörige Übersetzung
     */
    public String getTranslationSig(String msgID)
    {
        return getTranslation(msgID);
    }

    /**
     * erzeugt einen String aus der Sprachdatei
     * 
     * @param msgID
     *            Schlüsselwort lt. Sprachdatei
     * @return die zugehörige Übersetzung
     */
    public static String getTranslation(String msgID)
    {
        if (languageResource == null)
            loadResourceBundle(null);
        return HelpDeskClient.getTranslation(msgID, null, languageResource);
    }

    /**
     * erzeugt einen String aus der Sprachdatei mit einem Parameter
     * 
     * @param msgID
     *            Schlüsselwort lt. Sprachdatei
     * @param innerString
     *            Der Text der in die Meldung eingesetzt wird
     * @return String der Meldung
     */
    public static String getCombinedTranslation(String msgID, String innerString)
    {
        if (languageResource == null)
            loadResourceBundle(null);

        Object[] objs = new Object[1];
        objs[0] = innerString;
        return HelpDeskClient.getTranslation(msgID, objs, languageResource);
    }

    /**
     * erzeugt einen String aus der Sprachdatei
     * 
     * @param msgID
     *            Schlüsselwort lt. Sprachdatei
     * @param param0
     *            for the String in the requested message
     * @param param1
     *            for the String in the requested message
     * @return message String
     * @see java.text.MessageFormat
     */
    public static String getCombinedTranslation(String msgID, String param0, String param1)
    {
        if (languageResource == null)
            loadResourceBundle(null);

        Object[] msgParameter = new Object[2];
        msgParameter[0] = String.valueOf(param0);
        msgParameter[1] = String.valueOf(param1);

        return HelpDeskClient.getTranslation(msgID, msgParameter, languageResource);
    }// end of getCombinedTranslation

    /**
     * erzeugt einen String aus der Sprachdatei
     * 
     * @param msgID
     *            Schlüsselwort lt. Sprachdatei
     * @return die zugehörige Übersetzung, bei Fehler der Schlüssel
     */
    public static String getTranslation(String msgID, Object[] msgParameter, ResourceBundle resBun)
    {
        String msg = msgID; // zurück wenns schiefgeht
        if (resBun == null)
            resBun = languageResource;
        try
        {
            msg = resBun.getString(msg);
            if (msgParameter != null)
                msg = MessageFormat.format(msg, msgParameter);
        }
        catch (Exception e)
        {
            stacktraceOut(e, "Initialisieren", null);

        }
        return msg;
    } // end of getTranslation

    /**
     * Liest ein Image für die Ausgabe in einem Label
     * 
     * @param obj
     *            Pfad zum Image
     * @return Image für die Ausgabe, <code>null</code> wenn nicht vorhanden
     */
    @Override
    public ImageIcon getImage(Object obj)
    {
        if (obj != null)
        {
            return getImage(obj.toString());
        }
        return null;
    } // end of getImage

    /**
     * setzt die Standard Icons für die Fenster
     */
    public static void setMainImagesToFrame(Window frame)
    {

        List<Image> images = new ArrayList<Image>();
        images.add(ResourceCache.getResourceImage("icon_32.png").getImage());
        images.add(ResourceCache.getResourceImage("icon_16.png").getImage());
        images.add(ResourceCache.getResourceImage("icon_48.png").getImage());
        MultiImageIcon.setImageIcons(frame, images);
    }

    public ImageIcon getImage(String name)
    {
        if (name != null && name.length() >= 5)
        {
            if (name.indexOf('\\') > -1)
                name = name.replace('\\', '/');

            // Prüfen ob das Icon schon vorhanden ist
            ImageIcon imic = ResourceCache.getResourceImage(name);
            if (imic == null)
            {
                try
                {
                    String urlName = name;
                    if (!urlName.startsWith("images/"))
                    {
                        urlName = "images/" + urlName;
                    }
                    URL url = HelpDeskClient.class.getResource("/com/inet/helpdesk/" + name);
                    if (url == null)
                    {
                        url = HelpDeskClient.class.getResource("/" + urlName);
                        if (url == null)
                            url = new URL(getBaseUrl(), URLEncoder.encode(urlName, "UTF-8").replaceAll("%2F", "/"));
                    }//

                    imic = createLazyIconForName(name, url);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
            return imic;
        }
        return null; // Nichts da!
    }// end of getImage

    /**
     * create an icon for the name and url
     * 
     * @param name
     *            the name of the icon
     * @param url
     *            url to the resource of the icon
     * @return the {@link LazyIcon} for the given name and url
     */
    protected LazyIcon createLazyIconForName(String name, URL url)
    {
        LazyIcon i = new LazyIcon(url);
        ResourceCache.getImageHashMap().put(name, i);
        return i;
    }

    /**
     * Signalisiert daß das Looks and Feel initialisiert ist.
     */
    public void lookAndFeelInitialized()
    {
        synchronized (lookMonitor)
        {
            lookInitialisiert = true;
            lookMonitor.notifyAll();
        }
    }

    /**
     * warten darauf , daß das Looks and Feel initialisiert ist.
     */
    protected void waitLookAndFeelInitialized()
    {
        synchronized (lookMonitor)
        {
            while (!lookInitialisiert)
            {
                debugOut(this, "wait for L&F", true);
                try
                {
                    lookMonitor.wait(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Zuerst wird ein Splash-Bild angezeigt.
     * 
     * @param conti
     *            Container für das Bild
     * @return eine Komponente aus dem Layout mit dem Willkommensbild
     */
    protected JComponent initSplash(Container conti)
    {
        ImageIcon imic;
        try
        {
            URL url = new URL(getBaseUrl(), "images/splash/");
            imic = new LazyIcon(url);
            JLabel startbild = new JLabel(imic);
            try
            { // ermöglicht das vorab "Anstossen" der Bilder
                imic.paintIcon(startbild, null, 0, 0);
            }
            catch (NullPointerException e)
            { /* bewusst leer */
            }
            startbild.setBackground(Color.gray);
            conti.add("Center", startbild);
            return startbild;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return new JLabel();// hier muss es eine leere Loesung geben
    }// end of initSplash

    /**
     * repaints the image
     */
    protected void forcePanelShow()
    {
        majorTabPanel.windowActivated();
    }

    protected abstract void setMainPanel(JComponent panel);

    /**
     * Das Hauptfenster wird angezeigt.
     */
    public abstract void showMainPanel();

    /**
     * returns a frame or dialog component to attach on
     * 
     * @return the parent
     */
    public Window getMessageBoxParent()
    {
        return getFrame();
    }

    /**
     * Erzeugt den Vector für die Mailauswahl
     * 
     * @return
     */
    public Vector<DataObject> getMailAuswahl()
    {
        Vector<DataObject> vec = new Vector<DataObject>();
        if ("true".equals(systemProps.getProperty("mail.autorisierung.user")))
        {
            vec.addElement(new DataObject(0, getTranslation("AutomailYes"), 0));
            vec.addElement(new DataObject(1, getTranslation("AutomailNo"), 0));
        }
        else
        {
            vec.addElement(new DataObject(0, getTranslation("AutomailNo"), 0));
            vec.addElement(new DataObject(1, getTranslation("AutomailYes"), 0));
        }

        return vec;
    }

    /*
     * liefert die Standard-Priorität für den Benutzer
     */
    public DataObject getDefaultPrio()
    {
        DataHandler dh = dataCache.getData(2, false);
        int key = getPrio(getSessionOwner().getUsrId());
        return dh.getDao(key);
    }

    /**
     * erzeugt ein DataObject bzw. einen Baumknoten aus einem Auswahleintrag
     * 
     * @param root
     *            Wurzelknoten oder <code>null</code> für eine flache Liste
     * @param firstLevelNode
     *            aktueller Knoten der ersten Ebene
     * @param str
     *            der Eintrag, beginnt mit '*' oder '#' für die erste Ebene
     * @return das DataObject oder der aktuelle Knoten der ersten Ebene
     */
    public static Object makeObject(DefaultMutableTreeNode root, DefaultMutableTreeNode firstLevelNode, String str)
    {
        boolean first = true;
        // Einträge der ersten Ebene beginnen mit '*' oder '#'
        if (str.charAt(0) != '*' && str.charAt(0) != '#')
        {
            str = str.substring(2);
            first = false;
        }
        else
            str = str.substring(1);

        str = str.trim();
        if (root == null) // flache Liste
            return new DataObject(str, str);

        String keyStr;
        if (first)
        {
            keyStr = str;
        }
        else
        {
            DataObject dao = (DataObject)firstLevelNode.getUserObject();
            keyStr = dao.getDisplayString() + '\\' + str;
        }

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new DataObject(keyStr, str));
        if (first)
        {
            root.add(node);
            return node;
        }
        firstLevelNode.add(node);
        return firstLevelNode;
    }// end of makeObject

    /**
     * Liefert ein PreparedStament
     * 
     * @param tblName
     *            SQL Name der zugehörigen DB Tabelle oder View
     * @param deh
     *            DataEditHandler für Dataobject mit Flag UPDATE
     * @param additionalSQL
     *            zusätzlicher SQL-Teil für die SET-Klausel
     * @param additionalParams
     *            zusätzliche Parameterwerte für den Platzhalter im additionalSQL String
     * @param wherePart
     *            where und die Daten
     * @return PreparedStatement
     * @throws SQLException
     */
    public CommandHandler.PreparedStatementWrapper producePst(String tblName, DataEditHandler deh, String additionalSQL, Object[] additionalParams, String wherePart)
            throws SQLException
    {
        StringBuffer valueBuffer = new StringBuffer();
        valueBuffer.append(tblName).append(" SET ");
        int count = deh.produceUpdatePst(tblName, valueBuffer);
        if (additionalSQL != null)
        {
            if (count > 0)
                valueBuffer.append(',');

            valueBuffer.append(additionalSQL);
            count += additionalParams.length;
        }

        valueBuffer.append(wherePart);
        if (count == 0)
            return null;

        count++; // Für die Abfrage die noch als Parameter reinmuss
        CommandHandler.PreparedStatementWrapper pst = dbConnects.getPreparedStatement("HDS", "MetaUpdateCommand", count, true);
        pst.setObject(1, valueBuffer.toString());

        if (additionalSQL != null)
        {
            for (int i = 1; i <= additionalParams.length; i++)
            {
                pst.setObject(count + i - additionalParams.length, additionalParams[i - 1]);
            }
        }
        deh.setPstParameter(tblName, pst, 2);
        return pst;
    } // end of producePst

    /**
     * Liefert ein PreparedStament for the data of a ticket.
     *
     * @param tblName SQL Name der zugehörigen DB Tabelle oder View
     * @param deh DataEditHandler für Dataobject mit Flag UPDATE
     * @param additionalSQL zusätzlicher SQL-Teil für die SET-Klausel
     * @param additionalParams zusätzliche Parameterwerte für den Platzhalter im additionalSQL String
     * @param wherePart where und die Daten
     * @param ticketId the ticket whose data the statement updates
     * @param textChanged whether the additional SQL writes the ticket's text
     * @return PreparedStatement, null if nothing is to be updated
     * @throws SQLException if the statement can't be made
     */
    public CommandHandler.PreparedStatementWrapper producePst(String tblName, DataEditHandler deh, String additionalSQL, Object[] additionalParams, String wherePart,
            int ticketId, boolean textChanged) throws SQLException
    {
        return producePst(tblName, deh, additionalSQL, additionalParams, wherePart);
    }

    /**
     * bereitet das Statement zum Anwenden eines Workflows vor
     * 
     * @param usrid
     *            Benutzer UsrID
     * @param aufid
     *            AuftragsID
     * @param linking
     *            Verknüpfung
     * @param wfname
     *            Name des Workflows
     * @param wfid
     *            ID des Workflows
     * @return Statement zum Ausführen
     * @throws SQLException
     */
    public CommandHandler.PreparedStatementWrapper getWorkflowStatement(Object usrid, Object aufid, Object linking, Object wfname, int wfid) throws SQLException
    {
        CommandHandler.PreparedStatementWrapper pst = getCommandHandler().getPreparedStatement("HDS", "WorkflowAnwenden", 10,
                true);
        pst.setObject("UsrID", usrid);
        pst.setObject("AufID", aufid);
        pst.setObject("Linking", linking);
        pst.setObject("WorkflowName", wfname);
        pst.setObject("InputTyp", isUserOfTyp(DISPATCHER_USER) ? "Disp_Ticket" : "Res_Ticket");
        pst.setObject("ProducerID", new Integer(getSessionOwner().getUsrId()));
        pst.setObject("ProducerUser", getInstanceProperty(HelpDeskClient.RELEVANT_USER_COLS[0]));
        // nun Parameter der prozessierenden Person
        pst.setObject("ProducerDisplay", getUserDisplayName());
        pst.setObject("ProducerMail", systemProps.getProperty(HelpDeskClient.RELEVANT_USER_COLS[5]));
        pst.setObject("WorkflowId", Integer.valueOf(wfid));
        return pst;
    }// end of getWorkflowStatement

    /**
     * setzt abhängig von der Editierbarkeit der Ressource das Icon für die Anzeige
     */
    public void setResourceIcons()
    {
        DataHandler resDat = dataCache.getData(1, false);
        int[] daoKeys = resDat.getAllKeys();
        DataObject aktDao;
        for (int daoKey : daoKeys)
        {
            aktDao = resDat.getDao(daoKey);
            if (isEditable(100, daoKey))
            {
                aktDao.setIcon(ResourceCache.getResourceImage("resources_16.gif"), ResourceCache.getResourceImage("resources_16.gif"));
            }
            else if (NO_MEMBERSHIP == isRessourceMember(daoKey) && (!hasPrivilege(0x80000) || hasPrivilege(0x100000)))
            {
                aktDao.setIcon(ResourceCache.getResourceImage("resource_forign_16.gif"), ResourceCache.getResourceImage("resource_forign_16.gif"));
            }
            else
            {
                aktDao.setIcon(ResourceCache.getResourceImage("resources_read_16.gif"), ResourceCache.getResourceImage("resources_read_16.gif"));
            }
        }// ende for
    }// end of setResourceIcons

    /**
     * true when the window was iconified and not shown
     * 
     * @return the value of the iconified flag
     */
    public boolean getIconified()
    {
        return iconified;
    }// getIconified

    /**
     * @see WindowListener#windowActivated(WindowEvent)
     */
    public void windowActivated(WindowEvent e)
    {
        serverMessageHandler.noticeWindowActivated();
    }

    /**
     * @see WindowListener#windowClosed(WindowEvent)
     */
    public void windowClosed(WindowEvent e)
    {
    }

    /**
     * schliesst sauber alles jetzt
     * 
     * @see WindowListener#windowClosing(WindowEvent)
     */
    public void windowClosing(WindowEvent e)
    {
        ClosingMsgObserver.getInstance().activate();
        applicationClose(true);
    }

    /**
     * @see WindowListener#windowDeactivated(WindowEvent)
     */
    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * @see WindowListener#windowDeiconified(WindowEvent)
     */
    public void windowDeiconified(WindowEvent e)
    {
        majorTabPanel.windowDeiconified();
        iconified = false;
    }

    /**
     * @see WindowListener#windowIconified(WindowEvent)
     */
    public void windowIconified(WindowEvent e)
    {
        majorTabPanel.windowIconified();
        iconified = true;
    }

    /**
     * @see WindowListener#windowOpened(WindowEvent)
     */
    public void windowOpened(WindowEvent e)
    {
    }

    /**
     * wird nach einem erneuten Verbindungsaufbau aufgerufen
     */
    public void handleReconnect()
    {
        majorTabPanel.postReconnect();
        if (currentOptionDlg != null && currentOptionDlg.getDialog().isShowing())
            currentOptionDlg.handleReConnect();
    }// end of handleReconnect

    /**
     * wird nach einem Verbindungsverlust aufgerufen
     */
    public void handleConnectionLost()
    {
        if (currentOptionDlg != null)
            currentOptionDlg.lockDialog();

        majorTabPanel.postConnectionLost();
    }// end of handleConnectionLost

    /**
     * prüft ob der angezeigte Dialog initialisiert ist
     * 
     * @return true if the client is fully displayed
     */
    public boolean isFullyInitialized()
    {
        return majorTabPanel != null && majorTabPanel.getDisplayedDialog().isInitialized();
    }// end of isFullyInitialized

    /**
     * liefert die Markierungen aus dem TimeProcess
     * 
     * @return Properties mit den Markierungen
     */
    public Properties getMarkingList()
    {
        return timer != null ? timer.getQuestions() : new Properties();
    }// end of getMarkingList

    public void forceRefreshCycle()
    {
        if (!serverMessageHandler.problemShowing())
        {
            if (timer == null)
            {
                initTimeProces();
            }
            else
            {
                timer.timeProcessCall(true);
            }
        }
    }// end forceRefreshCycle

    /**
     * Erzeugt ein Notifications-Array und ruft die Erstellung des MessageOut Objekts auf
     * 
     * @param data
     *            Properties mit Nachrichten die zur Anzeige kommen sollen
     */
    public void handleResMsgs(Properties data)
    {
        String key, aufnr;
        if (msgList == null)
        {
            msgList = new ArrayList<String[]>();
            handledItems = new ArrayList<String>();
        }
        else
        {
            for (int i = 0; i < msgList.size(); i++)
            { // alle Items Invalid setzen
                msgList.get(i)[3] = INVALID;
            } // endfor
        }

        for (int counter = 0; counter < 10; counter++)
        {
            key = "sysTrayMsg" + counter;
            aufnr = data.getProperty(key + 'A');
            if (aufnr == null)
            {
                break;
            }

            // wenn die Nachrichtsid nicht vorhanden ist
            if (handledItems.indexOf(aufnr) == -1)
            {
                handledItems.add(aufnr);
                if (data.getProperty(key + 'B') != null)
                {
                    String[] aufData = new String[4];
                    aufData[0] = aufnr;
                    aufData[1] = data.getProperty(key + 'B');
                    aufData[2] = data.getProperty(key + 'C');
                    aufData[3] = NEW;

                    msgList.add(aufData);
                    if ("12".equals(data.getProperty(key + 'D')))
                    {
                    }
                }
                else
                {
                    getToolkit().beep();
                }
            } // ende if
            else
            { // alle Items und Properties für das Update validieren
                for (int i = 0; i < msgList.size(); i++)
                { // finde valides Ticket
                    if (aufnr.equals(msgList.get(i)[0]))
                    {
                        msgList.get(i)[3] = VALID;
                    }
                } // endfor
            } // ende else
        } // ende for

        // zu validen Items / PopUp
        SwingUtilities.invokeLater(new Runnable()
        {

            public void run()
            {
                if (msgList.size() > 0 && msgs == null)
                    msgs = new MessageOut(HelpDeskClient.this, ResourceCache.getResourceImage("tray.gif").getImage(), msgList);

                if (msgs != null)
                    msgs.validateMessages();
            }
        });
    } // end of handleResMsgs

    /**
     * merkt sich einen geänderten Benutzer und meldet die Änderung an die Benutzerauswahl
     * 
     * @param usr
     *            der veränderte Benutzer
     * @param changesFlag
     *            kennzeichnet die Änderung
     * @return ob die Benutzerdaten geladen sind und relevante Änderungen vorliegen
     */
    public boolean noticeUserChanges(int usr, int changesFlag)
    {
        synchronized (usersChanged)
        {
            if (usersChanged.length() > 0)
                usersChanged.append(',');
            usersChanged.append(usr);
        }

        if (majorTabPanel.getUserDataAccess().userDataLoaded())
        {
            majorTabPanel.getUserSelection().noticeChange(usr, changesFlag, null);
        }

        return majorTabPanel.getUserDataAccess().userDataLoaded() && (changesFlag & 0x7f) > 0;
    } // end of noticeUserChanges

    public String getChangedUsers()
    {
        String str = "";
        if (usersChanged.length() > 0)
        {
            synchronized (usersChanged)
            {
                str = usersChanged.toString();
                // nun löschen wir die Änderungen wieder
                usersChanged.setLength(0);
            }
        }
        return str;
    }// end of getChangedUsers

    /**
     * markiert die Nachricht zu einem Ticket als gelesen
     * 
     * @param id
     *            Id die als vom Benutzer gelesen markiert wird.
     */
    public void noticeTicketShow(int id)
    {
        if (msgList != null && msgList.size() > 0)
        {
            String idString = String.valueOf(id);
            for (int i = 0; i < msgList.size(); i++)
            {
                if (idString.equals(msgList.get(i)[0]))
                { // nur dann wenn sie gleich sind
                    msgList.get(i)[3] = INVALID;
                    SwingUtilities.invokeLater(new Runnable()
                    {

                        public void run()
                        {
                            msgs.validateMessages();
                        }
                    });
                    return;
                }
            }
        }
    }// end of noticeTicketShow

    /**
     * setzt den Clear state im TimeProcess
     * 
     * @param wert
     */
    public void setClearState(int wert)
    {
        timer.setClear(wert);
    }// end of setClearState

    /**
     * Zeigt das Hauptfenster
     * 
     * @param command
     *            letztes Kommando für den Status
     */
    public void showMainWindow(String command)
    {
        SizesAndPositionFunctions.showWindow(frame);

        majorTabPanel.showMainWindow(command);
    }

    /**
     * liest ein Userdatenobjekt aus Speicher oder DB
     * 
     * @param id
     *            ID des Users
     * @param otherRs
     *            optionales ResultSet mit den Benutzerdaten
     * @return
     */
    public UserModel getUserDataObject(Number id, ResultSet otherRs)
    {
        UserModel user = dataCache.getUser(id.intValue());
        if (user == null)
        {
            CommandHandler.PreparedStatementWrapper pst = null;
            ResultSet rs = otherRs;
            try
            {

                if (rs == null)
                {
                    pst = dbConnects.getPreparedStatement("HDS", "User_ID", 1, false);
                    pst.setObject(1, id);
                    rs = pst.executeQuery();
                    rs.next();
                }

                user = UserDataBuilder.getUserData(rs, user, dataCache, true);
            }
            catch (Exception sq)
            {
                stacktraceOut(sq, "Userdaten", this);
            }
            finally
            {
                if (pst != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (Throwable e)
                    {
                    }
                    try
                    {
                        pst.close();
                    }
                    catch (Throwable e)
                    {
                    }
                }

            }
        } // ende wenn der User noch nicht im Speicher stand

        return user;
    } // ende getUserDataObject

    /**
     * liefert den Hostnamen des Helpdesks
     * 
     * @return HelpDesk Hostname
     */
    public String getHelpdeskHostName()
    {
        return hdHost;
    }

    /**
     * liefert den Benutzer zurück
     * 
     * @return Benutzerinformationen
     */
    @Override
    public UserModelWithPermission getSessionOwner()
    {
        return sessionOwner;
    }

    public Integer getSessionID()
    {
        if (sessionID.intValue() == -1)
        {
            int ses = (int)System.currentTimeMillis() + (sessionOwner != null ? sessionOwner.getUsrId() : 7);
            sessionID = new Integer(ses & 0x7fffffff);
        }
        return sessionID;
    }// end of getSessionID

    /**
     * Liefert das Kennungsfeld
     * 
     * @return Name des Kennungsfeldes oder <code>null</code>
     */
    public String getKennung()
    {
        int wahl = Integer.parseInt(systemProps.getProperty("ySety13")) - 1;
        if (wahl > -1)
            return KENNUNGS_FELDER[wahl];
        else
            return null;
    }// end of getKennung

    /**
     * liefert die vorgeschriebene Priorität aus dem SLA zurück
     * 
     * @param usrID
     *            Id des Benutzers
     */
    public int getPrio(int usrID)
    {
        int slaSelektion = getSystemPropertyInt("opt_PrioSelection", 0);
        if (slaSelektion > 0)
        {
            int retval = 0;
            String qryStr = slaSelektion == 1 ? "SlaGebPrioSwing" : "SlaBgrPrioSwing";
            CommandHandler.PreparedStatementWrapper pst = null;
            JJResultSet rs = null;
            try
            {
                pst = dbConnects.getPreparedStatement("HDS", qryStr, 1, false);
                pst.setInt(1, usrID);

                rs = pst.executeQuery();
                if (rs.next())
                {
                    retval = rs.getInt("SLA_PriID");
                }
            }
            catch (Throwable er)
            {
                er.printStackTrace();
            }
            finally
            {
                try
                {
                    rs.close();
                }
                catch (Throwable e)
                {
                }
                try
                {
                    pst.close();
                }
                catch (Throwable e)
                {
                }
            }
            if (retval > 0 && dataCache.getData(2, false).getDao(retval) != null)
                return retval;
        }

        return getSystemPropertyInt("opt_PriID", 0);
    } // end of getPrio

    /**
     * berechnet die Bearbeitungszeiten eines Tickets neu
     * 
     * @param id
     *            ID des Tickets
     */
    public void recalculateProcessTime(int id)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "RecalculateReaTimes", 1, false);
            pst.setInt(1, id);
            pst.execute();
        }
        catch (SQLException er)
        {
            stacktraceOut(er, "Time", this);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    }// end of recalculateProcessTime

    /**
     * Factory to crate URL objects for the helpdesk
     * 
     * @return the factory
     */
    public URLFactory getURLFactory()
    {
        if (urlFactory == null)
        {
            urlFactory = new URLFactory(getBaseUrl());
        }
        return urlFactory;
    }

    /**
     * Liefert die Prefix für den Pfad des Reports aus dem Server
     * 
     * @return Prefix für ein Reporting
     */
    public String getReportPrefix()
    {
        if (sessionID.intValue() == -1)
        {
            startThread(new Runnable()
            {
                public void run()
                {
                    forceRefreshCycle(); // nur für die SessionID
                }
            });

            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {/* bewusst leer */
            }

        }

        return getBaseUrl() + "print/?report=";
    }// end of getReportPrefix

    /**
     * Liefert den Anzeigenamen des angemeldeten Benutzers
     * 
     * @return Anzeigename oder "unknown"
     */
    public String getUserDisplayName()
    {
        if (this.getSessionOwner() == null)
            return "unknown";

        if (ownDispName == null)
            ownDispName = getInstanceProperty(HelpDeskClient.RELEVANT_USER_COLS[18]);

        return ownDispName;
    } // getUserDisplayName

    /**
     * setzt einen neuen Termin
     * 
     * @param date
     *            neue Datum
     * @param auf
     *            Auftragsnr
     */
    public boolean setTermin(Date date, int auf)
    {
        boolean success = true;
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "SetWiedervorlage", 2, false);
            pst.setObject(1, date);
            pst.setInt(2, auf);
            pst.execute();
        }
        catch (Exception ex)
        {
            success = false;
            stacktraceOut(ex, "HelpDeskClient", this);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        return success;
    }// end of setTermin

    /**
     * Stößt die Indizierung des Tickets an
     * 
     * @param ticketId
     */
    public void triggerTextChanges(Integer ticketId)
    {
        triggerTextChanges(Arrays.asList(ticketId));
    }

    /**
     * Stößt die Indizierung der Tickets an
     * 
     * @param ticketIds
     */
    public void triggerTextChanges(final List<Integer> ticketIds)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                CommandHandler.PreparedStatementWrapper pst = null;
                try
                {
                    pst = dbConnects.getPreparedStatement("HDS", "setIndexStart", 1, true);
                    pst.setObject("ticketIds", new Json().toJson(ticketIds));
                    pst.execute();
                    pst.close();
                }
                catch (SQLException e)
                {
                    HelpDeskClient.stacktraceOut(e, "Indizierung", HelpDeskClient.this);
                }
                finally
                {
                    try
                    {
                        pst.close();
                    }
                    catch (Throwable e)
                    {
                    }
                }
            }
        }, "Text Searcher").start();

    }// end of triggerTextChanges

    /**
     * wechselt die Ressource eines Auftrages
     * 
     * @param dieAufID
     *            Nummer des Auftrages
     * @param dieResID
     *            Nummer der Ressource
     * @throws SQLException
     */
    public void setNewRessource(int dieAufID, int dieResID) throws SQLException
    {
        CommandHandler.PreparedStatementWrapper pstBun = dbConnects.getPreparedStatement("HDS", "changeRessource", 2, false);
        pstBun.setInt(1, dieResID);
        pstBun.setInt(2, dieAufID);
        pstBun.execute();
        try
        {
            pstBun.close();
        }
        catch (Throwable e)
        {
        }
    }// end of setNewRessource

    /**
     * wechselt den Benutzer eines Tickets
     * 
     * @param newUser
     *            userid
     * @param order
     *            ticket id
     * @throws SQLException
     */
    public void setNewTicketOwner(int newUser, int order) throws SQLException
    {
        CommandHandler.PreparedStatementWrapper pstBun = dbConnects.getPreparedStatement("HDS", "ChangeUsrID", 2, false);
        pstBun.setInt(1, newUser);
        pstBun.setInt(2, order);
        pstBun.executeUpdate();
        try
        {
            pstBun.close();
        }
        catch (Throwable e)
        {
        }
    }// ende setNewTicketOwner

    /**
     * setzt einen neuen Status
     * 
     * @param dieBunID
     *            Nummer des Buendels
     * @param derStatus
     *            Statusid
     * @param flag
     *            Flag für das Statement
     * @param mailTyp
     *            Art der Mail
     * @return Ergebnis des Updates
     * @throws SQLException
     */
    public int setBuendelStatus(int dieBunID, int derStatus, int flag, int mailTyp) throws SQLException
    {
        CommandHandler.PreparedStatementWrapper pstBun = dbConnects.getPreparedStatement("HDS", "SetBuendelStatus", 6, false);
        pstBun.setInt(1, flag);
        pstBun.setInt(2, derStatus);
        pstBun.setInt(3, dieBunID);
        pstBun.setInt(4, mailTyp);
        pstBun.setInt(5, getUserTyp() < RESSOURCE_USER ? -1 : getSessionOwner().getUsrId());
        pstBun.setString(6, getUserTyp() < RESSOURCE_USER ? null : systemProps.getProperty(HelpDeskClient.RELEVANT_USER_COLS[5]));
        int ownChangeVersion = pstBun.executeUpdate();
        try
        {
            pstBun.close();
        }
        catch (Throwable e)
        {
        }

        return ownChangeVersion;
    }// end of setBuendelStatus

    /**
     * Has the server send the action mail of the type for the ticket.
     * 
     * @param ticketId the id of the ticket
     * @param mailType the type of the action mail
     * @throws IOException if the server fails
     */
    public void sendAutoMail(int ticketId, int mailType) throws IOException
    {
        jsonRpcClient.createRPCProxy(Processing.class).sendAutoMail(ticketId, mailType);
    }

    /**
     * Has the server send the action mail of the type for the ticket and notify the members of
     * the ticket's resource where the type needs it.
     * 
     * @param ticketId the id of the ticket
     * @param mailType the type of the action mail
     * @throws IOException if the server fails
     */
    public void sendAutoMailAndNotifyResourceIfNeeded(int ticketId, int mailType) throws IOException
    {
        jsonRpcClient.createRPCProxy(Processing.class).sendAutoMailAndNotifyResourceIfNeeded(ticketId, mailType);
    }

    /**
     * @return true if the server handed the client the quick ticket plugin at the start
     */
    public boolean isQuickTicketPluginAvailable()
    {
        return pluginManager != null && pluginManager.isPluginLoaded("quickticket");
    }

    /**
     * wechselt den Slavestatus
     * 
     * @param dieBunID
     *            Nummer des Buendels
     * @param derStatus
     *            Statusid
     * @throws SQLException
     */
    public void setSlaveStatus(int dieBunID, int derStatus) throws SQLException
    {
        CommandHandler.PreparedStatementWrapper pstBun = dbConnects.getPreparedStatement("HDS", "SetSlaveStatus", 2, false);
        pstBun.setInt(1, derStatus);
        pstBun.setInt(2, dieBunID);
        pstBun.execute();
        try
        {
            pstBun.close();
        }
        catch (Throwable e)
        {
        }
    }// end of setSlaveStatus

    /**
     * Lösche alle freien Verknüpfungen
     * 
     * @param bID
     *            Nummer des Buendels / bzw. der Aufträge
     */
    public void removeAllLinks(int bID)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "DeleteFreeLinks", 1, false);
            pst.setInt(1, bID);
            pst.execute();
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "Delete Links", this);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    } // end of removeAllLinks

    /**
     * Lösche einen bestimmten Link
     * 
     * @param vonID
     *            Quelle der Verknüpfung
     * @param zuID
     *            Ziel der Verknüpfung
     */
    public void removeLink(int vonID, String zuID)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "DeleteFreeLink", 2, false);
            pst.setInt(1, vonID);
            pst.setInt(2, Integer.parseInt(zuID));
            pst.execute();
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "Delete Links", this);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    } // end of removeLink

    /**
     * setzt die Deadline in der DB zurück
     * 
     * @param dieID
     *            Nummer des Auftrages
     */
    public void resetDeadline(int dieID)
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "resetDeadline", 1, false);
            pst.setObject("id", new Integer(dieID));
            pst.execute();
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "MainFunktion", this);
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    } // end of resetDeadline

    /**
     * berechnet die Deadline, falls die Priorität eine Deadline vorsieht
     * 
     * @return die Deadline oder <code>null</code>
     */
    public Object calculatDeadline(DataObject resource, DataObject prioritaet, Timestamp ts)
    {
        Number deadline = (Number)prioritaet.getObjects()[1];

        if (deadline != null && !(deadline.doubleValue() <= 0.0)) // nur wenn eine Deadline zu ermitteln ist
            return calculatDeadline(resource.key, prioritaet.key, ts);

        return null;
    }// end of calculatDeadline

    /**
     * berechnet die Deadline über die Datenbank
     * 
     * @return die Deadline oder <code>null</code>
     */
    public Object calculatDeadline(int resource, int prioritaet, Timestamp ts)
    {
        Object ob = null;
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "getDeadLine", 3, false);
            pst.setObject("resID", String.valueOf(resource));
            pst.setObject("priID", String.valueOf(prioritaet));
            pst.setObject("time", ts == null ? new java.sql.Timestamp(System.currentTimeMillis()) : ts);
            rs = pst.executeQuery();
            rs.next();
            ob = rs.getObject(1);
        }
        catch (SQLException e)
        {
            stacktraceOut(e, "MainFunktion", this);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
        return ob;
    }// end of calculatDeadline

    /**
     * ermittelt die einzustellende Pauschale für die Aktion
     * 
     * @param aktion
     *            Die ausgewählte Aktion
     * @param usrid
     *            Der Benutzer
     * @param userData
     *            ResultSet mit den Benutzerdaten (optional)
     * @return Objects[0] Abrechnungskennzeichen, Objects[1] Pauschale
     */
    public Object[] getAktionsPauschale(ActionModel aktion, int usrid, ResultSet userData)
    {
        Object[] retVal = {UtilFunctions.WAHR, null};
        int pausch = aktion.getTypOfBilling();
        if (pausch > 0)
        {
            if (pausch == 1)
                retVal[0] = null;
        }
        else
            return retVal;

        int selection = aktion.getTypOfBillingLumpSum();
        if (selection == 0)
        { // fester Wert
            retVal[1] = aktion.getLumpSumValue();
        }
        else
        { // Pauschale des Benutzers
            CommandHandler.PreparedStatementWrapper pst = null;
            ResultSet rs = userData;
            try
            {

                if (rs == null)
                {
                    pst = dbConnects.getPreparedStatement("HDS", "UserPauschale", 1, false);
                    pst.setInt(1, usrid);
                    rs = pst.executeQuery();
                    rs.next();
                }

                if (selection == 1)
                    retVal[1] = rs.getObject("Pauschale1");
                else if (selection == 2)
                    retVal[1] = rs.getObject("Pauschale2");
                else if (selection == 3)
                    retVal[1] = rs.getObject("Pauschale3");
            }
            catch (SQLException e)
            {
                stacktraceOut(e, "MainFunktion", this);
            }
            finally
            {
                if (pst != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (Throwable e)
                    {
                    }
                    try
                    {
                        pst.close();
                    }
                    catch (Throwable e)
                    {
                    }
                }

            }
        }
        return retVal;
    }// end of getAktionsPauschale

    /**
     * schliesst bei "I_NOTICED_COMMAND" die Anwendung
     *
     */
    public void actionPerformed(ActionEvent evt)
    {
        String actionCommand = evt.getActionCommand();
        if ("I_NOTICED_COMMAND".equals(actionCommand))
        {
            applicationClose(false);
        }
        else
            debugOut(this, "Event ohne Command: " + evt.getSource() + " " + evt.getID(), true);
    } // end of actionPerformed

    /**
     * öffnet ein Ticket aus den QuickTickets
     * 
     * @param id
     *            ID des QuickTicket, wählt dessen Daten aus
     * @param us
     *            der Benutzer
     * @param referenzHDdlg
     *            Referenz auf den aufrufenden Dialog
     */
    public void showQuickTicket(int id, UserModel us, Object referenzHDdlg)
    {
        DataObject quticketDao = getQuickTicketDao(id);
        try
        {
            quticketDao.getObjects()[0] = us;
            quticketDao.getObjects()[1] = referenzHDdlg; // das wird im Dialog behandelt
            showOptionDialog(null, getFrame(), new String[] {"156"}, quticketDao);
        }
        catch (Exception ex)
        {
            stacktraceOut(ex, "QuickTicket " + id + " " + (quticketDao != null ? true : false), this);
        }

    }// end of showQuickTicket

    /**
     * Erzeugt den Optionendialog für den Client
     * 
     * @param dialogType
     *            Dialogtyp
     * @param title
     *            der Dialogtitel
     * @param frm
     *            Master Fenster
     * @param requested
     *            angeforderte Dialoge
     * @param toSelect
     *            auszuwählendes Objekt
     */
    public void showOptionDialogTitle(String dialogType, String title, Window frm, String[] requested, Object toSelect)
    {
        currentOptionDlg = new Optionen(dialogType, title, this, frm, requested, toSelect);
        currentOptionDlg.setVisible();
    }// end of showOptionDialogTitle

    /**
     * erzeugt den Optionendialog für den Client
     * 
     * @param dialogType
     *            Dialogtyp
     * @param frm
     *            Master Fenster
     * @param requested
     *            angeforderte Dialoge
     * @param toSelect
     *            auszuwählendes Objekt
     */
    public void showOptionDialog(String dialogType, Window frm, String[] requested, Object toSelect)
    {
        showOptionDialogTitle(dialogType, null, frm, requested, toSelect);
    }// end of showOptionDialog

    public void openOptionsDialog(String dialogType, Window parentWindow)
    {
        detectAndOpenOptionsDialog(dialogType, parentWindow);
    }

    public void detectAndOpenOptionsDialog(String actionCommand, Window frm)
    {
        actionCommand = mapDialogTypeToKey(actionCommand);

        if (HelpDeskClient.OPTIONEN_DLG_COMMAND.equals(actionCommand))
        {
            showOptionDialog("OPTIONS_GENERAL", frm, null, null);
        }
        else if (HelpDeskClient.ITIL_DLG_COMMAND_M.equals(actionCommand))
        {
            showOptionDialog("OPTIONS_ITIL_MASTER", frm, new String[] {"262"}, null);
        }
        else if (HelpDeskClient.ITIL_DLG_COMMAND_S.equals(actionCommand))
        {
            showOptionDialog("OPTIONS_ITIL_SLAVE", frm, new String[] {"263"}, null);
        }
        else if (HelpDeskClient.PROTOKOL_CLIENT_COMMAND.equals(actionCommand))
        {
            DialogImpl.initDialog(new Protokoll(this, frm));
        }
        else if ("150".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_TEMPLATES", frm, new String[] {"150"}, null);
        }
        else if ("207".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_RESOURCES", frm, new String[] {"207"}, null);
        }
        else if ("201.5".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_USERMANAGER_LITE", frm, new String[] {"201.5"}, null);
        }
        else if ("151".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_USERGROUPS", frm, new String[] {"151"}, null);
        }
        else if ("152".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_USERCONFIGURATION", frm, new String[] {"152"}, null);
        }
        else if ("155".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_QUICKTICKET", frm, new String[] {"155"}, null);
        }
        else if ("153".equals(actionCommand))
        {
            new Definition(this, frm);
        }
        else if ("157".equals(actionCommand))
        {// Cyclic Tasks are replaced by Quick-Tickets in the Task Planner: the message offers both
            String[] options = { getTranslation("goToQuickTickets"), getTranslation("goToTaskPlanner"), getTranslation("Abbrechen") };
            int choice = JOptionPane.showOptionDialog(frm, getTranslation("msgScheduledTasksNoLongerAvailable"), getTranslation("157"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            if (choice == 0)
                detectAndOpenOptionsDialog("155", frm);
            else if (choice == 1)
            {
                try
                {
                    getAppletContext().showDocument(new URL(getBaseUrl(), "taskplanner/"), "_blank");
                }
                catch (MalformedURLException e)
                {
                    stacktraceOut(e, "157", this);
                }
            }
        }
        else if ("253".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_CATEGORY", frm, new String[] {"253"}, null);
        }
        else if ("1".equals(actionCommand))
        {
            if (frm instanceof Frame)
                new DialogImpl((Frame)frm, getCombinedTranslation("UserRequestTit", getUserDisplayName()), new Anfrage(this, "1"));
            else if (frm instanceof Dialog)
                new DialogImpl((Dialog)frm, getCombinedTranslation("UserRequestTit", getUserDisplayName()), new Anfrage(this, "1"));
            else
                new DialogImpl((Frame)null, getCombinedTranslation("UserRequestTit", getUserDisplayName()), new Anfrage(this, "1"));
        }
        else if ("2".equals(actionCommand))
        {
            if (frm instanceof Frame)
                new DialogImpl((Frame)frm, getCombinedTranslation("AnfragenDesB", getUserDisplayName()), new AnfragenListe(this, "2", true));
            else if (frm instanceof Dialog)
                new DialogImpl((Dialog)frm, getCombinedTranslation("AnfragenDesB", getUserDisplayName()), new AnfragenListe(this, "2", true));
            else
                new DialogImpl((Frame)null, getCombinedTranslation("AnfragenDesB", getUserDisplayName()), new AnfragenListe(this, "2", true));
        }
        else if ("10".equals(actionCommand))
        {
            if (frm instanceof Frame)
                new DialogImpl((Frame)frm, getInstanceProperty("xSetx102"), new AnfragenListeBenutzergruppe(this, "10"));
            else if (frm instanceof Dialog)
                new DialogImpl((Dialog)frm, getInstanceProperty("xSetx102"), new AnfragenListeBenutzergruppe(this, "10"));
            else
                new DialogImpl((Frame)null, getInstanceProperty("xSetx102"), new AnfragenListeBenutzergruppe(this, "10"));
        }
        else if ("BestMan".equals(actionCommand))
        {
            showOptionDialog("OPTIONS_INVENTORY", frm, new String[] {"259", "261", "258", "260"}, null);
        }
        // Das "About" Dialogfenster wird dargestellt
        else if ("170".equals(actionCommand))
        {
            if (frm instanceof Frame)
                    new HelpDeskAboutBox(this, (Frame)frm);
            else if (frm instanceof Dialog)
                    new HelpDeskAboutBox(this, (Dialog)frm);
            else
                new HelpDeskAboutBox(this, (Frame)null);
        }

        else
        {
            PluginManager pluginManager = getPluginManager();
            List<OptionsDialogTabExtension> extensionsByPoint = pluginManager.getExtensionsByPoint(OptionsDialogTabExtension.class);
            if (extensionsByPoint != null)
            {
                for (OptionsDialogTabExtension tabExtension : extensionsByPoint)
                {
                    if (actionCommand.equals(tabExtension.getDialogType()))
                    {
                        showOptionDialog(actionCommand, frm, new String[0], null);
                        return;
                    }
                }
            }
            debugOut(this, "Command: " + actionCommand + " " + (EVENT_NEW == actionCommand) + " " + EVENT_NEW.equals(actionCommand), true);
        } // ende JMenuItem Typabfrage
    }

    private String mapDialogTypeToKey(String actionCommand)
    {
        if ("OPTIONS_GENERAL".equals(actionCommand))
            return HelpDeskClient.OPTIONEN_DLG_COMMAND;
        else if ("OPTIONS_ITIL_MASTER".equals(actionCommand))
            return HelpDeskClient.ITIL_DLG_COMMAND_M;
        else if ("OPTIONS_ITIL_SLAVE".equals(actionCommand))
            return HelpDeskClient.ITIL_DLG_COMMAND_S;
        else if ("OPTIONS_TEMPLATES".equals(actionCommand))
            return "150";
        else if ("OPTIONS_RESOURCES".equals(actionCommand))
            return "207";
        else if ("OPTIONS_USERMANAGER_LITE".equals(actionCommand))
            return "201.5";
        else if ("OPTIONS_USERGROUPS".equals(actionCommand))
            return "151";
        else if ("OPTIONS_USERCONFIGURATION".equals(actionCommand))
            return "152";
        else if ("OPTIONS_CATEGORY".equals(actionCommand))
            return "253";
        else if ("OPTIONS_QUICKTICKET".equals(actionCommand))
            return "155";
        else if ("OPTIONS_CYCLICTASKS".equals(actionCommand))
            return "157";
        else if ("OPTIONS_INVENTORY".equals(actionCommand))
            return "BestMan";

        return actionCommand;
    }

    /**
     * wichtige Werte sollten jetzt erneuert werden
     * 
     */
    public void optionDialogClose()
    {
        currentOptionDlg = null;

        if (timer == null)
            return;

        if (timer.getQuestions().containsKey("ALG_EINSTELLUNGEN"))
            forceRefreshCycle();
    }

    /**
     * gibt eine Debugmeldung mit dem Klassennamen der Quelle aus
     * 
     * @param source
     *            das Objekt von dem die Meldung stammt
     * @param str
     *            die Meldung
     * @param wichtig
     *            ist die Meldung wirklich wichtig?
     */
    public static void debugOut(Object source, String str, boolean wichtig)
    { // Debugging eingeschaltet
        if (debug || wichtig)
            System.out.println(new java.sql.Timestamp(System.currentTimeMillis()) + " " + (source == null ? "null" : source.getClass().getName()) + ": " + str);
    }// end of debugOut

    /**
     * gibt die Fehler aus (inkl. Stacktrace)
     * 
     * @param e
     *            die Exception oder Fehler der Fehler
     * @param kategorie
     *            welche Art des Fehlers
     * @param instanceVar
     *            die Instanz, bei <code>null</code> auf die Konsole
     */
    public static void stacktraceOut(Throwable e, String kategorie, HelpDeskClient instanceVar)
    {
        if (instanceVar == null)
        {
            String message = ErrorHandling.getMessageFromError(e);
            if (!message.equals(lastError))
            { // erste Meldung bei der Sache
                e.printStackTrace();
                lastOccurence = System.currentTimeMillis();
                lastError = message;
            }
            else if (lastOccurence < System.currentTimeMillis() - 30000)
            {
                System.out.println("Error: " + kategorie + " " + e.getMessage());
                lastOccurence = System.currentTimeMillis();
            }
        }
        else
            Logging.getStatic().error(e, kategorie);
    }// end of stacktraceOut

    /**
     * liefert die Hilfsinstanz
     * 
     * @return
     */
    public UtilFunctions getUtilInstance()
    {
        return utilInstance;
    }// end of getUtilInstance

    /**
     * Gibt einem internen Threadpool die angeforderte Aufgabe auf
     * 
     * @param run
     *            der auzuführende Task
     */
    public void startThread(Runnable run)
    {
        if (utilInstance != null)
            utilInstance.executeRun(run);
        else
            debugOut(run, "Thread pool not available!", true);
    }// end of startThread

    /**
     * liefert das Logo des Kunden
     * 
     * @return ein Logo für den Helpdesk
     */
    public Image getLogo()
    {
        if (initLogo)
        {
            return logo;
        }

        initLogo = true;
        try
        {
            BufferedImage logoImage = getImageFromURL(new URL(getBaseUrl(), "images/design/customerlogo?height=48&inverse=true"));
            int w = logoImage.getWidth(), h = logoImage.getHeight();
            if (w > 0 && h > 0)
            { // Image ist okay
                logo = logoImage;
            }
            else
            {
                debugOut(this, "No custom logo found ", false);
                logo = null;
                initLogo = false;
            }
        }
        catch (Exception ex)
        {
            debugOut(this, "No custom logo found ( " + ex.getMessage() + " )", false);
            logo = null;
            initLogo = false;
        }

        return logo;
    }// end of getLogo

    /**
     * 
     * @param imageURL
     *            the image as an url
     * @return the image instance
     * @throws IOException
     */
    protected BufferedImage getImageFromURL(URL imageURL) throws IOException
    {
        return ImageIO.read(imageURL);
    }// end of getImageFromURL

    /** Given a url, return the image it specifies. */
    protected ImageIcon createImageIcon(URL url)
    {
        return new ImageIcon(url);
    }

    /**
     * prüft ob das Betriebssystem dem angegebenen entspricht
     * 
     * @param os
     *            OS_MAC, OS_LINUX oder OS_WINDOWS
     * @return ob das System zur Spezifikation passt oder nicht
     */
    public static boolean isOperatingSystem(int os)
    {
        return os == operatingSystem;
    }

    /**
     * Liefer das CommandHandler Objekt zurück
     * 
     * @return Ein Commandhandler
     */
    public CommandHandler getCommandHandler()
    {
        return dbConnects;
    }

    public void setFrame(JFrame frame)
    {
        this.frame = frame;

        PopupFocusBehaviourFix.setFocusBehaviour(frame);
    }// end of setFrame

    public void setCodebase(URL codebase)
    {
        this.codebase = codebase;
    }

    @Override
    public URL getCodebase()
    {
        return codebase;
    }

    /**
     * another method to get the codebase
     * 
     * @return the base url of the client applet
     */
    public URL getBaseUrl()
    {
        URL base = getCodebase();
        try
        {
            base = new URL(base, "../");
        }
        catch (MalformedURLException muex)
        {
            muex.printStackTrace();
        }
        return base;
    }

    public String getCurrentUserName()
    {
        loadStartInfo();
        return currentUserName;
    }

    public PluginManager getPluginManager()
    {
        loadStartInfo();
        return pluginManager;
    }

    public JsonRpcClient getJsonRpcClient()
    {
        loadStartInfo();
        return jsonRpcClient;
    }

    /**
     * meldet sich am Server an und lädt die Startinformationen und Plugins
     */
    private void loadStartInfo()
    {
        
        if (pluginManager == null && !isClosed())
        {
            synchronized (pluginManagerMonitor)
            {
                if (pluginManager == null)
                {
                    try
                    {
                        boolean windowsLogin = "true".equals(getParameter(PARAM_WINDOWSLOGIN));
                        String loginParam = getParameter(PARAM_LOGIN);
                        if ("windows".equals(loginParam))
                            windowsLogin = true;
                        loginParam = loginParam == null || loginParam.length() == 0 ? "" : "?login=" + loginParam;
                        if (windowsLogin && loginParam.isEmpty())
                            loginParam = "?login=windows";
                        boolean newUser = "2".equals(getParameter(PARAM_DB_AUTH)) && !windowsLogin;
                        HdAuthenticator auth = new HdAuthenticator(this, newUser);
                        Authenticator.setDefault(auth);
                        try
                        {
                            AuthCacheValue.setAuthCache(new AuthCacheImpl());
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                        }
                        PluginManager pluginManager = new PluginManager();
                        URL url = getURLFactory().getJsonURL(loginParam);
                        try
                        {
                            CookieHandler handler = CookieHandler.getDefault();
                            if (handler instanceof InetCookieHandler)
                                ((InetCookieHandler)handler).clear();
                            else
                                CookieHandler.setDefault(new InetCookieHandler());
                        }
                        catch (Throwable th)
                        {
                            th.printStackTrace();
                        }
                        jsonRpcClient = new JsonRpcClient(url);

                        StartInfoResponse info = (StartInfoResponse)jsonRpcClient.invoke("StartInfo", null, StartInfoResponse.class);
                        currentUserName = info.getUserName();
                        setFrametitle(info.getFrameTitle());
                        pluginManager.load(info.getClientPlugins(), getURLFactory().getAttachmentURL(CLIENT_PLUGINS_INTERNAL));
                        this.pluginManager = pluginManager;
                        prepareGlobalSingleInjectingFactory();
                    }
                    catch (IOException ex)
                    {
                        if (closed)
                        {
                            throw new IllegalStateException( "login failed (closed application)");
                        }
                        else
                        {
                            stacktraceOut(ex, "Init", this);
                            String message = ex.getMessage();

                            int optionPaneType = JOptionPane.ERROR_MESSAGE;
                            String title = getTranslation("Fehler");
                            
                            if ((Object)ex instanceof ServerMessageException && ((ServerMessageException)(Object)ex).getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE)
                            {
                                optionPaneType = JOptionPane.INFORMATION_MESSAGE;
                                message += "\n" + getTranslation( "TryAgainLater");
                                title = getTranslation( "TryAgainLater");
                            }
                            Object msg = message.contains( "type=\"text/javascript\"></script>" ) && message.contains( "password" ) ? getTranslation( "msgAuthFehlerTyp") : UtilFunctions.convertHtml2OptionPaneText( message );
                            if (!message.equals( msg ))
                            {
                                Throwable cause = ex.getCause();
                                if (cause != null && cause.getMessage() != null)
                                    title = cause.getMessage();
                            }

                            JOptionPane.showMessageDialog(getFrame(), msg, title, optionPaneType);
                            applicationClose(false);
                            throw new IllegalStateException( "login failed (showed error)");
                        }

                    }
                }
            }
        }
    }

    private void prepareGlobalSingleInjectingFactory()
    {
        InjectingFactory factory = pluginManager.getSingletonInjectingFactory();
        factory.setupSingletonInstance(HelpDeskClient.class, this);
        factory.setupSingletonInstance(HelpdeskDataProvider.class, mp.getDataProvider());
        factory.setupSingletonInstance(HelpdeskComponentProvider.class, mp.getComponentProvider());
        factory.setupSingletonInstance(HelpdeskConfigurationProvider.class, mp.getConfigurationProvider());
        factory.setupSingletonInstance(HelpdeskProvider.class, mp);
        factory.setupSingletonInstance(HelpDeskKonnekterProvider.class, new HelpDeskKonnekterProviderImpl(this));
        factory.setupSingletonInstance(SessionDataProvider.class, this);
        factory.setupSingletonInstance(ContextBinding.class, getURLFactory());
        factory.setupSingletonInstance(Locale.class, hdInstanceLocale);
        factory.setupSingletonInstance(ClientLogger.class, Logging.getStatic());
        factory.setupSingletonInstance(DirectoryDataProvider.class, new DirectoryDataProviderImpl(this));
        factory.setupSingletonInstance(DialogOpener.class, new DialogOpenerImpl(this));
        HelpdeskProvider.setInstance(mp);
        factory.setupSingletonInstance(jsonRpcClient);
    }

    public ClientComponentFactory createLazyComponentFactory(InjectableInstance... dependencies)
    {
        return new ClientComponentFactory(this.getPluginManager(), createInjectingFactory(dependencies));
    }

    public InjectingFactory createInjectingFactory(InjectableInstance... dependencies)
    {
        InjectingFactory factory = this.getPluginManager().createInjectingFactory();
        factory.setParent(null);
        if (dependencies != null && dependencies.length > 0)
        {
            for (InjectableInstance dependency : dependencies)
            {
                factory.setupSingletonInstance(dependency.getRefName(), dependency.getInstance());
                if (dependency.isIncludeInterfaces())
                {
                    Class<?>[] interfaces = dependency.getInstance().getClass().getInterfaces();
                    if (interfaces != null)
                    {
                        for (Class<?> intf : interfaces)
                        {
                            factory.setupSingletonInstance(intf.getName(), dependency.getInstance());
                        }
                    }
                }
            }
        }
        factory.setParent(this.getPluginManager().getSingletonInjectingFactory());
        return factory;
    }
    
    void setCommandHandler(CommandHandler handler)
    {
        this.dbConnects = handler;
        // set the dbAccess for logging (needed for Debugging)
        Logging.getStatic().setDbAccess(dbConnects);
    }
    
    void setSessionOwner(UserModelWithPermission owner)
    {
        this.sessionOwner = owner;
    }
    
}// end of HelpDeskClient

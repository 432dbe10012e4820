package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.helpdesk.config.stopwatch.StopWatchList;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSettingList;
import com.inet.helpdesk.config.stopwatch.StopWatchSetting;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import com.inet.shared.utils.Version;
import java.util.HashMap;

/**
 * Central list of configuration keys. Each key pairs a stored name with a default written as a
 * string and the type that string is read as. For list and map types, the defaults are JSON text.
 */
public class HDConfigKeys {

    @Nonnull
    public static final ConfigKey MAIL_ACCOUNTS_DISABLED = new ConfigKey("mail.accounts.disabled", "false", Boolean.class);

    @Nonnull
    public static final ConfigKey MAIL_ACCOUNTS_SYNC = new ConfigKey("mail.accounts.sync", "push", String.class);

    /**
     * The default "[]" is an empty JSON array, so no mail account is present by default.
     * DB_CONFIGS below uses the same empty default.
     */
    @Nonnull
    public static final ConfigKey MAIL_ACCOUNTS = new ConfigKey("mail.accounts", "[]", EmailAccountList.class);

    @Nonnull
    public static final ConfigKey DB_CONFIGS = new ConfigKey("dbsConfigs", "[]", DatabaseConfigInfoList.class);

    public static final ConfigKey DATABASESTRUCTURE = new ConfigKey("database.structure.versions", "", DatabaseVersionChecker.DatabaseStructureValue.class);

    /**
     * These codes are the digits of MAIL_SENDER_ORDER, in the order they are tried. Its default
     * "13024" tries the mailbox (1), the resource (3), the supporter (0) and the category (2), and
     * finally the fallback address (4). Each code stays a single character so that one digit names
     * one source.
     */
    public static final String MAIL_SENDER_SOURCE_SUPPORTER_ADDRESS = "0";
    public static final String MAIL_SENDER_SOURCE_MAILBOX = "1";
    public static final String MAIL_SENDER_SOURCE_CATEGORY = "2";
    public static final String MAIL_SENDER_SOURCE_RESOURCE = "3";
    public static final String MAIL_SENDER_SOURCE_FALLBACK_ADDRESS = "4";

    /**
     * A string of numeric values specifying the order in which to use the mail absender source. Supported values:
     * <ul>
     * <li>0 = Supporter address
     * <li>1 = Mailbox address
     * <li>2 = Category address
     * <li>3 = Resource address
     * <li>4 = Default/fallback address
     * </ul>
     */
    public static final ConfigKey MAIL_SENDER_ORDER = new ConfigKey("mail.sender.order", "13024", String.class);
    public static final ConfigKey MAIL_USERS_DEF_ABSENDER = new ConfigKey("mail.users.DefAbs", "", String.class);
    public static final ConfigKey MAIL_USERS_DEF_ABSENDER_NAME = new ConfigKey("mail.users.DefAbsAlias", "", String.class);
    public static final ConfigKey MAIL_RESOURCES_DEF_ABSENDER = new ConfigKey("mail.resources.DefAbs", "", String.class);
    public static final ConfigKey MAIL_RESOURCES_DEF_ABSENDER_NAME = new ConfigKey("mail.resources.DefAbsAlias", "", String.class);

    /**
     * Object that contains the information to which absender mail and which alias mail to take if the absender/receiver is a resource.
     */
    public static final ConfigKey MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP = new ConfigKey("mail.resourceToAbsenderAndAliasMap", "{}", MailResourceToAbsenderAndAliasMap.class);

    @Nonnull
    public static final ConfigKey MAIL_TIMER = new ConfigKey("mail.timer", "2", Integer.class);

    @Nonnull
    public static final ConfigKey MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION = new ConfigKey("mail.failure.count.before.notification", "1", Integer.class);

    @Nonnull
    public static final ConfigKey MAIL_FAILURE_BANNER_FOR_ADMIN_ONLY = new ConfigKey("mail.failure.banner.for.admin.only", "false", Boolean.class);

    /**
     * The default is null rather than "", so this key has no fallback value. CLIENT_HOSTNAME,
     * CLIENT_CONFIG_FILE and CLIENT_EFFORTTIME_CONFIG are the same.
     */
    public static final ConfigKey MAILTO_DISPATCHER = new ConfigKey("mailtoDispatcher", null, String.class);
    public static final ConfigKey TICKET_ID_PREFIX = new ConfigKey("TicketIDprefix", "", String.class);
    public static final ConfigKey TICKET_ID_SUFFIX = new ConfigKey("TicketIDsuffix", "", String.class);
    /**
     * The default is a JSON array with the single entry "TicketID".
     */
    public static final ConfigKey TICKET_ID_DEF_LIST = new ConfigKey("TicketIDdefList", "[\"TicketID\"]", TicketIdDefList.class);

    public static final ConfigKey MAIL_WIEDERVORLAGE_RES = new ConfigKey("mail.wiedervor.res", "false", Boolean.class);
    public static final ConfigKey MAIL_AUTO_ESCA_DISP = new ConfigKey("mail.auto_esca.disp", "false", Boolean.class);
    public static final ConfigKey MAIL_AUTO_ESCA_NEWRES = new ConfigKey("mail.auto_esca.newres", "false", Boolean.class);
    public static final ConfigKey MAIL_MAILEINGANG_RES = new ConfigKey("mail.maileingang.res", "false", Boolean.class);
    public static final ConfigKey MAIL_MAILEINGANG_DISP = new ConfigKey("mail.maileingang.disp", "false", Boolean.class);
    public static final ConfigKey MAIL_MANU_ESCA_DISP = new ConfigKey("mail.manu_esca.disp", "false", Boolean.class);
    public static final ConfigKey MAIL_MANU_ESCA_NEWRES = new ConfigKey("mail.manu_esca.newres", "false", Boolean.class);
    public static final ConfigKey MAIL_ANFRAGE_DISP = new ConfigKey("mail.anfrage.disp", "false", Boolean.class);
    public static final ConfigKey MAIL_DEADLINE_DISP = new ConfigKey("mail.deadline.disp", "false", Boolean.class);
    public static final ConfigKey MAIL_DEADLINE_RES = new ConfigKey("mail.deadline.res", "false", Boolean.class);
    public static final ConfigKey MAIL_AUTORISIERUNG_RES = new ConfigKey("mail.autorisierung.res", "false", Boolean.class);
    public static final ConfigKey MAIL_COMBINE_MAILS_TO_MULTIPLE_ACCOUNTS = new ConfigKey("mail.combinemultiple", "false", Boolean.class);
    /**
     * Defaults to true, unlike the surrounding mail flags, which all default to false.
     */
    public static final ConfigKey MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES = new ConfigKey("mail.suppressActionsOfAutoResponses", "true", Boolean.class);

    /**
     * An array of mail header rules to reject incoming mails.
     */
    public static final ConfigKey MAIL_SUPPRESS_AUTO_MAIL_HEADERS = new ConfigKey("mail.suppress.auto.headers", AutoMailHeaderRules.defaultValue().toString(),
            AutoMailHeaderRules.class);
    public static final ConfigKey FOREIGN_KEY_COLUMN = new ConfigKey("foreignKeyColumn", "", String.class);
    public static final ConfigKey MAIL_FORMAT = new ConfigKey("mail.format", "html", String.class);

    public static final ConfigKey SUBTEMPLATE_ORDER = new ConfigKey("subtemplate.order", "", String.class);
    /**
     * The default comes from the enum constant's name(), so renaming sameLocationOnly changes both
     * the default and the text in which this setting is written.
     */
    public static final ConfigKey BUNDLE_BEHAVIOR = new ConfigKey("bundleBehavior", BundleBehavior.sameLocationOnly.name(), BundleBehavior.class);
    public static final ConfigKey TICKET_ID_SERVER_UID = new ConfigKey("ticketIdUid", "", String.class);

    /**
     * The key string is what gets stored, including the spelling "tickedIdFirst". Changing any key
     * string in this class separates it from values already saved under the old name.
     */
    public static final ConfigKey TICKET_ID_FIRST = new ConfigKey("tickedIdFirst", "false", Boolean.class);
    /**
     * Thresholds are Doubles, so fractional values are allowed. The escalation defaults put yellow
     * (27) above red (18), while both deadline thresholds default to 0.
     */
    public static final ConfigKey TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD = new ConfigKey("warningthreshold.yellow.escalation", "27", Double.class);
    public static final ConfigKey TICKET_WARNING_RED_ESCALATION_THRESHOLD = new ConfigKey("warningthreshold.red.escalation", "18", Double.class);
    public static final ConfigKey TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD = new ConfigKey("warningthreshold.yellow.deadline", "0", Double.class);
    public static final ConfigKey TICKET_WARNING_RED_DEADLINE_THRESHOLD = new ConfigKey("warningthreshold.red.deadline", "0", Double.class);
    public static final ConfigKey TICKET_START_TICKET_ID = new ConfigKey("ticket.start.id", "0", Integer.class);

    /**
     * Each flag's key is the matching threshold key with a "mail." prefix. For example,
     * "mail.warningthreshold.red.escalation" belongs to TICKET_WARNING_RED_ESCALATION_THRESHOLD.
     */
    public static final ConfigKey AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.yellow.escalation", "false", Boolean.class);
    public static final ConfigKey AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.red.escalation", "false", Boolean.class);
    public static final ConfigKey AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.yellow.deadline", "false", Boolean.class);
    public static final ConfigKey AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.red.deadline", "false", Boolean.class);
    public static final ConfigKey AUTOMAIL_SEND_TO_ORIGINATOR = new ConfigKey("automail.send.to.originator", "true", Boolean.class);

    /**
     * An Array List of every supporter internal mail address. Every mail the address sends is an automail.
     */
    public static final ConfigKey EMAIL_INTERNAL_ADDRESSES_LIST = new ConfigKey("email.internaladdresseslist", "[]", ArrayList.class);

    /**
     * Defines a default action for which email addresses are shown within the client. The management of the special address lists
     * can be controlled directly per user.
     */
    public static final ConfigKey EMAIL_INTERNAL_ADDRESSES_MODE = new ConfigKey("email.internaladdresses.mode", ENDUSER_EMAIL_FILTER_MODE.ShowAll.name(),
            ENDUSER_EMAIL_FILTER_MODE.class);

    /**
     * trigger and content is in field value; triggers are MAIL_NEW_IN, MAIL_IN, MAIL_OUT, STATUS_CHANGE, ITIL_CHANGE, NEW_USER_TICKET
     */
    public static final ConfigKey JAVASCRIPT_TRIGGERS = new ConfigKey("javascript.triggers",
            "["
                    + "{\"name\":\"MAIL_NEW_IN\",\"content\":\"\"}, "
                    + "{\"name\":\"MAIL_IN\",\"content\":\"\"}, "
                    + "{\"name\":\"MAIL_OUT\",\"content\":\"\"}, "
                    + "{\"name\":\"STATUS_CHANGE\",\"content\":\"\"}, "
                    + "{\"name\":\"ITIL_CHANGE\",\"content\":\"\"}, "
                    + "{\"name\":\"NEW_USER_TICKET\",\"content\":\"\"}"
                    + "]", ArrayList.class);
    public static final ConfigKey CLIENT_HOSTNAME = new ConfigKey("Client_Hostname", null, String.class);
    public static final ConfigKey CLIENT_CONFIG_FILE = new ConfigKey("clientConfigFile", null, String.class);
    public static final ConfigKey ESCALATION_WARNING_ACTION = new ConfigKey("escalationWarningAction", "-1", Integer.class);
    public static final ConfigKey CLIENT_START_OPTION = new ConfigKey("clientstartoption", "536875008", Integer.class);

    /**
     * unused, only for backups or old documentations is still existing -> use DBSource instead
     */
    @Deprecated
    public static final ConfigKey DB_AUTH = new ConfigKey("DB_Auth", "0", Integer.class);

    public static final ConfigKey MAIL_BEENDEN_USER = new ConfigKey("mail.beenden.user", "false", Boolean.class);
    public static final ConfigKey EXTENDED_STATE_EVENTS = new ConfigKey("extendedStateEvents", "false", Boolean.class);
    public static final ConfigKey MAIL_AUTORISIERUNG_USER = new ConfigKey("mail.autorisierung.user", "false", Boolean.class);
    public static final ConfigKey MAIL_ANFRAGEN_USER = new ConfigKey("mail.anfragen.user", "false", Boolean.class);
    public static final ConfigKey MAIL_SENDER_ADD_ALIAS = new ConfigKey("mail.sender.addalias", "false", Boolean.class);
    public static final ConfigKey MAIL_SENDER_ALLOW_CUSTOM = new ConfigKey("mail.sender.allowcustom", "false", Boolean.class);
    public static final ConfigKey SPERRLIST = new ConfigKey("sperrlist", "", String.class);

    /**
     * this email address will used in about dialog -> readonly value
     */
    public static final ConfigKey CLIENT_MAIL = new ConfigKey("ClientMail", "", String.class);

    /**
     * 0: alle, 1: nur alle Benutzer des eigenen Kunden, 2: nur die Kunden mit denen der eigene Kunde einen Bundle hat
     */
    public static final ConfigKey USER_ACCESS_FILTER = new ConfigKey("UserAccessFilter", "0", Integer.class);

    /**
     * The key to store the outgoing mail headers.
     */
    public static final ConfigKey OUTGOING_MAIL_HEADERS = new ConfigKey("mailheaders", "{}", OutgoingMailHeaderMap.class);

    /**
     * The key to store the ldap connection info's.
     */
    public static final ConfigKey LDAP_CONNECTION_INFOS = new ConfigKey("ldapConnectionInfos", "{}", LdapConnectionInfoMap.class);

    /**
     * The key to store the configs for the user inport.
     */
    public static final ConfigKey USER_IMPORT_CONFIGS = new ConfigKey("userImportConfigs", "{}", UserImportConfigInfoMap.class);

    /**
     * The key to store the configs for the device inport.
     */
    public static final ConfigKey DEVICE_IMPORT_CONFIGS = new ConfigKey("deviceImportConfigs", "{}", DeviceImportConfigInfoMap.class);

    /**
     * Start Tag for parameters in template
     */
    public static final ConfigKey PARAM_START_TAG = new ConfigKey("paramStartTag", "", String.class);

    /**
     * End Tag for parameters in template
     */
    public static final ConfigKey PARAM_END_TAG = new ConfigKey("paramEndTag", "", String.class);

    public static final ConfigKey MAIL_USE_RECEIVED_DATE = new ConfigKey("mail.useReceivedDate", "true", Boolean.class);

    /**
     * Don't offer a status change in dialogs of responses.
     */
    @Nonnull
    public static final ConfigKey RES_MAIL_NO_STATUS_CHANGED = new ConfigKey("resMailNoStatusChange", "false", Boolean.class);

    public static final ConfigKey DEFAULT_PRIO_SELECTION = new ConfigKey("default.ticket.prio", "0", Integer.class);
    public static final ConfigKey DEFAULT_IDENTIFIER_SELECTION = new ConfigKey("default.ticket.identifier", "", String.class);

    /**
     * The raw key is kept as its own constant, so code that needs the name string uses the same
     * text as DEFAULT_TICKET_FONT_NAME.
     */
    public static final String DEFAULT_TICKET_FONT_NAME_KEY = "default.ticket.font.name";
    @Nonnull
    public static final ConfigKey DEFAULT_TICKET_FONT_NAME = new ConfigKey(DEFAULT_TICKET_FONT_NAME_KEY, "Arial", String.class);
    @Nonnull
    public static final ConfigKey DEFAULT_TICKET_FONT_SIZE = new ConfigKey("default.ticket.font.size", "10", Integer.class);

    /**
     * Die Anzahl der Tage, für wie lange ein Ticket im Client nach dem Schließen wieder reaktivierbar ist
     */
    public static final ConfigKey DEFAULT_TICKET_REACTIVATION_TIME = new ConfigKey("default.ticket.reactivation", "14", Integer.class);

    public static final ConfigKey MAIL_CREATE_NEW_TICKET_WHEN_REACTIVATION_TIME_EXPIRED = new ConfigKey("mail.createnewticket.reactivationtimeexpired", "false", Boolean.class);

    public static final ConfigKey DEFAULT_EMAIL_SEND_CLOSE_TIME = new ConfigKey("default.email.closeafter", "14", Integer.class);
    public static final ConfigKey DEFAULT_RESUBMISSION_TIME = new ConfigKey("default.resubmission.days", "7", Integer.class);
    public static final ConfigKey DEFAULT_TICKET_PLAINTEXT_REASTEP = new ConfigKey("default.ticket.plaintext", "false", Boolean.class);
    public static final ConfigKey DEFAULT_COMPANY_ADDRESS = new ConfigKey("default.company.description", "Meine Firma", String.class);
    public static final ConfigKey AUTOMAIL_TEMPLATE_SET = new ConfigKey("mail.automailtemplate.set", "default", String.class);

    @Nonnull
    public static final ConfigKey CLIENT_ENDUSER_SHOWBEARBEITER = new ConfigKey("client.enduser.showbearbeiter", "false", Boolean.class);
    /** The ticket fields that end users see, a JSON list of field keys. */
    public static final ConfigKey CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS = new ConfigKey("client.enduser.visibleticketfields", "[]", ArrayList.class);
    /** Whether supporters may create new users from the ticket list. */
    public static final ConfigKey CLIENT_CAN_CREATE_NEW_USER = new ConfigKey("client.cancreatenewuser", "true", Boolean.class);
    public static final ConfigKey ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER = new ConfigKey("enduser.onlyshowfromticketnumber", "1", Integer.class);
    public static final ConfigKey CLIENT_EFFORTTIME_CONFIG = new ConfigKey("clientefforttimeconfig", null, Integer.class);
    /**
     * Boolean.FALSE.toString() gives "false", the same default text as the literal used by the
     * other Boolean keys.
     */
    public static final ConfigKey CLIENT_EFFORTTIME_CHANGE = new ConfigKey("clientefforttimechange", Boolean.FALSE.toString(), Boolean.class);

    public static final ConfigKey ASK_NEW_TICKET_DESTINATION = new ConfigKey("newticket.destination", "1", Integer.class);

    public static final ConfigKey SET_READ_DELAY_SECONDS = new ConfigKey("ticket.setread.delay", "5", Integer.class);

    public static final ConfigKey SET_READ_FOLLOW_UP_STATUS = new ConfigKey("ticket.setread.followupstatus", "-1", Integer.class);

    public static final ConfigKey PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED = new ConfigKey("contentchangeablewhenclosed", "0", Integer.class);

    public static final ConfigKey STOP_WATCH_RULES = new ConfigKey("stopwatch_rules", "[]", StopWatchList.class);

    /**
     * The default is StopWatchSetting.OFF.name(), so the stopwatch starts off, and the constant's
     * name is the stored form.
     */
    public static final ConfigKey STOP_WATCH_STANDARD = new ConfigKey("stopwatch_standard", StopWatchSetting.OFF.name(), StopWatchSetting.class);

    public static final ConfigKey STOP_WATCH_START_THRESHOLD = new ConfigKey("stopwatch_startThreshold", "60", Integer.class);

    /**
     * The value type is String, not the enum, even though the default is built from
     * RESOURCE_TAKEOVER.askifnotempty.name().
     */
    public static final ConfigKey CATEGORY_RESOURCE_TAKEOVER = new ConfigKey("category.resource.takeover", CategoryManager.RESOURCE_TAKEOVER.askifnotempty.name(), String.class);

    @Nonnull
    public static final ConfigKey AI_REWRITE_USEDEFAULTPROVIDER = new ConfigKey("ai.ticketlist.rewrite.usedefaultprovider", "true", Boolean.class);
    @Nonnull
    public static final ConfigKey AI_REWRITE_MANUALPROVIDER = new ConfigKey("ai.ticketlist.rewrite.manualprovider", "", String.class);

    @Nonnull
    public static final ConfigKey AI_REWRITE_EXTRA_INSTRUCTIONS = new ConfigKey("ai.rewrite.extra.instructions", "", String.class);

    /**
     * Constant names are the stored form of EMAIL_INTERNAL_ADDRESSES_MODE, whose default is
     * ShowAll.name(). Renaming or removing a constant affects settings already saved under that
     * name.
     */
    public static enum ENDUSER_EMAIL_FILTER_MODE {
        ShowAll, //all addresses are shown, no filter, this value will set as default
        Whitelist, //only user address and allowed addresses are shown, the user can only edit the allow list, not the observed addresses
        Blacklist, //all user addresses are shown except the user can remove and add some addresses, not allowed
        OnlyOwn, //only user address are shown
        OnlyOwnAndWhitelist //only user address and allowed addresses are shown, the user can modify both lists
    }

    /**
     * additional device column
     */
    public static final ConfigKey ADDITIONAL_DEVICE_COLUMN = new ConfigKey( "AdditionalDeviceColumn", null, String.class );

    /**
     * Settings for all or only for this addon
     */
    public static final ConfigKey ADDON_CONFIGS              = new ConfigKey( "addonCfgs", "[]", AddonConfigList.class );

    /**
     * Maximum size of heap to start client with
     */
    public static final ConfigKey CLIENT_MAX_HEAP_SIZE = new ConfigKey( "clientMaxHeapSize", null, Integer.class );

    /**
     * Ticket tree columns
     */
    public static final ConfigKey CLIENT_TREE_CONFIG= new ConfigKey( "clienttreeconfig", "tblBuendel.BunFeld1", String.class );

    /**
     * Name of the custom dictionary location
     */
    public static final ConfigKey CUSTOM_DICTIONARY_LOCATION = new ConfigKey( "customDictionaryLocation", "Client/dictionaries", String.class );

    /**
     * To select the designated import folder for every type of file
     */
    public static final ConfigKey EMAIL_FILE_FILTER = new ConfigKey( "email.filefilter", "{\"xlsm\":\"full\"}", HashMap.class );

    /**
     * Title of the webclient frame
     */
    public static final ConfigKey FRAME_TITLE = new ConfigKey( "frameTitle", "i-net HelpDesk", String.class );

    /**
     * Optional Freifelder which are set from a tickets resource
     */
    public static final ConfigKey FREIFELDER = new ConfigKey( "freifelder", "[]", FreifeldSettingList.class );

    /**
     * If the Geräte shall inherit the properties of its ressource
     */
    public static final ConfigKey GERAETE_VERERBUNG = new ConfigKey( "geraete.vererbung", "false", Boolean.class );

    /**
     * Special number that will be cut from the dialed numbers also
     */
    public static final ConfigKey JTAPI_BASIS_RUF_NR        = new ConfigKey( "jtapi.basisRufnr", "", String.class );

    /**
     * Only make the functions available for Dispatchers
     */
    public static final ConfigKey JTAPI_DISPATCHERS_ONLY    = new ConfigKey( "jtapi.dispatchersOnly", "false", Boolean.class );

    /**
     * Special number that will be cut from the dialed numbers also
     */
    public static final ConfigKey JTAPI_LOCALVW             = new ConfigKey( "jtapi.localVW", "", String.class );

    /**
     * Special number that will be cut from the dialed numbers also
     */
    public static final ConfigKey JTAPI_NATIONALVW          = new ConfigKey( "jtapi.nationlVW", "", String.class );

    /**
     * to switch the returned link
     */
    public static final ConfigKey JTAPI_PEER                = new ConfigKey( "jtapi.peer", "", String.class );

    /**
     * Internal Telephony
     */
    public static final ConfigKey JTAPI_PROVIDER            = new ConfigKey( "jtapi.provider", "", String.class );

    /**
     * The location of the logoFile in the webSpace
     */
    public static final ConfigKey LOGO_FILE                 = ConfigKey.IMPRINT_LOGO_URL;

    /**
     * Authentifizierung mit SMTP-Server
     */
    public static final ConfigKey MAIL_AUTHENTICATION = ConfigKey.MAIL_AUTHENTICATION;

    /**
     * Verschlüsselung der Mails
     */
    public static final ConfigKey MAIL_ENCRYPTION = ConfigKey.MAIL_ENCRYPTION;

    /**
     * SMTP-Server
     */
    public static final ConfigKey MAIL_HOST = ConfigKey.MAIL_SMTPHOST;

    /**
     * SMTP Kennwort
     */
    public static final ConfigKey MAIL_PASSWORD = ConfigKey.MAIL_PASSWORD;

    /**
     * Port to send mail to an SMTP-Server on
     */
    public static final ConfigKey MAIL_PORT = ConfigKey.MAIL_SMTPPORT;

    /**
     * SMTP Benutzername
     */
    public static final ConfigKey MAIL_USER = ConfigKey.MAIL_USER;

    /**
     * reminder status
     */
    public static final ConfigKey REMINDER_STATUS= new ConfigKey( "reminderStatus", "100", Integer.class );

    /**
     * request condition file
     */
    public static final ConfigKey REQUEST_CONDITION_FILE   = new ConfigKey( "requestConditionFile", null, String.class );

    /**
     * last version of HelpDesk that was migrated
     */
    public static final ConfigKey SETUP_LAST_MIGRATED_VERSION = new ConfigKey( "lastMigratedVersion", null, Version.class );

    /**
     * The location of the splashFile in the webSpace
     */
    public static final ConfigKey SPLASH_FILE               = new ConfigKey( "splashFile", "", String.class );

    /**
     * The theme of hd webclient
     */
    public static final ConfigKey THEME                     = new ConfigKey( "theme", "", String.class );

    /**
     * Map with file - phone_number
     */
    public static final ConfigKey TRIGGER_FILES             = new ConfigKey( "triggerFiles", "{}", HashMap.class );
}

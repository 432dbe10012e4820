package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.shared.utils.Version;

import java.util.HashMap;

/**
 * contains ConfigKeys that are relevant for HelpDesk
 *
 */
public class HDConfigKeys {

    /**
     * Settings for all or only for this addon
     */
    public static final ConfigKey ADDON_CONFIGS              = new ConfigKey( "addonCfgs", "[]", AddonConfigList.class );
    /**
     * Whether or not an automatization of the mails import is possible
     */
    public static final ConfigKey MAIL_ACCOUNTS_DISABLED     = new ConfigKey( "mail.accounts.disabled", "false", Boolean.class );
    /**
     * settings for the email accounts
     */
    public static final ConfigKey MAIL_ACCOUNTS              = new ConfigKey( "mail.accounts", "[]", EmailAccountList.class );
    /**
     * list of databases that shall be available for the client
     */
    public static final ConfigKey DB_CONFIGS                 = new ConfigKey( "dbsConfigs", "[]", DatabaseConfigInfoList.class );
    /**
     * The structure version of the server.
     */
    public static final ConfigKey DATABASESTRUCTURE          = new ConfigKey( "database.structure.versions", "", DatabaseVersionChecker.DatabaseStructureValue.class );

    /**
     * Name of the custom dictionary location
     */
    public static final ConfigKey CUSTOM_DICTIONARY_LOCATION = new ConfigKey( "customDictionaryLocation", "Client/dictionaries", String.class );

    /**
     * Absender for HelpDesk-Listener classes
     */
    public static final ConfigKey MAIL_USERS_DEF_ABSENDER            = new ConfigKey( "mail.users.DefAbs", "", String.class );
    /**
     * Absender alias for HelpDesk-Listener classes
     */
    public static final ConfigKey MAIL_USERS_DEF_ABSENDER_NAME       = new ConfigKey( "mail.users.DefAbsAlias", "", String.class );
    /**
     * Absender for Resource-Listener classes
     */
    public static final ConfigKey MAIL_RESOURCES_DEF_ABSENDER        = new ConfigKey( "mail.resources.DefAbs", "", String.class );
    /**
     * Absender alias for Resource-Listener classes
     */
    public static final ConfigKey MAIL_RESOURCES_DEF_ABSENDER_NAME   = new ConfigKey( "mail.resources.DefAbsAlias", "", String.class );

    /**
     * Map to store resource->absender and/or alias mapping
     */
    public static final ConfigKey MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP  = new ConfigKey( "mail.resourceToAbsenderAndAliasMap", "{}", MailResourceToAbsenderAndAliasMap.class );

    /**
     * Verschlüsselung der Mails
     */
    public static final ConfigKey MAIL_ENCRYPTION = ConfigKey.MAIL_ENCRYPTION;

    /**
     * Authentifizierung mit SMTP-Server
     */
    public static final ConfigKey MAIL_AUTHENTICATION = ConfigKey.MAIL_AUTHENTICATION;

    /**
     * SMTP Benutzername
     */
    public static final ConfigKey MAIL_USER = ConfigKey.MAIL_USER;

    /**
     * SMTP Kennwort
     */
    public static final ConfigKey MAIL_PASSWORD = ConfigKey.MAIL_PASSWORD;

    /**
     * Port to send mail to an SMTP-Server on
     */
    public static final ConfigKey MAIL_PORT = ConfigKey.MAIL_SMTPPORT;

    /**
     * Default value for application timer
     */
    public static final ConfigKey MAIL_TIMER = new ConfigKey( "mail.timer", "10", Integer.class );
    /**
     * Mailto Dispatcher
     */
    public static final ConfigKey MAILTO_DISPATCHER = new ConfigKey( "mailtoDispatcher", null, String.class );
    /**
     * Prefix before the ticketId used to identify new tickets
     */
    public static final ConfigKey TICKET_ID_PREFIX  = new ConfigKey( "TicketIDprefix", null, String.class );
    /**
     * Suffix after the ticketId used to identify new tickets
     */
    public static final ConfigKey TICKET_ID_SUFFIX  = new ConfigKey( "TicketIDsuffix", null, String.class );
    /**
     * List of definitions on how to find ticketIds
     */
    public static final ConfigKey TICKET_ID_DEF_LIST = new ConfigKey( "TicketIDdefList", "[\"TicketID\"]", TicketIdDefList.class );
    /**
     * Use Wiedervorlage function
     */
    public static final ConfigKey MAIL_WIEDERVORLAGE_RES = new ConfigKey( "mail.wiedervor.res", "false", Boolean.class );
    /**
     * Inform dispatcher on automatic escalation
     */
    public static final ConfigKey MAIL_AUTO_ESCA_DISP = new ConfigKey( "mail.auto_esca.disp", "false", Boolean.class );
    /**
     * Inform new responsible on automatic escalation
     */
    public static final ConfigKey MAIL_AUTO_ESCA_NEWRES = new ConfigKey( "mail.auto_esca.newres", "false", Boolean.class );
    /**
     * Inform responsible on incoming mail
     */
    public static final ConfigKey MAIL_MAILEINGANG_RES = new ConfigKey( "mail.maileingang.res", "false", Boolean.class );
    /**
     * Inform dispatcher on manual escalation
     */
    public static final ConfigKey MAIL_MANU_ESCA_DISP = new ConfigKey( "mail.manu_esca.disp", "false", Boolean.class );
    /**
     * Inform new responsible on manual escalation
     */
    public static final ConfigKey MAIL_MANU_ESCA_NEWRES = new ConfigKey( "mail.manu_esca.newres", "false", Boolean.class );
    /**
     * Inform dispatcher on requests
     */
    public static final ConfigKey MAIL_ANFRAGE_DISP = new ConfigKey( "mail.anfrage.disp", "false", Boolean.class );
    /**
     * Inform dispatcher on deadline of a ticket
     */
    public static final ConfigKey MAIL_DEADLINE_DISP = new ConfigKey( "mail.deadline.disp", "true", Boolean.class );
    /**
     * Inform responsible on deadline of a ticket
     */
    public static final ConfigKey MAIL_DEADLINE_RES = new ConfigKey( "mail.deadline.res", "false", Boolean.class );
    /**
     * Inform responsible on authorization of a ticket
     */
    public static final ConfigKey MAIL_AUTORISIERUNG_RES = new ConfigKey( "mail.autorisierung.res", "false", Boolean.class );
    /**
     * String containing the name of the foreign-key-column for the Incidents-table
     */
    public static final ConfigKey FOREIGN_KEY_COLUMN = new ConfigKey( "foreignKeyColumn", "", String.class );
    /**
     * mail format (html, text)
     */
    public static final ConfigKey MAIL_FORMAT = new ConfigKey( "mail.format", "html", String.class );

    /**
     * list to order the subtemplates that appear on the ticket creation window
     */
    public static final ConfigKey SUBTEMPLATE_ORDER = new ConfigKey( "subtemplate.order", "", String.class );

    /**
     * Search for the ticket id before all other keys
     */
    public static final ConfigKey TICKET_ID_FIRST = new ConfigKey( "tickedIdFirst", "false", Boolean.class );

    /**
     * Title of the webclient frame
     */
    public static final ConfigKey FRAME_TITLE = new ConfigKey( "frameTitle", "i-net HelpDesk", String.class );

    /**
     * threshold for yellow warning icon in the escalation column
     */
    public static final ConfigKey TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD = new ConfigKey( "warningthreshold.yellow.escalation", "27.0", Double.class );

    /**
     * threshold for red warning icon in the escalation column
     */
    public static final ConfigKey TICKET_WARNING_RED_ESCALATION_THRESHOLD = new ConfigKey( "warningthreshold.red.escalation", "18.0", Double.class );

    /**
     * threshold for yellow warning icon in the deadline column
     */
    public static final ConfigKey TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD = new ConfigKey( "warningthreshold.yellow.deadline", "0.0", Double.class );

    /**
     * threshold for red warning icon in the deadline column
     */
    public static final ConfigKey TICKET_WARNING_RED_DEADLINE_THRESHOLD = new ConfigKey( "warningthreshold.red.deadline", "0.0", Double.class );

    /**
     * send a mail when the yellow escalation threshold is passed
     */
    public static final ConfigKey AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED = new ConfigKey( "mail.warningthreshold.yellow.escalation", "false", Boolean.class );

    /**
     * send a mail when the red escalation threshold is passed
     */
    public static final ConfigKey AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED = new ConfigKey( "mail.warningthreshold.red.escalation", "false", Boolean.class );
    /**
     * send a mail when the yellow deadline threshold is passed
     */
    public static final ConfigKey AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED = new ConfigKey( "mail.warningthreshold.yellow.deadline", "false", Boolean.class );

    /**
     * send a mail when the red deadline threshold is passed
     */
    public static final ConfigKey AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED = new ConfigKey( "mail.warningthreshold.red.deadline", "false", Boolean.class );

    /**
     * To select the designated import folder for every type of file
     */
    public static final ConfigKey EMAIL_FILE_FILTER = new ConfigKey( "email.filefilter", "{\"xlsm\":\"full\"}", HashMap.class );

    /**
     * Internal Telephony
     */
    public static final ConfigKey JTAPI_PROVIDER            = new ConfigKey( "jtapi.provider", "", String.class );
    /**
     * to switch the returned link
     */
    public static final ConfigKey JTAPI_PEER                = new ConfigKey( "jtapi.peer", "", String.class );
    /**
     * Special number that will be cut from the dialed numbers also
     */
    public static final ConfigKey JTAPI_NATIONALVW          = new ConfigKey( "jtapi.nationlVW", "", String.class );
    /**
     * Special number that will be cut from the dialed numbers also
     */
    public static final ConfigKey JTAPI_LOCALVW             = new ConfigKey( "jtapi.localVW", "", String.class );
    /**
     * Special number that will be cut from the dialed numbers also
     */
    public static final ConfigKey JTAPI_BASIS_RUF_NR        = new ConfigKey( "jtapi.basisRufnr", "", String.class );
    /**
     * Only make the functions available for Dispatchers
     */
    public static final ConfigKey JTAPI_DISPATCHERS_ONLY    = new ConfigKey( "jtapi.dispatchersOnly", "false", Boolean.class );

    /**
     * Map with file - phone_number
     */
    public static final ConfigKey TRIGGER_FILES             = new ConfigKey( "triggerFiles", "{}", HashMap.class );

    /**
     * The location of the splashFile in the webSpace
     */
    public static final ConfigKey SPLASH_FILE               = new ConfigKey( "splashFile", "", String.class );

    /**
     * The location of the logoFile in the webSpace
     */
    public static final ConfigKey LOGO_FILE                 = ConfigKey.IMPRINT_LOGO_URL;

    /**
     * The theme of hd webclient
     */
    public static final ConfigKey THEME                     = new ConfigKey( "theme", "", String.class );

    /**
     * Optional Freifelder which are set from a tickets resource
     */
    public static final ConfigKey FREIFELDER = new ConfigKey( "freifelder", "[]", FreifeldSettingList.class );

    /**
     * additional device column
     */
    public static final ConfigKey ADDITIONAL_DEVICE_COLUMN = new ConfigKey( "AdditionalDeviceColumn", null, String.class );

    /**
     * Hostname
     */
    public static final ConfigKey CLIENT_HOSTNAME          = new ConfigKey( "Client_Hostname", null, String.class );
    /**
     * Client configuration file
     */
    public static final ConfigKey CLIENT_CONFIG_FILE       = new ConfigKey( "clientConfigFile", null, String.class );
    /**
     * request condition file
     */
    public static final ConfigKey REQUEST_CONDITION_FILE   = new ConfigKey( "requestConditionFile", null, String.class );
    /**
     * escalation warning action
     */
    public static final ConfigKey ESCALATION_WARNING_ACTION= new ConfigKey( "escalationWarningAction", "-1", Integer.class );

    /**
     * reminder status
     */
    public static final ConfigKey REMINDER_STATUS= new ConfigKey( "reminderStatus", "100", Integer.class );

    /**
     * client start option
     */
    public static final ConfigKey CLIENT_START_OPTION= new ConfigKey( "clientstartoption", "671092736", Integer.class );

    /**
     * Ticket tree columns
     */
    public static final ConfigKey CLIENT_TREE_CONFIG= new ConfigKey( "clienttreeconfig", "tblBuendel.BunFeld1", String.class );

    /**
     * Maximum size of heap to start client with
     */
    public static final ConfigKey CLIENT_MAX_HEAP_SIZE = new ConfigKey( "clientMaxHeapSize", null, Integer.class );

    /**
     * Type of Authentication with the database
     * @deprecated do not use
     */
    @Deprecated
    public static final ConfigKey DB_AUTH = new ConfigKey( "DB_Auth", "0", Integer.class );

    /**
     * Mail if solved
     */
    public static final ConfigKey MAIL_BEENDEN_USER = new ConfigKey( "mail.beenden.user", "false", Boolean.class );

    /**
     * Extended State Events in Result list in an action.
     */
    public static final ConfigKey EXTENDED_STATE_EVENTS = new ConfigKey( "extendedStateEvents", "false", Boolean.class );

    /**
     * SMTP-Server
     */
    public static final ConfigKey MAIL_HOST = ConfigKey.MAIL_SMTPHOST;

    /**
     * Send status mail to user
     */
    public static final ConfigKey MAIL_AUTORISIERUNG_USER = new ConfigKey( "mail.autorisierung.user", "false", Boolean.class );

    /**
     * Send mail for tickets from the stauts list
     */
    public static final ConfigKey MAIL_ANFRAGEN_USER = new ConfigKey( "mail.anfragen.user", "false", Boolean.class );

    /**
     * List of probindung which can't be used by the supporter
     */
    public static final ConfigKey SPERRLIST = new ConfigKey( "sperrlist", "", String.class );

    /**
     * The mail address from the webclient
     */
    public static final ConfigKey CLIENT_MAIL          = new ConfigKey( "ClientMail", "", String.class );
    /**
     * user access filter
     */
    public static final ConfigKey USER_ACCESS_FILTER= new ConfigKey( "UserAccessFilter", "0", Integer.class );

    /**
     * List with mailheader information, depending on the sender
     */
    public static final ConfigKey OUTGOING_MAIL_HEADERS = new ConfigKey( "mailheaders", "{}", OutgoingMailHeaderMap.class );

    /**
     * If the Geräte shall inherit the properties of its ressource
     */
    public static final ConfigKey GERAETE_VERERBUNG = new ConfigKey( "geraete.vererbung", "false", Boolean.class );

    /**
     * Ldap connection information
     */
    public static final ConfigKey LDAP_CONNECTION_INFOS = new ConfigKey( "ldapConnectionInfos", "{}", LdapConnectionInfoMap.class );

    /**
     * Import config map for users
     */
    public static final ConfigKey USER_IMPORT_CONFIGS = new ConfigKey( "userImportConfigs", "{}", UserImportConfigInfoMap.class );

    /**
     * Import config map for devices
     */
    public static final ConfigKey DEVICE_IMPORT_CONFIGS = new ConfigKey( "deviceImportConfigs", "{}", DeviceImportConfigInfoMap.class );

    /**
     * start Tag of parameter without value
     */
    public static final ConfigKey PARAM_START_TAG = new ConfigKey( "paramStartTag", "", String.class );

    /**
     * end Tag of parameter
     */
    public static final ConfigKey PARAM_END_TAG = new ConfigKey( "paramEndTag", "", String.class );

    /**
     * whether the received date of a mail is used
     */
    public static final ConfigKey MAIL_USE_RECEIVED_DATE = new ConfigKey( "mail.useReceivedDate", "true", Boolean.class );

    /**
     * do not set for resource mails status changed
     */
    public static final ConfigKey RES_MAIL_NO_STATUS_CHANGED = new ConfigKey( "resMailNoStatusChange", "false", Boolean.class );

    /**
     * last version of HelpDesk that was migrated
     */
    public static final ConfigKey SETUP_LAST_MIGRATED_VERSION = new ConfigKey( "lastMigratedVersion", null, Version.class );
}

/*
 * Describes the help desk settings for the server's configuration interface and turns edits made
 * there back into stored values. The four add...To methods build the tree level by level and are
 * linked only by string keys: a category added in addCategoriesTo gets property groups only if
 * addPropertyGroupsTo has a case for it, and a property group gets properties only if
 * addPropertiesTo has one. Current values come from ConfigStructureSettings, and many are JSON
 * strings. Several UI properties (CLIENT_START_OPTION checkboxes, HDS-prefixed database fields,
 * TRIGGER_ files, table rows) map onto one stored key, so addPropertiesTo, getValuesFor, validate
 * and save must agree on the same key names and row layouts. action runs the buttons attached to
 * property groups, addConditionsTo shows, hides or enables fields by driver or flag, and
 * getSelectValues serves a short-lived cache of found servers.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.utils.SqlServerSearcher;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.lib.json.Json;
import com.inet.lib.list.PairList;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ServerUtilities;

/**
 * Provider for the config
 *
 *
 */
public class HDConfigStructureProvider extends AbstractStructureProvider {

    /*
     * ########## Groups ##########
     */
    private static final String GROUP_EMAIL = "helpdesk.email";

    /*
     * ########## Categories ##########
     */
    private static final String CATEGORY_JTAPI = "helpdesk.main.jtapi";

    /**
     * Ticket defaults category; addPropertyGroupsTo gives it the untitled general group plus the
     * auto-escalation and deadline groups, and validate checks the yellow and red thresholds under
     * this key.
     */
    private static final String CATEGORY_TICKET_SETTINGS = "helpdesk.main.ticketsettings";

    private static final String CATEGORY_EMAIL_AUTOMAILS = "helpdesk.email.automails";

    /**
     * Added under GROUP_EMAIL in addCategoriesTo, but addPropertyGroupsTo has no case for this
     * key, so this provider gives it no property groups of its own.
     */
    private static final String CATEGORY_EMAIL = "category.email";

    /**
     * Not added by addCategoriesTo here; addPropertyGroupsTo still gives it the login group, whose
     * only property is one CLIENT_START_OPTION checkbox.
     */
    private static final String CATEGORY_LOGIN = "category.login";

    private static final String CATEGORY_EMAIL_SENDEN = "helpdesk.email.senden";

    private static final String CATEGORY_EMAIL_EINLESEN = "helpdesk.email.einlesen";

    private static final String CATEGORY_EMAIL_ACCOUNTS = "helpdesk.email.accounts";

    /**
     * Components category whose single property group holds the addon list editor; save converts
     * that editor's value and stores it as ADDON_CONFIGS.
     */
    private static final String CATEGORY_ADDON = "helpdesk.main.addon";

    /**
     * Holds the HDS, LDAP and additional database groups; it is also the category key under which
     * validate tests the HDS connection and addConditionsTo switches driver-specific fields.
     */
    private static final String CATEGORY_DB = "helpdesk.main.db";

    /**
     * Advanced-only category; validate sends this key, and also a null category key, to the
     * duplicate check on the FREIFELDER table instead of the other branches.
     */
    private static final String CATEGORY_FREIFELDER = "helpdesk.main.freifelder";

    private static final String CATEGORY_CLIENT = "helpdesk.main.client";

    private static final String CATEGORY_CITRIX = "helpdesk.main.citrix";
    private static final String CATEGORY_DEVICE = "helpdesk.main.device";

    private static final String CATEGORY_JAVASCRIPT_TRIGGER = "helpdesk.main.trigger";

    /*
     * ########## Property Groups ##########
     */
    /**
     * Property Gruppe für die HelpDesk Datenbank
     */
    public static final String PROP_GROUP_HELPDESK_DB = "helpdesk.main.db.hds";

    /**
     * Property Gruppe für die Login Einstellungen
     */
    public static final String PROP_GROUP_HELPDESK_LOGIN = "helpdesk.main.login.helpdesk";

    /**
     * Property Gruppe für das Hinzufügen oder Entfernen von Datenbanken
     */
    public static final String PROP_GROUP_DB = "helpdesk.main.db.main";

    /**
     * Property Gruppe für LDAP Datenbanken
     */
    public static final String PROP_GROUP_LDAP_DBS = "helpdesk.main.db.ldap";

    /**
     * Property Gruppe für das Hinzufügen oder Entfernen von Triggern
     */
    public static final String PROP_GROUP_TRIGGER = "helpdesk.main.trigger.main";

    /**
     * Property Gruppe für Addons
     */
    public static final String PROP_GROUP_ADDON = "helpdesk.main.addon.main";

    /**
     * Property Gruppe für Geräte Einstellungen
     */
    public static final String PROP_GROUP_DEVICE = "helpdesk.device.main";

    /**
     * Property Gruppe für JTAPI Einstellungen
     */
    public static final String PROP_GROUP_JTAPI = "helpdesk.main.jtapi.main";

    /**
     * Property Gruppe für JTAPI Einstellungen für den Titel und Label der Gruppe
     */
    public static final String PROP_GROUP_JTAPI_TITLE_LABEL = "helpdesk.main.jtapi.main.title.label";

    /**
     * Property Gruppe für allgemeine Ticket Einstellungen
     */
    public static final String PROP_GROUP_GENERAL = "helpdesk.main.general.main";

    /**
     * Property Gruppe für Freifelder
     */
    public static final String PROP_GROUP_FREIFELDER = "helpdesk.main.freifelder.main";

    /**
     * Property Gruppe für Client Einstellungen
     */
    public static final String PROP_GROUP_CLIENT = "helpdesk.main.client.main";

    /**
     * Property Gruppe für Client Einstellungen der Endanwender
     */
    public static final String PROP_GROUP_CLIENT_ENDUSER = "helpdesk.main.client.main.enduser";

    /**
     * Property Gruppe für Client Einstellungen der Dispatcher
     */
    public static final String PROP_GROUP_CLIENT_DISPATCHER = "helpdesk.main.client.main.dispatcher";

    /**
     * Property Gruppe für Client Einstellungen der Ressourcen
     */
    public static final String PROP_GROUP_CLIENT_RESOURCES = "helpdesk.main.client.main.resources";

    /**
     * Property Gruppe für allgemeine Client Einstellungen
     */
    public static final String PROP_GROUP_CLIENT_GENERAL = "helpdesk.main.client.main.general";
    /**
     * Property Gruppe für Citrix Einstellungen
     */
    public static final String PROP_GROUP_CITRIX = "helpdesk.main.citrix.main";

    /**
     * Property Gruppe für die Resources bei den E-Mail Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_RESOURCE = "helpdesk.email.automails.resource";

    /**
     * Label-only group, numbered 121 so it gets a lower number than PROP_GROUP_FREIFELDER (123) in
     * the same category; addPropertiesTo gives it one property of type Label.
     */
    public static final String PROP_GROUP_FREIFELDER_TITLE_LABEL = "helpdesk.freifelder.title_label";

    /**
     * Label-only group numbered 0 in the trigger category, ahead of PROP_GROUP_TRIGGER with 123;
     * it holds one Label property.
     */
    public static final String PROP_GROUP_TRIGGER_TITLE_LABEL = "trigger.title_label";

    /**
     * Group numbered 0 in the automails category that holds a KeyLabel warning; addConditionsTo
     * hides it whenever MAIL_HOST is not exactly the empty string.
     */
    public static final String PROP_GROUP_AUTOMAIL_WARNING_LABEL = "automail.warning_label";

    /**
     * Property Gruppe für die Dispatcher bei den E-Mail Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_DISPATCHER = "helpdesk.email.automails.dispatcher";

    /**
     * Property Gruppe für die User bei den E-Mail Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_USER = "helpdesk.email.automails.user";

    /**
     * Property Gruppe für die Absenderadresse etc. bei den E-Mail Senden Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL = "helpdesk.email.senden.client";

    /**
     * Property Gruppe für das Absenden aus dem Client heraus bei den E-Mail Senden Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDEN =
        "helpdesk.email.senden.client.senden";

    /**
     * Property Gruppe für die Absender der Ressourcen
     */
    public static final String PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER =
        "helpdesk.email.senden.resToAbsender";

    /**
     * Property Gruppe für die Mailheader der ausgehenden E-Mails
     */
    public static final String PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS = "helpdesk.email.senden.mailHeaders";

    /**
     * Property Gruppe für weitere Automail Einstellungen
     */
    public static final String PROP_GROUP_AUTOMAILS_ANDERE = "helpdesk.automails.andere";

    /**
     * Property Gruppe für die E-Mail Einlesen Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_EINLESEN = "helpdesk.email.einlesen.main";

    /**
     * Property Gruppe für die E-Mail Einlesen Einstellungen für die Tags
     */
    public static final String PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS = "helpdesk.email.einlesen.main.tags";

    /**
     * Property Gruppe für die E-Mail Accounts Einstellungen
     */
    public static final String PROP_GROUP_EMAIL_ACCOUNTS = "helpdesk.email.accounts.main";

    /**
     * Property Gruppe für die automatische Eskalation
     */
    public static final String PROP_GROUP_AUTO_ESCALATION = "helpdesk.tickets.autoesca";

    /**
     * Property Gruppe für Deadlines
     */
    public static final String PROP_GROUP_DEADLINE = "helpdesk.tickets.deadline";

    /**
     * Fallback entry of the ticket ID list: getValuesFor shows it when the stored list is null or
     * "[]", and save stores it when every submitted row is empty.
     */
    public static final String DEFAULT_TICKET_ID_STRING = "TicketID";

    /*
     * ########## Actions ##########
     */
    /** Action für das Testen der HDS Datenbank */
    private final static String ACTION_TEST_DB = "helpdesk.db.testdb";

    /** Action für das Testen einer neuen Datenbank */
    private final static String ACTION_TEST_DB_NEW = "helpdesk.db.testdb.new";

    /**
     * Button key for the e-mail account test; action reads host, account, password, protocol and
     * the two auth flags from the settings passed with the press.
     */
    public final static String ACTION_TEST_EMAIL = "helpdesk.testemail";

    /**
     * Key of the button on PROP_GROUP_TRIGGER; action uses it to take over the changed trigger
     * files and read the triggers again.
     */
    private final static String ACTION_RELOAD_TRIGGERS = "helpdesk.main.email.reloadTriggers";

    //@formatter:off
    private final static Integer[] FLIPPED_BITS = new Integer[] { 2,
                                                                  1024,
                                                                  2048,
                                                                  16384,
                                                                  268435456,
                                                                  2097152,
                                                                  4194304,
                                                                  536870912};
    //@formatter:on

    private final static Set<Integer> STATUSES_TO_NOT_AUTO_SET_FOR_ESCALATION = new HashSet<>( Arrays.asList( 101,
                                                                                                              102,
                                                                                                              103,
                                                                                                              109,
                                                                                                              211,
                                                                                                              260,
                                                                                                              293 ) );

    /**
     * Status numbers left out of the reminder status select, which lists tblStatus rows from 100
     * to 299; it shares most entries with the escalation set but holds 150 where that set holds
     * 103.
     */
    private final static Set<Integer> STATUSES_TO_NOT_AUTO_SET_FOR_REMINDERS = new HashSet<>( Arrays.asList( 101,
                                                                                                              102,
                                                                                                              109,
                                                                                                              150,
                                                                                                              211,
                                                                                                              260,
                                                                                                              293 ) );

    /** The connection factory. */
    private final ConnectionFactory connectionFactory;

    /**
     * Cache of the SqlServerSearcher result used by getSelectValues for both hostmssql fields;
     * null means the next lookup scans again.
     */
    private DatabaseConfigInfoList availableSqlServers;
    /**
     * Time in milliseconds of the last cache reset; starting at 0 puts the first lookup outside
     * the 10000 ms window, so it always scans.
     */
    private long                   lastScan   = 0;

    /**
     * Create a new instance.
     *
     * @param connectionFactory
     */
    public HDConfigStructureProvider( ConnectionFactory connectionFactory ) {
        super();
        // Kept for the database reads done here (tblQueries, tblStatus, resource names for the
        // sender table) and handed to EmailAccountListConfigProperty.
        this.connectionFactory = connectionFactory;
    }

    /**
     * Adds the e-mail group in both normal and advanced mode; its categories come from the
     * GROUP_EMAIL case of addCategoriesTo.
     */
    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings ) {
        // Emailverwaltung
        groups.add( new ConfigGroup( 124, GROUP_EMAIL, translate( settings, "Email" ) ) );
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced,
                                 ConfigStructureSettings settings ) {
        // Each parent group key receives its own categories and unknown keys fall to default and
        // add nothing; the leading number is given per category and may repeat across groups, as
        // 131 to 133 do.
        switch( groupKey ) {
            // Server Konfiguration
            case "categorygroup.system":
                categories.add( new ConfigCategory( 70, CATEGORY_DB, translate( settings, "DATENBANK" ), "system.database" ) );
                categories.add( new ConfigCategory( 201, CATEGORY_TICKET_SETTINGS, translate( settings, "TICKETSETTINGS" ), "advanced.ticketsettings" ) );
                break;
            // General Components
            case "categorygroup.components":
                categories.add( new ConfigCategory(123, CATEGORY_JAVASCRIPT_TRIGGER, translate( settings, "TRIGGER" ), "components.trigger"));
                categories.add( new ConfigCategory( 999, CATEGORY_ADDON, translate( settings, "ADDONS" ), "components.addons" ) );
                categories.add( new ConfigCategory( 125, CATEGORY_CLIENT, translate( settings, "CLIENT" ), "advanced.client" ) );
                // These three categories exist only in advanced mode; their property groups in
                // addPropertyGroupsTo are not gated again, so they appear in full once the
                // category is shown.
                if(advanced) {
                    categories.add( new ConfigCategory( 131, CATEGORY_CITRIX, translate( settings, "CITRIX" ), "advanced.citrix" ) );
                    categories.add( new ConfigCategory( 132, CATEGORY_FREIFELDER, translate( settings, "FREIFELDER" ), "advanced.freifelder" ) );
                    categories.add( new ConfigCategory( 133, CATEGORY_DEVICE, translate( settings, "DEVICE" ), "advanced.device" ) );
                }
                break;
            case GROUP_EMAIL:
                categories.add( new ConfigCategory( 100, CATEGORY_EMAIL, translate( settings, "EMAIL_SMTP" ), "email.outgoing" ) );
                categories.add( new ConfigCategory( 131, CATEGORY_EMAIL_ACCOUNTS, translate( settings, "EMAILACCOUNTS" ), "email.accounts" ) );
                categories.add( new ConfigCategory( 132, CATEGORY_EMAIL_AUTOMAILS, translate( settings, "AUTOMAILS" ), "email.automails" ) );
                categories.add( new ConfigCategory( 133, CATEGORY_JTAPI, translate( settings, "Telefonie" ), "email.jtapi" ) );
                // Sending and receiving are advanced-only; the sending category's four property
                // groups are gated by advanced a second time in addPropertyGroupsTo.
                if(advanced) {
                    categories.add( new ConfigCategory( 134, CATEGORY_EMAIL_SENDEN, translate( settings, "SENDEN" ), "email.senden" ) );
                    categories.add( new ConfigCategory( 135, CATEGORY_EMAIL_EINLESEN, translate( settings, "EINLESEN" ), "email.einlesen" ) );
                }
                break;
            default:
                break;
        }

    }

    /**
     * Maps each of this provider's category keys to an image on the class path; any other key,
     * including CATEGORY_EMAIL and CATEGORY_LOGIN, gets null.
     */
    @Override
    public URL getCategoryIcon( String categoryKey ) {
        URL url = null;
        try {
            // If getResource finds nothing it returns null and the toURI call then throws; the
            // catch below turns that, like any URI or URL conversion error, into a null icon
            // instead of an exception.
            switch( categoryKey ) {
                case CATEGORY_DB:
                    // The resource URL is passed through toURI and back through toURL, so a
                    // resource location that is not a valid URI also ends in the catch.
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/dataconnection_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_JAVASCRIPT_TRIGGER:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/jscript_trigger_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_JTAPI:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/telephone_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_ADDON:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/addons_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_TICKET_SETTINGS:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/ticket_config_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_FREIFELDER:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/field_config_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_CLIENT:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/hd_client_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_CITRIX:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/citrix_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_DEVICE:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/inventar_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_EMAIL_AUTOMAILS:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/email_auto_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_EMAIL_SENDEN:
                    url = getClass().getResource( "/com/inet/helpdesk/images/config/email_send_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_EMAIL_EINLESEN:
                    url =
                        getClass().getResource( "/com/inet/helpdesk/images/config/email_receive_48.png" ).toURI().toURL();
                    break;
                case CATEGORY_EMAIL_ACCOUNTS:
                    url =
                        getClass().getResource( "/com/inet/helpdesk/images/config/email_server_in_48.png" ).toURI().toURL();
                    break;
                default:
                    url = null;
                    break;
            }
        } catch( Exception e ) {
            url = null;
        }
        return url;
    }

    /**
     * Adds the property groups of one category; the switch has no default, so a category key
     * without a case gets no groups and thus no properties.
     */
    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, final String categoryKey,
                                     boolean advanced, ConfigStructureSettings settings ) {
        switch( categoryKey ) {
            case CATEGORY_LOGIN:
                configPropertyGroups.add( new ConfigPropertyGroup( 99999, PROP_GROUP_HELPDESK_LOGIN ) );
                break;
            case CATEGORY_JTAPI:
                // Label groups get the number 0 here (121 in the Freifelder category), below the
                // 123 of the main group in the same category.
                configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_JTAPI_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_JTAPI ) );
                break;
            case CATEGORY_DEVICE:
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_DEVICE) );
                break;
            case CATEGORY_DB:
                // The action key doubles as the translation key of the button label; action
                // matches the same key when the button is pressed.
                String testDbActionLabel = translate( settings, ACTION_TEST_DB );
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                                                                   PROP_GROUP_HELPDESK_DB,
                                                                   translate( settings, "inetHelpDeskDatenbank" ),
                                                                   new ConfigAction( ACTION_TEST_DB, testDbActionLabel ) ) );
                // Both list groups get exactly one property each in addPropertiesTo: an LDAP
                // connection list editor and a database list editor.
                configPropertyGroups.add( new ConfigPropertyGroup( 124,
                                                                   PROP_GROUP_LDAP_DBS,
                                                                   translate( settings, "LdapDatenbanken" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 125,
                                                                   PROP_GROUP_DB,
                                                                   translate( settings, "WeitereDatenbanken" ) ) );
                break;
            case CATEGORY_JAVASCRIPT_TRIGGER:
                configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_TRIGGER_TITLE_LABEL ) );
                // As with the database test, the reload button label is looked up under the action
                // key itself.
                String reloadActionLabel = translate( settings, ACTION_RELOAD_TRIGGERS );
                configPropertyGroups.add(new ConfigPropertyGroup(123, PROP_GROUP_TRIGGER, translate( settings, "TRIGGER" ), new ConfigAction( ACTION_RELOAD_TRIGGERS, reloadActionLabel ) ));
                break;
            case CATEGORY_EMAIL_AUTOMAILS:
                // The warning label group (0) precedes the resource, dispatcher and user groups
                // (123, 124, 126); addConditionsTo may hide it depending on MAIL_HOST, and the
                // other-settings group (127) is advanced-only.
                configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_AUTOMAIL_WARNING_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                                                                   PROP_GROUP_EMAIL_RESOURCE,
                                                                   translate( settings, "AutoEmailsanRessourcen" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124,
                                                                   PROP_GROUP_EMAIL_DISPATCHER,
                                                                   translate( settings, "AutoEmailsanDispatcher" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 126,
                                                                   PROP_GROUP_EMAIL_USER,
                                                                   translate( settings, "AutoEmailsanBenutzer" ) ) );
                if( advanced ) {
                    configPropertyGroups.add( new ConfigPropertyGroup( 127,
                                                                       PROP_GROUP_AUTOMAILS_ANDERE,
                                                                       translate( settings, "AndereEinstellungen" ) ) );
                }
                break;
            case CATEGORY_EMAIL_SENDEN:
                // All four sending groups are advanced-only; addPropertiesTo checks advanced again
                // for the header and resource tables, so those stay empty if requested in normal
                // mode.
                if( advanced ) {
                    configPropertyGroups.add( new ConfigPropertyGroup( 126,
                                                                       PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL,
                                                                       translate( settings, "EmailDialogimClient" ) ) );
                    configPropertyGroups.add( new ConfigPropertyGroup( 127,
                                                                       PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDEN,
                                                                       translate( settings, "EmailDialogimClientAbsenden" ) ) );
                    configPropertyGroups.add( new ConfigPropertyGroup( 128,
                                                                       PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS,
                                                                       translate( settings, "EmailHeader" ) ) );
                    configPropertyGroups.add( new ConfigPropertyGroup( 129,
                                                                       PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER,
                                                                       translate( settings, "RessourcenAbsender" ) ) );
                }
                break;
            case CATEGORY_EMAIL_EINLESEN:
                configPropertyGroups.add( new ConfigPropertyGroup( 127,
                                                                   PROP_GROUP_EMAIL_EINLESEN,
                                                                   translate( settings, "EmpfangenvonEmails" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 128,
                                                                   PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS,
                                                                   translate( settings, "EmpfangenvonEmails_Params" ) ) );
                break;
            case CATEGORY_EMAIL_ACCOUNTS:
                configPropertyGroups.add( new ConfigPropertyGroup( 128,
                                                                   PROP_GROUP_EMAIL_ACCOUNTS,
                                                                   translate( settings, "EmailKonten" ) ) );
                break;
            // The general group has no title, while the escalation and deadline groups use their
            // own group keys as translation keys for their titles.
            case CATEGORY_TICKET_SETTINGS:
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_GENERAL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124,
                                                                   PROP_GROUP_AUTO_ESCALATION,
                                                                   translate( settings,
                                                                              PROP_GROUP_AUTO_ESCALATION ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 125,
                                                                   PROP_GROUP_DEADLINE,
                                                                   translate( settings, PROP_GROUP_DEADLINE ) ) );
                break;
            case CATEGORY_FREIFELDER:
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_FREIFELDER_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_FREIFELDER ) );
                break;
            case CATEGORY_CLIENT:
                // The untitled group holds files and selects, the four titled groups after it hold
                // only CLIENT_START_OPTION checkboxes.
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CLIENT ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124,
                                                                   PROP_GROUP_CLIENT_ENDUSER,
                                                                   translate( settings,
                                                                              "client_enduser" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 125,
                                                                   PROP_GROUP_CLIENT_DISPATCHER,
                                                                   translate( settings,
                                                                              "client_dispatcher" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 126,
                                                                   PROP_GROUP_CLIENT_RESOURCES,
                                                                   translate( settings,
                                                                              "client_resources" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 127,
                                                                   PROP_GROUP_CLIENT_GENERAL,
                                                                   translate( settings,
                                                                              "client_general" ) ) );
                break;
            case CATEGORY_CITRIX:
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                                                                   PROP_GROUP_CITRIX,
                                                                   translate( settings, PROP_GROUP_CITRIX ) ) );
                break;
            case CATEGORY_ADDON:
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_ADDON ) );
                break;
        }
    }

    /**
     * Handles button presses by key and reports each outcome only by adding to messages; keys
     * without a case here go to the superclass.
     */
    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ConfigStructureSettings settings ) {
        switch( actionKey ) {
            case ACTION_RELOAD_TRIGGERS:
                ConfigValidator validator = new ConfigValidator( messages, settings );
                // TRIGGER_FILES holds a JSON object keyed by trigger name without the TRIGGER_
                // prefix; a null value starts an empty map instead of being parsed.
                String current = settings.getValue( HDConfigKeys.TRIGGER_FILES );
                HashMap<String, String> triggerFiles =
                    (current == null) ? new HashMap<>() : (HashMap<String, String>)new Json().fromJson( current, HashMap.class );
                // take over every changed trigger file that is empty or exists
                for( String key : new String[]{ "TRIGGER_MAIL_NEW_IN",
                                                "TRIGGER_MAIL_IN",
                                                "TRIGGER_MAIL_OUT",
                                                "TRIGGER_STATUS_CHANGE",
                                                "TRIGGER_ITIL_CHANGE",
                                                "TRIGGER_NEW_USER_TICKET"} ) {
                    // Only changed values count: an empty string is taken as is, a non-empty path
                    // only when checkFileExists accepts it. An accepted value is stored under the
                    // stripped name, e.g. TRIGGER_MAIL_IN becomes MAIL_IN, and any entry under the
                    // prefixed name is removed.
                    String v = settings.getChangedValue( key );
                    if( v != null && (v.length() == 0 || v.length() > 0 && validator.checkFileExists( v, key )) ) {
                        triggerFiles.remove( key );
                        triggerFiles.put( key.substring( "TRIGGER_".length() ), v );
                    }

                }

                // Triggers are read only while messages is still empty, so any message already
                // present, including one added by checkFileExists above, stops the reload.
                if( messages.size() == 0 ) {
                    checkAndReadTriggers( messages, settings, triggerFiles );
                }
                break;
            // Tests a database from the new-database dialog, which uses plain keys such as driver
            // and host rather than the HDS-prefixed ones of the main form; the braces keep hds and
            // msg local to this case.
            case ACTION_TEST_DB_NEW: {
                DatabaseConfigInfo hds = new DatabaseConfigInfo();
                // Order matters: driver comes first because setDbConfigInfoValueForKey resets the
                // port on a driver change and stores host, port and ODBC source only when they fit
                // the current driver.
                List<String> dbSettings = Arrays.asList( "driver",
                                                         "hostmssql", "host" ,"portmssql",
                                                         "portmysql",
                                                         "portoracle",
                                                         "odbcsource",
                                                         "catalog",
                                                         "sid",
                                                         "user",
                                                         "password",
                                                         "url" );
                // Without a driver nothing else can be interpreted, so an Invalid message is added
                // and break leaves the switch before any connection attempt.
                if( settings.getValue( "driver" ) == null || settings.getValue( "driver" ).trim().isEmpty()) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedDriver" ) );
                    break;
                }
                dbSettings.stream().filter( key -> settings.getValue( key ) != null ).forEach(
                        key -> setDbConfigInfoValueForKey( key, settings.getValue( key ), hds ) );
                String className = hds.getDriverClassName();
                // A custom URL is kept only for the other and unknown driver types, so for every
                // other type the checks below see getCustomUrl() as null.
                if (!DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver()) && !DatabaseConfigInfo.DatabaseType.unknown.equals( hds.getDriver() )) {
                    hds.setCustomUrl( null );
                }
                // only enforce db name for other databases and odbc
                boolean emptyDbForNonOracle = !"com.inet.ora.OraDriver".equals(className) && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) && hds.getCatalog().isEmpty();
                if( emptyDbForNonOracle && hds.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedCatalog" ) );
                    break;
                }
                // only enforce host for non-odbc or other databases
                if( hds.getHost().isEmpty() && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) && hds.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedHost" ) );
                    break;
                }
                // A null result from testDB is taken as success by addValidationMessage, which
                // then names the host; any other string is shown as the error. The decoded
                // password is passed.
                String msg = ServerUtilities.testDB( hds.getUrl(),
                                                     hds.getDecodedPassword(),
                                                     hds.getUser(),
                                                     className,
                                                     null,
                                                     false );
                addValidationMessage( settings, messages, hds, msg );
                break;
            }
            // Tests the stored main database: the list comes from edited or stored DB_CONFIGS,
            // getHDS adds an empty HDS entry if none exists, and testHDSConnection overlays the
            // HDS-prefixed form values before connecting.
            case ACTION_TEST_DB:
                DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                DatabaseConfigInfo hds = getHDS( list, settings );
                // The connection test runs before the catalog and host checks, so when either
                // check fails its result is dropped and only the missing-field message is shown.
                String msg = testHDSConnection( settings, hds );

                if( !DatabaseConfigInfo.DatabaseType.inetora.equals( hds.getDriver() ) &&
                        !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) &&
                        !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) &&
                        hds.getCatalog().isEmpty() && hds.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedCatalog" ) );
                    break;
                }
                if( hds.getHost().isEmpty() && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) && hds.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedHost" ) );
                    break;
                }
                addValidationMessage( settings, messages, hds, msg );
                break;
            case ACTION_TEST_EMAIL:
                // The port key depends on the protocol; a literal "null" port is passed as null,
                // and a protocol without a port field gets "0".
                String emailHost = settings.getValue( "host" );
                String emailAccountName = settings.getValue( "account" );
                String emailPassword = settings.getValue( "password" );
                String emailProtokoll = settings.getValue( "protocol" );
                String preventPlainAuth = settings.getValue( "preventPlainAuth" );
                String preventNtlmAuth = settings.getValue( "preventNtlmAuth" );
                String portKey = EmailAccountListConfigProperty.portFieldForProtocol( emailProtokoll );
                String emailPort;
                if(portKey != null) {
                    emailPort = settings.getValue( portKey );
                    if("null".equals( emailPort )) {
                        emailPort = null;
                    }
                } else {
                    emailPort = "0";
                }
                String errorMessage =
                    EmailAccountListConfigProperty.checkEmailAccountConnection( emailHost,
                                                                                emailAccountName,
                                                                                emailPassword, emailProtokoll,
                                                                                emailPort,
                                                                                preventPlainAuth, preventNtlmAuth );
                // A null result counts as success: the Valid message is the bundle text VerbM in
                // the settings locale followed by the host; an error gets an Invalid message with
                // an empty key.
                if( errorMessage != null ) {
                    messages.add( new ConfigValidationMsg( Type.Invalid, errorMessage, "" ) );
                } else {
                    messages.add( new ConfigValidationMsg( Type.Valid,
                                                           ListResourceBundle.getBundle( "lang.HDSMsg", settings.getLocale() ).getString( "VerbM" ) +
                                                               emailHost,
                                                           "" ) );
                }
                break;
            // Requests a trial license through the core provider and answers with a Reload message
            // carrying the action key.
            case "action.generateTrial":
                CoreSystemStructureProvider.requestTrialLicense( settings );
                messages.add( new ConfigValidationMsg( Type.Reload, "", "action.generateTrial" ) );
                break;
            default:
                super.action( actionKey, messages, settings );
                break;
        }
    }

    /**
     * Reads the given trigger files and folds the returned messages into one Invalid message, or
     * one Valid message when there are none. The reduce appends ", " after each entry, so [a, b]
     * gives "a, b, " and the last two characters are cut to "a, b"; an empty array leaves "",
     * whose length 0 selects the Valid branch.
     */
    protected void checkAndReadTriggers( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                         @Nonnull ConfigStructureSettings settings,
                                         @Nonnull HashMap<String, String> files ) {
        String[] msgs = ServerUtilities.TRIGGERS.readTriggers( files, true );
        String reduced = Arrays.asList( msgs ).stream().reduce( "", ( orig, n ) -> orig + n + ", " );
        if( reduced.length() > 1 ) {
            reduced = reduced.substring( 0, reduced.length() - 2 );
            messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "InvalidTrigger", reduced ), HDConfigKeys.TRIGGER_FILES ) );
        } else {
            messages.add( new ConfigValidationMsg( Type.Valid, translate( settings, "TriggersValid" ), HDConfigKeys.TRIGGER_FILES ) );
        }
    }

    /**
     * Fills hds from the main form's HDS-prefixed keys and tests it. The German key names reach
     * the same setters as the English ones because setDbConfigInfoValueForKey lower-cases the key,
     * and Treiber is first so driver-dependent fields are applied under the new driver.
     */
    String testHDSConnection( ConfigStructureSettings settings, DatabaseConfigInfo hds ) {
        List<String> dbSettings = Arrays.asList( "Treiber",
                                                 "hostmssql", "host" , "portmssql",
                                                 "portmysql",
                                                 "portoracle",
                                                 "ODBCSource",
                                                 "Catalog",
                                                 "SID",
                                                 "Benutzername",
                                                 "Passwort",
                                                 "URL" );
        // A key is copied only when settings holds a value for HDS plus that key; URL is the
        // exception and is also applied whenever HDSURL is a key of the values map.
        dbSettings.stream().filter( key -> ("URL".equals( key ) && settings.getValues() != null && settings.getValues().containsKey( "HDSURL" )) ||
                !(settings.getValue( "HDS" + key ) == null) )
        .forEach( key -> setDbConfigInfoValueForKey( key, settings.getValue( "HDS" + key ), hds ) );

        return testHDSConnection( hds );
    }

    /**
     * Connects with the URL built or overridden in hds, the decoded password, the user and the
     * driver class name; "HDS" is passed where the new-database test passes null.
     */
    private String testHDSConnection( DatabaseConfigInfo hds ) {
        String className = hds.getDriverClassName();
        return ServerUtilities.testDB( hds.getUrl(),
                                       hds.getDecodedPassword(),
                                       hds.getUser(),
                                       className,
                                       "HDS",
                                       false );
    }

    /**
     * Turns a test result into a message and records it as the status of hds: null means success
     * and yields the VerbM text plus the host, or plus "JDBC-URL" when a custom URL is set; any
     * other string becomes an Invalid message with an empty key.
     */
    private void addValidationMessage( ConfigStructureSettings settings, ArrayList<ConfigValidationMsg> messages,
                                       DatabaseConfigInfo hds,
                                       String msg ) {

        if( msg != null ) {
            messages.add( new ConfigValidationMsg( Type.Invalid, msg, "" ) );
            hds.setStatus( DatabaseConfigInfo.Status.Invalid );
        } else {
            msg = ListResourceBundle.getBundle( "lang.HDSMsg", settings.getLocale() ).getString( "VerbM" );
            msg += hds.getCustomUrl() == null ? hds.getHost() : "JDBC-URL";
            messages.add( new ConfigValidationMsg( Type.Valid, msg, "" ) );
            hds.setStatus( DatabaseConfigInfo.Status.Valid );
        }
    }

    /**
     * Fills one property group by key. Many properties get configProperties.size() * 100 as sort
     * number, which places each after those already added: with three present, the next gets 300.
     * Groups without a case get nothing.
     */
    @Override
    public void addPropertiesTo( Set<ConfigProperty> configProperties, String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        switch( propertyGroupKey ) {
            case "group.license.key":
                configProperties.add( new LicenseConfigProperty( settings ) );
                break;
            case "propertygroup.companyinfo":
                // The last argument is the placeholder slot, so an empty frame title shows the
                // application name of the registered ApplicationDescription.
                ConfigProperty frameTitleProperty =
                    new ConfigProperty( 50,
                                        HDConfigKeys.FRAME_TITLE.getKey(),
                                        getDefaultType( HDConfigKeys.FRAME_TITLE ),
                                        translate( settings, HDConfigKeys.FRAME_TITLE.getKey() ),
                                        settings.getValue( HDConfigKeys.FRAME_TITLE ),
                                        null,
                                        ServerPluginManager.getInstance()
                                        .getSingleInstance( ApplicationDescription.class )
                                        .getApplicationName() );
                configProperties.add( frameTitleProperty );

                List<String> langlist = Arrays.asList( Locale.getISOCountries() )
                                        .stream()
                                        .filter( l -> !"US".equals( l ) && !"DE".equals( l ) )
                                        .collect( Collectors.toList() );
                langlist.add( 0, "US" );
                langlist.add( 0, "DE" );
                List<LocalizedKey> langs = langlist.stream().map( l -> new LocalizedKey(l,l) ).collect( Collectors.toList() );
                langs.add(0, new LocalizedKey( "", "" ));
                break;
            case PROP_GROUP_HELPDESK_LOGIN:
                // One CLIENT_START_OPTION checkbox; 16384 is in FLIPPED_BITS, so addBitMaskTo
                // shows it through addFlippedBitMaskTo and save inverts it again.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 16384 );
                break;
            case PROP_GROUP_FREIFELDER_TITLE_LABEL:
                addTo( configProperties, "freifelder.title_label", "Label", settings );
                break;
            case PROP_GROUP_TRIGGER_TITLE_LABEL:
                addTo( configProperties, "trigger.title_label", "Label", settings );
                break;
            case PROP_GROUP_AUTOMAIL_WARNING_LABEL:
                addTo( configProperties, "automail.warning_label.left", "KeyLabel", translate( settings, "automail.warning_label.right" ), settings );
                break;
            case PROP_GROUP_DEVICE:
                // The stored device column is a field key; normalizeFieldNames turns it into the
                // alias used as select key, and the options are geraet1 to geraet9 plus a leading
                // empty entry.
                addSelectTo( configProperties, HDConfigKeys.ADDITIONAL_DEVICE_COLUMN.getKey(), normalizeFieldNames(settings, HDConfigKeys.ADDITIONAL_DEVICE_COLUMN ), "SimpleText", settings,
                             getDeviceKeyColumnValues(settings.getLocale().getLanguage()) );
                addTo( configProperties,  HDConfigKeys.GERAETE_VERERBUNG, settings );
                break;
            case PROP_GROUP_TRIGGER:
                // Trigger properties use prefixed names such as TRIGGER_MAIL_IN, while the
                // TRIGGER_FILES map holds stripped names such as MAIL_IN; save strips the prefix
                // again when a file is chosen.
                HashMap<String, String> triggerFiles =
                    (HashMap<String, String>)new Json().fromJson( settings.getValue( HDConfigKeys.TRIGGER_FILES ), HashMap.class );
                // Both directory arguments of each chooser are the user.dir working directory,
                // with *.js and *.txt as filters and the map entry as current value.
                addFileTo( configProperties,
                           "TRIGGER_MAIL_NEW_IN",
                           settings,
                           System.getProperty( "user.dir" ),
                           System.getProperty( "user.dir" ),
                           new String[]{"*.js", "*.txt"},
                           triggerFiles.get( "MAIL_NEW_IN" ) );
                addFileTo( configProperties,
                           "TRIGGER_MAIL_IN",
                           settings,
                           System.getProperty( "user.dir" ),
                           System.getProperty( "user.dir" ),
                           new String[]{"*.js", "*.txt"},
                           triggerFiles.get( "MAIL_IN" ) );
                addFileTo( configProperties,
                           "TRIGGER_MAIL_OUT",
                           settings,
                           System.getProperty( "user.dir" ),
                           System.getProperty( "user.dir" ),
                           new String[]{"*.js", "*.txt"},
                           triggerFiles.get( "MAIL_OUT" ) );
                addFileTo( configProperties,
                           "TRIGGER_STATUS_CHANGE",
                           settings,
                           System.getProperty( "user.dir" ),
                           System.getProperty( "user.dir" ),
                           new String[]{"*.js", "*.txt"},
                           triggerFiles.get( "STATUS_CHANGE" ) );
                // The extended-state checkbox sits among the file choosers; its sort number comes
                // from the current count, e.g. 400 after four properties, and the translated
                // TriggerOption text is passed after the label.
                configProperties.add( new BooleanConfigProperty( configProperties.size() * 100,
                                                                 HDConfigKeys.EXTENDED_STATE_EVENTS.getKey(),
                                                                 "Boolean",
                                                                 translate( settings,
                                                                            HDConfigKeys.EXTENDED_STATE_EVENTS.getKey() ),
                                                                 translate( settings, "TriggerOption" ),
                                                                 null,
                                                                 settings.getValue( HDConfigKeys.EXTENDED_STATE_EVENTS ) ) );

                addFileTo( configProperties,
                           "TRIGGER_ITIL_CHANGE",
                           settings,
                           System.getProperty( "user.dir" ),
                           System.getProperty( "user.dir" ),
                           new String[]{"*.js", "*.txt"},
                           triggerFiles.get( "ITIL_CHANGE" ) );

                addFileTo( configProperties,
                           "TRIGGER_NEW_USER_TICKET",
                           settings,
                           System.getProperty( "user.dir" ),
                           System.getProperty( "user.dir" ),
                           new String[]{"*.js", "*.txt"},
                           triggerFiles.get( "NEW_USER_TICKET" ) );

                break;
            case PROP_GROUP_DB:
                configProperties.add( new DatabaseConfigInfoListConfigProperty( settings, t -> translate( settings, t ) ) );
                break;
            case PROP_GROUP_LDAP_DBS:
                configProperties.add( new LdapConnectionInfoListConfigProperty( settings, t -> translate( settings, t ) ) );
                break;
            case PROP_GROUP_HELPDESK_DB:
                // Builds the main database form from the HDS entry; every driver-specific field is
                // added here and addConditionsTo decides which of them are visible for the
                // selected driver.
                DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                DatabaseConfigInfo hds = getHDS( list, settings );
                // The select offers three driver types by enum name; the current value is the HDS
                // entry's driver name, even for odbc or other, which are not among the options.
                addSelectTo( configProperties,
                             "HDSTreiber",
                             hds.getDriver().name(),
                             "SimpleText",
                             settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "inetdae7", "MS SQL Server" ) );
                                     add( new LocalizedKey( "mysql", "MySQL" ) );
                                     add( new LocalizedKey( "inetora", "Oracle" ) );
                                 }
                             } );
                // Two host fields share the stored host: HDShostmssql is a SelectEdit whose
                // choices come from the server scan in getSelectValues, HDShost is a plain text
                // field.
                configProperties.add( propWith(configProperties.size()*100, "SelectEdit", translate( settings, "DatabaseHost" ), "HDShostmssql", hds.getHost(), "" ) );
                configProperties.add( propWith(configProperties.size()*100,  "SimpleText", translate( settings, "DatabaseHost" ), "HDShost", hds.getHost(), "") );
                // Each port field shows the stored port only when the driver matches and stays
                // empty otherwise, with a fixed placeholder (1433, 3306 or 1521); with driver
                // mysql only HDSportmysql carries a value.
                configProperties.add( propWith(configProperties.size()*100, "SimpleText", translate( settings, "Port_oder_Instanz" ), "HDSportmssql", DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver()) ? hds.getPort() : "", "1433") );
                configProperties.add( propWith(configProperties.size()*100, "SimpleText", translate( settings, "Port" ), "HDSportmysql", DatabaseConfigInfo.DatabaseType.mysql.equals( hds.getDriver()) ? hds.getPort() : "", "3306"));
                configProperties.add( propWith(configProperties.size()*100, "SimpleText", translate( settings, "Port" ), "HDSportoracle", DatabaseConfigInfo.DatabaseType.inetora.equals( hds.getDriver()) ? hds.getPort() : "", "1521"));
                // HDSODBCSource and HDSCatalog both show getCatalog(), because
                // setDbConfigInfoValueForKey stores the ODBC source in the catalog for odbc and
                // the catalog for every other driver.
                addTo( configProperties,
                       "HDSODBCSource",
                       "SimpleText",
                       hds.getCatalog(),
                       settings );
                addTo( configProperties,
                       "HDSCatalog",
                       "SimpleText",
                       hds.getCatalog(),
                       settings );
                addTo( configProperties,
                       "HDSSID",
                       "SimpleText",
                       hds.getSid(),
                       settings );
                if( advanced ) {
                    // The URL field shows the custom URL; when none is set the placeholder is the
                    // URL that hds builds from its fields, and with a custom URL the placeholder
                    // is empty.
                    String defaultURL = hds.getCustomUrl() != null && !hds.getCustomUrl().isEmpty() ? "" :
                                            hds.getUrl();
                    addTo( configProperties,
                           "HDSURL",
                           "SimpleText",
                           hds.getCustomUrl(),
                           settings,
                           defaultURL );
                }
                addTo( configProperties,
                       "HDSBenutzername",
                       "SimpleText",
                       hds.getUser(),
                       settings );
                // The password is shown decoded in a Password field; save passes edits back
                // through setDecodedPassword.
                addTo( configProperties,
                       "HDSPasswort",
                       "Password",
                       hds.getDecodedPassword(),
                       settings );
                break;
            case PROP_GROUP_EMAIL_DISPATCHER:
                // The four dispatcher flags come first; addConditionsTo enables the address table
                // only when at least one of them is "true".
                addTo( configProperties, HDConfigKeys.MAIL_ANFRAGE_DISP, settings);
                addTo( configProperties, HDConfigKeys.MAIL_MANU_ESCA_DISP, settings);
                addTo( configProperties, HDConfigKeys.MAIL_AUTO_ESCA_DISP, settings);
                addTo( configProperties, HDConfigKeys.MAIL_DEADLINE_DISP, settings);

                // Single column definition with empty key and no label, so the table has one
                // unnamed column of addresses.
                ConfigProperty columns = new ConfigProperty( 0, "", "SimpleText", null, null, null, null );
                ConfigAction[] emailToDispacherActions = new ConfigAction[]{ new ConfigAction( translate( settings, "email.to.dispatcher.add" ) ) };

                configProperties.add(new ConfigProperty( configProperties.size() * 100, "email.to.dispatcher.explanation", "KeyLabel", null, translate( settings, "email.to.dispatcher.explanation" ), null, null ));
                // Rows come from splitting the stored ';'-joined string into one-cell rows, and
                // save joins the first cells again with ';'.
                addTableTo( configProperties,
                       HDConfigKeys.MAILTO_DISPATCHER.getKey(),
                       "SimpleText",
                       settings,
                       getValuesFor( HDConfigKeys.MAILTO_DISPATCHER, settings ),
                       emailToDispacherActions,
                       new ConfigProperty[]{columns} );
                break;
            case PROP_GROUP_EMAIL_RESOURCE:
                addTo( configProperties, "emailToResource.title_label.left", "KeyLabel", translate( settings, "emailToResource.title_label.right" ), settings );
                addTo( configProperties, HDConfigKeys.MAIL_AUTORISIERUNG_RES, settings);
                addTo( configProperties, HDConfigKeys.MAIL_MAILEINGANG_RES, settings);
                addTo( configProperties, HDConfigKeys.MAIL_WIEDERVORLAGE_RES, settings);
                addTo( configProperties, HDConfigKeys.MAIL_MANU_ESCA_NEWRES, settings);
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED, settings);
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED, settings);
                addTo( configProperties, HDConfigKeys.MAIL_AUTO_ESCA_NEWRES, settings);
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED, settings);
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED, settings);
                addTo( configProperties, HDConfigKeys.MAIL_DEADLINE_RES, settings);
                addTo( configProperties, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER, settings);
                addTo( configProperties, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER_NAME, settings);
                break;
            case PROP_GROUP_EMAIL_USER:
                addTo( configProperties, "emailToUsers.title_label.left", "KeyLabel", translate( settings, "emailToUsers.title_label.right" ), settings );
                addTo( configProperties, HDConfigKeys.MAIL_AUTORISIERUNG_USER, settings);
                addTo( configProperties, HDConfigKeys.MAIL_BEENDEN_USER, settings);
                addTo( configProperties, HDConfigKeys.MAIL_ANFRAGEN_USER, settings);
                addTo( configProperties, HDConfigKeys.MAIL_USERS_DEF_ABSENDER, settings);
                addTo( configProperties, HDConfigKeys.MAIL_USERS_DEF_ABSENDER_NAME, settings);
                break;
            case PROP_GROUP_AUTOMAILS_ANDERE:
                if( advanced ) {
                    // Mail format, server URL and subtemplate order are shown only in advanced
                    // mode; getSubtemplateOrderValues offers the keys "", LastTop and LastOnly.
                    addSelectTo( configProperties,
                                 HDConfigKeys.MAIL_FORMAT.getKey(),
                                 settings.getValue( HDConfigKeys.MAIL_FORMAT ),
                                 "SimpleText",
                                 settings,
                                 new ArrayList<LocalizedKey>() {
                                     {
                                         add( new LocalizedKey( "html", translate( settings, "HTML" ) ) );
                                         add( new LocalizedKey( "text", translate( settings, "PlainText" ) ) );
                                     }
                                 } );

                    // SERVER_URL is shown here as well; validate asks for confirmation when it
                    // changes under the automails category.
                    addTo( configProperties, ConfigKey.SERVER_URL, settings );
                    addSelectTo(configProperties, HDConfigKeys.SUBTEMPLATE_ORDER.getKey(), String.valueOf(settings.getValue( HDConfigKeys.SUBTEMPLATE_ORDER )), "SimpleText", settings,
                                getSubtemplateOrderValues(settings));
                }
                break;
            case PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL:
                // Checkbox for bit 524288, which is not in FLIPPED_BITS, followed by the block
                // list with a translated example as placeholder.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 524288 );
                addTo( configProperties, HDConfigKeys.SPERRLIST, settings, translate( settings, "sperrlist.example" ) );
                break;
            case PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDEN: {
                // Builds the sender choice for the client mail dialog from MAIL_ACCOUNTS;
                // 268435456 is in FLIPPED_BITS, so this checkbox is inverted, and the braces keep
                // options local to this case.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 268435456 );

                String accounts = settings.getValue( HDConfigKeys.MAIL_ACCOUNTS );
                ArrayList<EmailAccount> emailAccounts = (ArrayList<EmailAccount>)new Json().fromJson( accounts, EmailAccountList.class );
                // Sorts accounts by sender name ignoring case; a null name counts as "" and
                // therefore sorts first.
                Collections.sort( emailAccounts, new Comparator<EmailAccount>() {
                    @Override
                    public int compare( EmailAccount o1, EmailAccount o2 ) {
                        String name1 = o1.getFromName();
                        String name2 = o2.getFromName();
                        name1 = name1 != null ? name1.toUpperCase() : "";
                        name2 = name2 != null ? name2.toUpperCase() : "";
                        return name1.compareTo( name2 );
                    }
                });
                // Accounts whose address equals "" are skipped; labels read "Name (address)", or
                // just the address when no name is set.
                List<LocalizedKey> options = emailAccounts.stream().filter( e -> !"".equals( e.getFrom())).map( e -> {
                    String fromText = e.getFromName();
                    if( fromText != null && !fromText.isEmpty()) {
                        fromText += " (" + e.getFrom() + ")";
                    } else {
                        fromText = e.getFrom();
                    }
                    return new LocalizedKey( e.getFrom(), fromText );
                }).collect( Collectors.toList() );
                // With no usable account a single placeholder with key "" is added, so options is
                // never empty below.
                if( options.size() == 0) {
                    options.add( new LocalizedKey( "", translate(settings, "noEmailAccounts" ) ));
                }

                // The forced-mode select only appears when there are at least two options; with
                // one option only the address select is added.
                if( options.size() > 1) {
                    addSelectTo( configProperties,
                             HDConfigKeys.CLIENT_MAIL.getKey() + ".forced",
                             getClientMailForced( settings ),
                             "SimpleText",
                             settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "1", translate( settings, "ifnocategorymatches" ) ) );
                                     add( new LocalizedKey( "2", translate( settings, "always" ) ) );
                                 }
                             } );
                }
                // getClientMailAddress picks the stored address if it is one of the options and
                // the first option otherwise; save joins this with the forced value as
                // "forced;address".
                addSelectTo( configProperties,
                            HDConfigKeys.CLIENT_MAIL.getKey() + ".address",
                             getClientMailAddress( settings, options ),
                             "SimpleText",
                             settings,
                             options );
                break;
            }
            case PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS:
                // Outgoing header table, advanced-only; rows and columns come from getValuesFor
                // and getConfigPropertiesFor for OUTGOING_MAIL_HEADERS.
                if( advanced ) {
                    ConfigAction[] emailHeaderActions = new ConfigAction[]{ new ConfigAction( translate( settings, "email.send.header.add" ) ) };
                    addTableTo( configProperties,
                                HDConfigKeys.OUTGOING_MAIL_HEADERS.getKey(),
                                "SimpleText",
                                settings,
                                getValuesFor( HDConfigKeys.OUTGOING_MAIL_HEADERS, settings ),
                                emailHeaderActions,
                                getConfigPropertiesFor( HDConfigKeys.OUTGOING_MAIL_HEADERS, settings ) );
                }
                break;
            case PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER:
                // Advanced-only table whose rows and columns come from getValuesFor and
                // getConfigPropertiesFor; save converts its rows into a
                // MailResourceToAbsenderAndAliasMap.
                if( advanced ) {
                    ConfigAction[] emailResourceActions = new ConfigAction[]{ new ConfigAction( translate( settings, "email.send.resource.add" ) ) };
                    addTableTo( configProperties,
                                HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey(),
                                "SimpleText",
                                settings,
                                getValuesFor( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP, settings ),
                                emailResourceActions,
                                getConfigPropertiesFor( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP, settings ) );
                }
                break;
            case PROP_GROUP_EMAIL_EINLESEN:
                // Minutes carry factor 1 and hours 1/60 here, while the threshold groups below use
                // 60 and 1; validate checks MAIL_TIMER as 1 to 120 labelled in minutes and the
                // thresholds as 0.25 to 1000 h, so in each case the factor-1 unit is the one the
                // stored number is checked in.
                List<Unit> units = new ArrayList<>();
                units.add( new Unit( 1, translate( settings, "mail.timer.minutes" ) ) );
                units.add( new Unit( 1. / 60, translate( settings, "mail.timer.hours" ) ) );
                addUnitTo( configProperties, HDConfigKeys.MAIL_TIMER, settings, units );
                addTo( configProperties, HDConfigKeys.MAIL_USE_RECEIVED_DATE, settings );


                // Attachment filter table; getValuesFor turns the stored JSON object into [file
                // type, behaviour] rows and save turns the rows back into an object.
                addTableTo( configProperties,
                            HDConfigKeys.EMAIL_FILE_FILTER.getKey(),
                            "SimpleText",
                            settings,
                            getValuesFor( HDConfigKeys.EMAIL_FILE_FILTER, settings ),
                            new ConfigAction[]{ new ConfigAction( translate( settings, "email.filefilter.add" ) ) },
                            getConfigPropertiesFor( HDConfigKeys.EMAIL_FILE_FILTER, settings ) );



                break;
            case PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS:
                // Start and end tags get translated examples as placeholders; validate requires
                // both or neither and rejects equal tags.
                addTo( configProperties, HDConfigKeys.PARAM_START_TAG, settings, translate( settings, "paramstarttagexample" ) );
                addTo( configProperties, HDConfigKeys.PARAM_END_TAG, settings, translate( settings, "paramendtagexample" ) );
                break;
            case PROP_GROUP_EMAIL_ACCOUNTS:
                addTo( configProperties, HDConfigKeys.MAIL_ACCOUNTS_DISABLED, settings );
                // The account list editor gets connectionFactory and a translate callback; its
                // sort number follows the disabled flag added just before it.
                configProperties.add( new EmailAccountListConfigProperty( configProperties.size() * 100, advanced, settings, connectionFactory, t -> translate( settings, t ) ) );
                if( advanced ) {
                    addTo( configProperties, HDConfigKeys.RES_MAIL_NO_STATUS_CHANGED, settings );
                }
                break;
            case PROP_GROUP_GENERAL:
                // Prefix and suffix take translated examples as placeholders.
                addTo( configProperties, HDConfigKeys.TICKET_ID_PREFIX, settings, translate( settings, "TicketIDprefixexample" ) );
                addTo( configProperties, HDConfigKeys.TICKET_ID_SUFFIX, settings, translate( settings, "TicketIDsuffixexample" ) );
                if( advanced ) {
                    ConfigAction[] emailReadActions = new ConfigAction[]{ new ConfigAction( translate( settings, "email.read.add" ) ) };
                    // TicketID list table: getValuesFor shows DEFAULT_TICKET_ID_STRING if nothing
                    // is stored, and save drops empty and repeated rows.
                    addTableTo( configProperties,
                                HDConfigKeys.TICKET_ID_DEF_LIST.getKey(),
                                "SimpleText",
                                settings,
                                getValuesFor( HDConfigKeys.TICKET_ID_DEF_LIST, settings ),
                                emailReadActions,
                                getConfigPropertiesFor( HDConfigKeys.TICKET_ID_DEF_LIST, settings ) );
                    addTo( configProperties, HDConfigKeys.TICKET_ID_FIRST, settings);
                    // The stored field key is shown as its alias; options are auftrag1 to auftrag7
                    // with an empty first entry, and save stores null for the empty choice.
                    addSelectTo( configProperties, HDConfigKeys.FOREIGN_KEY_COLUMN.getKey(), normalizeFieldNames(settings, HDConfigKeys.FOREIGN_KEY_COLUMN ), "SimpleText", settings,
                            getForeignKeyColumnValues(settings.getLocale().getLanguage()) );
                }
                // Reminder status select from tblStatus rows with status 100 to 299 inclusive,
                // minus STATUSES_TO_NOT_AUTO_SET_FOR_REMINDERS; the key is the status number as
                // text.
                addSelectTo(configProperties, HDConfigKeys.REMINDER_STATUS.getKey(), String.valueOf(settings.getValue( HDConfigKeys.REMINDER_STATUS )), "SimpleText", settings,
                            getFilteredStatusesBetween(100, 299, STATUSES_TO_NOT_AUTO_SET_FOR_REMINDERS));
                break;
            case PROP_GROUP_AUTO_ESCALATION:
                // The warning action select is advanced-only, while the two escalation thresholds
                // further down are added in both modes.
                if(advanced) {
                    // Actions whose end status lies in 101..149 and is not excluded; a "-1" entry
                    // with an empty label is appended as the no-action choice.
                    List<LocalizedKey> escaStatuses = getActionsWithCustomEndStatusBetween(101, 149, STATUSES_TO_NOT_AUTO_SET_FOR_ESCALATION);
                    escaStatuses.add( new LocalizedKey( "-1", "" ));
                    // Size 1 means only the appended "-1" entry is present, because no action
                    // qualified or loading failed, so a KeyLabel explaining that replaces the
                    // select.
                    if(escaStatuses.size() == 1) {
                        configProperties.add(new ConfigProperty( configProperties.size() * 100, "noEscalationWarningActions", "KeyLabel", translate( settings, HDConfigKeys.ESCALATION_WARNING_ACTION.getKey() ), translate( settings, "noEscalationWarningActions" ), null, null ));
                    } else {
                        addSelectTo( configProperties, HDConfigKeys.ESCALATION_WARNING_ACTION.getKey(), String.valueOf(settings.getValue( HDConfigKeys.ESCALATION_WARNING_ACTION )), "SimpleText", settings,
                                escaStatuses);
                    }
                }

            // These thresholds are outside the advanced check and appear in both modes; the
            // deadline group below uses the same two units.
            List<Unit> units2 = new ArrayList<>();

            units2.add(new Unit(60, translate(settings, "mail.timer.minutes")));
            units2.add(new Unit(1, translate(settings, "mail.timer.hours")));

            addUnitTo(configProperties, HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD, settings, units2);
            addUnitTo(configProperties, HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD, settings, units2);
                break;
            case PROP_GROUP_DEADLINE:
                // Deadline thresholds; validate checks them together with the escalation
                // thresholds under CATEGORY_TICKET_SETTINGS.
                List<Unit> units3 = new ArrayList<>();

                units3.add(new Unit(60, translate(settings, "mail.timer.minutes")));
                units3.add(new Unit(1, translate(settings, "mail.timer.hours")));

                addUnitTo( configProperties, HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD, settings, units3 );
                addUnitTo( configProperties, HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD, settings, units3 );
                break;
            case PROP_GROUP_FREIFELDER:
                ConfigAction[] freifelderActions = new ConfigAction[]{ new ConfigAction( translate( settings, "freifelder.add" ) ) };
                // Built directly as a TableConfigProperty with four column widths adding up to
                // 100, one per column from getConfigPropertiesFor and per cell in the rows of
                // getValuesFor.
                configProperties.add( new TableConfigProperty( configProperties.size() * 100,
                                                               HDConfigKeys.FREIFELDER.getKey(),
                                                               "",
                                                               null,
                                                               null,
                                                               getValuesFor( HDConfigKeys.FREIFELDER, settings ),
                                                               getConfigPropertiesFor( HDConfigKeys.FREIFELDER, settings ),
                                                               new int[]{
                                                                          20,
                                                                          20,
                                                                          20,
                                                                          40 },
                                                               freifelderActions,
                                                               null ) );
                break;
            case PROP_GROUP_CLIENT:
                // A relative dictionary location is taken under AppDataLocation.getSubDirectory;
                // the chooser gets that absolute path and the app data base location, with the raw
                // stored text as value.
                Path path = Paths.get( settings.getValue( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey() ) );
                if(!path.isAbsolute()) {
                    path = AppDataLocation.getSubDirectory( path.toString() );
                }
                addDirectoryTo( configProperties, HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey(), settings, path.toAbsolutePath().toString(), AppDataLocation.getBaseLocationPath().toString(), settings.getValue( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey() ) );
                // Tree configuration choices are the listed tblBuendel, tblAuftraege and tblUser
                // columns with localized names, sorted by label.
                List<LocalizedKey> options = getClientTreeKeyColumnValues(settings.getLocale().getLanguage());
                addSelectTo( configProperties,
                             HDConfigKeys.CLIENT_TREE_CONFIG.getKey(),
                             settings.getValue( HDConfigKeys.CLIENT_TREE_CONFIG ),
                             "SimpleText",
                             settings,
                             options );
                String baseDir = AppDataLocation.getBaseLocationPath().toAbsolutePath().toString();
                // Splash file chooser with both directory arguments set to the absolute app data
                // base location and no filter; validate resolves a relative splash file against
                // the client image directory.
                addFileTo( configProperties, HDConfigKeys.SPLASH_FILE, settings, baseDir, baseDir, null);

                if(advanced) {
                    // Advanced-only heap size with a translated placeholder; validate accepts 0 to
                    // 4096 when a value is set.
                    addTo( configProperties, HDConfigKeys.CLIENT_MAX_HEAP_SIZE, settings, translate( settings, "AutomatischVergeben" ) );
                }
                // Theme select; the empty key is the Default entry.
                addSelectTo( configProperties,
                             HDConfigKeys.THEME.getKey(),
                             settings.getValue( HDConfigKeys.THEME ),
                             "SimpleText",
                             settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "", "Default" ) );
                                     add( new LocalizedKey( "InetPorkRed", "Pork Red" ) );
                                     add( new LocalizedKey( "InetQuicksilver", "Quicksilver" ) );
                                     add( new LocalizedKey( "InetGrayBlue", "Gray Blue" ) );
                                     add( new LocalizedKey( "InetBeige", "Beige" ) );
                                 }
                             } );
                // Access filter stored as 0, 1 or 2 and typed FixNumber.
                addSelectTo( configProperties,
                             HDConfigKeys.USER_ACCESS_FILTER.getKey(),
                             settings.getValue( HDConfigKeys.USER_ACCESS_FILTER ),
                             "FixNumber",
                             settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "0", translate( settings, "AlleBenutzersichtbar" ) ) );
                                     add( new LocalizedKey( "1", translate( settings, "NurBenutzerausdereigenenOrtKundenBezeichnungsichtbar" ) ) );
                                     add( new LocalizedKey( "2", translate( settings, "NurBenutzerausdenBenutzergruppendesSupportersSupervisors" ) ) );
                                 }
                             } );
                break;
            case PROP_GROUP_CLIENT_ENDUSER:
                // Six checkboxes, none of them in FLIPPED_BITS; the condition file chooser below
                // uses the app data base location like the splash file.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 1 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 8 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 64 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 512 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 131072 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 262144 );

                baseDir = AppDataLocation.getBaseLocationPath().toAbsolutePath().toString();
                addFileTo( configProperties, HDConfigKeys.REQUEST_CONDITION_FILE, settings, baseDir, baseDir, null);
                break;
            case PROP_GROUP_CLIENT_DISPATCHER:
                // Two checkboxes, neither in FLIPPED_BITS.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 32768 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 134217728 );
                break;
            case PROP_GROUP_CLIENT_RESOURCES:
                // Ten checkboxes; 2, 1024 and 536870912 are in FLIPPED_BITS and shown inverted,
                // and addConditionsTo enables the 4 and 32 checkboxes only while the 2 checkbox is
                // "true".
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 2 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 4 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 32 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 128 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 256 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 1024 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 65536 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 8388608 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 67108864 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 536870912 );
                break;
            case PROP_GROUP_CLIENT_GENERAL:
                // Both general bits, 2097152 and 4194304, are in FLIPPED_BITS and shown inverted.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 2097152 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 4194304 );
                break;
            case PROP_GROUP_CITRIX:
                // Host name and configuration file are plain properties without placeholder.
                addTo( configProperties, HDConfigKeys.CLIENT_HOSTNAME, settings );
                addTo( configProperties, HDConfigKeys.CLIENT_CONFIG_FILE, settings );
                break;
            case PROP_GROUP_JTAPI_TITLE_LABEL:
                addTo( configProperties, "jtapi.title_label", "Label", settings );
                break;
            case PROP_GROUP_JTAPI:
                addTo( configProperties, HDConfigKeys.JTAPI_PROVIDER, settings );
                addTo( configProperties, HDConfigKeys.JTAPI_PEER, settings );
                // The national prefix gets "+49" as last argument; validate and save both add a
                // leading '+' when it is missing.
                addTo( configProperties, HDConfigKeys.JTAPI_NATIONALVW, settings, "+49" );
                // Local prefix and base number are FixNumber fields with translated placeholders.
                addTo( configProperties, HDConfigKeys.JTAPI_LOCALVW, "FixNumber", settings, translate(settings, "localVW.example") );
                addTo( configProperties,
                       HDConfigKeys.JTAPI_BASIS_RUF_NR,
                       "FixNumber",
                       settings,
                       translate( settings, "basis.placeholder" ) );
                addTo( configProperties, HDConfigKeys.JTAPI_DISPATCHERS_ONLY, settings );
                break;
            case PROP_GROUP_ADDON:
                configProperties.add( new AddonListConfigProperty( settings, t -> translate( settings, t ) ) );
                break;
        }
    }

    private String translate( ConfigStructureSettings settings, String[] t ) {
        if( t != null && t.length > 0 ) {
            if( t.length == 1 ) {
                return translate( settings, t[0] );
            } else {
                return translate( settings, t[0], (Object[])Arrays.copyOfRange( t, 1, t.length ) );
            }
        }
        return null;
    }

    private String getKeyTimeOptionType( String key ) {
        if( key.length() == 0 ) {
            return "0";
        }
        return key.substring( 0, 1 );
    }

    /**
     * Returns the entry named HDS, creating and adding an empty one when the list has none, so
     * callers can always set fields on it and save the whole list.
     */
    private DatabaseConfigInfo getHDS( DatabaseConfigInfoList list, ConfigStructureSettings settings ) {
        DatabaseConfigInfo hds = list.get( "HDS" );

        if( hds == null ) {
            hds = new DatabaseConfigInfo();
            hds.setDbName( "HDS" );
            list.add( hds );
        }
        return hds;
    }

    /**
     * Prefers the edited rows of the database list editor and parses the stored DB_CONFIGS JSON
     * only when there are none. Edited rows are converted and the HDS entry of the original stored
     * value is added to them, so the main database stays part of the list.
     */
    private DatabaseConfigInfoList getDatabaseConfigInfoList( ConfigStructureSettings settings ) {
        HashMap<String,String>[] changedValue = settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class );
        DatabaseConfigInfoList list;
        if( changedValue == null ) {
            String dbConfigs = settings.getValue( HDConfigKeys.DB_CONFIGS );
            list = (DatabaseConfigInfoList)new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
        } else {
            list = DatabaseConfigInfoListConfigProperty.convertToList( changedValue );
            String originalValue = settings.getOriginalValue( HDConfigKeys.DB_CONFIGS );
            if( originalValue != null ) {
                DatabaseConfigInfo hds =
                    ((DatabaseConfigInfoList)new Json().fromJson( originalValue, DatabaseConfigInfoList.class )).get( "HDS" );
                if( hds != null ) {
                    list.add( hds );
                }
            }
        }
        return list;
    }

    /**
     * Same preference for edited rows as getDatabaseConfigInfoList, without any entry added back.
     */
    private LdapConnectionInfoMap getLdapConnectionInfos( ConfigStructureSettings settings ) {
        HashMap<String,String>[] changedValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS, HashMap[].class );
        LdapConnectionInfoMap map;
        if( changedValue == null ) {
            String dbConfigs = settings.getValue( HDConfigKeys.LDAP_CONNECTION_INFOS );
            map = (LdapConnectionInfoMap)new Json().fromJson( dbConfigs, LdapConnectionInfoMap.class );
        } else {
            map = LdapConnectionInfoListConfigProperty.convertToMap( changedValue );
        }
        return map;
    }

    /**
     * Requests every Freifeld name as alias; getColumnValues gives them display names and sorts
     * them.
     */
    private List<LocalizedKey> getFreiFeldColumnValues(@Nonnull String lang) {
        List<String> requestedColumns = new ArrayList<>();
        for(Freifeld feld : Freifeld.values()) {
            requestedColumns.add(feld.name());
        }

        return getColumnValues(lang, requestedColumns);
    }

    /**
     * Looks up a display name per alias through AliasMapper and the server's field information in
     * the given language. If loading the field information fails (logged) or an alias has no
     * field, the alias itself is the label. The result is sorted by upper-cased label, so "beta"
     * comes before "Gamma".
     */
    private List<LocalizedKey> getColumnValues(@Nonnull String lang, List<String> requestedColumns) {
        ServerDataConnector sdc = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
        FieldInformation fields = null;
        try {
            fields = sdc.getFieldInformation( lang );
        } catch( ServerDataException e ) {
            HDLogger.error( e );
        }
        List<LocalizedKey> columnValues = new ArrayList<>();
        for(String alias : requestedColumns) {
            Field field = AliasMapper.getFieldForAlias( alias );
            String displayName = fields != null && field != null ? fields.getFieldDisplayName( field.name() ) : alias;
            columnValues.add( new LocalizedKey( alias, displayName ) );
        }

        columnValues.sort( (o1,o2) -> {
            String lab1 = o1.getLabel().toUpperCase();
            String lab2 = o2.getLabel().toUpperCase();
            return lab1.compareTo( lab2 );
        } );
        return  columnValues;
    }

    /**
     * Reads the stored value as text, so a missing value becomes "null", and maps it to its alias
     * to match the option keys built by getColumnValues.
     */
    private String normalizeFieldNames(@Nonnull ConfigStructureSettings settings, @Nonnull ConfigKey key) {
        String keyValue =  String.valueOf(settings.getValue( key ));
        return AliasMapper.getAliasForFieldKey( keyValue );
    }
    
    private List<LocalizedKey> getClientTreeKeyColumnValues(@Nonnull String lang) {
        List<String> requestedColumns = new ArrayList<String>() {{
            add( "tblBuendel.BunFeld1");
            add( "tblBuendel.BunFeld2");
            add( "tblBuendel.BunFeld3");
            add( "tblBuendel.BunFeld4");
            add( "tblBuendel.BunFeld5");
            add( "tblBuendel.BunFeld6");
            add( "tblBuendel.BunFeld7");
            add( "tblAuftraege.spezFeld");
            add( "tblUser.Frei1");
            add( "tblUser.Frei2");
            add( "tblUser.Frei3");
            add( "tblUser.Frei4");
            add( "tblUser.Frei5");
            add( "tblUser.Frei6");
            add( "tblUser.Kostenstelle");
            add( "tblUser.Abteilung");
            add( "tblUser.Zimmer");
        }};
        return getColumnValues(lang, requestedColumns);
    }

    /**
     * The empty entry is inserted after sorting, so it stays first as the no-column choice.
     */
    private List<LocalizedKey> getDeviceKeyColumnValues(@Nonnull String lang) {
        List<String> requestedColumns = new ArrayList<String>() {
            {
                add( "geraet1" );
                add( "geraet2" );
                add( "geraet3" );
                add( "geraet4" );
                add( "geraet5" );
                add( "geraet6" );
                add( "geraet7" );
                add( "geraet8" );
                add( "geraet9" );
            }
        };

        List<LocalizedKey> dviceColumnValues = getColumnValues( lang, requestedColumns );
        dviceColumnValues.add( 0, new LocalizedKey( "", "" ) );
        return dviceColumnValues;
    }

    /**
     * As with the device columns, the empty entry is put at index 0 after sorting.
     */
    private List<LocalizedKey> getForeignKeyColumnValues(@Nonnull String lang) {
        List<String> requestedColumns = new ArrayList<String>() {
            {
                add( "auftrag1" );
                add( "auftrag2" );
                add( "auftrag3" );
                add( "auftrag4" );
                add( "auftrag5" );
                add( "auftrag6" );
                add( "auftrag7" );
            }
        };

        List<LocalizedKey> foreignKeyColumnValues = getColumnValues(lang, requestedColumns);
        foreignKeyColumnValues.add( 0, new LocalizedKey( "", "" ) );
        return foreignKeyColumnValues;
    }

    /**
     * Three ordering choices with the empty key first.
     */
    private List<LocalizedKey> getSubtemplateOrderValues(ConfigStructureSettings settings) {
        return new ArrayList<LocalizedKey>() {{
            add( new LocalizedKey("", translate( settings, "Vonaltnachneu" )));
            add(new LocalizedKey( "LastTop", translate( settings, "Vonneunachalt" )));
            add(new LocalizedKey( "LastOnly", translate( settings, "NurdenneuestenSchritt" )));
        }};
    }

    /**
     * CLIENT_MAIL is stored as "forced;address"; the address is the text after the first ';', or
     * the whole value when there is none. "2;A" with option keys [A, B] returns A, with [B, C]
     * returns B, the first option; a blank value also gives the first option, and no options give
     * "".
     */
    private String getClientMailAddress( ConfigStructureSettings settings, List<LocalizedKey> options ) {
        String value = settings.getValue( HDConfigKeys.CLIENT_MAIL );
        if( value == null || value.trim().isEmpty() ) {
            if( options.size() > 0) {
                return options.get( 0 ).getKey();
            }
        } else {
            String setAddress = value.substring( value.indexOf( ';' ) + 1 );
            if( options.stream().map( k -> k.getKey() ).anyMatch( a -> a.equals(setAddress) )) {
                return setAddress;
            } else if( options.size() > 0) {
                return options.get( 0 ).getKey();
            }
        }
        return "";
    }

    /**
     * Returns the part before the first ';', or "1" when there is no ';' or no value: "2;A" gives
     * "2", "A" gives "1".
     */
    private String getClientMailForced( ConfigStructureSettings settings ) {
        String value = settings.getValue( HDConfigKeys.CLIENT_MAIL );
        if( value != null && value.contains( ";" )) {
            return value.substring( 0, value.indexOf( ';' ) );
        } else {
            return "1";
        }
    }

    /**
     * Column definition for a table: no key, sort number 0, only type and label.
     */
    private ConfigProperty propWith(String type, String label) {
        return new ConfigProperty( 0, "", type, label, null, null, null );
    }

     /**
      * Named property; the last argument fills the placeholder slot and the sixth constructor
      * argument stays null.
      */
     private static ConfigProperty propWith(int sortID, String type, String label, String keyName, String value, String placeholder) {
        return new ConfigProperty( sortID, keyName, type, label, value, null, placeholder );
    }

    /**
     * Column definitions per table key. Their count must match the row width that getValuesFor
     * builds and save reads: three for the resource map, four for freifelder, two for mailheaders
     * and email.filefilter, one for TicketIDdefList and incomingmailheaders; other keys get none.
     */
    private ConfigProperty[] getConfigPropertiesFor( ConfigKey key, ConfigStructureSettings settings ) {
        switch( key.getKey() ) {
            case "mail.resourceToAbsenderAndAliasMap":
                // The resource column is a select filled from the resource names read through
                // connectionFactory; sender and alias are plain text.
                return new ConfigProperty[]{
                                             new SelectConfigProperty( 123,
                                                                       "Resource",
                                                                       "SimpleText",
                                                                       translate( settings, "Resource" ),
                                                                       null,
                                                                       translate( settings, "Resource" ),
                                                                       LocalizedKeyListFactory.getResourceNames( connectionFactory ) ),
                                             propWith( "SimpleText", translate( settings, "Absender" ) ),
                                             propWith( "SimpleText", translate( settings, "Alias" ) ) };
            case "TicketIDdefList":
                return new ConfigProperty[]{ new ConfigProperty( 0, "", "SimpleText", null, null, null, "" ) };
            case "incomingmailheaders":
                return new ConfigProperty[]{ propWith( "SimpleText", translate( settings, "Mailheader" ) ) };
            case "mailheaders":
                return new ConfigProperty[]{ propWith( "SimpleText", translate( settings, "Mailheader" ) ),
                                             propWith( "SimpleText", translate( settings, "Wert" ) ) };
            case "freifelder":
                // Each call queries tblQueries and reads the database list; the defaults are
                // auftrag1, the first database, the first query and type Single, with null
                // defaults when a list is empty.
                List<LocalizedKey> queries = getAllQueries();
                List<LocalizedKey> databases = getAllDatabases( settings );
                return new ConfigProperty[]{
                                             new SelectConfigProperty(123,
                                                                      "Freifeld",
                                                                      "SimpleText",
                                                                      translate( settings, "FreifeldLabel" ),
                                                                      getFirstFreeFreiFeld(),
                                                                      translate( settings, "FreifeldTooltip" ),
                                                                      getFreiFeldColumnValues( settings.getLocale().getLanguage() )
                             ),
                                             new SelectConfigProperty( 123,
                                                                       "Database",
                                                                       "SimpleText",
                                                                       translate( settings, "DatabaseLabel" ),
                                                                       databases.size() > 0 ? databases.get( 0 ).getKey() : null,
                                                                       translate( settings, "DatabaseTooltip" ),
                                                                       databases ),
                                             new SelectConfigProperty( 123,
                                                                       "Query",
                                                                       "SimpleText",
                                                                       translate( settings, "QueryLabel" ),
                                                                       queries.size() > 0 ? queries.get( 0 ).getKey() : null,
                                                                       translate( settings, "QueryTooltip" ),
                                                                       queries ),
                                             new SelectConfigProperty( 123,
                                                                       "Freifeldtyp",
                                                                       "SimpleText",
                                                                       translate( settings, "FreifeldtypLabel" ),
                                                                       FreifeldType.Single.name(),
                                                                       translate( settings, "FreifeldtypTooltip" ),
                                                                       new ArrayList<LocalizedKey>() {
                                                                            {
                                                                                for( FreifeldType f : FreifeldType.values() ) {
                                                                                    add( new LocalizedKey( f.name(), translate( settings, "freifeld_" + f.name() ) ) );
                                                                                }
                                                                            }
                                                                       } ) };
                case "email.filefilter":
                    // The behaviour column defaults to "none"; the keys none, read, open and full
                    // are what save stores as map values.
                    return new ConfigProperty[]{ propWith( "SimpleText", translate( settings, "attachmentfiletype" ) ),
                                                     new SelectConfigProperty( 999,
                                                                               "attachmentfilebehavior",
                                                                               "SimpleText",
                                                                               translate( settings, "attachmentfilebehavior" ),
                                                                               "none",
                                                                               translate( settings, "attachmentfilebehaviorTooltip" ),
                                                                               new ArrayList<LocalizedKey>() {
                                                                                   {
                                                                                       add( new LocalizedKey( "none", translate( settings, "attachmentfilebehavior.none" ) ) );
                                                                                       add( new LocalizedKey( "read", translate( settings, "attachmentfilebehavior.read" ) ) );
                                                                                       add( new LocalizedKey( "open", translate( settings, "attachmentfilebehavior.open" ) ) );
                                                                                       add( new LocalizedKey( "full", translate( settings, "attachmentfilebehavior.full" ) ) );
                                                                                   }
                                                                               } )};
            default:
                return new ConfigProperty[0];
        }
    }

    /**
     * One select entry per configured database, its name used as both key and label.
     */
    private List<LocalizedKey> getAllDatabases( ConfigStructureSettings settings ) {
        DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
        return list.stream()
               .map( c -> new LocalizedKey( c.getDbName(), c.getDbName() ) )
               .collect( Collectors.toList() );
    }

    /**
     * Returns auftrag1 in every case; it does not look at which fields are already in use.
     */
    private String getFirstFreeFreiFeld() {
        return Freifeld.auftrag1.name();
    }

    /**
     * Blank text counts as 0, which validate treats as an unset threshold; "2" gives 2.0.
     */
    private static double thresholdValue( String value ) {
        return value.trim().isEmpty() ? 0 : Double.valueOf( value );
    }

    /**
     * Lists stored queries offered for a Freifeld: rows with null SQL, SQL starting with update or
     * delete in any case, SQL containing '?' and the named queries are skipped, so "select * from
     * t where id = ?" is dropped. Any error is logged and the rows read so far are returned.
     */
    private List<LocalizedKey> getAllQueries() {
        Set<String> queriesToFilterOut =
            new HashSet<>( Arrays.asList( "AdminEdit_Daten1",
                                          "AdminEdit_IS",
                                          "BGBuendel",
                                          "BuendelSelektion",
                                          "ChangeUser",
                                          "DispatcherData",
                                          "GeraeteBestandSelect",
                                          "GeraeteBestandTest",
                                          "GeraeteDelete",
                                          "GeraeteUserChange",
                                          "ItilAllKnownProblems",
                                          "SetBuendelStatus",
                                          "User_ID",
                                          "UserBuendel",
                                          "UsersSelect" ) );

        List<LocalizedKey> result = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement st = con.prepareStatement( "select abfrageid, abfrage from tblQueries" ) ) {
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    String query = rs.getString( 1 );
                    String sql = rs.getString( 2 );
                    if( sql == null || sql.toLowerCase().startsWith( "update" ) ||
                        sql.toLowerCase().startsWith( "delete" ) ||
                        sql.toLowerCase().contains( "?" ) ||
                        queriesToFilterOut.contains( query )) {
                        continue;
                    }
                    result.add( new LocalizedKey( query, query ) );
                }
            }
        } catch( Throwable e ) {
            HDLogger.error( e );
        }
        return result;
    }
    
    /**
     * Keeps actions whose state id lies in [min, max] and is not in toNotSet, keyed by action id
     * as text. With 101..149 an action ending in 120 is kept, one ending in 102 (excluded) or 150
     * is not; a ServerDataException is logged and yields an empty list.
     */
    private List<LocalizedKey> getActionsWithCustomEndStatusBetween(int min, int max, Set<Integer> toNotSet) {
        ServerDataConnector sdc = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
        try {
            return sdc.getAllActions().stream().filter( action -> !toNotSet.contains( action.getStateId()) && action.getStateId() >= min && action.getStateId() <= max).map( action -> new LocalizedKey("" + action.getId(), action.getName() )).collect( Collectors.toList());
        } catch(ServerDataException e) {
            HDLogger.error( e );
            return new ArrayList<>();
        }
    }
    /**
     * Reads tblStatus rows with status in [min, max], both ends included, skips those in toNotSet
     * and keys each by its number as text; errors are logged and the rows read so far are
     * returned.
     */
    private List<LocalizedKey> getFilteredStatusesBetween( int min, int max, Set<Integer> toNotSet ) {
        List<LocalizedKey> result = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement st =
                 con.prepareStatement( "select Status,StatusBezeichnung from tblStatus where status >= " + min + " and status <= " +
                     max ) ) {
            // status,desc
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    int status = rs.getInt( 1 );
                    String bez = rs.getString( 2 );
                    if( toNotSet.contains( status ) ) {
                        continue;
                    }
                    result.add( new LocalizedKey( "" + status, bez ) );
                }
            }
        } catch( Throwable e ) {
            HDLogger.error( e );
        }
        return result;
    }

    /**
     * Table rows for a key: edited rows from settings win, otherwise the stored value is parsed
     * per key. Parse errors are logged and whatever rows were built are returned, possibly none;
     * keys without a case also give an empty list.
     */
    List<String[]> getValuesFor( ConfigKey key, ConfigStructureSettings settings ) {
        String[][] changedValues = settings.getChangedValue( key, String[][].class );
        if( changedValues != null ) {
            return Arrays.asList( changedValues );
        }
        ArrayList<String[]> result = new ArrayList<>();
        try {
            switch( key.getKey() ) {
                case "mail.resourceToAbsenderAndAliasMap":
                    String json = settings.getValue( key );
                    // Only a JSON object is parsed: each map key contributes its text after the
                    // first '.', repeats are removed and each remaining name becomes [name,
                    // sender, alias], so keys "a.R1" and "b.R1" give one row for R1. Other text
                    // breaks out with no rows.
                    if(json.startsWith( "{" )) {
                        final MailResourceToAbsenderAndAliasMap map = (MailResourceToAbsenderAndAliasMap)new Json().fromJson( json, MailResourceToAbsenderAndAliasMap.class );
                        return map.entrySet().stream().map( e -> e.getKey().substring(e.getKey().indexOf( '.' ) + 1)).distinct().map( r -> new String[]{ r, map.getAbsender( r ), map.getAlias( r ) } ).collect( Collectors.toList());
                    }
                break;
                // "x;y" becomes rows [x] and [y]; blank or missing text gives no rows.
                case "mailtoDispatcher":
                    final String emails = settings.getValue( HDConfigKeys.MAILTO_DISPATCHER );
                    if(emails == null || emails.trim().length() == 0) {
                        return new ArrayList<>();
                    }
                    return Arrays.asList( emails.split( ";" ) ).stream().map( email -> new String[]{email} ).collect( Collectors.toList() );
                // Both list keys share this parsing; a missing value or "[]" becomes a list
                // holding DEFAULT_TICKET_ID_STRING, for incomingmailheaders as well.
                case "incomingmailheaders":
                case "TicketIDdefList":
                    String jsonValue = settings.getValue( key );
                    if(jsonValue == null || "[]".equals( jsonValue )) {
                        jsonValue = "[\""+DEFAULT_TICKET_ID_STRING+"\"]";
                    }
                    ArrayList ids = (ArrayList)new Json().fromJson( jsonValue, ArrayList.class );
                    for( Object id : ids ) {
                        result.add( new String[]{ id.toString() } );
                    }
                    return result;
                // Each JSON object entry becomes [name, value]; row order follows HashMap
                // iteration, which is unspecified.
                case "mailheaders":
                    jsonValue = settings.getValue( key );
                    HashMap values = (HashMap)new Json().fromJson( jsonValue, HashMap.class );
                    Iterator<Entry> it = values.entrySet().iterator();
                    while( it.hasNext() ) {
                        Entry entry = it.next();
                        result.add( new String[]{ entry.getKey().toString(), entry.getValue().toString() } );
                    }
                    return result;
                // One row per setting in the column order of getConfigPropertiesFor: field,
                // database, query, type.
                case "freifelder":
                    jsonValue = settings.getValue( key );

                    FreifeldSettingList list = (FreifeldSettingList)new Json().fromJson( jsonValue, FreifeldSettingList.class );

                    Iterator<FreifeldSetting> it2 = list.iterator();
                    while( it2.hasNext() ) {
                        FreifeldSetting setting = it2.next();
                        result.add( new String[]{ setting.getFreifeld().name(),
                                                  setting.getDatabase(),
                                                  setting.getQueryName(),
                                                  setting.getFreifeldType().name() } );
                    }
                    return result;
                // Same object-to-rows conversion as mailheaders.
                case "email.filefilter":
                    jsonValue = settings.getValue( key );
                    values = (HashMap) new Json().fromJson( jsonValue, HashMap.class );
                    Iterator<Entry> it3 = values.entrySet().iterator();
                    while( it3.hasNext() ) {
                        Entry entry = it3.next();
                        result.add( new String[]{ entry.getKey().toString(), entry.getValue().toString() } );
                    }
                    return result;
            }
        } catch( Exception exc ) {
            HDLogger.error( exc );
        }
        return result;
    }

    /**
     * Checks the values of one category and reports only through messages. A null key or
     * CATEGORY_FREIFELDER goes to the Freifelder check at the end, and other keys without a branch
     * add nothing.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings ) {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        if( categoryKey != null && !categoryKey.equals( CATEGORY_FREIFELDER ) ) {
            if( categoryKey.equals( "dbconfig.new" )) {
                // HDS names the main database, so a new entry may not take that name; dbName may
                // stay empty only for the inetora driver.
                String dbName = settings.getChangedValue( "dbName" );

                if (!DatabaseConfigInfo.DatabaseType.inetora.name().equals( settings.getValue( "driver" ) )) {
                    validator.checkNotEmpty( "dbName" );
                }
                if( "HDS".equals( dbName )) {
                    messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "nichtHDS" ), "dbName" ) );
                }
            } else if( categoryKey.equals( CATEGORY_DB )) {
                // For the edited database and LDAP lists, each repeated name adds one Invalid
                // message and each empty or null name another: two unnamed rows give two
                // NameNotwendig messages and one duplicate message.
                HashMap<String,String>[] changedValue = settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class );
                if( changedValue != null ) {
                    DatabaseConfigInfoList dbConfigInfos = DatabaseConfigInfoListConfigProperty.convertToList( changedValue );
                    Set<String> allDbAliases = new HashSet<>();
                    for( DatabaseConfigInfo dci : dbConfigInfos ) {
                        if( !allDbAliases.add( dci.getDbName() ) ) {
                            messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "NichtmehralseinmaldasgleicheDBAliasbitte" ), HDConfigKeys.DB_CONFIGS.getKey() ) );
                        }
                        if( dci.getDbName() == null || dci.getDbName().isEmpty() ) {
                            messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "NameNotwendig" ), HDConfigKeys.DB_CONFIGS.getKey() ) );
                        }
                    }
                }
                changedValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS, HashMap[].class );
                if( changedValue != null ) {
                    LdapConnectionInfoMap ldapConfigInfos = LdapConnectionInfoListConfigProperty.convertToMap( changedValue );
                    Set<String> allDbAliases = new HashSet<>();
                    for( Entry<String,LdapConnectionInfo> lciEntry : ldapConfigInfos.entrySet() ) {
                        String name = lciEntry.getValue().getName();
                        if( !allDbAliases.add( name ) ) {
                            messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "NichtmehralseinmaldasgleicheDBAliasbitte" ), HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) );
                        }
                        if( name == null || name.isEmpty() ) {
                            messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "NameNotwendig" ), HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) );
                        }
                    }
                }
                // Builds the edited HDS entry and parses the HDS entry of the original value,
                // which decides below whether a restart is needed.
                DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                DatabaseConfigInfo hds = getHDS( list, settings );
                String originalValue = settings.getOriginalValue( HDConfigKeys.DB_CONFIGS );
                DatabaseConfigInfo origHds = null;
                if( originalValue != null ) {
                    DatabaseConfigInfoList originalList = (DatabaseConfigInfoList)new Json().fromJson( originalValue, DatabaseConfigInfoList.class );
                    origHds = originalList.get( "HDS" );
                }
                String msg = testHDSConnection( settings, hds );
                // A custom URL must contain the driver name between colons: with driver mysql a
                // URL containing ":mysql:" passes. Only when this holds does a failed test count,
                // and then as a Confirmation message rather than Invalid.
                if(hds.getCustomUrl() != null && !hds.getCustomUrl().isEmpty() && !hds.getCustomUrl().contains( ":" + hds.getDriver().name() + ":" )) {
                    messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "HDSCustomURLIssue" ), "HDSURL" ) );
                } else if( msg != null ) {
                    messages.add( new ConfigValidationMsg( Type.Confirmation, translate( settings, "HDSConnectionSettingsArentOKAreYouSure" ), HDConfigKeys.DB_CONFIGS ) );
                }
                // A missing original HDS entry counts as changed.
                if( !hds.equals( origHds )) {
                    validator.checkNeedRestart( HDConfigKeys.DB_CONFIGS, "abc", "def" );
                }
            } else if( categoryKey.equals( CATEGORY_TICKET_SETTINGS )) {
                // A threshold of 0 means disabled; the range is only checked if at least one threshold is set
                if( thresholdValue( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD )) != 0 ||
                        thresholdValue( settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD ) ) != 0 ) {
                    // Red must lie in 0.25..1000 h and yellow from red + 0.25 up to 1000 h, so red
                    // 2 requires yellow of at least 2.25.
                    validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD
                            .getKey(), settings.getValue( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD ), 0.25, 1000, "h" );
                    double minForYellowDeadline =
                            thresholdValue( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD ) )
                                    + 0.25;
                    validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD
                            .getKey(), settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD ),
                                                       minForYellowDeadline, 1000, "h" );
                }

                if( thresholdValue( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD )) != 0
                        || thresholdValue( settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD )) != 0 ) {
                    // Same rule for escalation: red 1.5 requires yellow of at least 1.75.
                    validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD
                            .getKey(), settings.getValue( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ), 0.25,
                                                       1000, "h" );
                    double minForYellowEscalation =
                            thresholdValue( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ))
                                    + 0.25;
                    validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD
                            .getKey(), settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD ),
                                                       minForYellowEscalation, 1000, "h" );
                }

            } else if( categoryKey.equals( CATEGORY_EMAIL_SENDEN )) {
                // Every resource row needs a sender address: rows with an empty second cell are
                // counted and give one Invalid message in total, while non-empty cells are checked
                // as addresses inside the filter, which count() runs over every row.
                String[][] changedValue = settings.getChangedValue( "mail.resourceToAbsenderAndAliasMap", String[][].class );
                if( changedValue != null ) {
                    if( Arrays.asList(changedValue).stream().filter( row -> {
                        if( row[1] == null || row[1].isEmpty() ) {
                            return true;
                        } else {
                            validator.validateEmail( row[1], "mail.resourceToAbsenderAndAliasMap" );
                            return false;
                        }
                    }).count() > 0) {
                        messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "AbsenderBrauchtEmail" ), "mail.resourceToAbsenderAndAliasMap"));
                    }
                }
                validator.validateEmails( HDConfigKeys.SPERRLIST );

                // Each repeat of a header name adds an Invalid message; save would otherwise keep
                // only the last value per name.
                String[][] mailheaders = settings.getChangedValue( "mailheaders", String[][].class );
                if( mailheaders != null ) {

                    Set<String> allKeys = new HashSet<>();
                    for( String[] row : mailheaders ) {
                        if( !allKeys.add( row[0] ) ) {
                            messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "NichtMehrereGleicheHeaderKeysBitte" ), "mailheaders" ) );
                        }
                    }
                }
            } else if( categoryKey.equals( CATEGORY_EMAIL_EINLESEN ) ) {
                // The mail timer must be a whole number from 1 to 120. Tags must be both set or
                // both empty and, if set, differ: start "[" with empty end fails the first check,
                // "#" for both fails the second.
                validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.MAIL_TIMER, 1, 120, translate( settings, "mail.timer.minutes" ) );
                String startTag = settings.getValue( HDConfigKeys.PARAM_START_TAG );
                String endTag = settings.getValue( HDConfigKeys.PARAM_END_TAG );
                if( (startTag != null && startTag.length() > 0 && (endTag == null || endTag.length() == 0)) ||
                    (endTag != null && endTag.length() > 0 && (startTag == null || startTag.length() == 0)) ) {
                    messages.add( new ConfigValidationMsg( Type.Invalid,
                                                           translate( settings, "EntwederBeideOderKeine" ),
                                                           HDConfigKeys.PARAM_START_TAG ) );
                } else if( startTag != null && endTag != null && startTag.equals( endTag ) && startTag.length() > 0 ) {
                    messages.add( new ConfigValidationMsg( Type.Invalid,
                                                           translate( settings, "NichtGleich" ),
                                                           HDConfigKeys.PARAM_START_TAG ) );
                }
            } else if( categoryKey.equals( CATEGORY_EMAIL_AUTOMAILS ) ) {
                // Only a valid HTTP URL is compared; a change from the original value, or a value
                // where none was stored, needs confirmation.
                if( validator.validateHttpURL( ConfigKey.SERVER_URL ) ) {
                    // Prevent people from changing the Server URL so unintentionally
                    String changedValue = settings.getChangedValue( ConfigKey.SERVER_URL.getKey() );
                    if( changedValue != null) {
                        String originalValue = settings.getOriginalValue( ConfigKey.SERVER_URL );
                        if( originalValue == null || !(originalValue.equals(changedValue)) ) {
                            messages.add( new ConfigValidationMsg( Type.Confirmation,
                                                                   translate( settings, "DoNotChangeServerURLWithoutKnowingWhatYouAreDoingMister" ),
                                                                   HDConfigKeys.PARAM_START_TAG ) );
                        }
                    }
                }

                // Each edited dispatcher row's single cell is checked as an address; the two
                // default senders are checked only when non-blank.
                String[][] changedValue = settings.getChangedValue( HDConfigKeys.MAILTO_DISPATCHER.getKey(), String[][].class );
                if( changedValue != null ) {
                    Arrays.asList( changedValue ).stream().forEach( row -> validator.validateEmail( row[0], HDConfigKeys.MAILTO_DISPATCHER.getKey()));
                }
                final String defAbsender = settings.getValue( HDConfigKeys.MAIL_USERS_DEF_ABSENDER );
                if(defAbsender != null && defAbsender.trim().length() > 0)
                validator.validateEmail( defAbsender, HDConfigKeys.MAIL_USERS_DEF_ABSENDER.getKey() );
                final String defAbsenderRes = settings.getValue( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER );
                if( defAbsenderRes != null && defAbsenderRes.trim().length() > 0 )
                validator.validateEmail( defAbsenderRes, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER.getKey() );
            } else if( categoryKey.equals( CATEGORY_JTAPI )) {
                // A leading '+' is assumed if missing and the rest must parse as an int: "12" and
                // "+12" pass, "+1a" and a lone "+" fail.
                String nationalVW = settings.getValue( HDConfigKeys.JTAPI_NATIONALVW );
                if( nationalVW != null && nationalVW.trim().length() > 0 ) {
                    if( !nationalVW.startsWith( "+" )) {
                        nationalVW = "+" + nationalVW;
                    }
                    try {
                        Integer.valueOf( nationalVW.substring( 1 ) );
                    } catch( NumberFormatException exc ) {
                        messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "IntVWNotNumber" ), HDConfigKeys.JTAPI_NATIONALVW ) );
                    }
                }
            } else if(categoryKey.equals("addonconfig.new")) {
                validator.checkNotEmpty( "title" );
            } else if(categoryKey.equals( CATEGORY_CLIENT )) {
                // A relative path is resolved under AppDataLocation.getSubDirectory, as in
                // addPropertiesTo, before the existence check; an unparsable path becomes an
                // Invalid message with the exception text.
                String dir = settings.getValue( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION );
                try {
                    Path dirPath = Paths.get( dir );
                    if(dir != null && !dirPath.isAbsolute()) {
                        dir = AppDataLocation.getSubDirectory( dir ).toAbsolutePath().toString();
                    }
                    validator.checkDirectoryExists( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey(), dir );
                } catch( InvalidPathException exc ) {
                    messages.add( new ConfigValidationMsg(Type.Invalid, exc.getMessage(), HDConfigKeys.CUSTOM_DICTIONARY_LOCATION) );
                }
                // A relative splash file is looked up in the client image directory, while a
                // relative request condition file is resolved against the base location.
                String splashFile = settings.getValue( HDConfigKeys.SPLASH_FILE );
                if( splashFile.trim().length() > 0 ) {
                    try {
                        Path path = Paths.get( splashFile );
                        if( !path.isAbsolute() ) {
                            path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
                        }
                        validator.checkFileExists( path.toAbsolutePath().toString(), HDConfigKeys.SPLASH_FILE.getKey() );
                    } catch( InvalidPathException exc ) {
                        messages.add( new ConfigValidationMsg( Type.Invalid, exc.getMessage(), HDConfigKeys.SPLASH_FILE ) );
                    }
                }
                String requestConditionFile = settings.getValue( HDConfigKeys.REQUEST_CONDITION_FILE );
                if( requestConditionFile != null && requestConditionFile.trim().length() > 0 ) {
                    try {
                        Path path = Paths.get( requestConditionFile );
                        if( !path.isAbsolute() ) {
                            path = AppDataLocation.getBaseLocationPath().resolve( path );
                        }
                        validator.checkFileExists( path.toAbsolutePath().toString(),
                                                   HDConfigKeys.REQUEST_CONDITION_FILE.getKey() );
                    } catch( InvalidPathException exc ) {
                        messages.add( new ConfigValidationMsg( Type.Invalid,
                                                               exc.getMessage(),
                                                               HDConfigKeys.REQUEST_CONDITION_FILE ) );
                    }
                }
                // The heap size is only range-checked (0 to 4096) when set.
                String maxHeapSize = settings.getValue( HDConfigKeys.CLIENT_MAX_HEAP_SIZE );
                if( maxHeapSize != null && maxHeapSize.trim().length() > 0 ) {
                    validator.validateNumberRange( HDConfigKeys.CLIENT_MAX_HEAP_SIZE, 0, 4096 );
                }
            } else if(categoryKey.equals("category.companyinfo")) {
                // Relative local paths starting with client/images, ignoring case and slash
                // direction, resolve against the base location, others against the client image
                // directory, so "logo.png" becomes the file logo.png in the client image
                // directory.
                String logoFile = settings.getValue( HDConfigKeys.LOGO_FILE );
                if( logoFile.trim().length() > 0 ) {
                    if(!logoFile.startsWith( "http:" ) && !logoFile.startsWith( "https:" )) {
                        try {
                            Path path = Paths.get( logoFile );
                            if( !path.isAbsolute() ) {
                                if( !path.toFile().toString().toLowerCase().replace( '\\', '/' ).startsWith( "client/images" ) ) {
                                    path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
                                } else {
                                    path = AppDataLocation.getBaseLocationPath().resolve( path );
                                }
                            }
                            // Earlier messages for the logo key are removed so only the result of
                            // this check remains.
                            messages.removeIf( msg -> msg.getKey().equals(HDConfigKeys.LOGO_FILE.getKey()) );
                            // On success the value in settings is rewritten relative to the base
                            // location; if relativize cannot relate the two paths it throws and
                            // the absolute path is kept.
                            if( validator.checkFileExists( path.toAbsolutePath().toString(),
                                                           HDConfigKeys.LOGO_FILE.getKey() ) ) {
                                // store the path relative to the base location if possible
                                Properties values = settings.getValues();
                                if( values != null ) {
                                    try {
                                        path = AppDataLocation.getBaseLocationPath().relativize( path );
                                    } catch( IllegalArgumentException e ) {
                                        // ignore
                                    }
                                    values.setProperty( HDConfigKeys.LOGO_FILE.getKey(), path.toString() );
                                }
                            }
                        } catch( InvalidPathException exc ) {
                            // ignore
                        }
                    } else {
                        // An http or https logo is requested once; any status other than 200 gives
                        // CannotConnect, and an IOException gives its own message.
                        try {
                            URL logoURL = new URL(logoFile);
                            HttpURLConnection logoConnection = (HttpURLConnection) logoURL.openConnection();
                            try {
                                if (logoConnection.getResponseCode() != 200) {
                                    messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "CannotConnect" ), HDConfigKeys.LOGO_FILE.getKey()));
                                }
                            } finally {
                                logoConnection.disconnect();
                            }
                        } catch(IOException e) {
                            messages.add( new ConfigValidationMsg( Type.Invalid, e.getMessage(), HDConfigKeys.LOGO_FILE.getKey()));
                        }
                    }
                }
            }


        } else {
            // Reads the edited Freifelder rows or the stored JSON and compares every pair; the
            // first field chosen twice adds one message and returns before the restart check.
            String[][] changedValue = settings.getChangedValue( HDConfigKeys.FREIFELDER, String[][].class );
            FreifeldSettingList list;
            if( changedValue != null ) {
                list = getFreifeldSettingsFromStringArrayArrayJson( changedValue );
            } else {
                list = (FreifeldSettingList)new Json().fromJson( settings.getValue( HDConfigKeys.FREIFELDER ), FreifeldSettingList.class );
            }

            for( FreifeldSetting s : list ) {
                for( FreifeldSetting s2 : list ) {
                    if( s == s2 ) {
                        continue;
                    }
                    if( s.getFreifeld().equals( s2.getFreifeld() ) ) {
                        messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, "NichtmehralseinmaldasgleicheFreifeldbitte" ), HDConfigKeys.FREIFELDER.getKey() ) );
                        return;
                    }
                }
            }
            validator.checkNeedRestart( HDConfigKeys.FREIFELDER );
        }
    }

    /**
     * Stores one submitted value, turning composite UI keys into stored keys; returns SAVE when
     * the value was stored here and NONE when it was left alone.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings ) {

        // Checkbox keys are "<CLIENT_START_OPTION key>.<bit>", and the bit is set or cleared in
        // the original stored value. Original 5, bit 8, "true" gives 13; bit 2 is flipped, so
        // "true" clears it (5 stays 5) and "false" sets it (7).
        if( key.startsWith(HDConfigKeys.CLIENT_START_OPTION.getKey() + ".") ) {
            String bitmask = key.substring( (HDConfigKeys.CLIENT_START_OPTION.getKey() + ".").length() );
            key = HDConfigKeys.CLIENT_START_OPTION.getKey();
            boolean booleanValue = Boolean.valueOf( value );
            int toOrToValue = Integer.parseInt( bitmask );

            // FLIPPED_BITS lists bits whose checkbox shows the opposite of the stored bit;
            // inverting here matches addFlippedBitMaskTo on the display side.
            if(Arrays.asList( FLIPPED_BITS ).contains(toOrToValue)) {
                booleanValue = !booleanValue;
            }

            Integer currValue = Integer.valueOf( settings.getOriginalValue( HDConfigKeys.CLIENT_START_OPTION ));
            if( booleanValue ) {
                value = String.valueOf( ((currValue) | toOrToValue ));
            } else {
                value = String.valueOf( currValue & ~toOrToValue );
            }
            settings.save( key, value );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.equals( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey() ) ) {

            // Rows of [resource, sender, alias] are added to a new map whose toString() output is
            // stored; getValuesFor parses it back when it starts with '{'.
            final String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            MailResourceToAbsenderAndAliasMap m = new MailResourceToAbsenderAndAliasMap();
            Arrays.asList( rows ).stream().forEach( r -> m.addEntry( r[0], r[1], r[2] ) );
            settings.save( key, m.toString() );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.equals( HDConfigKeys.MAILTO_DISPATCHER.getKey() ) ) {

            final String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            StringBuilder sb = new StringBuilder();
            // Rows [x] and [y] are joined to "x;y"; the trailing ';' is cut, and no rows give "".
            Arrays.asList( rows ).stream().forEach( row -> sb.append( row[0] ).append( ";" ) );
            if( sb.length() > 0) {
                sb.setLength( sb.length() -1 );
            }
            settings.save( key, sb.toString() );
            return ConfigStructure.SaveState.SAVE;
        }


        if( key.equals( HDConfigKeys.FREIFELDER.getKey() ) ) {
            // Rows become a FreifeldSettingList; an unknown field or type name throws from the
            // enum valueOf call.
            String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            FreifeldSettingList list = getFreifeldSettingsFromStringArrayArrayJson( rows );
            settings.save( key, list.toString() );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.startsWith( HDConfigKeys.CLIENT_MAIL.getKey() + ".") ) {
            // The two selects .address and .forced share CLIENT_MAIL, stored as "forced;address";
            // the other half comes from the original value and forced defaults to "1". Original ""
            // with address A gives "1;A"; original "1;A" with forced 2 gives "2;A".
            String subkey = key.substring( HDConfigKeys.CLIENT_MAIL.getKey().length() + 1 );
            String currentSetting = settings.getOriginalValue( HDConfigKeys.CLIENT_MAIL );
            String forced = "";
            String address = "";

            if( currentSetting.indexOf( ';' ) != -1) {
                forced = currentSetting.substring( 0, currentSetting.indexOf( ';' ) );
                address = currentSetting.substring( currentSetting.indexOf( ';' ) + 1 );
            }
            if( subkey.equals( "address" ) ) {
                address = value;
            } else if( subkey.equals( "forced" ) ) {
                forced = value;
            }
            if( forced.length() == 0 ) {
                forced = "1";
            }

            String newValue = (address.length() > 0 || forced.length() > 0) ? forced + ";" + address : "";

            settings.save( HDConfigKeys.CLIENT_MAIL.getKey(), newValue );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.equals( HDConfigKeys.MAIL_ACCOUNTS.getKey() ) ) {
            // The account editor's value is converted to an EmailAccountList and written back as
            // JSON.
            EmailAccountList emailAccountList =
                EmailAccountListConfigProperty.convertToList( value, t -> translate( settings, t ) );
            settings.save( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( emailAccountList ) );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.equals( HDConfigKeys.DB_CONFIGS.getKey() ) ) {
            // The submitted value is not read; the list is rebuilt from the edited rows plus the
            // original HDS entry by getDatabaseConfigInfoList.
            final DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
            settings.save( HDConfigKeys.DB_CONFIGS, new Json().toJson( list ) );
            return ConfigStructure.SaveState.SAVE;
        }
        if( key.equals( HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) ) {
            // Likewise rebuilt from the edited LDAP rows.
            final LdapConnectionInfoMap map = getLdapConnectionInfos( settings );
            settings.save( HDConfigKeys.LDAP_CONNECTION_INFOS, new Json().toJson( map ) );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.equals( HDConfigKeys.ADDON_CONFIGS.getKey() ) ) {
            // The addon editor's value is converted to an AddonConfigList and stored as JSON.
            AddonConfigList addonConfigInfoList = AddonListConfigProperty.convertToList(value);
            settings.save( HDConfigKeys.ADDON_CONFIGS, new Json().toJson( addonConfigInfoList) );
            return ConfigStructure.SaveState.SAVE;
        }

        if( key.equals( HDConfigKeys.FOREIGN_KEY_COLUMN.getKey() )) {
            // The empty choice is stored as null and any other value returns NONE below; because
            // this check owns the else branch, the HDS, trigger and table cases are never reached
            // for this key.
            if( "".equals( value )) {
                settings.save( HDConfigKeys.FOREIGN_KEY_COLUMN, null );
                return ConfigStructure.SaveState.SAVE;
            }
        } else {

            if( key.startsWith( "HDS" ) ) {
                // Main form fields map onto the HDS entry, e.g. "HDSportmysql" becomes portmysql;
                // the whole list is then saved, so each HDS field change writes DB_CONFIGS.
                key = key.substring( 3 );
                final DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                DatabaseConfigInfo hds = getHDS( list, settings );
                setDbConfigInfoValueForKey( key, value, hds );
                // A driver change clears the port in setDbConfigInfoValueForKey; with no key
                // containing "port" among the values the port is set to "". host and hostmssql are
                // applied again because their setters depend on the driver, so a host applied
                // under the old driver may have been ignored.
                if( key.equalsIgnoreCase("Treiber") ) {
                    Set<Object> changedKeys = settings.getValues().keySet();
                    if(changedKeys.stream().filter( s -> s.toString().toLowerCase().contains( "port" )).count() == 0) {
                        setDbConfigInfoValueForKey( "port", "", hds );
                    }
                    if( changedKeys.contains("HDShost") ) {
                        setDbConfigInfoValueForKey( "host", settings.getValue( "HDShost" ), hds );
                    }
                    if( changedKeys.contains( "HDShostmssql" )) {
                        setDbConfigInfoValueForKey( "hostmssql", settings.getValue( "HDShostmssql" ), hds );
                    }
                }
                settings.save( HDConfigKeys.DB_CONFIGS, new Json().toJson( list ) );
                return ConfigStructure.SaveState.SAVE;
            }
            if( key.startsWith( "TRIGGER_" )) {
                // TRIGGER_MAIL_IN is stored as MAIL_IN in the TRIGGER_FILES map, and the triggers
                // are read again right away from the updated map.
                key = key.substring("TRIGGER_".length());
                String v = settings.getValue( HDConfigKeys.TRIGGER_FILES );
                HashMap<String,String> map = (HashMap<String, String>)new Json().fromJson( v, HashMap.class );
                map.put(key, value);
                settings.save(HDConfigKeys.TRIGGER_FILES, new Json().toJson( map ));
                ServerUtilities.TRIGGERS.readTriggers(map);
                return ConfigStructure.SaveState.SAVE;
            }

            if( key.equals( HDConfigKeys.TICKET_ID_DEF_LIST.getKey() ) ) {
                // If this ticketIDDefList is empty we insert "TicketID"
                final String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
                TicketIdDefList list = new TicketIdDefList();
                Arrays.asList( rows ).stream().map( row -> row[0]).filter( row -> !row.isEmpty() ).distinct().forEach( row -> list.add(row));
                if( list.size() == 0) {
                    list.add( DEFAULT_TICKET_ID_STRING );
                }
                settings.save( key, new Json().toJson( list ) );
                return ConfigStructure.SaveState.SAVE;
            }

            if( key.equals( "mailheaders" ) ) {
                final String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
                HashMap<String, String> result = new HashMap<>();
                // Rows with both cells blank are dropped; for a repeated name the later row wins,
                // since HashMap.put replaces the earlier value.
                Arrays.asList( rows ).stream()
                    .filter( row -> (row[0].trim().length() > 0 || row[1].trim().length() > 0) )
                    .forEach( row -> {
                        String s = result.put(row[0], row[1]);
                    } );
                settings.save( key, new Json().toJson( result ) );
                return ConfigStructure.SaveState.SAVE;
            }
            
            if( key.equals( "email.filefilter" ) ) {
                final String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
                HashMap<String, String> result = new HashMap<>();
                // Same conversion for attachment filters: type to behaviour, blank rows dropped,
                // later rows win.
                Arrays.asList( rows ).stream()
                        .filter( row -> (row[0].trim().length() > 0 || row[1].trim().length() > 0) )
                        .forEach( row -> {
                            String s = result.put(row[0], row[1]);
                        } );
                settings.save( key, new Json().toJson( result ) );
                return ConfigStructure.SaveState.SAVE;
            }

            if(key.equals(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.getKey()) || key.equals(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD.getKey()) || key.equals(HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.getKey()) || key.equals(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD.getKey())) {
                // Thresholds are cut, not rounded, to two decimals: "1.239" gives 123.9, cast to
                // 123, stored as 1.23; negative values are cut toward zero. Blank input is stored
                // as "".
                if(value != null && value.trim().length() > 0) {
                    value = "" + ((int)(Double.valueOf( value )*100.0))/100.0;
                } else {
                    value = "";
                }
                settings.save( key, value );
                return ConfigStructure.SaveState.SAVE;
            }

            if( key.equals( HDConfigKeys.JTAPI_NATIONALVW.getKey() )) {
                // Blank values and values already starting with '+' return NONE at the end; only
                // the case that needed the added '+' is stored here.
                if( value != null && value.trim().length() > 0 && !value.startsWith( "+" ) ) {
                    value = "+" + value;
                    settings.save( key, value );
                    return ConfigStructure.SaveState.SAVE;
                }
            } else if( key.equals( HDConfigKeys.LOGO_FILE.getKey() )) {
                // A relative local logo path outside client/images is resolved into the client
                // image directory and stored relative to the base location; URLs, absolute paths
                // and client/images paths return NONE.
                if(value.trim().length() > 0 && !value.startsWith( "http:" ) && !value.startsWith( "https:" )) {
                    Path path = Paths.get( value );
                    if( !path.isAbsolute() ) {
                        if( !path.toFile().toString().toLowerCase().replace( '\\', '/' ).startsWith( "client/images" ) ) {
                            path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
                            path = AppDataLocation.getBaseLocationPath().relativize( path );
                            value = path.toString();
                            settings.save( key, value );
                            return ConfigStructure.SaveState.SAVE;
                        }
                    }
                }
            }

        }
        // Reached for keys not handled above and for the cases of FOREIGN_KEY_COLUMN,
        // JTAPI_NATIONALVW and LOGO_FILE that store nothing here.
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Takes a key value entry and assigns it to a Database.
     *
     * @param key is the databases key-value should be assigned to
     * @param value the databases values
     * @param hds to set the values on
     */
    protected void setDbConfigInfoValueForKey( String key, String value, DatabaseConfigInfo hds ) {
        // a "null" port value is ignored
        if( key.startsWith( "port" ) && "null".equals( value ) ) {
            return;
        }

        // Keys match case-insensitively, so the main form's German names and the dialog's English
        // names reach the same setters; keys without a case change nothing.
        switch( key.toLowerCase() ) {
            case "catalog":
                // Catalog and ODBC source share one field: catalog is ignored for odbc and
                // odbcsource is used only for odbc.
                if( !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) ) {
                    hds.setCatalog( value );
                }
                break;
            case "odbcsource":
                if( DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) ) {
                    hds.setCatalog( value );
                }
                break;
            case "benutzername":
            case "user":
                hds.setUser( value );
                break;
            case "passwort":
            case "password":
                hds.setDecodedPassword( value.toCharArray() );
                break;
            case "treiber":
            case "driver":
                // The value must be a DatabaseType name such as inetdae7 or mysql, otherwise
                // valueOf throws IllegalArgumentException.
                hds.setDriver( DatabaseConfigInfo.DatabaseType.valueOf( value ) );
                // reset the port when the driver changes
                hds.setPort( null );
                break;
            case "hostmssql":
                // hostmssql applies only to inetdae7 and host only to every other driver, so which
                // host value sticks depends on the driver already set.
                if( DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() ) ) {
                    hds.setHost( value );
                }
                break;
            case "host":
                if( !DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() ) ) {
                    hds.setHost( value );
                }
                break;
            case "port":
                // A bare port key is applied for any driver; save uses it with "" after a driver
                // change.
                hds.setPort( value );
                break;
            case "portmysql":
                // Driver-specific port keys apply only when the current driver matches, so
                // portmssql is ignored while the driver is mysql.
                if( DatabaseConfigInfo.DatabaseType.mysql.equals( hds.getDriver() ) ) {
                    hds.setPort( value );
                }
                break;
            case "portmssql":
                if( DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() ) ) {
                    hds.setPort( value );
                }
                break;
            case "portoracle":
                if( DatabaseConfigInfo.DatabaseType.inetora.equals( hds.getDriver() ) ) {
                    hds.setPort( value );
                }
                break;
            case "sid":
                hds.setSid( value );
                break;
            case "url":
                hds.setCustomUrl( value );
                break;
        }
    }

    /**
     * Each row must be [Freifeld name, database, query name, FreifeldType name]; unknown names
     * throw from valueOf.
     */
    private FreifeldSettingList getFreifeldSettingsFromStringArrayArrayJson( String[][] rows ) {
        FreifeldSettingList list = new FreifeldSettingList();
        for( String[] row : rows ) {
            FreifeldSetting setting = new FreifeldSetting( Freifeld.valueOf( row[0] ) );
            setting.setDatabase( row[1] );
            setting.setQueryName( row[2] );
            setting.setFreifeldType( FreifeldType.valueOf( row[3] ) );
            list.add( setting );
        }
        return list;
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        // Adds client-side rules for the automails, database and client categories, then lets the
        // superclass add its own for every category.
        ConditionGenerator g = new ConditionGenerator();
        if( categoryKey.equals(CATEGORY_EMAIL_AUTOMAILS) ) {
            // The dispatcher address table is enabled when any of the four dispatcher mail flags
            // equals "true".
            ConfigCondition manu = g.createCondition().property( HDConfigKeys.MAIL_MANU_ESCA_DISP ).equals().value( "true" );
            ConfigCondition auto = g.createCondition().property( HDConfigKeys.MAIL_AUTO_ESCA_DISP ).equals().value( "true" );
            ConfigCondition anf = g.createCondition().property( HDConfigKeys.MAIL_ANFRAGE_DISP ).equals().value( "true" );
            ConfigCondition dead = g.createCondition().property( HDConfigKeys.MAIL_DEADLINE_DISP ).equals().value( "true" );
            ConfigCondition atLeastOne = g.createCondition().or(new ConfigCondition[]{manu, auto, anf, dead});
            actions.add( g.enableActionFor( atLeastOne, HDConfigKeys.MAILTO_DISPATCHER) );
            // The warning label group is hidden unless MAIL_HOST is exactly ""; a null value also
            // hides it because "".equals(null) is false.
            if( !"".equals(settings.getValue( HDConfigKeys.MAIL_HOST ) ) ) {
                actions.add( g.visibleActionFor( ConfigCondition.FALSE, PROP_GROUP_AUTOMAIL_WARNING_LABEL) );
            }
        } else if(categoryKey.equals( CATEGORY_DB )) {
            // Visibility per driver: HDShost for mysql and inetora, HDShostmssql and HDSportmssql
            // for inetdae7, each other port for its driver, HDSCatalog unless odbc or inetora,
            // HDSODBCSource only for odbc, user and password unless odbc, HDSSID for inetora.
            ConfigCondition isOracle = g.createCondition().property( "HDSTreiber" ).equals().value( "inetora" );
            ConfigCondition isOther = g.createCondition().property( "HDSTreiber" ).equals().value( "other" );
            ConfigCondition isODBC = g.createCondition().property( "HDSTreiber" ).equals().value( "odbc" );
            ConfigCondition isMysql = g.createCondition().property( "HDSTreiber" ).equals().value( "mysql" );
            ConfigCondition isMssql = g.createCondition().property( "HDSTreiber" ).equals().value( "inetdae7" );
            ConfigCondition isOtherOrODBCOrMssql = g.createCondition().or( new ConfigCondition[]{ isOther, isODBC, isMssql });
            ConfigCondition isOneOfTheThree = g.createCondition().or( new ConfigCondition[]{ isMssql, isMysql, isOracle });
            // Advanced mode becomes a constant condition, so HDSURL shows only in advanced mode
            // and only for the three named driver types.
            ConfigCondition isAdvanced = advanced ? g.alwaysTrue() : g.alwaysFalse();
            ConfigCondition showURL = g.createCondition().and(new ConfigCondition[]{ isOneOfTheThree, isAdvanced });
            actions.add( g.visibleActionFor( g.createCondition().not( isOtherOrODBCOrMssql ), "HDShost" ) );
            actions.add( g.visibleActionFor( isMssql, "HDShostmssql" ) );
            actions.add( g.visibleActionFor( isMssql, "HDSportmssql" ) );
            actions.add( g.visibleActionFor( isMysql, "HDSportmysql" ) );
            actions.add( g.visibleActionFor( isOracle, "HDSportoracle" ) );
            actions.add( g.visibleActionFor( g.createCondition().not( g.createCondition().or( new ConfigCondition[]{isODBC, isOracle} ) ), "HDSCatalog" ) );
            actions.add( g.visibleActionFor( isODBC, "HDSODBCSource" ) );
            actions.add( g.visibleActionFor( g.createCondition().not(isODBC), "HDSBenutzername" ) );
            actions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "HDSPasswort" ) );
            actions.add( g.visibleActionFor( isOracle, "HDSSID" ) );
            actions.add( g.visibleActionFor( showURL, "HDSURL" ) );
        } else if( categoryKey.equals(CATEGORY_CLIENT)) {
            // Checkboxes .32 and .4 are enabled only while checkbox .2 is "true"; bit 2 is in
            // FLIPPED_BITS, so this tests the shown state, not the stored bit.
            ConfigCondition isStepEditing = g.createCondition().property( HDConfigKeys.CLIENT_START_OPTION.getKey() +".2" ).equals().value( "true" );

            actions.add( g.enableActionFor( isStepEditing, HDConfigKeys.CLIENT_START_OPTION.getKey() + ".32") );
            actions.add( g.enableActionFor( isStepEditing, HDConfigKeys.CLIENT_START_OPTION.getKey() + ".4") );
        }
        super.addConditionsTo( actions, categoryKey, advanced, settings );
    }

    @Override
    public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings ) {
        // Returns pairs of group key and category key; four pairs are added only in normal mode
        // and four in both modes.
        PairList<String, String> result = new PairList<>();

        if( !advanced ) {
            result.add( "categorygroup.system", "category.logging" );
            result.add( "categorygroup.report", "category.behavior" );
            result.add( "categorygroup.report", "category.font" );
            result.add( "categorygroup.components", "category.repository" );
        }
        result.add( "categorygroup.security", "category.ipfilter" );
        result.add( "categorygroup.security", "category.reportLocations" );
        result.add( "categorygroup.security", "category.urlParameter" );
        result.add( "categorygroup.components", "category.email" );

        return result;
    }

    @Override
    protected void addBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                              @Nonnull ConfigStructureSettings settings, int bitMask ) {
        // Bits in FLIPPED_BITS get an inverted checkbox through addFlippedBitMaskTo; save applies
        // the matching inversion, so both rely on the same list.
        if(Arrays.asList( FLIPPED_BITS ).contains( bitMask ) ) {
            addFlippedBitMaskTo( configProperties, configKey, settings, bitMask );
        } else {
            super.addBitMaskTo( configProperties, configKey, settings, bitMask );
        }
    }

    @Override
    @Nullable
    public List<LocalizedKey> getSelectValues(@Nonnull String key, String filter, ConfigStructureSettings settings) {
        // Both host fields share a server list cached for 10000 ms: a call after that clears it
        // and rescans, so calls within the window reuse one SqlServerSearcher result. Hosts match
        // by case-insensitive prefix, so filter "sr" matches SRV01.
        if("hostmssql".equals( key ) || "HDShostmssql".equals( key )) {
            if( (System.currentTimeMillis() - lastScan) > 10000) {
                availableSqlServers = null;
                lastScan = System.currentTimeMillis();
            }
            if(availableSqlServers == null) {
                availableSqlServers = SqlServerSearcher.generateList();
            }
            return availableSqlServers.stream().filter( dci -> dci.getHost().toLowerCase().startsWith( filter.toLowerCase() ) ).map( dci -> new LocalizedKey(dci.getHost(), dci.getHost())).collect( Collectors.toList() );
        }
        return super.getSelectValues( key, filter, settings );
    }

}

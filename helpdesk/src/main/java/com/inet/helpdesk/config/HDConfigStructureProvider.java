/*
 * Supplies the helpdesk parts of a configuration structure. It adds a communication group, several
 * categories and their property groups, and builds the editable properties of each property group.
 * It also runs button actions such as database, LDAP and mail account connection tests, validates
 * categories, turns edited table and field values into their stored forms on save, and defines
 * visibility rules, enable rules and dropdown options. Most methods read through
 * ConfigStructureSettings, where unsaved changes (getChangedValue) are preferred over current
 * values (getValue) and the values before editing (getOriginalValue). The helpdesk's own database
 * is the entry named "HDS" inside the DB_CONFIGS JSON list; the UI edits it through flat
 * "HDS"-prefixed fields, which getDatabaseConfigInfoList, getHDS and setDbConfigInfoValueForKey
 * merge back into that list. The only mutable instance state is the cached SQL server list and its
 * scan time, both used by getSelectValues.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.utils.SqlServerSearcher;
import com.inet.helpdesk.mail.reader.EmailReader_ErrorHandler;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.list.PairList;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.BaseEmail;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import srv.ServerUtilities;
import srv.automatic.LdapUtilities;

/**
 * This class contains definitions for the helpdesk core configuration.
 */
public class HDConfigStructureProvider extends AbstractStructureProvider {

    // helpdesk categories:
    private static final String CATEGORY_EMAIL_AUTOMAILS = "helpdesk.email.automails";

    /**
     * the category id for 'Login'
     */
    private static final String CATEGORY_LOGIN = "category.login";

    /**
     * Category keys registered by addCategoriesTo and matched again as switch cases in the other
     * callbacks, so a changed string has to stay identical in every one of those places.
     */
    private static final String CATEGORY_EMAIL_SENDEN = "helpdesk.email.senden";

    private static final String CATEGORY_EMAIL_EINLESEN = "helpdesk.email.einlesen";

    private static final String CATEGORY_EMAIL_ACCOUNTS = "helpdesk.email.accounts";

    private static final String CATEGORY_DB = "helpdesk.main.db";

    private static final String CATEGORY_JAVASCRIPT_TRIGGER = "helpdesk.main.trigger";

    /**
     * Property group keys: addPropertyGroupsTo registers them under a category and addPropertiesTo
     * switches on the same strings to fill them, so each value must match in both places.
     */
    public static final String PROP_GROUP_HELPDESK_DB = "helpdesk.main.db.hds";

    public static final String PROP_GROUP_HELPDESK_LOGIN = "helpdesk.main.login.helpdesk";

    public static final String PROP_GROUP_DB = "helpdesk.main.db.main";

    public static final String PROP_GROUP_LDAP_DBS = "helpdesk.main.db.ldap";

    public static final String PROP_GROUP_TRIGGER = "helpdesk.main.trigger.main";

    public static final String PROP_GROUP_GENERAL = "helpdesk.main.general.main";

    // emails:
    public static final String PROP_GROUP_EMAIL_RESOURCE = "helpdesk.email.automails.resource";

    /**
     * These two groups are registered with sort order 0 and no title and hold only a label
     * property; addConditionsTo hides the automail warning label when SMTP is configured.
     */
    public static final String PROP_GROUP_TRIGGER_TITLE_LABEL = "trigger.title_label";

    public static final String PROP_GROUP_AUTOMAIL_WARNING_LABEL = "automail.warning_label";

    public static final String PROP_GROUP_EMAIL_DISPATCHER = "helpdesk.email.automails.dispatcher";

    public static final String PROP_GROUP_EMAIL_USER = "helpdesk.email.automails.user";

    public static final String PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL = "helpdesk.email.senden.client";

    public static final String PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDER_REIHENFOLGE = "helpdesk.email.senden.client.senden.reihenfolge";

    public static final String PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER = "helpdesk.email.senden.resToAbsender";

    public static final String PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS = "helpdesk.email.senden.mailHeaders";

    public static final String PROP_GROUP_AUTOMAILS_ANDERE = "helpdesk.automails.andere";

    public static final String PROP_GROUP_EMAIL_EINLESEN = "helpdesk.email.einlesen.main";

    public static final String PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS = "helpdesk.email.einlesen.main.tags";

    public static final String PROP_GROUP_EMAIL_EINLESEN_AUTO_HEADER = "helpdesk.email.einlesen.main.autoheader";

    public static final String PROP_GROUP_EMAIL_ACCOUNTS = "helpdesk.email.accounts.main";

    /**
     * Action keys dispatched by action(). ACTION_TEST_DB is the button on the HDS property group,
     * while the ".new" keys test values typed into the dialogs for a new database or LDAP entry.
     */
    private static final String ACTION_TEST_DB = "helpdesk.db.testdb";

    private static final String ACTION_TEST_DB_NEW = "helpdesk.db.testdb.new";

    private static final String ACTION_TEST_LDAP_NEW = "helpdesk.db.testldap.new";

    /**
     * the constant to identify the test email action
     */
    public static final String ACTION_TEST_EMAIL = "helpdesk.testemail";

    /**
     * the constant to identify the all accounts email action
     */
    public static final String ACTION_TEST_ALL_EMAIL_ACCOUNTS = "helpdesk.testallemailaccounts";

    /**
     * Handled in action() by validateSingleTrigger; validate() reaches the same method for the
     * "trigger.edit" category.
     */
    private static final String ACTION_VALIDATE_TRIGGER = "helpdesk.trigger.validate";

    /**
     * Bits of the client start option whose checkbox means the opposite of the bit. addBitMaskTo
     * shows them inverted, and save negates the submitted boolean before applying them, so both
     * depend on this array. The elements are Integer objects, so Arrays.asList(...).contains
     * compares them with autoboxed int values by equality.
     */
    static final Integer[] FLIPPED_BITS = {Integer.valueOf(0x4000), Integer.valueOf(0x20000000)};

    /**
     * Only passed on to EmailAccountListConfigProperty when the mail accounts group is built.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Cache of discovered SQL server instances for the host dropdown. getSelectValues clears it
     * once more than 10000 ms have passed since lastScan and refills it when it is null.
     */
    private DatabaseConfigInfoList availableSqlServers;

    /**
     * Time of the last cache reset in epoch milliseconds; the start value 0 makes the first lookup
     * exceed the 10000 ms window and scan.
     */
    private long lastScan = 0L;

    /**
     * Create a new HDConfigStructureProvider.
     * @param connectionFactory the connection factory that is registerred from the module
     */
    public HDConfigStructureProvider( ConnectionFactory connectionFactory ) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Adds the communication group regardless of the advanced flag; the system and components
     * groups that addCategoriesTo also fills are not added here.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                             @Nonnull ConfigStructureSettings settings ) {
        groups.add( getCommunicationGroup( settings ) );
    }

    /**
     * @param settings the settings of the configuration
     * @return the group of the categories of the communication, e.g. the e-mail accounts
     */
    private ConfigGroup getCommunicationGroup( @Nonnull ConfigStructureSettings settings ) {
        // Sort order 300; the group key doubles as the translation key for the group's title.
        return new ConfigGroup( 300, "categorygroup.communication", translate( settings, "categorygroup.communication" ) );
    }

    /**
     * Adds categories for only three group keys; the first number is the sort order within the
     * group and the last argument is a further identifier per category. Any other group key adds
     * nothing.
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        switch( groupKey ) {
            case "categorygroup.system":
                categories.add( new ConfigCategory( 70, CATEGORY_DB, translate( settings, "DATENBANK" ),
                    "system.database" ) );
                break;
            case "categorygroup.components":
                categories.add( new ConfigCategory( 123, CATEGORY_JAVASCRIPT_TRIGGER, translate( settings, "TRIGGER" ),
                    "components.trigger" ) );
                break;
            case "categorygroup.communication":
                categories.add( new ConfigCategory( 131, CATEGORY_EMAIL_ACCOUNTS,
                    translate( settings, "EMAILACCOUNTS" ), "email.accounts" ) );
                categories.add( new ConfigCategory( 132, CATEGORY_EMAIL_AUTOMAILS, translate( settings, "AUTOMAILS" ),
                    "email.automails" ) );
                categories.add( new ConfigCategory( 134, CATEGORY_EMAIL_SENDEN, translate( settings, "SENDEN" ),
                    "email.senden" ) );
                categories.add( new ConfigCategory( 135, CATEGORY_EMAIL_EINLESEN, translate( settings, "EINLESEN" ),
                    "email.einlesen" ) );
                break;
            default:
                break;
        }
    }

    /**
     * Maps a category key to a bundled image on the classpath. getResource yields null when the
     * image is missing, and unknown keys or any exception during the lookup also give null, so
     * callers get null rather than an error.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey ) {
        try {
            switch( categoryKey ) {
                case CATEGORY_DB:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/dataconnection_48.png" );
                case CATEGORY_JAVASCRIPT_TRIGGER:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/jscript_trigger_48.png" );
                case CATEGORY_EMAIL_AUTOMAILS:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/email_auto_48.png" );
                case CATEGORY_EMAIL_SENDEN:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/email_send_48.png" );
                case CATEGORY_EMAIL_EINLESEN:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/email_receive_48.png" );
                case CATEGORY_EMAIL_ACCOUNTS:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/email_server_in_48.png" );
                default:
                    return null;
            }
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Registers property groups per category; the first number is the sort order, so groups with 0
     * come first. A group that gets a ConfigAction shows a button whose key comes back through
     * action(), and several groups are added only in advanced mode.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings ) {
        switch( categoryKey ) {
            // The login group has no title and holds only the client start option bit 0x4000; see
            // addPropertiesTo.
            case CATEGORY_LOGIN: // start option
                configPropertyGroups.add( new ConfigPropertyGroup( 400, PROP_GROUP_HELPDESK_LOGIN ) );
                break;
            case CATEGORY_DB:
                // The test button sends ACTION_TEST_DB, which tests the stored HDS entry after
                // applying the edited HDS fields.
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_HELPDESK_DB,
                    translate( settings, "inetHelpDeskDatenbank" ), new ConfigAction( ACTION_TEST_DB,
                        translate( settings, ACTION_TEST_DB ) ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124, PROP_GROUP_LDAP_DBS,
                    translate( settings, "LdapDatenbanken" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 125, PROP_GROUP_DB,
                    translate( settings, "WeitereDatenbanken" ) ) );
                break;
            case CATEGORY_JAVASCRIPT_TRIGGER:
                configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_TRIGGER_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_TRIGGER,
                    translate( settings, "TRIGGER" ) ) );
                break;
            case CATEGORY_EMAIL_AUTOMAILS:
                // With sort order 0, this label group sits above the automail groups.
                configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_AUTOMAIL_WARNING_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_EMAIL_RESOURCE,
                    translate( settings, "AutoEmailsanRessourcen" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124, PROP_GROUP_EMAIL_DISPATCHER,
                    translate( settings, "AutoEmailsanDispatcher" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 126, PROP_GROUP_EMAIL_USER,
                    translate( settings, "AutoEmailsanBenutzer" ) ) );
                // Advanced mode only; addPropertiesTo checks advanced again before it fills this
                // group.
                if( advanced ) {
                    configPropertyGroups.add( new ConfigPropertyGroup( 127, PROP_GROUP_AUTOMAILS_ANDERE,
                        translate( settings, "AndereEinstellungen" ) ) );
                }
                break;
            case CATEGORY_EMAIL_SENDEN:
                configPropertyGroups.add( new ConfigPropertyGroup( 126, PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL,
                    translate( settings, "EmailDialogimClient" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 128,
                    PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDER_REIHENFOLGE,
                    translate( settings, "EmailDialogimClientAbsendenReihenfolge" ) ) );
                // Headers and the resource-to-sender map are advanced only; their builders in
                // addPropertiesTo repeat the check.
                if( advanced ) {
                    configPropertyGroups.add( new ConfigPropertyGroup( 129, PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS,
                        translate( settings, "EmailHeader" ) ) );
                    configPropertyGroups.add( new ConfigPropertyGroup( 130,
                        PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER, translate( settings, "RessourcenAbsender" ) ) );
                }
                break;
            case CATEGORY_EMAIL_EINLESEN:
                configPropertyGroups.add( new ConfigPropertyGroup( 127, PROP_GROUP_EMAIL_EINLESEN,
                    translate( settings, "EmpfangenvonEmails" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 129, PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS,
                    translate( settings, "EmpfangenvonEmails_Params" ) ) );
                // The reset button sends "resetHeadersToDefault"; action() answers it by writing
                // the default rules into the working values.
                if( advanced ) {
                    configPropertyGroups.add( new ConfigPropertyGroup( 130, PROP_GROUP_EMAIL_EINLESEN_AUTO_HEADER,
                        translate( settings, "EmpfangenvonEmails_Autoheader" ), new ConfigAction(
                            "resetHeadersToDefault", translate( settings, "resetHeadersToDefault" ) ) ) );
                }
                // The ticket ID settings group shares this category; sort order 123 places it
                // before the mail reading groups numbered 127 and up.
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_GENERAL ) );
                break;
            case CATEGORY_EMAIL_ACCOUNTS:
                // The button sends ACTION_TEST_ALL_EMAIL_ACCOUNTS, which starts the two-step test
                // in action().
                configPropertyGroups.add( new ConfigPropertyGroup( 128, PROP_GROUP_EMAIL_ACCOUNTS,
                    translate( settings, "EmailKonten" ), new ConfigAction( ACTION_TEST_ALL_EMAIL_ACCOUNTS,
                        translate( settings, ACTION_TEST_ALL_EMAIL_ACCOUNTS ) ) ) );
                break;
            default:
                break;
        }
    }

    /**
     * Runs a button action and reports the outcome as messages. Valid and Invalid messages carry a
     * text, while Reload messages carry an action key and ask the UI to reload. Some actions write
     * into settings.getValues() so that the reload shows their result. Unknown keys go to the
     * superclass.
     */
    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ConfigStructureSettings settings ) {
        switch( actionKey ) {
            case ACTION_VALIDATE_TRIGGER:
                validateSingleTrigger( messages, settings );
                break;
            case ACTION_TEST_LDAP_NEW:
                // Builds the LDAP entry from the dialog's unsaved values. The double-brace
                // initializer creates an anonymous HashMap subclass and fills it in its instance
                // initializer.
                LdapConnectionInfo conInfo = LdapConnectionInfoListConfigProperty.convertToEntry( new HashMap<String, String>() {

                    {
                        put( "name", settings.getChangedValue( "name" ) );
                        put( "user", settings.getChangedValue( "user" ) );
                        put( "host", settings.getChangedValue( "host" ) );
                        put( "ssl", settings.getChangedValue( "ssl" ) );
                        put( "password", settings.getChangedValue( "password" ) );
                        put( "domaene", settings.getChangedValue( "domaene" ) );
                        put( "portldap", settings.getChangedValue( "portldap" ) );
                        put( "portldaps", settings.getChangedValue( "portldaps" ) );
                        put( "searchContext", settings.getChangedValue( "searchContext" ) );
                    }
                } );
                DirContext ldapCtx = null;
                try {
                    // getAttributes on the empty name makes a real request, so a context that
                    // opens but cannot read still fails here. On success the message is the
                    // "VerbM" text followed by the host.
                    ldapCtx = LdapUtilities.getDirContext( conInfo );
                    ldapCtx.getAttributes( "" );
                    String msg = ServerUtilities.getLangMsg( "VerbM" );
                    msg = msg + conInfo.getHost();
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, msg, "" ) );
                } catch( NamingException exc ) {
                    HDLogger.debug( exc );
                    // Shows the root cause message when one exists, otherwise the exception's own
                    // message, after the host and a colon.
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, conInfo.getHost() + ": "
                        + (exc.getRootCause() == null ? exc.getMessage() : exc.getRootCause().getMessage()), "" ) );

                } finally {
                    // The context is closed in finally, so a failed attribute read does not leave
                    // it open; a failure while closing is only logged.
                    if( ldapCtx != null ) {
                        try {
                            ldapCtx.close();
                        } catch( NamingException closeExc ) {
                            HDLogger.debug( closeExc );
                        }
                    }
                }
                break;
            case ACTION_TEST_DB_NEW:
                // Tests the values typed into the new database dialog. It uses a fresh
                // DatabaseConfigInfo that is never added to any list, so nothing is stored.
                DatabaseConfigInfo hds = new DatabaseConfigInfo();
                // Keys use the dialog's lowercase names, which setDbConfigInfoValueForKey matches
                // case-insensitively. "driver" must stay first, because stream order follows the
                // list: setting the driver resets the port and decides whether the later host,
                // port and catalog keys are kept.
                List<String> dbSettings = Arrays.asList( new String[]{"driver", "hostmssql", "host", "portmssql",
                                                                      "portmysql", "portoracle", "odbcsource",
                                                                      "catalog", "sid", "user", "password", "url"} );
                // Without a driver no test runs. The break leaves the switch after the NeedDriver
                // message, which also marks hds Invalid.
                if( settings.getValue( "driver" ) == null || settings.getValue( "driver" ).trim().isEmpty() ) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedDriver" ) );
                    break;
                }
                // Keys whose value is null are skipped, so unset fields keep the defaults of the
                // new DatabaseConfigInfo.
                dbSettings.stream().filter( key -> settings.getValue( key ) != null ).forEach( key -> {
                    setDbConfigInfoValueForKey( key, settings.getValue( key ), hds );
                } );
                String className = hds.getDriverClassName();
                // A custom URL is kept only for the other and unknown driver types. For every
                // other driver it is dropped, so the URL comes from host, port and catalog.
                if( !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() )
                    && !DatabaseConfigInfo.DatabaseType.unknown.equals( hds.getDriver() ) ) {
                    hds.setCustomUrl( null );
                }
                // A catalog is required unless the driver class is "com.inet.ora.OraDriver" or the
                // driver is odbc or other. Example: driver mysql with catalog "" and no custom URL
                // gives NeedCatalog before any connection attempt.
                final boolean emptyDbForNonOracle = !"com.inet.ora.OraDriver".equals( className )
                    && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() )
                    && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() ) && hds.getCatalog().isEmpty();
                if( emptyDbForNonOracle && hds.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedCatalog" ) );
                } else if( hds.getHost().isEmpty() && !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() )
                    && !DatabaseConfigInfo.DatabaseType.other.equals( hds.getDriver() )
                    && hds.getCustomUrl() == null ) {
                    // Reached when a host is needed but empty, that is for any driver except odbc
                    // and other, when there is no custom URL.
                    addValidationMessage( settings, messages, hds, translate( settings, "NeedHost" ) );
                } else {
                    // ServerUtilities.testDB returns a message string; addValidationMessage treats
                    // null as a working connection and any other text as the error.
                    String msg = ServerUtilities.testDB( hds.getUrl(), hds.getDecodedPassword(), hds.getUser(),
                        className, null, false );
                    addValidationMessage( settings, messages, hds, msg );
                }
                break;
            // Tests the stored HDS entry with the edited HDS fields applied on top. The connection
            // attempt runs first, but its result is reported only when the catalog and host checks
            // pass.
            case ACTION_TEST_DB: {
                DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                DatabaseConfigInfo hdsTest = getHDS( list, settings );
                String msg = testHDSConnection( settings, hdsTest );
                // Same rules as for a new entry, except that the inetora driver type, not the
                // class name, exempts the catalog.
                if( !DatabaseConfigInfo.DatabaseType.inetora.equals( hdsTest.getDriver() )
                    && !DatabaseConfigInfo.DatabaseType.odbc.equals( hdsTest.getDriver() )
                    && !DatabaseConfigInfo.DatabaseType.other.equals( hdsTest.getDriver() )
                    && hdsTest.getCatalog().isEmpty() && hdsTest.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hdsTest, translate( settings, "NeedCatalog" ) );
                } else if( hdsTest.getHost().isEmpty() && !DatabaseConfigInfo.DatabaseType.odbc.equals( hdsTest.getDriver() )
                    && !DatabaseConfigInfo.DatabaseType.other.equals( hdsTest.getDriver() )
                    && hdsTest.getCustomUrl() == null ) {
                    addValidationMessage( settings, messages, hdsTest, translate( settings, "NeedHost" ) );
                } else {
                    addValidationMessage( settings, messages, hdsTest, msg );
                }
                break;
            }
            case ACTION_TEST_EMAIL: {
                // The stored account list is parsed so that toEmailAccount also receives the
                // accounts as they were before editing. The dialog values are copied into a
                // HashMap for the conversion.
                EmailAccountList originalEmailAccountList = (EmailAccountList)new Json().fromJson( settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS ),
                                                                                                   EmailAccountList.class );
                HashMap<String, String> values = new HashMap( settings.getValues() );
                EmailAccount emailAccount = EmailAccountListConfigProperty.toEmailAccount( values,
                                                                                           t -> translate( settings, t ),
                                                                                           originalEmailAccountList );
                // A null or empty result counts as connected; any other text is reported as the
                // error.
                String errorMessage = EmailAccountListConfigProperty.checkEmailAccountConnection( emailAccount );
                if( !StringFunctions.isEmpty( errorMessage ) ) {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, errorMessage, "" ) );
                } else {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                                           translate( settings, "connected" ), "" ) );
                }
                break;
            }
            // Requests a trial license through the core provider, then asks for a reload under
            // this action key.
            case "action.generateTrial":
                CoreSystemStructureProvider.requestTrialLicense( settings );
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", actionKey ) );
                break;
            // Second step of the test-all-accounts action. The first step only returns a Reload
            // carrying this ".ok" key, so the UI calls back and the connection tests run here.
            // Each account row gets an "errorMessage" entry, and the rows are written into the
            // working values as JSON.
            case ACTION_TEST_ALL_EMAIL_ACCOUNTS + ".ok": {
                EmailAccountList originalEmailAccountList = (EmailAccountList)new Json().fromJson( settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS ),
                                                                                                   EmailAccountList.class );
                String validatedValue;
                @SuppressWarnings("unchecked")
                HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS,
                                                                                   HashMap[].class );
                // With no unsaved edits, the stored accounts are converted to row maps. The loop
                // pairs row i with stored account i, so convertAccountsToHashMaps must keep the
                // stored order and size.
                if( changedValue == null ) {
                    ArrayList<HashMap<String, String>> emailAccounts = EmailAccountListConfigProperty.convertAccountsToHashMaps( originalEmailAccountList,
                                                                                                                                 t -> translate( settings,
                                                                                                                                                 t ) );
                    @SuppressWarnings("unchecked")
                    HashMap<String, String>[] convertedOriginalValue = new HashMap[emailAccounts.size()];
                    for( int index = 0; index < emailAccounts.size(); index++ ) {
                        HashMap<String, String> account = emailAccounts.get( index );
                        EmailAccount emailAccount = originalEmailAccountList.get( index );
                        String errorMsg = EmailAccountListConfigProperty.checkEmailAccountConnection( emailAccount );
                        account.put( "errorMessage", errorMsg );
                        convertedOriginalValue[index] = account;
                    }
                    validatedValue = new Json().toJson( convertedOriginalValue );
                } else {
                    // Edited rows are converted back to accounts one at a time, and each result is
                    // written into the same row map. The JSON below therefore holds the edited
                    // values plus the test results.
                    for( HashMap<String, String> account : changedValue ) {
                        EmailAccount emailAccount = EmailAccountListConfigProperty.toEmailAccount( account,
                                                                                                   t -> translate( settings,
                                                                                                                   t ),
                                                                                                   originalEmailAccountList );
                        String errorMsg = EmailAccountListConfigProperty.checkEmailAccountConnection( emailAccount );
                        account.put( "errorMessage", errorMsg );
                    }
                    validatedValue = new Json().toJson( changedValue );
                }

                // Written only to the working values, not through settings.save, so the reloaded
                // table shows the results without storing them.
                settings.getValues().setProperty( HDConfigKeys.MAIL_ACCOUNTS.getKey(), validatedValue );
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", actionKey ) );
            }
                break;
            // First step: no test runs yet, only a Reload that names the ".ok" key handled above.
            case ACTION_TEST_ALL_EMAIL_ACCOUNTS:
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "",
                                                       ACTION_TEST_ALL_EMAIL_ACCOUNTS + ".ok" ) );
                break;
            case "mail.sender.order.add.0":
            case "mail.sender.order.add.1":
            case "mail.sender.order.add.2":
            // The last character of the action key is the sender key; "mail.sender.order.add.2"
            // gives "2". The Translator lambda translates only the first element of the array it
            // receives.
            case "mail.sender.order.add.3": {
                String key = actionKey.substring( actionKey.length() - 1, actionKey.length() );
                Translator translator = t -> translate( settings, t[0] );
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue( "MailSenderOrderList",
                                                                                               ArrayList.class );
                // With no unsaved list, the rows are rebuilt from the MAIL_SENDER_ORDER string of
                // the current configuration, read from ConfigurationManager rather than from
                // settings.
                if( changedValueRaw == null ) {
                    String string = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_SENDER_ORDER.getKey() );
                    changedValueRaw = MailSenderOrderListConfigProperty.getListFromMailSenderOrderKey( string,
                                                                                                       translator );
                }
                // Appends one row whose label comes from the key-to-label map for the chosen key.
                changedValueRaw.add( new HashMap<String, String>() {

                    {
                        put( "name", MailSenderOrderListConfigProperty.getMailSenderKeyToLabelMap( translator ).get( key ) );
                        put( "key", key );
                    }
                } );
                // Stored as JSON under "MailSenderOrderList", the same key that save() turns into
                // MAIL_SENDER_ORDER.
                settings.getValues().setProperty( "MailSenderOrderList", new Json().toJson( changedValueRaw ) );
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", actionKey ) );
            }
                break;
            case "resetHeadersToDefault": {
                // When there are no working values, nothing is reset and no reload is requested.
                Properties props = settings.getValues();
                if( props != null ) {
                    props.setProperty( HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS.getKey(),
                                       AutoMailHeaderRules.defaultValue().toString() );
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", actionKey ) );
                }
                break;
            }
            default:
                // Any other action key is left to the superclass.
                super.action( actionKey, messages, settings );
        }
    }

    /**
     * Checks one trigger from the edit dialog. Both the name and the script must be unsaved
     * changes, otherwise the method adds no message at all. The flag true is the same as in the
     * first, checking call of checkAndReadTriggers.
     */
    private void validateSingleTrigger( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                        @Nonnull ConfigStructureSettings settings ) {
        String javascript = settings.getChangedValue( "content" );
        String triggerName = settings.getChangedValue( "name" );
        if( javascript == null || triggerName == null ) {
            return;
        }
        HashMap<String, String> triggerMap = new HashMap<>();
        triggerMap.put( triggerName, javascript );
        String[] msgs = ServerUtilities.TRIGGERS.readTriggers( triggerMap, true );
        // Joins all messages as "m1, m2, " and cuts off the trailing separator. An empty array
        // reduces to "" and means the trigger is valid. Example: {"a", "b"} becomes "a, b".
        String reduced = (String)Arrays.asList( msgs ).stream().reduce( "", (orig, n) -> orig + n + ", " );
        if( reduced.length() > 1 ) {
            reduced = reduced.substring( 0, reduced.length() - 2 );

            // If the text starts with a known trigger name, that name is replaced by its
            // translated label in quotes. For a trigger named T and the text "T failed", the
            // result is "'<label of T>' -  failed". The loop keeps testing the remaining names
            // against the rewritten text.
            for( String tName : TriggerListConfigProperty.ORDERED_TRIGGERS ) {
                if( reduced.startsWith( tName ) ) {
                    reduced = "'" + translate( settings, "TRIGGER_" + tName ) + "' - " + reduced.substring( tName.length() );
                }
            }
            // The field key "content" attaches the message to the script field of the dialog.
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                   translate( settings, "InvalidTrigger", reduced ), "content" ) );
        } else {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                                   translate( settings, "TriggersValid" ), "content" ) );
        }

    }

    /**
     * Parse the triggers and, if they are valid, load them. The validation result is appended to messages.
     * @param messages the validation messages
     * @param settings the setting properties
     */
    protected void checkAndReadTriggers( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                         @Nonnull ConfigStructureSettings settings ) {
        // Reads the whole trigger list as JSON rows with "name" and "content". Rows that share a
        // name collapse in the map, and the later row wins.
        String triggerValue = settings.getValue( HDConfigKeys.JAVASCRIPT_TRIGGERS );
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> triggers = (ArrayList<HashMap<String, String>>)new Json().fromJson( triggerValue,
                                                                                                               ArrayList.class );
        HashMap<String, String> triggerMap = new HashMap<>();
        for( HashMap<String, String> trigger : triggers ) {
            triggerMap.put( trigger.get( "name" ), trigger.get( "content" ) );
        }
        // Checking pass over all triggers together; its messages are joined and labelled exactly
        // as in validateSingleTrigger.
        String[] msgs = ServerUtilities.TRIGGERS.readTriggers( triggerMap, true );
        String reduced = (String)Arrays.asList( msgs ).stream().reduce( "", (orig, n) -> orig + n + ", " );
        if( reduced.length() > 1 ) {
            reduced = reduced.substring( 0, reduced.length() - 2 );
            for( String tName : TriggerListConfigProperty.ORDERED_TRIGGERS ) {
                if( reduced.startsWith( tName ) ) {
                    reduced = "'" + translate( settings, "TRIGGER_" + tName ) + "' - " + reduced.substring( tName.length() );
                }
            }
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                   translate( settings, "InvalidTrigger", reduced ),
                                                   HDConfigKeys.JAVASCRIPT_TRIGGERS ) );
        } else {
            // Only after the checking pass returned no messages are the triggers read again with
            // false, which per the method's contract loads them.
            ServerUtilities.TRIGGERS.readTriggers( triggerMap, false );
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                                   translate( settings, "TriggersValid" ),
                                                   HDConfigKeys.JAVASCRIPT_TRIGGERS ) );
        }
    }

    /**
     * Applies the edited HDS-prefixed fields to hds, then tests the connection. Fields are looked
     * up as "HDS" + key, and setDbConfigInfoValueForKey lowercases the key, so "Treiber" matches
     * "treiber". It comes first so the driver is set before ports and hosts are filtered by it.
     */
    String testHDSConnection( ConfigStructureSettings settings, DatabaseConfigInfo hds ) {
        List<String> dbSettings = Arrays.asList( new String[]{"Treiber", "hostmssql", "host", "portmssql", "portmysql",
                                                              "portoracle", "ODBCSource", "Catalog", "SID",
                                                              "Benutzername", "Passwort", "URL"} );
        // By operator precedence this reads as (key is URL and the values contain "HDSURL") or
        // ("HDS" + key has a non-null value). So the URL is applied whenever its key is present,
        // which lets a cleared URL field override a stored custom URL.
        dbSettings.stream().filter(
                                    key -> "URL".equals( key ) && settings.getValues() != null
                                        && settings.getValues().containsKey( "HDSURL" ) || settings.getValue( "HDS"
                                            + key ) != null )
                  .forEach( key -> {
                      setDbConfigInfoValueForKey( key, settings.getValue( "HDS" + key ), hds );
                  } );
        return testHDSConnection( hds );
    }

    /**
     * Tests with the driver class derived from the configured driver and passes "HDS" as the
     * connection name; callers treat a null result as success.
     */
    private String testHDSConnection( DatabaseConfigInfo hds ) {
        String className = hds.getDriverClassName();
        return ServerUtilities.testDB( hds.getUrl(), hds.getDecodedPassword(), hds.getUser(), className, "HDS", false );
    }

    /**
     * Records the test outcome both as a message and as the status of hds. Null means success: the
     * message is the "VerbM" text followed by the host, or by the literal "JDBC-URL" when a custom
     * URL is set. Any other text is reported as it is and marks hds Invalid.
     */
    private void addValidationMessage( ConfigStructureSettings settings, ArrayList<ConfigValidationMsg> messages,
                                       DatabaseConfigInfo hds, String msg ) {

        if( msg != null ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, msg, "" ) );
            hds.setStatus( DatabaseConfigInfo.Status.Invalid );
        } else {
            msg = ServerUtilities.getLangMsg( "VerbM" );
            msg = msg + (hds.getCustomUrl() == null ? hds.getHost() : "JDBC-URL");
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, msg, "" ) );
            hds.setStatus( DatabaseConfigInfo.Status.Valid );
        }
    }

    /**
     * Builds the properties of one property group. Most entries get the sort ID
     * configProperties.size() * 100 at the moment they are added, so they show in the order added:
     * the third one gets 200. settings.getValues() may be null, and the list-valued groups then
     * skip writing their normalised JSON back.
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        final Properties settingsValues = settings.getValues();

        switch( propertyGroupKey ) {
            case "propertygroup.companyinfo":
                List<String> langlist = Arrays.asList( Locale.getISOCountries() ).stream().filter( l -> {
                    return !"US".equals( l ) && !"DE".equals( l );
                } ).collect( Collectors.toList() );
                langlist.add( 0, "US" );
                langlist.add( 0, "DE" );
                List<LocalizedKey> langs = langlist.stream().map( l -> new LocalizedKey( l, l ) ).collect( Collectors.toList() );
                langs.add( 0, new LocalizedKey( "", "" ) );
                // Only the company address is added to this group, as a multi-line text field.
                addTo( configProperties, HDConfigKeys.DEFAULT_COMPANY_ADDRESS, "MultiLineText",
                       settings );
                break;
            case PROP_GROUP_HELPDESK_LOGIN:
                // Bit 0x4000 is listed in FLIPPED_BITS, so the overridden addBitMaskTo shows it
                // inverted.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 0x4000 );
                break;
            case PROP_GROUP_TRIGGER_TITLE_LABEL:
                addTo( configProperties, PROP_GROUP_TRIGGER_TITLE_LABEL, "Label", settings );
                break;
            case PROP_GROUP_AUTOMAIL_WARNING_LABEL:
                addTo( configProperties, PROP_GROUP_AUTOMAIL_WARNING_LABEL + ".left", "KeyLabel",
                       translate( settings, PROP_GROUP_AUTOMAIL_WARNING_LABEL + ".right" ), settings );
                break;
            case PROP_GROUP_TRIGGER:
                // The trigger rows are normalised and each row's "trigger.limits" entry is
                // cleared. The list is then written back as JSON into the working values under
                // JAVASCRIPT_TRIGGERS, so later reads through settings see the same rows the table
                // shows.
                Object triggervalue = TriggerListConfigProperty.getObjectListValue( settings,
                                                                                    t -> translate( settings, t ) );
                if( settingsValues != null ) {
                    if( triggervalue instanceof ArrayList ) {
                        ((ArrayList)triggervalue).forEach( (Consumer<HashMap>)m -> m.put( "trigger.limits", "" ) );
                    }
                    settingsValues.put( HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), new Json().toJson( triggervalue ) );
                }
                configProperties.add( new TriggerListConfigProperty( settings, t -> translate( settings, t ) ) );
                // The sort ID is taken after the list property was added, which places this
                // checkbox after it.
                configProperties.add( new BooleanConfigProperty( configProperties.size() * 100,
                                                                 HDConfigKeys.EXTENDED_STATE_EVENTS.getKey(),
                                                                 "Boolean",
                                                                 translate( settings,
                                                                            HDConfigKeys.EXTENDED_STATE_EVENTS.getKey() ),
                                                                 translate( settings, "TriggerOption" ), null,
                                                                 settings.getValue( HDConfigKeys.EXTENDED_STATE_EVENTS ) ) );

                break;
            case PROP_GROUP_HELPDESK_DB:
                // Treiber, SID, Host, Port, Catalog, User, Passwort
                DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                // Reads the HDS entry from the stored or edited database list, creating an empty
                // one if none exists. It is spread over flat fields named "HDS" plus a field name,
                // and save() maps each field back by stripping that prefix.
                DatabaseConfigInfo hds = getHDS( list, settings );
                // The current driver's enum name is the selected key. The options list four driver
                // types, while the visibility rules also handle odbc and other.
                addSelectTo( configProperties, "HDSTreiber", hds.getDriver().name(), "SimpleText", settings,
                             new ArrayList<LocalizedKey>() {

                                 {
                                     add( new LocalizedKey( "inetdae7", "MS SQL Server" ) );
                                     add( new LocalizedKey( "mariadb", "MariaDB" ) );
                                     add( new LocalizedKey( "mysql", "MySQL" ) );
                                     add( new LocalizedKey( "inetora", "Oracle" ) );
                                 }
                             } );
                // Both host fields carry the same host, and addConditionsTo shows only the one
                // that fits the driver. The inetdae7 field is a SelectEdit whose suggestions come
                // from getSelectValues under "HDShostmssql".
                configProperties.add( propWith( configProperties.size() * 100, "SelectEdit",
                                                translate( settings, "DatabaseHost" ), "HDShostmssql", hds.getHost(), "" ) );
                configProperties.add( propWith( configProperties.size() * 100, "SimpleText",
                                                translate( settings, "DatabaseHost" ), "HDShost", hds.getHost(), "" ) );
                // Each port field shows the stored port only when the driver matches and is empty
                // otherwise, with a fixed number as placeholder. Example: driver mysql with port
                // "3307" fills HDSportmysql with "3307" and leaves the other two empty.
                configProperties.add( propWith( configProperties.size() * 100, "SimpleText",
                                                translate( settings, "Port_oder_Instanz" ), "HDSportmssql",
                                                DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() )
                                                    ? hds.getPort()
                                                    : "",
                                                "1433" ) );
                configProperties.add( propWith( configProperties.size() * 100, "SimpleText",
                                                translate( settings, "Port" ), "HDSportmysql",
                                                (!DatabaseConfigInfo.DatabaseType.mysql.equals( hds.getDriver() )
                                                    && !DatabaseConfigInfo.DatabaseType.mariadb.equals( hds.getDriver() ))
                                                                                                                       ? ""
                                                                                                                       : hds.getPort(),
                                                "3306" ) );
                configProperties.add( propWith( configProperties.size() * 100, "SimpleText",
                                                translate( settings, "Port" ), "HDSportoracle",
                                                DatabaseConfigInfo.DatabaseType.inetora.equals( hds.getDriver() )
                                                    ? hds.getPort()
                                                    : "",
                                                "1521" ) );
                // The ODBC source and the catalog both read getCatalog, because
                // setDbConfigInfoValueForKey stores the ODBC source as the catalog when the driver
                // is odbc.
                addTo( configProperties, "HDSODBCSource", "SimpleText", hds.getCatalog(), settings );
                addTo( configProperties, "HDSCatalog", "SimpleText", hds.getCatalog(), settings );
                addTo( configProperties, "HDSSID", "SimpleText", hds.getSid(), settings );
                // The URL field appears in advanced mode or whenever a non-blank custom URL
                // exists. Without a custom URL its default text is the URL built from the other
                // fields; with one, the default is empty.
                if( advanced || hds.getCustomUrl() != null && !hds.getCustomUrl().trim().isEmpty() ) {
                    String defaultURL = hds.getCustomUrl() == null || hds.getCustomUrl().isEmpty() ? hds.getUrl() : "";
                    addTo( configProperties, "HDSURL", "SimpleText", hds.getCustomUrl(), settings,
                           defaultURL );
                }
                addTo( configProperties, "HDSBenutzername", "SimpleText", hds.getUser(), settings );
                // The password is shown decoded in a Password field; save() stores edits back
                // through setDecodedPassword.
                addTo( configProperties, "HDSPasswort", "Password", hds.getDecodedPassword(),
                       settings );
                break;
            case PROP_GROUP_DB:
                // Same normalising write-back as for triggers, here for the list of further
                // database connections.
                Object dbvalue = DatabaseConfigInfoListConfigProperty.getObjectListValue( settings );
                if( settingsValues != null ) {
                    settingsValues.put( HDConfigKeys.DB_CONFIGS.getKey(), new Json().toJson( dbvalue ) );
                }
                configProperties.add( new DatabaseConfigInfoListConfigProperty( settings, t -> translate( settings, t ) ) );

                break;
            case PROP_GROUP_LDAP_DBS:
                // Same write-back for the LDAP connections.
                Object ldapvalue = LdapConnectionInfoListConfigProperty.getObjectListValue( settings );
                if( settingsValues != null ) {
                    settingsValues.put( HDConfigKeys.LDAP_CONNECTION_INFOS.getKey(), new Json().toJson( ldapvalue ) );
                }
                configProperties.add( new LdapConnectionInfoListConfigProperty( settings,
                                                                                t -> translate( settings, t ) ) );
                break;
            case PROP_GROUP_EMAIL_DISPATCHER:
                // Five checkboxes for automails to the dispatcher; addConditionsTo enables the
                // address table once any of them is "true".
                addTo( configProperties, HDConfigKeys.MAIL_ANFRAGE_DISP, settings );
                addTo( configProperties, HDConfigKeys.MAIL_MAILEINGANG_DISP, settings );
                addTo( configProperties, HDConfigKeys.MAIL_MANU_ESCA_DISP, settings );
                addTo( configProperties, HDConfigKeys.MAIL_AUTO_ESCA_DISP, settings );
                addTo( configProperties, HDConfigKeys.MAIL_DEADLINE_DISP, settings );
                // Column definition of the one-column address table, with no key and no label.
                ConfigProperty columns = new ConfigProperty( 0, "", "SimpleText", null,
                                                             null, null, null );

                // Label of the table's add-row button.
                ConfigAction[] emailToDispacherActions = new ConfigAction[]{new ConfigAction( translate( settings,
                                                                                                         "email.to.dispatcher.add" ) )};
                // Explanatory text shown as a key label above the table.
                configProperties.add( new ConfigProperty( configProperties.size() * 100,
                                                          "email.to.dispatcher.explanation", "KeyLabel",
                                                          null,
                                                          translate( settings, "email.to.dispatcher.explanation" ),
                                                          null, null ) );
                // The rows come from getValuesFor, which splits the stored semicolon-separated
                // addresses into one row each; save() joins them back.
                addTableTo( configProperties, HDConfigKeys.MAILTO_DISPATCHER.getKey(), "SimpleText",
                            settings, getValuesFor( HDConfigKeys.MAILTO_DISPATCHER, settings ),
                            emailToDispacherActions, columns );
                break;

            case PROP_GROUP_EMAIL_RESOURCE:
                // A title label comes first, then the resource automail options, the escalation
                // and deadline threshold options, and the default sender address and name.
                addTo( configProperties, "emailToResource.title_label.left", "KeyLabel",
                       translate( settings, "emailToResource.title_label.right" ), settings );

                addTo( configProperties, HDConfigKeys.MAIL_AUTORISIERUNG_RES, settings );
                addTo( configProperties, HDConfigKeys.MAIL_MAILEINGANG_RES, settings );
                addTo( configProperties, HDConfigKeys.MAIL_WIEDERVORLAGE_RES, settings );

                addTo( configProperties, HDConfigKeys.MAIL_MANU_ESCA_NEWRES, settings );
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED, settings );
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED, settings );

                addTo( configProperties, HDConfigKeys.MAIL_AUTO_ESCA_NEWRES, settings );
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED, settings );
                addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED, settings );

                addTo( configProperties, HDConfigKeys.MAIL_DEADLINE_RES, settings );
                addTo( configProperties, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER, settings );
                addTo( configProperties, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER_NAME, settings );
                break;
            case PROP_GROUP_EMAIL_USER:
                // Same layout for the automails to users.
                addTo( configProperties, "emailToUsers.title_label.left", "KeyLabel",
                       translate( settings, "emailToUsers.title_label.right" ), settings );

                addTo( configProperties, HDConfigKeys.MAIL_AUTORISIERUNG_USER, settings );
                addTo( configProperties, HDConfigKeys.MAIL_BEENDEN_USER, settings );
                addTo( configProperties, HDConfigKeys.MAIL_ANFRAGEN_USER, settings );

                addTo( configProperties, HDConfigKeys.MAIL_USERS_DEF_ABSENDER, settings );
                addTo( configProperties, HDConfigKeys.MAIL_USERS_DEF_ABSENDER_NAME, settings );
                break;
            case PROP_GROUP_AUTOMAILS_ANDERE:
                // The server URL is offered only in advanced mode; validate asks for confirmation
                // when it changes.
                if( advanced ) {
                    addTo( configProperties, ConfigKey.SERVER_URL, settings );
                }
                break;
            case PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL:
                // Bit 0x80000 is not in FLIPPED_BITS, so its checkbox shows the bit as it is. The
                // block list gets a translated example text.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 0x80000 );
                addTo( configProperties, HDConfigKeys.SPERRLIST, settings, translate( settings, "sperrlist.example" ) );
                break;
            case PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDER_REIHENFOLGE: {
                // A hint label, the ordered sender list, a key label showing the fallback sender
                // from MAIL_SENDER, and two sender options. action() handles the
                // "mail.sender.order.add.N" keys that append to this list.
                addTo( configProperties, "mail.sender.order.hint", "Label", settings );
                MailSenderOrderListConfigProperty prop = new MailSenderOrderListConfigProperty( settings,
                                                                                                t -> translate( settings,
                                                                                                                t[0] ) );
                configProperties.add( prop );
                addTo( configProperties, "mail.sender.order.fallback", "KeyLabel",
                       settings.getValue( ConfigKey.MAIL_SENDER ), settings );
                addTo( configProperties, HDConfigKeys.MAIL_SENDER_ALLOW_CUSTOM, settings );
                addTo( configProperties, HDConfigKeys.MAIL_SENDER_ADD_ALIAS, settings );

                break;
            }
            case PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS:
                // Advanced only; outgoing headers are edited as two-column rows of name and value,
                // see getConfigPropertiesFor.
                if( advanced ) {
                    ConfigAction[] emailHeaderActions = new ConfigAction[]{new ConfigAction( translate( settings,
                                                                                                        "email.send.header.add" ) )};
                    addTableTo( configProperties, HDConfigKeys.OUTGOING_MAIL_HEADERS.getKey(), "SimpleText",
                                settings, getValuesFor( HDConfigKeys.OUTGOING_MAIL_HEADERS, settings ),
                                emailHeaderActions,
                                getConfigPropertiesFor( HDConfigKeys.OUTGOING_MAIL_HEADERS, settings ) );
                }
                break;
            case PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER:
                // Advanced only; three columns of resource, sender address and alias.
                if( advanced ) {
                    ConfigAction[] emailResourceActions = new ConfigAction[]{new ConfigAction( translate( settings,
                                                                                                          "email.send.resource.add" ) )};
                    addTableTo( configProperties, HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey(),
                                "SimpleText", settings, getValuesFor(
                                                                      HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP,
                                                                      settings ),
                                emailResourceActions, getConfigPropertiesFor(
                                                                              HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP,
                                                                              settings ) );
                }
                break;
            case PROP_GROUP_EMAIL_EINLESEN:
                // The option keys are the stored values; addConditionsTo shows the timer only for
                // "polling".
                List<LocalizedKey> options = new ArrayList<>();
                options.add( new LocalizedKey( "push", translate( settings, "mail.accounts.sync.push" ) ) );
                options.add( new LocalizedKey( "continous",
                                               translate( settings, "mail.accounts.sync.continous" ) ) );
                options.add( new LocalizedKey( "polling",
                                               translate( settings, "mail.accounts.sync.polling" ) ) );
                addSelectTo( configProperties, HDConfigKeys.MAIL_ACCOUNTS_SYNC, settings, options );

                // Two units for the timer, minutes with factor 1.0 and hours with factor 1/60.
                // validate limits the timer to whole numbers from 1 to 120 in unit "m".
                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                units.add( new UnitConfigProperty.Unit( 1.0, translate( settings, "mail.timer.minutes" ) ) );
                units.add( new UnitConfigProperty.Unit( 1.0 / 60, translate( settings, "mail.timer.hours" ) ) );
                addUnitTo( configProperties, HDConfigKeys.MAIL_TIMER, settings, units );
                addTo( configProperties, HDConfigKeys.MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION, settings );
                if( advanced ) {
                    addTo( configProperties, HDConfigKeys.MAIL_FAILURE_BANNER_FOR_ADMIN_ONLY, settings );
                }
                addTo( configProperties, HDConfigKeys.MAIL_USE_RECEIVED_DATE, settings );
                addTo( configProperties, HDConfigKeys.MAIL_COMBINE_MAILS_TO_MULTIPLE_ACCOUNTS, settings );
                break;
            case PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS:
                // Start and end tags get translated example texts; validate requires both or
                // neither, and that they differ.
                addTo( configProperties, HDConfigKeys.PARAM_START_TAG, settings,
                       translate( settings, "paramstarttagexample" ) );
                addTo( configProperties, HDConfigKeys.PARAM_END_TAG, settings,
                       translate( settings, "paramendtagexample" ) );
                break;
            case PROP_GROUP_EMAIL_EINLESEN_AUTO_HEADER: {
                // The checkbox comes first; addConditionsTo enables the table and the reset button
                // only while it is "true".
                addTo( configProperties, HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES, settings );
                ConfigAction[] emailHeaderActions = new ConfigAction[]{new ConfigAction( translate( settings,
                                                                                                        "email.send.header.add" ) )};
                // Built directly with four column widths of 20, 16, 24 and 40 and with sortable
                // rows. The columns are header, operator, value and action, as defined in
                // getConfigPropertiesFor.
                TableConfigProperty property = new TableConfigProperty(
                                                                        configProperties.size() * 100,
                                                                        HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS.getKey(),
                                                                        "",
                                                                        null,
                                                                        null,
                                                                        getValuesFor(
                                                                                      HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS,
                                                                                      settings ),
                                                                        getConfigPropertiesFor(
                                                                                                HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS,
                                                                                                settings ),
                                                                        new int[]{20, 16, 24, 40}, emailHeaderActions,
                                                                        null );
                property.setSortable( true );
                configProperties.add( property );
            }
                break;
            case PROP_GROUP_EMAIL_ACCOUNTS:
                // The disabled switch comes before the account list, whose sort ID is size * 100
                // counted after the switch was added.
                addTo( configProperties, HDConfigKeys.MAIL_ACCOUNTS_DISABLED, settings );
                configProperties.add( new EmailAccountListConfigProperty( configProperties.size() * 100, advanced,
                                                                          settings, connectionFactory,
                                                                          t -> translate( settings, t ) ) );
                if( advanced ) {
                    addTo( configProperties, HDConfigKeys.RES_MAIL_NO_STATUS_CHANGED, settings );
                }
                break;
            case PROP_GROUP_GENERAL:
                // Prefix and suffix get translated example texts. Advanced mode adds the table of
                // ticket ID patterns, the server UID, the first ID and the foreign key column
                // select.
                addTo( configProperties, HDConfigKeys.TICKET_ID_PREFIX, settings,
                       translate( settings, "TicketIDprefixexample" ) );
                addTo( configProperties, HDConfigKeys.TICKET_ID_SUFFIX, settings,
                       translate( settings, "TicketIDsuffixexample" ) );
                if( advanced ) {
                    ConfigAction[] emailReadActions = new ConfigAction[]{new ConfigAction( translate( settings,
                                                                                                           "email.read.add" ) )};
                    addTableTo( configProperties, HDConfigKeys.TICKET_ID_DEF_LIST.getKey(), "SimpleText",
                                settings, getValuesFor( HDConfigKeys.TICKET_ID_DEF_LIST, settings ),
                                emailReadActions, getConfigPropertiesFor( HDConfigKeys.TICKET_ID_DEF_LIST,
                                                                          settings ) );

                    addTo( configProperties, HDConfigKeys.TICKET_ID_SERVER_UID, settings );
                    addTo( configProperties, HDConfigKeys.TICKET_ID_FIRST, settings );
                    // The stored field key is turned into a column alias so that it matches one of
                    // the option keys, which start with an empty entry for "no column".
                    addSelectTo( configProperties, HDConfigKeys.FOREIGN_KEY_COLUMN.getKey(),
                                 normalizeFieldNames( settings, HDConfigKeys.FOREIGN_KEY_COLUMN ),
                                 "SimpleText", settings,
                                 getForeignKeyColumnValues( settings.getLocale().getLanguage() ) );
                }
                break;
            default:
        }

    }

    /**
     * Translates a key with optional arguments packed into one array. Null or empty gives null,
     * one element gives a plain translation, and with more elements the first is the key and the
     * rest are arguments. Example: {"k", "a", "b"} becomes translate(settings, "k", "a", "b").
     */
    private String translate( ConfigStructureSettings settings, String[] t ) {
        if( t == null || t.length <= 0 ) {
            return null;
        }
        if( t.length == 1 ) {
            return translate( settings, t[0] );
        }
        return translate( settings, t[0], Arrays.copyOfRange( t, 1, t.length ) );
    }

    private String getKeyTimeOptionType( String key ) {
        if( key.length() == 0 ) {
            return "0";
        }
        return key.substring( 0, 1 );
    }

    /**
     * Finds the entry named "HDS". If it is absent, creates it and adds it to the list, so the
     * list contains the HDS entry once it is saved.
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
     * Get the configured DatabaseConfigInfoList from the current configuration.
     * @param settings the configuration settings, 
     * @return the DatabaseConfigInfoList
     */
    public static DatabaseConfigInfoList getDatabaseConfigInfoList( ConfigStructureSettings settings ) {
        // Prefers the unsaved rows of the database table. Those rows are converted, and then the
        // HDS entry of the original stored value is added. If the original value is null or holds
        // no HDS entry, none is added here, and getHDS creates an empty one later.
        DatabaseConfigInfoList list;
        @SuppressWarnings("unchecked")
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class );
        if( changedValue == null ) {
            String dbConfigs = settings.getValue( HDConfigKeys.DB_CONFIGS );
            list = (DatabaseConfigInfoList)new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
        } else {
            list = DatabaseConfigInfoListConfigProperty.convertToList( changedValue );

            String originalValue = settings.getOriginalValue( HDConfigKeys.DB_CONFIGS );
            if( originalValue != null ) {
                DatabaseConfigInfo hds = ((DatabaseConfigInfoList)new Json().fromJson( originalValue,
                                                                                        DatabaseConfigInfoList.class ))
                                                                                            .get( "HDS" );
                if( hds != null ) {
                    list.add( hds );
                }
            }
        }

        return list;
    }

    /**
     * Same precedence for the LDAP connections: unsaved rows when present, otherwise the stored
     * JSON. Nothing is carried over from the original value.
     */
    private LdapConnectionInfoMap getLdapConnectionInfos( ConfigStructureSettings settings ) {
        LdapConnectionInfoMap map;
        @SuppressWarnings("unchecked")
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS,
                                                                           HashMap[].class );
        if( changedValue == null ) {
            String dbConfigs = settings.getValue( HDConfigKeys.LDAP_CONNECTION_INFOS );
            map = (LdapConnectionInfoMap)new Json().fromJson( dbConfigs, LdapConnectionInfoMap.class );
        } else {
            map = LdapConnectionInfoListConfigProperty.convertToMap( changedValue );
        }

        return map;
    }

    /**
     * Builds dropdown options from column aliases. Each alias is resolved to a field and that
     * field's label in the given language; an alias without a field or label keeps itself as its
     * label. Options are sorted by upper-cased label, so the order ignores case.
     */
    static List<LocalizedKey> getColumnValues( @Nonnull String lang, List<String> requestedColumns ) {
        ArrayList<LocalizedKey> columnValues = new ArrayList<LocalizedKey>();
        for( String alias : requestedColumns ) {
            String displayName = alias;
            Field field = AliasMapper.getFieldForAlias( alias );
            if( field != null ) {
                com.inet.field.Field apiField = HDFieldLocator.getFieldForOldDbField( field );
                if( apiField != null ) {
                    displayName = apiField.getLabel( new Locale( lang ) );
                }
            }

            columnValues.add( new LocalizedKey( alias, displayName ) );
        }

        columnValues.sort( ( o1, o2 ) -> {
            String lab1 = o1.getLabel().toUpperCase();
            String lab2 = o2.getLabel().toUpperCase();
            return lab1.compareTo( lab2 );
        } );

        return columnValues;
    }

    /**
     * String.valueOf turns a missing value into the text "null" before the alias lookup.
     */
    private String normalizeFieldNames( @Nonnull ConfigStructureSettings settings, @Nonnull ConfigKey key ) {
        String keyValue = String.valueOf( settings.getValue( key ) );
        return AliasMapper.getAliasForFieldKey( keyValue );
    }

    /**
     * Seven fixed column aliases. After getColumnValues sorts them, an empty option is inserted at
     * index 0 so "no column" stays first; save() maps that empty choice to removing the value.
     */
    private List<LocalizedKey> getForeignKeyColumnValues( @Nonnull String lang ) {
        List<String> requestedColumns = new ArrayList<String>() {{
            add( "auftrag1" );
            add( "auftrag2" );
            add( "auftrag3" );
            add( "auftrag4" );
            add( "auftrag5" );
            add( "auftrag6" );
            add( "auftrag7" );
        }};
        List<LocalizedKey> foreignKeyColumnValues = getColumnValues( lang, requestedColumns );
        foreignKeyColumnValues.add( 0, new LocalizedKey( "", "" ) );
        return foreignKeyColumnValues;
    }

    private List<LocalizedKey> getSubtemplateOrderValues( ConfigStructureSettings settings ) {
        return new ArrayList<LocalizedKey>() {

            {
                add( new LocalizedKey( "", translate( settings, "Vonaltnachneu" ) ) );
                add( new LocalizedKey( "LastTop", translate( settings, "Vonneunachalt" ) ) );
                add( new LocalizedKey( "LastOnly", translate( settings, "NurdenneuestenSchritt" ) ) );
            }
        };
    }

    /**
     * Column definition for tables, with no key and sort ID 0: only a type and a header label.
     */
    private ConfigProperty propWith( final String type, final String label ) {
        return new ConfigProperty( 0, "", type, label, null, null, null );
    }

    /**
     * Field property with sort ID, key, label, value and placeholder; the sixth constructor
     * argument stays null.
     */
    private static ConfigProperty propWith( int sortID, String type, String label, String keyName, String value,
                                            String placeholder ) {
        return new ConfigProperty( sortID, keyName, type, label, value, null, placeholder );
    }

    /**
     * Column definitions for the tables, chosen by the config key's string. Keys without a case
     * get an empty array.
     */
    private ConfigProperty[] getConfigPropertiesFor( ConfigKey key, ConfigStructureSettings settings ) {
        switch( key.getKey() ) {
            case "mail.resourceToAbsenderAndAliasMap":
                // The resource column is a select of all resources, followed by sender address and
                // alias; save() reads the rows as [resource, sender, alias].
                return new ConfigProperty[]{
                                            new SelectConfigProperty( 123, "Resource", "SimpleText",
                                                                      translate( settings, "Resource" ), null,
                                                                      translate( settings, "Resource" ),
                                                                      LocalizedKeyListFactory.getResources() ),
                                            propWith( "SimpleText",
                                                      translate( settings, "resourceToAbsenderAndAliasMap.Absender" ) ),
                                            propWith( "SimpleText", translate( settings, "Alias" ) )};
            case "TicketIDdefList":
                return new ConfigProperty[]{new ConfigProperty( 0, "", "SimpleText", null, null, null, "" )};
            case "incomingmailheaders":
                return new ConfigProperty[]{propWith( "SimpleText",
                                                      translate( settings, "Mailheader" ) )};
            case "mailheaders":
                return new ConfigProperty[]{propWith( "SimpleText",
                                                      translate( settings, "Mailheader" ) ),
                                            propWith( "SimpleText", translate( settings, "Wert" ) )};
            case "mail.suppress.auto.headers": {
                // The operator and action keys are the values stored in each rule row. validate
                // requires header, operator and action (columns 0, 1 and 3) but lets the value
                // column stay empty.
                List<LocalizedKey> operators = List.of( new LocalizedKey( "equals",
                                                                          translate( settings,
                                                                                     "suppresstable.operator.equals" ) ),
                                                        new LocalizedKey( "exists",
                                                                          translate( settings,
                                                                                     "suppresstable.operator.exists" ) ),
                                                        new LocalizedKey( "contains",
                                                                          translate( settings,
                                                                                     "suppresstable.operator.contains" ) ),
                                                        new LocalizedKey( "unequals",
                                                                          translate( settings,
                                                                                     "suppresstable.operator.unequals" ) ) );
                List<LocalizedKey> actions = List.of( new LocalizedKey( "noautomail",
                                                                        translate( settings,
                                                                                   "suppresstable.action.noautomail" ) ),
                                                      new LocalizedKey( "noaction",
                                                                        translate( settings,
                                                                                   "suppresstable.action.noaction" ) ) );
                return new ConfigProperty[]{propWith( "SimpleText", translate( settings, "header" ) ),
                                            new SelectConfigProperty( 123, "operator", "SimpleText",
                                                                      translate( settings, "operator" ), null,
                                                                      translate( settings, "operator" ), operators ),
                                            propWith( "SimpleText",
                                                      translate( settings, "suppresstable.value" ) ),
                                            new SelectConfigProperty( 123, "action", "SimpleText",
                                                                      translate( settings, "suppresstable.action" ),
                                                                      null, translate( settings, "suppresstable.action" ),
                                                                      actions )};
            }
            default:
                return new ConfigProperty[0];
        }
    }

    /**
     * Returns the table rows for a key. Unsaved rows from the UI win as they are; otherwise the
     * stored form is parsed per key. A parse failure is logged and the rows collected so far are
     * returned, which may be none.
     */
    List<String[]> getValuesFor( ConfigKey key, ConfigStructureSettings settings ) {
        String[][] changedValues = settings.getChangedValue( key, String[][].class );
        if( changedValues != null ) {
            return Arrays.asList( changedValues );
        }
        ArrayList<String[]> result = new ArrayList<>();
        try {
            switch( key.getKey() ) {
                case "mail.resourceToAbsenderAndAliasMap": {
                    String json = settings.getValue( key );
                    // Only a JSON object is parsed; any other value gives no rows. Map keys carry
                    // a prefix up to the first dot, which is cut off, and duplicates are removed
                    // to get one row per resource. Example: keys "a.R1" and "b.R1" give a single
                    // row for "R1" with its sender and alias. A key without a dot is kept whole,
                    // because indexOf returns -1.
                    if( json.startsWith( "{" ) ) {
                        MailResourceToAbsenderAndAliasMap map = (MailResourceToAbsenderAndAliasMap)new Json().fromJson( json,
                                                                                                                        MailResourceToAbsenderAndAliasMap.class );
                        return map.entrySet().stream().map(
                                                            e -> e.getKey().substring(
                                                                                       e.getKey().indexOf( '.' ) + 1 ) )
                                  .distinct().map( r -> new String[]{r, map.getAbsender( r ), map.getAlias( r )} )
                                  .collect( Collectors.toList() );
                    } else {
                        return new ArrayList<>();
                    }
                }
                case "incomingmailheaders":
                case "TicketIDdefList": {
                    String jsonValue = settings.getValue( key );
                    // A missing value or an empty JSON array falls back to a single row
                    // "TicketID".
                    if( jsonValue == null || "[]".equals( jsonValue ) ) {
                        jsonValue = "[\"TicketID\"]";
                    }
                    ArrayList<?> ids = (ArrayList<?>)new Json().fromJson( jsonValue, ArrayList.class );
                    for( Object id : ids ) {
                        result.add( new String[]{id.toString()} );
                    }
                    return result;
                }
                case "mail.suppress.auto.headers": {
                    String jsonValue = settings.getValue( key );
                    // A missing value gives no rows; each stored element is already a string-array
                    // row.
                    if( jsonValue == null ) {
                        jsonValue = "[]";
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<String[]> ids = (ArrayList<String[]>)new Json().fromJson( jsonValue,
                                                                                        ArrayList.class,
                                                                                        new Type[]{String[].class} );
                    result.addAll( ids );
                    return result;
                }
                case "mailheaders": {
                    String jsonValue = settings.getValue( key );
                    // The stored value is a JSON object of header name to value; each pair becomes
                    // one row, in the map's iteration order.
                    HashMap<?, ?> values = (HashMap<?, ?>)new Json().fromJson( jsonValue, HashMap.class );
                    for( Iterator<Map.Entry> it = ((Set)values.entrySet()).iterator(); it.hasNext(); ) {
                        Map.Entry entry = it.next();
                        result.add( new String[]{entry.getKey().toString(), entry.getValue().toString()} );
                    }
                    return result;
                }
                case "mailtoDispatcher": {
                    String emails = settings.getValue( HDConfigKeys.MAILTO_DISPATCHER );
                    // A blank or missing value gives no rows; otherwise each semicolon-separated
                    // part becomes a row, so "a@x;b@y" gives two rows.
                    if( emails == null || emails.trim().length() == 0 ) {
                        return new ArrayList<>();
                    }
                    List<String[]> list = Arrays.asList( emails.split( ";" ) ).stream().map( email -> {
                        return new String[]{email};
                    } ).collect( Collectors.toList() );
                    return list;
                }
                default:
                    break;
            }
        } catch( Exception exc ) {
            HDLogger.error( exc );
        }
        return result;
    }

    /**
     * Validates the category being saved by adding Invalid or Confirmation messages tied to a
     * field key. The ConfigValidator helpers add their own messages to the same list. A null
     * category key checks nothing.
     */
    @SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN"}, justification = "logo file only set by the admin")
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings ) {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        if( categoryKey != null ) {
            switch( categoryKey ) {
                case CATEGORY_JAVASCRIPT_TRIGGER:
                    checkAndReadTriggers( messages, settings );
                    break;
                // Same single-trigger check that ACTION_VALIDATE_TRIGGER runs.
                case "trigger.edit": {
                    validateSingleTrigger( messages, settings );
                    break;
                }
                case "dbconfig.new": {
                    // The name is required unless the driver is inetora. The name "HDS" is refused
                    // because getHDS finds the helpdesk database by that name.
                    String dbName = settings.getChangedValue( "dbName" );
                    if( !DatabaseConfigInfo.DatabaseType.inetora.name().equals( settings.getValue( "driver" ) ) ) {
                        validator.checkNotEmpty( "dbName" );
                    }
                    if( "HDS".equals( dbName ) ) {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "nichtHDS" ), "dbName" ) );
                    }
                    break;
                }
                case CATEGORY_DB: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.DB_CONFIGS,
                                                                                       HashMap[].class );
                    // Duplicate names are found by HashSet.add returning false, so each repeated
                    // occurrence adds one message: names A, B, A give one message. An empty or
                    // null name adds NameNotwendig, and a second null also counts as a duplicate.
                    if( changedValue != null ) {
                        DatabaseConfigInfoList dbConfigInfos = DatabaseConfigInfoListConfigProperty.convertToList( changedValue );
                        Set<String> allDbAliases = new HashSet<>();
                        for( DatabaseConfigInfo dci : dbConfigInfos ) {
                            if( !allDbAliases.add( dci.getDbName() ) ) {
                                messages.add( new ConfigValidationMsg(
                                                                       ConfigValidationMsg.Type.Invalid,
                                                                       translate( settings,
                                                                                  "NichtmehralseinmaldasgleicheDBAliasbitte" ),
                                                                       HDConfigKeys.DB_CONFIGS.getKey() ) );
                            }
                            if( dci.getDbName() == null || dci.getDbName().isEmpty() ) {
                                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                       translate( settings, "NameNotwendig" ),
                                                                       HDConfigKeys.DB_CONFIGS.getKey() ) );
                            }
                        }
                    }
                    @SuppressWarnings("unchecked")
                    HashMap<String, String>[] ldapValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS,
                                                                                    HashMap[].class );
                    if( ldapValue != null ) {
                        // Same checks for the LDAP connections, using each entry's name rather
                        // than its map key.
                        LdapConnectionInfoMap ldapConfigInfos = LdapConnectionInfoListConfigProperty.convertToMap( ldapValue );
                        Set<String> allDbAliases = new HashSet<>();
                        for( Map.Entry<String, LdapConnectionInfo> lciEntry : ldapConfigInfos.entrySet() ) {
                            String name = lciEntry.getValue().getName();
                            if( !allDbAliases.add( name ) ) {
                                messages.add( new ConfigValidationMsg(
                                                                       ConfigValidationMsg.Type.Invalid,
                                                                       translate( settings,
                                                                                  "NichtmehralseinmaldasgleicheDBAliasbitte" ),
                                                                       HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) );
                            }
                            if( name == null || name.isEmpty() ) {
                                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                       translate( settings, "NameNotwendig" ),
                                                                       HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) );
                            }
                        }
                    }
                    // Builds the HDS entry as it would be saved and tests it with the edited
                    // fields applied.
                    DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
                    DatabaseConfigInfo hds = getHDS( list, settings );
                    String originalValue = settings.getOriginalValue( HDConfigKeys.DB_CONFIGS );
                    DatabaseConfigInfo origHds = null;
                    if( originalValue != null ) {
                        DatabaseConfigInfoList originalList = (DatabaseConfigInfoList)new Json().fromJson( originalValue,
                                                                                                           DatabaseConfigInfoList.class );
                        origHds = originalList.get( "HDS" );
                    }
                    String msg = testHDSConnection( settings, hds );
                    // A custom URL must contain the driver name between colons; for driver mysql
                    // it needs ":mysql:". A failed connection test adds a Confirmation rather than
                    // an Invalid message.
                    if( hds.getCustomUrl() != null && !hds.getCustomUrl().isEmpty()
                        && !hds.getCustomUrl().contains( ":" + hds.getDriver().name() + ":" ) ) {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "HDSCustomURLIssue" ), "HDSURL" ) );
                    } else if( msg != null ) {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                               translate( settings, "HDSConnectionSettingsArentOKAreYouSure" ),
                                                               HDConfigKeys.DB_CONFIGS ) );
                    }
                    // Any difference from the stored HDS entry, judged by
                    // DatabaseConfigInfo.equals, is reported as needing a restart. A missing
                    // stored entry also counts as a difference.
                    if( !hds.equals( origHds ) ) {
                        validator.checkNeedRestart( HDConfigKeys.DB_CONFIGS, "abc", "def" );
                    }
                    break;
                }
                case CATEGORY_EMAIL_SENDEN: {
                    // Rows of the resource-to-sender table with an empty sender column are
                    // counted, and non-empty senders are checked as e-mail addresses inside the
                    // filter. One or more empty senders give a single AbsenderBrauchtEmail
                    // message.
                    String[][] changedValue = settings.getChangedValue( "mail.resourceToAbsenderAndAliasMap",
                                                                        String[][].class );
                    if( changedValue != null ) {
                        if( Arrays.asList( changedValue ).stream().filter( row -> {
                            if( row[1] == null || row[1].isEmpty() ) {
                                return true;
                            } else {
                                validator.validateEmail( row[1], "mail.resourceToAbsenderAndAliasMap" );
                                return false;
                            }
                        } ).count() > 0 ) {
                            messages.add( new ConfigValidationMsg(
                                                                   ConfigValidationMsg.Type.Invalid,
                                                                   translate( settings, "AbsenderBrauchtEmail" ),
                                                                   "mail.resourceToAbsenderAndAliasMap" ) );

                        }
                    }
                    validator.validateEmails( HDConfigKeys.SPERRLIST );
                    // Repeated header names among the unsaved rows are flagged once per repeat;
                    // save() would keep only the last value of each name.
                    String[][] mailheaders = settings.getChangedValue( "mailheaders",
                                                                       String[][].class );
                    if( mailheaders != null ) {
                        Set<String> allKeys = new HashSet<>();
                        for( String[] row : mailheaders ) {
                            if( !allKeys.add( row[0] ) ) {
                                messages.add( new ConfigValidationMsg(
                                                                       ConfigValidationMsg.Type.Invalid,
                                                                       translate( settings,
                                                                                  "NichtMehrereGleicheHeaderKeysBitte" ),
                                                                       "mailheaders" ) );
                            }
                        }
                    }
                    break;
                }
                case CATEGORY_EMAIL_EINLESEN: {
                    // The server UID must be 3 to 50 characters of ASCII letters and digits only;
                    // "ab-1" fails the pattern. The mail timer must be a whole number from 1 to
                    // 120 in unit "m".
                    validator.validateStringLength( HDConfigKeys.TICKET_ID_SERVER_UID, 3, 50 );
                    String serverUID = settings.getValue( HDConfigKeys.TICKET_ID_SERVER_UID );
                    if( !serverUID.matches( "[A-Za-z0-9]+" ) ) {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "ServerUIDFormatError" ), HDConfigKeys.TICKET_ID_SERVER_UID ) );
                    }
                    validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.MAIL_TIMER, 1l, 120l, "m" );

                    String startTag = settings.getValue( HDConfigKeys.PARAM_START_TAG );
                    String endTag = settings.getValue( HDConfigKeys.PARAM_END_TAG );
                    // Exactly one non-empty tag is an error. When both are set they must differ:
                    // "[" with "[" is refused, "[" with "]" passes.
                    if( (startTag != null && startTag.length() > 0 && (endTag == null || endTag.length() == 0))
                        || (endTag != null && endTag.length() > 0 && (startTag == null || startTag.length() == 0)) ) {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings,
                                                                                        "EntwederBeideOderKeine" ),
                                                               HDConfigKeys.PARAM_START_TAG ) );
                    } else {
                        // start and end tag must differ
                        if( startTag != null && endTag != null && startTag.equals( endTag ) && startTag.length() > 0 ) {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NichtGleich" ),
                                                                   HDConfigKeys.PARAM_START_TAG ) );
                        }
                    }

                    String value = settings.getValue( HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS );
                    if( value != null ) {
                        AutoMailHeaderRules rules = (AutoMailHeaderRules)new Json().fromJson( value,
                                                                                              AutoMailHeaderRules.class );
                        // Each rule needs header, operator and action (indexes 0, 1 and 3); the
                        // value at index 2 may be empty.
                        if( rules.stream().anyMatch( rule -> {
                            return StringFunctions.isEmpty( rule[0] )
                                || StringFunctions.isEmpty( rule[1] )
                                || StringFunctions.isEmpty( rule[3] );
                        } ) ) {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings,
                                                                                            "suppresstable.error.missingvalue" ),
                                                                   HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS ) );
                        }
                    }
                    break;
                }
                case CATEGORY_EMAIL_AUTOMAILS:
                    // The server URL is compared with its original value only when it is a valid
                    // HTTP URL. A change, including a missing original value, adds a Confirmation.
                    if( validator.validateHttpURL( ConfigKey.SERVER_URL ) ) {
                        String changedValue = settings.getChangedValue( ConfigKey.SERVER_URL.getKey() );
                        if( changedValue != null ) {
                            String originalValue = settings.getOriginalValue( ConfigKey.SERVER_URL );
                            if( originalValue == null || !originalValue.equals( changedValue ) ) {
                                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                                       translate( settings,
                                                                                  "DoNotChangeServerURLWithoutKnowingWhatYouAreDoingMister" ),
                                                                       ConfigKey.SERVER_URL ) );

                            }
                        }
                    }
                    String[][] changedValue = settings.getChangedValue( HDConfigKeys.MAILTO_DISPATCHER.getKey(),
                                                                        String[][].class );
                    if( changedValue != null ) {
                        // Each dispatcher address row is checked as an e-mail address; the two
                        // default sender addresses are checked only when they are not blank.
                        Arrays.asList( changedValue ).stream().forEach( row -> {
                            validator.validateEmail( row[0], HDConfigKeys.MAILTO_DISPATCHER.getKey() );
                        } );
                    }
                    String defAbsender = settings.getValue( HDConfigKeys.MAIL_USERS_DEF_ABSENDER );
                    if( defAbsender != null && defAbsender.trim().length() > 0 ) {
                        validator.validateEmail( defAbsender, HDConfigKeys.MAIL_USERS_DEF_ABSENDER.getKey() );
                    }
                    String defAbsenderRes = settings.getValue( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER );
                    if( defAbsenderRes != null && defAbsenderRes.trim().length() > 0 ) {
                        validator.validateEmail( defAbsenderRes, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER.getKey() );
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns a UI value into its stored form. Branches that convert a key save through
     * settings.save and return SAVE. A non-empty foreign key column and keys without a branch
     * return NONE, and so does the bit-mask branch after it has saved. Several branches rebuild
     * whole lists from settings instead of using the value they are given.
     */
    @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN"}, justification = "only set by admin")
    @SuppressWarnings("unchecked")
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings ) {
        // The key has the form "<start option key>.<bit>", with the bit in decimal; the checkbox
        // for 0x4000 arrives with suffix "16384". For a flipped bit the submitted boolean is
        // negated first. Example: current 5, bit 16384, value "false" is negated to true, giving 5
        // | 16384 = 16389. Value "true" becomes false, and since the bit is not set in 5, the
        // value stays 5.
        if( key.startsWith( HDConfigKeys.CLIENT_START_OPTION.getKey() + '.' ) ) { // bitmask is set
            String bitmask = key.substring( (HDConfigKeys.CLIENT_START_OPTION.getKey() + '.').length() );
            key = HDConfigKeys.CLIENT_START_OPTION.getKey();
            boolean booleanValue = Boolean.valueOf( value ).booleanValue();
            int toOrToValue = Integer.parseInt( bitmask );

            if( Arrays.asList( FLIPPED_BITS ).contains( Integer.valueOf( toOrToValue ) ) ) {
                booleanValue = !booleanValue;
            }
            // The bit is applied to the current option value, which includes a value saved
            // earlier in the same pass. A missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException, and the key's default is used instead.
            Integer currValue = null;
            try {
                currValue = Integer.valueOf( settings.getValue( HDConfigKeys.CLIENT_START_OPTION ) );
            } catch( NumberFormatException exc ) {
                currValue = Integer.valueOf( HDConfigKeys.CLIENT_START_OPTION.getDefault() );
            }
            // Subtracting the bit only when it is set is the same as clearing it; a bit that is
            // already clear leaves the value unchanged.
            if( booleanValue ) {
                value = String.valueOf( currValue.intValue() | toOrToValue );
            } else if( (currValue.intValue() & toOrToValue) == toOrToValue ) {
                value = String.valueOf( currValue.intValue() - toOrToValue );
            } else {
                value = String.valueOf( currValue.intValue() );
            }
            settings.save( key, value );
            // Without this mirror, each bit would be applied to the stored value and would
            // overwrite the bit saved just before.
            if( settings.getValues() != null ) {
                settings.getValues().setProperty( key, value );
            }
        } else if( key.equals( HDConfigKeys.CLIENT_EFFORTTIME_CONFIG.getKey() ) ) {
            // Also updates bit 0x800000 (decimal 8388608) of the client start option: a value of
            // "0" sets it and any other value clears it. Example: value "0" with current option 0
            // saves 8388608. Both keys are then saved.
            int clientbitmask = 0x800000;
            String clientoptionskey = HDConfigKeys.CLIENT_START_OPTION.getKey();
            boolean booleanValue = "0".equals( value );
            Integer currValue = null;
            try {
                currValue = Integer.valueOf( settings.getValue( HDConfigKeys.CLIENT_START_OPTION ) );
            } catch( NumberFormatException exc ) {
                currValue = Integer.valueOf( HDConfigKeys.CLIENT_START_OPTION.getDefault() );
            }
            String clientOptionsValue = currValue.toString();
            if( booleanValue ) {
                clientOptionsValue = String.valueOf( currValue.intValue() | clientbitmask );
            } else if( (currValue.intValue() & clientbitmask) == clientbitmask ) {
                clientOptionsValue = String.valueOf( currValue.intValue() - clientbitmask );
            } else {
                clientOptionsValue = String.valueOf( currValue.intValue() );
            }
            settings.save( clientoptionskey, clientOptionsValue );
            if( settings.getValues() != null ) {
                settings.getValues().setProperty( clientoptionskey, clientOptionsValue );
            }

            settings.save( key, value );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey() ) ) {
            // Rows [resource, sender, alias] are collected into a
            // MailResourceToAbsenderAndAliasMap and stored as its string form.
            String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            MailResourceToAbsenderAndAliasMap m = new MailResourceToAbsenderAndAliasMap();
            Arrays.asList( rows ).stream().forEach( r -> m.addEntry( r[0], r[1], r[2] ) );
            settings.save( key, m.toString() );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.MAILTO_DISPATCHER.getKey() ) ) {
            // Joins the first column of each row with ";". Rows ["a"] and ["b"] give "a;b", and no
            // rows give "".
            String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            StringBuilder sb = new StringBuilder();
            Arrays.asList( rows ).stream().forEach( row -> {
                sb.append( row[0] ).append( ";" );
            } );
            if( sb.length() > 0 ) {
                // Drops the separator added after the last row; the length check keeps an empty
                // builder from getting a negative length.
                sb.setLength( sb.length() - 1 );
            }
            settings.save( key, sb.toString() );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.MAIL_ACCOUNTS.getKey() ) ) {
            // Holds the EmailAccountSaver monitor, so reading the original list, converting and
            // saving do not interleave with other code locking the same monitor. Accounts that had
            // an error before and have none now are reported as restored before saving.
            synchronized( EmailAccountSaver.getMonitor() ) {
                String valueStr = settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS );
                EmailAccountList originalEmailAccountList = (EmailAccountList)new Json().fromJson( valueStr,
                                                                                                   EmailAccountList.class,
                                                                                                   new HashMap() );
                EmailAccountList emailAccountList = EmailAccountListConfigProperty.convertToList( value,
                                                                                                  t -> translate( settings,
                                                                                                                  t ),
                                                                                                  originalEmailAccountList );
                sendNotificationForRestoredConnections( originalEmailAccountList, emailAccountList );
                settings.save( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( emailAccountList ) );
            }
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.DB_CONFIGS.getKey() ) ) {
            // The passed value is ignored; the list is rebuilt from settings, which keeps the
            // stored HDS entry.
            DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
            settings.save( HDConfigKeys.DB_CONFIGS, new Json().toJson( list ) );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) ) {
            LdapConnectionInfoMap map = getLdapConnectionInfos( settings );
            settings.save( HDConfigKeys.LDAP_CONNECTION_INFOS, new Json().toJson( map ) );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.FOREIGN_KEY_COLUMN.getKey() ) ) {
            if( "".equals( value ) ) { // the empty option removes the config value
                settings.save( HDConfigKeys.FOREIGN_KEY_COLUMN, null );
                return ConfigStructure.SaveState.SAVE;
            }
        } else if( key.startsWith( "HDS" ) ) {
            // Strips the "HDS" prefix, so "HDSportmysql" becomes "portmysql", applies the field to
            // the HDS entry and saves the whole database list. Every HDS field save therefore
            // rewrites DB_CONFIGS.
            key = key.substring( 3 );
            DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
            DatabaseConfigInfo hds = getHDS( list, settings );
            setDbConfigInfoValueForKey( key, value, hds );
            // A driver change resets the port, so the port is taken again from the working values.
            // It is "" when no key containing "port" is present, otherwise the first non-null of
            // the inetdae7, mysql and inetora port fields. Example: only HDSportmysql "3306" gives
            // port "3306".
            if( key.equalsIgnoreCase( "Treiber" ) ) {
                Set<Object> changedKeys = settings.getValues().keySet();
                if( changedKeys.stream().filter( s -> s.toString().toLowerCase().contains( "port" ) ).count() == 0 ) {
                    setDbConfigInfoValueForKey( "port", "", hds );
                } else {
                    String portMssql = settings.getValues().getProperty( "HDSportmssql" );
                    String portOracle = settings.getValues().getProperty( "HDSportoracle" );
                    String portMysql = settings.getValues().getProperty( "HDSportmysql" );
                    hds.setPort( portMssql == null ? (portMysql == null ? (portOracle == null ? "" : portOracle)
                                                                        : portMysql)
                                                   : portMssql );
                }
                // Hosts are applied again after the driver change. setDbConfigInfoValueForKey
                // keeps "host" only for drivers other than inetdae7 and "hostmssql" only for
                // inetdae7, so a host applied before the driver would otherwise follow the old
                // driver's rule.
                if( changedKeys.contains( "HDShost" ) ) {
                    setDbConfigInfoValueForKey( "host", settings.getValue( "HDShost" ), hds );
                }
                if( changedKeys.contains( "HDShostmssql" ) ) {
                    setDbConfigInfoValueForKey( "hostmssql", settings.getValue( "HDShostmssql" ), hds );
                }
            }
            settings.save( HDConfigKeys.DB_CONFIGS, new Json().toJson( list ) );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey() ) ) {
            // Parsing and re-serialising means the stored text is in the Json library's own
            // format.
            ArrayList<HashMap<String, String>> triggers = (ArrayList<HashMap<String, String>>)new Json().fromJson( value,
                                                                                                                   ArrayList.class );
            settings.save( HDConfigKeys.JAVASCRIPT_TRIGGERS, new Json().toJson( triggers ) );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( "mailheaders" ) ) {
            // Rows become a name-to-value map. Rows with both columns blank are dropped, and a
            // repeated name keeps the last row's value.
            String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            HashMap<String, String> result = new HashMap<>();
            Arrays.asList( rows ).stream().filter( row -> {
                return row[0].trim().length() > 0 || row[1].trim().length() > 0;
            } ).forEach( row -> {
                result.put( row[0], row[1] );
            } );
            settings.save( key, new Json().toJson( result ) );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( "mail.suppress.auto.headers" ) ) {
            // Rows are stored as a JSON array of string arrays, the format getValuesFor reads
            // back.
            String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
            List<String[]> result = new ArrayList<>();
            Arrays.asList( rows ).stream().forEach( row -> {
                result.add( row );
            } );
            settings.save( key, new Json().toJson( result ) );
            return ConfigStructure.SaveState.SAVE;
        } else if( key.equals( "MailSenderOrderList" ) ) {
            // The sender keys of the rows are joined in order and the fixed suffix "4444" is
            // appended; rows with keys "2" and "0" store "204444".
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>)new Json().fromJson( value,
                                                                                                               ArrayList.class );
            String finalValue = list.stream().map( m -> {
                return m.get( "key" );
            } ).collect( Collectors.joining( "" ) ) + "4444";

            settings.save( HDConfigKeys.MAIL_SENDER_ORDER, finalValue );
            return ConfigStructure.SaveState.SAVE;
        }

        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Checks for every account whether its connection was restored (there was an error message before and there is
     * none now) and reports each restored connection.
     * @param originalEmailAccountList The emailaccounts saved by the former config
     * @param emailAccountList the newly set emailaccounts
     */
    private void sendNotificationForRestoredConnections( EmailAccountList originalEmailAccountList,
                                                         EmailAccountList emailAccountList ) {
        // Accounts are matched to stored ones by ID; a new account without a stored counterpart is
        // never reported.
        for( EmailAccount acc : emailAccountList ) {
            EmailAccount oldAccount = originalEmailAccountList.getById( acc.getID() );
            if( oldAccount != null && !StringFunctions.isEmpty( oldAccount.getErrorMessage() )
                && StringFunctions.isEmpty( acc.getErrorMessage() ) ) {

                EmailReader_ErrorHandler.connectionRestored( acc );
            }
        }
    }

    /**
     * Sets the value for the given configuration key on the database connection settings.
     * @param key this is basically the property name/identifier
     * @param value the property, which corresponds to this name/identifier
     * @param hds the values are passed in here
     */
    protected void setDbConfigInfoValueForKey( String key, String value, DatabaseConfigInfo hds ) {
        // Keys are matched case-insensitively, except in this check, which needs a lowercase
        // "port" prefix. Ports, hosts, catalog and ODBC source depend on the driver already set on
        // hds, so the driver key must be applied before them. Keys not listed below are ignored.
        if( key.startsWith( "port" ) && "null".equals( value ) ) {
            // a port value of "null" is ignored
            return;
        }
        switch( key.toLowerCase() ) {
            case "driver":
            case "treiber":
                // Enum.valueOf needs an exact constant name such as "mysql" and throws for
                // anything else. The port is reset because each driver has its own port field.
                hds.setDriver( DatabaseConfigInfo.DatabaseType.valueOf( value ) );
                hds.setPort( null );
                break;
            case "odbcsource":
                // The ODBC source is stored as the catalog, and only for odbc. The plain catalog
                // key below is ignored for odbc, so the two never overwrite each other.
                if( DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) ) {
                    hds.setCatalog( value );
                }
                break;
            case "portmssql":
                if( DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() ) ) {
                    hds.setPort( value );
                }
                break;
            case "portmysql":
                // The mariadb driver shares the mysql port field; with driver inetora, a
                // "portmysql" value is ignored.
                if( !DatabaseConfigInfo.DatabaseType.mysql.equals( hds.getDriver() ) && !DatabaseConfigInfo.DatabaseType.mariadb.equals( hds.getDriver() ) ) {
                    break;
                }
                hds.setPort( value );
                break;
            case "portoracle":
                if( DatabaseConfigInfo.DatabaseType.inetora.equals( hds.getDriver() ) ) {
                    hds.setPort( value );
                }
                break;

            case "hostmssql":
                if( DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() ) ) {
                    hds.setHost( value );
                }

                break;
            case "host":
                // For any driver, only one of the two host keys takes effect.
                if( !DatabaseConfigInfo.DatabaseType.inetdae7.equals( hds.getDriver() ) ) {
                    hds.setHost( value );
                }
                break;
            case "url":
                hds.setCustomUrl( value );
                break;
            case "port":
                // The generic port key is stored for any driver; save() uses it after a driver
                // change.
                hds.setPort( value );
                break;
            case "catalog":
                if( !DatabaseConfigInfo.DatabaseType.odbc.equals( hds.getDriver() ) ) {
                    hds.setCatalog( value );
                }
                break;
            case "sid":
                hds.setSid( value );
                break;
            case "benutzername":
            case "user":
                hds.setUser( value );
                break;
            case "password":
            case "passwort":
                // The password is passed as a char array; a null value throws NullPointerException
                // here.
                hds.setDecodedPassword( value.toCharArray() );
                break;
        }
    }

    /**
     * Adds visibility and enable rules per category, then lets the superclass add its own. For the
     * automails, the dispatcher address table is enabled once any of the five dispatcher
     * checkboxes is "true".
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        ConditionGenerator g = new ConditionGenerator();
        if( categoryKey.equals( CATEGORY_EMAIL_AUTOMAILS ) ) {
            ConfigCondition manu = g.createCondition().property( HDConfigKeys.MAIL_MANU_ESCA_DISP ).equals().value(
                                                                                                                    "true" );
            ConfigCondition auto = g.createCondition().property( HDConfigKeys.MAIL_AUTO_ESCA_DISP ).equals().value(
                                                                                                                    "true" );
            ConfigCondition anf = g.createCondition().property( HDConfigKeys.MAIL_ANFRAGE_DISP ).equals().value(
                                                                                                                "true" );
            ConfigCondition dead = g.createCondition().property( HDConfigKeys.MAIL_DEADLINE_DISP ).equals().value(
                                                                                                                  "true" );
            ConfigCondition maileingang = g.createCondition().property( HDConfigKeys.MAIL_MAILEINGANG_DISP ).equals().value(
                                                                                                                            "true" );
            ConfigCondition atLeastOne = g.createCondition().or( manu, auto, anf, dead, maileingang );
            actions.add( g.enableActionFor( atLeastOne, HDConfigKeys.MAILTO_DISPATCHER ) );
            // When SMTP is configured, the warning label gets an always-false visibility condition
            // and stays hidden.
            if( BaseEmail.isSmtpConfigured() ) {
                actions.add( g.visibleActionFor( ConfigCondition.FALSE, PROP_GROUP_AUTOMAIL_WARNING_LABEL ) );
            }
        } else if( categoryKey.equals( CATEGORY_DB ) ) {
            // One condition per driver value of the HDSTreiber field. The rules below show each
            // host and port field only for its driver and hide the catalog for odbc and inetora.
            // They show the ODBC source only for odbc, hide user and password for odbc, and show
            // the SID only for inetora.
            ConfigCondition isOracle = g.createCondition().property( "HDSTreiber" ).equals().value( "inetora" );
            ConfigCondition isOther = g.createCondition().property( "HDSTreiber" ).equals().value( "other" );
            ConfigCondition isODBC = g.createCondition().property( "HDSTreiber" ).equals().value( "odbc" );
            ConfigCondition isMysql = g.createCondition().property( "HDSTreiber" ).equals().value( "mysql" );
            ConfigCondition isMariaDB = g.createCondition().property( "HDSTreiber" ).equals().value( "mariadb" );
            ConfigCondition isMssql = g.createCondition().property( "HDSTreiber" ).equals().value( "inetdae7" );
            ConfigCondition isOtherOrODBCOrMssql = g.createCondition().or( isOther, isODBC, isMssql );
            ConfigCondition isOneOfTheThree = g.createCondition().or( isMssql, isMysql, isOracle );
            ConfigCondition isMariaOrMySQL = g.createCondition().or( isMysql, isMariaDB );
            // In advanced mode the URL field is shown for the inetdae7, mysql and inetora drivers;
            // outside advanced mode no rule for it is added.
            ConfigCondition isAdvanced = advanced ? g.alwaysTrue() : g.alwaysFalse();
            ConfigCondition showURL = g.createCondition().and( isOneOfTheThree, isAdvanced );
            actions.add( g.visibleActionFor( g.createCondition().not( isOtherOrODBCOrMssql ), "HDShost" ) );
            actions.add( g.visibleActionFor( isMssql, "HDShostmssql" ) );
            actions.add( g.visibleActionFor( isMssql, "HDSportmssql" ) );
            actions.add( g.visibleActionFor( isMariaOrMySQL, "HDSportmysql" ) );
            actions.add( g.visibleActionFor( isOracle, "HDSportoracle" ) );
            actions.add( g.visibleActionFor( g.createCondition().not(
                                                                      g.createCondition().or( isODBC, isOracle ) ),
                                             "HDSCatalog" ) );
            actions.add( g.visibleActionFor( isODBC, "HDSODBCSource" ) );
            actions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "HDSBenutzername" ) );
            actions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "HDSPasswort" ) );
            actions.add( g.visibleActionFor( isOracle, "HDSSID" ) );
            if( advanced ) {
                actions.add( g.visibleActionFor( showURL, "HDSURL" ) );
            }
        } else if( categoryKey.equals( CATEGORY_EMAIL_EINLESEN ) ) {
            // The timer is visible only for the "polling" sync mode. The header table and its
            // reset button are enabled only while the suppress checkbox is "true".
            actions.add( ConditionGenerator2.prop( HDConfigKeys.MAIL_TIMER ).visibleIf( ConditionGenerator2.prop(
                                                                                                                 HDConfigKeys.MAIL_ACCOUNTS_SYNC ).equalTo(
                                                                                                                                                            "polling" ) ) );
            actions.add( ConditionGenerator2.prop( HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS ).enableIf(
                                                                                                            ConditionGenerator2.prop(
                                                                                                                                      HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES ).equalTo(
                                                                                                                                                                                          "true" ) ) );
            actions.add( ConditionGenerator2.prop( "resetHeadersToDefault" ).enableIf(
                                                                                       ConditionGenerator2.prop(
                                                                                                                 HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES ).equalTo(
                                                                                                                                                                                     "true" ) ) );
        }
        super.addConditionsTo( actions, categoryKey, advanced, settings );

    }

    /**
     * Returns pairs of group key and category key. Four pairs are always returned, and outside
     * advanced mode four more are added, eight in all.
     */
    @Override
    public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings ) {
        PairList<String, String> result = new PairList<>();
        if( !advanced ) {
            result.add( "categorygroup.report", "category.behavior" );
            result.add( "categorygroup.report", "category.font" );
            result.add( "categorygroup.components", "category.repository" );
            result.add( "categorygroup.components", "category.drive" );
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
        // bitMask is autoboxed to Integer, so contains matches the Integer elements of
        // FLIPPED_BITS by value.
        if( Arrays.asList( FLIPPED_BITS ).contains( bitMask ) ) { // flipped bits are shown with the inverted value
            super.addFlippedBitMaskTo( configProperties, configKey, settings, bitMask );
        } else {
            super.addBitMaskTo( configProperties, configKey, settings, bitMask );
        }
    }

    /**
     * Supplies dropdown options for keys with dynamic values, with filter being the text typed so
     * far; other keys go to the superclass.
     */
    @Nullable
    @Override
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String filter, ConfigStructureSettings settings ) {
        switch( key ) {
            case "fallbackOwner":
                return getUsers( settings, filter );
            case "hostmssql": case "HDShostmssql":
                // The cache and its timestamp are instance state shared by all calls; a reset
                // forces SqlServerSearcher.generateList on this same call.
                if( System.currentTimeMillis() - lastScan > 10000 ) { // rescan every 10 seconds, or if null
                    availableSqlServers = null;
                    lastScan = System.currentTimeMillis();
                }
                if( availableSqlServers == null ) {
                    availableSqlServers = SqlServerSearcher.generateList();
                }
                // Hosts are matched by case-insensitive prefix and offered as "host\port" for both
                // key and label. Filter "sq" matches host "SQL01" with port "1433" as
                // "SQL01\1433".
                return availableSqlServers.stream()
                                          .filter( dci -> dci.getHost().toLowerCase().startsWith( filter.toLowerCase() ) )
                                          .map( dci -> {
                                              return new LocalizedKey( dci.getHost() + '\\' + dci.getPort(), dci.getHost()
                                                  + '\\' + dci.getPort() );
                                          } ).collect( Collectors.toList() );
            case "default.ticket.font.name": {
                // Font families are matched by case-insensitive substring. When the environment
                // reports none, the filter text itself is the only option.
                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                final String[] familyNames = environment.getAvailableFontFamilyNames();
                List<LocalizedKey> options = new ArrayList<>();
                if( familyNames != null && familyNames.length > 0 ) {
                    for( String font : familyNames ) {
                        if( font.toLowerCase().contains( filter.toLowerCase() ) ) {
                            options.add( new LocalizedKey( font, font ) );
                        }
                    }
                } else {
                    options.add( new LocalizedKey( filter, filter ) );
                }
                return options;
            }
            default:
                return super.getSelectValues( key, filter, settings );
        }
    }

    /**
     * Collects user GUIDs for the fallback owner dropdown in a set, so an entry found by several
     * sources appears once. Without a filter, it offers the stored accounts' fallback owners and
     * up to 100 active, non-temporary users. With a filter, it runs a text search limited to 100
     * results with the same two conditions. The current selection and an empty option are always
     * included.
     */
    private List<LocalizedKey> getUsers( ConfigStructureSettings settings, String filter ) {
        boolean fetchDefaultUsers = filter == null || filter.isEmpty();
        UserManager userManager = HelpDeskUserManager.getRecoveryEnabledInstance();
        Set<GUID> result = new HashSet<>();

        // we have to add the currently selected option, which could not be matched by the search including a basic filter
        String currentGuidValue = settings.getChangedValue( "fallbackOwner" );
        if( !StringFunctions.isEmpty( currentGuidValue ) ) {
            // The selection is stored as a JSON LocalizedKey whose key is the GUID; an empty key
            // adds nothing.
            LocalizedKey fallbackOwner = (LocalizedKey)new Json().fromJson( currentGuidValue,
                                                                            LocalizedKey.class );
            if( !StringFunctions.isEmpty( fallbackOwner.getKey() ) ) {
                result.add( GUID.valueOf( fallbackOwner.getKey() ) );
            }
        }

        // the empty option (= null)
        result.add( null );

        IndexSearchEngine<GUID> searchEngine = userManager.getSearchEngine();
        if( fetchDefaultUsers ) {
            String accounts = settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS );
            @SuppressWarnings("unchecked")
            ArrayList<EmailAccount> emailAccounts = (ArrayList<EmailAccount>)new Json().fromJson( accounts,
                                                                                                  EmailAccountList.class,
                                                                                                  new HashMap() );

            // Fallback owners already set on stored accounts are included even when the 100-result
            // limit leaves them out of the search.
            Set<GUID> fallbackOwners = emailAccounts.stream().map( e -> e.getFallbackOwnerGUID() ).filter( g -> g != null ).collect(
                                                                                                                                      Collectors.toSet() );
            result.addAll( fallbackOwners );
            AndSearchExpression expr = new AndSearchExpression();
            expr.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                           String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
            expr.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Unequals,
                                           UserAccountType.Temp.name() ) );
            SearchCommand searchCmd = new SearchCommand( new SearchExpression[]{expr} );
            searchCmd.setResultLimit( 100 );
            result.addAll( searchEngine.simpleSearch( searchCmd ) );
        } else {
            SearchCommand command = new TextSearchCommandBuilder( searchEngine, filter ).build();
            command.setResultLimit( 100 );
            command.getSearchExpression().add(
                                               new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                                    String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
            command.getSearchExpression().add(
                                               new SearchCondition( "useraccounttype",
                                                                    SearchCondition.SearchTermOperator.Unequals,
                                                                    UserAccountType.Temp.name() ) );
            result.addAll( searchEngine.simpleSearch( command ) );
        }
        Comparator<? super LocalizedKey> sorter = new Comparator<LocalizedKey>() {
            @Override
            public int compare( LocalizedKey o1, LocalizedKey o2 ) {
                return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
            }
        };

        // null becomes the empty key with the translated "none" label, and a GUID without an
        // account gets an empty display name. Sorting is by display name ignoring case, so the
        // "none" entry is placed by its translated text like any other.
        return result.stream().map( e -> {
            if( e == null ) {
                return new LocalizedKey( "", translate( settings, "fallbackOwner.none" ) );
            }
            UserAccount account = userManager.getUserAccount( e );
            return new LocalizedKey( e.toString(), account == null ? "" : account.getDisplayName() );
        } ).sorted( sorter ).collect( Collectors.toList() );

    }
}

/*
 * Sets up the helpdesk server inside the plugin framework by building its data connectors, packet
 * handlers, servlets, filters, user and group field definitions, panels and client resources, then
 * registering them with the ServerPluginManager or the DynamicExtensionManager. The constructor
 * only adds a configuration migrator. registerExtension does nearly all of the wiring and fills
 * the instance fields. init later swaps in the helpdesk logins field and starts the server
 * initializer and two connectors. Because init and reset use fields that registerExtension
 * assigns, registerExtension must run first. Much database-dependent work is deferred into
 * ConnectionCreationListener lambdas that run when a connection-created event fires.
 */
package com.inet.helpdesk.plugin;

import com.inet.authentication.LoginListener;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.helpdesk.config.HDConfigStructureProvider;
import com.inet.helpdesk.config.ServerPropertiesConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.SessionServerDataProvider;
import com.inet.helpdesk.core.data.StatisticsConnector;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.data.TicketViewDataConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.model.ticket.TicketViewCondition;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.CustomerDataAccessImpl;
import com.inet.helpdesk.data.DBUpdateComponent;
import com.inet.helpdesk.data.DataImportConnectorImpl;
import com.inet.helpdesk.data.DbWriterImpl;
import com.inet.helpdesk.data.DeleteTicketsImpl;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.data.LocalizationBundleImpl;
import com.inet.helpdesk.data.MaintenanceConnectorImpl;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.data.ServerValuesConnectorImpl;
import com.inet.helpdesk.data.SessionServerDataProviderImpl;
import com.inet.helpdesk.data.StatisticsConnectorImpl;
import com.inet.helpdesk.data.TicketDataConnectorImpl;
import com.inet.helpdesk.data.TicketViewDataConnectorImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.data.UserGroupDataAccessImpl;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.login.ComputerNameSetter;
import com.inet.helpdesk.mail.AutoMailerFactoryImpl;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.server.ServerPacketHandler;
import com.inet.helpdesk.servlets.ContentServlet;
import com.inet.helpdesk.servlets.DictionariesServlet;
import com.inet.helpdesk.servlets.ImagesServlet;
import com.inet.helpdesk.servlets.MulticastServlet;
import com.inet.helpdesk.servlets.konnekterproxy.KonnekterProxy;
import com.inet.helpdesk.servlets.rpc.JsonRpcServlet;
import com.inet.helpdesk.servlets.rpc.RpcImagesServlet;
import com.inet.helpdesk.servlets.rpc.handler.BundleTicketsHandler;
import com.inet.helpdesk.servlets.rpc.handler.CopyDeleteDeviceHandler;
import com.inet.helpdesk.servlets.rpc.handler.CurrentUserHandler;
import com.inet.helpdesk.servlets.rpc.handler.PluginsPacketHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserDetailHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserResponseCreator;
import com.inet.helpdesk.servlets.rpc.handler.UserSearchHandler;
import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.helpdesk.shared.communication.CustomerDataAccess;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.theme.HelpDeskThemeService;
import com.inet.helpdesk.usersandgroups.DisableMyUserFieldsModifier;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUserImportFieldValueModifier;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.LocaleFilter;
import com.inet.helpdesk.usersandgroups.UnchangeableParentFieldValueModifier;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.ui.HDUserOrGroupAdditionalDetailProvider;
import com.inet.helpdesk.usersandgroups.ui.MaxUserDetails;
import com.inet.helpdesk.usersandgroups.ui.NamedUserDetails;
import com.inet.helpdesk.usersandgroups.ui.ResourceGroupDeletionHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourcesPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.SetAsDefaultGUIPreferencesCustomUserAction;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.GeneralResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.LumpSumUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.MembersResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.NotificationSettingsResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesGuestFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesMasterFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesStandardUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.WorkingHoursResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.EscalationGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResHourRangeGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResNotificationSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.TimerFromResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDLoginsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDOptionStringUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ImportedHintUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LanguageUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LocationUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.SupervisableGroupUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ValueProviderUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.filter.DispatcherUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.EndUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.NamedUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.ResourceGroupsFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.SupporterUserFilter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.logging.CoreLoggers;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.group.CurrencyGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.EmailGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.servlet.Filter;

import srv.ConfigurationInitializer;
import srv.HdConnectorStatisticsProvider;
import srv.ServerInitializer;
import srv.ServerUtilities;
import srv.controller.ticketviews.TicketViewControllerImpl;

/**
 * Main plugin it loads the different database connectors for different types of data.
 */

@PluginInfo(id = HelpdeskServerPlugin.PLUGIN_ID, packages = "com.inet.helpdesk.plugin;com.inet.helpdesk.core;"
                                                            + "com.inet.helpdesk.shared;com.inet.helpdesk.theme;"
                                                            + "com.inet.helpdesk.config;com.inet.jj.srv;"
                                                            + "com.inet.dbupdater;com.inet.helpdesk.usersandgroups",
               group = "helpdesk",
               flags = "core",
               version = "8.3")
public class HelpdeskServerPlugin implements ServerPlugin
{
    /**
     * Used as the id in the PluginInfo annotation above, so it is the identifier under which this
     * plugin is known to the plugin framework.
     */
    public static final String PLUGIN_ID = "helpdesk";

    /**
     * Public veto type constant for other classes; the name string and the number 200 are passed
     * to VetoType as given.
     */
    public static final VetoType HD_SERVER_START = new VetoType("HD Server Start", 200);

    /**
     * Client-side message bundle; registerExtension adds it to the configAppExtras.js bundle so
     * the configuration script has its translations.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages("com.inet.helpdesk.plugin.config.i18n.LanguageResources", HelpdeskServerPlugin.class);

    /**
     * Assigned in registerExtension and initialised in init; it stays null until registerExtension
     * has run.
     */
    private ServerValuesConnectorImpl serverValuesConnector;

    /**
     * Created once in registerExtension and handed to most connectors, packet handlers and the
     * config structure provider, so they all draw connections from the same factory.
     */
    private ConnectionFactory connectionFactory;

    /**
     * The helpdesk server initializer
     */
    private ServerInitializer serverInitializer;

    /**
     * Assigned in registerExtension before the listeners that call it are registered; those
     * listeners read this field when they fire, not when they are registered.
     */
    private TicketViewControllerImpl ticketViewController;

    /**
     * Built from the connection factory and the translation text connector, then passed to the
     * ticket view controller.
     */
    private TicketViewDataConnector ticketViewDataConnector;

    /**
     * Assigned in registerExtension, shared with the ticket data connector and the server packet
     * handler, and initialised in init.
     */
    private ServerDataConnectorImpl serverDataConnector;

    /**
     * Standard constructor of the helpdesk plugin.
     */
    public HelpdeskServerPlugin()
    {
        // Adding the migrator on construction puts it in place before any of this plugin's
        // lifecycle methods run.
        ConfigurationManager.getInstance().addConfigurationMigrator(new PluginsIdMigrator());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Help entry for the manuals; the null third argument is where the other two entries pass
        // a permission.
        container.add(new HelpProviderImpl("manuals", 1000, null) {
        });
        // Configuration help requires Permission.CONFIGURATION and is added with the extra
        // "configuration" argument, unlike the other two entries.
        container.add(new ConfigHelpProvider("configuration", 9100, Permission.CONFIGURATION) {
        }, "configuration");
        // Help for the users and groups manager, guarded by that manager's permission.
        container.add(new HelpProviderImpl("usersandgroupsmanager", 9211,
                                           UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER) {
        });
    }

    /**
     * Runs the whole wiring in a fixed order: default properties, loggers and the connection
     * factory first, then connectors in dependency order (a connector is always built before
     * anything that takes it as a constructor argument), then packet handlers, servlets, client
     * resources, user and group fields, panels and field definitions. Work that needs the database
     * is registered as ConnectionCreationListener lambdas instead of being run here.
     */
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // Default properties are set first so that everything created below sees them.
        ConfigurationInitializer.setDefaultProperties();

        // Kept in a field because init and reset call it; the same singleton is also registered
        // under three interfaces below.
        serverInitializer = ServerInitializer.getInstance();
        // Registers the named loggers before any component that might log is created.
        CoreLoggers.addLoggers(new String[]{"HelpDesk",
                                            "Reporting",
                                            "Mail",
                                            "Config",
                                            "Attachments",
                                            "helpdeskserverstart"});
        // Every connector that takes a ConnectionFactory below gets this instance.
        connectionFactory = new ConnectionFactoryImpl(ServerUtilities.getJJServer());
        // The config structure provider is created with the factory so it can use database
        // connections.
        spm.register(ConfigStructureProvider.class, new HDConfigStructureProvider(connectionFactory));
        // The same ServerInitializer singleton serves as status source, plugin manager listener
        // and veto power, so all three registrations share one state.
        spm.register(ServerInitializerStatus.class, ServerInitializer.getInstance());
        spm.register(ServerPluginManagerListener.class, ServerInitializer.getInstance());
        spm.register(VetoPower.class, serverInitializer);
        // Application description for this plugin.
        spm.register(ApplicationDescription.class, new HelpdeskApplicationDescription());

        // Created before the ticket data connector because that connector takes it as a
        // constructor argument.
        serverDataConnector = new ServerDataConnectorImpl(ServerUtilities.getJJServer());
        UserDataConnectorImpl userDataConnector = new UserDataConnectorImpl(connectionFactory);
        serverValuesConnector = new ServerValuesConnectorImpl();
        // Depends on the connection factory, server data, user data and server values connectors
        // and on the plugin manager, so all of those must exist before this line.
        TicketDataConnector ticketDataConnector = new TicketDataConnectorImpl(connectionFactory,
                                                                              serverDataConnector,
                                                                              userDataConnector,
                                                                              serverValuesConnector,
                                                                              spm);
        // Each connector is registered under its interface so other plugins can look it up through
        // the plugin manager.
        spm.register(ServerValuesConnector.class, serverValuesConnector);
        spm.register(ServerDataConnector.class, serverDataConnector);
        spm.register(ConnectionFactory.class, connectionFactory);
        spm.register(UserDataConnector.class, userDataConnector);
        spm.register(TicketDataConnector.class, ticketDataConnector);

        // Created before the ticket view data connector, which needs it as a constructor argument.
        TranslationTextConnector translationTextConnector = new TranslationTextConnectorImpl(connectionFactory);
        spm.register(TranslationTextConnector.class, translationTextConnector);
        ticketViewDataConnector = new TicketViewDataConnectorImpl(connectionFactory, translationTextConnector);
        // Combines ticket data and ticket view data; the listeners below delegate to this
        // controller.
        ticketViewController = new TicketViewControllerImpl(ticketDataConnector, ticketViewDataConnector);
        spm.register(TicketViewController.class, ticketViewController);
        spm.register(TicketViewDataConnector.class, ticketViewDataConnector);

        // Ticket views are initialised each time a connection-created event fires, not during
        // registration, because they need the database.
        spm.register(ConnectionCreationListener.class, () -> ticketViewController.init());

        // After tickets are removed by maintenance, ticketViewController.updateForTickets receives
        // the deletion notification so the views can be updated.
        spm.register(TicketDeletionMaintenanceListener.class, ticketViewController::updateForTickets);

        // Only userAccountUpdated is overridden; other user events reach the adapter's inherited
        // methods.
        spm.register(UserEventListener.class, new UserEventAdapter() {

            @Override
            public void userAccountUpdated(UserAccount userAccountBefore,
                                           UserAccount userAccountAfter)
            {
                // Location IDs are compared with Objects.equals, so null to null counts as
                // unchanged while null to 5 or 3 to 5 counts as a change and triggers the update.
                Integer locationBefore = userAccountBefore.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                Integer locationAfter = userAccountAfter.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                if (!Objects.equals(locationBefore, locationAfter)) {
                    try {
                        // Only views whose conditions include a location field are recomputed,
                        // because only they can depend on a user's location.
                        ticketViewController.updateTicketViewsThat(t -> t.getConditions()
                                                                         .stream()
                                                                         .anyMatch(c -> c.getViewField() == TicketViewCondition.TicketViewField.location));
                    } catch (ServerDataException ex) {
                        // The error is logged with the field key and account ID and is not
                        // rethrown, so the listener returns normally even when the view update
                        // fails.
                        String msgFormat = "Change in the field \"%s\" of the user account with ID = \"%s\" has triggered update of ticket views. The update failed because of following error:";
                        HDLogger.error(String.format(msgFormat, HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), userAccountAfter.getID()));
                        HDLogger.error(ex);
                    }
                }
            }

        });

        // Connectors with no constructor arguments are registered directly.
        spm.register(ImagesConnector.class, new ImagesConnectorImpl());
        spm.register(StatisticsConnector.class, new StatisticsConnectorImpl());
        spm.register(DataImportConnector.class, new DataImportConnectorImpl());
        // Kept in a local variable only to register it; it takes the shared connection factory.
        MaintenanceConnectorImpl maintenanceConnector = new MaintenanceConnectorImpl(connectionFactory);
        spm.register(MaintenanceConnector.class, maintenanceConnector);

        spm.register(LocalizationBundle.class, new LocalizationBundleImpl());
        // Registers the existing static sqlUtilities instance rather than a new object.
        spm.register(SqlUtilities.class, ServerUtilities.sqlUtilities);


        spm.register(Searcher.class, new SearcherImpl());
        // The ticket access provider is taken from the controller that ServerUtilities.conti
        // returns.
        spm.register(TicketAccessInformationsProvider.class, ServerUtilities.conti.getTicketAccessController());
        spm.register(SessionServerDataProvider.class, new SessionServerDataProviderImpl());
        spm.register(AutoMailerFactory.class, new AutoMailerFactoryImpl());
        spm.register(DBUpdateBackdoor.class, new DBUpdateComponent());
        spm.register(ConnectorStatisticsProvider.class, new HdConnectorStatisticsProvider());


        // One ServerPacketHandler instance answers packets and also serves as the ServerDataAccess
        // implementation.
        ServerPacketHandler serverPacketHandler = new ServerPacketHandler(connectionFactory, serverDataConnector);
        spm.register(PacketHandler.class, serverPacketHandler);
        spm.register(ServerDataAccess.class, serverPacketHandler);
        // A single response builder is shared by the three user-related handlers that follow.
        UserResponseCreator builder = new UserResponseCreator();
        // Several PacketHandler implementations are registered under the same interface; each
        // register call adds another handler.
        spm.register(PacketHandler.class, new PluginsPacketHandler(ServerInitializer.getInstance(), spm, builder));
        spm.register(PacketHandler.class, new UserSearchHandler(spm, builder));
        spm.register(PacketHandler.class, new UserDetailHandler(builder));
        // Needs the connection factory, the open order controller and ServerUtilities.conti.
        spm.register(PacketHandler.class, new BundleTicketsHandler(connectionFactory,
                                                                   ServerUtilities.getOpenOrderController(),
                                                                   ServerUtilities.conti));
        spm.register(PacketHandler.class, new CopyDeleteDeviceHandler());
        spm.register(PacketHandler.class, new CurrentUserHandler(connectionFactory));
        // As with the server packet handler, one instance is registered both as a packet handler
        // and under its own interface, so both paths use the same object.
        DbWriterImpl writer = new DbWriterImpl();
        spm.register(PacketHandler.class, writer);
        spm.register(DbWriter.class, writer);
        // Same dual registration for processing, which takes the server and the plugin manager.
        ProcessingImp stepWriter = new ProcessingImp(ServerUtilities.getJJServer(), spm);
        spm.register(PacketHandler.class, stepWriter);
        spm.register(Processing.class, stepWriter);
        // Customer access is built from the open order controller and the connection factory, and
        // registered twice like the others.
        CustomerDataAccessImpl cutomer = new CustomerDataAccessImpl(ServerUtilities.getOpenOrderController(),
                                                                    connectionFactory);
        spm.register(PacketHandler.class, cutomer);
        spm.register(CustomerDataAccess.class, cutomer);
        // User group access follows the same dual registration.
        UserGroupDataAccessImpl usergroup = new UserGroupDataAccessImpl(ServerUtilities.getOpenOrderController(),
                                                                        connectionFactory);
        spm.register(PacketHandler.class, usergroup);
        spm.register(UserGroupDataAccess.class, usergroup);
        // Ticket deletion uses ServerUtilities.conti and the connection factory, and is registered
        // twice.
        DeleteTicketsImpl deleter = new DeleteTicketsImpl(ServerUtilities.conti, connectionFactory);
        spm.register(PacketHandler.class, deleter);
        spm.register(DeleteTickets.class, deleter);

        // Servlets are added under PluginServlet; KonnekterProxy and JsonRpcServlet also take the
        // server initializer singleton.
        spm.register(PluginServlet.class, new ContentServlet());
        spm.register(PluginServlet.class, new DictionariesServlet());
        spm.register(PluginServlet.class, new KonnekterProxy(ServerInitializer.getInstance()));
        spm.register(PluginServlet.class, new JsonRpcServlet(ServerInitializer.getInstance()));
        spm.register(PluginServlet.class, new ImagesServlet());
        // The multicast servlet is registered as an MDNSServletService, not as a PluginServlet.
        spm.register(MDNSServletService.class, new MulticastServlet());
        spm.register(PluginServlet.class, new RpcImagesServlet());
        spm.register(PluginServlet.class, new ClientPluginsServlet());
        // Runs the escalation warning status conversion each time a connection-created event
        // fires, since the conversion needs the database.
        spm.register(ConnectionCreationListener.class, () -> {
            ServerPropertiesConverter.convertEscalationWarningStatusIfNeeded();
        });

        // Three field value modifiers are registered; each is a separate extension under the same
        // interface.
        spm.register(FieldValueModifier.class, new HDUserImportFieldValueModifier());
        spm.register(FieldValueModifier.class, new DisableMyUserFieldsModifier());
        spm.register(FieldValueModifier.class, new UnchangeableParentFieldValueModifier());

        // group deletion handler for resource groups
        spm.register(GroupDeletionHandler.class, new ResourceGroupDeletionHandler());

        // register JS files for the admin ui
        if (spm.isPluginLoaded("remotegui")) {
            // Config client script plus the MSG_CLIENT messages, served as configAppExtras.js for
            // the remotegui plugin.
            CombinedFile combinedFile = new CombinedFile("application/x-javascript; charset=utf-8");
            combinedFile.add(getClass().getResource("/com/inet/helpdesk/plugin/config/helpdeskconfig.js"));
            combinedFile.addMessages(MSG_CLIENT);
            spm.register(CombinedFileDescription.class,
                         new CombinedFileDescription("remotegui", "configAppExtras.js", combinedFile));


            // The variable is reused for a new bundle that carries only the Application messages,
            // registered as remotegui.lib.js with the number 200.
            combinedFile = new CombinedFile("application/x-javascript; charset=utf-8");
            combinedFile.addMessages(new I18nMessages("com/inet/helpdesk/plugin/i18n/Application", this));
            spm.register(CombinedFileDescription.class,
                         new CombinedFileDescription("remotegui", 200, "remotegui.lib.js", combinedFile));

            // Scripts for the users and groups manager are added only when that plugin is loaded
            // as well as remotegui.
            if (spm.isPluginLoaded("usersandgroupsmanager")) {
                // renderer.js is contributed under the same remotegui.lib.js name and number as
                // the message bundle above.
                combinedFile = new CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.add(getClass().getResource("/com/inet/helpdesk/usersandgroups/ui/js/renderer.js"));
                spm.register(CombinedFileDescription.class,
                             new CombinedFileDescription("remotegui", 200, "remotegui.lib.js", combinedFile));

                // Three scripts and the field display name messages go into
                // usersandgroupsmanager.js.
                combinedFile = new CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.add(getClass().getResource("/com/inet/helpdesk/usersandgroups/ui/js/predeletionhandler.js"));
                combinedFile.add(getClass().getResource("/com/inet/helpdesk/usersandgroups/ui/js/setdefaultguipreferencesaction.js"));
                combinedFile.add(getClass().getResource("/com/inet/helpdesk/usersandgroups/ui/js/usersandgroupsreports.js"));
                combinedFile.addMessages(HDFieldDisplayNameProvider.MSG);
                spm.register(CombinedFileDescription.class,
                             new CombinedFileDescription("remotegui", 200, "usersandgroupsmanager.js", combinedFile));
            }
        }

        HdPermissions.ALL_ACTIONS.getKey();

        // Helpdesk request filter for servlet requests.
        spm.register(Filter.class, new HelpDeskRequestFilter());

        // Theme resources are registered only when the theme plugin is present; any Throwable is
        // logged, so a theme failure does not stop the rest of the registration.
        if (spm.isPluginLoaded("theme")) {
            try {
                HelpDeskThemeService.registerResources(spm);
            } catch (Throwable e) {
                HDLogger.error(e);
            }
        }
        // The CSS bundle is registered outside the remotegui check; both stylesheets are added to
        // the same object after its registration.
        CombinedFile file = new CombinedFile("text/css; charset=utf-8");
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 100, "defaulttheme.css", file));
        file.add(getClass().getResource("/com/inet/helpdesk/theme/css/helpdeskremote.css"));
        file.add(getClass().getResource("/com/inet/helpdesk/theme/css/membershiptype_sprites.css"));

        // The sprite image follows the same pattern, registered first and then given the image
        // resource.
        file = new CombinedFile("image/png");
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 100, "hdbubbles.png", file));
        file.add(getClass().getResource("/com/inet/helpdesk/theme/hdbubbles.png"));

        // The user search controller is set up on connection creation; the lambda captures the
        // local userDataConnector created above.
        spm.register(ConnectionCreationListener.class, () -> {
            userDataConnector.initUserSearchController();
        });

        // Reads the default location ID from the database when a connection is created.
        spm.register(ConnectionCreationListener.class, () -> {

            // Looks up the factory registered under ConnectionFactory rather than using the field.
            ConnectionFactory conFactory = spm.getSingleInstance(ConnectionFactory.class);
            // Try-with-resources closes the result set, statement and connection in reverse order,
            // also when the query throws.
            try (Connection con = conFactory.getConnection();
                    Statement stm = con.createStatement();
                    ResultSet rs = stm.executeQuery("SELECT GebID FROM tblOptionen")) {

                // Only the first row is read; the boolean that next returns is not checked here.
                rs.next();
                // By JDBC rules getInt returns 0 when the column value is SQL NULL, so a NULL ID
                // would become a default of 0.
                int defaultLocationID = rs.getInt(1);
                // Makes the value read from the database the location field's default.
                HDUsersAndGroups.FIELD_LOCATION_ID.setDefaultValue(Integer.valueOf(defaultLocationID));
            } catch (SQLException ex) {
                // On SQLException the default is left as it was, because setDefaultValue is never
                // reached.
                HDLogger.error("Could not read ID of default location:");
                HDLogger.error(ex);
            }

        });

        // register new fields
        HDUsersAndGroups.getUserFieldsForRegistration().forEach(f -> spm.register(UserField.class, f));
        // Group fields are registered one by one under UserGroupField, the same way as the user
        // fields above.
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach(f -> spm.register(UserGroupField.class, f));

        // Associations that link fields to group types are registered individually.
        HDUsersAndGroups.getFieldAndGroupTypeAssociationsForRegistration()
                        .forEach(a -> spm.register(FieldAndGroupTypeAssociation.class, a));

        // register new group type
        spm.register(GroupTypeDef.class, HDUsersAndGroups.GROUPTYPEDEF_RESOURCE);

        // On connection creation, notifies both the normal and the recovery-enabled user and group
        // managers.
        spm.register(ConnectionCreationListener.class, () -> {

            // Calls connectionCreated on the first manager if it is a listener, then on the second
            // as well unless it is the very same object.
            BiConsumer<Object, Object> notifyManagers =
                                                      (manager, recEnabledManager) -> {
                                                          if (manager instanceof ConnectionCreationListener) {
                                                              ((ConnectionCreationListener)manager).connectionCreated();
                                                          }
                                                          // Reference comparison: if
                                                          // getRecoveryEnabledInstance returns the same object
                                                          // as getInstance, connectionCreated runs once, not
                                                          // twice.
                                                          if (recEnabledManager != manager
                                                              && recEnabledManager instanceof ConnectionCreationListener) {
                                                              ((ConnectionCreationListener)recEnabledManager).connectionCreated();
                                                          }
                                                      };

            // Users first, then groups, each with its recovery-enabled counterpart.
            notifyManagers.accept(UserManager.getInstance(), UserManager.getRecoveryEnabledInstance());
            notifyManagers.accept(UserGroupManager.getInstance(), UserGroupManager.getRecoveryEnabledInstance());
        });

        // Registered as a second servlet Filter after the request filter.
        spm.register(Filter.class, new LocaleFilter());

        // Helpdesk-specific factories for user and group managers.
        spm.register(UserManagerFactory.class, new HelpDeskUserManagerFactory());
        spm.register(UserGroupManagerFactory.class, new HelpDeskUserGroupManagerFactory());

        // filters
        spm.register(UserOrGroupFilter.class, new DispatcherUserFilter());
        // Each filter is a separate UserOrGroupFilter extension.
        spm.register(UserOrGroupFilter.class, new EndUserFilter());
        spm.register(UserOrGroupFilter.class, new NamedUserFilter());
        spm.register(UserOrGroupFilter.class, new ResourceGroupsFilter());
        spm.register(UserOrGroupFilter.class, new SupporterUserFilter());

        // Field definitions are registered with the DynamicExtensionManager, not the plugin
        // manager; init later edits this same list.
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

        // In the user.masterdata definitions below, the integer after the key is what
        // registerCustomFieldDefinition calls prio: 0, 120, 125, 130, 140, 150, 170, 180, 181 and
        // 190 here, with the custom fields starting at 200.
        dem.register(FieldDefinition.class,
                     new ImportedHintUserFieldDefinition("user.masterdata", 0));
        dem.register(FieldDefinition.class, new LocationUserFieldDefinition(120) {
        });
        // Passes 125 and 16 to the constructor as given.
        dem.register(FieldDefinition.class, new SupervisableGroupUserFieldDefinition(125, 16) {
        });
        // Telephone gets its label through getDisplayNameForField with the key, while room,
        // department and others use getDisplayNameForCustomField with the field object.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_TELEPHONE.getKey(),
                                                   130)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForField(HDUsersAndGroups.FIELD_TELEPHONE.getKey());
                         }
                     });
        // Room field, labelled through the custom field display name lookup.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_ROOM.getKey(),
                                                   140)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_ROOM);
                         }
                     });
        // Department field, labelled the same way.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_DEPARTMENT.getKey(),
                                                   150)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_DEPARTMENT);
                         }
                     });

        // Language field at 170.
        dem.register(FieldDefinition.class, new LanguageUserFieldDefinition(170));
        // The computer name definition overrides getFieldValue to disable the value.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey(),
                                                   180)
                     {

                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_COMPUTER_NAME);
                         }

                         @Override
                         public FieldValue getFieldValue(UserAccount userAccount)
                         {
                             // Takes the normal value from the superclass and only turns off its
                             // enabled flag, so the content is kept.
                             FieldValue fieldValue = super.getFieldValue(userAccount);
                             fieldValue.setEnabled(false);
                             return fieldValue;
                         }

                     });
        // Cost centre field at 190.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_COST_CENTRE.getKey(),
                                                   190)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_COST_CENTRE);
                         }
                     });

        // Hint text in the lump sum panel at 1, ahead of the three currency fields at 10, 20 and
        // 30.
        dem.register(FieldDefinition.class,
                     new HintUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY, 1)
                     {

                         @Override
                         public String getHint()
                         {
                             return HDFieldDisplayNameProvider.MSG.getMsg("field.lumpsum.hint");
                         }
                     });
        // First of three lump sum currency fields; each gets its label from the custom field
        // display names.
        dem.register(FieldDefinition.class,
                     new CurrencyUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                     HDUsersAndGroups.FIELD_LUMP_SUM_1.getKey(),
                                                     10)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_LUMP_SUM_1);
                         }
                     });
        dem.register(FieldDefinition.class,
                     new CurrencyUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                     HDUsersAndGroups.FIELD_LUMP_SUM_2.getKey(),
                                                     20)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_LUMP_SUM_2);
                         }
                     });
        dem.register(FieldDefinition.class,
                     new CurrencyUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                     HDUsersAndGroups.FIELD_LUMP_SUM_3.getKey(),
                                                     30)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_LUMP_SUM_3);
                         }
                     });
        // Client details sits at 181, between computer name at 180 and cost centre at 190, and is
        // disabled the same way as computer name.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_CLIENT_DETAILS.getKey(),
                                                   181)
                     {
                         // Labelled via the key, like telephone, not via the custom field lookup.
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForField(HDUsersAndGroups.FIELD_CLIENT_DETAILS.getKey());
                         }

                         @Override
                         public FieldValue getFieldValue(UserAccount userAccount)
                         {
                             // Same pattern as computer name: keep the superclass value and
                             // disable it.
                             FieldValue fieldValue = super.getFieldValue(userAccount);
                             fieldValue.setEnabled(false);
                             return fieldValue;
                         }

                     });

        // custom fields from basic data
        registerCustomFieldDefinition(dem);

        // Named and maximum user details are both registered as statistical user details.
        spm.register(StatisticalUserDetails.class, new NamedUserDetails());
        spm.register(StatisticalUserDetails.class, new MaxUserDetails());

        // user data panel definitions
        spm.register(FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition(UserAccountType.Standard));
        // Same lump sum panel class, once for Standard and once for Guest accounts.
        spm.register(FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition(UserAccountType.Guest));

        // ressource panels definitions
        spm.register(FieldPanelDefinition.class, new ResourcesStandardUserFieldPanelDefinition());
        // Resource panels for guest and master accounts, alongside the standard one.
        spm.register(FieldPanelDefinition.class, new ResourcesGuestFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new ResourcesMasterFieldPanelDefinition());

        // Each of the three resource panels gets a membership field with the same type key, built
        // by appending the RESOURCE group type's name to "fieldtype_members", limited through
        // "resourcesonly".
        dem.register(FieldDefinition.class,
                     new MembershipsUserFieldDefinition(ResourcesStandardUserFieldPanelDefinition.FIELD_GROUP_KEY,
                                                        "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(),
                                                        HDUsersAndGroups.RESOURCE,
                                                        "resourcesonly",
                                                        100));

        // Same membership definition for the guest resource panel.
        dem.register(FieldDefinition.class,
                     new MembershipsUserFieldDefinition(ResourcesGuestFieldPanelDefinition.FIELD_GROUP_KEY,
                                                        "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(),
                                                        HDUsersAndGroups.RESOURCE,
                                                        "resourcesonly",
                                                        100));

        // Same membership definition for the master resource panel.
        dem.register(FieldDefinition.class,
                     new MembershipsUserFieldDefinition(ResourcesMasterFieldPanelDefinition.FIELD_GROUP_KEY,
                                                        "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(),
                                                        HDUsersAndGroups.RESOURCE,
                                                        "resourcesonly",
                                                        100));

        // group data panels definitions
        spm.register(FieldPanelDefinition.class, new PermissionsResourcesGroupFieldPanelDefinition());
        // Remaining resource group panels; the field definitions below refer to them through their
        // panel keys.
        spm.register(FieldPanelDefinition.class, new MembersResourcesGroupFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new GeneralResourcesGroupFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new NotificationSettingsResourcesGroupFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new WorkingHoursResourcesGroupFieldPanelDefinition());

        // permission patcher for resource groups
        spm.register(PermissionPatcher.class, new ResourcesPermissionPatcher());

        // Permission field placed in the permissions panel through its panel key.
        dem.register(FieldDefinition.class,
                     new PermissionGroupFieldDefinition(PermissionsResourcesGroupFieldPanelDefinition.FIELD_PANEL_KEY,
                                                        "fieldtype_permission",
                                                        100));
        // Members field for resource groups, under "resource.members".
        dem.register(FieldDefinition.class,
                     new MembersGroupFieldDefinition("resource.members",
                                                     HDUsersAndGroups.RESOURCE,
                                                     "fieldtype_members",
                                                     100));

        // Group name at 10 in resource.general, followed by parent at 20 and the settings fields
        // from 30 to 70.
        dem.register(FieldDefinition.class,
                     new GroupNameFieldDefinition("resource.general", 10));

        // DayOfWeek.values() yields seven days in order from MONDAY to SUNDAY, so seven
        // working-hour definitions are registered, one per day.
        Arrays.stream(DayOfWeek.values()).forEach(dw -> dem.register(FieldDefinition.class,
                                                                     new ResHourRangeGroupFieldDefinition(WorkingHoursResourcesGroupFieldPanelDefinition.FIELD_GROUP_KEY,
                                                                                                          dw)));

        // The parent selector is limited by the resource group type's maximum tree level.
        dem.register(FieldDefinition.class,
                     new ParentIdGroupFieldDefinition("resource.general", "resource.parent", 20,
                                                      HDUsersAndGroups.RESOURCE,
                                                      HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getMaxTreeLevel())
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.MSG.getMsg("field.resourceparent");
                         }
                     });
        // No-argument definition for other resources.
        dem.register(FieldDefinition.class,
                     new OtherResourcesGroupFieldDefinition());

        // Two settings definitions in resource.general differ only in placement (30, 40) and last
        // argument (1, 2).
        dem.register(FieldDefinition.class,
                     new ResSettingsGroupFieldDefinition("resource.general", 30, 1));

        dem.register(FieldDefinition.class,
                     new ResSettingsGroupFieldDefinition("resource.general", 40, 2));

        // Timer definition at 50.
        dem.register(FieldDefinition.class,
                     new TimerFromResSettingsGroupFieldDefinition("resource.general", 50));

        // Hourly rate currency field at 60, labelled from the message bundle.
        dem.register(FieldDefinition.class,
                     new CurrencyGroupFieldDefinition("resource.general",
                                                      HDUsersAndGroups.RES_FIELD_HOURLY_RATE.getKey(),
                                                      60)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.MSG.getMsg("field.resourcehourlyrate");
                         }
                     });

        // Escalation field at 70, using the escalation resource ID field.
        dem.register(FieldDefinition.class,
                     new EscalationGroupFieldDefinition("resource.general", HDUsersAndGroups.RES_FIELD_ESC_RES_ID, 70));

        // Notification settings panel: email at 10, then settings at 20 and two notification
        // settings at 30 and 40.
        dem.register(FieldDefinition.class,
                     new EmailGroupFieldDefinition("resource.notificationsettings",
                                                   HDUsersAndGroups.RES_FIELD_EMAIL.getKey(),
                                                   10)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.MSG.getMsg("field.resourceemail");
                         }
                     });

        // Settings definition passing 4 as its last argument.
        dem.register(FieldDefinition.class,
                     new ResSettingsGroupFieldDefinition("resource.notificationsettings", 20, 4));

        // The two notification settings definitions differ in placement (30, 40) and last argument
        // (4, 8).
        dem.register(FieldDefinition.class,
                     new ResNotificationSettingsGroupFieldDefinition("resource.notificationsettings",
                                                                     30,
                                                                     4));

        dem.register(FieldDefinition.class,
                     new ResNotificationSettingsGroupFieldDefinition("resource.notificationsettings",
                                                                     40,
                                                                     8));

        // Additional detail provider and a custom action for default GUI preferences.
        spm.register(UserOrGroupAdditionalDetailProvider.class, new HDUserOrGroupAdditionalDetailProvider());
        spm.register(CustomUserAction.class, new SetAsDefaultGUIPreferencesCustomUserAction());

        // Registers ComputerNameSetter as a login listener.
        spm.register(LoginListener.class, new ComputerNameSetter());

    }

    /**
     * Pairs each of five custom user fields by position with a setting ID from 2 to 6 and a prio
     * from 200 to 204. A field gets a value-provider definition when some query value provider
     * maps to it, otherwise an option string definition. Custom field 6 follows as a multiline
     * field with prio 205 and setting 7.
     */
    private static void registerCustomFieldDefinition(DynamicExtensionManager dem)
    {

        // Fetched once and searched for each field.
        List<ServerValuesConnector.ValueProvider> providers = QueryValueProvider.getQueryValueProviders();

        UserField<String>[] fields = new UserField[]{HDUsersAndGroups.FIELD_CUSTOM_1,
                                                     HDUsersAndGroups.FIELD_CUSTOM_2,
                                                     HDUsersAndGroups.FIELD_CUSTOM_3,
                                                     HDUsersAndGroups.FIELD_CUSTOM_4,
                                                     HDUsersAndGroups.FIELD_CUSTOM_5};

        // Parallel to fields: index 0 gives 2 and index 4 gives 6, so both arrays need the same
        // length.
        int[] customFieldsSettingsIds = new int[]{2, 3, 4, 5, 6};

        int settingsCounter = 0;

        int prio = 200;
        for (UserField<String> userField : fields) {
            // The index is read before the increment, so the first field uses index 0 and setting
            // 2, the second index 1 and setting 3.
            int settingsCounterCopy = settingsCounter;
            settingsCounter++;
            final int settingId = customFieldsSettingsIds[settingsCounterCopy];

            ServerValuesConnector.ValueProvider valueProvider = null;

            // Linear search: the first provider whose field key maps to this very user field
            // object wins; the == test compares object identity.
            for (ServerValuesConnector.ValueProvider provider : providers) {
                Field field = Field.valueOf(provider.getFieldKey());
                if (userField == HDFieldLocator.getFieldForOldDbField(field)) {
                    valueProvider = provider;
                    break;
                }
            }

            FieldDefinition definition;

            // Without a provider the field becomes an option string definition labelled through
            // the custom field display names.
            if (valueProvider == null) {
                definition = new HDOptionStringUserFieldDefinition("user.masterdata",
                                                                   userField.getKey(), prio++, settingId)
                {
                    @Override
                    public String getLabel()
                    {
                        return HDFieldDisplayNameProvider.getDisplayNameForCustomField(userField);
                    }
                };
            } else {
                // Each branch runs prio++ once, so after the five iterations prio has gone from
                // 200 to 205.
                definition = new ValueProviderUserFieldDefinition("user.masterdata",
                                                                  userField,
                                                                  prio++,
                                                                  valueProvider,
                                                                  settingId)
                {
                };
            }
            // One definition per field, whichever branch built it.
            dem.register(FieldDefinition.class, definition);
        }

        // Added after the loop with the final prio 205, which is not incremented, the
        // "fieldtype_multiline" type and setting 7.
        dem.register(FieldDefinition.class, new HDOptionStringUserFieldDefinition("user.masterdata",
                                                                                 HDUsersAndGroups.FIELD_CUSTOM_6.getKey(), "fieldtype_multiline", prio, 7)
        {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_CUSTOM_6);
            }
        });
    }

    /**
     * Must run after registerExtension, since it uses the fields set there; a missing
     * registerExtension call would cause a NullPointerException at start.
     */
    @Override
    public void init(ServerPluginManager spm)
    {
        // Reads the field definitions registered so far, including those from registerExtension.
        List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance()
                                                                        .get(FieldDefinition.class);

        // Only the first LoginsUserFieldDefinition found is unregistered; if there is none,
        // nothing is removed and the helpdesk version is still added.
        fieldDefinitions.stream()
                        .filter(f -> f instanceof LoginsUserFieldDefinition)
                        .findFirst()
                        .ifPresent(f -> DynamicExtensionManager.getInstance().unregister(FieldDefinition.class, f));

        // Replacement logins definition registered in place of the removed one.
        HDLoginsUserFieldDefinition loginFieldDef = new HDLoginsUserFieldDefinition("logins", "logins", 100);

        DynamicExtensionManager.getInstance().register(FieldDefinition.class, loginFieldDef);

        // The server initializer is started first, then the server data and server values
        // connectors are initialised.
        serverInitializer.start();
        serverDataConnector.init();
        serverValuesConnector.init();

    }

    /**
     * Interrupts the initializer only; connectors and registrations stay as they are.
     */
    @Override
    public void reset()
    {
        serverInitializer.interruptExecution();
    }

    /**
     * Restart leaves all state as it is.
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

}

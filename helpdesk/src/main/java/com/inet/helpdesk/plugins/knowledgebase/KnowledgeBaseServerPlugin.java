/*
 * Declares the knowledge base plugin's permissions, message bundles, logger, veto type and
 * view-config user field as static constants, and registers its services, client files and request
 * handlers with the plugin manager when registerExtension is called. Core parts are registered
 * every time: the connector, the user field, the article field settings, the HTML, script and CSS
 * bundles, and the module with its servlet and service methods. Every part tied to an optional
 * dependency sits in a runIfPluginLoaded block, so it is registered only when that plugin is
 * loaded. One connector instance is kept in a field, registered under two interfaces and handed to
 * the setup steps. The static field initializers and the static block run in textual order, which
 * the permission set relies on.
 */
package com.inet.helpdesk.plugins.knowledgebase;

import com.inet.classloader.I18nMessages;
import com.inet.collaboration.bot.BotCommand;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.bot.KnowledgeBaseInfoBotCommand;
import com.inet.helpdesk.plugins.knowledgebase.bot.KnowledgeBaseSearchBotCommand;
import com.inet.helpdesk.plugins.knowledgebase.server.ArticleFieldSettings;
import com.inet.helpdesk.plugins.knowledgebase.server.ArticlePrintPermissionChecker;
import com.inet.helpdesk.plugins.knowledgebase.server.CheckArticlePermission;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseAIInformationSource;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseAttachmentConnectorImpl;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseConnectorImpl;
import com.inet.helpdesk.plugins.knowledgebase.server.cache.KnowledgebaseSearchCacheAction;
import com.inet.helpdesk.plugins.knowledgebase.server.cache.KnowledgebaseSearchCacheExtension;
import com.inet.helpdesk.plugins.knowledgebase.server.datacare.KnowledgeBaseAttachmentDataCareExtension;
import com.inet.helpdesk.plugins.knowledgebase.server.datacare.MaintenanceDeactivatedCategoryCleanupExtensionImpl;
import com.inet.helpdesk.plugins.knowledgebase.server.datacare.MaintenanceDeactivatedLocationCleanupExt;
import com.inet.helpdesk.plugins.knowledgebase.server.datacare.MaintenanceLocationCleanupExtensionImpl;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.CopyArticleSolution;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.CreateArticlePdf;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.CreateOrUpdateArticle;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.DataHandler;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.DeleteArticle;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.FavArticle;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.GetArticleFields;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.GetFuzzySearchHandler;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.InitKnowledgeBaseHandler;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.LoadArticleDetails;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.LoadArticlePreviews;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.LoadSuggestedValues;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.PinArticle;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.SaveViewConfigHandler;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.VoteArticle;
import com.inet.helpdesk.plugins.knowledgebase.server.ticketextension.FuzzySearchArticleExtension;
import com.inet.helpdesk.plugins.knowledgebase.server.webapi.KnowledgeBaseArticleEndpoint;
import com.inet.helpdesk.plugins.knowledgebase.setup.ImageAttachmentMigrationStep;
import com.inet.helpdesk.plugins.knowledgebase.setup.KnowledgeBaseSetupStep;
import com.inet.helpdesk.plugins.knowledgebase.setup.KnowledgeBaseTaskPlannerCategoryMigrationStep;
import com.inet.helpdesk.plugins.knowledgebase.setup.PublicArticleMigrationStep;
import com.inet.helpdesk.plugins.knowledgebase.structure.KBAIStructureProvider;
import com.inet.helpdesk.plugins.knowledgebase.taskplanner.action.CreateAIKnowledgeBaseEntryActionFactory;
import com.inet.helpdesk.plugins.knowledgebase.taskplanner.action.CreateKnowledgeBaseEntryActionFactory;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedCategoryCleanupExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedLocationCleanupExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceLocationCleanupExtension;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.ai.api.AIInformationSource;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.setupwizard.api.SetupStep;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.net.URL;

/**
 * Main class to register services in ServerPluginManager
 */
@PluginInfo( id = KnowledgeBaseServerPlugin.PLUGIN_ID, //
             dependencies = "helpdesk;remotegui;htmlengine", //
             optionalDependencies = "attachments;theme;reporting;help;maintenance;maintenance.helpdesk;setupwizard;helpdesksetupwizard;collaboration;ai;taskplanner;taskplanner.helpdesk;webapi.core;ticketlist", //
             internal = "", //
             packages = "com.inet.helpdesk.plugins.knowledgebase.api", //
             group = "applications;tickets", //
             flags = "", //
             icon = "com/inet/helpdesk/plugins/knowledgebase/server/images/knowledgebase_48.png", //
             version = "26.10.216")
public class KnowledgeBaseServerPlugin implements ServerPlugin
{
    /**
     * The id of the plugin.
     */
    public static final String PLUGIN_ID = "knowledgebase";

    /**
     * Language access
     */
    public static final I18nMessages MSG = new I18nMessages( //
                                                             "com.inet.helpdesk.plugins.knowledgebase.structure.i18n.ConfigStructure",
                                                             KnowledgeBaseServerPlugin.class);

    /**
     * Client Languages
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages(
                                                                    "com.inet.helpdesk.plugins.knowledgebase.client.i18n.knowledgebase.LanguageResources",
                                                                    KnowledgeBaseServerPlugin.class);

    /**
     * Logger for all operations performed by this plugin.
     */
    public final static Logger LOGGER = LogManager.getLogger("KnowledgeBase");

    /**
     * The vetotype that can be used to stop indexing
     */
    public final static VetoType VETO_TYPE = new VetoType("knowledgebaseindex", 600);

    /**
     * Category key used by all four permissions below and by the category created in the static
     * block. It has the same value as PLUGIN_ID but is a separate constant. The three child
     * permissions take KNOWLEDGE_BASE.getKey() as their parent. This works only because
     * KNOWLEDGE_BASE is declared first: static fields initialize in textual order, so if it were
     * moved below them, the qualified reference would still be null and class initialization would
     * throw.
     */
    private static final String CATEGORY_KNOWLEDGEBASE = "knowledgebase";

    /**
     * The permission which give a user the right to use the knowledgebase only for the location he belongs to.
     */
    public static final Permission KNOWLEDGE_BASE = SystemPermissionManager.add("knowledgeBase",
                                                                                CATEGORY_KNOWLEDGEBASE,
                                                                                null,
                                                                                2100,
                                                                                false,
                                                                                KnowledgeBaseServerPlugin.class);

    /**
     * The permission which give a user the right to use the knowledgebase for all locations.
     */
    public static final Permission KNOWLEDGE_BASE_ALL_LOCATIONS = SystemPermissionManager.add("knowledgeBaseAllCustomers",
                                                                                              CATEGORY_KNOWLEDGEBASE,
                                                                                              KnowledgeBaseServerPlugin.KNOWLEDGE_BASE.getKey(),
                                                                                              2200,
                                                                                              false,
                                                                                              KnowledgeBaseServerPlugin.class);

    /**
     * The permission for the knowledgebase experts.
     */
    public static final Permission KNOWLEDGE_BASE_SUPPORTER = SystemPermissionManager.add("knowledgeBaseExperts",
                                                                                          CATEGORY_KNOWLEDGEBASE,
                                                                                          KnowledgeBaseServerPlugin.KNOWLEDGE_BASE.getKey(),
                                                                                          2300,
                                                                                          false,
                                                                                          KnowledgeBaseServerPlugin.class);

    /**
     * The permission which give a user the right to edit delete knowledge base entries.
     */
    public static final Permission KNOWLEDGE_BASE_EDIT_DELETE = SystemPermissionManager.add("knowledgeBaseEditDelete",
                                                                                            CATEGORY_KNOWLEDGEBASE,
                                                                                            KnowledgeBaseServerPlugin.KNOWLEDGE_BASE.getKey(),
                                                                                            2400,
                                                                                            false,
                                                                                            KnowledgeBaseServerPlugin.class);

    /**
     * The userfield stores the current view config of a user for the knowledgebase
     */
    public final static UserField<String> USERFIELD_KNOWLEDGEBASEVIEWCONFIG = new UserField<String>("knowledgebaseviewconfig")
    {

    };

    /**
     * Runs once at class initialization, after every static field initializer above. All four
     * Permission objects therefore exist before the category and the free list are set up.
     * createCategory gets the same key the permissions were already added under, together with the
     * number 2000 and HdPermissions as its class.
     */
    static
    {
        Permission.createCategory(CATEGORY_KNOWLEDGEBASE, 2000, HdPermissions.class);
        // Only three of the four permissions are passed to addFreePermission.
        // KNOWLEDGE_BASE_EDIT_DELETE is the one knowledge base permission not added to this list.
        HdPermissions.addFreePermission(KNOWLEDGE_BASE);
        HdPermissions.addFreePermission(KNOWLEDGE_BASE_SUPPORTER);
        HdPermissions.addFreePermission(KNOWLEDGE_BASE_ALL_LOCATIONS);
    }

    /**
     * Null until registerExtension runs. The same instance is then registered as
     * KnowledgeBaseConnector and as VetoPower, and passed to the setup wizard steps, so all of
     * them use one connector object.
     */
    private KnowledgeBaseConnectorImpl knowledgeBaseConnector;

    /**
     * Does nothing; the connector field and the registrations made in registerExtension stay as
     * they are.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Also empty, like reset; nothing is re-registered or rebuilt here.
     */
    @Override
    public void restart()
    {
    }

    // CHECKSTYLE:OFF
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Each help entry is an anonymous HelpProviderImpl subclass with an empty body. It is
        // given a key, a number and the permissions a user needs for it. The ticket list entry is
        // the only one whose string array is not empty; it lists "ticketlist", while the other
        // four pass an empty array.
        container.add(new HelpProviderImpl("ticketlist", 1312, new Permission[]
        { KNOWLEDGE_BASE })
        {
        }, new String[]
        { "ticketlist" });
        // This entry, the ticket list entry and the task planner entry below all require
        // KNOWLEDGE_BASE, the base permission rather than one of its children.
        container.add(new HelpProviderImpl("knowledgebase", 1401, new Permission[]
        { KNOWLEDGE_BASE })
        {
        }, new String[]
        {});

        container.add(new HelpProviderImpl("taskplanner", 9227, new Permission[]
        { KNOWLEDGE_BASE })
        {
        }, new String[]
        {});
        // Gated by the users-and-groups admin permission from UsersAndGroups instead of a
        // knowledge base permission.
        container.add(new HelpProviderImpl("usersandgroups", 9225, new Permission[]
        { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN })
        {
        }, new String[]
        {});
        // The configuration permission is resolved here from its key string through
        // valueOfExistingOrCreate, not taken from a constant as the other entries do.
        container.add(new HelpProviderImpl("maintenance", 9451, new Permission[]
        { Permission.valueOfExistingOrCreate("configuration") })
        {
        }, new String[]
        {});
    }
    // CHECKSTYLE:ON

    @Override
    public void init(ServerPluginManager spi)
    {
        // nothing to do
    }

    /**
     * Registers everything in one fixed sequence. The connector comes first, because the setup
     * wizard block reads the field it fills. Then come the attachment, reporting, user field,
     * setup and field-setting registrations, then the client file bundles and the remaining
     * optional-plugin blocks, and finally the module, its servlet and its service methods. Each
     * runIfPluginLoaded call gets a lambda that yields an anonymous Executable whose execute
     * method does the registering. That registering happens only when the named plugin is loaded,
     * and a nested call needs both plugins.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void registerExtension(final ServerPluginManager spm)
    {
        // Created before any runIfPluginLoaded block, so the setup steps below are constructed
        // with a non-null connector.
        knowledgeBaseConnector = new KnowledgeBaseConnectorImpl();
        spm.register(KnowledgeBaseConnector.class, knowledgeBaseConnector);
        // The same object is registered under a second interface. Swapping the connector means
        // changing both registrations and the setup step arguments together.
        spm.register(VetoPower.class, knowledgeBaseConnector);

        // Attachment support is registered only when the attachments plugin is loaded. Without it,
        // the manager has no KnowledgeBaseAttachmentConnector from this plugin.
        spm.runIfPluginLoaded("attachments", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(KnowledgeBaseAttachmentConnector.class, new KnowledgeBaseAttachmentConnectorImpl());
                // Adds knowledge base attachments to the attachments plugin's data care through
                // that plugin's extension interface.
                spm.register(AttachmentDataCareExtension.class, new KnowledgeBaseAttachmentDataCareExtension());
            }
        });

        // With reporting loaded, a user-defined report function and a print permission checker are
        // added. The PDF service method at the end of this method depends on the same plugin.
        spm.runIfPluginLoaded("reporting", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(UserDefinedFunction.class, new CheckArticlePermission());
                spm.register(PluginPermissionChecker.class, new ArticlePrintPermissionChecker());
            }
        });

        // Registered without any plugin check, so the per-user view config field is available
        // whatever optional plugins are present.
        spm.register(UserField.class, USERFIELD_KNOWLEDGEBASEVIEWCONFIG);

        spm.runIfPluginLoaded("helpdesksetupwizard", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // All three steps are built with the connector created at the top of this method.
                // They are registered in this order: base setup, image attachment migration,
                // public article migration.
                spm.register(SetupStep.class, new KnowledgeBaseSetupStep(knowledgeBaseConnector));
                spm.register(SetupStep.class, new ImageAttachmentMigrationStep(knowledgeBaseConnector));
                spm.register(SetupStep.class, new PublicArticleMigrationStep(knowledgeBaseConnector));

                // Nested check: the task planner category migration step is registered only when
                // both helpdesksetupwizard and taskplanner.helpdesk are loaded.
                spm.runIfPluginLoaded("taskplanner.helpdesk", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register(SetupStep.class, new KnowledgeBaseTaskPlannerCategoryMigrationStep());
                    }
                });
            }
        });

        // Article field settings are registered unconditionally as an AdditionalFieldSetting.
        spm.register(AdditionalFieldSetting.class, new ArticleFieldSettings());

        // Each client bundle starts from an empty URL array, and files are then added one by one.
        // The variable is reassigned for each bundle, but every bundle is registered before the
        // next assignment, so each description keeps its own CombinedFile. The paths here are
        // written with a leading slash.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/articleDialog.html");
        // Every module file is registered under remotegui with the number 201. The third argument
        // names the combined file, and each of these names carries the knowledgebase_ prefix.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 201, "knowledgebase_articleDialog.html", combinedFile));

        combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/articleEditDialog.html");
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 201, "knowledgebase_articleEditDialog.html", combinedFile));

        combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/articleDetails.html");
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 201, "knowledgebase_articleDetails.html", combinedFile));

        combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/articlePreviewShort.html");
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 201, "knowledgebase_articlePreviewShort.html", combinedFile));

        // The script bundle joins six files in the listed order and then appends CLIENT_MSG. The
        // service, controllers and factory therefore ship as one knowledgebase.js together with
        // the client texts.
        combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/copyArticleSolutionService.js");
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/controllerKnowledgeBase.js");
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/controllerArticleDetails.js");
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/controllerArticleDialog.js");
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/controllerArticleEditDialog.js");
        combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/knowledgeBaseFactory.js");
        combinedFile.addMessages(CLIENT_MSG);
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 201, "knowledgebase.js", combinedFile));

        // The default CSS is built straight from a URL array instead of through add calls.
        // ClassLoader.getResource takes names without a leading slash, which is why this path,
        // unlike those above, has none. It is registered with the number 107 under
        // defaulttheme.css, a name without the knowledgebase_ prefix.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 107, "defaulttheme.css",
                                                 new FileCombiner.CombinedFile("text/css",
                                                                               new URL[]
                                                                               { getClass().getClassLoader().getResource("com/inet/helpdesk/plugins/knowledgebase/client/css/knowledgebasedefault.css")})));
        // With the theme plugin loaded, two LESS files are registered as remotegui theme
        // resources. Here getClass() returns the anonymous Executable class, a nested class of
        // this plugin, and its class loader performs the lookup.
        spm.runIfPluginLoaded("theme", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(ThemeResource.class,
                             new ThemeResource("remotegui",
                                               getClass().getClassLoader().getResource("com/inet/helpdesk/plugins/knowledgebase/client/css/knowledgebase.less")));
                spm.register(ThemeResource.class,
                             new ThemeResource("remotegui",
                                               getClass().getClassLoader().getResource("com/inet/helpdesk/plugins/knowledgebase/client/css/knowledgebase-sprites.less")));
            }
        });

        // register search cache action
        spm.runIfPluginLoaded("maintenance", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // One cache action object serves three roles: maintenance cache action, plugin
                // manager listener, and the object wrapped by the cache extension. All three
                // registrations therefore refer to the same instance.
                final KnowledgebaseSearchCacheAction cacheAction = new KnowledgebaseSearchCacheAction();
                spm.register(MaintenanceCacheAction.class, cacheAction);
                spm.register(ServerPluginManagerListener.class, cacheAction);
                spm.register(MaintenanceCacheExtension.class, new KnowledgebaseSearchCacheExtension(cacheAction));
            }
        });

        spm.runIfPluginLoaded("maintenance.helpdesk", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Three cleanup extensions are registered for the helpdesk maintenance plugin: for
                // deactivated categories, for locations and for deactivated locations.
                spm.register(MaintenanceDeactivatedCategoryCleanupExtension.class, new MaintenanceDeactivatedCategoryCleanupExtensionImpl());
                spm.register(MaintenanceLocationCleanupExtension.class, new MaintenanceLocationCleanupExtensionImpl());
                spm.register(MaintenanceDeactivatedLocationCleanupExtension.class, new MaintenanceDeactivatedLocationCleanupExt());
            }
        });

        // "ticketlist" is among the plugin's declared optional dependencies;
        // this block only runs if that plugin is loaded.
        spm.runIfPluginLoaded("ticketlist", () -> new Executable()
        {

            @Override
            public void execute()
            {
                // Declares its own combinedFile. The outer variable is reassigned several times,
                // so it is not effectively final and could not be used inside this anonymous
                // class.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8",
                                                                                       new URL[0]);
                // copyArticleSolutionService.js is also part of knowledgebase.js. It is added
                // again here, so the ticket extensions bundle contains it independently of the
                // module bundle.
                combinedFile.add(getClass(),
                                 "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/copyArticleSolutionService.js");
                combinedFile.add(getClass(),
                                 "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/ticketlist.extension.js");

                // Ticket list texts come from a separate resource bundle created here, not from
                // CLIENT_MSG.
                combinedFile.addMessages(new I18nMessages("com.inet.helpdesk.plugins.knowledgebase.client.i18n.ticketlist.LanguageResources", KnowledgeBaseServerPlugin.class));
                // The ticket page extension is registered in the middle of building the bundle,
                // and its script is appended to the same bundle right after.
                spm.register(TicketPageExtension.class, new FuzzySearchArticleExtension());
                combinedFile.add(getClass(),
                                 "/com/inet/helpdesk/plugins/knowledgebase/server/ticketextension/fuzzysearcharticleextension.js");
                // Registered under remotegui with the number 222 and the name
                // helpdesk.ticket.extensions.js, not under a knowledgebase_ name like the module
                // files.
                spm.register(CombinedFileDescription.class,
                             new CombinedFileDescription("remotegui", 222,
                                                         "helpdesk.ticket.extensions.js",
                                                         combinedFile));
            }
        });

        spm.runIfPluginLoaded("collaboration", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // With collaboration loaded, two bot commands are registered: one for information
                // and one for search.
                spm.register(BotCommand.class, new KnowledgeBaseInfoBotCommand());
                spm.register(BotCommand.class, new KnowledgeBaseSearchBotCommand());
            }
        });
        spm.runIfPluginLoaded("ai", () -> new Executable() {
            @Override
            public void execute()
            {
                // With ai loaded, a configuration structure provider and an AI information source
                // are registered together.
                spm.register(ConfigStructureProvider.class, new KBAIStructureProvider());
                spm.register(AIInformationSource.class, new KnowledgeBaseAIInformationSource());
            }
        });
        spm.runIfPluginLoaded("taskplanner.helpdesk", () -> new Executable() {
            @Override
            public void execute()
            {
                // The plain entry-creating action factory needs only taskplanner.helpdesk. The
                // AI-backed factory in the nested block is added only if ai is loaded as well.
                spm.register(ResultActionFactory.class, new CreateKnowledgeBaseEntryActionFactory());
                spm.runIfPluginLoaded("ai", () -> new Executable() {
                    @Override
                    public void execute()
                    {
                        spm.register(ResultActionFactory.class, new CreateAIKnowledgeBaseEntryActionFactory());
                    }
                });
            }
        });
        spm.runIfPluginLoaded("webapi.core", () -> new Executable() {
            @Override
            public void execute()
            {
                // The web API article endpoint is registered with KNOWLEDGE_BASE, the same base
                // permission that gates the help entries.
                spm.register(ApiEndpointRegistration.class,
                             new ApiEndpointRegistration(KnowledgeBaseArticleEndpoint.class, KNOWLEDGE_BASE));
            }
        });

        // The module is registered first. Its path is then passed to the servlet, so the servlet
        // is bound to whatever path the module reports.
        KnowledgeBaseModule module = new KnowledgeBaseModule();
        spm.register(IModule.class, module);
        // moduleHandler is never reassigned. This lets the reporting block at the end capture it
        // from inside its anonymous class.
        KnowledgeBaseAngularApplicationServlet moduleHandler = new KnowledgeBaseAngularApplicationServlet(module.getPath());
        spm.register(PluginServlet.class, moduleHandler);

        // These service methods are added directly to the module's own servlet, unlike the two
        // registered globally with the plugin manager below.
        moduleHandler.addServiceMethod(new LoadArticlePreviews());
        moduleHandler.addServiceMethod(new LoadArticleDetails());

        moduleHandler.addServiceMethod(new GetArticleFields());

        moduleHandler.addServiceMethod(new VoteArticle());
        moduleHandler.addServiceMethod(new PinArticle());
        moduleHandler.addServiceMethod(new FavArticle());

        moduleHandler.addServiceMethod(new CreateOrUpdateArticle());
        moduleHandler.addServiceMethod(new DeleteArticle());

        moduleHandler.addServiceMethod(new InitKnowledgeBaseHandler());
        moduleHandler.addServiceMethod(new SaveViewConfigHandler());
        moduleHandler.addServiceMethod(new DataHandler());
        moduleHandler.addServiceMethod(new LoadSuggestedValues());

        // CopyArticleSolution and GetFuzzySearchHandler are registered with the plugin manager as
        // ServiceMethod instead of being added to moduleHandler, so they are not attached to this
        // module's servlet.
        spm.register(ServiceMethod.class, new CopyArticleSolution());
        spm.register(ServiceMethod.class, new GetFuzzySearchHandler());

        // Registered last and only with reporting loaded. The PDF service method is then added to
        // the same servlet as the unconditional service methods above.
        spm.runIfPluginLoaded("reporting", () -> new Executable()
        {
            @Override
            public void execute()
            {
                moduleHandler.addServiceMethod(new CreateArticlePdf());
            }
        });
    }
}

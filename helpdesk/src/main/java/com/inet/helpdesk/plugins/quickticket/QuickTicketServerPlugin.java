/*
 * Wires quick ticket support into the help desk server and its optional plugins. The static fields
 * form one chain: a plain persistence, wrapped by a cache, wrapped by a manager that adds
 * permission checks. That chain is shared by the registered manager, the desktop packet handler
 * and the attachment provider. registerExtension registers the extension factories and their
 * arguments, and adds client resources, attachment hooks, theme files, a setup step and task
 * planner templates, each only when the plugin it needs is loaded. init gives the persistence the
 * connection factory and the full lists of reaStep fields and extension arguments found in the
 * plugin manager, attaches event listeners, and adds service methods to the ticket list and
 * configuration servlets. With the task planner help desk plugin loaded, each new connection also
 * fills the high workload template's resource trigger with the first resource group.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigPage;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.SwingClientQuickTicketResultSetGenerator;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketAttachmentProvider;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketEventListener;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.SendMailFromQuickTicketExtensionData;
import com.inet.helpdesk.plugins.quickticket.client.config.QuickTicketConfigPage;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.CreateOrEditQuickTicket;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.CreateOrEditQuickTicketFolder;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.CreateTask;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.DeleteQuickTicketOrFolder;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.ListDeletableTasks;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.SaveQuickTicket;
import com.inet.helpdesk.plugins.quickticket.client.config.handler.SaveQuickTicketFolder;
import com.inet.helpdesk.plugins.quickticket.client.shared.handler.LoadAvailableQuickTickets;
import com.inet.helpdesk.plugins.quickticket.client.shared.handler.QuickTicketIcon;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.AdditionalReaStepFieldDefinitionQuickTicketId;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler.ApplyQuickTicketAction;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler.ApplyQuickTicketFields;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler.ApplyQuickTicketInit;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler.ValidateQuickTicketAction;
import com.inet.helpdesk.plugins.quickticket.setup.QuickTicketSetupStep;
import com.inet.helpdesk.plugins.quickticket.swing.SwingClientQuickTicketResultSetGeneratorImpl;
import com.inet.helpdesk.plugins.quickticket.swing.server.QuickTicketAccessImpl;
import com.inet.helpdesk.plugins.quickticket.taskplanner.ApplyQuickTicketActionFactory;
import com.inet.helpdesk.plugins.quickticket.taskplanner.CreateTicketFromQuickTicketJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskTemplateDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.ExtendibleTicketListAngularApplicationServlet;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plugin class for quick tickets.
 */
@PluginInfo( id = "quickticket",
             dependencies = "helpdesk;remotegui;htmlengine;mail",
             optionalDependencies = "attachments;setupwizard;helpdesksetupwizard;theme;ticketlist;configuration;taskplanner;taskplanner.helpdesk;statistics;inventory",
             group = "tickets;administration;taskplanner",
             version = "26.10.216",
             icon = "com/inet/helpdesk/plugins/quickticket/images/quickticket_48.png",
             packages = "com.inet.helpdesk.plugins.quickticket.api;com.inet.helpdesk.plugins.quickticket.setup.scheduledtasks" )
public class QuickTicketServerPlugin implements ServerPlugin, ConnectionCreationListener
{

    /**
     * The localized messages for the backend part.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.quickticket.i18n.LanguageResources",
            QuickTicketServerPlugin.class);

    /**
     * The localized messages for the frontend part.
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.helpdesk.plugins.quickticket.client.i18n.LanguageResources",
            QuickTicketServerPlugin.class);
    
    /**
     * Register the help pages.
     *
     * @param container the container
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Visibility of the configuration help comes wholly from the base class and the two
        // permissions passed in; the empty anonymous body adds no behavior.
        container.add(new HelpProviderImpl("configuration", 9442, false, Permission.CONFIGURATION,
                HdPermissions.TEMPLATE_DEFINITION)
        {
        });
        // The ticket list help is shown to users who pass the base permission check and, as a
        // fallback, to any supporter without the template definition permission.
        container.add(new HelpProviderImpl("ticketlist", 1313, HdPermissions.TEMPLATE_DEFINITION)
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isVisible(HelpPage helpPage)
            {
                // The base check runs first; the supporter lookup is reached only when it fails.
                boolean visible = super.isVisible(helpPage);
                if (!visible)
                {
                    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                    // A missing current account, such as a call with no logged-in user, gives
                    // false here instead of reaching the supporter check.
                    visible = currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
                }
                return visible;
            }
        }, "ticketlist");
        
        // The task planner help is tied to the permission returned by valueOfExistingOrCreate for
        // "taskplanner".
        container.add(new HelpProviderImpl("taskplanner", 9171, true, Permission.valueOfExistingOrCreate("taskplanner"))
        {
            @Override
            public boolean isVisible(HelpPage helpPage)
            {
                // This override can only narrow visibility: when the base check fails, the page
                // stays hidden.
                boolean visible = super.isVisible(helpPage);
                if (visible) {
                    // Only outside help center mode and recovery mode is the quick ticket action
                    // permission also required; in either of those modes the base result stands.
                    if (!ConfigurationManager.isHelpCenterMode() && !ConfigurationManager.isRecoveryMode()) {
                        visible = TicketManager.getTicketActionChecker()
                                .checkCurrentUserHasPermissionToExecuteAction(Actions.AKTION_QUICK_TICKET_ANWENDEN);
                    }
                }
                return visible;
            }

        }, "taskplanner");
    }

    /**
     * The QuickTicket persistence.
     */
    private static final QuickTicketPersistenceImpl qtPersistence = new QuickTicketPersistenceImpl();
    
    /**
     * The QuickTicket persistence - with cache.
     */
    private static final QuickTicketPersistenceWithCache qtPersistenceWithCache = new QuickTicketPersistenceWithCache(qtPersistence);
    
    /**
     * The QuickTicket manager.
     */
    private static final QuickTicketManager quickTicketManager = new QuickTicketManagerWithPermissionChecks(new QuickTicketManagerImpl(qtPersistenceWithCache));

    /**
     * The argument for {@link SendMailFromQuickTicketExtensionData}.
     */
    public static final ExtensionArguments.ExtArg<SendMailFromQuickTicketExtensionData> EXTARG_SEND_MAIL_FROM_QT_DATA = (ExtensionArguments.ExtArg) new ExtensionArguments.JsonizableAndImmutableExtArg("quickticketextension.sendmail", SendMailFromQuickTicketExtensionData.class);
    
    /**
     * The configuration page for QuickTickets.
     */
    public static final ConfigPage CONFIG_PAGE = new QuickTicketConfigPage();
    
    /**
     * Register the extension.
     *
     * @param spm the plugin manager
     */
    @SuppressWarnings("unchecked")
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // Other plugins that look up QuickTicketManager get the permission-checking wrapper, not
        // the bare implementation, so their calls go through the same checks.
        spm.register(QuickTicketManager.class, quickTicketManager);
        // Each extension factory is registered along with its ExtArg, and init passes every
        // registered ExtArg to the persistence, so the arguments registered here are part of that
        // list.
        spm.register(CreateTicketExtensionFactory.class, new CreateTicketWithQuickTicketExtensionFactory());
        spm.register(ExtensionArguments.ExtArg.class, CreateTicketWithQuickTicketExtensionFactory.EXTARG_CREATE_TICKET_WITH_QT);
        spm.register(TicketActionExtensionFactory.class, new ApplyQuickTicketActionExtensionFactory());
        spm.register(ExtensionArguments.ExtArg.class, ApplyQuickTicketActionExtensionFactory.EXTARG_APPLY_QUICK_TICKET_DATA);
        spm.register(ExtensionArguments.ExtArg.class, EXTARG_SEND_MAIL_FROM_QT_DATA);
        // The singleton reaStep field is registered here so that init, which collects all
        // ReaStepField registrations, hands it to the persistence together with fields from other
        // plugins.
        spm.register(ReaStepField.class, ReaStepFieldQuickTicketId.INSTANCE);
        spm.register(AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionQuickTicketId());
        // The desktop client: it offers its quick ticket dialogs when the client plugin "quickticket" is loaded, lists
        // the constrained quick tickets through the generator and writes and applies them over QuickTicketAccess.
        spm.register(PluginEntryPoint.class, () -> new ArrayList<>(Collections.singletonList(
                new ClientPlugin("quickticket", "com.inet.helpdesk.plugins.quickticket", null, new ArrayList<AbstractExtension>(0)))));
        // Like the manager registration, the packet handler wraps the shared permission-checking
        // manager, so desktop client access goes through the same checks and cache.
        spm.register(SwingClientQuickTicketResultSetGenerator.class, new SwingClientQuickTicketResultSetGeneratorImpl());
        spm.register(PacketHandler.class, new QuickTicketAccessImpl(quickTicketManager));
        // The configuration page and its resources need both plugins: "configuration" is checked
        // at once, and "ticketlist" through runIfPluginLoaded inside.
        if (spm.isPluginLoaded("configuration"))
        {
            spm.runIfPluginLoaded("ticketlist", new Executable()
            {
                @Override
                public void execute()
                {
                    // The config page is registered only together with its HTML and scripts, so it
                    // never appears without the resources it loads.
                    spm.register(ConfigPage.class, CONFIG_PAGE);
                    // Each HTML fragment gets its own CombinedFile, reassigned to the same
                    // variable, and is registered under its own name in the remotegui context.
                    FileCombiner.CombinedFile combinedFile= new FileCombiner.CombinedFile( "text/html" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.html" );
                    spm.register( CombinedFileDescription.class,
                            new CombinedFileDescription( "remotegui",
                                                         "configuration.quickticket.html", combinedFile ) );

                    combinedFile = new FileCombiner.CombinedFile("text/html" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.edit.html" );
                    spm.register( CombinedFileDescription.class,
                            new CombinedFileDescription( "remotegui",
                                                         "configuration.quickticket.edit.html", combinedFile ) );

                    combinedFile = new FileCombiner.CombinedFile("text/html" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.createfolder.html" );
                    spm.register( CombinedFileDescription.class,
                            new CombinedFileDescription( "remotegui",
                                                         "configuration.quickticket.createfolder.html", combinedFile ) );

                    // The three config scripts are merged into one configAppExtras.js, and the
                    // client messages are attached so the frontend can read its localized strings
                    // from the same file.
                    combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.js" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.edit.js" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.createfolder.js" );
                    combinedFile.addMessages( CLIENT_MSG );
                    spm.register( CombinedFileDescription.class,
                            new CombinedFileDescription( "remotegui",
                                                         "configAppExtras.js", combinedFile ) );

                    // The renderer script is registered as a second configAppExtras.js entry with
                    // the extra argument 99999, unlike the unnumbered entry above.
                    combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8" );
                    combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/config/configuration.quickticket.renderer.js" );
                    spm.register( CombinedFileDescription.class,
                            new CombinedFileDescription( "remotegui", 99999,
                                                         "configAppExtras.js", combinedFile ) );
                }

            });
        }

        // Attachment support is registered only when the attachments plugin is loaded, because the
        // data care extension and the factories depend on its types.
        spm.runIfPluginLoaded("attachments", new Executable()
        {

            @Override
            public void execute()
            {
                // The provider reads through the same cached persistence as the manager, so
                // attachment lookups and manager calls share one cache.
                spm.register(QuickTicketAttachmentProvider.class, new QuickTicketAttachmentProviderImpl(qtPersistenceWithCache));
                spm.register(TicketActionExtensionFactory.class, new AddQuickTicketAttachmentsActionExtensionFactory());
                spm.register(CreateTicketExtensionFactory.class, new AddQuickTicketAttachmentsForNewTicketExtensionFactory());
                // The attachment names argument goes into the same ExtArg list that init passes to
                // the persistence, though only when attachments are loaded.
                spm.register(ExtensionArguments.ExtArg.class, AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES);
                spm.register(AttachmentDataCareExtension.class, new QuickTicketAttachmentDataCareExtension());
            }
        });

        // The apply-quick-ticket dialog for the web ticket list: one HTML fragment plus two
        // scripts merged into helpdesk.ticket.extensions.js with the client messages, passing the
        // extra argument 222.
        spm.runIfPluginLoaded("ticketlist", new Executable()
        {

            @Override
            public void execute()
            {
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("text/html");
                combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/quickticket/client/ticketlist/ticketlist.quickticket.apply.html");
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui",
                        "ticketlist.quickticket.apply.html", combinedFile));

                combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/quickticket/client/ticketlist/ticketlist.extension.js");
                combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/quickticket/client/ticketlist/ticketlist.quickticket.apply.js");
                combinedFile.addMessages(CLIENT_MSG);
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 222,
                        "helpdesk.ticket.extensions.js", combinedFile));
            }
        });

        // Default quick ticket styles are merged into defaulttheme.css in the remotegui context,
        // with the extra argument 107.
        spm.runIfPluginLoaded("remotegui", new Executable()
        {

            @Override
            public void execute()
            {
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("text/css" );
                combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/quickticket/client/css/quickticketdefault.css" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui",
                                                                                          107,
                                                                                          "defaulttheme.css",
                                                                                          combinedFile ) );
            }

        } );

        // The two less files are handed to the theme plugin as remotegui resources, located
        // through this anonymous class with getResource.
        spm.runIfPluginLoaded("theme", new Executable()
        {

            @Override
            public void execute()
            {
                spm.register(ThemeResource.class, new ThemeResource("remotegui",
                        getClass().getResource("/com/inet/helpdesk/plugins/quickticket/client/css/quickticket.less")));
                spm.register(ThemeResource.class, new ThemeResource("remotegui",
                        getClass().getResource("/com/inet/helpdesk/plugins/quickticket/client/css/quickticket-sprites.less")));
            }
        });

        // The setup step registers itself through the plugin manager, only when the help desk
        // setup wizard is loaded.
        spm.runIfPluginLoaded("helpdesksetupwizard", new Executable()
        {

            @Override
            public void execute()
            {
                QuickTicketSetupStep.register( spm );
            }
        } );

        // All task planner parts are registered only with "taskplanner.helpdesk". Registering this
        // plugin as a ConnectionCreationListener is what makes connectionCreated run later to
        // complete the high workload template.
        spm.runIfPluginLoaded("taskplanner.helpdesk", new Executable()
        {

            @Override
            public void execute() {
                spm.register(ConnectionCreationListener.class, QuickTicketServerPlugin.this);
                spm.register(JobFactory.class, new CreateTicketFromQuickTicketJobFactory());
                spm.register(ResultActionFactory.class, new ApplyQuickTicketActionFactory());
                registerSerienaufgabeTemplate(spm);
                registerHighWorkload(spm);

                // The warranty expiry template uses a device warranty series, so it is added only
                // when inventory is loaded as well, nested inside the task planner check.
                spm.runIfPluginLoaded("inventory", new Executable() {
                    @Override
                    public void execute() {
                        registerNewTicketBeforeExpiry(spm);
                    }
                });
            }
        });
    }

    /**
     * Each template's isAvailable calls this on every check, so the result follows the user who is
     * current at that moment, not the one present at registration.
     */
    private boolean haveQuickTicketAnwendenPermission() {
        return TicketManager.getTicketActionChecker()
                .checkCurrentUserHasPermissionToExecuteAction(Actions.AKTION_QUICK_TICKET_ANWENDEN);
    }

    /**
     * These keys identify the templates. KEY_HIGH_WORKLOAD is also used by
     * performPostInitTemplateChanges to find the template it completes.
     */
    private static final String KEY_NEW_TICKET_BEFORE_EXPIRY = "KEY_NEW_TICKET_BEFORE_EXPIRY";
    private static final String KEY_SERIENAUFGABE_TEMPLATE = "KEY_SERIENAUFGABE_TEMPLATE";

    private void registerSerienaufgabeTemplate(ServerPluginManager spm)
    {
        // This template runs weekly at 8:00 and has one job that creates a ticket from a quick
        // ticket.
        TaskDefinition taskDesc = new TaskDefinition("_serienaufgabetemplate");
        TriggerDefinition checkTrigger = new TimeTriggerBuilder().withRepeating(RepeatInterval.WEEKLY).withHourAndMinute(8, 0).create();
        taskDesc.addTrigger(checkTrigger);

        Map<String, String> jobProps = new HashMap<>();
        // The subject property is an empty string here, unlike the other two templates, which give
        // it a value.
        jobProps.put("quickticketsubject", "");
        JobDefinition jobDefinition = new JobDefinition("quickticket.taskplanner.createfromquickticketjob", jobProps);
        taskDesc.addJob(jobDefinition);

        List<String> keysToLocalize = new ArrayList<>();
        // keysToLocalize stays empty, so none of this template's properties is named for
        // localization, unlike the high workload template.
        HDTaskTemplateDefinition serienaufgabeTemplate =new HDTaskTemplateDefinition(KEY_SERIENAUFGABE_TEMPLATE, MSG, "Template.Serienaufgabe",
                "Template.Serienaufgabe.desc", taskDesc, keysToLocalize) {

            // The template is offered only when the base availability holds and the current user
            // may apply quick tickets.
            @Override
            public boolean isAvailable() {
                return super.isAvailable() && haveQuickTicketAnwendenPermission();
            }
        };

        spm.register(TaskTemplateDefinition.class, serienaufgabeTemplate);
    }

    private void registerNewTicketBeforeExpiry(ServerPluginManager spm) {
        // This task runs weekly at 8:00 and is driven by a series of devices instead of a plain
        // time-only job.
        TaskDefinition taskDesc = new TaskDefinition("_newticketbeforeexpiry");
        TriggerDefinition checkTrigger = new TimeTriggerBuilder().withRepeating(RepeatInterval.WEEKLY).withHourAndMinute(8, 0).create();
        taskDesc.addTrigger(checkTrigger);

        Map<String, String> seriesProps = new HashMap<>();
        // The series is configured with "4week" and "before", and its series id names device
        // warranty end approaching.
        seriesProps.put("warrantytime", "4week");
        seriesProps.put("beforeOrAfter", "before");
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.devicewarrantyendapproaching", seriesProps);
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>();
        // The job's subject is the literal "{Device-Name}", passed to the job factory unchanged.
        jobProps.put("quickticketsubject", "{Device-Name}");
        JobDefinition jobDefinition = new JobDefinition("quickticket.taskplanner.createfromquickticketjob", jobProps);
        taskDesc.addJob(jobDefinition);

        List<String> keysToLocalize = new ArrayList<>();
        HDTaskTemplateDefinition newTicketBeforeExpiryTemplate = new HDTaskTemplateDefinition(KEY_NEW_TICKET_BEFORE_EXPIRY, MSG,
                "Template.NewTicketBeforeExpiry", "Template.NewTicketBeforeExpiry.desc", taskDesc, keysToLocalize) {

            // Same availability rule as the other templates: base availability and the apply quick
            // ticket permission.
            @Override
            public boolean isAvailable() {
                return super.isAvailable() && haveQuickTicketAnwendenPermission();
            }
        };

        spm.register(TaskTemplateDefinition.class, newTicketBeforeExpiryTemplate);
    }

    private static final String KEY_HIGH_WORKLOAD = "KEY_HIGH_WORKLOAD";

    private void registerHighWorkload(ServerPluginManager spm) {
        // This task has no time trigger; it gets two "toomanytickets" triggers, one filtering by
        // category and one by resource.
        TaskDefinition taskDesc = new TaskDefinition("_highworkload");

        Map<String, String> triggerProps = new HashMap<>();
        // The category trigger uses category "0" and a threshold of 5 tickets; its display value
        // "novalue" is one of the localized keys listed below.
        triggerProps.put("FilterType", "FilterTypeCategory");
        triggerProps.put("Category", "0");
        triggerProps.put("Category.display", "novalue");
        triggerProps.put("toomanytickets.howmany", "5");
        TriggerDefinition workloadTrigger = new TriggerDefinition("taskplanner.helpdesk.toomanytickets", triggerProps);
        taskDesc.addTrigger(workloadTrigger);

        // A fresh map is built instead of reusing the first, so the two triggers never share one
        // property map.
        triggerProps = new HashMap<>();
        triggerProps.put("FilterType", "FilterTypeResource");
        // The resource trigger sets only a threshold of 10. Its Resource and display properties
        // are filled later by performPostInitTemplateChanges once groups can be read.
        triggerProps.put("toomanytickets.howmany", "10");
        workloadTrigger = new TriggerDefinition("taskplanner.helpdesk.toomanytickets", triggerProps);
        taskDesc.addTrigger(workloadTrigger);

        Map<String, String> jobProps = new HashMap<>();
        // The subject is given as a message key, and "quickticketsubject" is listed in
        // keysToLocalize together with "Category.display" for this template with MSG.
        jobProps.put("quickticketsubject", "TooManyTickets.QTSubject");
        JobDefinition jobDefinition = new JobDefinition("quickticket.taskplanner.createfromquickticketjob", jobProps);
        taskDesc.addJob(jobDefinition);

        List<String> keysToLocalize = new ArrayList<>();
        keysToLocalize.add("Category.display");
        keysToLocalize.add("quickticketsubject");
        HDTaskTemplateDefinition highWorkloadTemplate = new HDTaskTemplateDefinition(KEY_HIGH_WORKLOAD, MSG, "Template.HighWorkload", "Template.HighWorkload.desc",
                taskDesc, keysToLocalize) {

            // Same availability rule as the other templates: base availability and the apply quick
            // ticket permission.
            @Override
            public boolean isAvailable() {
                return super.isAvailable() && haveQuickTicketAnwendenPermission();
            }
        };

        spm.register(TaskTemplateDefinition.class, highWorkloadTemplate);
    }

    /**
     * Initialize the server plugin.
     *
     * @param spm the plugin manager
     */
    @SuppressWarnings("unchecked")
    @Override
    public void init(ServerPluginManager spm)
    {
        // initialize the dynamic extension manager
        DynamicExtensionManager.getInstance();

        // initialize the QuickTickets
        ConnectionFactory conFactory = spm.getSingleInstance(ConnectionFactory.class);
        // The persistence gets every ReaStepField and ExtArg registered in the plugin manager,
        // including the ones from registerExtension and from the attachments block when it ran.
        List<ReaStepField> reaStepFields = spm.get(ReaStepField.class);
        List<ExtensionArguments.ExtArg> extensionArguments = spm.get(ExtensionArguments.ExtArg.class);
        qtPersistence.init(conFactory, reaStepFields, extensionArguments);
        
        // register the QuickTicket event listeners at the manager
        spm.get(QuickTicketEventListener.class).stream().forEach(listener -> quickTicketManager.registerListener(listener));

        // Adds the quick ticket service methods to the ticket list servlet.
        // LoadAvailableQuickTickets is built with false here and with true for the configuration
        // servlet.
        spm.runIfPluginLoaded("ticketlist", new Executable()
        {
            @Override
            public void execute()
            {
                ExtendibleTicketListAngularApplicationServlet ticketListAngularApplicationServlet = spm.getSingleInstance(ExtendibleTicketListAngularApplicationServlet.class);
                ticketListAngularApplicationServlet.addServiceMethod(new LoadAvailableQuickTickets(false));
                ticketListAngularApplicationServlet.addServiceMethod(new ApplyQuickTicketInit());
                ticketListAngularApplicationServlet.addServiceMethod(new ApplyQuickTicketFields());
                ticketListAngularApplicationServlet.addServiceMethod(new ValidateQuickTicketAction());
                ticketListAngularApplicationServlet.addServiceMethod(new ApplyQuickTicketAction());
                ticketListAngularApplicationServlet.addServiceMethod(new QuickTicketIcon());
            }
        });

        // The configuration servlet gets the methods for listing, saving, editing and deleting
        // quick tickets and folders. Task creation and the deletable task list are added only when
        // task planner help desk is also loaded.
        spm.runIfPluginLoaded("configuration", new Executable()
        {

            @Override
            @SuppressWarnings("synthetic-access")
            public void execute()
            {
                ConfigAngularApplicationServlet configAngularApplicationServlet = spm.getSingleInstance(ConfigAngularApplicationServlet.class);
                configAngularApplicationServlet.addServiceMethod(new LoadAvailableQuickTickets(true));
                configAngularApplicationServlet.addServiceMethod(new QuickTicketIcon());
                configAngularApplicationServlet.addServiceMethod(new DeleteQuickTicketOrFolder());
                configAngularApplicationServlet.addServiceMethod(new SaveQuickTicket());
                configAngularApplicationServlet.addServiceMethod(new CreateOrEditQuickTicket());
                configAngularApplicationServlet.addServiceMethod(new CreateOrEditQuickTicketFolder());
                configAngularApplicationServlet.addServiceMethod(new SaveQuickTicketFolder());

                spm.runIfPluginLoaded("taskplanner.helpdesk", new Executable() {
                    @Override
                    public void execute() {
                        configAngularApplicationServlet.addServiceMethod(new CreateTask());
                        configAngularApplicationServlet.addServiceMethod(new ListDeletableTasks());
                    }
                });
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionCreated() {
        // Runs on every connection creation, so the high workload template is recomputed from the
        // resource groups present at that time.
        performPostInitTemplateChanges();
    }

    /**
     * Completes the high workload template's resource trigger with a real resource, because
     * registerHighWorkload registers it with only a threshold.
     */
    private void performPostInitTemplateChanges() {
        UserGroupManager groupManager = HelpDeskUserGroupManager.getInstance();
        // Every registered template is scanned, and only entries whose key equals
        // KEY_HIGH_WORKLOAD are changed; the template is edited in place through its task
        // definition.
        List<TaskTemplateDefinition> templates = ServerPluginManager.getInstance().get(TaskTemplateDefinition.class);
        for (TaskTemplateDefinition t: templates) {
            if (t.getKey().equals(KEY_HIGH_WORKLOAD)) {
                List<TriggerDefinition> triggers = t.getTaskDefinition().getTriggers();
                for (TriggerDefinition tDef: triggers) {
                    // Only the first trigger whose FilterType is FilterTypeResource is handled;
                    // the break ends the trigger loop whether or not a group was found.
                    if (tDef.getProperties().get("FilterType").equals("FilterTypeResource")) {
                        Set<UserGroupInfo> groups = groupManager.getGroups(HDUsersAndGroups.RESOURCE);
                        // With no resource groups, the trigger keeps only its threshold. With,
                        // say, three groups, the one the set's iterator returns first is used, so
                        // the choice follows the set's iteration order.
                        if (groups.size() > 0) {
                            UserGroupInfo info = groups.toArray(new UserGroupInfo[0])[0];
                            // The group's RES_FIELD_ID value and display name are written as
                            // strings into the trigger's properties, replacing any values from an
                            // earlier connection.
                            tDef.getProperties().put("Resource", String.valueOf(info.getValue(HDUsersAndGroups.RES_FIELD_ID)));
                            tDef.getProperties().put("TooManyTicketsResource.display", String.valueOf(info.getDisplayName()));
                        }
                        break;
                    }
                }

            }
        }
    }

    /**
     * This method is called on reset.
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * This method is called on restart.
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

}

/*
 * Wires the ticket-process feature into the server plugin manager and prepares its built-in data
 * once the server is ready. registerExtension registers the process ticket attributes, fields,
 * search tags, action extensions, the shared TicketProcessManagerImpl singleton, RPC service
 * methods, web socket events and the client HTML, script and style bundles. Pieces that need an
 * optional plugin are registered only when that plugin is loaded. The plugin also registers itself
 * as a ServerPluginManagerListener, so vetoFinished is called later. After the user search index
 * veto it creates or renames the built-in process actions, and after the ticket manager veto it
 * starts the parallel ticket timer.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.plugin;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.reporting.TicketDataSourceConfigurationExtension;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionListener;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.plugin.process.OldProcessEntryPoint;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldConditionProvider;
import com.inet.helpdesk.plugins.ticketprocess.client.ApplyProcessRendererExtension;
import com.inet.helpdesk.plugins.ticketprocess.client.TicketProcessConfigPage;
import com.inet.helpdesk.plugins.ticketprocess.client.event.RegisterAsyncProcessState;
import com.inet.helpdesk.plugins.ticketprocess.client.event.RegisterOverviewProgress;
import com.inet.helpdesk.plugins.ticketprocess.client.event.UnregisterAsyncProcessState;
import com.inet.helpdesk.plugins.ticketprocess.client.event.UnregisterOverviewProgress;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.CreateProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.DeleteTicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.DownloadProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.EditOrDeleteProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.EditTicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.GetTicketProcessFolderList;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.GetTicketProcessList;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.MoveProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.ParallelTicketPreview;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.ProcessProgress;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.SaveDefaultSettings;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.SaveTicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.UploadProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.handler.ValidateTicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.client.ticketlist.AdditionalReaStepProcessGrouping;
import com.inet.helpdesk.plugins.ticketprocess.client.ticketlist.ProcessMandatoryFieldsFieldConditionProvider;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.BuiltInProcessConditionMetadataProviders;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessConditionMetadataProvider;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ParallelTicketTimer;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessManagerImpl;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.ActionTransitionOnProcessExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.ChangeActiveProcessActionExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.FinishProcessActionExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.ProcessUpdateTicketDataExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.SetAttributesDirectlyExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.StartProcessActionExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions.UpdateTicketAccessListener;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessChildTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketFieldDefinitionActivity;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketFieldDefinitionProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.reporting.DataView_ActiveProcesses;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.reporting.ProcessTicketDataSourceExtension;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.search.ProcessIdSearchTag;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.search.ProcessSubViewGrouping;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.search.TicketDeletionListener;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.update.DeletedActionUpdater;
import com.inet.helpdesk.plugins.ticketprocess.server.kanban.ProcessBasedKanbanTypeProvider;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.OldProcessProxyHandler;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup.TicketProcessMigrationSetupStep;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup.UpdateProcessDatabaseStep;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup.WorkflowToProcessMigrationStep;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.ActivityEndpoint;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.ParallelTicketEndpoint;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessEndpoint;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.ProcessFolderEndpoint;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.TicketProcessEditorMetadataEndpoint;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.TicketProcessWebApiSupport;
import com.inet.helpdesk.plugins.ticketprocess.server.webapi.TransitionEndpoint;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.setupwizard.api.SetupStep;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.sql.SQLException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Plugin for Prozessmanager
 */
@PluginInfo( id = "ticketprocess",
        packages = "com.inet.helpdesk.plugins.ticketprocess.server.api",
        dependencies = "helpdesk;remotegui;ticketlist",
        group = "tickets",
        optionalDependencies = "theme;quickticket;setupwizard;helpdesksetupwizard;fieldsettings;adhoc;webapi.core",
        version = "26.10.216",
        icon = "com/inet/helpdesk/plugins/ticketprocess/server/plugin/process_manager_48.png")
public class TicketProcessPlugin implements ServerPlugin, ServerPluginManagerListener
{

    /**
     * Logger under the "TicketProcess" name. In this class it records the SQLException raised
     * while vetoFinished creates or updates built-in actions; the rest of that try block is then
     * skipped.
     */
    public static final Logger LOGGER = LogManager.getLogger("TicketProcess");

    /**
     * Holds the same text as the id in the PluginInfo annotation above.
     */
    public static final String PLUGIN_ID = "ticketprocess";

    /**
     * The messages from the client.
     */
    public static final I18nMessages MSG_CLIENT =
                                                new I18nMessages("com.inet.helpdesk.plugins.ticketprocess.client.i18n.LanguageResource",
                                                                 TicketProcessPlugin.class);

    /**
     * Single config page instance, created once and registered with the plugin manager in
     * registerExtension.
     */
    public static final ConfigPage CONFIG_PAGE = new TicketProcessConfigPage();

    /**
     * Adds two help providers. The configuration help is built with the configuration and
     * template-definition permissions. The ticket list help, added under the "ticketlist" key,
     * overrides isVisible so that only supporters see it.
     */
    @Override
    public void registerHelp( @Nonnull HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl( "configuration", 9446, false, Permission.CONFIGURATION,
                                             HdPermissions.TEMPLATE_DEFINITION )
        {
        }, new String[0] );
        container.add( new HelpProviderImpl( "ticketlist", 1314 )
        {

            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                // The account is looked up on every call, so visibility follows whoever is viewing
                // the help page. When no account is logged in the lookup gives null, and the page
                // is hidden without calling isSupporter.
                UserAccount account = UserManager.getInstance().getCurrentUserAccount();
                return account != null && HDUsersAndGroups.isSupporter( account );
            }

        }, "ticketlist" );
    }

    /**
     * Only registers objects and builds client bundles; it does no database work. Core
     * registrations happen unconditionally. Each runIfPluginLoaded block runs its Executable only
     * when the named plugin is loaded, so those registrations are skipped without that plugin.
     */
    @Override
    public void registerExtension( @Nonnull ServerPluginManager spm )
    {
        // This registration is what makes the plugin manager call vetoFinished on this object.
        // Without it the built-in process actions would never be created or renamed, and the
        // parallel ticket timer would never start.
        spm.register( ServerPluginManagerListener.class, this );
        // The REST endpoints for processes, activities, parallel tickets, transitions, folders and
        // editor metadata depend on webapi.core. That is only an optional dependency, so they are
        // registered inside this guard.
        spm.runIfPluginLoaded("webapi.core", () -> new Executable() {
            @Override
            public void execute() {
                spm.register( ApiEndpointRegistration.class, TicketProcessWebApiSupport.registration( ProcessEndpoint.class ) );
                spm.register( ApiEndpointRegistration.class, TicketProcessWebApiSupport.registration( ActivityEndpoint.class ) );
                spm.register( ApiEndpointRegistration.class, TicketProcessWebApiSupport.registration( ParallelTicketEndpoint.class ) );
                spm.register( ApiEndpointRegistration.class, TicketProcessWebApiSupport.registration( TransitionEndpoint.class ) );
                spm.register( ApiEndpointRegistration.class, TicketProcessWebApiSupport.registration( ProcessFolderEndpoint.class ) );
                spm.register( ApiEndpointRegistration.class, TicketProcessWebApiSupport.registration( TicketProcessEditorMetadataEndpoint.class ) );
            }
        });

        // The eight process-related ticket attributes come from TicketProcessManager constants.
        // The field definitions, search tags and groupings registered below work on tickets that
        // carry these attributes.
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_PROCESS );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_ACTIVITY );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_PROCESS_START_DATE );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS );
        spm.register( TicketAttribute.class, TicketProcessManager.ATTRIBUTE_ACTIVE_SETTINGS );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinitionProcess() );
        spm.register( TicketFieldDefinition.class, new TicketFieldDefinitionActivity() );
        spm.register( ReaStepField.class, TicketProcessManager.REASTEP_FIELD_PROCESS );
        // Two search tags are added: the child-ticket tag supplied by its attribute class, and a
        // tag for searching by process id.
        spm.register( PluggableTicketSearchTag.class, TicketAttributeProcessChildTickets.getPluggableSearchTag() );
        spm.register( PluggableTicketSearchTag.class, new ProcessIdSearchTag() );
        spm.register( SubViewGroupingDefinition.class, new ProcessSubViewGrouping() );
        // Three ticket event listeners are registered: one for ticket deletion, one for ticket
        // access updates, and the manager's own listener.
        spm.register( TicketEventListener.class, new TicketDeletionListener() );
        spm.register( TicketEventListener.class, new UpdateTicketAccessListener() );
        // The listener comes from the same TicketProcessManagerImpl.INSTANCE that is registered as
        // TicketProcessManager a few lines below. Ticket events and API callers therefore reach
        // one shared manager object.
        spm.register( TicketEventListener.class, TicketProcessManagerImpl.INSTANCE.getTicketListenerForRegistration() );
        // Five action extension factories hook process handling into ticket actions: starting a
        // process, transitions, finishing, changing the active process and setting attributes
        // directly.
        spm.register( TicketActionExtensionFactory.class, new StartProcessActionExtension() );
        spm.register( TicketActionExtensionFactory.class, new ActionTransitionOnProcessExtension() );
        spm.register( TicketActionExtensionFactory.class, new FinishProcessActionExtension() );
        spm.register( TicketActionExtensionFactory.class, new ChangeActiveProcessActionExtension() );
        spm.register( TicketActionExtensionFactory.class, new SetAttributesDirectlyExtension() );
        spm.register( UpdateTicketDataExtension.class, new ProcessUpdateTicketDataExtension() );
        TicketProcessManagerImpl manager = TicketProcessManagerImpl.INSTANCE;
        spm.register( TicketProcessManager.class, manager );
        // Extension arguments with which a caller can pass the process to start, and a modified
        // variant of it, along with a ticket action.
        spm.register( ExtensionArguments.ExtArg.class, TicketProcessManager.EXT_ARG_PROCESS_TO_START );
        spm.register( ExtensionArguments.ExtArg.class, TicketProcessManager.EXT_ARG_PROCESS_TO_START_MODIFIED );
        // Five condition types are made available to process transitions. The matching metadata
        // providers are taken from BuiltInProcessConditionMetadataProviders and each one is
        // registered in turn.
        spm.register( ConditionType.class, ConditionType.ACTIVITY_FINISHED );
        spm.register( ConditionType.class, ConditionType.ACTIVITY_VISITED );
        spm.register( ConditionType.class, ConditionType.TICKET_FINISHED );
        spm.register( ConditionType.class, ConditionType.ALL_TICKETS_FINISHED );
        spm.register( ConditionType.class, ConditionType.TICKET_HAS_VALUE );
        BuiltInProcessConditionMetadataProviders.getProviders()
                .forEach( provider -> spm.register( ProcessConditionMetadataProvider.class, provider ) );
        // The renderer extension used when a process is applied from the ticket list; its client
        // script is applyProcessRenderer.js in the bundles below.
        spm.register( ApplyActionRendererExtension.class, new ApplyProcessRendererExtension() );
        spm.register( AdditionalReaStepFieldDefinition.class, new AdditionalReaStepProcessGrouping() );
        spm.register( ConfigPage.class, CONFIG_PAGE );
        // Listens to action changes with DeletedActionUpdater, next to the built-in actions that
        // vetoFinished maintains.
        spm.register( ActionListener.class, new DeletedActionUpdater() );
        // RPC service methods used by the process configuration pages: list, edit, save, delete,
        // validate, upload, download and move processes, and manage folders and default settings.
        spm.register( ServiceMethod.class, new GetTicketProcessList() );
        spm.register( ServiceMethod.class, new SaveDefaultSettings() );
        spm.register( ServiceMethod.class, new DeleteTicketProcess() );
        spm.register( ServiceMethod.class, new EditTicketProcess() );
        spm.register( ServiceMethod.class, new SaveTicketProcess() );
        spm.register( ServiceMethod.class, new CreateProcessFolder() );
        spm.register( ServiceMethod.class, new EditOrDeleteProcessFolder() );
        spm.register( ServiceMethod.class, new UploadProcess() );
        spm.register( ServiceMethod.class, new DownloadProcess() );
        spm.register( ServiceMethod.class, new ValidateTicketProcess() );
        spm.register( ServiceMethod.class, new GetTicketProcessFolderList() );
        spm.register( ServiceMethod.class, new MoveProcess() );
        // Offers a kanban type provider based on processes.
        spm.register( KanbanTypeProvider.class, new ProcessBasedKanbanTypeProvider() );
        // the desktop client's process part and the old process API that it calls
        spm.register( PluginEntryPoint.class, new OldProcessEntryPoint() );
        // Packet handler registered together with the old process entry point above.
        spm.register( PacketHandler.class, new OldProcessProxyHandler() );
        // Web socket events come in register and unregister pairs: one pair for async process
        // state, one for overview progress.
        spm.register( WebSocketEvent.class, new RegisterAsyncProcessState() );
        spm.register( WebSocketEvent.class, new UnregisterAsyncProcessState() );
        spm.register( WebSocketEvent.class, new RegisterOverviewProgress() );
        spm.register( WebSocketEvent.class, new UnregisterOverviewProgress() );

        // Each CombinedFile starts with an empty URL array and receives its content through add.
        // It is registered before the variable is reused, so every registration keeps its own
        // CombinedFile object.
        FileCombiner.CombinedFile combinedFile =
                                  new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
        combinedFile.add( this.getClass(),
                          "/com/inet/helpdesk/plugins/ticketprocess/client/html/configuration.ticketprocess.html" );

        // The HTML template for the process configuration page is registered under the remotegui
        // plugin with the name configuration.ticketprocess.html.
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 202, "configuration.ticketprocess.html", combinedFile ) );

        // Same pattern for the process edit page template.
        combinedFile =
                     new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
        combinedFile.add( this.getClass(),
                          "/com/inet/helpdesk/plugins/ticketprocess/client/html/configuration.ticketprocess.edit.html" );

        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 202, "configuration.ticketprocess.edit.html", combinedFile ) );

        // Same pattern for the template of the parallel ticket preview.
        combinedFile =
                     new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
        combinedFile.add( this.getClass(),
                          "/com/inet/helpdesk/plugins/ticketprocess/client/html/ticketprocess.parallelticket.preview.html" );

        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 202, "ticketprocess.parallelticket.preview.html", combinedFile ) );

        // Same pattern for the template of the dialog that changes a ticket's process.
        combinedFile =
                     new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
        combinedFile.add( this.getClass(),
                          "/com/inet/helpdesk/plugins/ticketprocess/client/html/ticketprocess.changeticketprocess.html" );

        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 202, "ticketprocess.changeticketprocess.html", combinedFile ) );

        // Script bundle for the configuration app. It holds both configuration scripts together
        // with the process model, factory, directives and apply-process renderer scripts.
        combinedFile =
                     new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        combinedFile.add( this.getClass(),
                          "/com/inet/helpdesk/plugins/ticketprocess/client/js/configuration.ticketprocess.js" );
        combinedFile.add( this.getClass(),
                          "/com/inet/helpdesk/plugins/ticketprocess/client/js/configuration.ticketprocess.edit.js" );
        combinedFile.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocessmodel.js" );
        combinedFile.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocessfactory.js" );
        combinedFile.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocessdirectives.js" );
        combinedFile.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/js/applyProcessRenderer.js" );

        // Both message bundles are attached, so the scripts can resolve texts from the client
        // language resource and from TicketProcessManager.MSG.
        combinedFile.addMessages( MSG_CLIENT );
        combinedFile.addMessages( TicketProcessManager.MSG );

        // Registered as configAppExtras.js through the constructor without a number, unlike the
        // HTML registrations above.
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

        // The ticket list bundle is registered separately as helpdesk.ticket.extensions.js. It
        // therefore repeats the shared model, factory, directives and renderer scripts. It also
        // registers the progress and preview service methods and the mandatory-fields condition
        // provider. Inside the Executable, this.getClass() is the anonymous Executable class, not
        // TicketProcessPlugin; it serves only to locate the absolute resource paths.
        spm.runIfPluginLoaded("ticketlist", () -> new Executable() {
            @Override
            public void execute() {
                FileCombiner.CombinedFile combinedFile1 =
                        new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                combinedFile1.add( this.getClass(),
                        "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocessmodel.js" );
                combinedFile1.add( this.getClass(),
                        "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocessfactory.js" );
                combinedFile1.add( this.getClass(),
                        "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocessdirectives.js" );
                combinedFile1.add( this.getClass(),
                        "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketlist.ticketprocess.js" );
                combinedFile1.add( this.getClass(),
                        "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocess.parallelticket.preview.js" );
                combinedFile1.add( this.getClass(),
                        "/com/inet/helpdesk/plugins/ticketprocess/client/js/ticketprocess.changeticketprocess.js" );
                combinedFile1.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/js/applyProcessRenderer.js" );
                // The messages are added in the opposite order to the configuration bundle:
                // TicketProcessManager.MSG first, then MSG_CLIENT.
                combinedFile1.addMessages( TicketProcessManager.MSG );
                combinedFile1.addMessages( MSG_CLIENT );
                spm.register( CombinedFileDescription.class,
                        new CombinedFileDescription( "remotegui", 223, "helpdesk.ticket.extensions.js", combinedFile1 ) );
                spm.register( ServiceMethod.class, new ProcessProgress() );
                spm.register( ServiceMethod.class, new ParallelTicketPreview() );
                spm.register( FieldConditionProvider.class, new ProcessMandatoryFieldsFieldConditionProvider() );
            }
        });

        spm.runIfPluginLoaded("remotegui", () -> new Executable() {
            @Override
            public void execute() {
                FileCombiner.CombinedFile combinedFile1 =
                        new FileCombiner.CombinedFile( "text/css", new URL[0] );
                combinedFile1.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/css/ticketprocess.css" );
                combinedFile1.add( this.getClass(), "/com/inet/helpdesk/plugins/ticketprocess/client/css/ticketprocess-sprites.css" );
                spm.register( CombinedFileDescription.class,
                        new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", combinedFile1 ) );
            }
        });

        // Unlike the other optional plugins, theme is checked directly with isPluginLoaded. When
        // it is loaded, the LESS sources of the same two stylesheets are handed over as
        // ThemeResource entries for remotegui.
        if ( spm.isPluginLoaded( "theme" ) )
        {
            ThemeResource themeResource = new ThemeResource( "remotegui",
                                                             getClass().getResource( "/com/inet/helpdesk/plugins/ticketprocess/client/css/ticketprocess.less" ) );
            spm.register( ThemeResource.class, themeResource );
            themeResource = new ThemeResource( "remotegui",
                                               getClass().getResource( "/com/inet/helpdesk/plugins/ticketprocess/client/css/ticketprocess-sprites.less" ) );
            spm.register( ThemeResource.class, themeResource );
        }

        // Three setup steps are offered only when the help desk setup wizard is loaded: the
        // process migration step, the process database update, and the migration from workflows to
        // processes.
        spm.runIfPluginLoaded("helpdesksetupwizard", () -> new Executable() {
            @Override
            public void execute() {
                spm.register( SetupStep.class, new TicketProcessMigrationSetupStep() );
                spm.register( SetupStep.class, new UpdateProcessDatabaseStep() );
                spm.register( SetupStep.class, new WorkflowToProcessMigrationStep() );

            }
        });

        // Reporting support is offered only when adhoc is loaded: process columns for the ticket
        // data source, and a template data view of active processes.
        spm.runIfPluginLoaded("adhoc", () -> new Executable() {
            @Override
            public void execute() {
                spm.register( TicketDataSourceConfigurationExtension.class, new ProcessTicketDataSourceExtension() );
                spm.register( TemplateDataViewDefaults.class, new DataView_ActiveProcesses() );
            }
        });

    }

    /**
     * Nothing happens here; all registration is done in registerExtension, and the start-up work
     * is done in vetoFinished.
     */
    @Override
    public void init( @Nonnull ServerPluginManager pm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    /**
     * Called by the plugin manager as each veto type finishes. veto is compared by identity with
     * two known types, and any other value, including null, does nothing.
     */
    @Override
    public void vetoFinished( @Nullable VetoType veto )
    {
        // Both blocks below are keyed on whether a marker action exists, so a later call with the
        // same veto finds the actions present and writes nothing.
        if( veto == UserSearchIndexVetoPower.TYPE )
        {
            // create or rename the process related built-in actions if they are missing
            ActionManager am = ActionManager.getInstance();
            // A missing finish-process action marks the first set of changes as not yet applied.
            // On a fresh database the whole set runs and makes four writes: it adds the finish and
            // move-to-next actions, then rebuilds change-activity and apply-process. When the
            // finish action already exists, none of these run.
            if( am.get( TicketProcessManager.ACTION_FINISH_PROCESS ) == null )
            {
                try
                {
                    am.add( new ActionVO( TicketProcessManager.ACTION_FINISH_PROCESS, "Prozess verlassen", -100, false, 0, 0, 0, false, 0, true ), false );
                    am.add( new ActionVO( TicketProcessManager.ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY, "Prozess weiterschalten", -100, false, 0, 0, 0, false, 36, true ) );
                    // The update builds a new ActionVO from the stored action and keeps id,
                    // status, billing, lump sum, fixed charge, special and hidden. It sets the
                    // name to "Aktivität ändern", sets the internal flag to true and the deleted
                    // flag to false.
                    ActionVO action = am.get( TicketProcessManager.ACTION_CHANGE_ACTIVITY );
                    am.update( new ActionVO( action.getId(), "Aktivität ändern", action.getStatusID(), true, action.getBillingType(),
                                             action.getLumpSumType(), action.getFixedCharge(), false, action.getSpecial(),
                                             action.isHidden() ) );
                    // For apply-process the same rebuild sets the name "Prozess starten" and sets
                    // both internal and deleted to false.
                    action = am.get( TicketProcessManager.ACTION_APPLY_PROCESS );
                    am.update( new ActionVO( action.getId(), "Prozess starten", action.getStatusID(), false, action.getBillingType(),
                                             action.getLumpSumType(), action.getFixedCharge(), false, action.getSpecial(),
                                             action.isHidden() ) );
                }
                catch( SQLException e )
                {
                    // The error is only logged and the method does not rethrow. A failure partway
                    // leaves the earlier writes in place and skips the later ones. For example, a
                    // failed second add leaves both renames undone. The second block below still
                    // runs.
                    LOGGER.error( e );
                }
            }
            // The check for a missing change-active-process action is independent of the first. A
            // database that already has the finish action but lacks this one gets only this block.
            if( am.get( TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS ) == null )
            {
                try
                {
                    am.add( new ActionVO( TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS, "Prozess ändern", -100, false, 0, 0, 0, false, 0, true ), false );
                    // Reads the move-to-next action. On a fresh database the first block added it
                    // just before, which is why the two blocks run in this order.
                    ActionVO action = am.get( TicketProcessManager.ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY );
                    // The action is renamed only while it still shows the short name
                    // "Weiterschalten", so any other display value is kept. The rebuild copies
                    // every other field from the stored action, including its internal and deleted
                    // flags.
                    if( action.getDisplayValue().equals( "Weiterschalten" ) )
                    {
                        am.update( new ActionVO( action.getId(), "Prozess weiterschalten", action.getStatusID(), action.isInternal(),
                                                 action.getBillingType(), action.getLumpSumType(), action.getFixedCharge(),
                                                 action.isDeleted(), action.getSpecial(), action.isHidden() ) );
                    }
                }
                catch( SQLException e )
                {
                    // As in the first block, the failure is logged and the rename after the
                    // failing call is skipped.
                    LOGGER.error( e );
                }
            }
        }
        // Once the ticket manager veto has finished, the parallel ticket timer singleton is told
        // that the server has started.
        if( veto == TicketManagerVetoPower.TYPE )
        {

            ParallelTicketTimer.getInstance().onServerStart();
        }
    }

}

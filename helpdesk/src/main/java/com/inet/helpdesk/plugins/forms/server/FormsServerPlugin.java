/*
 * Connects a forms feature to the server plugin framework by publishing its services, setup steps,
 * client resources and extensions. The constructor builds one persistence object and one manager
 * that wraps it, and both live as long as the plugin instance. registerExtension registers the
 * manager under its API type, adds service methods, a servlet, HTML and script bundles and action
 * extensions, and wraps optional parts in runIfPluginLoaded blocks so they register only when the
 * named plugin is present. A manager listener re-runs the manager's start page update under a
 * privileged account scope once a veto check ends with no veto. init adds two more service methods
 * straight onto the ticket list servlet it fetches from the manager, while restart and reset do
 * nothing.
 */
package com.inet.helpdesk.plugins.forms.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.ExtArg;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.plugins.forms.ReaStepFieldFormId;
import com.inet.helpdesk.plugins.forms.client.FormsConfigPage;
import com.inet.helpdesk.plugins.forms.client.handler.config.ActivateForm;
import com.inet.helpdesk.plugins.forms.client.handler.config.CopyFormFolder;
import com.inet.helpdesk.plugins.forms.client.handler.config.CreateFolder;
import com.inet.helpdesk.plugins.forms.client.handler.config.DeactivateForm;
import com.inet.helpdesk.plugins.forms.client.handler.config.DeleteForm;
import com.inet.helpdesk.plugins.forms.client.handler.config.EditOrDeleteFormFolder;
import com.inet.helpdesk.plugins.forms.client.handler.config.ExportForm;
import com.inet.helpdesk.plugins.forms.client.handler.config.GetTicketFormsFolderList;
import com.inet.helpdesk.plugins.forms.client.handler.config.GetTicketFormsList;
import com.inet.helpdesk.plugins.forms.client.handler.config.ImportForm;
import com.inet.helpdesk.plugins.forms.client.handler.config.LoadFormDetails;
import com.inet.helpdesk.plugins.forms.client.handler.config.MoveForm;
import com.inet.helpdesk.plugins.forms.client.handler.config.SaveForm;
import com.inet.helpdesk.plugins.forms.client.handler.execution.ExecuteFormHandler;
import com.inet.helpdesk.plugins.forms.client.handler.execution.GetFormIcon;
import com.inet.helpdesk.plugins.forms.client.handler.execution.GetTicketGUID;
import com.inet.helpdesk.plugins.forms.client.handler.execution.LoadFormData;
import com.inet.helpdesk.plugins.forms.client.handler.ticketlist.LoadAvailableModifyFormEntries;
import com.inet.helpdesk.plugins.forms.client.handler.ticketlist.LoadAvailableTicketCreationFormEntries;
import com.inet.helpdesk.plugins.forms.client.servlet.FormExecutionServlet;
import com.inet.helpdesk.plugins.forms.client.ticketlist.AdditionalReaStepFieldDefinitionFormId;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.internal.ApplyFormActionExtension;
import com.inet.helpdesk.plugins.forms.server.internal.FormsManagerImpl;
import com.inet.helpdesk.plugins.forms.server.internal.FormsPersistence;
import com.inet.helpdesk.plugins.forms.server.maintenance.FormsBackupTask;
import com.inet.helpdesk.plugins.forms.server.reporting.DataView_Tickets_rating;
import com.inet.helpdesk.plugins.forms.server.setup.InitializeFormActionsStep;
import com.inet.helpdesk.plugins.forms.server.setup.MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep;
import com.inet.helpdesk.plugins.forms.server.setup.SampleFormsStep;
import com.inet.helpdesk.plugins.forms.server.webapi.FolderEndpoint;
import com.inet.helpdesk.plugins.forms.server.webapi.FormArchiveEndpoint;
import com.inet.helpdesk.plugins.forms.server.webapi.FormEndpoint;
import com.inet.helpdesk.plugins.forms.server.webapi.FormsApiEndpointRegistration;
import com.inet.helpdesk.plugins.forms.taskplanner.GenerateFormURLJobFactory;
import com.inet.helpdesk.plugins.ticketlist.api.ExtendibleTicketListAngularApplicationServlet;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.setupwizard.api.SetupStep;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * The plugin ids in optionalDependencies match the keys later passed to runIfPluginLoaded
 * (webapi.core, theme, maintenance, taskplanner.helpdesk, adhoc). remotegui and ticketlist are
 * guarded the same way even though they are listed as required dependencies. The packages entry
 * names the api package, which holds the FormsManager interface registered in registerExtension.
 */
@PluginInfo(id = "helpdesk.forms",
                version = "26.10.216",
                group = "tickets",
                dependencies = "helpdesk; setupwizard; helpdesksetupwizard; remotegui; fieldsettings; ticketlist; htmlengine",
                optionalDependencies = "theme; attachments; maintenance; taskplanner; taskplanner.helpdesk; reporting; adhoc; webapi.core",
                packages = "com.inet.helpdesk.plugins.forms.server.api",
                external = "",
                internal = "",
                initAfter = "",
                icon = "com/inet/helpdesk/plugins/forms/server/forms_plugin_48.png",
                flags = "")
public class FormsServerPlugin implements ServerPlugin
{

    /**
     * One static logger under the name "Forms", shared by every class that refers to
     * FormsServerPlugin.LOGGER.
     */
    public static final Logger LOGGER = LogManager.getLogger("Forms");

    /**
     * Server-side translations; client translations are kept in a separate bundle (MSG_CLIENT)
     * that is attached to the combined script files through addMessages.
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.helpdesk.plugins.forms.server.i18n.Translations", FormsServerPlugin.class);

    //Translations used by the client
    public static final I18nMessages MSG_CLIENT =
            new I18nMessages("com.inet.helpdesk.plugins.forms.client.i18n.LanguageResource", FormsServerPlugin.class);

    /**
     * Created once in the constructor and given only to the manager; nothing else in this class
     * reads it.
     */
    private FormsPersistence formsPersistence;

    /**
     * Kept as the implementation type so the veto listener can call updateStartPageModules on the
     * same instance that is published under FormsManager.
     */
    private FormsManagerImpl formsManager;

    /**
     * Creates an instance of this plugin.
     */
    public FormsServerPlugin()
    {
        // The persistence object must be created first, because the next line passes it to the
        // manager's constructor.
        formsPersistence = new FormsPersistence();
        // Because the manager is built in the constructor and not in registerExtension, the field
        // is never null when the listener or registration code reads it.
        formsManager = new FormsManagerImpl(formsPersistence);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        //@formatter:off
        container.add( new HelpProviderImpl("configuration", 9461, false, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION) {}
                ,new String[0]);
        // The permission is obtained through valueOfExistingOrCreate, so this entry works even if
        // no "taskplanner" permission has been defined yet. Unlike the other two entries, it
        // passes a non-empty name array that holds the same key.
        container.add( new HelpProviderImpl("taskplanner", 9462, false, Permission.valueOfExistingOrCreate( "taskplanner" )) {}
                ,new String[]{"taskplanner"});
        // Uses the short constructor with no permission arguments, while the two entries above are
        // each tied to permissions.
        container.add( new HelpProviderImpl("ticketlist", 9463) {}
                ,new String[0]);

		
		//@formatter:on
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( final ServerPluginManager spm )
    {

        // Registered under the API interface, so callers that look up FormsManager get the same
        // FormsManagerImpl instance that this plugin keeps in its field.
        spm.register( FormsManager.class, formsManager );

        //Forms specific setup wizard
        spm.register( SetupStep.class, new InitializeFormActionsStep() );
        // Every forms setup step is registered under the shared SetupStep type, next to
        // InitializeFormActionsStep above.
        spm.register( SetupStep.class, new SampleFormsStep() );
        // Three setup steps are registered in total; this file does not decide the order in which
        // they run.
        spm.register( SetupStep.class, new MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep() );

        //WebAPI endpoint
        spm.runIfPluginLoaded( "webapi.core", () -> new Executable()
        {
            // Runs only when runIfPluginLoaded finds webapi.core, so the endpoint classes are
            // never registered without that plugin.
            @Override
            public void execute()
            {
                // Each endpoint class is wrapped in the same registration type, and only the class
                // passed in differs.
                spm.register( ApiEndpointRegistration.class, new FormsApiEndpointRegistration( FormEndpoint.class ) );
                // The folder endpoint is the second of three endpoints, each registered as its own
                // ApiEndpointRegistration.
                spm.register( ApiEndpointRegistration.class, new FormsApiEndpointRegistration( FolderEndpoint.class ) );
                // The archive endpoint is the last of the three.
                spm.register( ApiEndpointRegistration.class, new FormsApiEndpointRegistration( FormArchiveEndpoint.class ) );
            }
        } );

        //forms configuration
        spm.register( ConfigPage.class, new FormsConfigPage() );

        //file including static html pages
        CombinedFile configurationPageHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The leading slash makes the path absolute, so the resource is looked up from the
        // classpath root and not relative to this class's package.
        configurationPageHTML.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.forms.html" );
        //Define the html page to be requested
        CombinedFileDescription description = new CombinedFileDescription( "remotegui", 212, "configuration.forms.html", configurationPageHTML );
        // Each HTML page gets its own CombinedFile and description because one description maps
        // exactly one page name to its content.
        spm.register( CombinedFileDescription.class, description );

        // Same pattern as the configuration page above, one combined file per page, all with the
        // utf-8 HTML content type.
        CombinedFile configurationEditPageHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The form edit page template.
        configurationEditPageHTML.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.edit.html" );
        //Define the html page to be requested
        CombinedFileDescription descriptionEdit = new CombinedFileDescription( "remotegui", 212, "configuration.ticketform.edit.html",
                                                                               configurationEditPageHTML );
        // Registered with the same remotegui target and numeric value as the other configuration
        // pages.
        spm.register( CombinedFileDescription.class, descriptionEdit );

        // Section editing template, another single-file HTML bundle.
        CombinedFile configurationSectionHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // Loaded from the client html package like the other templates.
        configurationSectionHTML.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.section.html" );
        // The page name here matches the file name of the resource added above, as it does for
        // every HTML page in this method.
        CombinedFileDescription descriptionSectionEdit = new CombinedFileDescription( "remotegui", 212, "configuration.ticketform.section.html",
                                                                                      configurationSectionHTML );
        // Registered the same way as the pages before it.
        spm.register( CombinedFileDescription.class, descriptionSectionEdit );

        // Section properties template.
        CombinedFile configurationSectionPropertiesHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The call is split over two lines only because the path is long.
        configurationSectionPropertiesHTML.add( this.getClass(),
                                                "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.sectionProperties.html" );
        // The description is built the same way as the others; the page name again mirrors the
        // resource file name.
        CombinedFileDescription descriptionSectionPropertiesEdit = new CombinedFileDescription( "remotegui", 212,
                                                                                                "configuration.ticketform.sectionProperties.html",
                                                                                                configurationSectionPropertiesHTML );
        // Registered the same way as the other configuration pages.
        spm.register( CombinedFileDescription.class, descriptionSectionPropertiesEdit );

        // Field template for the form editor.
        CombinedFile configurationFieldHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The path points to the field template in the client html package.
        configurationFieldHTML.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.field.html" );
        // Its page name mirrors the resource file name.
        CombinedFileDescription descriptionFieldEdit = new CombinedFileDescription( "remotegui", 212, "configuration.ticketform.field.html",
                                                                                    configurationFieldHTML );
        // Registered the same way as the other templates.
        spm.register( CombinedFileDescription.class, descriptionFieldEdit );

        // Field edit template, kept separate from the field template above.
        CombinedFile configurationFieldEditHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The path points to the field edit template in the client html package.
        configurationFieldEditHTML.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.field.edit.html" );
        // Its page name mirrors the resource file name.
        CombinedFileDescription descriptionFieldEditEdit = new CombinedFileDescription( "remotegui", 212,
                                                                                        "configuration.ticketform.field.edit.html",
                                                                                        configurationFieldEditHTML );
        // Registered the same way as the other templates.
        spm.register( CombinedFileDescription.class, descriptionFieldEditEdit );

        //template for inserting rendered form elements
        CombinedFile formRendererHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The form renderer template, added the same way as the configuration pages.
        formRendererHTML.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/ticketform.formrenderer.html" );
        // It is registered with the same remotegui target and numeric value as the configuration
        // pages.
        CombinedFileDescription descriptionFormRendererHTML = new CombinedFileDescription( "remotegui", 212, "ticketform.formrenderer.html",
                                                                                           formRendererHTML );
        // Registered as a separate description so the renderer page has its own name.
        spm.register( CombinedFileDescription.class, descriptionFormRendererHTML );

        //Include the metadata in the configuration page.
        CombinedFile configurationMetadata = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The metadata template, included in the configuration page according to the comment
        // above.
        configurationMetadata.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.metadata.html" );
        // Its page name mirrors the file name, like the other templates.
        CombinedFileDescription descriptionMetadata = new CombinedFileDescription( "remotegui", 212, "configuration.ticketform.metadata.html",
                                                                                   configurationMetadata );
        // This is the last of the eight single-page HTML registrations.
        spm.register( CombinedFileDescription.class, descriptionMetadata );

        //file including static javascripts
        CombinedFile configurationPageJS = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        // The configuration script bundle gathers several files into one JavaScript response,
        // starting with the list page script.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/configuration.ticketforms.js" );
        // The editor script for the form configuration.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/configuration.ticketforms.edit.js" );
        // ticketformsmodel.js also appears in the two ticket list bundles further down, because
        // each bundle is served on its own.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsmodel.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsfactory.js" );
        // The condition evaluator and handling service are also added to the execution bundle and
        // the ticket list bundle, so each bundle carries its own copy.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formConditionEvaluator.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formHandlingService.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketPreviewSettings.js" );
        // The directive scripts are added here.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/sectionid.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formicondropzone.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/editFormField.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formmetadata.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formsections.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formfields.js" );
        // The form renderer directive, also added to the execution bundle.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formrenderer.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/folderPermissionsDisplay.js" );
        // The field renderer directive, which is added to all three script bundles that render
        // fields.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer.js" );
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer_defaultValue.js" );
        // The last directive added to the configuration bundle.
        configurationPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer_conditionValue.js" );

        // Attaches the client translations to this bundle; the other script bundles call
        // addMessages the same way.
        configurationPageJS.addMessages( MSG_CLIENT );
        // Unlike most descriptions in this method, this one uses the constructor without a numeric
        // argument and is named configAppExtras.js.
        CombinedFileDescription configurationDescriptionJS = new CombinedFileDescription( "remotegui", "configAppExtras.js", configurationPageJS );
        // Registers the configuration script bundle.
        spm.register( CombinedFileDescription.class, configurationDescriptionJS );

        // A second, smaller script bundle for running forms rather than editing them.
        CombinedFile formPageJS = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        // The form execution script.
        formPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formExecution.js" );
        // The form interceptor service script.
        formPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/FormInterceptor.service.js" );
        // Shared helpers repeated from the configuration bundle so this bundle works on its own.
        formPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formConditionEvaluator.js" );
        formPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formHandlingService.js" );
        // The renderer directives are repeated here as well.
        formPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formrenderer.js" );
        formPageJS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer.js" );
        // Client messages are attached to this bundle too.
        formPageJS.addMessages( MSG_CLIENT );
        // Served as ticketform.execution.js with the same numeric value as the HTML pages.
        CombinedFileDescription formDescriptionJS =
                new CombinedFileDescription( "remotegui", 212, "ticketform.execution.js", formPageJS );
        // Registers the execution script bundle.
        spm.register( CombinedFileDescription.class, formDescriptionJS );

        //register ServiceMethods
        spm.register( ServiceMethod.class, new MoveForm() );
        // Each handler instance is registered under the general ServiceMethod type and is not
        // bound to a single servlet, unlike the two added in init.
        spm.register( ServiceMethod.class, new ActivateForm() );
        spm.register( ServiceMethod.class, new DeactivateForm() );
        spm.register( ServiceMethod.class, new DeleteForm() );
        spm.register( ServiceMethod.class, new CreateFolder() );
        spm.register( ServiceMethod.class, new EditOrDeleteFormFolder() );
        spm.register( ServiceMethod.class, new GetTicketFormsFolderList() );
        spm.register( ServiceMethod.class, new GetTicketFormsList() );
        // Form entry lists for ticket creation and for modification are served by separate
        // handlers.
        spm.register( ServiceMethod.class, new LoadAvailableTicketCreationFormEntries() );
        spm.register( ServiceMethod.class, new LoadAvailableModifyFormEntries() );
        // The folder copy handler.
        spm.register( ServiceMethod.class, new CopyFormFolder() );
        spm.register( ServiceMethod.class, new LoadFormDetails() );
        spm.register( ServiceMethod.class, new SaveForm() );
        // Export and import are separate handlers.
        spm.register( ServiceMethod.class, new ExportForm() );
        spm.register( ServiceMethod.class, new ImportForm() );
        spm.register( ServiceMethod.class, new GetFormIcon() );
        // GetFormIcon and GetTicketGUID come from the execution handler package but are registered
        // globally here, while LoadFormData and ExecuteFormHandler are attached only to the ticket
        // list servlet in init.
        spm.register( ServiceMethod.class, new GetTicketGUID() );
        // The servlet is registered under PluginServlet and not as a ServiceMethod.
        spm.register( PluginServlet.class, new FormExecutionServlet() );

        //Reenter the formMetadata to the start page once the veto check has finished
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            // Called by the manager when a veto check finishes; the argument may be null.
            @Override
            public void vetoFinished( @Nullable VetoType vetoType )
            {
                // A null veto type is treated as "no veto", and only then is the start page
                // refreshed, so any non-null veto leaves the modules as they were.
                if( vetoType == null )
                {
                    //run in privileged mode
                    try (UserAccountScope priv = UserAccountScope.createPrivileged())
                    {
                        // Runs inside a privileged scope opened by try-with-resources, so the
                        // scope is closed even if the update throws.
                        formsManager.updateStartPageModules();
                    }
                }
            }
        } );

        // The static form data argument from the manager implementation is registered so it can be
        // looked up through the ExtArg type.
        spm.register( ExtArg.class, FormsManagerImpl.EXTARG_FORM_DATA );
        // The ticket action extension factory is registered next to the ExtArg above.
        spm.register( TicketActionExtensionFactory.class, new ApplyFormActionExtension() );

        //register css files to the gui if enabled
        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {

            // Runs only when the remotegui plugin is loaded, even though remotegui is a required
            // dependency.
            public void execute()
            {
                // The CSS bundle uses "text/css" with no charset, unlike the HTML and script
                // bundles.
                CombinedFile formCSS = new CombinedFile( "text/css", new URL[0] );
                // Inside this anonymous Executable, this.getClass() refers to the Executable
                // class, not the plugin; the absolute path still finds the file from the classpath
                // root.
                formCSS.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/css/ticketforms.css" );
                // Added to the defaulttheme.css target with its own numeric value, different from
                // the values used for the pages.
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 219, "defaulttheme.css", formCSS ) );
            }
        } );

        //register theme-files if enabled
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {

            // Runs only when the theme plugin is loaded.
            public void execute()
            {
                // The resource URL is resolved through Class.getResource from the anonymous class;
                // the absolute path makes the lookup independent of that class's package.
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui", this.getClass().getResource( "/com/inet/helpdesk/plugins/forms/client/css/ticketforms.less" ) ) );
                // A second theme resource for the same remotegui target.
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                                 this.getClass().getResource( "/com/inet/helpdesk/plugins/forms/client/css/ticketforms-sprites.less" ) ) );
            }
        } );

        //forms backup
        spm.runIfPluginLoaded( "maintenance", () -> new Executable()
        {

            // Runs only when the maintenance plugin is loaded.
            public void execute()
            {
                // Forms backup is therefore available only with the maintenance plugin.
                spm.register( BackupTask.class, new FormsBackupTask() );
            }
        } );

        //Forms specific jobs
        spm.runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable()
        {

            // Guarded by taskplanner.helpdesk, not by the plain taskplanner plugin.
            public void execute()
            {
                // Registers the form URL job factory.
                spm.register( JobFactory.class, new GenerateFormURLJobFactory() );
            }
        } );

        // Everything in this block depends on the ticketlist plugin.
        spm.runIfPluginLoaded( "ticketlist", () -> new Executable()
        {

            // Runs only when ticketlist is loaded.
            public void execute()
            {
                //register the form id field for reaction steps
                spm.register( ReaStepField.class, ReaStepFieldFormId.INSTANCE );
                // A shared INSTANCE is registered as the field, and a new object is created for
                // its definition.
                spm.register( AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionFormId() );

                //integration js for the ticket extensions
                CombinedFile integration = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                // This bundle holds only the model script and is the first of two descriptions
                // that target helpdesk.ticket.extensions.js.
                integration.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsmodel.js" );
                // Client messages are attached to this bundle as well.
                integration.addMessages( MSG_CLIENT );
                // It uses the value 224, while the ticket list bundle below uses 221 for the same
                // file name.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 224, "helpdesk.ticket.extensions.js", integration ) );

                //integration js for the ticket list
                CombinedFile integrationListpage = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                // The ticket list bundle repeats the condition, handling, renderer and model
                // scripts so it does not rely on the other bundles.
                integrationListpage.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/ticketlist/ticketlist.form.extension.js" );
                integrationListpage.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/ticketlist/ticketlist.form.controller.js" );
                integrationListpage.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formConditionEvaluator.js" );
                integrationListpage.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formHandlingService.js" );
                integrationListpage.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer.js" );
                integrationListpage.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsmodel.js" );
                // Client messages are attached to the ticket list bundle.
                integrationListpage.addMessages( MSG_CLIENT );
                // This is the second description for helpdesk.ticket.extensions.js, this time with
                // the value 221.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 221, "helpdesk.ticket.extensions.js", integrationListpage ) );


                //dialog to choose to apply a form
                CombinedFile html = new CombinedFile( "text/html", new URL[0] );
                // The apply dialog template is also served as plain "text/html" with no charset.
                html.add( this.getClass(), "/com/inet/helpdesk/plugins/forms/client/ticketlist/ticketlist.form.apply.html" );
                // Uses the constructor without a numeric argument, like configAppExtras.js.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "ticketlist.form.apply.html", html ) );

                // add forms autotext placeholders
                DynamicExtensionManager.getInstance().register( AutoTextPlaceholderProvider.class, new FormsAutoTextPlaceholderProvider() );
            }
        } );

        //Ticket rating data view for adhoc
        spm.runIfPluginLoaded( "adhoc", () -> new Executable()
        {

            // Runs only when the adhoc plugin is loaded.
            public void execute()
            {
                // Registers the rating data view as TemplateDataViewDefaults.
                spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_rating() );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( final ServerPluginManager spm )
    {
        // init attaches handlers to an object that only exists when ticketlist is loaded, so this
        // part is guarded in the same way.
        spm.runIfPluginLoaded( "ticketlist", () -> new Executable()
        {

            // Runs only when ticketlist is loaded.
            public void execute()
            {
                //Get the ticket list servlet
                ExtendibleTicketListAngularApplicationServlet servlet = spm.getSingleInstance( ExtendibleTicketListAngularApplicationServlet.class );

                // Added directly to the servlet fetched through getSingleInstance, so this handler
                // is offered through that servlet and is not registered under the general
                // ServiceMethod type.
                servlet.addServiceMethod( new LoadFormData() );
                // ExecuteFormHandler is attached to the same servlet in the same way.
                servlet.addServiceMethod( new ExecuteFormHandler() );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // Nothing to do
    }

}

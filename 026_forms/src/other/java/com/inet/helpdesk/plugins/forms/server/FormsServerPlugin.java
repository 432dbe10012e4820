/*
 * Wires the forms plugin into the server. registerExtension hands the plugin manager the forms
 * manager, setup steps, the config page, bundled HTML, JavaScript and CSS resources, service
 * methods, a servlet and action extensions; anything tied to an optional plugin is only registered
 * if that plugin is loaded. A listener runs after the ticket manager veto finishes and makes sure
 * the helpdesk actions with ids -40 and -41 exist. init starts a background thread that waits
 * until no veto is active and then refreshes start page modules through the same forms manager
 * registered earlier. When the ticket list plugin is loaded, init also adds two service methods to
 * its servlet.
 */
package com.inet.helpdesk.plugins.forms.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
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
import com.inet.helpdesk.plugins.forms.server.setup.MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep;
import com.inet.helpdesk.plugins.forms.server.setup.SampleFormsStep;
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
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.setupwizard.api.SetupStep;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 *  Startup class of the forms plugin.
 *
 */
@PluginInfo( id = "helpdesk.forms", version = "25.10.314",
group = "tickets", dependencies = "helpdesk; setupwizard; helpdesksetupwizard; remotegui; fieldsettings; ticketlist; htmlengine",
optionalDependencies = "theme; attachments; maintenance; taskplanner; taskplanner.helpdesk; reporting; adhoc",
packages = "com.inet.helpdesk.plugins.forms.server.api", icon = "com/inet/helpdesk/plugins/forms/server/forms_plugin_48.png" )
public class FormsServerPlugin implements ServerPlugin
{

    /**
     * Main-Logger of the plugin
     */
    public static final Logger LOGGER = LogManager.getLogger( "Forms" );

    /**
     * Map all messages that are only used by the server.
     */
    public static final I18nMessages MSG =
        new I18nMessages( "com.inet.helpdesk.plugins.forms.server.i18n.Translations", FormsServerPlugin.class );

    /**
     * Map all messages that are needed by the java script fragments.
     */
    public static final I18nMessages MSG_CLIENT =
        new I18nMessages( "com.inet.helpdesk.plugins.forms.client.i18n.LanguageResource", FormsServerPlugin.class );

    /**
     * Persistence shared with the forms manager below; Java runs field initializers in textual
     * order, so this field must stay above formsManager or the manager would receive null.
     */
    private FormsPersistence formsPersistence = new FormsPersistence();

    /**
     * The single manager instance that registerExtension publishes as FormsManager and that the
     * thread started in init uses, so both paths work on the same state.
     */
    private FormsManagerImpl formsManager = new FormsManagerImpl( formsPersistence );

    /**
     * Registers three help contexts, each with its own numeric id. The first two contexts also
     * take permission arguments. The trailing String arrays are passed as given: empty for the
     * configuration and ticket list contexts, holding "taskplanner" for the task planner one.
     */
    @Override
    public void registerHelp( HelpProviderContainer context )
    {
        // register help-contexts for directly accessible pages
        context.add( new HelpProviderImpl( "configuration", 9461, false, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION )
        {
        }, new String[]
        {} );

        // The task planner permission is resolved by name at call time through
        // valueOfExistingOrCreate, not through a constant of the permission class.
        context.add( new HelpProviderImpl( "taskplanner", 9462, false, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, new String[]
        {
            "taskplanner"
        } );

        // register help-context for "extendible pages"
        context.add( new HelpProviderImpl( "ticketlist", 9463 )
        {
        }, new String[]
        {} );
    }

    /**
     * Registers everything with the given manager; the blocks passed to runIfPluginLoaded at the
     * end only run when the named plugin is loaded.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Publishes the field instance, not a new one, so other plugins and init share the
        // persistence-backed manager.
        spm.register( FormsManager.class, formsManager );
        // The plugin contributes two setup steps: one adds sample forms and one migrates form
        // ticket fields.
        spm.register( SetupStep.class, new SampleFormsStep() );
        spm.register( SetupStep.class, new MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep() );

        spm.register( ConfigPage.class, new FormsConfigPage() );

        // Each HTML template goes into its own CombinedFile with an HTML content type and is
        // registered under remotegui by the file name the client asks for; every template in this
        // run uses the same numeric argument 212.
        CombinedFile cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.forms.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212, "configuration.forms.html", cf ) );

        // A fresh CombinedFile is created for each template so each registered description carries
        // only its own file.
        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.edit.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212,
                "configuration.ticketform.edit.html", cf ) );

        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.section.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212,
                "configuration.ticketform.section.html", cf ) );

        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.sectionProperties.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212,
                "configuration.ticketform.sectionProperties.html", cf ) );

        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.field.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212,
                "configuration.ticketform.field.html", cf ) );

        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.field.edit.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212,
                "configuration.ticketform.field.edit.html", cf ) );

        // The form renderer template is registered alongside the configuration templates, with the
        // same 212 argument.
        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/ticketform.formrenderer.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212, "ticketform.formrenderer.html", cf ) );

        cf = new CombinedFile( "text/html; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/html/configuration.ticketform.metadata.html" );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212, "configuration.ticketform.metadata.html", cf ) );

        // Configuration bundle: the controllers, model, factory, services and all form directives
        // go into one script registered as configAppExtras.js, using the constructor without a
        // numeric argument.
        cf = new CombinedFile( "application/x-javascript; charset=utf-8" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/configuration.ticketforms.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/configuration.ticketforms.edit.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsmodel.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsfactory.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formHandlingService.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketPreviewSettings.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/sectionid.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formicondropzone.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/editFormField.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formmetadata.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formsections.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formfields.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formrenderer.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/folderPermissionsDisplay.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer_defaultValue.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer_conditionValue.js" );
        // Attaches the client message set so the bundled scripts can read their translations.
        cf.addMessages( MSG_CLIENT );
        spm.register(
            CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js", cf ) );

        //register for execution
        cf = new CombinedFile( "application/x-javascript; charset=utf-8" );
        // Execution bundle: a smaller set of scripts for running a form. formHandlingService,
        // formrenderer and fieldrenderer are added here again, even though the configuration
        // bundle already includes them, so this bundle does not depend on that one.
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formExecution.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/FormInterceptor.service.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formHandlingService.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/formrenderer.js" );
        cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer.js" );
        cf.addMessages( MSG_CLIENT );
        spm.register( CombinedFileDescription.class,
            new CombinedFileDescription( "remotegui", 212, "ticketform.execution.js", cf ) );

        // register all config modification method handler from the config package
        spm.register( ServiceMethod.class, new MoveForm() );
        spm.register( ServiceMethod.class, new ActivateForm() );
        spm.register( ServiceMethod.class, new DeactivateForm() );
        spm.register( ServiceMethod.class, new DeleteForm() );
        spm.register( ServiceMethod.class, new CreateFolder() );
        spm.register( ServiceMethod.class, new EditOrDeleteFormFolder() );
        spm.register( ServiceMethod.class, new GetTicketFormsFolderList() );
        spm.register( ServiceMethod.class, new GetTicketFormsList() );
        // Although listed after the config handlers, these two loaders come from the ticket list
        // handler package, and GetFormIcon and GetTicketGUID below come from the execution
        // package.
        spm.register( ServiceMethod.class, new LoadAvailableTicketCreationFormEntries() );
        spm.register( ServiceMethod.class, new LoadAvailableModifyFormEntries() );
        spm.register( ServiceMethod.class, new CopyFormFolder() );
        spm.register( ServiceMethod.class, new LoadFormDetails() );
        spm.register( ServiceMethod.class, new SaveForm() );
        spm.register( ServiceMethod.class, new ExportForm() );
        spm.register( ServiceMethod.class, new ImportForm() );
        spm.register( ServiceMethod.class, new GetFormIcon() );
        spm.register( ServiceMethod.class, new GetTicketGUID() );

        // Servlet for form execution requests, registered through the generic PluginServlet
        // extension point.
        spm.register( PluginServlet.class, new FormExecutionServlet() );

        // Listener whose vetoFinished is called with the type of the veto that ended; only the
        // ticket manager veto is handled here.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener() {
            @Override
            public void vetoFinished( @Nullable VetoType type )
            {
                // Compared by reference, so only that exact VetoType instance triggers the action
                // checks below.
                if( type == TicketManagerVetoPower.TYPE )
                {
                    // check that rating for action ticket in helpdesktables
                    final ActionManager actionManager = ActionManager.getInstance();
                    // Looks up the action with id -40. The branch below creates it when it is
                    // missing and rewrites it when it exists.
                    ActionVO ratingAction = actionManager.get( -40 );
                    if( ratingAction == null )
                    {
                        // The new action gets the same trailing constructor values that the update
                        // branch uses. The only differences are the display value and the status:
                        // a created action gets "Ticket bewerten" with status -100, while an
                        // existing one keeps its stored values for both.
                        try
                        {
                            // create the missing rating action
                            actionManager.add( new ActionVO( -40, "Ticket bewerten",
                                -100, true, 0, 0, 0d, false, 12, true ), false );
                        }
                        catch( SQLException e )
                        {
                            // A failed insert is logged and not rethrown, so the check for action
                            // -41 further down still runs.
                            LOGGER.error( e );
                        }
                    }
                    else
                    {
                        // activate action
                        ratingAction = new ActionVO( -40, ratingAction.getDisplayValue(), ratingAction.getStatusID(),
                            true, 0, 0, 0d, false, 12, true );
                        // The rebuilt object keeps only the stored display value and status id;
                        // every other field is reset to the fixed values. Any changes made to
                        // those fields are therefore overwritten each time this veto finishes.
                        try
                        {
                            actionManager.update( ratingAction );
                        }
                        catch( SQLException e )
                        {
                            // An update failure is logged and swallowed, so processing continues
                            // with the -41 check.
                            HDLogger.error( e );
                        }
                    }
                    // Action -41 is only created when it is missing; unlike -40 it is not
                    // rewritten when it already exists.
                    ActionVO formDataAction = actionManager.get( -41 );
                    if( formDataAction == null )
                    {
                        try
                        {
                            // create the missing form action
                            actionManager.add( new ActionVO( -41, "Formular ausführen",
                                -100, true, 0, 0, 0d, false, 12, true ), false );
                        }
                        catch( SQLException e )
                        {
                            // As above, a failed insert only logs and the listener returns
                            // normally.
                            HDLogger.error( e );
                        }
                    }
                }
            }
        } );

        // Registers the form data extension argument that FormsManagerImpl exposes as a constant,
        // so it is known to the extension argument mechanism.
        spm.register( ExtensionArguments.ExtArg.class, FormsManagerImpl.EXTARG_FORM_DATA );

        // Action extension factory for applying a form to a ticket action.
        spm.register( TicketActionExtensionFactory.class, new ApplyFormActionExtension() );

        //optional dependencies
        spm.runIfPluginLoaded( "remotegui", () -> new Executable() {
            @Override
            public void execute()
            {
                // Plain stylesheet added to remotegui's defaulttheme.css with argument 219; the
                // theme block below registers the .less sources separately.
                final CombinedFile cf = new CombinedFile( "text/css" );
                cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/css/ticketforms.css" );
                spm.register( CombinedFileDescription.class,
                    new CombinedFileDescription( "remotegui", 219, "defaulttheme.css", cf ) );
            }
        } );

        spm.runIfPluginLoaded( "theme", () -> new Executable() {
            @Override
            public void execute()
            {
                // getClass() here is the anonymous Executable, but the leading slash makes the
                // path absolute, so the lookup does not depend on that class's package. The
                // stylesheet and the sprite stylesheet are registered as two separate theme
                // resources.
                spm.register( ThemeResource.class,
                    new ThemeResource( "remotegui", getClass().getResource(
                        "/com/inet/helpdesk/plugins/forms/client/css/ticketforms.less" ) ) );
                spm.register( ThemeResource.class,
                    new ThemeResource( "remotegui", getClass().getResource(
                        "/com/inet/helpdesk/plugins/forms/client/css/ticketforms-sprites.less" ) ) );
            }
        } );

        spm.runIfPluginLoaded( "maintenance", () -> new Executable() {
            @Override
            public void execute()
            {
                // Forms data only takes part in backups when the maintenance plugin is present.
                spm.register( BackupTask.class, new FormsBackupTask() );
            }
        } );

        spm.runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable() {
            @Override
            public void execute()
            {
                // Registers the job factory that generates form URLs, only when the helpdesk task
                // planner plugin is present.
                spm.register( JobFactory.class, new GenerateFormURLJobFactory() );
            }
        } );

        spm.runIfPluginLoaded( "ticketlist", () -> new Executable() {
            @Override
            public void execute()
            {
                // Adds the form id as a ReaStep field and defines it for the ticket list. Further
                // down, this block also registers the autotext placeholder provider through
                // DynamicExtensionManager instead of the plugin manager.
                spm.register( ReaStepField.class, ReaStepFieldFormId.INSTANCE );
                spm.register( AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionFormId() );

                // Registers helpdesk.ticket.extensions.js with argument 224 and only the model
                // script. The bundle below registers the same name a second time with argument
                // 221; the two are separate descriptions.
                final CombinedFile cf = new CombinedFile( "application/x-javascript; charset=utf-8" );
                cf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsmodel.js" );
                cf.addMessages( MSG_CLIENT );
                spm.register( CombinedFileDescription.class,
                    new CombinedFileDescription( "remotegui", 224, "helpdesk.ticket.extensions.js", cf ) );

                //register for ticketlist operations
                final CombinedFile clf = new CombinedFile( "application/x-javascript; charset=utf-8" );
                // Ticket list bundle: the form extension and controller scripts, plus the shared
                // handling service, field renderer and model, which are added again so this bundle
                // works alone.
                clf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/ticketlist/ticketlist.form.extension.js" );
                clf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/ticketlist/ticketlist.form.controller.js" );
                clf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/formHandlingService.js" );
                clf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/directives/fieldrenderer.js" );
                clf.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/js/ticketformsmodel.js" );
                clf.addMessages( MSG_CLIENT );
                spm.register( CombinedFileDescription.class,
                    new CombinedFileDescription( "remotegui", 221, "helpdesk.ticket.extensions.js", clf ) );

                //register html for ticketlist operations
                final CombinedFile chtml = new CombinedFile( "text/html" );
                // Dialog template for applying a form from the ticket list, registered without a
                // numeric argument and with a plain text/html content type.
                chtml.add( getClass(), "/com/inet/helpdesk/plugins/forms/client/ticketlist/ticketlist.form.apply.html" );
                spm.register( CombinedFileDescription.class,
                    new CombinedFileDescription( "remotegui", "ticketlist.form.apply.html", chtml ) );

                // register the autotext placeholder
                DynamicExtensionManager.getInstance().register( AutoTextPlaceholderProvider.class, new FormsAutoTextPlaceholderProvider() );
            }
        } );

        spm.runIfPluginLoaded( "adhoc", () -> new Executable() {

            @Override
            public void execute()
            {
                // Adds the ticket rating data view defaults, only when the adhoc plugin is
                // present.
                spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_rating() );
            }
        } );
    }

    /**
     * Starts the start-page refresh in the background so init returns without waiting for the
     * veto, then hooks the form service methods into the ticket list servlet.
     */
    @Override
    public void init( final ServerPluginManager spm )
    {
        // The named thread loops until VetoManager reports no veto, then performs the update once
        // and ends.
        new Thread( new Runnable() {
            // Private lock for the timed wait below; it belongs to this Runnable, and nothing here
            // calls notify on it, so each wait simply ends after its timeout.
            private final static Object M = new Object();

            @Override
            public void run()
            {
                //wait for VetoManager
                while( VetoManager.getInstance().isCurrentlyVetoed() )
                {
                    try
                    {
                        synchronized( M )
                        {
                            // Waits up to one second while holding the lock that wait requires,
                            // then the loop checks the veto state again.
                            M.wait( 1000 );
                        }
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
                // The privileged scope is closed by try-with-resources once the update returns or
                // throws, so later code on this thread does not keep the elevated rights.
                try( UserAccountScope priv = UserAccountScope.createPrivileged() )
                {
                    // Runs once, after the veto clears.
                    formsManager.updateStartPageModules(); // Add start page module provider of remote forms.
                }
            }
        }, "Forms Start Page Module Provider Initializer" ).start();

        // Service methods for loading and executing form data are added straight to the ticket
        // list servlet, not registered through the plugin manager.
        spm.runIfPluginLoaded( "ticketlist", () -> new Executable() {

            @Override
            public void execute()
            {
                // Fetches the single registered ticket list servlet; both handlers are added to
                // that one instance.
                ExtendibleTicketListAngularApplicationServlet ticketListAngularApplicationServlet = spm
                    .getSingleInstance( ExtendibleTicketListAngularApplicationServlet.class );
                ticketListAngularApplicationServlet.addServiceMethod( new LoadFormData() );
                ticketListAngularApplicationServlet.addServiceMethod( new ExecuteFormHandler() );
            }
        } );
    }

    /**
     * No-op: the persistence and manager fields keep their state across a reset.
     */
    @Override
    public void reset()
    {
        //nothing to reset
    }

    /**
     * No-op: nothing is rebuilt on restart, and the registrations from registerExtension are not
     * repeated here.
     */
    @Override
    public void restart()
    {
        //nothing to restart
    }

}

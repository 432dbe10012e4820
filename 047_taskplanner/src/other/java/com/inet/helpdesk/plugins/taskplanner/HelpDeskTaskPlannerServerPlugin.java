/*
 * Hooks HelpDesk-specific triggers, series, jobs, a field list generator, data listeners and
 * prefilled task templates into the task planner through the server plugin manager, and adds a
 * help provider for the task planner pages. All registration happens in registerExtension; some
 * parts are added only when the "process", "attachments" or "notification" plugins are loaded.
 * Each template is a TaskDefinition built from factory IDs registered in the same method, wrapped
 * in an HDTaskTemplateDefinition with MSG keys for title and description. Some template settings
 * depend on data that exists only after a connection is available: resource groups, the all-users
 * group and the workflow list. connectionCreated fills these in later, so registerExtension must
 * run first, because it also assigns the listener field that connectionCreated uses.
 */
package com.inet.helpdesk.plugins.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.helpdesk.plugins.taskplanner.server.AddAttachmentToTicketJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.AddTextToRequestJob;
import com.inet.helpdesk.plugins.taskplanner.server.AddTextToRequestJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.ChangeClassificationJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.CreateFromQuickTicketJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.DeviceWarrantyEndApproachingSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.EscalationJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskTemplateDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.NewTicketTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.ProcessStartedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.ProcessStartedTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.StatusChangeTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.TargetTimePassedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.TicketCreatedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.TicketsWithStatusSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.TooManyTicketsTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.WorkflowStartedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.WorkflowStartedTriggerFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The class is both the plugin entry point and a ConnectionCreationListener; it registers itself
 * as that listener in registerExtension, which is how connectionCreated gets called for it.
 */
@SuppressWarnings("unused")
@PluginInfo( id = "taskplanner.helpdesk", dependencies = "helpdesk;taskplanner", optionalDependencies = "attachments;notification;process", packages = {
                                                                                                                                                             "com.inet.helpdesk.plugins.taskplanner"},
             group = "taskplanner", description_de = "Erweitert die Aufgabenplanung um HelpDesk-spezifische Funktionen wie verschiedenste Ticket-Trigger und -Jobs oder Benachrichtigung bei Ablauf von Gerätegewährleistungen.", 
             description = "Enhances the task planner with HelpDesk specific functionality such as ticket triggers and jobs, or watching for expiration of device warranties.", version = "8.3", icon = "com/inet/helpdesk/plugins/taskplanner/structure/taskplanner_hd_48.png")
public class HelpDeskTaskPlannerServerPlugin implements ServerPlugin, ConnectionCreationListener
{

    /**
     * Lock object used for synchronization of concurrent access to the TicketDataConnector.
     */
    public static final Object TICKET_DATA_CONNECTOR_LOCK = new Object();

    /**
     * The key of the 'Set classification if ticket status changed' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS = "KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS";

    /**
     * The key of the 'Set classification if workflow started' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_SET_CLASSIFICATION_WHEN_WORKFLOW_STARTED = "KEY_SET_CLASSIFICATION_WHEN_WORKFLOW_STARTED";

    /**
     * The key of the 'Add Attachment to new tickets' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_ADD_ATTACHMENT_TO_TICKET = "KEY_ADD_ATTACHMENT_TO_TICKET";

    /**
     * The key of the 'Append specific text to new requests' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_ADDTEXT_TO_REQUEST = "KEY_ADDTEXT_TO_REQUEST";

    /**
     * The key of the 'New ticket before warranty expiry' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_NEW_TICKET_BEFORE_EXPIRY = "KEY_NEW_TICKET_BEFORE_EXPIRY";

    /**
     * The key of the 'High workload' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_HIGH_WORKLOAD = "KEY_HIGH_WORKLOAD";


    /**
     * The key of the 'HD notification' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_HD_NOTIFICATION = "KEY_HD_NOTIFICATION";

    /**
     * The key of the 'Add attachment to process if it has been started' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED = "KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED";

    /**
     * The key of the 'Set classification if target time passed' task template. Use this key if your system does not
     * provide a translation into the current user locale.
     */
    private final static String KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED = "KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED";

    /*
     * the trigger data listener
     */
    private HDTaskPlannerDataListener triggerTicketDataChangeListener;

    /**
     * The language resources of the task planner server plugin
     */
    public static final I18nMessages MSG = new I18nMessages(
                                    "com.inet.helpdesk.plugins.taskplanner.i18n.LanguageResources",
                                    HelpDeskTaskPlannerServerPlugin.class);

    // Adds one help provider for the "taskplanner" help area, tied to
    // TaskPlanner.PERMISSION_TASKPLANNER, and narrows which of its pages are visible through an
    // anonymous subclass.
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass only overrides isVisible; everything else comes from
        // HelpProviderImpl as constructed here.
        HelpProviderImpl help = new HelpProviderImpl( "taskplanner", 9161, TaskPlanner.PERMISSION_TASKPLANNER )
        {
            // Three checks in order: configuration permission, then the superclass rule, then the
            // process-plugin rule. A page is shown only when all three pass.
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                // help is only visible with configuration permission
               if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
                {
                    // Without configuration permission no page of this provider is shown, whatever
                    // the superclass would decide.
                    return false;
                }
               // The superclass check runs second, so its own rules still apply to users who have
               // configuration permission.
               if (super.isVisible(helpPage))
               {
                   // The plugin manager is fetched here because this callback gets no manager
                   // argument.
                   ServerPluginManager spm = ServerPluginManager.getInstance();

                   // A plain substring test on the page key: any key containing "process" anywhere
                   // matches, not just keys that start with it.
                   if( helpPage.getKey().contains("process") )
                   {
                       // Pages about processes describe features that registerExtension adds only
                       // when the process plugin is loaded, so they are hidden whenever that
                       // plugin is missing.
                       return spm.isPluginLoaded("process");
                   }
                   // Any other page that passed both earlier checks is visible.
                   return true;
               }
               // Reached when the superclass rejects the page.
               return false;
            }
        };
        // The provider is added under the single area name "taskplanner", the same name passed to
        // its constructor.
        container.add( help, new String[]{"taskplanner"} );
    }

    // Registers every factory before the templates that refer to them by ID. Each template names
    // its trigger, series and job by the same string passed to a factory constructor here, so
    // changing an ID on one side only breaks the match between them.
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registered first and unconditionally, before any trigger or series that may use the
        // filterable fields.
        spm.register(TaskFieldListGenerator.class,  new FilterableFieldListGenerator());

       /*
        * register trigger
        */
        spm.register(TriggerFactory.class, new NewTicketTriggerFactory("taskplanner.helpdesk"));

        // Its ID "taskplanner.helpdesk.toomanytickets" is used twice by registerHighWorkload, once
        // for each threshold trigger.
        spm.register(TriggerFactory.class, new TooManyTicketsTriggerFactory("taskplanner.helpdesk.toomanytickets"));

        // we need to register the workflow trigger in a variable because it will be listening for workflow events
        WorkflowStartedTriggerFactory workflowTriggerFactory = new WorkflowStartedTriggerFactory("trigger.helpdesk.workflowstarted");
        // The same instance is also registered as a WorkflowListener further down, so the factory
        // that builds the triggers also receives the workflow events that fire them.
        spm.register(TriggerFactory.class, workflowTriggerFactory);

        // The status change trigger and the tickets-with-status series are used together by
        // registerTicketStatusTemplate.
        StatusChangeTriggerFactory statusChangeTriggerFactory = new StatusChangeTriggerFactory("trigger.helpdesk.statuschange");
        // Registered under the ID "trigger.helpdesk.statuschange", which
        // registerTicketStatusTemplate names in its trigger definition.
        spm.register(TriggerFactory.class, statusChangeTriggerFactory);

        /*
         * registering series
         */

        spm.register(SeriesFactory.class, new TicketCreatedSeriesFactory("series.helpdesk.ticketcreated"));

        // Series used by registerNewTicketBeforeExpiry, which sets its "warrantytime" property.
        spm.register(SeriesFactory.class, new DeviceWarrantyEndApproachingSeriesFactory("series.helpdesk.devicewarrantyendapproaching"));

        // Series used by registerTimePassedTemplate together with the daily time trigger.
        spm.register(SeriesFactory.class, new TargetTimePassedSeriesFactory("series.helpdesk.target-time-passed"));

        // Series used by registerWorkflowTemplate with the workflow-started trigger. Its static
        // getWorkflows is also used after connection to preset the workflow filter.
        spm.register(SeriesFactory.class, new WorkflowStartedSeriesFactory("series.helpdesk.workflow-started"));

        // Series used by registerTicketStatusTemplate, which passes it the same statusFilter as
        // the trigger.
        spm.register(SeriesFactory.class, new TicketsWithStatusSeriesFactory("series.helpdesk.tickets-with-status"));

        /*
         * register the trigger data listener
         */
        triggerTicketDataChangeListener = new HDTaskPlannerDataListener();
        // One listener object serves both ticket data changes and workflow events, and later also
        // ticket actions if the process plugin is present.
        spm.register(TicketDataChangeListener.class, triggerTicketDataChangeListener);
        // Same instance as the line above, now registered as a WorkflowListener.
        spm.register(WorkflowListener.class, triggerTicketDataChangeListener);
        // Registering this instance means connectionCreated will be called, and that method uses
        // the listener assigned just above. Keep the assignment ahead of this registration.
        spm.register(ConnectionCreationListener.class, this);

        // register the workflow trigger as workflow listener
        spm.register(WorkflowListener.class, workflowTriggerFactory);

        /*
         * register jobs
         */
        spm.register(JobFactory.class, new AddTextToRequestJobFactory("taskplanner.helpdesk.addtexttorequest"));

        // Job used by both registerNewTicketBeforeExpiry and registerHighWorkload; they differ
        // only in the "quickticketsubject" they pass.
        spm.register(JobFactory.class, new CreateFromQuickTicketJobFactory("taskplanner.helpdesk.createfromquickticketjob"));

        // Job used by the add-attachment template and by the process template, each with
        // "FilterType" set to "FilterTypeNone".
        spm.register(JobFactory.class, new AddAttachmentToTicketJobFactory("taskplanner.helpdesk.addattachmenttoticket"));

        // The change-classification job is shared by three templates: ticket status, workflow
        // started and target time passed.
        spm.register(JobFactory.class, new ChangeClassificationJobFactory("taskplanner.helpdesk.change-classification"));

        // The escalation job has no template in this class; it is only registered as a factory.
        spm.register(JobFactory.class, new EscalationJobFactory("taskplanner.helpdesk.escalation"));


        // Everything inside this branch depends on the process plugin. registerProcessTemplate is
        // called only here, because its trigger and series IDs exist only when this branch runs.
        if( spm.isPluginLoaded("process") )
        {
            // The process trigger factory is registered both as a TriggerFactory and as a
            // TicketActionHandler, so the object that defines the trigger also receives the ticket
            // actions.
            ProcessStartedTriggerFactory processTriggerFactory = new ProcessStartedTriggerFactory("trigger.helpdesk.processstarted");
            spm.register(TriggerFactory.class, processTriggerFactory);
            spm.register(TicketActionHandler.class, processTriggerFactory);
            // The shared data listener is additionally registered for ticket actions, but only
            // when the process plugin is loaded.
            spm.register(TicketActionHandler.class, triggerTicketDataChangeListener);
            // The process-started series ID matches the one named in registerProcessTemplate.
            spm.register(SeriesFactory.class, new ProcessStartedSeriesFactory("series.helpdesk.process-started"));
            // Registered before the unconditional templates below, so process templates come
            // earlier in registration order when present.
            registerProcessTemplate(spm);

        }
        /*
         * register task templates
         */
        registerTimePassedTemplate(spm);

        // Uses the new-ticket trigger, the ticket-created series and the add-text job registered
        // above.
        registerAddAutoTextTemplate(spm);

        // Uses a weekly time trigger with the warranty series and the quick-ticket job.
        registerNewTicketBeforeExpiry(spm);

        // Its resource trigger is completed in performPostInitTemplateChanges once user groups can
        // be read.
        registerHighWorkload(spm);

        // Its workflow filter is preset in performPostInitTemplateChanges when at least one
        // workflow exists.
        registerWorkflowTemplate(spm);

        // Not patched after connection; its values stay as built here.
        registerTicketStatusTemplate(spm);

        // The add-attachment job factory is registered whether or not this plugin is loaded; only
        // the template depends on it.
        if( spm.isPluginLoaded("attachments") )
        {
            registerAddAttachmentToTicket(spm);
        }

        // The notification template needs a "result.notification" action, so it is registered only
        // with the notification plugin. Its receivers are set after connection.
        if( spm.isPluginLoaded("notification") )
        {
            registerHDNotificationTemplates(spm);
        }

    }

    // Builds the "change classification on status change" template. Trigger and series both get
    // "statusFilter" "0", so the ticket set the series returns uses the same filter as the event
    // that fired the task.
    private void registerTicketStatusTemplate( ServerPluginManager spm )
    {
        // The TaskDefinition name "_hdticketstatustemplate" is separate from the template key
        // KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS used for lookup and as fallback text.
        TaskDefinition taskDesc = new TaskDefinition("_hdticketstatustemplate");
        Map<String, String> triggerProps = new HashMap<>();

        // The value "0" must be set on both the trigger and the series; changing only one gives
        // them different filters.
        triggerProps.put("statusFilter", "0");
        TriggerDefinition wTrigger = new TriggerDefinition("trigger.helpdesk.statuschange", triggerProps);
        taskDesc.addTrigger(wTrigger);

        Map<String, String> seriesProps = new HashMap<>();
        seriesProps.put("statusFilter", "0");
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.tickets-with-status", seriesProps);
        taskDesc.setSeries(series);

        // "Ticket ID" is the text "{Ticket ID}" rather than a fixed ID, so the job is not bound to
        // one ticket. "Classification" "0" is the preset value the user can change.
        Map<String, String> jobProps = new HashMap<>(  );
        jobProps.put("Ticket ID" , "{Ticket ID}");
        jobProps.put( "Classification", "0" );
        JobDefinition jobDefinition = new JobDefinition( "taskplanner.helpdesk.change-classification", jobProps );
        taskDesc.addJob( jobDefinition );

        // An empty list means no property of this template goes through MSG localization; only
        // title and description keys do.
        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition( KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS, MSG,
                "Template.TicketStatus", "Template.TicketStatus.desc", taskDesc, keysToLocalize);

        // Registering under TaskTemplateDefinition is what performPostInitTemplateChanges reads
        // back later by key.
        spm.register(TaskTemplateDefinition.class, definition);

    }

    /**
     * Register a template for setting the ticket classification when a workflow is started.
     *
     * @param spm the server plugin manager.
     */

    private void registerWorkflowTemplate( ServerPluginManager spm )
    {
        // The task name "_hdworkflowstarted" belongs to the template found later by
        // KEY_SET_CLASSIFICATION_WHEN_WORKFLOW_STARTED.
        TaskDefinition taskDesc = new TaskDefinition("_hdworkflowstarted");
        // Created without properties; "workflowFilter" is added to this trigger only after
        // connection, and only if at least one workflow exists.
        TriggerDefinition wTrigger = new TriggerDefinition("trigger.helpdesk.workflowstarted");
        taskDesc.addTrigger(wTrigger);

        Map<String, String> seriesProps = new HashMap<>();
        // An empty property map is passed rather than none, the same as the other series built
        // without settings.
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.workflow-started", seriesProps);
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>(  );
        jobProps.put("Ticket ID" , "{Ticket ID}");
        jobProps.put( "Classification", "0" );
        // Same job and properties as the ticket status template: classification "0" for the
        // "{Ticket ID}" ticket.
        JobDefinition jobDefinition = new JobDefinition( "taskplanner.helpdesk.change-classification", jobProps );
        taskDesc.addJob( jobDefinition );

        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_SET_CLASSIFICATION_WHEN_WORKFLOW_STARTED, MSG,
                        "Template.WorkflowStarted", "Template.WorkflowStarted.desc",
                        taskDesc, keysToLocalize);

        // Nothing is localized here except the title and description keys.
        spm.register(TaskTemplateDefinition.class, definition);
    }

    // Called only from the process branch of registerExtension, because it names the process
    // trigger and series that are registered only there.
    private void registerProcessTemplate( ServerPluginManager spm )
    {
        TaskDefinition taskDesc = new TaskDefinition("_hdprocessstarted");
        TriggerDefinition processTrigger = new TriggerDefinition("trigger.helpdesk.processstarted" );
        // One trigger and one series, both for process start; the job below adds an attachment to
        // the ticket.
        taskDesc.addTrigger( processTrigger );
        Map<String, String> seriesProps = new HashMap<>();
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.process-started", seriesProps);
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>(  );
        jobProps.put("Ticket ID" , "{Ticket ID}");
        // "FilterTypeNone" is set on the job the same way as in registerAddAttachmentToTicket.
        jobProps.put( "FilterType", "FilterTypeNone" );
        JobDefinition jobDefinition = new JobDefinition( "taskplanner.helpdesk.addattachmenttoticket", jobProps );
        taskDesc.addJob( jobDefinition );

        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED, MSG,
                        "Template.AddAttachmentToProcessStarted",
                        "Template.AddAttachmentToProcessStarted.desc",
                        taskDesc, keysToLocalize);

        // Registered under KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED, which
        // performPostInitTemplateChanges does not handle, so it stays as built.
        spm.register(TaskTemplateDefinition.class, definition);
    }

    // Builds a template that runs daily from a time trigger, selects tickets whose target time has
    // passed and changes their classification to "0".
    private void registerTimePassedTemplate( ServerPluginManager spm )
    {
        TaskDefinition taskDesc = new TaskDefinition("_hdtimepassed");
        // "trigger.time" is not registered in this class; the template only refers to it by ID.
        TriggerDefinition timeTrigger = new TriggerDefinition("trigger.time");

        timeTrigger.setProperty( "repeat.select", RepeatInterval.DAILY.name() );
        // Hour, minute and second are replaced, so the date is today in the system default zone at
        // 8:00:00. toEpochSecond drops fractions, and the factor 1000
        // turns seconds into milliseconds; an epoch second of 42 becomes the string "42000".
        ZonedDateTime dest = ZonedDateTime.now().withHour( 8 ).withMinute( 0 ).withSecond( 0 );
        // The same millisecond value is stored under both "start.time" and "start.day"; both carry
        // date and time of the 8:00 start.
        timeTrigger.setProperty( "start.time", "" + dest.toEpochSecond() * 1000 );
        timeTrigger.setProperty( "start.day", "" + dest.toEpochSecond() * 1000 );


        taskDesc.addTrigger(timeTrigger);

        Map<String, String> seriesProps = new HashMap<>();
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.target-time-passed", seriesProps);
        // Target time passed series with no properties; the daily trigger decides when it runs.
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>(  );
        jobProps.put("Ticket ID" , "{Ticket ID}");
        jobProps.put( "Classification", "0" );
        JobDefinition jobDefinition = new JobDefinition( "taskplanner.helpdesk.change-classification", jobProps );
        // The third template that uses the change-classification job with classification "0".
        taskDesc.addJob( jobDefinition );

        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED, MSG,
                                "Template.TargetTimePassed",
                                "Template.TargetTimePassed.desc",
                                taskDesc, keysToLocalize);

        // Registered under KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED, which is not patched
        // after connection.
        spm.register(TaskTemplateDefinition.class, definition);

    }

    // Builds a daily 8:00 template whose only output is a notification result action, with no
    // series and no job. Receivers are missing at this point and are added after connection.
    private void registerHDNotificationTemplates(ServerPluginManager spm )
    {
        TaskDefinition taskDesc = new TaskDefinition("_hdnotification");
        TriggerDefinition timeTrigger = new TriggerDefinition("trigger.time");

        timeTrigger.setProperty( "repeat.select", RepeatInterval.DAILY.name() );
        // Same start computation as in registerTimePassedTemplate: today at 8:00:00, in
        // milliseconds.
        ZonedDateTime dest = ZonedDateTime.now().withHour( 8 ).withMinute( 0 ).withSecond( 0 );
        timeTrigger.setProperty( "start.time", "" + dest.toEpochSecond() * 1000 );
        timeTrigger.setProperty( "start.day", "" + dest.toEpochSecond() * 1000 );
        // The time trigger is the only trigger; the task has no series, so the action is what it
        // produces.
        taskDesc.addTrigger(timeTrigger);

        Map<String, String> actionProps = new HashMap<>();
        // Title and message are MSG keys, not final text; they are turned into text because both
        // property names are listed in keysToLocalize below.
        actionProps.put("notificationTitle", "NotificationTemplate.title");
        actionProps.put("notificationMessage", "NotificationTemplate.message");
        // The action ID "result.notification" comes from the notification plugin, which is why
        // registerExtension calls this only when that plugin is loaded.
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result.notification", actionProps);
        taskDesc.addResultAction(actionDefinition);


        List<String> keysToLocalize = new ArrayList<>();
        // The entries here are property names of the action, not MSG keys; the values stored under
        // them are the keys.
        keysToLocalize.add("notificationTitle");
        keysToLocalize.add("notificationMessage");


        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_HD_NOTIFICATION, MSG, "Template.HDNotification", "Template.HDNotification.desc", taskDesc, keysToLocalize);

        // performPostInitTemplateChanges finds this template by KEY_HD_NOTIFICATION and expects
        // exactly one result action, which this method adds.
        spm.register( TaskTemplateDefinition.class, definition);
    }

    /**
     * Register the task template to add an attachment to every newly created ticket.
     *
     * @param spm The server plugin manager
     */
    private void registerAddAttachmentToTicket(ServerPluginManager spm )
    {
        // The trigger ID "taskplanner.helpdesk" is that of NewTicketTriggerFactory, so the
        // template fires on new tickets.
        TaskDefinition taskDesc = new TaskDefinition("_addattachment");
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        taskDesc.addTrigger(newTicketTrigger);
        Map<String, String> seriesProps = new HashMap<>();
        seriesProps.put( "FilterType", "FilterTypeNone" );
        // "onlymyresources" is passed as the string "true", since all property values are strings.
        seriesProps.put( "onlymyresources", "true" );
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.ticketcreated", seriesProps);
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>(  );
        jobProps.put("Ticket ID" , "{Ticket ID}");
        jobProps.put( "FilterType", "FilterTypeNone" );
        JobDefinition jobDefinition = new JobDefinition( "taskplanner.helpdesk.addattachmenttoticket", jobProps );
        // The job uses the same "FilterTypeNone" as the series and takes its ticket from "{Ticket
        // ID}".
        taskDesc.addJob( jobDefinition );

        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_ADD_ATTACHMENT_TO_TICKET, MSG,
                        "Template.AddAttachmentToTicket",
                        "Template.AddAttachmentToTicket.desc",
                        taskDesc, keysToLocalize);

        // Called only when the attachments plugin is loaded.
        spm.register(TaskTemplateDefinition.class, definition);
    }

    // Builds a weekly check at 8:00 for devices whose warranty ends soon; the job creates a ticket
    // from a quick ticket for each one.
    private void registerNewTicketBeforeExpiry( ServerPluginManager spm )
    {
        TaskDefinition taskDesc = new TaskDefinition("_newticketbeforeexpiry");
        // Built with TimeTriggerBuilder instead of setting "start.time" by hand as the daily
        // templates do; weekly repeat at hour 8, minute 0.
        TriggerDefinition checkTrigger = new TimeTriggerBuilder().withRepeating( RepeatInterval.WEEKLY ).withHourAndMinute( 8, 00).create();

        taskDesc.addTrigger(checkTrigger);

        Map<String, String> seriesProps = new HashMap<>();
        // "4week" is a string setting read by the warranty series.
        seriesProps.put( "warrantytime", "4week" );
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.devicewarrantyendapproaching", seriesProps);
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>();
        // The subject is "{Device-Name}", not a fixed text, and is not listed for localization.
        jobProps.put("quickticketsubject" , "{Device-Name}");
        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.createfromquickticketjob", jobProps);
        taskDesc.addJob(jobDefinition);

        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_NEW_TICKET_BEFORE_EXPIRY, MSG,
                        "Template.NewTicketBeforeExpiry",
                        "Template.NewTicketBeforeExpiry.desc",
                        taskDesc, keysToLocalize);

        // Registered under KEY_NEW_TICKET_BEFORE_EXPIRY and not changed after connection.
        spm.register(TaskTemplateDefinition.class, definition);
    }



    // Builds a template with two triggers on the same too-many-tickets factory. One filters by
    // category with threshold "5"; the other filters by resource with threshold "10". Both create
    // a quick ticket.
    private void registerHighWorkload(ServerPluginManager spm )
    {
        TaskDefinition taskDesc = new TaskDefinition("_highworkload");

        Map<String, String> triggerProps = new HashMap<>();
        triggerProps.put( "FilterType", "FilterTypeCategory" );
        // Category "0" with display value "novalue"; the display key is listed in keysToLocalize,
        // so it is shown as localized text.
        triggerProps.put( "Category", "0" );
        triggerProps.put( "Category.display", "novalue" );
        triggerProps.put( "toomanytickets.howmany", "5" );

        // First of two definitions with the same trigger ID; only their properties differ.
        TriggerDefinition workloadTrigger = new TriggerDefinition("taskplanner.helpdesk.toomanytickets", triggerProps);
        taskDesc.addTrigger(workloadTrigger);

        Map<String, String> triggerProps2 = new HashMap<>();
        triggerProps2.put( "FilterType", "FilterTypeResource" );
        // No resource is given here. performPostInitTemplateChanges adds "Resource" and its
        // display name when a resource group exists at connection time.
        triggerProps2.put( "toomanytickets.howmany", "10" );

        // performPostInitTemplateChanges finds this trigger by its "FilterType" value
        // "FilterTypeResource", not by its position in the list.
        TriggerDefinition workloadTrigger2 = new TriggerDefinition("taskplanner.helpdesk.toomanytickets", triggerProps2);
        taskDesc.addTrigger(workloadTrigger2);

        Map<String, String> jobProps = new HashMap<>();
        // The subject is the MSG key "TooManyTickets.QTSubject", localized because
        // "quickticketsubject" is in keysToLocalize.
        jobProps.put( "quickticketsubject", "TooManyTickets.QTSubject" );

        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.createfromquickticketjob", jobProps);
        taskDesc.addJob(jobDefinition);

        List<String> keysToLocalize = new ArrayList<>();

        keysToLocalize.add( "Category.display" );
        keysToLocalize.add("quickticketsubject");
        HDTaskTemplateDefinition definition =
                new HDTaskTemplateDefinition( KEY_HIGH_WORKLOAD, MSG,
                        "Template.HighWorkload",
                        "Template.HighWorkload.desc",
                        taskDesc, keysToLocalize);

        // Registered under KEY_HIGH_WORKLOAD, which is matched after connection to complete the
        // resource trigger.
        spm.register(TaskTemplateDefinition.class, definition);
    }

    // Builds a template that runs on each new ticket and adds a text with a prefix to the request.
    // The prefix default is an MSG key localized through keysToLocalize.
    private void registerAddAutoTextTemplate( ServerPluginManager spm )
    {
        TaskDefinition taskDesc = new TaskDefinition("_addautotext");

        // Same new-ticket trigger and series settings as the add-attachment template.
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        taskDesc.addTrigger(newTicketTrigger);

        Map<String, String> seriesProps = new HashMap<>();
        seriesProps.put( "FilterType", "FilterTypeNone" );
        seriesProps.put( "onlymyresources", "true" );

        SeriesDefinition series = new SeriesDefinition("series.helpdesk.ticketcreated", seriesProps);
        taskDesc.setSeries(series);

        Map<String, String> jobProps = new HashMap<>();
        jobProps.put("Ticket ID" , "{Ticket ID}");
        jobProps.put( "FilterType", "FilterTypeNone" );
        // The property name comes from AddTextToRequestJob.PROPERTY_PREFIX, so the job and the
        // template use the same key; the value is a MSG key, not final text.
        jobProps.put( AddTextToRequestJob.PROPERTY_PREFIX, "AddAutoTextPrefixLabel.default" );

        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.addtexttorequest", jobProps);
        taskDesc.addJob(jobDefinition);

        List<String> keysToLocalize = new ArrayList<>();
        // The same constant is listed here, which makes the prefix value above go through
        // localization.
        keysToLocalize.add( AddTextToRequestJob.PROPERTY_PREFIX );

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition( KEY_ADDTEXT_TO_REQUEST,
                MSG, "Template.AddTextToRequest", "Template.AddTextToRequest.desc", taskDesc, keysToLocalize );

        // Registered unconditionally, unlike the attachment template.
        spm.register(TaskTemplateDefinition.class, definition);

    }

    // Empty; all work is done in registerExtension and connectionCreated.
    @Override
    public void init( ServerPluginManager spm )
    {
        // do nothing
    }

    // Empty; the factories and templates stay registered.
    @Override
    public void reset()
    {
        // do nothing
    }

    // Empty, like init and reset.
    @Override
    public void restart()
    {
        // do nothing
    }

    // Called after a connection is created. The listener is initialized first, then the templates
    // that need data read through that connection are completed.
    @Override
    public void connectionCreated() {
        // The field is assigned only in registerExtension; this call assumes that method has
        // already run.
        triggerTicketDataChangeListener.init();
        // Runs on every call of connectionCreated, writing the same property names each time.
        performPostInitTemplateChanges();
    }


    // Walks all registered task templates and completes three of them by key: the resource trigger
    // of the high workload template, the receivers of the notification template and the workflow
    // filter of the workflow template. Changes are written into the property maps the definitions
    // return.
    private void performPostInitTemplateChanges()
    {
        UserGroupManager groupManager = HelpDeskUserGroupManager.getInstance();
        // The list holds every TaskTemplateDefinition registered with the manager, so templates
        // are matched by key only.
        List<TaskTemplateDefinition> templates = ServerPluginManager.getInstance().get(TaskTemplateDefinition.class);
        for (TaskTemplateDefinition t : templates)
        {
            // Both triggers built in registerHighWorkload carry a "FilterType" property, so get
            // returns a value for each of them.
            if (t.getKey().equals(KEY_HIGH_WORKLOAD))
            {
                List<TriggerDefinition> triggers = t.getTaskDefinition().getTriggers();
                for (TriggerDefinition tDef: triggers)
                {
                    // Only the first trigger with "FilterTypeResource" is handled; the break below
                    // leaves the trigger loop whether or not a group was found.
                    if( tDef.getProperties().get("FilterType").equals("FilterTypeResource"))
                    {
                        // If no resource group exists, "Resource" stays unset.
                        Set<UserGroupInfo> groups = groupManager.getGroups( HDUsersAndGroups.RESOURCE );
                        if( groups.size() > 0 )
                        {
                            // Takes whichever element the set's iteration yields first. The Set
                            // interface does not fix an order, so which resource is chosen depends
                            // on the set returned.
                            UserGroupInfo info = groups.toArray( new UserGroupInfo[0] )[0];
                            // The ID is stored as a string through String.valueOf, since trigger
                            // properties are strings; the display name goes under its own key.
                            tDef.getProperties().put("Resource", String.valueOf( info.getValue( HDUsersAndGroups.RES_FIELD_ID ) ) );
                            tDef.getProperties().put("TooManyTicketsResource.display", String.valueOf( info.getDisplayName() ) );
                        }
                        break;
                    }
                }
            }

            else if (t.getKey().equals(KEY_HD_NOTIFICATION))
            {
                List<ResultActionDefinition> resultActions = t.getTaskDefinition().getResultActions();

                // Only a template with exactly one result action is changed, the shape built by
                // registerHDNotificationTemplates; any other count is skipped.
                if (resultActions.size() != 1)
                {
                    continue;
                }

                ResultActionDefinition actionDefinition = resultActions.get( 0 );

                // Receivers are set to the all-users group from UsersAndGroups.
                UserGroupInfo all = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );

                HashMap<Type, HashSet<GUID>> receivers = new HashMap<>();
                // The map has one entry, Type.group, mapped to a set holding only the all-users
                // group's GUID.
                receivers.put( Type.group, new HashSet<>( Arrays.asList( all.getID() ) ) );

                // The map is serialized with the library Json class and stored as a string, the
                // only value type these properties take.
                String json = new Json().toJson( receivers );

                actionDefinition.getProperties().put( "notificationReceiver", json );
                // This break leaves the loop over all templates, so no template after the
                // notification template in the list is examined in this run.
                break;
            }
            else if (t.getKey().equals(KEY_SET_CLASSIFICATION_WHEN_WORKFLOW_STARTED))
            {
                // Unlike the resource case, every trigger of this template gets the filter; the
                // template built here has just one.
                List<TriggerDefinition> triggers = t.getTaskDefinition().getTriggers();
                for (TriggerDefinition tDef: triggers)
                {
                    // The workflow list is fetched again for each trigger. With no workflows,
                    // "workflowFilter" is not set at all.
                    ArrayList<LocalizedKey> workflows = WorkflowStartedSeriesFactory.getWorkflows();
                    if (workflows.size() > 0)
                    {
                        // Uses the key of the list's first workflow as the preset filter.
                        String firstWorkflow = workflows.get(0).getKey();
                        tDef.getProperties().put("workflowFilter", firstWorkflow);
                    }
                }

            }
        }


    }
}

/*
 * Registers the help desk extensions of the task planner with the plugin manager: a field list
 * generator, trigger, series, job and result action factories, client scripts, listeners, setup
 * steps and ready-made task templates, several of them only inside runIfPluginLoaded callbacks for
 * other plugins. Each template is a TaskDefinition built from string-keyed trigger, series, job
 * and action properties and wrapped in an HDTaskTemplateDefinition. Because registerExtension also
 * registers this object as a ConnectionCreationListener, connectionCreated later initializes the
 * shared HDTaskPlannerDataListener. It then rewrites properties of the registered templates with
 * database values: status display names, the highest priority id and the all-users group as
 * notification receiver. registerExtension therefore has to run before connectionCreated, since
 * the listener field is only set there.
 */
package com.inet.helpdesk.plugins.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.forms.server.api.TaskPlannerNotifier;
import com.inet.helpdesk.plugins.taskplanner.server.AdditionalReaStepFieldDefinitionTaskId;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.FormTaskPlannerNotifierImpl;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskTemplateDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.action.AddAttachmentToTicketActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.AddTextToRequestActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.ApplyActionToTicketActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.SetReadStatusActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.addticketsharing.AddTicketSharingActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.setresourcestatus.SetResourceStatusActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.setticketfield.SetTicketFieldActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.action.startprocess.StartProcessActionFactory;
import com.inet.helpdesk.plugins.taskplanner.server.job.addattachment.AddAttachmentToTicketJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.job.addtexttorequestjob.AddTextToRequestJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.job.changeclassification.ChangeClassificationJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.job.escalation.SetResourceJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.job.hdformula.HDFormulaJobFactory;
import com.inet.helpdesk.plugins.taskplanner.server.series.processstarted.ProcessStartedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.series.targettime.TargetTimePassedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketcreated.TicketCreatedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.series.workflowstarted.WorkflowStartedSeriesFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.emailreceived.EmailReceivedTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.formsubmitted.FormsTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.newticket.NewTicketTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.processstarted.ProcessStartedTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.statuschange.StatusChangeTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.ticketwarning.TicketWarningTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.toomanytickets.TooManyTicketsTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.workflowstarted.WorkflowStartedTriggerFactory;
import com.inet.helpdesk.plugins.taskplanner.setupwizard.CustomFieldConditionsMigrationSetupStep;
import com.inet.helpdesk.plugins.taskplanner.setupwizard.OnlyMyResourcesMigrationSetupStep;
import com.inet.helpdesk.plugins.taskplanner.setupwizard.ProcessTriggerAndSeriesMigrationToIdSetupStep;
import com.inet.helpdesk.plugins.taskplanner.setupwizard.QuickTicketGroupMigrationStep;
import com.inet.helpdesk.plugins.taskplanner.setupwizard.ReadStatusApplyActionMigrationSetupStep;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.setupwizard.api.SetupStep;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The HelpDeskTaskPlannerServerPlugin initializes the server-Plugin. Is never loaded if the taskplanner is not loaded.
 */
@PluginInfo(id = "taskplanner.helpdesk",
            dependencies = "helpdesk;taskplanner;reporting;htmlengine",
            optionalDependencies = "attachments;notification;ticketprocess;setupwizard;inventory;fieldsettings;helpdesk.forms;theme",
            packages = "com.inet.helpdesk.plugins.taskplanner", group = "taskplanner;tickets",
            version = "26.10.230",
            icon = "com/inet/helpdesk/plugins/taskplanner/structure/taskplanner_hd_48.png")
public class HelpDeskTaskPlannerServerPlugin implements ServerPlugin, ConnectionCreationListener {

    /** The name of the field that contains the ids of all affected tickets. */
    public static final String PROPERTY_TICKET_IDS = "Ticket ID";

    // Lock for the ticket data connector
    public static final Object TICKET_DATA_CONNECTOR_LOCK = new Object();

    /**
     * Keys of the task templates built below; each is passed as the first argument of an
     * HDTaskTemplateDefinition, and three of them (notification, subject prefix, start process on
     * highest priority) are matched again by getKey() in performPostInitTemplateChanges, so
     * renaming one means the post-init adjustment no longer finds its template.
     */
    private static final String	KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS    = "KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS";
    private static final String	KEY_ADD_ATTACHMENT_TO_TICKET                 = "KEY_ADD_ATTACHMENT_TO_TICKET";
    private static final String	KEY_ADDTEXT_TO_REQUEST                       = "KEY_ADDTEXT_TO_REQUEST";
    private static final String	KEY_HD_NOTIFICATION                          = "KEY_HD_NOTIFICATION";
    private static final String	KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED        = "KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED";
    private static final String	KEY_SET_TICKET_FIELD                         = "KEY_SET_TICKET_FIELD";
    private static final String	KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED = "KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED";
    private static final String KEY_SEND_MAIL_WITH_CONTENT                   = "KEY_SEND_MAIL_WITH_CONTENT";
    private static final String KEY_SET_SUBJECT_PREFIX                       = "KEY_SET_SUBJECT_PREFIX";
    private static final String KEY_START_PROCESS_WHEN_PRIO_SET_TO_HIGHEST   = "KEY_START_PROCESS_WHEN_PRIO_SET_TO_HIGHEST";

    /**
     * Created in registerExtension and registered there under three extension types, then
     * initialized in connectionCreated; until registerExtension has run it is null, so
     * connectionCreated must not come first.
     */
    private HDTaskPlannerDataListener triggerTicketDataChangeListener;


    /**
     * Message provider for localizations of server side extension.
     */
    public static final I18nMessages MSG         = new I18nMessages(
                                                                    "com.inet.helpdesk.plugins.taskplanner.i18n.LanguageResources",
                                                                    HelpDeskTaskPlannerServerPlugin.class);
    /**
     * Message provider for localizations of client side extension.
     */
    public static final I18nMessages MSG_CLIENT  = new I18nMessages(
                                                                    "com.inet.helpdesk.plugins.taskplanner.client.i18n.LanguageResources",
                                                                    HelpDeskTaskPlannerServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The help provider is restricted by the task planner permission; the anonymous subclass
        // narrows visibility further for each page.
        container.add(new HelpProviderImpl("taskplanner", 9161, true, new Permission[] { TaskPlanner.PERMISSION_TASKPLANNER }) {

            @Override
            public boolean isVisible(@Nonnull HelpPage helpPage) {
                // A page is shown only if the base check passes, a user is logged in and that user
                // is a supporter; every other path falls through to the final false.
                if (super.isVisible(helpPage)) {
                    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                    if (currentUserAccount != null) {
                        if (HDUsersAndGroups.isSupporter(currentUserAccount)) {
                            ServerPluginManager spm = ServerPluginManager.getInstance();
                            // Pages whose key contains "ticketprocess" also need that plugin, e.g.
                            // for a supporter a key "taskplanner.ticketprocess.x" is hidden when
                            // ticketprocess is not loaded, while keys without that text are shown.
                            if (helpPage.getKey().contains("ticketprocess")) {
                                return spm.isPluginLoaded("ticketprocess");
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }, "taskplanner");
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void init(ServerPluginManager spm) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Field definitions
        spm.register( TaskFieldListGenerator.class, new FilterableFieldListGenerator() );

        // triggers
        spm.register( TriggerFactory.class, new NewTicketTriggerFactory() );
        // Trigger factories registered without further conditions; the process-started and forms
        // triggers are added only in the plugin callbacks further down.
        spm.register( TriggerFactory.class, new TooManyTicketsTriggerFactory() );
        final StatusChangeTriggerFactory statusChangeTriggerFactory = new StatusChangeTriggerFactory();
        spm.register( TriggerFactory.class, statusChangeTriggerFactory );
        spm.register( TriggerFactory.class, new EmailReceivedTriggerFactory() );
        spm.register( TriggerFactory.class, new TicketWarningTriggerFactory() );
        // The workflow trigger factory hears the started workflows and hands them to its triggers.
        WorkflowStartedTriggerFactory workflowTriggerFactory = new WorkflowStartedTriggerFactory();
        spm.register( TriggerFactory.class, workflowTriggerFactory );
        spm.register( WorkflowListener.class, workflowTriggerFactory );

        // Series
        spm.register( SeriesFactory.class, new TicketCreatedSeriesFactory() );
        // Series factories registered without conditions; ProcessStartedSeriesFactory follows in
        // the ticketprocess callback.
        spm.register( SeriesFactory.class, new TargetTimePassedSeriesFactory() );
        spm.register( SeriesFactory.class, new TicketsWithStatusSeriesFactory() );
        spm.register( SeriesFactory.class, new WorkflowStartedSeriesFactory() );

        // result actions
        spm.register( ResultActionFactory.class, new SetTicketFieldActionFactory() );
        // Result actions without plugin conditions; the ticket sharing, start process and add
        // attachment actions are registered in their plugin callbacks.
        spm.register( ResultActionFactory.class, new ApplyActionToTicketActionFactory() );
        spm.register( ResultActionFactory.class, new SetReadStatusActionFactory());
        spm.register( ResultActionFactory.class, new SetResourceStatusActionFactory());
        spm.register( ResultActionFactory.class, new AddTextToRequestActionFactory());

        // javascript rendering for ratings
        FileCombiner.CombinedFile ratingRendererJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        // The rating renderer script is bundled into a combined JavaScript response with the
        // content type given above.
        ratingRendererJs.add(getClass(), "/com/inet/helpdesk/plugins/taskplanner/structure/taskplanner_rating.js");
        // The same combined name taskplanner.extras.js is used again with the numbers 100 and 101
        // for the sharing and signing scripts below; the three descriptions differ only in that
        // number and their content.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 99,
                "taskplanner.extras.js", ratingRendererJs));

        // require if user and groups plugin exists
        spm.runIfPluginLoaded("usersandgroupsmanager", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                // Registered only from within the callback for the usersandgroupsmanager plugin,
                // together with the client script it needs.
                spm.register(ResultActionFactory.class, new AddTicketSharingActionFactory());
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/taskplanner/structure/addticketsharing_taskplanner.js");
                // Unlike the rating script bundle, this one also carries the client side
                // localizations from MSG_CLIENT.
                combinedFile.addMessages(MSG_CLIENT);
                spm.register(CombinedFileDescription.class,new CombinedFileDescription("remotegui", 100,"taskplanner.extras.js", combinedFile));
            }
        } );

        // register signing stuff for the ticketlist
        spm.runIfPluginLoaded("ticketlist", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                // The ticketlist callback contributes only client code, a signing script plus
                // client messages; no server side factory is registered for it here.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/taskplanner/structure/ticketsigning_taskplanner.js");
                combinedFile.addMessages(MSG_CLIENT);
                spm.register(CombinedFileDescription.class,new CombinedFileDescription("remotegui", 101,"taskplanner.extras.js", combinedFile));
            }
        });

        // setup the TicketChangeListener for the HDTaskPlannerDataListener
        triggerTicketDataChangeListener = new HDTaskPlannerDataListener();
        // The same listener instance receives ticket events and is offered as a ticket action
        // extension; it is kept in the field so connectionCreated can initialize it.
        spm.register( TicketEventListener.class, triggerTicketDataChangeListener );
        spm.register( TicketActionExtensionFactory.class, triggerTicketDataChangeListener);
        // It records the started workflows for the workflow-started series.
        spm.register( WorkflowListener.class, triggerTicketDataChangeListener );

        // Registering this plugin as a connection listener is what leads to connectionCreated,
        // which in turn needs the listener created a few statements above.
        spm.register( ConnectionCreationListener.class, this);

        // Jobs
        spm.register( JobFactory.class, new AddTextToRequestJobFactory() );
        // Jobs that need no other plugin; AddAttachmentToTicketJobFactory follows in the
        // attachments callback.
        spm.register( JobFactory.class, new ChangeClassificationJobFactory() );
        spm.register( JobFactory.class, new SetResourceJobFactory() );
        spm.register( JobFactory.class, new HDFormulaJobFactory() );

        // AdditionalReaStepFieldDefinition
        spm.register(AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionTaskId());


        // Everything tied to ticket processes is registered only from this callback: trigger,
        // series, the start process action and, if attachments is loaded too, the process
        // template.
        spm.runIfPluginLoaded("ticketprocess", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                // One instance serves as both trigger factory and ticket action extension, so the
                // trigger side and the action hook work on the same object.
                ProcessStartedTriggerFactory processTriggerFactory = new ProcessStartedTriggerFactory();
                spm.register( TriggerFactory.class, processTriggerFactory );
                spm.register(TicketActionExtensionFactory.class, processTriggerFactory);

                spm.register( SeriesFactory.class, new ProcessStartedSeriesFactory() );

                spm.register( ResultActionFactory.class, new StartProcessActionFactory() );

                // The process template uses the add-attachment job, whose factory is registered
                // only in the attachments callback, hence the extra check here.
                if(spm.isPluginLoaded("attachments")) {
                    registerProcessTemplate(spm);
                }

            }
        } );


        // These six templates are registered unconditionally; the attachment, notification and
        // mail templates depend on the plugin checks that follow.
        registerTimePassedTemplate(spm);
        registerAddAutoTextTemplate(spm);
        registerTicketStatusTemplate(spm);
        registerSetTicketFieldTemplate(spm);
        registerSetSubjectPrefixTemplate(spm);
        registerStartProcessWhenPrioritySetToHighestTemplate(spm);

        // With attachments loaded, the add-attachment template, its job factory and its result
        // action are registered together.
        spm.runIfPluginLoaded("attachments", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                registerAddAttachmentToTicket(spm);
                spm.register(JobFactory.class, new AddAttachmentToTicketJobFactory());
                spm.register(ResultActionFactory.class, new AddAttachmentToTicketActionFactory() );
            }
        });

        // The notification template is built only with the notification plugin; its receiver is
        // filled in later by performPostInitTemplateChanges.
        spm.runIfPluginLoaded("notification", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                registerHDNotificationTemplates(spm);
            }
        });

        // The send-mail template needs three plugins: attachments and taskplanner.reporting are
        // checked directly here, drive through the callback.
        if(spm.isPluginLoaded("attachments") && spm.isPluginLoaded("taskplanner.reporting"))
        {
            spm.runIfPluginLoaded("drive", () -> new Executable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void execute() {
                    registerSendMessageWithAttachment(spm);
                }
            });
        }

        // Migration steps are registered only with the setupwizard plugin; the process id
        // migration step additionally needs ticketprocess, checked in a nested callback.
        spm.runIfPluginLoaded("setupwizard", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                spm.register(SetupStep.class, new OnlyMyResourcesMigrationSetupStep());
                spm.register(SetupStep.class, new CustomFieldConditionsMigrationSetupStep());
                spm.runIfPluginLoaded("ticketprocess", () -> new Executable() {
                    @Override
                    public void execute() {
                        spm.register(SetupStep.class, new ProcessTriggerAndSeriesMigrationToIdSetupStep());
                    }
                });
                spm.register(SetupStep.class, new QuickTicketGroupMigrationStep());
                spm.register(SetupStep.class, new ReadStatusApplyActionMigrationSetupStep());
            }
        });

        // Forms support: a notifier implementation for the forms plugin and a trigger factory for
        // submitted forms.
        spm.runIfPluginLoaded("helpdesk.forms", () -> new Executable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute() {
                spm.register(TaskPlannerNotifier.class, new FormTaskPlannerNotifierImpl());
                spm.register(TriggerFactory.class, new FormsTriggerFactory());
            }
        });
    }

    /**
     * Template: a status change trigger drives a job that changes the ticket classification; the
     * trigger's numeric status filter becomes the status display name once a database connection
     * exists.
     */
    private void registerTicketStatusTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdticketstatustemplate");

        // create a trigger description:
        Map<String, String> triggerProps = new HashMap<>();
        // The value is a status id written as digits; performPostInitTemplateChanges replaces it
        // by the display value of the status with that id and leaves it unchanged if no status is
        // found.
        triggerProps.put("statusFilter", "200");
        triggerProps.put("FilterType", "FilterTypeNone");
        TriggerDefinition wTrigger = new TriggerDefinition("trigger.helpdesk.statuschange", triggerProps);
        taskDesc.addTrigger(wTrigger);

        // create a job description:
        Map<String, String> jobProps = new HashMap<>();
        // The value is the field name in braces, "{" + "Ticket ID" + "}" giving "{Ticket ID}", the
        // same form other templates write out literally.
        jobProps.put(PROPERTY_TICKET_IDS, "{" + PROPERTY_TICKET_IDS + "}");
        jobProps.put(Tickets.FIELD_CLASSIFICATION_ID.getKey(), "0");
        // The job type id "taskplanner.helpdesk.change-classification" is shared with the
        // target-time-passed template, which also presets the classification to "0".
        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.change-classification", jobProps);
        taskDesc.addJob(jobDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();

        // With the empty keysToLocalize list none of this template's property values are marked
        // for translation.
        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS,
                MSG, "Template.TicketStatus", "Template.TicketStatus.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }

    /**
     * Template for the process case: a process-started trigger without properties feeding the
     * add-attachment job; only called when both ticketprocess and attachments are loaded.
     */
    private void registerProcessTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdprocessstarted");

        // create a trigger description:
        TriggerDefinition processTrigger = new TriggerDefinition("trigger.helpdesk.processstarted");
        taskDesc.addTrigger(processTrigger);

        // create a job description:
        Map<String, String> jobProps = new HashMap<>();
        jobProps.put(PROPERTY_TICKET_IDS, "{" + PROPERTY_TICKET_IDS + "}");
        // FilterType is set on the job here, not on the trigger as in the templates using the
        // "taskplanner.helpdesk" trigger.
        jobProps.put("FilterType", "FilterTypeNone");
        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.addattachmenttoticket", jobProps);
        taskDesc.addJob(jobDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_ADD_ATTACHMENT_TO_PROCESS_STARTED,
                MSG, "Template.AddAttachmentToProcessStarted", "Template.AddAttachmentToProcessStarted.desc",
                taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }

    /**
     * Template: a "taskplanner.helpdesk" trigger without filter, followed by a set-ticket-field
     * action that writes into the field key "custom6".
     */
    private void registerSetTicketFieldTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdsetticketfield");

        // create a trigger description:
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        newTicketTrigger.setProperty("FilterType", "FilterTypeNone");
        taskDesc.addTrigger(newTicketTrigger);

        // create a action description:
        Map<String, String> actionProps = new HashMap<>();
        actionProps.put("Ticket ID", "{Ticket ID}");
        actionProps.put("fieldToChange", "custom6");
        // The value is a phrase key; listing textFieldValueToSet in keysToLocalize marks it for
        // translation through MSG.
        actionProps.put("textFieldValueToSet", "SetTicketFieldTemplate.CreatedBy");


        // The concatenation yields the action id "result.setticketfield", the same id the subject
        // prefix template uses.
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result" + ".setticketfield", actionProps);
        taskDesc.addResultAction(actionDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();
        keysToLocalize.add("textFieldValueToSet");

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_SET_TICKET_FIELD,
                MSG, "Template.SetTicketField", "Template.SetTicketField.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }


    /**
     * Template: a "taskplanner.helpdesk" trigger filtered on the priority field feeds a
     * set-ticket-field action that overwrites the subject with a localized phrase; the concrete
     * priority value is added in performPostInitTemplateChanges.
     */
    private void registerSetSubjectPrefixTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdsetpriority");

        // create a trigger description:
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        // Using the priority field key as FilterType pairs with the value written later under
        // "fflg." plus the same key, which is the id of the highest priority.
        newTicketTrigger.setProperty("FilterType", Tickets.FIELD_PRIORITY_ID.getKey());
        taskDesc.addTrigger(newTicketTrigger);

        // create a action description:
        Map<String, String> actionProps = new HashMap<>();
        actionProps.put("Ticket ID", "{Ticket ID}");
        actionProps.put("fieldToChange", Tickets.FIELD_SUBJECT.getKey());
        actionProps.put("textFieldValueToSet", "SetSubjectPrefixTemplate.Subject");
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result" + ".setticketfield", actionProps);
        taskDesc.addResultAction(actionDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();
        keysToLocalize.add("textFieldValueToSet");

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_SET_SUBJECT_PREFIX,
                MSG, "Template.SetSubjectPrefix", "Template.SetSubjectPrefix.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }

    /**
     * Template: a status change trigger set to react on a field change of the priority starts a
     * process for the affected tickets; as with the subject prefix template, the priority value is
     * set after the connection exists.
     */
    private void registerStartProcessWhenPrioritySetToHighestTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdstartprocesswhenpriohighest");

        // create a trigger description:
        TriggerDefinition newTicketTrigger = new TriggerDefinition("trigger.helpdesk.statuschange");
        // Both properties are read by the "trigger.helpdesk.statuschange" trigger type;
        // performPostInitTemplateChanges later adds the "fflg."-prefixed priority value and its
        // display text next to them.
        newTicketTrigger.setProperty("PROPERTY_WHEN_TO_TRIGGER", "WHEN_TO_TRIGGER_ON_FIELD_CHANGE");
        newTicketTrigger.setProperty("FilterType", Tickets.FIELD_PRIORITY_ID.getKey());
        taskDesc.addTrigger(newTicketTrigger);

        // create a action description:
        Map<String, String> actionProps = new HashMap<>();
        actionProps.put(PROPERTY_TICKET_IDS, "{" + PROPERTY_TICKET_IDS + "}");

        ResultActionDefinition actionDefinition = new ResultActionDefinition("taskplanner.helpdesk.startprocess", actionProps);
        taskDesc.addResultAction(actionDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();
        keysToLocalize.add("textFieldValueToSet");

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_START_PROCESS_WHEN_PRIO_SET_TO_HIGHEST,
                MSG, "Template.StartProcessWhenPrioSetToHighest", "Template.StartProcessWhenPrioSetToHighest.desc",
                taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }

    /**
     * Template: a daily time trigger drives the target-time-passed series, and the job changes the
     * classification of the tickets carried in the ticket id property.
     */
    private void registerTimePassedTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdtimepassed");

        // create a trigger description:
        TriggerDefinition timeTrigger = new TriggerDefinition("trigger.time");
        // RepeatInterval.DAILY.name() stores the name of the enum constant as the property string.
        timeTrigger.setProperty("repeat.select", RepeatInterval.DAILY.name());
        // The start is today at 8:00:00 in the server's zone, which can be earlier than now.
        ZonedDateTime dest = ZonedDateTime.now().withHour(8).withMinute(0).withSecond(0);
        // Both start properties take milliseconds: toEpochSecond drops the sub-second part and the
        // factor 1000 converts, so the stored value always ends in 000.
        timeTrigger.setProperty("start.time", "" + (dest.toEpochSecond() * 1000));
        timeTrigger.setProperty("start.day", "" + (dest.toEpochSecond() * 1000));
        taskDesc.addTrigger(timeTrigger);

        // create a series description:
        Map<String, String> seriesProps = new HashMap<>();
        // The series gets an empty property map; its type id alone selects the series.
        SeriesDefinition series = new SeriesDefinition("series.helpdesk.target-time-passed",seriesProps);
        taskDesc.setSeries(series);

        // create a job description:
        Map<String, String> jobProps = new HashMap<>();
        jobProps.put( PROPERTY_TICKET_IDS, "{" + PROPERTY_TICKET_IDS + "}");
        jobProps.put(Tickets.FIELD_CLASSIFICATION_ID.getKey(), "0");
        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.change-classification", jobProps);
        taskDesc.addJob(jobDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_SET_CLASSIFICATION_WHEN_TARGET_TIME_PASSED,
                MSG, "Template.TargetTimePassed", "Template.TargetTimePassed.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }


    /**
     * Template: a daily time trigger sends a notification whose title and message are phrase keys;
     * the receivers are not set here but in performPostInitTemplateChanges, as the all-users
     * group.
     */
    private void registerHDNotificationTemplates(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_hdnotification");

        // create a trigger description:
        TriggerDefinition timeTrigger = new TriggerDefinition("trigger.time");
        timeTrigger.setProperty("repeat.select", RepeatInterval.DAILY.name());
        // Same start computation as the target-time template: today at 8:00:00, in milliseconds.
        ZonedDateTime dest = ZonedDateTime.now().withHour(8).withMinute(0).withSecond(0);
        timeTrigger.setProperty("start.time", "" + (dest.toEpochSecond() * 1000));
        timeTrigger.setProperty("start.day", "" + (dest.toEpochSecond() * 1000));
        taskDesc.addTrigger(timeTrigger);

        // create a action description:
        Map<String, String> actionProps = new HashMap<>();
        // Title and message hold phrase keys, listed in keysToLocalize below so they are
        // translated.
        actionProps.put( "notificationTitle","NotificationTemplate.title");
        actionProps.put( "notificationMessage","NotificationTemplate.message");
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result.notification", actionProps);
        taskDesc.addResultAction(actionDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();
        keysToLocalize.add("notificationTitle");
        keysToLocalize.add("notificationMessage");

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_HD_NOTIFICATION,
                MSG, "Template.HDNotification", "Template.HDNotification.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }

    /**
     * Template: the unfiltered "taskplanner.helpdesk" trigger feeds the add-attachment job for the
     * affected tickets; called only from the attachments callback.
     */
    private void registerAddAttachmentToTicket(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_addattachment");

        // create a trigger description:
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        newTicketTrigger.setProperty("FilterType", "FilterTypeNone");
        taskDesc.addTrigger(newTicketTrigger);

        // create a job description:
        Map<String, String> jobProps = new HashMap<>();
        jobProps.put(PROPERTY_TICKET_IDS, "{" + PROPERTY_TICKET_IDS + "}");
        jobProps.put("FilterType", "FilterTypeNone");

        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.addattachmenttoticket", jobProps);
        taskDesc.addJob(jobDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_ADD_ATTACHMENT_TO_TICKET,
                MSG, "Template.AddAttachmentToTicket", "Template.AddAttachmentToTicket.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }


    /**
     * Template: on the same unfiltered trigger, add text to the ticket request; the prefix is a
     * phrase key marked for translation through keysToLocalize.
     */
    private void registerAddAutoTextTemplate(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_addautotext");

        // create a trigger description:
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        newTicketTrigger.setProperty("FilterType", "FilterTypeNone");
        taskDesc.addTrigger(newTicketTrigger);

        // create a job description:
        Map<String, String> jobProps = new HashMap<>();
        jobProps.put(PROPERTY_TICKET_IDS, "{" + PROPERTY_TICKET_IDS + "}");
        jobProps.put("FilterType", "FilterTypeNone");

        jobProps.put( "AutoTextPrefix", "AddAutoTextPrefixLabel.default");
        JobDefinition jobDefinition = new JobDefinition("taskplanner.helpdesk.addtexttorequest", jobProps);
        taskDesc.addJob(jobDefinition);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();
        keysToLocalize.add("AutoTextPrefix");

        HDTaskTemplateDefinition definition = new HDTaskTemplateDefinition(KEY_ADDTEXT_TO_REQUEST,
                MSG, "Template.AddTextToRequest", "Template.AddTextToRequest.desc", taskDesc, keysToLocalize);
        spm.register( TaskTemplateDefinition.class, definition );
    }

    /**
     * Template: on a status change matching the numeric status filter, two report jobs run, one
     * exported as email content and one as PDF; the results are mailed and added to the ticket as
     * attachment.
     */
    private void registerSendMessageWithAttachment(ServerPluginManager spm) {
        TaskDefinition taskDesc = new TaskDefinition("_sendmailwithcontent");

        // create a trigger description:
        TriggerDefinition  finishTrigger = new TriggerDefinition("trigger.helpdesk.statuschange");
        // As in the ticket status template, this all-digit filter is replaced by the status
        // display name after connection creation; onlymyresources is written explicitly as false.
        finishTrigger.setProperty("statusFilter", "300");
        finishTrigger.setProperty("FilterType", "FilterTypeNone");
        finishTrigger.setProperty("onlymyresources", "false");
        taskDesc.addTrigger(finishTrigger);

        // create a job description:
        Map<String, String> jobPropsMailContent = new HashMap<>();
        // The prompts value is a JSON array whose value field carries the "{Ticket ID}"
        // placeholder also used by the other templates.
        jobPropsMailContent.put("reports", "drive:/Abrechnungen/Rechnung/MailInhalt.rpt");
        jobPropsMailContent.put("prompts", "[{\"key\":\"Auftragsnummer\",\"displayName\":\"Auftragsnummer\",\"value\":\"{Ticket ID}\",\"type\":6}]");
        // This job is exported with the format "email"; its formula property matches the
        // "[report.formula]" reference in the mail action's receiver.
        jobPropsMailContent.put("export_fmt", "email");
        jobPropsMailContent.put("formula", "{@Empfaenger}");
        jobPropsMailContent.put("report.title", "Wie es euch beliebt");

        JobDefinition jobDefinitionMailContent = new JobDefinition("report", jobPropsMailContent);
        taskDesc.addJob(jobDefinitionMailContent);

        Map<String, String> jobPropsMailAttachment = new HashMap<>();
        jobPropsMailAttachment.put("reports", "drive:/Abrechnungen/Rechnung/Rechnung.rpt");
        jobPropsMailAttachment.put("prompts", "[{\"key\":\"AufNr\",\"displayName\":\"AufNr\",\"value\":\"{Ticket ID}\",\"type\":6}]");
        // The second report job is exported as pdf; the mail action below sets prop_attach_files
        // to true and names files by "[filename]".
        jobPropsMailAttachment.put("export_fmt", "pdf");
        jobPropsMailAttachment.put("report.title", "Abrechnung");

        JobDefinition jobDefinitionMailAttachment = new JobDefinition("report", jobPropsMailAttachment);
        taskDesc.addJob(jobDefinitionMailAttachment);

        Map<String, String> actionPropsMail = new HashMap<>();
        // Message, subject and receiver use bracketed references and the "{Ticket ID}" placeholder
        // instead of fixed text.
        actionPropsMail.put("prop_message", "[jobresult]");
        actionPropsMail.put("prop_subject", "Ticket {Ticket ID}");
        actionPropsMail.put("prop_receiver", "[report.formula]");
        actionPropsMail.put("filenameformat", "[filename]");
        actionPropsMail.put("prop_attach_files", "true");
        ResultActionDefinition actionDefinitionMail = new ResultActionDefinition("result.email", actionPropsMail);
        taskDesc.addResultAction(actionDefinitionMail);

        Map<String, String> actionPropsAttach = new HashMap<>();
        actionPropsAttach.put("Ticket ID", "{Ticket ID}");
        // A second result action, "result.addattachment", gets only the ticket id placeholder.
        ResultActionDefinition actionDefinitionAttach = new ResultActionDefinition("result.addattachment", actionPropsAttach);
        taskDesc.addResultAction(actionDefinitionAttach);

        // phrase keys for the property fields that need to be translated.
        List<String> keysToLocalize = new ArrayList<>();

        // The anonymous subclass adds a runtime condition to the template's availability.
        HDTaskTemplateDefinition sendMailTemplate = new HDTaskTemplateDefinition(KEY_SEND_MAIL_WITH_CONTENT,
                MSG, "Template.TicketMailWithContent", "Template.TicketMailWithContent.desc", taskDesc, keysToLocalize) {
                    @Override
                    public boolean isAvailable() {
                        // Each call looks up the registered JobFactory whose extension name is
                        // "report"; the template counts as available only if the base check
                        // passes, such a factory exists and it reports itself available, so the
                        // plugin checks made at registration are not enough on their own.
                        JobFactory<?> j = ServerPluginManager.getInstance().get(JobFactory.class).stream().filter( f -> "report".equals( f.getExtensionName() ) ).findFirst().orElse( null );
                        return super.isAvailable() && j != null && j.isAvailable();
                    }
            };
        spm.register(TaskTemplateDefinition.class, sendMailTemplate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // no action needed
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // no action needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionCreated() {
        // Initialize the HDTaskPlannerDataListener.
        triggerTicketDataChangeListener.init();

        // Task templates need access to the Database for setup, so they are adjusted once a connection exists.
        performPostInitTemplateChanges();
    }

    /*
     * update notification template with the GUIDs for group allusers and fill maxValue for the priority property.
     *
     */
    private void performPostInitTemplateChanges() {
        // Runs on each connectionCreated call and writes into the property maps of the templates
        // registered in registerExtension, as returned by the manager.
        UserGroupManager groupManager = HelpDeskUserGroupManager.getInstance();
        List<TaskTemplateDefinition> templates = ServerPluginManager.getInstance().get(TaskTemplateDefinition.class);

        // The status filter of every template's trigger takes the name of the status, which the
        // database gives. This runs for all templates before the loop below, which can end early.
        for (TaskTemplateDefinition t: templates) {
            for (TriggerDefinition tDef : t.getTaskDefinition().getTriggers()) {
                String filter = tDef.getProperties().get("statusFilter");
                // Only all-digit values are looked up, e.g. "200" leads to StatusManager.get(200);
                // a value already holding a display name fails the regex and stays as it is, so a
                // second run does not look it up again unless that name is all digits.
                StatusVO status = filter != null && filter.matches("\\d+") ? StatusManager.getInstance().get(Integer.parseInt(filter)) : null;
                if (status != null) {
                    tDef.getProperties().put("statusFilter", status.getDisplayValue());
                }
            }
        }

        // The label lets the notification branch continue or break the outer template loop rather
        // than only the current block.
        TAsk:
        for (TaskTemplateDefinition t: templates) {
            // The notification branch ends with break TAsk, so templates that come after the
            // notification template in the list are not visited by this loop.
            if (t.getKey().equals(KEY_HD_NOTIFICATION)) {
                List<ResultActionDefinition> resultActions = t.getTaskDefinition().getResultActions();
                // a weak precondition
                if (resultActions.size() != 1) {
                    continue TAsk;
                }

                // The receiver property is a JSON map from Type to a set of GUIDs; here it holds
                // Type.group with the single id of the all-users group.
                ResultActionDefinition actionDefinition = resultActions.get(0);
                UserGroupInfo all = groupManager.getGroup(UsersAndGroups.GROUP_ALLUSERS);
                HashMap<Type, HashSet<GUID>> receivers = new HashMap<>();
                receivers.put(Type.group, new HashSet<>(Arrays.asList(all.getID())));
                // The map is serialized with the Json class and stored under notificationReceiver
                // on the only result action.
                String json = (new Json()).toJson(receivers);
                actionDefinition.getProperties().put("notificationReceiver", json);
                break TAsk;

            } else if (t.getKey().equals(KEY_SET_SUBJECT_PREFIX)) {
                // Each trigger of the template gets the id of the priority with the largest id as
                // filter value, plus that priority's display value under the ".display" suffix.
                List<TriggerDefinition> triggers = t.getTaskDefinition().getTriggers();
                for (TriggerDefinition tDef : triggers) {
                    // The list is sorted by id so the last element has the largest id, e.g. ids 1,
                    // 3, 2 sort to 1, 2, 3 and prioId becomes 3; an empty list would make get(-1)
                    // throw IndexOutOfBoundsException.
                    List<PriorityVO> prios = PriorityManager.getInstance().getAll(true);
                    prios.sort(Comparator.comparingInt(FieldVO::getId));
                    int prioId = prios.get(prios.size() -1).getId();
                    tDef.getProperties().put("fflg." + Tickets.FIELD_PRIORITY_ID.getKey(), "" + prioId);
                    tDef.getProperties().put("fflg." + Tickets.FIELD_PRIORITY_ID.getKey() +".display", ""+prios.get(prios.size() -1).getDisplayValue());
                }
            } else if (t.getKey().equals(KEY_START_PROCESS_WHEN_PRIO_SET_TO_HIGHEST)) {
                // Same priority filter as in the subject prefix branch, applied here to the
                // triggers of the start-process template.
                List<TriggerDefinition> triggers = t.getTaskDefinition().getTriggers();
                for (TriggerDefinition tDef : triggers) {
                    List<PriorityVO> prios = PriorityManager.getInstance().getAll(true);
                    prios.sort(Comparator.comparingInt(FieldVO::getId));
                    int prioId = prios.get(prios.size() -1).getId();
                    tDef.getProperties().put("fflg." + Tickets.FIELD_PRIORITY_ID.getKey(), "" + prioId);
                    tDef.getProperties().put("fflg." + Tickets.FIELD_PRIORITY_ID.getKey() +".display", ""+prios.get(prios.size() -1).getDisplayValue());
                }
            }
        }
    }
}

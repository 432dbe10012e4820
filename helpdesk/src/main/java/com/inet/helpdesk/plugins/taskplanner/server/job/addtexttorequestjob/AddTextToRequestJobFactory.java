package com.inet.helpdesk.plugins.taskplanner.server.job.addtexttorequestjob;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory for {@link AddTextToRequestJob} that provides the user-facing metadata and creates the executable
 * instances.
 *
 */
public class AddTextToRequestJobFactory extends JobFactory<AddTextToRequestJob> {

    /**
     * The name of the extension to add a text to a ticket.
     */
    public static final String EXTENSION_NAME = "taskplanner.helpdesk.addtexttorequest";

    /**
     * Default constructor.
     */
    public AddTextToRequestJobFactory() {
        super(EXTENSION_NAME);
    }

    /**
     * This job does not generate a result.
     *
     * @param jobDefinition {@inheritDoc}
     * @return empty list.
     */
    public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
        return new ArrayList<>();
    }

    /**
     * Returns the meta-information of the job. This includes also the list of fields displayed in the client.
     *
     * @param taskID the ID of the task, for that the meta information is requested. If the request to the client is done
     *               before a new task is saved, the value is null
     * @return the information of the job
     */
    @Override
    public JobInfo getInformation( @Nullable GUID taskID ) {

        String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategory" );
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategoryDesc" );
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/addtext_32.png" );
        String helpKey = "taskplanner.job.addtexttorequest";

        List<Field> fields = new ArrayList<>();

        // The list depends on the task: system tasks get the restricted set from
        // getAutoTextsForTaskPlannerSystemTasks, and all other tasks, including unsaved ones with
        // a null taskID, get every auto text.
        List<AutoTextVO> autoTextValues = getAutoTextValues(taskID);

        TextField ticketField = new TextField( "Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        ticketField.setValue( "{Ticket ID}" );
        fields.add( ticketField );

        // The label is both key and display text, so the definition stores the label. A renamed or
        // removed auto text then shows as "no longer available" in getSummary.
        ArrayList<LocalizedKey> autotexts = autoTextValues.stream().map( t -> new LocalizedKey( t.getLabel(), t.getLabel() ) ).collect( Collectors.toCollection( ArrayList::new ) );

        String autoTextLabelAlways = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddAutoTextCategoryAutoTextLabelAlways");
        SelectField selectFieldAlways = new SelectField( "AutoText", autoTextLabelAlways, autotexts );
        fields.add( selectFieldAlways );

        TextField prefixField = new TextField( "AutoTextPrefix", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddAutoTextPrefixLabel"));
        prefixField.setValue( HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddAutoTextPrefixLabel.default"));

        // The first auto text in list order is preselected.
        if ( autoTextValues.size() > 0 ){
            selectFieldAlways.setValue( autoTextValues.get( 0 ).getLabel() );
        } else {
            // With no auto texts, an explanation is shown and the ticket and auto text fields are
            // hidden. The prefix and inquiry/latest fields stay visible.
            LabelField label = new LabelField( "AddAutoTextCategory.NoAutotext", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("AddAutoTextCategoryAutoTextLabelAlways"), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategory.NoAutotext.text" ) );
            fields.add( label );
            ArrayList<FieldCondition> conditions = new ArrayList<>();
            // use a random condition to always fail =>  show no field
            conditions.add( FieldCondition.visible( prefixField, FieldCondition.OP.equals, GUID.generateNew().toString() ) );
            ticketField.setConditions( conditions );
            selectFieldAlways.setConditions( conditions );
        }

        // The prefix field is added after the conditional block, so in the no-auto-text case it
        // follows the explanation label.
        fields.add( prefixField );

        String inquiryOrLatestLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextInquiryOrLatestLabel" );
        ArrayList<LocalizedKey> inquiryOrLatestOptions = new ArrayList<>();
        inquiryOrLatestOptions.add( new LocalizedKey( "inquiry", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextInquiryOrLatest.inquiry" ) ) );
        inquiryOrLatestOptions.add( new LocalizedKey( "latest", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextInquiryOrLatest.latest" ) ));
        // The keys "inquiry" and "latest" must match what AddTextToRequestJob compares against;
        // "inquiry" is the default.
        SelectField anfrageOderNeuestenReaStep = new SelectField( "InquiryOrLatest", inquiryOrLatestLabel, inquiryOrLatestOptions );
        anfrageOderNeuestenReaStep.setValue( "inquiry" );
        fields.add( anfrageOderNeuestenReaStep );


        return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo( new ArrayList<>() ), fields, new ArrayList<>() );
    }

    /**
     * Checks the task definition for validity. All checks, which can be done on the server, should be done here. At
     * this point, no data is available.
     *
     * @param definition definition to be checked
     * @param taskID     the ID of the task, for that the validation is requested
     * @throws ValidationException may be thrown to indicate, that the definition is not valid
     */
    @Override
    public void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        Map<String, String> props = definition.getProperties();

        // Only presence is checked; an empty label, or one that no longer exists, passes
        // validation.
        if( props.get( "AutoText" ) == null) {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategoryAutoTextMissing" ) );
        }

        if( props.get( "Ticket ID" )  == null || props.get( "Ticket ID" ).isEmpty() ) {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) );
        }
    }

    /**
     * Returns all {@link AutoTextVO}s that are specified for the task ID.
     *
     * @param taskID        Id of the task that uses the auto text
     * @return all {@link AutoTextVO}s that are specified for the task ID.
     */
    protected List<AutoTextVO> getAutoTextValues( @Nullable GUID taskID ) {
        AutoTextManager manager = AutoTextManager.getInstance();
        // Checking for a system task may look up the task definition; see isSystemTask.
        if(isSystemTask(taskID)) {
            return manager.getAutoTextsForTaskPlannerSystemTasks( null, null );
        }

        return manager.getAllAutoTexts();
    }
    
    /**
     * Check if the task for the give task id is a system task.
     *
     * @param taskID the id of the task.
     * @return {@code true} if system task otherwise {@code false}
     */
    protected boolean isSystemTask(@Nullable GUID taskID) {
        // A null taskID belongs to a task that has not been saved yet, which is never a system
        // task.
        if(taskID == null) {
            return false;
        }
        
        try {
            TaskDefinition task = TaskPlanner.getInstance().getTaskDefinition( taskID );
            return task != null && task.isSystemTask();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Checks the task definition for validity in combination with the series. If no information is available on the
     * server that could be utilized to validate the definition, do nothing. Usually the client checks this function.
     *
     * @param jobDefinition the definitions to validate
     * @throws ValidationException may be thrown to indicate, that the definition is not valid
     */
    protected void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException {
        // no validation possible
    }

    /**
     * Returns if the the job that extends this factory ist supported.
     *
     * @return true when the job is supported
     */
    @Override
    public boolean isAvailable() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    }

    /**
     * Returns a short summary of the job definition. This will be shown in the task details.
     *
     * @param definition the definition used for this summary
     * @return A description or summary of this definition
     */
    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition) {
        ArrayList<SummaryEntry> summary = new ArrayList<>();


        if( definition.getProperty( "AutoText" ) == null){
            summary.add( new SummaryEntry( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextNeedAutoTextSetting" ) ) );
            return new JobSummaryInfo( summary, new ArrayList<>() );
        }

        String autoTextLabel = definition.getProperty( "AutoText" );
        // The summary is still built for an unknown label, with a placeholder text in its place.
        if( !AutoTextManager.getInstance().hasAutoTextLabel( autoTextLabel ) ) {
            autoTextLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" );
        }

        // A missing value or the exact value "inquiry" selects the inquiry wording, matching the
        // job's default; every other value uses the latest wording.
        String infokey = "inquiry".equals( definition.getProperties().getOrDefault( "InquiryOrLatest", "inquiry" ) )
                ? "AddAutoTextCategorySummaryInfoValue.inquiry"
                : "AddAutoTextCategorySummaryInfoValue.latest";

        summary.add( new SummaryEntry( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( infokey, autoTextLabel ) ) );
        return new JobSummaryInfo( summary, new ArrayList<>() );
    }

    /**
     * Creates the executable instance from the definition. Changes in the provided values may result in unwanted
     * behavior and have no consequences in the job definition.
     *
     * @param definition the definition of the job
     * @param taskID     the ID of the task, for that the instance is requested
     * @return the executable job instance
     */
    @Override
    protected AddTextToRequestJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID ) {
        // The constructor may throw IllegalArgumentException when the ticket value still holds the
        // "Ticket ID" placeholder.
        return new AddTextToRequestJob( definition, taskID );
    }
}

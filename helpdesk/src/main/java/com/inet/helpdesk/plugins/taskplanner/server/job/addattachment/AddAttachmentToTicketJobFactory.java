package com.inet.helpdesk.plugins.taskplanner.server.job.addattachment;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FileOrFolderField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The factory for {@link AddAttachmentToTicketJob} that provides the user-facing metadata and creates the executable
 * instances.
 *
 */
public class AddAttachmentToTicketJobFactory extends JobFactory<AddAttachmentToTicketJob> {

    /**
     * The name of the extension to add an attachment to a ticket.
     */
    public static final String EXTENSION_NAME = "taskplanner.helpdesk.addattachmenttoticket";

    /**
     * Default constructor.
     */
    public AddAttachmentToTicketJobFactory() {
        // The extension name handed to the base class is what getExtensionName() later reports in
        // the JobInfo, so it ties the job metadata to this factory.
        super(EXTENSION_NAME);
    }

    /**
     * This job does not generate a result.
     *
     * @param jobDefinition {@inheritDoc}
     * @return empty list.
     */
    public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
        // A new empty list is built on every call, so callers see no result flavors and never
        // share a list instance.
        return new ArrayList<>();
    }

    /**
     * Updates the fields of the job definition, if the patch request date was send from a client.
     *
     * @param patchedDefinition   the job definition currently saved in the client
     * @param unpatchedDefinition the current job definition on the server
     * @param definitionUserData  the series definition
     * @param taskID              the task the job is included in
     * @return messages for the user returned to the client
     */
    @Override
    public @Nullable Map<String, String> updateValues( @Nonnull JobDefinition patchedDefinition, @Nullable JobDefinition unpatchedDefinition, @Nullable SeriesDefinition definitionUserData, @Nonnull GUID taskID ) {
        // No job-specific merging happens here; the base class result, including a null map, is
        // passed through unchanged.
        return super.updateValues( patchedDefinition, unpatchedDefinition, definitionUserData, taskID );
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

        String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategory" );
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategoryDesc" );
        // Class.getResource returns null when the icon is not on the classpath, and that null is
        // handed to JobInfo as is.
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/addattachment_32.png" );
        String helpKey = "taskplanner.job.add-attachment-to-ticket";

        List<Field> fields = new ArrayList<>();

        // The key "Ticket ID" must match the property that validate reads; the default "{Ticket
        // ID}" is a placeholder, not a literal id.
        TextField ticketField = new TextField( "Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        ticketField.setValue( "{Ticket ID}" );
        fields.add( ticketField );

        LabelField fileExplanation = new LabelField( "fileExplanation", "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentFileExplanation" ) );
        fields.add( fileExplanation );

        // "AttachmentFilePath" is the key shared with validate and getSummary.
        FileOrFolderField attachmentFileField = new FileOrFolderField( "AttachmentFilePath", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentFileLabel" ) );
        // Every protocol is offered, so the value may be a local path or a URL; local paths are
        // then limited by isRestrictedPath.
        attachmentFileField.setProtocols( FileOrFolderField.getAllAvailableProtocols() );
        fields.add( attachmentFileField );

        // The job offers no conditions, so the condition info is built from an empty list.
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
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Reading local files is limited to admin users")
    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        final Map<String, String> props = definition.getProperties();

        // Only presence is checked here; a whitespace-only ticket value passes.
        if( props.get( "Ticket ID" )  == null || props.get( "Ticket ID" ).isEmpty() ) {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) );
        }

        String filePath = props.get( "AttachmentFilePath" );
        if( filePath == null || filePath.isEmpty() ) {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FileRequired" ) );
        }

        // The permission rule runs before the file system is queried, so a rejected local path
        // never reaches exists() or the "file not exists" message.
        if( isRestrictedPath( filePath) ) {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg("NoConfigurationPermission") );
        }

        // A value that is neither an existing file nor a parseable URL is rejected. Parsing checks
        // only the syntax and the protocol handler; nothing is opened or downloaded.
        File file = new File( filePath );
        if( !file.exists() ) {
            // check if url
            try{
                URL ignore = new URL( filePath );
            }catch(MalformedURLException e ){
                // The path is user input shown in the client, so it is HTML-encoded before it is
                // put into the message.
                throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FileNotExists", StringFunctions.encodeHTML( filePath, false ) ) );
            }
        }
    }

    // paths other than drive or remote URLs need the configuration permission
    static boolean isRestrictedPath( @Nonnull String filePath ) {
        return !filePath.toLowerCase().startsWith( "drive:" ) &&
                !filePath.toLowerCase().startsWith( "http:" ) &&
                !filePath.toLowerCase().startsWith( "https:" ) &&
                !filePath.toLowerCase().startsWith( "ftp:" ) &&
                !filePath.toLowerCase().startsWith( "ftps:" ) &&
                !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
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
     * Returns if the job that extends this factory is supported.
     *
     * @return true when the job is supported
     */
    @Override
    public boolean isAvailable() {
        // Without a current user account the job is not offered; otherwise the user must be a
        // supporter.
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
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No file is read here")
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition) {
        ArrayList<SummaryEntry> summary = new ArrayList<>();

        String filePath = definition.getProperty("AttachmentFilePath");
        // Only a missing property shows the hint; an empty string goes on to the file branches.
        if (filePath == null){
            summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentNeedFileSetting" )));
            return new JobSummaryInfo( summary, new ArrayList<>() );
        }

        // isDirectory() is false for URLs and for paths that do not exist, so these get the
        // single-file wording. Only an existing local directory gets the multi-file wording, and
        // no file content is read.
        File f = new File( filePath );
        if( !f.isDirectory()) {
            summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoLabelNone" ), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoValue", filePath ) ) );
        } else {
            summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoLabelNone" ), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoValueMulti", filePath ) ) );
        }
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
    protected AddAttachmentToTicketJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID ) {
        // taskID may be null for a task that has not been saved yet.
        return new AddAttachmentToTicketJob( definition, taskID );
    }
}

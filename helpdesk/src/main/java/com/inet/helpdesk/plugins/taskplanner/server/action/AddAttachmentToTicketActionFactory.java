/*
 * Describes and builds the add-attachment result action for the task planner. It offers one text
 * field for the target ticket ids and requests only file results. It shows a one-line summary and
 * turns a saved definition into an AddAttachmentToTicketAction by parsing the ticket id property.
 * isAvailable returns true only for a current user who is a supporter.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used for grouping the results of a Task execution and then put the results on a saved process
 * 
 *
 */
public class AddAttachmentToTicketActionFactory extends ResultActionFactory<AddAttachmentToTicketAction>
{

    /**
     * The extension name under which this factory is registered
     */
    public static final String EXTENSION_NAME = "result.addattachment";

    /**
     * Creates a new instance
     */
    public AddAttachmentToTicketActionFactory()
    {
        // Registers under EXTENSION_NAME, which getInformation reports back through
        // getExtensionName.
        super( EXTENSION_NAME );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // Only FILE results are requested, matching what the action attaches.
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAsAttachmentCategory" );
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAsAttachmentCategoryDesc" );
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/addattachment_32.png" );
        String helpKey = "taskplanner.action.add-as-attachment-to-ticket";
        List<Field> fields = new ArrayList<>();

        // The field name "Ticket ID" is the property key read back in getSummary and
        // createInstanceFrom; renaming it here breaks both.
        TextField textField = new TextField( "Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        // The placeholder hints depend on the task, hence the task id is passed in.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( taskID, textField );
        fields.add( textField );

        return new ResultActionInfo( getExtensionName(), name, description, iconURL, helpKey, fields );
    }

    /**
     * Nothing is checked when the definition is saved; the only rejection of the ticket value
     * happens in createInstanceFrom.
     */
    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID )
                                                                                                  throws ValidationException
    {
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        List<SummaryEntry> summary = new ArrayList<>();
        // The property text is shown unparsed, so a list or placeholder value appears verbatim
        // after "Ticket #".
        final String ticketId = definition.getProperty( "Ticket ID" );
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddResultingFilesAsAttachmentsTo" ),
                                       "Ticket #" + ticketId ) );
        return new SummaryInfo( summary );
    }

    @Override
    protected AddAttachmentToTicketAction createInstanceFrom( ResultActionDefinition definition, GUID taskID )
    {
        final String ticketId = definition.getProperty( "Ticket ID" );
        // A value that still contains the literal text "Ticket ID" is refused with a localized
        // error instead of being parsed; a null value is passed on to getTicketIds.
        if( ticketId != null && ticketId.contains( "Ticket ID" ) )
        {
            throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketIDPlaceholder" ) );
        }
        return new AddAttachmentToTicketAction( HDPlaceholderUtils.getTicketIds( ticketId ), taskID );
    }

    @Override
    public boolean isAvailable()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user account, or for a user who is not a supporter, the action is not
        // offered.
        return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    }

}

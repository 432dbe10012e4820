/*
 * Configures a task planner result action that sets a ticket's read status. getInformation offers
 * a ticket ID text field with placeholder support and a read/unread select field, validate rejects
 * a definition that lacks either value, getSummary turns the stored values into two summary lines,
 * and createInstanceFrom passes the definition and task ID on to SetReadStatusAction. The field
 * IDs "Ticket ID" and PROPERTY_READ_STATUS link the UI fields to the properties that validate and
 * getSummary read back. Only a logged-in supporter is offered the action.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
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
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SetReadStatusActionFactory extends ResultActionFactory<SetReadStatusAction>
{
    /**
     * Identifies this factory to the task planner through the super constructor, and
     * getInformation reports it back through getExtensionName.
     */
    public static final String EXTENSION_NAME = "result.setreadstatus";

    /**
     * Property key of the select field, holding either VALUE_READ or VALUE_UNREAD after the user
     * chooses.
     */
    public static final String PROPERTY_READ_STATUS = "PROPERTY_READ_STATUS";
    public static final String VALUE_READ = "read";
    public static final String VALUE_UNREAD = "unread";

    public SetReadStatusActionFactory()
    {
        super( EXTENSION_NAME );
    }

    /**
     * Declares only the NONE flavor for any definition.
     */
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition resultActionDefinition )
    {
        return Arrays.asList( ResultFlavor.NONE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        List<Field> fields = new ArrayList<>();

        TextField ticketID = new TextField( "Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        // Lets the ticket ID field take placeholders that depend on the task, so the ID can come
        // from job results instead of a fixed number.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( taskID, ticketID );
        fields.add( ticketID );

        List<LocalizedKey> values = new ArrayList<>();
        values.add( new LocalizedKey( VALUE_UNREAD, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatus.unread" ) ) );
        values.add( new LocalizedKey( VALUE_READ, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatus.read" ) ) );
        SelectField statusField = new SelectField( PROPERTY_READ_STATUS,
                                                   HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.readStatus" ),
                                                   values );
        // New definitions start at unread, so the select is never shown without a choice.
        statusField.setValue( VALUE_UNREAD );
        fields.add( statusField );

        URL iconURL = this.getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/setreadstatus_32.png" );
        String wikiEntry = "taskplanner.action.set-read-status";
        return new ResultActionInfo( getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.displayname" ),
                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.description" ), iconURL, wikiEntry,
                                     fields, new ArrayList<>() );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        Map<String, String> properties = definition.getProperties();

        String status = properties.get( PROPERTY_READ_STATUS );
        // isBlank also rejects whitespace-only values such as "  ".
        if( status == null || status.isBlank() )
        {
            throw new ValidationException( new String[]{ HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.mustNotBeEmpty" ) } );
        }

        // The key must match the ID given to the text field in getInformation, or a filled-in
        // field would still fail here.
        String ticketId = properties.get( "Ticket ID" );
        if( ticketId == null || ticketId.isBlank() )
        {
            throw new ValidationException( new String[]{ HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.mustNotBeEmpty" ) } );
        }
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        String ticketId = definition.getProperties().get( "Ticket ID" );
        String status = definition.getProperties().get( PROPERTY_READ_STATUS );
        // Any value other than exactly "read", null included, is shown as unread, matching the
        // select's default.
        String label = VALUE_READ.equals( status )
                ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatus.read" )
                : HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatus.unread" );
        List<SummaryEntry> entries = new ArrayList<>();
        entries.add( new SummaryEntry( null, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.summary", ticketId, label ) ) );
        entries.add( new SummaryEntry( null, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetReadStatusAction.summary.desc" ) ) );
        return new SummaryInfo( entries );
    }

    @Override
    protected SetReadStatusAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID )
    {
        return new SetReadStatusAction( definition, taskID );
    }

    /**
     * Requires both a current user and supporter status; a request without a logged-in account
     * gets false.
     */
    public boolean isAvailable()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        return userAccount != null && HDUsersAndGroups.isSupporter( userAccount );
    }
}

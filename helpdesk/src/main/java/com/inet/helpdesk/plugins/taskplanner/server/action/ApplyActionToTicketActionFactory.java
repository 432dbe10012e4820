/*
 * Defines a task planner result action that applies a helpdesk ticket action to tickets.
 * getInformation builds the form: a ticket ID field with placeholders, a choice among the helpdesk
 * actions, and fields for the message, a date, mail receiver and subject, file attachments, time
 * spent and a signature. The definition's saved properties go through validate before
 * createInstanceFrom hands the definition and task ID to ApplyActionToTicketAction. getSummary
 * describes the same properties. Both validate and getSummary use getAction to turn the stored
 * action ID back into an action. isAvailable limits the action to supporters.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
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
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Creates the result action that applies a ticket action to the tickets of a task
 * ({@link ApplyActionToTicketAction}), with its text, appointment, mail, time spent, signature and the files of the
 * job as attachments.
 */
public class ApplyActionToTicketActionFactory extends ResultActionFactory<ApplyActionToTicketAction> {

    /** The name of the extension. */
    public static final String EXTENSION_NAME = "result.applyactiontoticket";

    /** The property of the id of the action to apply. */
    static final String        PROPERTY_ACTION = "PROPERTY_ACTION_TO_APPLY";

    /** The property of the ticket ids. */
    static final String        PROPERTY_TICKET = "Ticket ID";

    /**
     * Creates the factory.
     */
    public ApplyActionToTicketActionFactory() {
        super( EXTENSION_NAME );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( @Nonnull ResultActionDefinition definition ) {
        // the files of the job can be attached, the texts can be placed in the message
        return Arrays.asList( ResultFlavor.NONE, ResultFlavor.FILE, ResultFlavor.TEXT );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID ) {
        List<Field> fields = new ArrayList<>();

        // The field is stored under PROPERTY_TICKET, the key that validate and getSummary read
        // back. Placeholders are chosen from the task ID, which may be null for a task that has no
        // ID yet.
        TextField ticketID = new TextField( PROPERTY_TICKET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( taskID, ticketID );
        fields.add( ticketID );

        List<LocalizedKey> actions = new ArrayList<>();
        for( ActionVO action : ActionManager.getInstance().getAll( true ) ) {
            // The numeric action ID becomes the option's text key, so the stored property is a
            // string that getAction must parse back with Integer.parseInt.
            actions.add( new LocalizedKey( String.valueOf( action.getId() ), action.getDisplayValue() ) );
        }
        SelectField action = new SelectField( PROPERTY_ACTION, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.action" ), actions );
        // Preselects the first action so a new definition starts with a valid choice. The guard
        // avoids get(0) on an empty list. With no actions the select stays empty and validate
        // later rejects the definition with the notAvailable message.
        if( !actions.isEmpty() ) {
            action.setValue( actions.get( 0 ).getKey() );
        }
        fields.add( action );

        // The literal keys given here become the property names under which the definition stores
        // these values.
        fields.add( new TextAreaField( "prop_message", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.message" ) ) );
        fields.add( new TextField( "dateValueToSet", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.dateValueToSet" ) ) );
        fields.add( new BooleanField( "workingHours", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.workingHours" ) ) );
        fields.add( new TextField( "prop_receiver", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.receiver" ) ) );
        fields.add( new TextField( "prop_subject", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.subject" ) ) );
        fields.add( new BooleanField( "prop_attach_files", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.attachFiles" ) ) );
        TextField filenameFormat = new TextField( "filenameformat", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.filenameFormat" ) );
        // Sets the default file name format to "[filename]".
        filenameFormat.setValue( "[filename]" );
        fields.add( filenameFormat );
        fields.add( new TextField( "timeSpent", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.timeSpent" ) ) );
        fields.add( new TicketSigningField( "ticketsigningimage" ) );

        // The icon is loaded from the classpath. getResource returns null if the image is absent.
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/applyaction_32.png" );
        return new ResultActionInfo( getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.displayname" ),
                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.description" ), iconURL,
                                     "taskplanner.action.apply-action", fields );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        Map<String, String> properties = definition.getProperties();
        String ticketId = properties.get( PROPERTY_TICKET );
        // Both a missing property and whitespace-only text such as "   " are rejected. Any
        // non-blank text passes, including a placeholder, because the ID is not parsed here.
        if( ticketId == null || ticketId.isBlank() ) {
            throw new ValidationException( new String[] { HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) } );
        }
        // A missing or non-numeric ID gives null from getAction, so both cases end in the
        // notAvailable error, as does any ID for which ActionManager returns null.
        ActionVO action = getAction( properties.get( PROPERTY_ACTION ) );
        if( action == null ) {
            throw new ValidationException( new String[] { HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.notAvailable" ) } );
        }
    }

    /**
     * Returns the action of a property value.
     * @param value the id of the action as text
     * @return the action, or null if the value names no action
     */
    @Nullable
    private static ActionVO getAction( @Nullable String value ) {
        if( value == null ) {
            return null;
        }
        try {
            // The value is trimmed before parsing, so a stored " 12 " finds action 12. Text such
            // as "abc" throws NumberFormatException, which is turned into null.
            return ActionManager.getInstance().get( Integer.parseInt( value.trim() ) );
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition ) {
        ActionVO action = getAction( definition.getProperty( PROPERTY_ACTION ) );
        // If the stored ID no longer resolves, the summary shows the raw stored text instead of a
        // name, for example "7" for an action that returns null. If the property is unset, it
        // shows null.
        String actionName = action == null ? definition.getProperty( PROPERTY_ACTION ) : action.getDisplayValue();
        List<SummaryEntry> entries = new ArrayList<>();
        entries.add( new SummaryEntry( null, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ApplyActionAction.summary", definition.getProperty( PROPERTY_TICKET ),
                                                                                         actionName ) ) );
        return new SummaryInfo( entries );
    }

    @Override
    protected ApplyActionToTicketAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) {
        return new ApplyActionToTicketAction( definition, taskID );
    }

    /**
     * @return true if the current user is a supporter, who may apply actions to tickets
     */
    @Override
    public boolean isAvailable() {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // getCurrentUserAccount can give null, for example with no user in the current context. In
        // that case the action is hidden rather than risking a null account being passed to
        // isSupporter.
        return userAccount != null && HDUsersAndGroups.isSupporter( userAccount );
    }
}

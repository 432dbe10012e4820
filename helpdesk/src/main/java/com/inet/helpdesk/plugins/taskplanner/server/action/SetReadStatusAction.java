package com.inet.helpdesk.plugins.taskplanner.server.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Marks the tickets of a task as read or unread. The ticket ids may hold placeholders.
 */
public class SetReadStatusAction extends ResultAction {

    private final Map<String, String> props;

    @Nullable
    private final GUID                taskID;

    /**
     * Creates the action.
     * @param definition the definition with the ticket ids and the read status
     * @param taskID the id of the task, or null
     */
    public SetReadStatusAction( ResultActionDefinition definition, @Nullable GUID taskID ) {
        this.props = definition.getProperties();
        this.taskID = taskID;
    }

    /**
     * @return the current execution of the task, or null if the task is not known
     */
    @Nullable
    protected TaskExecution getTaskExecution() {
        return taskID == null ? null : TaskPlanner.getInstance().getTaskExecution( taskID );
    }

    @SuppressWarnings( "resource" )
    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException {
        setProgress( 0 );
        UserAccountScope scope = null;
        try {
            // runs as the owner of the task if that is another user than the current one
            TaskExecution execution = getTaskExecution();
            GUID ownerId = execution != null ? execution.getOwnerId() : UserManager.getInstance().getCurrentUserAccountID();
            if( ownerId != null && !ownerId.equals( UserManager.PRIVILEGED_ACCOUNT_ID )
                            && !ownerId.equals( UserManager.getInstance().getCurrentUserAccountID() ) ) {
                scope = UserAccountScope.create( ownerId );
            }
            boolean read = SetReadStatusActionFactory.VALUE_READ.equals( props.get( SetReadStatusActionFactory.PROPERTY_READ_STATUS ) );
            List<Exception> failures = new ArrayList<>();
            for( Integer ticketId : HDPlaceholderUtils.getTicketIds( props.get( "Ticket ID" ) ) ) {
                try {
                    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                    if( ticket == null ) {
                        HDLogger.warn( "ticket " + ticketId + " is null in SetReadStatus TP." );
                        continue;
                    }
                    if( read ) {
                        TicketManager.getManipulator().changeTicketStatusToRead( ticketId );
                    } else {
                        TicketManager.getManipulator().changeTicketStatusToUnread( ticketId );
                    }
                } catch( AccessDeniedException e ) {
                    HDLogger.warn( "Access denied when changing the read status of ticket " + ticketId + ": " + e.getMessage() );
                } catch( Exception e ) {
                    failures.add( e );
                }
            }
            if( !failures.isEmpty() ) {
                Exception first = failures.get( 0 );
                failures.stream().skip( 1 ).forEach( first::addSuppressed );
                throw first;
            }
            setProgress( 100 );
        } catch( Exception e ) {
            throw new TaskExecutionException( e, TaskPlannerCodes.GenericExecutionError );
        } finally {
            if( scope != null ) {
                scope.close();
            }
        }
    }
}

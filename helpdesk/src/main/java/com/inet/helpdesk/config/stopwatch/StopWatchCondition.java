package com.inet.helpdesk.config.stopwatch;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The condition of a {@link StopWatchRule}, consisting of a single condition type and an optional parameter
 */
@JsonData
public class StopWatchCondition
{

    private ConditionType type;

    /**
     * A resource or group ID, depending on the type; TicketIsInquiry does not read it.
     */
    private GUID parameter;

    /**
     * All conditions have an optional parameter
     * 
     * @param type the condition type
     * @param parameter the condition parameter, optional, may be null
     */
    public StopWatchCondition( ConditionType type, @Nullable GUID parameter )
    {
        this.type = type;
        this.parameter = parameter;
    }

    /**
     * No-arg constructor for JSON.
     */
    private StopWatchCondition()
    {
        // for JSON only
    }

    /**
     * The condition type
     * 
     * @return the type
     */
    public ConditionType getType()
    {
        return type;
    }

    /**
     * The optional parameter
     * 
     * @return the parameter
     */
    public @Nullable GUID getParameter()
    {
        return parameter;
    }

    /**
     * Check if the condition matches
     * 
     * @param user the agent
     * @param ticket the ticket
     * @return true if the condition matches, false otherwise
     */
    public boolean matches( UserAccount user, TicketVO ticket )
    {
        // A null ticket never matches the ticket-based types. UserIsInGroup ignores the ticket but
        // reads the user's ID.
        switch( getType() )
        {
            case TicketIsInquiry:
                return ticket != null && ticket.isInquiry();
            case TicketIsInResource:
                // A null parameter matches a ticket whose resource ID is also null.
                return ticket != null && Objects.equals( ticket.getResourceID(), getParameter() );
            case UserIsInGroup:
                // A null parameter never matches here, because equals(null) is false.
                return UserGroupManager.getInstance().getGroupsForUser( user.getID() ).stream()
                                       .anyMatch( g -> g.getID().equals( getParameter() ) );
            default:
                throw new IllegalArgumentException( "Unexpected value: " + getType() );
        }
    }
}

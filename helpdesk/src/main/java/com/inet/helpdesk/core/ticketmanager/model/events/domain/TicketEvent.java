/*
 * Bundles a non-empty, null-free list of changed tickets with the GUID of the user account
 * responsible for the change. The account is read from UserManager once, when the event is built,
 * and is not updated afterwards. If no current account is set, the constructor logs a warning with
 * the caller's stack trace and records the privileged account instead, so the GUID is not null.
 */
package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import com.inet.helpdesk.core.HDLogger;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class contains a list of changed tickets and the GUID of the responsible user account.
 *
 */
public class TicketEvent
{

    private final List<ChangedTicketVO> changedTickets;
    private final GUID responsibleUserAccID;

    public TicketEvent( List<ChangedTicketVO> changedTickets )
    {
        if( changedTickets == null ) {
            throw new IllegalArgumentException( "List of changed tickets must not be null." );
        }
        // An empty list is rejected as well as a null one, so every event carries at least one
        // ChangedTicketVO.
        if( changedTickets.isEmpty() ) {
            throw new IllegalArgumentException( "List of changed tickets must not be empty." );
        }
        if( changedTickets.contains( null ) ) {
            throw new IllegalArgumentException( "List of changed tickets must not contain null element." );
        }
        // The copy makes the list independent of the caller's list and read-only.
        this.changedTickets = Collections.unmodifiableList( new ArrayList<>( changedTickets ) );
        if( UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID() == null ) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            // The Throwable is never thrown; it only records the current call stack for the log.
            new Throwable().printStackTrace( pw );
            HDLogger.warn( "Current user account is not set. Privileged account will be set as responsible for this ticket event. Stacktrace:" );
            HDLogger.warn( sw.toString() );
            responsibleUserAccID = UserManager.PRIVILEGED_ACCOUNT_ID;
        } else {
            responsibleUserAccID = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();

            // The current account is read a second time here, so this check rejects a null result
            // from that second read with IllegalStateException.
            if( responsibleUserAccID == null ) {
                throw new IllegalStateException( "No user is logged in." );
            }
        }
    }

    /**
     *
     * @return The GUID of the current user account when the event was created.<br>
     * If no current user account was set, then this will be {@link UserManager#PRIVILEGED_ACCOUNT_ID}
     */
    public @Nonnull GUID getResponsibleUserAccountID(){
        return responsibleUserAccID;
    }

    public List<ChangedTicketVO> getChangedTickets()
    {
        return changedTickets;
    }

}

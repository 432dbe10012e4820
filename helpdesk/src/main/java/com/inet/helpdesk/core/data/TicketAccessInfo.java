package com.inet.helpdesk.core.data;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * Who has a ticket open: the session that edits it, if any, and the sessions that read it.
 */
public class TicketAccessInfo
{
    /**
     * A session that has a ticket open
     */
    public static class TicketAccessor
    {
        private final GUID   user;

        private final int    sessionID;

        private final String userDisplayName;

        private final String clientID;

        /**
         * @param user the ID of the user account
         * @param sessionID the ID of the session
         * @param userDisplayName the display name of the user
         * @param clientID the ID of the client
         */
        public TicketAccessor( GUID user, int sessionID, String userDisplayName, String clientID )
        {
            this.user = user;
            this.sessionID = sessionID;
            this.userDisplayName = userDisplayName;
            this.clientID = clientID;
        }

        /** @return the ID of the user account */
        public GUID getUser()
        {
            return user;
        }

        /** @return the display name of the user */
        public String getUserDisplayName()
        {
            return userDisplayName;
        }

        /** @return the ID of the client */
        public String getClientID()
        {
            return clientID;
        }
    }

    private final TicketAccessor       writeSession;

    private final List<TicketAccessor> readSessions;

    /**
     * @param writeSession the session that edits the ticket, null if none
     * @param readSessions the sessions that read the ticket
     */
    public TicketAccessInfo( @Nullable TicketAccessor writeSession, List<TicketAccessor> readSessions )
    {
        this.writeSession = writeSession;
        this.readSessions = readSessions == null ? Collections.emptyList() : Collections.unmodifiableList( readSessions );
    }

    /** @return the session that edits the ticket, null if none */
    public @Nullable TicketAccessor getWriteSession()
    {
        return writeSession;
    }

    /** @return the sessions that read the ticket */
    public List<TicketAccessor> getReadSessions()
    {
        return readSessions;
    }
}

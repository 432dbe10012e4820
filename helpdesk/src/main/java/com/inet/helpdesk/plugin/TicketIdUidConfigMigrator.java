package com.inet.helpdesk.plugin;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.id.GUID;

/**
 * Gives the server a unique id for its ticket numbers (ticketIdUid) when the configuration has none yet, e.g.
 * after an update from a version without it.
 */
public class TicketIdUidConfigMigrator implements ConfigurationMigrator {

    @Override
    public void migrate( Configuration config ) {
        String uid = config.get( HDConfigKeys.TICKET_ID_SERVER_UID );
        if( uid == null || uid.trim().isEmpty() ) {
            config.put( HDConfigKeys.TICKET_ID_SERVER_UID, GUID.generateNew().toString() );
        }
    }
}

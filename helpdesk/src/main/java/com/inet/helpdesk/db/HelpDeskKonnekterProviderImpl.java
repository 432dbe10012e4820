/*
 * Serves HelpDeskKonnekterProvider requests by preparing the named command on the client's "HDS"
 * connection.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.core.provider.HelpDeskKonnekterProvider;

import inet.HelpDeskClient;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HelpDeskKonnekterProviderImpl implements HelpDeskKonnekterProvider
{

    private HelpDeskClient client;

    public HelpDeskKonnekterProviderImpl(HelpDeskClient client)
    {
        this.client = client;
    }

    @Override
    public PreparedStatement getPreparedStatement(String commandName, int paramCount) throws SQLException
    {
        // Looks up the handler and connection on every call, so the connection the client holds at
        // that moment is used.
        return client.getCommandHandler().getDBConnection("HDS").prepareCommand(commandName, paramCount);
    }
}

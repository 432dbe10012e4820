package com.inet.helpdesk.core.model.dataimport;

import com.inet.helpdesk.core.data.DataImportConnector.ConnectionType;

/**
 * A connection that data is imported from: its kind (database or LDAP) and its name. Serialized as JSON.
 */
public class ConnectionEntry
{
    private ConnectionType connectionType;

    private String         name;

    /**
     * For the JSON deserialization
     */
    ConnectionEntry()
    {
    }

    /**
     * @param connectionType the kind of connection
     * @param name the name of the connection
     */
    public ConnectionEntry( ConnectionType connectionType, String name )
    {
        this.connectionType = connectionType;
        this.name = name;
    }

    /** @return the kind of connection */
    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    /** @return the name of the connection */
    public String getName()
    {
        return name;
    }
}

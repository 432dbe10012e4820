package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;

import java.util.ArrayList;

/**
 * Response on ConnectionRequest with available connections.
 */
@JsonData
public class ConnectionResponseData
{

    /**
     * Sent under the field name "entries". The connectionList accessors do not affect the key. It
     * is null until setConnectionList is called.
     */
    private ArrayList<ConnectionEntry> entries;

    /**
     * @return list of connections
     */
    public ArrayList<ConnectionEntry> getConnectionList()
    {
        return entries;
    }

    /**
     * @param connectionList the list of connections
     */
    public void setConnectionList( ArrayList<ConnectionEntry> connectionList )
    {
        this.entries = connectionList;
    }

}

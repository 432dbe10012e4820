package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;

/**
 * Request from user to list available table from sql database.
 */
@JsonData
public class TableListRequestData
{

    private ConnectionEntry connection;

    /**
     * This is the only constructor. Instances come from JSON, and connection stays null if the
     * JSON omits it.
     */
    @SuppressWarnings("unused")
    private TableListRequestData()
    {
        //gson
    }

    /**
     * @return data specifying where and how to connect to the sql database
     */
    public ConnectionEntry getConnection()
    {
        return connection;
    }

    /**
     * @param connection data specifying where and how to connect to the sql database
     */
    public void setConnection( ConnectionEntry connection )
    {
        this.connection = connection;
    }
}

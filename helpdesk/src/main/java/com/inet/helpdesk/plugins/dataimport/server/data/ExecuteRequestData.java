package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;

/**
 * Execute a dataimport with the specified id.
 */
@JsonData
public class ExecuteRequestData
{

    private String id;

    /**
     * The type goes with the id because a user-chosen id need not carry the type prefix that setId
     * generates.
     */
    private DataImportEntry.TYPE type;

    // If null then connection from config is used else the connection is used
    // from this field.
    private ConnectionEntry connection;

    /**
     * There are no setters. Fields are filled only by the public constructor or by Gson through
     * this private constructor.
     */
    @SuppressWarnings("unused")
    private ExecuteRequestData()
    {
        // gson
    }

    /**
     * Constructor to initialize all values
     *
     * @param id the id of the DataImportEntry to execute
     * @param type the type of the DataImportEntry to execute
     * @param connection the optional connection that overwrites that set in the entry
     */
    public ExecuteRequestData( String id, DataImportEntry.TYPE type, ConnectionEntry connection )
    {
        this.id = id;
        this.type = type;
        // The given ConnectionEntry is stored as is. Passing null keeps the connection from the
        // configuration.
        this.connection = connection;
    }

    /**
     * @return the id of the DataImportEntry to execute
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the type of the DataImportEntry to execute
     */
    public DataImportEntry.TYPE getType()
    {
        return type;
    }

    /**
     * @return if null then connection from config is used else the connection is used from this field.
     */
    public ConnectionEntry getConnection()
    {
        return connection;
    }
}

package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

/**
 * Delete the given id from persistent storage.
 */
@JsonData
public class DeleteRequestData
{

    private String id;

    /**
     * The type is sent along with the id because an id the user changed need not start with the
     * type prefix that setId generates.
     */
    private DataImportEntry.TYPE type;

    /**
     * Public no-argument constructor for Gson. id and type stay null until they are deserialized.
     */
    public DeleteRequestData()
    {
        // gson
    }

    /**
     * Constructor to initialize all values
     *
     * @param id the id of the DataImportEntry to delete
     * @param type the type of the DataImportEntry to delete
     */
    public DeleteRequestData( String id, DataImportEntry.TYPE type )
    {
        this.id = id;
        this.type = type;
    }

    /**
     * @return the id of the DataImportEntry to delete
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the type of the DataImportEntry to delete
     */
    public DataImportEntry.TYPE getType()
    {
        return type;
    }
}

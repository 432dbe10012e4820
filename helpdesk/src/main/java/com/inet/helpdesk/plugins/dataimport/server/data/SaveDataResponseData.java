package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

/**
 * Response to save request on server which should be used on the update process.
 */
@JsonData
public class SaveDataResponseData
{

    /**
     * There is no getter. The id only travels back to the client in the JSON.
     */
    private String id;

    public SaveDataResponseData()
    {
        //gson
    }

    public SaveDataResponseData( String id )
    {
        this.id = id;
    }

}

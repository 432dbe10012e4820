package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

/**
 * Returns a list of DataImportEntry with the current stored configurations.
 */
@JsonData
public class DataImportListRequestData
{

    /**
     * False unless the client sends true. A plain request then asks for the stored configurations
     * without the extra list-view data.
     */
    private boolean initialRequest;

    /**
     * @return whether information needed for list views should also be requested
     */
    public boolean isInitialRequest()
    {
        return initialRequest;
    }

    /**
     * @param initialRequest whether information needed for list views should also be requested
     */
    public void setInitialRequest( boolean initialRequest )
    {
        this.initialRequest = initialRequest;
    }
}

package com.inet.helpdesk.adhoc.shared;

import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.io.IOException;

/**
 * Interface to make requests to AdHoc Backend
 */
public interface AdHocConnector
{
    /**
     * Perform a Post to Ad Hoc.
     */
    public String postRequest( String body ) throws IOException;

    /**
     * Get all the reports currently in the layouts Folder.
     */
    public DataObjectDescription[] getReportsTreeLayouts() throws IOException;
    
    /**
     * Get all the reports currently in the stored Folder.
     */
    public DataObjectDescription[] getReportsTreeStored() throws IOException;
}

package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * This class is a JSON-serializable response for creating a folder in the ticket process client data.
 */
@JsonData
public class CreateFolderResponse {

    /**
     * The created folder, which is the only content of the response.
     */
    private ProcessFolderDescription folder;

    public CreateFolderResponse( ProcessFolderDescription folder )
    {
        this.folder = folder;
    }
}

/*
 * Search request for the process list, carrying a search term and the id of the folder to list.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Search request data.
 */
@JsonData
public class GetTicketProcessListRequest {

    private String searchTerm;
    private String processFolderId;

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getProcessFolderId() {
        return processFolderId;
    }
}

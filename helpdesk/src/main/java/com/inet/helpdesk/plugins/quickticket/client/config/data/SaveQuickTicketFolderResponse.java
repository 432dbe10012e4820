/*
 * JSON response returning the saved folder's id. The no-argument constructor leaves folderId null.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class SaveQuickTicketFolderResponse {

    GUID folderId;

    public SaveQuickTicketFolderResponse() {}

    public SaveQuickTicketFolderResponse(GUID folderId){
        this.folderId = folderId;
    }

}

/*
 * JSON request for saving a folder: its id, parent id, name and users-or-groups selection. These
 * mirror the folder response's fields except the read-only flag. There are no setters, so
 * deserialization fills every value.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

@JsonData
public class SaveQuickTicketFolderRequest {

    private GUID folderId;
    private GUID parentId;
    private String folderName;
    private UsersOrGroupsSelection usersOrGroupsSelection;

    public GUID getFolderId() {
        return folderId;
    }

    public GUID getParentId() {
        return parentId;
    }

    public String getFolderName() {
        return folderName;
    }

    public UsersOrGroupsSelection getUsersOrGroupsSelection() {
        return usersOrGroupsSelection;
    }
}

/*
 * JSON data sent to the client when it creates or edits a quick ticket folder. It carries the
 * folder's name, its own id, its parent id and a users-or-groups selection. Values come in through
 * a constructor or the setters and are read back through matching getters. The read-only flag
 * keeps its false default here because no member changes it.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

@JsonData
public class CreateOrEditQuickTicketFolderResponse {

    private String folderName;
    private GUID folderId;
    private GUID parentId;
    private UsersOrGroupsSelection usersOrGroupsSelection;
  	private boolean isReadonly = false;

    /**
     * @noinspection unused
     */
    public CreateOrEditQuickTicketFolderResponse() {}

    /**
     * This form leaves parentId and usersOrGroupsSelection null until they are set.
     */
    public CreateOrEditQuickTicketFolderResponse(GUID folderId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
    }

    public CreateOrEditQuickTicketFolderResponse(GUID folderId, String folderName, GUID parentId) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.parentId = parentId;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setFolderId(GUID folderId) {
        this.folderId = folderId;
    }

    public void setParentId(GUID parentId) {
        this.parentId = parentId;
    }

    public void setUsersOrGroupsSelection(UsersOrGroupsSelection usersOrGroupsSelection) {
        this.usersOrGroupsSelection = usersOrGroupsSelection;
    }

    public GUID getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public GUID getParentId() {
        return parentId;
    }

    public UsersOrGroupsSelection getUsersOrGroupsSelection() {
        return usersOrGroupsSelection;
    }
}

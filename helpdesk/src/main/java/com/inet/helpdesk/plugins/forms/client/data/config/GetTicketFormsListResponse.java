/*
 * Carries one folder view of the forms configuration back to the client: the current and root
 * folder ids, the forms and subfolders in the current folder, and a stack of breadcrumb folders.
 * The constructor stores the given lists as they are. Only the form list and the two ids have
 * getters.
 */
package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDescription;
import com.inet.helpdesk.plugins.forms.client.data.model.FormFolderDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Container for all forms and folders of the current folder.
 */
@JsonData
public class GetTicketFormsListResponse
{

    private String currentFolderId;

    private String rootFolderId;

    private List<FormDescription> formsList;

    private List<FormFolderDescription> foldersList;

    private Stack<FormFolderDescription> folderBreadcrumbs;

    /**
     * @param formList
     * @param foldersList
     * @param folderBreadcrumbs
     */
    public GetTicketFormsListResponse( String currentFolderId, String rootFolderId, List<FormDescription> formList, ArrayList<FormFolderDescription> foldersList,
            Stack<FormFolderDescription> folderBreadcrumbs )
    {
        this.currentFolderId = currentFolderId;
        this.rootFolderId = rootFolderId;
        this.formsList = formList;
        // The constructor accepts only an ArrayList for the folder list, though the field is typed
        // as List.
        this.foldersList = foldersList;
        this.folderBreadcrumbs = folderBreadcrumbs;
    }

    /**
     * @return the formList
     */
    public List<FormDescription> getFormsList()
    {
        // Returns the stored list itself, so a caller that changes it also changes this response.
        return formsList;
    }

    /**
     * @return the rootFolderId
     */
    public String getRootFolderId()
    {
        return rootFolderId;
    }

    /**
     * @return the currentFolderId
     */
    public String getCurrentFolderId()
    {
        return currentFolderId;
    }

}

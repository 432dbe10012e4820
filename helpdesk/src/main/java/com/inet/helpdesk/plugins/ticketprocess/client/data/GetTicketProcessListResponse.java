/*
 * Response for one folder view: the processes and folders in it, the folder breadcrumbs as a
 * Stack, and default settings as string pairs.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Result for the processes data response.
 */
@JsonData
public class GetTicketProcessListResponse {

    private List<ProcessDescription> processList;
    private List<ProcessFolderDescription> foldersList;
    private Stack<ProcessFolderDescription> folderBreadcrumbs;

    private Map<String,String> defaultSettings;

    /**
     * The folders must be passed as an ArrayList although the field is declared as List.
     */
    public GetTicketProcessListResponse( List<ProcessDescription> processList, ArrayList<ProcessFolderDescription> foldersList, Stack<ProcessFolderDescription> folderBreadcrumbs, Map<String,String> defaultSettings )
    {
        this.processList = processList;
        this.foldersList = foldersList;
        this.folderBreadcrumbs = folderBreadcrumbs;
        this.defaultSettings = defaultSettings;
    }
}

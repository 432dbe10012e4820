package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * The request to save a process, with the folder a new process goes into.
 */
@JsonData
public class SaveTicketProcessRequest {

    private ProcessDetailsDescription process;
    private String processFolderId;

    /**
     * @return the process
     */
    public ProcessDetailsDescription getProcess() {
        return process;
    }

    /**
     * @return the id of the folder for a new process, or null
     */
    public String getProcessFolderId() {
        return processFolderId;
    }
}

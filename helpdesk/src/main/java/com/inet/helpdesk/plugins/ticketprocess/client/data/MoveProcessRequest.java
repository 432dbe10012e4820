/*
 * Request to move one process, given by id, into the folder with the given id.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Represents a request to move a process.
 */
@JsonData
public class MoveProcessRequest {

    String processId;

    String folderId;

    /**
     * No setters exist; both fields are package-private.
     */
    MoveProcessRequest() {
    }

    public String getProcessId() {
        return processId;
    }

    public String getFolderId() {
        return folderId;
    }
}

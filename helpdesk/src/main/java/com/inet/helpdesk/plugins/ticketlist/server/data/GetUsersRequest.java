/*
 * Request for a chunk of users, with a request number, a filter and paging sizes.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetUsersRequest {

    private int requestNumber;

    /**
     * False is also the Java default for a boolean field, so this initializer changes nothing.
     */
    private boolean includeEmptyEntry = false;

    private String filter;

    /**
     * Both sizes are plain ints, so when unset they read as 0.
     */
    private int chunkSize;

    private int currentSize;

    public int getRequestNumber() {
        return requestNumber;
    }

    public boolean isIncludeEmptyEntry() {
        return includeEmptyEntry;
    }

    public String getFilter() {
        return filter;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}

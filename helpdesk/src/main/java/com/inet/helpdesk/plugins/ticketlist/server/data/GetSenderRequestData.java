package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetSenderRequestData {

    private String searchTerm;

    /**
     * These are counts, not offsets. For example, with currentSize 20 and targetSize 50, 20
     * entries are already loaded and the list should grow to 50.
     */
    private int targetSize;

    private int currentSize;

    private int requestNumber;

    private String customvalue;

    /**
     * Boxed, so null when no ticket is given. The int fields read as 0 when unset.
     */
    private Integer ticketID;

    /**
     * @return the ticket id
     */
    public Integer getTicketID() {
        return ticketID;
    }

    /**
     * @return the request number
     */
    public int getRequestNumber() {
        return requestNumber;
    }

    /**
     * The target size we want to load
     * 
     * @return the number of entries we want to have
     */
    public int getTargetSize() {
        return targetSize;
    }

    /**
     * The size we already have
     * 
     * @return the number of entries we already have
     */
    public int getCurrentSize() {
        return currentSize;
    }

    /**
     * @return the search term in the sender field
     */
    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * @return the content of the custom value setting
     */
    public String getCustomvalue() {
        return customvalue;
    }

}

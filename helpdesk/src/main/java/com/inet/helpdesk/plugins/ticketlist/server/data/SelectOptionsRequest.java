package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Request to get select options for a specific field of an editable ticket.
 * The ids of the tickets are used, as a result the returned options can be individual for each tickets.
 */
@JsonData
public class SelectOptionsRequest {

    /**
     * May be null, empty or hold null entries; the handler copes with all three.
     */
    private List<Integer> ticketIds;

    private String fieldKey;

    /**
     * User input, searchTerm used for filtering the items. Not every search field needs to provide the same filter options.
     */
    private String searchTerm;

    /**
     * Count of options returned (optional)
     */
    private int chunkSize;
    /**
     * Current size of already provided options, to determine the next chunk. Needed for large data sources.
     */
    private int currentSize;

    /**
     * Private, so no code here can build a request; instances come from the JSON mapping. Fields
     * left out of the JSON stay null, or 0 for the two ints.
     */
    private SelectOptionsRequest() {
    }

    public List<Integer> getTicketIds() {
        return ticketIds;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}

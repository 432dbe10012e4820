package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The request data for loading the complete set of data that is needed per quick ticket
 */
@JsonData
public class CreateOrEditQuickTicketRequest {

    /**
     * The id of the quick ticket, that has to be edited
     */
    private GUID quickTicketId;

    /**
     * @noinspection unused
     */
    private boolean duplicate;

    /**
     * @noinspection unused
     */
    public CreateOrEditQuickTicketRequest() {
    }

    /**
     * The duplicate flag stays false with this constructor; only deserialization sets it.
     */
    public CreateOrEditQuickTicketRequest(GUID quickTicketId) {
        this.quickTicketId = quickTicketId;
    }

    /**
     * The id of the quick ticket that is to be edited
     * @return quick ticket id as GUID
     */
    public GUID getQuickTicketId() {
        return quickTicketId;
    }

    /**
     * True when the data is loaded to duplicate the quick ticket rather than edit it.
     */
    public boolean isDuplicate() {
        return duplicate;
    }
}

/*
 * JSON request naming the quick ticket to create a task for. quickTicketId has no setter and is
 * filled only by deserialization.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class CreateTaskRequest {

    private GUID quickTicketId;

    /**
     * @noinspection unused
     */
    private CreateTaskRequest() {}

    /**
     * @return ID of the quickTicket
     */
    public GUID getQuickTicketId() {
        return quickTicketId;
    }

}

/*
 * Returns a list of senders plus a total count that the caller supplies separately.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;

import java.util.List;

@JsonData
public class GetSenderResponseData {

    private List<Sender> sender;

    /**
     * Set independently of the list, so it can differ from sender.size().
     */
    private int totalCount;

    public GetSenderResponseData( List<Sender> sender, int totalCount ) {
        this.sender = sender;
        this.totalCount = totalCount;
    }

}

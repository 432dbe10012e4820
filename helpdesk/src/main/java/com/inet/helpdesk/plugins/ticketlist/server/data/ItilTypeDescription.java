/*
 * Pairs an ITIL id with a display name.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class ItilTypeDescription {

    private int itilId;

    private String name;

    public ItilTypeDescription( int itilId, String name ) {
        this.itilId = itilId;
        this.name = name;
    }

}

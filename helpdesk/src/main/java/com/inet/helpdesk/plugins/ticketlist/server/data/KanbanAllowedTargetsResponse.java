/*
 * Holds the ids of the columns that are returned as allowed targets.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

@JsonData
public class KanbanAllowedTargetsResponse {

    private ArrayList<String> columnIds;

    public KanbanAllowedTargetsResponse( List<String> columnIds ) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this object; a null list throws a NullPointerException.
        this.columnIds = new ArrayList<>( columnIds );
    }

    private KanbanAllowedTargetsResponse() {
       //hide default constructor
    }

}

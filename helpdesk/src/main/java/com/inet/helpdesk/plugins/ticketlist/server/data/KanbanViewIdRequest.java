/*
 * Request carrying only a Kanban view id.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class KanbanViewIdRequest {

    private String viewId;

    private KanbanViewIdRequest() {
       //hide default constructor
    }

    public String getViewId() {
        return viewId;
    }
}

/*
 * Request describing a Kanban move: the view, the ticket, a target value, a placement, an optional
 * anchor ticket and a sorting column. It also carries flags to create and move or only preview,
 * extra field values and a confirmed action key.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

@JsonData
public class KanbanMoveRequest {

    private String viewId;

    /**
     * Both ticket ids are Integer, so either can be null.
     */
    private Integer ticketId;

    private String targetValue;

    private String placement;

    private Integer afterTicketId;

    /**
     * Both flags read false unless something sets them, since false is the Java default.
     */
    private boolean createAndMove;

    private boolean previewOnly;

    /**
     * Returned as the stored reference, so callers see and can change the same map.
     */
    private Map<String, String> providedFieldValues;

    private String confirmedActionKey;

    private String sortingColumn;

    private KanbanMoveRequest() {
       //hide default constructor
    }

    public String getViewId() {
        return viewId;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public String getPlacement() {
        return placement;
    }

    public Integer getAfterTicketId() {
        return afterTicketId;
    }

    public boolean isCreateAndMove() {
        return createAndMove;
    }

    public boolean isPreviewOnly() {
        return previewOnly;
    }

    public Map<String, String> getProvidedFieldValues() {
        return providedFieldValues;
    }

    public String getConfirmedActionKey() {
        return confirmedActionKey;
    }

    public String getSortingColumn() {
        return sortingColumn;
    }
}

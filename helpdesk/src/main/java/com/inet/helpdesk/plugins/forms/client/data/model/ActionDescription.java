package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;

/**
 * Reduced Version of an {@link Action}.
 */
@JsonData
public class ActionDescription {

    private int id;

    private String name;

    private int statusId;

    /**
     * Private no-argument constructor, reachable only by reflection as used by the JSON mapping.
     * Other code must pass id, name and status.
     */
    private ActionDescription() {
    }

    /**
     * A Description of an {@link Action} for the frontend.
     *
     * @param id     the id of the status entry this action leads to
     * @param name   the name of the action
     * @param statusId id of the status in the action
     */
    public ActionDescription(int id, String name, int statusId) {
        // id and statusId are kept separately and are not derived from each other.
        this.id = id;
        this.name = name;
        this.statusId = statusId;
    }

    /**
     * @return the id of the status entry this action leads to
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name of the action
     */
    public String getName() {
        return name;
    }

    /**
     * @return id of the status in the action
     */
    public int getStatusid() {
        return statusId;
    }
}

package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.annotations.JsonData;

/**
 * The location of a knowledge base article, as sent to the client: its id and display name.
 */
@JsonData
public class Location {

    private int id;
    private String displayName;

    /**
     * Creates the location.
     * @param id the id of the location
     * @param displayName the display name
     */
    public Location( int id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }
}

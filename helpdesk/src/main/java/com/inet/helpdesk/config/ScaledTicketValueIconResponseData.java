package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * An icon of a ticket value as data URL.
 */
@JsonData
public class ScaledTicketValueIconResponseData {

    private String  image;

    private boolean scaled;

    /**
     * @param image the icon as data URL, or null if there is none
     * @param scaled whether the icon was scaled to the size
     */
    public ScaledTicketValueIconResponseData( String image, boolean scaled ) {
        this.image = image;
        this.scaled = scaled;
    }
}

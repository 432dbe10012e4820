package com.inet.helpdesk.config;

import java.util.Map;

import com.inet.annotations.JsonData;

/**
 * Asks for the icon of a ticket value (priority, classification, status, ITIL type or image of a type) in a size,
 * or for an uploaded image scaled to that size.
 */
@JsonData
public class ScaledTicketValueIconRequestData {

    private String              base64Image;

    private int                 size;

    private Map<String, Object> additionalValues;

    /**
     * Only created by deserialization.
     */
    private ScaledTicketValueIconRequestData() {
    }

    /**
     * @return the uploaded image as data URL, or null for the stored icon
     */
    public String getBase64Image() {
        return base64Image;
    }

    /**
     * @return the size in pixels
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the values that name the stored icon: "typeId" and "id"
     */
    public Map<String, Object> getAdditionalValues() {
        return additionalValues;
    }
}

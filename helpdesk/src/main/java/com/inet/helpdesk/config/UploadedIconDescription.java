package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * An icon that the user uploaded in the configuration, in one size.
 */
@JsonData
public class UploadedIconDescription {

    private String data;

    /**
     * Only created by deserialization.
     */
    private UploadedIconDescription() {
    }

    /**
     * @return the image as data URL, empty to delete the icon of this size
     */
    public String getData() {
        return data;
    }
}

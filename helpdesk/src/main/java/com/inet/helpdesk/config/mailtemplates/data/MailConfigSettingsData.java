package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Represents the config settings {@link ServiceMethod}.
 * The configuration data for the order, mail format, and so on will be passed to the client.
 */
@JsonData
public class MailConfigSettingsData {

    /**
     * All four are plain strings taken from the configuration in LoadMailConfigSettings, with no
     * parsing or validation here.
     */
    private String order;
    private String format;
    private String toorginator;
    private String set;

    /**
     * The no-argument constructor leaves all four fields null.
     */
    MailConfigSettingsData() {
    }

    public MailConfigSettingsData(String order, String format, String toorginator, String set) {
        this.order = order;
        this.format = format;
        this.toorginator = toorginator;
        this.set = set;
    }

    public String getOrder() {
        return order;
    }

    public String getFormat() {
        return format;
    }

    public String getToorginator() {
        return toorginator;
    }

    public String getSet() {
        return set;
    }
}

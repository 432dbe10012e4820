package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.mailtemplates.handler.MailSettingsDescription;

/**
 * Represents the settings {@link MailSettingsDescription} to be displayed in the client.
 */
@JsonData
public class LoadMailTemplatesSettingsResponse {

    /**
     * Assigned only by the constructor, which stores the given value as it is.
     */
    private MailSettingsDescription settings;

    public LoadMailTemplatesSettingsResponse(MailSettingsDescription settings) {
        this.settings = settings;
    }
}

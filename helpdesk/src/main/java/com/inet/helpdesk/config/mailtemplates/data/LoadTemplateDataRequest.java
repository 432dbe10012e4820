package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Represents the template data which is used for each newly opened blank properties {@link MailTemplateDescription}.
 */
@JsonData
public class LoadTemplateDataRequest {
    /**
     * Stays false unless the client JSON sets it, because the private constructor leaves this
     * default in place.
     */
    private boolean showSubtemplate = false;

    /**
     * Needed for JsonFactory.
     */
    private LoadTemplateDataRequest() {
    }

    public boolean isShowSubtemplate() {
        return showSubtemplate;
    }
}

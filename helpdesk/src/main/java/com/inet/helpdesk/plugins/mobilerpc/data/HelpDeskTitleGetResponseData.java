package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;

/**
 * Response data for the helpdesk title of the server
 *
 */
@JsonData
public class HelpDeskTitleGetResponseData {

    /**
     * There are no getters. Both values are set only through the constructor.
     */
    private String title;
    private String serverVersion;

    public HelpDeskTitleGetResponseData(String title, String serverVersion) {
        this.title = title;
        this.serverVersion = serverVersion;
    }
}

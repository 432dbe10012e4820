// Stand-in for the platform's calendar source, written from the program's calls; not the maker's code.
package com.inet.calendar.model;

import com.inet.id.GUID;

/**
 * Where the events of a calendar come from: the provider type and its settings.
 */
public class ExternalSourceConfig {

    private final GUID calendarId;
    private final String providerType;
    private final String url;
    private final String credentials;
    private final long refreshInterval;

    /**
     * @param calendarId the calendar
     * @param providerType the type of the provider
     * @param url the URL of the source, may be empty
     * @param credentials the credentials or null
     * @param refreshInterval how often the source is read, in milliseconds; 0 for never
     */
    public ExternalSourceConfig( GUID calendarId, String providerType, String url, String credentials, long refreshInterval ) {
        this.calendarId = calendarId;
        this.providerType = providerType;
        this.url = url;
        this.credentials = credentials;
        this.refreshInterval = refreshInterval;
    }

    /**
     * @return the URL of the source
     */
    public String getUrl() {
        return url;
    }
}

package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * TabelDataRequest AutoText
 *
 *
 */
@JsonData
public class AvailableAutoTextsRequest {

    private String filter;

    private String searchfilter;

    /**
     * Only created by deserialization. Both filters stay null when the request omits them.
     */
    private AvailableAutoTextsRequest() {
        // empty
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }
    
    /**
     * @return the search filter
     */
    public String getSearchfilter(){
    	return searchfilter;
    }
}

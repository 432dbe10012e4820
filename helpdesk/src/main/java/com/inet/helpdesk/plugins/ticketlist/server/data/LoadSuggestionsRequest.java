/*
 * Request for suggestions by phrase, with a page count, a client id and a view-editor flag.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadSuggestionsRequest {

    private String phrase;

    /**
     * A plain int, so it reads 0 when unset.
     */
    private int pageCount;

    private String clientID;

    private boolean viewEditor;

    public String getPhrase() {
        return phrase;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getClientID() {
        return clientID;
    }

    public boolean isViewEditor() {
        return viewEditor;
    }
}

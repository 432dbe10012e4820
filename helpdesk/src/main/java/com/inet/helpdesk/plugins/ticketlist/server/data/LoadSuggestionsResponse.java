/*
 * Returns one page of suggested entries with a more-available flag and a page count.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

@JsonData
public class LoadSuggestionsResponse {

    /**
     * The constructor always overwrites this, so a null argument leaves the field null despite
     * this initializer.
     */
    private ArrayList<SuggestedEntry> tags = new ArrayList<>();

    private boolean hasMore;

    private int pageCount;

    public LoadSuggestionsResponse(ArrayList<SuggestedEntry> tags, boolean hasMore, int pageCount){
        this.tags = tags;
        this.hasMore = hasMore;
        this.pageCount = pageCount;
    }

}

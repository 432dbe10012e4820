package com.inet.helpdesk.ticketmanager.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * This class to implement the SearchTag reaStepIds.
 *
 */
public class SearchTagReaStepIds extends SearchTag
{
    public static final String KEY = "reastepids";

    /**
     * Create the ReaStepIds searchTag
     */
    public SearchTagReaStepIds()
    {
        super(KEY, SearchDataType.Integer, false, 0);
    }

    /**
     * Step ids do not match free-text search terms.
     */
    @Override
    public boolean isTextSearchEnabled()
    {
        return false;
    }
}

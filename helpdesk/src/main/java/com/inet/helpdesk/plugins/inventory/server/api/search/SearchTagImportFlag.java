package com.inet.helpdesk.plugins.inventory.server.api.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A SearchTag for if a {@link IndexRecord} has been created by the import function. Not stable and subject to change!
 * 
 */
public class SearchTagImportFlag extends SearchTag
{

    /**
     * Key of this SearchTag
     */
    public static final String KEY = "imported";

    /**
     * Create a new SearchTagImportFlag
     */
    public SearchTagImportFlag()
    {
        // A plain Integer tag with no label map, unlike SearchTagArchived. Conditions refer to it
        // by KEY.
        super( KEY, SearchDataType.Integer, true, 100 );
    }

}

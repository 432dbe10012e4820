package com.inet.helpdesk.plugins.inventory.server.internal.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Collections;

/**
 * {@link SearchTag} which contains the ID (GUID) of an asset.
 *
 */
public class SearchTagAssetId extends SearchTag
{
    /**
     * Key of the tag.
     */
    public static final String KEY = "deviceid";

    /**
     * Create a new instance
     */
    public SearchTagAssetId()
    {
        // The token's string form is the single index term; a null token yields no terms.
        super( KEY, SearchDataType.ID, false, ( token, type ) -> {
            if( token == null )
            {
                return Collections.emptySet();
            }
            return Collections.singleton( token.toString() );
        }, 100);
    }

}

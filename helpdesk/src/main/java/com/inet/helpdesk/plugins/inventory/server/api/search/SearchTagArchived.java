package com.inet.helpdesk.plugins.inventory.server.api.search;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A SearchTag for if a {@link IndexRecord} has been archived or not. Not stable and subject to change!
 * 
 */
@InternalApi
public class SearchTagArchived extends SearchTag
{

    /**
     * Key of this SearchTag
     */
    public static final String KEY   = "archived";

    /**
     * the FALSE value to be shown in the Search String
     */
    public static final Integer FALSE = 0;

    /**
     * the TRUE value to be shown in the Search String
     */
    public static final Integer TRUE  = 1;

    /**
     * Create a new SearchTagArchived
     */
    public SearchTagArchived()
    {
        // The tag holds integer values with a map of labels. Only FALSE (0) and TRUE (1) are
        // expected.
        super( KEY, SearchDataType.IntegerMap, false, null, 100, () -> AssetManager.MSG.getMsg( "manager.history.archive" ), true );
    }

    @Override
    public @Nonnull Map<? extends Comparable<?>, String> getMapData()
    {
        // The keys must stay identical to FALSE and TRUE, because search conditions compare
        // against those constants. Map.of also rejects duplicate keys.
        return Map.of( SearchTagArchived.FALSE, Field.MSG.getMsg( "false" ),
                       SearchTagArchived.TRUE, Field.MSG.getMsg( "true" ) );
    }

    /**
     * Get the int representation if an {@link IndexRecord} is false or true
     * 
     * @param value of the IndexRecord
     * @return the int representation of the value
     */
    public static Integer valueAsInt( boolean value )
    {
        // true yields TRUE (1), false yields FALSE (0).
        return value
                ? TRUE
                : FALSE;
    }

}

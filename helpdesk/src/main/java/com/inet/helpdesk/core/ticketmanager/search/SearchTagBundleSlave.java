package com.inet.helpdesk.core.ticketmanager.search;

import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class represents the search tag for bundleSlave
 */
public class SearchTagBundleSlave extends SearchTag
{
    /** The keyword in configuration for this tag */
    public static final String KEY = "bundleslave";

    /** Use to represent false */
    public static final Integer FALSE = 0;
 
    /** Use to represent true */
    public static final Integer TRUE = 1;

    /** 
     * create new instance
     */
    public SearchTagBundleSlave()
    {
        // Integer map tag: its stored values are 0 and 1, shown with the labels returned by
        // getMapData().
        super( KEY, SearchDataType.IntegerMap, false, null, 100, () -> Tickets.MSG.getMsg( "searchtag.bundleSlave" ), true );
    }
    
    @Nonnull
    @Override
    public Map<? extends Comparable<?>, String> getMapData()
    {
        // Keys are the FALSE and TRUE constants, so stored values must be 0 or 1 to get a label.
        return Map.of(FALSE, Field.MSG.getMsg( "false" ), TRUE,
                Field.MSG.getMsg( "true" ));
    }

    /**
     * Converts a boolean flag into the associated integer.
     *
     * @param value the flag
     * @return {@link #TRUE} if the value is true, {@link #FALSE} otherwise.
     */
    public static Integer valueAsInt( boolean value )
    {
        return value ? TRUE : FALSE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isTextSearchEnabled()
    {
        // Text search on this tag is offered only when isSupporter() returns true.
        return HDUsersAndGroups.isSupporter();
    }
}

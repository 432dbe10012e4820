package com.inet.helpdesk.core.ticketmanager.ui.model;

import javax.annotation.Nonnull;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

/**
 * How the tickets of a list sorted by a column are put into groups: the key of the group of a ticket and the
 * group of a key.
 */
@InternalApi
public abstract class SortGroupInformation
{
    /** For columns without groups */
    public static final SortGroupInformation noSortGroups = new SortGroupInformation() {
        @Override
        public boolean supportsSortGroups()
        {
            return false;
        }

        @Override
        public String getSortGroupKey( TicketVO ticket )
        {
            return "";
        }

        @Override
        public SortGroup getSortGroupForKey( String sortGroupKey )
        {
            return null;
        }
    };

    /**
     * @return whether the column has groups
     */
    public boolean supportsSortGroups()
    {
        return true;
    }

    /**
     * @param ticket the ticket
     * @return the key of the group of the ticket, "" if it has no value
     */
    public abstract String getSortGroupKey( @Nonnull TicketVO ticket );

    /**
     * @param sortGroupKey the key of a group
     * @return the group
     */
    public abstract SortGroup getSortGroupForKey( String sortGroupKey );
}

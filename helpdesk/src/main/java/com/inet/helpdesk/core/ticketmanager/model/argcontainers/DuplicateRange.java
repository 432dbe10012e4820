package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import java.util.HashSet;
import java.util.Objects;

import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * A range of lines of a step's text that duplicates content of other steps (e.g. the quoted history of an
 * email). Serialized as JSON with the step.
 */
public class DuplicateRange
{
    private int              from;

    private int              to;

    private HashSet<Integer> ids;

    private GUID             uid;

    /**
     * For the JSON deserialization
     */
    DuplicateRange()
    {
    }

    /**
     * @param from the first line of the range
     * @param to the last line of the range
     * @param ids the IDs of the steps whose content is duplicated, can be null
     * @param uid the ID of the range, can be null
     */
    public DuplicateRange( int from, int to, @Nullable HashSet<Integer> ids, @Nullable GUID uid )
    {
        this.from = from;
        this.to = to;
        this.ids = ids;
        this.uid = uid;
    }

    /** @return the first line of the range */
    public int getFrom()
    {
        return from;
    }

    /** @return the last line of the range */
    public int getTo()
    {
        return to;
    }

    /** @return the IDs of the steps whose content is duplicated, can be null */
    public @Nullable HashSet<Integer> getIds()
    {
        return ids;
    }

    /** @return the ID of the range, can be null */
    public @Nullable GUID getUid()
    {
        return uid;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Integer.valueOf( from ), Integer.valueOf( to ), ids, uid );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof DuplicateRange) )
        {
            return false;
        }
        DuplicateRange other = (DuplicateRange)obj;
        return from == other.from && to == other.to && Objects.equals( ids, other.ids ) && Objects.equals( uid, other.uid );
    }

    @Override
    public String toString()
    {
        return "DuplicateRange[" + from + "-" + to + " ids=" + ids + " uid=" + uid + "]";
    }
}

/*
 * Immutable settings for a process run, holding a map from parallel ticket id to a latest start
 * value. The constructor takes its own copy and treats null as an empty map, and the getter hands
 * out a read-only view, so callers cannot change the stored map. equals and hashCode compare that
 * map alone.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

@JsonData
@Immutable
public class TicketProcessSettings
{

    private Map<GUID, Long> parallelTicketLatestStarts;

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result =
            prime * result + ( ( parallelTicketLatestStarts == null )
                                                                      ? 0
                                                                      : parallelTicketLatestStarts.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        TicketProcessSettings other = (TicketProcessSettings)obj;
        if( parallelTicketLatestStarts == null )
        {
            if( other.parallelTicketLatestStarts != null )
                return false;
        }
        else if( !parallelTicketLatestStarts.equals( other.parallelTicketLatestStarts ) )
            return false;
        return true;
    }

    /**
     * This constructor leaves the map null, which equals and hashCode treat as different from an
     * empty map.
     */
    private TicketProcessSettings()
    {

    }

    /**
     * @param parallelTicketLatestStarts
     */
    public TicketProcessSettings( Map<GUID, Long> parallelTicketLatestStarts )
    {
        if( parallelTicketLatestStarts == null )
            parallelTicketLatestStarts = new HashMap<>();
        // Because the map is copied, later changes to the caller's map do not reach these
        // settings.
        this.parallelTicketLatestStarts = new HashMap<>( parallelTicketLatestStarts );
    }

    /**
     * @return the parallelTicketLatestStarts
     */
    public Map<GUID, Long> getParallelTicketLatestStarts()
    {
        return Collections.unmodifiableMap( parallelTicketLatestStarts );
    }
}

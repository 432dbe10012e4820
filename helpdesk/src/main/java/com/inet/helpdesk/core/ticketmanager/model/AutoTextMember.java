package com.inet.helpdesk.core.ticketmanager.model;

import java.util.Objects;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A user or group that an auto text is shared with. Serialized as JSON with the auto text.
 */
public class AutoTextMember
{
    private GUID id;

    private Type type;

    /**
     * For the JSON deserialization
     */
    AutoTextMember()
    {
    }

    /**
     * @param id the ID of the user or group
     * @param type whether it is a user or a group
     */
    public AutoTextMember( GUID id, Type type )
    {
        this.id = id;
        this.type = type;
    }

    /** @return the ID of the user or group */
    public GUID getId()
    {
        return id;
    }

    /** @return whether it is a user or a group */
    public Type getType()
    {
        return type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( id, type );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof AutoTextMember) )
        {
            return false;
        }
        AutoTextMember other = (AutoTextMember)obj;
        return Objects.equals( id, other.id ) && type == other.type;
    }
}

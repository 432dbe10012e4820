package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Information zu Rechten eines Ticket:
 * ist es auf dem Client veränderbar, beendbar, etc.
 * 
 *
 */
@JsonData
public class TicketPermissionsInfo implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Permissions for a ticket
     *
     */
    public static enum TicketPermission
    {
        /**	Has permissions to edit the ticket */
        EDITABLE,
        /** Has permissions to finish the ticket*/
        FINISHABLE,
        /** Has permissions to answer the ticket*/
        ANSWERABLE,
        /** Has permissions to escalate the ticket*/
        ESCALATABLE,
        /** Has permissions to read the ticket*/
        READABLE,
        /** Has permissions to delete the ticket*/
        DELETABLE,
        /** Has permissions to comment the ticket*/
        COMMENTABLE,
        /** Has permissions to bundle a ticket */
        BUNDABLE
    };

    private ArrayList<TicketPermission> permissions;

    private TicketPermissionsInfo()
    {
        // for jackson parser
    }

    /**
     * Der Konstruktor
     * 
     * @param isEditable
     * @param isFinishable
     * @param isAnswerable
     * @param isEscalatable
     * @param isReadable
     */
    public TicketPermissionsInfo( boolean isEditable, boolean isFinishable, boolean isAnswerable, boolean isEscalatable, boolean isReadable )
    {
        // This constructor can only grant the first five permissions. DELETABLE, COMMENTABLE and
        // BUNDABLE have to be added later with addPermission.
        this.permissions = new ArrayList<>();
        if( isEditable )
        {
            this.permissions.add( TicketPermission.EDITABLE );
        }
        if( isFinishable )
        {
            this.permissions.add( TicketPermission.FINISHABLE );
        }
        if( isAnswerable )
        {
            this.permissions.add( TicketPermission.ANSWERABLE );
        }
        if( isEscalatable )
        {
            this.permissions.add( TicketPermission.ESCALATABLE );
        }
        if( isReadable )
        {
            this.permissions.add( TicketPermission.READABLE );
        }
    }

    public TicketPermissionsInfo( ArrayList<TicketPermission> permissions )
    {
        // The list is kept by reference. It must not be null if addPermission or the is* queries
        // are to be called.
        this.permissions = permissions;
    }

    public void addPermission( TicketPermission permission )
    {
        // Duplicates are not checked, so adding a permission twice makes the list longer, and
        // equals compares list sizes.
        permissions.add( permission );
    }

    /**
     * @return the isAnswerable
     */
    public boolean isAnswerable()
    {
        return permissions.contains( TicketPermission.ANSWERABLE );
    }

    /**
     * @return the isEditable
     */
    public boolean isEditable()
    {
        return permissions.contains( TicketPermission.EDITABLE );
    }

    /**
     * @return the isFinishable
     */
    public boolean isFinishable()
    {
        return permissions.contains( TicketPermission.FINISHABLE );
    }

    /**
     * @return the isEscalatable
     */
    public boolean isEscalatable()
    {
        return permissions.contains( TicketPermission.ESCALATABLE );
    }

    /**
     * @return the isReadable
     */
    public boolean isReadable()
    {
        return permissions.contains( TicketPermission.READABLE );
    }

    /**
     * @return true if the ticket can be deleted
     */
    public boolean isDeletable()
    {
        return permissions.contains( TicketPermission.DELETABLE );
    }

    /**
     * @return true if the ticket can be commented
     *
     */
    public boolean isCommentable()
    {
        return permissions.contains( TicketPermission.COMMENTABLE );
    }

    /**
     * @return true if the ticket can be bundled
     */
    public boolean isBundable()
    {
        return permissions.contains( TicketPermission.BUNDABLE );
    }

    /**
     * Returns the live list; changes to it alter this object's permissions.
     */
    public ArrayList<TicketPermission> getPermissions()
    {
        return permissions;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof TicketPermissionsInfo )
        {
            TicketPermissionsInfo tpi = (TicketPermissionsInfo)obj;
            if( tpi.permissions == null )
                return permissions == null;
            if( permissions == null )
                return false;
            // Order is ignored, but the lists must have the same length before membership is
            // checked.
            if( tpi.permissions.size() != permissions.size() )
                return false;
            for( TicketPermission tp : tpi.permissions )
            {
                if( !permissions.contains( tp ) )
                {
                    return false; // sobald ein TicketPermission nicht vorhanden ist, sind die permissionsets ungleich
                }
            }
            if( !tpi.permissions.containsAll( permissions ) )
                return false;
            return true;
        }
        else
        {
            // Any object that is not a TicketPermissionsInfo, including null, falls back to the
            // identity comparison of Object and so compares unequal.
            return super.equals( obj );
        }
    }

    @Override
    public int hashCode()
    {
        return permissions == null ? 0 : new HashSet<>( permissions ).hashCode();
    }
}

package com.inet.helpdesk.core.ticketmanager.fields.resource;

import java.util.Objects;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A resource (a group of supporters that tickets are assigned to)
 */
@JsonData
public class ResourceVO extends FieldVO implements Deletable
{
    private String  name;

    private int     parentID;

    private String  email;

    private int     escalationID;

    private double  hourlyRate;

    private int     msg;

    private long    permissionFlags;

    private boolean deleted;

    private ResourceVO()
    {
    }

    /**
     * @param id the ID
     * @param name the name
     * @param parentID the ID of the parent resource, 0 for none
     * @param email the email address
     * @param escalationID the ID of the resource that tickets are escalated to, 0 for none
     * @param hourlyRate the hourly rate
     * @param msg the notification settings
     * @param permissionFlags the settings flags
     * @param deleted whether the resource is deactivated
     */
    public ResourceVO( int id, String name, int parentID, String email, int escalationID, double hourlyRate, int msg,
                       long permissionFlags, boolean deleted )
    {
        super( id );
        this.name = name;
        this.parentID = parentID;
        this.email = email;
        this.escalationID = escalationID;
        this.hourlyRate = hourlyRate;
        this.msg = msg;
        this.permissionFlags = permissionFlags;
        this.deleted = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return name;
    }

    /** @return the ID of the parent resource, 0 for none */
    public int getParentID()
    {
        return parentID;
    }

    /** @return the email address */
    public String getEmail()
    {
        return email;
    }

    /** @return the ID of the resource that tickets are escalated to, 0 for none */
    public int getEscalationID()
    {
        return escalationID;
    }

    /** @return the hourly rate */
    public double getHourlyRate()
    {
        return hourlyRate;
    }

    /** @return the notification settings */
    public int getMsg()
    {
        return msg;
    }

    /** @return the settings flags */
    public long getPermissionFlags()
    {
        return permissionFlags;
    }

    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Integer.valueOf( getId() ), name, Integer.valueOf( parentID ), email );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof ResourceVO) )
        {
            return false;
        }
        ResourceVO other = (ResourceVO)obj;
        return getId() == other.getId() && parentID == other.parentID && escalationID == other.escalationID
                        && Double.compare( hourlyRate, other.hourlyRate ) == 0 && msg == other.msg
                        && permissionFlags == other.permissionFlags && deleted == other.deleted
                        && Objects.equals( name, other.name ) && Objects.equals( email, other.email );
    }
}

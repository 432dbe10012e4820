/*
 * Holds one resource of a tree: id, name and full path, rights and message bit masks, e-mail,
 * message text with start and end time, hourly rate, escalation resource and display image.
 * setParentResource keeps the parent link and the parent's child list in step, and children are
 * read back by index. The numeric parent and escalation ids are stored apart from the linked
 * objects, and the object setters do not update them.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.model.Resource;

import java.util.ArrayList;
import java.util.Date;

/**
 *
 * Model objekt mit den Ressourcen daten.
 *
 */
public class ResourceModel extends ImageDisplayables implements Resource, ModelObject
{
    /**
     * bit 1 (32 bit system)
     */
    public static final int BIT_DELETE_IN_RESOURCE = 1;

    /**
     * bit 2 (32 bit system)
     */
    public static final int BIT_CHANGE_OWNER_IN_RESOURCE = 2;

    /**
     * bit 1 (32 bit system)
     */
    public static final int NETSEND_MESSAGES_TO_USER = 1;

    /**
     * bit 2 (32 bit system)
     */
    public static final int NETSEND_MESSAGES_TO_COMPUTER = 2;

    /**
     * bit 3 (32 bit system)
     */
    public static final int SYSTRAY_MESSAGES = 4;
    
    /**
     * bit 4 (32 bit system)
     */
    public static final int TOOLKIT_BEEP_MESSAGES = 8;

    /**
     * Selectors for setImageToDisplay. getImageName maps the last three to image names, and maps
     * NO_IMAGE, like any other value, to an empty name.
     */
    public static final int NO_IMAGE = 0;

    public static final int FULL_MEMBER_IMAGE = 1;

    public static final int READ_ACCESS_IMAGE = 2;

    public static final int NO_ACCESS_IMAGE = 3;

    private final int resourceId;
    
    /**
     * Kept separately from parentResource; neither setter updates the other.
     */
    private int parentResourceId;
    
    /**
     * Independent of escalationResource; setting one leaves the other unchanged.
     */
    private int escalationResourceId;
    
    /**
     * A value of 3 has both the delete bit and the owner-change bit set.
     */
    private int rights; // 32 bit per int, deletebit = 0x1, ownerchange = 0x2
    
    private int messagesToDeliver;
    
    /**
     * Defaults to the full-member image until setImageToDisplay is called.
     */
    private int imageToDisplay = FULL_MEMBER_IMAGE;
    
    private boolean deleted;
    
    private String name;
    
    private String fullPath;
    
    private String emailAddress;
    
    private String resourceMessageText;
    
    private Date resourceMessageStartTime;
    
    private Date resourceMessageEndTime;
    
    private Number hourlyRate;
    
    private ResourceModel escalationResource;
    
    private ResourceModel parentResource;

    /**
     * Created when the first child is added; null means no children, which the count and index
     * getters treat as empty.
     */
    private ArrayList<ResourceModel> subResources;

    public ResourceModel( final int resourceId )
    {
        this.resourceId = resourceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResourceId()
    {
        return resourceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }
    
    public void setName( final String name )
    {
        // The first name also becomes the full path when none is set yet, and later names leave
        // the path alone. For example, setName("A") then setName("B") keeps full path "A".
        if ( fullPath == null )
        {
            fullPath = name;
        }
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRights()
    {
        return rights;
    }
    
    public void setRights( int rights )
    {
        this.rights = rights;
    }

    public Number getHourlyRate()
    {
        return hourlyRate;
    }

    public void setHourlyRate( Number hourlyRate )
    {
        this.hourlyRate = hourlyRate;
    }

    public int getParentResourceId()
    {
        return parentResourceId;
    }
    
    public void setParentResourceId( int parentResourceId )
    {
        this.parentResourceId = parentResourceId;
    }
    
    public ResourceModel getParentResource()
    {
        return parentResource;
    }
    
    /**
     * Also adds this resource to the new parent's children and removes it from the previous
     * parent's list. Setting the same parent again changes nothing.
     */
    public void setParentResource( final ResourceModel parentResource )
    {
        // Identity check, so setting the same parent again adds no duplicate entry to its child
        // list.
        if ( this.parentResource == parentResource )
        {
            return;
        }
        if ( this.parentResource != null )
        {
            // Detaches from the old parent first, so a resource appears in at most one child list
            // at a time.
            this.parentResource.subResources.remove( this );
        }
        this.parentResource = parentResource;
        if ( parentResource != null )
        {
            // addSubResource is private, so this call is the only way a child list grows.
            parentResource.addSubResource( this );
        }
    }

    private void addSubResource( final ResourceModel subResource )
    {
        if ( subResource == null )
        {
            // Unreachable from setParentResource, which passes this.
            throw new IllegalArgumentException( "null values not supported" );
        }
        if ( subResources == null )
        {
            subResources = new ArrayList<ResourceModel>();
        }
        subResources.add( subResource );
    }

    public int getSubResourceCount()
    {
        if ( subResources == null )
        {
            return 0;
        }
        else
        {
            return subResources.size();
        }
    }

    public ResourceModel getSubResourceAt( final int index )
    {
        // Returns null instead of throwing for a negative index, an index past the end, or a
        // resource with no children.
        if ( subResources == null || index < 0 || index >= subResources.size() )
        {
            return null;
        }
        else
        {
            return subResources.get( index );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeleted( final boolean deleted )
    {
        this.deleted = deleted;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddresse( String emailAddress )
    {
        this.emailAddress = emailAddress;
    }

    public int getEscalationResourceId()
    {
        return escalationResourceId;
    }
    
    public void setEscalationResourceId( int escalationResourceId )
    {
        this.escalationResourceId = escalationResourceId;
    }
    
    public ResourceModel getEscalationResource()
    {
        return escalationResource;
    }

    public void setEscalationResource( ResourceModel escalationResource )
    {
        // Stores the link only; escalationResourceId stays unchanged.
        this.escalationResource = escalationResource;
    }

    public String getResourceMessageText()
    {
        return resourceMessageText;
    }

    public void setResourceMessageText( String resourceMessageText )
    {
        this.resourceMessageText = resourceMessageText;
    }

    public Date getResourceMessageStartTime()
    {
        return resourceMessageStartTime;
    }
    
    public void setResourceMessageStartTime( Date resourceMessageStartTime )
    {
        this.resourceMessageStartTime = resourceMessageStartTime;
    }

    public Date getResourceMessageEndTime()
    {
        return resourceMessageEndTime;
    }

    public void setResourceMessageEndTime( Date resourceMessageEndTime )
    {
        this.resourceMessageEndTime = resourceMessageEndTime;
    }

    public int getMessagesToDeliver()
    {
        return messagesToDeliver;
    }
    
    public void setMessagesToDeliver( int messagesToDeliver )
    {
        this.messagesToDeliver = messagesToDeliver;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getImageName()
    {
        // A deleted resource shows the delete image whatever image was selected.
        if ( deleted )
        {
            return "delete_16.gif";
        }
        switch ( imageToDisplay )
        {
            case FULL_MEMBER_IMAGE:
                return "resources_16.gif";
            case READ_ACCESS_IMAGE:
                return "resources_read_16.gif";
            case NO_ACCESS_IMAGE:
                return "resource_forign_16.gif";
        }
        return "";
    }

    public void setImageToDisplay( final int imageToDisplay )
    {
        this.imageToDisplay = imageToDisplay;
    }

    @Override
    public int getKey()
    {
        return getResourceId();
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public void setFullPath( String fullPath )
    {
        this.fullPath = fullPath;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Lists show the full path, which is null until setName or setFullPath has set one.
        return getFullPath();// Methode des combobox Renderers
    }
}

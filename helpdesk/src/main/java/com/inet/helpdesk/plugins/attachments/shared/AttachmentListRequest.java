package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.general.ContextType;

/**
 * Request the list all attachments (inc. old eMails)
 *
 */
@JsonData
public class AttachmentListRequest
{
    /**
     * Ticket ID or context id (article id)
     */
    private Integer key;

    /**
     * Defines the location <b>from</b> where we want to retrieve the attachments
     *
     * On server-side you may have to use the <code>getTicket</code> method
     * to get the right file-path.
     */
    private AttachmentOwnerType location;

    /**
     * The type of selection
     */
    private ContextType type;

    /**
     * @return the key ticket id or context id (article id)
     */
    public Integer getKey()
    {
        // Either a ticket id or an article id, depending on location. It is null until set.
        return key;
    }

    /**
     * @param key the key ticket id or context id (article id)
     */
    public void setKey( Integer key )
    {
        // No check is made; null is accepted.
        this.key = key;
    }

    /**
     * @return the location
     */
    public AttachmentOwnerType getLocation()
    {
        return location;
    }

    /**
     * @param location the location to set
     */
    public void setLocation( AttachmentOwnerType location )
    {
        this.location = location;
    }

    /**
     * @return the type
     */
    public ContextType getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType( ContextType type )
    {
        // Independent of location; both are set separately and neither is validated here.
        this.type = type;
    }

}

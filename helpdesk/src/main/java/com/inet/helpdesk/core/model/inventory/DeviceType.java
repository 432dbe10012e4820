package com.inet.helpdesk.core.model.inventory;

import java.io.Serializable;

import com.inet.annotations.JsonData;

/**
 * A type of devices of the inventory: its ID, name and image. Serialized as JSON for the clients.
 */
@JsonData
public class DeviceType implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int               id;

    private String            displayName;

    private String            image;

    private DeviceType()
    {
    }

    /**
     * @param id the ID
     * @param displayName the name
     * @param image the name of the image, can be null
     */
    public DeviceType( int id, String displayName, String image )
    {
        this.id = id;
        this.displayName = displayName;
        this.image = image;
    }

    /** @return the ID */
    public int getId()
    {
        return id;
    }

    /** @return the name */
    public String getDisplayName()
    {
        return displayName;
    }
}

package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

/**
 * Available device types for the datasource.
 */
@JsonData
public class DeviceType
{
    /**
     * Gson needs a no-argument constructor. It is private, so other code must use the
     * three-argument one.
     */
    @SuppressWarnings("unused")
    private DeviceType()
    {
        //gson
    }

    /**
     * @param gerTypeId the unique id of the devicetype used by HD
     * @param displayName the name that is displayed for the device on HD
     * @param image the image that is displayed in the selection field on HD
     */
    public DeviceType( int gerTypeId, String displayName, String image )
    {
        // All three values also have setters, so a DeviceType can still change after it is built.
        this.gerTypeId = gerTypeId;
        this.displayName = displayName;
        this.image = image;
    }

    /**
     * This is a primitive int, so a value missing from the JSON becomes 0, not null.
     */
    private int gerTypeId;

    /**
     * @return the type id of this DeviceType
     */
    public int getGerTypeId()
    {
        return gerTypeId;
    }

    /**
     * @param gerTypeId the type id of this DeviceType
     */
    public void setGerTypeId( int gerTypeId )
    {
        this.gerTypeId = gerTypeId;
    }

    private String displayName;

    /**
     * @return the localized name of this DeviceType
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @param displayName the localized name of this DeviceType
     */
    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    private String image;

    /**
     * @param image the image representing this DeviceType
     */
    public void setImage( String image )
    {
        this.image = image;
    }

    /**
     * @return the image representing this DeviceType
     */
    public String getImage()
    {
        return image;
    }
}

package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Available Device types for this import to be mapped to.
 */
@JsonData
public class DeviceTypesResponseData
{

    /**
     * Sent under the field name "entries" whatever the accessors are called. It is null until
     * setDeviceTypes is called.
     */
    private ArrayList<DeviceType> entries;

    /**
     * @return the list of available device types
     */
    public ArrayList<DeviceType> getDeviceTypes()
    {
        return entries;
    }

    /**
     * @param deviceTypes the list of available device types
     */
    public void setDeviceTypes( ArrayList<DeviceType> deviceTypes )
    {
        this.entries = deviceTypes;
    }
}

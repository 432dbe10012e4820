/*
 * Single manager of the device types in tblGeraeteTypen. It turns a type's symbol name into an
 * icon URL of the requested size.
 */
package com.inet.helpdesk.core.ticketmanager.fields.devicetype;

import java.net.URL;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

/**
 * The device types of the inventory, read from tblGeraeteTypen.
 */
public class DeviceTypeManager extends GenericFieldsManager<DeviceTypeVO>
{
    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static final DeviceTypeManager INSTANCE = new DeviceTypeManager();

    private DeviceTypeManager()
    {
        super( DeviceTypeVO.class, "tblGeraeteTypen" );
    }

    /**
     * @return the instance
     */
    public static DeviceTypeManager getInstance()
    {
        return INSTANCE;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        DeviceTypeVO type = get( id );
        // A missing type, a null symbol and an empty symbol each give no icon (null) without any
        // image lookup.
        if( type == null || type.getSymbol() == null || type.getSymbol().isEmpty() )
        {
            return null;
        }
        return resolveImageURL( type.getSymbol(), size );
    }
}

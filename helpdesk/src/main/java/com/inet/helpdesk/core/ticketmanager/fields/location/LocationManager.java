/*
 * Singleton manager for location entries of table tblGebaeude, built on the generic field manager;
 * it adds only icon lookup, which returns a delete image for locations flagged deleted and
 * otherwise asks the images connector for a data image keyed by the location id.
 */
package com.inet.helpdesk.core.ticketmanager.fields.location;

import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

import javax.annotation.Nullable;

public class LocationManager extends GenericFieldsManager<LocationVO> {

    private static LocationManager manager = new LocationManager();

    private LocationManager()
    {
        super(LocationVO.class, "tblGebaeude");
    }

    public static LocationManager getInstance() {
        return manager;
    }

    @Override
    public URL getIcon(int id, int size) {
        LocationVO customer = get(id);
        // An unknown id gives null here and still falls through to the connector lookup.
        if(customer != null && customer.isDeleted()) {
            return resolveImageURL( "delete_16.gif", size);
        }
        return ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class).getDataImage(5, String.valueOf(id), size);
    }

    @Override
    protected @Nullable Integer getFieldTypeKeyForIcon()
    {
        return 5;
    }

}

package com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 *
 * Manager for vendors
 *
 */
public class AssetVendorManager extends GenericFieldsManager< AssetVendor >
{
    /**
     * Shared instance returned by getInstance; the public constructor still allows separate
     * instances.
     */
    private static AssetVendorManager INSTANCE = new AssetVendorManager();

    /**
     * Create a new vendor manager using the table tblVerkaeufer.
     */
    public AssetVendorManager()
    {
        super( AssetVendor.class, "tblVerkaeufer" );
    }

    @Override
    public URL getIcon( int id, int width )
    {
        // Icon path is built from the id, e.g. id 3 gives "data/16/3".
        return resolveImageURL( "data/16/" + id, width );
    }

    /**
     * Get the instance of this manager.
     * @return the instance
     */
    public static AssetVendorManager getInstance()
    {
        return INSTANCE;
    }
}

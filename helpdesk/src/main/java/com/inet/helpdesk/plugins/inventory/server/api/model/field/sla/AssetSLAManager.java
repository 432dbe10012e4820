package com.inet.helpdesk.plugins.inventory.server.api.model.field.sla;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

public class AssetSLAManager extends GenericFieldsManager< AssetSLA >
{
    /**
     * Single shared instance; the constructor is private, so getInstance is the only way to reach
     * it.
     */
    private static final AssetSLAManager INSTANCE = new AssetSLAManager();
    /**
     * Create a new SLA manager using the table tblSLA.
     */
    private AssetSLAManager()
    {
        super( AssetSLA.class, "tblSLA" );
    }

    @Override
    public URL getIcon( int id, int width )
    {
        // Icon path is built from the id, e.g. id 5 gives "data/17/5".
        return resolveImageURL( "data/17/" + id, width );
    }

    /**
     * Get the instance of this manager.
     * @return the instance
     */
    public static AssetSLAManager getInstance()
    {
        return INSTANCE;
    }

}

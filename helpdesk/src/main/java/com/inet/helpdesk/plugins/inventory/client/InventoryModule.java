/*
 * Describes the inventory entry in the application's module list: a localized name and
 * description, the "/inventory" path, an icon chosen by requested size, a fixed color, and
 * INVENTORY_READ as the required permission. The module reports itself as not internal.
 */
package com.inet.helpdesk.plugins.inventory.client;

import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * Angular module for Inventory
 */
public class InventoryModule extends AngularModule
{

    @Override
    public String getName()
    {
        return InventoryServerPlugin.CLIENT_MSG.getMsg( "inventory.title" );
    }

    @Override
    public String getPath()
    {
        // Equals the path that InventoryAngularApplicationServlet passes to its super constructor,
        // so the module and the servlet refer to the same page.
        return "/inventory";
    }

    @Override
    public String getDescription()
    {
        return InventoryServerPlugin.CLIENT_MSG.getMsg( "inventory.description" );
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        // Returns the smallest bundled icon that is at least the requested size. A request for 40
        // fails the 16, 24 and 32 checks and gets the 48 pixel image. Zero or negative sizes get
        // 16, and anything above 256 gets 512.
        if( size <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_16.png" );
        }
        if( size <= 24 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_24.png" );
        }
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_32.png" );
        }
        if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_48.png" );
        }
        if( size <= 64 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_64.png" );
        }
        if( size <= 96 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_96.png" );
        }
        if( size <= 128 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_128.png" );
        }
        if( size <= 256 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_256.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_512.png" );
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return InventoryServerPlugin.INVENTORY_READ;
    }

    @Override
    public String getColor()
    {
        return "#080681";
    }

}

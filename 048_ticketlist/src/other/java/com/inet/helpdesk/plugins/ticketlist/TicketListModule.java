/*
 * Describes the ticket list entry of the web client: its path /ticketlist, its localized name and
 * description, its colour and its icons. It requires authentication, returns no required
 * permission, is not internal and is not available in recovery mode.
 */
package com.inet.helpdesk.plugins.ticketlist;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The WebGUI Module to the plugin.
 */
public class TicketListModule extends AngularModule
{

    private static final long serialVersionUID = 1L;

    /**
     * The server plugin passes this path to the servlet constructor, so the module and its servlet
     * answer on the same path.
     */
    static final String PATH = "/ticketlist";

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int size )
    {
        // Sizes up to 32 get the 32-pixel icon; any larger request, say 64, gets the 96-pixel one.
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/images/ticketlist_32.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/images/ticketlist_96.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor() {
        return "#148A7A";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return TicketListServerPlugin.MSG.getMsg( "moduleDescription" );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return TicketListServerPlugin.MSG.getMsg( "moduleName" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return PATH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authenticationRequired() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean availableInRecovery() {
        return false;
    }

}

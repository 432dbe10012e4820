/*
 * Describes the knowledge base as a module of the Angular web interface: its path, localized name
 * and description, accent color, icons by size, required permission and availability flags. The
 * icon lookup maps a requested size to the smallest bundled image that is at least that large.
 * Name and description come from the plugin's message bundle, so they follow the active language.
 */
package com.inet.helpdesk.plugins.knowledgebase;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

public class KnowledgeBaseModule extends AngularModule
{
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so other classes in this package can use the same path value.
     */
    static final String PATH = "/knowledgebase";

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int size )
    {
        // Thresholds are checked in ascending order. For example, size 100 fails the 32 and 96
        // checks and gets the 128 image, and anything above 256 falls through to the 512 image.
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/knowledgebase/client/images/knowledgebase_32.png" );
        }
        if( size <= 96 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/knowledgebase/client/images/knowledgebase_96.png" );
        }
        if( size <= 128 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/knowledgebase/client/images/knowledgebase_128.png" );
        }
        if( size <= 256 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/knowledgebase/client/images/knowledgebase_256.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/plugins/knowledgebase/client/images/knowledgebase_512.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor()
    {
        return "#15648E";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return KnowledgeBaseServerPlugin.MSG.getMsg( "moduleDescription" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return KnowledgeBaseServerPlugin.MSG.getMsg( "moduleName" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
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
    public Permission getRequiredPermission()
    {
        // A user needs this plugin permission to get this module.
        return KnowledgeBaseServerPlugin.KNOWLEDGE_BASE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean availableInRecovery()
    {
        return false;
    }
}

package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.PluginDataCacheUpdater;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.shared.rpc.RPCUtils;

import javax.annotation.Nonnull;

/**
 * Synchronizes the process data cache with the server data version
 */
public class ProcessDataHandlerUpdater implements PluginDataCacheUpdater
{

    /**
     * The data handler containing the cache
     */
    @Nonnull
    private final ProcessDataHandler handler;

    @Inject
    public ProcessDataHandlerUpdater( @Nonnull ProcessDataHandler handler )
    {
        this.handler = handler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCachedDataVersion()
    {
        return handler.getCachedVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyServerResponse( String jsonData, SessionDataProvider sessionData )
    {
        if( jsonData != null )
        { //the server has updated the data version, we want to update its version
            // Only a strictly newer server version triggers a reload; equal or older versions are
            // ignored. While the cache is invalid (-1), any non-negative version triggers one.
            long newVersion = RPCUtils.fromJson( jsonData, Long.class );
            if( newVersion > handler.getCachedVersion() )
            {
                handler.updateData();
            }
        }
    }

}

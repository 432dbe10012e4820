package com.inet.helpdesk.plugins.inventory.server.api.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * The {@link AssetClientListener} listens for changes to the asset and tells the client about the changes of the asset
 * 
 */
public interface AssetClientListener
{

    /**
     * Asset has been changed
     * 
     * @param clientId the client
     * @param assetId the asset
     * @param asset the new asset if it was changed. Null if not changed.
     */
    public void assetChanged( String clientId, GUID assetId, @Nullable AssetView asset );

    /**
     * Error has occurred and the client should be informed about
     * 
     * @param clientId the clients id
     * @param throwable the error
     * @param assetId the asset the error belongs to
     */
    public default void sendError( String clientId, Throwable throwable, GUID assetId )
    {

    }

}

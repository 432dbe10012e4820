package com.inet.helpdesk.plugins.inventory.server.api.tree;

/**
 * Callback interface for asset data
 * 
 */
public interface AssetTreeListener
{

    /**
     * Method for delivering changes
     * 
     * @param clientId for a single client
     * @param treeEvent changes to the tree
     */
    public void sendChanges( String clientId, AssetTreeUpdateEvent treeEvent );

    /**
     * Telling the client about an error
     * 
     * @param clientId for a single client
     * @param th the error
     */
    public default void sendError( String clientId, Throwable th )
    {
        // default empty
    }

}

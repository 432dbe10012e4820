package com.inet.helpdesk.plugins.inventory.server.api.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;

import java.util.List;

/**
 * This is a Callback interface for the asset data
 * 
 */
public interface AssetStructureListener
{

    /**
     * method for delivering changes
     * 
     * @param clientId for a single client
     * @param parentNode the node the changes belong to
     * @param updateEvent changes to structure
     * @param wantedColumns the fields of the columns to display
     */
    public void sendChanges( String clientId,
                             AssetNodeIdentifier parentNode,
                             AssetTreeUpdateEvent updateEvent,
                             List<AssetFieldDefinition> wantedColumns );

    /**
     * Send error to client
     * 
     * @param clientId for a single client
     * @param throwable the error
     */
    public default void sendError( String clientId, Throwable throwable )
    {
        // default empty
    }

}

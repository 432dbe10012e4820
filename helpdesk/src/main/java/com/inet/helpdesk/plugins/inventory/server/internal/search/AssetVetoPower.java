/*
 * Holds back the start of the search engine until the inventory search index is ready.
 * checkForVeto starts a thread that runs the manager's search engine initialization and
 * immediately returns the semaphore of the shared SearchIndexVeto. AssetSearchEngine.init sets
 * that veto's status through getIndexVeto.
 */
package com.inet.helpdesk.plugins.inventory.server.internal.search;

import com.inet.helpdesk.plugins.inventory.server.internal.AssetManagerImpl;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.SearchIndexVeto;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * {@link VetoPower} for starting the search engine, which vetoes until the inventory search index is initialized.
 *
 */
public class AssetVetoPower implements VetoPower
{
    /**
     * VetoType of the inventory search index
     */
    public static final VetoType VETO_TYPE = new VetoType( "inventory", 610 );

    private SearchIndexVeto indexVeto;

    private AssetManagerImpl manager;

    public AssetVetoPower( AssetManagerImpl manager)
    {
        this.indexVeto = new SearchIndexVeto( "Inventory Search Index" );
        this.manager = manager;
    }

    @Override
    public VetoSemaphore checkForVeto()
    {
        // Each call starts a new initializer thread; an IOException from initialization is only
        // logged.
        new Thread( () -> {
            try
            {
                manager.initializeSearchEngine();
            }
            catch( IOException ex )
            {
                InventoryServerPlugin.LOGGER.error( ex );
            }
        }, "Inventory Initializer" ).start();
        // Returned without waiting for the thread; the semaphore follows the status changes made
        // during index initialization.
        return indexVeto.getVetoSemaphore();
    }

    @Override
    public @Nonnull VetoType getType()
    {
        return VETO_TYPE;
    }

    /**
     * Exposes the veto so that index initialization can report its start, finish or failure.
     */
    public SearchIndexVeto getIndexVeto()
    {
        return indexVeto;
    }

}

/*
 * Offers a maintenance cache action that starts a re-index of the knowledge base search and
 * reports the indexer's state. updateAction fetches the current IndexerStatus from the
 * KnowledgeBaseConnector's indexer and stores it in a field, which getIndexerStatus returns until
 * the next update. The action is enabled only after vetoFinished has marked the knowledge base as
 * initialized and while no indexing is running. executeAction calls reIndex and returns the
 * default message.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.cache;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.search.index.IndexerStatus;

import javax.annotation.Nullable;

/**
 * Cache action for rebuilding knowledge base search index.
 */
@JsonData
public class KnowledgebaseSearchCacheAction extends MaintenanceCacheAction implements ServerPluginManagerListener
{

    private static final int INDEXER_COUNT_NOT_AVAILABLE = -1;

    /**
     * Initial status reports not running, so getIndexerStatus returns a non-null value before the
     * first updateAction.
     */
    private IndexerStatus indexerStatus = new IndexerStatus( false, 0L, -1L, 0L );

    private boolean knowledgeBaseInitialized;

    /**
     * Create a new {@link MaintenanceCacheAction}
     */
    public KnowledgebaseSearchCacheAction()
    {
        super( "reloadKnowledgebaseSearchCache" );
    }

    /**
     * Update the action.
     */
    @Override
    public void updateAction()
    {
        indexerStatus = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class )
                .getIndexer().getIndexerStatus();
        setDefaultState( indexerStatus.isRunning() );
        // Blocks a second re-index while one is running, and any re-index before vetoFinished has
        // set the flag.
        setEnabled( !indexerStatus.isRunning() && knowledgeBaseInitialized );
    }

    /**
     * Execute the action.
     */
    @Override
    public String executeAction() throws ClientMessageException
    {
        ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class ).getIndexer().reIndex();
        return getDefaultExecuteActionMessage();
    }

    /**
     * React on finished server plugin inits.
     */
    @Override
    public void vetoFinished( @Nullable VetoType vetoType )
    {
        // A null veto type is accepted as well as the knowledge base plugin's own type; nothing
        // here resets the flag to false.
        if( vetoType == KnowledgeBaseServerPlugin.VETO_TYPE || vetoType == null )
        {
            this.knowledgeBaseInitialized = true;
        }
    }

    /**
     * Get the indexer status.
     *
     * @return indexer status
     */
    public IndexerStatus getIndexerStatus()
    {
        return indexerStatus;
    }

}

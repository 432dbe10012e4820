package com.inet.helpdesk.plugins.knowledgebase.server.cache;

import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.search.index.IndexerStatus;

/**
 * This class is the extension implementation for {@link MaintenanceCacheExtension}. It's used to control the cache
 * action for rebuilding the knowledge base search index.
 */
public class KnowledgebaseSearchCacheExtension implements MaintenanceCacheExtension
{

    private KnowledgebaseSearchCacheAction cacheAction;

    /**
     * Create a new {@link MaintenanceCacheExtension}
     *
     * @param cacheAction cache action for rebuilding the knowledge base search index.
     */
    public KnowledgebaseSearchCacheExtension( KnowledgebaseSearchCacheAction cacheAction )
    {
        this.cacheAction = cacheAction;
    }

    @Override
    public MaintenanceCacheAction getCacheAction()
    {
        return cacheAction;
    }

    /**
     * Get the title for the search cache table row.
     *
     * @return title
     */
    @Override
    public String getTitle()
    {
        return KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.searchCache.title" );
    }

    /**
     * Get the description for the search cache table row.
     *
     * @return description
     */
    @Override
    public String getDescription()
    {
        return KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.searchCache.description" );
    }

    /**
     * Get the details message for the search cache table row.
     *
     * @return details message
     */
    @Override
    public String getDetailsMessage()
    {
        // Uses the status cached by the action's last updateAction call, not a fresh query.
        IndexerStatus idx = cacheAction.getIndexerStatus();
        return KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.searchCache.detailsmessage",
                idx.getStatistics() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDetailsLink()
    {
        return null;
    }

    /**
     * Check if the details message needs polling.
     */
    @Override
    public boolean getNeedsPolling()
    {
        // Polling continues only while the cached status reports a running indexer.
        return cacheAction.getIndexerStatus().isRunning();
    }

    /**
     * Get the progress in percent of the indexer.
     */
    @Override
    public int getProgress()
    {
        IndexerStatus indexerStatus = cacheAction.getIndexerStatus();
        // Percentage of indexed items, rounded down; for example, 250 of 1000 gives 25. Returns -1
        // when the indexer is not running.
        return cacheAction.getIndexerStatus().isRunning()
                ? (int)Math.floor( (double) indexerStatus.getIndexed() / indexerStatus.getToBeIndexed() * 100 )
                : -1;
    }

}

package com.inet.helpdesk.plugins.knowledgebase.server.datacare;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedLocationCleanupExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Implementation of {@link MaintenanceDeactivatedLocationCleanupExtension}. This class provides methods for
 * checking and cleaning up articles that still use deactivated locations.
 */
public class MaintenanceDeactivatedLocationCleanupExt implements MaintenanceDeactivatedLocationCleanupExtension
{

    /**
     * Searches for articles using one of these locations. The result is the number of articles that
     * still use one of the {@code deactivatedLocations}.
     *
     * @param deactivatedLocations deactivated locations
     * @return the number of articles that still use one of the {@code deactivatedLocations}
     */
    @Override
    public int findWidgetsStillUsingLocation( List<LocationVO> deactivatedLocations )
    {
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        try
        {
            // Counts the article ids the connector returns for the given locations.
            return knowledgeBaseConnector.getArticlesUsingLocation( deactivatedLocations ).size();
        }
        catch( ServerDataException e )
        {
            throw new PersistenceException( e );
        }
    }

    /**
     * Removes the location from every article that uses one of the deactivated locations and sets the article
     * back to review. Each changed article is written to the log.
     */
    @Override
    public void cleanUpWidgetsStillUsingOneOfLocations( List<LocationVO> deactivatedLocations )
    {
        // Each matched article loses its location and goes back to review. This runs one article
        // at a time with no batching.
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        try
        {
            List<Integer> articlesUsingLocation = knowledgeBaseConnector.getArticlesUsingLocation( deactivatedLocations );
            for( Integer id : articlesUsingLocation )
            {
                Article article = knowledgeBaseConnector.getArticle( id );
                // -1 is the value the location filter in MaintenanceLocationCleanupExtensionImpl
                // excludes (locationId > -1).
                article.setLocationId( -1 );
                article.setPublishState( PublishState.INREVIEW );
                knowledgeBaseConnector.updateArticle( article );
                KnowledgeBaseServerPlugin.LOGGER.info( "[Maintenance] Unpublished article "+id+" because the location was deleted" );
            }
        }
        catch( ServerDataException e )
        {
            // Wraps the checked data exception, so a failure partway leaves earlier articles
            // already updated.
            throw new PersistenceException( e );
        }
    }
}

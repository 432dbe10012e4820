package com.inet.helpdesk.plugins.knowledgebase.server.datacare;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceLocationCleanupExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the extension implementation for the {@link MaintenanceLocationCleanupExtension}. This class
 * influences which location is allowed to delete. {@link #filterUnusedLocations(List)} checks if a location is used in
 * article. If the location is in article it could not be deleted.
 */
public class MaintenanceLocationCleanupExtensionImpl implements MaintenanceLocationCleanupExtension
{

    /**
     * Modifies the given list in place; every location id that an article still uses is removed
     * from it.
     */
    @Override
    public void filterUnusedLocations( List<Integer> locationsToDelete )
    {
        ArrayList<Integer> articleLocations = new ArrayList<Integer>();
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        try
        {
            // Replaces the empty default list; on failure the caller's list is left unchanged.
            articleLocations = knowledgeBaseConnector.getArticleLocations();
        }
        catch( ServerDataException e )
        {
            throw new PersistenceException( e );
        }
        // removeAll drops every occurrence of a used id, including duplicates in the caller's
        // list.
        locationsToDelete.removeAll( articleLocations );
    }

    /**
     * Get the where part to filter the used locations in articles.
     *
     * @return the where part that is concatenated with AND to the query
     */
    @Override
    public String getAdditionsWherePart()
    {
        // Starts with "AND" because it is appended to an existing condition. Locations that are
        // NULL or -1 and below are ignored, so articles without a location never block a deletion.
        return "AND Not tblGebaeude.GebID IN(Select tblKnowledgeBase.locationId FROM tblKnowledgeBase WHERE ( tblKnowledgeBase.locationId IS NOT NULL AND tblKnowledgeBase.locationId>-1) GROUP BY tblKnowledgeBase.locationId) ";
    }
}

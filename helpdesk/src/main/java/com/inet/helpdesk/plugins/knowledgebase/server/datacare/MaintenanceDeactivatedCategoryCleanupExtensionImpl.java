package com.inet.helpdesk.plugins.knowledgebase.server.datacare;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedCategoryCleanupExtension;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Implementation of {@link MaintenanceDeactivatedCategoryCleanupExtension}. This class provides methods for checking
 * and cleaning up articles that use deactivated categories.
 */
public class MaintenanceDeactivatedCategoryCleanupExtensionImpl
    implements MaintenanceDeactivatedCategoryCleanupExtension
{

    /**
     * Find a count of all articles using a category contained in the given collection.
     *
     * @param categories categories
     * @return a count of all articles using a category contained in the given collection
     * @throws ServerDataException if the number of articles could not be determined
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC",
                         justification = "Only a fixed number of placeholders is concatenated." )
    public int findArticlesUsingOneOfCategories( List<CategoryVO> categories ) throws ServerDataException
    {
        // An empty list returns early because it would produce "IN ()", which is not valid SQL.
        if( categories.isEmpty() )
        {
            return 0;
        }
        // The placeholder count must equal the number of categories so that setCategoryIds binds
        // every parameter.
        String sql = "SELECT COUNT(*) FROM tblKnowledgeBase WHERE categoryId IN ("
            + createPlaceholders( categories.size() ) + ")";
        try( Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement( sql ) )
        {
            setCategoryIds( statement, categories );
            try( ResultSet result = statement.executeQuery() )
            {
                // COUNT(*) always returns exactly one row, so next() is not checked.
                result.next();
                return result.getInt( 1 );
            }
        }
        catch( SQLException exception )
        {
            throw new ServerDataException( exception );
        }
    }

    /**
     * Remove the category from all articles using one of the given categories.
     *
     * @param categories categories
     * @throws ServerDataException if articles with the given categories could not be identified or updated
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC",
                         justification = "Only a fixed number of placeholders is concatenated." )
    public void cleanUpArticlesUsingOneOfCategories( List<CategoryVO> categories ) throws ServerDataException
    {
        // Nothing to do for an empty list. This also avoids building an "IN ()" clause.
        if( categories.isEmpty() )
        {
            return;
        }

        String sql = "SELECT articleId FROM tblKnowledgeBase WHERE categoryId IN ("
            + createPlaceholders( categories.size() ) + ")";
        List<Integer> articleIds = new ArrayList<>();
        // All ids are collected first, and this connection is closed before any article is updated
        // through the connector.
        try( Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement( sql ) )
        {
            setCategoryIds( statement, categories );
            try( ResultSet result = statement.executeQuery() )
            {
                while( result.next() )
                {
                    articleIds.add( result.getInt( 1 ) );
                }
            }
        }
        catch( SQLException exception )
        {
            throw new ServerDataException( exception );
        }

        KnowledgeBaseConnector connector = getConnector();
        for( Integer articleId : articleIds )
        {
            Article article = connector.getArticle( articleId );
            // Ids whose article can no longer be loaded are skipped.
            if( article != null )
            {
                article.setCategoryId( 0 );
                connector.updateArticle( article );
            }
        }
        // The index is rebuilt once after all updates, even when no article changed.
        connector.getIndexer().reIndex();
    }

    private KnowledgeBaseConnector getConnector()
    {
        return ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
    }

    private Connection getConnection() throws SQLException
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
    }

    /**
     * Builds a comma-separated list of question marks; for example, count 3 gives "?,?,?".
     */
    private String createPlaceholders( int count )
    {
        return String.join( ",", Collections.nCopies( count, "?" ) );
    }

    private void setCategoryIds( PreparedStatement statement, List<CategoryVO> categories ) throws SQLException
    {
        // JDBC parameter indexes start at 1, so category i is bound to parameter i + 1.
        for( int i = 0; i < categories.size(); i++ )
        {
            statement.setInt( i + 1, categories.get( i ).getId() );
        }
    }
}

/*
 * Data care task that finds categories flagged as deleted, previews their impact and then purges
 * them. The preview counts tickets whose BetID points at one of these categories, sums article
 * counts from every registered cleanup extension and shows at most six examples. Deletion runs in
 * a fixed order. It stops if any non-deleted category has one of them as parent, then nulls the
 * ticket references, clears the ticket cache and triggers reindexing. Next each extension cleans
 * its articles, and finally the categories are removed deepest first and reloaded from the
 * database.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedCategoryCleanupExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.CategoryPreviewEntry;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This task cleans up deactivated categories and removes all remaining references from the ticket data. Additional
 * category references are delegated to {@link MaintenanceDeactivatedCategoryCleanupExtension}.
 */
public class DeactivatedCategoriesDataCareTask implements DataCareTask
{
  private static final String KEY = "datacare.deactivatedcategories";

  @Override
  public @Nonnull String getExtensionName()
  {
    return KEY;
  }

  @Override
  public String getTitle()
  {
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dataCare.deactivatedcategories.title" );
  }

  @Override
  public String getDescription()
  {
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dataCare.deactivatedcategories.description" );
  }

  @Override
  public int getPriority()
  {
    return 210;
  }

  @Override
  public DataCarePreview getPreview( HashMap<String, String> params ) throws ServerDataException
  {
    List<CategoryVO> categories = getDeactivatedCategories();
    int ticketCount = countTicketReferences( categories );
    int articleCount = 0;
    for( MaintenanceDeactivatedCategoryCleanupExtension extension : getCleanupExtensions() )
    {
      articleCount += extension.findArticlesUsingOneOfCategories( categories );
    }

    ArrayList<CategoryPreviewEntry> examples = new ArrayList<>();
    for( CategoryVO category : categories )
    {
      examples.add( new CategoryPreviewEntry().from( category ) );
      // The check follows the add, so the example list stops at six entries even when more
      // categories exist.
      if( examples.size() >= 6 )
      {
        break;
      }
    }

    DataCarePreview preview = new DataCarePreview();
    // The same three arguments go to both message keys; the nopreview key is chosen only when no
    // deactivated category exists, and then the ticket count is 0.
    preview.setPreviewMsg( HelpDeskMaintenanceServerPlugin.MSG.getMsg( categories.isEmpty()
                                                                                           ? "dataCare.deactivatedcategories.nopreview"
                                                                                           : "dataCare.deactivatedcategories.preview",
                                                                       categories.size(),
                                                                       ticketCount,
                                                                       articleCount ) );
    preview.setExamples( examples );
    return preview;
  }

  @Override
  public @Nullable GUID executeDelete( HashMap<String, String> params ) throws ServerDataException
  {
    List<CategoryVO> categories = getDeactivatedCategories();
    // This check runs before anything is changed, so an active child aborts the run with no
    // ticket, article or category touched.
    validateNoActiveChildren( categories );
    clearTicketCategoryReferences( categories );
    for( MaintenanceDeactivatedCategoryCleanupExtension extension : getCleanupExtensions() )
    {
      extension.cleanUpArticlesUsingOneOfCategories( categories );
    }
    // Categories are removed only after tickets and the extensions' articles no longer use them.
    deleteCategoriesBottomUp( categories );
    // Returns null because no GUID is produced; all work has already finished by this point.
    return null;
  }

  private List<CategoryVO> getDeactivatedCategories()
  {
    List<CategoryVO> categories = CategoryManager.getInstance()
                                                 .getAll( false )
                                                 .stream()
                                                 .filter( category -> category.getId() != 0 && category.isDeleted() )
                                                 .collect( Collectors.toList() );
    return categories;
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Only a fixed number of placeholders is concatenated." )
  private int countTicketReferences( List<CategoryVO> categories ) throws ServerDataException
  {
    // An empty list would give "IN ()", which is invalid SQL, so zero is returned without a query.
    if( categories.isEmpty() )
    {
      return 0;
    }

    // One placeholder per category, e.g. three categories give IN (?,?,?); setCategoryIds then
    // binds the ids in list order.
    String sql = "SELECT COUNT(*) FROM tblAuftraege WHERE BetID IN (" + createPlaceholders( categories.size() ) + ")";
    try( Connection connection = getConnection();
         PreparedStatement statement = connection.prepareStatement( sql ) )
    {
      setCategoryIds( statement, categories );
      try( ResultSet result = statement.executeQuery() )
      {
        // COUNT(*) returns exactly one row, so the result of next is not checked.
        result.next();
        return result.getInt( 1 );
      }
    }
    catch( SQLException exception )
    {
      throw new ServerDataException( exception );
    }
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Only a fixed number of placeholders is concatenated." )
  private void clearTicketCategoryReferences( List<CategoryVO> categories ) throws ServerDataException
  {
    // The update is skipped for an empty list, but the cache clearing and reindexing below still
    // run.
    if( !categories.isEmpty() )
    {
      String sql = "UPDATE tblAuftraege SET BetID = NULL WHERE BetID IN (" + createPlaceholders( categories.size() )
                   + ")";
      try( Connection connection = getConnection();
           PreparedStatement statement = connection.prepareStatement( sql ) )
      {
        setCategoryIds( statement, categories );
        statement.executeUpdate();
      }
      catch( SQLException exception )
      {
        throw new ServerDataException( exception );
      }
    }

    // Cached tickets and the search index still hold the old BetID after the update, so the cache
    // is emptied and indexing is restarted.
    TicketManager.getMaintenance().clearAllTicketsInCache();
    ServerPluginManager.getInstance()
                       .getSingleInstance( MaintenanceConnector.class )
                       .triggerIndexer();
  }

  private void deleteCategoriesBottomUp( List<CategoryVO> categories ) throws ServerDataException
  {
    Map<Integer, CategoryVO> categoryMap = categories.stream()
                                                     .collect( Collectors.toMap( CategoryVO::getId,
                                                                                 category -> category ) );
    List<CategoryVO> sortedCategories = new ArrayList<>( categories );
    // Negated depth sorts the deepest categories first, so children are removed before their
    // parents; each category gets a fresh visited set.
    sortedCategories.sort( Comparator.comparingInt( category -> -getDepth( category, categoryMap, new HashSet<>() ) ) );
    try
    {
      for( CategoryVO category : sortedCategories )
      {
        CategoryManager.getInstance().remove( category.getId() );
      }
      // Categories are re-read from the database once, after all removals.
      CategoryManager.getInstance().reloadFromDatabase();
    }
    catch( SQLException exception )
    {
      throw new ServerDataException( exception );
    }
  }

  private void validateNoActiveChildren( List<CategoryVO> categories ) throws ServerDataException
  {
    Set<Integer> deletedIds = categories.stream().map( CategoryVO::getId ).collect( Collectors.toSet() );
    for( CategoryVO category : CategoryManager.getInstance().getAll( false ) )
    {
      Integer parentId = category.getParentCategoryID();
      // Only a non-deleted child blocks deletion; deactivated children are in the list and are
      // removed first by the bottom-up order.
      if( !category.isDeleted() && parentId != null && deletedIds.contains( parentId ) )
      {
        throw new ServerDataException( new IllegalStateException( "Cannot delete category " + parentId
                                                                  + " with active child " + category.getId() ) );
      }
    }
  }

  private List<MaintenanceDeactivatedCategoryCleanupExtension> getCleanupExtensions()
  {
    return ServerPluginManager.getInstance().get( MaintenanceDeactivatedCategoryCleanupExtension.class );
  }

  /**
   * Counts the ancestors that lie in categoryMap, i.e. among the deactivated categories: for a
   * chain C, B, A with all three deactivated, C gets depth 2, B gets 1 and A gets 0. It stops at a
   * null or 0 parent, at a parent outside the map, or at a parent already visited, which ends
   * cycles.
   */
  private int getDepth( CategoryVO category, Map<Integer, CategoryVO> categoryMap, Set<Integer> visited )
  {
    Integer parentId = category.getParentCategoryID();
    if( parentId == null || parentId == 0 || !visited.add( parentId ) )
    {
      return 0;
    }
    CategoryVO parent = categoryMap.get( parentId );
    return parent == null ? 0 : 1 + getDepth( parent, categoryMap, visited );
  }

  private String createPlaceholders( int count )
  {
    return String.join( ",", Collections.nCopies( count, "?" ) );
  }

  private void setCategoryIds( PreparedStatement statement, List<CategoryVO> categories ) throws SQLException
  {
    for( int i = 0; i < categories.size(); i++ )
    {
      // JDBC parameters are 1-based, so list index i binds to placeholder i + 1.
      statement.setInt( i + 1, categories.get( i ).getId() );
    }
  }

  private Connection getConnection() throws SQLException
  {
    // Each call opens a new connection, which the callers close through try-with-resources.
    return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
  }
}

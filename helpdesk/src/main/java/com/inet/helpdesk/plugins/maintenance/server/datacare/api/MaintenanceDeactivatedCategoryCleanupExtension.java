package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;

import java.util.List;

/**
 * Extension to find and disconnect deactivated categories
 *
 */
@InternalApi //internal : to handle deactivated categories
public interface MaintenanceDeactivatedCategoryCleanupExtension
{

  /**
   * Determines if there are currently any Articles using the given categories.
   *
   * @param categories to check for if at least one exists. not null
   * @return the number of articles using at least one of these categories. (Might be 0)
   * @throws ServerDataException if anything goes wrong during search
   */
  public int findArticlesUsingOneOfCategories( List<CategoryVO> categories ) throws ServerDataException;

  /**
   * Removes / disconnects all articles that are using any category of the given categories.
   *
   * @param categories to check for if an article is using at least one of these categories. not null
   * @throws ServerDataException if anything goes wrong during search
   */
  public void cleanUpArticlesUsingOneOfCategories( List<CategoryVO> categories ) throws ServerDataException;
}

package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * Extension to find once used, now orphaned locations
 *
 */
@InternalApi
public interface MaintenanceLocationCleanupExtension
{

  /**
   * Removes all locations from the given list which are used by the extension.
   * After execution of this method, the passed list will only contain unused and
   * therefore orphaned locations.
   *
   * @param locations to check and filter.
   */
  void filterUnusedLocations( List<Integer> locations );

  /**
   * Returns additional conditions for the where clause, starting with "AND" without trailing empty space.
   *
   * @return 'AND ...' or an empty string.
   */
  String getAdditionsWherePart();
}

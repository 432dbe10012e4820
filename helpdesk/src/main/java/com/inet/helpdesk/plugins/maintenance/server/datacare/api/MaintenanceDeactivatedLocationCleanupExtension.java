package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;

import java.util.List;

/**
 * Extension to find and disconnect deactivated locations
 *
 */
public interface MaintenanceDeactivatedLocationCleanupExtension
{

  /**
   * Determines if there are currently any widgets using the given locations.
   *
   * @param locations to check for if at least one exists. not null
   * @return the number of widgets using at least one of these locations. (Might be 0)
   */
  public int findWidgetsStillUsingLocation( List<LocationVO> locations );

  /**
   * Removes / disconnects all widgets that are using any location of the given locations.
   *
   * @param locations to check for if a widget is using at least one of these locations. not null
   */
  public void cleanUpWidgetsStillUsingOneOfLocations( List<LocationVO> locations );
}

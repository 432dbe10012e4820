/*
 * Keeps the asset location field's default location from being treated as unused: it is removed
 * from the candidate list and excluded by an extra SQL condition.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.datacare;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceLocationCleanupExtension;

import java.util.List;

/**
 * This class can be used to filter an unused location from deletion.
 */
public class AssetUnreferencedLocationCleanupExt implements MaintenanceLocationCleanupExtension
{

  @Override
  public void filterUnusedLocations( List<Integer> unrelatedLocations )
  {
    Integer defaultValue = AssetFields.FIELD_LOCATION.getDefaultValue();
    if (defaultValue != null)
    {
      // defaultValue is an Integer, so this calls remove(Object) and drops the first matching
      // value, not the element at that index.
      unrelatedLocations.remove( defaultValue );
    }
  }

  @Override
  public String getAdditionsWherePart()
  {
    Integer defaultValue = AssetFields.FIELD_LOCATION.getDefaultValue();
    if (defaultValue != null)
    {
      // For example, a default of 5 yields " AND tblGebaeude.GebID <> 5 "; without a default, the
      // empty string leaves the where clause unchanged.
      return " AND tblGebaeude.GebID <> " + defaultValue + " ";
    }
    return "";
  }
}

/*
 * Defines the top-level inventory configuration page: its key, priority, localized names,
 * description and icon. It limits access to users with the configuration permission, or with both
 * inventory permissions. Its only included group is "group.devices", which is where
 * AssetFieldsConfigStructureProvider attaches its device-fields category.
 */
package com.inet.helpdesk.plugins.inventory.server.config;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

public class InventoryConfigPage implements ConfigPage
{

  @Override
  public String getPageKey()
  {
    return "configuration.inventory";
  }

  @Override
  public String getParentKey()
  {
    // Returning null names no parent page.
    return null;
  }

  @Override
  public Integer getOptionalPriority()
  {
    return 3500;
  }

  @Override
  public String getShortDisplayName()
  {
    // The short name reuses the full localized name.
    return getFullDisplayName();
  }

  @Override
  public String getFullDisplayName()
  {
    return InventoryGenericFieldsStructureProvider.MSG.getMsg( "config.page.inventory" );
  }

  @Override
  public String getDescription()
  {
    return InventoryGenericFieldsStructureProvider.MSG.getMsg( "config.page.inventory.description" );
  }

  @Override
  public URL getIconURL()
  {
    return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_48.png" );
  }

  @Override
  public boolean isAccessAllowed()
  {
    // Because && binds tighter than ||, the configuration permission alone grants access;
    // otherwise both INVENTORY_READ_WRITE and INVENTORY_ALL are needed. A user holding only
    // INVENTORY_ALL gets false.
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION) ||
            SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE) &&
                    SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL);
  }

  @Override
  public Set<String> getIncludedConfigGroups( ConfigStructure configStructure )
  {
    // The page shows only this one group, whatever configStructure is passed in.
    return Collections.singleton( "group.devices" );
  }

}

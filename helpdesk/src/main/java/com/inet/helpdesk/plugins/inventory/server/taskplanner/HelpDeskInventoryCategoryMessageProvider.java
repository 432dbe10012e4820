/*
 * Supplies the localized display name of the task planner category keyed inventory, taken from the
 * inventory task planner message bundle.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.taskplanner.server.api.common.CategoryMessageProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Translation provider for the "inventory" task planner category.
 */
@InternalApi
public class HelpDeskInventoryCategoryMessageProvider implements CategoryMessageProvider
{

  /**
   * The key of the inventory category.
   */
  public static final String INVENTORY = "inventory";

  @Override
  public @Nullable String getCategory(@Nonnull String key )
  {
    // Any key other than inventory yields null.
    switch( key )
    {
      case INVENTORY:
        return InventoryTaskPlannerMsg.MSG.getMsg( "category.inventory" );
      default:
        return null;
    }
  }
}

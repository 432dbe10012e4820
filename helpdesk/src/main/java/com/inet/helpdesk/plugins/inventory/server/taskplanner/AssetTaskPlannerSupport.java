/*
 * Static helpers shared by task planner actions on assets: an icon, an availability check for the
 * current user, an asset ID text field that defaults to the {asset.id} placeholder, and two checks
 * of that ID. validateAssetId lets placeholder expressions through, whereas writableAsset needs a
 * concrete GUID of an existing asset plus the read-write inventory permission.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

import javax.annotation.Nullable;

public final class AssetTaskPlannerSupport
{

  public static final String ASSET_ID = "assetId";

  private AssetTaskPlannerSupport()
  {
  }

  public static URL icon()
  {
    return AssetTaskPlannerSupport.class.getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_32.svg");
  }

  public static boolean isAvailable()
  {
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    // Only a logged-in supporter qualifies. With no current user this returns false.
    return user != null && HDUsersAndGroups.isSupporter(user);
  }

  public static TextField assetIdField()
  {
    TextField field = new TextField(ASSET_ID, InventoryTaskPlannerMsg.MSG.getMsg("AssetTask.assetId"));
    field.setValue("{asset.id}");
    return field;
  }

  public static void validateAssetId(@Nullable String assetId) throws ValidationException
  {
    if( assetId == null || assetId.isBlank() )
    {
      throw new ValidationException(InventoryTaskPlannerMsg.MSG.getMsg( "AssetTask.invalidId" ) );
    }
    // A value holding a placeholder such as {asset.id} cannot be parsed yet, so it skips the GUID
    // check.
    if( hasExpression(assetId) )
    {
      return;
    }
    try
    {
      GUID.valueOf(assetId.trim());
    }
    catch( IllegalArgumentException e )
    {
      throw new ValidationException( InventoryTaskPlannerMsg.MSG.getMsg( "AssetTask.invalidId" ) );
    }
  }

  public static boolean hasExpression(@Nullable String value)
  {
    // True when braces enclose at least one non-brace character, or square brackets enclose at
    // least one non-bracket character; (?s) lets the match span line breaks. For example,
    // {asset.id} and x[1] match, while {} and a plain GUID do not.
    return value != null && (value.matches("(?s).*\\{[^{}]+\\}.*") || value.matches("(?s).*\\[[^\\[\\]]+\\].*"));
  }


  public static AssetView writableAsset(String assetIdValue )
  {
    // Permission is checked before the ID, so a user without read-write access gets
    // AccessDeniedException even for a valid ID.
    if( !SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE) )
    {
      throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
    }
    // An unresolved expression is rejected here, unlike in validateAssetId.
    if( assetIdValue == null || assetIdValue.isBlank() || hasExpression(assetIdValue) )
    {
      throw new IllegalArgumentException( InventoryTaskPlannerMsg.MSG.getMsg( "AssetTask.invalidId" ) );
    }
    // The trimmed value must parse as a GUID; otherwise GUID.valueOf throws
    // IllegalArgumentException, the exception validateAssetId catches.
    AssetView asset = AssetManager.getInstance().getAsset(GUID.valueOf(assetIdValue.trim()), true);
    if( asset == null )
    {
      throw new IllegalArgumentException( InventoryTaskPlannerMsg.MSG.getMsg( "AssetTask.notFound", assetIdValue ) );
    }
    return asset;
  }
}

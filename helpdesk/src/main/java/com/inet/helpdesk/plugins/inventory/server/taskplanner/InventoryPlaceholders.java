/*
 * Lists the placeholder keys an asset offers: asset.id and asset.name first, then one
 * asset.<fieldKey> key for each AssetFieldDefinition extension, in the order the extension manager
 * returns them.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.plugin.DynamicExtensionManager;

import java.util.ArrayList;
import java.util.List;

public interface InventoryPlaceholders
{
  String PROPERTY_PLACEHOLDER_ASSET_ID = "asset.id";

  String PROPERTY_PLACEHOLDER_ASSET_NAME = "asset.name";

  static List<String> getInventoryPlaceholderKeys()
  {
    List<String> placeholderKeys = new ArrayList<>();
    placeholderKeys.add( PROPERTY_PLACEHOLDER_ASSET_ID );
    placeholderKeys.add( PROPERTY_PLACEHOLDER_ASSET_NAME );
    // Keys are not checked for duplicates, so a field key of id or name adds a second copy.
    List<AssetFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
    fieldDefinitions.forEach( def -> {
      placeholderKeys.add( "asset." + def.getFieldKey() );
    } );
    return placeholderKeys;
  }
}

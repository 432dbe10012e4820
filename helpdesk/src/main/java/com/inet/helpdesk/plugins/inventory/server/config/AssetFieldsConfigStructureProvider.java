/*
 * Registers the device field settings in the configuration structure. It adds no groups of its
 * own: its category hangs off the group key "group.devices", which InventoryConfigPage includes.
 * From that category it supplies the category icon, two property groups, and for each group either
 * the AssetFieldSettingsProperty table or a label property. Every method switches on the key
 * passed in and adds nothing for keys it does not know.
 */
package com.inet.helpdesk.plugins.inventory.server.config;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.structure.GenericFieldConfigStructureProvider;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;

import java.net.URL;
import java.util.Set;

import javax.annotation.Nonnull;

public class AssetFieldsConfigStructureProvider extends GenericFieldConfigStructureProvider
{

  public static final String ICON_PREDEFINED_DEVICE = "device_normal";

  public static final String ICON_CUSTOM_DEVICE = "device_custom";

  public static final String CATEGORY_DEVICE_FIELDS = "category.device.fields";

  public static final String PROP_GROUP_FIELD_DEVICE_TITLE_LABEL = "propGroup.field.devices.title";

  public static final String PROP_GROUP_FIELD_DEVICES = "propGroup.field.devices";

  public static final String PROPERTY_KEY_DEVICEFIELDS = "property.fields.device";

  private static final String PROPERTY_KEY_DEVICEFIELDS_LABEL = "field.devices.title_label";

  public AssetFieldsConfigStructureProvider()
  {
    // The supplier defers AssetFieldSettingsManager.getInstance() until the superclass asks for
    // the manager.
    super(() -> AssetFieldSettingsManager.getInstance(), PROPERTY_KEY_DEVICEFIELDS );
  }

  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    switch( groupKey )
    {
      case "group.devices":
        // The category is added only for "group.devices"; any other group key leaves the set
        // unchanged.
        categories.add( new ConfigCategory( 131, CATEGORY_DEVICE_FIELDS, translate( settings, CATEGORY_DEVICE_FIELDS ), "inventory.assetfields" ) );
        break;
      default:
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    switch( categoryKey )
    {
      // CATEGORIES
      case CATEGORY_DEVICE_FIELDS:
        // The absolute classpath path is resolved through this class; getResource returns null if
        // the image is missing.
        return getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/config_category_fields.png" );

      default:
        return null;
    }
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    switch( categoryKey )
    {
      case CATEGORY_DEVICE_FIELDS:
        // Both property groups belong to the device-fields category; addPropertiesTo fills each
        // one by its key.
        configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_FIELD_DEVICE_TITLE_LABEL ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_FIELD_DEVICES ) );
        break;
      default:
        break;
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    switch( propertyGroupKey )
    {
      case PROP_GROUP_FIELD_DEVICES:
        // A new property is built on each call with the current settings, so the row actions
        // reflect the asset types at that moment.
        configProperties.add( new AssetFieldSettingsProperty( PROPERTY_KEY_DEVICEFIELDS, settings, AssetFieldSettingsManager.getInstance() ) );
        break;

      case PROP_GROUP_FIELD_DEVICE_TITLE_LABEL:
        // The inherited addTo creates the label property for the title key.
        addTo( configProperties, PROPERTY_KEY_DEVICEFIELDS_LABEL, "Label", settings );
        break;

      default:
        break;
    }
  }

}

/*
 * Serves the device grouping settings and turns a stored grouping into fields. All groupings live
 * in one config value that holds a JSON array of group entries, which GROUPING_LIST parses. The
 * handler turns each stored entry into a description that pairs its grouping keys with field
 * labels. It also offers every registered field that has a definition, except multiline text
 * fields, as a choice for grouping. getTreeGrouping reads the same config and maps one entry's
 * keys to field objects for building the tree.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.config.ConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeGroupEntry;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeGroupEntryDescription;
import com.inet.helpdesk.plugins.inventory.client.data.LoadTreeGroupingSettingsResponse;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Load all settings for the device grouping.
 */
public class LoadTreeGroupingSettings extends AbstractInventoryHandler<Void, LoadTreeGroupingSettingsResponse>
{
  /* config entry for the grouping setting */
  public static final ConfigValue<List<InventoryTreeGroupEntry>> GROUPING_LIST = new ConfigValue<List<InventoryTreeGroupEntry>>(InventoryServerPlugin.CONFIGKEY_GROUPING)
  {
    @Override
    protected List<InventoryTreeGroupEntry> convert( @Nonnull String strValue ) throws IllegalArgumentException
    {
      // An empty config value yields an empty list instead of being handed to the JSON parser.
      if( StringFunctions.isEmpty( strValue ) )
      {
        return Collections.emptyList();
      }
      return new Json().fromJson( strValue, new JsonParameterizedType( ArrayList.class, new Type[]{InventoryTreeGroupEntry.class} ) );
    }
  };


  @Override
  public String getMethodName()
  {
    return "inventory.loadtreegroupingsettings";
  }


  @Override
  public LoadTreeGroupingSettingsResponse handle( HttpServletRequest req, HttpServletResponse resp, Void payload ) throws IOException
  {
    List<InventoryTreeGroupEntry> groupingConfig = GROUPING_LIST.get();
    ArrayList<InventoryTreeGroupEntryDescription> groupingDescription = new ArrayList<>();
    // The descriptions come out in the same order as the stored entries, and there is one
    // description per entry.
    for( InventoryTreeGroupEntry inventoryTreeGroupEntry : groupingConfig )
    {
      InventoryTreeGroupEntryDescription inventoryTreeGroupEntryDescription = new InventoryTreeGroupEntryDescription( inventoryTreeGroupEntry.getKey(), inventoryTreeGroupEntry.getName() );
      List<String> groupingKeys = inventoryTreeGroupEntry.getGroupingKeys();
      // An entry whose grouping keys are null still produces a description, just one with no keys.
      if( groupingKeys != null )
      {
        for( String groupingKey : groupingKeys )
        {
          @SuppressWarnings( "unchecked" )
          AssetField<Object> deviceFiled = (AssetField<Object>)AssetFields.getFieldFor( groupingKey );
          if( deviceFiled != null )
          {
            inventoryTreeGroupEntryDescription.add( new LocalizedKey( deviceFiled.getKey(), deviceFiled.getLabel() ) );
          }
          else
          {
            // A key that matches no known field is kept and uses the key itself as its label, so
            // the client still shows it rather than silently losing it.
            inventoryTreeGroupEntryDescription.add( new LocalizedKey( groupingKey, groupingKey ) );
          }
        }
      }
      groupingDescription.add( inventoryTreeGroupEntryDescription );
    }

    ArrayList<LocalizedKey> fieldDescriptions = new ArrayList<>();
    // Every asset field registered as an extension is considered here, not only the fields used in
    // the stored groupings.
    List<AssetField> fields = DynamicExtensionManager.getInstance().get( AssetField.class );
    for( AssetField<?> deviceField : fields )
    {
      if( deviceField instanceof AssetFieldWithDefinition )
      {
        AssetFieldWithDefinition<?> deviceFieldWithDefinition = (AssetFieldWithDefinition<?>)deviceField;
        // Only fields with a definition are offered, and multiline text fields are left out of the
        // choices.
        if( !deviceFieldWithDefinition.getDisplayType().equals( FieldSettingsType.TYPE_MULTILINE_TEXT ) )
        {
          fieldDescriptions.add( new LocalizedKey( deviceFieldWithDefinition.getKey(), deviceFieldWithDefinition.getLabel() ) );
        }
      }
    }
    return new LoadTreeGroupingSettingsResponse( groupingDescription, fieldDescriptions );
  }

  /**
   * Get the device grouping for the given instance.
   *
   * @param key the internal id of the grouping
   * @return the grouping
   */
  public static TreeGrouping getTreeGrouping(GUID key){
    List<InventoryTreeGroupEntry> groupingConfig = GROUPING_LIST.get();
    // When several entries share the key, the first one wins.
    InventoryTreeGroupEntry groupEntry = groupingConfig.stream().filter( g -> g.getKey().equals( key) ).findFirst().orElse( null );
    // An unknown key, or an entry without keys, gives an empty grouping instead of null.
    if(groupEntry == null || groupEntry.getGroupingKeys() == null){
      return new TreeGrouping( Collections.emptyList() );
    }
    List<String> groupingKeys = groupEntry.getGroupingKeys();
    // Unlike handle, keys without a known field and fields without a definition are dropped here,
    // and the remaining keys keep their order. For example, the keys location, unknown and room
    // give a grouping by location and then by room.
    return new TreeGrouping( groupingKeys.stream().map( AssetFields::getFieldFor )
                                   .filter(f -> f != null)
                                   .filter( f -> f instanceof AssetFieldWithDefinition )
                                   .map( f -> (AssetFieldWithDefinition<?>)f ).collect( Collectors.toList() ) );
  }
}

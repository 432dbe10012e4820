/*
 * Builds a maintenance preview entry for one asset. The title comes from the asset name and the
 * icon URL from its numeric type id. The details are label/value pairs for a fixed list of eight
 * fields, each resolved through its registered field definition. The string-based from method
 * throws for every input, so entries here are made only by generateEntryFromAsset.
 */
package com.inet.helpdesk.plugins.inventory.server.api.maintenance;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview entry for maintenance plugin
 */
@JsonData
public class AssetPreviewEntry extends PreviewEntry<String>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public PreviewEntry<String> from( String value ) throws ServerDataException
  {
    // Throws for any value, so a String cannot be turned into this entry.
    throw new UnsupportedOperationException();
  }
  
  /**
   * Generate a {@link PreviewEntry} for the given asset
   * 
   * @param asset the asset to show
   * @return a PreviewEntry with the name, type icon and the non-empty detail fields of the given asset
   */
  public static AssetPreviewEntry generateEntryFromAsset(AssetView asset)
  {
    final AssetPreviewEntry e = new AssetPreviewEntry();
    // The order of this list sets the order of the detail rows in the preview.
    final List<AssetField<?>> deviceFields = List.of( AssetFields.FIELD_TYPE, AssetFields.FIELD_LOCATION, AssetFields.FIELD_ROOM,
                                                      AssetFields.FIELD_SERIAL_NUMBER, AssetFields.FIELD_ASSET_NUMBER,
                                                      AssetFields.FIELD_COSTCENTER, AssetFields.FIELD_PURCHASE_DATE, AssetFields.FIELD_PRICE );

    e.setTitle( asset.getName() );
    // The integer type id goes into the path, so type 3 gives "images/devicetype/3?size=64".
    e.setIcon( "images/devicetype/" + asset.getType() + "?size=64" );
    ArrayList<LocalizedKey> details = new ArrayList<>();
    for (AssetField<?> field : deviceFields)
    {
      // The definition is looked up by the field's key among the registered AssetFieldDefinition
      // extensions; the lookup yields null when none matches.
      AssetFieldDefinition def = AssetFields.getFieldDefinitionFor( field.getKey() );
      String displayValue = def.getDisplayValue( asset );
      // Fields without a display value are skipped, so the details can hold fewer than eight rows,
      // or none.
      if( displayValue != null)
      {
        details.add( new LocalizedKey( def.getLabel(), displayValue ) );
      }
    }
    e.setDetails( details );
    return e;
  }

}

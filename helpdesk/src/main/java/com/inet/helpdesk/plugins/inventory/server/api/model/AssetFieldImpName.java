/*
 * String asset field with the fixed label "impname". Its field type is an AssetFieldImpNameType,
 * which builds the field's search tag and reads the label back from this field.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;

import javax.annotation.Nonnull;

class AssetFieldImpName extends AssetField<String>
{
  
  AssetFieldImpName( String key, String defaultValue, FieldTypeFactory factory )
  {
    super( key, defaultValue, factory );
  }

  @Override
  public String getLabel()
  {
    return "impname";
  }

  @Override
  public @Nonnull FieldType<String> createFieldType()
  {
    // Passes this field along so the type's search tag can call getLabel on it later.
    return new AssetFieldImpNameType( this, getKey(), this::getLabel );
  }
  
}

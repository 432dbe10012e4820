/*
 * String asset field with the fixed label "refid". Its field type is an AssetFieldRefIdType, which
 * builds an ID search tag with a GUID tokenizer and takes its label from this field.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;

import javax.annotation.Nonnull;

class AssetFieldRefId extends AssetField<String>
{
  
  AssetFieldRefId( String key, String defaultValue, FieldTypeFactory factory )
  {
    super( key, defaultValue, factory );
  }

  @Override
  public String getLabel()
  {
    return "refid";
  }

  @Override
  public @Nonnull FieldType<String> createFieldType()
  {
    // Hands this field to the type so the search tag label is read from getLabel.
    return new AssetFieldRefIdType( this, getKey(), this::getLabel );
  }
  
}

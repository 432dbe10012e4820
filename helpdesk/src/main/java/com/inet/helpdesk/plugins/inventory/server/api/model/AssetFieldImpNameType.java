/*
 * String field type for AssetFieldImpName that replaces the default search tag. The tag uses the
 * field key, the ID data type and a GUID tokenizer, and it takes its label from the owning field.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.function.Supplier;

/**
 * Type of {@link AssetFieldImpName} for correct rendering in the search creator
 */
class AssetFieldImpNameType extends FieldTypeString
{
  
  /**
   * Kept only so createSearchTag can use this field's label.
   */
  private final AssetFieldImpName field;
  
  AssetFieldImpNameType( final AssetFieldImpName field, String key, Supplier  labelProvider )
  {
    super( key, labelProvider );
    this.field = field;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory factory )
  {
    // The given displayname supplier and factory are ignored; the label comes from the held field
    // instead.
    return new SearchTag( getKey(), SearchDataType.ID, true, new GuidTokenizer( ), 10, field::getLabel, false );
  }
  
}

package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.function.Supplier;

/**
 *  Type of {@link AssetFieldRefId} for correct rendering in the search creator. Search tokenizer will hint to search for a valid GUID.
 */
class AssetFieldRefIdType extends FieldTypeString
{

  /**
   * The owning field is kept so the search tag takes its label from the field.
   */
  private final AssetFieldRefId field;

  AssetFieldRefIdType( final AssetFieldRefId field, String key, Supplier labelProvider )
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
    // ID data type with GUID tokenizing, so the search creator hints for a GUID. The displayname
    // and factory arguments are ignored.
    return new SearchTag( getKey(), SearchDataType.ID, true, new GuidTokenizer( ), 10, field::getLabel, false );
  }
  
}

/*
 * Backs an asset's mandatory type selection, storing an integer type id and resolving it through
 * the AssetTypeManager singleton. Unlike the other select fields here, its option list has no
 * blank entry, and reading a value falls back to the first listed type. Option search uses the
 * search tag's map data instead of the option list, and icons and labels come from the type
 * manager by id.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select_Int;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AssetFieldType extends AssetField_Select_Int implements AssetFieldWithIcon<Integer>
{

  /**
   * @param key the key of the field
   * @param sortPrio the sort postion
   */
  public AssetFieldType( String key, int sortPrio )
  {
    super( key, null, sortPrio );
    // The field is marked mandatory, which matches the lack of an empty option.
    setMandatory( true );
  }

  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    List<AssetTypeVO> all = AssetTypeManager.getInstance().getAll( !includeDeleted );
    // No blank entry is added, so every option is a real type, each keyed by its id string and
    // labelled with its display value.
    return all.stream()
              .map( dt -> selectOption( dt ) )
              .collect( Collectors.toCollection( ArrayList::new ) );
  }

  @Override
  public SelectOption getValue( AssetView asset )
  {
    SelectOption value = super.getValue( asset );
    if( value == null || value.getValue() == null ) // fall back to the first available type
    {
      // This fallback needs at least one type; with an empty option list, get(0) throws
      // IndexOutOfBoundsException.
      value = getSelectOptions().get( 0 );
    }
    return value;
  }

  @Override
  public SelectOptionResult getOptions( AssetVO asset, String search, int from, int pageSize )
  {
    // The options come from the search tag's map data, not from getSelectOptions, and go with the
    // search text and paging window to FieldUtils.getOptions.
    Map<?, String> options = getSearchTag().getMapData();
    return FieldUtils.getOptions( search, from, pageSize, options, ( value, displayName ) -> new SelectOption( StringFunctions.stringValueOf( value ), displayName, String.valueOf( (Object)value ) ) );
  }

  private SelectOption selectOption( AssetTypeVO assetTypeVO )
  {
    return new SelectOption( String.valueOf( assetTypeVO.getId() ), assetTypeVO.getDisplayValue(), String.valueOf( assetTypeVO.getId() ) );
  }

  /**
   * @see com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select#getDisplayValue(java.lang.Integer)
   */
  @Override
  public String getDisplayValue( Integer value )
  {
    AssetTypeVO assetTypeVO = AssetTypeManager.getInstance().get( value );
    if( assetTypeVO != null )
      return assetTypeVO.getDisplayValue();
    return null;
  }

  @Override
  public void validateRealValue( Integer realValue ) throws FieldValidationException
  {
    // Null passes here. An unknown id raises FieldValidationException.
    if( realValue != null && AssetTypeManager.getInstance().get( realValue ) == null )
    {
      // The message here is a fixed English text with the id appended, so id 99 gives "No type
      // exists for given id: 99".
      throw new FieldValidationException( "No type exists for given id: " + realValue );
    }
  }

  @Override
  public URL getIcon( String value, int size )
  {
    try
    {
      // "6" asks the manager for the icon of type 6 at the given size; null or non-numeric text
      // throws NumberFormatException and the parent's lookup answers.
      int iconId = Integer.parseInt( value );
      return AssetTypeManager.getInstance().getIcon( iconId, size );
    }
    catch( NumberFormatException ex )
    {
      return super.getIcon( value, size );
    }
  }

}

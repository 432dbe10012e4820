/*
 * Backs an asset's location selection, storing an integer location id and resolving it through the
 * LocationManager singleton. Each location becomes a SelectOption keyed by its id string, with a
 * blank null-valued entry first, and the search path reuses that same list as a map. Reading,
 * display, validation and icon lookup all map an id back to its location; a null or unknown id
 * gives null or passes the check, an unknown non-null id fails the check, and non-numeric icon
 * values fall back to the parent.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select_Int;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AssetFieldLocation extends AssetField_Select_Int implements AssetFieldWithIcon<Integer>
{

  /**
   * @param key the key of the field
   * @param sortPrio the sort postion
   */
  public AssetFieldLocation( String key, int sortPrio )
  {
    super( key, null, sortPrio );
  }

  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // The manager is passed the negation of includeDeleted, so true means deleted locations are
    // excluded.
    List<LocationVO> all = LocationManager.getInstance().getAll( !includeDeleted );
    ArrayList<SelectOption> arrayList = all.stream()
                                           .map( dt -> selectOption( dt ) )
                                           .collect( Collectors.toCollection( ArrayList::new ) );
    // Put at index 0 after mapping so the empty choice with a null value always leads the list.
    arrayList.add( 0, new SelectOption( null, "" ) );
    return arrayList;
  }

  @Override
  public SelectOptionResult getOptions( AssetVO device, String search, int from, int pageSize )
  {
    Map<Object, String> options = new HashMap<>();
    // The blank option adds a null key with an empty label to the HashMap; map order is lost
    // before FieldUtils.getOptions gets the search text and paging window.
    getSelectOptions().forEach( op -> options.put( op.getValue(), op.getLabel() ) );
    return FieldUtils.getOptions( search, from, pageSize, options, ( value, displayName ) -> new SelectOption( StringFunctions.stringValueOf( value ), displayName, String.valueOf( (Object)value ) ) );
  }


  private SelectOption selectOption( LocationVO locationVO )
  {
    // The id as a string serves as both the value and the third argument, so location 3 gives the
    // value "3" and its display value as label.
    return new SelectOption( String.valueOf( locationVO.getId() ), locationVO.getDisplayValue(), String.valueOf( locationVO.getId() ) );
  }

  /**
   * @see com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField#getValue(com.inet.helpdesk.plugins.inventory.server.api.model.AssetView)
   */
  @Override
  public SelectOption getValue( AssetView device )
  {
    // With no asset view the default value is used; a null id or one without a location returns
    // null.
    Integer value;
    if( device != null )
    {
      value = device.getValue( this );
    }
    else
    {
      value = getDefaultValue();
    }
    if( value != null )
    {
      LocationVO locationVO = LocationManager.getInstance().get( value );
      if( locationVO != null )
        return selectOption( locationVO );
    }

    return null;
  }

  @Override
  public void validateRealValue( Integer id ) throws FieldValidationException
  {
    // A null id is allowed; any other id must exist in LocationManager or the objectDoesNotExist
    // message is thrown with the id.
    if( id != null && LocationManager.getInstance().get( id ) == null )
    {
      throw new FieldValidationException( AssetManager.MSG.getMsg( "manager.error.objectDoesNotExist", id ) );
    }
  }

  /**
   * @see com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select#getDisplayValue(java.lang.Integer)
   */
  @Override
  public String getDisplayValue( Integer value )
  {
    LocationVO locationVO = LocationManager.getInstance().get( value );
    if( locationVO != null )
      return locationVO.getDisplayValue();
    return null;
  }

  @Override
  public URL getIcon( String value, int size )
  {
    try
    {
      // "8" asks the manager for the icon of location 8; null or non-numeric text throws
      // NumberFormatException, and the parent supplies the icon.
      int iconId = Integer.parseInt( value );
      return LocationManager.getInstance().getIcon( iconId, size );
    }
    catch( NumberFormatException ex )
    {
      return super.getIcon( value, size );
    }
  }

}

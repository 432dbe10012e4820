/*
 * Backs an asset's service level agreement selection, storing an integer SLA id and resolving it
 * through the AssetSLAManager singleton. Each SLA becomes a SelectOption with its id string as
 * value and its display value as label, after a blank null-valued first entry. Reading an asset's
 * value, showing a label, validating an id and looking up an icon all map the id back to its SLA.
 * getAdditionalFields parses a raw string into an id through the edit information, then shows the
 * SLA's responsible resource name, looked up in HDUsersAndGroups, and its agreement text as detail
 * rows.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select_Int;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AssetFieldSLA extends AssetField_Select_Int implements AssetFieldWithFieldGroup, AssetFieldWithIcon<Integer>
{

  /**
   * @param key the key of the field
   * @param sortPrio the sort postion
   */
  public AssetFieldSLA( String key, int sortPrio )
  {
    super( key, null, sortPrio );
  }

  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // The negation of includeDeleted is handed on, so a call without deleted entries passes true.
    List<AssetSLA> all = AssetSLAManager.getInstance().getAll( !includeDeleted );
    ArrayList<SelectOption> arrayList = all.stream()
                                           .map( dt -> selectOption( dt ) )
                                           .collect( Collectors.toCollection( ArrayList::new ) );
    // Inserted at index 0 after mapping, so the null-valued empty choice always comes first; two
    // SLAs yield three options.
    arrayList.add( 0, new SelectOption( null, "" ) );
    return arrayList;
  }

  @Override
  public SelectOptionResult getOptions( AssetVO device, String search, int from, int pageSize )
  {
    Map<Object, String> options = new HashMap<>();
    // Turns the options into a value-to-label HashMap, in which the blank entry becomes a null key
    // with an empty label and the list order is lost, then lets FieldUtils.getOptions work on it
    // with the search text and window; the lambda rebuilds each entry as a SelectOption.
    getSelectOptions().forEach( op -> options.put( op.getValue(), op.getLabel() ) );
    return FieldUtils.getOptions( search, from, pageSize, options, ( value, displayName ) -> new SelectOption( StringFunctions.stringValueOf( value ), displayName, String.valueOf( (Object)value ) ) );
  }


  private SelectOption selectOption( AssetSLA slaVo )
  {
    // The id string is used as both value and third argument, so SLA 4 gives "4" with its display
    // value as label.
    return new SelectOption( String.valueOf( slaVo.getId() ), slaVo.getDisplayValue(), String.valueOf( slaVo.getId() ) );
  }

  /**
   * @see com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField#getValue(com.inet.helpdesk.plugins.inventory.server.api.model.AssetView)
   */
  @Override
  public SelectOption getValue( @Nullable AssetView device )
  {
    // The field default stands in when there is no asset view; a null id or an id with no SLA
    // returns null.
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
      AssetSLA assetSLA = AssetSLAManager.getInstance().get( value );
      if( assetSLA != null )
        return selectOption( assetSLA );
    }

    return null;
  }

  @Override
  public void validateRealValue( Integer id ) throws FieldValidationException
  {
    // Null is allowed as no SLA; a non-null id without a matching SLA raises the
    // objectDoesNotExist message with the id.
    if( id != null && AssetSLAManager.getInstance().get( id ) == null )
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
    AssetSLA sla = AssetSLAManager.getInstance().get( value );
    if( sla != null )
      return sla.getDisplayValue();
    return null;
  }

  @Override
  public URL getIcon( String value, int size )
  {
    try
    {
      // "2" asks the manager for the icon of SLA 2 at the given size; null or non-numeric text
      // throws NumberFormatException and the parent's lookup is used.
      int iconId = Integer.parseInt( value );
      return AssetSLAManager.getInstance().getIcon( iconId, size );
    }
    catch( NumberFormatException ex )
    {
      return super.getIcon( value, size );
    }
  }

  @Override
  public @Nullable LocalizedKey getFieldGroup()
  {
    // A new key from this field's own key and label is built on each call.
    return new LocalizedKey( getFieldKey(), getLabel() );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<AdditionalDetailField> getAdditionalFields( String value )
  {
    // The raw string is written into a scratch MutableAssetData through the edit information and
    // read back through this field, which yields the integer id.
    MutableAssetData data = new MutableAssetData();
    getEditInformation().updateAssetData( data, value );

    Integer uid = data.get( this );
    AssetSLA slaVo = uid == null ? null : AssetSLAManager.getInstance().get( uid.intValue() );
    // No parsed id or no matching SLA returns null rather than an empty list.
    if( slaVo == null )
    {
      return null;
    }

    List<AdditionalDetailField> fields = new ArrayList<>();
    // The resource name stays empty when the SLA has no resource id or the id matches no resource,
    // so the row is still added with a blank value.
    String resourceName = "";
    Integer res = slaVo.getResID();
    if( res != null )
    {
      UserGroupInfo resource = HDUsersAndGroups.getResource( res );
      if( resource != null )
      {
        resourceName = resource.getDisplayName();
      }
    }
    fields.add( new AdditionalDetailField( "resource", 1, false, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.sla.row.resource" ), resourceName ) );
    // Only the agreement row passes true as the third argument; rows are ordered 1 and 2.
    fields.add( new AdditionalDetailField( "agreement", 2, true, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.sla.row.agreement" ), slaVo.getSLA() ) );
    return fields;
  }

}

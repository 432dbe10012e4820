/*
 * Backs an asset's license selection: the stored value is an integer license id, and every lookup,
 * check, icon and detail row resolves that id through the AssetLicenseManager singleton. Each
 * license becomes a SelectOption whose value is its id as a string and whose label is its display
 * value, and a blank null-valued entry is put in front of them. Reading a value maps the id from
 * the asset view, or from the default, back to the same option or label, and gives null when the
 * id is missing or unknown. getAdditionalFields turns a raw string through the edit information
 * into an id and expands the matching license into labelled detail rows.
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
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicense;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicenseManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AssetFieldLicense extends AssetField_Select_Int implements AssetFieldWithFieldGroup, AssetFieldWithIcon<Integer>
{

  /**
   * @param key the key of the field
   * @param sortPrio the sort postion
   */
  public AssetFieldLicense( String key, int sortPrio )
  {
    super( key, null, sortPrio );
  }

  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // The manager gets the negation of includeDeleted, so a call that includes deleted entries
    // passes false and one that excludes them passes true.
    List<AssetLicense> all = AssetLicenseManager.getInstance().getAll( !includeDeleted );
    ArrayList<SelectOption> arrayList = all.stream()
                                           .map( dt -> selectOption( dt ) )
                                           .collect( Collectors.toCollection( ArrayList::new ) );
    // The blank entry is inserted at index 0 after mapping, so it always comes first and offers a
    // null value for no license; three licenses yield four options.
    arrayList.add( 0, new SelectOption( null, "" ) );
    return arrayList;
  }

  @Override
  public SelectOptionResult getOptions( AssetVO device, String search, int from, int pageSize )
  {
    // The option list is rebuilt as a value-to-label map, where the blank entry becomes a null key
    // with an empty label, which HashMap accepts; the map keeps no order. It goes with the search
    // text and the from/pageSize window to FieldUtils.getOptions, and the lambda turns each entry
    // back into a SelectOption.
    Map<Object, String> options = new HashMap<>();
    getSelectOptions().forEach( op -> options.put( op.getValue(), op.getLabel() ) );
    return FieldUtils.getOptions( search, from, pageSize, options, ( value, displayName ) -> new SelectOption( StringFunctions.stringValueOf( value ), displayName, String.valueOf( (Object)value ) ) );
  }


  /**
   * Uses the id string as both the option value and the third argument, with the display value as
   * the label, so license 12 gives the value "12".
   */
  private SelectOption selectOption( AssetLicense deviceLicenseVO )
  {
    return new SelectOption( String.valueOf( deviceLicenseVO.getId() ), deviceLicenseVO.getDisplayValue(), String.valueOf( deviceLicenseVO.getId() ) );
  }

  /**
   * @see com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField#getValue(com.inet.helpdesk.plugins.inventory.server.api.model.AssetView)
   */
  @Override
  public SelectOption getValue( @Nullable AssetView device )
  {
    // Without an asset view the field default is used; either way a null id, or an id with no
    // matching license, returns null rather than an empty option.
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
      AssetLicense assetLicense = AssetLicenseManager.getInstance().get( value );
      if( assetLicense != null )
        return selectOption( assetLicense );
    }

    return null;
  }

  @Override
  public void validateRealValue( Integer id ) throws FieldValidationException
  {
    // Null is accepted as no license; a non-null id must resolve in the manager, otherwise the
    // objectDoesNotExist message is raised with that id.
    if( id != null && AssetLicenseManager.getInstance().get( id ) == null )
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
    AssetLicense license = AssetLicenseManager.getInstance().get( value );
    if( license != null )
      return license.getDisplayValue();
    return null;
  }

  @Override
  public URL getIcon( String value, int size )
  {
    try
    {
      // The value is parsed as a license id, so "5" asks the manager for the icon of license 5 at
      // the given size; null or non-numeric text makes parseInt throw NumberFormatException, and
      // the parent's icon lookup answers instead.
      int iconId = Integer.parseInt( value );
      return AssetLicenseManager.getInstance().getIcon( iconId, size );
    }
    catch( NumberFormatException ex )
    {
      return super.getIcon( value, size );
    }
  }

  @Override
  public @Nullable LocalizedKey getFieldGroup()
  {
    // A new key is built on each call from this field's own key and label, so the group carries
    // the field's name.
    return new LocalizedKey( getFieldKey(), getLabel() );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<AdditionalDetailField> getAdditionalFields( String value )
  {
    // The raw string goes into a scratch MutableAssetData through the edit information and is read
    // back through this field, which turns it into the integer id the same way an edit would.
    MutableAssetData data = new MutableAssetData();
    getEditInformation().updateAssetData( data, value );

    Integer uid = data.get( this );
    AssetLicense assetLicense = uid == null ? null : AssetLicenseManager.getInstance().get( uid.intValue() );
    // When no id is parsed or no license matches, the result is null, not an empty list.
    if( assetLicense == null )
    {
      return null;
    }

    List<AdditionalDetailField> fields = new ArrayList<>();
    // Six rows with order numbers 1 to 6, each labelled from CONFIG_MSG; only the note row passes
    // true as the third argument.
    fields.add( new AdditionalDetailField( "bezeichnung", 1, false, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.license.row.label" ), assetLicense.getBezeichnung() ) );
    fields.add( new AdditionalDetailField( "produkt", 2, false, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.license.row.product" ), assetLicense.getProdukt() ) );
    // Null counts and a null purchase date become empty strings, so a client count of 25 shows as
    // "25" and a missing one as blank; a date is formatted by AdditionalDetailField.formatAsDate.
    fields.add( new AdditionalDetailField( "clientanzahl", 3, false, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.license.row.clientamount" ), assetLicense.getClientAnzahl() == null ? "" : assetLicense.getClientAnzahl().toString() ) );
    fields.add( new AdditionalDetailField( "serveranzahl", 4, false, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.license.row.serveramount" ), assetLicense.getServerAnzahl() == null ? "" : assetLicense.getServerAnzahl().toString() ) );
    fields.add( new AdditionalDetailField( "erwerbsdatum", 5, false, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.license.row.purchasedate" ), assetLicense.getErwerbsDatum() == null ? "" : AdditionalDetailField.formatAsDate( assetLicense.getErwerbsDatum() ) ) );
    fields.add( new AdditionalDetailField( "bemerkung", 6, true, InventoryServerPlugin.CONFIG_MSG.getMsg( "field.license.row.note" ), assetLicense.getBemerkung() ) );
    return fields;
  }

}

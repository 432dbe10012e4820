/*
 * Builds the configuration list property that holds the device vendors, with each row stored as a
 * map of strings. The constructor fills the list from getObjectListValue. That method prefers a
 * pending changed value from the settings and otherwise reads the vendors from AssetVendorManager,
 * converting each through convertToHashmap. Both paths sort the rows by name, ignoring case. A
 * single row action, built by getRowAction, describes the form for adding a vendor, and its field
 * keys match the map keys that convertToHashmap writes.
 */
package com.inet.helpdesk.plugins.inventory.server.config.generics;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.config.Translator;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendor;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendorManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@JsonData
public class VendorListConfigProperty extends ItemListConfigProperty
{
  public static final String PROPERTY_KEY = "DeviceVendors";

  /**
   * @param settings
   * @param translator
   */
  public VendorListConfigProperty( ConfigStructureSettings settings, Translator translator )
  {
    // The property gets position 0 and no extra value, and its only row action is the add-vendor
    // form.
    super( 0, PROPERTY_KEY, "GENERIC_WITHICON", getObjectListValue( settings ), null,
           new ConfigRowAction[]{ getRowAction( translator, settings.getLocale().getLanguage() ) } );
    // Lets the list hold entries that compare as duplicates.
    setDuplicatePossible( true );
  }

  /**
   * The settings hand back a raw ArrayList, so the cast to a list of string maps cannot be
   * checked.
   */
  @SuppressWarnings("unchecked")
  static Object getObjectListValue( ConfigStructureSettings settings )
  {
    ArrayList<HashMap<String, String>> changedValueRaw = (ArrayList<HashMap<String, String>>)settings.getChangedValue( PROPERTY_KEY, ArrayList.class );
    if( changedValueRaw != null )
    {
      // An edited list from the settings is sorted in place and returned as is, without reading
      // the stored vendors. For example, rows named "beta" and "Alpha" come back as "Alpha",
      // "beta".
      changedValueRaw.sort( Comparator.comparing( o -> o.get( "name" ), String.CASE_INSENSITIVE_ORDER ) );
      return changedValueRaw;
    }
    // No pending edit exists, so the stored vendors are loaded and converted one by one.
    List<AssetVendor> list = AssetVendorManager.getInstance().getAll( true );
    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    for( AssetVendor type : list )
    {
      HashMap<String, String> entry = convertToHashmap( type );
      result.add( entry );
    }
    result.sort( Comparator.comparing( o -> o.get( "name" ), String.CASE_INSENSITIVE_ORDER ) );
    return result;
  }

  /**
   * @param action
   * @return {@link HashMap}
   */
  private static HashMap<String, String> convertToHashmap( AssetVendor action )
  {
    HashMap<String, String> result = new HashMap<>();

    // These keys are the same ones the add form in getRowAction uses, so stored rows and newly
    // added rows share one shape. The numeric id becomes text through string concatenation.
    result.put( "id", "" + action.getId() );
    result.put( "name", action.getName() );
    result.put( "email", action.getEMail() );
    result.put( "phone", action.getTelefon() );
    result.put( "fax", action.getFax() );
    result.put( "address", action.getAdresse() );
    result.put( "rma", action.getRMA() );
    // The 16 matches the value passed to TicketValueIconConfigProperty in getRowAction.
    result.put( "imageTypeId", String.valueOf( 16 ) );
    // Hands the finished map to TicketValueIconConfigProperty so it can add its icon entries.
    TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
    return result;
  }

  /**
   * @param translator
   * @param language
   * @return the row action for adding a vendor
   */
  private static ConfigRowAction getRowAction( Translator translator, String language )
  {
    ConfigAction action = new ConfigAction( "vendor.new", translator.translate( "field.vendor.add" ) );
    ConfigCategory category = new ConfigCategory( 0, "vendor.new", translator.translate( "field.vendor.name" ), "assets.vendors" );
    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "vendor.new.group", "" ) );
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put( "vendor.new.group", propertyList );
    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
    // propertyList sits in the properties map by reference, so the fields appended below are
    // visible through that map after the row action is created.
    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
    propertyList.add( propWith( "SimpleText", translator.translate( "field.vendor.row.name" ), "name", "" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "field.vendor.row.email" ), "email", "" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "field.vendor.row.phone" ), "phone", "" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "field.vendor.row.fax" ), "fax", "" ) );
    propertyList.add( propWith( "MultiLineText", translator.translate( "field.vendor.row.address" ), "address", "" ) );
    // Icon chooser for the row. It uses the same 16 that convertToHashmap writes as imageTypeId.
    propertyList.add( new TicketValueIconConfigProperty( 0, translator.translate( "field.type.row.icon" ), 16 ) );
    propertyList.add( propWith( "MultiLineText", translator.translate( "field.vendor.row.rma" ), "rma", "" ) );
    // A new row starts with the hidden id -1, while stored vendors carry their real id from
    // convertToHashmap.
    propertyList.add( propWith( "Hidden", "", "id", "-1" ) );

    return rowAction;
  }

  /**
   * Builds a form field at position 0, with null for the last two constructor arguments.
   */
  private static ConfigProperty propWith( String type, String label, String keyName, String value )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }
}

package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldLicense;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldLocation;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldName;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldType;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldUser;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetFieldVendor;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetField_CreationDate;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetField_Id;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetField_Image;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetField_Parent;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Currency;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_DateTime;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_String;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagImportFlag;
import com.inet.helpdesk.plugins.inventory.server.ticket.ReaStepFieldAssetId;
import com.inet.helpdesk.plugins.inventory.server.ticket.TicketFieldAffectedAssets;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Holds the built-in asset fields and looks up fields contributed through DynamicExtensionManager.
 * Keys must be unique, because the lookups by key return the first match.
 */
public class AssetFields
{
  /**
   * Parent of this asset
   */
  public static final AssetField_Parent FIELD_PARENT = new AssetField_Parent( "parent", 10 );
  /**
   * Holds the internal id of the asset on import.
   */
  public static final AssetField<Integer> FIELD_INT_ID = new AssetField_Id( "intid" );
  /**
   * Returns the creation date time as long
   */
  public static final AssetField_CreationDate FIELD_CREATION_DATE = new AssetField_CreationDate( "creationdate" );
  /**
   * ID of the image (only images from the image table in plugin scheme are allowed here)
   */
  public static final AssetField_Image FIELD_IMAGE = new AssetField_Image( "image" );
  /**
   * AssetName
   */
  public static final AssetFieldName FIELD_NAME = new AssetFieldName( "name", null, 8, FieldSettingsType.TYPE_TEXT, 100 );
  /**
   * The id of the assettype: Notebook, Desktop etc. It is a reference to AssetTypes
   */
  public static final AssetFieldType FIELD_TYPE = new AssetFieldType( "type", 9 );
  /**
   * Consecutive number of the asset
   */
  public static final AssetField_String FIELD_ASSET_NUMBER = new AssetField_String( "assetnumber", null, 12, FieldSettingsType.TYPE_TEXT, 50 );
  /**
   * Costcenter of the asset
   */
  public static final AssetField_String FIELD_COSTCENTER = new AssetField_String( "costcenter", null, 13, FieldSettingsType.TYPE_TEXT, 50 );
  /**
   * Location of the asset
   */
  public static final AssetFieldLocation FIELD_LOCATION = new AssetFieldLocation( "location", 14 );
  /**
   * The room of the asset
   */
  public static final AssetField_String FIELD_ROOM = new AssetField_String( "room", null, 15, FieldSettingsType.TYPE_TEXT, 50 );
  /**
   * Computername of the asset
   */
  public static final AssetField_String FIELD_COMPUTERNAME = new AssetField_String( "computername", null, 16, FieldSettingsType.TYPE_TEXT, 255 );
  /**
   * Serial number of the asset
   */
  public static final AssetField_String FIELD_SERIAL_NUMBER = new AssetField_String( "serialnumber", null, 17, FieldSettingsType.TYPE_TEXT, 50 );
  /**
   * Price of the asset
   */
  public static final AssetField_Currency FIELD_PRICE = new AssetField_Currency( "price", null, 18 );
  /**
   * Invoice number of the asset
   */
  public static final AssetField_String FIELD_INVOICE_NUMBER = new AssetField_String( "invoicenumber", null, 19, FieldSettingsType.TYPE_TEXT, 50 );
  /**
   * Purchase date of the asset
   */
  public static final AssetField_DateTime FIELD_PURCHASE_DATE = new AssetField_DateTime( "purchasedate", null, 20, false );
  /**
   * Warranty of the asset
   */
  public static final AssetField_DateTime FIELD_WARRANTY = new AssetField_DateTime( "warranty", null, 21, false );
  /**
   * True, if this asset is added through import, false otherwise. Needed to decide if the refid must be prefixed.
   */
  public static final AssetField<Integer> FIELD_IMPORTED = new AssetField<Integer>( "imported", 0, FieldTypeFactory.custom() )
  {
    @Override
    public String getLabel()
    {
      // The label is the raw key, not a localized text.
      return "imported";
    }
    
    // The field type is overridden only to supply a dedicated search tag for the import flag.
    @Override
    public @Nonnull FieldType<Integer> createFieldType()
    {
      return new FieldTypeInteger( getKey(), () -> getLabel() )
      {
        /**
         * {@inheritDoc}
         */
        @Override
        public SearchTag createSearchTag( Supplier<String> labelProvider, FieldTypeFactory factory )
        {
          // Search uses this tag instead of the default tag of an integer field.
          return new SearchTagImportFlag();
        }
      };
    }
  };
  /**
   * Imported prefix + refId of the asset on import
   */
  public static final AssetField<String> FIELD_IMPORTED_FROM_COLUMN = new AssetFieldRefId( "refid", null, FieldTypeFactory.custom() );
  /**
   * The name of the import
   */
  public static final AssetField<String> FIELD_IMPORT_NAME = new AssetFieldImpName( "impname", null, FieldTypeFactory.custom() );
  /**
   * The owner of the asset
   */
  public static final AssetFieldUser FIELD_OWNER = new AssetFieldUser( "owner", 11 );
  /**
   * Any asset can be assigned to on or more product licenses
   */
  public static final AssetFieldLicense FIELD_LICENSE = new AssetFieldLicense( "license", 23 );
  /**
   * Stores another id of the {@link SLA} from the ITSMPlugin.
   */
  public static final AssetFieldSLA FIELD_SLA = new AssetFieldSLA( "sla", 24 );
  /**
   * Vendor of this asset. This is a reference to the {@link Vendor}
   */
  public static final AssetFieldVendor FIELD_VENDOR = new AssetFieldVendor( "vendor", 25 );
  /**
   * Key for custom field 1-9
   */
  public static final String FIELD_OPEN1 = "custom1";
  public static final String FIELD_OPEN2 = "custom2";
  public static final String FIELD_OPEN3 = "custom3";
  public static final String FIELD_OPEN4 = "custom4";
  public static final String FIELD_OPEN5 = "custom5";
  public static final String FIELD_OPEN6 = "custom6";
  public static final String FIELD_OPEN7 = "custom7";
  public static final String FIELD_OPEN8 = "custom8";
  public static final String FIELD_OPEN9 = "custom9";
  /**
   * Description of the asset
   */
  public static final AssetField_String FIELD_DESCRIPTION = new AssetField_String( "description", null, 35, FieldSettingsType.TYPE_MULTILINE_TEXT, 10_000 );

  public static final TicketFieldAffectedAssets TICKET_FIELD_AFFECTED_ASSETS = new TicketFieldAffectedAssets();

  public static final ReaStepFieldAssetId FIELD_INVENTORY_ASSETID = new ReaStepFieldAssetId();

  /**
   * @return a list of all predefined fields of the asset (not from the databaseschema)
   */
  public static List<AssetField<?>> getPredefinedAssetFields()
  {
    // A new mutable list is built on every call, so callers may change it. The custom1 to custom9
    // fields are not part of this list, unlike in getFieldsWithOwnColumn.
    List<AssetField<?>> fields = new ArrayList<>();
    fields.add( FIELD_NAME );
    fields.add( FIELD_TYPE );
    fields.add( FIELD_ASSET_NUMBER );
    fields.add( FIELD_COSTCENTER );
    fields.add( FIELD_LOCATION );
    fields.add( FIELD_ROOM );
    fields.add( FIELD_COMPUTERNAME );
    fields.add( FIELD_SERIAL_NUMBER );
    fields.add( FIELD_PRICE );
    fields.add( FIELD_INVOICE_NUMBER );
    fields.add( FIELD_PURCHASE_DATE );
    fields.add( FIELD_WARRANTY );
    fields.add( FIELD_OWNER );
    fields.add( FIELD_LICENSE );
    fields.add( FIELD_SLA );
    fields.add( FIELD_VENDOR );
    fields.add( FIELD_DESCRIPTION );

    // Internal fields follow the fields the user edits.
    fields.add( FIELD_PARENT );
    fields.add( FIELD_INT_ID );
    fields.add( FIELD_CREATION_DATE );

    // The import fields come last.
    fields.add( FIELD_IMPORTED );
    fields.add( FIELD_IMPORTED_FROM_COLUMN );
    fields.add( FIELD_IMPORT_NAME );
    
    return fields;
  }

  /**
   * @return a list of all Fields that are located in an own column if a filter is applied.
   */
  public static List<AssetField<?>> getFieldsWithOwnColumn()
  {
    List<AssetField<?>> fields = new ArrayList<>();
    fields.add( FIELD_NAME );
    fields.add( FIELD_TYPE );
    fields.add( FIELD_ASSET_NUMBER );
    fields.add( FIELD_COSTCENTER );
    fields.add( FIELD_LOCATION );
    fields.add( FIELD_ROOM );
    fields.add( FIELD_COMPUTERNAME );
    fields.add( FIELD_SERIAL_NUMBER );
    fields.add( FIELD_PRICE );
    fields.add( FIELD_INVOICE_NUMBER );
    fields.add( FIELD_PURCHASE_DATE );
    fields.add( FIELD_WARRANTY );
    fields.add( FIELD_OWNER );
    fields.add( FIELD_LICENSE );
    fields.add( FIELD_SLA );
    fields.add( FIELD_VENDOR );
    // Custom fields are resolved from the registered extensions at call time. An entry is null
    // when no field with that key is registered.
    fields.add( getFieldFor( FIELD_OPEN1 ) );
    fields.add( getFieldFor( FIELD_OPEN2 ) );
    fields.add( getFieldFor( FIELD_OPEN3 ) );
    fields.add( getFieldFor( FIELD_OPEN4 ) );
    fields.add( getFieldFor( FIELD_OPEN5 ) );
    fields.add( getFieldFor( FIELD_OPEN6 ) );
    fields.add( getFieldFor( FIELD_OPEN7 ) );
    fields.add( getFieldFor( FIELD_OPEN8 ) );
    fields.add( getFieldFor( FIELD_OPEN9 ) );
    fields.add( FIELD_DESCRIPTION );

    fields.add( FIELD_PARENT );
    fields.add( FIELD_INT_ID );
    fields.add( FIELD_CREATION_DATE );

    fields.add( FIELD_IMPORTED );
    fields.add( FIELD_IMPORTED_FROM_COLUMN );
    fields.add( FIELD_IMPORT_NAME );
    return fields;
  }
  
  /**
   * @param fieldKey id of the field to get
   * @return the {@link AssetField} or null if there is no field for the key
   */
  @SuppressWarnings( "unchecked" )
  public static <T> AssetField<T> getFieldFor( String fieldKey )
  {
    // Scans all registered AssetField extensions on every call. If keys repeat, the first
    // registered field wins. The cast to AssetField<T> is unchecked, so a wrong T only fails where
    // the value is used.
    return DynamicExtensionManager.getInstance().get( AssetField.class ).stream().filter( f -> f.getKey().equals( fieldKey ) ).findFirst()
                                  .orElse( null );
  }

  /**
   * @param fieldKey the key of the field to get
   * @return the {@link AssetFieldDefinition} or null if there is no field for the key
   */
  public static AssetFieldDefinition getFieldDefinitionFor( String fieldKey )
  {
    // Same lookup by key, but over the AssetFieldDefinition extensions. Returns null when no
    // definition matches.
    return DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class ).stream()
                                  .filter( f -> f.getFieldKey().equals( fieldKey ) ).findFirst().orElse( null );
  }
  
  /**
   * @param typeId id of the devicetype or {@link GlobalAssetType#ALL_ASSETS}
   * @return a list of {@link AssetFieldDefinition} availible in the given type (including global fields)
   */
  public static List<AssetFieldDefinition> getFieldsAvailableInAssetType( int typeId )
  {
    // Returns a new list that holds only the definitions whose isVisibleInType accepts the id. The
    // list is empty if none match.
    return DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class ).stream()
                                  .filter( f -> f.isVisibleInType( typeId ) ).collect( Collectors.toList() );
  }

  /**
   * @param key the key of the field
   * @return true, if the field is one of FIELD_OPEN_1 to FIELD_OPEN_9
   */
  public static boolean isOpenField( String key )
  {
    // Compares against literal keys, which must match FIELD_OPEN1 to FIELD_OPEN9. A null key
    // returns false.
    return "custom1".equals( key ) || "custom2".equals( key ) || "custom3".equals( key )
           || "custom4".equals( key ) || "custom5".equals( key ) || "custom6".equals( key ) || "custom7".equals( key )
           || "custom8".equals( key ) || "custom9".equals( key );
  }
}

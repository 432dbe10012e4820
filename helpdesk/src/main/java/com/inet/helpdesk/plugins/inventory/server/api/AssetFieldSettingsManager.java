/*
 * Adapts the generic field-settings framework to asset fields: it turns stored settings into
 * concrete asset field objects, registers them with DynamicExtensionManager, and hands removed
 * fields to the asset store. The base class drives the flow. It asks createAndRegisterForCustom or
 * getAllRegisteredDefinitions for definitions, fills property defaults through
 * setSpecificDefaultValues, and applies saved properties through updateConfigurableValuesOfField.
 * Once the field set changes, it calls deleteFields and sendExternalSignal. The main shared state
 * is the DynamicExtensionManager registry, which this class reads and writes under both AssetField
 * and AssetFieldDefinition. init seeds nine text fields named custom1 to custom9 when custom1 has
 * no setting.
 */
package com.inet.helpdesk.plugins.inventory.server.api;

import com.inet.classloader.translations.TranslationKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.field.FieldManager;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinitionLink;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Boolean;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Currency;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_DateTime;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Double;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Integer;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_String;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Time;
import com.inet.helpdesk.plugins.inventory.server.config.InventoryGenericFieldsStructureProvider;
import com.inet.helpdesk.plugins.inventory.server.internal.fieldsettings.nature.RegisteredAssetNature;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Respository for all field and field settings related data
 */
public class AssetFieldSettingsManager extends AbstractFieldSettingsManager<AssetFieldDefinition, AssetFieldWithDefinition<?>>
{
  /**
   * Created eagerly when the class loads and returned by getInstance. The constructor is public,
   * so other instances can still be made.
   */
  private final static AssetFieldSettingsManager INSTANCE  = new AssetFieldSettingsManager();

  /**
   * Create a new instance.
   */
  public AssetFieldSettingsManager()
  {
    // Hands the base class the identifier "AssetFields" and the plugin logger.
    super("AssetFields", InventoryServerPlugin.LOGGER);
  }

  /**
   * Get a singleton instance of this manager
   *
   * @return the singleton instance
   */
  public static AssetFieldSettingsManager getInstance()
  {
    return INSTANCE;
  }

  @Override
  protected void handleUnknownRegisteredField( GenericFieldSetting setting )
  {
    // Open asset fields are rebuilt as custom text settings under the same key. Every other
    // unknown registered setting goes to the base handling.
    if( AssetFields.isOpenField( setting.getKey() ) )
    {
      String key = setting.getKey();
      InventoryServerPlugin.LOGGER.info( "[Update] Convert open asset field " + key + " to custom format." );

      Map<String, String> rowProps = new HashMap<>();
      rowProps.put( "fieldsettingsKey", key );
      rowProps.put( "type", FieldSettingsType.TYPE_TEXT.toString() );
      rowProps.put( "sortPrio", String.valueOf( setting.getSortPriority() ) );
      // putAll runs after the three puts, so any fieldsettingsKey, type or sortPrio already in the
      // old specific properties overwrites the values just set.
      rowProps.putAll( setting.getSpecificProperties() );

      //the label datas need to be copied into the new settings
      TranslationKey baseKey = new TranslationKey( "inventory", AssetManager.MSG.getBundle().getBaseBundleName(), "en",
                                                   "device.field." + key );
      // Labels are read from the asset message bundle under "device.field.<key>" in English. For
      // key custom3, the description key built below becomes "device.field.custom3.description".
      String fieldLabelsJson = new Json().toJson( setting.loadLabelsFromResourceManager( baseKey ) );
      TranslationKey descriptionKey = new TranslationKey( baseKey.pluginId, baseKey.bundleName, baseKey.language,
                                                          baseKey.key + ".description" );
      String fieldDescriptionsJson = new Json().toJson( setting.loadLabelsFromResourceManager( descriptionKey ) );

      GenericFieldSetting newSetting =
                                     new GenericFieldSetting( key, true, setting.getDefaultValue(), new CustomNature( rowProps ), rowProps );

      // The steps run in this order: save the new custom setting, register its translation keys,
      // write the copied labels, then apply the configurable properties to the returned
      // definition.
      Entry<AssetFieldDefinition, AssetFieldWithDefinition<?>> customField = saveNewCustomSetting( key, newSetting );
      registerTranslationKeys( customField.getKey() );
      updateLabelsOfField( fieldLabelsJson, fieldDescriptionsJson, newSetting );
      updateConfigurableValuesOfField( customField.getKey(), newSetting );
    }
    else
    {
      super.handleUnknownRegisteredField( setting );
    }
  }

  @Override
  public void init()
  {
    super.init();
    // Seeding depends only on custom1. If custom1 already has a setting, none of the nine keys is
    // created, even when others are absent.
    if( getSetting( "custom1" ) == null )
    {
      List<String> toadd = List.of( "custom1", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7", "custom8",
                                    "custom9" );
      for( String key : toadd )
      {
        Map<String, String> properties = new HashMap<>();
        properties.put( "fieldsettingsKey", key );
        // Sort priority counts up from 26 by list position, so custom1 gets 26 and custom9 gets
        // 34. The keys are distinct, so indexOf gives each its own position.
        properties.put( "sortPrio", String.valueOf( 26 + toadd.indexOf( key ) ) );
        properties.put( "type", FieldSettingsType.TYPE_TEXT.toString() );
        // English text is stored under "default" and German under "de". Both come from the asset
        // bundle's "device.field.<key>" entry.
        Map<String, String> translations = Map.of( "default", AssetManager.MSG.getMsg( Locale.ENGLISH, "device.field." + key ), "de",
                                                   AssetManager.MSG.getMsg( Locale.GERMAN, "device.field." + key ) );
        // Passing null selects the custom-field branch. That branch fills the mandatory,
        // default-replaces-null, visible-if and SQL defaults into properties. The returned default
        // value is not used here.
        setSpecificDefaultValues( null, properties );

        // Seeded fields start with an empty string as their default value.
        GenericFieldSetting setting = new GenericFieldSetting( key, true, "", new CustomNature( properties ), properties );
        Entry<AssetFieldDefinition, AssetFieldWithDefinition<?>> customField = saveNewCustomSetting( key, setting );
        registerTranslationKeys( customField.getKey() );
        updateLabelsOfField( new Json().toJson( translations ),
                             new Json().toJson( Map.of() ), setting );
        updateConfigurableValuesOfField( customField.getKey(), setting );
      }
    }
  }

  /**
   * Maps the setting type to a concrete asset field class. For every type except TYPE_LINK, def
   * and field are the same object. A link yields only a definition, and field stays null. Unknown
   * types throw UnsupportedOperationException before anything is registered.
   */
  @Override
  protected <T> Entry<AssetFieldDefinition, AssetFieldWithDefinition<?>> createAndRegisterForCustom( GenericFieldSetting setting )
  {
    String key = setting.getKey();
    int prio = setting.getSortPriority();
    FieldSettingsType type = setting.getType();
    AssetFieldWithDefinition<?> field = null;
    AssetFieldDefinition def = null;

    if( type == FieldSettingsType.TYPE_DOUBLE )
    {
      def = field = new AssetField_Double( key, null, prio );
    }
    else if( type == FieldSettingsType.TYPE_CURRENCY )
    {
      def = field = new AssetField_Currency( key, null, prio );
    }
    else if( type == FieldSettingsType.TYPE_TEXT || type == FieldSettingsType.TYPE_MULTILINE_TEXT )
    {
      def = field = new AssetField_String( key, null, prio, type, -1 );
    }
    else if( type == FieldSettingsType.TYPE_DATE || type == FieldSettingsType.TYPE_DATE_TIME )
    {
      // The time-part flag is true for TYPE_DATE_TIME and false for TYPE_DATE.
      def = field = new AssetField_DateTime( key, null, prio, type != FieldSettingsType.TYPE_DATE )
      {
        @Override
        @Nonnull
        public FieldType<Long> createFieldType()
        {
          return new FieldTypeDate( getKey(), () -> getLabel(), type != FieldSettingsType.TYPE_DATE )
          {
            @Override
            public boolean withTimezone()
            {
              // The setting is read on each call, so later property changes apply without a
              // rebuild. A missing property, or any value other than "true" in any case, means the
              // timezone is used.
              return !"true".equalsIgnoreCase( setting.getSpecificProperty( "fieldSettingsIgnoreTimezone" ) );
            }
          };
        }
      };
    }
    else if( type == FieldSettingsType.TYPE_TIME )
    {
      def = field = new AssetField_Time( key, null, prio );
    }
    else if( type == FieldSettingsType.TYPE_BOOLEAN )
    {
      def = field = new AssetField_Boolean( key, null, prio );
    }
    else if( type == FieldSettingsType.TYPE_NUMBER )
    {
      def = field = new AssetField_Integer( key, null, prio );
    }
    else if( type == FieldSettingsType.TYPE_SELECT )
    {
      def = field = new AssetField_Select<String>( key, null, prio )
      {
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        @Override
        @Nonnull
        public FieldType<String> createFieldType()
        {
          return (FieldType)new FieldTypeSelect_String( key, () -> getLabel(), this );
        }

        @Override
        public List<SelectOption> getSelectOptions( boolean includeDeleted )
        {
          // Options come from the setting's nature on each call. The includeDeleted flag is not
          // passed on.
          return setting.getNature().getSelectOptions( null, setting );
        }

        @Override
        public SelectOption getValue( AssetView device )
        {
          String value;

          // Without a device, the field's default value is used. Either way the value serves as
          // both value and label of the returned SelectOption.
          if( device != null )
          {
            value = device.getValue( this );
          }
          else
          {
            value = getDefaultValue();
          }
          return new SelectOption( value, value );
        }

        @Override
        public void setDefaultValue( @Nullable String value )
        {
          super.setDefaultValueInField( value );
        }

        @Override
        public boolean allowsMultipleValues()
        {
          // Requires the setting's nature to be a CustomNature, or the cast throws. Select options
          // mode 3 means multiple values are allowed.
          return ((CustomNature)setting.getNature()).getSelectOptionsMode() == 3;
        }

        @Override
        public boolean allowsCustomValue()
        {
          // Select options mode 2 means custom values are allowed. This uses the same CustomNature
          // cast as above.
          return ((CustomNature)setting.getNature()).getSelectOptionsMode() == 2;
        }
      };
    }
    else if(type == FieldSettingsType.TYPE_LINK)
    {
      // A link becomes only a definition built from the whole setting. Because field stays null,
      // it is registered under AssetFieldDefinition but not under AssetField.
      def = new AssetFieldDefinitionLink( setting );
    }
    else
    {
      throw new UnsupportedOperationException( "type=" + type );
    }
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
    // Guards the link case, where no AssetField instance exists.
    if( field != null )
    {
      dem.register( AssetField.class, field );
    }
    dem.register( AssetFieldDefinition.class, def );
    // Packs the pair into a single-entry HashMap to obtain an Entry. HashMap accepts the null
    // field of a link, so such an entry has a null value.
    HashMap<AssetFieldDefinition, AssetFieldWithDefinition<?>> xx = new HashMap<>();
    xx.put( def, field );
    return xx.entrySet().iterator().next();
  }

  @Override
  protected List<AssetFieldDefinition> getAllRegisteredDefinitions()
  {
    // Keeps only registered AssetFields that also carry a definition and whose type
    // RegisteredAssetNature can map. A type it cannot map throws IllegalArgumentException, and
    // that field is skipped.
    List<AssetField> all = DynamicExtensionManager.getInstance().get( AssetField.class );
    List<AssetFieldDefinition> result = new ArrayList<>();
    all.forEach( def ->
    {
      if( !(def instanceof AssetFieldWithDefinition) )
      {
        return;
      }
      try
      {
        RegisteredAssetNature.getTypeForDefinition( (AssetFieldWithDefinition<?>)def );
      }
      catch( IllegalArgumentException notsupportet )
      {
        return;
      }
      result.add( (AssetFieldWithDefinition<?>)def );
    } );
    return result;
  }

  @Override
  public List<FieldSettingsType> getSupportedTypesForCustomFields()
  {
    return super.getSupportedTypesForCustomFields();
  }

  @Override
  public FieldSettingsStructureInfo getFieldSettingsStructureInfo()
  {
    // Supplies the asset-specific icon keys, help key and field-kind label. It builds on the
    // shared base translations.
    return new FieldSettingsStructureInfo( BASE_TRANSLATIONS )
    {
      @Override
      public String getIconKeyRegisteredField()
      {
        return "device_normal";
      }

      @Override
      public String getIconKeyCustomField()
      {
        return "device_custom";
      }

      @Override
      public String getHelpKey()
      {
        return "field.settings.device.edit";
      }

      @Override
      public String getFieldKindLabel()
      {
        return AssetManager.MSG.getMsg( "field.device.title" );
      }
    };
  }

  @Override
  protected AssetFieldWithDefinition<?> getIndexInfoForRegisteredField( AssetFieldDefinition definition )
  {
    // The registered definitions come from getAllRegisteredDefinitions, which adds only
    // AssetFieldWithDefinition instances. This is what the cast relies on.
    return (AssetFieldWithDefinition<?>)definition;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected RegisteredNature<?> getRegisteredNatureFor( AssetFieldDefinition registeredDefinition )
  {
    return new RegisteredAssetNature( (AssetFieldWithDefinition<String>)registeredDefinition );
  }

  @SuppressWarnings("unchecked")
  @Override
  protected String setSpecificDefaultValues( @Nullable AssetFieldDefinition registeredDefinition, Map<String, String> properties )
  {
    // Registered fields take their defaults from the field object. putIfAbsent keeps any stored
    // value. Visible types are written as a JSON list of one-element string lists; for example,
    // types 1 and 5 become [["1"],["5"]]. The field's default value is returned as a string, or
    // null if it has none.
    if( registeredDefinition != null )
    {
      AssetFieldWithDefinition<Object> regField = (AssetFieldWithDefinition<Object>)registeredDefinition;
      properties.putIfAbsent( "prop_default_replaces_null",
                              String.valueOf( regField.isDefaultValueAppliesToNull() ) );
      properties.putIfAbsent( "prop_mandatory", String.valueOf( regField.isMandatory() ) );
      properties.putIfAbsent( "prop_visible_if",
                              new Json().toJson( registeredDefinition.getVisibleIfTypeIs().stream().map( Object::toString )
                                                                     .map( Collections::singletonList )
                                                                     .collect( Collectors.toList() ) ) );
      Object defaultValue = regField.getDefaultValue();
      if( defaultValue != null )
      {
        return defaultValue.toString();
      }
    }
    else
    {
      // Custom fields start as not mandatory, with the default not replacing null, and with the
      // visible-if value [["-2"]]. SQL-select properties are then filled by
      // SqlQuerySelectValueProvider. null is returned as the default value.
      properties.putIfAbsent( "prop_default_replaces_null", String.valueOf( false ) );
      properties.putIfAbsent( "prop_mandatory", String.valueOf( false ) );
      properties.putIfAbsent( "prop_visible_if", new Json().toJson(
                                                                   Collections.singletonList( Collections
                                                                                                         .singletonList(
                                                                                                                         String.valueOf( -2 ) ) ) ) );
      SqlQuerySelectValueProvider.setDefaultValuesForSqlProperties( properties );
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected AssetFieldWithDefinition<?> unregisterForCustom( GenericFieldSetting setting )
  {
    List<AssetFieldDefinition> list =
                                    DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
    // Looks up the registered definition by field key and takes the first match.
    Optional<AssetFieldDefinition> field = list.stream().filter( f -> f.getFieldKey().equals( setting.getKey() ) ).findFirst();
    if( !field.isPresent() )
    {
      InventoryServerPlugin.LOGGER.warn( "Cannot find field to unregister: " + setting.getKey() );
      return null;
    }
    // Definitions that are also AssetFields are removed from both registries, in the reverse order
    // of registration. Link definitions are only in the definition registry.
    if( field.get() instanceof AssetField )
    {
      DynamicExtensionManager.getInstance().unregister( AssetField.class, (AssetField<?>)field.get() );
    }
    DynamicExtensionManager.getInstance().unregister( AssetFieldDefinition.class, field.get() );

    // Only AssetFieldWithDefinition instances are returned. A link definition is unregistered, but
    // the method returns null for it.
    if( field.get() instanceof AssetFieldWithDefinition<?> )
    {
      return (AssetFieldWithDefinition<?>)field.get();
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void updateConfigurableValuesOfField( AssetFieldDefinition definition, GenericFieldSetting setting )
  {
    // Base properties are applied first. Boolean.valueOf gives false for a missing property, so
    // absent flags switch mandatory and default-replaces-null off.
    super.updateConfigurableValuesOfField( definition, setting );
    if( definition instanceof AssetFieldWithDefinition<?> )
    {
      Boolean mandatory =
                        Boolean.valueOf( setting.getSpecificProperty( "prop_mandatory" ) );
      ((AssetFieldWithDefinition<Object>)definition).setMandatory( mandatory );
      Boolean defaultAppliesToNull =
                                   Boolean.valueOf( setting.getSpecificProperty( "prop_default_replaces_null" ) );
      ((AssetFieldWithDefinition<Object>)definition).setDefaultValueAppliesToNull( defaultAppliesToNull );
    }

    String visible = setting.getSpecificProperty( "prop_visible_if" );
    if( visible != null )
    {
      // Parses the visible-if JSON and takes the first string of each inner list as an integer.
      // For [["3"],["x"]], "x" is logged and dropped, leaving [3].
      List<List<String>> allowedTypes = (List<List<String>>)new Json().fromJson( visible,
                                                             new JsonParameterizedType( List.class,
                                                                                        new JsonParameterizedType( List.class,
                                                                                                                   String.class ) ) );
      List<Integer> types = allowedTypes.stream().map( str ->
      {
        try
        {
          return Integer.valueOf( str.get( 0 ) );
        }
        catch( NumberFormatException e )
        {
          InventoryServerPlugin.LOGGER.warn( e );
          return null;
        }
      } ).filter( Objects::nonNull ).collect( Collectors.toList() );
      definition.setVisibleIfTypeIs( types );
    }
    // Runs only after mandatory, null-default and visibility have all been set, so the definition
    // refreshes with the final values.
    definition.updateSettings();
  }

  @Override
  protected void deleteFields( List<AssetFieldWithDefinition<?>> fieldsToDelete )
  {
    // Removing stored values of the deleted fields is left to the asset manager's maintenance
    // operations.
    AssetManager.getInstance().maintenance().deleteValuesOfDeletedFields( fieldsToDelete );
  }

  @SuppressWarnings("resource")
  @Override
  protected boolean fieldSettingOnlyContainsSimpleChanges( GenericFieldSetting setting, GenericFieldSetting updatedSetting )
  {
    // A change is simple only if the base check agrees. A changed visible-if value is not simple
    // unless the FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE setting is on. Any change to
    // default-replaces-null is never simple. Objects.equals treats two missing properties as
    // equal.
    boolean ok = super.fieldSettingOnlyContainsSimpleChanges( setting, updatedSetting );
    if( !ok )
    {
      return false;
    }
    if( !InventoryGenericFieldsStructureProvider.FIELD_UPDATE_IS_ONLY_ADDED_OR_REMOVED_TYPE.get().booleanValue()
        && !Objects.equals( setting.getSpecificProperty( "prop_visible_if" ),
                            updatedSetting.getSpecificProperty( "prop_visible_if" ) ) )
    {
      return false;
    }

    if( !Objects.equals( setting.getSpecificProperty( "prop_default_replaces_null" ),
                         updatedSetting.getSpecificProperty( "prop_default_replaces_null" ) ) )
    {
      return false;
    }
    return true;
  }

  @Override
  protected void sendExternalSignal( List<AssetFieldWithDefinition<?>> removedInfos,
                                     List<AssetFieldWithDefinition<?>> addedInfos )
  {
    // The asset cache is cleared before reindexing. Null entries and fields without a search tag
    // add nothing. A field with an entry search tag contributes both of its tags.
    AssetManager.getInstance().maintenance().clearCache();
    List<SearchTag> removedSearchTags = new ArrayList<>();
    removedInfos.forEach( f ->
    {
      if( f != null && f.getSearchTag() != null )
      {
        removedSearchTags.add( f.getSearchTag() );
        if( f.hasEntrySearchTag() )
        {
          removedSearchTags.add( f.getEntrySearchTag() );
        }
      }
    } );

    List<SearchTag> addedSearchTags = new ArrayList<>();
    addedInfos.forEach( f ->
    {
      if( f != null && f.getSearchTag() != null )
      {
        addedSearchTags.add( f.getSearchTag() );
        if( f.hasEntrySearchTag() )
        {
          addedSearchTags.add( f.getEntrySearchTag() );
        }
      }
    } );

    try
    {
      // Both tag lists go to the search engine in one call. An IOException is logged and not
      // rethrown, so callers do not learn of the failure.
      getManager().getSearchEngine().changeTagsAndReindex( removedSearchTags, addedSearchTags );
    }
    catch( IOException e )
    {
      InventoryServerPlugin.LOGGER.error( e );
    }
  }

  @Override
  public FieldManager<GUID> getManager()
  {
    // Search engine access and field value handling both go through the AssetManager singleton.
    return AssetManager.getInstance();
  }

  @Override
  public List<ConfigValidationMsg> validate( String key, Map<String, String> properties, boolean willBeNewField )
  {
    // Reserved-key checks run only for new fields, and only when the base validation found
    // nothing. A key present in both registries gets two identical messages.
    List<ConfigValidationMsg> validate = super.validate( key, properties, willBeNewField );
    if( willBeNewField && validate.isEmpty() )
    {
      List<AssetField> assetFields =
                            DynamicExtensionManager.getInstance().get( AssetField.class );
      if( assetFields.stream().anyMatch( d -> Objects.equals( d.getKey(), key ) ) )
      {
        validate.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                               BASE_TRANSLATIONS.getMsg( "fields.validation.reservedkey", key ),
                                               "fieldsettingsKey" ) );
      }
      List<AssetFieldDefinition> fieldDefinitions =
                                       DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
      if( fieldDefinitions.stream().anyMatch( d -> Objects.equals( d.getFieldKey(), key ) ) )
      {
        validate.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                               BASE_TRANSLATIONS.getMsg( "fields.validation.reservedkey", key ),
                                               "fieldsettingsKey" ) );
      }
    }
    // SQL query validation runs for every call, new or existing.
    SqlQuerySelectValueProvider.validateSQLQuery( properties, validate );

    String typeStr = properties.get( "type" );
    if( typeStr != null )
    {
      // valueOf throws IllegalArgumentException for a type name that is not a FieldSettingsType
      // constant.
      FieldSettingsType type = FieldSettingsType.valueOf( typeStr );
      // An open field key cannot be given the link type. The message is attached to the "type"
      // property.
      if( AssetFields.isOpenField( key ) && type == FieldSettingsType.TYPE_LINK )
      {
        validate.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                               TicketFieldSettingsManager.MSG.getMsg( "fields.validation.openFieldCannotBeLink",
                                                                                      type.getLabel() ),
                                               "type" ) );
      }
    }
    return validate;
  }

  @Override
  public void deleteCustomSetting( String key )
  {
    // Open fields cannot be deleted. Trying to do so throws before the base deletion runs.
    if( AssetFields.isOpenField( key ) )
    {
      throw new IllegalArgumentException( "Cannot delete open field 1-9" );
    }
    super.deleteCustomSetting( key );
  }

  @SuppressWarnings("resource")
  @Override
  protected Class<?> getObservedRegisteredDefinitionClass()
  {
    // Tells the base class to watch registrations under AssetFieldDefinition, the class
    // createAndRegisterForCustom registers every definition under.
    return AssetFieldDefinition.class;
  }
}

/*
 * Adapts the generic field-settings framework to inventory asset fields. A custom setting is
 * turned into an asset field object that matches its type and is registered in the
 * DynamicExtensionManager under both AssetField and AssetFieldDefinition; unregistering finds it
 * again by key and removes both registrations. Registered fields are read back from the same
 * registry, keeping those that RegisteredAssetNature can assign a type to. The mandatory,
 * visible-if and default-replaces-null properties are filled with defaults from a definition,
 * later written back into it, and a change to visible-if or default-replaces-null makes an update
 * count as more than simple. After changes the asset cache is cleared and the search tags of
 * removed and added fields are swapped in the search index.
 */
package com.inet.helpdesk.plugins.inventory.server.internal.fieldsettings;

import com.inet.field.FieldManager;
import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Boolean;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Currency;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_DateTime;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Double;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Integer;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_String;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Time;
import com.inet.helpdesk.plugins.inventory.server.internal.fieldsettings.nature.RegisteredAssetNature;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AssetFieldSettingsManager
    extends AbstractFieldSettingsManager<AssetFieldWithDefinition<?>, AssetFieldWithDefinition<?>>
{

    /**
     * Shared instance created when the class loads and handed out by getInstance.
     */
    private static final AssetFieldSettingsManager INSTANCE = new AssetFieldSettingsManager();

    public AssetFieldSettingsManager()
    {
        // Passes the settings name and the plugin logger to the base class.
        super("AssetFields", InventoryServerPlugin.LOGGER);
    }

    public static AssetFieldSettingsManager getInstance()
    {
        return INSTANCE;
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#createAndRegisterForCustom(com.inet.fieldsettings.api.model.GenericFieldSetting)
     */
    @Override
    protected <T> Map.Entry<AssetFieldWithDefinition<?>, AssetFieldWithDefinition<?>> createAndRegisterForCustom( GenericFieldSetting setting )
    {
        // Builds one field object per supported type, each with the setting's key and sort
        // priority and null as second argument, then registers it; an unsupported type throws
        // before anything is registered.
        String key = setting.getKey();
        int prio = setting.getSortPriority();
        FieldSettingsType type = setting.getType();
        AssetFieldWithDefinition<?> definition = null;
        if( type == FieldSettingsType.TYPE_DOUBLE )
        {
            definition = new AssetField_Double( key, null, prio );
        }
        else if( type == FieldSettingsType.TYPE_CURRENCY )
        {
            definition = new AssetField_Currency( key, null, prio );
        }
        else if( type == FieldSettingsType.TYPE_TEXT || type == FieldSettingsType.TYPE_MULTILINE_TEXT )
        {
            // The type is passed on, so one String field class serves both single-line and
            // multiline text.
            definition = new AssetField_String( key, null, prio, type, -1 );
        }
        else if(type == FieldSettingsType.TYPE_DATE || type == FieldSettingsType.TYPE_DATE_TIME)
        {
            // The fourth argument is true for TYPE_DATE_TIME and false for TYPE_DATE.
            definition = new AssetField_DateTime(key, null, prio, type != FieldSettingsType.TYPE_DATE)
            {
                @Override
                public boolean withTimezone()
                {
                    // Reads the captured setting on each call; equalsIgnoreCase returns false for
                    // a missing (null) property, so the time zone is used unless the property is
                    // "true" in any case.
                    return !"true".equalsIgnoreCase( setting.getSpecificProperty("fieldSettingsIgnoreTimezone") );
                }
            };
        }
        else if(type == FieldSettingsType.TYPE_TIME)
        {
            definition = new AssetField_Time(key, null, prio);
        }
        else if(type == FieldSettingsType.TYPE_BOOLEAN)
        {
            definition = new AssetField_Boolean(key, null, prio);
        }
        else if(type == FieldSettingsType.TYPE_NUMBER)
        {
            definition = new AssetField_Integer(key, null, prio);
        }
        else if( type == FieldSettingsType.TYPE_SELECT)
        {
            // Select field whose values are stored as plain strings; options are fetched from the
            // setting's nature on every request, not cached in the field.
            definition = new AssetField_Select<String>( key, null, prio )
            {
                @Override
                protected List<SelectOption> getSelectOptions( boolean includeDeleted )
                {
                    return setting.getNature().getSelectOptions( null, setting );
                }

                @Override
                public SelectOption getValue( AssetView device )
                {
                    // With no device the default value is shown; in both cases the same string
                    // becomes both parts of the SelectOption, e.g. "red" gives SelectOption("red",
                    // "red").
                    String value;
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
                public String valueOf( String stringRepresentation )
                {
                    // Values are already strings, so parsing is the identity.
                    return stringRepresentation;
                }

                @Override
                public void setDefaultValue( @Nullable String value )
                {
                    super.setDefaultValueInField( value );
                }

                @Override
                public boolean allowsMultipleValues()
                {
                    // Casts the nature to CustomNature, which holds for settings reaching this
                    // method as custom fields; any other nature would throw ClassCastException
                    // here.
                    return ((CustomNature<?>)setting.getNature()).isSelect_allowMultipleValues();
                }

                @Override
                public boolean allowsCustomValue()
                {
                    return ((CustomNature<?>)setting.getNature()).isSelect_allowOwnValue();
                }
            };
        }
        else
        {
            // Thrown for any type not handled above, with the type in the message.
            throw new UnsupportedOperationException( "type=" + type ); //$NON-NLS-1$
        }
        // Both registrations are needed: AssetField lookups, including getAllRegisteredDefinitions
        // and unregisterForCustom, use the first, and AssetFieldDefinition lookups use the second.
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        dem.register( AssetField.class, definition );
        dem.register( AssetFieldDefinition.class, definition );
        // Index info and definition are the same object, since both type parameters are
        // AssetFieldWithDefinition.
        return Map.entry( definition, definition);
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#getAllRegisteredDefinitions()
     */
    @Override
    protected List<AssetFieldWithDefinition<?>> getAllRegisteredDefinitions()
    {
        // Collects every registered asset field, custom ones included, and keeps only those that
        // carry a definition and have a supported type.
        List<AssetField> all = DynamicExtensionManager.getInstance().get( AssetField.class );
        List<AssetFieldWithDefinition<?>> result = new ArrayList<>();
        all.forEach( def -> {
            if(!(def instanceof AssetFieldWithDefinition)) {
                return;
            }
            try
            {
                // Called only for its exception: the returned type is ignored, and an
                // IllegalArgumentException marks the field as unsupported so it is skipped.
                RegisteredAssetNature.getTypeForDefinition( (AssetFieldWithDefinition<?>)def );
            }
            catch ( IllegalArgumentException notsupportet )
            {
                return;
            }
            result.add((AssetFieldWithDefinition<?>) def);
        });
        return result;
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#getSupportedTypesForCustomFields()
     */
    @Override
    public List<FieldSettingsType> getSupportedTypesForCustomFields()
    {
        // Returns the base class list unchanged.
        List<FieldSettingsType> supportedTypesForCustomFields = super.getSupportedTypesForCustomFields();
        return supportedTypesForCustomFields;
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#getFieldSettingsStructureInfo()
     */
    @Override
    public FieldSettingsStructureInfo getFieldSettingsStructureInfo()
    {
        // Supplies the icon keys, help key and translated label used for asset fields in the
        // settings structure.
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

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#getIndexInfoForRegisteredField(java.lang.Object)
     */
    @Override
    protected AssetFieldWithDefinition<?> getIndexInfoForRegisteredField(
                                                                                          AssetFieldWithDefinition<?> definition )
    {
        // The definition itself serves as index information.
        return definition;
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#getRegisteredNatureFor(java.lang.Object)
     */
    @Override
    protected RegisteredNature<?> getRegisteredNatureFor( AssetFieldWithDefinition<?> definition )
    {
        // Each call wraps the definition in a new RegisteredAssetNature.
        return new RegisteredAssetNature( definition );
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#setSpecificDefaultValues(java.lang.Object, java.util.Map)
     */
    @Override
    protected String setSpecificDefaultValues( @Nullable AssetFieldWithDefinition<?> registeredDefinition, Map<String,String> properties )
    {
        // putIfAbsent only fills gaps, so values already in the map win over those derived from
        // the definition.
        if(registeredDefinition != null) {
            properties.putIfAbsent( "prop_default_replaces_null", String.valueOf( registeredDefinition.isDefaultValueAppliesToNull() ) ); //$NON-NLS-1$
            properties.putIfAbsent( "prop_mandatory", String.valueOf( registeredDefinition.isMandatory() ) ); //$NON-NLS-1$
            // Visible-if is stored as JSON, a list of one-element string lists; types 3 and 5
            // become [["3"],["5"]], the shape updateConfigurableValuesOfField parses back.
            properties.putIfAbsent( "prop_visible_if", //$NON-NLS-1$
                                    new Json().toJson( registeredDefinition.getVisibleIfTypeIs().stream()
                                                                                                .map(Object::toString)
                                                                                                .map( s -> Collections.singletonList(s) )
                                                                                                .collect( Collectors.toList() ) ) );
            // The returned string is the definition's default value, or null when it has none.
            Object defaultValue = registeredDefinition.getDefaultValue();
            if( defaultValue != null ) {
                return defaultValue.toString();
            }
        } else {
            // Without a registered definition, both flags default to false and visible-if to a
            // single entry holding -2.
            properties.putIfAbsent( "prop_default_replaces_null", String.valueOf( false ) ); //$NON-NLS-1$
            properties.putIfAbsent( "prop_mandatory", String.valueOf( false ) ); //$NON-NLS-1$
            properties.putIfAbsent( "prop_visible_if", //$NON-NLS-1$
                                    new Json().toJson( Collections.singletonList( Collections.singletonList( String.valueOf( -2 ) ) ) ) );
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#unregisterForCustom(com.inet.fieldsettings.api.model.GenericFieldSetting)
     */
    @Override
    protected AssetFieldWithDefinition<?> unregisterForCustom( GenericFieldSetting setting )
    {
        // Matches by key and takes the first hit; if none is found it logs a warning and returns
        // null without unregistering anything.
        List<AssetField> list = DynamicExtensionManager.getInstance().get( AssetField.class );
        Optional<AssetField> field = list.stream().filter(  f -> f.getKey().equals(setting.getKey()) ).findFirst();
        if(!field.isPresent()) {
            InventoryServerPlugin.LOGGER.warn("Cannot find field to unregister: " + setting.getKey());
            return null;
        }
        DynamicExtensionManager.getInstance().unregister( AssetField.class, field.get() );
        // Assumes the found field also implements AssetFieldDefinition and
        // AssetFieldWithDefinition, as fields registered by createAndRegisterForCustom do.
        DynamicExtensionManager.getInstance().unregister( AssetFieldDefinition.class, (AssetFieldDefinition)field.get() );
        return (AssetFieldWithDefinition<?>)field.get();
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#updateConfigurableValuesOfField(java.lang.Object, com.inet.fieldsettings.api.model.GenericFieldSetting)
     */
    @Override
    protected void updateConfigurableValuesOfField( AssetFieldWithDefinition<?> definition,
                                                                     GenericFieldSetting setting )
    {
        // The base class applies the common values first; the asset-specific properties follow and
        // updateSettings runs last, after all setters.
        super.updateConfigurableValuesOfField( definition, setting );
        // Boolean.valueOf yields false for a missing or non-"true" value, so a missing property
        // clears the mandatory flag.
        Boolean mandatory = Boolean.valueOf( setting.getSpecificProperty( "prop_mandatory" ) ); //$NON-NLS-1$
        definition.setMandatory( mandatory );
        String visible = setting.getSpecificProperty( "prop_visible_if" ); //$NON-NLS-1$
        // When visible-if is absent the definition keeps its current list of types.
        if( visible != null )
        {
            // Parses the JSON into List<List<String>> and takes the first string of each inner
            // list as a type number.
            List<List<String>> allowedTypes = new Json().fromJson( visible, new JsonParameterizedType( List.class, new Type[]{new JsonParameterizedType( List.class, new Type[]{String.class} )} ) );
            List<Integer> types = allowedTypes.stream()
                                              .map( str -> {
                                                  try{
                                                          // An entry that is not a number is logged and mapped
                                                          // to null, then dropped by the filter; [["3"],["x"]]
                                                          // gives [3].
                                                          return Integer.valueOf(str.get(0));
                                                      } catch (NumberFormatException e) {
                                                          InventoryServerPlugin.LOGGER.warn(e);
                                                          return null;
                                                      }
                                                      } )
                                              .filter( Objects::nonNull )
                                              .collect( Collectors.toList() );
            definition.setVisibleIfTypeIs( types );
        }
        // Missing or non-"true" values turn the flag off, as with mandatory.
        Boolean defaultAppliesToNull = Boolean.valueOf( setting.getSpecificProperty( "prop_default_replaces_null" ) ); //$NON-NLS-1$
        definition.setDefaultValueAppliesToNull( defaultAppliesToNull );
        definition.updateSettings();
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#deleteFields(java.util.List)
     */
    @Override
    protected void deleteFields( List<AssetFieldWithDefinition<?>> fieldsToDelete )
    {
        // Removal of the stored values of deleted fields is left to AssetManager maintenance.
        AssetManager.getInstance().maintenance().deleteValuesOfDeletedFields( fieldsToDelete );
    }

    @Override
    protected boolean fieldSettingOnlyContainsSimpleChanges(
                                                                             GenericFieldSetting setting,
                                                                             GenericFieldSetting updatedSetting )
    {
        // An update counts as simple only if the base check passes and visible-if and
        // default-replaces-null are unchanged; Objects.equals treats two missing values as equal.
        boolean ok = super.fieldSettingOnlyContainsSimpleChanges( setting, updatedSetting );
        if( !ok )
        {
            return false;
        }
        if( !Objects.equals( setting.getSpecificProperty( "prop_visible_if" ), updatedSetting //$NON-NLS-1$
                .getSpecificProperty( "prop_visible_if" ) ) )
        {
            return false;
        }
        if( !Objects.equals( setting.getSpecificProperty( "prop_default_replaces_null" ), updatedSetting //$NON-NLS-1$
                .getSpecificProperty( "prop_default_replaces_null" ) ) )
        {
            return false;
        }
        return true;
    }


    @Override
    protected void sendExternalSignal( List<AssetFieldWithDefinition<?>> removedInfos,
                                       List<AssetFieldWithDefinition<?>> addedInfos )
    {
        // Clears the asset cache before the search tags are changed.
        AssetManager.getInstance().maintenance().clearCache();

        // Fields that are null or have no search tag add nothing; an entry search tag is added
        // only when hasEntrySearchTag reports one.
        List<SearchTag> removedSearchTags = new ArrayList<>();
        removedInfos.forEach( f -> {
            if(f != null && f.getSearchTag() != null) {
                removedSearchTags.add( f.getSearchTag() );
                if(f.hasEntrySearchTag()) {
                    removedSearchTags.add( f.getEntrySearchTag() );
                }
            }
        } );
        List<SearchTag> addedSearchTags = new ArrayList<>();
        addedInfos.forEach( f -> {
            if(f != null && f.getSearchTag() != null) {
                addedSearchTags.add( f.getSearchTag() );
                if(f.hasEntrySearchTag()) {
                    addedSearchTags.add( f.getEntrySearchTag() );
                }
            }
        } );
        try
        {
            // Removes the old tags, adds the new ones and reindexes in one call; an IOException is
            // only logged, so the caller is not told the index change failed.
            getManager().getSearchEngine().changeTagsAndReindex( removedSearchTags, addedSearchTags );
        }
        catch( IOException e )
        {
            InventoryServerPlugin.LOGGER.error( e );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.fieldsettings.api.AbstractFieldSettingsManager#getManager()
     */
    @Override
    public FieldManager<GUID> getManager()
    {
        // The AssetManager singleton also provides the search engine used in sendExternalSignal.
        return AssetManager.getInstance();
    }

}

// Stand-in for the platform's manager of field settings, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.classloader.I18nMessages;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.ConfigurableField;
import com.inet.field.FieldManager;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.Logger;
import com.inet.plugin.veto.VetoManager;

/**
 * Keeps the settings of one kind of fields (ticket, asset or user fields): one for each field that the
 * program registers, and the custom fields that the user makes. The settings are stored in the current
 * configuration under {@code fieldsettings.<name>/<field key>/<property>} and read back by {@link #init()} and {@link #reload()}.
 * @param <DEF> the type of the field definitions
 * @param <INFO> the type of the fields made for custom settings
 */
public abstract class AbstractFieldSettingsManager<DEF, INFO> {

    /** The texts of the field settings. */
    public static final I18nMessages BASE_TRANSLATIONS = new I18nMessages( "com.inet.fieldsettings.i18n.LanguageResources", AbstractFieldSettingsManager.class );

    private static final Pattern      KEY_PATTERN      = Pattern.compile( "[A-Za-z][A-Za-z0-9_.\\-]*" );

    private static final String       CUSTOM           = "@custom";

    private static final String       DEFAULT          = "@default";

    private static final String       LABEL            = "@label.";

    private static final String       DESCRIPTION      = "@description.";

    private final String              name;

    private final Logger              log;

    private final Map<String, GenericFieldSetting> settings = new LinkedHashMap<>();

    private final Map<String, DEF>    definitions      = new HashMap<>();

    private final Map<String, INFO>   customInfos      = new HashMap<>();

    private final Map<String, Map<String, String>> labels = new HashMap<>();

    private final Map<String, Map<String, String>> descriptions = new HashMap<>();

    private final List<FieldSettingsChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param name the name of the kind of fields, used for storing
     * @param log the logger
     */
    protected AbstractFieldSettingsManager( String name, Logger log ) {
        this.name = name;
        this.log = log;
    }

    /** @return the name of the kind of fields, e.g. {@code TicketFields} */
    public String getFieldKindKey() {
        return name;
    }

    /**
     * Reads the stored settings, adds one for each registered field that has none, and makes the fields of
     * the custom settings.
     */
    public void init() {
        Map<String, GenericFieldSetting> stored;
        synchronized( this ) {
            stored = load();
            settings.clear();
            definitions.clear();
            customInfos.clear();
        }
        for( DEF def : getAllRegisteredDefinitions() ) {
            String key = getFieldKey( def );
            GenericFieldSetting old = stored.remove( key );
            if( old != null && old.isCustom() ) {
                stored.put( key, old );
                continue;
            }
            Map<String, String> props = old == null ? new HashMap<>() : new HashMap<>( old.getSpecificProperties() );
            if( def instanceof ConfigurableField ) {
                props.putIfAbsent( GenericFieldSetting.PROP_SORT_PRIO, String.valueOf( ((ConfigurableField)def).getPriority() ) );
            }
            String defaultValue = setSpecificDefaultValues( def, props );
            GenericFieldSetting setting = new GenericFieldSetting( key, false, old != null ? old.getDefaultValue() : defaultValue, getRegisteredNatureFor( def ), props );
            synchronized( this ) {
                settings.put( key, setting );
                definitions.put( key, def );
            }
            updateConfigurableValuesOfField( def, setting );
        }
        for( GenericFieldSetting setting : new ArrayList<>( stored.values() ) ) {
            if( setting.isCustom() ) {
                synchronized( this ) {
                    settings.put( setting.getKey(), setting );
                }
                registerCustom( setting );
            } else {
                synchronized( this ) {
                    settings.put( setting.getKey(), setting );
                }
                handleUnknownRegisteredField( setting );
            }
        }
        save();
    }

    /**
     * Takes the settings that the current configuration holds as the ones in force, as after a restore of the configuration
     * put saved ones there: each setting changes with its stored labels as {@link #updateSetting} changes it, a stored custom
     * setting without a field here makes its field, and the stored descriptions are taken.
     */
    public void reload() {
        Map<String, GenericFieldSetting> stored;
        Map<String, Map<String, String>> storedLabels;
        synchronized( this ) {
            Map<String, Map<String, String>> held = new HashMap<>( labels );
            stored = load();
            storedLabels = new HashMap<>( labels );
            labels.putAll( held );
        }
        stored.forEach( ( key, setting ) -> {
            GenericFieldSetting existing = getSetting( key );
            if( existing == null ? !setting.isCustom() : existing.isCustom() != setting.isCustom() ) {
                return;
            }
            Map<String, String> props = new HashMap<>( setting.getSpecificProperties() );
            String defaultKey = (setting.isCustom() ? setting : existing).getType().getDefaultValuePropertyKey();
            if( defaultKey != null && setting.getDefaultValue() != null ) {
                props.put( defaultKey, setting.getDefaultValue() );
            }
            props.put( GenericFieldSetting.PROP_LABEL, IOFunctions.toJsonNullable( storedLabels.get( key ) ) );
            if( existing == null ) {
                addNewCustomField( key, props );
            } else {
                updateSetting( key, props );
            }
        } );
    }

    private Map.Entry<DEF, INFO> registerCustom( GenericFieldSetting setting ) {
        Map.Entry<DEF, INFO> entry = createAndRegisterForCustom( setting );
        if( entry != null ) {
            synchronized( this ) {
                if( entry.getKey() != null ) {
                    definitions.put( setting.getKey(), entry.getKey() );
                }
                if( entry.getValue() != null ) {
                    customInfos.put( setting.getKey(), entry.getValue() );
                }
            }
            if( entry.getKey() != null ) {
                registerTranslationKeys( entry.getKey() );
                updateConfigurableValuesOfField( entry.getKey(), setting );
            }
        }
        return entry;
    }

    /**
     * A stored setting of a registered field that the program no longer registers: it is dropped.
     * @param setting the setting
     */
    protected void handleUnknownRegisteredField( GenericFieldSetting setting ) {
        log.info( "[FieldSettings] " + name + ": no field registered for the setting " + setting.getKey() + ", setting dropped" );
        synchronized( this ) {
            settings.remove( setting.getKey() );
        }
        save();
    }

    /**
     * @param key the key of a field
     * @return its setting or null
     */
    public synchronized GenericFieldSetting getSetting( String key ) {
        return settings.get( key );
    }

    /** @return all settings, ordered by position */
    public synchronized List<GenericFieldSetting> getSettings() {
        List<GenericFieldSetting> list = new ArrayList<>( settings.values() );
        list.sort( Comparator.comparingInt( GenericFieldSetting::getSortPriority ) );
        return list;
    }

    /**
     * @param key the key of a field
     * @return the definition of the field, null if there is none
     */
    public synchronized DEF getDefinitionForSetting( String key ) {
        return definitions.get( key );
    }

    /**
     * Checks the properties of a setting.
     * @param key the key of the field
     * @param properties the properties
     * @param willBeNewField whether a new custom field is made
     * @return the problems
     */
    public List<ConfigValidationMsg> validate( String key, Map<String, String> properties, boolean willBeNewField ) {
        List<ConfigValidationMsg> result = new ArrayList<>();
        if( key == null || !KEY_PATTERN.matcher( key ).matches() ) {
            result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, BASE_TRANSLATIONS.getMsg( "fields.validation.invalidkey", key ), "fieldsettingsKey" ) );
        } else if( willBeNewField && getSetting( key ) != null ) {
            result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, BASE_TRANSLATIONS.getMsg( "fields.validation.keyexists", key ), "fieldsettingsKey" ) );
        }
        String typeStr = properties.get( GenericFieldSetting.PROP_TYPE );
        if( typeStr != null ) {
            try {
                FieldSettingsType type = FieldSettingsType.valueOf( typeStr );
                String defaultKey = type.getDefaultValuePropertyKey();
                if( defaultKey != null && type != FieldSettingsType.TYPE_SELECT ) {
                    try {
                        type.validateStringInput( properties.get( defaultKey ) );
                    } catch( IllegalArgumentException e ) {
                        result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, BASE_TRANSLATIONS.getMsg( "fields.validation.invaliddefault" ), defaultKey ) );
                    }
                }
            } catch( IllegalArgumentException e ) {
                result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, BASE_TRANSLATIONS.getMsg( "fields.validation.invalidtype", typeStr ), "type" ) );
            }
        }
        return result;
    }

    /**
     * Makes a custom field from properties, as the configuration dialog gives them.
     * @param key the key of the field
     * @param properties the properties
     * @throws IllegalArgumentException if the properties are not valid
     */
    public void addNewCustomField( String key, Map<String, String> properties ) {
        for( ConfigValidationMsg msg : validate( key, properties, true ) ) {
            if( msg.getType() == ConfigValidationMsg.Type.Invalid ) {
                throw new IllegalArgumentException( msg.getMsg() );
            }
        }
        Map<String, String> props = copyPropertiesAndRemoveGUIKeys( properties );
        takeLabels( key, props );
        setSpecificDefaultValues( null, props );
        GenericFieldSetting setting = new GenericFieldSetting( key, true, extractDefaultValue( props ), new CustomNature<>( props ), props );
        saveNewCustomSetting( key, setting );
    }

    /**
     * Stores a new custom setting and makes its field.
     * @param key the key of the field
     * @param setting the setting
     * @return the definition and the field made for it
     */
    public Map.Entry<DEF, INFO> saveNewCustomSetting( String key, GenericFieldSetting setting ) {
        synchronized( this ) {
            settings.put( key, setting );
        }
        Map.Entry<DEF, INFO> entry = registerCustom( setting );
        save();
        List<INFO> added = new ArrayList<>();
        if( entry != null && entry.getValue() != null ) {
            added.add( entry.getValue() );
        }
        // while the start vetoes run, the search indexes are not built yet; they take every registered field when they are
        if( !VetoManager.getInstance().isCurrentlyVetoed() ) {
            sendExternalSignal( Collections.emptyList(), added );
        }
        fireChanged( key, false );
        return entry != null ? entry : new AbstractMap.SimpleEntry<>( null, null );
    }

    /**
     * Changes a setting; a custom field whose type changed is made anew.
     * @param key the key of the field
     * @param properties the properties, as the configuration dialog gives them
     */
    public void updateSetting( String key, Map<String, String> properties ) {
        GenericFieldSetting existing = getSetting( key );
        if( existing == null ) {
            throw new IllegalArgumentException( "No field setting: " + key );
        }
        Map<String, String> props = copyPropertiesAndRemoveGUIKeys( properties );
        boolean labelsChanged = takeLabels( key, props );
        String defaultValue = existing.canConfigureDefaultValue() ? extractDefaultValue( props, existing ) : existing.getDefaultValue();
        GenericFieldSetting updated = new GenericFieldSetting( key, existing.isCustom(), defaultValue,
                                                               existing.isCustom() ? new CustomNature<>( props ) : existing.getNature(), props );
        Map<String, String> oldProps = new HashMap<>( existing.getSpecificProperties() );
        oldProps.remove( GenericFieldSetting.PROP_SORT_PRIO );
        Map<String, String> newProps = new HashMap<>( props );
        newProps.remove( GenericFieldSetting.PROP_SORT_PRIO );
        boolean onlyPrio = oldProps.equals( newProps ) && Objects.equals( existing.getDefaultValue(), defaultValue ) && !labelsChanged;
        if( existing.isCustom() && !fieldSettingOnlyContainsSimpleChanges( existing, updated ) ) {
            INFO removed = unregisterForCustom( existing );
            synchronized( this ) {
                customInfos.remove( key );
                definitions.remove( key );
                settings.put( key, updated );
            }
            Map.Entry<DEF, INFO> entry = registerCustom( updated );
            List<INFO> removedList = new ArrayList<>();
            if( removed != null ) {
                removedList.add( removed );
            }
            List<INFO> added = new ArrayList<>();
            if( entry != null && entry.getValue() != null ) {
                added.add( entry.getValue() );
            }
            sendExternalSignal( removedList, added );
        } else {
            DEF def;
            synchronized( this ) {
                settings.put( key, updated );
                def = definitions.get( key );
            }
            if( def != null ) {
                updateConfigurableValuesOfField( def, updated );
            }
        }
        save();
        fireChanged( key, onlyPrio );
    }

    /**
     * Deletes a custom setting and its field.
     * @param key the key of the field
     * @throws IllegalArgumentException if there is no custom setting of the key
     */
    public void deleteCustomSetting( String key ) {
        GenericFieldSetting setting = getSetting( key );
        if( setting == null || !setting.isCustom() ) {
            throw new IllegalArgumentException( "No custom field setting: " + key );
        }
        INFO info = unregisterForCustom( setting );
        synchronized( this ) {
            settings.remove( key );
            definitions.remove( key );
            customInfos.remove( key );
            labels.remove( key );
            descriptions.remove( key );
        }
        save();
        List<INFO> removed = new ArrayList<>();
        if( info != null ) {
            removed.add( info );
        }
        sendDeleteUserFieldsAndSendExternalSignal( removed, Collections.emptyList() );
        fireChanged( key, false );
    }

    /**
     * Sets the labels and descriptions of a field.
     * @param labelsJson the labels by language as a JSON object
     * @param descriptionsJson the descriptions by language as a JSON object
     * @param setting the setting of the field
     */
    public void updateLabelsOfField( String labelsJson, String descriptionsJson, GenericFieldSetting setting ) {
        synchronized( this ) {
            labels.put( setting.getKey(), readMap( labelsJson ) );
            descriptions.put( setting.getKey(), readMap( descriptionsJson ) );
        }
        save();
        fireChanged( setting.getKey(), false );
    }

    /**
     * Takes the labels that properties give ({@link GenericFieldSetting#PROP_LABEL}, as the configuration dialog and the
     * setup write them) out of them and keeps them as the field's labels.
     * @param key the key of the field
     * @param props the properties, without the labels afterwards
     * @return whether the labels changed
     */
    private boolean takeLabels( String key, Map<String, String> props ) {
        String labelsJson = props.remove( GenericFieldSetting.PROP_LABEL );
        if( labelsJson == null ) {
            return false;
        }
        Map<String, String> fieldLabels = readMap( labelsJson );
        synchronized( this ) {
            return !fieldLabels.equals( labels.put( key, fieldLabels ) );
        }
    }

    /**
     * @param key the key of a field
     * @return its labels by language
     */
    public synchronized Map<String, String> getLabels( String key ) {
        return new LinkedHashMap<>( labels.getOrDefault( key, Collections.emptyMap() ) );
    }

    /**
     * @param key the key of a field
     * @return its label in the user's language, else its default label; null if it has neither
     */
    public synchronized String getLabel( String key ) {
        Map<String, String> fieldLabels = labels.getOrDefault( key, Collections.emptyMap() );
        String label = fieldLabels.get( ClientLocale.getThreadLocale().getLanguage() );
        return label != null ? label : fieldLabels.get( "default" );
    }

    /**
     * @param key the key of a field
     * @return its descriptions by language
     */
    public synchronized Map<String, String> getDescriptions( String key ) {
        return new LinkedHashMap<>( descriptions.getOrDefault( key, Collections.emptyMap() ) );
    }

    /** @return the types that custom fields can have */
    public List<FieldSettingsType> getSupportedTypesForCustomFields() {
        return new ArrayList<>( List.of( FieldSettingsType.TYPE_TEXT, FieldSettingsType.TYPE_MULTILINE_TEXT, FieldSettingsType.TYPE_NUMBER,
                                         FieldSettingsType.TYPE_DOUBLE, FieldSettingsType.TYPE_CURRENCY, FieldSettingsType.TYPE_BOOLEAN,
                                         FieldSettingsType.TYPE_DATE, FieldSettingsType.TYPE_DATE_TIME, FieldSettingsType.TYPE_TIME,
                                         FieldSettingsType.TYPE_SELECT, FieldSettingsType.TYPE_RATING, FieldSettingsType.TYPE_LINK ) );
    }

    /**
     * Runs several changes of the settings as one: no other change of the settings comes between them.
     * @param modification the changes
     */
    public synchronized void doBatchModification( Runnable modification ) {
        modification.run();
    }

    /**
     * @param listener a listener of changes
     */
    public void addChangeListener( FieldSettingsChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener a listener of changes
     */
    public void removeChangeListener( FieldSettingsChangeListener listener ) {
        listeners.remove( listener );
    }

    private void fireChanged( String key, boolean onlyPrio ) {
        for( FieldSettingsChangeListener listener : listeners ) {
            listener.fieldSettingChanged( key, onlyPrio );
        }
    }

    /**
     * @param def a definition
     * @return the key of its field
     */
    protected String getFieldKey( DEF def ) {
        return ((ConfigurableField)def).getFieldKey();
    }

    /**
     * Registers the translations of a field's texts. The texts of this build come from the program's
     * bundles and the labels kept here, so there is nothing to register.
     * @param definition the definition of the field
     */
    protected void registerTranslationKeys( DEF definition ) {
        // nothing to register
    }

    /**
     * Sets the configurable values of a field from its setting: the default value.
     * @param definition the definition of the field
     * @param setting the setting
     */
    protected void updateConfigurableValuesOfField( DEF definition, GenericFieldSetting setting ) {
        if( definition instanceof ConfigurableDefaultValue && setting.canConfigureDefaultValue() ) {
            ((ConfigurableDefaultValue)definition).setDefaultValue( setting.getDefaultValue() );
        }
    }

    /**
     * @param properties the properties from the configuration dialog
     * @return a copy without the keys that only the dialog uses
     */
    protected Map<String, String> copyPropertiesAndRemoveGUIKeys( Map<String, String> properties ) {
        Map<String, String> map = new HashMap<>( properties );
        map.remove( "fieldsettingsKey" );
        map.remove( "fieldsettingsIsCustom" );
        return map;
    }

    /**
     * @param existingSetting the stored setting of a custom field
     * @param newSetting its changed setting
     * @return true if the field can stay as it is
     */
    protected boolean fieldSettingOnlyContainsSimpleChanges( GenericFieldSetting existingSetting, GenericFieldSetting newSetting ) {
        if( existingSetting.getNature() instanceof CustomNature && newSetting.getNature() instanceof CustomNature ) {
            return ((CustomNature<?>)existingSetting.getNature()).onlySimpleValueAreDifferent( (CustomNature<?>)newSetting.getNature() );
        }
        return existingSetting.getType() == newSetting.getType();
    }

    /**
     * Deletes the data of deleted fields and tells of the change.
     * @param fieldsToDelete the deleted fields
     * @param addedInfos the added fields
     */
    protected void sendDeleteUserFieldsAndSendExternalSignal( List<INFO> fieldsToDelete, List<INFO> addedInfos ) {
        if( !fieldsToDelete.isEmpty() ) {
            List<String> keys = new ArrayList<>();
            for( INFO info : fieldsToDelete ) {
                keys.add( info instanceof com.inet.field.Field ? ((com.inet.field.Field<?>)info).getKey() : String.valueOf( info ) );
            }
            keysBeingDeleted.addAll( keys );
            try {
                deleteFields( fieldsToDelete );
            } finally {
                keysBeingDeleted.removeAll( keys );
            }
        }
        sendExternalSignal( fieldsToDelete, addedInfos );
    }

    private final java.util.Set<String> keysBeingDeleted = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Checks that no field with one of these keys is still being deleted, so that a new field can take the key.
     * @param keys the keys
     * @throws IllegalStateException if the data of such a field is still being deleted
     */
    public void checkKeysToDelete( java.util.Collection<String> keys ) {
        for( String key : keys ) {
            if( keysBeingDeleted.contains( key ) ) {
                throw new IllegalStateException( "The data of the field " + key + " is still being deleted." );
            }
        }
    }

    /**
     * Deletes the stored values of deleted fields.
     * @param deletedFields the fields
     */
    protected void deleteFields( List<INFO> deletedFields ) {
        // nothing stored by default
    }

    /**
     * Tells others that fields were removed or added, e.g. for the search index.
     * @param removedInfos the removed fields
     * @param addedInfos the added fields
     */
    protected void sendExternalSignal( List<INFO> removedInfos, List<INFO> addedInfos ) {
        // nobody to tell by default
    }

    /** @return the class of the definitions that the program registers */
    protected Class<?> getObservedRegisteredDefinitionClass() {
        return null;
    }

    /**
     * @param definition the definition of a registered field
     * @return the field, for the search index
     */
    protected INFO getIndexInfoForRegisteredField( DEF definition ) {
        return null;
    }

    /**
     * Makes the definition and the field of a custom setting and registers them.
     * @param setting the setting
     * @param <T> the type of the values
     * @return the definition and the field
     */
    protected abstract <T> Map.Entry<DEF, INFO> createAndRegisterForCustom( GenericFieldSetting setting );

    /**
     * Unregisters the definition and the field of a custom setting.
     * @param setting the setting
     * @return the field, can be null
     */
    protected abstract INFO unregisterForCustom( GenericFieldSetting setting );

    /** @return the definitions of the fields that the program registers */
    protected abstract List<DEF> getAllRegisteredDefinitions();

    /**
     * @param definition the definition of a registered field
     * @return its nature
     */
    protected abstract RegisteredNature<?> getRegisteredNatureFor( DEF definition );

    /**
     * Puts the properties that a field of this kind has by default, without changing set ones.
     * @param definition the definition of a registered field, null for a custom field
     * @param properties the properties
     * @return the text form of the default value of a registered field, or null
     */
    protected abstract String setSpecificDefaultValues( DEF definition, Map<String, String> properties );

    /** @return the texts and icons of the configuration dialog */
    public abstract FieldSettingsStructureInfo getFieldSettingsStructureInfo();

    /** @return the manager of the entries with these fields */
    public abstract FieldManager<?> getManager();

    private String extractDefaultValue( Map<String, String> props ) {
        return extractDefaultValue( props, null );
    }

    private String extractDefaultValue( Map<String, String> props, GenericFieldSetting existing ) {
        FieldSettingsType type;
        try {
            String typeStr = props.get( GenericFieldSetting.PROP_TYPE );
            type = typeStr != null ? FieldSettingsType.valueOf( typeStr ) : existing != null ? existing.getType() : FieldSettingsType.TYPE_TEXT;
        } catch( IllegalArgumentException e ) {
            type = FieldSettingsType.TYPE_TEXT;
        }
        String defaultKey = type.getDefaultValuePropertyKey();
        String value = defaultKey == null ? null : props.get( defaultKey );
        boolean given = defaultKey != null && props.containsKey( defaultKey );
        for( FieldSettingsType other : FieldSettingsType.all() ) {
            if( other.getDefaultValuePropertyKey() != null ) {
                props.remove( other.getDefaultValuePropertyKey() );
            }
        }
        if( !given ) {
            return existing != null && existing.getType() == type ? existing.getDefaultValue() : null;
        }
        if( value != null && value.trim().startsWith( "{" ) ) {
            // a select default is a JSON object with the key of the option
            Matcher matcher = Pattern.compile( "\"key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"" ).matcher( value );
            value = matcher.find() ? matcher.group( 1 ) : null;
        }
        return value;
    }

    @SuppressWarnings( "unchecked" )
    private static Map<String, String> readMap( String json ) {
        Map<String, String> result = new LinkedHashMap<>();
        if( json != null && !json.trim().isEmpty() ) {
            Map<Object, Object> map = IOFunctions.fromJsonNullable( json, Map.class );
            if( map != null ) {
                map.forEach( ( k, v ) -> {
                    if( k != null && v != null ) {
                        result.put( k.toString(), v.toString() );
                    }
                } );
            }
        }
        return result;
    }

    private String prefix() {
        return "fieldsettings." + name + '/';
    }

    /** @return the stored settings by key, with the labels and descriptions read into this manager */
    private Map<String, GenericFieldSetting> load() {
        Properties stored = ConfigurationManager.getInstance().getCurrent().getProperties();
        String prefix = prefix();
        Map<String, Map<String, String>> byKey = new LinkedHashMap<>();
        for( String name : stored.stringPropertyNames() ) {
            if( name.startsWith( prefix ) ) {
                String rest = name.substring( prefix.length() );
                int idx = rest.indexOf( '/' );
                if( idx > 0 ) {
                    byKey.computeIfAbsent( rest.substring( 0, idx ), k -> new HashMap<>() ).put( rest.substring( idx + 1 ), stored.getProperty( name ) );
                }
            }
        }
        Map<String, GenericFieldSetting> result = new LinkedHashMap<>();
        labels.clear();
        descriptions.clear();
        byKey.forEach( ( key, all ) -> {
            Map<String, String> props = new HashMap<>();
            Map<String, String> fieldLabels = new LinkedHashMap<>();
            Map<String, String> fieldDescriptions = new LinkedHashMap<>();
            all.forEach( ( prop, value ) -> {
                if( prop.startsWith( LABEL ) ) {
                    fieldLabels.put( prop.substring( LABEL.length() ), value );
                } else if( prop.startsWith( DESCRIPTION ) ) {
                    fieldDescriptions.put( prop.substring( DESCRIPTION.length() ), value );
                } else if( !prop.startsWith( "@" ) ) {
                    props.put( prop, value );
                }
            } );
            boolean custom = "true".equals( all.get( CUSTOM ) );
            result.put( key, new GenericFieldSetting( key, custom, all.get( DEFAULT ), custom ? new CustomNature<>( props ) : null, props ) );
            labels.put( key, fieldLabels );
            descriptions.put( key, fieldDescriptions );
        } );
        return result;
    }

    /** Writes all settings into the current configuration. */
    private void save() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String prefix = prefix();
        Properties values = new Properties();
        synchronized( this ) {
            for( GenericFieldSetting setting : settings.values() ) {
                String base = prefix + setting.getKey() + '/';
                values.setProperty( base + CUSTOM, String.valueOf( setting.isCustom() ) );
                if( setting.getDefaultValue() != null ) {
                    values.setProperty( base + DEFAULT, setting.getDefaultValue() );
                }
                setting.getSpecificProperties().forEach( ( k, v ) -> {
                    if( v != null ) {
                        values.setProperty( base + k, v );
                    }
                } );
                labels.getOrDefault( setting.getKey(), Collections.emptyMap() ).forEach( ( k, v ) -> values.setProperty( base + LABEL + k, v ) );
                descriptions.getOrDefault( setting.getKey(), Collections.emptyMap() ).forEach( ( k, v ) -> values.setProperty( base + DESCRIPTION + k, v ) );
            }
        }
        for( String old : config.getProperties().stringPropertyNames() ) {
            if( old.startsWith( prefix ) && !values.containsKey( old ) ) {
                config.put( old, null );
            }
        }
        config.putAll( values );
    }
}

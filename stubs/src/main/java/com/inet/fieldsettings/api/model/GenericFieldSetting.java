// Stand-in for the platform's setting of a configurable field, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.classloader.translations.TranslationKey;
import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.model.nature.FieldNature;
import com.inet.lib.util.IOFunctions;

/**
 * The setting of one field: its key, whether the user made it (custom), its default value, its nature
 * (custom or registered by the program) and its specific properties. The properties
 * {@code type} and {@code sortPrio} hold the type and the position; the labels and descriptions by language
 * are kept by the manager.
 */
public class GenericFieldSetting {

    /** The property with the type name. */
    public static final String PROP_TYPE      = "type";

    /** The property with the position. */
    public static final String PROP_SORT_PRIO = "sortPrio";

    /** The property with the labels by language as a JSON object, as the configuration dialog edits them; the manager keeps them. */
    public static final String PROP_LABEL     = "fieldsettingsLabel";

    private final String              key;

    private final boolean             custom;

    private final String              defaultValue;

    private final FieldNature         nature;

    private final Map<String, String> properties;

    /**
     * @param key the key of the field
     * @param custom whether the user made the field
     * @param defaultValue the text form of the default value, can be null
     * @param nature the nature
     * @param properties the specific properties
     */
    public GenericFieldSetting( String key, boolean custom, String defaultValue, FieldNature nature, Map<String, String> properties ) {
        this.key = key;
        this.custom = custom;
        this.defaultValue = defaultValue;
        this.nature = nature;
        this.properties = properties == null ? new HashMap<>() : new HashMap<>( properties );
    }

    /** @return the key of the field */
    public String getKey() {
        return key;
    }

    /** @return whether the user made the field */
    public boolean isCustom() {
        return custom;
    }

    /** @return the text form of the default value, can be null */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** @return the nature: {@link com.inet.fieldsettings.api.model.nature.CustomNature} or a registered one */
    public FieldNature getNature() {
        return nature;
    }

    /** @return the type of the field */
    public FieldSettingsType getType() {
        if( nature != null ) {
            FieldSettingsType type = nature.getType();
            if( type != null ) {
                return type;
            }
        }
        String type = properties.get( PROP_TYPE );
        return type == null ? FieldSettingsType.TYPE_TEXT : FieldSettingsType.valueOf( type );
    }

    /** @return the position among the fields */
    public int getSortPriority() {
        String prio = properties.get( PROP_SORT_PRIO );
        try {
            return prio == null ? 0 : Integer.parseInt( prio.trim() );
        } catch( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * @param name the name of a property
     * @return its value or null
     */
    public String getSpecificProperty( String name ) {
        return properties.get( name );
    }

    /** @return the specific properties, not to be changed */
    public Map<String, String> getSpecificProperties() {
        return Collections.unmodifiableMap( properties );
    }

    /**
     * @param optionKey the key of a sub-list of options, null for the field's options
     * @return the options of a select field
     */
    public List<SelectOption> getSelectOptions( String optionKey ) {
        return nature == null ? Collections.emptyList() : nature.getSelectOptions( optionKey, this );
    }

    /** @return whether the default value can be set */
    public boolean canConfigureDefaultValue() {
        return custom || (nature != null && nature.canConfigureDefaultValue());
    }

    /** @return whether the labels can be translated */
    public boolean canConfigureTranslation() {
        return custom;
    }

    /**
     * @param manager the manager of the setting
     * @return the labels by language ("default" for the fallback)
     */
    public Map<String, String> getLabels( AbstractFieldSettingsManager<?, ?> manager ) {
        return manager.getLabels( key );
    }

    /**
     * @param manager the manager of the setting
     * @return the descriptions by language ("default" for the fallback)
     */
    public Map<String, String> getDescriptions( AbstractFieldSettingsManager<?, ?> manager ) {
        return manager.getDescriptions( key );
    }

    /**
     * All that the setting holds as properties, the way the configuration dialog edits them: the specific
     * properties, the key, the type, the position, the custom flag, the labels that the manager keeps and the
     * default value under the type's default value property.
     * @param manager the manager of the setting
     * @return a new map
     */
    public Map<String, String> toMap( AbstractFieldSettingsManager<?, ?> manager ) {
        Map<String, String> map = new LinkedHashMap<>( properties );
        map.put( "fieldsettingsKey", key );
        map.put( PROP_TYPE, getType().toString() );
        map.put( PROP_SORT_PRIO, String.valueOf( getSortPriority() ) );
        map.put( "fieldsettingsIsCustom", String.valueOf( custom ) );
        Map<String, String> labels = manager.getLabels( key );
        if( !labels.isEmpty() ) {
            map.put( PROP_LABEL, IOFunctions.toJsonNullable( labels ) );
        }
        String defaultKey = getType().getDefaultValuePropertyKey();
        if( defaultKey != null && defaultValue != null && !map.containsKey( defaultKey ) ) {
            map.put( defaultKey, defaultValue );
        }
        return map;
    }

    /**
     * Reads the translations of a text from the program's bundles, for the languages that have one.
     * @param translationKey the key of the text
     * @return the texts by language; "default" holds the text of the base bundle
     */
    public Map<String, String> loadLabelsFromResourceManager( TranslationKey translationKey ) {
        Map<String, String> result = new LinkedHashMap<>();
        if( translationKey == null ) {
            return result;
        }
        for( Locale locale : new Locale[] { Locale.ROOT, Locale.ENGLISH, Locale.GERMAN, Locale.FRENCH, Locale.ITALIAN, new Locale( "es" ) } ) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle( translationKey.bundleName, locale, GenericFieldSetting.class.getClassLoader(),
                                                                  ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES ) );
                if( bundle.containsKey( translationKey.key ) ) {
                    result.put( locale == Locale.ROOT ? "default" : locale.getLanguage(), bundle.getString( translationKey.key ) );
                }
            } catch( MissingResourceException e ) {
                // no bundle for this language
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return key + (custom ? " (custom) " : " ") + properties;
    }
}

// Stand-in for the platform's type of configurable fields, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect_MultiString;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.model.nature.CustomNature;

/**
 * The type of a configurable field, by name ({@link #toString()}, {@link #valueOf(String)}), with the value
 * class and the property that holds its default value in the settings.
 */
public class FieldSettingsType {

    private static final Map<String, FieldSettingsType> TYPES = new ConcurrentHashMap<>();

    private static final List<FieldSettingsType>        ORDER = Collections.synchronizedList( new ArrayList<>() );

    public static final FieldSettingsType TYPE_TEXT           = new FieldSettingsType( "text", String.class, "fieldsettingsDefaultValueText" );

    public static final FieldSettingsType TYPE_MULTILINE_TEXT = new FieldSettingsType( "multilinetext", String.class, "fieldsettingsDefaultValueTextMulti" );

    public static final FieldSettingsType TYPE_NUMBER         = new FieldSettingsType( "number", Integer.class, "fieldsettingsDefaultValueInt" );

    public static final FieldSettingsType TYPE_DOUBLE         = new FieldSettingsType( "double", Double.class, "fieldsettingsDefaultValueDouble" );

    public static final FieldSettingsType TYPE_CURRENCY       = new FieldSettingsType( "currency", Double.class, "fieldsettingsDefaultValueCurrency" );

    public static final FieldSettingsType TYPE_BOOLEAN        = new FieldSettingsType( "boolean", Boolean.class, "fieldsettingsDefaultValueBoolean" );

    public static final FieldSettingsType TYPE_DATE           = new FieldSettingsType( "date", Long.class, null );

    public static final FieldSettingsType TYPE_DATE_TIME      = new FieldSettingsType( "datetime", Long.class, null );

    public static final FieldSettingsType TYPE_TIME           = new FieldSettingsType( "time", String.class, null );

    public static final FieldSettingsType TYPE_SELECT         = new FieldSettingsType( "select", String.class, "fieldsettingsDefaultValueSelect" );

    public static final FieldSettingsType TYPE_RATING         = new FieldSettingsType( "rating", Integer.class, null );

    public static final FieldSettingsType TYPE_LINK           = new FieldSettingsType( "link", String.class, null );

    private final String   name;

    private final Class<?> valueClass;

    private final String   defaultValuePropertyKey;

    /**
     * Makes a type and makes it known by its name.
     * @param name the name
     * @param valueClass the class of the values
     * @param defaultValuePropertyKey the property of the settings that holds the default value, null if the type has none
     */
    public FieldSettingsType( String name, Class<?> valueClass, String defaultValuePropertyKey ) {
        this.name = name;
        this.valueClass = valueClass;
        this.defaultValuePropertyKey = defaultValuePropertyKey;
        if( TYPES.putIfAbsent( name, this ) == null ) {
            ORDER.add( this );
        }
    }

    /** @return all known types */
    public static List<FieldSettingsType> all() {
        synchronized( ORDER ) {
            return new ArrayList<>( ORDER );
        }
    }

    /**
     * @param name a name
     * @return the type of the name
     * @throws IllegalArgumentException if no type has the name
     */
    public static FieldSettingsType valueOf( String name ) {
        FieldSettingsType type = name == null ? null : TYPES.get( name );
        if( type == null ) {
            throw new IllegalArgumentException( "Unknown field type: " + name );
        }
        return type;
    }

    /** @return the class of the values */
    public Class<?> getValueType() {
        return valueClass;
    }

    /** @return the property of the settings that holds the default value, null if the type has none */
    public String getDefaultValuePropertyKey() {
        return defaultValuePropertyKey;
    }

    /** @return the name to show */
    public String getLabel() {
        return AbstractFieldSettingsManager.BASE_TRANSLATIONS.getMsg( "field.type." + name );
    }

    /**
     * Checks a value in text form.
     * @param in the text
     * @throws IllegalArgumentException if it is not a value of this type
     */
    public void validateStringInput( String in ) throws IllegalArgumentException {
        if( in == null || in.isEmpty() ) {
            return;
        }
        if( valueClass == Integer.class ) {
            Integer.parseInt( in.trim() );
        } else if( valueClass == Double.class ) {
            Double.parseDouble( in.trim() );
        } else if( valueClass == Long.class ) {
            Long.parseLong( in.trim() );
        }
    }

    /**
     * Makes the field type of a custom field of this type.
     * @param setting the setting of the field
     * @param label the label of the field
     * @return the field type
     */
    public FieldType<?> toFieldType( GenericFieldSetting setting, Supplier<String> label ) {
        String key = setting.getKey();
        if( this == TYPE_NUMBER ) {
            return new FieldTypeInteger( key, label );
        } else if( this == TYPE_DOUBLE ) {
            return new FieldTypeDouble( key, label );
        } else if( this == TYPE_CURRENCY ) {
            return new FieldTypeCurrency( key, label );
        } else if( this == TYPE_BOOLEAN ) {
            return new FieldTypeBoolean( key, label );
        } else if( this == TYPE_DATE || this == TYPE_DATE_TIME ) {
            return new FieldTypeDate( key, label, this == TYPE_DATE_TIME );
        } else if( this == TYPE_TIME ) {
            return new FieldTypeTime( key, label );
        } else if( this == TYPE_RATING ) {
            return new FieldTypeRating( key, label );
        } else if( this == TYPE_SELECT ) {
            if( setting.getNature() instanceof CustomNature && ((CustomNature<?>)setting.getNature()).getSelectOptionsMode() == 3 ) {
                return new FieldTypeSelect_MultiString( key, label, includeDeleted -> setting.getSelectOptions( null ) );
            }
            return new FieldTypeSelect_String( key, label, includeDeleted -> setting.getSelectOptions( null ) );
        }
        return new FieldTypeString( key, label );
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the platform's nature of fields made by the user, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api.model.nature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.FieldSettingsSelectValueProvider;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.lib.util.IOFunctions;

/**
 * The nature of a field that the user made, read from its properties: {@code type}, the select mode
 * {@code fieldSettingsSelectMode} (1 normal, 2 own values allowed, 3 several values) and the static options
 * {@code selectstaticoptions} (a JSON list of rows: value, audience, data...). With
 * {@code usesqlconnection} the options come from the registered {@link FieldSettingsSelectValueProvider}s.
 * @param <T> the type of the values
 */
public class CustomNature<T> extends FieldNature {

    private static final String PROP_SELECT_MODE    = "fieldSettingsSelectMode";

    private static final String PROP_STATIC_OPTIONS = "selectstaticoptions";

    private static final String PROP_USE_SQL        = "usesqlconnection";

    private final Map<String, String> properties;

    /**
     * @param properties the properties of the field
     */
    public CustomNature( Map<String, String> properties ) {
        this.properties = properties;
    }

    @Override
    public FieldSettingsType getType() {
        String type = properties.get( GenericFieldSetting.PROP_TYPE );
        return type == null ? FieldSettingsType.TYPE_TEXT : FieldSettingsType.valueOf( type );
    }

    /** @return the select mode: 1 normal, 2 own values allowed, 3 several values */
    public int getSelectOptionsMode() {
        String mode = properties.get( PROP_SELECT_MODE );
        try {
            return mode == null || mode.isEmpty() ? 1 : Integer.parseInt( mode.trim() );
        } catch( NumberFormatException e ) {
            return 1;
        }
    }

    /** @return the rows of the static options: value, audience, data... */
    @SuppressWarnings( "unchecked" )
    public List<List<String>> getStaticValuesWithData() {
        String json = properties.get( PROP_STATIC_OPTIONS );
        if( json == null || json.trim().isEmpty() ) {
            return new ArrayList<>();
        }
        List<Object> rows = IOFunctions.fromJsonNullable( json, List.class );
        List<List<String>> result = new ArrayList<>();
        if( rows != null ) {
            for( Object row : rows ) {
                List<String> values = new ArrayList<>();
                if( row instanceof List ) {
                    for( Object value : (List<Object>)row ) {
                        values.add( value == null ? null : value.toString() );
                    }
                } else if( row != null ) {
                    values.add( row.toString() );
                }
                result.add( values );
            }
        }
        return result;
    }

    @Override
    public List<SelectOption> getSelectOptions( String key, GenericFieldSetting setting ) {
        if( "true".equalsIgnoreCase( properties.get( PROP_USE_SQL ) ) ) {
            return FieldSettingsSelectValueProvider.getSelectValues( setting == null ? key : setting.getKey(), properties );
        }
        List<SelectOption> options = new ArrayList<>();
        for( List<String> row : getStaticValuesWithData() ) {
            if( !row.isEmpty() && row.get( 0 ) != null ) {
                options.add( new SelectOption( row.get( 0 ), row.get( 0 ) ) );
            }
        }
        return options.isEmpty() ? Collections.emptyList() : options;
    }

    /**
     * @param other the nature of a changed setting
     * @return true if only values that need no rebuild of the field differ: all but type and select mode
     */
    public boolean onlySimpleValueAreDifferent( CustomNature<?> other ) {
        return other != null && Objects.equals( getType(), other.getType() ) && getSelectOptionsMode() == other.getSelectOptionsMode()
               && Objects.equals( properties.get( PROP_USE_SQL ), other.properties.get( PROP_USE_SQL ) );
    }
}

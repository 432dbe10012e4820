package com.inet.helpdesk.config;

import java.util.HashMap;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

/**
 * The user imports of the configuration, by their names.
 */
@JsonData
public class UserImportConfigInfoMap extends HashMap<String, UserImportConfigInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * @param value the map as JSON object
     * @return the map
     */
    public static UserImportConfigInfoMap valueOf( String value ) {
        if( value == null || !value.trim().startsWith( "{" ) ) {
            throw new IllegalArgumentException( "invalid value: " + value );
        }
        return new Json().fromJson( value, UserImportConfigInfoMap.class );
    }

    /**
     * @return the map as JSON object, as it is saved in the configuration
     */
    @Override
    public String toString() {
        return new Json().toJson( new HashMap<>( this ) );
    }
}

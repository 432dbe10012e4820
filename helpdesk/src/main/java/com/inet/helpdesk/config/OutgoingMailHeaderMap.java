package com.inet.helpdesk.config;

import java.util.HashMap;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

/**
 * The headers that are added to each outgoing e-mail, by their names.
 */
@JsonData
public class OutgoingMailHeaderMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * @param value the map as JSON object
     * @return the map
     */
    public static OutgoingMailHeaderMap valueOf( String value ) {
        if( value == null || !value.trim().startsWith( "{" ) ) {
            throw new IllegalArgumentException( "invalid value: " + value );
        }
        return new Json().fromJson( value, OutgoingMailHeaderMap.class );
    }

    /**
     * @return the map as JSON object, as it is saved in the configuration
     */
    @Override
    public String toString() {
        return new Json().toJson( new HashMap<>( this ) );
    }
}

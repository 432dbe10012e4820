package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.ui.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The user groups which the supervisors can chose from.
 *
 */
@JsonData
public class UserClassSupervizorsConfigProperty extends ConfigProperty
{

    /**
     * @param sortid the sorting index of this property
     * @param key the key of this property
     * @param label the label of this property
     * @param valueJson the value of this property
     */
    public UserClassSupervizorsConfigProperty( int sortid, String key, String label, Object valueJson )
    {
        // The value must be a String or null, because any other type throws ClassCastException.
        // The stored value is the parsed target value serialized back to JSON.
        super( sortid, key, "Supervisors", null, new Json().toJson( getValue( (String)valueJson ) ), null, null );
    }

    /**
     * @param value the JSON value or null
     * @return the parsed target value
     */
    @SuppressWarnings("unchecked")
    public static TargetValue getValue( String value )
    {
        Map<Type, Set<GUID>> receivers = new HashMap<>();
        // A null or empty value passes an empty map to TargetValue.getValue.
        if( value != null && !value.isEmpty() )
        {
            // Expected JSON is an object keyed by Type, where each key holds a set of GUIDs.
            receivers = (Map<Type, Set<GUID>>)new Json().fromJson( value,
                                             new JsonParameterizedType( Map.class,
                                                                        new java.lang.reflect.Type[]{ Type.class,
                                                                                                      new JsonParameterizedType( Set.class,
                                                                                                                                 new java.lang.reflect.Type[]{ GUID.class } ) } ) );
        }
        return TargetValue.getValue( receivers );
    }

}

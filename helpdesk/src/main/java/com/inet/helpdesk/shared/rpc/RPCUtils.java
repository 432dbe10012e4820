package com.inet.helpdesk.shared.rpc;

import com.inet.lib.json.Json;

import java.util.Map;

/**
 * A helperclass for possible RPC data conversion
 */
public class RPCUtils {

    /**
     * converts the given Object to a JSON string
     *
     * @param data the object to serialize
     * @return string containing JSON serialization of the object
     */
    public static String toJson(Object data) {
        // A new Json instance is created on every call, so no state is shared between calls.
        StringBuilder buffer = new StringBuilder();
        new Json().toJson(data, buffer);
        return buffer.toString();
    }

    /**
     * converts the given JSON string to an Object
     *
     * @param json the JSON string to serialize
     * @param clazz the Java class the JSON should be converted to
     * @return object representation of the JSON string
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Same as the overload below, but without extra fields.
        return new Json().fromJson(json, clazz);
    }

    /**
     * converts the given JSON string to an Object
     *
     * @param json the JSON string to serialize
     * @param clazz the Java class the JSON should be converted to
     * @param extraFields Map containing non-JSON-Object data to fill into the resulting data structure
     * @return object representation of the JSON string
     */
    public static <T> T fromJson( String json, Class<T> clazz, Map<Object,Map<String,String>> extraFields) {
        // extraFields is handed to the Json library unchanged.
        return new Json().fromJson(json, clazz, extraFields);
    }

}

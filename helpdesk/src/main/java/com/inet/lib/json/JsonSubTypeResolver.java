package com.inet.lib.json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the concrete class of a JSON object from its values, for a declared type that has several subclasses.
 * @param <T> the declared type
 */
public interface JsonSubTypeResolver<T> {

    /**
     * @param values the values of the object that are read already, by field name
     * @param types types resolved before, for nested calls
     * @return the concrete type to create
     */
    Type getTypeFor( Map<String, Object> values, HashMap<String, Object> types );
}

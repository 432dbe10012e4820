package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Finds the Java type of each value while reading JSON or BON. Subclasses override a method to choose other types,
 * e.g. for a field whose declared type is too general.
 */
public class JsonTypeResolver {

    /**
     * The resolver with the default rules.
     */
    public static final JsonTypeResolver DEFAULT = new JsonTypeResolver();

    /**
     * @param obj the object that gets the value
     * @param field the field
     * @return the type of the field's value
     */
    protected Type getGenericType( Object obj, Field field ) {
        return JsonTypeHelper.getGenericType( obj, field );
    }

    /**
     * @param key the key in the map
     * @param valueType the declared value type
     * @return the type of the value
     */
    protected Type getMapValueType( Object key, Type valueType ) {
        return JsonTypeHelper.getMapValueType( key, valueType );
    }

    /**
     * @param collection the collection that gets the value
     * @param valueType the declared element type
     * @return the type of the element
     */
    protected Type getCollectionValueType( Collection<?> collection, Type valueType ) {
        return JsonTypeHelper.getCollectionValueType( collection, valueType );
    }
}

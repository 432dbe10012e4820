package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The default rules to find the type of a value while reading: the declared generic types, with type variables
 * resolved through the generic superclasses of the object's class.
 */
class JsonTypeHelper {

    private JsonTypeHelper() {
    }

    /**
     * @param object the object that gets the value
     * @param field its field
     * @return the type of the field's value
     */
    static Type getGenericType( Object object, Field field ) {
        Type type = field.getGenericType();
        if( type instanceof Class ) {
            return type;
        }
        return resolve( type, object == null ? null : object.getClass(), Set.of() );
    }

    /**
     * @param key the key in the map
     * @param valueType the declared value type
     * @return the type of the value
     */
    static Type getMapValueType( Object key, Type valueType ) {
        return resolve( valueType, null, Set.of() );
    }

    /**
     * @param collection the collection that gets the value
     * @param valueType the declared element type
     * @return the type of the element
     */
    static Type getCollectionValueType( Collection<?> collection, Type valueType ) {
        return resolve( valueType, null, Set.of() );
    }

    /**
     * @param values the array that gets the value
     * @param index the index of the value
     * @param valueType the declared element type
     * @return the type of the element
     */
    static Type getArrayValueType( Object[] values, int index, Type valueType ) {
        return resolve( valueType, null, Set.of() );
    }

    /**
     * Replaces type variables and wildcards by what the class hierarchy binds them to, or by their bound.
     * Inside its own bound (T extends Comparable&lt;T&gt;) a variable stands for Object.
     * @param resolving the variables whose bounds are being resolved
     */
    private static Type resolve( Type type, Class<?> owner, Set<TypeVariable<?>> resolving ) {
        if( type instanceof TypeVariable ) {
            TypeVariable<?> variable = (TypeVariable<?>)type;
            if( resolving.contains( variable ) ) {
                return Object.class;
            }
            Set<TypeVariable<?>> inner = new HashSet<>( resolving );
            inner.add( variable );
            Type bound = owner == null ? null : findBinding( variable, owner );
            if( bound != null && !(bound instanceof TypeVariable) ) {
                return resolve( bound, owner, inner );
            }
            Type[] bounds = variable.getBounds();
            return bounds.length > 0 ? resolve( bounds[0], owner, inner ) : Object.class;
        }
        if( type instanceof WildcardType ) {
            Type[] upper = ((WildcardType)type).getUpperBounds();
            return upper.length > 0 ? resolve( upper[0], owner, resolving ) : Object.class;
        }
        if( type instanceof ParameterizedType ) {
            ParameterizedType pt = (ParameterizedType)type;
            Type[] args = pt.getActualTypeArguments();
            boolean changed = false;
            for( int i = 0; i < args.length; i++ ) {
                Type r = resolve( args[i], owner, resolving );
                if( r != args[i] ) {
                    args[i] = r;
                    changed = true;
                }
            }
            return changed ? new JsonParameterizedType( (Class<?>)pt.getRawType(), args ) : type;
        }
        if( type instanceof GenericArrayType ) {
            Type component = resolve( ((GenericArrayType)type).getGenericComponentType(), owner, resolving );
            if( component instanceof Class ) {
                return java.lang.reflect.Array.newInstance( (Class<?>)component, 0 ).getClass();
            }
            return type;
        }
        return type;
    }

    /**
     * Searches the generic superclasses of owner for the argument that binds the variable.
     */
    private static Type findBinding( TypeVariable<?> variable, Class<?> owner ) {
        Class<?> c = owner;
        while( c != null && c != Object.class ) {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType ) {
                ParameterizedType pt = (ParameterizedType)superType;
                TypeVariable<?>[] params = ((Class<?>)pt.getRawType()).getTypeParameters();
                for( int i = 0; i < params.length; i++ ) {
                    if( params[i].equals( variable ) ) {
                        return pt.getActualTypeArguments()[i];
                    }
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }
}

package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

/**
 * A parameterized type built at runtime, e.g. <code>new JsonParameterizedType( List.class, String.class )</code> for
 * <code>List&lt;String&gt;</code>, to tell the reader the element types of collections and maps.
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> rawType;

    private final Type[]   typeArguments;

    /**
     * @param rawType the raw class, e.g. List.class
     * @param typeArguments the type arguments, e.g. String.class
     */
    public JsonParameterizedType( Class<?> rawType, Type... typeArguments ) {
        this.rawType = rawType;
        this.typeArguments = typeArguments == null ? new Type[0] : typeArguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof ParameterizedType) ) {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        return rawType.equals( other.getRawType() ) && other.getOwnerType() == null && Arrays.equals( typeArguments, other.getActualTypeArguments() );
    }

    @Override
    public int hashCode() {
        // the same formula as the JDK's own ParameterizedType, so both find the same cached descriptor
        return Arrays.hashCode( typeArguments ) ^ Objects.hashCode( null ) ^ rawType.hashCode();
    }

    @Override
    public String getTypeName() {
        StringBuilder b = new StringBuilder( rawType.getName() );
        if( typeArguments.length > 0 ) {
            b.append( '<' );
            for( int i = 0; i < typeArguments.length; i++ ) {
                if( i > 0 ) {
                    b.append( ", " );
                }
                b.append( typeArguments[i].getTypeName() );
            }
            b.append( '>' );
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}

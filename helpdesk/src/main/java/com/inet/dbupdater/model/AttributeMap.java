package com.inet.dbupdater.model;

import java.util.HashMap;

/**
 * The parameters of a model node. Keys may be given as strings or as the parameter enums of
 * {@link com.inet.dbupdater.databases.IDatabaseInfos}; both are stored under their string form.
 * @param <V> the value type
 */
public class AttributeMap<V> extends HashMap<Object, V> {

    private static final long serialVersionUID = 1L;

    private static Object key( Object key ) {
        return key == null ? null : key.toString();
    }

    @Override
    public V get( Object key ) {
        return super.get( key( key ) );
    }

    @Override
    public V put( Object key, V value ) {
        return super.put( key( key ), value );
    }

    @Override
    public boolean containsKey( Object key ) {
        return super.containsKey( key( key ) );
    }

    @Override
    public V remove( Object key ) {
        return super.remove( key( key ) );
    }
}

package com.inet.helpdesk.plugins.process.model;

/**
 * Interface to copy an object.
 * @param <T> the class type
 */
public interface Copyable<T> {

    /**
     * Create a new instance and copy over all properties.
     * 
     * @return a copy of the this instance
     */
    public T copy();
}

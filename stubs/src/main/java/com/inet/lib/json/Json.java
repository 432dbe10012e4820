// Stand-in for the platform's JSON mapper, written from the program's calls; not the maker's code.
package com.inet.lib.json;

/**
 * Maps objects to JSON and back. (Smallest form, made for the configuration stand-in; the owner of
 * com.inet.lib fills it in.)
 */
public class Json {

    /**
     * @param json the JSON text
     * @param type the type to read
     * @param <T> the type
     * @return the object
     */
    public <T> T fromJson( String json, Class<T> type ) {
        throw new UnsupportedOperationException( "JSON mapping not written yet" );
    }

    /**
     * @param value an object
     * @return its JSON text
     */
    public String toJson( Object value ) {
        throw new UnsupportedOperationException( "JSON mapping not written yet" );
    }
}

// Stand-in for the platform's field with a configurable default, written from the program's calls; not the maker's code.
package com.inet.field;

/**
 * A field definition whose default value is set by the field settings.
 */
public interface ConfigurableDefaultValue {

    /**
     * @param value the text form of the default value, can be null
     */
    void setDefaultValue( String value );
}

// Stand-in for the platform's renderer of field values for a data export, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.takeout;

import com.inet.plugin.NamedExtension;

/**
 * Turns a field value of a given display type into text; registered by the name of the display type.
 */
public interface TakeoutDataRenderer extends NamedExtension {

    /**
     * @param value the value
     * @return the text
     */
    String render( Object value );
}

// Stand-in for the platform's renderer of field values as plain text for a data export; not the maker's code.
package com.inet.usersandgroups.api.takeout;

/**
 * Renders the values of its display type as their text.
 */
public class TextTakeoutDataRenderer implements TakeoutDataRenderer {

    private final String name;

    /**
     * @param name the display type
     */
    public TextTakeoutDataRenderer( String name ) {
        this.name = name;
    }

    @Override
    public String getExtensionName() {
        return name;
    }

    @Override
    public String render( Object value ) {
        return value == null ? "" : String.valueOf( value );
    }
}

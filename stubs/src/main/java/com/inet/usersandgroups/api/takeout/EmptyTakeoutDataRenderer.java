// Stand-in for the platform's renderer that leaves values out of a data export, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.takeout;

/**
 * A renderer that leaves the values of its display type out.
 */
public class EmptyTakeoutDataRenderer implements TakeoutDataRenderer {

    private final String name;

    /**
     * @param name the display type
     */
    public EmptyTakeoutDataRenderer( String name ) {
        this.name = name;
    }

    @Override
    public String getExtensionName() {
        return name;
    }

    @Override
    public String render( Object value ) {
        return "";
    }
}

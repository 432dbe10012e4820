// Stand-in for the platform's look-and-feel theme, written from the program's calls; not the maker's code.
package com.inet.looks.plastic.theme;

import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The colour theme of the client: the plain Metal theme under a name.
 */
public class InetTheme extends DefaultMetalTheme {

    private final String name;

    /**
     * @param name the name of the theme
     */
    protected InetTheme( String name ) {
        this.name = name;
    }

    /**
     * @param name the name of a theme, may be null
     * @return the theme
     */
    public static InetTheme getTheme( Object name ) {
        return new InetTheme( name == null || name.toString().isEmpty() ? "Default" : name.toString() );
    }

    @Override
    public String getName() {
        return name;
    }
}

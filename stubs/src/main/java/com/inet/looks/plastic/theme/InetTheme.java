// Stand-in for the platform's look-and-feel theme, written from the program's calls; not the maker's code.
package com.inet.looks.plastic.theme;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

import com.inet.looks.plastic.PlasticLookAndFeel;

/**
 * The theme of the client: the plain Metal theme under a name, with the fonts of the look and feel's font policy.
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

    @Override
    public FontUIResource getControlTextFont() {
        return PlasticLookAndFeel.adaptFont( super.getControlTextFont() );
    }

    @Override
    public FontUIResource getSystemTextFont() {
        return PlasticLookAndFeel.adaptFont( super.getSystemTextFont() );
    }

    @Override
    public FontUIResource getUserTextFont() {
        return PlasticLookAndFeel.adaptFont( super.getUserTextFont() );
    }

    @Override
    public FontUIResource getMenuTextFont() {
        return PlasticLookAndFeel.adaptFont( super.getMenuTextFont() );
    }

    @Override
    public FontUIResource getWindowTitleFont() {
        return PlasticLookAndFeel.adaptFont( super.getWindowTitleFont() );
    }

    @Override
    public FontUIResource getSubTextFont() {
        return PlasticLookAndFeel.adaptFont( super.getSubTextFont() );
    }
}

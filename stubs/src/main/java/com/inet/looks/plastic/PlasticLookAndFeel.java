// Stand-in for the platform's look and feel, written from the program's calls; not the maker's code.
package com.inet.looks.plastic;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import com.inet.looks.FontPolicy;

/**
 * The look and feel of the client: the plain Swing Metal look and feel, with the tree and tabbed pane UIs
 * of this package and the colours of its theme.
 */
public class PlasticLookAndFeel extends MetalLookAndFeel {

    private static final long serialVersionUID = 1L;

    private static FontPolicy fontPolicy;

    /**
     * @param theme the colour theme
     */
    public static void setPlasticTheme( MetalTheme theme ) {
        setCurrentTheme( theme );
    }

    /**
     * @param policy the fonts to use, null for the theme's
     */
    public static void setFontPolicy( FontPolicy policy ) {
        fontPolicy = policy;
    }

    @Override
    public String getName() {
        return "Plastic";
    }

    @Override
    public String getID() {
        return "Plastic";
    }

    @Override
    protected void initClassDefaults( UIDefaults table ) {
        super.initClassDefaults( table );
        String pkg = "com.inet.looks.plastic.";
        table.put( "TreeUI", pkg + "PlasticTreeUI" );
        table.put( "TabbedPaneUI", pkg + "PlasticTabbedPaneUI" );
    }

    @Override
    protected void initComponentDefaults( UIDefaults table ) {
        super.initComponentDefaults( table );
        // trees have rows of one height: the client computes its visible rows from it
        table.put( "Tree.rowHeight", Integer.valueOf( 18 ) );
    }

    /**
     * @param font a font of the theme
     * @return the font that the font policy gives for it
     */
    public static FontUIResource adaptFont( FontUIResource font ) {
        FontPolicy policy = fontPolicy;
        return policy == null ? font : policy.getFontSet().adapt( font );
    }

    /** @return the background of tabs */
    public static Color getTabBackGround() {
        return getControl();
    }

    /** @return the foreground of tabs */
    public static Color getTabForeground() {
        return getControlTextColor();
    }

    /** @return the background of a selected menu item */
    public static Color getMenuItemSelectedBackground() {
        return getMenuSelectedBackground();
    }

    /** @return the start colour of secondary gradients */
    public static Color getSecondaryGradientStart() {
        return getControlHighlight();
    }

    /** @return the end colour of secondary gradients */
    public static Color getSecondaryGradientEnd() {
        return getControl();
    }
}

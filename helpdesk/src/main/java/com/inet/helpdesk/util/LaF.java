package com.inet.helpdesk.util;

import com.inet.helpdesk.components.DescriptionPanel;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Zentrale Elemente für das Erzielen eines einheitlichen Look&Feel
 * 
 */
public final class LaF {

    /**
     * Der Seitenrand um einen Dialog - normalerweise.
     */
    public static final int MARGIN = 10;

    /**
     * Der vertikale oder horizontale Abstand um einen Dialog.
     */
    public static final int GAP = 10;

    /**
     * Der vertikale oder horizontale Abstand um einen Dialog - als Abhängikeit von MARGIN.
     */
    public static final int GAP_DEPENDED = 20;

    /**
    * Größe von Divider Components
    */
    public static final int DIVIDER_SIZE = 6;

    /**
     * Read once at class load, so a later look-and-feel switch does not change it.
     */
    private static Color clrGradient = UIManager.getColor( "textHighlight" );

    private static int widthGradientTitle = 170;

    public static final int BORDER_TOP = 0;

    public static final int BORDER_BOTTOM = 1;

    public static final int BORDER_LEFT = 2;

    public static final int BORDER_RIGHT = 3;

    /**
    * Abstand um einen Dialog (oben, links, unten, rechts)
    */
    public static final int INSETS_SIZE = 10;

    /**
    * Kein Abstand um einen Dialog (oben, links, unten, rechts)
    */
    public static final int INSETS_NONE = 0;

    /**
    * Insets für Dialog
    */
    static Insets[] insArr = new Insets[] {
            new Insets( INSETS_SIZE, INSETS_SIZE, INSETS_SIZE, INSETS_SIZE ),
            new Insets( INSETS_SIZE, INSETS_NONE, INSETS_SIZE, INSETS_SIZE ),
            new Insets( INSETS_NONE, INSETS_SIZE, INSETS_SIZE, INSETS_SIZE ),
            new Insets( INSETS_SIZE, INSETS_NONE, INSETS_SIZE, INSETS_NONE )
    };

    /**
    * Abstand um einen Dialog (links, rechts, oben, unten)
    * 
    */
    public static final int INSETS_ALL_SIDES = 0;

    /**
    * Abstand um einen Dialog (rechts, oben, unten)
    */
    public static final int INSETS_WITHOUT_LEFT = 1;

    /**
    * Abstand um einen Dialog (links, rechts, unten)
    */
    public static final int INSETS_WITHOUT_TOP = 2;

    /**
    * Abstand um einen Dialog (oben, unten)
    */
    public static final int INSETS_TOP_BOTTOM = 3;

    /**
    * Margins für Dialog
    * 
    * @param typ
    *            gewünschter Typ (INSETS_ALL_SIDES, INSETS_WITHOUT_LEFT, INSETS_WITHOUT_TOP, INSETS_TOP_BOTTOM)
    */
    public static Insets getInsets( int typ )
    {
        // A typ outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return insArr[typ];
    }

    /**
     * Farbe für einen Farbverlauf
     */
    public static Color getGradientColor()
    {
        return clrGradient;
    }

    /**
     * Breite für einen Titel mit Farbverlauf
     */
    public static int getGradientTitleWidth()
    {
        return widthGradientTitle;
    }

    /**
     * Rechteckiger Rahmen für Fenster bzw. Dialoge.
     */
    public static Border getBorder( int side )
    {
        return getBorder( side, null );
    }

    /**
     * Rechteckiger Rahmen für Fenster bzw. Dialoge.
     */
    public static Border getBorder( int side, Insets insets )
    {
        // Null insets mean no inner padding.
        if( insets == null ) insets = new Insets( 0, 0, 0, 0 );

        // Only the chosen side gets lines: the bottom 2 px, the others 1 px. Any other side value
        // yields zero-width lines and only the padding.
        int top = side == LaF.BORDER_TOP ? 1 : 0;
        int bottom = side == LaF.BORDER_BOTTOM ? 2 : 0;
        int left = side == LaF.BORDER_LEFT ? 1 : 0;
        int right = side == LaF.BORDER_RIGHT ? 1 : 0;

        // Border
        Border brdInside;
        Border brdOutside;
        Color dark;
        Color bright;
        // The colors derive from a fresh label's background, so they follow the current look and
        // feel.
        JLabel lblForColors = new JLabel();

        dark = lblForColors.getBackground().darker();
        bright = lblForColors.getBackground().brighter();

        // One dark and one bright line; their order is swapped between top/left and bottom/right.
        if( side == LaF.BORDER_TOP || side == LaF.BORDER_LEFT ) {
            brdInside = BorderFactory.createMatteBorder( top, left, bottom, right, bright );
            brdOutside = BorderFactory.createMatteBorder( top, left, bottom, right, dark );
        } else {
            brdOutside = BorderFactory.createMatteBorder( top, left, bottom, right, bright );
            brdInside = BorderFactory.createMatteBorder( top, left, bottom, right, dark );
        }

        Border brdInsideCompound = BorderFactory.createEmptyBorder( insets.top, insets.left, insets.bottom, insets.right );

        Border brdOutsideCompund = BorderFactory.createCompoundBorder( brdOutside, brdInside );

        // The lines sit outside and the empty padding inside.
        return BorderFactory.createCompoundBorder( brdOutsideCompund, brdInsideCompound );
    }

    /**
     * Erzeugt ein Panel für die Verwendung als NorthPanel mit einem Titel und einer Beschreibung und einem Truppich
     */
    public static final DescriptionPanel createNorthPanel( final String title, String description, Icon icon, final int with )
    {
        return new DescriptionPanel( title, description, icon, with );
    }

    /**
     * Erzeugt ein Panel für die Verwendung als NorthPanel mit einem Titel und einer Beschreibung und einem Truppich
     */
    public static final DescriptionPanel createNorthPanel( final String title, String description, String iconName, final int with )
    {
        return new DescriptionPanel( title, description, getIcon( iconName ), with );
    }

    private static Icon getIcon( String iconName )
    {
        return null;
    }
}

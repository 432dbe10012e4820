package com.inet.helpdesk.usersearch;

import com.inet.looks.plastic.PlasticLookAndFeel;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.UIManager;

/**
 * Contains static render constants which are initialised on class load time
 */
public class Constants {

    /** Color of the highlighted text marks */
    public static final Color MARK_COLOR = UIManager.getColor("ScrollBar.thumb");

    /** Color of the border */
    public static final Color BORDER_COLOR = UIManager.getColor("inactiveCaptionBorder");

    /** Color of the border of the inactive user search */
    public static final Color DISABLED_BORDER_COLOR = PlasticLookAndFeel.getControlDisabled();

    /** Color of user search background */
    public static final Color BACKGROUND_COLOR = UIManager.getColor("control");

    /** Shadow of the windows with a darker of the border color */
    public static final Color BORDER_COLOR_SHADOW_DARK = new Color(BORDER_COLOR.getRed() / 2,
                                                                   BORDER_COLOR.getGreen() / 2,
                                                                   BORDER_COLOR.getBlue() / 2,
                                                                   150 );

    /** Shadow of the windows with a brighter of the border color */
    public static final Color BORDER_COLOR_SHADOW_BRIGHT = new Color(BORDER_COLOR.getRed() / 2,
                                                                   BORDER_COLOR.getGreen() / 2,
                                                                   BORDER_COLOR.getBlue() / 2,
                                                                   70 );

    /**
     * Fully transparent {@link Color} or <code>null</code> if transparency is not supported
     */
    public static Color TRANSPARENT;

    /**
     * <code>true</code>, if this system supports transparency on component level
     */
    public static final boolean SUPPORT_TRANSPARENCY;

    /**
     * Width of the side border of the user search
     */
    public static final int BORDER_WIDTH = 4;

    /**
     * Width of the windows shadow in pixels
     */
    public static final int SHADOW_WIDTH = 2;

    /**
     * Width between the elements within the user search dialog
     */
    public static final int LAYOUT_GAP = 10;

    /** Border color of an error message box */
    public static final Color ERROR_MSG_BORDER_COLOR = UIManager.getColor("ErrorBorder");

    /** Background color of an error message box */
    public static final Color ERROR_MSG_BACKGROUND_COLOR = UIManager.getColor("ErrorBackground");

    /** Background color of covered selection */
    public static final Color SELECTION_COLOR = UIManager.getColor("Table.selectionBackground");

    /** Background color of covered selection as hex string */
    public static final String HIGHLIGHTED_TEXT_BACKGROUND_COLOR = String.format("#%02x%02x%02x",
            SELECTION_COLOR.getRed(), SELECTION_COLOR.getGreen(), SELECTION_COLOR.getBlue());

    static {
        // Runs once at class load, after all field initializers above. UIManager must therefore
        // already hold the look-and-feel colors at that point. In a headless environment this call
        // throws HeadlessException, and the class fails to load.
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Per-pixel translucency is checked on the default screen only. The flag is final and set
        // here once.
        SUPPORT_TRANSPARENCY = gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        if (SUPPORT_TRANSPARENCY) {
            // Color(0, true) is ARGB 0x00000000: black with alpha 0, fully transparent.
            TRANSPARENT = new Color(0, true);
        } else {
            // Callers must check SUPPORT_TRANSPARENCY or null before using TRANSPARENT.
            TRANSPARENT = null;
        }
    }

}

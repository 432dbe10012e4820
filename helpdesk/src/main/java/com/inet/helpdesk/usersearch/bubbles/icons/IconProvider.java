package com.inet.helpdesk.usersearch.bubbles.icons;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icons of the user search: the magnifier of the search field and the button that removes a bubble. The art
 * is missing, so each icon is a blank placeholder of its size.
 */
public class IconProvider {

    private static final ImageIcon MAGNIFIER = blank( 16 );
    private static final ImageIcon REMOVE_BUTTON = blank( 10 );
    private static final ImageIcon ACTIVE_REMOVE_BUTTON = blank( 10 );

    private static ImageIcon blank( int size ) {
        return new ImageIcon( new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB ) );
    }

    /**
     * @return the icon of the search field
     */
    public static ImageIcon getMagnifierIcon() {
        return MAGNIFIER;
    }

    /**
     * @return the icon of the button that removes a bubble
     */
    public static ImageIcon getRemoveButtonIcon() {
        return REMOVE_BUTTON;
    }

    /**
     * @return the icon of the button that removes a bubble, while the mouse is over it
     */
    public static ImageIcon getActiveRemoveButtonIcon() {
        return ACTIVE_REMOVE_BUTTON;
    }
}

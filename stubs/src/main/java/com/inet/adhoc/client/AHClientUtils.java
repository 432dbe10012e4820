// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons of the ad hoc client.
 */
public final class AHClientUtils {

    private AHClientUtils() {
    }

    /**
     * @param name the path of an image below the client's images
     * @return the image, or a blank 16x16 placeholder
     */
    public static ImageIcon getImageIcon( String name ) {
        URL url = AHClientUtils.class.getResource( "images/" + name );
        return url != null ? new ImageIcon( url ) : new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
    }

    /**
     * @param id the number of an icon
     * @return the icon
     */
    public static Icon getIcon( int id ) {
        return getImageIcon( id + ".png" );
    }
}

// Stand-in for the platform's product logo generator, written from the program's calls; not the maker's code.
package com.inet.plugin.image;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Makes the product logo. The maker's artwork is not part of the program, so the logo is a blank placeholder image
 * of the requested height.
 */
public class ProductLogoGenerator {

    /**
     * @param text the product text, or null for the default
     * @param color the color, or null for the default
     * @param height the height in pixels
     * @param dark whether the background is dark
     * @param withIcon whether the icon is drawn
     * @param iconOnly whether only the icon is drawn
     * @param withText whether the text is drawn
     * @param withSubText whether the sub text is drawn
     * @param transparent whether the background is transparent
     * @return the logo as PNG
     */
    public static byte[] getLogo( String text, String color, int height, boolean dark, boolean withIcon, boolean iconOnly, boolean withText,
                                  boolean withSubText, boolean transparent ) {
        BufferedImage image = new BufferedImage( Math.max( 1, height * 3 ), Math.max( 1, height ), BufferedImage.TYPE_INT_ARGB );
        try {
            return ImageScaler.toPng( image );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
    }
}

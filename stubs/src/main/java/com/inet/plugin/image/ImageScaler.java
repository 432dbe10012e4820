// Stand-in for the platform's image scaler, written from the program's calls; not the maker's code.
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Scales images down to a size, as PNG.
 */
public class ImageScaler {

    /**
     * The result of a scaling.
     */
    public static class ImageScalerResult {

        private final byte[]  imageData;

        private final boolean scaled;

        ImageScalerResult( byte[] imageData, boolean scaled ) {
            this.imageData = imageData;
            this.scaled = scaled;
        }

        /** @return the image data as PNG */
        public byte[] getImageData() {
            return imageData;
        }

        /** @return true if the image was made smaller */
        public boolean isScaled() {
            return scaled;
        }
    }

    /**
     * Scales an image so that its larger side is at most the size. The stream is not closed.
     * @param in the image
     * @param size the largest width and height
     * @return the image as PNG
     * @throws IOException if the data is no readable image
     */
    public static ImageScalerResult scale( InputStream in, int size ) throws IOException {
        BufferedImage image = ImageIO.read( in );
        if( image == null ) {
            throw new IOException( "Unsupported image format" );
        }
        int width = image.getWidth();
        int height = image.getHeight();
        boolean scaled = size > 0 && ( width > size || height > size );
        if( scaled ) {
            double factor = (double)size / Math.max( width, height );
            width = Math.max( 1, (int)Math.round( width * factor ) );
            height = Math.max( 1, (int)Math.round( height * factor ) );
        }
        BufferedImage target = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = target.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
        g.drawImage( image, 0, 0, width, height, null );
        g.dispose();
        return new ImageScalerResult( toPng( target ), scaled );
    }

    static byte[] toPng( BufferedImage image ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return out.toByteArray();
    }
}

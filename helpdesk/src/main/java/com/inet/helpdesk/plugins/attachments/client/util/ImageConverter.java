package com.inet.helpdesk.plugins.attachments.client.util;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image converter that converts images into a jpg, or into a png if the image
 * has an alpha channel
 */
public class ImageConverter {
    /**
     * hide the constructor use {@link ImageConverterFactory} to get a instance
     */
    protected ImageConverter() {
    }

    /**
     * convert the given image to a jpg (or a png if it has an alpha channel)
     * and store it as {@link ImageData}
     * 
     * @param img the image to convert
     * @return the converted image
     * @throws IOException if something goes wrong while writing the given image
     */
    public ImageData convertToJpg( RenderedImage img ) throws IOException {
        String type;
        // JPEG cannot store transparency, so images with an alpha channel are written as png to
        // keep it.
        if( img.getColorModel().hasAlpha() ) {
            type = "png"; //$NON-NLS-1$
        } else {
            type = "jpg"; //$NON-NLS-1$
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ImageIO.write( img, type, bout );
        // The returned type is the format actually written, so callers must read getType rather
        // than assume jpg from the method name.
        return new ImageData( type, bout.toByteArray() );
    }

    /**
     * a image data hold the type and the data of a image
     */
    public static class ImageData {
        private String type;

        private byte[] data;

        /**
         * create a new instance of {@link ImageData} with the given type and
         * data
         * 
         * @param type the type of the image ("jpg" or "png")
         * @param data the data (bytes)
         */
        public ImageData( String type, byte[] data ) {
            this.type = type;
            // The array is kept as given, not copied, so getData hands back the same array the
            // caller passed in.
            this.data = data;
        }

        /**
         * get the type of the image
         * 
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * get the (binary) data of the image
         * 
         * @return the data
         */
        public byte[] getData() {
            return data;
        }
    }

}

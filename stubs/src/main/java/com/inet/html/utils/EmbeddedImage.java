// Stand-in for the platform's embedded image of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.utils;

import javax.swing.ImageIcon;

/**
 * An image in an editor document: its URL and, while it is only held locally, its image data.
 */
public class EmbeddedImage {

    private String url;
    private final ImageIcon imageData;

    /**
     * @param url the image's URL
     * @param imageData the local image, or null
     */
    public EmbeddedImage( String url, ImageIcon imageData ) {
        this.url = url;
        this.imageData = imageData;
    }

    /**
     * @return the image's URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the new URL of the image
     */
    public void setURL( String url ) {
        this.url = url;
    }

    /**
     * @return the local image, or null
     */
    public ImageIcon getImageData() {
        return imageData;
    }
}

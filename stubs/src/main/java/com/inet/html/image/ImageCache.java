// Stand-in for the platform's image cache of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images by URL and keeps them.
 */
public class ImageCache {

    private static final ImageCache INSTANCE = new ImageCache();

    private final Map<String, Image> images = new ConcurrentHashMap<>();

    /**
     * @return the shared cache
     */
    public static ImageCache getStaticInstance() {
        return INSTANCE;
    }

    /**
     * @param url the image's URL, may be relative
     * @param base the base for a relative URL, may be null
     * @return the image or null
     */
    public Image getCachedImage( String url, URL base ) {
        try {
            URL full = base == null ? new URL( url ) : new URL( base, url );
            return images.computeIfAbsent( full.toString(), k -> Toolkit.getDefaultToolkit().createImage( full ) );
        } catch( MalformedURLException e ) {
            return null;
        }
    }
}

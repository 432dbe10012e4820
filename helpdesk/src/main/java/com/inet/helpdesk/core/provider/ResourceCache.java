package com.inet.helpdesk.core.provider;

import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Contains the cache of the images.
 * 
 *  
 */
public class ResourceCache {

    /**
     * Shared by all callers and handed out by getImageHashMap, so entries put in from outside are
     * returned by getResourceImage without loading.
     */
    private static final HashMap<String, ImageIcon> IMAGE_HASH_MAP = new HashMap<String, ImageIcon>();

    /**
     * Return the image cache.
     * @return the cache
     */
    public static HashMap<String, ImageIcon> getImageHashMap() {
        return IMAGE_HASH_MAP;
    }

    /**
     * Get the Image from the jar or from the cache.
     * @param name name of the file
     * @return the Imageicon or null if not found
     */
    public static ImageIcon getResourceImage( String name ) {
        ImageIcon imic = null;
        if( IMAGE_HASH_MAP != null ) {
            imic = IMAGE_HASH_MAP.get( name );
        }
        if( imic == null ) {
            try {
                // Lookup order: the images package first, then the name relative to this class,
                // then the context class loader.
                URL url = ResourceCache.class.getResource( "/com/inet/helpdesk/images/" + name );
                if( url == null ) {
                    // A name with a leading slash resolves from the classpath root, and any other
                    // name from this class's package.
                    url = ResourceCache.class.getResource( name );
                }
                if( url != null ) {
                    imic = new ImageIcon( Toolkit.getDefaultToolkit().getImage( url ) );
                    if( IMAGE_HASH_MAP != null ) {
                        IMAGE_HASH_MAP.put( name, imic );
                    }
                    return imic;
                }
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if( classLoader != null ) {
                    // class loader resource names have no leading slash
                    url = classLoader.getResource( "com/inet/helpdesk/images/" + name );
                    if( url != null ) {
                        imic = new ImageIcon( Toolkit.getDefaultToolkit().getImage( url ) );
                        if( IMAGE_HASH_MAP != null ) {
                            IMAGE_HASH_MAP.put( name, imic );
                            return imic;
                        }
                    }
                }
            } catch( Throwable e ) {
                // Failures are only printed and never rethrown.
                e.printStackTrace();
            }
        }
        // Names that are not found are not cached, so every later call repeats all lookups and
        // returns null again.
        return imic;
    }
}

// Stand-in for the platform's global banner manager, written from the program's calls; not the maker's code.
package com.inet.remote.gui.globalbanner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the banners that the browser applications show.
 */
public class GlobalBannerManager {

    private static final GlobalBannerManager INSTANCE = new GlobalBannerManager();

    private final Map<String, GlobalBanner> banners = new ConcurrentHashMap<>();

    /**
     * @return the single instance
     */
    public static GlobalBannerManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param banner the banner to show; replaces one with the same key
     */
    public void registerGlobalBanner( GlobalBanner banner ) {
        banners.put( banner.getExtensionName(), banner );
    }

    /**
     * @param key the key of the banner to remove
     */
    public void unregisterGlobalBanner( String key ) {
        banners.remove( key );
    }
}

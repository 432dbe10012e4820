// Stand-in for the platform's manager of global banners (older package), written from the program's calls; not the maker's code.
package com.inet.globalbanner;

/**
 * Registers banners at the {@link com.inet.remote.gui.globalbanner.GlobalBannerManager}, under the package that
 * older callers import.
 */
public class GlobalBannerManager {

    private static final GlobalBannerManager INSTANCE = new GlobalBannerManager();

    /** @return the single instance */
    public static GlobalBannerManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param banner the banner to show
     */
    public void registerGlobalBanner( GlobalBanner banner ) {
        com.inet.remote.gui.globalbanner.GlobalBannerManager.getInstance().registerGlobalBanner( banner );
    }

    /**
     * @param extensionName the name of the banner to remove
     */
    public void unregisterGlobalBanner( String extensionName ) {
        com.inet.remote.gui.globalbanner.GlobalBannerManager.getInstance().unregisterGlobalBanner( extensionName );
    }
}

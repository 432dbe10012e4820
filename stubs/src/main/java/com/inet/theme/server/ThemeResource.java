// Stand-in for the platform's style sheet resource of a theme, written from the program's calls; not the maker's code.
package com.inet.theme.server;

import java.net.URL;

/**
 * A style sheet (LESS or CSS) that an application adds to its theme. Plugins register it at the plugin
 * manager.
 */
public class ThemeResource {

    private final String appKey;

    private final URL    url;

    private final int    priority;

    /**
     * @param appKey the key of the application the style sheet belongs to
     * @param url the style sheet
     */
    public ThemeResource( String appKey, URL url ) {
        this( 0, appKey, url );
    }

    /**
     * @param priority the order among the style sheets of the application, lower first
     * @param appKey the key of the application the style sheet belongs to
     * @param url the style sheet
     */
    public ThemeResource( int priority, String appKey, URL url ) {
        this.priority = priority;
        this.appKey = appKey;
        this.url = url;
    }

    /** @return the order among the style sheets of the application */
    public int getPriority() {
        return priority;
    }

    /** @return the key of the application */
    public String getAppKey() {
        return appKey;
    }

    /** @return the style sheet */
    public URL getUrl() {
        return url;
    }
}

// Stand-in for the platform's style sheet resource of the theme, written from the program's calls; not the maker's code.
package com.inet.shared.plugins.theme.server;

import java.net.URL;

/**
 * A style sheet (LESS or CSS) that a plugin adds to the theme of an application.
 */
public class ThemeResource {

    private final int    priority;

    private final String appKey;

    private final URL    url;

    /**
     * @param appKey the key of the application, or the name of the style file
     * @param url the style sheet
     */
    public ThemeResource( String appKey, URL url ) {
        this( 0, appKey, url );
    }

    /**
     * @param priority the order of the style sheet
     * @param appKey the key of the application, or the name of the style file
     * @param url the style sheet
     */
    public ThemeResource( int priority, String appKey, URL url ) {
        this.priority = priority;
        this.appKey = appKey;
        this.url = url;
    }

    /** @return the order of the style sheet */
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

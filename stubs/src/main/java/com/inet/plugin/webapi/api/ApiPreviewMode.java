// Stand-in for the platform's web API preview mode, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

/**
 * Whether a web API call only shows what it would do (preview) or does it.
 */
public enum ApiPreviewMode {
    DISABLED, ENABLED;

    /**
     * @return true if the call must change nothing
     */
    public boolean isEnabled() {
        return this == ENABLED;
    }
}
